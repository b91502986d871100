package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of oauth/device/code: the code to poll with, the code the user types at the
 * verification URL, and the poll interval in seconds.
 */
public class TraktDeviceCodeResponse {
    @SerializedName("device_code")
    private String deviceCode;

    @SerializedName("user_code")
    private String userCode;

    @SerializedName("verification_url")
    private String verificationUrl;

    @SerializedName("interval")
    private int interval;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public int getInterval() {
        return interval;
    }
}
