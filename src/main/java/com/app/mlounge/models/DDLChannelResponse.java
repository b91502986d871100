package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * One DDL channel; links is the URL that getDDLLink resolves to a stream.
 */
public class DDLChannelResponse {
    @SerializedName("title")
    private String title;
    @SerializedName("logo")
    private String logo;
    @SerializedName("links")
    private String links;

    public String getTitle() { return title; }
    public String getLogo() { return logo; }
    public String getLinks() { return links; }
}
