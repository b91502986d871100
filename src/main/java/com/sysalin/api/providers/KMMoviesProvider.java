/*
 * Finds download streams for a movie or TV title by scraping a search site and then following each
 * quality entry's link page to host-specific resolvers. getStreams drives the pipeline:
 * searchKMMovies scores the search cards and picks one page, extractDownloadEntries turns that
 * page's download buttons into DownloadEntry records with quality and size, extractStreamUrls
 * lists the host links on each entry's page, and resolveStreamUrl sends each link to a resolver
 * chosen by URL substring or keeps it as a direct link. Each stage catches its own exceptions and
 * returns an empty list or null, so a failing page drops only its own branch. The only shared
 * state is the injected NetworkClient, and the final list is deduplicated by URL with the first
 * occurrence kept.
 */
package com.sysalin.api.providers;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.utils.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * KMMovies provider implementation
 * Searches KMMovies site, extracts magiclinks download pages,
 * and resolves intermediate host pages to final direct-download URLs
 */
public class KMMoviesProvider implements StreamProvider {
    private static final String TAG = "KMMoviesProvider";
    private static final String KMMOVIES_BASE = "https://kmmovies.best";
    /**
     * fixHubCloudDomain reads the first element of this array as the replacement host.
     */
    private static final String[] HUBCLOUD_DOMAINS = {
        "hubcloud.day", "hubcloud.lol", "hubcloud.art", "hubcloud.top", "hubcloud.biz"
    };
    
    /**
     * Every page and API request in the class goes through this client's get method, whose string
     * result is parsed as HTML or JSON.
     */
    private final NetworkClient networkClient;

    public KMMoviesProvider(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }

    @Override
    public String getName() {
        return "KMMovies";
    }

    @Override
    public boolean supportsMediaType(String mediaType) {
        // The comparison is case-sensitive, so "Movie" or a null media type is reported as
        // unsupported.
        return "movie".equals(mediaType) || "tv".equals(mediaType);
    }

    @Override
    public List<Stream> getStreams(SearchQuery query) {
        // Exceptions from any step are logged and the streams gathered so far are returned; if one
        // escapes before the dedup step, the returned list is not deduplicated.
        List<Stream> streams = new ArrayList<>();
        
        try {
            String title = query.getTitle();
            Integer year = query.getYear();
            String mediaType = query.getMediaType();
            
            // A null or empty title returns the empty list before any network call; year and
            // mediaType may be null, because they only add to the search score.
            if (title == null || title.isEmpty()) {
                Logger.e(TAG, "Title is required for KMMovies search");
                return streams;
            }
            
            Logger.d(TAG, "Searching KMMovies for: " + title + " (" + year + ") [" + mediaType + "]");
            
            // Step 1: Search for the movie page
            String moviePageUrl = searchKMMovies(title, year, mediaType);
            // A null result covers no cards, a best score under the threshold and a failed search
            // request alike.
            if (moviePageUrl == null) {
                Logger.e(TAG, "No matching result found on KMMovies for: " + title);
                return streams;
            }
            
            Logger.d(TAG, "Found movie page: " + moviePageUrl);
            
            // Step 2: Extract download entries from the page
            List<DownloadEntry> downloadEntries = extractDownloadEntries(moviePageUrl);
            Logger.d(TAG, "Found " + downloadEntries.size() + " download entries");
            
            // Step 3: For each download entry, extract streams via magiclinks
            for (DownloadEntry entry : downloadEntries) {
                // A separate try for each entry keeps one broken link page from stopping the
                // remaining quality entries.
                try {
                    List<String> streamUrls = extractStreamUrls(entry.magicLinkUrl);
                    Logger.d(TAG, "Extracted " + streamUrls.size() + " stream URLs for " + entry.quality);
                    
                    for (String streamUrl : streamUrls) {
                        // A separate try for each URL keeps one failing host from discarding the
                        // other links of the same entry.
                        try {
                            List<Stream> resolved = resolveStreamUrl(streamUrl, entry);
                            streams.addAll(resolved);
                        } catch (Exception e) {
                            Logger.e(TAG, "Error resolving stream URL: " + e.getMessage());
                        }
                    }
                    
                } catch (Exception e) {
                    Logger.e(TAG, "Error extracting streams from magiclink: " + e.getMessage());
                }
            }
            
            Logger.d(TAG, "Total streams before dedup: " + streams.size());
            
            // Deduplicate by URL
            java.util.Set<String> seenUrls = new java.util.LinkedHashSet<>();
            List<Stream> deduped = new ArrayList<>();
            for (Stream s : streams) {
                if (s.getUrl() != null && seenUrls.add(s.getUrl())) {
                    deduped.add(s);
                }
            }
            streams = deduped;
            
            Logger.d(TAG, "Total streams after dedup: " + streams.size());
            
        } catch (Exception e) {
            Logger.e(TAG, "Error getting streams: " + e.getMessage(), e);
        }
        
        return streams;
    }

