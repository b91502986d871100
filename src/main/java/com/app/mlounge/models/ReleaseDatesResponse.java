/*
 * Decodes a film's release dates per country and exposes the US, GB and DE certifications through
 * one private lookup. The nested types mirror the JSON's two levels and stay private, so callers
 * see only certification strings.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A film's release dates per country. A country's certification is the first non-empty one among
 * its release dates, or null.
 */
public class ReleaseDatesResponse {
    @SerializedName("results")
    private List<CountryReleases> results;

    public String getUSCertification() { return getCertification("US"); }
    public String getUKCertification() { return getCertification("GB"); }
    public String getDECertification() { return getCertification("DE"); }

    private String getCertification(String country) {
        if (results == null) return null;
        for (CountryReleases releases : results) {
            // An entry must match the country code and have a non-null dates list. A matching
            // country with a null list is skipped, and the search goes on to later entries.
            if (country.equals(releases.country) && releases.releaseDates != null) {
                for (ReleaseDate date : releases.releaseDates) {
                    // Null and "" both count as missing, so for dates with certifications "" and
                    // then "12" the result is "12".
                    if (date.certification != null && !date.certification.isEmpty()) {
                        return date.certification;
                    }
                }
            }
        }
        return null;
    }

    private static class CountryReleases {
        @SerializedName("iso_3166_1")
        private String country;
        @SerializedName("release_dates")
        private List<ReleaseDate> releaseDates;
    }

    private static class ReleaseDate {
        @SerializedName("certification")
        private String certification;
    }
}
