package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stream links of one TVNow channel: each link holds URL items, each with a link and the user
 * agent the stream needs.
 */
public class TVNowLinkResponse {
    @SerializedName("links")
    private List<TVNowLink> links;

    public List<TVNowLink> getLinks() { return links; }

    public static class TVNowLink {
        @SerializedName("url")
        private List<TVNowUrlItem> url;

        public List<TVNowUrlItem> getUrl() { return url; }
    }

    public static class TVNowUrlItem {
        @SerializedName("link")
        private String link;
        @SerializedName("user_agent")
        private String userAgent;

        public String getLink() { return link; }
        public String getUserAgent() { return userAgent; }
    }
}
