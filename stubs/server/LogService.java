// Stand-in for the log service behind the SLS region endpoint, on 127.0.0.1 (a run reaches it as the JVM's
// http proxy): takes put-logs calls (POST /logstores/STORE/shards/lb on host PROJECT.ENDPOINT), keeps each
// log group posted to a store it has, and answers 404 LogStoreNotExist for a store it has not.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogService {
    private static final Pattern PUT_LOGS = Pattern.compile("/logstores/([^/]+)/shards/lb");

    /** A log group as kept: the project (first label of the Host), the store and the posted JSON. */
    public static class Received {
        public final String project;
        public final String logStore;
        public final JSONObject group;

        Received(String project, String logStore, JSONObject group) {
            this.project = project;
            this.logStore = logStore;
            this.group = group;
        }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> stores = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requestIds = new AtomicInteger();
    private final HttpServer http;

    public LogService() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** How many calls it has answered. */
    public int answered() {
        return requestIds.get();
    }

    public void createStore(String name) {
        stores.add(name);
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Any request is taken whether or not it carries an Authorization header or signature, and the
     * project named in the Host is never checked, unlike the real SLS put-logs API, which refuses
     * unsigned requests.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = PUT_LOGS.matcher(exchange.getRequestURI().getPath());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                answer(exchange, 400, "InvalidRequest", "not a put-logs call: " + exchange.getRequestURI());
            } else if (!stores.contains(path.group(1))) {
                answer(exchange, 404, "LogStoreNotExist", "logstore " + path.group(1) + " does not exist");
            } else {
                received.add(new Received(host.split("\\.")[0], path.group(1), new JSONObject(body)));
                answer(exchange, 200, null, null);
            }
        } catch (org.json.JSONException e) {
            answer(exchange, 400, "PostBodyInvalid", e.getMessage());
        }
    }

    private void answer(HttpExchange exchange, int status, String errorCode, String message) throws IOException {
        byte[] body = new byte[0];
        if (errorCode != null) {
            body = ("{\"errorCode\":" + JSONObject.quote(errorCode) + ",\"errorMessage\":" + JSONObject.quote(message) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.getResponseHeaders().set("x-log-requestid", "local-" + requestIds.incrementAndGet());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
