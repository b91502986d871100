/*
 * Holds the anime API's home payload for Gson: a success flag, then data with genre names and the
 * most popular animes. An absent key leaves its field null, or false for success.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The anime API's home: the genre names and the most popular animes.
 */
public class AnimeHomeResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("data")
    private AnimeHomeData data;

    public boolean isSuccess() {
        return success;
    }

    public AnimeHomeData getData() {
        return data;
    }

    public static class AnimeHomeData {
        @SerializedName("genres")
        private List<String> genres;
        /**
         * Each entry is parsed into Anime, so its episodes carry the sub and dub counts straight
         * from the JSON.
         */
        @SerializedName("mostPopularAnimes")
        private List<Anime> mostPopularAnimes;

        public List<String> getGenres() {
            return genres;
        }

        public List<Anime> getMostPopularAnimes() {
            return mostPopularAnimes;
        }
    }
}
