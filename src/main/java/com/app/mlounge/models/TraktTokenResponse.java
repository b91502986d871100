/*
 * Holds the access and refresh tokens that Gson decodes from Trakt's token answers. It also keeps
 * the lifetime values needed to work out when the access token runs out.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * Tokens from oauth/device/token and oauth/token. expires_in and created_at are in seconds.
 */
public class TraktTokenResponse {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Adding expiresIn to createdAt gives the expiry time on the same seconds scale. For example,
     * 1000 + 7776000 = 7777000.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    @SerializedName("created_at")
    private long createdAt;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
