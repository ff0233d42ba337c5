/*
 * Runs the actions on a selected row of the calls screen (rate, contact, block and favourite)
 * against the stub server on both APIs. openCalls either takes a given start intent or starts the
 * screen bare, lets it load the marks, finish and restart, and then takes the intent it starts
 * next. It lays out frames until row 2 (call 1003) exists and clicks that row so its buttons show.
 * The tests then press a row button and pick the first driver in the dialog that appears. They
 * check the server's stored rating, message or mark. For marks they also check the lists the
 * confirmation passes on when it restarts the screen.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import PelteVex.Handlers.DriversHandler;
import PelteVex.Service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.AppTestBase;

/** Rate, contact, block and favourite from a row of the calls screen. */
@Config(qualifiers = "h2000dp") // room for every row
public class CallRowActionsTest extends AppTestBase {
    // Newest first: 1001, 1002, 1003 ("Taxi 7 21": drivers 5 (taxi 7) and 6 (taxi 21)), 1004, 1005.
    private static final int ROW_1003 = 2;

    @Before
    public void setUp() {
        // The handler is bound to the application context here, because some tests never build a
        // MapActivity.
        DriversHandler.Init(context);
        // The selected position is static, so it is reset or a row selected by an earlier test
        // would carry over.
        CallsFragment.position_selected = -1;
    }

    /** Opens the calls screen and taps the row, as the user selects it. */
    private CallsActivity openCalls(Intent intent) throws Exception {
        CallsActivity a = Robolectric.buildActivity(CallsActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.calls_list);
        // Each poll runs a frame first, and the row count must exceed ROW_1003 before child 2 can
        // be clicked.
        waitFor(() -> frame() && list.getChildCount() > ROW_1003);
        // The tall screen qualifier keeps every row on screen, so child index and adapter position
        // agree.
        list.performItemClick(list.getChildAt(ROW_1003), ROW_1003, ROW_1003);
        frame();
        // If the buttons are not visible the selection failed, and the button tests would fail for
        // the wrong reason.
        assertEquals(View.VISIBLE, rowView(a, R.id.call_row_buttons).getVisibility());
        return a;
    }

