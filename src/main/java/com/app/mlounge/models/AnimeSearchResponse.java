/*
 * Models one search page from the anime API as Gson decodes it: a success flag and a data block
 * holding the page's anime list and paging state. getData returns null when the JSON has no data
 * key.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the anime API's search.
 */
public class AnimeSearchResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("data")
    private AnimeSearchData data;

    public boolean isSuccess() {
        return success;
    }

    public AnimeSearchData getData() {
        return data;
    }

    public static class AnimeSearchData {
        @SerializedName("animes")
        private List<Anime> animes;
        @SerializedName("currentPage")
        private int currentPage;
        @SerializedName("hasNextPage")
        private boolean hasNextPage;

        public List<Anime> getAnimes() {
            return animes;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        /**
         * True while more pages follow currentPage. It is also false when the key is missing,
         * because Gson leaves the boolean at its default.
         */
        public boolean isHasNextPage() {
            return hasNextPage;
        }
    }
}
