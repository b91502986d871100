/*
 * Gson mapping of a Trakt sync reply. It holds per-media-type counts for added, deleted and
 * existing items, plus the submitted items the service could not match. SyncCount carries the four
 * counts and is reused for each of the three count blocks. NotFound carries the four lists of
 * unmatched entries.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response from Trakt sync operations (add/remove from watchlist/history)
 */
public class TraktSyncResponse {

    /**
     * Each block stays null when its key is absent from the JSON, so callers check it before
     * reading its counts.
     */
    @SerializedName("added")
    private SyncCount added;

    @SerializedName("deleted")
    private SyncCount deleted;

    @SerializedName("existing")
    private SyncCount existing;

    /**
     * Holds the submitted entries that found no match, grouped by media type.
     */
    @SerializedName("not_found")
    private NotFound notFound;

    public TraktSyncResponse() {
    }

    public SyncCount getAdded() {
        return added;
    }

    public void setAdded(SyncCount added) {
        this.added = added;
    }

    public SyncCount getDeleted() {
        return deleted;
    }

    public void setDeleted(SyncCount deleted) {
        this.deleted = deleted;
    }

    public SyncCount getExisting() {
        return existing;
    }

    public void setExisting(SyncCount existing) {
        this.existing = existing;
    }

    public NotFound getNotFound() {
        return notFound;
    }

    public void setNotFound(NotFound notFound) {
        this.notFound = notFound;
    }

    /**
     * Count of items synced
     */
    public static class SyncCount {
        /**
         * A count missing from its block stays 0, the int default that Gson leaves untouched.
         */
        @SerializedName("movies")
        private int movies;

        @SerializedName("shows")
        private int shows;

        @SerializedName("seasons")
        private int seasons;

        @SerializedName("episodes")
        private int episodes;

        /**
         * Gson uses this no-argument constructor when it builds the object from JSON.
         */
        public SyncCount() {
        }

        public int getMovies() {
            return movies;
        }

        public void setMovies(int movies) {
            this.movies = movies;
        }

        public int getShows() {
            return shows;
        }

        public void setShows(int shows) {
            this.shows = shows;
        }

        public int getSeasons() {
            return seasons;
        }

        public void setSeasons(int seasons) {
            this.seasons = seasons;
        }

        public int getEpisodes() {
            return episodes;
        }

        public void setEpisodes(int episodes) {
            this.episodes = episodes;
        }
    }

    /**
     * Items that were not found on Trakt
     */
    public static class NotFound {
        /**
         * Entries are typed as Object, so Gson fills them with its generic map and list types
         * rather than a model class. A list stays null if its key is missing.
         */
        @SerializedName("movies")
        private List<Object> movies;

        @SerializedName("shows")
        private List<Object> shows;

        @SerializedName("seasons")
        private List<Object> seasons;

        @SerializedName("episodes")
        private List<Object> episodes;

        public NotFound() {
        }

        public List<Object> getMovies() {
            return movies;
        }

        public void setMovies(List<Object> movies) {
            this.movies = movies;
        }

        public List<Object> getShows() {
            return shows;
        }

        public void setShows(List<Object> shows) {
            this.shows = shows;
        }

        public List<Object> getSeasons() {
            return seasons;
        }

        public void setSeasons(List<Object> seasons) {
            this.seasons = seasons;
        }

        public List<Object> getEpisodes() {
            return episodes;
        }

        public void setEpisodes(List<Object> episodes) {
            this.episodes = episodes;
        }
    }
}
