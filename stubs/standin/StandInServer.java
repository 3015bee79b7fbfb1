/*
 * A stand-in for the three servers the app talks to, which can't be had here: the MobilityCard
 * backend (/mobilitycard/..., R.string.url_mobilitycard, plus the FAQ and marketing pages), the
 * dealer search API (/dealersearch, R.string.url_dealersearch) and the INRIX mobile gateway (any
 * path ending in Mobile.ashx: the app asks api.mobile.inrix.com through the JVM proxy settings
 * http.proxyHost=localhost, http.proxyPort=47801, so those requests arrive with the absolute URL;
 * Device.Auth hands out /inrix/Mobile.ashx on this server as the TTS and Mobile server paths).
 * Every answer is computed from the request and the data files in stubs/data.
 * A plain loopback HTTP server on a ServerSocket (the JDK's com.sun.net.httpserver refuses the '|'
 * that the INRIX tile and PHS requests carry unencoded). Tests and the launcher call
 * StandInServer.start(47801) once per JVM (later calls reuse the running server) and stop().
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * All state sits in this instance's maps and counter, held only in memory: stop() drops the
 * instance, and the next start() builds a fresh one. A restarted server therefore forgets trial
 * starts, registered INRIX devices, issued tokens and route ids, unlike a backend that keeps them.
 * Tokens and route ids from before the restart then get the 403 and 400 errors.
 */
public class StandInServer {
    private static final File DATA_DIR = new File("stubs/data");
    private static final String[] FUEL_TYPES = {"super", "normal", "superplus", "diesel", "erdgas", "autogas"};
    private static final Pattern NUMBER = Pattern.compile("[-+]?[0-9]+([.,][0-9]+)?");

    private static StandInServer running;

    private final int port;
    private final ServerSocket serverSocket;
    // backend: first configuration request per device id, the start of its 30-day trial
    private final Map<String, Date> trialStarts = new HashMap<String, Date>();
    // INRIX: device id -> HardwareID, token -> expiry, route id -> uncongested minutes
    private final Map<String, String> inrixDevices = new HashMap<String, String>();
    private final Map<String, Date> inrixTokens = new HashMap<String, Date>();
    private final Map<String, Integer> inrixRoutes = new HashMap<String, Integer>();
    private int tripCount = 0;

