/*
 * Gson model for the reply that starts device authorization: a success flag, optional detail and
 * error text, and an AuthData payload that TorBoxManager requires before it reports success.
 */
package com.app.mlounge.torbox;

import com.google.gson.annotations.SerializedName;

public class TorBoxAuthResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("detail")
    private String detail;
    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private AuthData data;

    public boolean isSuccess() { return success; }
    public String getDetail() { return detail; }
    public String getError() { return error; }
    public AuthData getData() { return data; }

    /**
     * deviceCode is the value pollDeviceToken later posts. userCode and verificationUrl are the
     * values for the user. expiresIn and interval stay 0 when the server omits them.
     */
    public static class AuthData {
        @SerializedName("device_code")
        private String deviceCode;
        @SerializedName("user_code")
        private String userCode;
        @SerializedName("verification_url")
        private String verificationUrl;
        @SerializedName("expires_in")
        private int expiresIn;
        @SerializedName("interval")
        private int interval;

        public String getDeviceCode() { return deviceCode; }
        public String getUserCode() { return userCode; }
        public String getVerificationUrl() { return verificationUrl; }
        public int getExpiresIn() { return expiresIn; }
        public int getInterval() { return interval; }
    }
}