    /**
     * Search KMMovies using the site's query param (works for both movies and TV shows).
     */
    private String searchKMMovies(String title, Integer year, String mediaType) {
        // Scores each card: +10 if the whole lowercased title is a substring of the card title,
        // otherwise up to 10 for the share of title words found; +5 if the year appears; +3 if the
        // meta row matches the media type. The highest score wins, and a tie keeps the earlier
        // card because the comparison is strict. For title "Dark Knight Returns" with year 2008
        // against card "the dark knight (2008)", 2 of 3 words match for 20/3 = 6, plus 5 for the
        // year, giving 11.
        try {
            // URLEncoder uses form encoding, so spaces become '+' in the query string.
            String encodedTitle = java.net.URLEncoder.encode(title, "UTF-8");
            String searchUrl = KMMOVIES_BASE + "/?s=" + encodedTitle;
            
            Logger.d(TAG, "Search URL: " + searchUrl);
            
            String response = networkClient.get(searchUrl);
            Document doc = Jsoup.parse(response);
            Elements results = doc.select("article.movie-card");
            
            Logger.d(TAG, "Search returned " + results.size() + " results");
            
            String bestUrl = null;
            // Starting at -1 means the first usable card is always recorded, even with score 0;
            // only the threshold check below decides whether it is returned.
            int bestScore = -1;
            
            for (Element result : results) {
                Element linkEl = result.selectFirst("a[href]");
                Element titleEl = result.selectFirst("h3.movie-title");
                // Cards missing either the link or the title heading are skipped and never
                // compete.
                if (linkEl == null || titleEl == null) continue;
                
                String url = linkEl.attr("href");
                // Locale.ROOT keeps case folding independent of the device's default locale.
                String resultTitle = titleEl.text().toLowerCase(java.util.Locale.ROOT);
                String lcTitle = title.toLowerCase(java.util.Locale.ROOT);
                
                int score = 0;
                
                // Full title match
                if (resultTitle.contains(lcTitle)) {
                    score += 10;
                } else {
                    // Partial word match
                    String[] words = lcTitle.split("\\s+");
                    // Words of two characters or fewer never count as matched but still count in
                    // the denominator, so short words lower the partial score.
                    int matched = 0;
                    for (String w : words) {
                        if (w.length() > 2 && resultTitle.contains(w)) matched++;
                    }
                    // Integer division truncates: 1 of 3 words gives 10/3 = 3; the length check
                    // keeps a title made only of whitespace, which splits into no words, from
                    // dividing by zero.
                    score += (words.length > 0) ? (matched * 10 / words.length) : 0;
                }
                
                // Year match
                if (year != null && resultTitle.contains(String.valueOf(year))) {
                    score += 5;
                }
                
                // Media type match
                Element metaEl = result.selectFirst(".meta-row");
                if (metaEl != null) {
                    String meta = metaEl.text().toLowerCase(java.util.Locale.ROOT);
                    // mediaType holds one value, so at most one of these two bonuses applies.
                    if ("movie".equals(mediaType) && meta.contains("movie")) score += 3;
                    if ("tv".equals(mediaType) && meta.contains("series")) score += 3;
                }
                
                Logger.d(TAG, "Result: " + resultTitle + " score=" + score);
                if (score > bestScore) {
                    bestScore = score;
                    bestUrl = url;
                }
            }
            
            // A card passes with a year match alone (5) or with half the title words (1 of 2 words
            // gives 5), but not with the type bonus alone.
            if (bestScore >= 5) {
                return bestUrl;
            }
            
            Logger.d(TAG, "Best score " + bestScore + " below threshold");
        } catch (Exception e) {
            // An encoding or network failure ends in null, which getStreams treats the same as no
            // match.
            Logger.e(TAG, "Search error: " + e.getMessage(), e);
        }
        
        return null;
    }

