/*
 * Builds one Retrofit service for the account API and caches it in a static field, so every caller
 * shares one OkHttp client and Gson converter.
 */
package com.app.mlounge.premiumize;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit service for Premiumize's API (https://www.premiumize.me/api/), built on first use.
 */
public class PremiumizeApiClient {
    /**
     * Must end with a slash: the service's relative paths, such as account/info, are resolved
     * against it.
     */
    private static final String BASE_URL = "https://www.premiumize.me/api/";
    private static PremiumizeApiService apiService;

    /**
     * Synchronized so that two threads making the first call at once cannot each build a client.
     */
    public static synchronized PremiumizeApiService getApiService() {
        if (apiService == null) {
            // Both limits are 30 seconds: one for opening the connection, one for each wait on
            // response data.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            apiService = retrofit.create(PremiumizeApiService.class);
        }
        return apiService;
    }
}
