/*
 * Fetches playable anime streams from a remote JSON API in two stages. getStreams asks the servers
 * endpoint for the episode's sub and dub server lists, then calls getStreamsFromServer on each
 * server in array order until one returns at least one stream. Dub servers are tried only when no
 * sub server yields anything. getStreamsFromServer queries the sources endpoint for one server and
 * category, turns each source into a Stream, and gives every stream the response's headers and
 * subtitle tracks. The only state is the network client passed to the constructor.
 */
package com.sysalin.api.providers;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HiAnime Stream Provider
 * Extracts streams from a HiAnime API for anime content
 */
public class HiAnimeProvider implements StreamProvider {
    
    private static final String TAG = "HiAnimeProvider";
    /**
     * Both endpoint paths are appended to this prefix, and the episode ID, server name and
     * category are then concatenated in as given, with no encoding.
     */
    private static final String BASE_URL = "https://streams.example/api/v2/hianime";
    private final NetworkClient networkClient;
    
    public HiAnimeProvider(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }
    
    @Override
    public String getName() {
        return "HiAnime";
    }
    
    @Override
    public boolean supportsMediaType(String mediaType) {
        // Only the word "anime" in any letter case matches, and a null argument gives false
        // because equalsIgnoreCase is called on the literal.
        return "anime".equalsIgnoreCase(mediaType);
    }
    
