/*
 * Gson fills categories from the JSON "categories" array; it stays null when that key is absent.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The video API's category names.
 */
public class AdultCategoryResponse {
    @SerializedName("categories")
    private List<String> categories;

    public List<String> getCategories() {
        return categories;
    }
}
