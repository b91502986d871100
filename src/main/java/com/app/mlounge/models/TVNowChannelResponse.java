/*
 * Decodes one TVNow channel entry and converts it into the shared LiveTvChannel model, copying
 * each decoded field across.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * One TVNow channel. Its stream is fetched later by pk_id; links is the channel's links URL.
 */
public class TVNowChannelResponse {
    @SerializedName("pk_id")
    private int pkId;
    @SerializedName("name")
    private String name;
    @SerializedName("logo")
    private String logo;
    @SerializedName("country")
    private String country;
    @SerializedName("category")
    private String category;
    @SerializedName("links")
    private String links;

    public LiveTvChannel toLiveTvChannel() {
        LiveTvChannel channel = new LiveTvChannel();
        // The int pk_id is autoboxed into the Integer pkId, so a missing key becomes 0, not null.
        // The provider is always set to "TVNow" to tag where the channel came from.
        channel.setPkId(pkId);
        channel.setChannelName(name);
        channel.setLogoUrl(logo);
        channel.setCountry(country);
        channel.setCategory(category);
        channel.setLinksUrl(links);
        channel.setProvider("TVNow");
        return channel;
    }
}
