package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * One episode of a season, as the episode picker shows it.
 */
public class Episode {
    private static final String IMAGE_BASE_URL = "https://image.tmdb.org/t/p/w300";

    @SerializedName("season_number")
    private int seasonNumber;
    @SerializedName("episode_number")
    private int episodeNumber;
    @SerializedName("name")
    private String name;
    @SerializedName("still_path")
    private String stillPath;

    public int getSeasonNumber() { return seasonNumber; }
    public int getEpisodeNumber() { return episodeNumber; }
    public String getName() { return name; }

    /** The still's full address, or null without one. */
    public String getFullStillPath() {
        return stillPath == null || stillPath.isEmpty() ? null : IMAGE_BASE_URL + stillPath;
    }
}
