package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for TorBox (api.torbox.app), from data/torbox.json: v1/api/user/me for a known key
 * (Bearer); torrents/createtorrent of a multipart magnet (a cached torrent gets its files, any
 * other none yet; a hash already in the account answers 409); torrents/mylist (all, or one by id);
 * torrents/requestdl (key as token) for a file of the account's torrent. An unknown key gets 403,
 * an unknown torrent or file 404; torrents live in memory per key.
 */
final class TorBoxService implements StubServer.Service {

    private static final Pattern BTIH = Pattern.compile("xt=urn:btih:([0-9a-fA-F]{40})");

    private final AtomicInteger ids = new AtomicInteger(5000);
    private final Map<String, List<JsonObject>> torrents = new ConcurrentHashMap<>();

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("torbox.json")).getAsJsonObject();
        String auth = request.header("Authorization");
        String key = request.path.endsWith("/requestdl") ? request.param("token")
                : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        JsonObject account = find(data.getAsJsonArray("accounts"), "api_key", key);
        if (account == null) {
            answer(request, 403, false, "Invalid API token.", null);
            return;
        }
        List<JsonObject> own = torrents.computeIfAbsent(key, k -> new ArrayList<>());
        switch (request.path) {
            case "/v1/api/user/me":
                JsonObject user = account.deepCopy();
                user.remove("api_key");
                answer(request, 200, true, "User details retrieved.", user);
                return;
            case "/v1/api/torrents/createtorrent":
                create(request, data, own);
                return;
            case "/v1/api/torrents/mylist":
                synchronized (own) {
                    if (request.param("id") == null) {
                        JsonArray list = new JsonArray();
                        own.forEach(list::add);
                        answer(request, 200, true, "Torrent list retrieved.", list);
                        return;
                    }
                    JsonObject torrent = find(own, "id", request.param("id"));
                    answer(request, torrent != null ? 200 : 404, torrent != null,
                            torrent != null ? "Torrent retrieved." : "Torrent not found.", torrent);
                }
                return;
            case "/v1/api/torrents/requestdl":
                JsonObject torrent, file = null;
                synchronized (own) {
                    torrent = find(own, "id", request.param("torrent_id"));
                }
                if (torrent != null) {
                    file = find(torrent.getAsJsonArray("files"), "id", request.param("file_id"));
                }
                if (file == null) {
                    answer(request, 404, false, "Torrent or file not found.", null);
                    return;
                }
                answer(request, 200, true, "Download link generated.", new com.google.gson.JsonPrimitive(
                        "https://store.torbox.app/dl/" + torrent.get("hash").getAsString() + "/"
                                + file.get("id").getAsInt() + "/" + file.get("short_name").getAsString()));
                return;
            default:
                answer(request, 404, false, "Unknown endpoint.", null);
        }
    }

    private void create(StubServer.Request request, JsonObject data, List<JsonObject> own) throws IOException {
        // Only a magnet field in a multipart body is read, so a request that uploads a .torrent
        // file gets 400 here, unlike TorBox, whose createtorrent also accepts a torrent file.
        Matcher magnet = Pattern.compile("name=\"magnet\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").matcher(request.body);
        Matcher hash = magnet.find() ? BTIH.matcher(magnet.group(1)) : null;
        if (hash == null || !hash.find()) {
            answer(request, 400, false, "Invalid magnet link.", null);
            return;
        }
        String btih = hash.group(1).toLowerCase();
        synchronized (own) {
            if (find(own, "hash", btih) != null) {
                answer(request, 409, false, "This torrent already exists in your account.", null);
                return;
            }
            JsonObject cached = find(data.getAsJsonArray("cache"), "hash", btih);
            // The record holds only id, hash, name, download_state and files, far fewer fields
            // than TorBox's torrent objects, and an uncached torrent never gains files or leaves
            // metaDL in this stub.
            JsonObject torrent = new JsonObject();
            torrent.addProperty("id", ids.incrementAndGet());
            torrent.addProperty("hash", btih);
            torrent.addProperty("name", cached != null ? cached.get("name").getAsString() : btih);
            torrent.addProperty("download_state", cached != null ? "cached" : "metaDL");
            JsonArray files = new JsonArray();
            if (cached != null) {
                JsonArray cachedFiles = cached.getAsJsonArray("files");
                for (int i = 0; i < cachedFiles.size(); i++) {
                    JsonObject file = cachedFiles.get(i).getAsJsonObject().deepCopy();
                    String name = file.get("name").getAsString();
                    file.addProperty("id", i);
                    file.addProperty("short_name", name.substring(name.lastIndexOf('/') + 1));
                    files.add(file);
                }
            }
            torrent.add("files", files);
            own.add(torrent);
            JsonObject out = new JsonObject();
            out.add("torrent_id", torrent.get("id"));
            out.add("name", torrent.get("name"));
            out.add("hash", torrent.get("hash"));
            answer(request, 200, true, cached != null ? "Found Cached Torrent." : "Torrent added.", out);
        }
    }

    private static JsonObject find(Iterable<? extends JsonElement> items, String key, String value) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void answer(StubServer.Request request, int status, boolean success, String detail,
                               JsonElement data) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        out.addProperty("detail", detail);
        out.add("data", data);
        request.json(status, out.toString());
    }
}
