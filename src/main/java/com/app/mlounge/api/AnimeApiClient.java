package com.app.mlounge.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the anime API's Retrofit service on first use and keeps it. The API sits beside the one
 * HiAnimeProvider asks for an episode's servers and sources.
 */
public class AnimeApiClient {
    private static final String BASE_URL = "https://streams.example/api/v2/hianime/";
    private static AnimeApiService apiService;

    public static AnimeApiService getApiService() {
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

            apiService = retrofit.create(AnimeApiService.class);
        }
        return apiService;
    }
}
