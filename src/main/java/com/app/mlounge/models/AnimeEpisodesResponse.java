/*
 * Wraps one anime's episode list as Gson reads it: a success flag beside data.episodes. A missing
 * "success" reads as false, and data or its list can be null, so callers check both before use.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The episodes of one anime.
 */
public class AnimeEpisodesResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("data")
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("episodes")
        private List<AnimeEpisode> episodes;

        public List<AnimeEpisode> getEpisodes() {
            return episodes;
        }
    }
}
