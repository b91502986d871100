package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

/**
 * Stand-in for the HiAnime episode API (streams.example/api/v2/hianime/episode/...), for the
 * episodes of data/hianime.json: an episode's sub and dub servers, and a server's sources,
 * headers and subtitles.
 */
final class HiAnimeService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("hianime.json")).getAsJsonObject();
        String episodeId = request.param("animeEpisodeId");
        JsonObject episode = episodeId == null ? null : data.getAsJsonObject("episodes").getAsJsonObject(episodeId);
        if (episode == null) {
            request.json(404, "{\"status\":404,\"message\":\"Episode not found\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        JsonObject result = new JsonObject();
        if (request.path.equals("/api/v2/hianime/episode/servers")) {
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
}
