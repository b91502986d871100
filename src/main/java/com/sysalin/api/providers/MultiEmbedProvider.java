package com.sysalin.api.providers;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.models.Subtitle;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MultiEmbedProvider implements StreamProvider {
    private static final String TAG = "MultiEmbedProvider";
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/137.0.0.0 Mobile Safari/537.36";
    
    private final NetworkClient networkClient;
    
    public MultiEmbedProvider(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }
    
    @Override
    public String getName() {
        return "MultiEmbed";
    }
    
    @Override
    public List<Stream> getStreams(SearchQuery query) {
        List<Stream> streams = new ArrayList<>();
        
        try {
            Logger.d(TAG, "=== MultiEmbed Provider Starting ===");
            
            String url;
            boolean isTVShow = "tv".equals(query.getMediaType());
            
            if (isTVShow) {
                // For TV shows, use TMDB ID with season and episode
                String tmdbId = query.getTmdbId();
                if (tmdbId == null || tmdbId.isEmpty()) {
                    Logger.d(TAG, "No TMDB ID available for TV show, skipping MultiEmbed");
                    return streams;
                }
                url = "https://multiembed.mov/?video_id=" + tmdbId + "&tmdb=1&s=" + query.getSeason() + "&e=" + query.getEpisode();
                Logger.d(TAG, "TV Show - TMDB ID: " + tmdbId + ", Season: " + query.getSeason() + ", Episode: " + query.getEpisode());
            } else {
                // For movies, use IMDB ID
                String imdbId = query.getImdbId();
                if (imdbId == null || imdbId.isEmpty()) {
                    Logger.d(TAG, "No IMDB ID available for movie, skipping MultiEmbed");
                    return streams;
                }
                url = "https://multiembed.mov/?video_id=" + imdbId;
                Logger.d(TAG, "Movie - IMDB ID: " + imdbId);
            }
            
            Logger.d(TAG, "Base URL: " + url);
            
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://multiembed.mov");
            headers.put("X-Requested-With", "XMLHttpRequest");
            headers.put("User-Agent", USER_AGENT);
            
            // Step 1: Get the initial page
            Logger.d(TAG, "Step 1: Getting initial page");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .build();
                    
            Request initialRequest = new Request.Builder()
                    .url(url)
                    .get()
                    .header("Referer", "https://multiembed.mov")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("User-Agent", USER_AGENT)
                    .build();
                    
            Response initialResponse = client.newCall(initialRequest).execute();
            String initialHtml = initialResponse.body().string();
            
            // Extract cookies
            StringBuilder cookieBuilder = new StringBuilder();
            Iterator<String> cookieIterator = initialResponse.headers("Set-Cookie").iterator();
            while (cookieIterator.hasNext()) {
                String cookieHeader = cookieIterator.next();
                String name = cookieHeader.split("=")[0];
                String value = cookieHeader.split(";")[0].substring(name.length() + 1);
                
                if (cookieBuilder.length() > 0) {
                    cookieBuilder.append("; ");
                }
                cookieBuilder.append(name).append("=").append(value);
            }
            String capturedCookies = cookieBuilder.toString();
            Logger.d(TAG, "Captured cookies: " + capturedCookies);
            initialResponse.close();
            
            if (initialHtml == null || initialHtml.isEmpty()) {
                Logger.e(TAG, "Empty response from initial request");
                return streams;
            }
            
            // Use default domain
            String currentDomain = "https://multiembed.mov/";
            Logger.d(TAG, "Default domain: " + currentDomain);
            
            // Step 2: Extract the play URL from the page
            Pattern playUrlPattern = Pattern.compile("var w=btoa\\(\\\"(https://streamingnow\\.mov/\\?play=[^\\\"]+)\\\"\\)");
            Matcher playUrlMatcher = playUrlPattern.matcher(initialHtml);
            
            if (!playUrlMatcher.find()) {
                Logger.e(TAG, "Could not find play URL in page");
                return streams;
            }
            
            String playUrl = playUrlMatcher.group(1);
            Logger.d(TAG, "Found POST URL: " + playUrl);
            
            // Step 3: Make POST request to play URL with button-click data
            Logger.d(TAG, "Step 2: Posting button-click data to play URL for token");
            FormBody postData = new FormBody.Builder()
                    .add("button-click", "ZEhKMVpTLVF0LVBTLVF0LVAtMGs1TFMtUXpPREF0TC0wLVYzTi0wVS1RTi0wQTFORGN6TmprLTU=")
                    .add("button-referer", "")
                    .build();
                    
            Request.Builder playRequestBuilder = new Request.Builder()
                    .url(playUrl)
                    .post(postData)
                    .header("Referer", playUrl)
                    .header("Origin", "https://streamingnow.mov")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8");
                    
            if (!capturedCookies.isEmpty()) {
                playRequestBuilder.header("Cookie", capturedCookies);
            }
            
            Request playRequest = playRequestBuilder.build();
            
            Response playResponse = client.newCall(playRequest).execute();
            String response = playResponse.body().string();
            playResponse.close();
            
            Logger.d(TAG, "POST response received" + (response != null ? ", length: " + response.length() : ", response is null"));
            
            // Step 4: Extract token from the JavaScript code
            if (response == null || response.isEmpty()) {
                Logger.e(TAG, "Empty response from POST request");
                return streams;
            }
            
            Pattern tokenPattern = Pattern.compile("load_sources\\(\"(.*?)\"\\)");
            Matcher tokenMatcher = tokenPattern.matcher(response);
            
            if (!tokenMatcher.find()) {
                Logger.e(TAG, "Token not found in response");
                return streams;
            }
            
            String token = tokenMatcher.group(1);
            Logger.d(TAG, "Found token: " + token);
            
            // Step 5: Post the token to response.php as form data
            Logger.d(TAG, "Step 3: Posting token to response.php");
            FormBody tokenData = new FormBody.Builder()
                    .add("token", token)
                    .build();
                    
            Request.Builder postRequestBuilder = new Request.Builder()
                    .url("https://streamingnow.mov/response.php")
                    .post(tokenData)
                    .header("Referer", "https://multiembed.mov")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("User-Agent", USER_AGENT);
                    
            if (!capturedCookies.isEmpty()) {
                postRequestBuilder.header("Cookie", capturedCookies);
            }
            
            Request sourceRequest = postRequestBuilder.build();
                    
            Response sourceResponse = client.newCall(sourceRequest).execute();
            String sourceContent = sourceResponse.body().string();
            sourceResponse.close();
            
            if (sourceContent == null || sourceContent.isEmpty()) {
                Logger.e(TAG, "Empty response from response.php");
                return streams;
            }
            
            Logger.d(TAG, "response.php length: " + sourceContent.length());
            Logger.d(TAG, "response.php content: " + (sourceContent.length() > 2000 ? sourceContent.substring(0, 2000) : sourceContent));
            
            // Parse <li> elements - Look for VIPStream servers
            Document doc = Jsoup.parse(sourceContent);
            Elements listItems = doc.select("li");
            
            Logger.d(TAG, "Found " + listItems.size() + " <li> elements in response.php");
            
            int vipStreamCount = 0;
            // Log all list items
            for (Element item : listItems) {
                Logger.d(TAG, "  <li> text='" + item.text() + "' data-id='" + item.attr("data-id") + "' data-server='" + item.attr("data-server") + "'");
            }
            
            // Process each VIPStream server
            for (Element item : listItems) {
                String serverText = item.text().toLowerCase();
                String dataId = item.attr("data-id");
                
                if ((serverText.contains("vipstream-a") || serverText.contains("vipstream-b") || 
                     serverText.contains("vipstream-s") || serverText.contains("vipstream-c") || 
                     serverText.contains("vipstream-m")) &&
                     dataId != null && !dataId.isEmpty()) {
                    
                    String server = item.attr("data-server");
                    vipStreamCount++;
                    
                    Logger.d(TAG, "Found VIPStream source #" + vipStreamCount + " - Server: " + server + ", Video: " + dataId);
                    
                    try {
                        // Step 6: Make GET request to playvideo.php for each VIPStream server
                        String playvideoUrl = "https://streamingnow.mov/playvideo.php?video_id=" + dataId + "&server_id=" + server + "&token=" + token + "&init=1";
                        Logger.d(TAG, "Getting playvideo.php for source #" + vipStreamCount + ": " + playvideoUrl);
                        
                        Request.Builder playvideoRequestBuilder = new Request.Builder()
                                .url(playvideoUrl)
                                .get()
                                .header("Referer", "https://multiembed.mov")
                                .header("X-Requested-With", "XMLHttpRequest")
                                .header("User-Agent", USER_AGENT);
                                
                        if (!capturedCookies.isEmpty()) {
                            playvideoRequestBuilder.header("Cookie", capturedCookies);
                        }
                        
                        Request playvideoRequest = playvideoRequestBuilder.build();
                                
                        Response playvideoResponse = client.newCall(playvideoRequest).execute();
                        String playvideoHtml = playvideoResponse.body().string();
                        playvideoResponse.close();
                        
                        if (playvideoHtml == null || playvideoHtml.isEmpty()) {
                            Logger.e(TAG, "Empty response from playvideo.php for source #" + vipStreamCount);
                            continue;
                        }
                        
                        // Step 7: Extract iframe src
                        Document playvideoDoc = Jsoup.parse(playvideoHtml);
                        Element iframe = playvideoDoc.selectFirst("iframe.source-frame.show");
                        if (iframe == null) {
                            iframe = playvideoDoc.selectFirst("iframe.source-frame");
                        }
                        
                        if (iframe == null) {
                            Logger.e(TAG, "No iframe found in playvideo.php response for source #" + vipStreamCount);
                            continue;
                        }
                        
                        String embedUrl = iframe.attr("src");
                        Logger.d(TAG, "Iframe URL found for source #" + vipStreamCount + ": " + embedUrl);
                        
                        if (embedUrl == null || embedUrl.trim().isEmpty()) {
                            Logger.e(TAG, "Iframe src is empty for source #" + vipStreamCount);
                            continue;
                        }
                        
                        // Step 8: Make GET request to the iframe source
                        Logger.d(TAG, "Getting iframe content for source #" + vipStreamCount);
                        
                        Request.Builder iframeRequestBuilder = new Request.Builder()
                                .url(embedUrl)
                                .get()
                                .header("Referer", "https://streamingnow.mov/")
                                .header("User-Agent", USER_AGENT);
                        
                        if (!capturedCookies.isEmpty()) {
                            iframeRequestBuilder.header("Cookie", capturedCookies);
                        }
                        
                        Request iframeRequest = iframeRequestBuilder.build();
                        
                        Response iframeResponse = client.newCall(iframeRequest).execute();
                        String iframeHtml = iframeResponse.body().string();
                        iframeResponse.close();
                        
                        if (iframeHtml == null || iframeHtml.isEmpty()) {
                            Logger.e(TAG, "Empty response from iframe for source #" + vipStreamCount);
                            continue;
                        }
                        
                        Logger.d(TAG, "Iframe response length for source #" + vipStreamCount + ": " + iframeHtml.length());
                        Logger.d(TAG, "Iframe response snippet for source #" + vipStreamCount + ": " + (iframeHtml.length() > 2000 ? iframeHtml.substring(0, 2000) : iframeHtml));
                        
                        // Step 9: Extract video URL from the iframe response
                        String videoUrl = null;
                        
                        // Try to find the hunter pack in the response
                        Pattern hunterPackPattern = Pattern.compile("\\(\\s*function\\s*\\([^\\)]*\\)\\s*\\{[\\s\\S]*?\\}\\s*\\(\\s*(.*?)\\s*\\)\\s*\\)");
                        Matcher hunterPackMatcher = hunterPackPattern.matcher(iframeHtml);
                        
                        if (hunterPackMatcher.find()) {
                            Logger.d(TAG, "Hunter pack found for source #" + vipStreamCount + ", attempting to decode");
                            String packContent = hunterPackMatcher.group(1);
                            
                            // Try to decode the hunter pack
                            try {
                                videoUrl = decodeHunterPack(packContent);
                                if (videoUrl != null) {
                                    Logger.d(TAG, "Successfully decoded hunter pack for source #" + vipStreamCount);
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "Failed to decode hunter pack for source #" + vipStreamCount, e);
                            }
                        }
                        
                        // Try common patterns if decoding failed
                        if (videoUrl == null) {
                            Logger.d(TAG, "Trying direct file pattern for source #" + vipStreamCount);
                            String[] filePatterns = {
                                "file\\s*:\\s*\"(https?://[^\"]+)\"",
                                "file\\s*:\\s*'(https?://[^']+)'",
                                "source\\s*:\\s*\"(https?://[^\"]+)\"",
                                "source\\s*:\\s*'(https?://[^']+)'",
                                "src\\s*:\\s*\"(https?://[^\"]+)\"",
                                "src\\s*:\\s*'(https?://[^']+)'",
                                "hls\\s*:\\s*\"(https?://[^\"]+)\"",
                                "hlsUrl\\s*:\\s*\"(https?://[^\"]+)\"",
                                "playlistUrl\\s*:\\s*\"(https?://[^\"]+)\"",
                                "videoUrl\\s*:\\s*\"(https?://[^\"]+)\"",
                                "streamUrl\\s*:\\s*\"(https?://[^\"]+)\""
                            };
                            for (String pattern : filePatterns) {
                                Pattern p = Pattern.compile(pattern);
                                Matcher m = p.matcher(iframeHtml);
                                if (m.find()) {
                                    videoUrl = m.group(1);
                                    Logger.d(TAG, "Found URL with pattern '" + pattern.substring(0, Math.min(30, pattern.length())) + "...' for source #" + vipStreamCount + ": " + videoUrl);
                                    break;
                                }
                            }
                            
                            // Unwrap a proxied URL carried in a src= parameter
                            if (videoUrl != null) {
                                Pattern proxyPattern = Pattern.compile("src=([^&]+)");
                                Matcher proxyMatcher = proxyPattern.matcher(videoUrl);
                                if (proxyMatcher.find()) {
                                    String encodedUrl = proxyMatcher.group(1);
                                    try {
                                        videoUrl = URLDecoder.decode(encodedUrl, "UTF-8");
                                        Logger.d(TAG, "Decoded proxy URL for source #" + vipStreamCount + ": " + videoUrl);
                                    } catch (UnsupportedEncodingException e) {
                                        Logger.e(TAG, "Failed to decode URL for source #" + vipStreamCount, e);
                                    }
                                }
                            }
                        }
                        
                        // If still no URL found, log the URLs present in the response
                        if (videoUrl == null) {
                            Logger.d(TAG, "No URL found with any pattern for source #" + vipStreamCount);
                            Pattern anyUrlPattern = Pattern.compile("(https?://[^\"'\\s<>]+)");
                            Matcher anyUrlMatcher = anyUrlPattern.matcher(iframeHtml);
                            int urlCount = 0;
                            while (anyUrlMatcher.find() && urlCount < 10) {
                                String foundUrl = anyUrlMatcher.group(1);
                                Logger.d(TAG, "  Found URL in response: " + foundUrl);
                                urlCount++;
                            }
                        }
                        
                        // Extract subtitles from the response
                        List<String[]> subtitles = new ArrayList<>();
                        Pattern subtitlePattern = Pattern.compile("subtitle\\s*:\\s*\"([^\"]+)\"");
                        Matcher subtitleMatcher = subtitlePattern.matcher(iframeHtml);
                        if (subtitleMatcher.find()) {
                            String subtitleData = subtitleMatcher.group(1);
                            // Parse format: [Language]url,[Language]url,...
                            Pattern subPattern = Pattern.compile("\\[([^\\]]+)\\](https?://[^,\\[]+)");
                            Matcher subMatcher = subPattern.matcher(subtitleData);
                            while (subMatcher.find()) {
                                String lang = subMatcher.group(1);
                                String subtitleUrl = subMatcher.group(2);
                                subtitles.add(new String[]{lang, subtitleUrl});
                                Logger.d(TAG, "Found subtitle for source #" + vipStreamCount + ": " + lang + " -> " + subtitleUrl);
                            }
                        }
                        
                        // Create stream if we found a video URL
                        if (videoUrl != null) {
                            Stream stream = new Stream();
                            stream.setUrl(videoUrl);
                            stream.setProvider("MultiEmbed");
                            stream.setStreamType("hls");
                            stream.setLanguage("en");
                            stream.setQuality("HD");
                            // Number the stream by its VIPStream source
                            String streamName = "MultiEmbed - VIPStream #" + vipStreamCount;
                            stream.setName(streamName);
                            
                            // Set headers with default domain as referer
                            stream.addHeader("Referer", "https://multiembed.mov/");
                            stream.addHeader("User-Agent", USER_AGENT);
                            
                            // Add subtitles if found
                            if (!subtitles.isEmpty()) {
                                List<Subtitle> streamSubtitles = new ArrayList<>();
                                for (String[] subData : subtitles) {
                                    Subtitle subtitle = new Subtitle();
                                    subtitle.setLanguage(subData[0]);
                                    subtitle.setUrl(subData[1]);
                                    // Determine MIME type based on URL extension
                                    if (subData[1].contains(".vtt")) {
                                        subtitle.setMimeType("text/vtt");
                                    } else if (subData[1].contains(".srt")) {
                                        subtitle.setMimeType("application/x-subrip");
                                    } else {
                                        subtitle.setMimeType("text/vtt"); // default
                                    }
                                    streamSubtitles.add(subtitle);
                                }
                                stream.setSubtitles(streamSubtitles);
                            }
                            
                            streams.add(stream);
                            Logger.d(TAG, "Added stream #" + streams.size() + " from VIPStream source #" + vipStreamCount);
                        } else {
                            Logger.e(TAG, "No video URL found for source #" + vipStreamCount);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error processing VIPStream source #" + vipStreamCount, e);
                    }
                }
            }
            
            if (vipStreamCount == 0) {
                Logger.e(TAG, "No VIPStream sources found with valid data-id");
            }
            
            Logger.d(TAG, "=== MultiEmbed Provider Completed - Found " + streams.size() + " stream(s) ===");
            
        } catch (Exception e) {
            Logger.e(TAG, "Error fetching streams from MultiEmbed", e);
        }
        
        return streams;
    }
    
    @Override
    public boolean supportsMediaType(String mediaType) {
        return "movie".equals(mediaType) || "tv".equals(mediaType);
    }
    
    // Helper methods for decoding
    
    private String decodeHunterPack(String packedCode) {
        try {
            // Extract the quoted and numeric arguments of the packed call
            Pattern paramPattern = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\d+)");
            Matcher matcher = paramPattern.matcher(packedCode);
            
            List<String> params = new ArrayList<>();
            while (matcher.find()) {
                String param = matcher.group(1);
                if (param == null) param = matcher.group(2);
                if (param == null) param = matcher.group(3);
                if (param != null) params.add(param);
            }
            
            if (params.size() < 6) {
                Logger.e(TAG, "Invalid hunter pack structure, expected 6 params, got " + params.size());
                return null;
            }
            
            String packedString = params.get(0);
            String key1 = params.get(1);
            String key2 = params.get(2);
            int offset = Integer.parseInt(params.get(3));
            int radix = Integer.parseInt(params.get(4));
            String delimiters = params.size() > 5 ? params.get(5) : "";
            
            // Decode the packed string
            String decoded = decodeHunter(packedString, key1, key2, offset, radix, delimiters);
            
            // Extract the file URL from the decoded string
            Pattern filePattern = Pattern.compile("file:\"(https?://[^\"]+)\"");
            Matcher fileMatcher = filePattern.matcher(decoded);
            
            if (fileMatcher.find()) {
                return fileMatcher.group(1);
            }
            
            return null;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error decoding hunter pack", e);
            return null;
        }
    }
    
    private String baseTransform(String NUM, int sourceBase, int targetBase) {
        String table = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+/";
        table = table.substring(0, sourceBase);
        String targetTable = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+/".substring(0, targetBase);
        
        // Reverse the string
        String reverseNum = new StringBuilder(NUM).reverse().toString();
        
        long converted = 0;
        // Convert from source base to decimal
        for (int i = 0; i < reverseNum.length(); i++) {
            char digit = reverseNum.charAt(i);
            int index = table.indexOf(digit);
            if (index >= 0) {
                converted += index * Math.pow(sourceBase, i);
            }
        }
        
        // Convert from decimal to target base
        StringBuilder result = new StringBuilder();
        while (converted > 0) {
            int digit = (int) (converted % targetBase);
            result.insert(0, targetTable.charAt(digit));
            converted = converted / targetBase;
        }
        
        return result.length() > 0 ? result.toString() : "0";
    }
    
    private String decodeHunter(String packedString, String key1, String key2, int offset, int radix, String subst) {
        try {
            StringBuilder decodeUrl = new StringBuilder(subst);
            int i = 0;
            
            while (i < packedString.length()) {
                StringBuilder tempSb = new StringBuilder();
                char chr;
                
                while (i < packedString.length() && (chr = packedString.charAt(i)) != key2.charAt(radix)) {
                    tempSb.append(chr);
                    i++;
                }
                
                i++; // Skip the delimiter
                
                String tempStr = tempSb.toString();
                for (int j = 0; j < key2.length(); j++) {
                    String subChar = String.valueOf(key2.charAt(j));
                    // Escape the substitution character for use in regex
                    String escapedSubChar = subChar.replaceAll("([.*+?^${}()|\\[\\]\\\\])", "\\\\$1");
                    tempStr = tempStr.replaceAll(escapedSubChar, String.valueOf(j));
                }
                
                String numStr = baseTransform(tempStr, radix, 10);
                int charCode = Integer.parseInt(numStr) - offset;
                decodeUrl.append((char) charCode);
            }
            
            return URLDecoder.decode(decodeUrl.toString(), "UTF-8");
        } catch (Exception e) {
            Logger.e(TAG, "Error in decodeHunter", e);
            return "";
        }
    }
}
