package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of videos for a category or a search; the API answers an array of these.
 */
public class AdultSearchResponse {
    @SerializedName("videos")
    private List<AdultVideo> videos;

    public List<AdultVideo> getVideos() {
        return videos;
    }
}
