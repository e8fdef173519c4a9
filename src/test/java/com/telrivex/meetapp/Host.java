/*
 * Runs the loopback relay and directions servers once per test JVM and supplies the device side of
 * Android that the app's tests need: preferences pointing at those servers, a registered user, a
 * phonebook provider, GPS fixes and a second relay client. Services started through it are kept in
 * a static list tied to the current Application. When Robolectric hands a new test a new
 * Application, fresh() destroys the earlier services and drain() waits for their background and
 * main-looper work, so one test's sockets and timers do not carry into the next. The setup helpers
 * call fresh() first, so callers need not order these steps themselves.
 */
package com.telrivex.meetapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.ContactsContract;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import server.DirectionsServer;
import server.MeetAppRelay;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part around the app in the tests: the two server stand-ins on loopback, the settings that point
 * the app at them, the phonebook, location fixes, the other phone, and the services that Robolectric only records
 * as started or bound.
 */
final class Host {
    /**
     * Started in the static block below when the class first loads, and shared by every test in
     * the JVM.
     */
    static final MeetAppRelay relay = new MeetAppRelay();
    static final DirectionsServer directions = new DirectionsServer();

    static {
        try {
            relay.start();
            directions.start();
        } catch (Exception e) {
            // A failure here fails class initialisation, so every later use of Host in this JVM
            // fails too, instead of tests running against servers that never started.
            throw new IllegalStateException(e);
        }
    }

    private Host() {
    }

    /**
     * Controllers kept by track(), all belonging to servicesApp; only fresh() empties it.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * The Application the kept services were started under, compared by identity to tell that a
     * new test has begun.
     */
    private static Application servicesApp;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Keeps a service that a test runs, to be destroyed when the test is over (see fresh). */
    static <T extends ServiceController<?>> T track(T controller) {
        // fresh() runs first so that a controller of this test is never added to a list that is
        // about to be destroyed with the previous test's services.
        fresh();
        services.add(controller);
        return controller;
    }

    /**
     * Each test has its own application: when a new one comes, the kept services of the test before are destroyed,
     * as its process ends, so their sockets, timers and endless tasks end with it.
     */
    static void fresh() {
        // The same test calls this many times, and only the first call after a new Application
        // does any work.
        if (servicesApp != app()) {
            for (ServiceController<?> old : services) {
                try {
                    // Each destroy is caught on its own, so one failing service still lets the
                    // rest be destroyed and the list be cleared.
                    old.destroy();
                } catch (RuntimeException e) {
                    e.printStackTrace(); // work that ends after the service: not the next test's concern
                }
            }
            services.clear();
            servicesApp = app();
            drain();
        }
    }

