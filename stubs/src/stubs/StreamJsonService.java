package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Stand-in for the hosts that answer stream JSON (/stream/movie/{imdb}.json,
 * /stream/series/{imdb}:{s}:{e}.json): Sysalin's streams.provider.example and the seven
 * {name}.provider.example hosts. Each host lists its sources of data/provider-streams.json for
 * the titles there; a source of kind "leech" points at video-leech.pro, which answers a redirect
 * whose ?url= names the file (percent-encoded, then a further parameter), and one of kind
 * "pixeldrain" at a pixeldrain link.
 */
final class StreamJsonService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        if (request.host.equals("video-leech.pro")) {
            if (request.path.startsWith("/v/")) {
                request.exchange.getResponseHeaders().set("Location", "https://video-leech.pro/go?url="
                        + java.net.URLEncoder.encode("https://" + request.path.substring(3) + ".mkv", "UTF-8") + "&ref=leech");
                request.send(302, "text/plain", "");
            } else {
                request.send(404, "text/plain", "");
            }
            return;
        }
        JsonObject data = JsonParser.parseString(StubServer.data("provider-streams.json")).getAsJsonObject();
        Matcher m = Titles.streamPath(data.getAsJsonObject("titles"), request.path);
        JsonObject title = m == null ? null : data.getAsJsonObject("titles").getAsJsonObject(m.group(2));
        boolean series = m != null && m.group(1).equals("series");
        JsonArray streams = new JsonArray();
        if (title != null) {
            String label = title.get("title").getAsString()
                    + (series ? String.format(" S%02dE%02d", Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))) : "");
            String media = request.host + "/media/" + m.group(2) + (series ? "/" + m.group(3) + "/" + m.group(4) : "");
            for (JsonElement element : data.getAsJsonObject("hosts").getAsJsonArray(request.host)) {
                JsonObject source = element.getAsJsonObject();
                String name = source.get("name").getAsString();
                String file = media + "/" + name.substring(name.lastIndexOf(' ') + 1).toLowerCase();
                String kind = source.get("kind").getAsString();
                JsonObject stream = new JsonObject();
                stream.addProperty("name", name);
                stream.addProperty("title", label);
                // Pixeldrain sources point at pixeldrain.example instead of pixeldrain.com, and
                // their id is the hex of the file path's hash, so the id is fixed for each title
                // and host.
                stream.addProperty("url", kind.equals("leech") ? "https://video-leech.pro/v/" + file
                        : kind.equals("pixeldrain") ? "https://pixeldrain.example/u/" + Integer.toHexString(file.hashCode())
                        : "https://" + file + (kind.equals("hls") ? "/index.m3u8" : ".mp4"));
                if (source.has("referer")) {
                    JsonObject headers = new JsonObject();
                    headers.addProperty("Referer", "https://" + request.host + "/");
                    JsonObject proxy = new JsonObject();
                    proxy.add("request", headers);
                    JsonObject hints = new JsonObject();
                    hints.add("proxyHeaders", proxy);
                    stream.add("behaviorHints", hints);
                }
                streams.add(stream);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("streams", streams);
        request.json(200, answer.toString());
    }
}
