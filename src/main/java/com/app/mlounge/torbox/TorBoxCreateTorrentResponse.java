/*
 * Gson model for the create-torrent reply. TorBoxManager treats success with non-null data as a
 * new torrent and takes torrent_id from TorrentData to fetch that torrent's files.
 */
package com.app.mlounge.torbox;

import com.google.gson.annotations.SerializedName;

public class TorBoxCreateTorrentResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("detail")
    private String detail;
    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private TorrentData data;

    public boolean isSuccess() { return success; }
    public String getDetail() { return detail; }
    public String getError() { return error; }
    public TorrentData getData() { return data; }

    /**
     * If torrent_id is absent, it deserializes as 0.
     */
    public static class TorrentData {
        @SerializedName("torrent_id")
        private int torrentId;
        @SerializedName("name")
        private String name;
        @SerializedName("hash")
        private String hash;

        public int getTorrentId() { return torrentId; }
        public String getName() { return name; }
        public String getHash() { return hash; }
    }
}
