package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;

/**
 * Stand-in for Torrentio (torrentio.strem.fun): /sort=seeders/stream/movie/{imdb}.json and
 * /sort=seeders/stream/series/{imdb}:{s}:{e}.json list one torrent per release of
 * data/torrentio.json for its titles, with seeders and size in the title and an info hash made
 * from the request; anything else gives no streams.
 */
final class TorrentioService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("torrentio.json")).getAsJsonObject();
        Matcher m = Titles.streamPath(data.getAsJsonObject("titles"), request.path);
        JsonObject title = m == null ? null : data.getAsJsonObject("titles").getAsJsonObject(m.group(2));
        boolean series = m != null && m.group(1).equals("series");
        JsonArray streams = new JsonArray();
        if (title != null) {
            String name = title.get("name").getAsString()
                    + (series ? String.format(".S%02dE%02d", Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))) : "");
            for (JsonElement element : data.getAsJsonArray("releases")) {
                JsonObject release = element.getAsJsonObject();
                String quality = release.get("quality").getAsString();
                String file = name + "." + quality + "." + release.get("source").getAsString() + ".mkv";
                JsonObject stream = new JsonObject();
                stream.addProperty("name", "Torrentio\n" + quality);
                stream.addProperty("title", file + "\n\ud83d\udc64 " + release.get("seeders").getAsInt()
                        + " \ud83d\udcbe " + release.get("size").getAsString() + " \u2699\ufe0f ExampleTracker");
                // The info hash is the SHA-1 of the matched path plus the quality, so it repeats
                // on every request but names no real torrent, unlike Torrentio, whose hashes are
                // those of actual releases.
                stream.addProperty("infoHash", sha1(m.group() + quality));
                stream.addProperty("fileIdx", series ? Integer.parseInt(m.group(4)) - 1 : 0);
                JsonObject hints = new JsonObject();
                hints.addProperty("filename", file);
                stream.add("behaviorHints", hints);
                streams.add(stream);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("streams", streams);
        request.json(200, answer.toString());
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
