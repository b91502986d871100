/*
 * Declares the Real-Debrid calls for the device login steps, token refresh and the account lookup.
 * The paths resolve against the base URL set in RealDebridApiClient.
 */
package com.app.mlounge.api;

import com.app.mlounge.models.RealDebridAuthResponse;
import com.app.mlounge.models.RealDebridTokenResponse;
import com.app.mlounge.models.RealDebridUserInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The device flow and user calls of managers.RealDebridManager.
 */
public interface RealDebridApiService {

    @GET("oauth/v2/device/code")
    Call<RealDebridAuthResponse> getDeviceCode(@Query("client_id") String clientId,
                                               @Query("new_credentials") String newCredentials);

    /**
     * Both values travel in the query string of a GET.
     */
    @GET("oauth/v2/device/credentials")
    Call<RealDebridTokenResponse> getDeviceCredentials(@Query("client_id") String clientId,
                                                       @Query("code") String code);

    /**
     * Sent as a form-encoded body, unlike the other calls here, which use query strings or a
     * header.
     */
    @FormUrlEncoded
    @POST("oauth/v2/token")
    Call<RealDebridTokenResponse> refreshToken(@Field("client_id") String clientId,
                                               @Field("client_secret") String clientSecret,
                                               @Field("code") String code,
                                               @Field("grant_type") String grantType);

    /**
     * The header value is sent exactly as passed, so the caller must include any scheme prefix
     * such as Bearer.
     */
    @GET("rest/1.0/user")
    Call<RealDebridUserInfo> getUserInfo(@Header("Authorization") String authorization);
}
