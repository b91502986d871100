package com.app.mlounge.realdebrid;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Real-Debrid OAuth device flow and REST API 1.0. The REST calls take the full
 * "Bearer <token>" header value.
 */
public interface RealDebridApiService {

    @GET("oauth/v2/device/code")
    Call<RealDebridAuthResponse> getDeviceCode(@Query("client_id") String clientId,
                                               @Query("new_credentials") String newCredentials);

    /**
     * Answers 403 until the user has entered the code.
     */
    @GET("oauth/v2/device/credentials")
    Call<RealDebridTokenResponse> getDeviceCredentials(@Query("client_id") String clientId,
                                                       @Query("code") String code);

    /**
     * Serves both the first exchange (code = device code) and the refresh (code = refresh token).
     */
    @FormUrlEncoded
    @POST("oauth/v2/token")
    Call<RealDebridTokenResponse> refreshToken(@Field("client_id") String clientId,
                                               @Field("client_secret") String clientSecret,
                                               @Field("code") String code,
                                               @Field("grant_type") String grantType);

    @GET("rest/1.0/user")
    Call<RealDebridUserInfo> getUserInfo(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("rest/1.0/torrents/addMagnet")
    Call<RealDebridTorrentAddResponse> addMagnet(@Header("Authorization") String authorization,
                                                 @Field("magnet") String magnet);

    @GET("rest/1.0/torrents/info/{id}")
    Call<RealDebridTorrentInfo> getTorrentInfo(@Header("Authorization") String authorization,
                                               @Path("id") String id);

    /**
     * files is "all" or a comma separated list of file ids.
     */
    @FormUrlEncoded
    @POST("rest/1.0/torrents/selectFiles/{id}")
    Call<Void> selectFiles(@Header("Authorization") String authorization, @Path("id") String id,
                           @Field("files") String files);

    @FormUrlEncoded
    @POST("rest/1.0/unrestrict/link")
    Call<RealDebridUnrestrictResponse> unrestrictLink(@Header("Authorization") String authorization,
                                                      @Field("link") String link);
}
