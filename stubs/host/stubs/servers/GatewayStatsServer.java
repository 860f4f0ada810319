// Stands in for the VPN gateway's stats endpoint (port 8125): GET answers the three effectiveness
// figures (javascript, css_filter, image_rewrite) from the data it was given.
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayStatsServer {
    private static volatile double javascript, cssFilter, imageRewrite;
    /** When set, the status and body answered in place of the figures (e.g. malformed JSON). */
    private static volatile int status = 200;
    private static volatile String override = null;
    private static final AtomicInteger requests = new AtomicInteger();

    public static void start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8125), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                String body = override != null ? override : String.format(Locale.ROOT,
                        "{\"javascript\":{\"effectiveness\":%s},\"css_filter\":{\"effectiveness\":%s},"
                                + "\"image_rewrite\":{\"effectiveness\":%s}}",
                        javascript, cssFilter, imageRewrite);
                StandIns.respond(exchange, status, body);
            });
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The figures the gateway measured. */
    public static void setData(double javascript, double cssFilter, double imageRewrite) {
        GatewayStatsServer.javascript = javascript;
        GatewayStatsServer.cssFilter = cssFilter;
        GatewayStatsServer.imageRewrite = imageRewrite;
        status = 200;
        override = null;
    }

    /** Answers every request with this status and body until setData. */
    public static void answer(int status, String body) {
        GatewayStatsServer.status = status;
        override = body;
    }

    public static int requests() {
        return requests.get();
    }
}
