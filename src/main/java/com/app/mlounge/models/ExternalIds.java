/*
 * Holds the IMDb id read from the imdb_id key, or null when that key is absent.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

public class ExternalIds {
    @SerializedName("imdb_id")
    private String imdbId;

    public String getImdbId() { return imdbId; }
}
