package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A TMDB genre. Serializable so the filter dialogs can carry the list in their arguments.
 */
public class Genre implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public Genre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
}
