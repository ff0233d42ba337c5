/*
 * Exercises MapActivity and the adapters it shows: the stored pick-up point on launch, the waiting
 * state after a repeated call, messaging and cancelling a coming taxi, row visibility per taxi
 * status, and the favourite broadcast. Pick-up data is written with CallDataHandler before the
 * activity is built, so the screen reads it when created. Work that reaches the test server
 * finishes later, so the tests poll with waitFor. Checks that something did not happen first sleep
 * and idle the main looper.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Adapters.CallsAdapter;
import Adapters.ComingTaxisAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import definitions.CallDataHandler;

import java.util.ArrayList;
import java.util.Arrays;

import objects.Call;
import objects.CallResult;
import objects.Favorite;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTestBase;

/** MapActivity, the launcher: pick-up shown, waiting state with coming taxis, message, cancel, favourite. */
public class MapScreenTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Inflates a fresh row for the position with no recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void launcherStartsAndShowsThePickUpCallDataHandlerHolds() {
        CallDataHandler.save_pick_up_address(context, "Ermou 12");
        CallDataHandler.save_pick_up_city(context, "Athens");
        // Coordinates are saved as integers scaled by a million, so 37975500 is shown as
        // 37.975500.
        CallDataHandler.save_pick_up_lat_int(context, 37975500);
        CallDataHandler.save_pick_up_long_int(context, 23727500);

        // The package's launch intent must lead to MapActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MapActivity.class.getName(), launch.getComponent().getClassName());
        MapActivity a = Robolectric.buildActivity(MapActivity.class, launch).setup().get();

