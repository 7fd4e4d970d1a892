// Stand-in for the iTunes search API: /search?term=...[&limit=n] finds catalogue entries (data file
// itunes-catalogue.tsv: artist, title, album, year) holding every word of the term, and answers in the API's JSON
// shape; artworkUrl100 points at /artwork/, served from artwork.png. Start: ITunesServer.start(); base URL url().
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ITunesServer extends LoopbackServer {
    private final List<String[]> catalogue = new ArrayList<>();

    private ITunesServer() throws IOException {
        for (String line : Files.readAllLines(dataFile("itunes-catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length == 4) catalogue.add(f);
        }
    }

    public static ITunesServer start() throws IOException { return new ITunesServer(); }

    private static List<String> words(String s) {
        // like the real search, accents do not matter
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return Arrays.asList(plain.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" "));
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/artwork/")) {
            reply(exchange, 200, "image/png", Files.readAllBytes(dataFile("artwork.png").toPath()));
            return;
        }
        if (!path.equals("/search")) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> q = query(exchange);
        List<String> term = words(q.getOrDefault("term", ""));
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = 0; i < catalogue.size() && results.size() < limit; i++) {
            String[] e = catalogue.get(i);
            if (!words(e[0] + " " + e[1]).containsAll(term)) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("wrapperType", "track");
            r.put("kind", "song");
            r.put("artistId", 1000 + Math.abs(e[0].hashCode() % 100000));
            r.put("artistName", e[0]);
            r.put("trackName", e[1]);
            r.put("collectionName", e[2]);
            r.put("artworkUrl100", url() + "artwork/" + (i + 1) + ".png");
            r.put("releaseDate", e[3] + "-01-01T12:00:00Z");
            results.add(r);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("resultCount", results.size());
        body.put("results", results);
        reply(exchange, 200, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
