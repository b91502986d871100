package com.sysalin.api.models;

/**
 * What to look for: the id (TMDB id, anime episode id or adult video id) and media type
 * (movie, tv, anime, adult), with the title, year, IMDb id, season/episode or episode id the
 * providers need.
 */
public class SearchQuery {
    private final String tmdbId;
    private final String mediaType;
    private String title;
    private Integer year;
    private String imdbId;
    private Integer season;
    private Integer episode;
    private String episodeId;

    public SearchQuery(String tmdbId, String mediaType) {
        this.tmdbId = tmdbId;
        this.mediaType = mediaType;
    }

    public String getTmdbId() {
        return tmdbId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getImdbId() {
        return imdbId;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }

    public Integer getSeason() {
        return season;
    }

    public void setSeason(Integer season) {
        this.season = season;
    }

    public Integer getEpisode() {
        return episode;
    }

    public void setEpisode(Integer episode) {
        this.episode = episode;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }
}
