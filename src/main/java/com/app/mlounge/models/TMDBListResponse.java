package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a TMDB v3 list, whose films come under "items".
 */
public class TMDBListResponse {
    @SerializedName("items")
    private List<Movie> results;
    @SerializedName("total_pages")
    private int totalPages;

    public List<Movie> getResults() { return results; }
    public int getTotalPages() { return totalPages; }
}
