package com.app.mlounge.models;

/**
 * One live TV channel from any source. Playlist sources fill streamUrl; Vavoo, DDL and TVNow
 * fill linksUrl (and TVNow pkId), which is resolved to a stream when the channel is played.
 */
public class LiveTvChannel {
    private String channelName;
    private String logoUrl;
    private String streamUrl;
    private String linksUrl;
    private String provider;
    private String country;
    private String category;
    private Integer pkId;

    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = channelName; }

    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }

    public String getStreamUrl() { return streamUrl; }
    public void setStreamUrl(String streamUrl) { this.streamUrl = streamUrl; }

    public String getLinksUrl() { return linksUrl; }
    public void setLinksUrl(String linksUrl) { this.linksUrl = linksUrl; }

    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public Integer getPkId() { return pkId; }
    public void setPkId(Integer pkId) { this.pkId = pkId; }

    /**
     * The upper-case first letter of the name when it is A-Z, otherwise "#" (digits, symbols,
     * other scripts, or no name).
     */
    public String getFirstLetter() {
        if (channelName == null || channelName.trim().isEmpty()) {
            return "#";
        }
        char first = Character.toUpperCase(channelName.trim().charAt(0));
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }
}
