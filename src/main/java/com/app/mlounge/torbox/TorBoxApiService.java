package com.app.mlounge.torbox;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * On Android, Retrofit delivers enqueued callbacks on the main thread. Both mylist calls hit the
 * same path: with an id query, data is parsed as one item instead of a list. A null bypassCache
 * omits that query parameter. The requestdl calls take the bare key as a "token" query rather than
 * a header.
 */
public interface TorBoxApiService {

    // Device Auth endpoints
    @GET("v1/api/user/auth/device/start")
    Call<TorBoxAuthResponse> startDeviceAuth(@Query("app") String appName);

    /**
     * Gson serializes the body as JSON, for example {"device_code":"..."}.
     */
    @POST("v1/api/user/auth/device/token")
    Call<TorBoxTokenResponse> getDeviceToken(@Body JsonObject body);

    /**
     * This expects the full "Bearer <key>" value, not the bare key.
     */
    @GET("v1/api/user/me")
    Call<TorBoxUserInfo> getUserInfo(@Header("Authorization") String authToken);

    // Get list of all torrents in user's TorBox account
    @GET("v1/api/torrents/mylist")
    Call<TorBoxTorrentListResponse> getTorrentList(@Header("Authorization") String authToken, @Query("bypass_cache") Boolean bypassCache);

    // Get details of a specific torrent
    @GET("v1/api/torrents/mylist")
    Call<TorBoxTorrentInfoResponse> getTorrentInfo(@Header("Authorization") String authToken, @Query("id") int torrentId, @Query("bypass_cache") Boolean bypassCache);

    // Create a torrent from magnet link (multipart body)
    @POST("v1/api/torrents/createtorrent")
    Call<TorBoxCreateTorrentResponse> createTorrent(@Header("Authorization") String authToken, @Body RequestBody multipartBody);

    // Get download link for a torrent file
    @GET("v1/api/torrents/requestdl")
    Call<TorBoxRequestDlResponse> requestTorrentDownload(@Query("token") String apiKey, @Query("torrent_id") int torrentId, @Query("file_id") int fileId, @Query("zip_link") boolean zipLink);

    // Get download link for a web download
    @GET("v1/api/webdl/requestdl")
    Call<TorBoxRequestDlResponse> requestWebDownload(@Query("token") String apiKey, @Query("web_id") int webId, @Query("file_id") int fileId, @Query("zip_link") boolean zipLink);

    // Control a torrent
    @POST("v1/api/torrents/controltorrent")
    Call<JsonObject> controlTorrent(@Header("Authorization") String authToken, @Body JsonObject body);
}
