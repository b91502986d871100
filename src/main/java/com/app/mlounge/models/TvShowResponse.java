/*
 * Holds one page of TV shows as Gson decodes it, with the list under results plus the overall page
 * and result counts. Absent keys leave the list null and the counts zero.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of TV shows (popular, discover, search, similar).
 */
public class TvShowResponse {
    @SerializedName("results")
    private List<TvShow> results;
    @SerializedName("total_pages")
    private int totalPages;
    @SerializedName("total_results")
    private int totalResults;

    public List<TvShow> getResults() { return results; }
    public int getTotalPages() { return totalPages; }
    public int getTotalResults() { return totalResults; }
}
