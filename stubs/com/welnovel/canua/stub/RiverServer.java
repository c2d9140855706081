/*
 * Stand-in for the servers the app calls, which cannot be reached here: the river API (river
 * descriptions, tracks, route nodes, objects, names, profile, track upload), the feedback form,
 * and plain stand-ins for the ad service, the web sign-in and register pages and the map tiles.
 * It serves the rivers of stubs/rivers.json with the JDK's own HTTP server on a free port of
 * 127.0.0.1; the app is pointed at it with the system property "server".
 */
package com.welnovel.canua.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class RiverServer {

    private final HttpServer http;
    private final JsonObject data;
    private final File uploadDir;
    private final Map<String, JsonObject> usersByToken = Collections.synchronizedMap(new HashMap<String, JsonObject>());
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<File> uploads = Collections.synchronizedList(new ArrayList<File>());
    private volatile boolean failFeedback;
    private byte[] tile;
    private byte[] adImage;

    /** Starts the server on a free port, with the data of stubs/rivers.json. */
    public static RiverServer start() throws IOException {
        return new RiverServer(new File(System.getProperty("user.dir"), "stubs/rivers.json"),
                new File(System.getProperty("user.dir"), "target/stub-uploads"));
    }

    public RiverServer(File dataFile, File uploadDir) throws IOException {
        this.data = new Gson().fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        this.uploadDir = uploadDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to give the app as the "server" property, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The feedback forms received, newest last. */
    public List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The GPX files uploaded, newest last. */
    public List<File> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Makes the feedback form answer 500, as a failing server would. */
    public void setFailFeedback(boolean fail) {
        failFeedback = fail;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/tiles/")) {
                send(ex, 200, "image/png", tile());
            } else if (path.equals("/riverdb/descriptionByRiverId")) {
                JsonObject river = river(intParam(query, "id"));
                JsonObject info = new JsonObject();
                for (String key : new String[]{"description", "navigability", "parent_water_id", "problems", "restrictions", "wh_id", "sections"}) {
                    info.add(key, river.get(key));
                }
                json(ex, info);
            } else if (path.equals("/V2/riverdb/riverIDsInOSMTiles")) {
                JsonArray result = new JsonArray();
                for (int[] t : tiles(query)) {
                    JsonArray ids = new JsonArray();
                    for (JsonElement r : data.getAsJsonArray("rivers")) {
                        if (trackInTile(r.getAsJsonObject(), t)) {
                            ids.add(r.getAsJsonObject().get("wh_id"));
                        }
                    }
                    JsonObject tileObject = new JsonObject();
                    tileObject.addProperty("x", t[0]);
                    tileObject.addProperty("y", t[1]);
                    tileObject.addProperty("z", t[2]);
                    JsonObject entry = new JsonObject();
                    entry.add("rivers", ids);
                    entry.add("oTile", tileObject);
                    entry.addProperty("cachePrefix", "riverIdsInTile");
                    result.add(entry);
                }
                json(ex, wrap(result));
            } else if (path.equals("/V2/riverdb/riverObjectsForOSMTiles")) {
                JsonObject result = new JsonObject();
                for (int[] t : tiles(query)) {
                    JsonArray objects = new JsonArray();
                    for (JsonElement o : data.getAsJsonArray("objects")) {
                        JsonObject place = o.getAsJsonObject();
                        if (inTile(place.get("obj_lati").getAsDouble(), place.get("obj_long").getAsDouble(), t)) {
                            objects.add(place);
                        }
                    }
                    result.add(t[0] + "," + t[1] + "," + t[2], objects);
                }
                json(ex, wrap(result));
            } else if (path.equals("/V2/riverdb/tracksByRiverIDs")) {
                JsonArray result = new JsonArray();
                for (String id : param(query, "riverIds").split(",")) {
                    JsonObject river = findRiver(Integer.parseInt(id.trim()));
                    if (river != null) {
                        result.add(track(river));
                    }
                }
                json(ex, wrap(result));
            } else if (path.equals("/riverdb/objectsForRiverId")) {
                int id = river(intParam(query, "id")).get("wh_id").getAsInt();
                JsonArray objects = new JsonArray();
                for (JsonElement o : data.getAsJsonArray("objects")) {
                    if (o.getAsJsonObject().get("wh_id").getAsInt() == id) {
                        objects.add(o);
                    }
                }
                JsonObject result = new JsonObject();
                result.add("objects", objects);
                json(ex, result);
            } else if (path.equals("/riverdb/nodesForRiverId")) {
                int id = river(intParam(query, "id")).get("wh_id").getAsInt();
                JsonObject result = new JsonObject();
                result.add("nodes", connectedNodes(id));
                json(ex, result);
            } else if (path.equals("/V2/riverdb/riverNames")) {
                String prefix = param(query, "pre").toLowerCase();
                JsonArray result = new JsonArray();
                for (JsonElement r : data.getAsJsonArray("rivers")) {
                    JsonObject river = r.getAsJsonObject();
                    if (river.get("name").getAsString().toLowerCase().startsWith(prefix)) {
                        JsonObject name = new JsonObject();
                        for (String key : new String[]{"wh_id", "edi_id", "name", "nam_prio"}) {
                            name.add(key, river.get(key));
                        }
                        result.add(name);
                    }
                }
                json(ex, wrap(result));
            } else if (path.equals("/api/v1/profile")) {
                JsonObject user = usersByToken.get(query.get("access_token"));
                if (user == null) {
                    error(ex, 401, "unknown access token");
                } else {
                    json(ex, profile(user));
                }
            } else if (path.startsWith("/uploadefb/") && ex.getRequestMethod().equals("POST")) {
                if (!usersByToken.containsKey(query.get("access_token"))) {
                    error(ex, 401, "unknown access token");
                    return;
                }
                File file = new File(uploadDir, path.substring("/uploadefb/".length()) + ".gpx");
                uploadDir.mkdirs();
                Files.write(file.toPath(), multipartFile(ex));
                uploads.add(file);
                json(ex, new Gson().fromJson("{\"result\":\"ok\"}", JsonObject.class));
            } else if (path.equals("/msgkanu.php") && ex.getRequestMethod().equals("POST")) {
                if (failFeedback) {
                    error(ex, 500, "feedback not accepted");
                    return;
                }
                feedback.add(parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ads/single/story")) {
                param(query, "type");
                JsonObject ad = new JsonObject();
                ad.addProperty("img_url", url() + "/ads/image.png");
                ad.addProperty("link", url() + "/ads/page");
                json(ex, ad);
            } else if (path.equals("/ads/image.png")) {
                send(ex, 200, "image/png", adImage());
            } else if (path.equals("/login/email") || path.equals("/register")) {
                signIn(ex, path, query);
            } else if (path.equals("/auth/efb")) {
                JsonObject user = usersByToken.get(query.get("access_token"));
                if (user == null) {
                    error(ex, 401, "unknown access token");
                } else {
                    redirect(ex, callback(query.get("access_token"), user));
                }
            } else {
                error(ex, 404, "not found");
            }
        } catch (BadRequest e) {
            error(ex, e.status, e.getMessage());
        } catch (RuntimeException e) {
            error(ex, 400, "bad request: " + e);
        }
    }

    /**
     * The sign-in and register pages: without a user name a form, with one the sign-in, which
     * sends the browser to the app's tourapp-login:// callback. Names at "@example." are staff.
     */
    private void signIn(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String username = query.get("username");
        if (username == null || username.isEmpty()) {
            String page = "<html><body><form method=\"get\" action=\"" + path + "\">"
                    + "<input name=\"username\" placeholder=\"E-Mail\"><button>Anmelden</button></form></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = Integer.toHexString(username.hashCode()) + Long.toHexString(System.nanoTime());
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("displayname", username.contains("@") ? username.substring(0, username.indexOf('@')) : username);
        user.addProperty("efbId", "10" + usersByToken.size());
        usersByToken.put(token, user);
        redirect(ex, callback(token, user));
    }

    private static String callback(String token, JsonObject user) throws UnsupportedEncodingException {
        return "tourapp-login://login?access_token=" + token
                + "&username=" + URLEncoder.encode(user.get("username").getAsString(), "UTF-8")
                + "&displayname=" + URLEncoder.encode(user.get("displayname").getAsString(), "UTF-8")
                + "&efbId=" + user.get("efbId").getAsString();
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject efb = new JsonObject();
        efb.addProperty("username", user.get("username").getAsString());
        efb.addProperty("userID", user.get("efbId").getAsString());
        efb.add("raw", new JsonArray());
        JsonObject profile = new JsonObject();
        profile.addProperty("_id", Integer.toHexString(user.get("username").getAsString().hashCode()));
        profile.addProperty("displayName", user.get("displayname").getAsString());
        profile.addProperty("email", user.get("username").getAsString());
        profile.add("efb", efb);
        profile.add("twitter", new JsonObject());
        profile.add("fb", new JsonObject());
        return profile;
    }

    private JsonObject track(JsonObject river) {
        JsonArray lats = new JsonArray();
        JsonArray lons = new JsonArray();
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (JsonElement p : river.getAsJsonArray("track")) {
            double lat = p.getAsJsonArray().get(0).getAsDouble();
            double lon = p.getAsJsonArray().get(1).getAsDouble();
            lats.add(lat);
            lons.add(lon);
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        JsonObject points = new JsonObject();
        points.add("latitudes", lats);
        points.add("longitudes", lons);
        JsonObject bbox = new JsonObject();
        bbox.addProperty("minLat", minLat);
        bbox.addProperty("minLon", minLon);
        bbox.addProperty("maxLat", maxLat);
        bbox.addProperty("maxLon", maxLon);
        JsonObject result = new JsonObject();
        result.addProperty("wh_id", river.get("wh_id").getAsString());
        result.add("trackpoints", points);
        result.add("bbox", bbox);
        return result;
    }

    /** Every node of the water network that the river belongs to. */
    private JsonArray connectedNodes(int riverId) {
        Set<Integer> reached = new HashSet<>(Collections.singleton(riverId));
        JsonArray result = new JsonArray();
        boolean grown = true;
        while (grown) {
            grown = false;
            for (JsonElement n : data.getAsJsonArray("nodes")) {
                JsonObject node = n.getAsJsonObject();
                int a = node.get("wh_id").getAsInt();
                int b = node.get("wh_id2").getAsInt();
                if ((reached.contains(a) || reached.contains(b)) && !result.contains(node)) {
                    result.add(node);
                    grown |= reached.add(a) | reached.add(b);
                }
            }
        }
        return result;
    }

    private boolean trackInTile(JsonObject river, int[] t) {
        for (JsonElement p : river.getAsJsonArray("track")) {
            if (inTile(p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble(), t)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the point lies in the slippy-map tile x, y, z. */
    static boolean inTile(double lat, double lon, int[] t) {
        double n = Math.pow(2, t[2]);
        int x = (int) Math.floor((lon + 180) / 360 * n);
        double latRad = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        return x == t[0] && y == t[1];
    }

    private static List<int[]> tiles(Map<String, String> query) {
        List<int[]> tiles = new ArrayList<>();
        for (String tile : param(query, "tiles").split(";")) {
            String[] parts = tile.split(",");
            tiles.add(new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())});
        }
        return tiles;
    }

    private JsonObject river(int id) {
        JsonObject river = findRiver(id);
        if (river == null) {
            throw new BadRequest(404, "no river " + id);
        }
        return river;
    }

    private JsonObject findRiver(int id) {
        for (JsonElement r : data.getAsJsonArray("rivers")) {
            if (r.getAsJsonObject().get("wh_id").getAsInt() == id) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject wrap(JsonElement result) {
        JsonObject object = new JsonObject();
        object.add("resultObj", result);
        return object;
    }

    private static String param(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new BadRequest(400, "missing parameter " + name);
        }
        return value;
    }

    private static int intParam(Map<String, String> query, String name) {
        try {
            return Integer.parseInt(param(query, name));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "parameter " + name + " is no number");
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** The content of the first file part of a multipart/form-data body. */
    private static byte[] multipartFile(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || !type.contains("boundary=")) {
            throw new BadRequest(400, "multipart body expected");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            throw new BadRequest(400, "no file part");
        }
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private synchronized byte[] tile() throws IOException {
        if (tile == null) {
            tile = png(512, new Color(0xE9, 0xEF, 0xE3), new Color(0xCC, 0xD6, 0xC4));
        }
        return tile;
    }

    private synchronized byte[] adImage() throws IOException {
        if (adImage == null) {
            adImage = png(320, new Color(0x3D, 0x62, 0xA6), new Color(0xF0, 0x8C, 0x00));
        }
        return adImage;
    }

    /** A plain square image with a border, so that tiles show where they meet. */
    private static byte[] png(int size, Color fill, Color border) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(border);
        g.fillRect(0, 0, size, size);
        g.setColor(fill);
        g.fillRect(2, 2, size - 4, size - 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static class BadRequest extends RuntimeException {
        final int status;

        BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
