// Stand-in for the Parse server (https://parse.example/parse/): HTTPS on 127.0.0.2:443 with the
// stand-ins' certificate, the part of the Parse REST API that the SDK calls. Records each object
// saved (POST /parse/classes/<Class>, answered with its objectId and createdAt) and each analytics
// event (POST /parse/events/<name>); answers anything else with an empty JSON object.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseServer {
    /** What an app left here: "classes/<Class>" or "events/<name>", the JSON it sent, and its installation. */
    public static class Entry {
        public final String path;
        public final JSONObject fields;
        public final String installationId;

        Entry(String path, JSONObject fields, String installationId) {
            this.path = path;
            this.fields = fields;
            this.installationId = installationId;
        }
    }

    public static final List<Entry> entries = new CopyOnWriteArrayList<>();

    public static void start() {
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ReportServer.sslContext()));
            server.createContext("/parse/", ParseServer::handle);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of each entry that the installation left under the path, oldest first. */
    public static List<JSONObject> find(String path, String installationId) {
        List<JSONObject> found = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.path.equals(path) && entry.installationId.equals(installationId)) {
                found.add(entry.fields);
            }
        }
        return found;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath().substring("/parse/".length());
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (exchange.getRequestMethod().equals("POST")
                    && (path.startsWith("classes/") || path.startsWith("events/"))) {
                entries.add(new Entry(path, body.isEmpty() ? new JSONObject() : new JSONObject(body),
                        String.valueOf(exchange.getRequestHeaders().getFirst("X-Parse-Installation-Id"))));
                if (path.startsWith("classes/")) {
                    status = 201;
                    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                    answer.put("objectId", UUID.randomUUID().toString().substring(0, 10));
                    answer.put("createdAt", iso.format(new Date()));
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        StandIns.respond(exchange, status, answer.toString());
    }
}
