/*
 * Holds two cached Trakt services: a public one built once, and an authenticated one tied to the
 * last token asked for. Both come from create(), whose interceptor adds the JSON content type, the
 * version and the key header to each request, and adds the bearer header only when a token is
 * given. clearAuthenticatedService drops the authenticated service, so the next request for one
 * rebuilds it. Every entry point is synchronized on the class, so the cached service and its token
 * are always read and changed together.
 */
package com.app.mlounge.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services for https://api.trakt.tv/. Every request carries the trakt-api-version and
 * trakt-api-key headers; the authenticated service adds "Authorization: Bearer <token>" and is
 * rebuilt whenever a different (refreshed) token is asked for.
 */
public class TraktApiClient {
    private static final String BASE_URL = "https://api.trakt.tv/";
    private static final String CLIENT_ID = "YOUR_TRAKT_CLIENT_ID";

    private static TraktApiService apiService;
    private static TraktApiService authenticatedService;
    /**
     * The token the authenticated service was built with; each call compares against it to decide
     * whether to rebuild.
     */
    private static String authenticatedToken;

    public static synchronized TraktApiService getApiService() {
        if (apiService == null) {
            apiService = create(null);
        }
        return apiService;
    }

    public static synchronized TraktApiService getAuthenticatedApiService(String accessToken) {
        // accessToken must not be null, because equals is called on it. Asking with token B after
        // A rebuilds the service, and asking with A again reuses the current one.
        if (authenticatedService == null || !accessToken.equals(authenticatedToken)) {
            authenticatedService = create(accessToken);
            authenticatedToken = accessToken;
        }
        return authenticatedService;
    }

    public static synchronized void clearAuthenticatedService() {
        authenticatedService = null;
        authenticatedToken = null;
    }

    private static TraktApiService create(String accessToken) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    okhttp3.Request.Builder request = chain.request().newBuilder()
                            .header("Content-Type", "application/json")
                            .header("trakt-api-version", "2")
                            .header("trakt-api-key", CLIENT_ID);
                    // The token is captured by the lambda, so each built client keeps sending the
                    // token it was built with for as long as it lives.
                    if (accessToken != null) {
                        request.header("Authorization", "Bearer " + accessToken);
                    }
                    return chain.proceed(request.build());
                })
                .build();

        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TraktApiService.class);
    }
}
