package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of sync/watchlist/movies or /shows: a movie or a show, each with its ids.
 */
public class TraktWatchlistItem {
    @SerializedName("movie")
    private TraktMedia movie;

    @SerializedName("show")
    private TraktMedia show;

    public TraktMedia getMovie() {
        return movie;
    }

    public TraktMedia getShow() {
        return show;
    }

    public static class TraktMedia {
        @SerializedName("ids")
        private TraktIds ids;

        public TraktIds getIds() {
            return ids;
        }
    }

    public static class TraktIds {
        /**
         * Null when Trakt knows no TMDB id for the entry.
         */
        @SerializedName("tmdb")
        private Integer tmdb;

        public Integer getTmdb() {
            return tmdb;
        }
    }
}
