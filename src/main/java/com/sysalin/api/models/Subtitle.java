/*
 * Plain holder for one subtitle track's URL, language, display label and MIME type;
 * Stream.addSubtitle fills url, language and label.
 */
package com.sysalin.api.models;

/**
 * A subtitle track of a stream.
 */
public class Subtitle {
    private String url;
    private String language;
    private String label;
    /**
     * Stays null unless setMimeType is called.
     */
    private String mimeType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
