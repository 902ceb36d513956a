/*
 * Stand-in for the outside web services UBungee calls: Discord's webhooks and the address look-up
 * that /whois makes. One HTTP listener on loopback: a POST is a webhook post, printed as
 * "[discord <path>] content" and one "[discord <path>] embed: title | description" line per embed;
 * GET /json/<address> answers from the address ranges in the data file named by
 * -Dstandin.addresses (stubs/addresses.tsv). The proxy's JVM reaches it for the look-up through
 * the standard http.proxyHost/http.proxyPort settings.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the range file once, when start is called, so later edits to it take effect only after a
 * restart. For a look-up, the first range that holds the address wins; lines beginning with # or
 * with fewer than seven tab-separated columns are skipped. An address that no range holds gets
 * only a fail status. Any other GET is answered with 404.
 */
final class WebStandIn {

    private static final String[] FIELDS = {"country", "org", "as", "proxy", "mobile", "hosting"};

    private WebStandIn() {
    }

    static void start(int port) throws IOException {
        List<String> ranges = Files.readAllLines(Path.of(System.getProperty("standin.addresses", "addresses.tsv")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (exchange.getRequestMethod().equals("POST")) {
                    webhook(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    exchange.sendResponseHeaders(204, -1);
                } else if (path.startsWith("/json/")) {
                    reply(exchange, lookUp(ranges, path.substring("/json/".length())));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
    }

    private static synchronized void webhook(String path, String body) {
        JsonObject json = new Gson().fromJson(body, JsonObject.class);
        String name = "[discord " + path.substring(path.lastIndexOf('/') + 1) + "] ";
        if (json.has("content") && !json.get("content").isJsonNull())
            System.out.println(name + json.get("content").getAsString());
        if (json.has("embeds"))
            for (JsonElement element : json.getAsJsonArray("embeds")) {
                JsonObject embed = element.getAsJsonObject();
                System.out.println(name + "embed: " + embed.get("title").getAsString() + " | "
                        + embed.get("description").getAsString().replace("\n", " / ") + " | color " + embed.get("color"));
            }
    }

    /**
     * The first range (address/bits, tab-separated fields) that holds the address.
     */
    private static Map<String, Object> lookUp(List<String> ranges, String address) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        long ip = toLong(address);
        for (String line : ranges) {
            String[] columns = line.split("\t");
            if (line.startsWith("#") || columns.length < 7)
                continue;
            String[] range = columns[0].split("/");
            long mask = -1L << (32 - Integer.parseInt(range[1])) & 0xFFFFFFFFL;
            if ((ip & mask) == (toLong(range[0]) & mask)) {
                answer.put("status", "success");
                for (int i = 0; i < FIELDS.length; i++)
                    answer.put(FIELDS[i], i < 3 ? columns[i + 1] : Boolean.parseBoolean(columns[i + 1]));
                return answer;
            }
        }
        answer.put("status", "fail");
        return answer;
    }

    private static long toLong(String address) throws IOException {
        long value = 0;
        for (byte part : InetAddress.getByName(address).getAddress())
            value = value << 8 | (part & 0xFF);
        return value;
    }

    private static void reply(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