    /**
     * Extract download entries from a movie page.
     * Finds a.dl-btn links pointing to magiclinks
     */
    private List<DownloadEntry> extractDownloadEntries(String moviePageUrl) {
        // Returns entries in page order; a failed fetch or parse is logged and yields the list
        // built so far.
        List<DownloadEntry> entries = new ArrayList<>();
        
        try {
            String html = networkClient.get(moviePageUrl);
            Document doc = Jsoup.parse(html);
            
            // Primary selector: a.dl-btn linking to magiclinks
            Elements dlButtons = doc.select("a.dl-btn[href*=magiclinks]");
            
            for (Element btn : dlButtons) {
                String magicLinkUrl = btn.attr("href");
                // jsoup returns an empty string for a missing attribute, so this skips buttons
                // without a usable href.
                if (magicLinkUrl.isEmpty()) continue;
                
                Element qualityEl = btn.selectFirst("span.dl-res");
                Element sizeEl = btn.selectFirst("span.dl-size");
                
                // Quality falls back to "Unknown" and size to empty text, which formatSize later
                // renders as no suffix.
                String quality = qualityEl != null ? qualityEl.text().trim() : "Unknown";
                String size = sizeEl != null ? sizeEl.text().trim() : "";
                
                entries.add(new DownloadEntry(magicLinkUrl, quality, size));
                Logger.d(TAG, "Download entry: " + quality + " (" + size + ") -> " + magicLinkUrl);
            }
            
            // Fallback: any link with magiclinks in href
            if (entries.isEmpty()) {
                Elements fallback = doc.select("a[href*=magiclinks]");
                for (Element a : fallback) {
                    String magicLinkUrl = a.attr("href");
                    if (magicLinkUrl.isEmpty()) continue;
                    String quality = extractQuality(a.text());
                    entries.add(new DownloadEntry(magicLinkUrl, quality, ""));
                }
            }
            
            Logger.d(TAG, "Total download entries: " + entries.size());
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting download entries: " + e.getMessage(), e);
        }
        
        return entries;
    }

    /**
     * Extract stream URLs from a magiclinks download page.
     * Selector: .download-buttons a.download-button
     */
    private List<String> extractStreamUrls(String magicLinkUrl) {
        // Collects the host links on one link page; any failure is logged and the links found so
        // far are returned.
        List<String> urls = new ArrayList<>();
        
        try {
            Logger.d(TAG, "Fetching magiclinks page: " + magicLinkUrl);
            String html = networkClient.get(magicLinkUrl);
            Document doc = Jsoup.parse(html);
            
            // Primary: .download-buttons a.download-button
            Elements downloadButtons = doc.select(".download-buttons a.download-button");
            Logger.d(TAG, "Found " + downloadButtons.size() + " download buttons");
            
            for (Element btn : downloadButtons) {
                String href = btn.attr("href");
                String text = btn.text().trim();
                
                // Skips empty hrefs, links to t.me, buttons labelled TELEGRAM in any case, and
                // gdtot and gofile.io hosts; kept hrefs are added as written, without resolving
                // them against the page URL.
                if (href != null && !href.isEmpty() && 
                    !href.contains("t.me") && 
                    !text.equalsIgnoreCase("TELEGRAM") &&
                    !href.contains("gdtot") &&
                    !href.contains("gofile.io")) {
                    urls.add(href);
                    Logger.d(TAG, "Found stream: " + text + " -> " + href);
                }
            }
            
        } catch (Exception e) {
            Logger.e(TAG, "Error extracting stream URLs: " + e.getMessage(), e);
        }
        
        return urls;
    }

