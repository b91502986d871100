/*
 * Gson model for a mylist request filtered by id. It reuses TorrentItem from the list response for
 * data, so one torrent's files parse the same way as the files of list entries.
 */
package com.app.mlounge.torbox;

import com.google.gson.annotations.SerializedName;

public class TorBoxTorrentInfoResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("detail")
    private String detail;
    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private TorBoxTorrentListResponse.TorrentItem data;

    public boolean isSuccess() { return success; }
    public String getDetail() { return detail; }
    public String getError() { return error; }
    public TorBoxTorrentListResponse.TorrentItem getData() { return data; }
}
