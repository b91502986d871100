package com.app.mlounge.premiumize;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of account/info. status is "success" or "error" (then with a message); premium_until
 * is in seconds since the epoch, limit_used and space_used in bytes.
 */
public class PremiumizeUserInfo {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("premium_until")
    private Long premiumUntil;

    @SerializedName("limit_used")
    private Long limitUsed;

    @SerializedName("space_used")
    private Long spaceUsed;

    public boolean isSuccess() {
        return "success".equals(status);
    }

    public String getMessage() {
        return message;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isPremium() {
        return premiumUntil != null && premiumUntil * 1000 > System.currentTimeMillis();
    }

    public Long getPremiumUntil() {
        return premiumUntil;
    }

    public Long getLimitUsed() {
        return limitUsed;
    }

    public Long getSpaceUsed() {
        return spaceUsed;
    }
}
