package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Trakt, from data/trakt.json. api.trakt.tv (every call needs trakt-api-key = the
 * data's client id): oauth/device/code; oauth/device/token answers 400 while pending, then access
 * and refresh tokens with created_at and expires_in (404 unknown code, 409 used, 410 expired, 418
 * denied); oauth/token refreshes (the old pair dies); oauth/revoke; users/settings; per-account
 * watchlists (sync/watchlist/movies|shows, add, remove; only the data's titles are found, by TMDB
 * id) and history (sync/history/movies|episodes, paged, and add). trakt.tv/activate is the page
 * where a user code is approved or denied for one of the data's users. State lives in memory.
 */
final class TraktService implements StubServer.Service {

    private static final long TOKEN_SECONDS = 7776000;
    private static final long DEVICE_SECONDS = 600;

    /** Device flows by device code: user_code, expires (s), state pending/approved/denied/used, user. */
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** User by access token; "access user" by refresh token. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Each user's watchlist and history, copied from the data on first use. */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("trakt.json")).getAsJsonObject();
        if (request.host.equals("trakt.tv")) {
            activatePage(request, data);
            return;
        }
        if (!data.get("client_id").getAsString().equals(request.header("trakt-api-key"))) {
            request.json(403, "{\"error\":\"invalid_api_key\"}");
            return;
        }
        JsonObject body = request.body.isEmpty() ? new JsonObject()
                : JsonParser.parseString(request.body).getAsJsonObject();
        if (request.path.startsWith("/oauth/")) {
            boolean secretOk = data.get("client_secret").getAsString().equals(text(body, "client_secret"));
            if (!data.get("client_id").getAsString().equals(text(body, "client_id"))
                    || (!request.path.equals("/oauth/device/code") && !secretOk)) {
                request.json(401, "{\"error\":\"invalid_client\"}");
                return;
            }
            oauth(request, body);
            return;
        }
        String auth = request.header("Authorization");
        // Access tokens never lapse here: expires_in is reported but never enforced, unlike Trakt,
        // which rejects an expired token.
        String user = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (user == null) {
            request.json(401, "{\"error\":\"invalid_token\"}");
            return;
        }
        JsonObject profile = find(data.getAsJsonArray("users"), "username", user);
        JsonObject account = accounts.computeIfAbsent(user, u -> profile.deepCopy());
        synchronized (account) {
            sync(request, data, body, profile, account);
        }
    }

    private void oauth(StubServer.Request request, JsonObject body) throws IOException {
        long now = Instant.now().getEpochSecond();
        switch (request.path) {
            case "/oauth/device/code": {
                String deviceCode = random(), userCode = random().substring(0, 8).toUpperCase();
                Map<String, String> device = new ConcurrentHashMap<>();
                device.put("user_code", userCode);
                device.put("expires", String.valueOf(now + DEVICE_SECONDS));
                device.put("state", "pending");
                devices.put(deviceCode, device);
                JsonObject out = new JsonObject();
                out.addProperty("device_code", deviceCode);
                out.addProperty("user_code", userCode);
                out.addProperty("verification_url", "https://trakt.tv/activate");
                out.addProperty("expires_in", DEVICE_SECONDS);
                out.addProperty("interval", 5);
                request.json(200, out.toString());
                return;
            }
            case "/oauth/device/token": {
                Map<String, String> device = devices.get(String.valueOf(text(body, "code")));
                // Polling faster than the interval is never refused in this stub; Trakt answers
                // such polls with 429.
                int status = device == null ? 404 : Long.parseLong(device.get("expires")) < now ? 410
                        : device.get("state").equals("used") ? 409 : device.get("state").equals("denied") ? 418
                        : device.get("state").equals("pending") ? 400 : 200;
                if (status != 200) {
                    request.json(status, "{}");
                    return;
                }
                device.put("state", "used");
                request.json(200, tokens(device.get("user"), now).toString());
                return;
            }
            case "/oauth/token": {
                // Only the refresh_token grant is handled, so the authorization_code exchange
                // Trakt also offers on this path gets 401 invalid_grant here.
                String old = refreshTokens.remove(String.valueOf(text(body, "refresh_token")));
                if (old == null || !"refresh_token".equals(text(body, "grant_type"))) {
                    request.json(401, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String[] pair = old.split(" ", 2);
                accessTokens.remove(pair[0]);
                request.json(200, tokens(pair[1], now).toString());
                return;
            }
            case "/oauth/revoke": {
                String token = String.valueOf(text(body, "token"));
                accessTokens.remove(token);
                refreshTokens.values().removeIf(v -> v.startsWith(token + " "));
                request.json(200, "{}");
                return;
            }
            default:
                request.json(404, "{}");
        }
    }

    private JsonObject tokens(String user, long now) {
        String access = random(), refresh = random();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, access + " " + user);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", access);
        out.addProperty("token_type", "bearer");
        out.addProperty("expires_in", TOKEN_SECONDS);
        out.addProperty("refresh_token", refresh);
        out.addProperty("scope", "public");
        out.addProperty("created_at", now);
        return out;
    }

    private void sync(StubServer.Request request, JsonObject data, JsonObject body, JsonObject profile,
                      JsonObject account) throws IOException {
        String path = request.path;
        boolean post = request.method.equals("POST");
        if (path.equals("/users/settings")) {
            JsonObject user = new JsonObject();
            for (String field : new String[] {"username", "name", "vip", "vip_ep", "private"}) {
                user.add(field, profile.get(field));
            }
            JsonObject ids = new JsonObject();
            ids.add("slug", profile.get("username"));
            user.add("ids", ids);
            request.json(200, "{\"user\":" + user + "}");
        } else if (path.matches("/sync/watchlist/(movies|shows)") && !post) {
            String type = path.substring("/sync/watchlist/".length());
            JsonArray out = new JsonArray();
            JsonArray list = account.getAsJsonObject("watchlist").getAsJsonArray(type);
            for (int i = 0; i < list.size(); i++) {
                // Items carry rank, type and the title but no listed_at, which Trakt's watchlist
                // items include.
                JsonObject item = new JsonObject();
                item.addProperty("rank", i + 1);
                item.addProperty("type", type.equals("movies") ? "movie" : "show");
                item.add(type.equals("movies") ? "movie" : "show", media(data, type, list.get(i).getAsInt()));
                out.add(item);
            }
            request.json(200, out.toString());
        } else if ((path.equals("/sync/watchlist") || path.equals("/sync/watchlist/remove")) && post) {
            boolean add = path.equals("/sync/watchlist");
            JsonObject counts = counts(), notFound = new JsonObject(), existing = counts();
            for (String type : new String[] {"movies", "shows"}) {
                JsonArray list = account.getAsJsonObject("watchlist").getAsJsonArray(type), missing = new JsonArray();
                for (JsonElement e : body.has(type) ? body.getAsJsonArray(type) : new JsonArray()) {
                    // Items are matched only by their tmdb id, so ones sent with just a trakt,
                    // imdb or slug id land in not_found, although Trakt looks those up too.
                    JsonElement tmdb = e.getAsJsonObject().getAsJsonObject("ids").get("tmdb");
                    boolean listed = tmdb != null && list.contains(tmdb);
                    if (tmdb == null || media(data, type, tmdb.getAsInt()) == null || (!add && !listed)) {
                        missing.add(e);
                    } else if (add && listed) {
                        bump(existing, type);
                    } else {
                        if (add) list.add(tmdb); else list.remove(tmdb);
                        bump(counts, type);
                    }
                }
                notFound.add(type, missing);
            }
            JsonObject out = new JsonObject();
            out.add(add ? "added" : "deleted", counts);
            if (add) {
                out.add("existing", existing);
            }
            out.add("not_found", notFound);
            request.json(add ? 201 : 200, out.toString());
        } else if (path.matches("/sync/history/(movies|episodes)") && !post) {
            history(request, data, account, path.endsWith("movies"));
        } else if (path.equals("/sync/history") && post) {
            addHistory(request, data, body, account);
        } else {
            request.json(404, "{}");
        }
    }

    /** One page of the account's history, newest first, with Trakt's pagination headers. */
    private void history(StubServer.Request request, JsonObject data, JsonObject account, boolean movies)
            throws IOException {
        JsonArray entries = account.getAsJsonObject("history").getAsJsonArray(movies ? "movies" : "episodes");
        int page = Math.max(1, parse(request.param("page"), 1)), limit = Math.max(1, parse(request.param("limit"), 10));
        JsonArray out = new JsonArray();
        for (int i = entries.size() - 1 - (page - 1) * limit; i >= 0 && out.size() < limit; i--) {
            JsonArray entry = entries.get(i).getAsJsonArray();
            JsonObject item = new JsonObject();
            // Entries come back in reverse insertion order with their 1-based position as id,
            // whereas Trakt sorts history by watched_at and gives each entry its own history id.
            item.addProperty("id", i + 1);
            item.add("watched_at", entry.get(movies ? 1 : 3));
            item.addProperty("action", "watch");
            item.addProperty("type", movies ? "movie" : "episode");
            if (movies) {
                item.add("movie", media(data, "movies", entry.get(0).getAsInt()));
            } else {
                JsonObject episode = new JsonObject();
                episode.add("season", entry.get(1));
                episode.add("number", entry.get(2));
                item.add("episode", episode);
                item.add("show", media(data, "shows", entry.get(0).getAsInt()));
            }
            out.add(item);
        }
        request.exchange.getResponseHeaders().set("X-Pagination-Page", String.valueOf(page));
        request.exchange.getResponseHeaders().set("X-Pagination-Limit", String.valueOf(limit));
        request.exchange.getResponseHeaders().set("X-Pagination-Item-Count", String.valueOf(entries.size()));
        request.exchange.getResponseHeaders().set("X-Pagination-Page-Count",
                String.valueOf((entries.size() + limit - 1) / limit));
        request.json(200, out.toString());
    }

    private void addHistory(StubServer.Request request, JsonObject data, JsonObject body, JsonObject account)
            throws IOException {
        JsonObject history = account.getAsJsonObject("history"), added = counts(), notFound = new JsonObject();
        // Every added entry is stamped with the current time and any watched_at sent with an item
        // is ignored, unlike Trakt, which records it.
        String now = Instant.now().toString();
        JsonArray missingMovies = new JsonArray(), missingShows = new JsonArray();
        // Top-level seasons and episodes arrays in the body are ignored here, though Trakt accepts
        // them.
        for (JsonElement e : body.has("movies") ? body.getAsJsonArray("movies") : new JsonArray()) {
            JsonElement tmdb = e.getAsJsonObject().getAsJsonObject("ids").get("tmdb");
            if (tmdb == null || media(data, "movies", tmdb.getAsInt()) == null) {
                missingMovies.add(e);
                continue;
            }
            JsonArray entry = new JsonArray();
            entry.add(tmdb);
            entry.add(now);
            history.getAsJsonArray("movies").add(entry);
            bump(added, "movies");
        }
        for (JsonElement e : body.has("shows") ? body.getAsJsonArray("shows") : new JsonArray()) {
            JsonObject show = e.getAsJsonObject();
            JsonElement tmdb = show.getAsJsonObject("ids").get("tmdb");
            // A show sent without seasons goes to not_found here, whereas Trakt then marks all of
            // the show's episodes watched.
            if (tmdb == null || media(data, "shows", tmdb.getAsInt()) == null || !show.has("seasons")) {
                missingShows.add(e);
                continue;
            }
            for (JsonElement s : show.getAsJsonArray("seasons")) {
                for (JsonElement ep : s.getAsJsonObject().getAsJsonArray("episodes")) {
                    JsonArray entry = new JsonArray();
                    entry.add(tmdb);
                    entry.add(s.getAsJsonObject().get("number"));
                    entry.add(ep.getAsJsonObject().get("number"));
                    entry.add(now);
                    history.getAsJsonArray("episodes").add(entry);
                    bump(added, "episodes");
                }
            }
        }
        notFound.add("movies", missingMovies);
        notFound.add("shows", missingShows);
        request.json(201, "{\"added\":" + added + ",\"not_found\":" + notFound + "}");
    }

    /** GET shows the form; POST with user_code and username approves (or with deny=1 denies). */
    private void activatePage(StubServer.Request request, JsonObject data) throws IOException {
        if (!request.path.equals("/activate")) {
            request.send(404, "text/html", "<p>Not found</p>");
            return;
        }
        if (request.method.equals("POST")) {
            String user = request.param("username");
            for (Map<String, String> device : devices.values()) {
                if (device.get("user_code").equalsIgnoreCase(String.valueOf(request.param("user_code")))
                        && device.get("state").equals("pending")
                        && find(data.getAsJsonArray("users"), "username", user) != null) {
                    boolean deny = "1".equals(request.param("deny"));
                    device.put("state", deny ? "denied" : "approved");
                    device.put("user", user);
                    request.send(200, "text/html", "<p>" + (deny ? "Denied" : "Approved") + " for " + user + ".</p>");
                    return;
                }
            }
            request.send(400, "text/html", "<p>Unknown code or user.</p>");
            return;
        }
        StringBuilder users = new StringBuilder();
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.append("<option>").append(u.getAsJsonObject().get("username").getAsString()).append("</option>");
        }
        request.send(200, "text/html", "<form method=post action=/activate>Code: <input name=user_code>"
                + " Signed in as: <select name=username>" + users + "</select> <button>Continue</button>"
                + " <button name=deny value=1>Deny</button></form>");
    }

    /** A movie or show of the data as Trakt shows it, or null when Trakt doesn't know the TMDB id. */
    private static JsonObject media(JsonObject data, String type, int tmdb) {
        JsonObject item = find(data.getAsJsonArray(type), "tmdb", String.valueOf(tmdb));
        if (item == null) {
            return null;
        }
        JsonObject ids = new JsonObject(), out = new JsonObject();
        ids.add("trakt", item.get("trakt"));
        ids.addProperty("slug", item.get("title").getAsString().toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        ids.add("tmdb", item.get("tmdb"));
        out.add("title", item.get("title"));
        out.add("year", item.get("year"));
        out.add("ids", ids);
        return out;
    }

    private static JsonObject counts() {
        JsonObject counts = new JsonObject();
        for (String type : new String[] {"movies", "shows", "seasons", "episodes"}) {
            counts.addProperty(type, 0);
        }
        return counts;
    }

    private static void bump(JsonObject counts, String type) {
        counts.addProperty(type, counts.get(type).getAsInt() + 1);
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static int parse(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
