package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the games catalogue (catalog.example): /games/snes_games.json is data/games.json;
 * each ROM it lists is made here, "kb" KiB of made-up bytes with a LoROM header carrying the
 * title (an entry marked "cut" breaks off a second after its first half); each cover it lists
 * is data/games-cover.png. Anything else is 404.
 */
final class CatalogService implements StubServer.Service {

    @Override
    public void handle(StubServer.Request request) throws IOException {
        String catalogue = StubServer.data("games.json");
        if (request.path.equals("/games/snes_games.json")) {
            request.json(200, catalogue);
            return;
        }
        String url = "https://catalog.example" + request.path;
        for (JsonElement element : JsonParser.parseString(catalogue).getAsJsonObject().getAsJsonArray("snes")) {
            JsonObject game = element.getAsJsonObject();
            if (url.equals(game.get("image").getAsString())) {
                request.send(200, "image/png", Files.readAllBytes(StubServer.dataDir().resolve("games-cover.png")));
                return;
            }
            if (url.equals(game.get("file").getAsString())) {
                byte[] rom = rom(game.get("title").getAsString(), game.get("kb").getAsInt());
                if (!game.has("cut")) {
                    request.send(200, "application/octet-stream", rom);
                    return;
                }
                // Half the image as one chunk, then, as on a slow link, the connection drops a second
                // later before the next one.
                byte[] chunk = (Integer.toHexString(rom.length / 2) + "\r\n").getBytes(StandardCharsets.US_ASCII);
                request.exchange.getResponseHeaders().set("Transfer-Encoding", "chunked");
                request.exchange.sendResponseHeaders(200, chunk.length + rom.length / 2 + 1);
                OutputStream out = request.exchange.getResponseBody();
                out.write(chunk);
                out.write(rom, 0, rom.length / 2);
                out.flush();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IOException("connection cut");
            }
        }
        request.send(404, "text/plain", "not found");
    }

    /** A LoROM image: code at $8000 looping on itself, the header at 0x7FC0, reset vector $8000. */
    private static byte[] rom(String title, int kb) {
        byte[] rom = new byte[kb * 1024];
        for (int i = 0; i < rom.length; i++) {
            rom[i] = (byte) (title.hashCode() * 31 + i * 7);
        }
        byte[] code = {0x78, 0x18, (byte) 0xFB, 0x4C, 0x03, (byte) 0x80}; // SEI CLC XCE JMP $8003
        System.arraycopy(code, 0, rom, 0, code.length);
        byte[] name = String.format("%-21.21s", title.toUpperCase(Locale.ROOT)).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, rom, 0x7FC0, 21);
        rom[0x7FD5] = 0x20; // LoROM
        rom[0x7FD6] = 0;    // ROM only
        rom[0x7FD7] = (byte) (31 - Integer.numberOfLeadingZeros(kb)); // size: 1 KiB << n
        rom[0x7FD8] = 0;    // no SRAM
        rom[0x7FD9] = 1;    // region
        rom[0x7FFC] = 0x00;
        rom[0x7FFD] = (byte) 0x80;
        rom[0x7FDC] = (byte) 0xFF; // complement 0xFFFF, checksum 0 while summing
        rom[0x7FDD] = (byte) 0xFF;
        rom[0x7FDE] = 0;
        rom[0x7FDF] = 0;
        int sum = 0;
        for (byte b : rom) {
            sum += b & 0xFF;
        }
        sum &= 0xFFFF;
        rom[0x7FDC] = (byte) ~sum;
        rom[0x7FDD] = (byte) (~sum >> 8);
        rom[0x7FDE] = (byte) sum;
        rom[0x7FDF] = (byte) (sum >> 8);
        return rom;
    }
}
