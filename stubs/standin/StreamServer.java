// Stand-in for an ICY (Shoutcast-style) radio stream: GET on any path answers an endless MP3 of silent frames
// (MPEG-1 Layer III, 128 kbit/s, 48 kHz mono) sent at play speed after a 4 s burst; a client sending "Icy-MetaData: 1"
// gets icy-metaint and StreamTitle='Artist - Title' blocks, the title moving through the data file stream-titles.txt
// every secondsPerTitle (1 or more). Paths starting /missing answer 404. Start: StreamServer.start(secondsPerTitle); a
// stream URL is url() + any path, e.g. url() + "r01.mp3".
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class StreamServer extends LoopbackServer {
    private static final int BYTES_PER_SECOND = 16000;
    private static final int META_INTERVAL = 8000;
    private final List<String> titles;
    private final int secondsPerTitle;

    private StreamServer(int secondsPerTitle) throws IOException {
        titles = Files.readAllLines(dataFile("stream-titles.txt").toPath(), StandardCharsets.UTF_8);
        titles.removeIf(String::isBlank);
        this.secondsPerTitle = secondsPerTitle;
    }

    public static StreamServer start(int secondsPerTitle) throws IOException { return new StreamServer(secondsPerTitle); }

    private static byte[] silentFrame() {
        byte[] frame = new byte[384];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x94;
        frame[3] = (byte) 0xC0;
        return frame;
    }

    private static byte[] metadata(String title) {
        if (title == null) return new byte[1];
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/missing")) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
        exchange.getResponseHeaders().set("icy-br", "128");
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        exchange.sendResponseHeaders(200, 0);
        byte[] frame = silentFrame();
        byte[] chunk = new byte[META_INTERVAL];
        long start = System.currentTimeMillis();
        long sent = 0;
        String lastTitle = null;
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                long elapsed = System.currentTimeMillis() - start;
                if (sent > (elapsed / 1000.0 + 4) * BYTES_PER_SECOND) {
                    Thread.sleep(50);
                    continue;
                }
                for (int i = 0; i < chunk.length; i++) chunk[i] = frame[(int) ((sent + i) % frame.length)];
                out.write(chunk);
                sent += chunk.length;
                if (icy) {
                    String title = titles.get((int) (elapsed / 1000 / secondsPerTitle % titles.size()));
                    out.write(metadata(title.equals(lastTitle) ? null : title));
                    lastTitle = title;
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        }
    }
}
