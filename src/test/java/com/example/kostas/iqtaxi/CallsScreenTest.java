/*
 * Covers the calls list and its row actions on the legacy API unless a test switches. open starts
 * CallsActivity with a marks intent, so it skips the marks reload, and waits until the stub's five
 * calls fill the adapter. Rows are bound afresh from the adapter, so each check sees the current
 * selection and state. The tests cover price, date, rating, road number and right-to-left layout.
 * Others cover selection, repeating a call, paying through the stub's payment service, and the
 * favourite-place broadcast. Static fields of CallsFragment carry the selection and the pay
 * dialog, so they are cleared before every test.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Adapters.CallsAdapter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;

import objects.Call;
import objects.Favorite;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTestBase;

public class CallsScreenTest extends AppTestBase {
    private CallsActivity activity;
    private ListView list;
    private CallsAdapter adapter;

    @Before
    public void reset() {
        // Both fields are static and would otherwise keep the last test's selection and pay
        // dialog.
        CallsFragment.position_selected = -1;
        CallsFragment.pay_dialogFragment = null;
    }

    /**
     * Opens the calls screen as its marks reload restarts it, with the (empty) marked-driver lists, so
     * no reload is left running past the test, and waits for the stub's calls to fill the list.
     */
    private void open() throws InterruptedException {
        Intent marks = new Intent().putIntegerArrayListExtra("blocked_drivers", new ArrayList<Integer>());
        activity = Robolectric.buildActivity(CallsActivity.class, marks).setup().get();
        list = activity.findViewById(R.id.calls_list);
        // The adapter is set only after the calls answer arrives, so waiting for it means the rows
        // are ready.
        waitFor(() -> list.getAdapter() != null);
        adapter = (CallsAdapter) list.getAdapter();
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row each time, so a view taken before a
        // click never hides a later change.
        return adapter.getView(position, null, list);
    }

    private static String text(View v, int id) {
        // Runs of whitespace, including line breaks, become one space and the ends are trimmed, so
        // labels can be compared as single lines.
        return ((TextView) v.findViewById(id)).getText().toString().replaceAll("\\s+", " ").trim();
    }

    private static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void loadsTheSignedInUsersCallsNewestFirst() throws Exception {
        open();
        assertEquals(5, adapter.getCount());
        String[] ids = {"1001", "1002", "1003", "1004", "1005"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], ((Call) adapter.getItem(i)).getCallID());
        // The status line is hidden once calls are shown.
        assertEquals(View.GONE, activity.findViewById(R.id.calls_status).getVisibility());
    }

    @Test
    public void rowDisplayRules() throws Exception {
        open();
        // Seeded order: 1001 paid with a JSON total, 1002 a price in text, 1003 an estimate, 1004
        // cancelled, 1005 with no price.
        View paid = row(0), text = row(1), estimate = row(2), cancelled = row(3), none = row(4);
        // price: JSON total, text as is, estimate with its label, "-" when none
        assertEquals("Price: 20.00€", text(paid, R.id.call_price));
        assertEquals("Price: Cash 9.80", text(text, R.id.call_price));
        assertEquals("Estimated cost: 14.50€", text(estimate, R.id.call_price));
        assertEquals("Estimated cost: -", text(none, R.id.call_price));
        // date "2024-05-01T14:05:33.12" in the server format DD/MM/YYYY
        assertEquals("01/05/2024 14:05", text(paid, R.id.call_date));
        // Call 1002's date goes through the same conversion.
        assertEquals("20/04/2024 09:30", text(text, R.id.call_date));
        assertEquals("Ermou Athens", text(paid, R.id.call_pick_address));
        assertEquals("Destination: Airport", text(paid, R.id.call_destination));
        assertEquals("Destination: -", text(text, R.id.call_destination));
        // road no 0 hides its field
        assertEquals(View.VISIBLE, shown(paid, R.id.call_custom_roadno));
        assertEquals("Road no: 12", text(paid, R.id.call_custom_roadno));
        assertEquals(View.GONE, shown(text, R.id.call_custom_roadno));
        // ratings
        assertEquals("Rating: Car 4☆ Driver 5☆", text(paid, R.id.call_rating));
        assertEquals("Rating: -", text(text, R.id.call_rating));
        // Call 1001 already has ratings, so its rate button is off; 1002 has none, so it is on.
        assertFalse(paid.findViewById(R.id.call_row_rate_call).isEnabled());
        assertTrue(text.findViewById(R.id.call_row_rate_call).isEnabled());
        // pay only when the price is "-" and the call is not cancelled
        assertTrue(none.findViewById(R.id.call_row_pay_call).isEnabled());
        assertFalse(paid.findViewById(R.id.call_row_pay_call).isEnabled());
        assertFalse(cancelled.findViewById(R.id.call_row_pay_call).isEnabled());
        // unselected rows: buttons hidden, "more" only for a call with a taxi
        assertEquals(View.INVISIBLE, shown(paid, R.id.call_row_buttons));
        assertEquals(View.VISIBLE, shown(paid, R.id.call_row_more));
        assertEquals(View.INVISIBLE, shown(cancelled, R.id.call_row_more));
    }

    @Test
    public void selectedRowShowsTheButtonsButNotForACancelledCall() throws Exception {
        open();
        // The item click writes the static selected position, which the next bind reads.
        list.performItemClick(row(0), 0, 0);
        assertEquals(0, CallsFragment.position_selected);
        View selected = row(0);
        assertEquals(View.VISIBLE, shown(selected, R.id.call_row_buttons));
        // A selected row shows its buttons in place of "more".
        assertEquals(View.INVISIBLE, shown(selected, R.id.call_row_more));
        assertEquals(View.INVISIBLE, shown(row(1), R.id.call_row_buttons));

        // Selecting cancelled call 1004 still shows no buttons and no "more".
        list.performItemClick(row(3), 3, 3);
        assertEquals(View.INVISIBLE, shown(row(3), R.id.call_row_buttons));
        assertEquals(View.INVISIBLE, shown(row(3), R.id.call_row_more));
    }

    @Test
    public void bindingRowsAgainMakesNoNewQueues() throws Exception {
        open();
        row(0);
        // Row 0 was bound once before the count, so a queue made on the first bind does not count
        // against the loop.
        long before = volleyThreads();
        for (int i = 0; i < 5; i++)
            row(i);
        assertTrue(volleyThreads() <= before); // each of the five binds made three before
    }

    @Test
    public void aProfileWithoutTheFavouriteDriversKeyHidesTheMarks() throws Exception {
        // The new profile's info has only a first name, so the key the screen looks for is
        // missing.
        JSONObject profile = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("user_profile", null)).put("info", new JSONObject().put("firstname", "Demo"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("user_profile", profile.toString()).commit();
        open();
        list.performItemClick(row(0), 0, 0);
        View selected = row(0);
        assertEquals(View.GONE, shown(selected, R.id.blocked));
        assertEquals(View.GONE, shown(selected, R.id.favorite));
    }

    @Test
    public void rightToLeftPutsTheValueBeforeTheLabel() throws Exception {
        // The qualifiers are set before open, so the activity is created right-to-left.
        RuntimeEnvironment.setQualifiers("ar-ldrtl");
        open();
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getResources().getConfiguration().getLayoutDirection());
        View paid = row(0);
        // The value comes first and the colon moves to the label's side.
        assertEquals("20.00€ :Price", text(paid, R.id.call_price));
        assertEquals("Car 4☆ Driver 5☆ :Rating", text(paid, R.id.call_rating));
        assertEquals("12 :Road no", text(paid, R.id.call_custom_roadno));
    }

    @Test
    public void repeatCallSavesThePickUpAndOpensTheMapWaiting() throws Exception {
        open();
        row(0).findViewById(R.id.call_row_repeat_call).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The confirmation names the pick-up street and city of call 1001.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.msg).contains("Ermou Athens"));
        dialog.findViewById(R.id.cancelTaxiPositiveButton).performClick();

        assertEquals("Ermou", CallDataHandler.pick_up_address(context));
        assertEquals("Athens", CallDataHandler.pick_up_city(context));
        // Coordinates are kept as whole millionths: 37.9755 gives 37975500.
        assertEquals((int) (37.9755 * 1e6), CallDataHandler.pick_up_lat_int(context));
        assertEquals((int) (23.7275 * 1e6), CallDataHandler.pick_up_long_int(context));
        JSONObject data = CallDataHandler.call_taxi_data(context);
        // The road number 12 becomes the adjusted address number, one taxi is asked for and the
        // destination is left empty.
        assertEquals("12", data.getString("adjusted_address_num"));
        assertEquals("1", data.getString("taxis_num"));
        assertEquals("", data.getString("destination"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        // The map is opened with change_to_wait set to "yes".
        assertEquals("yes", started.getStringExtra("change_to_wait"));
        assertFalse(dialog.isShowing());
    }

    /** The pay dialog of call 1005 shows its fare; its button reaches the payment stand-in, which answers unpaid. */
    private void payDialogPaysUnpaid() throws InterruptedException {
        // The pay dialog fragment is set on the static field before its view exists, so both are
        // waited for.
        waitFor(() -> CallsFragment.pay_dialogFragment != null && CallsFragment.pay_dialogFragment.getView() != null);
        View v = CallsFragment.pay_dialogFragment.getView();
        assertEquals("Fare: 12.40€", text(v, R.id.pay_fare));
        v.findViewById(R.id.pay_button).performClick();
        waitFor(() -> !text(v, R.id.pay_result).isEmpty());
        // The stub answers unpaid, and the dialog shows that string.
        assertEquals(context.getString(R.string.pay_unpaid), text(v, R.id.pay_result));
        assertEquals(1, server.payments().size());
        // Exactly one payment was sent, holding the call id and the fare with two decimals.
        assertEquals("1005|12.40", server.payments().get(0));
    }

    @Test
    public void payLegacyGoesStraightToThePayDialog() throws Exception {
        open();
        row(4).findViewById(R.id.call_row_pay_call).performClick();
        payDialogPaysUnpaid();
    }

    @Test
    public void payNewApiPicksTheCallThenShowsThePayDialog() throws Exception {
        useNewApi(true);
        open();
        row(4).findViewById(R.id.call_row_pay_call).performClick();
        // On the new API the pay button first shows a picker dialog holding a single item.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, picker.getListView().getCount());
        assertEquals("Call: 0", picker.getListView().getAdapter().getItem(0).toString());
        // Picking that item leads to the same pay dialog as the legacy path.
        shadowOf(picker).clickOnItem(0);
        payDialogPaysUnpaid();
    }

    private String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void payOutcomes() throws Exception {
        open();
        // With taxiStatus 254 and payment_status 0, pay opens the pay dialog with the fare
        // formatted to two decimals.
        adapter.pay(new JSONObject("{\"callID\":\"1002\",\"taxiStatus\":254,\"payment_status\":0,\"fare\":9.8}"));
        // Idling commits the dialog fragment, so its dialog and view exist.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(CallsFragment.pay_dialogFragment);
        assertTrue(CallsFragment.pay_dialogFragment.getDialog().isShowing());
        assertEquals("Fare: 9.80€", text(CallsFragment.pay_dialogFragment.getView(), R.id.pay_fare));

        // With taxiStatus 1, pay shows the not-picked-up alert and no pay dialog.
        adapter.pay(new JSONObject("{\"callID\":\"1005\",\"taxiStatus\":1,\"payment_status\":0,\"fare\":12.4}"));
        assertEquals(context.getString(R.string.taxi_not_picked_up), latestAlertMessage());

        // a call the payment stand-in set paid: the pay button ends at the already-paid alert
        server.setPaid("1005");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(4).findViewById(R.id.call_row_pay_call).performClick();
        // The button now ends at a new alert, so the wait is for a dialog other than the one
        // before.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(context.getString(R.string.already_paid_call), latestAlertMessage());
        // The stub saw no payment attempt for the already-paid call.
        assertTrue(server.payments().isEmpty());
    }

    @Test
    public void favouritePlaceBroadcastsThePickUpAndClosesTheScreen() throws Exception {
        open();
        // The anonymous receiver can only write to an effectively final holder, hence the one-slot
        // array.
        Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got[0] = intent;
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        lbm.registerReceiver(receiver, new IntentFilter("gr.iqtaxi.client.CREATE_FAVORITE_ACTION"));
        // Unregistering in finally removes the receiver even if the click throws; the asserts
        // after it show the intent arrived during the click.
        try {
            row(0).findViewById(R.id.call_row_favorite_call).performClick();
        } finally {
            lbm.unregisterReceiver(receiver);
        }
        assertNotNull(got[0]);
        assertTrue(got[0].getBooleanExtra("moveToLoc", false));
        // The favourite in the broadcast carries call 1001's pick-up point.
        LatLng at = ((Favorite) got[0].getParcelableExtra("favoriteKey")).getLatLng();
        assertEquals(37.9755, at.latitude, 1e-9);
        assertEquals(23.7275, at.longitude, 1e-9);
        // Sending the favourite also finishes the calls screen.
        assertTrue(activity.isFinishing());
    }
}
