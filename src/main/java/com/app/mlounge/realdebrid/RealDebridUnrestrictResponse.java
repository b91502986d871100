package com.app.mlounge.realdebrid;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of unrestrict/link: the direct download URL.
 */
public class RealDebridUnrestrictResponse {
    @SerializedName("download")
    private String download;

    public String getDownload() {
        return download;
    }
}
