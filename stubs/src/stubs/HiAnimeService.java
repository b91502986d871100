package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the HiAnime API (streams.example/api/v2/hianime/), over data/hianime.json:
 * episode/servers and episode/sources give an episode's sub and dub servers, and a server's
 * sources, headers and subtitles; the catalogue paths home, search (q, genres, type, status,
 * language, sort, page), anime/ID with recommendations and anime/ID/episodes (unknown ids refused)
 * serve its made-up animes, and /images/ID.png their poster, data/hianime-poster.png.
 */
final class HiAnimeService implements StubServer.Service {

    private static final int PAGE_SIZE = 4;

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("hianime.json")).getAsJsonObject();
        if (request.path.startsWith("/images/") && request.path.endsWith(".png")
                && find(data, request.path.substring(8, request.path.length() - 4)) != null) {
            request.send(200, "image/png", Files.readAllBytes(StubServer.dataDir().resolve("hianime-poster.png")));
            return;
        }
        if (request.path.startsWith("/api/v2/hianime/") && !request.path.startsWith("/api/v2/hianime/episode/")) {
            catalogue(request, data);
            return;
        }
        String episodeId = request.param("animeEpisodeId");
        JsonObject episode = episodeId == null ? null : data.getAsJsonObject("episodes").getAsJsonObject(episodeId);
        if (episode == null) {
            request.json(404, "{\"status\":404,\"message\":\"Episode not found\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        JsonObject result = new JsonObject();
        if (request.path.equals("/api/v2/hianime/episode/servers")) {
            // The real servers answer also carries server ids, raw servers and the episode number.
            // This stub gives only the sub and dub server names and the episode id.
            for (String category : new String[] {"sub", "dub"}) {
                JsonArray servers = new JsonArray();
                for (JsonElement name : episode.getAsJsonArray(category)) {
                    JsonObject server = new JsonObject();
                    server.addProperty("serverName", name.getAsString());
                    servers.add(server);
                }
                result.add(category, servers);
            }
            result.addProperty("episodeId", episodeId);
        } else if (request.path.equals("/api/v2/hianime/episode/sources")
                && episode.has(String.valueOf(request.param("category")))
                && episode.getAsJsonArray(request.param("category")).contains(new JsonPrimitive(
                        String.valueOf(request.param("server"))))) {
            String base = "https://streams.example/media/" + episodeId.replaceAll("[^A-Za-z0-9-]+", "-") + "/"
                    + request.param("server") + "/" + request.param("category") + "/";
            JsonObject headers = new JsonObject();
            headers.addProperty("Referer", data.get("referer").getAsString());
            result.add("headers", headers);
            JsonObject source = new JsonObject();
            source.addProperty("url", base + "master.m3u8");
            source.addProperty("isM3U8", true);
            source.addProperty("quality", "auto");
            JsonArray sources = new JsonArray();
            sources.add(source);
            result.add("sources", sources);
            JsonArray subtitles = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("subtitles")) {
                JsonObject subtitle = new JsonObject();
                subtitle.addProperty("lang", element.getAsJsonObject().get("lang").getAsString());
                subtitle.addProperty("url", base + element.getAsJsonObject().get("code").getAsString() + ".vtt");
                subtitles.add(subtitle);
            }
            result.add("subtitles", subtitles);
        } else {
            request.json(404, "{\"status\":404,\"message\":\"Server not found\"}");
            return;
        }
        answer.addProperty("status", 200);
        answer.add("data", result);
        request.json(200, answer.toString());
    }

    /** The anime API's catalogue paths over the animes of data/hianime.json. */
    private static void catalogue(StubServer.Request request, JsonObject data) throws IOException {
        List<JsonObject> animes = new ArrayList<>();
        data.getAsJsonArray("animes").forEach(e -> animes.add(e.getAsJsonObject()));
        String path = request.path.substring("/api/v2/hianime/".length());
        JsonObject result = new JsonObject();
        // The real home answer also holds further lists, such as spotlight, trending and top-10
        // animes. This stub gives only the genres and the six most popular animes.
        if (path.equals("home")) {
            result.add("genres", data.get("genres"));
            animes.sort(Comparator.comparingInt((JsonObject a) -> -a.get("popularity").getAsInt()));
            result.add("mostPopularAnimes", summaries(animes.subList(0, 6)));
        } else if (path.equals("search")) {
            String error = search(request, animes);
            if (error != null) {
                request.json(400, "{\"success\":false,\"status\":400,\"message\":\"" + error + "\"}");
                return;
            }
            int page = Integer.parseInt(request.param("page"));
            int from = Math.min((page - 1) * PAGE_SIZE, animes.size());
            result.add("animes", summaries(animes.subList(from, Math.min(from + PAGE_SIZE, animes.size()))));
            result.addProperty("currentPage", page);
            result.addProperty("totalPages", (animes.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            result.addProperty("hasNextPage", from + PAGE_SIZE < animes.size());
        } else {
            String[] parts = path.split("/");
            JsonObject anime = parts.length > 1 && parts[0].equals("anime") ? find(data, parts[1]) : null;
            if (anime == null || parts.length > 3 || (parts.length == 3 && !parts[2].equals("episodes"))) {
                request.json(404, "{\"success\":false,\"status\":404,\"message\":\"Anime not found\"}");
                return;
            }
            if (parts.length == 3) {
                JsonArray episodes = new JsonArray();
                for (int n = 1; n <= Math.max(anime.get("sub").getAsInt(), anime.get("dub").getAsInt()); n++) {
                    JsonObject episode = new JsonObject();
                    episode.addProperty("number", n);
                    episode.addProperty("title", "Episode " + n);
                    episode.addProperty("episodeId", anime.get("id").getAsString() + "?ep=" + (5000 + n));
                    episode.addProperty("isFiller", anime.getAsJsonArray("fillers").contains(new JsonPrimitive(n)));
                    episodes.add(episode);
                }
                result.addProperty("totalEpisodes", episodes.size());
                result.add("episodes", episodes);
            } else {
                result.add("anime", details(anime));
                List<JsonObject> related = new ArrayList<>();
                for (JsonObject a : animes) {
                    for (JsonElement genre : a.getAsJsonArray("genres")) {
                        if (a != anime && !related.contains(a) && anime.getAsJsonArray("genres").contains(genre)) {
                            related.add(a);
                        }
                    }
                }
                result.add("recommendedAnimes", summaries(related.subList(0, Math.min(4, related.size()))));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("status", 200);
        answer.add("data", result);
        request.json(200, answer.toString());
    }

    /**
     * Keeps the animes whose name or description holds q and that pass each filter, sorted as
     * asked; answers what is wrong with an unknown filter value, or null.
     */
    private static String search(StubServer.Request request, List<JsonObject> animes) {
        String q = String.valueOf(request.param("q")).toLowerCase(Locale.ROOT);
        String genres = request.param("genres");
        String type = request.param("type");
        String status = request.param("status");
        String language = request.param("language");
        String sort = request.param("sort");
        if (status != null && !Arrays.asList("currently-airing", "finished-airing", "not-yet-aired").contains(status)) {
            return "invalid status";
        }
        if (language != null && !Arrays.asList("sub", "dub", "sub-&-dub").contains(language)) {
            return "invalid language";
        }
        Map<String, Comparator<JsonObject>> sorts = new HashMap<>();
        sorts.put("name", Comparator.comparing((JsonObject a) -> a.get("name").getAsString()));
        sorts.put("score", Comparator.comparing((JsonObject a) -> a.has("malscore") ? a.get("malscore").getAsString() : "").reversed());
        sorts.put("most-watched", Comparator.comparingInt((JsonObject a) -> -a.get("popularity").getAsInt()));
        sorts.put("released-date", Comparator.comparing((JsonObject a) -> a.get("aired").getAsString().replaceAll(".*?(\\d{4}).*", "$1")).reversed());
        sorts.put("recently-added", Comparator.comparingInt((JsonObject a) -> -animes.indexOf(a)));
        sorts.put("recently-updated", sorts.get("recently-added"));
        if (sort != null && !sorts.containsKey(sort)) {
            return "invalid sort";
        }
        animes.removeIf(a -> {
            int sub = a.get("sub").getAsInt();
            int dub = a.get("dub").getAsInt();
            boolean languageMatches = language == null || (language.equals("sub") ? sub > 0
                    : language.equals("dub") ? dub > 0 : sub > 0 && dub > 0);
            boolean genresMatch = true;
            for (String genre : genres == null ? new String[0] : genres.split(",")) {
                genresMatch &= a.getAsJsonArray("genres").toString().toLowerCase(Locale.ROOT).replace(' ', '-')
                        .contains("\"" + genre + "\"");
            }
            return !(a.get("name").getAsString() + " " + a.get("description").getAsString()).toLowerCase(Locale.ROOT).contains(q)
                    || !genresMatch || !languageMatches
                    || (type != null && !a.get("type").getAsString().toLowerCase(Locale.ROOT).equals(type))
                    || (status != null && !a.get("status").getAsString().toLowerCase(Locale.ROOT).replace(' ', '-').equals(status));
        });
        if (sort != null) {
            animes.sort(sorts.get(sort));
        }
        return null;
    }

    private static JsonObject find(JsonObject data, String id) {
        for (JsonElement e : data.getAsJsonArray("animes")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject episodes(JsonObject anime) {
        JsonObject episodes = new JsonObject();
        episodes.add("sub", anime.get("sub"));
        episodes.add("dub", anime.get("dub"));
        return episodes;
    }

    private static String poster(JsonObject anime) {
        return "https://streams.example/images/" + anime.get("id").getAsString() + ".png";
    }

    private static JsonArray summaries(List<JsonObject> animes) {
        JsonArray list = new JsonArray();
        for (JsonObject a : animes) {
            JsonObject summary = new JsonObject();
            for (String key : new String[] {"id", "name", "type", "rating"}) {
                summary.add(key, a.get(key));
            }
            summary.addProperty("poster", poster(a));
            summary.add("episodes", episodes(a));
            list.add(summary);
        }
        return list;
    }

    private static JsonObject details(JsonObject a) {
        JsonObject stats = new JsonObject();
        for (String key : new String[] {"rating", "quality", "type", "duration"}) {
            stats.add(key, a.get(key));
        }
        stats.add("episodes", episodes(a));
        JsonArray cast = new JsonArray();
        for (JsonElement name : a.getAsJsonArray("characters")) {
            JsonObject character = new JsonObject();
            character.add("name", name);
            JsonObject pair = new JsonObject();
            pair.add("character", character);
            cast.add(pair);
        }
        JsonObject info = new JsonObject();
        for (String key : new String[] {"id", "name", "description"}) {
            info.add(key, a.get(key));
        }
        info.addProperty("poster", poster(a));
        info.add("stats", stats);
        info.add("charactersVoiceActors", cast);
        JsonObject moreInfo = new JsonObject();
        for (String key : new String[] {"japanese", "status", "aired", "studios", "producers", "genres", "malscore"}) {
            moreInfo.add(key, a.get(key));
        }
        JsonObject anime = new JsonObject();
        anime.add("info", info);
        anime.add("moreInfo", moreInfo);
        return anime;
    }
}
