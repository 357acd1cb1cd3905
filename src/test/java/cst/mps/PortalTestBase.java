package cst.mps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** Starts the portal stand-in where mps.base.url points, fresh for each test. */
public abstract class PortalTestBase {
    static final String BASE_URL = System.getProperty("mps.base.url");
    PortalServer portal;
    String token;
    HttpServer failing;
    /**
     * These are written by the test thread and read by the server's handler thread.
     */
    volatile int failing_status;
    volatile String failing_body;

    @Before
    public void startPortal() throws Exception {
        // A new portal for each test, so credit and tokens start from the seed state.
        portal = PortalServer.start(URI.create(BASE_URL).getPort());
    }

    @After
    public void stopPortal() {
        portal.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** Stops the portal; from now on every request gets this status and body in its place. */
    void portalFails(int status, String body) throws Exception {
        failing_status = status;
        failing_body = body;
        // Only the first call swaps servers. Later calls only change the status and body the
        // running server returns.
        if (failing == null) {
            // The portal must release the port before the failing server can bind it.
            portal.stop();
            failing = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BASE_URL).getPort()), 0);
            failing.createContext("/", exchange -> {
                byte[] bytes = failing_body.getBytes(StandardCharsets.UTF_8);
                // The length is in bytes, not characters. For the empty body it is 0, which
                // HttpServer takes as chunked, and closing the stream ends the reply with no
                // bytes.
                exchange.sendResponseHeaders(failing_status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            failing.start();
        }
    }

    /** Logs the seed user in at the portal and stores the token, as LoginActivity does. */
    void logIn() throws Exception {
        // A form-encoded body, as the app's login sends. "%40" encodes the "@".
        token = call("POST", "api/user/login", "email=driver%40example.com&password=secret123").getString("token");
        // The same table the app reads its token from.
        new DBHelper(RuntimeEnvironment.getApplication()).insertToken(token);
    }

    /** Opens the main screen and taps one of its tabs. */
    static MainActivity openTab(int tab) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(tab).performClick();
        return activity;
    }

    /** Opens the results for a vehicle with the extras that SearchFragment sends. */
    static SearchResultActivity searchResults(String vehicle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra("car_registration_no", vehicle)
                .putExtra("over_parking_compound_rate", 30.0);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    /** Asks the portal directly, to check what it now holds. */
    static JSONObject call(String method, String path, String body) throws Exception {
        // Paths are appended with no slash of their own, so BASE_URL must end with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Refusals still carry a JSON body, which is read from the error stream, because
        // getInputStream throws for status 400 and above.
        boolean ok = connection.getResponseCode() < 400;
        return new JSONObject(new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8));
    }

    String credit() throws Exception {
        // The credit comes back as text, such as "200.00".
        return call("GET", "api/user/getCurrentUserDetail?token=" + token, null).getJSONObject("data").getString("user_credit");
    }

    static String dialogMessage() {
        // This reads the newest dialog only, and it throws if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main Looper, where the app's HTTP replies arrive, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 25 ms, about ten seconds, before the final check fails the test.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }
}
