package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside services the app calls: one HTTPS server on 127.0.0.1:443 that
 * tells the services apart by the Host header. stubs/hosts maps every host the code names to
 * this machine (-Djdk.net.hosts.file), and the build makes the certificate (every host in its
 * SAN) and the trust store with keytool. Data comes from stubs/data, or from the folder named
 * by the system property stubs.data or the environment variable STUBS_DATA.
 */
public final class StubServer {

    /** One outside service. */
    public interface Service {
        void handle(Request request) throws IOException;
    }

    private static final Map<String, Service> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put("updates.example", new UpdateService());
        MultiEmbedService multiEmbed = new MultiEmbedService();
        SERVICES.put("multiembed.mov", multiEmbed);
        SERVICES.put("streamingnow.mov", multiEmbed);
        PrimeSrcService primeSrc = new PrimeSrcService();
        SERVICES.put("primesrc.me", primeSrc);
        SERVICES.put("primevid.click", primeSrc);
        KMMoviesService kmMovies = new KMMoviesService();
        SERVICES.put("kmmovies.best", kmMovies);
        SERVICES.put("flexplayer.example", kmMovies);
        SERVICES.put("fmovies4u.com", new FMoviesService());
        SERVICES.put("streams.example", new HiAnimeService());
        SERVICES.put("stream-resolver.example", new EpornerService());
        SERVICES.put("torrentio.strem.fun", new TorrentioService());
        StreamJsonService streamJson = new StreamJsonService();
        for (String host : new String[] {"streams.provider.example", "4khdhub.provider.example",
                "moviesmod.provider.example", "twoembed.provider.example", "uhdmovies.provider.example",
                "vidrock.provider.example", "vidzee.provider.example", "vixsrc.provider.example", "video-leech.pro"}) {
            SERVICES.put(host, streamJson);
        }
        SERVICES.put("api.themoviedb.org", new TmdbService());
        SERVICES.put("image.tmdb.org", new TmdbService());
        SERVICES.put("catalog.example", new CatalogService());
        LiveTvService liveTv = new LiveTvService();
        for (String host : new String[] {"livetv.example", "playlists.example", "iptv-org.github.io",
                "vavoo.example", "tvnow.to.example", "ddl.example"}) {
            SERVICES.put(host, liveTv);
        }
        SERVICES.put("video-api.example", new VideoApiService());
        RealDebridService realDebrid = new RealDebridService();
        SERVICES.put("api.real-debrid.com", realDebrid);
        SERVICES.put("real-debrid.com", realDebrid);
        SERVICES.put("www.premiumize.me", new PremiumizeService());
        SERVICES.put("api.torbox.app", new TorBoxService());
        TraktService trakt = new TraktService();
        SERVICES.put("api.trakt.tv", trakt);
        SERVICES.put("trakt.tv", trakt);
    }

    private static HttpsServer server;

    private StubServer() {
    }

    /** Starts the server once per JVM; a server already on the port is left to answer. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stubs.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore",
                "target/stubs/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                    Integer.getInteger("stubs.port", 443)), 50);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            Service service = SERVICES.get(request.host);
            if (service == null) {
                request.send(404, "text/plain", "no stand-in for " + request.host);
            } else {
                service.handle(request);
            }
        } catch (RuntimeException e) {
            request.send(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The data folder. */
    public static Path dataDir() {
        String dir = System.getProperty("stubs.data", System.getenv("STUBS_DATA"));
        return Paths.get(dir != null ? dir : "stubs/data");
    }

    /** A file of the data folder as text. */
    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir().resolve(name)), StandardCharsets.UTF_8);
    }

    /** One request, with what the services read of it and how they answer. */
    public static final class Request {
        public final HttpExchange exchange;
        public final String host;
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            body = out.toString(StandardCharsets.UTF_8);
        }

        /** A query parameter, or a form field of the body. */
        public String param(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(body, form);
            return form.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void send(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void json(int status, String json) throws IOException {
            send(status, "application/json; charset=utf-8", json);
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }
}
