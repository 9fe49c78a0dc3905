package ai.brilevik.home.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the home's cloud server, which is not rebuilt: a plain JDK HTTP server on
 * 127.0.0.1 that answers every request the app sends. Its state is held in memory as org.json
 * objects, seeded from stubs/standin-seed.json ("{base}" there becomes the server's own URL);
 * icons, thumbnails and clip media are the placeholder files in stubs/standin-files.
 */
public class StandInServer {

    private static HttpServer server;
    private static String base;
    private static JSONObject state;
    private static final List<String> requests = new ArrayList<>();

    /** Starts the server once per JVM and points ApiClient at it through "brilevik.server". */
    public static synchronized String ensureStarted() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", StandInServer::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            reset();
        }
        System.setProperty("brilevik.server", base);
        return base;
    }

    /** Reloads the state from the seed file and forgets the requests received. */
    public static synchronized void reset() {
        if (server == null) {
            ensureStarted();
            return;
        }
        try {
            byte[] seed = Files.readAllBytes(new File(System.getProperty("user.dir"), "stubs/standin-seed.json").toPath());
            state = new JSONObject(new String(seed, "UTF-8").replace("{base}", base));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in seed not readable", e);
        }
        requests.clear();
    }

    public static synchronized JSONObject state() {
        return state;
    }

    /** "METHOD /path" of each request since the last reset, e.g. "GET /api/v2/alarms". */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] out;
        synchronized (StandInServer.class) {
            requests.add(method + " " + path);
            try {
                if (path.startsWith("/files/")) {
                    out = Files.readAllBytes(new File(System.getProperty("user.dir"), "stubs/standin-files/" + new File(path).getName()).toPath());
                } else {
                    String body = new String(readAll(exchange.getRequestBody()), "UTF-8").trim();
                    JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    JSONObject answer = route(method, path, in, exchange.getRequestHeaders().getFirst("Authorization"));
                    // A home whose apartment is offline (state "apartment_connected": false) says so with every success
                    if (!state.optBoolean("apartment_connected", true) && answer.has("success")) {
                        answer.put("apartment_connected", false);
                    }
                    out = answer.toString().getBytes("UTF-8");
                }
            } catch (Fail f) {
                code = f.code;
                out = f.body.toString().getBytes("UTF-8");
            } catch (RuntimeException e) {
                code = 500;
                out = error("Server error: " + e).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                code = 400;
                out = error("Bad request: " + e.getMessage()).toString().getBytes("UTF-8");
            } catch (IOException e) {
                code = 404;
                out = error("Not found").toString().getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject route(String method, String path, JSONObject in, String auth) throws JSONException {
        if (path.equals("/api/authenticate")) {
            return authenticate(in);
        }
        if (path.equals("/forgot")) {
            JSONObject user = state.getJSONObject("user");
            boolean known = user.getString("email").equalsIgnoreCase(in.optString("email"))
                    || user.getString("cellphone").equals(in.optString("cellphone"));
            return ok().put("status", known);
        }
        if (!token().equals(auth)) {
            throw new Fail(401, error("Not signed in"));
        }
        String p = path.startsWith("/api/v2") ? path.substring(7) : path;
        if (method.equals("DELETE") && p.startsWith("/device/unregister/")) {
            state.getJSONObject("devices").remove(p.substring(19));
            return ok();
        }
        switch (method + " " + p.replaceAll("\\d+", "#")) {
            case "GET /user/statistics":
                return ok(state.getJSONObject("statistics"));
            case "GET /modes/homescreen":
                return homeModes();
            case "GET /modes":
                return allModes();
            case "POST /modes/current":
                mode(in.getInt("id"));
                state.getJSONObject("modes").put("current", in.getInt("id"));
                return ok().put("id", in.getInt("id"));
            case "POST /heartbeat":
                return ok();
            case "POST /device/register":
                // ANDROID_ID may be null (as under Robolectric), which leaves device_id out of the body
                state.getJSONObject("devices").put(in.optString("device_id"), in.optString("token"));
                return ok();
            case "GET /alarms":
                return ok().put("alarms", copy(state.getJSONArray("alarms")));
            case "POST /alarms":
                return saveAlarm(new JSONObject().put("id", nextId(state.getJSONArray("alarms"))), in, true);
            case "PUT /alarms/#":
                return saveAlarm(find(state.getJSONArray("alarms"), idOf(p), "alarm"), in, false);
            case "POST /alarms/#/enabled":
                JSONObject alarm = find(state.getJSONArray("alarms"), idOf(p), "alarm");
                alarm.put("enabled", in.getBoolean("enabled"));
                return ok(alarm, "enabled");
            case "DELETE /alarms/#":
                remove(state.getJSONArray("alarms"), find(state.getJSONArray("alarms"), idOf(p), "alarm"));
                return ok().put("id", idOf(p));
            case "GET /carecircle":
                return ok(state.getJSONObject("carecircle"));
            case "POST /carecircle":
                return saveNumber(in);
            case "DELETE /carecircle":
                JSONArray numbers = state.getJSONObject("carecircle").getJSONArray("phoneNumbers");
                if (!remove(numbers, in.getString("phoneNumber"))) {
                    throw new Fail(404, error("Unknown phone number"));
                }
                return ok();
            case "GET /resident_wellness/freq":
                return ok().put("data", copy(state.getJSONObject("resident_wellness")));
            case "POST /resident_wellness/freq":
                merge(state.getJSONObject("resident_wellness"), in);
                return ok();
            case "GET /locations/colors":
                return ok().put("colors", copy(state.getJSONArray("colors")));
            case "GET /locations":
                return ok().put("locations", copy(state.getJSONArray("locations")));
            case "GET /locations/#":
                return ok(find(state.getJSONArray("locations"), idOf(p), "location"));
            case "POST /locations/#/brightness_cont":
            case "POST /locations/#/color":
            case "POST /locations/#/color_temperature":
            case "POST /locations/#/shades":
            case "POST /locations/#/curtains":
            case "POST /locations/#/fans":
            case "POST /locations/#/thermostat_state":
                return control(idOf(p), p.substring(p.lastIndexOf('/') + 1), in);
            case "POST /locations/#/temperature":
                return temperature(idOf(p), in);
            case "GET /cameras":
                return ok(state.getJSONObject("cameras"));
            case "POST /cameras/clips/request":
                return requestClip();
            case "GET /user/config/awareness":
                return ok(state.getJSONObject("awareness"));
            case "POST /user/config/awareness":
                merge(state.getJSONObject("awareness"), in);
                return ok();
            case "GET /user/config/lighting":
                return ok(state.getJSONObject("lighting"));
            case "POST /user/config/lighting":
                merge(state.getJSONObject("lighting"), in);
                return ok(state.getJSONObject("lighting"));
            case "GET /user/config/mode_timing":
                return ok(state.getJSONObject("mode_timing"));
            case "POST /user/config/mode_timing":
            case "DELETE /user/config/mode_timing":
                return modeTiming(method.equals("POST"), in);
            default:
                throw new Fail(404, error("No such endpoint: " + method + " " + path));
        }
    }

    private static JSONObject authenticate(JSONObject in) throws JSONException {
        JSONObject user = state.getJSONObject("user");
        if (!user.getString("email").equalsIgnoreCase(in.optString("email"))
                || !user.getString("password").equals(in.optString("password"))) {
            throw new Fail(401, error("Invalid email or password"));
        }
        return ok().put("token", token());
    }

    /** "JWT " + header + "." + payload carrying the apartment + "." + signature, each base64. */
    private static String token() throws JSONException {
        JSONObject payload = new JSONObject().put("apartment", state.getJSONObject("user").getString("apartment"));
        // The header claims HS256, but the third part is the base64 of a fixed text rather than a
        // MAC over header and payload, and all three parts use padded standard base64 where a JWT
        // uses unpadded base64url, so a library that verifies the token would reject it.
        return "JWT " + b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(payload.toString()) + "." + b64("stand-in");
    }

    private static JSONObject homeModes() throws JSONException {
        JSONArray modes = new JSONArray();
        JSONArray categories = state.getJSONObject("modes").getJSONArray("modes");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray list = categories.getJSONObject(i).getJSONArray("modes");
            for (int j = 0; j < list.length(); j++) {
                if (list.getJSONObject(j).getBoolean("homescreen")) {
                    modes.put(copy(list.getJSONObject(j)));
                }
            }
        }
        return ok().put("modes", modes).put("current", state.getJSONObject("modes").getInt("current"));
    }

    private static JSONObject allModes() throws JSONException {
        JSONArray categories = new JSONArray();
        JSONArray all = state.getJSONObject("modes").getJSONArray("modes");
        for (int i = 0; i < all.length(); i++) {
            JSONArray list = all.getJSONObject(i).getJSONArray("modes");
            JSONArray modes = new JSONArray();
            for (int j = 0; j < list.length(); j++) {
                modes.put(pick(list.getJSONObject(j), "id", "name", "background"));
            }
            categories.put(new JSONObject().put("category", all.getJSONObject(i).getString("category")).put("modes", modes));
        }
        return ok().put("modes", categories).put("current", state.getJSONObject("modes").getInt("current"));
    }

    private static JSONObject mode(int id) throws JSONException {
        JSONArray categories = state.getJSONObject("modes").getJSONArray("modes");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray list = categories.getJSONObject(i).getJSONArray("modes");
            for (int j = 0; j < list.length(); j++) {
                if (list.getJSONObject(j).getInt("id") == id) {
                    return list.getJSONObject(j);
                }
            }
        }
        throw new Fail(404, error("Unknown mode " + id));
    }

    private static JSONObject saveAlarm(JSONObject alarm, JSONObject in, boolean isNew) throws JSONException {
        alarm.put("hour", in.getInt("hour")).put("minute", in.getInt("minute")).put("enabled", in.getBoolean("enabled")).put("repeat", in.getJSONArray("repeat"));
        if (isNew) {
            state.getJSONArray("alarms").put(alarm);
        }
        return ok(alarm);
    }

    /** Replaces oldPhoneNumber when the circle holds it, else adds the number. */
    private static JSONObject saveNumber(JSONObject in) throws JSONException {
        String number = in.getString("phoneNumber");
        if (!number.matches("\\+1\\d{10}")) {
            throw new Fail(400, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("msg", "Invalid phone number"))));
        }
        JSONArray numbers = state.getJSONObject("carecircle").getJSONArray("phoneNumbers");
        for (int i = 0; i < numbers.length(); i++) {
            if (numbers.getString(i).equals(in.optString("oldPhoneNumber"))) {
                numbers.put(i, number);
                return ok();
            }
        }
        numbers.put(number);
        return ok();
    }

    /** Sets one control of a location; the endpoint's name is the key of body, state and answer. */
    private static JSONObject control(int id, String key, JSONObject in) throws JSONException {
        JSONObject location = find(state.getJSONArray("locations"), id, "location");
        location.put(key, in.get(key));
        return ok(location, key);
    }

    /** A new set temperature also switches an "off" thermostat on, as the app does locally. */
    private static JSONObject temperature(int id, JSONObject in) throws JSONException {
        JSONObject location = find(state.getJSONArray("locations"), id, "location");
        location.put("temperature_display", in.getDouble("temperature_display"));
        if (location.getString("thermostat_state").equals("off")) {
            location.put("thermostat_state", "on");
        }
        return ok(location, "temperature_display").put("climate_on", true)
                .put("climate_state", location.getString("thermostat_state"));
    }

    /** Records a new clip on the first camera and moves last_update on. */
    private static JSONObject requestClip() throws JSONException {
        JSONObject cameras = state.getJSONObject("cameras");
        JSONObject camera = cameras.getJSONArray("cameras").getJSONObject(0);
        int clipId = 0;
        for (int i = 0; i < cameras.getJSONArray("cameras").length(); i++) {
            clipId = Math.max(clipId, nextId(cameras.getJSONArray("cameras").getJSONObject(i).getJSONArray("clips")));
        }
        long now = Math.max(System.currentTimeMillis() / 1000, cameras.getLong("last_update") + 1);
        camera.getJSONArray("clips").put(new JSONObject().put("id", clipId).put("cid", camera.getInt("id"))
                .put("label", "Requested clip").put("message", "Clip recorded on request")
                .put("media", base + "/files/clip.mp4").put("thumbnail_media", base + "/files/thumb.png")
                .put("epoch", now).put("viewed", false));
        cameras.put("last_update", now);
        return ok();
    }

    /**
     * POST adds each given timing, or changes the mode of the one at the same time, and merges the
     * other keys; DELETE removes the given timings, matched by day range, time and mode.
     */
    private static JSONObject modeTiming(boolean post, JSONObject in) throws JSONException {
        JSONObject config = state.getJSONObject("mode_timing");
        JSONObject given = (JSONObject) in.remove("timings");
        for (Iterator<String> ranges = given == null ? new ArrayList<String>().iterator() : given.keys(); ranges.hasNext(); ) {
            String range = ranges.next();
            JSONArray timings = config.getJSONObject("timings").getJSONArray(range);
            for (int i = 0; i < given.getJSONArray(range).length(); i++) {
                JSONObject timing = given.getJSONArray(range).getJSONObject(i);
                int at = -1;
                for (int j = 0; j < timings.length(); j++) {
                    if (timings.getJSONObject(j).getString("time").equals(timing.getString("time"))
                            && (post || timings.getJSONObject(j).getString("mode").equals(timing.getString("mode")))) {
                        at = j;
                    }
                }
                if (!post && at < 0) {
                    throw new Fail(404, error("No such timing"));
                } else if (!post) {
                    timings.remove(at);
                } else if (at >= 0) {
                    timings.getJSONObject(at).put("mode", timing.getString("mode"));
                } else {
                    List<JSONObject> sorted = new ArrayList<>();
                    for (int j = 0; j < timings.length(); j++) {
                        sorted.add(timings.getJSONObject(j));
                    }
                    sorted.add(pick(timing, "time", "mode"));
                    sorted.sort((a, b) -> a.optString("time").compareTo(b.optString("time")));
                    config.getJSONObject("timings").put(range, new JSONArray(sorted));
                    timings = config.getJSONObject("timings").getJSONArray(range);
                }
            }
        }
        merge(config, in);
        return ok(config);
    }

    /** Deep merge; arrays of areas are merged by user_area, other values replaced. */
    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = from.get(key), old = into.opt(key);
            if (value instanceof JSONObject && old instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) value);
            } else if (value instanceof JSONArray && old instanceof JSONArray && ((JSONArray) value).optJSONObject(0) != null
                    && ((JSONArray) value).getJSONObject(0).has("user_area")) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    JSONObject area = ((JSONArray) value).getJSONObject(i), match = null;
                    for (int j = 0; j < ((JSONArray) old).length(); j++) {
                        if (((JSONArray) old).getJSONObject(j).optString("user_area").equals(area.optString("user_area"))) {
                            match = ((JSONArray) old).getJSONObject(j);
                        }
                    }
                    if (match != null) {
                        merge(match, area);
                    } else {
                        ((JSONArray) old).put(area);
                    }
                }
            } else {
                into.put(key, value);
            }
        }
    }

    private static JSONObject find(JSONArray items, int id, String what) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) {
                return items.getJSONObject(i);
            }
        }
        throw new Fail(404, error("Unknown " + what + " " + id));
    }

    private static boolean remove(JSONArray items, Object item) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.get(i).equals(item)) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    private static int nextId(JSONArray items) throws JSONException {
        int id = 0;
        for (int i = 0; i < items.length(); i++) {
            id = Math.max(id, items.getJSONObject(i).getInt("id"));
        }
        return id + 1;
    }

    private static int idOf(String path) {
        return Integer.parseInt(path.replaceAll("^\\D*(\\d+).*$", "$1"));
    }

    /** A copy of the object (or of the given keys of it) with "success": true. */
    private static JSONObject ok(JSONObject from, String... keys) throws JSONException {
        JSONObject answer = keys.length == 0 ? copy(from) : pick(from, keys);
        return answer.put("success", true);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                picked.put(key, copy(from.get(key)));
            }
        }
        return picked;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) throws JSONException {
        if (value instanceof JSONObject) {
            return (T) new JSONObject(value.toString());
        }
        return value instanceof JSONArray ? (T) new JSONArray(value.toString()) : value;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** An error answer: HTTP code and body. */
    private static class Fail extends RuntimeException {
        final int code;
        final JSONObject body;

        Fail(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }
}
