/*
 * Creates one Retrofit service for the video API on first use, with OkHttp connect and read
 * timeouts of 30 seconds each and Gson for converting JSON.
 */
package com.app.mlounge.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the video API's Retrofit service on first use and keeps it.
 */
public class AdultApiClient {
    private static final String BASE_URL = "https://video-api.example/";
    private static AdultApiService apiService;

    public static AdultApiService getApiService() {
        // Every later call returns the same instance, so the client and its timeouts are set up
        // only once per process.
        if (apiService == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            apiService = retrofit.create(AdultApiService.class);
        }
        return apiService;
    }
}
