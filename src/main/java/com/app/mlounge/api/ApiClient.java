package com.app.mlounge.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds one TMDB Retrofit service on first use and keeps it, so the movie, TV and list screens
 * share the same HTTP client and connection pool.
 */
public class ApiClient {
    private static final String BASE_URL = "https://api.themoviedb.org/3/";
    private static TMDBApiService apiService;

    public static TMDBApiService getApiService() {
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

            apiService = retrofit.create(TMDBApiService.class);
        }
        return apiService;
    }
}
