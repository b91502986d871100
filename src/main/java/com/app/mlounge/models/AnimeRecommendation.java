/*
 * Holds one anime recommendation that Gson decodes from the anime API's JSON. Each field maps to
 * the key in its annotation, and a key missing from the JSON leaves that field null.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * An anime recommended on another anime's details.
 */
public class AnimeRecommendation {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("poster")
    private String poster;
    @SerializedName("type")
    private String type;
    @SerializedName("episodes")
    private Anime.Episodes episodes;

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

    public Anime.Episodes getEpisodes() {
        return episodes;
    }
}
