/*
 * Declares the Trakt calls for the device login, token refresh and revoke, user settings,
 * watchlist and watch history. The paths resolve against TraktApiClient's base URL. The service
 * instance a caller uses decides whether the bearer header is added, because these declarations
 * carry no auth parameter of their own.
 */
package com.app.mlounge.api;

import com.app.mlounge.models.TraktDeviceCodeResponse;
import com.app.mlounge.models.TraktHistoryItem;
import com.app.mlounge.models.TraktSyncResponse;
import com.app.mlounge.models.TraktTokenResponse;
import com.app.mlounge.models.TraktUserSettings;
import com.app.mlounge.models.TraktWatchlistItem;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Trakt API v2. The OAuth calls take their fields as a JSON body; the sync and users calls need
 * the authenticated service.
 */
public interface TraktApiService {

    /**
     * Gson writes the map as the JSON body, so its keys must match Trakt's field names exactly.
     */
    @POST("oauth/device/code")
    Call<TraktDeviceCodeResponse> getDeviceCode(@Body Map<String, String> body);

    @POST("oauth/device/token")
    Call<TraktTokenResponse> getDeviceToken(@Body Map<String, String> body);

    @POST("oauth/token")
    Call<TraktTokenResponse> refreshToken(@Body Map<String, String> body);

    @POST("oauth/revoke")
    Call<Void> revokeToken(@Body Map<String, String> body);

    @GET("users/settings")
    Call<TraktUserSettings> getUserSettings();

    /**
     * extended is sent as a query value, and passing null leaves it out.
     */
    @GET("sync/watchlist/movies")
    Call<List<TraktWatchlistItem>> getWatchlistMovies(@Query("extended") String extended);

    @GET("sync/watchlist/shows")
    Call<List<TraktWatchlistItem>> getWatchlistShows(@Query("extended") String extended);

    /**
     * Add and remove take the same loose map shape; its values can be nested lists or maps, which
     * Gson turns into JSON arrays and objects.
     */
    @POST("sync/watchlist")
    Call<TraktSyncResponse> addToWatchlist(@Body Map<String, Object> body);

    @POST("sync/watchlist/remove")
    Call<TraktSyncResponse> removeFromWatchlist(@Body Map<String, Object> body);

    /**
     * page and limit are ints, so both are always sent, and the caller pages by raising page.
     */
    @GET("sync/history/movies")
    Call<List<TraktHistoryItem>> getMovieHistory(@Query("page") int page, @Query("limit") int limit,
                                                 @Query("extended") String extended);

    @GET("sync/history/episodes")
    Call<List<TraktHistoryItem>> getEpisodeHistory(@Query("page") int page, @Query("limit") int limit,
                                                   @Query("extended") String extended);

    @POST("sync/history")
    Call<TraktSyncResponse> addToHistory(@Body Map<String, Object> body);
}
