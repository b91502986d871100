/*
 * Keeps a Trakt login session in private SharedPreferences and wraps the Trakt calls the app
 * makes, delivering every result asynchronously through the small callback interfaces declared at
 * the bottom. Login is a device flow: startDeviceAuth fetches a device code, the caller shows it
 * and then calls pollDeviceToken repeatedly until it reports success or a final error, and a
 * successful poll stores the tokens through saveTokens. needsTokenRefresh compares the stored
 * expiry with the device clock, and refreshAccessToken swaps in a new token pair or ends the
 * session through logout when the server rejects the refresh. The user-settings, watchlist and
 * history methods all read the stored access token through getAuthenticatedApi and report "Not
 * logged in" without any network call when none is stored.
 */
package com.app.mlounge.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.mlounge.api.TraktApiClient;
import com.app.mlounge.api.TraktApiService;
import com.app.mlounge.models.TraktDeviceCodeResponse;
import com.app.mlounge.models.TraktHistoryItem;
import com.app.mlounge.models.TraktSyncResponse;
import com.app.mlounge.models.TraktTokenResponse;
import com.app.mlounge.models.TraktUserSettings;
import com.app.mlounge.models.TraktWatchlistItem;
import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide singleton; all session state lives in SharedPreferences rather than in fields, so
 * every instance method sees the latest tokens written by saveTokens or removed by logout.
 */
public class TraktManager {
    
    private static final String TAG = "TraktManager";
    private static final String PREFS_NAME = "trakt_prefs";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    /**
     * Holds the absolute expiry time in epoch milliseconds, computed in saveTokens from the
     * server's created_at plus expires_in, and read by needsTokenRefresh.
     */
    private static final String KEY_TOKEN_EXPIRY = "token_expiry";
    /**
     * Stored in milliseconds, like the expiry, after conversion from the server's seconds value.
     */
    private static final String KEY_CREATED_AT = "created_at";
    
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static TraktManager instance;
    private final SharedPreferences prefs;
    private final Context context;
    
    private TraktManager(Context context) {
        // Keeping only the application context means the singleton never holds an Activity that
        // passed itself in; contexts passed on later getInstance calls are ignored.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Synchronized so two threads calling at once cannot each build an instance; only the first
     * caller's context is used.
     */
    public static synchronized TraktManager getInstance(Context context) {
        if (instance == null) {
            instance = new TraktManager(context);
        }
        return instance;
    }
    
    /**
     * An empty stored token also counts as logged out here, while getAuthenticatedApi tests only
     * for null.
     */
    public boolean isLoggedIn() {
        String token = prefs.getString(KEY_ACCESS_TOKEN, null);
        return token != null && !token.isEmpty();
    }
    
    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }
    
    /**
     * Builds an authenticated service from the token currently in prefs on every call; a null
     * return is what each data method treats as "Not logged in".
     */
    private TraktApiService getAuthenticatedApi() {
        String token = getAccessToken();
        if (token == null) return null;
        return TraktApiClient.getAuthenticatedApiService(token);
    }
    
