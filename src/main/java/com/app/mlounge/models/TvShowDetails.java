/*
 * Models a show's full detail record as Gson decodes it and derives display strings from it. These
 * are full poster and backdrop addresses and comma-joined lists of genres and creators. Creator
 * entries decode into a private nested type, so only their joined names leave this class. Each
 * helper copes with missing data by returning null or "".
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A show's full record (tv/{id}).
 */
public class TvShowDetails {
    /**
     * Posters and backdrops use different prefixes, so each full-path method must pair its field
     * with the matching prefix.
     */
    private static final String POSTER_BASE_URL = "https://image.tmdb.org/t/p/w500";
    private static final String BACKDROP_BASE_URL = "https://image.tmdb.org/t/p/w1280";

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("overview")
    private String overview;
    @SerializedName("poster_path")
    private String posterPath;
    @SerializedName("backdrop_path")
    private String backdropPath;
    @SerializedName("first_air_date")
    private String firstAirDate;
    @SerializedName("last_air_date")
    private String lastAirDate;
    /**
     * These are plain ints, so a missing key reads as 0 seasons or episodes, not null.
     */
    @SerializedName("number_of_seasons")
    private int numberOfSeasons;
    @SerializedName("number_of_episodes")
    private int numberOfEpisodes;
    @SerializedName("vote_average")
    private double voteAverage;
    @SerializedName("vote_count")
    private int voteCount;
    @SerializedName("genres")
    private List<Genre> genres;
    @SerializedName("created_by")
    private List<Creator> createdBy;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getOverview() { return overview; }
    public String getPosterPath() { return posterPath; }
    public String getBackdropPath() { return backdropPath; }
    public String getFirstAirDate() { return firstAirDate; }
    public String getLastAirDate() { return lastAirDate; }
    public int getNumberOfSeasons() { return numberOfSeasons; }
    public int getNumberOfEpisodes() { return numberOfEpisodes; }
    public double getVoteAverage() { return voteAverage; }
    public int getVoteCount() { return voteCount; }
    public List<Genre> getGenres() { return genres; }

    /**
     * Null and "" both give null, so callers never receive the bare prefix.
     */
    public String getFullPosterPath() {
        return posterPath == null || posterPath.isEmpty() ? null : POSTER_BASE_URL + posterPath;
    }

    public String getFullBackdropPath() {
        return backdropPath == null || backdropPath.isEmpty() ? null : BACKDROP_BASE_URL + backdropPath;
    }

    /** Genre names joined by ", "; "" without genres. */
    public String getGenresString() {
        StringBuilder builder = new StringBuilder();
        if (genres != null) {
            for (Genre genre : genres) {
                // The separator goes in only after the first name, so genres Drama and Crime give
                // "Drama, Crime".
                if (builder.length() > 0) builder.append(", ");
                builder.append(genre.getName());
            }
        }
        return builder.toString();
    }

    /** Creator names joined by ", "; "" without creators. */
    public String getCreatedByString() {
        StringBuilder builder = new StringBuilder();
        if (createdBy != null) {
            for (Creator creator : createdBy) {
                if (builder.length() > 0) builder.append(", ");
                // Uses the same joining rule as the genres. The outer class may read the nested
                // class's private name field, and a null name is appended as "null".
                builder.append(creator.name);
            }
        }
        return builder.toString();
    }

    private static class Creator {
        @SerializedName("name")
        private String name;
    }
}
