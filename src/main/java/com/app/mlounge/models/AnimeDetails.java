/*
 * Mirrors the nested JSON for one anime's details, for Gson. anime.info carries the name, poster,
 * description, stats and characters; anime.moreInfo carries the Japanese title, status, airing,
 * studios, producers, genres and score; recommendedAnimes sits beside anime. Each nested class
 * maps one JSON object, and an absent key leaves its field null. Callers therefore check every
 * level, because getAnime(), getInfo() and getStats() can each be null.
 */
package com.app.mlounge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One anime's facts (anime.info, anime.moreInfo) and the animes recommended beside it.
 */
public class AnimeDetails {
    @SerializedName("anime")
    private AnimeInfo anime;
    /**
     * Filled from "recommendedAnimes"; null when the key is missing, empty when the array is
     * empty.
     */
    @SerializedName("recommendedAnimes")
    private List<AnimeRecommendation> recommendedAnimes;

    public AnimeInfo getAnime() {
        return anime;
    }

    public List<AnimeRecommendation> getRecommendedAnimes() {
        return recommendedAnimes;
    }

    public static class AnimeInfo {
        @SerializedName("info")
        private AnimeInfoDetails info;
        @SerializedName("moreInfo")
        private AnimeMoreInfo moreInfo;

        public AnimeInfoDetails getInfo() {
            return info;
        }

        public AnimeMoreInfo getMoreInfo() {
            return moreInfo;
        }
    }

    public static class AnimeInfoDetails {
        @SerializedName("name")
        private String name;
        @SerializedName("poster")
        private String poster;
        @SerializedName("description")
        private String description;
        @SerializedName("stats")
        private AnimeStats stats;
        /**
         * Each element maps one object of the "charactersVoiceActors" array; only its character
         * part is read.
         */
        @SerializedName("charactersVoiceActors")
        private List<CharacterVoiceActor> charactersVoiceActors;

        public String getName() {
            return name;
        }

        public String getPoster() {
            return poster;
        }

        public String getDescription() {
            return description;
        }

        public AnimeStats getStats() {
            return stats;
        }

        public List<CharacterVoiceActor> getCharactersVoiceActors() {
            return charactersVoiceActors;
        }
    }

    public static class AnimeStats {
        @SerializedName("rating")
        private String rating;
        @SerializedName("quality")
        private String quality;
        @SerializedName("type")
        private String type;
        /**
         * Reuses Anime.Episodes, so getTotalEpisodes takes the larger of sub and dub, e.g. sub 12
         * and dub 10 gives 12, and both missing gives 0.
         */
        @SerializedName("episodes")
        private Anime.Episodes episodes;
        /**
         * duration is kept as the text the API sends, not as a number.
         */
        @SerializedName("duration")
        private String duration;

        public String getRating() {
            return rating;
        }

        public String getQuality() {
            return quality;
        }

        public String getType() {
            return type;
        }

        public Anime.Episodes getEpisodes() {
            return episodes;
        }

        public String getDuration() {
            return duration;
        }
    }

    public static class AnimeMoreInfo {
        @SerializedName("japanese")
        private String japanese;
        @SerializedName("status")
        private String status;
        @SerializedName("aired")
        private String aired;
        /**
         * studios is a single string, while producers and genres are lists.
         */
        @SerializedName("studios")
        private String studios;
        @SerializedName("producers")
        private List<String> producers;
        @SerializedName("genres")
        private List<String> genres;
        /**
         * malscore stays a string, so any conversion to a number is left to the caller.
         */
        @SerializedName("malscore")
        private String malscore;

        public String getJapanese() {
            return japanese;
        }

        public String getStatus() {
            return status;
        }

        public String getAired() {
            return aired;
        }

        public String getStudios() {
            return studios;
        }

        public List<String> getProducers() {
            return producers;
        }

        public List<String> getGenres() {
            return genres;
        }

        public String getMalscore() {
            return malscore;
        }
    }

    /**
     * Keys of each array element other than "character" are skipped by Gson.
     */
    public static class CharacterVoiceActor {
        @SerializedName("character")
        private Character character;

        public Character getCharacter() {
            return character;
        }
    }

    public static class Character {
        @SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }
    }
}
