package com.sysalin.api.providers;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpornerProvider implements StreamProvider {
    private static final String TAG = "EpornerProvider";
    private static final String BASE_URL = "https://stream-resolver.example/api/";

    private final NetworkClient networkClient;

    public EpornerProvider(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }

    @Override
    public String getName() {
        return "Eporner";
    }

    @Override
    public List<Stream> getStreams(SearchQuery query) {
        List<Stream> streams = new ArrayList<>();

        if (!"adult".equals(query.getMediaType())) {
            return streams;
        }

        String tmdbId = query.getTmdbId();
        if (tmdbId == null || tmdbId.isEmpty()) {
            return streams;
        }

        try {
            String apiUrl = BASE_URL + "?resolve=" + tmdbId;
            String response = networkClient.get(apiUrl);

            if (response == null || response.isEmpty()) {
                Logger.e(TAG, "Response is null or empty");
                return streams;
            }

            JSONArray responseArray = new JSONArray(response);
            if (responseArray.length() == 0) {
                Logger.e(TAG, "Response array is empty");
                return streams;
            }

            JSONObject firstItem = responseArray.getJSONObject(0);
            JSONObject sources = firstItem.optJSONObject("sources");
            if (sources == null) {
                Logger.e(TAG, "No sources object in response");
                return streams;
            }

            JSONObject mp4Sources = sources.optJSONObject("mp4");
            if (mp4Sources == null) {
                Logger.e(TAG, "No mp4 sources in response");
                return streams;
            }

            Iterator<String> keys = mp4Sources.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject sourceData = mp4Sources.optJSONObject(key);
                if (sourceData == null) continue;

                String url = sourceData.optString("src", null);
                String label = sourceData.optString("labelShort", key);

                if (url != null && !url.isEmpty()) {
                    Stream stream = new Stream();
                    stream.setUrl(url);
                    stream.setQuality(label);
                    stream.setProvider(getName());
                    stream.setStreamType("mp4");
                    stream.addHeader("Referer", "https://www.eporner.com/");
                    stream.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                    streams.add(stream);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error fetching streams", e);
        }

        return streams;
    }

    @Override
    public boolean supportsMediaType(String mediaType) {
        return "adult".equals(mediaType);
    }
}
