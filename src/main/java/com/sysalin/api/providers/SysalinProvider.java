/*
 * Fetches a JSON list of streams for one movie or episode from a configurable host and turns each
 * entry into a Stream. getStreams builds the request URL and walks the "streams" array, handing
 * each object to parseStream. parseStream drops entries with no URL or an excluded host, swaps
 * redirect links for the address they point to, then sets quality, a stream type of "hls" or
 * "url", and any request headers. Redirects are resolved with a separate HttpURLConnection per
 * entry, not the NetworkClient, so each is a blocking request made during parsing. Failures are
 * logged and the affected streams are left out.
 */
package com.sysalin.api.providers;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sysalin stream provider with redirect URL handling.
 * 
 * - Detects video-leech.pro and instant.video-leech.pro redirect URLs
 * - Resolves redirects to get the actual video URLs
 * - Skips streams whose redirect cannot be resolved
 */
public class SysalinProvider implements StreamProvider {
    private static final String TAG = "SysalinProvider";
    /**
     * Default host for the public constructor; subclasses pass their own through the protected
     * constructor.
     */
    private static final String BASE_URL = "https://streams.provider.example";

    /**
     * NetworkClient only fetches the stream list; redirect resolution opens its own connections.
     */
    private final NetworkClient networkClient;
    private final String name;
    private final String label;
    private final String baseUrl;

    // Redirect domains that need special handling
    private static final String[] REDIRECT_DOMAINS = {
        "video-leech.pro",
        "instant.video-leech.pro"
    };

    // Known HLS indicator patterns in URLs
    private static final String[] HLS_INDICATORS = {
        "vixsrc.to/playlist/",
        "vixsrc.to/embed/",
        "/playlist.m3u8",
        "/master.m3u8",
        "/index.m3u8"
    };

    /**
     * Uses the default name, label and BASE_URL.
     */
    public SysalinProvider(NetworkClient networkClient) {
        this(networkClient, "Sysalin", "Cinema HQ", BASE_URL);
    }

