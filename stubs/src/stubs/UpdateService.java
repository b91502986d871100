package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the update service (updates.example): /v/version.json answers the Version,
 * Changelog and UpdateURL of data/updates.json; any other /v/ path serves that file from
 * data/updates/.
 */
final class UpdateService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        if (request.path.equals("/v/version.json")) {
            request.json(200, StubServer.data("updates.json"));
            return;
        }
        String name = request.path.startsWith("/v/") ? request.path.substring(3) : "";
        Path file = StubServer.dataDir().resolve("updates").resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || !Files.isRegularFile(file)) {
            request.send(404, "text/plain", "not found");
            return;
        }
        request.send(200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }
}
