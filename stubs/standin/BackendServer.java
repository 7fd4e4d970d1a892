// Stand-in for the app's PHP backend: insertPurchaseToken.php stores the token and echoes it as the body;
// increaseRadioClicks.php counts clicks per station id. Start: BackendServer.start(); point the backend base URL at url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer extends LoopbackServer {
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final Map<String, Integer> clicks = new ConcurrentHashMap<>();

    private BackendServer() throws IOException {}

    public static BackendServer start() throws IOException { return new BackendServer(); }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange);
        if (path.endsWith("/insertPurchaseToken.php")) {
            String token = q.getOrDefault("purchase_token", "");
            if (!token.isEmpty()) tokens.add(token);
            reply(exchange, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/increaseRadioClicks.php") && q.containsKey("id")) {
            clicks.merge(q.get("id"), 1, Integer::sum);
            reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
