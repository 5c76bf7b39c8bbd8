// Stand-in for the SDK's fencing backend, which cannot be reached from here. It serves the five
// calls the SDK makes (POST /install, PUT /install/{id}/, GET /install/location, POST /observation,
// POST /install/error) from a JSON fence file, and evaluates observations with the same rules as
// SolbedexService.handleFences: point/polygon entry, dwell and exit, line crossing, beacon proximity.
package com.solbedex.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FencingServer {

    /** One fence of the data file. */
    static class Fence {
        long id;
        String name;
        String type;
        String location;
        float radius;
        String uuid;
        int major;
        int minor;
        @SerializedName("_proximity") String proximity;
        @SerializedName("time_zone_id") String timeZone;
        List<FenceEvent> events = new ArrayList<>();
        transient Geometry geometry;

        FenceEvent event(String eventType) {
            for (FenceEvent e : events) if (eventType.equals(e.type)) return e;
            return null;
        }
    }

    /** One configured event of a fence; data is the message map sent with it. */
    static class FenceEvent {
        long id;
        String type;
        @SerializedName("dwell_window") int dwellWindow;
        @SerializedName("cooldown_period") int cooldownPeriod;
        Map<String, String> data;
    }

    /** Per install and fence: whether the device is inside, since when, and if dwell fired. */
    static class Stay { boolean inside; long enteredAt; boolean dwellFired; }

    static class Install {
        final long id;
        String instanceId;
        final JsonObject device = new JsonObject();
        final Map<Long, Stay> stays = new HashMap<>();
        final Map<String, Long> lastFired = new HashMap<>();   // "fenceId:type" -> millis
        Coordinate previousPoint;
        Map<String, String> tags;   // the data of the last observation

        Install(long id) { this.id = id; }

        Stay stay(long fenceId) {
            Stay s = stays.get(fenceId);
            if (s == null) { s = new Stay(); stays.put(fenceId, s); }
            return s;
        }
    }

    static class Reply {
        final int status; final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    private static final double EARTH_RADIUS = 6378137;
    private static final double BEACON_SCAN_RADIUS = 150;
    private static final String[] DEVICE_FIELDS = {"messagingInstanceId", "deviceManufacturer", "deviceModel",
            "totalMemory", "operatingSystem", "operatingSystemVersion"};
    private static final Pattern UPDATE_PATH = Pattern.compile("^/install/(\\d+)$");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private final List<Fence> fences;
    private final Map<Long, Install> installs = new HashMap<>();
    private final List<String> errorReports = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private long nextInstallId = 1;
    private long nextObservationId = 1;

    public FencingServer(int port, Path fencesFile) throws IOException {
        String text = new String(Files.readAllBytes(fencesFile), StandardCharsets.UTF_8);
        List<Fence> loaded = gson.fromJson(text, new TypeToken<List<Fence>>() {}.getType());
        fences = loaded != null ? loaded : new ArrayList<Fence>();
        WKTReader wkt = new WKTReader(geometryFactory);
        for (Fence f : fences) {
            if (f.events == null) f.events = new ArrayList<>();
            try {
                f.geometry = wkt.read(f.location);
            } catch (ParseException | IllegalArgumentException e) {
                throw new IOException("Bad WKT for fence " + f.id + ": " + f.location, e);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public int getPort() { return server.getAddress().getPort(); }

    public synchronized List<String> getErrorReports() { return new ArrayList<>(errorReports); }

    public synchronized String getInstanceId(long installId) {
        return installs.containsKey(installId) ? installs.get(installId).instanceId : null;
    }

    /** The tags the install's last observation carried, null if it sent none. */
    public synchronized Map<String, String> getTags(long installId) {
        return installs.containsKey(installId) ? installs.get(installId).tags : null;
    }


    private long now() { return System.currentTimeMillis(); }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            String body = readBody(ex.getRequestBody());
            synchronized (this) {
                reply = route(method, path, ex.getRequestURI().getRawQuery(), body);
            }
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "internal error: " + e);
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + reply.status);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private Reply route(String method, String path, String query, String body) {
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (method.equals("POST") && path.equals("/install")) return install(body);
        if (method.equals("POST") && path.equals("/install/error")) return errorReport(body);
        if (method.equals("GET") && path.equals("/install/location")) return locations(query);
        if (method.equals("POST") && path.equals("/observation")) return observation(body);
        Matcher m = UPDATE_PATH.matcher(path);
        if (method.equals("PUT") && m.matches()) return update(Long.parseLong(m.group(1)), body);
        return error(404, "not found");
    }

    private Reply ok(JsonElement json) { return new Reply(200, gson.toJson(json)); }

    private Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, gson.toJson(o));
    }

    private static JsonObject idObject(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    private static JsonObject parseObject(String body) {
        @SuppressWarnings("deprecation") JsonElement e = new JsonParser().parse(body);
        if (!e.isJsonObject()) throw new JsonParseException("expected a JSON object");
        return e.getAsJsonObject();
    }

    private static JsonElement field(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = field(o, name);
        return e == null ? null : e.getAsString();
    }

    private static double number(JsonObject o, String name, double fallback) {
        JsonElement e = field(o, name);
        return e == null ? fallback : e.getAsDouble();
    }

    // ---------------------------------------------------------------- install / update / error

    private Reply install(String body) {
        JsonObject req = parseObject(body);
        String appKey = string(req, "appKey");
        if (appKey == null || appKey.isEmpty()) return error(400, "appKey is required");
        Install inst = new Install(nextInstallId++);
        copyDevice(req, inst);
        installs.put(inst.id, inst);
        return ok(idObject(inst.id));
    }

    private Reply update(long id, String body) {
        Install inst = installs.get(id);
        if (inst == null) return error(404, "unknown install " + id);
        copyDevice(parseObject(body), inst);
        return ok(idObject(id));
    }

    private static void copyDevice(JsonObject req, Install inst) {
        for (String name : DEVICE_FIELDS) {
            JsonElement e = req.get(name);
            if (e != null) inst.device.add(name, e);
        }
        if (req.has("messagingInstanceId")) inst.instanceId = string(req, "messagingInstanceId");
    }

    private Reply errorReport(String body) {
        errorReports.add(body);
        return ok(new JsonObject());
    }

    // ---------------------------------------------------------------- GET /install/location

    private Reply locations(String rawQuery) {
        Map<String, String> q = parseQuery(rawQuery);
        if (!q.containsKey("lat") || !q.containsKey("long")) return error(400, "lat and long are required");
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("long"));
        double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 10000;
        Install inst = null;
        try {
            if (q.containsKey("install")) inst = installs.get(Long.parseLong(q.get("install")));
        } catch (NumberFormatException ignored) { /* state as for an unknown install */ }
        Point p = point(lat, lon);
        long now = now();
        JsonArray result = new JsonArray();
        for (Fence f : fences) {
            double d = distance(f.geometry, p);
            if (f.type.equals("point")) d -= f.radius;
            if (Math.max(0, d) <= radius) result.add(locationJson(f, inst, now));
        }
        return ok(result);
    }

    private JsonObject locationJson(Fence f, Install inst, long now) {
        Stay stay = inst == null ? null : inst.stays.get(f.id);
        boolean inside = stay != null && stay.inside;
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("type", f.type);
        o.addProperty("location", f.location);
        o.addProperty("radius", f.radius);
        if (f.type.equals("beacon")) {
            o.addProperty("uuid", f.uuid);
            o.addProperty("major", f.major);
            o.addProperty("minor", f.minor);
            o.addProperty("_proximity", f.proximity);
        }
        o.addProperty("time_zone_id", f.timeZone);
        JsonArray events = new JsonArray();
        for (FenceEvent e : f.events) {
            JsonObject ev = new JsonObject();
            ev.addProperty("id", e.id);
            ev.addProperty("type", e.type);
            ev.addProperty("dwell_window", e.dwellWindow);
            ev.addProperty("cooldown_period", e.cooldownPeriod);
            Long fired = inst == null ? null : inst.lastFired.get(f.id + ":" + e.type);
            ev.addProperty("cooldown_current", coolingDown(e, fired, now) ? (int) ((now - fired) / 1000) : -1);
            events.add(ev);
        }
        o.add("events", events);
        o.addProperty("_inside", inside);
        o.addProperty("_dwelled_seconds", inside ? (int) ((now - stay.enteredAt) / 1000) : 0);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.put(k, v);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- POST /observation

    private Reply observation(String body) {
        JsonObject req = parseObject(body);
        JsonElement installField = field(req, "install");
        Install inst = installField == null ? null : installs.get(installField.getAsLong());
        if (inst == null) return error(404, "unknown install");
        JsonElement tagsField = field(req, "data");
        if (tagsField != null) inst.tags = gson.fromJson(tagsField, new TypeToken<Map<String, String>>() {}.getType());

        JsonElement gpsField = field(req, "gps");
        JsonObject gps = gpsField != null && gpsField.isJsonObject() ? gpsField.getAsJsonObject() : null;
        Point p = null;
        double accuracy = 0;
        if (gps != null && field(gps, "latitude") != null && field(gps, "longitude") != null) {
            p = point(number(gps, "latitude", 0), number(gps, "longitude", 0));
            accuracy = number(gps, "radius", 0);
        }
        JsonElement beaconsField = field(req, "beacons");
        JsonArray beacons = beaconsField != null && beaconsField.isJsonArray() ? beaconsField.getAsJsonArray() : new JsonArray();

        long now = now();
        JsonArray events = new JsonArray();
        for (Fence f : fences) {
            Stay stay = inst.stay(f.id);
            if (f.type.equals("point") || f.type.equals("polygon")) {
                if (p == null) continue;
                double d = distance(f.geometry, p);
                if (f.type.equals("point")) d -= f.radius;
                if (d <= 0) enterOrDwell(inst, f, stay, null, now, events);
                else if (stay.inside && d - accuracy > 0) leave(inst, f, stay, null, now, events);
            } else if (f.type.equals("line")) {
                if (p == null || inst.previousPoint == null) continue;
                Coordinate prev = inst.previousPoint, cur = p.getCoordinate();
                Geometry path = prev.equals2D(cur) ? geometryFactory.createPoint(prev)
                        : geometryFactory.createLineString(new Coordinate[]{prev, cur});
                if (f.geometry.intersects(path)) emit(inst, f, "crossing", null, now, events);
            } else if (beaconSeen(f, beacons) && (p == null || distance(f.geometry, p) < BEACON_SCAN_RADIUS)) {
                // any other type is a beacon fence, as in the SDK: seen close enough, within its scan radius
                enterOrDwell(inst, f, stay, f.proximity, now, events);
            } else if (stay.inside) {
                leave(inst, f, stay, f.proximity, now, events);
            }
        }
        if (p != null) inst.previousPoint = p.getCoordinate();

        JsonObject resp = new JsonObject();
        resp.addProperty("id", nextObservationId++);
        resp.add("events", events);
        return ok(resp);
    }

    private void enterOrDwell(Install inst, Fence f, Stay stay, String proximity, long now, JsonArray out) {
        if (!stay.inside) {
            stay.inside = true;
            stay.enteredAt = now;
            stay.dwellFired = false;
            emit(inst, f, "entry", proximity, now, out);
            return;
        }
        FenceEvent dwell = f.event("dwell");
        if (dwell != null && !stay.dwellFired && now - stay.enteredAt >= dwell.dwellWindow * 1000L
                && emit(inst, f, "dwell", proximity, now, out)) stay.dwellFired = true;
    }

    private void leave(Install inst, Fence f, Stay stay, String proximity, long now, JsonArray out) {
        stay.inside = false;
        stay.enteredAt = 0;
        stay.dwellFired = false;
        emit(inst, f, "exit", proximity, now, out);
    }

    /** Adds the event when the fence configures it and it is not cooling down; true if added. */
    private boolean emit(Install inst, Fence f, String type, String proximity, long now, JsonArray out) {
        FenceEvent e = f.event(type);
        String key = f.id + ":" + type;
        if (e == null || coolingDown(e, inst.lastFired.get(key), now)) return false;
        inst.lastFired.put(key, now);
        JsonObject o = new JsonObject();
        o.addProperty("location_id", f.id);
        o.addProperty("event_type", type);
        if (proximity != null) o.addProperty("proximity", proximity);
        if (e.data != null) o.add("data", gson.toJsonTree(new LinkedHashMap<>(e.data)));
        out.add(o);
        return true;
    }

    private static boolean coolingDown(FenceEvent e, Long lastFired, long now) {
        return e.cooldownPeriod > 0 && lastFired != null && now - lastFired < e.cooldownPeriod * 1000L;
    }

    private static boolean beaconSeen(Fence f, JsonArray beacons) {
        for (JsonElement be : beacons) {
            if (!be.isJsonObject()) continue;
            JsonObject b = be.getAsJsonObject();
            if (field(b, "major") == null || field(b, "minor") == null) continue;
            if (b.get("major").getAsInt() == f.major && b.get("minor").getAsInt() == f.minor
                    && proximityRank(string(b, "proximity")) <= proximityRank(f.proximity)) return true;
        }
        return false;
    }

    private static int proximityRank(String proximity) {
        if ("immediate".equals(proximity)) return 0;
        if ("near".equals(proximity)) return 1;
        if ("far".equals(proximity)) return 2;
        return 3;
    }

    // ---------------------------------------------------------------- geometry

    private Point point(double lat, double lon) { return geometryFactory.createPoint(new Coordinate(lon, lat)); }

    /** Metres from p to the nearest point of g (haversine), negative when g covers p. */
    static double distance(Geometry g, Point p) {
        Coordinate c1 = DistanceOp.nearestPoints(g, p)[0];
        Coordinate c2 = p.getCoordinate();
        double d2r = Math.PI / 180.0;
        double dlong = (c2.x - c1.x) * d2r;
        double dlat = (c2.y - c1.y) * d2r;
        double a = Math.pow(Math.sin(dlat / 2.0), 2.0)
                + Math.cos(c1.y * d2r) * Math.cos(c2.y * d2r) * Math.pow(Math.sin(dlong / 2.0), 2.0);
        double d = EARTH_RADIUS * 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        return g.getDimension() == 2 && g.covers(p) ? -d : d;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/backend/fences.json");
        FencingServer s = new FencingServer(port, file);
        s.start();
        System.out.println("FencingServer listening on http://127.0.0.1:" + s.getPort() + "/ with fences from " + file);
    }
}
