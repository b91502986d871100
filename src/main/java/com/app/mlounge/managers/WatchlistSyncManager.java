/*
 * Keeps the app's local movie and TV watchlist database in step with the user's Trakt account. One
 * process-wide instance holds a WatchlistDatabaseHelper and the TraktManager, and every operation
 * goes through those two. Import fetches the Trakt movie list, then the TV list, then on a
 * background thread deletes local entries whose TMDB id is missing from Trakt and fetches TMDB
 * details for Trakt entries missing locally, posting counts to the main thread. Add and remove
 * write to the database first and contact Trakt only when that write succeeded and a login exists;
 * watched-marking goes to Trakt alone.
 */
package com.app.mlounge.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.mlounge.api.ApiClient;
import com.app.mlounge.api.TMDBApiService;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.MovieDetails;
import com.app.mlounge.models.TraktWatchlistItem;
import com.app.mlounge.models.TvShow;
import com.app.mlounge.models.TvShowDetails;
import com.app.mlounge.utils.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * WatchlistSyncManager - Handles bidirectional sync between local watchlist and Trakt.
 * 
 * Features:
 * - Import Trakt watchlist to local
 * - Real-time sync when adding/removing items
 */
public class WatchlistSyncManager {
    
    private static final String TAG = "WatchlistSyncManager";
    /**
     * Created lazily by getInstance and then shared by every caller for the life of the process.
     */
    private static WatchlistSyncManager instance;
    
    private final Context context;
    private final WatchlistDatabaseHelper dbHelper;
    private final TraktManager traktManager;
    
    private WatchlistSyncManager(Context context) {
        // Keeping the application context rather than the caller's means this long-lived singleton
        // holds no reference to an Activity or other short-lived context.
        this.context = context.getApplicationContext();
        this.dbHelper = new WatchlistDatabaseHelper(this.context);
        this.traktManager = TraktManager.getInstance(this.context);
    }
    
