/*
 * Answers four map web services from one loopback HTTP server. start binds the port once and loads
 * the tab-separated places file into the shared places list. It then routes each path to a
 * handler, which parses the query and picks places either by text match or through nearest, a
 * flat-earth distance check. Each handler writes its JSON or PNG answer through send.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stands in for the four map web services of com.obmevik.map, which cannot be reached from here:
 * Naver local search (NaverSearchPlace), the Dawul place-at-a-point lookup (DawulSearchPlace),
 * the Daum/Kakao coordinate-to-address lookup (DaumSearchAddress) and Google Static Maps
 * (GoogleStaticMap). One HTTP server on 127.0.0.1 answers all four at the real services' paths,
 * from the places in /stubs/places.tsv (name, lot-number address, road address, latitude,
 * longitude). The clients are pointed at it with -Dobmevik.map.host=http://127.0.0.1:PORT.
 *
 *   GET /v1/search/local.json?query=KEYWORD&display=N        places whose name or an address contains KEYWORD
 *   GET /api/place/point?point=UTMK_JSON&lat=LAT&lon=LON      places within 300 m, nearest first
 *   GET /v2/local/geo/coord2address.json?x=LON&y=LAT          lot-number address of the nearest place (3 km)
 *   GET /maps/api/staticmap?size=WxH&markers=color:C|LAT,LON  PNG of WxH with a marker of colour C at the centre
 *
 * Run alone: java -cp <test classes>:<test resources> stubs.MapServiceStub [port] (port 18080 when none).
 */
public class MapServiceStub {
    private static final double NEAR_PLACE_M = 300;
    private static final double NEAR_ADDRESS_M = 3000;

    private static HttpServer server;
    private static final List<String[]> places = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    /** Starts the server once; a port already bound by an earlier start in this JVM counts as running. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                MapServiceStub.class.getResourceAsStream("/stubs/places.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    places.add(line.split("\t"));
                }
            }
        }
        server.createContext("/v1/search/local.json", MapServiceStub::search);
        server.createContext("/api/place/point", MapServiceStub::placeAtPoint);
        server.createContext("/v2/local/geo/coord2address.json", MapServiceStub::address);
        server.createContext("/maps/api/staticmap", MapServiceStub::staticMap);
        server.start();
    }

    // Naver local search: {"items":[{"title","address","roadAddress","mapx","mapy"}]}, mapx and mapy
    // being longitude and latitude times 10^7.
    private static void search(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String keyword = q.getOrDefault("query", "").trim();
        int display = Integer.parseInt(q.getOrDefault("display", "5"));
        StringBuilder json = new StringBuilder("{\"items\":[");
        int n = 0;
        for (String[] p : places) {
            if (n < display && !keyword.isEmpty()
                    && (p[0].contains(keyword) || p[1].contains(keyword) || p[2].contains(keyword))) {
                json.append(n++ > 0 ? "," : "")
                        .append("{\"title\":").append(str(p[0]))
                        .append(",\"address\":").append(str(p[1]))
                        .append(",\"roadAddress\":").append(str(p[2]))
                        .append(",\"mapx\":").append(Math.round(Double.parseDouble(p[4]) * 1e7))
                        .append(",\"mapy\":").append(Math.round(Double.parseDouble(p[3]) * 1e7))
                        .append('}');
            }
        }
        send(ex, "application/json; charset=UTF-8", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    // Dawul: {"places":[{"name","address","roadAddress","lat","lon"}]}, nearest first.
    private static void placeAtPoint(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        StringBuilder json = new StringBuilder("{\"places\":[");
        int n = 0;
        for (String[] p : nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), NEAR_PLACE_M)) {
            json.append(n++ > 0 ? "," : "")
                    .append("{\"name\":").append(str(p[0]))
                    .append(",\"address\":").append(str(p[1]))
                    .append(",\"roadAddress\":").append(str(p[2]))
                    .append(",\"lat\":").append(p[3])
                    .append(",\"lon\":").append(p[4])
                    .append('}');
        }
        send(ex, "application/json; charset=UTF-8", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    // Daum/Kakao: {"documents":[{"address":{"address_name"},"road_address":{"address_name"}}]}.
    private static void address(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        // Kakao's coord2address gives an address for any coordinate it covers, but here the
        // address comes only from the nearest listed place within 3 km, and the documents list is
        // empty when no place is that close.
        List<String[]> near = nearest(Double.parseDouble(q.get("y")), Double.parseDouble(q.get("x")), NEAR_ADDRESS_M);
        String json = "{\"documents\":[]}";
        if (!near.isEmpty()) {
            String[] p = near.get(0);
            json = "{\"documents\":[{\"address\":{\"address_name\":" + str(p[1])
                    + "},\"road_address\":{\"address_name\":" + str(p[2]) + "}}]}";
        }
        send(ex, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // Google Static Maps: a PNG of the asked size, light ground, the marker's colour at the centre.
    private static void staticMap(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String[] size = q.get("size").split("x");
        int w = Math.max(1, Integer.parseInt(size[0]));
        int h = Math.max(1, Integer.parseInt(size[1]));
        // Only a hex colour is read here, while Google's static maps also take colour names such
        // as red.
        String colour = q.get("markers").split("\\|")[0].replaceFirst("^color:", "").replaceFirst("^(0[xX]|#)", "");

        // Google draws a real map around the marker, but this stub draws only a plain ground, a
        // white cross and a filled circle at the image centre, and ignores the marker's latitude
        // and longitude.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xEDEAE2));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1, Math.min(w, h) / 20f)));
        g.drawLine(0, h / 2, w, h / 2);
        g.drawLine(w / 2, 0, w / 2, h);
        int r = Math.max(1, Math.min(w, h) / 10);
        g.setColor(new Color(Integer.parseInt(colour.substring(0, 6), 16)));
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.dispose();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, "image/png", png.toByteArray());
    }

    /** Places within maxMetres of the point, nearest first. */
    private static List<String[]> nearest(double lat, double lon, double maxMetres) {
        List<String[]> near = new ArrayList<>();
        for (String[] p : places) {
            if (metres(lat, lon, p) <= maxMetres) {
                near.add(p);
            }
        }
        near.sort(Comparator.comparingDouble(p -> metres(lat, lon, p)));
        return near;
    }

    private static double metres(double lat, double lon, String[] p) {
        double dy = (Double.parseDouble(p[3]) - lat) * 110574;
        double dx = (Double.parseDouble(p[4]) - lon) * 111320 * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
