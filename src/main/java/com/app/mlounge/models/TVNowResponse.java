/*
 * Wraps the TVNow channels array as Gson decodes it; getChannels returns null when the key is
 * missing.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of the TVNow channels list.
 */
public class TVNowResponse {
    @SerializedName("channels")
    private List<TVNowChannelResponse> channels;

    public List<TVNowChannelResponse> getChannels() { return channels; }
}