    /**
     * Synchronized so two threads making the first call still create one instance; on later calls
     * the context argument is ignored.
     */
    public static synchronized WatchlistSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new WatchlistSyncManager(context);
        }
        return instance;
    }
    
    /**
     * Get database helper for direct access
     */
    public WatchlistDatabaseHelper getDbHelper() {
        // This is the same helper the sync methods use, so writes made directly through it never
        // reach Trakt.
        return dbHelper;
    }
    
    /**
     * Callback for import operations
     */
    public interface ImportCallback {
        /**
         * Imported counts are rows added from Trakt; removed counts are local rows deleted because
         * Trakt no longer lists them.
         */
        void onComplete(int importedMovies, int importedShows, int removedMovies, int removedShows);
        void onError(String message);
    }
    
    /**
     * Import Trakt watchlist to local database
     */
    public void importTraktWatchlist(ImportCallback callback) {
        // When logged out, the error is reported on the caller's thread and no executor is
        // created.
        if (!traktManager.isLoggedIn()) {
            callback.onError("Not logged in to Trakt");
            return;
        }
        
        Logger.d(TAG, "Starting Trakt watchlist import...");
        
        // A fresh single-thread executor per import; each of the three paths that end an import
        // after this point shuts it down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Used to post the success result back to the main thread once the background work is
        // done.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        
        // Import movies
        traktManager.getMovieWatchlist(new TraktManager.WatchlistCallback() {
            @Override
            public void onSuccess(List<TraktWatchlistItem> movieItems) {
                // The TV list is requested only after the movie list succeeds, so a movie fetch
                // error means the TV list is never fetched and nothing local changes.
                Logger.d(TAG, "Fetched " + movieItems.size() + " movies from Trakt watchlist");
                
                // Import TV shows
                traktManager.getTvWatchlist(new TraktManager.WatchlistCallback() {
                    @Override
                    public void onSuccess(List<TraktWatchlistItem> showItems) {
                        Logger.d(TAG, "Fetched " + showItems.size() + " TV shows from Trakt watchlist");
                        
                        // Database work and the blocking TMDB requests run on the executor thread,
                        // not on the thread that delivered the Trakt callback.
                        executor.execute(() -> {
                            TMDBApiService apiService = ApiClient.getApiService();
                            String apiKey = "YOUR_TMDB_API_KEY";
                            
                            // Build Trakt IDs set for comparison
                            Set<Integer> traktMovieTmdbIds = new HashSet<>();
                            // Sets give quick membership checks for the removal passes; an item
                            // with no movie or show, no ids, or a null TMDB id is skipped, so it
                            // keeps no local entry alive.
                            Set<Integer> traktShowTmdbIds = new HashSet<>();
                            
                            // Example: movie items with TMDB ids 550, null and 13 yield the set
                            // {550, 13}.
                            for (TraktWatchlistItem item : movieItems) {
                                if (item.getMovie() != null && item.getMovie().getIds() != null) {
                                    Integer tmdbId = item.getMovie().getIds().getTmdb();
                                    if (tmdbId != null) {
                                        traktMovieTmdbIds.add(tmdbId);
                                    }
                                }
                            }
                            for (TraktWatchlistItem item : showItems) {
                                if (item.getShow() != null && item.getShow().getIds() != null) {
                                    Integer tmdbId = item.getShow().getIds().getTmdb();
                                    if (tmdbId != null) {
                                        traktShowTmdbIds.add(tmdbId);
                                    }
                                }
                            }
                            
                            // Remove items from local watchlist that are NOT in Trakt
                            int importedMovies = 0;
                            // Each counter rises only when the database call reports success, so
                            // the totals reflect rows actually changed.
                            int importedShows = 0;
                            int removedMovies = 0;
                            int removedShows = 0;
                            
                            // 1. Remove local movies not in Trakt
                            List<Movie> localMovies = dbHelper.getAllWatchlistMovies();
                            // Example: local movies 550 and 603 against the set {550} delete 603
                            // and leave removedMovies at 1. If Trakt returned no movies, every
                            // local movie is deleted.
                            for (Movie localMovie : localMovies) {
                                if (!traktMovieTmdbIds.contains(localMovie.getId())) {
                                    if (dbHelper.removeFromWatchlist(localMovie.getId())) {
                                        removedMovies++;
                                        Logger.d(TAG, "Removed movie not in Trakt: " + localMovie.getTitle());
                                    }
                                }
                            }
                            
                            // 2. Remove local TV shows not in Trakt
                            List<TvShow> localShows = dbHelper.getAllWatchlistTvShows();
                            // Same pruning for shows, checked against the separate show set and
                            // the TV-specific table methods.
                            for (TvShow localShow : localShows) {
                                if (!traktShowTmdbIds.contains(localShow.getId())) {
                                    if (dbHelper.removeTvShowFromWatchlist(localShow.getId())) {
                                        removedShows++;
                                        Logger.d(TAG, "Removed TV show not in Trakt: " + localShow.getName());
                                    }
                                }
                            }
                            
                            // 3. Import movies from Trakt (only new ones)
                            for (TraktWatchlistItem item : movieItems) {
                                if (item.getMovie() != null && item.getMovie().getIds() != null) {
                                    Integer tmdbId = item.getMovie().getIds().getTmdb();
                                    // Only ids not already stored cost a TMDB request; a duplicate
                                    // Trakt entry is skipped because the first copy was just
                                    // added. Each attempted item then waits 100 ms whether or not
                                    // the fetch worked, so 20 new movies add at least 2 seconds.
                                    if (tmdbId != null && !dbHelper.isInWatchlist(tmdbId)) {
                                        try {
                                            // execute() blocks this background thread; a
                                            // non-success status or empty body drops the item
                                            // without counting it or logging.
                                            Response<MovieDetails> response = 
                                                apiService.getMovieDetails(tmdbId, apiKey).execute();
                                            if (response.isSuccessful() && response.body() != null) {
                                                MovieDetails details = response.body();
                                                // Copies the eight fields the watchlist stores from
                                                // the TMDB details into a Movie; the stored id is
                                                // TMDB's id from the response.
                                                Movie movie = new Movie();
                                                movie.setId(details.getId());
                                                movie.setTitle(details.getTitle());
                                                movie.setOverview(details.getOverview());
                                                movie.setPosterPath(details.getPosterPath());
                                                movie.setBackdropPath(details.getBackdropPath());
                                                movie.setReleaseDate(details.getReleaseDate());
                                                movie.setVoteAverage(details.getVoteAverage());
                                                movie.setVoteCount(details.getVoteCount());
                                                
                                                if (dbHelper.addToWatchlist(movie)) {
                                                    importedMovies++;
                                                    Logger.d(TAG, "Imported movie: " + movie.getTitle());
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure for one item is logged and the loop
                                            // moves on, so one bad id does not stop the rest of
                                            // the import.
                                            Logger.w(TAG, "Failed to import movie TMDB ID " + tmdbId, e);
                                        }
                                        
                                        // Rate limiting
                                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                                    }
                                }
                            }
                            
                            // 4. Import TV shows from Trakt (only new ones)
                            for (TraktWatchlistItem item : showItems) {
                                if (item.getShow() != null && item.getShow().getIds() != null) {
                                    Integer tmdbId = item.getShow().getIds().getTmdb();
                                    // Same import for shows, checked against the show table so a
                                    // movie and a show with the same TMDB id do not block each
                                    // other.
                                    if (tmdbId != null && !dbHelper.isTvShowInWatchlist(tmdbId)) {
                                        try {
                                            // Blocking call as above; a failed or empty response
                                            // skips the show silently.
                                            Response<TvShowDetails> response = 
                                                apiService.getTvShowDetails(tmdbId, apiKey).execute();
                                            if (response.isSuccessful() && response.body() != null) {
                                                TvShowDetails details = response.body();
                                                // Shows carry a name and first air date where movies
                                                // carry a title and release date; the other six
                                                // fields map the same way.
                                                TvShow show = new TvShow();
                                                show.setId(details.getId());
                                                show.setName(details.getName());
                                                show.setOverview(details.getOverview());
                                                show.setPosterPath(details.getPosterPath());
                                                show.setBackdropPath(details.getBackdropPath());
                                                show.setFirstAirDate(details.getFirstAirDate());
                                                show.setVoteAverage(details.getVoteAverage());
                                                show.setVoteCount(details.getVoteCount());
                                                
                                                if (dbHelper.addTvShowToWatchlist(show)) {
                                                    importedShows++;
                                                    Logger.d(TAG, "Imported TV show: " + show.getName());
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.w(TAG, "Failed to import TV show TMDB ID " + tmdbId, e);
                                        }
                                        
                                        // Rate limiting
                                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                                    }
                                }
                            }
                            
                            // The lambda below can only capture effectively final locals, and the
                            // counters were reassigned in the loops, so they are copied first.
                            final int finalImportedMovies = importedMovies;
                            final int finalImportedShows = importedShows;
                            final int finalRemovedMovies = removedMovies;
                            final int finalRemovedShows = removedShows;
                            // The completion callback runs on the main looper thread, so callers
                            // may touch UI from onComplete.
                            mainHandler.post(() -> {
                                Logger.d(TAG, "Trakt sync complete. Imported: " + finalImportedMovies + " movies, " +
                                           finalImportedShows + " shows. Removed: " + finalRemovedMovies + " movies, " +
                                           finalRemovedShows + " shows.");
                                callback.onComplete(finalImportedMovies, finalImportedShows, finalRemovedMovies, finalRemovedShows);
                            });
                            
                            // Called from inside the running task: that task finishes normally,
                            // the executor accepts nothing more, and its thread ends.
                            executor.shutdown();
                        });
                    }
                    
                    @Override
                    public void onError(String error) {
                        // The movie list was already fetched but nothing has been written locally
                        // at this point.
                        Logger.e(TAG, "Failed to fetch TV watchlist: " + error);
                        callback.onError("Failed to fetch TV watchlist: " + error);
                        executor.shutdown();
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // The TV list is never requested on this path and the local database is untouched.
                Logger.e(TAG, "Failed to fetch movie watchlist: " + error);
                callback.onError("Failed to fetch movie watchlist: " + error);
                executor.shutdown();
            }
        });
    }
    
    /**
     * Callback for operation results
     */
    public interface SyncCallback {
        /**
         * success is true when the local write worked and Trakt either accepted the change or was
         * skipped for lack of a login; message is null then.
         */
        void onSyncComplete(boolean success, String message);
    }
    
    /**
     * Add movie to local watchlist and sync to Trakt
     */
    public boolean addMovieToWatchlist(Movie movie, SyncCallback callback) {
        // Add to local database
        boolean localSuccess = dbHelper.addToWatchlist(movie);
        
        // The return value reflects only the local write and is known at once; the Trakt outcome
        // arrives later through the callback, which may be null.
        if (localSuccess) {
            Logger.d(TAG, "Movie added to local watchlist: " + movie.getTitle());
            
            // Sync to Trakt if logged in
            if (traktManager.isLoggedIn()) {
                // The movie's local id is passed to Trakt as-is; for imported rows that id came
                // from TMDB.
                traktManager.addMovieToWatchlist(movie.getId(), new TraktManager.SyncCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.d(TAG, "Movie synced to Trakt: " + movie.getTitle());
                        if (callback != null) callback.onSyncComplete(true, null);
                    }
                    
                    @Override
                    public void onError(String error) {
                        // The local row stays in place; the callback reports false with Trakt's
                        // message even though the method returned true.
                        Logger.w(TAG, "Failed to sync movie to Trakt: " + error);
                        // Still return success for local add
                        if (callback != null) callback.onSyncComplete(false, error);
                    }
                });
            } else {
                // Being logged out counts as full success because there is nothing to sync.
                if (callback != null) callback.onSyncComplete(true, null);
            }
        } else {
            // Trakt is not contacted when the local insert fails.
            if (callback != null) callback.onSyncComplete(false, "Failed to add to local database");
        }
        
        return localSuccess;
    }
    
    /**
     * Add movie to local watchlist and sync to Trakt (simple version)
     */
    public boolean addMovieToWatchlist(Movie movie) {
        // With a null callback only the boolean result is available, and the Trakt outcome is
        // visible only in the log.
        return addMovieToWatchlist(movie, null);
    }
    
    /**
     * Remove movie from local watchlist and sync to Trakt
     */
    public boolean removeMovieFromWatchlist(int movieId, SyncCallback callback) {
        // Remove from local database
        boolean localSuccess = dbHelper.removeFromWatchlist(movieId);
        
        // If nothing was removed locally, Trakt is left unchanged, so an entry that exists only on
        // Trakt stays there.
        if (localSuccess) {
            Logger.d(TAG, "Movie removed from local watchlist: " + movieId);
            
            // Sync to Trakt if logged in
            if (traktManager.isLoggedIn()) {
                // The callback reports false on Trakt failure while the local row is already gone.
                traktManager.removeMovieFromWatchlist(movieId, new TraktManager.SyncCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.d(TAG, "Movie removal synced to Trakt: " + movieId);
                        if (callback != null) callback.onSyncComplete(true, null);
                    }
                    
                    @Override
                    public void onError(String error) {
                        Logger.w(TAG, "Failed to sync movie removal to Trakt: " + error);
                        if (callback != null) callback.onSyncComplete(false, error);
                    }
                });
            } else {
                if (callback != null) callback.onSyncComplete(true, null);
            }
        } else {
            if (callback != null) callback.onSyncComplete(false, "Failed to remove from local database");
        }
        
        return localSuccess;
    }
    
    /**
     * Remove movie from local watchlist (simple version)
     */
    public boolean removeMovieFromWatchlist(int movieId) {
        // Passes a null callback; the removal still reaches Trakt when logged in.
        return removeMovieFromWatchlist(movieId, null);
    }
    
    /**
     * Check if movie is in local watchlist
     */
    public boolean isMovieInWatchlist(int movieId) {
        // Reads the local table only; Trakt is not queried.
        return dbHelper.isInWatchlist(movieId);
    }
    
    // ==================== TV Shows ====================
    
    /**
     * Add TV show to local watchlist and sync to Trakt
     */
    public boolean addTvShowToWatchlist(TvShow tvShow, SyncCallback callback) {
        // Add to local database
        boolean localSuccess = dbHelper.addTvShowToWatchlist(tvShow);
        
        // Same order as the movie add: local insert first, then Trakt only on success.
        if (localSuccess) {
            Logger.d(TAG, "TV show added to local watchlist: " + tvShow.getName());
            
            // Sync to Trakt if logged in
            if (traktManager.isLoggedIn()) {
                // The show's local id is passed to Trakt unchanged.
                traktManager.addShowToWatchlist(tvShow.getId(), new TraktManager.SyncCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.d(TAG, "TV show synced to Trakt: " + tvShow.getName());
                        if (callback != null) callback.onSyncComplete(true, null);
                    }
                    
                    @Override
                    public void onError(String error) {
                        Logger.w(TAG, "Failed to sync TV show to Trakt: " + error);
                        // The local row remains after a Trakt failure; only the callback reports
                        // false.
                        if (callback != null) callback.onSyncComplete(false, error);
                    }
                });
            } else {
                if (callback != null) callback.onSyncComplete(true, null);
            }
        } else {
            if (callback != null) callback.onSyncComplete(false, "Failed to add to local database");
        }
        
        return localSuccess;
    }
    
    /**
     * Add TV show to local watchlist and sync to Trakt (simple version)
     */
    public boolean addTvShowToWatchlist(TvShow tvShow) {
        // Passes a null callback, so the result of the Trakt call is only logged.
        return addTvShowToWatchlist(tvShow, null);
    }
    
    /**
     * Remove TV show from local watchlist and sync to Trakt
     */
    public boolean removeTvShowFromWatchlist(int tvShowId, SyncCallback callback) {
        // Remove from local database
        boolean localSuccess = dbHelper.removeTvShowFromWatchlist(tvShowId);
        
        // Trakt is contacted only when a local row was actually deleted.
        if (localSuccess) {
            Logger.d(TAG, "TV show removed from local watchlist: " + tvShowId);
            
            // Sync to Trakt if logged in
            if (traktManager.isLoggedIn()) {
                traktManager.removeShowFromWatchlist(tvShowId, new TraktManager.SyncCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.d(TAG, "TV show removal synced to Trakt: " + tvShowId);
                        if (callback != null) callback.onSyncComplete(true, null);
                    }
                    
                    @Override
                    public void onError(String error) {
                        Logger.w(TAG, "Failed to sync TV show removal to Trakt: " + error);
                        // The local deletion is not undone when Trakt rejects the removal.
                        if (callback != null) callback.onSyncComplete(false, error);
                    }
                });
            } else {
                if (callback != null) callback.onSyncComplete(true, null);
            }
        } else {
            if (callback != null) callback.onSyncComplete(false, "Failed to remove from local database");
        }
        
        return localSuccess;
    }
    
    /**
     * Remove TV show from local watchlist (simple version)
     */
    public boolean removeTvShowFromWatchlist(int tvShowId) {
        // Passes a null callback; the removal still reaches Trakt when logged in.
        return removeTvShowFromWatchlist(tvShowId, null);
    }
    
    /**
     * Check if TV show is in local watchlist
     */
    public boolean isTvShowInWatchlist(int tvShowId) {
        // Reads the show table only; no network request.
        return dbHelper.isTvShowInWatchlist(tvShowId);
    }
    
    /**
     * Mark movie as watched on Trakt
     */
    public void markMovieAsWatched(int tmdbId) {
        // Touches no local table and gives the caller no result; when logged out the call does
        // nothing at all.
        if (traktManager.isLoggedIn()) {
            traktManager.addMovieToHistory(tmdbId, new TraktManager.SyncCallback() {
                @Override
                public void onSuccess() {
                    Logger.d(TAG, "Movie marked as watched on Trakt: " + tmdbId);
                }
                
                @Override
                public void onError(String error) {
                    Logger.w(TAG, "Failed to mark movie as watched on Trakt: " + error);
                }
            });
        }
    }
    
    /**
     * Mark TV episode as watched on Trakt
     */
    public void markEpisodeAsWatched(int showTmdbId, int season, int episode) {
        if (traktManager.isLoggedIn()) {
            // Season and episode numbers are passed through unchanged; the log shows them as, for
            // example, S2E5 for season 2 episode 5.
            traktManager.addEpisodeToHistory(showTmdbId, season, episode, new TraktManager.SyncCallback() {
                @Override
                public void onSuccess() {
                    Logger.d(TAG, "Episode marked as watched on Trakt: S" + season + "E" + episode);
                }
                
                @Override
                public void onError(String error) {
                    Logger.w(TAG, "Failed to mark episode as watched on Trakt: " + error);
                }
            });
        }
    }
}
