package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the CDN Live channels list. status is "online" for channels that can be played.
 */
public class CDNLiveChannel {
    @SerializedName("name")
    private String name;
    @SerializedName("image")
    private String image;
    @SerializedName("url")
    private String url;
    @SerializedName("status")
    private String status;

    public String getName() { return name; }
    public String getImage() { return image; }
    public String getUrl() { return url; }
    public String getStatus() { return status; }
}
