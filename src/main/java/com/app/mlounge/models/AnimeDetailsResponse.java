package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * The anime API's answer for one anime.
 */
public class AnimeDetailsResponse {
    @SerializedName("data")
    private AnimeDetails data;

    public AnimeDetails getData() {
        return data;
    }
}
