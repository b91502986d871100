package com.app.mlounge.models;

/**
 * The same answer as realdebrid.RealDebridTokenResponse, under the name managers.RealDebridManager uses.
 */
public class RealDebridTokenResponse extends com.app.mlounge.realdebrid.RealDebridTokenResponse {
}
