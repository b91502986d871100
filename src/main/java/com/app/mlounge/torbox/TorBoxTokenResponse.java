/*
 * Gson model for one device-token poll. TorBoxManager treats a non-empty token in data as the new
 * API key and treats anything else as still pending.
 */
package com.app.mlounge.torbox;

import com.google.gson.annotations.SerializedName;

public class TorBoxTokenResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("detail")
    private String detail;
    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private TokenData data;

    public boolean isSuccess() { return success; }
    public String getDetail() { return detail; }
    public String getError() { return error; }
    public TokenData getData() { return data; }

    public static class TokenData {
        @SerializedName("token")
        private String token;
        @SerializedName("access_token")
        private String accessToken;

        /**
         * Each getter falls back to the other field, so whichever name the server sends, both
         * getters return it. When both fields are set, each getter prefers its own field.
         */
        public String getToken() { return token != null ? token : accessToken; }
        public String getAccessToken() { return accessToken != null ? accessToken : token; }
    }
}
