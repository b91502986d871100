package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the video API (video-api.example) over the made-up records of data/video-api.json:
 * /api/cats lists the categories; /api/?query=&per_page=&page= pages the videos whose title,
 * keywords or categories hold the query; /api/video/?id= gives one video's details with its
 * thumbs (unknown ids refused); /thumbs/ID/N.png serves data/video-thumb.png.
 */
final class VideoApiService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("video-api.json")).getAsJsonObject();
        JsonArray videos = data.getAsJsonArray("videos");
        if (request.path.equals("/api/cats")) {
            JsonObject answer = new JsonObject();
            answer.add("categories", data.get("categories"));
            request.json(200, answer.toString());
        } else if (request.path.equals("/api/")) {
            String query = request.param("query");
            int perPage = Integer.parseInt(request.param("per_page"));
            int page = Integer.parseInt(request.param("page"));
            JsonArray found = new JsonArray();
            for (JsonElement e : videos) {
                JsonObject v = e.getAsJsonObject();
                String text = (v.get("title").getAsString() + " " + v.get("keywords").getAsString() + " "
                        + v.get("categories")).toLowerCase(Locale.ROOT);
                if (query != null && text.contains(query.toLowerCase(Locale.ROOT))) {
                    found.add(video(v, 1));
                }
            }
            JsonArray pageVideos = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
                pageVideos.add(found.get(i));
            }
            JsonObject result = new JsonObject();
            result.addProperty("count", found.size());
            result.addProperty("page", page);
            result.add("videos", pageVideos);
            JsonArray answer = new JsonArray();
            answer.add(result);
            request.json(200, answer.toString());
        } else if (request.path.equals("/api/video/")) {
            JsonObject v = find(videos, request.param("id"));
            if (v == null) {
                request.json(404, "[]");
                return;
            }
            JsonObject json = new JsonObject();
            json.add("details", video(v, 4));
            JsonObject item = new JsonObject();
            item.add("json", json);
            JsonArray answer = new JsonArray();
            answer.add(item);
            request.json(200, answer.toString());
        } else if (request.path.startsWith("/thumbs/") && find(videos, request.path.split("/")[2]) != null) {
            request.send(200, "image/png", Files.readAllBytes(StubServer.dataDir().resolve("video-thumb.png")));
        } else {
            request.send(404, "text/plain", "not found");
        }
    }

    private static JsonObject find(JsonArray videos, String id) {
        for (JsonElement e : videos) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The record as the API gives it: its default thumb and the given number of thumbs. */
    private static JsonObject video(JsonObject record, int thumbCount) {
        JsonObject v = record.deepCopy();
        v.remove("categories");
        String base = "https://video-api.example/thumbs/" + v.get("id").getAsString() + "/";
        JsonObject thumb = new JsonObject();
        thumb.addProperty("src", base + "1.png");
        v.add("default_thumb", thumb);
        JsonArray thumbs = new JsonArray();
        for (int n = 1; n <= thumbCount; n++) {
            JsonObject t = new JsonObject();
            t.addProperty("src", base + n + ".png");
            thumbs.add(t);
        }
        v.add("thumbs", thumbs);
        return v;
    }
}