    /**
     * First step of the device flow; sends only the client id, and on success hands the device
     * code response to the caller, who shows it to the user and then drives pollDeviceToken with
     * the device code.
     */
    public void startDeviceAuth(AuthCallback callback) {
        Logger.d(TAG, "Starting device authentication...");
        
        Map<String, String> body = new HashMap<>();
        body.put("client_id", "YOUR_TRAKT_CLIENT_ID");
        
        // Uses the unauthenticated service because no access token exists yet at this point.
        TraktApiClient.getApiService().getDeviceCode(body).enqueue(new Callback<TraktDeviceCodeResponse>() {
            @Override
            public void onResponse(Call<TraktDeviceCodeResponse> call, 
                                   Response<TraktDeviceCodeResponse> response) {
                // Success needs both a 2xx status and a parsed body, so a 2xx reply with an empty
                // body is reported as a failure to start.
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Device code obtained successfully");
                    callback.onAuthStarted(response.body());
                } else {
                    Logger.e(TAG, "Failed to get device code: " + response.code());
                    callback.onError("Failed to start authentication");
                }
            }
            
            @Override
            public void onFailure(Call<TraktDeviceCodeResponse> call, Throwable t) {
                Logger.e(TAG, "Error getting device code", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Makes a single poll attempt and never schedules the next one; the caller repeats it while
     * onPending is reported and stops on onSuccess or onError.
     */
    public void pollDeviceToken(String deviceCode, TokenCallback callback) {
        Logger.d(TAG, "Polling for device token...");
        
        Map<String, String> body = new HashMap<>();
        body.put("code", deviceCode);
        body.put("client_id", "YOUR_TRAKT_CLIENT_ID");
        body.put("client_secret", getClientSecret());
        
        TraktApiClient.getApiService().getDeviceToken(body).enqueue(new Callback<TraktTokenResponse>() {
            @Override
            public void onResponse(Call<TraktTokenResponse> call, 
                                   Response<TraktTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Token obtained successfully");
                    TraktTokenResponse tokenResponse = response.body();
                    // Tokens are written before onSuccess runs; apply updates the in-memory prefs
                    // at once, so isLoggedIn already returns true inside the callback.
                    saveTokens(tokenResponse);
                    callback.onSuccess();
                } else {
                    int code = response.code();
                    Logger.d(TAG, "Poll response code: " + code);
                    // Status 400 and 429 both map to onPending so polling goes on; 429 is the HTTP
                    // Too Many Requests status, and nothing here lengthens the wait between
                    // attempts.
                    if (code == 400) {
                        callback.onPending();
                    } else if (code == 404) {
                        callback.onError("Invalid device code");
                    } else if (code == 409) {
                        callback.onError("Device code already used");
                    } else if (code == 410) {
                        callback.onError("Device code expired");
                    } else if (code == 418) {
                        callback.onError("Authorization denied by user");
                    } else if (code == 429) {
                        callback.onPending();
                    } else {
                        callback.onError("Authentication failed: " + code);
                    }
                }
            }
            
            @Override
            public void onFailure(Call<TraktTokenResponse> call, Throwable t) {
                // A network failure is reported through onError rather than onPending, so a caller
                // that stops polling on onError also stops on a dropped connection.
                Logger.e(TAG, "Error polling token", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Exchanges the stored refresh token for a new token pair; with no refresh token stored it
     * reports "Not logged in" at once and makes no request.
     */
    public void refreshAccessToken(TokenCallback callback) {
        String refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null);
        if (refreshToken == null) {
            Logger.w(TAG, "Cannot refresh token - refresh token missing");
            callback.onError("Not logged in");
            return;
        }
        
        Logger.d(TAG, "Refreshing access token...");
        
        Map<String, String> body = new HashMap<>();
        body.put("refresh_token", refreshToken);
        body.put("client_id", "YOUR_TRAKT_CLIENT_ID");
        body.put("client_secret", getClientSecret());
        // Sends the standard OAuth out-of-band redirect value along with the refresh_token grant
        // type.
        body.put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
        body.put("grant_type", "refresh_token");
        
        // The refresh goes through the unauthenticated service, since the current access token may
        // already be expired.
        TraktApiClient.getApiService().refreshToken(body).enqueue(new Callback<TraktTokenResponse>() {
            @Override
            public void onResponse(Call<TraktTokenResponse> call, 
                                   Response<TraktTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Token refreshed successfully");
                    TraktTokenResponse tokenResponse = response.body();
                    saveTokens(tokenResponse);
                    callback.onSuccess();
                } else {
                    // Any non-2xx reply ends the session through logout, which also tries to
                    // revoke the current access token, whereas a network failure below leaves both
                    // tokens in place so a later refresh can still succeed.
                    Logger.e(TAG, "Failed to refresh token: " + response.code());
                    // Clear invalid tokens
                    logout();
                    callback.onError("Session expired - please login again");
                }
            }
            
            @Override
            public void onFailure(Call<TraktTokenResponse> call, Throwable t) {
                Logger.e(TAG, "Error refreshing token", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Check if token needs refresh (expired or about to expire within 24 hours)
     */
    public boolean needsTokenRefresh() {
        // A missing expiry reads as 0, so expiry minus now is negative and a refresh is requested.
        // With expiry 10 hours ahead the gap is 36,000,000 ms, below 86,400,000, giving true; with
        // 2 days ahead it is 172,800,000, giving false.
        long expiry = prefs.getLong(KEY_TOKEN_EXPIRY, 0);
        long now = System.currentTimeMillis();
        return (expiry - now) < 86400000; // 24 hours
    }
    
    /**
     * Clears the session locally straight away whatever the server says; revocation is only
     * attempted, and only when an access token is stored.
     */
    public void logout() {
        Logger.d(TAG, "Logging out...");
        // The token is read before the prefs are cleared because the revoke request body needs it.
        String token = getAccessToken();
        if (token != null) {
            Map<String, String> body = new HashMap<>();
            body.put("token", token);
            body.put("client_id", "YOUR_TRAKT_CLIENT_ID");
            body.put("client_secret", getClientSecret());
            
            // The outcome of the revoke call is only logged and has no effect on the local logout,
            // which has already run by the time it arrives.
            TraktApiClient.getApiService().revokeToken(body).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Logger.d(TAG, "Token revoked on server");
                }
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Logger.w(TAG, "Failed to revoke token on server", t);
                }
            });
        }
        // All four session keys are removed in one editor, so a reader never sees an access token
        // without its matching expiry or refresh token.
        prefs.edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_TOKEN_EXPIRY)
                .remove(KEY_CREATED_AT)
                .apply();
        // Runs after the prefs are cleared; the revoke request was already enqueued on the
        // unauthenticated service with its own body.
        TraktApiClient.clearAuthenticatedService();
    }
    
    /**
     * Trakt reports created_at and expires_in in seconds, so both are scaled to milliseconds. For
     * created_at 1,000 and expires_in 86,400, createdAtMillis is 1,000,000 and expiryMillis is
     * 87,400,000.
     */
    private void saveTokens(TraktTokenResponse response) {
        // The long literal 1000L makes each multiplication long arithmetic, so large second values
        // cannot overflow an int product.
        long createdAtMillis = response.getCreatedAt() * 1000L;
        // Expiry is anchored to the server's created_at rather than the device clock, while
        // needsTokenRefresh compares it against the device clock, so a skewed device clock shifts
        // when a refresh is requested.
        long expiryMillis = createdAtMillis + (response.getExpiresIn() * 1000L);
        
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, response.getAccessToken())
                .putString(KEY_REFRESH_TOKEN, response.getRefreshToken())
                .putLong(KEY_TOKEN_EXPIRY, expiryMillis)
                .putLong(KEY_CREATED_AT, createdAtMillis)
                .apply();
        
        Logger.d(TAG, "Tokens saved successfully");
    }
    
    private String getClientSecret() {
        return "YOUR_TRAKT_CLIENT_SECRET";
    }
    
    /**
     * Fetches the logged-in user's settings; a 2xx reply with a body goes to onSuccess, while a
     * non-2xx reply, an empty body or a network failure each go to onError with a different
     * message.
     */
    public void getUserSettings(UserSettingsCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Fetching user settings...");
        api.getUserSettings().enqueue(new Callback<TraktUserSettings>() {
            @Override
            public void onResponse(Call<TraktUserSettings> call, 
                                   Response<TraktUserSettings> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "User settings fetched successfully");
                    callback.onSuccess(response.body());
                } else {
                    Logger.e(TAG, "Failed to get user settings: " + response.code());
                    callback.onError("Failed to fetch user info");
                }
            }
            @Override
            public void onFailure(Call<TraktUserSettings> call, Throwable t) {
                Logger.e(TAG, "Error fetching user settings", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    // Watchlist methods
    
    public void getMovieWatchlist(WatchlistCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Fetching movie watchlist...");
        // Returns the whole list as Trakt sends it, passing "full" as the extended-info argument;
        // an empty watchlist arrives as an empty list through onSuccess, not as an error.
        api.getWatchlistMovies("full").enqueue(new Callback<List<TraktWatchlistItem>>() {
            @Override
            public void onResponse(Call<List<TraktWatchlistItem>> call, 
                                   Response<List<TraktWatchlistItem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Movie watchlist fetched: " + response.body().size() + " items");
                    callback.onSuccess(response.body());
                } else {
                    Logger.e(TAG, "Failed to get movie watchlist: " + response.code());
                    callback.onError("Failed to fetch watchlist");
                }
            }
            @Override
            public void onFailure(Call<List<TraktWatchlistItem>> call, Throwable t) {
                Logger.e(TAG, "Error fetching movie watchlist", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Same flow as getMovieWatchlist, but for shows; both report the same "Failed to fetch
     * watchlist" message on a non-2xx reply.
     */
    public void getTvWatchlist(WatchlistCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Fetching TV watchlist...");
        api.getWatchlistShows("full").enqueue(new Callback<List<TraktWatchlistItem>>() {
            @Override
            public void onResponse(Call<List<TraktWatchlistItem>> call, 
                                   Response<List<TraktWatchlistItem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "TV watchlist fetched: " + response.body().size() + " items");
                    callback.onSuccess(response.body());
                } else {
                    Logger.e(TAG, "Failed to get TV watchlist: " + response.code());
                    callback.onError("Failed to fetch watchlist");
                }
            }
            @Override
            public void onFailure(Call<List<TraktWatchlistItem>> call, Throwable t) {
                Logger.e(TAG, "Error fetching TV watchlist", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Identifies the movie only by its TMDB id, so the body sent is
     * {"movies":[{"ids":{"tmdb":id}}]}.
     */
    public void addMovieToWatchlist(int tmdbId, SyncCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Adding movie to watchlist, TMDB ID: " + tmdbId);
        
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> movies = new ArrayList<>();
        Map<String, Object> movie = new HashMap<>();
        Map<String, Object> ids = new HashMap<>();
        ids.put("tmdb", tmdbId);
        movie.put("ids", ids);
        movies.add(movie);
        body.put("movies", movies);
        
        api.addToWatchlist(body).enqueue(new Callback<TraktSyncResponse>() {
            @Override
            public void onResponse(Call<TraktSyncResponse> call, 
                                   Response<TraktSyncResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TraktSyncResponse syncResponse = response.body();
                    // Reads the sync counts to tell the three outcomes apart: added.movies 1 gives
                    // success; added 0 with existing.movies 1 also gives success, so adding twice
                    // looks the same to the caller; both 0 or absent means Trakt matched nothing,
                    // reported as not found.
                    if (syncResponse.getAdded() != null && syncResponse.getAdded().getMovies() > 0) {
                        Logger.d(TAG, "Movie added to Trakt watchlist");
                        callback.onSuccess();
                    } else if (syncResponse.getExisting() != null && syncResponse.getExisting().getMovies() > 0) {
                        Logger.d(TAG, "Movie already in Trakt watchlist");
                        callback.onSuccess();
                    } else {
                        Logger.w(TAG, "Movie not found on Trakt");
                        callback.onError("Movie not found on Trakt");
                    }
                } else {
                    Logger.e(TAG, "Failed to add movie to watchlist: " + response.code());
                    callback.onError("Failed to add to watchlist");
                }
            }
            @Override
            public void onFailure(Call<TraktSyncResponse> call, Throwable t) {
                Logger.e(TAG, "Error adding movie to watchlist", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Mirrors addMovieToWatchlist with a "shows" list in the body and the show counts checked in
     * the reply.
     */
    public void addShowToWatchlist(int tmdbId, SyncCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Adding show to watchlist, TMDB ID: " + tmdbId);
        
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> shows = new ArrayList<>();
        Map<String, Object> show = new HashMap<>();
        Map<String, Object> ids = new HashMap<>();
        ids.put("tmdb", tmdbId);
        show.put("ids", ids);
        shows.add(show);
        body.put("shows", shows);
        
        api.addToWatchlist(body).enqueue(new Callback<TraktSyncResponse>() {
            @Override
            public void onResponse(Call<TraktSyncResponse> call, 
                                   Response<TraktSyncResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TraktSyncResponse syncResponse = response.body();
                    if (syncResponse.getAdded() != null && syncResponse.getAdded().getShows() > 0) {
                        Logger.d(TAG, "Show added to Trakt watchlist");
                        callback.onSuccess();
                    } else if (syncResponse.getExisting() != null && syncResponse.getExisting().getShows() > 0) {
                        Logger.d(TAG, "Show already in Trakt watchlist");
                        callback.onSuccess();
                    } else {
                        Logger.w(TAG, "Show not found on Trakt");
                        callback.onError("Show not found on Trakt");
                    }
                } else {
                    Logger.e(TAG, "Failed to add show to watchlist: " + response.code());
                    callback.onError("Failed to add to watchlist");
                }
            }
            @Override
            public void onFailure(Call<TraktSyncResponse> call, Throwable t) {
                Logger.e(TAG, "Error adding show to watchlist", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Unlike the add methods, any 2xx reply counts as success without reading the body, so
     * removing a movie that was not on the watchlist also reports onSuccess.
     */
    public void removeMovieFromWatchlist(int tmdbId, SyncCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Removing movie from watchlist, TMDB ID: " + tmdbId);
        
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> movies = new ArrayList<>();
        Map<String, Object> movie = new HashMap<>();
        Map<String, Object> ids = new HashMap<>();
        ids.put("tmdb", tmdbId);
        movie.put("ids", ids);
        movies.add(movie);
        body.put("movies", movies);
        
        api.removeFromWatchlist(body).enqueue(new Callback<TraktSyncResponse>() {
            @Override
            public void onResponse(Call<TraktSyncResponse> call, 
                                   Response<TraktSyncResponse> response) {
                if (response.isSuccessful()) {
                    Logger.d(TAG, "Movie removed from Trakt watchlist");
                    callback.onSuccess();
                } else {
                    Logger.e(TAG, "Failed to remove movie from watchlist: " + response.code());
                    callback.onError("Failed to remove from watchlist");
                }
            }
            @Override
            public void onFailure(Call<TraktSyncResponse> call, Throwable t) {
                Logger.e(TAG, "Error removing movie from watchlist", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Mirrors removeMovieFromWatchlist with a "shows" list, and likewise judges success by status
     * alone.
     */
    public void removeShowFromWatchlist(int tmdbId, SyncCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Removing show from watchlist, TMDB ID: " + tmdbId);
        
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> shows = new ArrayList<>();
        Map<String, Object> show = new HashMap<>();
        Map<String, Object> ids = new HashMap<>();
        ids.put("tmdb", tmdbId);
        show.put("ids", ids);
        shows.add(show);
        body.put("shows", shows);
        
        api.removeFromWatchlist(body).enqueue(new Callback<TraktSyncResponse>() {
            @Override
            public void onResponse(Call<TraktSyncResponse> call, 
                                   Response<TraktSyncResponse> response) {
                if (response.isSuccessful()) {
                    Logger.d(TAG, "Show removed from Trakt watchlist");
                    callback.onSuccess();
                } else {
                    Logger.e(TAG, "Failed to remove show from watchlist: " + response.code());
                    callback.onError("Failed to remove from watchlist");
                }
            }
            @Override
            public void onFailure(Call<TraktSyncResponse> call, Throwable t) {
                Logger.e(TAG, "Error removing show from watchlist", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    // History methods
    
    public void getMovieHistory(int page, int limit, HistoryCallback callback) {
        // page and limit are forwarded unchanged with no range checks; any paging rules are left
        // to the server.
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Fetching movie history, page: " + page);
        api.getMovieHistory(page, limit, "full").enqueue(new Callback<List<TraktHistoryItem>>() {
            @Override
            public void onResponse(Call<List<TraktHistoryItem>> call, 
                                   Response<List<TraktHistoryItem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Movie history fetched: " + response.body().size() + " items");
                    callback.onSuccess(response.body());
                } else {
                    Logger.e(TAG, "Failed to get movie history: " + response.code());
                    callback.onError("Failed to fetch history");
                }
            }
            @Override
            public void onFailure(Call<List<TraktHistoryItem>> call, Throwable t) {
                Logger.e(TAG, "Error fetching movie history", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Same flow as getMovieHistory, but it fetches watched episodes rather than movies.
     */
    public void getEpisodeHistory(int page, int limit, HistoryCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Fetching episode history, page: " + page);
        api.getEpisodeHistory(page, limit, "full").enqueue(new Callback<List<TraktHistoryItem>>() {
            @Override
            public void onResponse(Call<List<TraktHistoryItem>> call, 
                                   Response<List<TraktHistoryItem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Episode history fetched: " + response.body().size() + " items");
                    callback.onSuccess(response.body());
                } else {
                    Logger.e(TAG, "Failed to get episode history: " + response.code());
                    callback.onError("Failed to fetch history");
                }
            }
            @Override
            public void onFailure(Call<List<TraktHistoryItem>> call, Throwable t) {
                Logger.e(TAG, "Error fetching episode history", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Judges success by HTTP status alone, unlike addMovieToWatchlist, so a TMDB id that Trakt
     * cannot match still reports onSuccess.
     */
    public void addMovieToHistory(int tmdbId, SyncCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Adding movie to history, TMDB ID: " + tmdbId);
        
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> movies = new ArrayList<>();
        Map<String, Object> movie = new HashMap<>();
        Map<String, Object> ids = new HashMap<>();
        ids.put("tmdb", tmdbId);
        movie.put("ids", ids);
        movies.add(movie);
        body.put("movies", movies);
        
        api.addToHistory(body).enqueue(new Callback<TraktSyncResponse>() {
            @Override
            public void onResponse(Call<TraktSyncResponse> call, 
                                   Response<TraktSyncResponse> response) {
                if (response.isSuccessful()) {
                    Logger.d(TAG, "Movie added to Trakt history");
                    callback.onSuccess();
                } else {
                    Logger.e(TAG, "Failed to add movie to history: " + response.code());
                    callback.onError("Failed to add to history");
                }
            }
            @Override
            public void onFailure(Call<TraktSyncResponse> call, Throwable t) {
                Logger.e(TAG, "Error adding movie to history", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Marks one episode as watched by nesting it under its show's TMDB id. For show 42, season 2,
     * episode 5 the body is
     * {"shows":[{"ids":{"tmdb":42},"seasons":[{"number":2,"episodes":[{"number":5}]}]}]}.
     */
    public void addEpisodeToHistory(int showTmdbId, int season, int episode, SyncCallback callback) {
        TraktApiService api = getAuthenticatedApi();
        if (api == null) {
            callback.onError("Not logged in");
            return;
        }
        Logger.d(TAG, "Adding episode to history, Show TMDB ID: " + showTmdbId + " S" + season + "E" + episode);
        
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> shows = new ArrayList<>();
        Map<String, Object> show = new HashMap<>();
        Map<String, Object> ids = new HashMap<>();
        ids.put("tmdb", showTmdbId);
        show.put("ids", ids);
        
        List<Map<String, Object>> seasons = new ArrayList<>();
        Map<String, Object> seasonObj = new HashMap<>();
        seasonObj.put("number", season);
        
        List<Map<String, Object>> episodes = new ArrayList<>();
        Map<String, Object> episodeObj = new HashMap<>();
        episodeObj.put("number", episode);
        episodes.add(episodeObj);
        
        // The episodes list is attached to the season and the seasons list to the show before the
        // show joins the top-level list, which gives the nesting shown above.
        seasonObj.put("episodes", episodes);
        seasons.add(seasonObj);
        show.put("seasons", seasons);
        
        shows.add(show);
        body.put("shows", shows);
        
        api.addToHistory(body).enqueue(new Callback<TraktSyncResponse>() {
            @Override
            public void onResponse(Call<TraktSyncResponse> call, 
                                   Response<TraktSyncResponse> response) {
                // As in addMovieToHistory, any 2xx reply is treated as success without reading the
                // sync counts in the body.
                if (response.isSuccessful()) {
                    Logger.d(TAG, "Episode added to Trakt history");
                    callback.onSuccess();
                } else {
                    Logger.e(TAG, "Failed to add episode to history: " + response.code());
                    callback.onError("Failed to add to history");
                }
            }
            @Override
            public void onFailure(Call<TraktSyncResponse> call, Throwable t) {
                Logger.e(TAG, "Error adding episode to history", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Each startDeviceAuth call ends in exactly one of these two methods.
     */
    public interface AuthCallback {
        void onAuthStarted(TraktDeviceCodeResponse response);
        void onError(String message);
    }
    
    /**
     * Shared by pollDeviceToken and refreshAccessToken; only polling ever calls onPending, while
     * refresh uses just onSuccess and onError.
     */
    public interface TokenCallback {
        void onSuccess();
        void onPending();
        void onError(String message);
    }
    
    /**
     * Receives the user settings body from getUserSettings, or a message when the call fails or no
     * one is logged in.
     */
    public interface UserSettingsCallback {
        void onSuccess(TraktUserSettings settings);
        void onError(String message);
    }
    
    /**
     * Used by both watchlist fetches, movies and shows alike.
     */
    public interface WatchlistCallback {
        void onSuccess(List<TraktWatchlistItem> items);
        void onError(String message);
    }
    
    /**
     * Used by both history fetches; the list holds one page of at most the requested limit as
     * returned by the server.
     */
    public interface HistoryCallback {
        void onSuccess(List<TraktHistoryItem> items);
        void onError(String message);
    }
    
    /**
     * Shared by all watchlist add and remove calls and history add calls; onSuccess carries no
     * data, so callers cannot tell a new entry from an existing one.
     */
    public interface SyncCallback {
        void onSuccess();
        void onError(String message);
    }
}
