/*
 * Fetches torrent streams for a movie or episode from a fixed JSON endpoint, only when the
 * TorrentChecker reports at least one debrid login. getStreams checks that gate and the IMDb id,
 * buildUrl picks the movie or series path, and parseResponse turns each entry into a torrent
 * Stream with a magnet URL. Seeder count and size are read from marker-prefixed text in the title;
 * entries with one seeder or fewer, or no readable count, are dropped. Failures are logged and
 * yield an empty or partial list.
 */
package com.sysalin.api.providers;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Torrentio stream provider
 * Fetches torrent streams and filters by seeders > 1
 */
public class TorrentioProvider implements StreamProvider {
    private static final String TAG = "TorrentioProvider";
    private static final String BASE_URL = "https://torrentio.strem.fun/sort=seeders/stream";

    private final NetworkClient networkClient;
    /**
     * A null checker counts as no debrid, so getStreams returns nothing.
     */
    private final TorrentChecker torrentChecker;

    /**
     * Interface to check if debrid is available
     */
    public interface TorrentChecker {
        /**
         * Any one of the three returning true enables torrent results.
         */
        boolean isRealDebridLoggedIn();
        boolean isPremiumizeLoggedIn();
        boolean isTorBoxLoggedIn();
    }

    public TorrentioProvider(NetworkClient networkClient, TorrentChecker torrentChecker) {
        this.networkClient = networkClient;
        this.torrentChecker = torrentChecker;
    }

    @Override
    public String getName() {
        return "Torrentio";
    }

    @Override
    public List<Stream> getStreams(SearchQuery query) {
        List<Stream> streams = new ArrayList<>();

        // Check if debrid is available - torrents require debrid
        boolean hasDebrid = torrentChecker != null && 
                (torrentChecker.isRealDebridLoggedIn() || 
                 torrentChecker.isPremiumizeLoggedIn() || 
                 torrentChecker.isTorBoxLoggedIn());
        
        // The debrid gate runs before the id check and before any network request.
        if (!hasDebrid) {
            return streams; // No debrid = no torrents
        }

        String imdbId = query.getImdbId();
        if (imdbId == null || imdbId.isEmpty()) {
            return streams;
        }

        try {
            String url = buildUrl(query);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");

            String response = networkClient.getWithHeaders(url, headers);
            // A null or empty body gives an empty list without attempting to parse.
            if (response == null || response.isEmpty()) {
                return streams;
            }

            // Parse errors are handled inside parseResponse, which returns whatever it collected.
            return parseResponse(response);

        } catch (Exception e) {
            Logger.e(TAG, "Error fetching torrents: " + e.getMessage(), e);
        }

        return streams;
    }

    @Override
    public boolean supportsMediaType(String mediaType) {
        return "movie".equals(mediaType) || "tv".equals(mediaType);
    }

    private String buildUrl(SearchQuery query) {
        String imdbId = query.getImdbId();
        String mediaType = query.getMediaType();

        // The media type must be exactly "movie" or "tv"; a tv query lacking season or episode, or
        // any other type, yields null.
        if ("movie".equals(mediaType)) {
            return BASE_URL + "/movie/" + imdbId + ".json";
        } else if ("tv".equals(mediaType)) {
            Integer season = query.getSeason();
            Integer episode = query.getEpisode();
            if (season != null && episode != null) {
                // Unlike the series path in SysalinProvider, season and episode are not checked
                // for positivity; season 1 episode 3 gives "/series/<id>:1:3.json".
                return BASE_URL + "/series/" + imdbId + ":" + season + ":" + episode + ".json";
            }
        }

        return null;
    }

    private List<Stream> parseResponse(String response) {
        List<Stream> streams = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            // optJSONArray gives null when "streams" is absent or not an array.
            JSONArray streamArray = json.optJSONArray("streams");

            if (streamArray == null) {
                return streams;
            }

            for (int i = 0; i < streamArray.length(); i++) {
                // getJSONObject throws for a non-object element; the catch sits outside the loop,
                // so parsing stops there and streams added earlier are kept.
                JSONObject stream = streamArray.getJSONObject(i);

                String title = stream.optString("title", "");
                String name = stream.optString("name", "");
                String infoHash = stream.optString("infoHash", "");
                // fileIdx defaults to 0 when absent.
                int fileIdx = stream.optInt("fileIdx", 0);

                // Parse seeder count from title - MUST be > 1
                int seeders = parseSeederCount(title);
                // A title without a count parses as 0 and is skipped; a count of 2468 is kept, a
                // count of 1 is not.
                if (seeders <= 1) {
                    continue; // Skip low-seeder torrents
                }

                // Parse quality
                String quality = parseQuality(name);

                // Parse file size
                String size = parseSize(title);

                // Get filename from behaviorHints
                JSONObject behaviorHints = stream.optJSONObject("behaviorHints");
                // The behaviorHints filename, when present, replaces the title shown for the
                // stream.
                String filename = "";
                if (behaviorHints != null) {
                    filename = behaviorHints.optString("filename", "");
                }

                Stream torrentStream = new Stream();
                torrentStream.setProvider("Torrentio");
                torrentStream.setQuality(quality);
                torrentStream.setTitle(filename.isEmpty() ? title : filename);
                torrentStream.setName(name);
                torrentStream.setSize(size);
                torrentStream.setInfoHash(infoHash);
                torrentStream.setFileIdx(fileIdx);
                torrentStream.setSeeders(seeders);
                torrentStream.setTorrent(true);
                // The magnet link carries only the hash; an empty infoHash still produces a stream
                // with the bare prefix.
                torrentStream.setUrl("magnet:?xt=urn:btih:" + infoHash);

                streams.add(torrentStream);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Error parsing Torrentio response: " + e.getMessage(), e);
        }

        return streams;
    }

    /**
     * Parse seeder count from title: "👤 2468" -> 2468
     */
    private int parseSeederCount(String title) {
        // The pattern is compiled on every call; group 1 holds the digits after the marker and
        // optional whitespace.
        Pattern pattern = Pattern.compile("\ud83d\udc64\\s*(\\d+)");
        Matcher matcher = pattern.matcher(title);

        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                // A digit run too large for int falls back to 0, so that entry is dropped as
                // low-seeder.
                return 0;
            }
        }
        return 0;
    }

    /**
     * Parse quality from name field
     */
    private String parseQuality(String name) {
        // Matching is case-sensitive: "4K" is reported as "2160p", and "1080P" in capitals gives
        // "Unknown".
        if (name.contains("2160p") || name.contains("4K")) return "2160p";
        if (name.contains("1080p")) return "1080p";
        if (name.contains("720p")) return "720p";
        if (name.contains("480p")) return "480p";
        return "Unknown";
    }

    /**
     * Parse file size from title: "💾 1.85 GB" -> "1.85 GB"
     */
    private String parseSize(String title) {
        // Captures digits and dots, optional whitespace, then K, M, G or T followed by B; "1.85
        // GB" matches but "1.85 GiB" does not.
        Pattern pattern = Pattern.compile("\ud83d\udcbe\\s*([\\d.]+\\s*[KMGT]B)");
        Matcher matcher = pattern.matcher(title);

        if (matcher.find()) {
            return matcher.group(1);
        }
        // No size marker leaves the size as an empty string.
        return "";
    }
}
