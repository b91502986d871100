package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Stand-in for TMDB v3 (api.themoviedb.org/3) over the made-up catalogue of data/tmdb.json:
 * popular, discover (with_genres, primary_release_year / first_air_date_year, sort_by,
 * include_adult), search, genre lists, list/{id}, movie and show details with credits, release
 * dates, content ratings, external ids, similar titles (sharing the first genre) and seasons.
 * Pages hold 20 results. Unknown ids get TMDB's 404 body, a missing api_key its 401. Also the
 * image host (image.tmdb.org): every poster and backdrop the catalogue names is
 * data/tmdb-poster.png.
 */
final class TmdbService implements StubServer.Service {

    private static final int PAGE_SIZE = 20;
    private static final String[] LIST_KEYS = {"id", "title", "name", "overview", "poster_path",
            "backdrop_path", "release_date", "first_air_date", "vote_average", "vote_count",
            "popularity", "adult", "genre_ids"};

    @Override
    public void handle(StubServer.Request request) throws IOException {
        String catalogue = StubServer.data("tmdb.json");
        if (request.host.equals("image.tmdb.org")) {
            String file = request.path.substring(request.path.lastIndexOf('/'));
            // Every catalogued file name returns the same PNG and the size segment after /t/p/ is
            // never checked, unlike the TMDB image host, which serves each file's own image.
            if (request.path.startsWith("/t/p/") && catalogue.contains("\"" + file + "\"")) {
                request.send(200, "image/png", Files.readAllBytes(StubServer.dataDir().resolve("tmdb-poster.png")));
            } else {
                request.send(404, "text/plain", "not found");
            }
            return;
        }
        // Only the presence of api_key is checked, so any value passes here, whereas TMDB answers
        // 401 to a key it does not recognise and also accepts a bearer token in the Authorization
        // header in place of the parameter.
        if (request.param("api_key") == null) {
            request.json(401, "{\"success\":false,\"status_code\":7,"
                    + "\"status_message\":\"Invalid API key: You must be granted a valid key.\"}");
            return;
        }
        JsonObject data = JsonParser.parseString(catalogue).getAsJsonObject();
        String[] parts = request.path.replaceFirst("^/3/", "").split("/");
        JsonElement answer = answer(data, parts, request);
        if (answer == null) {
            request.json(404, "{\"success\":false,\"status_code\":34,"
                    + "\"status_message\":\"The resource you requested could not be found.\"}");
        } else {
            request.json(200, answer.toString());
        }
    }

