/*
 * Gson model for the requestdl reply. Unlike the other replies, data is a plain string, and
 * TorBoxManager hands it to the caller as the download URL when success is true.
 */
package com.app.mlounge.torbox;

import com.google.gson.annotations.SerializedName;

public class TorBoxRequestDlResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("detail")
    private String detail;
    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private String data;  // Download URL

    public boolean isSuccess() { return success; }
    public String getDetail() { return detail; }
    public String getError() { return error; }
    public String getData() { return data; }
}