        // Address and city are joined by a space, and a plain launch shows no waiting layout and
        // places no call.
        assertEquals("Ermou 12 Athens", text(a, R.id.pick_up_address));
        assertEquals("Pick-up point: 37.975500, 23.727500", text(a, R.id.pick_up_point));
        assertEquals(View.GONE, a.findViewById(R.id.waiting_layout).getVisibility());
        assertNotNull(MapContainerFragment.loader);
        assertTrue(server.placedCalls().isEmpty());
    }

    /** Repeats call 1002 from the calls list, waits on the map screen, then messages and cancels its taxi. */
    @Test
    public void repeatThenWaitPlacesTheCallListsItsTaxiAndMessageAndCancelReachTheServer() throws Exception {
        // A plain Activity hosts CallsAdapter so the intent that repeat_call_function starts can
        // be caught and checked.
        Activity calls = Robolectric.buildActivity(Activity.class).setup().get();
        Call call = new Gson().fromJson("{\"callID\":\"1002\",\"roadName\":\"Stadiou\",\"roadNo\":0,"
                + "\"municipality\":\"Athens\",\"geoX\":\"23.7318\",\"geoY\":\"37.9803\"}", Call.class);
        // Only the first list holds the call; the other lists are left empty.
        new CallsAdapter(calls, R.layout.call_row_full_screen, new ArrayList<>(Arrays.asList(call)), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>()).repeat_call_function(call);
        Intent wait = shadowOf(calls).getNextStartedActivity();
        assertEquals("yes", wait.getStringExtra("change_to_wait"));

        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, wait).setup();
        ListView first = map.get().findViewById(R.id.coming_taxis_list);
        // The first map fills its list asynchronously; waiting here lets the call be placed before
        // recreate.
        waitFor(() -> first.getAdapter() != null);
        // Turning the screen lists the same call's taxis again without placing it twice.
        MapActivity a = map.recreate().get();
        // Road name and municipality form the address; roadNo 0 does not appear in it.
        assertEquals("Stadiou Athens", text(a, R.id.pick_up_address));
        ListView list = a.findViewById(R.id.coming_taxis_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, server.placedCalls().size());
        // The call id is taken from what the server recorded, and the status text and message
        // lines are built from it.
        String callId = server.placedCalls().get(0);
        assertTrue(list.getAdapter() instanceof ComingTaxisAdapter);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Call " + callId + ": coming taxis", text(a, R.id.waiting_status));
        View r = row(list, 0);
        // The driver phone is present, so the details end with a Phone line, unlike the rows in
        // the status test.
        assertEquals("Taxi: 15 IKN-1515 Station wagon\nDistance: 0.8 km\nPhone: 6972222222",
                ((TextView) r.findViewById(R.id.call_res_row_details)).getText().toString());
        assertEquals(View.VISIBLE, r.findViewById(R.id.call_res_row_cancel_linear).getVisibility());

        // Message: the driver has a phone, so the choice dialog comes first; "send message" asks for the text.
        r.findViewById(R.id.call_res_row_msg).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("at the kiosk");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.messages().size() == 1);
        // The message reaches the server as the call id, taxi 15, a 0 and the typed text, joined
        // by pipes.
        assertEquals(callId + "|15|0|at the kiosk", server.messages().get(0));

        // Cancel: the row's cancel opens CancelTaxiDialog; Back closes it and cancels nothing.
        openCancel(a, r).getDialog().onBackPressed();
        // Waits until the fragment is gone, then sleeps and idles so that any request Back had
        // sent would have arrived before checking that none did.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("cancel_taxi_dialog_fragment") == null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.cancellations().isEmpty());
        // OK sends the comments and refreshes the list.
        DialogFragment cancel = openCancel(a, r);
        // getRootView gives the dialog's whole content, where the car number and comments fields
        // are found.
        View dialog = cancel.getDialog().findViewById(R.id.cancel_taxi_ok).getRootView();
        assertEquals("Cancel taxi 15", ((TextView) dialog.findViewById(R.id.cancel_taxi_car_no)).getText().toString());
        ((EditText) dialog.findViewById(R.id.cancel_taxi_comments)).setText("too late");
        dialog.findViewById(R.id.cancel_taxi_ok).performClick();
        waitFor(() -> server.cancellations().size() == 1);
        assertEquals(callId + "|15|4|too late", server.cancellations().get(0));
        // After the cancellation the list refreshes to no taxis, and the call is still placed only
        // once.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(1, server.placedCalls().size());
    }

    private static DialogFragment openCancel(Activity a, View row) throws Exception {
        row.findViewById(R.id.call_res_row_cancel_linear).performClick();
        // The dialog fragment is added asynchronously, so its tag is polled before it is returned.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("cancel_taxi_dialog_fragment") != null);
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("cancel_taxi_dialog_fragment");
    }

    @Test
    public void arrivedTaxisHideCancelWhileComingOnesShowIt() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CallResult[] rows = new Gson().fromJson("["
                + "{\"taxi_no\":\"7\",\"plate_no\":\"IKN-0707\",\"taxi_type\":\"Sedan\",\"distance\":\"0.0 km\",\"driver_id\":\"5\",\"driver_phone\":\"\",\"taxi_status\":3,\"taxi_call_id\":\"1003\"},"
                + "{\"taxi_no\":\"21\",\"plate_no\":\"Unknown\",\"taxi_type\":\"Van\",\"distance\":\"0.0 km\",\"driver_id\":\"6\",\"driver_phone\":\"\",\"taxi_status\":254,\"taxi_call_id\":\"1003\"},"
                + "{\"taxi_no\":\"15\",\"plate_no\":\"IKN-1515\",\"taxi_type\":\"Unknown\",\"distance\":\"1.5 km\",\"driver_id\":\"4\",\"driver_phone\":\"\",\"taxi_status\":1,\"taxi_call_id\":\"1005\"}]",
                CallResult[].class);
        // Three rows: call 1003 with status 3 and 254, and call 1005 with status 1.
        ComingTaxisAdapter adapter = new ComingTaxisAdapter(a, R.layout.call_results_row, new ArrayList<>(Arrays.asList(rows)));
        FrameLayout parent = new FrameLayout(a);
        int[] cancel = new int[3];
        int[] taxi_no = new int[3];
        String[] details = new String[3];
        // One view is reused across positions, so the visibilities show that the adapter sets them
        // on every bind, not only when it inflates a row.
        View recycled = null;
        for (int i = 0; i < 3; i++) {
            recycled = adapter.getView(i, recycled, parent);
            cancel[i] = recycled.findViewById(R.id.call_res_row_cancel_linear).getVisibility();
            taxi_no[i] = recycled.findViewById(R.id.taxi_no).getVisibility();
            details[i] = ((TextView) recycled.findViewById(R.id.call_res_row_details)).getText().toString();
        }
        // Rows with status 3 and 254 hide both cancel and taxi number; status 1 shows them.
        assertArrayEquals(new int[] {View.INVISIBLE, View.INVISIBLE, View.VISIBLE}, cancel);
        assertArrayEquals(new int[] {View.INVISIBLE, View.INVISIBLE, View.VISIBLE}, taxi_no);
        // An empty driver_phone leaves out the Phone line, and a plate or type of Unknown is shown
        // as empty, so "Taxi: 21  Van" keeps both spaces.
        assertEquals("Taxi: 7 IKN-0707 Sedan\nDistance: 0.0 km", details[0]);
        assertEquals("Taxi: 21  Van\nDistance: 0.0 km", details[1]);
        assertEquals("Taxi: 15 IKN-1515 \nDistance: 1.5 km", details[2]);
    }

    @Test
    public void favouriteBroadcastIsStoredAndWithMoveToLocBecomesThePickUpPoint() throws Exception {
        CallDataHandler.save_pick_up_address(context, "Ermou 12");
        CallDataHandler.save_pick_up_city(context, "Athens");
        MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        Intent fav = new Intent("gr.iqtaxi.client.CREATE_FAVORITE_ACTION")
                .putExtra("favoriteKey", new Favorite(new LatLng(37.9803, 23.7318), Favorite.FavoriteType.GENERAL));

        // sendBroadcastSync delivers to registered receivers before returning, so the effects can
        // be checked right after.
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(fav);
        // The favourite is kept as JSON under favorite_place with lat, lng and the type name.
        JSONObject kept = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("favorite_place", "{}"));
        assertEquals(37.9803, kept.getDouble("lat"), 1e-9);
        assertEquals(23.7318, kept.getDouble("lng"), 1e-9);
        assertEquals("GENERAL", kept.getString("type"));
        // Without moveToLoc the pick-up point stays 0.000000, 0.000000 because no coordinates were
        // saved, and the address is unchanged.
        assertEquals("Pick-up point: 0.000000, 0.000000", text(a, R.id.pick_up_point));
        assertEquals("Ermou 12 Athens", text(a, R.id.pick_up_address));

        // putExtra changes fav itself, so this second broadcast is the same favourite with
        // moveToLoc true.
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(fav.putExtra("moveToLoc", true));
        // The favourite's 37.9803 becomes the pick-up latitude 37980300, scaled by a million, and
        // the address is cleared.
        assertEquals(37980300, CallDataHandler.pick_up_lat_int(context));
        assertEquals(23731800, CallDataHandler.pick_up_long_int(context));
        assertEquals("Pick-up point: 37.980300, 23.731800", text(a, R.id.pick_up_point));
        assertEquals("", text(a, R.id.pick_up_address));
    }
}