    /** Runs the next frame, where the list lays out its rows. */
    private static boolean frame() {
        // Moves the looper clock forward 20 ms and runs what falls due; it returns true so it can
        // lead a waitFor condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /** Opens the calls screen as the side bar does: it loads the marks once and restarts with them. */
    private CallsActivity openCalls() throws Exception {
        CallsActivity first = Robolectric.buildActivity(CallsActivity.class, new Intent(context, CallsActivity.class)).setup().get();
        // The first screen finishes itself once the marks are loaded, and that is the sign the
        // restart intent is ready.
        waitFor(() -> frame() && first.isFinishing());
        // The restart intent carries the loaded mark lists, so the second screen is built from it.
        return openCalls(shadowOf(first).getNextStartedActivity());
    }

    private View rowView(Activity a, int id) {
        return rowView(a, ROW_1003, id);
    }

    /**
     * getChildAt takes an on-screen index; with every row laid out this equals the adapter
     * position.
     */
    private View rowView(Activity a, int row, int id) {
        ListView list = a.findViewById(R.id.calls_list);
        return list.getChildAt(row).findViewById(id);
    }

    /** The selected row of a seeded mark's driver: 1001 has blocked taxi 12, 1002 favourite taxi 15. */
    private void assertMarked(boolean newApi) throws Exception {
        useNewApi(newApi);
        CallsActivity a = openCalls();
        ListView list = a.findViewById(R.id.calls_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        frame();
        // Call 1001's taxi 12 is already blocked, so block is disabled while favourite stays
        // usable; call 1002 is the mirror case.
        assertFalse(rowView(a, 0, R.id.blocked).isEnabled());
        assertTrue(rowView(a, 0, R.id.favorite).isEnabled());
        list.performItemClick(list.getChildAt(1), 1, 1);
        frame();
        assertFalse(rowView(a, 1, R.id.favorite).isEnabled());
        assertTrue(rowView(a, 1, R.id.blocked).isEnabled());
        // The restarted screen carries the lists and loads nothing more.
        Thread.sleep(300);
        frame();
        // A screen that started a reload would finish again; after the pause it is still running.
        assertFalse(a.isFinishing());
    }

    @Test
    public void fromTheSideBarTheSeededMarksShowNewApi() throws Exception {
        assertMarked(true);
    }

    @Test
    public void fromTheSideBarTheSeededMarksShowLegacy() throws Exception {
        assertMarked(false);
    }

    @Test
    public void rateNewApiLookupFailureHidesTheLoader() throws Exception {
        useNewApi(true);
        CallsActivity a = openCalls();
        // The token the stub will refuse makes the driver lookup fail.
        Service.Access_Token = "expired";
        rowView(a, R.id.call_row_rate_call).performClick();
        // The loader shows as soon as the button is pressed, before any answer.
        assertTrue(MapContainerFragment.loader.isShowing());
        // The failure must bring up a new dialog in place of the loader.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != MapContainerFragment.loader);
        assertEquals("Something went wrong", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(MapContainerFragment.loader.isShowing());
    }

    @Test
    public void contactNewApiWithNoDriverLeftSaysContactIsNotAvailable() throws Exception {
        useNewApi(true);
        CallsActivity a = openCalls();
        for (String taxi : new String[] {"7", "21"}) // both taxis of call 1003 are cancelled meanwhile
            try (InputStream in = new URL(server.baseUrl() + "client.aspx?calltype=cancel&token=" + TOKEN
                    + "&taxicallid=1003&taxi=" + taxi).openStream()) {
                assertEquals("OK", new String(in.readAllBytes(), "UTF-8"));
            }
        rowView(a, R.id.call_row_contact_driver).performClick();
        // The lookup now finds no driver for call 1003, and the screen shows a dialog rather than
        // a contact choice.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != MapContainerFragment.loader);
        assertEquals("Contact not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(MapContainerFragment.loader.isShowing());
    }

    /** Waits for the latest dialog to show view id with the text. */
    private AlertDialog awaitDialog(int id, String text) throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A missing or hidden dialog yields no view, so the condition stays false until a
            // showing dialog has a TextView with exactly that text.
            View v = d == null || !d.isShowing() ? null : d.findViewById(id);
            return v instanceof TextView && text.equals(((TextView) v).getText().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog selectDriverDialog(Activity a, int button, String title) throws Exception {
        rowView(a, button).performClick();
        AlertDialog d = awaitDialog(R.id.title, title);
        // The driver choice lists call 1003's first driver, taxi 7, by name.
        assertEquals("7 Ioannou Giorgos", ((TextView) d.findViewById(R.id.msg)).getText().toString());
        return d;
    }

    private RateDialogFragment rateFromRow(Activity a) throws Exception {
        // Tapping the msg line picks that driver; the rate dialog fragment is then added.
        selectDriverDialog(a, R.id.call_row_rate_call, "Select the driver to rate").findViewById(R.id.msg).performClick();
        // Idling commits the fragment transaction, so findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        RateDialogFragment f = (RateDialogFragment) a.getFragmentManager().findFragmentByTag("rate_dialog");
        // The arguments are all strings, including the numeric ids.
        assertEquals("1003", f.getArguments().getString("call_id"));
        assertEquals("5", f.getArguments().getString("driver_id"));
        assertEquals("7", f.getArguments().getString("taxino"));
        assertEquals("Taxi 7, driver 5", ((TextView) f.getView().findViewById(R.id.rate_taxi_info)).getText().toString());
        return f;
    }

    private void sendStars(RateDialogFragment f, int driver, int taxi) {
        ((RatingBar) f.getView().findViewById(R.id.rate_driver_bar)).setRating(driver);
        ((RatingBar) f.getView().findViewById(R.id.rate_taxi_bar)).setRating(taxi);
        f.getView().findViewById(R.id.rate_send).performClick();
    }

    @Test
    public void rateNewApiSendsStarsForTheFirstDriverThenReportsHimRated() throws Exception {
        useNewApi(true);
        CallsActivity a = openCalls();
        RateDialogFragment f = rateFromRow(a);
        sendStars(f, 4, 3);
        // The stub keeps ratings as strings keyed by call id; waiting on the driver's value also
        // covers the taxi's, sent in the same request.
        waitFor(() -> "4".equals(server.ratingDriver("1003")));
        assertEquals("3", server.ratingTaxi("1003"));
        // The rate dialog is closed or dismissed once the send succeeds.
        waitFor(() -> f.getDialog() == null || !f.getDialog().isShowing());
        assertEquals("Thank you for your rating", ShadowToast.getTextOfLatestToast());

        // A second attempt on the same driver stops at a toast and opens no dialog.
        selectDriverDialog(a, R.id.call_row_rate_call, "Select the driver to rate").findViewById(R.id.msg).performClick();
        assertEquals("You have already rate this driver on this call", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateLegacyNeedsStarsForDriverAndTaxiThenSends() throws Exception {
        RateDialogFragment f = rateFromRow(openCalls());
        // Zero taxi stars is refused before sending, as the toast shows.
        sendStars(f, 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Give the driver and the taxi 1 to 5 stars", ShadowToast.getTextOfLatestToast());
        // The send button stays enabled after the refusal, so the user can fix the stars and send
        // again.
        assertTrue(f.getView().findViewById(R.id.rate_send).isEnabled());
        // With both bars from 1 to 5 the request goes out, and the stub stores "5" and "2".
        sendStars(f, 5, 2);
        waitFor(() -> "5".equals(server.ratingDriver("1003")));
        assertEquals("2", server.ratingTaxi("1003"));
    }

    /** The message dialog belongs to the map screen, so one is open behind the calls screen. */
    private void contact(boolean newApi) throws Exception {
        useNewApi(newApi);
        // The map activity is only built and set up; nothing else uses it here.
        Robolectric.buildActivity(MapActivity.class).setup();
        CallsActivity a = openCalls();
        selectDriverDialog(a, R.id.call_row_contact_driver, "Select the driver to contact").findViewById(R.id.msg).performClick();
        // Picking the driver closes the calls screen, and the message dialog that follows belongs
        // to the map screen.
        assertTrue(a.isFinishing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send a message", shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText("left my umbrella");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stub records each message as one pipe-joined entry starting with the call id and
        // taxi number and ending with the text.
        waitFor(() -> server.messages().contains("1003|7|1|left my umbrella"));
    }

    @Test
    public void contactNewApiMessagesTheFirstDriversTaxiAndClosesCalls() throws Exception {
        contact(true);
    }

    @Test
    public void contactLegacyMessagesTheFirstDriversTaxiAndClosesCalls() throws Exception {
        contact(false);
    }

    /** Taps the row's block or favourite button; the alias starts as the driver key "7_". */
    private AlertDialog markDialog(Activity a, int button) throws Exception {
        View b = rowView(a, button);
        // A disabled button would make the click do nothing, and the dialog wait would then time
        // out.
        assertTrue(b.isEnabled());
        b.performClick();
        // The alias field starts with the taxi number and underscore of the first driver.
        return awaitDialog(R.id.com, "7_");
    }

    private void save(AlertDialog d) {
        // In the mark dialog this button saves the mark.
        d.findViewById(R.id.cancelTaxiPositiveButton).performClick();
    }

    /** OK on the confirmation reloads the marks and restarts the calls screen with them. */
    private Intent confirmAndReload(Activity a) throws Exception {
        // OK on the confirmation reloads the marks; the screen then finishes and starts a fresh
        // CallsActivity.
        awaitDialog(R.id.msg, "Your choice was saved.").findViewById(R.id.cancelTaxiPositiveButton).performClick();
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CallsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Returns a java.util.ArrayList, which the ArrayList getters on Intent need when reading
     * extras back, and which compares equal to what they return.
     */
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void blockNewApiNeedsACommentKeepsTheAliasPrefixAndRestartsWithTheMark() throws Exception {
        useNewApi(true);
        CallsActivity a = openCalls();
        AlertDialog d = markDialog(a, R.id.blocked);
        EditText alias = d.findViewById(R.id.com);
        EditText comment = d.findViewById(R.id.com3);
        alias.setText("night");
        // Text without the "7_" prefix is turned back to the prefix alone, so the user can only
        // add to it.
        assertEquals("7_", alias.getText().toString());
        alias.setText("7_night");
        save(d);
        // A block needs a comment, so saving with an empty comment flags the field and leaves the
        // dialog open.
        assertEquals("Fill this field", comment.getError().toString());
        assertTrue(d.isShowing());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // After a short wait the stub still holds no mark for driver 5, so nothing was sent.
        assertEquals(0, server.markType(TOKEN, 5));

        comment.setText("rude");
        save(d);
        // Type 10 is a block.
        waitFor(() -> server.markType(TOKEN, 5) == 10);
        assertEquals("7_night", server.markAlias(TOKEN, 5));
        assertEquals("rude", server.markComment(TOKEN, 5));

        Intent next = confirmAndReload(a);
        // The new block follows the seeded one: drivers 3 and 5, and aliases in the same order.
        assertEquals(list(3, 5), next.getIntegerArrayListExtra("blocked_drivers"));
        assertEquals(list("12_night", "7_night"), next.getStringArrayListExtra("block_alias"));
        // "block" holds the taxi numbers of the blocked drivers: "12" for driver 3 and "7" for
        // driver 5.
        assertEquals(list("12", "7"), next.getStringArrayListExtra("block"));
        assertEquals(list(4), next.getIntegerArrayListExtra("favorite_drivers"));
        assertEquals(list("15_day"), next.getStringArrayListExtra("fav_alias"));
        // The restarted screen shows the row blocked.
        assertFalse(rowView(openCalls(next), R.id.blocked).isEnabled());
    }

    @Test
    public void blockLegacyAfterAReloadRenewsTheListsInsteadOfAppending() throws Exception {
        // Stands in for a screen already restarted by a reload, with the seeded lists in its
        // extras.
        Intent previous = new Intent(context, CallsActivity.class)
                .putExtra("block", list("12")).putExtra("blocked_drivers", list(3)).putExtra("block_alias", list("12_night"))
                .putExtra("fav", list("15")).putExtra("favorite_drivers", list(4)).putExtra("fav_alias", list("15_day"));
        CallsActivity a = openCalls(previous);
        AlertDialog d = markDialog(a, R.id.blocked);
        ((EditText) d.findViewById(R.id.com)).setText("7_late");
        ((EditText) d.findViewById(R.id.com3)).setText("late");
        save(d);
        waitFor(() -> server.markType(TOKEN, 5) == 10);
        assertEquals("7_late", server.markAlias(TOKEN, 5));
        assertEquals("late", server.markComment(TOKEN, 5));

        Intent next = confirmAndReload(a);
        // The lists hold 3 and 5, not 3, 3 and 5: the reloaded marks replace the extras rather
        // than being added to them.
        assertEquals(list(3, 5), next.getIntegerArrayListExtra("blocked_drivers"));
        assertEquals(list("12_night", "7_late"), next.getStringArrayListExtra("block_alias"));
        assertEquals(list(4), next.getIntegerArrayListExtra("favorite_drivers"));
        assertEquals(list("15_day"), next.getStringArrayListExtra("fav_alias"));
    }

    private void favourite(boolean newApi) throws Exception {
        useNewApi(newApi);
        CallsActivity a = openCalls();
        AlertDialog d = markDialog(a, R.id.favorite);
        // The comment field is hidden for a favourite, so saving with only the alias goes through.
        assertEquals(View.GONE, d.findViewById(R.id.com3).getVisibility());
        ((EditText) d.findViewById(R.id.com)).setText("7_day");
        save(d);
        // Type 11 is a favourite.
        waitFor(() -> server.markType(TOKEN, 5) == 11);
        assertEquals("7_day", server.markAlias(TOKEN, 5));

        Intent next = confirmAndReload(a);
        assertEquals(list(4, 5), next.getIntegerArrayListExtra("favorite_drivers"));
        assertEquals(list("15_day", "7_day"), next.getStringArrayListExtra("fav_alias"));
        // The seeded block is kept in the restart lists when only a favourite was added.
        assertEquals(list(3), next.getIntegerArrayListExtra("blocked_drivers"));
    }

    @Test
    public void favouriteNewApiMarksElevenAndRestarts() throws Exception {
        favourite(true);
    }

    @Test
    public void favouriteLegacyMarksElevenAndRestarts() throws Exception {
        favourite(false);
    }
}
