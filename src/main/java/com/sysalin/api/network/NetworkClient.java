/*
 * Wraps one OkHttpClient, built once per instance with a 15-second connect timeout and a 30-second
 * read timeout, for GET requests; get is getWithHeaders with no extra headers.
 */
package com.sysalin.api.network;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP GET for the providers: follows redirects and gives the raw body, newlines included.
 * A missing URL or an unsuccessful answer gives null.
 */
public class NetworkClient {
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";

    private final OkHttpClient client;

    public NetworkClient() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    public String get(String url) throws IOException {
        return getWithHeaders(url, null);
    }

    public String getWithHeaders(String url, Map<String, String> headers) throws IOException {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Sets a desktop-browser User-Agent first; header() replaces any earlier value, so a
        // User-Agent in the caller's headers overrides it.
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", USER_AGENT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // execute blocks the calling thread; try-with-resources closes the response, releasing its
        // connection, on every path.
        try (Response response = client.newCall(builder.build()).execute()) {
            // Non-2xx statuses give null rather than throwing; only transport failures reach the
            // caller as IOException.
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            // string() reads the whole body into memory in one go.
            return response.body().string();
        }
    }
}
