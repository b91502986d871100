package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Collectors;

/**
 * Stand-in for MultiEmbed (multiembed.mov) and its player site (streamingnow.mov), for the titles
 * of data/multiembed.json: the embed page sets a session cookie and names the play URL; the play
 * URL, posted with the button-click value and the cookie, gives a token; response.php lists the
 * servers; playvideo.php gives the player iframe; the player page names the file and subtitles,
 * which subs/{key}/{lang}.vtt serves.
 * A video key is the IMDb id of a film or "tmdb-season-episode" of a show.
 */
final class MultiEmbedService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("multiembed.json")).getAsJsonObject();
        if (request.host.equals("multiembed.mov")) {
            String key = request.param("tmdb") == null ? request.param("video_id")
                    : request.param("video_id") + "-" + request.param("s") + "-" + request.param("e");
            if (!Titles.known(data, key)) {
                request.send(404, "text/html", "<html><body><h1>Video not found</h1></body></html>");
                return;
            }
            request.exchange.getResponseHeaders().add("Set-Cookie", "ms_session=" + session(key) + "; Path=/");
            request.send(200, "text/html", "<html><body><script>var w=btoa(\"https://streamingnow.mov/?play="
                    + key + "\");</script></body></html>");
        } else if (request.path.equals("/") && "POST".equals(request.method)) {
            String key = request.query.get("play");
            String cookie = request.header("Cookie");
            if (key == null || !data.get("buttonClick").getAsString().equals(request.param("button-click"))
                    || cookie == null || !cookie.contains("ms_session=" + session(key))) {
                request.send(403, "text/html", "<html><body>Session expired</body></html>");
                return;
            }
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8));
            request.send(200, "text/html", "<script>$(function(){ load_sources(\"" + token + "\") });</script>");
        } else if (request.path.equals("/response.php")) {
            String key = keyOf(request.param("token"));
            if (!Titles.known(data, key)) {
                request.send(400, "text/html", "");
                return;
            }
            StringBuilder html = new StringBuilder("<ul class=\"sources-list\">");
            for (JsonElement server : data.getAsJsonArray("servers")) {
                html.append("<li data-id=\"").append(key).append("\" data-server=\"")
                        .append(server.getAsJsonObject().get("id").getAsString()).append("\">")
                        .append(server.getAsJsonObject().get("name").getAsString()).append("</li>");
            }
            request.send(200, "text/html", html.append("</ul>").toString());
        } else if (request.path.equals("/playvideo.php")) {
            String key = request.param("video_id");
            if (key == null || !key.equals(keyOf(request.param("token")))) {
                request.send(403, "text/html", "<html><body>Invalid token</body></html>");
                return;
            }
            request.send(200, "text/html", "<iframe class=\"source-frame show\" src=\"https://streamingnow.mov/player/"
                    + request.param("server_id") + "/" + key + "\"></iframe>");
        } else if (request.path.startsWith("/player/")) {
            String[] parts = request.path.split("/");
            if (parts.length != 4 || !Titles.known(data, parts[3])) {
                request.send(404, "text/html", "");
                return;
            }
            String base = "https://streamingnow.mov/";
            StringBuilder subtitles = new StringBuilder();
            for (String lang : data.getAsJsonObject("subtitles").keySet()) {
                subtitles.append(subtitles.length() > 0 ? "," : "").append('[').append(lang).append(']').append(base)
                        .append("subs/").append(parts[3]).append('/')
                        .append(data.getAsJsonObject("subtitles").get(lang).getAsString()).append(".vtt");
            }
            request.send(200, "text/html", "<div id=\"player\"></div><script>var player = new Playerjs({id:\"player\", file:\""
                    + base + "hls/" + parts[2] + "/" + parts[3] + "/master.m3u8\", subtitle:\"" + subtitles + "\"});</script>");
        } else if (request.path.startsWith("/subs/")) {
            // Every language's file here is the same two cues built by Titles.subtitle, which name
            // only the language and the video key, not a real subtitle track with a title's
            // dialogue.
            Titles.subtitle(request, data, data.getAsJsonObject("subtitles").entrySet().stream()
                    .map(e -> e.getValue().getAsString()).collect(Collectors.toList()));
        } else {
            request.send(404, "text/html", "");
        }
    }

    private static String session(String key) {
        return Integer.toHexString(("ms" + key).hashCode());
    }

    /** The video key a token stands for, or null. */
    private static String keyOf(String token) {
        try {
            return token == null ? null : new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
