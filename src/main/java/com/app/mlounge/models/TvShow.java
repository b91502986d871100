/*
 * Represents one TV show in two ways: as Gson decodes it from TMDB list pages, and as code builds
 * it through the no-argument constructor and the setters. Fields follow the JSON keys in their
 * annotations, and absent keys leave strings null and numbers zero. Two helpers derive display
 * values: a year taken from the first air date and a full poster address.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * A TV show as TMDB lists it (popular, discover, search, similar) and as the watchlist keeps it.
 */
public class TvShow {
    /**
     * The relative poster path is joined directly to this prefix. It is the same prefix that Movie
     * uses.
     */
    private static final String IMAGE_BASE_URL = "https://image.tmdb.org/t/p/w500";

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
    @SerializedName("vote_average")
    private double voteAverage;
    @SerializedName("vote_count")
    private int voteCount;

    /**
     * Lets code create an empty show and fill it through the setters.
     */
    public TvShow() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public void setPosterPath(String posterPath) {
        this.posterPath = posterPath;
    }

    public String getBackdropPath() {
        return backdropPath;
    }

    public void setBackdropPath(String backdropPath) {
        this.backdropPath = backdropPath;
    }

    public String getFirstAirDate() {
        return firstAirDate;
    }

    public void setFirstAirDate(String firstAirDate) {
        this.firstAirDate = firstAirDate;
    }

    public double getVoteAverage() {
        return voteAverage;
    }

    public void setVoteAverage(double voteAverage) {
        this.voteAverage = voteAverage;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    /** The year of the first air date, or "" without one. */
    public String getDisplayYear() {
        // Cuts the first four characters without parsing the date, so "2008-01-20" gives "2008".
        // Null or a shorter string gives "" here, where MovieDetails gives "N/A".
        return firstAirDate != null && firstAirDate.length() >= 4 ? firstAirDate.substring(0, 4) : "";
    }

    /** The poster's full address, or null without a poster. */
    public String getFullPosterPath() {
        // Null and "" both give null, so callers never get the bare prefix.
        return posterPath == null || posterPath.isEmpty() ? null : IMAGE_BASE_URL + posterPath;
    }
}