    public static synchronized void start(int port) throws IOException {
        if (running != null) {
            return;
        }

        try {
            running = new StandInServer(port);
        } catch (BindException e) {
            // another class loader of this JVM (a second Robolectric sandbox) already runs it
            log("port " + port + " is in use, using the server already listening there");
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.serverSocket.close();
            } catch (IOException e) {
            }
            running = null;
        }
    }

    private StandInServer(int port) throws IOException {
        this.port = port;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> handle(socket), "stand-in-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in-server");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on http://localhost:" + port + " with data from " + DATA_DIR.getAbsolutePath());
    }

    private static void log(String message) {
        System.out.println("[stand-in] " + message);
    }

    // ---- HTTP ----

    private static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * Each connection carries exactly one request and is closed after one response, whatever
     * Connection header the client sent. The body is read only by Content-Length. A body sent with
     * chunked Transfer-Encoding, which an HTTP/1.1 server would decode, reaches answer() here as
     * an empty string. For putprovisioning that empty string fails to parse and gives ReturnCode
     * 1.
     */
    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.indexOf(' ') < 0) {
                return;
            }
            String method = requestLine.substring(0, requestLine.indexOf(' '));
            String target = requestLine.substring(method.length() + 1, Math.max(requestLine.lastIndexOf(' '), method.length() + 1)).trim();

            int contentLength = 0;
            String header;
            while ((header = readLine(in)) != null && header.length() > 0) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }

            Response response;
            try {
                response = answer(method, target, new String(body, 0, read, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(500, "text/plain; charset=utf-8", "Interner Fehler: " + e);
            }
            log(method + " " + target + " -> " + response.status);

            OutputStream out = socket.getOutputStream();
            // Any status other than 200 goes out with the reason phrase Error, so a 404 reads
            // "HTTP/1.1 404 Error" rather than the standard "Not Found". Clients that look only at
            // the status code see no difference.
            String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + response.contentType + "\r\n"
                    + "Content-Length: " + response.body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private Response answer(String method, String target, String body) throws Exception {
        String path = target;
        // a request through a proxy names the absolute URL
        if (path.startsWith("http://") || path.startsWith("https://")) {
            int slash = path.indexOf('/', path.indexOf("//") + 2);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        String query = "";
        int questionMark = path.indexOf('?');
        if (questionMark >= 0) {
            query = path.substring(questionMark + 1);
            path = path.substring(0, questionMark);
        }
        Map<String, String> params = parseQuery(query);
        String lowerPath = path.toLowerCase(Locale.ROOT);

        if (lowerPath.endsWith("mobile.ashx")) {
            return inrix(params);
        }
        switch (lowerPath) {
            case "/dealersearch": return dealers(params);
            case "/faq": return page("faq.html");
            case "/marketing/cuf": return page("marketing_cuf.html");
            case "/marketing/autoversicherung": return page("marketing_autoversicherung.html");
            case "/mobilitycard/getlastbackendchange": return lastBackendChange();
            case "/mobilitycard/getconfiguration":
                // a test lets the download fail (system property, as the server may run in another class loader)
                return Boolean.getBoolean("standin.configurationFails") ? error(503, "nicht erreichbar") : configuration(params);
            case "/mobilitycard/setdevicecodeandroid":
                // a licence check: no code is accepted here
                log("coupon code '" + params.get("code") + "' of device " + params.get("deviceid") + " refused");
                return json(new JSONObject().put("IsSuccess", false));
            case "/mobilitycard/putprovisioning": return provisioning(method, body);
            case "/mobilitycard/getfuelstations": return fuelStations(params);
            case "/mobilitycard/getparkinglots": return parkingLots(params);
            case "/mobilitycard/termsofuse": return page("termsofuse.html");
            case "/mobilitycard/imprint": return page("imprint.html");
        }
        return new Response(404, "text/plain; charset=utf-8", "Nicht gefunden: " + path);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // not percent-encoded text: keep it as sent
            }
            params.put(key.toLowerCase(Locale.ROOT), value);
        }
        return params;
    }

    // ---- data ----

    private static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA_DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    // The app reads answers in the JVM's default charset, which need not be UTF-8 here: non-ASCII
    // goes out as JSON escapes or HTML character references.
    private static String ascii(String text, boolean html) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            result.append(c < 128 ? String.valueOf(c) : html ? "&#" + (int) c + ";" : String.format("\\u%04x", (int) c));
        }
        return result.toString();
    }

    private static Response page(String name) throws IOException {
        return new Response(200, "text/html; charset=utf-8", ascii(readData(name), true));
    }

    private static Response json(Object value) {
        return new Response(200, "application/json; charset=utf-8", ascii(value.toString(), false));
    }

    private static Response error(int status, String message) {
        return new Response(status, "text/plain; charset=utf-8", message);
    }

    private static SimpleDateFormat format(String pattern, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format;
    }

    // first number in the text ("5", "5 km", "2,5"), else the default
    private static double number(String text, double defaultValue) {
        if (text != null) {
            Matcher matcher = NUMBER.matcher(text);
            if (matcher.find()) {
                return Double.parseDouble(matcher.group().replace(',', '.'));
            }
        }
        return defaultValue;
    }

    // "lat<separator>lng" -> {lat, lng}, or null
    private static double[] position(String text, String separator) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(Pattern.quote(separator));
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    // great-circle distance in km
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // the entries of a data array within radius km of the position, nearest first if asked (the dealer API keeps its own order)
    private static List<JSONObject> within(JSONArray entries, double[] position, double radius, String latitudeKey, String longitudeKey, String objectKey, boolean nearestFirst) throws JSONException {
        final Map<JSONObject, Double> distances = new HashMap<JSONObject, Double>();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject located = objectKey == null ? entry : entry.getJSONObject(objectKey);
            double d = distance(position[0], position[1], located.getDouble(latitudeKey), located.getDouble(longitudeKey));
            if (d <= radius) {
                distances.put(entry, d);
                found.add(entry);
            }
        }
        if (nearestFirst) {
            Collections.sort(found, (a, b) -> Double.compare(distances.get(a), distances.get(b)));
        }
        return found;
    }

    // ---- backend ----

    private static Response lastBackendChange() throws JSONException {
        // the configuration's version is the data file's modification time
        Date changed = new Date(new File(DATA_DIR, "configuration.json").lastModified());
        return json(new JSONObject().put("LastBackendChange", format("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(changed)));
    }

    private Response configuration(Map<String, String> params) throws IOException, JSONException {
        String deviceId = params.get("deviceid");
        if (deviceId == null || deviceId.isEmpty()) {
            return error(400, "deviceId fehlt");
        }
        Date trialStart;
        synchronized (this) {
            if (!trialStarts.containsKey(deviceId)) {
                trialStarts.put(deviceId, new Date());
            }
            trialStart = trialStarts.get(deviceId);
        }
        Calendar trialEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        trialEnd.setTime(trialStart);
        trialEnd.add(Calendar.DAY_OF_MONTH, 30);

        JSONObject configuration = new JSONObject(readData("configuration.json")
                .replace("_sysdate30_", format("yyyyMMdd'T'HHmmss'Z'", "UTC").format(trialEnd.getTime())));
        configuration.getJSONObject("GetServicesModel").put("Platform", "AndroidPremium".equals(params.get("platform")) ? 4 : 8);
        return json(configuration);
    }

    private static Response provisioning(String method, String body) throws IOException, JSONException {
        log(method + " putprovisioning received: " + body);
        int returnCode = 0;
        try {
            Set<Integer> serviceIds = new HashSet<Integer>();
            JSONArray services = new JSONObject(readData("configuration.json")).getJSONObject("GetServicesModel").getJSONArray("Services");
            for (int i = 0; i < services.length(); i++) {
                serviceIds.add(services.getJSONObject(i).getInt("Id"));
            }
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setLenient(false);
            String today = day.format(new Date());

            JSONArray counters = new JSONArray(body);
            for (int i = 0; i < counters.length(); i++) {
                JSONObject counter = counters.getJSONObject(i);
                int platform = counter.getInt("Platform");
                String date = counter.getString("Date");
                boolean valid = (platform == 4 || platform == 8)
                        && counter.getInt("Version") >= 0
                        && serviceIds.contains(counter.getInt("ServiceId"))
                        && counter.getInt("Quantity") > 0
                        && date.equals(day.format(day.parse(date)))
                        && date.compareTo(today) <= 0;
                if (!valid) {
                    log("invalid counter " + counter);
                    returnCode = 2;
                }
            }
        } catch (JSONException | ParseException e) {
            log("malformed counter list: " + e.getMessage());
            returnCode = 1;
        }
        log("putprovisioning ReturnCode " + returnCode);
        return json(new JSONObject().put("ReturnCode", returnCode));
    }

    private static Response fuelStations(Map<String, String> params) throws IOException, JSONException {
        double[] position = position(params.get("latitude") + "," + params.get("longitude"), ",");
        if (position == null) {
            return error(400, "latitude und longitude fehlen");
        }
        String fuelType = params.get("fueltype") == null ? "" : params.get("fueltype").toLowerCase(Locale.ROOT);
        SimpleDateFormat updated = format("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault().getID());

        JSONArray answer = new JSONArray();
        for (JSONObject station : within(new JSONArray(readData("fuelstations.json")), position, number(params.get("radius"), 10), "Latitude", "Longitude", null, true)) {
            JSONObject prices = station.getJSONObject("Prices");
            for (int type = 0; type < FUEL_TYPES.length; type++) {
                if (!prices.has(FUEL_TYPES[type]) || (!fuelType.isEmpty() && !fuelType.equals(FUEL_TYPES[type]))) {
                    continue;
                }
                JSONObject entry = new JSONObject();
                for (String key : new String[] {"Id", "Name", "Street", "StreetNumber", "Postcode", "City", "Latitude", "Longitude"}) {
                    entry.put(key, station.get(key));
                }
                entry.put("FuelType", String.valueOf(type));
                entry.put("Price", prices.getDouble(FUEL_TYPES[type]));
                Calendar lastUpdated = Calendar.getInstance();
                lastUpdated.add(Calendar.MINUTE, -station.getInt("UpdatedMinutesAgo"));
                entry.put("LastUpdated", updated.format(lastUpdated.getTime()));
                answer.put(entry);
            }
        }
        return json(new JSONObject().put("FuelStations", answer));
    }

    private static Response parkingLots(Map<String, String> params) throws IOException, JSONException {
        double[] position = position(params.get("latitude") + "," + params.get("longitude"), ",");
        if (position == null) {
            return error(400, "latitude und longitude fehlen");
        }
        JSONArray answer = new JSONArray();
        for (JSONObject lot : within(new JSONArray(readData("parkinglots.json")), position, number(params.get("radius"), 10), "Latitude", "Longitude", null, true)) {
            answer.put(lot);
        }
        return json(new JSONObject().put("ParkingLots", answer));
    }

    // ---- dealer search API ----

    private static Response dealers(Map<String, String> params) throws IOException, JSONException {
        double[] position = position(params.get("position"), ",");
        if (position == null) {
            return error(400, "position fehlt");
        }
        String type = params.get("type");
        JSONArray partners = new JSONArray();
        for (JSONObject dealer : within(new JSONArray(readData("dealers.json")), position, number(params.get("radius"), 10), "latitude", "longitude", "address", false)) {
            if (type == null || type.isEmpty() || dealer.getString("brand").equalsIgnoreCase(type)) {
                partners.put(dealer);
            }
        }
        JSONObject search = new JSONObject().put("latitude", position[0]).put("longitude", position[1]);
        return json(new JSONObject().put("meta", new JSONObject().put("search", search)).put("partners", partners));
    }

    // ---- INRIX mobile gateway ----

    private static Response inrixXml(int status, String content) {
        return new Response(status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + content);
    }

    private static Response inrixError(int status, int statusId, String text) {
        return inrixXml(status, "<Inrix statusId=\"" + statusId + "\" statusText=\"" + text + "\"/>");
    }

    private static String inrixDate(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(date);
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Response inrix(Map<String, String> params) throws Exception {
        String action = params.get("action") == null ? "" : params.get("action").toLowerCase(Locale.ROOT);
        if (action.equals("mobile.device.register")) {
            return inrixRegister(params);
        }
        if (action.equals("mobile.device.auth")) {
            return inrixAuth(params);
        }

        String token = params.get("token");
        synchronized (this) {
            Date expiry = token == null ? null : inrixTokens.get(token);
            if (expiry == null || expiry.before(new Date())) {
                return inrixError(403, 41, "Token fehlt, ist unbekannt oder abgelaufen");
            }
        }

        switch (action) {
            case "mobile.route.find": return inrixRouteFind(params);
            case "mobile.route.traveltimes": return inrixTravelTimes(params);
            case "mobile.send.phs": return inrixPhs(params);
            case "mobile.tile": return inrixTile(params);
        }
        return inrixError(400, 1, "Unbekannte Aktion " + params.get("action"));
    }

    private synchronized Response inrixRegister(Map<String, String> params) {
        String hardwareId = params.get("hardwareid");
        if (hardwareId == null || hardwareId.isEmpty() || params.get("token") == null || params.get("token").isEmpty()) {
            return inrixError(403, 42, "HardwareID oder Token fehlt");
        }
        String deviceId = null;
        for (Map.Entry<String, String> device : inrixDevices.entrySet()) {
            if (device.getValue().equals(hardwareId)) {
                deviceId = device.getKey();
            }
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            inrixDevices.put(deviceId, hardwareId);
        }
        return inrixXml(200, "<Inrix statusId=\"0\" statusText=\"OK\"><DeviceId>" + deviceId + "</DeviceId></Inrix>");
    }

    private synchronized Response inrixAuth(Map<String, String> params) throws Exception {
        String deviceId = params.get("deviceid");
        String hardwareId = deviceId == null ? null : inrixDevices.get(deviceId);
        // the signature the app sends: sha1("VendorId|DeviceId|HardwareID")
        if (hardwareId == null || !sha1(params.get("vendorid") + "|" + deviceId + "|" + hardwareId).equals(params.get("token"))) {
            return inrixError(403, 43, "Gerät unbekannt oder Signatur falsch");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.HOUR_OF_DAY, 1);
        inrixTokens.put(token, expiry.getTime());

        String serverPath = "http://localhost:" + port + "/inrix/Mobile.ashx";
        return inrixXml(200, "<Inrix statusId=\"0\" statusText=\"OK\"><AuthResponse>"
                + "<AuthToken expiry=\"" + inrixDate(expiry.getTime()) + "\">" + token + "</AuthToken>"
                + "<ServerPaths>"
                + "<ServerPath type=\"TTS\" region=\"EU\">" + serverPath + "</ServerPath>"
                + "<ServerPath type=\"Mobile\" region=\"EU\">" + serverPath + "</ServerPath>"
                + "</ServerPaths></AuthResponse></Inrix>");
    }

    private Response inrixRouteFind(Map<String, String> params) {
        double[] from = position(params.get("wp_1"), ",");
        double[] to = position(params.get("wp_2"), ",");
        if (from == null || to == null) {
            return inrixError(400, 3, "WP_1 oder WP_2 fehlt");
        }
        int alternates = (int) Math.max(0, Math.min(2, number(params.get("maxalternates"), 0)));
        String fields = params.get("routeoutputfields") == null ? "" : params.get("routeoutputfields").toUpperCase(Locale.ROOT);
        boolean kilometres = "1".equals(params.get("units"));
        String tripId;
        synchronized (this) {
            tripId = "T" + (++tripCount);
        }

        StringBuilder xml = new StringBuilder("<Inrix statusId=\"0\" statusText=\"OK\"><Trip id=\"" + tripId + "\"><Routes>");
        double[] bends = {0, 0.15, -0.25};
        for (int r = 0; r <= alternates; r++) {
            // route r runs through a point beside the midpoint, bent off the straight line by bends[r]
            double[] via = {(from[0] + to[0]) / 2 - (to[1] - from[1]) * bends[r], (from[1] + to[1]) / 2 + (to[0] - from[0]) * bends[r]};
            List<double[]> points = new ArrayList<double[]>();
            for (int i = 0; i <= 20; i++) {
                double[] a = i <= 10 ? from : via;
                double[] b = i <= 10 ? via : to;
                double t = i <= 10 ? i / 10.0 : (i - 10) / 10.0;
                points.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
            }
            double km = 0;
            double[] min = {90, 180};
            double[] max = {-90, -180};
            for (int i = 0; i < points.size(); i++) {
                double[] p = points.get(i);
                if (i > 0) {
                    km += distance(points.get(i - 1)[0], points.get(i - 1)[1], p[0], p[1]);
                }
                min[0] = Math.min(min[0], p[0]);
                min[1] = Math.min(min[1], p[1]);
                max[0] = Math.max(max[0], p[0]);
                max[1] = Math.max(max[1], p[1]);
            }
            if (r == 0) {
                // The direct route's distance is replaced by the plain great-circle distance
                // between the two waypoints, so its length does not come from its drawn points.
                // The alternates keep the sum over their 20 segments and so always come out
                // longer.
                km = distance(from[0], from[1], to[0], to[1]);
            }
            // motorway speed on the direct route, country roads on the alternates
            int minutes = (int) Math.max(1, Math.round(km / (r == 0 ? 90.0 : 70.0) * 60));
            String routeId = tripId + "-" + r;
            synchronized (this) {
                inrixRoutes.put(routeId, minutes);
            }

            xml.append(String.format(Locale.US, "<Route id=\"%s\" totalDistance=\"%.2f\" uncongestedTravelTimeMinutes=\"%d\">",
                    routeId, kilometres ? km : km / 1.609344, minutes));
            if (fields.isEmpty() || fields.contains("B")) {
                xml.append(String.format(Locale.US, "<BoundingBox Corner1=\"%.6f,%.6f\" Corner2=\"%.6f,%.6f\"/>", min[0], min[1], max[0], max[1]));
            }
            if (fields.isEmpty() || fields.contains("P")) {
                xml.append("<Points>");
                for (double[] p : points) {
                    xml.append(String.format(Locale.US, "<Point latitude=\"%.6f\" longitude=\"%.6f\"/>", p[0], p[1]));
                }
                xml.append("</Points>");
            }
            xml.append("</Route>");
        }
        xml.append("</Routes></Trip></Inrix>");
        return inrixXml(200, xml.toString());
    }

    // how much longer than uncongested a trip starting at that local time takes
    private static double trafficFactor(Calendar time) {
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int day = time.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            return hour >= 11 && hour <= 18 ? 1.15 : 1.0;
        }
        if (hour == 7 || hour == 8) {
            return 1.6;
        }
        if (hour >= 16 && hour <= 18) {
            return 1.5;
        }
        if (hour == 6 || hour == 9 || hour == 15 || hour == 19) {
            return 1.25;
        }
        return hour >= 10 && hour <= 14 ? 1.1 : 1.0;
    }

    private Response inrixTravelTimes(Map<String, String> params) {
        Integer uncongested;
        synchronized (this) {
            uncongested = inrixRoutes.get(params.get("routeid"));
        }
        if (uncongested == null) {
            return inrixError(400, 4, "RouteId unbekannt");
        }
        int count = (int) number(params.get("traveltimecount"), 1);
        int interval = (int) number(params.get("traveltimeinterval"), 15);

        Calendar departure = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        departure.set(Calendar.SECOND, 0);
        departure.set(Calendar.MILLISECOND, 0);
        StringBuilder xml = new StringBuilder("<Inrix statusId=\"0\" statusText=\"OK\"><TravelTimes>");
        for (int i = 0; i < count; i++) {
            // Each departure's time is the route's uncongested minutes scaled by the table factor
            // for that Berlin local time. For example, a 20-minute route with departure 07:40,
            // count 2 and interval 15 gives round(20 × 1.6) = 32 minutes (abnormality 12). The
            // next departure, 07:55, also gives 32. A departure at 09:10 would give round(20 ×
            // 1.25) = 25.
            int minutes = (int) Math.round(uncongested * trafficFactor(departure));
            xml.append("<TravelTime departureTime=\"" + inrixDate(departure.getTime()) + "\" travelTimeMinutes=\"" + minutes
                    + "\" abnormalityMinutes=\"" + (minutes - uncongested) + "\"/>");
            departure.add(Calendar.MINUTE, interval);
        }
        xml.append("</TravelTimes></Inrix>");
        return inrixXml(200, xml.toString());
    }

    private static Response inrixPhs(Map<String, String> params) {
        // phs: points "latitude|longitude|heading|speed|timestamp", separated by commas
        int count = 0;
        // Points are only checked for five fields and a parseable latitude and longitude. They are
        // then counted and logged; nothing is kept, so sent probe data never affects later travel
        // times or tiles.
        for (String point : (params.get("phs") == null ? "" : params.get("phs")).split(",")) {
            String[] fields = point.split("\\|");
            if (fields.length == 5 && position(fields[0] + "," + fields[1], ",") != null) {
                count++;
            }
        }
        log("INRIX PHS from vehicle " + params.get("anonymousvehicleid") + ": " + count + " points");
        return inrixXml(200, "<Inrix statusId=\"0\" statusText=\"OK\"><PHSResponse pointsReceived=\"" + count + "\"/></Inrix>");
    }

    private static Response inrixTile(Map<String, String> params) throws IOException {
        int width = (int) Math.max(1, Math.min(1024, number(params.get("width"), 256)));
        int height = (int) Math.max(1, Math.min(1024, number(params.get("height"), 256)));
        double[] northWest = position(params.get("corner1"), "|");
        double[] southEast = position(params.get("corner2"), "|");

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (northWest != null && southEast != null && northWest[0] > southEast[0] && southEast[1] > northWest[1]) {
            // "roads" along fixed parallels and meridians, so neighbouring tiles join up; their colour
            // is the congestion now, varying a little per road
            Graphics2D g = image.createGraphics();
            g.setStroke(new BasicStroke((float) number(params.get("penwidth"), 4)));
            double step = 0.01;
            while ((southEast[1] - northWest[1]) / step > 4) {
                step *= 2;
            }
            double factor = trafficFactor(Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")));
            for (double lat = Math.ceil(southEast[0] / step) * step; lat < northWest[0]; lat += step) {
                int y = (int) ((northWest[0] - lat) / (northWest[0] - southEast[0]) * height);
                g.setColor(congestionColor(factor, lat));
                g.drawLine(0, y, width, y);
            }
            for (double lng = Math.ceil(northWest[1] / step) * step; lng < southEast[1]; lng += step) {
                int x = (int) ((lng - northWest[1]) / (southEast[1] - northWest[1]) * width);
                g.setColor(congestionColor(factor, lng));
                g.drawLine(x, 0, x, height);
            }
            g.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(200, "image/png", png.toByteArray());
    }

    private static Color congestionColor(double factor, double road) {
        // Roads are told apart only by their coordinate. A road at 52.35 gives round(52350) % 3 =
        // 0, so it keeps the bare factor. The next road, 0.01 away, gives 52360 % 3 = 1 and so
        // 1.15 times the factor. At a weekday factor of 1.1 these come out 1.1 (green) and 1.265
        // (orange). At 1.6 every road is red.
        double congestion = factor * (1 + (Math.abs(Math.round(road * 1000)) % 3) * 0.15);
        return congestion < 1.2 ? new Color(0, 170, 0, 200) : congestion < 1.5 ? new Color(255, 160, 0, 200) : new Color(220, 0, 0, 200);
    }
}
