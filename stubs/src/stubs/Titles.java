package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For the stream stand-ins: whether a data file holds a video key, that is a film id of its
 * "movies" array, or "id-season-episode" of a show whose "shows" entry gives each season's
 * episode count; the title that a Stremio-style stream path names; and a subtitle file for a
 * video key and language.
 */
final class Titles {
    private static final Pattern STREAM_PATH =
            Pattern.compile(".*/stream/(movie|series)/([^/:]+)(?::(\\d+):(\\d+))?\\.json");
    private static final Pattern SUBTITLE_PATH = Pattern.compile("/subs/([^/]+)/([^/]+)\\.vtt");

    private Titles() {
    }

    static boolean known(JsonObject data, String key) {
        if (key == null) {
            return false;
        }
        String[] parts = key.split("-");
        if (parts.length == 1) {
            return data.getAsJsonArray("movies").contains(new JsonPrimitive(key));
        }
        JsonElement seasons = parts.length == 3 ? data.getAsJsonObject("shows").get(parts[0]) : null;
        try {
            return seasons != null && episodeExists(seasons.getAsJsonArray(),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static boolean episodeExists(JsonArray seasons, int season, int episode) {
        return season >= 1 && season <= seasons.size() && episode >= 1 && episode <= seasons.get(season - 1).getAsInt();
    }

    /**
     * Matches .../stream/movie/{imdb}.json or .../stream/series/{imdb}:{s}:{e}.json; gives the
     * matcher when titles holds that film or that episode of a show (one with "seasons"), else null.
     */
    static Matcher streamPath(JsonObject titles, String rawPath) {
        Matcher m = STREAM_PATH.matcher(URLDecoder.decode(rawPath, StandardCharsets.UTF_8));
        if (!m.matches() || !titles.has(m.group(2))) {
            return null;
        }
        JsonObject title = titles.getAsJsonObject(m.group(2));
        boolean series = m.group(1).equals("series");
        return series == title.has("seasons") && series == (m.group(3) != null)
                && (!series || episodeExists(title.getAsJsonArray("seasons"),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)))) ? m : null;
    }

    /**
     * Answers /subs/{key}/{lang}.vtt with a WebVTT file whose cues name the language and the video
     * key, when the data holds the key and the language is one of those offered; else 404.
     */
    static void subtitle(StubServer.Request request, JsonObject data, Collection<String> languages) throws IOException {
        Matcher m = SUBTITLE_PATH.matcher(request.path);
        if (!m.matches() || !known(data, m.group(1)) || !languages.contains(m.group(2))) {
            request.send(404, "text/plain", "Not found");
            return;
        }
        String key = m.group(1), lang = m.group(2);
        request.send(200, "text/vtt", "WEBVTT\n\n00:01.000 --> 00:04.000\n[" + lang + "] " + key + "\n\n"
                + "00:00:05.500 --> 00:00:09.000\n" + key + " (" + lang + "), line 2\n");
    }
}
