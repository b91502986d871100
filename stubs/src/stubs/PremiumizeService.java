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
 * Stand-in for Premiumize's API (www.premiumize.me/api/), from data/premiumize.json: account/info
 * for a known API key; transfer/create of a magnet (a cached torrent finishes at once, with a
 * file_id for one file or a folder_id for several; any other stays "waiting"); transfer/list;
 * transfer/directdl of a file id; folder/list of a folder id. Every call needs a known apikey,
 * else {"status":"error"}; transfers live in memory per key.
 */
final class PremiumizeService implements StubServer.Service {

    private static final Pattern BTIH = Pattern.compile("xt=urn:btih:([0-9a-fA-F]{40})");

    private final AtomicInteger ids = new AtomicInteger(100);
    /** Transfers per API key, each with its hash and, once finished, file_id or folder_id. */
    private final Map<String, List<JsonObject>> transfers = new ConcurrentHashMap<>();

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("premiumize.json")).getAsJsonObject();
        String key = String.valueOf(request.param("apikey"));
        JsonObject account = find(data.getAsJsonArray("accounts"), "apikey", key);
        if (account == null) {
            error(request, "Not logged in.");
            return;
        }
        List<JsonObject> own = transfers.computeIfAbsent(key, k -> new ArrayList<>());
        JsonObject out = new JsonObject();
        out.addProperty("status", "success");
        // Only these five endpoints are served; other Premiumize API calls, such as cache/check or
        // transfer/delete, fall to the default branch and get the "Unknown endpoint." error.
        switch (request.path) {
            case "/api/account/info":
                for (String field : new String[] {"customer_id", "premium_until", "limit_used", "space_used"}) {
                    out.add(field, account.get(field));
                }
                break;
            case "/api/transfer/create":
                Matcher hash = BTIH.matcher(String.valueOf(request.param("src")));
                if (!hash.find()) {
                    error(request, "Invalid source.");
                    return;
                }
                JsonObject cached = find(data.getAsJsonArray("cache"), "hash", hash.group(1).toLowerCase());
                String id = "tr" + ids.incrementAndGet();
                JsonObject transfer = new JsonObject();
                transfer.addProperty("id", id);
                transfer.addProperty("name", cached != null ? cached.get("name").getAsString() : hash.group(1));
                transfer.addProperty("hash", hash.group(1).toLowerCase());
                transfer.addProperty("status", cached != null ? "finished" : "waiting");
                transfer.addProperty("progress", cached != null ? 1 : 0);
                if (cached != null && cached.getAsJsonArray("files").size() == 1) {
                    transfer.addProperty("file_id", id + "-0");
                } else if (cached != null) {
                    transfer.addProperty("folder_id", "fo" + id);
                }
                synchronized (own) {
                    own.add(transfer);
                }
                out.addProperty("id", id);
                out.add("name", transfer.get("name"));
                out.addProperty("type", "torrent");
                break;
            case "/api/transfer/list":
                JsonArray list = new JsonArray();
                synchronized (own) {
                    own.forEach(list::add);
                }
                out.add("transfers", list);
                break;
            case "/api/transfer/directdl":
            case "/api/folder/list":
                boolean folder = request.path.equals("/api/folder/list");
                String wanted = String.valueOf(request.param(folder ? "id" : "src"));
                JsonArray content = content(data, own, wanted, folder);
                if (content == null) {
                    error(request, folder ? "Folder not found." : "Item not found.");
                    return;
                }
                out.add("content", content);
                break;
            default:
                error(request, "Unknown endpoint.");
                return;
        }
        request.json(200, out.toString());
    }

    /** The files of the key's finished transfer that has this file id (one) or folder id (all). */
    private static JsonArray content(JsonObject data, List<JsonObject> own, String wanted, boolean folder) {
        synchronized (own) {
            for (JsonObject transfer : own) {
                JsonElement id = transfer.get(folder ? "folder_id" : "file_id");
                if (id == null || !id.getAsString().equals(wanted)) {
                    continue;
                }
                JsonArray files = find(data.getAsJsonArray("cache"), "hash", transfer.get("hash").getAsString())
                        .getAsJsonArray("files");
                JsonArray content = new JsonArray();
                for (int i = 0; i < files.size(); i++) {
                    JsonObject file = files.get(i).getAsJsonObject();
                    String name = file.get("path").getAsString();
                    String base = "https://www.premiumize.me/dl/" + transfer.get("id").getAsString() + "/" + i + "/" + name;
                    JsonObject item = new JsonObject();
                    item.addProperty(folder ? "name" : "path", name);
                    item.addProperty("id", transfer.get("id").getAsString() + "-" + i);
                    item.addProperty("type", "file");
                    item.add("size", file.get("size"));
                    item.addProperty("link", base);
                    if (name.matches(".*\\.(mkv|mp4)$")) {
                        item.addProperty("stream_link", base.replace("/dl/", "/stream/") + ".m3u8");
                    }
                    content.add(item);
                }
                return content;
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void error(StubServer.Request request, String message) throws IOException {
        request.json(200, "{\"status\":\"error\",\"message\":\"" + message + "\"}");
    }
}
