package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

/**
 * The details of one video: json.details holds the full record with all its thumbs.
 */
public class AdultVideoDetailsResponse {
    @SerializedName("json")
    private Json json;

    public Json getJson() {
        return json;
    }

    public static class Json {
        @SerializedName("details")
        private AdultVideo details;

        public AdultVideo getDetails() {
            return details;
        }
    }
}
