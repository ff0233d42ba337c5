/*
 * Covers the blocked-drivers screen reached from the map's side bar, on both the legacy and the
 * new API. Tests open it by clicking side bar row 1, run the main looper so the fragment
 * transaction commits, and wait for the list adapter. Then they change marks on the stub server
 * over the legacy HTTP endpoint and call get_blocked again. One case checks that leaving the
 * screen stops its request threads. Another checks that an answer arriving after the screen has
 * gone sets nothing. Others check that an answer with no blocked driver, or with a legacy error
 * code, keeps the adapter already shown.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import PelteVex.Handlers.DriversHandler;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTestBase;

/** BlockedDrivers opened from MapActivity's side bar, on both APIs. */
public class BlockedDriversTest extends AppTestBase {
    /**
     * Set by open and used by reload; it belongs to the latest activity opened.
     */
    private BlockedDrivers screen;
    private ListView list;

    /** Starts the map screen, taps the side bar's blocked drivers entry and waits for the first list. */
    private void open(boolean newApi) throws Exception {
        // The API is chosen before the activity is built, so the screen picks it up when it
        // starts.
        useNewApi(newApi);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The drivers handler is bound to this activity before the side bar click, which may reach
        // it on the new API.
        DriversHandler.Init(activity);
        ((ListView) activity.findViewById(R.id.side_bar_list)).performItemClick(null, 1, 1);
        // The click only queues the fragment transaction; idling the main looper commits it so the
        // fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        screen = (BlockedDrivers) activity.getSupportFragmentManager().findFragmentById(R.id.map_content);
        list = screen.getView().findViewById(R.id.blocked_list);
        // The adapter is set only when the first answer is shown, so a non-null adapter means that
        // list is displayed.
        waitFor(() -> list.getAdapter() != null);
    }

    @Test
    public void backStopsTheScreensQueue() throws Exception {
        useNewApi(false);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The count is taken before the click, so the growth below comes from the queue this
        // screen opens.
        long before = volleyThreads();
        ((ListView) activity.findViewById(R.id.side_bar_list)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(volleyThreads() > before);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The queue's threads end some time after the pop, so the count is polled rather than
        // checked once.
        waitFor(() -> volleyThreads() <= before);
    }

    @Test
    public void leavingBeforeTheNewApiAnswersShowsNothing() throws Exception {
        useNewApi(true);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        DriversHandler.Init(activity);
        ((ListView) activity.findViewById(R.id.side_bar_list)).performItemClick(null, 1, 1);
        // Pending transactions run without idling the looper, so the fragment exists but its
        // answer has not been handled yet.
        activity.getSupportFragmentManager().executePendingTransactions();
        BlockedDrivers left = (BlockedDrivers) activity.getSupportFragmentManager().findFragmentById(R.id.map_content);
        activity.getSupportFragmentManager().popBackStackImmediate();
        for (int i = 0; i < 50; i++) { // the answer comes after the screen is gone
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The answer was handled after the pop, yet no adapter was set on the departed screen's
        // list.
        assertNull(left.blockedList.getAdapter());
    }

    /** Sets the user's mark on the driver through the legacy API (type 0 removes it). */
    private void mark(int driverId, int type, String alias) throws Exception {
        // The alias goes into the query string as given, so callers pass only plain text such as
        // "21_eve".
        try (InputStream in = new URL(server.baseUrl() + "UserDriverFav.aspx?tp=upd&token=" + TOKEN
                + "&DriverID=" + driverId + "&type=" + type + "&alias=" + alias).openStream()) {
            // Any answer other than error code 0 fails the test at once, before the screen is
            // asked to reload.
            assertEquals("{\"error_code\":0}", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Calls get_blocked again and runs the answer once it is posted to the main thread. */
    private void reload() throws Exception {
        // get_blocked answers on another thread and posts the result to the main looper.
        screen.get_blocked();
        long end = System.currentTimeMillis() + 10000;
        // While the looper has nothing queued, the answer has not arrived; after 10 seconds the
        // test fails with "no answer".
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Runs the posted answer so the list reflects it before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the rows show. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        return texts;
    }

    @Test
    public void sideBarListsExactlyTheBlockedAliasesInOrderOnEachApi() throws Exception {
        // The seed has driver 3 blocked as "12_night" and driver 4 as a favourite "15_day"; after
        // these two calls three drivers are blocked.
        mark(6, 10, "21_eve");
        mark(4, 10, "15_day"); // the favourite becomes blocked in its place
        // Both APIs run against the same server state, so each must show the same three aliases in
        // the same order.
        for (boolean newApi : new boolean[] {false, true}) {
            open(newApi);
            assertEquals("new API " + newApi, Arrays.asList("12_night", "15_day", "21_eve"), rows());
        }
    }

    @Test
    public void noBlockedDriverInTheAnswerKeepsThePreviousList() throws Exception {
        for (boolean newApi : new boolean[] {false, true}) {
            open(newApi);
            ListAdapter shown = list.getAdapter();
            assertEquals(Arrays.asList("12_night"), rows());
            // Type 0 removes driver 3's block, leaving only the favourite, so the answer holds no
            // blocked driver.
            mark(3, 0, "");
            reload(); // only the favourite left
            // The very same adapter object shows the list is not replaced, not just that it has
            // equal contents.
            assertSame(shown, list.getAdapter());
            mark(4, 0, "");
            reload(); // empty
            assertSame(shown, list.getAdapter());
            assertEquals(Arrays.asList("12_night"), rows());
            // The seeded marks are put back, so the second pass of the loop starts from the same
            // state as the first.
            mark(3, 10, "12_night");
            mark(4, 11, "15_day");
        }
    }

    @Test
    public void legacyErrorCodeChangesNothing() throws Exception {
        open(false);
        ListAdapter shown = list.getAdapter();
        // A new block is added so that a successful reload would change the list; the unchanged
        // list below proves the error answer was ignored.
        mark(5, 10, "7_day");
        // The stored profile's token is swapped, so the legacy request is refused by the stub.
        JSONObject profile = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("user_profile", null)).put("token", "bad-token");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("user_profile", profile.toString()).commit();
        reload(); // {"error_code":1,...}
        assertSame(shown, list.getAdapter());
        assertEquals(Arrays.asList("12_night"), rows());
    }
}
