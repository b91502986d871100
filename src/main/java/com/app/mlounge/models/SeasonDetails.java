/*
 * Wraps a season's episodes array as Gson decodes it; null when the key is absent.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SeasonDetails {
    @SerializedName("episodes")
    private List<Episode> episodes;

    public List<Episode> getEpisodes() { return episodes; }
}
