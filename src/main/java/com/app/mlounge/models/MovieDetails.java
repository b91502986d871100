/*
 * Models a film's full detail record as Gson decodes it and turns raw fields into display strings.
 * These are full image addresses, a four-character year, an hours-and-minutes runtime, a
 * one-decimal rating and a comma-joined genre list. Each formatter copes with missing data by
 * returning null, "N/A" or "" instead of throwing.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

/**
 * A film's full record (movie/{id}).
 */
public class MovieDetails {
    /**
     * Posters and backdrops use different prefixes, so each full-path method must pair its own
     * field with its own prefix.
     */
    private static final String POSTER_BASE_URL = "https://image.tmdb.org/t/p/w500";
    private static final String BACKDROP_BASE_URL = "https://image.tmdb.org/t/p/w1280";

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
     * Boxed, so a missing runtime stays null instead of becoming a number. getFormattedRuntime
     * treats null and non-positive values the same way.
     */
    @SerializedName("runtime")
    private Integer runtime;
    @SerializedName("vote_average")
    private double voteAverage;
    @SerializedName("vote_count")
    private int voteCount;
    @SerializedName("genres")
    private List<Genre> genres;
    @SerializedName("imdb_id")
    private String imdbId;
    @SerializedName("adult")
    private boolean adult;
    @SerializedName("popularity")
    private double popularity;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getOverview() { return overview; }
    public String getPosterPath() { return posterPath; }
    public String getBackdropPath() { return backdropPath; }
    public String getReleaseDate() { return releaseDate; }
    public double getVoteAverage() { return voteAverage; }
    public int getVoteCount() { return voteCount; }
    public String getImdbId() { return imdbId; }
    public boolean isAdult() { return adult; }
    public double getPopularity() { return popularity; }

    public String getFullPosterPath() {
        return posterPath == null || posterPath.isEmpty() ? null : POSTER_BASE_URL + posterPath;
    }

    public String getFullBackdropPath() {
        return backdropPath == null || backdropPath.isEmpty() ? null : BACKDROP_BASE_URL + backdropPath;
    }

    /** "1999" from "1999-03-31"; "N/A" without a date. */
    public String getReleaseYear() {
        // Takes the first four characters without parsing the date, so any string of four or more
        // characters yields its prefix. Null or shorter dates give "N/A".
        return releaseDate != null && releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "N/A";
    }

    /** "2h 16m", "45m", or "" when the runtime is unknown. */
    public String getFormattedRuntime() {
        if (runtime == null || runtime <= 0) return "";
        // Splits the total minutes. 136 gives 136 / 60 = 2 hours and 136 % 60 = 16 minutes, and
        // 120 gives "2h 0m". For 45 the hours are 0, so only the minutes are returned.
        int hours = runtime / 60;
        int minutes = runtime % 60;
        return hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
    }

    public String getFormattedRating() {
        // Locale.US fixes the decimal separator to a dot whatever the device locale. 8.46 becomes
        // "8.5", and a missing score gives "0.0".
        return String.format(Locale.US, "%.1f", voteAverage);
    }

    /** Genre names joined by ", "; "" without genres. */
    public String getGenresString() {
        StringBuilder builder = new StringBuilder();
        if (genres != null) {
            for (Genre genre : genres) {
                // The separator is added only once something has been written, so the result never
                // starts with ", ". A null genre name would be appended as "null".
                if (builder.length() > 0) builder.append(", ");
                builder.append(genre.getName());
            }
        }
        return builder.toString();
    }
}
