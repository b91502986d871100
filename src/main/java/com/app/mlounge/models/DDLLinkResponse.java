package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A resolved DDL stream: its source URL and the headers the stream must be requested with.
 */
public class DDLLinkResponse {
    @SerializedName("data")
    private DDLLinkData data;

    public DDLLinkData getData() { return data; }

    public static class DDLLinkData {
        @SerializedName("source")
        private String source;
        @SerializedName("headers")
        private Map<String, String> headers;

        public String getSource() { return source; }
        public Map<String, String> getHeaders() { return headers; }
    }
}
