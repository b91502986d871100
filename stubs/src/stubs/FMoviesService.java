package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the FMovies API (fmovies4u.com): /api/movie/{tmdb} and /api/tv/{tmdb}/{s}/{e}
 * answer the sources and tracks of data/fmovies.json as base64 of OpenSSL "Salted__" AES-256-CBC
 * (EVP_BytesToKey with MD5), encrypted with the password the app's FMoviesProvider decrypts with;
 * /subs/{key}/{lang}.vtt serves the tracks' subtitle files.
 */
final class FMoviesService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(StubServer.data("fmovies.json")).getAsJsonObject();
        String[] path = request.path.split("/");
        if (request.path.startsWith("/subs/")) {
            List<String> languages = new ArrayList<>();
            for (JsonElement track : data.getAsJsonArray("tracks")) {
                languages.add(track.getAsJsonObject().get("srclang").getAsString());
            }
            Titles.subtitle(request, data, languages);
            return;
        }
        String key = request.path.matches("/api/movie/[^/]+") ? path[3]
                : request.path.matches("/api/tv/[^/]+/[^/]+/[^/]+") ? path[3] + "-" + path[4] + "-" + path[5] : null;
        JsonObject answer = new JsonObject();
        if (!Titles.known(data, key)) {
            answer.addProperty("success", false);
            answer.addProperty("error", "Media not found");
            request.send(200, "text/plain", encrypt(answer.toString()));
            return;
        }
        String base = "https://fmovies4u.com/";
        JsonArray tracks = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("tracks")) {
            JsonObject track = element.getAsJsonObject().deepCopy();
            track.addProperty("kind", "captions");
            track.addProperty("file", base + "subs/" + key + "/" + track.get("srclang").getAsString() + ".vtt");
            tracks.add(track);
        }
        JsonArray sources = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("servers")) {
            JsonObject server = element.getAsJsonObject();
            String name = server.get("provider").getAsString();
            String type = server.get("type").getAsString();
            boolean byQuality = server.has("qualities");
            JsonArray urls = new JsonArray();
            for (JsonElement variant : server.getAsJsonArray(byQuality ? "qualities" : "langs")) {
                JsonObject url = new JsonObject();
                url.addProperty("link", base + "media/" + key + "/" + name.toLowerCase() + "/" + variant.getAsString()
                        + (type.equals("hls") ? "/index.m3u8" : ".mp4"));
                url.addProperty("type", type);
                url.addProperty(byQuality ? "quality" : "lang", variant.getAsString());
                urls.add(url);
            }
            JsonObject source = new JsonObject();
            source.addProperty("provider", name);
            source.add("url", urls);
            source.add("tracks", tracks);
            sources.add(source);
        }
        answer.addProperty("success", true);
        answer.add("sources", sources);
        request.send(200, "text/plain", encrypt(answer.toString()));
    }

    private static String encrypt(String text) {
        try {
            Field field = Class.forName("com.sysalin.api.providers.FMoviesProvider").getDeclaredField("DECRYPT_KEY");
            field.setAccessible(true);
            byte[] password = ((String) field.get(null)).getBytes(StandardCharsets.UTF_8);
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            ByteArrayOutputStream keyIv = new ByteArrayOutputStream();
            byte[] block = new byte[0];
            while (keyIv.size() < 48) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(block);
                md5.update(password);
                md5.update(salt);
                block = md5.digest();
                keyIv.write(block);
            }
            byte[] material = keyIv.toByteArray();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(material, 32, 48)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("Salted__".getBytes(StandardCharsets.US_ASCII));
            out.write(salt);
            out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