    @Override
    public List<Stream> getStreams(SearchQuery query) {
        List<Stream> streams = new ArrayList<>();
        
        String episodeId = query.getEpisodeId();
        // This check runs before any network call, so callers get a new empty list rather than
        // null.
        if (episodeId == null || episodeId.isEmpty()) {
            // Episode ID is required
            return streams;
        }
        
        try {
            // Step 1: Get servers for the episode
            String serversUrl = BASE_URL + "/episode/servers?animeEpisodeId=" + episodeId;
            String serversResponse = networkClient.get(serversUrl);
            
            if (serversResponse == null || serversResponse.isEmpty()) {
                Logger.e(TAG, "Servers response is null or empty");
                return streams;
            }
            
            // Malformed JSON makes this constructor throw, and the outer catch logs it and returns
            // the still empty list.
            JSONObject serversJson = new JSONObject(serversResponse);
            
            // Check status - must be 200
            int status = serversJson.optInt("status", -1);
            // Because optInt defaults to -1, a missing or non-numeric status also counts as
            // failure.
            if (status != 200) {
                Logger.e(TAG, "Servers API returned status=" + status + " (expected 200)");
                return streams;
            }
            
            JSONObject data = serversJson.optJSONObject("data");
            if (data == null) {
                Logger.e(TAG, "No data object in servers response");
                return streams;
            }
            
            // Prefer SUB over DUB - try SUB servers first, then DUB servers
            boolean foundSub = false;
            
            // Step 2: Try SUB category servers first
            JSONArray subServers = data.optJSONArray("sub");
            if (subServers != null && subServers.length() > 0) {
                // The break means at most one server's streams are returned. For example, with sub
                // servers [A, B], if A yields nothing and B yields two streams, the result is B's
                // two streams and the dub list is never read.
                for (int i = 0; i < subServers.length(); i++) {
                    // getJSONObject throws if an element is not an object, which ends the whole
                    // search through the outer catch.
                    JSONObject server = subServers.getJSONObject(i);
                    // A missing serverName becomes an empty string, and that server is still
                    // queried with an empty server parameter.
                    String serverName = server.optString("serverName", "");
                    
                    List<Stream> serverStreams = getStreamsFromServer(episodeId, serverName, "sub");
                    if (!serverStreams.isEmpty()) {
                        streams.addAll(serverStreams);
                        foundSub = true;
                        break; // Success - use first working SUB server
                    }
                }
            }
            
            // Only try DUB if no SUB streams were found
            if (!foundSub) {
                // This is reached when the sub array is missing or empty, or when every sub server
                // returned an empty list.
                JSONArray dubServers = data.optJSONArray("dub");
                if (dubServers != null && dubServers.length() > 0) {
                    for (int i = 0; i < dubServers.length(); i++) {
                        JSONObject server = dubServers.getJSONObject(i);
                        String serverName = server.optString("serverName", "");
                        
                        List<Stream> serverStreams = getStreamsFromServer(episodeId, serverName, "dub");
                        if (!serverStreams.isEmpty()) {
                            streams.addAll(serverStreams);
                            break; // Success - use first working DUB server
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            Logger.e(TAG, "Exception in getStreams: " + e.getMessage(), e);
            e.printStackTrace();
        }
        
        return streams;
    }
    
    /**
     * Get streams from a specific server
     */
    private List<Stream> getStreamsFromServer(String episodeId, String serverName, String category) {
        // Each call builds its own list, and getStreams copies it into its result only if the list
        // is non-empty.
        List<Stream> streams = new ArrayList<>();
        
        try {
            // Step 3: Get sources from this server
            String sourcesUrl = BASE_URL + "/episode/sources?animeEpisodeId=" + episodeId 
                +  "&server=" + serverName + "&category=" + category;
            // For a server named hd-1 and category sub, the request ends in
            // /episode/sources?animeEpisodeId=<id>&server=hd-1&category=sub.
            String sourcesResponse = networkClient.get(sourcesUrl);
            
            if (sourcesResponse == null || sourcesResponse.isEmpty()) {
                Logger.e(TAG, "Sources response is null or empty");
                return streams;
            }
            
            JSONObject sourcesJson = new JSONObject(sourcesResponse);
            
            // Check status - must be 200
            int status = sourcesJson.optInt("status", -1);
            if (status != 200) {
                Logger.e(TAG, "Sources API returned status=" + status + " (expected 200)");
                return streams;
            }
            
            JSONObject sourcesData = sourcesJson.optJSONObject("data");
            if (sourcesData == null) {
                Logger.e(TAG, "No data object in sources response");
                return streams;
            }
            
            // Parse video sources
            JSONArray sourcesArray = sourcesData.optJSONArray("sources");
            if (sourcesArray != null) {
                for (int j = 0; j < sourcesArray.length(); j++) {
                    JSONObject source = sourcesArray.getJSONObject(j);
                    
                    // Sources with a missing or empty url are skipped below, so a response holding
                    // only such sources yields an empty list and moves the caller on to the next
                    // server.
                    String url = source.optString("url", "");
                    String quality = source.optString("quality", "Auto");
                    boolean isM3u8 = source.optBoolean("isM3U8", false);
                    
                    if (!url.isEmpty()) {
                        Stream stream = new Stream();
                        // The label joins the provider and server names, for example "HiAnime -
                        // hd-1".
                        stream.setProvider(getName() + " - " + serverName);
                        stream.setUrl(url);
                        stream.setQuality(quality);
                        // The type is "hls" only when isM3U8 is true; if the flag is absent or
                        // false, the type is "mp4".
                        stream.setStreamType(isM3u8 ? "hls" : "mp4");
                        
                        // Add headers if present
                        JSONObject headers = sourcesData.optJSONObject("headers");
                        if (headers != null) {
                            String referer = headers.optString("Referer", "");
                            String userAgent = headers.optString("User-Agent", "");
                            
                            if (!referer.isEmpty()) {
                                stream.addHeader("Referer", referer);
                            }
                            if (!userAgent.isEmpty()) {
                                stream.addHeader("User-Agent", userAgent);
                            }
                        }
                        
                        streams.add(stream);
                    }
                }
            }
            
            // Parse subtitles
            JSONArray subtitlesArray = sourcesData.optJSONArray("subtitles");
            // Subtitles are attached only after all sources are parsed, so each stream receives
            // the full list. With two streams and three valid tracks, addSubtitle runs six times.
            if (subtitlesArray != null && subtitlesArray.length() > 0) {
                for (Stream stream : streams) {
                    for (int k = 0; k < subtitlesArray.length(); k++) {
                        JSONObject subtitle = subtitlesArray.getJSONObject(k);
                        
                        String lang = subtitle.optString("lang", "");
                        String url = subtitle.optString("url", "");
                        
                        if (!lang.isEmpty() && !url.isEmpty()) {
                            // The label is the language upper-cased, so "English" becomes
                            // "ENGLISH".
                            stream.addSubtitle(lang, url, lang.toUpperCase());
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            // Streams built before the failure are still returned, and a non-empty partial list
            // stops the caller's server search just as a full one would.
            e.printStackTrace();
        }
        
        return streams;
    }
}
