/*
 * Gson target for the direct-download answer: a status string plus one Content entry per file,
 * each holding a path and two URLs, all read through getters.
 */
package com.app.mlounge.premiumize;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of transfer/directdl: every file of the source with its links.
 */
public class PremiumizeDirectDlResponse {
    @SerializedName("status")
    private String status;

    /**
     * Stays null when the JSON has no content key, so check it before iterating.
     */
    @SerializedName("content")
    private List<Content> content;

    public String getStatus() {
        return status;
    }

    public List<Content> getContent() {
        return content;
    }

    public static class Content {
        @SerializedName("path")
        private String path;

        /**
         * stream_link and link are separate keys, and either reads as null when absent.
         */
        @SerializedName("stream_link")
        private String streamLink;

        @SerializedName("link")
        private String link;

        public String getPath() {
            return path;
        }

        public String getStreamLink() {
            return streamLink;
        }

        public String getLink() {
            return link;
        }
    }
}
