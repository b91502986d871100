package com.app.mlounge.models;

/**
 * The same answer as realdebrid.RealDebridUserInfo, under the name managers.RealDebridManager uses.
 */
public class RealDebridUserInfo extends com.app.mlounge.realdebrid.RealDebridUserInfo {
}
