package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the live TV sources, from data/livetv.json: the M3U playlists (livetv.example,
 * playlists.example, iptv-org.github.io) built from each playlist's channel names (a name's
 * logo and stream URL are made from it; "name|logo" gives its own logo), logos under /logos/;
 * Vavoo (vavoo.example: /channels, /resolve?link= gives the stream and its headers); TVNow
 * (tvnow.to.example: /api/channels, /api/links/{pk_id}) and DDL (ddl.example: /api/channels,
 * /api/link/{id}). Unknown playlists, links and ids are refused with 404.
 */
final class LiveTvService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("livetv.json")).getAsJsonObject();
        String logos = data.get("logos").getAsString();
        String path = request.path;
        switch (request.host) {
            case "vavoo.example":
                JsonArray vavoo = data.getAsJsonArray("vavoo");
                if (path.equals("/channels")) {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : vavoo) {
                        JsonObject c = e.getAsJsonObject(), item = new JsonObject();
                        item.addProperty("name", c.get("name").getAsString());
                        item.addProperty("poster", logos + slug(c.get("name").getAsString()) + ".png");
                        item.addProperty("url", "https://vavoo.example/play/" + c.get("id").getAsString());
                        item.addProperty("group", c.get("group").getAsString());
                        out.add(item);
                    }
                    request.json(200, out.toString());
                    return;
                }
                JsonObject channel = find(vavoo, "id", after(request.param("link"), "https://vavoo.example/play/"));
                if (path.equals("/resolve") && channel != null) {
                    JsonObject out = new JsonObject();
                    out.add("url", channel.get("stream"));
                    out.add("headers", channel.get("headers"));
                    request.json(200, out.toString());
                    return;
                }
                break;
            case "tvnow.to.example":
                JsonArray tvnow = data.getAsJsonArray("tvnow");
                if (path.equals("/api/channels")) {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : tvnow) {
                        JsonObject c = e.getAsJsonObject().deepCopy();
                        c.addProperty("logo", logos + slug(c.get("name").getAsString()) + ".png");
                        c.addProperty("links", "https://tvnow.to.example/api/links/" + c.get("pk_id").getAsInt());
                        c.remove("stream");
                        c.remove("user_agent");
                        out.add(c);
                    }
                    request.json(200, "{\"channels\":" + out + "}");
                    return;
                }
                JsonObject tv = find(tvnow, "pk_id", after(path, "/api/links/"));
                if (tv != null) {
                    JsonObject item = new JsonObject();
                    item.add("link", tv.get("stream"));
                    item.add("user_agent", tv.get("user_agent"));
                    request.json(200, "{\"links\":[{\"url\":[" + item + "]}]}");
                    return;
                }
                break;
            case "ddl.example":
                JsonArray ddl = data.getAsJsonArray("ddl");
                if (path.equals("/api/channels")) {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : ddl) {
                        JsonObject c = e.getAsJsonObject(), item = new JsonObject();
                        item.add("title", c.get("title"));
                        item.addProperty("logo", logos + slug(c.get("title").getAsString()) + ".png");
                        item.addProperty("links", "https://ddl.example/api/link/" + c.get("id").getAsString());
                        out.add(item);
                    }
                    request.json(200, out.toString());
                    return;
                }
                JsonObject d = find(ddl, "id", after(path, "/api/link/"));
                if (d != null) {
                    JsonObject source = new JsonObject();
                    source.add("source", d.get("stream"));
                    source.add("headers", d.get("headers"));
                    request.json(200, "{\"data\":" + source + "}");
                    return;
                }
                break;
            default:
                if (path.startsWith("/logos/") && path.endsWith(".png")) {
                    request.send(200, "image/png", Files.readAllBytes(StubServer.dataDir().resolve("livetv-logo.png")));
                    return;
                }
                JsonObject playlist = data.getAsJsonObject("playlists").getAsJsonObject(request.host + path);
                if (playlist != null) {
                    request.send(200, "audio/x-mpegurl", m3u(playlist, logos));
                    return;
                }
        }
        request.send(404, "text/plain", "not found");
    }

    /** #EXTINF with logo and group, an option line, then the stream URL, per channel. */
    private static String m3u(JsonObject playlist, String logos) {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        for (JsonElement e : playlist.getAsJsonArray("channels")) {
            String[] parts = e.getAsString().split("\\|");
            String name = parts[0], id = slug(name);
            String logo = parts.length > 1 ? parts[1] : logos + id + ".png";
            out.append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-logo=\"").append(logo)
                    .append("\" group-title=\"General\",").append(name).append('\n')
                    .append("#EXTVLCOPT:http-user-agent=Mozilla/5.0\n")
                    .append(playlist.get("streams").getAsString()).append(id).append(".m3u8\n\n");
        }
        return out.toString();
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (value != null && e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String after(String text, String prefix) {
        return text != null && text.startsWith(prefix) ? text.substring(prefix.length()) : null;
    }

    private static String slug(String name) {
        return name.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }
}
