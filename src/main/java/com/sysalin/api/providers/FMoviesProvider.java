package com.sysalin.api.providers;

import android.util.Base64;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.models.Subtitle;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMoviesProvider implements StreamProvider {
    private static final String TAG = "FMoviesProvider";
    private static final String API_BASE_URL = "https://fmovies4u.com/api";
    private static final String DECRYPT_KEY = "YOUR_DECRYPT_KEY";

    private final NetworkClient networkClient;

    public FMoviesProvider(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }

    @Override
    public String getName() {
        return "FMovies";
    }

    @Override
    public boolean supportsMediaType(String mediaType) {
        return "movie".equals(mediaType) || "tv".equals(mediaType);
    }

    @Override
    public List<Stream> getStreams(SearchQuery query) {
        List<Stream> streams = new ArrayList<>();

        try {
            String apiUrl = buildApiUrl(query);
            if (apiUrl == null) {
                return streams;
            }

            String refererUrl = buildRefererUrl(query);
            Logger.d(TAG, "Requesting streams from: " + apiUrl);

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Referer", refererUrl);

            String encryptedResponse = networkClient.getWithHeaders(apiUrl, headers);

            if (encryptedResponse == null || encryptedResponse.isEmpty()) {
                Logger.e(TAG, "Empty response from API");
                return streams;
            }

            String decryptedJson = decryptResponse(encryptedResponse);
            if (decryptedJson == null || decryptedJson.isEmpty()) {
                Logger.e(TAG, "Failed to decrypt API response");
                return streams;
            }

            Logger.d(TAG, "Decrypted response length: " + decryptedJson.length());

            JSONObject jsonResponse = new JSONObject(decryptedJson);
            boolean success = jsonResponse.optBoolean("success", false);

            if (!success) {
                String error = jsonResponse.optString("error", "");
                Logger.e(TAG, "API returned success=false: " + error);
                return streams;
            }

            JSONArray sources = jsonResponse.optJSONArray("sources");
            if (sources == null || sources.length() == 0) {
                Logger.e(TAG, "No sources in response");
                return streams;
            }

            for (int i = 0; i < sources.length(); i++) {
                try {
                    JSONObject source = sources.getJSONObject(i);
                    String serverName = source.optString("provider", "Unknown");
                    JSONArray urls = source.optJSONArray("url");
                    JSONArray tracks = source.optJSONArray("tracks");

                    if (urls == null || urls.length() == 0) {
                        continue;
                    }

                    List<Subtitle> subtitles = parseSubtitles(tracks);

                    for (int j = 0; j < urls.length(); j++) {
                        JSONObject urlObj = urls.getJSONObject(j);
                        String streamUrl = urlObj.optString("link", "");
                        String type = urlObj.optString("type", "hls");
                        String quality = urlObj.optString("quality", urlObj.optString("lang", "HD"));

                        if (streamUrl.isEmpty()) {
                            continue;
                        }

                        Stream stream = new Stream();
                        stream.setUrl(streamUrl);
                        stream.setProvider(getName() + " - " + serverName);
                        stream.setStreamType(type);
                        stream.setQuality(quality);
                        stream.setName(quality + " - " + serverName);
                        stream.setTitle(query.getTitle());

                        stream.addHeader("Origin", "https://fmovies4u.com");
                        stream.addHeader("Referer", "https://fmovies4u.com/");

                        if (!subtitles.isEmpty()) {
                            stream.setSubtitles(subtitles);
                        }

                        streams.add(stream);
                        Logger.d(TAG, "Added stream: " + serverName + " - " + quality + " (" + type + ")");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error processing source: " + e.getMessage());
                }
            }

            Logger.d(TAG, "Total streams extracted: " + streams.size());
        } catch (Exception e) {
            Logger.e(TAG, "Error getting streams: " + e.getMessage(), e);
        }

        return streams;
    }

    private String decryptResponse(String encryptedData) {
        try {
            byte[] combined = Base64.decode(encryptedData, Base64.DEFAULT);

            String header = new String(combined, 0, 8, StandardCharsets.US_ASCII);
            if (!"Salted__".equals(header)) {
                Logger.e(TAG, "Missing Salted__ header in encrypted data");
                return null;
            }

            byte[] salt = Arrays.copyOfRange(combined, 8, 16);
            byte[] ciphertext = Arrays.copyOfRange(combined, 16, combined.length);

            byte[] keyIv = evpBytesToKey(DECRYPT_KEY.getBytes(StandardCharsets.UTF_8), salt, 32, 16);
            byte[] key = Arrays.copyOfRange(keyIv, 0, 32);
            byte[] iv = Arrays.copyOfRange(keyIv, 32, 48);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            byte[] decrypted = cipher.doFinal(ciphertext);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.e(TAG, "Decryption failed: " + e.getMessage(), e);
            return null;
        }
    }

    // OpenSSL-style EVP_BytesToKey with MD5: derives key and IV from password and salt
    private byte[] evpBytesToKey(byte[] password, byte[] salt, int keyLen, int ivLen) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        int totalLen = keyLen + ivLen;
        byte[] result = new byte[totalLen];
        byte[] prev = null;

        int offset = 0;
        while (offset < totalLen) {
            md.reset();
            if (prev != null) {
                md.update(prev);
            }
            md.update(password);
            md.update(salt);
            prev = md.digest();

            int toCopy = Math.min(prev.length, totalLen - offset);
            System.arraycopy(prev, 0, result, offset, toCopy);
            offset += toCopy;
        }

        return result;
    }

    private String buildApiUrl(SearchQuery query) {
        String tmdbId = query.getTmdbId();

        if (tmdbId == null || tmdbId.isEmpty()) {
            Logger.e(TAG, "No TMDB ID provided");
            return null;
        }

        if ("tv".equals(query.getMediaType())) {
            Integer season = query.getSeason();
            Integer episode = query.getEpisode();
            if (season == null) season = 1;
            if (episode == null) episode = 1;
            return API_BASE_URL + "/tv/" + tmdbId + "/" + season + "/" + episode;
        } else {
            return API_BASE_URL + "/movie/" + tmdbId;
        }
    }

    private String buildRefererUrl(SearchQuery query) {
        String tmdbId = query.getTmdbId();
        if (tmdbId == null || tmdbId.isEmpty()) {
            return "https://fmovies4u.com/";
        }

        if ("tv".equals(query.getMediaType())) {
            Integer season = query.getSeason();
            Integer episode = query.getEpisode();
            if (season == null) season = 1;
            if (episode == null) episode = 1;
            return "https://fmovies4u.com/embed/tv/" + tmdbId + "/" + season + "/" + episode;
        } else {
            return "https://fmovies4u.com/embed/movie/" + tmdbId;
        }
    }

    private List<Subtitle> parseSubtitles(JSONArray tracks) {
        List<Subtitle> subtitles = new ArrayList<>();

        if (tracks == null || tracks.length() == 0) {
            return subtitles;
        }

        try {
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String kind = track.optString("kind", "");

                if ("captions".equals(kind) || "subtitles".equals(kind)) {
                    String url = track.optString("file", track.optString("url", ""));
                    String label = track.optString("label", "Unknown");
                    String srclang = track.optString("srclang", track.optString("language", "en"));

                    if (!url.isEmpty()) {
                        Subtitle subtitle = new Subtitle();
                        subtitle.setUrl(url);
                        subtitle.setLanguage(label.isEmpty() ? srclang : label);
                        subtitle.setMimeType(determineMimeType(url));
                        subtitles.add(subtitle);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error parsing subtitles: " + e.getMessage());
        }

        return subtitles;
    }

    private String determineMimeType(String url) {
        if (url == null) return "text/vtt";
        url = url.toLowerCase();
        if (url.contains(".srt")) return "application/x-subrip";
        if (url.contains(".vtt")) return "text/vtt";
        if (url.contains(".ass") || url.contains(".ssa")) return "text/x-ssa";
        if (url.contains(".ttml")) return "application/ttml+xml";
        return "text/vtt";
    }
}
