package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for KMMovies (kmmovies.best) and its Skydrop file host (flexplayer.example), for the
 * posts of data/kmmovies.json: search (?s=, every word must be in the title), a post page with a
 * download button per file, each file's link page (a Skydrop link, a direct link and a Telegram
 * link), and Skydrop's get_download_link.php.
 */
final class KMMoviesService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("kmmovies.json")).getAsJsonObject();
        if (request.host.equals("flexplayer.example")) {
            String file = request.param("file");
            if (request.path.equals("/get_download_link.php") && file != null && file.lastIndexOf('-') > 0
                    && fileOf(data, file.substring(0, file.lastIndexOf('-')), file.substring(file.lastIndexOf('-') + 1)) != null) {
                request.json(200, "{\"success\":true,\"link\":\"https://flexplayer.example/dl/" + file + ".mkv\"}");
            } else {
                request.json(200, "{\"success\":false,\"message\":\"File not found\"}");
            }
            return;
        }
        String base = "https://kmmovies.best/";
        StringBuilder html = new StringBuilder("<html><body>");
        String[] path = request.path.replaceAll("^/|/$", "").split("/");
        if (request.path.equals("/") && request.param("s") != null) {
            String[] words = request.param("s").toLowerCase(Locale.ROOT).split("\\s+");
            for (JsonElement element : data.getAsJsonArray("posts")) {
                JsonObject post = element.getAsJsonObject();
                String title = post.get("title").getAsString();
                boolean all = true;
                for (String word : words) {
                    all &= title.toLowerCase(Locale.ROOT).contains(word);
                }
                if (all) {
                    html.append("<article class=\"movie-card\"><a href=\"").append(base).append(post.get("slug").getAsString())
                            .append("/\"><h3 class=\"movie-title\">").append(title).append("</h3></a><div class=\"meta-row\">")
                            .append(post.get("type").getAsString()).append("</div></article>");
                }
            }
            if (html.indexOf("article") < 0) {
                html.append("<p>Nothing found</p>");
            }
        } else if (path.length == 1 && postOf(data, path[0]) != null) {
            for (JsonElement file : postOf(data, path[0]).getAsJsonArray("files")) {
                String res = file.getAsJsonObject().get("res").getAsString();
                html.append("<a class=\"dl-btn\" href=\"").append(base).append("magiclinks/").append(path[0]).append('/').append(res)
                        .append("\"><span class=\"dl-res\">").append(res).append("</span><span class=\"dl-size\">")
                        .append(file.getAsJsonObject().get("size").getAsString()).append("</span></a>");
            }
        } else if (path.length == 3 && path[0].equals("magiclinks") && fileOf(data, path[1], path[2]) != null) {
            html.append("<div class=\"download-buttons\"><a class=\"download-button\" href=\"https://flexplayer.example/?file=")
                    .append(path[1]).append('-').append(path[2]).append("\">Skydrop</a><a class=\"download-button\" href=\"")
                    .append("https://files.kmmovies.best/").append(path[1]).append('/').append(path[2])
                    .append(".mkv\">Direct</a><a class=\"download-button\" href=\"https://t.me/kmmovies\">TELEGRAM</a></div>");
        } else {
            request.send(404, "text/html", "<html><body>Page not found</body></html>");
            return;
        }
        request.send(200, "text/html", html.append("</body></html>").toString());
    }

    private static JsonObject postOf(JsonObject data, String slug) {
        for (JsonElement post : data.getAsJsonArray("posts")) {
            if (post.getAsJsonObject().get("slug").getAsString().equals(slug)) {
                return post.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject fileOf(JsonObject data, String slug, String res) {
        JsonObject post = postOf(data, slug);
        for (JsonElement file : post == null ? new JsonArray() : post.getAsJsonArray("files")) {
            if (file.getAsJsonObject().get("res").getAsString().equals(res)) {
                return file.getAsJsonObject();
            }
        }
        return null;
    }
}
