/*
 * Gson target for the device-code step: the codes for polling and for the user, the poll interval
 * and the two verification addresses.
 */
package com.app.mlounge.realdebrid;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of oauth/v2/device/code. interval is in seconds.
 */
public class RealDebridAuthResponse {
    /**
     * The device code is what getDeviceCredentials takes as its code parameter.
     */
    @SerializedName("device_code")
    private String deviceCode;

    /**
     * The user_code is the short code the user enters at the verification address.
     */
    @SerializedName("user_code")
    private String userCode;

    /**
     * An int, so it reads 0 rather than null when the key is missing.
     */
    @SerializedName("interval")
    private int interval;

    @SerializedName("verification_url")
    private String verificationUrl;

    /**
     * Reads as null when the answer has no such key.
     */
    @SerializedName("direct_verification_url")
    private String directVerificationUrl;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public int getInterval() {
        return interval;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public String getDirectVerificationUrl() {
        return directVerificationUrl;
    }
}
