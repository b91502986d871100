/*
 * Gson mapping for a channel-list reply: the JSON keys total_channels and channels fill the two
 * fields, and the getters and setters pass them through unchanged.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response wrapper for CDN Live channels list endpoint
 */
public class CDNLiveResponse {
    
    @SerializedName("total_channels")
    private int totalChannels;
    
    /**
     * Stays null when the key is missing from the JSON, because Gson leaves absent fields
     * untouched.
     */
    @SerializedName("channels")
    private List<CDNLiveChannel> channels;

    public int getTotalChannels() {
        return totalChannels;
    }

    public void setTotalChannels(int totalChannels) {
        this.totalChannels = totalChannels;
    }

    public List<CDNLiveChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<CDNLiveChannel> channels) {
        this.channels = channels;
    }
}
