// Starts, once per JVM, the stand-ins for the servers that the app talks to.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StandIns {
    private static boolean started = false;

    public static synchronized void startAll() {
        if (started) {
            return;
        }
        started = true;
        VpnServer.start();
        ReportServer.start();
        ParseServer.start();
        GatewayStatsServer.start();
        GatewayVideoServer.start(10, 120);
    }

    /** Answers an HTTP request with the status and body. */
    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
