package com.sysalin.api.providers;

import android.util.Base64;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrimeSrcProvider implements StreamProvider {
    private static final String TAG = "PrimeSrcProvider";
    private static final String URL = "https://primesrc.me";
    private final NetworkClient networkClient;
    
    public PrimeSrcProvider(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }
    
    @Override
    public String getName() {
        return "PrimeSrc";
    }
    
    @Override
    public List<Stream> getStreams(SearchQuery query) {
        List<Stream> streams = new ArrayList<>();
        
        try {
            String tmdbId = query.getTmdbId();
            String mediaType = query.getMediaType();
            
            Logger.d(TAG, "=== PrimeSrc Provider Starting ===");
            Logger.d(TAG, "TMDB ID: " + tmdbId + ", Type: " + mediaType);
            
            // Step 1: Fetch available servers from PrimeSrc API
            String serversUrl;
            if ("tv".equals(mediaType) && query.getSeason() != null && query.getEpisode() != null) {
                serversUrl = String.format("%s/api/v1/s?tmdb=%s&season=%d&episode=%d&type=tv",
                    URL, tmdbId, query.getSeason(), query.getEpisode());
            } else {
                serversUrl = String.format("%s/api/v1/s?tmdb=%s&type=movie",
                    URL, tmdbId);
            }
            
            Logger.d(TAG, "Fetching servers: " + serversUrl);
            String serversResponse = networkClient.get(serversUrl);
            
            if (serversResponse == null || serversResponse.isEmpty()) {
                Logger.e(TAG, "Failed to fetch servers");
                return streams;
            }
            
            // Parse servers JSON
            JSONObject serversJson = new JSONObject(serversResponse);
            JSONArray serversArray = serversJson.getJSONArray("servers");
            
            Logger.d(TAG, "Found " + serversArray.length() + " servers");
            
            // Step 2: For each server, fetch the actual link and extract streams
            for (int i = 0; i < serversArray.length(); i++) {
                JSONObject serverObj = serversArray.getJSONObject(i);
                String serverName = serverObj.getString("name");
                String serverKey = serverObj.getString("key");
                
                Logger.d(TAG, "Processing server " + (i + 1) + ": " + serverName + " (key: " + serverKey + ")");
                
                // Skip certain servers early
                if (serverName.equalsIgnoreCase("Streamwish") || 
                    serverName.equalsIgnoreCase("Filelions") ||
                    serverName.equalsIgnoreCase("Luluvdoo")) {
                    Logger.d(TAG, "Skipping server: " + serverName);
                    continue;
                }
                
                try {
                    // Fetch the actual link for this server
                    String linkUrl = String.format("%s/api/v1/l?key=%s",
                        URL, serverKey);
                    Logger.d(TAG, "Fetching link: " + linkUrl);
                    
                    String linkResponse = networkClient.get(linkUrl);
                    if (linkResponse == null || linkResponse.isEmpty()) {
                        Logger.e(TAG, "Failed to fetch link for server: " + serverName);
                        continue;
                    }
                    
                    // Parse link JSON
                    JSONObject linkJson = new JSONObject(linkResponse);
                    String embedUrl = linkJson.getString("link");
                    Logger.d(TAG, "Got link: " + embedUrl);
                    
                    // Extract actual streams from embed URL
                    List<Stream> serverStreams = extractServerStreams(serverName, embedUrl, i + 1);
                    streams.addAll(serverStreams);
                    
                } catch (Exception e) {
                    Logger.e(TAG, "Error processing server " + serverName + ": " + e.getMessage(), e);
                }
            }
            
            Logger.d(TAG, "=== PrimeSrc Provider Complete ===");
            Logger.d(TAG, "Total streams found: " + streams.size());
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting streams: " + e.getMessage(), e);
        }
        
        return streams;
    }
    
    @Override
    public boolean supportsMediaType(String mediaType) {
        return "movie".equals(mediaType) || "tv".equals(mediaType);
    }
    
    /**
     * Extract stream URLs from server embed page
     */
    private List<Stream> extractServerStreams(String serverName, String embedUrl, int serverNum) {
        List<Stream> streams = new ArrayList<>();
        
        try {
            String streamName = String.format(serverName);
            
            // Handle different server types
            switch (serverName) {
                case "Filemoon":
                    Stream filemoonStream = extractFilemoon(embedUrl, streamName);
                    if (filemoonStream != null) {
                        streams.add(filemoonStream);
                    }
                    break;
                    
                case "DoodStream":
                case "Dood":
                    Stream doodStream = extractDood(embedUrl, streamName);
                    if (doodStream != null) {
                        streams.add(doodStream);
                    }
                    break;
                    
                case "Mixdrop":
                    Stream mixdropStream = extractMixdrop(embedUrl, streamName);
                    if (mixdropStream != null) {
                        streams.add(mixdropStream);
                    }
                    break;
                    
                case "Voe":
                    Stream voeStream = extractVoe(embedUrl, streamName);
                    if (voeStream != null) {
                        streams.add(voeStream);
                    }
                    break;
                    
                case "PrimeVid":
                    List<Stream> primevidStreams = extractPrimeVidStreams(embedUrl, streamName);
                    streams.addAll(primevidStreams);
                    break;
                    
                default:
                    Logger.d(TAG, "Unsupported server type: " + serverName);
                    break;
            }
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting server streams for " + serverName + ": " + e.getMessage(), e);
        }
        
        return streams;
    }
    
    /**
     * Extract quality variants using the PrimeVid API with AES-128 decryption.
     * Returns multiple Stream objects (one per quality).
     */
    private List<Stream> extractPrimeVidStreams(String primeVidUrl, String streamName) {
        List<Stream> streams = new ArrayList<>();
        try {
            Logger.d(TAG, "Extracting PrimeVid from: " + primeVidUrl);
            
            // Extract hash after '#' in the URL
            int hashIndex = primeVidUrl.indexOf("#");
            if (hashIndex == -1) {
                Logger.e(TAG, "No hash found in PrimeVid URL");
                return streams;
            }
            String hash = primeVidUrl.substring(hashIndex + 1);
            Logger.d(TAG, "Extracted hash: " + hash);
            
            // Call PrimeVid API
            String apiUrl = String.format("https://primevid.click/api/v1/video?id=%s&w=1960&h=1080&r=primewire.tf", hash);
            
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://primevid.click");
            
            String encryptedHex = networkClient.getWithHeaders(apiUrl, headers);
            if (encryptedHex == null || encryptedHex.isEmpty()) {
                Logger.e(TAG, "Failed to fetch PrimeVid API");
                return streams;
            }
            
            // Remove trailing newline if present
            if (encryptedHex.endsWith("\n")) {
                encryptedHex = encryptedHex.substring(0, encryptedHex.length() - 1);
            }
            
            Logger.d(TAG, "Encrypted response length: " + encryptedHex.length());
            
            // Decrypt using AES-128 with the PrimeVid key and IV
            String decryptedJson = decryptAes128(encryptedHex, "kiemtienmua911ca", "$%&'()*+,#oitxtr");
            if (decryptedJson == null) {
                Logger.e(TAG, "Failed to decrypt PrimeVid response");
                return streams;
            }
            
            Logger.d(TAG, "Decrypted response: " + decryptedJson);
            
            // Extract source and cf URLs from decrypted JSON; source takes priority
            String hlsUrl = null;
            Pattern sourcePattern = Pattern.compile("\"source\":\"([^\"]+)\"");
            Matcher sourceMatcher = sourcePattern.matcher(decryptedJson);
            if (sourceMatcher.find()) {
                hlsUrl = sourceMatcher.group(1).replace("\\", "");
                Logger.d(TAG, "Found source URL: " + hlsUrl);
            }
            
            String cfUrl = null;
            Pattern cfPattern = Pattern.compile("\"cf\":\"([^\"]+)\"");
            Matcher cfMatcher = cfPattern.matcher(decryptedJson);
            if (cfMatcher.find()) {
                cfUrl = cfMatcher.group(1).replace("\\", "");
                Logger.d(TAG, "Found cf URL: " + cfUrl);
            }
            
            if (hlsUrl == null) {
                hlsUrl = cfUrl;
            }
            
            if (hlsUrl == null) {
                Logger.e(TAG, "No HLS URL found in decrypted response");
                return streams;
            }
            
            Logger.d(TAG, "Using HLS URL: " + hlsUrl);
            
            // Fetch the master playlist and parse quality variants
            List<Stream> qualityStreams = parsePrimeVidPlaylist(hlsUrl, streamName);
            if (!qualityStreams.isEmpty()) {
                Logger.d(TAG, "Returning " + qualityStreams.size() + " quality streams");
                return qualityStreams;
            }
            
            // Fallback - return master playlist as "Auto" quality
            Logger.d(TAG, "Using fallback - returning master playlist URL directly");
            Stream stream = new Stream();
            stream.setUrl(hlsUrl);
            stream.setProvider("PrimeWire");
            stream.setName(streamName);
            stream.setQuality("Auto");
            Map<String, String> streamHeaders = new HashMap<>();
            streamHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
            streamHeaders.put("Referer", "https://primevid.click/");
            streamHeaders.put("Origin", "https://primevid.click");
            stream.setHeaders(streamHeaders);
            streams.add(stream);
            return streams;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting PrimeVid: " + e.getMessage(), e);
        }
        return streams;
    }
    
    /**
     * Parse PrimeVid master playlist and return multiple Stream objects (one per quality)
     */
    private List<Stream> parsePrimeVidPlaylist(String masterPlaylistUrl, String streamName) {
        List<Stream> streams = new ArrayList<>();
        try {
            Logger.d(TAG, "Fetching master playlist: " + masterPlaylistUrl);
            
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
            headers.put("Referer", "https://primevid.click/");
            headers.put("Origin", "https://primevid.click");
            headers.put("Accept", "*/*");
            headers.put("Accept-Language", "en-US,en;q=0.9");
            headers.put("Sec-Fetch-Dest", "empty");
            headers.put("Sec-Fetch-Mode", "cors");
            headers.put("Sec-Fetch-Site", "cross-site");
            
            String playlistContent = networkClient.getWithHeaders(masterPlaylistUrl, headers);
            if (playlistContent == null || playlistContent.isEmpty()) {
                Logger.e(TAG, "Failed to fetch master playlist");
                return streams;
            }
            
            Logger.d(TAG, "Master playlist content:\n" + playlistContent);
            
            // Get base URL for relative paths
            int lastSlash = masterPlaylistUrl.lastIndexOf("/");
            String baseUrl = masterPlaylistUrl.substring(0, lastSlash + 1);
            Logger.d(TAG, "Base URL: " + baseUrl);
            
            // Extract quality variants: look for EXT-X-STREAM-INF followed by URL
            String[] lines = playlistContent.split("\n");
            for (int j = 0; j < lines.length; j++) {
                String line = lines[j].trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    // Extract resolution from this line
                    String quality = "Unknown";
                    Pattern resPattern = Pattern.compile("RESOLUTION=(\\d+x\\d+)");
                    Matcher m = resPattern.matcher(line);
                    if (m.find()) {
                        quality = m.group(1);
                    }
                    
                    // Extract bandwidth
                    String bandwidth = "Unknown";
                    Pattern bwPattern = Pattern.compile("BANDWIDTH=(\\d+)");
                    Matcher bwMatcher = bwPattern.matcher(line);
                    if (bwMatcher.find()) {
                        bandwidth = bwMatcher.group(1);
                    }
                    
                    // The stream URL is on the next line
                    if (j + 1 < lines.length) {
                        String urlLine = lines[j + 1].trim();
                        if (urlLine.startsWith("http")) {
                            // Absolute URL
                            Logger.d(TAG, "Found variant: " + quality + " @ " + bandwidth + " bps -> " + urlLine);
                            
                            Stream stream = new Stream();
                            stream.setUrl(urlLine);
                            stream.setProvider("PrimeWire");
                            stream.setName(streamName);
                            stream.setQuality(quality);
                            Map<String, String> streamHeaders = new HashMap<>();
                            streamHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                            streamHeaders.put("Referer", "https://primevid.click/");
                            streamHeaders.put("Origin", "https://primevid.click");
                            stream.setHeaders(streamHeaders);
                            streams.add(stream);
                        } else {
                            // Relative URL - prepend base URL
                            String fullUrl = baseUrl + urlLine;
                            Logger.d(TAG, "Found variant: " + quality + " @ " + bandwidth + " bps -> " + fullUrl);
                            
                            Stream stream = new Stream();
                            stream.setUrl(fullUrl);
                            stream.setProvider("PrimeWire");
                            stream.setName(streamName);
                            stream.setQuality(quality);
                            Map<String, String> streamHeaders = new HashMap<>();
                            streamHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                            streamHeaders.put("Referer", "https://primevid.click/");
                            streamHeaders.put("Origin", "https://primevid.click");
                            stream.setHeaders(streamHeaders);
                            streams.add(stream);
                        }
                    }
                }
            }
            
            Logger.d(TAG, "Parsed " + streams.size() + " quality variants from master playlist");
            return streams;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error parsing playlist: " + e.getMessage(), e);
            return streams;
        }
    }
    
    /**
     * Decrypt AES-128 encrypted PrimeVid API response
     * @param hexEncryptedData Hex-encoded encrypted data from API
     * @param key Encryption key
     * @param iv Initialization vector
     * @return Decrypted JSON string or null on error
     */
    private String decryptAes128(String hexEncryptedData, String key, String iv) {
        try {
            // Convert hex string to byte array
            byte[] encryptedData = hexStringToByteArray(hexEncryptedData);
            
            // Create SecretKeySpec from key string
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            
            // Create IvParameterSpec from iv string
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            
            // Initialize cipher for AES/CBC/PKCS5Padding
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            
            // Decrypt the data
            byte[] decryptedBytes = cipher.doFinal(encryptedData);
            
            // Convert to string
            return new String(decryptedBytes, StandardCharsets.UTF_8);
            
        } catch (Exception e) {
            Logger.e(TAG, "AES decryption error: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Convert hex string to byte array
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    
    /**
     * Extract direct stream from Mixdrop embed page
     */
    private Stream extractMixdrop(String mixdropUrl, String streamName) {
        try {
            Logger.d(TAG, "Extracting Mixdrop from: " + mixdropUrl);
            
            // Convert /f/ to /e/ for embed URL
            String embedUrl = mixdropUrl.replace("/f/", "/e/");
            Logger.d(TAG, "Iframe URL: " + embedUrl);
            
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            headers.put("Referer", "https://mixdrop.co/");
            
            String html = networkClient.getWithHeaders(embedUrl, headers);
            if (html == null || html.isEmpty()) {
                Logger.e(TAG, "Failed to fetch Mixdrop page");
                return null;
            }
            
            // Find packed JavaScript by scanning lines
            String packedScript = null;
            String[] lines = html.split("\n");
            for (String line : lines) {
                if (line.contains("eval(function(p,a,c,k,e,")) {
                    packedScript = line.trim();
                    break;
                }
            }
            
            if (packedScript == null) {
                Logger.e(TAG, "No packed script found in Mixdrop page");
                return null;
            }
            
            Logger.d(TAG, "Found packed script, unpacking...");
            String unpacked = unpackPackerJs(packedScript);
            if (unpacked == null) {
                Logger.e(TAG, "Failed to unpack script");
                return null;
            }
            
            Logger.d(TAG, "Unpacked script length: " + unpacked.length());
            
            // Look for MDCore.wurl="..." pattern
            Pattern pattern = Pattern.compile("MDCore\\.wurl=\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(unpacked);
            if (!matcher.find()) {
                Logger.e(TAG, "File URL not found in unpacked script");
                return null;
            }
            
            String fileUrl = matcher.group(1);
            // Handle protocol-relative URLs
            if (fileUrl.startsWith("//")) {
                fileUrl = "https:" + fileUrl;
            }
            
            Logger.d(TAG, "Found Mixdrop file URL: " + fileUrl);
            
            // Return stream with proper headers for playback
            Stream stream = new Stream();
            stream.setUrl(fileUrl);
            stream.setProvider("PrimeWire");
            stream.setName(streamName);
            stream.setQuality("Auto");
            Map<String, String> streamHeaders = new HashMap<>();
            streamHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            streamHeaders.put("Referer", embedUrl);
            stream.setHeaders(streamHeaders);
            return stream;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting Mixdrop: " + e.getMessage(), e);
        }

        return null;
    }
    
    /**
     * Extract direct stream from Dood/DoodStream embed page
     */
    private Stream extractDood(String doodUrl, String streamName) {
        try {
            Logger.d(TAG, "Extracting Dood from: " + doodUrl);
            
            // Extract ID from doodUrl
            String id = doodUrl.substring(doodUrl.lastIndexOf("/") + 1);
            Logger.d(TAG, "Dood ID: " + id);
            
            // Construct iframe URL
            String iframeUrl = "https://dsvplay.com/e/" + id;
            Logger.d(TAG, "Iframe URL: " + iframeUrl);
            
            String html = networkClient.get(iframeUrl);
            if (html == null || html.isEmpty()) {
                Logger.e(TAG, "Failed to fetch Dood page");
                return null;
            }
            
            // Find pass_md5 URL in HTML
            Pattern passMd5Pattern = Pattern.compile("/pass_md5/([^'\"]+)");
            Matcher md5Matcher = passMd5Pattern.matcher(html);
            if (!md5Matcher.find()) {
                Logger.e(TAG, "pass_md5 not found in Dood page");
                return null;
            }
            String md5Pass = md5Matcher.group(1);
            Logger.d(TAG, "Found md5_pass: " + md5Pass);
            
            // Construct pass_md5 URL
            String passMd5Url = "https://dsvplay.com/pass_md5/" + md5Pass;
            
            // Headers required for pass_md5 request
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", iframeUrl);
            
            // Fetch pass_md5 to get the media link (body is the URL)
            String mediaLinkPart = networkClient.getWithHeaders(passMd5Url, headers);
            if (mediaLinkPart == null || mediaLinkPart.isEmpty()) {
                Logger.e(TAG, "Failed to fetch media link part");
                return null;
            }
            
            Logger.d(TAG, "Media link part: " + mediaLinkPart);
            
            String finalUrl = mediaLinkPart + "d96ZdcNq9N" + "?token=" + md5Pass;
            
            Logger.d(TAG, "Final media URL: " + finalUrl);
            
            Stream stream = new Stream();
            stream.setUrl(finalUrl);
            stream.setProvider("PrimeWire");
            stream.setName(streamName);
            stream.setQuality("Auto");
            
            Map<String, String> streamHeaders = new HashMap<>();
            streamHeaders.put("Referer", iframeUrl);
            stream.setHeaders(streamHeaders);
            
            return stream;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting Dood: " + e.getMessage(), e);
        }
        return null;
    }

    private Stream extractStreamwish(String url, String streamName) {
        try {
            Logger.d(TAG, "Extracting Streamwish from: " + url);
            
            // Return the streamwish URL directly
            Stream stream = new Stream();
            stream.setUrl(url);
            stream.setName(streamName);
            stream.setQuality("Auto");
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", url);
            stream.setHeaders(headers);
            
            return stream;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting Streamwish: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    private Stream extractFilelions(String filelionsUrl, String streamName) {
        try {
            Logger.d(TAG, "Extracting Filelions from: " + filelionsUrl);
            
            // Fetch the filelions page with referer header
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://primesrc.me/");
            
            String response = networkClient.getWithHeaders(filelionsUrl, headers);
            if (response == null || response.isEmpty()) {
                Logger.e(TAG, "Failed to fetch Filelions page");
                return null;
            }
            
            Logger.d(TAG, "Fetched Filelions page (length: " + response.length() + ")");
            
            // Extract the packed JavaScript - use indexOf to avoid regex issues
            int startIdx = response.indexOf("eval(function(p,a,c,k,e,d)");
            if (startIdx == -1) {
                Logger.e(TAG, "No packed script found in Filelions page");
                return null;
            }
            
            // Find the matching closing parenthesis by tracking depth
            int depth = 0;
            int endIdx = -1;
            for (int i = startIdx; i < response.length(); i++) {
                char c = response.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        endIdx = i + 1;
                        break;
                    }
                }
            }
            
            if (endIdx == -1) {
                Logger.e(TAG, "Could not find end of packed script");
                return null;
            }
            
            String packedScript = response.substring(startIdx, endIdx);
            Logger.d(TAG, "Found packed script, unpacking...");
            
            String unpacked = unpackPackerJs(packedScript);
            if (unpacked == null) {
                Logger.e(TAG, "Failed to unpack Filelions script");
                return null;
            }
            
            Logger.d(TAG, "Unpacked script (first 500 chars): " + unpacked.substring(0, Math.min(500, unpacked.length())));
            
            // Find the "var links={...}" object using indexOf to avoid regex bracket issues
            int linksStart = unpacked.indexOf("var links=");
            if (linksStart == -1) {
                Logger.e(TAG, "No 'var links=' found in unpacked script");
                return null;
            }
            
            // Find the opening brace after "var links="
            int braceStart = unpacked.indexOf("{", linksStart);
            if (braceStart == -1) {
                Logger.e(TAG, "No opening brace for links object");
                return null;
            }
            
            // Find the matching closing brace by tracking depth
            depth = 0;
            int braceEnd = -1;
            for (int i = braceStart; i < unpacked.length(); i++) {
                char c = unpacked.charAt(i);
                if (c == '{') depth++;
                else if (c == '}') {
                    depth--;
                    if (depth == 0) {
                        braceEnd = i + 1;
                        break;
                    }
                }
            }
            
            if (braceEnd == -1) {
                Logger.e(TAG, "No closing brace for links object");
                return null;
            }
            
            String linksObject = unpacked.substring(braceStart, braceEnd);
            Logger.d(TAG, "Found links object: " + linksObject.substring(0, Math.min(200, linksObject.length())));
            
            // Base domain used for relative HLS paths
            String baseDomain = "https://callistanise.com";
            
            if (filelionsUrl.contains("callistanise.com")) {
                baseDomain = "https://callistanise.com";
            } else if (filelionsUrl.contains("filelions.to")) {
                baseDomain = "https://callistanise.com";
            }
            
            Logger.d(TAG, "Using base domain: " + baseDomain);
            
            // Try each HLS field in priority order: hls4, hls3, hls2
            String[] hlsFields = {"hls4", "hls3", "hls2"};
            String hlsUrl = null;
            String usedField = null;
            
            for (String fieldName : hlsFields) {
                // Look for "fieldName":"value" or 'fieldName':'value'
                String searchPattern1 = "\"" + fieldName + "\":\"";
                String searchPattern2 = "'" + fieldName + "':'";
                
                int fieldIndex = linksObject.indexOf(searchPattern1);
                String searchPattern = searchPattern1;
                int searchOffset = searchPattern.length();
                
                if (fieldIndex == -1) {
                    fieldIndex = linksObject.indexOf(searchPattern2);
                    searchPattern = searchPattern2;
                    searchOffset = searchPattern.length();
                }
                
                if (fieldIndex != -1) {
                    int valueStart = fieldIndex + searchOffset;
                    // Find the closing quote
                    int valueEnd = linksObject.indexOf("\"", valueStart);
                    if (valueEnd == -1) {
                        valueEnd = linksObject.indexOf("'", valueStart);
                    }
                    
                    if (valueEnd != -1) {
                        String fieldValue = linksObject.substring(valueStart, valueEnd);
                        
                        if (fieldValue != null && !fieldValue.isEmpty()) {
                            if (fieldValue.startsWith("/")) {
                                // Relative path - prepend base domain
                                hlsUrl = baseDomain + fieldValue;
                                usedField = fieldName;
                                Logger.d(TAG, "Found " + fieldName + " relative URL: " + fieldValue);
                                Logger.d(TAG, "Full URL: " + hlsUrl);
                                break;
                            } else if (fieldValue.startsWith("http")) {
                                // Absolute URLs are skipped
                                Logger.d(TAG, "Skipping " + fieldName + " (absolute URL): " + fieldValue);
                                continue;
                            }
                        }
                    }
                }
            }
            
            if (hlsUrl == null) {
                Logger.e(TAG, "No valid relative HLS URL found in links object");
                return null;
            }
            
            // Create stream with proper headers
            Stream stream = new Stream();
            stream.setUrl(hlsUrl);
            stream.setName(streamName + " " + usedField.toUpperCase());
            stream.setQuality("Auto");
            
            // Add headers that work with HLS streams
            Map<String, String> streamHeaders = new HashMap<>();
            streamHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
            streamHeaders.put("Referer", baseDomain + "/");
            streamHeaders.put("Origin", baseDomain);
            streamHeaders.put("Accept", "*/*");
            streamHeaders.put("Accept-Language", "en-US,en;q=0.9");
            streamHeaders.put("Sec-Fetch-Dest", "empty");
            streamHeaders.put("Sec-Fetch-Mode", "cors");
            streamHeaders.put("Sec-Fetch-Site", "same-origin");
            stream.setHeaders(streamHeaders);
            
            Logger.d(TAG, "Successfully extracted Filelions stream: " + usedField);
            return stream;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting Filelions: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    private String getOriginFromUrl(String url) {
        try {
            if (url.startsWith("http://")) {
                int idx = url.indexOf("/", 7);
                if (idx != -1) {
                    return url.substring(0, idx);
                }
            } else if (url.startsWith("https://")) {
                int idx = url.indexOf("/", 8);
                if (idx != -1) {
                    return url.substring(0, idx);
                }
            } else {
                return "";
            }
            return url;
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Extract direct stream from Filemoon embed page:
     * 1. Fetch embed page
     * 2. Extract iframe src
     * 3. Fetch iframe page
     * 4. Find packed JavaScript
     * 5. Unpack and extract file URL
     *
     * Note: Never throws - returns null on failure
     */
    private Stream extractFilemoon(String filemoonUrl, String streamName) {
        try {
            Logger.d(TAG, "Extracting Filemoon from: " + filemoonUrl);
            
            // Step 1: Fetch the filemoon embed page
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            headers.put("Referer", "https://filemoon.sx/");
            
            String embedPage = networkClient.getWithHeaders(filemoonUrl, headers);
            if (embedPage == null || embedPage.isEmpty()) {
                Logger.e(TAG, "Failed to fetch Filemoon embed page");
                return null;
            }
            
            Logger.d(TAG, "Fetched Filemoon embed page, length: " + embedPage.length());
            
            // Step 2: Extract iframe src
            // Pattern: <iframe ... src="url" ...>
            Pattern iframePattern = Pattern.compile("<iframe[^>]+src=['\"]([^'\"]+)['\"]");
            Matcher iframeMatcher = iframePattern.matcher(embedPage);
            String iframeUrl = null;
            if (iframeMatcher.find()) {
                iframeUrl = iframeMatcher.group(1);
                Logger.d(TAG, "Found iframe URL: " + iframeUrl);
            }
            
            if (iframeUrl == null) {
                Logger.e(TAG, "No iframe found in Filemoon embed page");
                return null;
            }
            
            // Handle protocol-relative and relative URLs
            if (iframeUrl.startsWith("//")) {
                iframeUrl = "https:" + iframeUrl;
            } else if (iframeUrl.startsWith("/")) {
                iframeUrl = "https://filemoon.sx" + iframeUrl;
            }
            
            Logger.d(TAG, "Fetching iframe page: " + iframeUrl);
            
            // Step 3: Fetch the iframe page
            headers.put("Referer", filemoonUrl);
            String iframePage = networkClient.getWithHeaders(iframeUrl, headers);
            if (iframePage == null || iframePage.isEmpty()) {
                Logger.e(TAG, "Failed to fetch Filemoon iframe page");
                return null;
            }
            
            Logger.d(TAG, "Fetched iframe page, length: " + iframePage.length());
            
            // Step 4: Find the packed JavaScript by scanning for lines containing "eval(function(p,a,c,k,e,"
            String packedScript = null;
            String[] lines = iframePage.split("\n");
            for (String line : lines) {
                if (line.contains("eval(function(p,a,c,k,e,")) {
                    packedScript = line.trim();
                    Logger.d(TAG, "Found packed script in iframe");
                    break;
                }
            }
            
            if (packedScript == null) {
                Logger.e(TAG, "No packed script found in iframe page");
                // Try alternative: look for file URL directly in page
                String directUrl = extractDirectUrl(iframePage);
                if (directUrl != null) {
                    Logger.d(TAG, "Found direct URL: " + directUrl);
                    Stream stream = new Stream();
                    stream.setUrl(directUrl);
                    stream.setProvider("PrimeWire");
                    stream.setName(streamName);
                    stream.setQuality("Auto");
                    stream.setHeaders(headers);
                    return stream;
                }
                return null;
            }
            
            // Step 5: Unpack the JavaScript
            String unpacked = unpackPackerJs(packedScript);
            if (unpacked == null) {
                Logger.e(TAG, "Failed to unpack Filemoon script");
                return null;
            }
            
            Logger.d(TAG, "Unpacked script length: " + unpacked.length());
            
            // Step 6: Extract file URL from unpacked script
            // Pattern: file:"URL"
            String fileUrl = null;
            Pattern filePattern1 = Pattern.compile("file:\"([^\"]+)\"");
            Matcher fileMatcher1 = filePattern1.matcher(unpacked);
            if (fileMatcher1.find()) {
                fileUrl = fileMatcher1.group(1);
                Logger.d(TAG, "Found file URL via pattern 1: " + fileUrl);
            }
            
            // Pattern 1b: file:'URL' (single quotes)
            if (fileUrl == null) {
                Pattern filePattern1b = Pattern.compile("file:'([^']+)'");
                Matcher fileMatcher1b = filePattern1b.matcher(unpacked);
                if (fileMatcher1b.find()) {
                    fileUrl = fileMatcher1b.group(1);
                    Logger.d(TAG, "Found file URL via pattern 1b: " + fileUrl);
                }
            }
            
            // Pattern 2: sources: [{ file: "URL" }]
            if (fileUrl == null) {
                Pattern filePattern2 = Pattern.compile("sources:\\s*\\[\\s*\\{[^}]*file:\\s*\"([^\"]+)\"");
                Matcher fileMatcher2 = filePattern2.matcher(unpacked);
                if (fileMatcher2.find()) {
                    fileUrl = fileMatcher2.group(1);
                    Logger.d(TAG, "Found file URL via pattern 2: " + fileUrl);
                }
            }
            
            // Pattern 3: m3u8 URL
            if (fileUrl == null) {
                Pattern m3u8Pattern = Pattern.compile("(https?://[^\\s\"'<>]+\\.m3u8[^\\s\"'<>]*)");
                Matcher m3u8Matcher = m3u8Pattern.matcher(unpacked);
                if (m3u8Matcher.find()) {
                    fileUrl = m3u8Matcher.group(1);
                    Logger.d(TAG, "Found m3u8 URL via pattern 3: " + fileUrl);
                }
            }
            
            // Pattern 4: mp4 URL
            if (fileUrl == null) {
                Pattern mp4Pattern = Pattern.compile("(https?://[^\\s\"'<>]+\\.mp4[^\\s\"'<>]*)");
                Matcher mp4Matcher = mp4Pattern.matcher(unpacked);
                if (mp4Matcher.find()) {
                    fileUrl = mp4Matcher.group(1);
                    Logger.d(TAG, "Found mp4 URL via pattern 4: " + fileUrl);
                }
            }
            
            if (fileUrl == null) {
                Logger.e(TAG, "File URL not found in unpacked script");
                Logger.d(TAG, "Unpacked script preview: " + unpacked.substring(0, Math.min(500, unpacked.length())));
                return null;
            }
            
            // Handle protocol-relative URLs
            if (fileUrl.startsWith("//")) {
                fileUrl = "https:" + fileUrl;
            }
            
            Logger.d(TAG, "Found Filemoon file URL: " + fileUrl);
            
            // Create Stream object
            Stream stream = new Stream();
            stream.setUrl(fileUrl);
            stream.setProvider("PrimeWire");
            stream.setName(streamName);
            stream.setQuality("Auto");
            
            // Set headers for HLS/MP4 playback
            Map<String, String> streamHeaders = new HashMap<>();
            streamHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            streamHeaders.put("Referer", "https://filemoon.sx/");
            streamHeaders.put("Origin", "https://filemoon.sx");
            stream.setHeaders(streamHeaders);
            
            return stream;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting Filemoon: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Extract direct URL from page as fallback
     */
    private String extractDirectUrl(String html) {
        // Try various patterns to find stream URL
        String[] patterns = {
            "file:\"([^\"]+)\"",
            "file:'([^']+)'",
            "src:\"([^\"]+\\.m3u8[^\"]*)\"",
            "src:'([^']+\\.m3u8[^']*)'",
            "(https?://[^\\s\"'<>]+\\.m3u8[^\\s\"'<>]*)",
            "(https?://[^\\s\"'<>]+\\.mp4[^\\s\"'<>]*)"
        };
        
        for (String patternStr : patterns) {
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                String url = matcher.group(1);
                if (url.startsWith("//")) {
                    url = "https:" + url;
                }
                return url;
            }
        }
        return null;
    }
    
    /**
     * Extract direct stream from Voe embed page:
     * 1. Fetch embed page
     * 2. Look for window.location.href redirect
     * 3. Parse application/json script tag
     * 4. Decrypt encoded stream data
     * 5. Return direct HLS/MP4 URLs
     *
     * Note: Never throws - returns null on failure
     */
    private Stream extractVoe(String voeUrl, String streamName) {
        try {
            Logger.d(TAG, "Extracting Voe from: " + voeUrl);
            
            // Step 1: Fetch the voe embed page
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            headers.put("Referer", "https://voe.sx/");
            
            String embedPage = networkClient.getWithHeaders(voeUrl, headers);
            if (embedPage == null || embedPage.isEmpty()) {
                Logger.e(TAG, "Failed to fetch Voe page");
                return null;
            }
            
            Logger.d(TAG, "Fetched Voe page, length: " + embedPage.length());
            
            // Step 2: Check for window.location.href redirect
            Pattern redirectPattern = Pattern.compile("window\\.location\\.href\\s*=\\s*'([^']+)'");
            Matcher redirectMatcher = redirectPattern.matcher(embedPage);
            if (redirectMatcher.find()) {
                String redirectUrl = redirectMatcher.group(1);
                Logger.d(TAG, "Found redirect: " + redirectUrl);
                // Fetch the redirect URL
                embedPage = networkClient.getWithHeaders(redirectUrl, headers);
                if (embedPage == null || embedPage.isEmpty()) {
                    Logger.e(TAG, "Failed to fetch Voe redirect page");
                    return null;
                }
            }
            
            // Step 3: Parse application/json script tag: <script type="application/json"> ... </script>
            Pattern jsonScriptPattern = Pattern.compile("<script[^>]+type=['\"]application/json['\"][^>]*>([^<]+)</script>");
            Matcher jsonScriptMatcher = jsonScriptPattern.matcher(embedPage);
            if (!jsonScriptMatcher.find()) {
                Logger.e(TAG, "No application/json script found in Voe page");
                return null;
            }
            
            String encodedScript = jsonScriptMatcher.group(1).trim();
            Logger.d(TAG, "Found encoded script: " + encodedScript.substring(0, Math.min(100, encodedScript.length())));
            
            // Step 4: Extract encoded string from JSON array (["encoded_string"])
            Pattern encodedStringPattern = Pattern.compile("\\[\"([^\"]+)\"\\]");
            Matcher encodedStringMatcher = encodedStringPattern.matcher(encodedScript);
            if (!encodedStringMatcher.find()) {
                Logger.e(TAG, "Could not extract encoded string from JSON");
                return null;
            }
            
            String encodedString = encodedStringMatcher.group(1);
            Logger.d(TAG, "Extracted encoded string, length: " + encodedString.length());
            
            // Step 5: Decrypt the encoded string
            String decrypted = decryptVoe(encodedString);
            if (decrypted == null) {
                Logger.e(TAG, "Failed to decrypt Voe data");
                return null;
            }
            
            Logger.d(TAG, "Decrypted JSON: " + decrypted);
            
            // Step 6: Parse decrypted JSON
            // Look for "source":"URL" or "direct_access_url":"URL"
            org.json.JSONObject decryptedJson = new org.json.JSONObject(decrypted);
            String sourceUrl = decryptedJson.optString("source", null);
            String videoUrl = sourceUrl;
            if (videoUrl == null) {
                videoUrl = decryptedJson.optString("direct_access_url", null);
            }
            
            if (videoUrl == null || videoUrl.isEmpty()) {
                Logger.e(TAG, "No video URL found in decrypted data");
                return null;
            }
            
            Logger.d(TAG, "Found Voe video URL: " + videoUrl);
            
            // Step 7: Create Stream object
            Stream stream = new Stream();
            stream.setProvider("PrimeWire");
            stream.setUrl(videoUrl);
            stream.setName(streamName);
            stream.setQuality(sourceUrl != null ? "HLS" : "MP4");
            Map<String, String> streamHeaders = new HashMap<>();
            streamHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            streamHeaders.put("Referer", "https://voe.sx/");
            stream.setHeaders(streamHeaders);
            
            return stream;
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting Voe: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Decrypt Voe obfuscated data
     * 1. ROT13 decode
     * 2. Replace obfuscation patterns (@$, ^^, ~@, %?, *~, !!, #&)
     * 3. Remove underscores
     * 4. Base64 decode
     * 5. Shift each char by -3
     * 6. Reverse string
     * 7. Base64 decode again
     */
    private String decryptVoe(String encoded) {
        try {
            // Step 1: ROT13 decode
            String decoded = rot13(encoded);
            Logger.d(TAG, "After ROT13: " + decoded.substring(0, Math.min(50, decoded.length())));
            
            // Step 2: Replace obfuscation patterns
            String[] patterns = {"@$", "^^", "~@", "%?", "*~", "!!", "#&"};
            for (String pattern : patterns) {
                decoded = decoded.replace(pattern, "_");
            }
            Logger.d(TAG, "After pattern replace: " + decoded.substring(0, Math.min(50, decoded.length())));
            
            // Step 3: Remove underscores
            decoded = decoded.replace("_", "");
            Logger.d(TAG, "After underscore removal: " + decoded.substring(0, Math.min(50, decoded.length())));
            
            // Step 4: Base64 decode
            byte[] result = Base64.decode(decoded, Base64.DEFAULT);
            decoded = new String(result, StandardCharsets.UTF_8);
            Logger.d(TAG, "After first base64 decode: " + decoded.substring(0, Math.min(50, decoded.length())));
            
            // Step 5: Shift each character by -3
            StringBuilder shifted = new StringBuilder();
            for (char c : decoded.toCharArray()) {
                shifted.append((char) (c - 0x3));
            }
            decoded = shifted.toString();
            Logger.d(TAG, "After char shift: " + decoded.substring(0, Math.min(50, decoded.length())));
            
            // Step 6: Reverse string
            decoded = new StringBuilder(decoded).reverse().toString();
            Logger.d(TAG, "After reverse: " + decoded.substring(0, Math.min(50, decoded.length())));
            
            // Step 7: Base64 decode again
            byte[] result2 = Base64.decode(decoded, Base64.DEFAULT);
            return new String(result2, StandardCharsets.UTF_8);
            
        } catch (Exception e) {
            Logger.e(TAG, "Voe decryption failed: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * ROT13 cipher
     */
    private String rot13(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                sb.append((char) (((c - 'a' + 13) % 26) + 'a'));
            } else if (c >= 'A' && c <= 'Z') {
                sb.append((char) (((c - 'A' + 13) % 26) + 'A'));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Unpack P.A.C.K.E.R. JavaScript
     */
    private String unpackPackerJs(String packedJs) {
        try {
            // DOTALL flag to match across lines
            Pattern packerPattern = Pattern.compile("\\}\\('(.*?)',\\s*(\\d+|\\[\\]),\\s*(\\d+),\\s*'(.*?)'\\.", Pattern.DOTALL);
            Matcher matcher = packerPattern.matcher(packedJs);
            
            if (!matcher.find()) {
                Logger.e(TAG, "Failed to match packer pattern");
                return null;
            }
            
            String payload = matcher.group(1);
            String baseStr = matcher.group(2);
            int count = Integer.parseInt(matcher.group(3));
            String symtab = matcher.group(4);
            
            // "[]" means base 62
            int base;
            if ("[]".equals(baseStr)) {
                base = 62;
            } else {
                base = Integer.parseInt(baseStr);
            }
            
            // Parse symbol table
            String[] symtabArray = symtab.split("\\|");
            
            Logger.d(TAG, "Unpacking: base=" + base + ", count=" + count + ", symtab length=" + symtabArray.length);
            
            String result = payload;
            
            // Handle escaped quotes and slashes
            result = result.replace("\\\\", "\\");
            result = result.replace("\\'", "'");
            
            // Substitute words using unbase
            StringBuffer sb = new StringBuffer();
            Matcher wordMatcher = Pattern.compile("\\b\\w+\\b").matcher(result);
            
            while (wordMatcher.find()) {
                String word = wordMatcher.group();
                int index = unbase(base, word);
                
                // Replace with symtab value if valid, otherwise keep original word
                if (index < symtabArray.length && !symtabArray[index].isEmpty()) {
                    word = symtabArray[index];
                }
                
                wordMatcher.appendReplacement(sb, Matcher.quoteReplacement(word));
            }
            wordMatcher.appendTail(sb);
            
            return sb.toString();
            
        } catch (Exception e) {
            Logger.e(TAG, "Error unpacking: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Convert string to integer in given base
     */
    private int unbase(int base, String value) {
        if (base <= 36) {
            return Integer.parseInt(value, base);
        }
        
        // For base > 36, use custom alphabet
        String charSet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int res = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int idx = charSet.indexOf(c);
            if (idx == -1) return 0;
            res = res * base + idx;
        }
        return res;
    }
}
