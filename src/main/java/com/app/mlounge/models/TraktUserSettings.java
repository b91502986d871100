/*
 * Decodes the user settings answer into a nested TraktUser record holding the account's username,
 * display name and flags. getUser returns null when the JSON has no user block, so callers must
 * check it before reading any field.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of users/settings; only its user block is read.
 */
public class TraktUserSettings {
    @SerializedName("user")
    private TraktUser user;

    public TraktUser getUser() {
        return user;
    }

    public static class TraktUser {
        @SerializedName("username")
        private String username;

        @SerializedName("name")
        private String name;

        @SerializedName("vip")
        private boolean vip;

        @SerializedName("vip_ep")
        private boolean vipEp;

        /**
         * The JSON key is the Java keyword private, so the annotation maps it onto isPrivate.
         * Flags absent from the JSON read as false.
         */
        @SerializedName("private")
        private boolean isPrivate;

        public String getUsername() {
            return username;
        }

        public String getName() {
            return name;
        }

        public boolean isVip() {
            return vip;
        }

        public boolean isVipEp() {
            return vipEp;
        }

        public boolean isPrivate() {
            return isPrivate;
        }
    }
}
