/*
 * Represents one film in two ways: as Gson decodes it from TMDB list pages, and as code builds it
 * through the no-argument constructor and the setters. Fields follow the JSON keys in their
 * annotations, and absent keys leave strings null and numbers zero. getFullPosterPath joins the
 * fixed image prefix to the relative poster path to form an address an image can be loaded from.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * A film as TMDB lists it (popular, discover, search, lists, similar) and as the watchlist keeps it.
 */
public class Movie {
    /**
     * Relative poster paths are appended to this prefix directly, so no separator is added between
     * them.
     */
    private static final String IMAGE_BASE_URL = "https://image.tmdb.org/t/p/w500";

    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("overview")
    private String overview;
    @SerializedName("poster_path")
    private String posterPath;
    @SerializedName("backdrop_path")
    private String backdropPath;
    @SerializedName("release_date")
    private String releaseDate;
    /**
     * The average score as sent; 0.0 when the key is absent, which looks the same as a real zero.
     */
    @SerializedName("vote_average")
    private double voteAverage;
    @SerializedName("vote_count")
    private int voteCount;
    @SerializedName("adult")
    private boolean adult;
    @SerializedName("popularity")
    private double popularity;

    /**
     * Lets code create an empty Movie and fill it through the setters.
     */
    public Movie() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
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

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public void setPopularity(double popularity) {
        this.popularity = popularity;
    }

    /** The poster's full address, or null without a poster. */
    public String getFullPosterPath() {
        // Null and "" both count as no poster, so callers get null instead of the bare prefix. For
        // posterPath "/p.jpg" the result is the prefix followed by "/p.jpg".
        return posterPath == null || posterPath.isEmpty() ? null : IMAGE_BASE_URL + posterPath;
    }
}
