/*
 * Stand-in for the app's own backend, which cannot be had here: a small working HTTP server that
 * answers every URL resource of the app (res/values/strings.xml) from backend-data.txt. It keeps
 * the counted views, favourites, downloads and the feedback in memory, and renders each image as
 * a plain solid-colour picture of the right size for its id.
 *
 * Run: java stubs/server/backend/BackendServer.java [port] [data file]
 * (port 8080 and stubs/server/backend-data.txt by default).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    static final long DAY = 24L * 60 * 60 * 1000;
    /** Sort keys that order by a count, with the period counted (0: all time). */
    static final Map<String, Long> PERIODS = Map.of("views", 0L, "downloads", 0L, "favorites", 0L, "todays", DAY,
            "weekly", 7 * DAY, "monthly", 30 * DAY, "6months", 182 * DAY, "yearly", 365 * DAY);
    /** Image kinds: width and height of each. */
    static final Map<String, int[]> SIZES = new HashMap<>();
    static {
        SIZES.put("fhd", new int[]{1080, 1920});
        SIZES.put("uhd", new int[]{2160, 3840});
        SIZES.put("small", new int[]{270, 480});
        SIZES.put("cover", new int[]{640, 360});
        SIZES.put("apps", new int[]{192, 192});
    }

    final Map<String, String[]> categories = new LinkedHashMap<>();
    /** Wallpaper id to {category id, uhd}, in upload order. */
    final Map<String, String[]> wallpapers = new LinkedHashMap<>();
    final List<String[]> moreApps = new ArrayList<>();
    public String versionCode = "1", importantUpdate = "no";
    /** Counted events: {kind, wallpaper id, time in ms}. */
    final List<Object[]> events = new ArrayList<>();
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, byte[]> imageCache = new HashMap<>();
    private HttpServer server;

    public BackendServer(Path dataFile) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "version":
                    versionCode = f[1];
                    importantUpdate = f[2];
                    break;
                case "category":
                    categories.put(f[1], Arrays.copyOfRange(f, 1, f.length));
                    break;
                case "wallpaper":
                    wallpapers.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "moreapp":
                    moreApps.add(Arrays.copyOfRange(f, 1, f.length));
                    break;
                default:
                    events.add(new Object[]{f[0], f[1], now - Long.parseLong(f[2]) * DAY});
            }
        }
    }

    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String sort = form.getOrDefault("sort", "latest");
        if (path.startsWith("/images/")) {
            String[] parts = path.split("/");
            byte[] image = parts.length == 4 ? image(parts[2], parts[3]) : null;
            if (image == null) {
                send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, parts[2].equals("apps") ? "image/png" : "image/jpeg", image);
            }
            return;
        }
        String body;
        switch (path) {
            case "/categories":
                body = json(new ArrayList<>(categories.values()), "id", "name", "package_name");
                break;
            case "/gallery":
            case "/trending":
                body = albums(null, sort);
                break;
            case "/category":
                body = albums(form.getOrDefault("cat", ""), sort);
                break;
            case "/top/daily":
                body = albums(null, "todays");
                break;
            case "/top/weekly":
                body = albums(null, "weekly");
                break;
            case "/count/view":
            case "/count/favorite":
            case "/count/download":
                body = count(path.substring("/count/".length()), form.get("imagename"));
                break;
            case "/size/fhd":
            case "/size/uhd":
                body = size(path.substring("/size/".length()), form.get("imagename"));
                break;
            case "/moreapps":
                body = json(moreApps, "id", "name", "package_name");
                break;
            case "/version":
                body = "[{\"ver_code\": \"" + versionCode + "\", \"imp_update\": \"" + importantUpdate + "\"}]";
                break;
            case "/feedback":
                feedback.add(form.getOrDefault("feedback", ""));
                System.out.println("feedback: " + form.get("feedback"));
                body = "1";
                break;
            default:
                send(exchange, 404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, body.startsWith("[") ? "application/json" : "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    synchronized String count(String kind, String id) {
        if (id == null || !wallpapers.containsKey(id)) {
            return "-1";
        }
        events.add(new Object[]{kind, id, System.currentTimeMillis()});
        return String.valueOf(countOf(kind, id, 0));
    }

    /** The size of the wallpaper id's image of that kind as the app shows it, or "-1" when there is none. */
    public String size(String kind, String id) throws IOException {
        byte[] image = image(kind, id + ".jpg");
        return image == null ? "-1" : formatSize(image.length);
    }

    /** Adds a wallpaper as the newest upload, as the real backend's upload does. */
    public synchronized void upload(String id, String cat, String uhd) {
        wallpapers.put(id, new String[]{cat, uhd});
    }

    /** Takes a wallpaper down: it is no longer listed, counted or served. */
    public synchronized void takeDown(String id) {
        wallpapers.remove(id);
    }

    /** Events of kind for the wallpaper id, only those younger than maxAge ms when it is above 0. */
    public synchronized int countOf(String kind, String id, long maxAge) {
        long since = maxAge > 0 ? System.currentTimeMillis() - maxAge : Long.MIN_VALUE;
        int n = 0;
        for (Object[] e : events) {
            if (e[0].equals(kind) && e[1].equals(id) && (long) e[2] >= since) {
                n++;
            }
        }
        return n;
    }

    /** The wallpapers of category cat (all when null) in the order sort names, as the app's JSON. */
    public synchronized String albums(String cat, String sort) {
        final List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String[]> w : wallpapers.entrySet()) {
            if (cat == null || w.getValue()[0].equals(cat)) {
                ids.add(w.getKey());
            }
        }
        if (sort.equals("random") || sort.equals("shuffle")) {
            Collections.shuffle(ids);
        } else if (PERIODS.containsKey(sort)) {
            String kind = sort.equals("downloads") ? "download" : sort.equals("favorites") ? "favorite" : "view";
            final Map<String, Integer> counts = new HashMap<>();
            for (String id : ids) {
                counts.put(id, countOf(kind, id, PERIODS.get(sort)));
            }
            // Newest first among equal counts.
            Collections.reverse(ids);
            ids.sort(Comparator.comparing(counts::get).reversed());
        } else if (!sort.equals("old")) {
            Collections.reverse(ids);
        }
        List<String[]> rows = new ArrayList<>();
        for (String id : ids) {
            String[] w = wallpapers.get(id);
            rows.add(new String[]{id, categories.containsKey(w[0]) ? categories.get(w[0])[1] : w[0], String.valueOf(countOf("view", id, 0)), w[1]});
        }
        return json(rows, "id", "catname", "viewcount", "uhd");
    }

    /** A JSON array of objects, one a row, whose keys take the row's fields in order. */
    static String json(List<String[]> rows, String... keys) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] row : rows) {
            sb.append(sb.length() > 1 ? "," : "").append("{");
            for (int i = 0; i < keys.length && i < row.length; i++) {
                sb.append(i > 0 ? "," : "").append('"').append(keys[i]).append("\":\"")
                        .append(row[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            sb.append("}");
        }
        return sb.append("]").toString();
    }

    /** The image of that kind for a file name such as "1001.jpg", or null when there is none. */
    synchronized byte[] image(String kind, String fileName) throws IOException {
        int[] size = SIZES.get(kind);
        String format = "apps".equals(kind) ? "png" : "jpg";
        if (size == null || !fileName.endsWith("." + format)) {
            return null;
        }
        String id = fileName.substring(0, fileName.length() - format.length() - 1);
        boolean exists;
        if (kind.equals("cover")) {
            exists = categories.containsKey(id);
        } else if (kind.equals("apps")) {
            exists = false;
            for (String[] app : moreApps) {
                exists |= app[0].equals(id);
            }
        } else {
            exists = wallpapers.containsKey(id) && (!kind.equals("uhd") || wallpapers.get(id)[1].equals("yes"));
        }
        if (!exists) {
            return null;
        }
        byte[] bytes = imageCache.get(kind + "/" + fileName);
        if (bytes == null) {
            BufferedImage picture = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = picture.createGraphics();
            g.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
            g.fillRect(0, 0, size[0], size[1]);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, format.equals("jpg") ? "jpeg" : "png", out);
            bytes = out.toByteArray();
            imageCache.put(kind + "/" + fileName, bytes);
        }
        return bytes;
    }

    static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return bytes < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", bytes / 1024.0) : String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/backend-data.txt");
        new BackendServer(data).start(port);
        System.out.println("Backend stand-in serving " + data + " on http://localhost:" + port + "/");
    }
}
