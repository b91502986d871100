package com.app.mlounge.realdebrid;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answer of rest/1.0/user. premium is the premium time left in seconds, expiration an ISO 8601
 * date in UTC.
 */
public class RealDebridUserInfo {
    @SerializedName("username")
    private String username;

    @SerializedName("email")
    private String email;

    @SerializedName("type")
    private String type;

    @SerializedName("premium")
    private long premium;

    @SerializedName("points")
    private int points;

    @SerializedName("expiration")
    private String expiration;

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getType() {
        return type;
    }

    public boolean isPremium() {
        return premium > 0;
    }

    public int getPoints() {
        return points;
    }

    /**
     * The expiration in seconds since the epoch, or null when there is none.
     */
    public Long getExpirationTimestamp() {
        if (expiration == null || expiration.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(expiration);
            return date.getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }
}
