package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Real-Debrid, from data/realdebrid.json. api.real-debrid.com: the OAuth device flow
 * (device/code for a known client id; device/credentials answers 403 until the user code is
 * approved on the device page, then new client credentials; token by device code once, or by
 * refresh token, which a renewal keeps valid, as the app may renew twice with one), rest/1.0/user,
 * and the data's torrents: addMagnet, torrents/info (files, then one link per selected file),
 * selectFiles, unrestrict/link. real-debrid.com/device is the device page (a form: user code and
 * the signed-in user). State lives in memory; unknown clients, codes,
 * tokens, torrents and links are refused.
 */
final class RealDebridService implements StubServer.Service {

    private static final Pattern BTIH = Pattern.compile("xt=urn:btih:([0-9a-fA-F]{40})");

    /** Device flows by device code: client_id, user_code, user (once approved), credentials. */
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Signed-in user by access token, and by refresh token ("client_id user"). */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Added torrents by id: user, hash, status, selected file ids. */
    private final Map<String, JsonObject> torrents = new ConcurrentHashMap<>();

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("realdebrid.json")).getAsJsonObject();
        String path = request.path;
        if (request.host.equals("real-debrid.com")) {
            devicePage(request, data);
        } else if (path.equals("/oauth/v2/device/code")) {
            String clientId = request.param("client_id");
            if (!contains(data.getAsJsonArray("client_ids"), clientId)) {
                error(request, 400, "invalid_client", 1);
                return;
            }
            String deviceCode = random(), userCode = random().substring(0, 8).toUpperCase();
            Map<String, String> device = new ConcurrentHashMap<>();
            device.put("client_id", clientId);
            device.put("user_code", userCode);
            devices.put(deviceCode, device);
            JsonObject out = new JsonObject();
            out.addProperty("device_code", deviceCode);
            out.addProperty("user_code", userCode);
            out.addProperty("interval", 5);
            // The stub reports expires_in 600 but never drops a device code: it stays in the map
            // for the life of the process. The real device flow stops accepting a code once that
            // time has passed.
            out.addProperty("expires_in", 600);
            out.addProperty("verification_url", "https://real-debrid.com/device");
            out.addProperty("direct_verification_url", "https://real-debrid.com/device?user_code=" + userCode);
            request.json(200, out.toString());
        } else if (path.equals("/oauth/v2/device/credentials")) {
            Map<String, String> device = devices.get(String.valueOf(request.param("code")));
            if (device == null || !device.get("client_id").equals(request.param("client_id"))) {
                error(request, 400, "invalid_device_code", 1);
            } else if (!device.containsKey("user")) {
                error(request, 403, "authorization_pending", 1);
            } else {
                device.putIfAbsent("credential_id", "C" + random().substring(0, 12).toUpperCase());
                device.putIfAbsent("credential_secret", random());
                JsonObject out = new JsonObject();
                out.addProperty("client_id", device.get("credential_id"));
                out.addProperty("client_secret", device.get("credential_secret"));
                request.json(200, out.toString());
            }
        } else if (path.equals("/oauth/v2/token") && request.method.equals("POST")) {
            token(request);
        } else if (path.startsWith("/rest/1.0/")) {
            String auth = request.header("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
            if (user == null) {
                error(request, 401, "bad_token", 8);
                return;
            }
            rest(request, data, user, path.substring("/rest/1.0".length()));
        } else {
            error(request, 404, "unknown_ressource", 7);
        }
    }

    /** The first exchange takes the device code, later ones a refresh token; both give new tokens. */
    private void token(StubServer.Request request) throws IOException {
        String clientId = request.param("client_id"), secret = request.param("client_secret");
        String code = String.valueOf(request.param("code"));
        String user = null;
        Map<String, String> device = devices.get(code);
        if (device != null && device.containsKey("user") && !device.containsKey("exchanged")
                && device.get("credential_id").equals(clientId)
                && device.get("credential_secret").equals(secret)) {
            device.put("exchanged", "yes");
            user = device.get("user");
        } else if (refreshTokens.containsKey(code) && refreshTokens.get(code).startsWith(clientId + " ")) {
            user = refreshTokens.get(code).substring(clientId.length() + 1);
        }
        if (user == null || !"http://oauth.net/grant_type/device/1.0".equals(request.param("grant_type"))) {
            error(request, 403, "bad_token", 8);
            return;
        }
        String access = random(), refresh = random();
        // The stub never expires access tokens despite the expires_in of 3600 below: they stay
        // valid until the process ends. The real service refuses an access token after it expires,
        // so a client must refresh it.
        accessTokens.put(access, user);
        refreshTokens.put(refresh, clientId + " " + user);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", access);
        out.addProperty("expires_in", 3600);
        out.addProperty("token_type", "Bearer");
        out.addProperty("refresh_token", refresh);
        request.json(200, out.toString());
    }

    private void rest(StubServer.Request request, JsonObject data, String user, String path) throws IOException {
        Matcher id = Pattern.compile("^/torrents/(info|selectFiles)/(\\w+)$").matcher(path);
        JsonObject torrent = id.matches() ? torrents.get(id.group(2)) : null;
        if (id.matches() && (torrent == null || !torrent.get("user").getAsString().equals(user))) {
            error(request, 404, "unknown_ressource", 7);
        } else if (path.equals("/user")) {
            JsonObject account = find(data.getAsJsonArray("users"), "username", user).deepCopy();
            JsonElement expiration = account.get("expiration");
            long left = expiration.isJsonNull() ? 0
                    : Instant.parse(expiration.getAsString()).getEpochSecond() - Instant.now().getEpochSecond();
            account.addProperty("premium", Math.max(0, left));
            request.json(200, account.toString());
        } else if (path.equals("/torrents/addMagnet") && request.method.equals("POST")) {
            Matcher hash = BTIH.matcher(String.valueOf(request.param("magnet")));
            if (!hash.find()) {
                error(request, 400, "magnet_invalid", 30);
                return;
            }
            JsonObject known = find(data.getAsJsonArray("torrents"), "hash", hash.group(1).toLowerCase());
            String torrentId = random().substring(0, 13).toUpperCase();
            JsonObject added = new JsonObject();
            added.addProperty("user", user);
            added.addProperty("hash", hash.group(1).toLowerCase());
            added.addProperty("status", known != null ? "waiting_files_selection" : "magnet_error");
            added.add("selected", new JsonArray());
            torrents.put(torrentId, added);
            JsonObject out = new JsonObject();
            out.addProperty("id", torrentId);
            out.addProperty("uri", "https://api.real-debrid.com/rest/1.0/torrents/info/" + torrentId);
            request.json(201, out.toString());
        } else if (id.matches() && id.group(1).equals("info")) {
            request.json(200, info(data, id.group(2), torrent).toString());
        } else if (id.matches() && request.method.equals("POST")) {
            JsonArray files = filesOf(data, torrent);
            String wanted = String.valueOf(request.param("files"));
            List<String> ids = new ArrayList<>();
            for (int i = 1; i <= files.size(); i++) {
                ids.add(String.valueOf(i));
            }
            List<String> chosen = wanted.equals("all") ? ids : Arrays.asList(wanted.split(","));
            if (files.size() == 0 || !ids.containsAll(chosen)) {
                error(request, 400, "parameter_invalid", 3);
                return;
            }
            JsonArray selected = new JsonArray();
            chosen.forEach(selected::add);
            torrent.add("selected", selected);
            // Selecting files makes the torrent downloaded straight away. The real service can
            // first report a queued or downloading status for a torrent it has not yet fetched.
            torrent.addProperty("status", "downloaded");
            request.send(204, "text/plain", "");
        } else if (path.equals("/unrestrict/link") && request.method.equals("POST")) {
            unrestrict(request, data, user);
        } else {
            error(request, 404, "unknown_ressource", 7);
        }
    }

    /** The torrent with its files; links ("https://real-debrid.com/d/<id>F<file>") once selected. */
    private JsonObject info(JsonObject data, String torrentId, JsonObject torrent) {
        JsonObject known = find(data.getAsJsonArray("torrents"), "hash", torrent.get("hash").getAsString());
        JsonArray files = new JsonArray(), links = new JsonArray();
        JsonArray selected = torrent.getAsJsonArray("selected");
        JsonArray dataFiles = filesOf(data, torrent);
        for (int i = 0; i < dataFiles.size(); i++) {
            JsonObject file = dataFiles.get(i).getAsJsonObject().deepCopy();
            boolean isSelected = selected.contains(new com.google.gson.JsonPrimitive(String.valueOf(i + 1)));
            file.addProperty("id", i + 1);
            file.addProperty("selected", isSelected ? 1 : 0);
            files.add(file);
            if (isSelected) {
                links.add("https://real-debrid.com/d/" + torrentId + "F" + (i + 1));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", torrentId);
        out.addProperty("filename", known != null ? known.get("name").getAsString() : torrent.get("hash").getAsString());
        out.add("hash", torrent.get("hash"));
        out.add("status", torrent.get("status"));
        out.add("files", files);
        out.add("links", links);
        return out;
    }

    private void unrestrict(StubServer.Request request, JsonObject data, String user) throws IOException {
        Matcher link = Pattern.compile("^https://real-debrid\\.com/d/(\\w+)F(\\d+)$")
                .matcher(String.valueOf(request.param("link")));
        JsonObject torrent = link.matches() ? torrents.get(link.group(1)) : null;
        if (torrent == null || !torrent.get("user").getAsString().equals(user)
                || !torrent.getAsJsonArray("selected").contains(new com.google.gson.JsonPrimitive(link.group(2)))) {
            error(request, 503, "unavailable_file", 19);
            return;
        }
        JsonObject file = filesOf(data, torrent).get(Integer.parseInt(link.group(2)) - 1).getAsJsonObject();
        String name = file.get("path").getAsString().substring(1);
        JsonObject out = new JsonObject();
        out.addProperty("id", link.group(1) + link.group(2));
        out.addProperty("filename", name);
        out.add("filesize", file.get("bytes"));
        out.addProperty("link", request.param("link"));
        out.addProperty("host", "real-debrid.com");
        out.addProperty("download", "https://real-debrid.com/dl/" + torrent.get("hash").getAsString()
                + "/" + link.group(2) + "/" + name);
        request.json(200, out.toString());
    }

    /** GET shows the form; POST with user_code and username approves that device for the user. */
    private void devicePage(StubServer.Request request, JsonObject data) throws IOException {
        if (!request.path.equals("/device")) {
            request.send(404, "text/html", "<p>Not found</p>");
            return;
        }
        String userCode = request.param("user_code");
        if (request.method.equals("POST")) {
            String user = request.param("username");
            for (Map<String, String> device : devices.values()) {
                if (device.get("user_code").equalsIgnoreCase(String.valueOf(userCode))
                        && find(data.getAsJsonArray("users"), "username", user) != null) {
                    device.put("user", user);
                    request.send(200, "text/html", "<p>Application allowed for " + user + ".</p>");
                    return;
                }
            }
            request.send(400, "text/html", "<p>Unknown code or user.</p>");
            return;
        }
        StringBuilder users = new StringBuilder();
        for (JsonElement u : data.getAsJsonArray("users")) {
            String name = u.getAsJsonObject().get("username").getAsString();
            users.append("<option>").append(name).append("</option>");
        }
        request.send(200, "text/html", "<form method=post action=/device>Code: <input name=user_code value=\""
                + (userCode != null ? userCode.replaceAll("\\W", "") : "") + "\"> Signed in as: <select name=username>"
                + users + "</select> <button>Allow</button></form>");
    }

    private static JsonArray filesOf(JsonObject data, JsonObject torrent) {
        JsonObject known = find(data.getAsJsonArray("torrents"), "hash", torrent.get("hash").getAsString());
        return known != null ? known.getAsJsonArray("files") : new JsonArray();
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean contains(JsonArray items, String value) {
        for (JsonElement e : items) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void error(StubServer.Request request, int status, String error, int code) throws IOException {
        request.json(status, "{\"error\":\"" + error + "\",\"error_code\":" + code + "}");
    }
}
