/*
 * Tests of SysalinApi.getStreams, run under Robolectric against StubServer. Each test builds a
 * SearchQuery and runs search, whose callback stores every report in the fields. The test then
 * checks which providers started and in what order, the stream count or error per provider, and
 * fields of chosen streams found by label. Movie and TV queries are expected to start the twelve
 * providers of MOVIE_TV in that order. Anime and adult queries start just one provider each. The
 * api is shut down after every test.
 */
package com.sysalin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.providers.StreamProvider;
import com.sysalin.api.providers.TorrentioProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysalinApiTest {
    /**
     * The order matters, since the started list is compared with equals; the twelve entries match
     * "Searching 12 providers...".
     */
    private static final List<String> MOVIE_TV = Arrays.asList("Sysalin", "MultiEmbed", "PrimeSrc", "UHDMovies",
            "4KHDHub", "KMMovies", "FMovies", "VidRock", "TwoEmbed", "Vixsrc", "MoviesMod", "VidZee");

    private final SysalinApi api = new SysalinApi();
    /** Stream count per provider from onProviderComplete, and the messages of onProviderError. */
    private final Map<String, Integer> done = new ConcurrentHashMap<>();
    private final Map<String, String> errors = new ConcurrentHashMap<>();
    /**
     * Kept in the order the callbacks came, which the equals checks on started and progress rely
     * on.
     */
    private final List<String> started = new ArrayList<>();
    private final List<String> progress = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        stubs.StubServer.start();
    }

    @After
    public void shutdown() {
        api.shutdown();
    }

    @Test
    public void filmFindsStreamsOfEveryMovieProvider() {
        // "1001" is the TMDB id. The IMDb id tt9001001 shows up in several expected URLs, such as
        // MultiEmbed's master.m3u8.
        SearchQuery query = new SearchQuery("1001", "movie");
        query.setTitle("Snowbound Express");
        query.setYear(1995);
        query.setImdbId("tt9001001");
        List<Stream> streams = search(query);

        assertEquals(MOVIE_TV, started);
        // Exactly two progress messages are expected, and the second one carries the final total.
        assertEquals(Arrays.asList("Searching 12 providers...", "Found " + streams.size() + " total streams"), progress);
        for (String name : MOVIE_TV) {
            assertTrue(name + " " + done.get(name), done.get(name) > 0);
        }
        // Stream labels need not equal provider names: "PrimeWire", "Cinema HQ - Main 1080p" and
        // "FMovies - Nova" are labels matched exactly by find.
        Stream multi = find(streams, "MultiEmbed");
        assertEquals("https://streamingnow.mov/hls/21/tt9001001/master.m3u8", multi.getUrl());
        assertEquals("https://multiembed.mov/", multi.getHeaders().get("Referer"));
        // Index 1 is the second subtitle, expected to be the Spanish track.
        assertEquals("Spanish", multi.getSubtitles().get(1).getLanguage());
        assertEquals("https://streamingnow.mov/subs/tt9001001/es.vtt", multi.getSubtitles().get(1).getUrl());
        Stream prime = find(streams, "PrimeWire");
        assertEquals("1920x1080", prime.getQuality());
        assertEquals("https://primevid.click/hls/1001/1080/index.m3u8", prime.getUrl());
        Stream leech = find(streams, "Cinema HQ - Main 1080p");
        assertEquals("https://streams.provider.example/media/tt9001001/1080p.mkv", leech.getUrl());
        assertEquals("url", leech.getStreamType());
        Stream vidrock = find(streams, "VidRock - Main 1080p");
        assertEquals("hls", vidrock.getStreamType());
        assertEquals("https://vidrock.provider.example/", vidrock.getHeaders().get("Referer"));
        // KMMovies is expected to report exactly four streams.
        assertEquals(4, (int) done.get("KMMovies"));
        assertEquals("https://flexplayer.example/dl/snowbound-express-1995-1080p.mkv", find(streams, "KMMovies").getUrl());
        Stream fmovies = find(streams, "FMovies - Nova");
        assertEquals("1080p", fmovies.getQuality());
        assertEquals("https://fmovies4u.com/subs/1001/en.vtt", fmovies.getSubtitles().get(0).getUrl());
    }

    @Test
    public void tvEpisodeFindsStreamsOfThatEpisode() {
        SearchQuery query = new SearchQuery("2002", "tv");
        query.setTitle("The Copper Valley");
        query.setYear(2002);
        query.setImdbId("tt8002002");
        // Season 2, episode 4 shows up as "2002-2-4" in several URLs, as /2/4/ in Vixsrc's path,
        // and as "S02E04" in the title.
        query.setSeason(2);
        query.setEpisode(4);
        List<Stream> streams = search(query);

        assertEquals(MOVIE_TV, started);
        for (String name : MOVIE_TV) {
            assertTrue(name + " " + done.get(name), done.get(name) > 0);
        }
        assertEquals("https://streamingnow.mov/hls/21/2002-2-4/master.m3u8", find(streams, "MultiEmbed").getUrl());
        assertEquals("https://primevid.click/hls/2002-2-4/1080/index.m3u8", find(streams, "PrimeWire").getUrl());
        assertEquals("The Copper Valley S02E04", find(streams, "Vixsrc - Main 1080p").getTitle());
        assertEquals("https://vixsrc.provider.example/media/tt8002002/2/4/1080p/index.m3u8",
                find(streams, "Vixsrc - Main 1080p").getUrl());
        assertTrue(find(streams, "FMovies - Orion").getUrl().contains("/2002-2-4/"));
    }

    @Test
    public void animeEpisodeGoesToHiAnime() {
        // For anime the id and the episode id are the same episode string, and only HiAnime is
        // expected to start.
        SearchQuery query = new SearchQuery("starfall-academy-101?ep=5001", "anime");
        query.setTitle("Starfall Academy");
        query.setEpisodeId("starfall-academy-101?ep=5001");
        List<Stream> streams = search(query);

        assertEquals(Arrays.asList("HiAnime"), started);
        assertEquals(1, streams.size());
        Stream stream = streams.get(0);
        assertEquals("HiAnime - hd-1", stream.getProvider());
        assertEquals("hls", stream.getStreamType());
        assertEquals("https://megacloud.example/", stream.getHeaders().get("Referer"));
        assertEquals("English", stream.getSubtitles().get(0).getLanguage());
        assertTrue(stream.getUrl().endsWith("/hd-1/sub/master.m3u8"));
    }

    @Test
    public void adultVideoGoesToEporner() {
        // Only Eporner is expected to start, and it gives three streams, the first at 1080p as
        // mp4.
        SearchQuery query = new SearchQuery("xq7Lm2Pz9Ka", "adult");
        query.setTitle("Sunset Beach Walk");
        List<Stream> streams = search(query);

        assertEquals(Arrays.asList("Eporner"), started);
        assertEquals(3, streams.size());
        assertEquals("1080p", streams.get(0).getQuality());
        assertEquals("https://stream-resolver.example/media/xq7Lm2Pz9Ka/1080.mp4", streams.get(0).getUrl());
        assertEquals("mp4", streams.get(0).getStreamType());
    }

    @Test
    public void disabledProvidersAreSkippedAndTorrentioNeedsATorrentChecker() {
        // Every name from getProviderNames except FMovies is disabled, so the first search starts
        // only FMovies.
        Set<String> disabled = new HashSet<>(api.getProviderNames());
        disabled.remove("FMovies");
        api.setDisabledProviders(disabled);
        SearchQuery query = new SearchQuery("1001", "movie");
        query.setImdbId("tt9001001");
        search(query);
        assertEquals(Arrays.asList("FMovies"), started);

        // The checker reports a Premiumize login only. The second search is then expected to start
        // Torrentio as well, after FMovies.
        api.setTorrentChecker(new TorrentioProvider.TorrentChecker() {
            public boolean isRealDebridLoggedIn() {
                return false;
            }

            public boolean isPremiumizeLoggedIn() {
                return true;
            }

            public boolean isTorBoxLoggedIn() {
                return false;
            }
        });
        started.clear();
        List<Stream> streams = search(query);
        assertEquals(Arrays.asList("FMovies", "Torrentio"), started);
        // The 720p release has a single seeder and is left out.
        assertEquals(2, (int) done.get("Torrentio"));
        Stream torrent = find(streams, "Torrentio");
        assertTrue(torrent.isTorrent());
        assertEquals("2160p", torrent.getQuality());
        assertEquals("14.2 GB", torrent.getSize());
        // The stream URL is a magnet link built from the stream's own info hash.
        assertEquals("magnet:?xt=urn:btih:" + torrent.getInfoHash(), torrent.getUrl());
    }

    @Test
    public void failuresLeaveTheOtherProvidersStreams() {
        // A provider that throws for every media type, so its message "site down" should reach
        // onProviderError.
        api.registerProvider(new StreamProvider() {
            public String getName() {
                return "Broken";
            }

            public List<Stream> getStreams(SearchQuery query) {
                throw new IllegalStateException("site down");
            }

            public boolean supportsMediaType(String mediaType) {
                return true;
            }
        });
        // Without an IMDb id the providers that need one find nothing; the TMDB id and title still work.
        SearchQuery query = new SearchQuery("1001", "movie");
        query.setTitle("Snowbound Express");
        List<Stream> streams = search(query);

        // Map.of equality means Broken is the only provider that reports an error.
        assertEquals(Map.of("Broken", "site down"), errors);
        assertEquals(0, (int) done.get("MultiEmbed"));
        assertEquals(0, (int) done.get("Sysalin"));
        assertEquals(0, (int) done.get("VidRock"));
        assertTrue(done.get("PrimeSrc") > 0 && done.get("FMovies") > 0 && done.get("KMMovies") > 0);
        // The total must equal these three counts alone, so every other provider, Broken included,
        // adds no streams.
        assertEquals(done.get("PrimeSrc") + done.get("FMovies") + done.get("KMMovies"), streams.size());
    }

    /**
     * getStreams returns the full list to the test. The callback records starts and progress in
     * arrival order, completions as counts and failures as messages.
     */
    private List<Stream> search(SearchQuery query) {
        return api.getStreams(query, new ProgressCallback() {
            public void onProgress(String status) {
                progress.add(status);
            }

            public void onProviderStart(String providerName) {
                started.add(providerName);
            }

            public void onProviderComplete(String providerName, int streamCount) {
                done.put(providerName, streamCount);
            }

            public void onProviderError(String providerName, String error) {
                errors.put(providerName, error);
            }
        });
    }

    /**
     * Returns the first stream whose provider label matches exactly, and fails the test if none
     * does.
     */
    private static Stream find(List<Stream> streams, String provider) {
        for (Stream stream : streams) {
            if (stream.getProvider().equals(provider)) {
                return stream;
            }
        }
        throw new AssertionError("no stream of " + provider);
    }
}
