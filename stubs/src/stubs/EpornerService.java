package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Stand-in for the adult video resolver (stream-resolver.example/api/?resolve={id}): the mp4
 * sources of the videos of data/eporner.json, one per height; an unknown id gives an empty array.
 */
final class EpornerService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("eporner.json")).getAsJsonObject();
        String id = request.param("resolve");
        JsonObject video = id == null ? null : data.getAsJsonObject("videos").getAsJsonObject(id);
        JsonArray answer = new JsonArray();
        if (request.path.equals("/api/") && video != null) {
            JsonObject mp4 = new JsonObject();
            for (JsonElement height : video.getAsJsonArray("heights")) {
                JsonObject source = new JsonObject();
                source.addProperty("src", "https://stream-resolver.example/media/" + id + "/" + height.getAsInt() + ".mp4");
                source.addProperty("labelShort", height.getAsInt() + "p");
                mp4.add(height.getAsInt() + "p", source);
            }
            JsonObject sources = new JsonObject();
            sources.add("mp4", mp4);
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("title", video.get("title").getAsString());
            item.add("sources", sources);
            answer.add(item);
        }
        request.json(200, answer.toString());
    }
}
