// Stand-in for the game's servers (map list and map files, purchase and code checks, ratings), run as the emulator's HTTP proxy.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Usage: java stubs/StandIn.java <port> <mapsDir>, then start the emulator with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. Requests are routed by host and path:
 * <ul>
 * <li>game.example /levels/&lt;lang&gt;/spisok.txt: the map list, computed from the level files in mapsDir;</li>
 * <li>game.example /levels/&lt;lang&gt;/&lt;name&gt;: the file &lt;name&gt; (or &lt;name&gt;.png) from mapsDir;</li>
 * <li>wap.game.example and pay.game.example (siteUrl, Levels.levelsBase): always 200 "UNPAID";</li>
 * <li>ratings.studio.example /ratings?name=N[&amp;score=S]: keeps each name's best score in memory and
 * answers total, rank (of N, 0 if absent) and the top ten as name&lt;i&gt;/score&lt;i&gt;.</li>
 * </ul>
 * A level file is any *.txt in mapsDir with a mapName key; its optional keys title, description and
 * version (default: file name, title, 1.0.1) fill the list. Every other request gets 404.
 * All text answers are CR LF key=value lines, the format of the game's PropertyFile.
 */
public class StandIn {
    static final String MAPS_HOST = "game.example";
    static final String MAPS_PREFIX = "/levels/";
    static final List<String> BILLING_HOSTS = Arrays.asList("wap.game.example", "pay.game.example");
    static final String RATINGS_HOST = "ratings.studio.example";
    static final String RATINGS_PATH = "/ratings";
    static final int TOP_SIZE = 10;

    static File mapsDir;
    static final Map<String, Integer> bestScores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/StandIn.java <port> <mapsDir>");
            System.exit(2);
        }
        mapsDir = new File(args[1]);
        if (!mapsDir.isDirectory()) {
            System.err.println("not a folder: " + mapsDir);
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandIn::handle);
        server.start();
        System.out.println("StandIn listening on 127.0.0.1:" + args[0] + ", maps from " + mapsDir.getAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            drain(exchange.getRequestBody());
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            }
            String path = uri.getPath();
            int code = route(exchange, host.toLowerCase(), path, uri.getRawQuery());
            System.out.println(exchange.getRequestMethod() + " " + host + path
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + " -> " + code);
        } catch (RuntimeException | IOException e) {
            System.out.println("error: " + e);
            try {
                send(exchange, 500, "error".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException | RuntimeException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static int route(HttpExchange exchange, String host, String path, String query) throws IOException {
        if (host.equals(MAPS_HOST) && path.startsWith(MAPS_PREFIX)) {
            String rest = path.substring(MAPS_PREFIX.length());
            int slash = rest.indexOf('/');
            String name = slash > 0 ? rest.substring(slash + 1) : "";
            if (name.equals("spisok.txt")) {
                return send(exchange, 200, mapList());
            }
            File file = mapFile(name);
            return file != null ? send(exchange, 200, Files.readAllBytes(file.toPath())) : notFound(exchange);
        }
        if (BILLING_HOSTS.contains(host)) {
            return send(exchange, 200, "UNPAID".getBytes(StandardCharsets.US_ASCII));
        }
        if (host.equals(RATINGS_HOST) && path.equals(RATINGS_PATH)) {
            return ratings(exchange, query);
        }
        return notFound(exchange);
    }

    /** A plain file name in mapsDir, tried as given and with .png (tilesets are asked for without it). */
    static File mapFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        File file = new File(mapsDir, name);
        if (!file.isFile()) {
            file = new File(mapsDir, name + ".png");
        }
        return file.isFile() ? file : null;
    }

    static byte[] mapList() throws IOException {
        File[] files = mapsDir.listFiles((dir, name) -> name.endsWith(".txt") && !name.equals("spisok.txt"));
        Arrays.sort(files);
        StringBuilder list = new StringBuilder();
        int index = 0;
        for (File file : files) {
            Map<String, String> level = readProperties(file);
            if (!level.containsKey("mapName")) {
                continue;
            }
            String title = level.getOrDefault("title", file.getName().replaceFirst("\\.txt$", ""));
            line(list, "map" + index, file.getName());
            line(list, "mapDescription" + index, level.getOrDefault("description", title));
            line(list, "mapName" + index, title);
            line(list, "mapVersion" + index, level.getOrDefault("version", "1.0.1"));
            index++;
        }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads CR LF key=value lines as the game does: the last '=' splits key from value. */
    static Map<String, String> readProperties(File file) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            int equals = line.lastIndexOf('=');
            if (equals >= 0) {
                values.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        return values;
    }

    static int ratings(HttpExchange exchange, String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String name = clean(params.getOrDefault("name", ""));
        String score = params.get("score");
        StringBuilder answer = new StringBuilder();
        synchronized (bestScores) {
            if (score != null) {
                int value;
                try {
                    value = Integer.parseInt(score);
                } catch (NumberFormatException e) {
                    return send(exchange, 400, "bad score".getBytes(StandardCharsets.US_ASCII));
                }
                if (name.isEmpty() || value < 0) {
                    return send(exchange, 400, "bad submit".getBytes(StandardCharsets.US_ASCII));
                }
                bestScores.merge(name, value, Math::max);
            }
            List<Map.Entry<String, Integer>> table = new ArrayList<>(new TreeMap<>(bestScores).entrySet());
            table.sort((a, b) -> b.getValue() - a.getValue());
            int rank = 0;
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i).getKey().equals(name)) {
                    rank = i + 1;
                }
            }
            line(answer, "total", String.valueOf(table.size()));
            line(answer, "rank", String.valueOf(rank));
            for (int i = 0; i < table.size() && i < TOP_SIZE; i++) {
                line(answer, "name" + i, table.get(i).getKey());
                line(answer, "score" + i, String.valueOf(table.get(i).getValue()));
            }
        }
        return send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Drops what would break a key=value line. */
    static String clean(String name) {
        return name.replaceAll("[=\\p{Cntrl}]", "").trim();
    }

    static void line(StringBuilder out, String key, String value) {
        out.append(key).append('=').append(value).append("\r\n");
    }

    static int notFound(HttpExchange exchange) throws IOException {
        return send(exchange, 404, "not found".getBytes(StandardCharsets.US_ASCII));
    }

    static int send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return code;
    }

    static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        while (in.read(buffer) != -1) {
        }
    }
}
