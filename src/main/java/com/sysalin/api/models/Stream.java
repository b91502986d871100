/*
 * Mutable bean that providers fill with one found source and callers read back. Headers and
 * subtitles start null and are created on first use by addHeader and addSubtitle, so a stream with
 * neither keeps both null; setHeaders and setSubtitles replace the whole collection with the
 * caller's object.
 */
package com.sysalin.api.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One playable source found by a provider: its URL with the headers and subtitles it needs, and
 * for torrents the info hash and file index.
 */
public class Stream {
    private String provider;
    private String name;
    private String title;
    private String url;
    private String quality;
    private String streamType;
    private String language;
    private String size;
    private String infoHash;
    /**
     * As an int, fileIdx is 0 when never set, which is also a valid first-file index.
     */
    private int fileIdx;
    private int seeders;
    private boolean torrent;
    /**
     * Maps header names to values; null until the first addHeader or setHeaders.
     */
    private Map<String, String> headers;
    private List<Subtitle> subtitles;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public void setInfoHash(String infoHash) {
        this.infoHash = infoHash;
    }

    public int getFileIdx() {
        return fileIdx;
    }

    public void setFileIdx(int fileIdx) {
        this.fileIdx = fileIdx;
    }

    public void setSeeders(int seeders) {
        this.seeders = seeders;
    }

    public boolean isTorrent() {
        return torrent;
    }

    public void setTorrent(boolean torrent) {
        this.torrent = torrent;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Later addHeader calls write into the map given here, so it must be modifiable.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Creates the map on first use; a repeated key overwrites its earlier value, because
     * HashMap.put replaces it.
     */
    public void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    /**
     * Later addSubtitle calls append to the list given here, so it must accept add.
     */
    public void setSubtitles(List<Subtitle> subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * Builds a Subtitle from the three values and appends it, creating the list on the first call.
     * Duplicates are kept, so adding the same track twice lists it twice, and the mime type stays
     * unset.
     */
    public void addSubtitle(String language, String url, String label) {
        if (subtitles == null) {
            subtitles = new ArrayList<>();
        }
        Subtitle subtitle = new Subtitle();
        subtitle.setLanguage(language);
        subtitle.setUrl(url);
        subtitle.setLabel(label);
        subtitles.add(subtitle);
    }
}
