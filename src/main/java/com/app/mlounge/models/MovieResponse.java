/*
 * Holds one page of films as Gson decodes it, with the list under results plus the overall page
 * and result counts. A missing key leaves the list null and the counts zero.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of films (popular, discover, search, similar).
 */
public class MovieResponse {
    @SerializedName("results")
    private List<Movie> results;
    @SerializedName("total_pages")
    private int totalPages;
    @SerializedName("total_results")
    private int totalResults;

    public List<Movie> getResults() { return results; }
    public int getTotalPages() { return totalPages; }
    public int getTotalResults() { return totalResults; }
}
