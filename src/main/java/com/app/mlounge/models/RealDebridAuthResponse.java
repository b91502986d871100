package com.app.mlounge.models;

/**
 * The same answer as realdebrid.RealDebridAuthResponse, under the name managers.RealDebridManager uses.
 */
public class RealDebridAuthResponse extends com.app.mlounge.realdebrid.RealDebridAuthResponse {
}
