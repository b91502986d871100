/*
 * Decodes a show's content ratings, one entry per country, and exposes the US, GB and DE ratings
 * through one private lookup over that list.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A show's content rating per country; null where a country has none.
 */
public class TvContentRatingsResponse {
    @SerializedName("results")
    private List<ContentRating> results;

    public String getUSCertification() { return getRating("US"); }
    public String getUKCertification() { return getRating("GB"); }
    public String getDECertification() { return getRating("DE"); }

    private String getRating(String country) {
        if (results == null) return null;
        for (ContentRating rating : results) {
            // Returns the first entry for the country even when its rating is null or "". The film
            // release-date lookup differs here, because it skips empty certifications.
            if (country.equals(rating.country)) {
                return rating.rating;
            }
        }
        return null;
    }

    private static class ContentRating {
        @SerializedName("iso_3166_1")
        private String country;
        @SerializedName("rating")
        private String rating;
    }
}
