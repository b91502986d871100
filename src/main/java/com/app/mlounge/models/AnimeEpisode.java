package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * One episode of an anime; episodeId is what the stream providers look it up by.
 */
public class AnimeEpisode {
    @SerializedName("number")
    private int number;
    @SerializedName("title")
    private String title;
    @SerializedName("episodeId")
    private String episodeId;
    @SerializedName("isFiller")
    private boolean isFiller;

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public boolean isFiller() {
        return isFiller;
    }
}
