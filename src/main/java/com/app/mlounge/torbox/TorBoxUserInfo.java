/*
 * Gson target for the account answer: a success flag, a detail message and a UserData block.
 * UserData turns the numeric plan into a display name and a premium flag.
 */
package com.app.mlounge.torbox;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of user/me. plan is 0 for a free account, 1 to 3 for the paid plans.
 */
public class TorBoxUserInfo {
    /**
     * Indexed by plan number: 0 Free, 1 Essential, 2 Pro, 3 Standard.
     */
    private static final String[] PLAN_NAMES = {"Free", "Essential", "Pro", "Standard"};

    @SerializedName("success")
    private boolean success;
    @SerializedName("detail")
    private String detail;
    @SerializedName("data")
    private UserData data;

    public boolean isSuccess() { return success; }
    public String getDetail() { return detail; }
    public UserData getData() { return data; }

    public static class UserData {
        @SerializedName("email")
        private String email;
        @SerializedName("plan")
        private int plan;
        @SerializedName("premium_expires_at")
        private String premiumExpiresAt;
        @SerializedName("total_downloaded")
        private long totalDownloaded;
        @SerializedName("is_subscribed")
        private boolean subscribed;

        public String getEmail() { return email; }
        /**
         * Numbers outside 0 to 3 fall back to "Plan " plus the number, so plan 5 shows as Plan 5
         * and -1 as Plan -1 instead of throwing.
         */
        public String getPlanName() { return plan >= 0 && plan < PLAN_NAMES.length ? PLAN_NAMES[plan] : "Plan " + plan; }
        /**
         * Any plan above 0 counts as premium, whatever premiumExpiresAt or subscribed hold.
         */
        public boolean isPremium() { return plan > 0; }
        public String getPremiumExpiresAt() { return premiumExpiresAt; }
        public long getTotalDownloaded() { return totalDownloaded; }
        public boolean isSubscribed() { return subscribed; }
    }
}
