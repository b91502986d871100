package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * One cast member of a film or show, in billing order.
 */
public class Cast {
    @SerializedName("name")
    private String name;

    public String getName() { return name; }
}
