/*
 * Builds one Retrofit client for the TorBox API on first request and returns that same instance to
 * every later caller. It uses 30-second connect, read and write timeouts and Gson for JSON.
 */
package com.app.mlounge.torbox;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TorBoxApiClient {
    private static final String BASE_URL = "https://api.torbox.app/";
    private static TorBoxApiService apiService;

    public static TorBoxApiService getApiService() {
        if (apiService == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // Retrofit generates the interface implementation from its annotations, and every call
            // it creates runs on okHttpClient.
            apiService = retrofit.create(TorBoxApiService.class);
        }
        return apiService;
    }
}
