/*
 * Builds a single Real-Debrid Retrofit service on first use, with Gson and OkHttp's default client
 * settings, and returns that instance on every later call.
 */
package com.app.mlounge.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Real-Debrid service for the older managers.RealDebridManager; same base URL as
 * realdebrid.RealDebridApiClient.
 */
public class RealDebridApiClient {
    private static RealDebridApiService apiService;

    /**
     * Synchronized so that callers arriving at the same time on the first use still end up with
     * one instance.
     */
    public static synchronized RealDebridApiService getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl("https://api.real-debrid.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(RealDebridApiService.class);
        }
        return apiService;
    }
}