    /**
     * Lets the work of destroyed services end before the test goes on: their background tasks, then what those post
     * to the main looper.
     */
    static void drain() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            // Polls every 20 ms until no AsyncTask pool thread is active, and gives up after 5 s
            // so that a task that never ends cannot hang the suite; with nothing active the loop
            // is skipped at once.
            for (long end = System.currentTimeMillis() + 5000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // Runs after the pool is quiet, so the results those tasks posted to the main thread
            // are delivered now rather than in the next test.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } catch (InterruptedException | RuntimeException e) {
            e.printStackTrace(); // work that ends after the service: not the next test's concern
        }
    }

    /** Points the app's server settings at the stand-ins. */
    static void settings() {
        fresh();
        // commit() writes synchronously, so a service created right after this reads these servers
        // rather than older values.
        app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit()
                .putString("meetapp_server", relay.hostPort())
                .putString("directions_server", directions.url())
                .commit();
    }

    /** Stores what verification leaves behind, so a launch goes to the map as this registered user. */
    static void registered(String number, String name) {
        // settings() comes first and also calls fresh(), so the registration lands in the current
        // test's preferences alongside the server addresses.
        settings();
        app().getSharedPreferences("meetapp_sp", Context.MODE_PRIVATE).edit()
                .putString("phoneNumber", number)
                .putString("myName", name)
                .putBoolean("goToRegistrationActivity", false)
                .putString("travelling_mode", "auto")
                .putBoolean("tutorial_mode", false)
                .commit();
    }

    /** Runs MeetAppService as Android would after startService, and hands its binder to later bindService calls. */
    static MeetAppService meetAppService() {
        settings();
        Intent intent = new Intent(app(), MeetAppService.class);
        // create() followed by startCommand with flags 0 and start id 1 matches a first
        // startService; track() ties the controller to this test so that it is destroyed later.
        ServiceController<MeetAppService> controller = track(Robolectric.buildService(MeetAppService.class, intent)).create().startCommand(0, 1);
        MeetAppService service = controller.get();
        // Registering the binder makes any later bindService for this intent connect to this same
        // instance instead of only being recorded.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), MeetAppService.class), service.onBind(intent));
        return service;
    }

    /**
     * Waits, running the main looper, until the condition holds or the time is up. A condition that throws (a table
     * the app is recreating on another thread, say) does not hold yet.
     */
    static boolean await(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked at least once even with a zero timeout, and the looper is idled
        // before each check so that work the app posted has already run.
        do {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                // A null result unboxes to a NullPointerException and so also counts as not yet;
                // checked exceptions from the condition are not caught and leave await.
                if (condition.call()) return true;
            } catch (RuntimeException e) {
                // not yet
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // Returns false rather than throwing, so callers wrap it in assertTrue or let a later step
        // fail.
        return false;
    }

    /** A device location fix from the GPS provider. */
    static void fix(double lat, double lon) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Stamped with both the current wall clock and the elapsed-realtime clock, so the fix
        // reads as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The GPS provider is enabled first, and then the fix is delivered through the shadow
        // location manager to its listeners.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Fills the phonebook with name, number pairs. */
    static void phonebook(String... nameNumber) {
        // entries is static, so each call replaces the whole book rather than adding to the
        // previous test's contacts.
        Phonebook.entries.clear();
        for (int i = 0; i < nameNumber.length; i += 2) {
            // Pairs are read two at a time, so an odd-length argument list throws
            // ArrayIndexOutOfBoundsException at the last name.
            Phonebook.entries.add(new String[]{nameNumber[i], nameNumber[i + 1]});
        }
        // Registers the provider under the contacts authority, so the app's content-resolver
        // queries for contacts reach query() below.
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        // Observers of the contacts URI are told that the book changed, so anything already
        // watching reloads.
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    /** The phone's contacts, as the contacts provider serves the app's queries. */
    public static class Phonebook extends ContentProvider {
        /**
         * Each entry is {name, number}; it is filled only through Host.phonebook.
         */
        static final List<String[]> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // With no projection, the cursor offers the display name and the number.
            String[] columns = projection != null ? projection : new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only phone-lookup URIs filter by number; the number looked up is the last path
            // segment with non-digits removed.
            String lookup = uri.getPathSegments().get(0).equals("phone_lookup") ? digits(uri.getLastPathSegment()) : null;
            for (String[] entry : entries) {
                // Matches on the last ten digits, so a differing country prefix still matches: a
                // lookup of +91 98130 00022 gives 9813000022, and the digits of +919813000022 end
                // with it. A lookup shorter than ten digits uses all of its digits.
                if (lookup != null && !digits(entry[1]).endsWith(lookup.substring(Math.max(0, lookup.length() - 10)))) continue;
                // The selection text itself is ignored: whenever a selection and arguments are
                // given, only the first argument is compared with the name.
                if (selection != null && args != null && !entry[0].equals(args[0])) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // The number column gets the number, and every other requested column,
                    // whatever it is, gets the name.
                    row[i] = columns[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? entry[1] : entry[0];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        private static String digits(String number) {
            return number.replaceAll("[^0-9]", "");
        }

        /**
         * Type queries and writes do nothing; contents change only through Host.phonebook.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The other phone: a second client of the relay that sends and reads what the app would. */
    static final class Phone extends WebSocketListener {
        final String number;
        /**
         * Filled by onMessage on OkHttp's reader thread and read by the test thread in take(),
         * hence a thread-safe queue.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        private final WebSocket socket;

        Phone(String number) throws Exception {
            this.number = number;
            // OkHttp connects asynchronously and queues frames sent before the socket opens, so
            // the register frame below goes out once the connection is made.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(relay.url()).build(), this);
            send(new JSONObject().put("type", "register").put("from", number));
        }

        void send(JSONObject json) {
            // Frames are encrypted with CipherUtils, as onMessage decrypts incoming ones.
            socket.send(CipherUtils.encrypt(json.toString()));
        }

        /** The next frame of that type that reached this phone, or null after the timeout. */
        JSONObject take(String type, long timeoutMs) throws Exception {
            long end = System.currentTimeMillis() + timeoutMs;
            // Each poll waits only for the time left, at least 1 ms. Frames of other types are
            // taken off the queue and dropped, so a later take cannot see them.
            for (JSONObject json; (json = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                if (json.optString("type").equals(type)) return json;
            }
            return null;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // A frame that fails to decrypt or parse is printed and dropped, never queued.
                received.add(new JSONObject(CipherUtils.decrypt(text)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void close() {
            // 1000 is the WebSocket normal-closure code.
            socket.close(1000, "bye");
        }
    }
}
