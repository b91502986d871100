/*
 * Stores watchlists for five kinds of content, plus a per-title watch history, in one SQLite
 * database. Each kind has add, remove, check and list methods, and they all run through the
 * private insert, delete, exists and query helpers. insert stamps added_at so the list methods can
 * return the newest additions first. Adds and progress saves replace on conflict, so saving a key
 * that already exists overwrites the old row instead of failing. Movies, TV shows and anime come
 * back as their models, live TV and adult entries as WatchlistItem, and history rows as
 * WatchProgress built by readProgress.
 */
package com.app.mlounge.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.mlounge.models.Anime;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.TvShow;
import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own database: the watchlist of each kind of content, and the watch history with the
 * playback position of each title.
 */
public class WatchlistDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "WatchlistDatabaseHelper";
    private static final String DATABASE_NAME = "watchlist.db";
    /**
     * onUpgrade has an empty body, so raising this version by itself alters no existing table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MOVIES = "watchlist_movies";
    private static final String TABLE_TV_SHOWS = "watchlist_tv_shows";
    private static final String TABLE_ANIME = "watchlist_anime";
    private static final String TABLE_ADULT = "watchlist_adult";
    private static final String TABLE_LIVE_TV = "watchlist_live_tv";
    private static final String TABLE_PROGRESS = "watch_progress";

    public WatchlistDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so a movie's own id becomes the rowid, and re-adding the
        // same id replaces the row through insert's CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE " + TABLE_MOVIES + " (id INTEGER PRIMARY KEY, title TEXT, overview TEXT,"
                + " poster_path TEXT, backdrop_path TEXT, release_date TEXT, vote_average REAL,"
                + " vote_count INTEGER, added_at INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_TV_SHOWS + " (id INTEGER PRIMARY KEY, name TEXT, overview TEXT,"
                + " poster_path TEXT, backdrop_path TEXT, first_air_date TEXT, vote_average REAL,"
                + " vote_count INTEGER, added_at INTEGER)");
        // Anime and adult entries are keyed by text ids, so their remove and check methods pass
        // the id through unchanged.
        db.execSQL("CREATE TABLE " + TABLE_ANIME + " (id TEXT PRIMARY KEY, name TEXT, poster TEXT,"
                + " rating TEXT, total_episodes INTEGER, added_at INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_ADULT + " (id TEXT PRIMARY KEY, title TEXT, poster TEXT,"
                + " rate TEXT, length_min TEXT, views INTEGER, added_at INTEGER)");
        // The key is the pair (name, provider): the same channel name from two providers makes two
        // rows. A second add of an existing pair replaces the first. The table still has an
        // implicit rowid, which query uses to break ties.
        db.execSQL("CREATE TABLE " + TABLE_LIVE_TV + " (name TEXT, logo TEXT, stream_url TEXT,"
                + " provider TEXT, country TEXT, category TEXT, pk_id INTEGER, links_url TEXT,"
                + " added_at INTEGER, PRIMARY KEY (name, provider))");
        // content_id is the key, so each title keeps one history row, and updated_at decides its
        // place in getWatchHistory.
        db.execSQL("CREATE TABLE " + TABLE_PROGRESS + " (content_id TEXT PRIMARY KEY, content_type TEXT,"
                + " title TEXT, poster_path TEXT, season INTEGER, episode INTEGER, position INTEGER,"
                + " duration INTEGER, anime_id TEXT, pk_id INTEGER, links_url TEXT, updated_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Movies

    public boolean addToWatchlist(Movie movie) {
        // Every column but added_at is filled here; insert adds that one. Re-adding a listed movie
        // replaces its row with a new added_at, which moves it to the top of
        // getAllWatchlistMovies.
        ContentValues values = new ContentValues();
        values.put("id", movie.getId());
        values.put("title", movie.getTitle());
        values.put("overview", movie.getOverview());
        values.put("poster_path", movie.getPosterPath());
        values.put("backdrop_path", movie.getBackdropPath());
        values.put("release_date", movie.getReleaseDate());
        values.put("vote_average", movie.getVoteAverage());
        values.put("vote_count", movie.getVoteCount());
        return insert(TABLE_MOVIES, values);
    }

    /**
     * Returns true only when a row was actually removed, so removing a movie that isn't listed
     * gives false.
     */
    public boolean removeFromWatchlist(int movieId) {
        return delete(TABLE_MOVIES, "id = ?", String.valueOf(movieId));
    }

    public boolean isInWatchlist(int movieId) {
        return exists(TABLE_MOVIES, "id = ?", String.valueOf(movieId));
    }

    public List<Movie> getAllWatchlistMovies() {
        List<Movie> movies = new ArrayList<>();
        // Rows arrive newest first, and try-with-resources closes the cursor even if a getter
        // throws.
        try (Cursor c = query(TABLE_MOVIES)) {
            while (c.moveToNext()) {
                Movie movie = new Movie();
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
                // so these names must match the CREATE TABLE in onCreate.
                movie.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                movie.setTitle(string(c, "title"));
                movie.setOverview(string(c, "overview"));
                movie.setPosterPath(string(c, "poster_path"));
                movie.setBackdropPath(string(c, "backdrop_path"));
                movie.setReleaseDate(string(c, "release_date"));
                movie.setVoteAverage(c.getDouble(c.getColumnIndexOrThrow("vote_average")));
                movie.setVoteCount(c.getInt(c.getColumnIndexOrThrow("vote_count")));
                movies.add(movie);
            }
        }
        return movies;
    }

    // TV shows

    public boolean addTvShowToWatchlist(TvShow show) {
        // Mirrors addToWatchlist for TV shows, with name and first_air_date in place of title and
        // release_date.
        ContentValues values = new ContentValues();
        values.put("id", show.getId());
        values.put("name", show.getName());
        values.put("overview", show.getOverview());
        values.put("poster_path", show.getPosterPath());
        values.put("backdrop_path", show.getBackdropPath());
        values.put("first_air_date", show.getFirstAirDate());
        values.put("vote_average", show.getVoteAverage());
        values.put("vote_count", show.getVoteCount());
        return insert(TABLE_TV_SHOWS, values);
    }

    public boolean removeTvShowFromWatchlist(int tvShowId) {
        return delete(TABLE_TV_SHOWS, "id = ?", String.valueOf(tvShowId));
    }

    public boolean isTvShowInWatchlist(int tvShowId) {
        return exists(TABLE_TV_SHOWS, "id = ?", String.valueOf(tvShowId));
    }

    public List<TvShow> getAllWatchlistTvShows() {
        List<TvShow> shows = new ArrayList<>();
        try (Cursor c = query(TABLE_TV_SHOWS)) {
            while (c.moveToNext()) {
                TvShow show = new TvShow();
                show.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                show.setName(string(c, "name"));
                show.setOverview(string(c, "overview"));
                show.setPosterPath(string(c, "poster_path"));
                show.setBackdropPath(string(c, "backdrop_path"));
                show.setFirstAirDate(string(c, "first_air_date"));
                show.setVoteAverage(c.getDouble(c.getColumnIndexOrThrow("vote_average")));
                show.setVoteCount(c.getInt(c.getColumnIndexOrThrow("vote_count")));
                shows.add(show);
            }
        }
        return shows;
    }

    // Anime

    public boolean addAnimeToWatchlist(String animeId, String name, String poster, String rating,
                                       int totalEpisodes) {
        // Only these five fields are kept. The stored total_episodes comes back through the Anime
        // constructor as its sub count, so Episodes.getTotalEpisodes returns it unchanged for any
        // count of 0 or more.
        ContentValues values = new ContentValues();
        values.put("id", animeId);
        values.put("name", name);
        values.put("poster", poster);
        values.put("rating", rating);
        values.put("total_episodes", totalEpisodes);
        return insert(TABLE_ANIME, values);
    }

    public boolean removeAnimeFromWatchlist(String animeId) {
        return delete(TABLE_ANIME, "id = ?", animeId);
    }

    public boolean isAnimeInWatchlist(String animeId) {
        return exists(TABLE_ANIME, "id = ?", animeId);
    }

    public List<Anime> getAllWatchlistAnime() {
        List<Anime> animes = new ArrayList<>();
        try (Cursor c = query(TABLE_ANIME)) {
            while (c.moveToNext()) {
                // Column values are passed in the constructor's order: id, name, poster, rating,
                // then total episodes.
                animes.add(new Anime(string(c, "id"), string(c, "name"), string(c, "poster"),
                        string(c, "rating"), c.getInt(c.getColumnIndexOrThrow("total_episodes"))));
            }
        }
        return animes;
    }

    // Adult videos

    public boolean addAdultVideoToWatchlist(String videoId, String title, String poster, String rate,
                                            String lengthMin, long views) {
        // views is stored as a long, as AdultVideo gives it.
        ContentValues values = new ContentValues();
        values.put("id", videoId);
        values.put("title", title);
        values.put("poster", poster);
        values.put("rate", rate);
        values.put("length_min", lengthMin);
        values.put("views", views);
        return insert(TABLE_ADULT, values);
    }

    public boolean removeAdultVideoFromWatchlist(String videoId) {
        return delete(TABLE_ADULT, "id = ?", videoId);
    }

    public boolean isAdultVideoInWatchlist(String videoId) {
        return exists(TABLE_ADULT, "id = ?", videoId);
    }

    public List<WatchlistItem> getAllWatchlistAdultVideos() {
        List<WatchlistItem> items = new ArrayList<>();
        try (Cursor c = query(TABLE_ADULT)) {
            while (c.moveToNext()) {
                WatchlistItem item = new WatchlistItem();
                item.id = string(c, "id");
                item.title = string(c, "title");
                item.posterPath = string(c, "poster");
                // length_min is stored as text. A value of "12" becomes the subtitle "12 min", and
                // a NULL column leaves the subtitle null rather than "null min".
                String length = string(c, "length_min");
                item.subtitle = length != null ? length + " min" : null;
                // extraData carries the rate string for adult entries.
                item.extraData = string(c, "rate");
                items.add(item);
            }
        }
        return items;
    }

    // Live TV channels, one per name and provider

    public boolean addLiveTvChannelToWatchlist(String name, String logo, String streamUrl, String provider,
                                               String country, String category, Integer pkId,
                                               String linksUrl) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("logo", logo);
        values.put("stream_url", streamUrl);
        values.put("provider", provider);
        values.put("country", country);
        values.put("category", category);
        // pkId may be null. ContentValues then stores SQL NULL, which
        // getAllWatchlistLiveTvChannels reads back as null instead of 0.
        values.put("pk_id", pkId);
        values.put("links_url", linksUrl);
        return insert(TABLE_LIVE_TV, values);
    }

    public boolean isLiveTvChannelInWatchlist(String name, String provider) {
        return exists(TABLE_LIVE_TV, "name = ? AND provider = ?", name, provider);
    }

    /**
     * Removes a channel by its name and provider. A channel read back from the watchlist carries
     * its provider both as subtitle and as extraData.
     */
    public boolean removeLiveTvChannelFromWatchlist(String name, String provider) {
        return delete(TABLE_LIVE_TV, "name = ? AND provider = ?", name, provider);
    }

    public List<WatchlistItem> getAllWatchlistLiveTvChannels() {
        List<WatchlistItem> items = new ArrayList<>();
        try (Cursor c = query(TABLE_LIVE_TV)) {
            while (c.moveToNext()) {
                WatchlistItem item = new WatchlistItem();
                // The item's id is the stream URL, which isn't part of the table key. Removal and
                // lookup need title (the name) and subtitle (the provider).
                item.id = string(c, "stream_url");
                item.title = string(c, "name");
                item.subtitle = string(c, "provider");
                item.extraData = item.subtitle;
                item.posterPath = string(c, "logo");
                item.linksUrl = string(c, "links_url");
                int pkIndex = c.getColumnIndexOrThrow("pk_id");
                // The isNull check keeps an absent pk_id as null, because getInt alone would not
                // tell it apart from a real 0.
                item.pkId = c.isNull(pkIndex) ? null : c.getInt(pkIndex);
                items.add(item);
            }
        }
        return items;
    }

    // Watch history

    /** Records a title as watched, with where playback stands; the newest record per content id stays. */
    public void saveWatchProgress(String contentId, String contentType, String title, String posterPath,
                                  int season, int episode, long position, long duration, String animeId,
                                  Integer pkId, String linksUrl) {
        // Every column is set on each save, so a second save for the same content_id replaces the
        // whole earlier row, including season and episode.
        ContentValues values = new ContentValues();
        values.put("content_id", contentId);
        values.put("content_type", contentType);
        values.put("title", title);
        values.put("poster_path", posterPath);
        values.put("season", season);
        values.put("episode", episode);
        values.put("position", position);
        values.put("duration", duration);
        values.put("anime_id", animeId);
        values.put("pk_id", pkId);
        values.put("links_url", linksUrl);
        // The time is taken on every save, so even an unchanged position moves the title to the
        // front of getWatchHistory.
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict(TABLE_PROGRESS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The history of one content type, newest first. */
    public List<WatchProgress> getWatchHistory(String contentType, int limit) {
        List<WatchProgress> history = new ArrayList<>();
        // limit becomes the SQL LIMIT: 0 gives an empty list and, in SQLite, a negative value
        // means no limit. rowid DESC puts the later insert first when two saves share the same
        // millisecond.
        try (Cursor c = getReadableDatabase().query(TABLE_PROGRESS, null, "content_type = ?",
                new String[]{contentType}, null, null, "updated_at DESC, rowid DESC",
                String.valueOf(limit))) {
            while (c.moveToNext()) {
                history.add(readProgress(c));
            }
        }
        return history;
    }

    /** The saved record of one content id, or null. */
    public WatchProgress getWatchProgress(String contentId) {
        // content_id is the primary key, so at most one row matches; moveToFirst is false when
        // none does, and null is returned.
        try (Cursor c = getReadableDatabase().query(TABLE_PROGRESS, null, "content_id = ?",
                new String[]{contentId}, null, null, null)) {
            return c.moveToFirst() ? readProgress(c) : null;
        }
    }

    /** How far playback of a content id got, 0 to 100. */
    public float getProgressPercentage(String contentId) {
        // An unknown id and a record with no duration both give 0.
        WatchProgress progress = getWatchProgress(contentId);
        return progress == null ? 0f : progress.getProgressPercentage();
    }

    /**
     * Shared by getWatchHistory and getWatchProgress. It reads the row the cursor is on, so
     * callers must have moved the cursor there first.
     */
    private WatchProgress readProgress(Cursor c) {
        WatchProgress p = new WatchProgress();
        p.contentId = string(c, "content_id");
        p.contentType = string(c, "content_type");
        p.title = string(c, "title");
        p.posterPath = string(c, "poster_path");
        p.season = c.getInt(c.getColumnIndexOrThrow("season"));
        p.episode = c.getInt(c.getColumnIndexOrThrow("episode"));
        p.position = c.getLong(c.getColumnIndexOrThrow("position"));
        p.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
        p.animeId = string(c, "anime_id");
        int pkIndex = c.getColumnIndexOrThrow("pk_id");
        p.pkId = c.isNull(pkIndex) ? null : c.getInt(pkIndex);
        p.linksUrl = string(c, "links_url");
        return p;
    }

    // Shared steps

    private boolean insert(String table, ContentValues values) {
        // Stamps added_at into the caller's ContentValues. Under CONFLICT_REPLACE the old row is
        // deleted and a new one inserted, so a replaced entry gets a fresh added_at and rowid.
        values.put("added_at", System.currentTimeMillis());
        try {
            // insertWithOnConflict returns -1 on failure, which becomes false. Exceptions are
            // logged and also turned into false, so callers only see the boolean.
            return getWritableDatabase().insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Logger.e(TAG, "Insert into " + table + " failed", e);
            return false;
        }
    }

    /**
     * args bind to the ? marks in order, e.g. ("name = ? AND provider = ?", name, provider). The
     * result is true when at least one row was deleted.
     */
    private boolean delete(String table, String where, String... args) {
        return getWritableDatabase().delete(table, where, args) > 0;
    }

    private boolean exists(String table, String where, String... args) {
        // Selects the constant 1, so no column data is read; moveToFirst is true when any row
        // matches.
        try (Cursor c = getReadableDatabase().query(table, new String[]{"1"}, where, args, null, null,
                null)) {
            return c.moveToFirst();
        }
    }

    /** Newest additions first. */
    private Cursor query(String table) {
        // Every list method reads all columns through here, newest added_at first, with the later
        // rowid first on ties.
        return getReadableDatabase().query(table, null, null, null, null, null, "added_at DESC, rowid DESC");
    }

    /**
     * Throws IllegalArgumentException for an unknown column; a NULL value comes back as null.
     */
    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /** One record of the watch history. */
    public static class WatchProgress {
        public String contentId;
        public String contentType;
        public String title;
        public String posterPath;
        public int season;
        public int episode;
        public long position;
        public long duration;
        public String animeId;
        public Integer pkId;
        public String linksUrl;

        public float getProgressPercentage() {
            // position is scaled before dividing, e.g. 30000 of 120000 gives 25.0. Overshoot is
            // capped, so 130000 of 120000 gives 100, and a duration of 0 or less gives 0 instead
            // of dividing by zero.
            return duration > 0 ? Math.min(100f, position * 100f / duration) : 0f;
        }
    }

    /** A watchlist entry of a kind that has no model of its own (live TV channels, adult videos). */
    public static class WatchlistItem {
        /**
         * For adult entries id is the video id; for live TV it is the stream URL.
         */
        public String id;
        public String title;
        /**
         * subtitle is "N min" for adult entries and the provider for live TV.
         */
        public String subtitle;
        public String posterPath;
        /**
         * linksUrl and pkId are filled only for live TV channels and stay null for adult entries.
         */
        public String linksUrl;
        public Integer pkId;
        /**
         * extraData is the rate for adult entries and the provider for live TV.
         */
        public String extraData;
    }
}
