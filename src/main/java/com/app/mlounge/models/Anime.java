package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * An anime as the anime API lists it (home, search, recommendations) and as the watchlist keeps it.
 */
public class Anime {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("poster")
    private String poster;
    @SerializedName("type")
    private String type;
    @SerializedName("rating")
    private String rating;
    @SerializedName("episodes")
    private Episodes episodes;

    public Anime() {
    }

    public Anime(String id, String name, String poster, String rating, int totalEpisodes) {
        this.id = id;
        this.name = name;
        this.poster = poster;
        this.rating = rating;
        this.episodes = new Episodes();
        this.episodes.sub = totalEpisodes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPoster() {
        return poster;
    }

    public String getType() {
        return type;
    }

    public String getRating() {
        return rating;
    }

    public Episodes getEpisodes() {
        return episodes;
    }

    /** Episode counts, subtitled and dubbed. */
    public static class Episodes {
        @SerializedName("sub")
        private Integer sub;
        @SerializedName("dub")
        private Integer dub;

        public Integer getSub() {
            return sub;
        }

        public Integer getDub() {
            return dub;
        }

        /** The larger of the two counts; a missing count is 0. */
        public int getTotalEpisodes() {
            return Math.max(sub != null ? sub : 0, dub != null ? dub : 0);
        }
    }
}
