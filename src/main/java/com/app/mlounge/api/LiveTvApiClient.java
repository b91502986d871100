/*
 * Keeps one service per live TV host, each built by create() on first use from the same
 * LiveTvApiService interface with 30-second timeouts. Only the base URL differs between them. The
 * getter a caller picks decides which host a relative path such as channels goes to.
 */
package com.app.mlounge.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the TVNow and DDL services on first use and keeps them.
 */
public class LiveTvApiClient {
    private static final String TVNOW_BASE_URL = "https://tvnow.to.example/api/";
    private static final String DDL_BASE_URL = "https://ddl.example/api/";
    private static LiveTvApiService tvnowApiService;
    private static LiveTvApiService ddlApiService;

    public static LiveTvApiService getTVNowApiService() {
        if (tvnowApiService == null) {
            tvnowApiService = create(TVNOW_BASE_URL);
        }
        return tvnowApiService;
    }

    public static LiveTvApiService getDDLApiService() {
        if (ddlApiService == null) {
            ddlApiService = create(DDL_BASE_URL);
        }
        return ddlApiService;
    }

    /**
     * Each call builds its own OkHttpClient, so the two hosts do not share a connection pool.
     */
    private static LiveTvApiService create(String baseUrl) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LiveTvApiService.class);
    }
}
