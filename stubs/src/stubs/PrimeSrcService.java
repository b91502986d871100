package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for PrimeSrc (primesrc.me) and its PrimeVid server (primevid.click), for the titles of
 * data/primesrc.json: the server list of a title, each server's link, PrimeVid's video answer (hex
 * of AES/CBC with the key and IV of the data file, which are the ones the app decrypts with) and
 * its master playlist. A video key is the TMDB id of a film or "tmdb-season-episode".
 */
final class PrimeSrcService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("primesrc.json")).getAsJsonObject();
        if (request.path.equals("/api/v1/s")) {
            String key = "tv".equals(request.param("type"))
                    ? request.param("tmdb") + "-" + request.param("season") + "-" + request.param("episode")
                    : request.param("tmdb");
            if (!Titles.known(data, key)) {
                request.json(404, "{\"error\":\"No servers found\"}");
                return;
            }
            JsonArray servers = new JsonArray();
            for (JsonElement name : data.getAsJsonArray("servers")) {
                JsonObject server = new JsonObject();
                server.addProperty("name", name.getAsString());
                server.addProperty("key", encode(name.getAsString() + ":" + key));
                servers.add(server);
            }
            JsonObject answer = new JsonObject();
            answer.add("servers", servers);
            request.json(200, answer.toString());
        } else if (request.path.equals("/api/v1/l")) {
            String[] server = decode(request.param("key")).split(":", 2);
            if (server.length != 2 || !Titles.known(data, server[1])) {
                request.json(404, "{\"error\":\"Invalid key\"}");
                return;
            }
            // Only PrimeVid links lead to a host this server answers; every other server gets a
            // made-up link on {name}.example, where the real service would give a working embed
            // link.
            String link = server[0].equals("PrimeVid") ? "https://primevid.click/embed#" + server[1]
                    : "https://" + server[0].toLowerCase() + ".example/e/" + server[1];
            request.json(200, "{\"link\":\"" + link + "\"}");
        } else if (request.path.equals("/api/v1/video")) {
            String id = request.param("id");
            if (!Titles.known(data, id)) {
                request.send(404, "text/plain", "");
                return;
            }
            String json = "{\"source\":\"https:\\/\\/primevid.click\\/hls\\/" + id + "\\/master.m3u8\",\"title\":\"" + id + "\"}";
            request.send(200, "text/plain", hex(encrypt(data, json)) + "\n");
        } else if (request.path.startsWith("/hls/") && request.path.endsWith("/master.m3u8")
                && Titles.known(data, request.path.split("/")[2])) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n");
            for (JsonElement variant : data.getAsJsonArray("variants")) {
                String resolution = variant.getAsJsonObject().get("resolution").getAsString();
                playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variant.getAsJsonObject().get("bandwidth").getAsInt())
                        .append(",RESOLUTION=").append(resolution).append('\n')
                        .append(resolution.substring(resolution.indexOf('x') + 1)).append("/index.m3u8\n");
            }
            request.send(200, "application/vnd.apple.mpegurl", playlist.toString());
        } else {
            request.send(404, "text/plain", "");
        }
    }

    private static byte[] encrypt(JsonObject data, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(data.get("aesKey").getAsString().getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(data.get("aesIv").getAsString().getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String key) {
        try {
            return key == null ? "" : new String(Base64.getUrlDecoder().decode(key), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