    /** A provider whose own host answers the same stream JSON. */
    protected SysalinProvider(NetworkClient networkClient, String name, String label, String baseUrl) {
        this.networkClient = networkClient;
        this.name = name;
        this.label = label;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Stream> getStreams(SearchQuery query) {
        // Stays empty when the id is missing, the array is absent or the fetch or top-level parse
        // fails.
        List<Stream> streams = new ArrayList<>();

        try {
            String imdbId = query.getImdbId();
            Integer season = query.getSeason();
            Integer episode = query.getEpisode();

            if (imdbId == null || imdbId.isEmpty()) {
                Logger.e(TAG, "IMDB ID is required");
                return streams;
            }

            // Build URL based on media type
            String url;
            // The series path is used only when season and episode are both present and positive,
            // so season 0 or a missing episode falls back to the movie path; e.g. id X, season 2,
            // episode 5 gives baseUrl/stream/series/X:2:5.json.
            if (season != null && episode != null && season > 0 && episode > 0) {
                url = String.format("%s/stream/series/%s:%d:%d.json", baseUrl, imdbId, season, episode);
                Logger.d(TAG, "Fetching TV: " + imdbId + " S" + season + "E" + episode);
            } else {
                url = String.format("%s/stream/movie/%s.json", baseUrl, imdbId);
                Logger.d(TAG, "Fetching movie: " + imdbId);
            }

            // A body that is not JSON makes the constructor throw, which lands in the outer catch
            // and returns the empty list.
            String response = networkClient.get(url);
            JSONObject data = new JSONObject(response);

            if (!data.has("streams")) {
                Logger.e(TAG, "No 'streams' array in response");
                return streams;
            }

            // getJSONArray throws if "streams" exists but is not an array, again ending in the
            // outer catch.
            JSONArray streamsArray = data.getJSONArray("streams");
            Logger.d(TAG, "Found " + streamsArray.length() + " streams");

            for (int i = 0; i < streamsArray.length(); i++) {
                // A try per entry means one malformed entry is logged and skipped while the
                // remaining entries are still parsed.
                try {
                    JSONObject streamObj = streamsArray.getJSONObject(i);
                    Stream stream = parseStream(streamObj);
                    if (stream != null) {
                        streams.add(stream);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error parsing stream " + i + ": " + e.getMessage());
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "Error fetching Sysalin streams: " + e.getMessage());
        }

        Logger.d(TAG, "Returning " + streams.size() + " streams");
        return streams;
    }

    /**
     * Returns null to mean "skip this entry"; getStreams adds only non-null results.
     */
    private Stream parseStream(JSONObject streamObj) {
        String name = streamObj.optString("name", "Unknown");
        String title = streamObj.optString("title", "");
        String url = streamObj.optString("url", "");

        // A missing "url" key defaults to "", so entries without a URL are skipped here.
        if (url.isEmpty()) return null;

        // Skip pixeldrain
        if (url.contains("pixeldra")) {
            // The excluded-host check is a case-sensitive substring test anywhere in the URL.
            Logger.d(TAG, "Skipping pixeldrain: " + name);
            return null;
        }

        // Handle redirect URLs from video-leech.pro
        if (isRedirectUrl(url)) {
            // Resolution makes a network request; a null result drops the whole entry instead of
            // keeping the unresolved link.
            String resolvedUrl = resolveRedirectUrl(url);
            if (resolvedUrl == null) {
                Logger.w(TAG, "Failed to resolve redirect URL, skipping: " + name);
                return null;
            }
            // Only the hosts are logged, not the full URLs.
            Logger.d(TAG, "Resolved " + getDomain(url) + " -> " + getDomain(resolvedUrl));
            url = resolvedUrl;
        }

        Stream stream = new Stream();
        // The local name here is the entry's JSON name, not the field, so label "Cinema HQ" and
        // entry name "X" give "Cinema HQ - X".
        stream.setProvider(label + " - " + name);
        stream.setName(name);
        stream.setTitle(title);
        stream.setUrl(url);
        stream.setQuality(extractQuality(name, title));
        
        // Set HLS stream type if URL is HLS (from vixsrc.to, etc.)
        if (isHlsUrl(url)) {
            // The HLS test runs on the resolved URL, so a redirect that leads to a playlist is
            // typed "hls".
            stream.setStreamType("hls");
        } else {
            stream.setStreamType("url");
        }

        // Apply behavior hints (custom headers)
        applyBehaviorHints(stream, streamObj);

        Logger.d(TAG, "Added: " + name + " | " + stream.getQuality() + " | " + stream.getStreamType() + " | " + getDomain(url));
        return stream;
    }

    /**
     * Check if URL is a known redirect domain that needs resolution
     */
    private boolean isRedirectUrl(String url) {
        // The domain may match anywhere in the lowercased URL, including the path or query, not
        // only the host.
        String lowerUrl = url.toLowerCase();
        for (String domain : REDIRECT_DOMAINS) {
            if (lowerUrl.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve a redirect URL to get the actual video URL from its Location header.
     */
    private String resolveRedirectUrl(String redirectUrl) {
        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(redirectUrl);
            conn = (HttpURLConnection) urlObj.openConnection();
            // Following must be off so the 3xx response and its Location header stay visible; with
            // automatic following the final response would carry no Location to read.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both the connect and the read wait are capped at ten seconds, so one slow redirect
            // delays parsing by at most about twenty seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            
            // Check for redirect
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307 || responseCode == 308) {
                
                String location = conn.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    return extractVideoUrlFromRedirect(location);
                }
            }

            // Reached for any non-redirect status and for a redirect with a missing or empty
            // Location.
            Logger.w(TAG, "Redirect URL returned non-redirect code: " + responseCode);
            return null;

        } catch (Exception e) {
            Logger.e(TAG, "Error resolving redirect: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // The finally block releases the connection on every path, including the early
                // returns.
                conn.disconnect();
            }
        }
    }

    /**
     * Extract actual video URL from redirect location
     */
    private String extractVideoUrlFromRedirect(String location) throws UnsupportedEncodingException {
        // Try to extract from the ?url= query parameter
        if (location.contains("?url=")) {
            // Adding 5 skips the five characters of "?url="; the value is found only when url is
            // the first query parameter.
            int start = location.indexOf("?url=") + 5;
            // The value ends at the next parameter and is percent-decoded.
            String encoded = location.substring(start).split("&", 2)[0];
            // For example a location ending in ?url=a%2Fb&t=1 yields "a%2Fb", which decodes to
            // "a/b".
            if (!encoded.isEmpty()) {
                Logger.d(TAG, "Extracted video URL from redirect: " + getDomain(encoded));
                // A malformed percent sequence makes decode throw IllegalArgumentException, which
                // resolveRedirectUrl catches and turns into null.
                return URLDecoder.decode(encoded, "UTF-8");
            }
        }

        // If location itself is the video URL (googleusercontent, etc.)
        if (isDirectVideoUrl(location)) {
            // With no url parameter, the Location itself is used when it passes the host and
            // extension checks.
            return location;
        }

        Logger.w(TAG, "Could not extract video URL from redirect: " + getDomain(location));
        return null;
    }

    /**
     * Check if URL is a direct video URL (not a redirect)
     */
    private boolean isDirectVideoUrl(String url) {
        String lowerUrl = url.toLowerCase();
        // Extensions are matched with endsWith, so a URL like ".../a.mp4?x=1" does not count as
        // direct.
        return lowerUrl.contains("googleusercontent.com") ||
               lowerUrl.contains("googlevideo.com") ||
               lowerUrl.endsWith(".mp4") ||
               lowerUrl.endsWith(".mkv") ||
               lowerUrl.endsWith(".avi") ||
               lowerUrl.endsWith(".webm");
    }
    
    /**
     * Check if URL is HLS stream (m3u8 playlist)
     */
    private boolean isHlsUrl(String url) {
        String lowerUrl = url.toLowerCase();
        
        // Direct m3u8 indicator
        if (lowerUrl.contains(".m3u8")) {
            // Matches ".m3u8" anywhere in the URL, including its query string.
            return true;
        }
        
        // Known HLS providers / patterns
        for (String indicator : HLS_INDICATORS) {
            if (lowerUrl.contains(indicator)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Apply behaviorHints from stream JSON to Stream
     */
    private void applyBehaviorHints(Stream stream, JSONObject streamObj) {
        try {
            // optJSONObject gives null for an absent or non-object value, so any level of the
            // nesting may be missing.
            JSONObject hints = streamObj.optJSONObject("behaviorHints");
            if (hints != null) {
                JSONObject proxyHeaders = hints.optJSONObject("proxyHeaders");
                if (proxyHeaders != null) {
                    JSONObject requestHeaders = proxyHeaders.optJSONObject("request");
                    if (requestHeaders != null) {
                        Iterator<String> keys = requestHeaders.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // optString converts non-string values to text; empty values are
                            // skipped.
                            String value = requestHeaders.optString(key, "");
                            if (!value.isEmpty()) {
                                stream.addHeader(key, value);
                            }
                        }
                    }
                }
            }

            // Also check top-level headers field
            JSONObject headers = streamObj.optJSONObject("headers");
            // Top-level headers are added after the proxy headers; what a repeated key does
            // depends on Stream.addHeader.
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = headers.optString(key, "");
                    if (!value.isEmpty()) {
                        stream.addHeader(key, value);
                    }
                }
            }
        } catch (Exception e) {
            // Headers added before the failure remain and the stream is still returned.
            Logger.e(TAG, "Error applying behaviorHints: " + e.getMessage());
        }
    }

    @Override
    public boolean supportsMediaType(String mediaType) {
        // getStreams does not read the media type; it chooses the path from season and episode
        // alone.
        return "movie".equals(mediaType) || "tv".equals(mediaType);
    }

    private String extractQuality(String name, String title) {
        // Uppercasing lets "1080p" in either field match; checks run in order, so text holding
        // both "4K" and "1080p" gives "4K".
        String text = (name + " " + title).toUpperCase();
        if (text.contains("4K") || text.contains("2160P")) return "4K";
        if (text.contains("1080P")) return "1080p";
        if (text.contains("720P")) return "720p";
        if (text.contains("480P")) return "480p";
        if (text.contains("360P")) return "360p";
        return "Auto";
    }

    private String getDomain(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            // An unparsable value of 80 characters is logged as its first 50 characters plus
            // "...".
            return url.length() > 50 ? url.substring(0, 50) + "..." : url;
        }
    }
}
