/*
 * Lazily creates one Retrofit service for the OAuth and REST endpoints and keeps it in a static
 * field, apart from the other service clients, so each API has its own OkHttp client.
 */
package com.app.mlounge.realdebrid;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit service for https://api.real-debrid.com/, built on first use and shared.
 */
public class RealDebridApiClient {
    /**
     * The trailing slash lets paths such as oauth/v2/device/code and rest/1.0/user resolve beneath
     * this root.
     */
    private static final String BASE_URL = "https://api.real-debrid.com/";
    private static RealDebridApiService apiService;

    /**
     * Synchronized so concurrent first calls build one instance. Later calls return the cached
     * service untouched.
     */
    public static synchronized RealDebridApiService getApiService() {
        if (apiService == null) {
            // Connect and read timeouts are both 30 seconds.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            apiService = retrofit.create(RealDebridApiService.class);
        }
        return apiService;
    }
}