    private JsonElement answer(JsonObject data, String[] p, StubServer.Request request) {
        String type = p[0].equals("search") || p[0].equals("discover") || p[0].equals("genre")
                ? (p.length > 1 ? p[1] : "") : p[0];
        if (!type.equals("movie") && !type.equals("tv") && !type.equals("list")) {
            return null;
        }
        boolean movie = type.equals("movie");
        List<JsonObject> all = new ArrayList<>();
        if (!type.equals("list")) {
            data.getAsJsonArray(type).forEach(e -> all.add(e.getAsJsonObject()));
        }
        String titleKey = movie ? "title" : "name";
        boolean adult = "true".equals(request.param("include_adult"));
        Predicate<JsonObject> shown = o -> adult || !o.has("adult") || !o.get("adult").getAsBoolean();

        if (p[0].equals("genre") && p.length == 3 && p[2].equals("list")) {
            JsonObject genres = new JsonObject();
            genres.add("genres", data.getAsJsonObject("genres").get(type));
            return genres;
        }
        if (p[0].equals("search") && p.length == 2) {
            String query = request.param("query") == null ? "" : request.param("query").toLowerCase(Locale.ROOT);
            return page(filter(all, o -> shown.test(o) && !query.isEmpty()
                    && o.get(titleKey).getAsString().toLowerCase(Locale.ROOT).contains(query)), request, "results");
        }
        if (p[0].equals("discover") && p.length == 2) {
            String genre = request.param("with_genres");
            String year = request.param(movie ? "primary_release_year" : "first_air_date_year");
            String dateKey = movie ? "release_date" : "first_air_date";
            List<JsonObject> found = filter(all, o -> shown.test(o)
                    && (genre == null || hasGenre(o, genre))
                    && (year == null || (!o.get(dateKey).isJsonNull() && o.get(dateKey).getAsString().startsWith(year))));
            String sortBy = request.param("sort_by") == null ? "popularity.desc" : request.param("sort_by");
            sort(found, sortBy.substring(0, sortBy.lastIndexOf('.')).replace("primary_", ""), sortBy.endsWith(".desc"));
            return page(found, request, "results");
        }
        if (p.length == 2 && p[1].equals("popular")) {
            List<JsonObject> found = filter(all, o -> !o.has("adult") || !o.get("adult").getAsBoolean());
            sort(found, "popularity", true);
            return page(found, request, "results");
        }
        if (type.equals("list") && p.length == 2) {
            JsonObject list = data.getAsJsonObject("lists").getAsJsonObject(p[1]);
            if (list == null) {
                return null;
            }
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement id : list.getAsJsonArray("items")) {
                items.add(find(data.getAsJsonArray("movie"), id.getAsInt()));
            }
            JsonObject answer = page(items, request, "items");
            answer.addProperty("id", p[1]);
            answer.addProperty("name", list.get("name").getAsString());
            answer.addProperty("item_count", items.size());
            return answer;
        }
        JsonObject record = p.length >= 2 && p[1].matches("\\d+")
                ? find(data.getAsJsonArray(type), Integer.parseInt(p[1])) : null;
        if (record == null) {
            return null;
        }
        return p.length == 2 ? details(data, record, movie) : part(record, p, movie, all, request);
    }

    /** What movie/{id}/... and tv/{id}/... answer. */
    private JsonElement part(JsonObject record, String[] p, boolean movie, List<JsonObject> all,
                             StubServer.Request request) {
        JsonObject answer = new JsonObject();
        answer.add("id", record.get("id"));
        String what = p[2];
        if (what.equals("credits") && p.length == 3) {
            JsonArray cast = new JsonArray();
            // Cast members carry only name and order, and the crew holds at most the director,
            // whereas TMDB's credits give each person ids, characters or jobs, departments and
            // profile paths.
            for (JsonElement name : record.getAsJsonArray("cast")) {
                JsonObject member = new JsonObject();
                member.add("name", name);
                member.addProperty("order", cast.size());
                cast.add(member);
            }
            answer.add("cast", cast);
            JsonArray crew = new JsonArray();
            if (record.has("director")) {
                JsonObject director = new JsonObject();
                director.add("name", record.get("director"));
                director.addProperty("job", "Director");
                crew.add(director);
            }
            answer.add("crew", crew);
        } else if (what.equals("similar") && p.length == 3) {
            String genre = record.getAsJsonArray("genre_ids").get(0).getAsString();
            List<JsonObject> similar = filter(all, o -> o != record && hasGenre(o, genre)
                    && (!o.has("adult") || !o.get("adult").getAsBoolean()));
            sort(similar, "popularity", true);
            return page(similar, request, "results");
        } else if (movie && what.equals("release_dates") && p.length == 3) {
            JsonArray results = new JsonArray();
            for (String country : record.getAsJsonObject("certifications").keySet()) {
                JsonObject date = new JsonObject();
                date.add("certification", record.getAsJsonObject("certifications").get(country));
                date.addProperty("type", 3);
                date.addProperty("release_date", record.get("release_date").getAsString() + "T00:00:00.000Z");
                JsonArray dates = new JsonArray();
                dates.add(date);
                JsonObject entry = new JsonObject();
                entry.addProperty("iso_3166_1", country);
                entry.add("release_dates", dates);
                results.add(entry);
            }
            answer.add("results", results);
        } else if (!movie && what.equals("content_ratings") && p.length == 3) {
            JsonArray results = new JsonArray();
            for (String country : record.getAsJsonObject("ratings").keySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("iso_3166_1", country);
                entry.add("rating", record.getAsJsonObject("ratings").get(country));
                results.add(entry);
            }
            answer.add("results", results);
        } else if (!movie && what.equals("external_ids") && p.length == 3) {
            // external_ids is answered only for shows and holds only imdb_id; TMDB also answers it
            // for movies and lists further ids.
            answer.add("imdb_id", record.get("imdb_id"));
        } else if (!movie && what.equals("season") && p.length == 4 && p[3].matches("\\d+")) {
            int season = Integer.parseInt(p[3]);
            JsonArray seasons = record.getAsJsonArray("seasons");
            if (season < 1 || season > seasons.size()) {
                return null;
            }
            JsonArray episodes = new JsonArray();
            for (JsonElement name : seasons.get(season - 1).getAsJsonArray()) {
                JsonObject episode = new JsonObject();
                episode.addProperty("season_number", season);
                episode.addProperty("episode_number", episodes.size() + 1);
                episode.add("name", name);
                // still_path is always null in this stub, while TMDB gives a still image path for
                // episodes that have one.
                episode.add("still_path", null);
                episodes.add(episode);
            }
            answer.addProperty("season_number", season);
            answer.add("episodes", episodes);
        } else {
            return null;
        }
        return answer;
    }

    private JsonObject details(JsonObject data, JsonObject record, boolean movie) {
        JsonObject details = new JsonObject();
        for (String key : record.keySet()) {
            if (!key.equals("genre_ids") && !key.equals("cast") && !key.equals("director")
                    && !key.equals("certifications") && !key.equals("ratings") && !key.equals("seasons")
                    && !key.equals("created_by") && !(key.equals("imdb_id") && !movie)) {
                details.add(key, record.get(key));
            }
        }
        JsonArray genres = new JsonArray();
        for (JsonElement genre : data.getAsJsonObject("genres").getAsJsonArray(movie ? "movie" : "tv")) {
            if (hasGenre(record, genre.getAsJsonObject().get("id").getAsString())) {
                genres.add(genre);
            }
        }
        details.add("genres", genres);
        if (!movie) {
            JsonArray seasons = record.getAsJsonArray("seasons");
            int episodes = 0;
            for (JsonElement season : seasons) {
                episodes += season.getAsJsonArray().size();
            }
            details.addProperty("number_of_seasons", seasons.size());
            details.addProperty("number_of_episodes", episodes);
            JsonArray creators = new JsonArray();
            for (JsonElement name : record.getAsJsonArray("created_by")) {
                JsonObject creator = new JsonObject();
                creator.add("name", name);
                creators.add(creator);
            }
            details.add("created_by", creators);
        }
        return details;
    }

    private static JsonObject page(List<JsonObject> found, StubServer.Request request, String arrayName) {
        // Any page number is taken as given, so page 0 just yields an empty results array, while
        // TMDB rejects a page below 1 or above 500 with an error.
        int page = request.param("page") == null ? 1 : Integer.parseInt(request.param("page"));
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < found.size() && i < page * PAGE_SIZE; i++) {
            JsonObject item = new JsonObject();
            for (String key : LIST_KEYS) {
                if (found.get(i).has(key)) {
                    item.add(key, found.get(i).get(key));
                }
            }
            results.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("page", page);
        answer.add(arrayName, results);
        answer.addProperty("total_pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        answer.addProperty("total_results", found.size());
        return answer;
    }

    private static List<JsonObject> filter(List<JsonObject> all, Predicate<JsonObject> keep) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : all) {
            if (keep.test(o)) {
                found.add(o);
            }
        }
        return found;
    }

    private static void sort(List<JsonObject> found, String key, boolean descending) {
        Comparator<JsonObject> order = Comparator.comparing(o -> o.has(key) && !o.get(key).isJsonNull()
                ? o.get(key).getAsString() : "", (a, b) -> a.matches("[\\d.]+") && b.matches("[\\d.]+")
                ? Double.compare(Double.parseDouble(a), Double.parseDouble(b)) : a.compareTo(b));
        found.sort(descending ? order.reversed() : order);
    }

    /** with_genres: ids joined by "," must all match, by "|" any. */
    private static boolean hasGenre(JsonObject record, String genres) {
        JsonArray ids = record.getAsJsonArray("genre_ids");
        boolean any = genres.contains("|");
        for (String id : genres.split(any ? "\\|" : ",")) {
            boolean has = false;
            for (JsonElement e : ids) {
                has |= e.getAsString().equals(id.trim());
            }
            if (any && has) return true;
            if (!any && !has) return false;
        }
        return !any;
    }

    private static JsonObject find(JsonArray records, int id) {
        for (JsonElement e : records) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
