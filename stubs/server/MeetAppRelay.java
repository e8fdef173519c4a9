// Stand-in for the MeetApp server (a server that can't be had here): a small working relay on
// okhttp's MockWebServer, built from the messages the app sends and reads. Every web socket frame
// is JSON text encrypted with the app's own CipherUtils; it binds numbers to connections, answers
// contact syncs, forwards meeting requests, responses, trip finishes and location updates, pings,
// closes a number's link, and serves the licence and terms pages over HTTP.
package server;

import com.telrivex.meetapp.CipherUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetAppRelay {
    private static final String HOST = "127.0.0.1";
    // MockWebServer logs every request at INFO; only warnings are shown (kept here so it stays set).
    private static final Logger SERVER_LOG = quietLog();

    private final MockWebServer server = new MockWebServer();

    // All state is guarded by "this"; numbers are kept in the app's formatted form.
    private final Set<String> registered = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, WebSocket> connections = new HashMap<>();
    private final Map<String, Long> lastPongs = new HashMap<>();

    // Decrypted frames received, oldest first; takeMessage removes the ones it hands out. Only the
    // last MAX_KEPT are kept, so a relay that runs on its own does not grow without end.
    private static final int MAX_KEPT = 1000;
    private final LinkedList<JSONObject> received = new LinkedList<>();

    public MeetAppRelay() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName(HOST), port);
    }

    /** The web socket address, e.g. "ws://127.0.0.1:PORT/". */
    public String url() {
        return "ws://" + hostPort() + "/";
    }

    /** "127.0.0.1:PORT": the server address as the app's setting holds it. */
    public String hostPort() {
        return HOST + ":" + server.getPort();
    }

    /** Stops the server; it drops every open connection. */
    public void shutdown() throws IOException {
        server.shutdown();
    }

    public synchronized boolean isRegistered(String number) {
        return registered.contains(formatNumber(number));
    }

    public synchronized boolean isConnected(String number) {
        return connections.containsKey(formatNumber(number));
    }

    /** The token last sent with register or tokenUpdate for the number, or null. */
    public synchronized String tokenOf(String number) {
        return tokens.get(formatNumber(number));
    }

    /** When the number last answered a ping (System.currentTimeMillis()), or 0 if never. */
    public synchronized long lastPong(String number) {
        Long time = lastPongs.get(formatNumber(number));
        return time == null ? 0L : time;
    }

    /**
     * Waits up to timeoutMs for a received frame of the given type (the oldest one not yet taken),
     * removes it from the received frames and returns it; null when none came in time.
     */
    public synchronized JSONObject takeMessage(String type, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Iterator<JSONObject> it = received.iterator(); it.hasNext(); ) {
                JSONObject message = it.next();
                if (type.equals(message.optString("type"))) {
                    it.remove();
                    return message;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Encrypts the frame and sends it to the number's connection; false when it has none. */
    public boolean send(String number, JSONObject json) {
        return send(number, json.toString());
    }

    /** Closes the number's connection from the server's side, as a server going away does; false when it has none. */
    public boolean disconnect(String number) {
        WebSocket socket;
        synchronized (this) {
            socket = connections.remove(formatNumber(number));
        }
        return socket != null && socket.close(1001, "Going away");
    }

    public boolean ping(String number) {
        return send(number, "{\"from\":\"server\",\"type\":\"ping\"}");
    }

    /** Pings every connected number. */
    public void pingAll() {
        List<String> numbers;
        synchronized (this) {
            numbers = new ArrayList<>(connections.keySet());
        }
        for (String number : numbers) {
            ping(number);
        }
    }

    private boolean send(String number, String text) {
        WebSocket socket;
        synchronized (this) {
            socket = connections.get(formatNumber(number));
        }
        return socket != null && socket.send(CipherUtils.encrypt(text));
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Connection());
        } else if (path.equals("/license.html")) {
            return page("MeetApp software licences",
                    "MeetApp is built with okhttp, joda-time, the Android support libraries and other open source libraries under their own licences.");
        } else if (path.equals("/legal.html")) {
            return page("MeetApp terms and conditions",
                    "By using MeetApp you agree to share your phone number and, during a trip, your location with the contacts you meet.");
        }
        return new MockResponse().setResponseCode(404).setBody("Not found");
    }

    private static MockResponse page(String title, String text) {
        return new MockResponse()
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><title>" + title + "</title></head><body><h1>" + title
                        + "</h1><p>" + text + "</p></body></html>");
    }

    /** One client connection. */
    private class Connection extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            String plain;
            try {
                plain = CipherUtils.decrypt(text);
            } catch (Throwable e) {
                // CipherUtils logs its failures with android.util.Log, which needs an Android host.
                plain = null;
            }
            if (plain == null) {
                return;
            }
            JSONObject message;
            try {
                message = new JSONObject(plain);
            } catch (JSONException e) {
                return;
            }
            // Handled before it is recorded, so a test that takes it sees its effect.
            handle(webSocket, message);
            synchronized (MeetAppRelay.this) {
                received.add(message);
                if (received.size() > MAX_KEPT) {
                    received.removeFirst();
                }
                MeetAppRelay.this.notifyAll();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            forget(webSocket);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            forget(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget(webSocket);
        }
    }

    private void handle(WebSocket socket, JSONObject message) {
        String type = message.optString("type");
        String from = formatNumber(message.optString("from"));
        String to = formatNumber(message.optString("to"));

        if (type.equals("register") || type.equals("onOpen") || type.equals("tokenUpdate")) {
            if (from.isEmpty()) {
                return;
            }
            synchronized (this) {
                connections.put(from, socket);
                if (message.has("fcm_token")) {
                    tokens.put(from, message.optString("fcm_token"));
                }
                // A tokenUpdate only refreshes a known user: after deleteAccount the app still
                // sends it until it registers again.
                if (!type.equals("tokenUpdate")) {
                    registered.add(from);
                }
            }
        } else if (type.equals("syncRequest")) {
            sendTo(socket, syncResponse(message));
        } else if (type.equals("immidiet") || type.equals("scheduled")
                || type.equals("meetingRequestResponse") || type.equals("tripFinish")) {
            send(to, message.toString());
        } else if (type.equals("locationUpdate")) {
            JSONObject info = new JSONObject();
            try {
                info.put("from", "server");
                info.put("type", "locationInfo");
                info.put("sender", from);
                info.put("details", message.optJSONObject("details"));
            } catch (JSONException e) {
                return;
            }
            send(to, info.toString());
        } else if (type.equals("deleteAccount")) {
            synchronized (this) {
                registered.remove(from);
                tokens.remove(from);
                connections.remove(from);
            }
        } else if (type.equals("goingOffline")) {
            synchronized (this) {
                if (connections.get(from) == socket) {
                    connections.remove(from);
                }
            }
            socket.close(1000, "Going offline");
        } else if (type.equals("pong")) {
            synchronized (this) {
                lastPongs.put(from, System.currentTimeMillis());
            }
        }
    }

    /** The request's phonebook numbers that belong to registered users, formatted, each once. */
    private String syncResponse(JSONObject request) {
        Set<String> found = new LinkedHashSet<>();
        JSONObject phonebook = request.optJSONObject("phonebook");
        // The keys are read until one is missing.
        for (int i = 1; phonebook != null && phonebook.has(Integer.toString(i)); i++) {
            String number = formatNumber(phonebook.optString(Integer.toString(i)));
            synchronized (this) {
                if (registered.contains(number)) {
                    found.add(number);
                }
            }
        }
        JSONObject response = new JSONObject();
        JSONObject numbers = new JSONObject();
        try {
            int count = 0;
            for (String number : found) {
                numbers.put(Integer.toString(++count), number);
            }
            response.put("from", "server");
            response.put("type", "syncResponse");
            response.put("existingCount", count);
            response.put("syncedNumbers", numbers);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response.toString();
    }

    private static void sendTo(WebSocket socket, String text) {
        socket.send(CipherUtils.encrypt(text));
    }

    private synchronized void forget(WebSocket socket) {
        connections.values().removeAll(Collections.singleton(socket));
    }

    /**
     * A number in the form MeetAppHelper.formatPhoneNumber gives: the formatting characters
     * removed, and a number without a leading "+" becomes "+91" and its last ten digits.
     */
    static String formatNumber(String number) {
        if (number == null) {
            return "";
        }
        String res = number.replaceAll("[()_\\-\\s\\[\\]\\\\/`]", "").trim();
        if (!res.startsWith("+") && res.length() >= 10) {
            res = "+91" + res.substring(res.length() - 10);
        }
        return res;
    }

    private static Logger quietLog() {
        Logger log = Logger.getLogger(MockWebServer.class.getName());
        log.setLevel(Level.WARNING);
        return log;
    }

    /** Runs the relay on the given port (default 8080) until killed. */
    public static void main(String[] args) throws Exception {
        MeetAppRelay relay = new MeetAppRelay();
        relay.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MeetApp relay at " + relay.url() + " (pages at http://" + relay.hostPort() + "/)");
        Thread.currentThread().join();
    }
}
