/*
 * Base class for tests that drive app tasks against StubServer. The @Before step starts the
 * server, commits server_info and a user_profile holding TOKEN to the default SharedPreferences,
 * and sets the static Service.Access_Token to that same token. The code under test reads this
 * shared state. Subclasses may call useNewApi(true) to switch APIs, start a task, then block in
 * waitFor until a callback has fired. @After stops the server, so each test gets a new one.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import PelteVex.Service;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * Starts the stub server on a free port, points the app's stored settings at it and signs in as the
 * seeded user, the way the login screen leaves things. Tests choose the API with useNewApi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The tests expect the stub server to accept this token, while a token such as "tok-bad" is
     * refused.
     */
    public static final String TOKEN = "tok-demo-1";

    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port. baseUrl() then reports the chosen port for the
        // stored settings.
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // This call needs server and context already set, because it reads the raw resource and
        // the server's base URL.
        useNewApi(false);
        JSONObject info = new JSONObject()
                .put("firstname", "Demo").put("lastname", "User").put("phone", "6900000001")
                .put("allowCallsForFavorDrivers", true).put("allow_calls_for_favor_drivers", true);
        JSONObject profile = new JSONObject()
                .put("token", TOKEN).put("email", "demo@example.com").put("currency", "€").put("info", info);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("user_profile", profile.toString()).commit();
        // Access_Token is static and outlives a test, so it is reset on every run to match the
        // stored profile.
        Service.Access_Token = TOKEN;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores server settings pointing at the stub, with the new API on (api_url set) or off (empty). */
    protected void useNewApi(boolean on) throws Exception {
        // Keeps every other key of the raw server_info resource and overrides only api_url and
        // web_server_url. An empty api_url selects the legacy API.
        JSONObject settings = new JSONObject(new String(readRaw(), "UTF-8"))
                .put("api_url", on ? server.baseUrl() + "api/" : "")
                .put("web_server_url", server.baseUrl());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_info", settings.toString()).commit();
    }

    private byte[] readRaw() throws Exception {
        return context.getResources().openRawResource(gr.iqs.apollon.R.raw.server_info).readAllBytes();
    }

    /** Live dispatcher threads of all Volley request queues. */
    protected static long volleyThreads() {
        // Counts live threads across the whole JVM whose class is a Volley network or cache
        // dispatcher, whichever queue they belong to.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && (t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher)).count();
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline, so a callback that never fires fails the test with an
        // AssertionError instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            // Volley posts responses to the main looper, which Robolectric does not run by itself.
            // idle() runs those posted tasks so the listeners fire, and the sleep gives the
            // network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
