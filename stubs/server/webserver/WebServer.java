// Stand-in for the app's web server (terms_of_service.php, join.php, balance.php), which can't be had here:
// a small HTTP server on the JDK's com.sun.net.httpserver that answers the app's form-encoded POSTs with JSON,
// its users kept in memory. Alone: java stubs/server/webserver/WebServer.java [port] (8085, as R.string.website says).
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class WebServer {
    /** What a new user starts with and what each boost adds, in MB. */
    public static final int START_BALANCE = 100, BOOST = 50;
    /** Terms title and text by language; English where a language has none. */
    static final Map<String, String[]> TERMS = Map.of(
            "en", new String[]{"Terms of service", "Your balance is tied to this phone. Watching an ad raises it."},
            "ar", new String[]{"شروط الخدمة", "رصيدك مرتبط بهذا الهاتف، ومشاهدة إعلان ترفعه."});

    private final HttpServer http;
    private final Map<String, String> idsByMac = new HashMap<>();
    private final Map<String, Integer> balances = new HashMap<>();

    public WebServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        serve("/terms_of_service.php", form -> {
            String[] terms = TERMS.getOrDefault(form.get("lang"), TERMS.get("en"));
            return json("terms_title", terms[0], "terms", terms[1]);
        });
        serve("/join.php", form -> {
            String id = join(form.getOrDefault("macAddress", ""));
            return json("result", "active", "id", id, "balance", balance(id));
        });
        serve("/balance.php", form -> {
            String id = form.get("id");
            if (balance(id) == null) return json("result", "unregistered");
            if ("boost".equals(form.get("request"))) boost(id);
            return json("result", "accepted", "balance", balance(id));
        });
        http.start();
    }

    /** Starts the server at the port of the app's website setting, such as http://localhost:8085/. */
    public static WebServer at(String website) throws IOException {
        return new WebServer(URI.create(website).getPort());
    }

    public void stop() {
        http.stop(0);
    }

    /** The id of the user with this MAC address, registered now if new. */
    public synchronized String join(String macAddress) {
        return idsByMac.computeIfAbsent(macAddress, mac -> {
            String id = String.valueOf(balances.size() + 1);
            balances.put(id, START_BALANCE);
            return id;
        });
    }

    /** The user's balance, null for an id that is not registered. */
    public synchronized Integer balance(String id) {
        return balances.get(id);
    }

    private synchronized void boost(String id) {
        balances.put(id, balances.get(id) + BOOST);
    }

    private void serve(String path, Function<Map<String, String>, String> answer) {
        http.createContext(path, exchange -> {
            byte[] reply = answer.apply(form(exchange)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    /** The request's form fields, as the app posts them: a=1&b=2& */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A JSON object from name, value pairs; numbers stay numbers. */
    private static String json(Object... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) json.append(',');
            json.append(quote(pairs[i].toString())).append(':');
            json.append(pairs[i + 1] instanceof Number ? pairs[i + 1].toString() : quote(pairs[i + 1].toString()));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        new WebServer(port);
        System.out.println("web server stand-in on http://localhost:" + port + "/");
    }
}