    /**
     * Resolve a stream URL to its final playable form.
     * Some providers require intermediate HTTP calls to get the actual download link.
     */
    private List<Stream> resolveStreamUrl(String url, DownloadEntry entry) {
        // Returns zero, one or several streams for one host link; exceptions are logged and give
        // an empty list.
        List<Stream> streams = new ArrayList<>();
        
        try {
            // Branches are tested in order on the lowercased URL and the first substring found
            // wins, so a URL containing both "skydrop" and "hubcloud" goes to resolveSkydrop.
            String lowerUrl = url.toLowerCase(java.util.Locale.ROOT);
            
            // Check if this is an intermediate provider needing a follow-through
            if (lowerUrl.contains("skytech.works")) {
                // skytech.works links are skipped
                return streams;
            } else if (lowerUrl.contains("skydrop")) {
                Stream resolved = resolveSkydrop(url, entry);
                if (resolved != null) streams.add(resolved);
            } else if (lowerUrl.contains("flexplayer")) {
                Stream resolved = resolveFlexplayer(url, entry);
                if (resolved != null) streams.add(resolved);
            } else if (lowerUrl.contains("zipzap")) {
                streams.addAll(resolveZipZap(url, entry));
            } else if (lowerUrl.contains("hubcloud")) {
                streams.addAll(resolveHubCloud(url, entry));
            } else {
                // Already a direct URL - use as-is
                Stream stream = new Stream();
                stream.setUrl(url);
                stream.setQuality(entry.quality);
                stream.setProvider(getName());
                stream.setName(entry.quality + " - " + getStreamName(url) + formatSize(entry.size));
                streams.add(stream);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error resolving stream URL: " + e.getMessage());
        }
        
        return streams;
    }

    /**
     * Resolve Skydrop links by calling the API endpoint.
     * API: taken from the page script, or {base}/api.php?id={encoded_id}
     */
    private Stream resolveSkydrop(String url, DownloadEntry entry) {
        // Fetches the host page, finds the JSON API URL, calls it and returns one stream, or null
        // on any failure.
        try {
            Logger.d(TAG, "Skydrop fetching page: " + url);
            String pageHtml = networkClient.get(url);
            
            // Extract actual API URL from page JavaScript: xhr.open("GET", "/api.php?id=...")
            Matcher apiMatcher = Pattern.compile(
                "xhr\\.open\\(['\"]GET['\"],\\s*['\"]([^'\"]+api\\.php\\?[^'\"]+)['\"]"
            ).matcher(pageHtml);
            
            String apiUrl;
            // The pattern captures the quoted URL argument of an xhr.open("GET", ...) call that
            // contains api.php?, and a relative capture is resolved against the page URL.
            if (apiMatcher.find()) {
                apiUrl = resolveRelativeUrl(url, apiMatcher.group(1));
                Logger.d(TAG, "Skydrop API from page JS: " + apiUrl);
            } else {
                // Fallback: extract file ID and construct API URL
                String fileId = extractParam(url, "id");
                if (fileId == null) fileId = extractParam(url, "file");
                // Direct path style: https://host/<file-id>
                if (fileId == null) {
                    Matcher m = Pattern.compile("/([A-Za-z0-9_-]{20,})$").matcher(url);
                    if (m.find()) fileId = m.group(1);
                }
                if (fileId == null) {
                    Logger.e(TAG, "Skydrop: no file ID found in: " + url);
                    return null;
                }
                String base = extractBaseUrl(url);
                if (base == null) return null;
                apiUrl = base + "/api.php?id=" + java.net.URLEncoder.encode(fileId, "UTF-8");
                Logger.d(TAG, "Skydrop API fallback: " + apiUrl);
            }
            
            String response = networkClient.get(apiUrl);
            org.json.JSONObject json = new org.json.JSONObject(response);
            
            // optBoolean gives false when "success" is missing, so the response needs both a true
            // success flag and a link field; anything else is logged with the server's message and
            // null is returned.
            if (json.optBoolean("success") && json.has("link")) {
                String streamUrl = json.getString("link");
                Stream stream = new Stream();
                stream.setUrl(streamUrl);
                stream.setQuality(entry.quality);
                stream.setProvider(getName());
                stream.setName(entry.quality + " - Skydrop" + formatSize(entry.size));
                Logger.d(TAG, "Skydrop resolved: " + entry.quality);
                return stream;
            } else {
                Logger.e(TAG, "Skydrop API failed: " + json.optString("message", "unknown"));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Skydrop resolve error: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Resolve Flexplayer landing links by calling get_download_link.php.
     * API: {url without query}/get_download_link.php?file={id}
     */
    private Stream resolveFlexplayer(String url, DownloadEntry entry) {
        // Derives the file ID from the URL, calls get_download_link.php beside the page path and
        // returns one stream, or null when no ID is found or the API reports failure.
        try {
            // Extract file ID from URL query param
            String fileId = extractParam(url, "file");
            if (fileId == null) {
                // Fallback: extract from path pattern like /?file=xxx
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("/\\?file=([^&]+)").matcher(url);
                if (m.find()) fileId = m.group(1);
            }
            if (fileId == null) {
                Logger.e(TAG, "Flexplayer: no file ID found in: " + url);
                return null;
            }
            
            // Build API URL: {url without query}/get_download_link.php?file={id}
            String cleanUrl = url;
            int q = cleanUrl.indexOf('?');
            if (q > 0) cleanUrl = cleanUrl.substring(0, q);
            if (!cleanUrl.endsWith("/")) cleanUrl += "/";
            String apiUrl = cleanUrl
                    + "get_download_link.php?file=" + java.net.URLEncoder.encode(fileId, "UTF-8");
            Logger.d(TAG, "Flexplayer API: " + apiUrl);
            
            String response = networkClient.get(apiUrl);
            org.json.JSONObject json = new org.json.JSONObject(response);
            
            // Like the other JSON API resolvers, this needs success true and a link field; the
            // stream takes the entry's quality and size.
            if (json.optBoolean("success") && json.has("link")) {
                String streamUrl = json.getString("link");
                Stream stream = new Stream();
                stream.setUrl(streamUrl);
                stream.setQuality(entry.quality);
                stream.setProvider(getName());
                stream.setName(entry.quality + " - Skydrop" + formatSize(entry.size));
                Logger.d(TAG, "Flexplayer resolved: " + entry.quality);
                return stream;
            } else {
                Logger.e(TAG, "Flexplayer API failed: " + json.optString("message", "unknown"));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Flexplayer resolve error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Resolve ZipZap links by extracting data-url button attributes and known dl= variants.
     */
    private List<Stream> resolveZipZap(String url, DownloadEntry entry) {
        // Tries three sources in turn and moves to the next only when the previous one produced no
        // stream: data-url attributes, then button-styled dl= links, then any dl= link.
        List<Stream> streams = new ArrayList<>();
        try {
            String lowerUrl = url.toLowerCase(java.util.Locale.ROOT);
            // Checked on the lowercased URL, so these two page paths return nothing in any letter
            // case without a fetch.
            if (lowerUrl.contains("/nf/index.php") || lowerUrl.contains("/online.php")) {
                return streams;
            }

            Logger.d(TAG, "ZipZap fetching page: " + url);
            Document doc = Jsoup.parse(networkClient.get(url));

            // ZipZap pages expose real URLs in button data attributes.
            Elements dataButtons = doc.select("button[data-url], a[data-url]");
            // Values from data-url are used as written, without relative resolution; the label is
            // "ZipZap Direct" when the button text contains "direct" and "ZipZap Fast" otherwise.
            for (Element btn : dataButtons) {
                String value = btn.attr("data-url");
                if (value == null || value.isEmpty()) continue;
                String label = btn.text().trim().toLowerCase(Locale.ROOT).contains("direct")
                        ? "ZipZap Direct" : "ZipZap Fast";
                Stream stream = new Stream();
                stream.setUrl(value);
                stream.setQuality(entry.quality);
                stream.setProvider(getName());
                stream.setName(entry.quality + " - " + label + formatSize(entry.size));
                streams.add(stream);
                Logger.d(TAG, "ZipZap data-url resolved: " + label + " " + entry.quality);
            }
            
            // Fallback: parse button href links with dl=r2
            if (streams.isEmpty()) {
                // Hrefs are resolved against the page URL before the check, and only those
                // containing dl=r2 are kept, so other dl= values produce no stream.
                Elements links = doc.select("a.btn[href*='dl='], a.btn-primary[href*='dl='], a.btn-secondary[href*='dl=']");
                for (Element link : links) {
                    String href = link.attr("href");
                    if (href == null || href.isEmpty()) continue;
                    href = resolveRelativeUrl(url, href);
                    String btnText = link.text().trim().toLowerCase(java.util.Locale.ROOT);
                    
                    if (href.contains("dl=r2")) {
                        Stream stream = new Stream();
                        stream.setUrl(href);
                        stream.setQuality(entry.quality);
                        stream.setProvider(getName());
                        stream.setName(entry.quality + " - ZipZap Fast" + formatSize(entry.size));
                        streams.add(stream);
                        Logger.d(TAG, "ZipZap btn resolved: " + href);
                    }
                }
            }
            
            // Last resort: any dl=r2 link
            if (streams.isEmpty()) {
                // Same dl=r2 filter on any anchor with dl= in its href, named plain "ZipZap" to
                // tell these apart from button matches.
                Elements allLinks = doc.select("a[href*='dl=']");
                for (Element link : allLinks) {
                    String href = link.attr("href");
                    if (href == null || href.isEmpty()) continue;
                    href = resolveRelativeUrl(url, href);
                    if (!href.contains("dl=r2")) continue;
                    Stream stream = new Stream();
                    stream.setUrl(href);
                    stream.setQuality(entry.quality);
                    stream.setProvider(getName());
                    stream.setName(entry.quality + " - ZipZap" + formatSize(entry.size));
                    streams.add(stream);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "ZipZap resolve error: " + e.getMessage());
        }
        return streams;
    }

    /**
     * Resolve HubCloud links to pixeldrain download URLs.
     * HubCloud pages are multi-step: landing page → hubcloud.php page with download buttons.
     * Pixeldrain /u/{id} links are rewritten to pixeldrain.dev/api/file/{id}?download
     */
    private List<Stream> resolveHubCloud(String url, DownloadEntry entry) {
        // The domain rewrite runs before the try, so it also applies when the landing page is
        // skipped.
        List<Stream> streams = new ArrayList<>();
        String fixedUrl = fixHubCloudDomain(url);
        
        try {
            // Step 1: Fetch HubCloud page (if not already at /hubcloud.php)
            String downloadPageUrl;
            // A URL already at hubcloud.php skips the landing fetch; otherwise the #download
            // element is preferred over any link to hubcloud.php.
            if (fixedUrl.contains("hubcloud.php")) {
                downloadPageUrl = fixedUrl;
            } else {
                Document doc = Jsoup.parse(networkClient.get(fixedUrl));
                Element downloadEl = doc.selectFirst("#download");
                if (downloadEl == null) downloadEl = doc.selectFirst("a[href*='hubcloud.php']");
                if (downloadEl == null) {
                    Logger.e(TAG, "HubCloud download element not found");
                    return streams;
                }
                String href = downloadEl.attr("href");
                if (!href.startsWith("http")) {
                    URL base = new URL(fixedUrl);
                    href = base.getProtocol() + "://" + base.getHost() + "/" + href.replaceFirst("^/", "");
                }
                downloadPageUrl = href;
            }
            
            // Step 2: Fetch the download page
            Document downloadPage = Jsoup.parse(networkClient.get(downloadPageUrl));
            
            // Extract quality from card header
            Element headerEl = downloadPage.selectFirst("div.card-header");
            // A header such as "Title 1080p x264" gives 1080 and the label "1080p"; when no number
            // is found the entry's own quality is kept.
            int qualityNum = extractQualityNumber(headerEl != null ? headerEl.text() : "");
            String qualityLabel = qualityNum > 0 ? qualityNum + "p" : entry.quality;
            
            // Step 3: Find download buttons
            Elements downloadBtns = downloadPage.select("div.card-body h2 a.btn");
            if (downloadBtns.isEmpty()) {
                Logger.e(TAG, "No HubCloud download buttons found");
                return streams;
            }
            
            // Only pixeldrain buttons are used
            for (Element btn : downloadBtns) {
                String btnUrl = btn.attr("href");
                String btnText = btn.text();
                if (btnUrl == null || btnUrl.isEmpty()) continue;
                
                // Only buttons whose text contains "Pixeldrain" (case-sensitive) or whose URL
                // contains "pixeldra" produce streams; every other button is ignored.
                if (btnText.contains("Pixeldrain") || btnUrl.contains("pixeldra")) {
                    // Convert pixeldrain web URL to API download URL
                    // From: https://pixeldrain.{net|dev}/u/{id}
                    // To: https://pixeldrain.dev/api/file/{id}?download
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                        "pixeldrain\\.(net|dev)/u/([a-zA-Z0-9]+)"
                    ).matcher(btnUrl);
                    // URLs of the form pixeldrain.net/u/ID or pixeldrain.dev/u/ID become the API
                    // download form for ID; a URL not matching the pattern is kept unchanged.
                    if (m.find()) {
                        btnUrl = "https://pixeldrain.dev/api/file/" + m.group(2) + "?download";
                    }
                    
                    Stream stream = new Stream();
                    stream.setUrl(btnUrl);
                    stream.setQuality(qualityLabel);
                    stream.setProvider(getName());
                    stream.setName(qualityLabel + " - HubCloud Pixeldrain" + formatSize(entry.size));
                    streams.add(stream);
                    Logger.d(TAG, "HubCloud Pixeldrain resolved: " + qualityLabel);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "HubCloud resolve error: " + e.getMessage());
        }
        return streams;
    }

    /**
     * Holds one quality option from the movie page: the link page URL, a quality label that
     * defaults to "Unknown", and a size that may be empty.
     */
    private static class DownloadEntry {
        final String magicLinkUrl;
        final String quality;
        final String size;

        DownloadEntry(String magicLinkUrl, String quality, String size) {
            this.magicLinkUrl = magicLinkUrl;
            this.quality = quality;
            this.size = size;
        }
    }

    private String resolveRelativeUrl(String baseUrl, String href) {
        // Absolute http or https hrefs come back untouched; a malformed base URL is logged and the
        // href is also returned unchanged.
        if (href.startsWith("http://") || href.startsWith("https://")) return href;
        try {
            URL base = new URL(baseUrl);
            if (href.startsWith("?")) {
                // Query-only URLs inherit the origin and the path of the base URL
                String origin = base.getProtocol() + "://" + base.getHost();
                if (base.getPort() > 0 && base.getPort() != 80 && base.getPort() != 443) {
                    origin += ":" + base.getPort();
                }
                return origin + base.getPath() + href;
            }
            // Any other relative form, such as "../a" or "/a", uses java.net.URL resolution
            // against the base.
            return new URL(base, href).toString();
        } catch (Exception e) {
            Logger.e(TAG, "Error resolving relative URL: " + e.getMessage());
            return href;
        }
    }

    private String fixHubCloudDomain(String url) {
        // Every occurrence of the old domain is replaced; URLs without it pass through unchanged.
        if (url.contains("hubcloud.ink")) {
            return url.replace("hubcloud.ink", HUBCLOUD_DOMAINS[0]);
        }
        return url;
    }

    private String extractParam(String url, String paramName) {
        // Pattern.quote makes the name literal; the value runs to the next '&' or the end, is not
        // URL-decoded, and only the first occurrence counts, so "?file=ab&x=1" gives "ab".
        Matcher m = Pattern.compile("[?&]" + Pattern.quote(paramName) + "=([^&]+)").matcher(url);
        if (m.find()) return m.group(1);
        return null;
    }

    private String extractBaseUrl(String url) {
        Matcher m = Pattern.compile("(https?://[^/]+)").matcher(url);
        if (m.find()) return m.group(1);
        return null;
    }

    private String formatSize(String size) {
        // Callers append the result directly to a name, so a size "1.4GB" adds " [1.4GB]" and an
        // empty or null size adds nothing.
        if (size == null || size.isEmpty()) return "";
        return " [" + size + "]";
    }

    /**
     * Extract quality label from text
     */
    private String extractQuality(String text) {
        // The first match wins and matching ignores case, so "1080P" is returned as "1080P", while
        // "4k" and "2K" are mapped to "2160p" and "1440p"; text with no match gives "Unknown".
        Matcher m = Pattern.compile("(\\d+p|4K|2K)", Pattern.CASE_INSENSITIVE).matcher(text);
        if (m.find()) {
            String q = m.group(1);
            // Normalize 4K/2K to standard labels
            if (q.equalsIgnoreCase("4K")) return "2160p";
            if (q.equalsIgnoreCase("2K")) return "1440p";
            return q;
        }
        return "Unknown";
    }

    /**
     * Extract numeric quality (360, 480, 720, 1080, 2160, etc.) from text.
     * Handles 4K/2160 as 2160.
     */
    private int extractQualityNumber(String text) {
        if (text == null) return 0;
        // The substring checks run before the regex, so "4K" (case-sensitive) or a bare "2160"
        // gives 2160 even without a trailing p.
        if (text.contains("2160") || text.contains("4K")) return 2160;
        // Needs three or four digits followed by a lowercase p, so "720p" gives 720 while "1080P"
        // or "480" gives 0.
        Matcher m = Pattern.compile("(\\d{3,4})p").matcher(text);
        if (m.find()) return Integer.parseInt(m.group(1));
        return 0;
    }

    /**
     * Get stream name from URL
     */
    private String getStreamName(String url) {
        if (url.contains("flexplayer") || url.toLowerCase(java.util.Locale.ROOT).contains("skydrop")) return "Skydrop";
        if (url.contains("zipzap")) return "ZipZap";
        if (url.contains("hubcloud")) return "HubCloud";
        // Try to extract domain name
        try {
            Matcher m = Pattern.compile("https?://([^/]+)").matcher(url);
            if (m.find()) {
                String host = m.group(1);
                // Remove www. prefix
                return host.replaceFirst("^www\\.", "");
            }
        } catch (Exception ignored) {}
        return "Direct Link";
    }
}
