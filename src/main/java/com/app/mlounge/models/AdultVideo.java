/*
 * Holds one video as Gson reads it. Each field comes from the JSON key named in its SerializedName
 * and stays at its default (null, or 0 for views) when the key is absent. rate, added and
 * length_min are kept as strings, exactly as the API sends them.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A video as the video API lists it (category or search pages) and as its details give it.
 */
public class AdultVideo {
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("keywords")
    private String keywords;
    /**
     * views is a long, so a count above the int range still fits.
     */
    @SerializedName("views")
    private long views;
    @SerializedName("rate")
    private String rate;
    @SerializedName("added")
    private String added;
    @SerializedName("length_min")
    private String lengthMin;
    /**
     * default_thumb is a single image, and thumbs is the full list of stills; either one may be
     * null if the JSON leaves it out.
     */
    @SerializedName("default_thumb")
    private Thumbnail defaultThumb;
    @SerializedName("thumbs")
    private List<Thumbnail> thumbs;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getKeywords() {
        return keywords;
    }

    public long getViews() {
        return views;
    }

    public String getRate() {
        return rate;
    }

    public String getAdded() {
        return added;
    }

    public String getLengthMin() {
        return lengthMin;
    }

    public Thumbnail getDefaultThumb() {
        return defaultThumb;
    }

    public List<Thumbnail> getThumbs() {
        return thumbs;
    }

    /** One still image of a video. */
    public static class Thumbnail {
        /**
         * src is the image location string; a thumbnail without it returns null.
         */
        @SerializedName("src")
        private String src;

        public String getSrc() {
            return src;
        }
    }
}
