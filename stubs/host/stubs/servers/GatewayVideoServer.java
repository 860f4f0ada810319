// Stands in for the VPN gateway's video auth endpoint (port 8130): GET ?v=<video page link>&c=<user id>
// counts the user's views in the current period and answers url (where the gateway streams that
// page's video; none for a link that is itself a media file), views, maxViewsPerPeriod and
// timeLimit (seconds a user past the limit may watch); 402 with the same JSON past the limit.
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GatewayVideoServer {
    private static final long PERIOD_MS = 24 * 3600 * 1000L;
    private static final Map<String, long[]> views = new HashMap<>(); // user -> {period start, views}
    private static int maxViewsPerPeriod, timeLimit;

    public static void start(int maxViewsPerPeriod, int timeLimit) {
        GatewayVideoServer.maxViewsPerPeriod = maxViewsPerPeriod;
        GatewayVideoServer.timeLimit = timeLimit;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8130), 0);
            server.createContext("/", exchange -> {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                int status;
                String body;
                try {
                    String user = query.get("c");
                    URI link = new URI(query.get("v"));
                    if (user == null || user.isEmpty() || link.getHost() == null) {
                        throw new IllegalArgumentException("v must be a link and c a user id");
                    }
                    int count = count(user);
                    JSONObject answer = new JSONObject().put("views", count)
                            .put("maxViewsPerPeriod", maxViewsPerPeriod).put("timeLimit", timeLimit);
                    if (!link.getPath().matches("(?i).*\\.(mp4|webm|3gp|m3u8)")) {
                        answer.put("url", "http://video-play/" + link.getRawAuthority() + link.getRawPath()
                                + (link.getRawQuery() == null ? "" : "?" + link.getRawQuery()));
                    }
                    status = count > maxViewsPerPeriod ? 402 : 200;
                    body = answer.toString();
                } catch (Exception e) {
                    status = 400;
                    body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                }
                StandIns.respond(exchange, status, body);
            });
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized int count(String user) {
        long now = System.currentTimeMillis();
        long[] period = views.get(user);
        if (period == null || now - period[0] >= PERIOD_MS) {
            period = new long[] {now, 0};
            views.put(user, period);
        }
        return (int) ++period[1];
    }

    /** The views the gateway counted for the user in the current period. */
    public static synchronized int views(String user) {
        long[] period = views.get(user);
        return period == null ? 0 : (int) period[1];
    }
}
