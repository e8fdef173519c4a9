// Stand-in for the Directions web service (a server that can't be had here), on okhttp's
// MockWebServer: answers /maps/api/directions/json with one route of one leg whose distance is the
// great-circle distance between origin and destination and whose duration follows from a speed
// for the travel mode; a bad point gets NOT_FOUND with no routes.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsServer {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private static final String HOST = "127.0.0.1";
    // MockWebServer logs every request at INFO; only warnings are shown (kept here so it stays set).
    private static final Logger SERVER_LOG = quietLog();

    private final MockWebServer server = new MockWebServer();

    public DirectionsServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request.getRequestUrl());
            }
        });
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName(HOST), port);
    }

    /** "http://127.0.0.1:PORT": the address the app's Directions setting holds. */
    public String url() {
        return "http://" + hostPort();
    }

    public String hostPort() {
        return HOST + ":" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(HttpUrl url) {
        // Any API key is ignored here; the real Directions service refuses a request without a
        // valid key.
        if (url == null || !url.encodedPath().equals("/maps/api/directions/json")) {
            return new MockResponse().setResponseCode(404).setBody("Not found");
        }
        String body;
        try {
            body = directions(url.queryParameter("origin"), url.queryParameter("destination"),
                    url.queryParameter("mode")).toString();
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8").setBody(body);
    }

    /** The Directions answer for two "lat,lon" points and a travel mode. */
    static JSONObject directions(String origin, String destination, String mode) throws JSONException {
        JSONObject result = new JSONObject();
        // Only "lat,lon" points are read; the real service also takes addresses, which give
        // NOT_FOUND here.
        double[] from = parsePoint(origin);
        double[] to = parsePoint(destination);
        if (from == null || to == null) {
            result.put("status", "NOT_FOUND");
            result.put("routes", new JSONArray());
            return result;
        }
        // A straight great-circle distance, not the road distance along a route as the real
        // service gives.
        long meters = Math.round(haversineMeters(from, to));
        // A fixed speed per mode, with no roads or traffic; any other mode, transit too, gets 40
        // km/h.
        long seconds = Math.round(meters / (speedKmh(mode) / 3.6));

        JSONObject distance = new JSONObject();
        distance.put("text", distanceText(meters));
        distance.put("value", meters);
        JSONObject duration = new JSONObject();
        duration.put("text", durationText(seconds));
        duration.put("value", seconds);
        JSONObject leg = new JSONObject();
        leg.put("distance", distance);
        leg.put("duration", duration);
        JSONObject route = new JSONObject();
        // A leg holds only distance and duration; real legs and routes also carry steps, addresses
        // and polylines.
        route.put("legs", new JSONArray().put(leg));

        result.put("status", "OK");
        result.put("routes", new JSONArray().put(route));
        return result;
    }

    /** {lat, lon} from "lat,lon", or null when unparsable or out of range. */
    static double[] parsePoint(String point) {
        if (point == null) {
            return null;
        }
        String[] parts = point.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) {
                return null;
            }
            return new double[] {lat, lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double haversineMeters(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0]))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double speedKmh(String mode) {
        if ("walking".equals(mode)) {
            return 5;
        } else if ("bicycling".equals(mode)) {
            return 15;
        }
        return 40;
    }

    /** "850 m" below a kilometre, else "12.3 km". */
    static String distanceText(long meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    /**
     * "1 min", "25 mins", "1 hour 5 mins", "2 hours 0 mins": the minutes are always there once
     * there are hours, as MeetAppHelper.parseDurationMinutes reads the third word.
     */
    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        String mins = plural(minutes % 60, "min");
        return hours > 0 ? plural(hours, "hour") + " " + mins : plural(minutes, "min");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    private static Logger quietLog() {
        Logger log = Logger.getLogger(MockWebServer.class.getName());
        log.setLevel(Level.WARNING);
        return log;
    }

    /** Runs the service on the given port (default 8081) until killed. */
    public static void main(String[] args) throws Exception {
        DirectionsServer directions = new DirectionsServer();
        directions.start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Directions service at " + directions.url());
        Thread.currentThread().join();
    }
}
