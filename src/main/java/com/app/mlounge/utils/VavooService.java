/*
 * Blocking HTTP client for a channel service: getChannels fetches the channel list and maps each
 * JSON entry to a VavooChannel, and resolveLink asks the service to turn a channel link into a
 * playable URL plus headers. Both go through get, which returns the response body as text or
 * throws on any status other than 200.
 */
package com.app.mlounge.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Vavoo channel service. Both calls block, so callers run them off the main thread.
 */
public class VavooService {

    private static final String BASE_URL = "https://vavoo.example/";

    /**
     * Plain data holder filled from one JSON object of the channels array; a key missing from that
     * object leaves its field null.
     */
    public static class VavooChannel {
        public String name;
        public String poster;
        public String url;
        public String group;
    }

    /** A playable stream and the headers it must be requested with. */
    public static class ResolvedStream {
        public String url;
        public JSONObject headers;
    }

    public VavooService(Context context) {
    }

    public List<VavooChannel> getChannels() throws IOException, JSONException {
        // The body must be a JSON array at top level; otherwise the JSONArray constructor throws
        // JSONException.
        JSONArray array = new JSONArray(get(BASE_URL + "channels"));
        List<VavooChannel> channels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            VavooChannel channel = new VavooChannel();
            channel.name = item.optString("name", null);
            channel.poster = item.optString("poster", null);
            channel.url = item.optString("url", null);
            channel.group = item.optString("group", null);
            channels.add(channel);
        }
        return channels;
    }

    public ResolvedStream resolveLink(String link) throws IOException, JSONException {
        // URL-encodes the link so characters such as & or ? inside it stay part of the query value
        // instead of splitting the query.
        JSONObject json = new JSONObject(get(BASE_URL + "resolve?link=" + URLEncoder.encode(link, "UTF-8")));
        ResolvedStream stream = new ResolvedStream();
        stream.url = json.optString("url", null);
        // optJSONObject gives null when headers is missing or not an object, so callers must allow
        // a null headers field.
        stream.headers = json.optJSONObject("headers");
        return stream;
    }

    private String get(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // getResponseCode sends the request; any status other than 200, even another 2xx such as
        // 204, becomes an IOException.
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP Error: " + responseCode);
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets "\n" back; a non-empty body
                // therefore always ends in a newline.
                body.append(line).append("\n");
            }
        }
        return body.toString();
    }
}
