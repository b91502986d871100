/*
 * Gson target for a folder listing: a status and a list of FolderItem entries, each with its type,
 * name and two link fields. Callers read them only through getters.
 */
package com.app.mlounge.premiumize;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of folder/list: the folder's entries, each a "file" or a "folder".
 */
public class PremiumizeFolderListResponse {
    @SerializedName("status")
    private String status;

    /**
     * Null when the content key is missing from the JSON, so check it before iterating.
     */
    @SerializedName("content")
    private List<FolderItem> content;

    public String getStatus() {
        return status;
    }

    public List<FolderItem> getContent() {
        return content;
    }

    public static class FolderItem {
        /**
         * Only the raw type string is kept, so callers compare it themselves to tell files from
         * folders.
         */
        @SerializedName("type")
        private String type;

        @SerializedName("name")
        private String name;

        /**
         * Link keys absent from an entry leave these fields null.
         */
        @SerializedName("stream_link")
        private String streamLink;

        @SerializedName("link")
        private String link;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getStreamLink() {
            return streamLink;
        }

        public String getLink() {
            return link;
        }
    }
}
