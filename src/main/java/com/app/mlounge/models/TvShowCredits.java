/*
 * Holds a show's credits as Gson reads them, mapping only the cast list.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TvShowCredits {
    @SerializedName("cast")
    private List<Cast> cast;

    public List<Cast> getCast() { return cast; }
}
