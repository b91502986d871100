/*
 * Gson target for the transfer list. Each Transfer carries its id, its status and the ids of its
 * finished result, read only through getters.
 */
package com.app.mlounge.premiumize;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of transfer/list. A finished single-file transfer has a file_id, a finished
 * multi-file one a folder_id.
 */
public class PremiumizeTransferList {
    /**
     * Null when the transfers key is absent from the JSON.
     */
    @SerializedName("transfers")
    private List<Transfer> transfers;

    public List<Transfer> getTransfers() {
        return transfers;
    }

    public static class Transfer {
        @SerializedName("id")
        private String id;

        /**
         * file_id and folder_id come from separate keys, and whichever one a transfer lacks reads
         * as null, which tells single-file from multi-file results.
         */
        @SerializedName("file_id")
        private String fileId;

        @SerializedName("folder_id")
        private String folderId;

        /**
         * Kept as the raw status string, without conversion.
         */
        @SerializedName("status")
        private String status;

        public String getId() {
            return id;
        }

        public String getFileId() {
            return fileId;
        }

        public String getFolderId() {
            return folderId;
        }

        public String getStatus() {
            return status;
        }
    }
}
