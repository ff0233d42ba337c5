/*
 * Backs the list of taxi calls. Each row shows a call's date, places, taxis, price and ratings,
 * and its buttons repeat the call, rate, pay, contact the driver, save the pickup as a place, or
 * mark the driver blocked or favourite. Driver actions first fetch the call's drivers, through
 * DriversHandler when Service.isNewAPIAvailable holds, else through a Volley GET whose reply is an
 * OK line plus one tilde-separated line per driver. Marking runs update_favorites, then
 * dialogForUpdFav, then get_blocked_fav, which reloads the lists and restarts CallsActivity;
 * payment runs get_details, a GetCallDetailsIF callback, then pay. Fields such as ed, ed_name and
 * driverIDstring carry state from the last opened dialog to later callbacks.
 */
package Adapters;

import PelteVex.Handlers.DriversHandler;
import PelteVex.Models.Calls.CallStatusInfo;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.DriverInfo;
import PelteVex.Models.Drivers.DriversFromCallResult;
import PelteVex.Models.Drivers.MarkDriverRequest;
import PelteVex.Models.Drivers.MarkedDriverInfo;
import PelteVex.Models.Drivers.MarkedDriversResult;
import PelteVex.Models.Drivers.RestrictType;
import PelteVex.Models.UpdateResult;
import PelteVex.Service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.CallsActivity;
import com.example.kostas.iqtaxi.CallsFragment;
import com.example.kostas.iqtaxi.MapActivity;
import com.example.kostas.iqtaxi.MapContainerFragment;
import com.example.kostas.iqtaxi.NavigationDrawerFragment;
import com.example.kostas.iqtaxi.PayDialogFragment;
import com.example.kostas.iqtaxi.RateDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.apollon.R;

import interfaces.GetCallDetailsIF;

import java.util.ArrayList;
import java.util.Locale;

import misc.BaseServiceHandler;
import misc.JsonParamsToString;

import objects.Call;
import objects.Driver;
import objects.Favorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.GetCallDetailsTask;

/**
 * The rows are the calls list passed to ArrayAdapter. The adapter hands itself to
 * GetCallDetailsTask, so the GetCallDetailsIF overrides below receive the payment details it asked
 * for.
 */
public class CallsAdapter extends ArrayAdapter implements GetCallDetailsIF {

    /**
     * Same list the ArrayAdapter superclass was built with. getView reads it by position, so it
     * must stay in step with type_rate, which is indexed by the same row position.
     */
    private ArrayList<Call> calls;
    /**
     * Queue for the legacy driver lookups. The first bind creates it, but the legacy rate click
     * and every contact click replace it with a fresh started queue. Later lookups from any row
     * then go to whichever queue is current.
     */
    private RequestQueue queue_request;
    /**
     * The hosting activity. Its fragment manager shows the rate and pay dialogs, and the rate and
     * contact flows use it as the context for DriversHandler.
     */
    private Activity custom_context;
    /**
     * Holds the most recent payment-details task; each pay tap replaces it with a new one.
     */
    private GetCallDetailsTask get_call_details_task;
    /**
     * Set to the view passed into getView before any inflation, so it is null whenever a new row
     * was just inflated.
     */
    View current_view;
    /**
     * Taxi labels of blocked drivers, as rebuilt by get_blocked_fav with the shift appended when
     * present; they are passed on as full_block.
     */
    ArrayList<String> blocked;
    /**
     * Favourite counterpart of blocked, passed on as full_fav.
     */
    ArrayList<String> favorites;
    /**
     * Restrict type id per row position. It is compared with the RestrictType blocked and favorite
     * ids to choose button icons and dialog wording, and it is sent as the types argument of the
     * rating dialog.
     */
    ArrayList<Integer> type_rate;
    /**
     * Blocked driver ids. Index i pairs with alias_blocked at index i, which the alias prefill in
     * both mark dialogs relies on.
     */
    ArrayList<Integer> ids_blocked;
    /**
     * Favourite driver ids. Index i pairs with alias_fav at index i.
     */
    ArrayList<Integer> ids_fav;
    /**
     * Decides whether the selected row may show the block and favourite buttons at all; read from
     * the user profile while that row is bound.
     */
    Boolean allow_fav_drivers = false;
    /**
     * Aliases in the same order as ids_blocked.
     */
    ArrayList<String> alias_blocked;
    /**
     * Aliases in the same order as ids_fav.
     */
    ArrayList<String> alias_fav;
    /**
     * Queue handed to update_favorites. Both legacy save paths create and start a new one, and the
     * favourite save does so on every tap.
     */
    RequestQueue update_request;
    /**
     * Created and started by the first bind and used by the legacy request in get_blocked_fav, so
     * that request needs at least one bind to have happened.
     */
    RequestQueue blocked_request;
    RequestQueue favorites_request;
    /**
     * Bare taxi numbers of favourite drivers. Each bind resets it to empty, and get_blocked_fav
     * refills it before passing it on as fav.
     */
    ArrayList<String> favorites_taxis;
    /**
     * Bare taxi numbers of blocked drivers. It is reset per bind like favorites_taxis and passed
     * on as block.
     */
    ArrayList<String> blocked_taxis;
    /**
     * The block dialog opens only while this is true; it starts true.
     */
    Boolean completed_get_blocked = true;
    /**
     * The favourite dialog opens only while this is true; it starts true.
     */
    Boolean completed_get_favorites = true;

    /**
     * Favourite driver ids rebuilt by get_blocked_fav and passed on as favorite_drivers; it is
     * null until that method runs.
     */
    ArrayList<Integer> driver_ids;
    /**
     * Blocked driver ids rebuilt by get_blocked_fav and passed on as blocked_drivers; it is null
     * until that method runs.
     */
    ArrayList<Integer> driver_ids_blocked;

    /**
     * Reloaded from the default preferences on every bind.
     */
    SharedPreferences shared_preferences;
    /**
     * Comment box of the block or favourite dialog opened last. The save handler and the lookup
     * callbacks read it through this field, so opening another dialog redirects them to the new
     * box.
     */
    EditText ed;
    /**
     * Alias box of the dialog opened last. The alias prefill, the prefix watcher and the save
     * callbacks all reach the box through this field.
     */
    EditText ed_name;

    /**
     * Price text for the row being bound. getView sets it before the price label and the
     * pay-button test read it in the same bind.
     */
    String final_price_string;

    double dest_lat = 0.0;
    double dest_lng = 0.0;

    /**
     * Taxi token taken from the call result when a block or favourite dialog opens. It is the
     * fixed alias prefix and the taxi number matched against the looked-up drivers.
     */
    String driverIDstring;

    String block_comments;

    /**
     * type_rate needs an entry for every call position. Each alias list must follow its id list
     * index for index, because the dialogs read alias_fav.get(i) at the index where ids_fav
     * matched.
     */
    public CallsAdapter(Activity context, int resource, ArrayList<Call> calls, ArrayList<String> blocked, ArrayList<String> favorites, ArrayList<Integer> type_rate, ArrayList<String> favorites_name, ArrayList<String> blocked_name, ArrayList<Integer> fav_ids, ArrayList<Integer> blocked_ids) {
        super(context, resource, calls);
        this.calls = calls;
        this.custom_context = context;
        this.blocked = blocked;
        this.favorites = favorites;
        this.type_rate = type_rate;
        this.ids_blocked = blocked_ids;
        this.ids_fav = fav_ids;
        this.alias_blocked = blocked_name;
        this.alias_fav = favorites_name;
    }

    /**
     * Binds one call row. It formats the price, date, address, destination and ratings. It wires
     * every action button and then applies the server feature flags. Several fields
     * (final_price_string, driverIDstring, ed, ed_name) are overwritten on every bind; the queues
     * are made by the first bind.
     * Code that runs later reads whatever the most recent bind or dialog left in them.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Lowercased so the dd, mm and yyyy placeholders can be filled later by plain string
        // replacement; a pattern such as dd/MM/yyyy becomes dd/mm/yyyy.
        String date_format = ServerSettingHandler.dateFormat(getContext()).toLowerCase();

        // The listeners below capture this call and position, so each button acts on the call its
        // row was last bound to, even in a recycled view.
        final Call call = calls.get(position);

        Log.i("IQTaxi", String.valueOf(position));

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Only the first bind creates this queue; later binds keep whichever queue is current.
        if (queue_request == null)
            queue_request = Volley.newRequestQueue(getContext());

        current_view = view;

        // A recycled row is reused as is. Every visibility, enabled state, alpha and listener
        // below must be set on every bind, or the row keeps the previous call's value.
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());

            view = vi.inflate(R.layout.call_row_full_screen, parent, false);
        }

        // Call result text. It drives the cancel test, the taxi-number token for the block and
        // favourite dialogs, and the pay-button state.
        final String result = call.getResult();
        Log.i("RESULT", result);
        String payment = call.getPayment();
        // Payment text that mentions amount is parsed as JSON holding a total. Other non-empty
        // text is shown verbatim, and an empty payment falls back to the estimated cost.
        if (payment.contains("amount") && !payment.equalsIgnoreCase("")){
            try {
                JSONObject payment_json = new JSONObject(payment);

                // tips is read only for logging; the shown price is amountTotal alone.
                double tips = payment_json.getDouble("tips");
                double amount_total = payment_json.getDouble("amountTotal");
                Log.i("IQTaxi", "payment_json22: " + amount_total + tips);

                // For example, amountTotal 12.5 gives " <b>12.50" followed by the currency and the
                // closing bold tag. Locale.US keeps a dot as the decimal separator.
                final_price_string = String.format(Locale.US," <b>%.2f%s</b>", amount_total, UserProfileHandler.Currency(getContext()));
            } catch (JSONException e) {
                e.printStackTrace();
                // Payment text that contains amount but is not valid JSON, or lacks tips or
                // amountTotal, shows the no-payment-info string instead.
                final_price_string = getContext().getString(R.string.no_payment_info);
            }
        }else if (!payment.contains("amount") && !payment.equalsIgnoreCase("")){
            final_price_string = payment;
        }else if (!(call.getEstimatedCost() == 0.0) && !(call.getEstimatedCost() == -1.0)){
            final_price_string = String.format(Locale.US," <b>%.2f%s</b>", call.getEstimatedCost(), UserProfileHandler.Currency(getContext()));
        }else{
            // A dash here is what later enables the pay button, together with a result that is not
            // cancelled.
            final_price_string = "-";
        }

        final TextView call_date = (TextView) view.findViewById(R.id.call_date);
        final TextView call_address = (TextView) view.findViewById(R.id.call_pick_address);
        final TextView call_custom_roadno = (TextView) view.findViewById(R.id.call_custom_roadno);
        final TextView call_destination = (TextView) view.findViewById(R.id.call_destination);
        final TextView call_taxis = (TextView) view.findViewById(R.id.call_taxis);
        final TextView call_price = (TextView) view.findViewById(R.id.call_price);
        final TextView call_rating = (TextView) view.findViewById(R.id.call_rating);

        ImageView arrow = (ImageView) view.findViewById(R.id.swipe_but);
        LinearLayout call_row_buttons = (LinearLayout) view.findViewById(R.id.call_row_buttons);
        RelativeLayout call_row_more = (RelativeLayout) view.findViewById(R.id.call_row_more);

        // A row is actionable when its result is non-empty, carries none of the listed cancel
        // markers and contains a digit. For example, "12" qualifies, while "Cancelled 12" or a
        // digit-free text does not. The same test recurs below for the selected and unselected
        // cases.
        if (!(call.getResult().length() == 0) && !(call.getResult().contains("Cancelled")) && !(call.getResult().contains("ΑΚΥΡΩΣΗ")) && !(call.getResult().contains("Ακύρωση")) && !(call.getResult().contains("CANCEL")) && call.getResult().matches(".*\\d+.*")){
            call_row_buttons.setVisibility(View.VISIBLE);
            call_row_more.setVisibility(View.VISIBLE);
        }else{
            call_row_buttons.setVisibility(View.INVISIBLE);
            call_row_more.setVisibility(View.INVISIBLE);
        }

        final ImageView call_row_repeat_call = (ImageView) view.findViewById(R.id.call_row_repeat_call);
        final ImageView call_row_rate_call = (ImageView) view.findViewById(R.id.call_row_rate_call);
        final ImageView call_row_pay_call = (ImageView) view.findViewById(R.id.call_row_pay_call);
        final ImageView call_row_contact_driver = (ImageView) view.findViewById(R.id.call_row_contact_driver);
        final ImageView call_row_favorite_call = (ImageView) view.findViewById(R.id.call_row_favorite_call);
        final ImageView blocked_button = (ImageView) view.findViewById(R.id.blocked);
        final ImageView favorite_button = (ImageView) view.findViewById(R.id.favorite);

        if (favorites_request == null)
            favorites_request = Volley.newRequestQueue(getContext());
        // Reset on every bind; only get_blocked_fav fills these lists again.
        favorites_taxis = new ArrayList<>();
        // Started explicitly when first created; the legacy request in get_blocked_fav later adds
        // to this queue.
        if (blocked_request == null) {
            blocked_request = Volley.newRequestQueue(getContext());
            blocked_request.start();
        }
        blocked_taxis = new ArrayList<>();
        // Block flow: open an alias and comment dialog, and prefill the alias when the call's
        // first driver is already marked. On save, look the drivers up again and mark the matching
        // one as blocked.
        blocked_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                if (completed_get_blocked) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogeTheme);
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.custom_favblock, null);
                    builder.setView(dialogView);
                    // From here on, ed and ed_name point at this dialog's boxes, replacing any
                    // earlier dialog's boxes.
                    ed = (EditText) dialogView.findViewById(R.id.com3);
                    ed_name = (EditText) dialogView.findViewById(R.id.com);
                    final TextView tv3 = (TextView) dialogView.findViewById(R.id.text1);
                    final Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                    final Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                    positiveButton.setText(R.string.save);
                    negativeButton.setText(R.string.exit);

                    // The taxi token is the second space-separated word of the result when there
                    // are two or more words, otherwise the first word. For example, "X 45" gives
                    // 45 and "45" gives 45.
                    Log.i("res1", result.split(" ")[0]);
                    driverIDstring = result.split(" ")[0];
                    if (result.split(" ").length > 1) {
                        Log.i("res2", result.split(" ")[1]);
                        driverIDstring = result.split(" ")[1];
                    }

                    // Filled by the prefill lookup below and appended to again by the save
                    // handler's new-API lookup, so it may list a driver twice. The taxi-number
                    // search on save still stops at the first match.
                    final ArrayList<Driver> driver_list_get = new ArrayList<>();

                    // New-API prefill lookup. The dialog code after this if/else does not wait for
                    // the reply, so the reply can only change the alias box of an already built
                    // dialog.
                    if (Service.isNewAPIAvailable(getContext())) {

                        DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new BaseServiceHandler.OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response>() {
                            // Inside this callback, result is the lookup reply and hides the row's
                            // result string.
                            @Override
                            public void onResultReady(DriversFromCallResult.DriverFromCall_Response result, int id, int tag) {

                                DriverInfo[] drivers = result.getDriverInfos();

                                for (DriverInfo driver : drivers) {

                                    // Driver receives the id, the name as last then first, the
                                    // taxi number, and the two average rates rounded to one
                                    // decimal by roundAvoid. The final flag is true when this
                                    // driver info has no call rating above 0.
                                    Driver mDriver = new Driver(String.valueOf(driver.getDriverId()), driver.getLastname() + " " + driver.getFirstname(), String.valueOf(driver.getTaxiNo()), String.valueOf(roundAvoid(driver.getAvgRateDrv(), 1)), String.valueOf(roundAvoid(driver.getAvgRateTaxi(), 1)), !(driver.getRateForSpecificCall() > 0));
                                    driver_list_get.add(mDriver);
                                }

                                // For a cancelled call, this reply is where the user learns that
                                // blocking is unavailable, because the edit dialog below is never
                                // shown for such a call.
                                if (call_taxis.getText().toString().contains("Cancelled")) {
                                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(getContext());

                                    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                    alert_builder.setView(dialogView);

                                    TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                    alert_title.setText(R.string.alert);

                                    TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                    msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                    msg.setGravity(Gravity.CENTER);

                                    Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                    Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                    positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                    negativeButton.setVisibility(View.GONE);

                                    final AlertDialog alert = alert_builder.create();

                                    positiveButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alert.dismiss();
                                        }
                                    });

                                    alert.show();

                                } else if (driver_list_get.size() > 0) {

                                    // Only the first driver of the call is checked for an existing
                                    // alias.
                                    Integer driver_id = Integer.parseInt(driver_list_get.get(0).getId());

                                    // A match among the favourite ids puts that stored alias into
                                    // the alias box.
                                    if (ids_fav != null){
                                        for (int i=0; i<ids_fav.size(); i++){
                                            if (driver_id.intValue() == ids_fav.get(i).intValue()){
                                                ed_name.setText(alias_fav.get(i));
                                                break;
                                            }
                                        }
                                    }

                                    // The blocked ids are checked second, so when an id appears in
                                    // both lists the blocked alias wins.
                                    if (ids_blocked != null){
                                        for (int i=0; i<ids_blocked.size(); i++){
                                            if (driver_id.intValue() == ids_blocked.get(i).intValue()){
                                                ed_name.setText(alias_blocked.get(i));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public boolean onFailure(String error, String reason, int id) {
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                return super.onFailure(error, reason, id);
                            }
                        });
                    }else {
                        // Legacy lookup parameters. The token and email are URI-encoded before
                        // they go into the JSON, and the same five keys are used by every legacy
                        // driver lookup in this adapter.
                        final JSONObject driver_request =  new JSONObject();
                        try {
                            driver_request.put("calltype", "rate");
                            driver_request.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                            driver_request.put("callid", call.getCallID());
                            driver_request.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                            driver_request.put("action", "get");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (driver_request.toString() != null) {
                            String encoded_data = JsonParamsToString.convertToString(driver_request);

                            // The converter output is appended straight after the base URL and
                            // postfix, so its first '&' becomes '?' to start the query string.
                            encoded_data = encoded_data.replaceFirst("&", "?");
                            String driver_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + encoded_data;

                            // Logs only the base URL, because removing encoded_data keeps the
                            // token and email out of the log.
                            Log.i("IQTaxi", "Rating get URL: " + driver_url.replace(encoded_data, ""));

                            StringRequest request = new StringRequest(Request.Method.GET, driver_url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    Log.i("IQTaxi", "post response: " + response);

                                    // A reply containing OK is split into lines on CRLF. Each
                                    // non-empty line after the first is split on '~' into the five
                                    // Driver constructor fields.
                                    if (response.contains("OK")) {

                                        // split by newline. each line after the first describes a driver
                                        String[] driver_split = response.split("\\r\\n");

                                        Log.i("IQTaxi", "confirmed data is size: " + driver_split.length);

                                        // driver_split[0] is the string "OK"
                                        for (int x = 1; x < driver_split.length; x++) {
                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", x, driver_split[x]));

                                            if (driver_split[x].isEmpty()) {
                                                continue;
                                            }

                                            String[] data_split = driver_split[x].split("~");
                                            if (data_split.length > 0) {
                                                // The fields go to the constructor in order, filling
                                                // the same positions as the id, name, taxi number
                                                // and two rates of the new-API path.
                                                Driver mDriver = new Driver(data_split[0], data_split[1], data_split[2], data_split[3], data_split[4]);
                                                driver_list_get.add(mDriver);

                                            }
                                        }

                                    }

                                    // Same cancelled check and alias prefill as the new-API
                                    // branch, run once the legacy reply arrives.
                                    if (call_taxis.getText().toString().contains("Cancelled")){
                                        AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                                        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                                        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                        alert_builder.setView(dialogView);

                                        TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                        alert_title.setText(R.string.alert);

                                        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                        msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                        msg.setGravity(Gravity.CENTER);

                                        Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                        Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                        positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                        negativeButton.setVisibility(View.GONE);

                                        final AlertDialog alert = alert_builder.create();

                                        positiveButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });

                                        alert.show();

                                    } else if (driver_list_get.size() > 0) {

                                        Integer driver_id = Integer.parseInt(driver_list_get.get(0).getId());

                                        if (ids_fav != null){
                                            for (int i=0; i<ids_fav.size(); i++){
                                                if (driver_id.intValue() == ids_fav.get(i).intValue()){
                                                    ed_name.setText(alias_fav.get(i));
                                                    break;
                                                }
                                            }
                                        }

                                        if (ids_blocked != null){
                                            for (int i=0; i<ids_blocked.size(); i++){
                                                if (driver_id.intValue() == ids_blocked.get(i).intValue()){
                                                    ed_name.setText(alias_blocked.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                }

                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.i("IQTaxi", "post response error: " + error);
                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Caching is off so each tap fetches the current driver list.
                            request.setShouldCache(false);
                            // Goes on queue_request, whichever queue that field currently holds.
                            queue_request.add(request);

                        }

                    }

                    // For a cancelled call no edit dialog is built; the lookup reply above shows
                    // the alert instead.
                    if (!call_taxis.getText().toString().contains("Cancelled")) {

                        // Seeds an empty alias box with the taxi token and an underscore, for
                        // example 45_. Volley delivers replies later on the main thread, so in the
                        // legacy path this check runs before that reply's prefill. A stored alias
                        // that does not start with the prefix is then reset by the watcher below.
                        if (ed_name.getText().length() == 0) {
                            ed_name.setText(driverIDstring + "_");
                        }
                        // Puts the cursor after the prefix so that typing extends it.
                        Selection.setSelection(ed_name.getText(), ed_name.getText().length());
                        // Keeps the alias starting with the taxi token and an underscore. Any edit
                        // that breaks the prefix resets the box to the prefix alone; for example,
                        // deleting the underscore of 45_Nick leaves 45_. Each dialog opening
                        // attaches a watcher to that dialog's own box.
                        ed_name.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // driverIDstring is read when the edit happens, so the watcher
                                // uses the token of the dialog opened last.
                                if(!s.toString().startsWith(driverIDstring + "_")) {
                                    ed_name.setText(driverIDstring + "_");
                                    Selection.setSelection(ed_name.getText(), ed_name.getText().length());
                                }
                            }
                        });
                        // The wording depends on the row's current mark: a favourite row gets
                        // block_alert_fav, and any other row gets block_alert.
                        if (type_rate.get(position) == RestrictType.favorite.getId()) {
                            tv3.setText(R.string.block_alert_fav);
                        } else {
                            tv3.setText(R.string.block_alert);
                        }

                        // Shown before the buttons get their listeners; both listeners are
                        // attached in the same handler, before any tap can reach them.
                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        // A comment is required to block. When one is present, the drivers are
                        // looked up again and the one whose taxi number equals the token is marked
                        // blocked with the comment and alias.
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // An empty comment keeps the dialog open, focuses the box, asks
                                // for the soft keyboard and shows an error on the box.
                                if (ed.getText().toString().length() == 0) {
                                    ed.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
                                    ed.setError("Fill this field");
                                } else {

                                    if (Service.isNewAPIAvailable(getContext())) {

                                        // New-API save lookup. It appends to driver_list_get,
                                        // which may already hold the drivers from the prefill
                                        // lookup.
                                        DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new BaseServiceHandler.OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response>() {
                                            @Override
                                            public void onResultReady(DriversFromCallResult.DriverFromCall_Response result, int id, int tag) {

                                                DriverInfo[] drivers = result.getDriverInfos();

                                                for (DriverInfo driver : drivers) {

                                                    Driver mDriver = new Driver(String.valueOf(driver.getDriverId()), driver.getLastname() + " " + driver.getFirstname(), String.valueOf(driver.getTaxiNo()), String.valueOf(roundAvoid(driver.getAvgRateDrv(), 1)), String.valueOf(roundAvoid(driver.getAvgRateTaxi(), 1)), !(driver.getRateForSpecificCall() > 0));
                                                    driver_list_get.add(mDriver);
                                                }

                                                // With no drivers found, the call cannot be blocked
                                                // and an alert says so.
                                                if (driver_list_get.size() > 0) {

                                                    String name = "";
                                                    if (ed_name.getText() != null) {
                                                        name = ed_name.getText().toString();
                                                    }

                                                    // An empty alias also stops the save with the
                                                    // not-available message. The prefix watcher normally
                                                    // keeps at least the token and underscore in the
                                                    // box.
                                                    if (name.length() == 0) {
                                                        AlertDialog alert_no_name = new AlertDialog.Builder(getContext())
                                                                .setTitle("")
                                                                .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .setCancelable(false)
                                                                .create();
                                                        alert_no_name.show();
                                                    }else {
                                                        // This local position hides the row position
                                                        // parameter. It picks the driver whose taxi number
                                                        // equals the token, ignoring case, and uses the
                                                        // first driver when none matches; token 45 against
                                                        // taxis 12 and 45 picks index 1.
                                                        int position = 0;
                                                        for (int i = 0; i < driver_list_get.size(); i++) {
                                                            if (driverIDstring.equalsIgnoreCase(driver_list_get.get(i).getTaxi_num())) {
                                                                position = i;
                                                                break;
                                                            }
                                                        }
                                                        // The queue argument is used only by the legacy
                                                        // branch of update_favorites, so this new-API path
                                                        // passes update_request as it currently stands.
                                                        update_favorites(Integer.parseInt(driver_list_get.get(position).getId()), update_request, RestrictType.blocked.getId(), ed.getText().toString(), name);
                                                    }

                                                } else {
                                                    AlertDialog alert_for_block = new AlertDialog.Builder(getContext())
                                                            .setTitle("")
                                                            .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .create();
                                                    alert_for_block.show();

                                                }

                                            }

                                            @Override
                                            public boolean onFailure(String error, String reason, int id) {
                                                MapContainerFragment.loader.dismiss();
                                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                                return super.onFailure(error, reason, id);
                                            }
                                        });

                                    }else{
                                        // Legacy save uses a fresh started queue for the marking
                                        // request, while the lookup itself goes on queue_request.
                                        update_request = Volley.newRequestQueue(getContext());
                                        update_request.start();

                                        // A fresh list, so the search covers only this reply's
                                        // drivers.
                                        final ArrayList<Driver> driver_list_driver = new ArrayList<Driver>();
                                        final JSONObject driver_request2 = new JSONObject();
                                        try {
                                            driver_request2.put("calltype", "rate");
                                            driver_request2.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                                            driver_request2.put("callid", call.getCallID());
                                            driver_request2.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                                            driver_request2.put("action", "get");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (driver_request2.toString() != null) {
                                            final String encoded_data = JsonParamsToString.convertToString(driver_request2);
                                            String driver_encoded_data = encoded_data.replaceFirst("&", "?");
                                            String driver_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + driver_encoded_data;

                                            Log.i("IQTaxi", "Rating get URL: " + driver_url.replace(driver_encoded_data, ""));

                                            StringRequest post_request = new StringRequest(Request.Method.GET, driver_url, new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {

                                                    Log.i("IQTaxi", "post response: " + response);

                                                    // Same OK-and-tilde parsing as the prefill lookup;
                                                    // here a found driver leads straight to
                                                    // update_favorites.
                                                    if (response.contains("OK")) {

                                                        // split by newline. each line after the first describes a driver
                                                        String[] driver_split = response.split("\\r\\n");

                                                        Log.i("IQTaxi", "confirmed data is size: " + driver_split.length);

                                                        // driver_split[0] is the string "OK"
                                                        for (int x = 1; x < driver_split.length; x++) {
                                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", x, driver_split[x]));

                                                            if (driver_split[x].isEmpty()) {
                                                                continue;
                                                            }

                                                            String[] data_split = driver_split[x].split("~");
                                                            if (data_split.length > 0) {
                                                                Driver mDriver = new Driver(data_split[0], data_split[1], data_split[2], data_split[3], data_split[4]);
                                                                driver_list_driver.add(mDriver);

                                                            }
                                                        }

                                                        if (driver_list_driver.size() > 0) {

                                                            String name = "";
                                                            if (ed_name.getText() != null) {
                                                                name = ed_name.getText().toString();
                                                            }

                                                            if (name.length() == 0) {
                                                                AlertDialog alert_no_name = new AlertDialog.Builder(getContext())
                                                                        .setTitle("")
                                                                        .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        })
                                                                        .setCancelable(false)
                                                                        .create();
                                                                alert_no_name.show();

                                                                return;
                                                            }else {

                                                                // Same taxi-token search as the new-API path,
                                                                // falling back to the first driver.
                                                                int position = 0;
                                                                for (int i = 0; i < driver_list_driver.size(); i++) {
                                                                    if (driverIDstring.equalsIgnoreCase(driver_list_driver.get(i).getTaxi_num())) {
                                                                        position = i;
                                                                        break;
                                                                    }
                                                                }
                                                                // Marks the driver as blocked with the typed comment
                                                                // and the alias; update_favorites leaves the comment
                                                                // out when it is empty.
                                                                update_favorites(Integer.parseInt(driver_list_driver.get(position).getId()), update_request, RestrictType.blocked.getId(), ed.getText().toString(), name);
                                                            }

                                                        } else {
                                                            AlertDialog alert_for_block = new AlertDialog.Builder(getContext())
                                                                    .setTitle("")
                                                                    .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    })
                                                                    .setCancelable(false)
                                                                    .create();
                                                            alert_for_block.show();


                                                        }

                                                    }

                                                }

                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Log.i("IQTaxi", "post response error: " + error);
                                                    MapContainerFragment.loader.dismiss();
                                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            post_request.setShouldCache(false);
                                            queue_request.add(post_request);

                                        }
                                    }
                                    // Closes the dialog without waiting for the lookup. The
                                    // callbacks keep running and read the comment and alias
                                    // through the ed and ed_name fields.
                                    dialog.dismiss();
                                }
                            }
                        });

                        // Exit only closes the dialog; nothing is sent.
                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });

        // Favourite flow: same dialog layout and alias prefill as blocking, but the comment box is
        // hidden and saving marks the matching driver as favourite.
        favorite_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                if (completed_get_favorites){

                    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogeTheme);
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.custom_favblock, null);
                    builder.setView(dialogView);
                    final TextView tv2 = (TextView) dialogView.findViewById(R.id.edit3);
                    final TextView tv3 = (TextView) dialogView.findViewById(R.id.text1);
                    final Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                    final Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                    positiveButton.setText(R.string.save);
                    negativeButton.setText(R.string.exit);

                    // Rebinds ed_name and ed to this dialog, so the block dialog's boxes are no
                    // longer reachable through these fields.
                    ed_name = (EditText) dialogView.findViewById(R.id.com);
                    ed = (EditText) dialogView.findViewById(R.id.com3);

                    // Same taxi-token rule as the block dialog: the second word when present, else
                    // the first.
                    Log.i("res1", result.split(" ")[0]);
                    driverIDstring = result.split(" ")[0];
                    if (result.split(" ").length > 1) {
                        Log.i("res2", result.split(" ")[1]);
                        driverIDstring = result.split(" ")[1];
                    }

                    // Collects this dialog's prefill lookup; the save handler uses its own list.
                    final ArrayList<Driver> driver_list = new ArrayList<>();

                    if (Service.isNewAPIAvailable(getContext())) {

                        // Prefill lookup mirroring the block flow. A cancelled call gets the
                        // not-available alert; otherwise the first driver's stored alias, if any,
                        // goes into the alias box.
                        DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new BaseServiceHandler.OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response>() {
                            @Override
                            public void onResultReady(DriversFromCallResult.DriverFromCall_Response result, int id, int tag) {

                                DriverInfo[] drivers = result.getDriverInfos();

                                for (DriverInfo driver : drivers) {

                                    Driver mDriver = new Driver(String.valueOf(driver.getDriverId()), driver.getLastname() + " " + driver.getFirstname(), String.valueOf(driver.getTaxiNo()), String.valueOf(roundAvoid(driver.getAvgRateDrv(), 1)), String.valueOf(roundAvoid(driver.getAvgRateTaxi(), 1)), !(driver.getRateForSpecificCall() > 0));
                                    driver_list.add(mDriver);
                                }

                                if (call_taxis.getText().toString().contains("Cancelled")){
                                    AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                                    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                    alert_builder.setView(dialogView);

                                    TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                    alert_title.setText(R.string.alert);

                                    TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                    msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                    msg.setGravity(Gravity.CENTER);

                                    Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                    Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                    positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                    negativeButton.setVisibility(View.GONE);

                                    final AlertDialog alert = alert_builder.create();

                                    positiveButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alert.dismiss();
                                        }
                                    });

                                    alert.show();

                                } else if (driver_list.size() > 0) {

                                    // As in the block flow, the favourite alias is applied first
                                    // and a blocked alias for the same id overrides it.
                                    Integer driver_id = Integer.parseInt(driver_list.get(0).getId());

                                    if (ids_fav != null){
                                        for (int i=0; i<ids_fav.size(); i++){
                                            if (driver_id.intValue() == ids_fav.get(i).intValue()){
                                                ed_name.setText(alias_fav.get(i));
                                                break;
                                            }
                                        }
                                    }

                                    if (ids_blocked != null){
                                        for (int i=0; i<ids_blocked.size(); i++){
                                            if (driver_id.intValue() == ids_blocked.get(i).intValue()){
                                                ed_name.setText(alias_blocked.get(i));
                                                break;
                                            }
                                        }
                                    }
                                }

                            }

                            @Override
                            public boolean onFailure(String error, String reason, int id) {
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                return super.onFailure(error, reason, id);
                            }
                        });

                    }else {

                        // Legacy prefill lookup with the same parameters as the block flow; its
                        // reply feeds driver_list.
                        final JSONObject driver_request =  new JSONObject();
                        try {
                            driver_request.put("calltype", "rate");
                            driver_request.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                            driver_request.put("callid", call.getCallID());
                            driver_request.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                            driver_request.put("action", "get");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (driver_request.toString() != null) {
                            final String encoded_data = JsonParamsToString.convertToString(driver_request);
                            String driver_encoded_data = encoded_data.replaceFirst("&", "?");
                            String driver_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + driver_encoded_data;

                            Log.i("IQTaxi", "Rating get URL: " + driver_url.replace(driver_encoded_data, ""));

                            StringRequest request = new StringRequest(Request.Method.GET, driver_url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    Log.i("IQTaxi", "post response: " + response);

                                    // Parsed like the other legacy replies: the first line is OK,
                                    // then one tilde-separated driver per non-empty line.
                                    if (response.contains("OK")) {

                                        // split by newline. each line after the first describes a driver
                                        String[] driver_split = response.split("\\r\\n");

                                        Log.i("IQTaxi", "confirmed data is size: " + driver_split.length);

                                        // driver_split[0] is the string "OK"
                                        for (int x = 1; x < driver_split.length; x++) {
                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", x, driver_split[x]));

                                            if (driver_split[x].isEmpty()) {
                                                continue;
                                            }

                                            String[] data_split = driver_split[x].split("~");
                                            if (data_split.length > 0) {
                                                Driver mDriver = new Driver(data_split[0], data_split[1], data_split[2], data_split[3], data_split[4]);
                                                driver_list.add(mDriver);

                                            }
                                        }

                                    }

                                    if (call_taxis.getText().toString().contains("Cancelled")){
                                        AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                                        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                                        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                        alert_builder.setView(dialogView);

                                        TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                        alert_title.setText(R.string.alert);

                                        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                        msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                        msg.setGravity(Gravity.CENTER);

                                        Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                        Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                        positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                        negativeButton.setVisibility(View.GONE);

                                        final AlertDialog alert = alert_builder.create();

                                        positiveButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });

                                        alert.show();

                                    } else if (driver_list.size() > 0) {

                                        Integer driver_id = Integer.parseInt(driver_list.get(0).getId());

                                        if (ids_fav != null){
                                            for (int i=0; i<ids_fav.size(); i++){
                                                if (driver_id.intValue() == ids_fav.get(i).intValue()){
                                                    ed_name.setText(alias_fav.get(i));
                                                    break;
                                                }
                                            }
                                        }

                                        if (ids_blocked != null){
                                            for (int i=0; i<ids_blocked.size(); i++){
                                                if (driver_id.intValue() == ids_blocked.get(i).intValue()){
                                                    ed_name.setText(alias_blocked.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                }

                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.i("IQTaxi", "post response error: " + error);
                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });

                            request.setShouldCache(false);
                            // Also queued on the shared queue_request.
                            queue_request.add(request);

                        }

                    }

                    // Cancelled calls stop here; the lookup reply reports it.
                    if (!call_taxis.getText().toString().contains("Cancelled")) {

                        // Seeds an empty alias with the token and an underscore, as in the block
                        // dialog.
                        if (ed_name.getText().length() == 0) {
                            ed_name.setText(driverIDstring + "_");
                        }
                        Selection.setSelection(ed_name.getText(), ed_name.getText().length());
                        // Same prefix guard as the block dialog, attached to this dialog's alias
                        // box.
                        ed_name.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if(!s.toString().startsWith(driverIDstring + "_")) {
                                    ed_name.setText(driverIDstring + "_");
                                    Selection.setSelection(ed_name.getText(), ed_name.getText().length());
                                }
                            }
                        });
                        // A row that is already blocked gets the favorite_alert_block wording;
                        // other rows get favorite_alert.
                        if (type_rate.get(position) == RestrictType.blocked.getId()) {
                            tv3.setText(R.string.favorite_alert_block);
                        } else {
                            tv3.setText(R.string.favorite_alert);
                        }
                        // No comment is asked for a favourite, so the comment box and its label
                        // are hidden. Saving still passes the box's text, which stays empty, so no
                        // comment is sent.
                        ed.setVisibility(View.GONE);
                        tv2.setVisibility(View.GONE);

                        // Unlike the block dialog, this one is shown only after both buttons have
                        // listeners.
                        final AlertDialog dialog = builder.create();
                        // Save has no required field: it looks the drivers up again and marks the
                        // taxi-token match as favourite.
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // A fresh started queue for update_favorites is created on every
                                // save tap, under either API.
                                update_request = Volley.newRequestQueue(getContext());
                                update_request.start();

                                // This local list hides the outer driver_list, so the save search
                                // sees only this lookup's drivers.
                                final ArrayList<Driver> driver_list = new ArrayList<Driver>();

                                if (Service.isNewAPIAvailable(getContext())) {

                                    DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new BaseServiceHandler.OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response>() {
                                        @Override
                                        public void onResultReady(DriversFromCallResult.DriverFromCall_Response result, int id, int tag) {

                                            DriverInfo[] drivers = result.getDriverInfos();

                                            for (DriverInfo driver : drivers) {

                                                Driver mDriver = new Driver(String.valueOf(driver.getDriverId()), driver.getLastname() + " " + driver.getFirstname(), String.valueOf(driver.getTaxiNo()), String.valueOf(roundAvoid(driver.getAvgRateDrv(), 1)), String.valueOf(roundAvoid(driver.getAvgRateTaxi(), 1)), !(driver.getRateForSpecificCall() > 0));
                                                driver_list.add(mDriver);
                                            }

                                            // An empty alias, or no drivers found, ends in the
                                            // not-available alerts; otherwise the token match, or
                                            // the first driver, is marked favourite.
                                            if (driver_list.size() > 0) {

                                                String name = "";
                                                if (ed_name.getText() != null) {
                                                    name = ed_name.getText().toString();
                                                }

                                                if (name.length() == 0) {
                                                    AlertDialog alert_no_name = new AlertDialog.Builder(getContext())
                                                            .setTitle("")
                                                            .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .create();
                                                    alert_no_name.show();

                                                    return;
                                                }else {
                                                    // This local position hides the row position. Token
                                                    // 45 against drivers with taxis 45 and 60 picks
                                                    // index 0.
                                                    int position = 0;
                                                    for (int i = 0; i < driver_list.size(); i++) {
                                                        if (driverIDstring.equalsIgnoreCase(driver_list.get(i).getTaxi_num())) {
                                                            position = i;
                                                            break;
                                                        }
                                                    }
                                                    // The comment comes from the hidden box, so
                                                    // update_favorites sends none.
                                                    update_favorites(Integer.parseInt(driver_list.get(position).getId()), update_request, RestrictType.favorite.getId(), ed.getText().toString(), name);
                                                }

                                            } else {

                                                AlertDialog alert_for_block = new AlertDialog.Builder(getContext())
                                                        .setTitle("")
                                                        .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create();
                                                alert_for_block.show();

                                            }

                                        }

                                        @Override
                                        public boolean onFailure(String error, String reason, int id) {
                                            MapContainerFragment.loader.dismiss();
                                            Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            return super.onFailure(error, reason, id);
                                        }
                                    });

                                }else {

                                    // Legacy save lookup with the usual rate and get parameters.
                                    final JSONObject driver_request2 = new JSONObject();
                                    try {
                                        driver_request2.put("calltype", "rate");
                                        driver_request2.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                                        driver_request2.put("callid", call.getCallID());
                                        driver_request2.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                                        driver_request2.put("action", "get");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (driver_request2.toString() != null) {
                                        final String encoded_data = JsonParamsToString.convertToString(driver_request2);

                                        String driver_encoded_data = encoded_data.replaceFirst("&", "?");
                                        String driver_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + driver_encoded_data;

                                        Log.i("IQTaxi", "Rating get URL: " + driver_url.replace(driver_encoded_data, ""));

                                        StringRequest post_request = new StringRequest(Request.Method.GET, driver_url, new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {

                                                Log.i("IQTaxi", "post response: " + response);

                                                if (response.contains("OK")) {

                                                    // split by newline. each line after the first describes a driver
                                                    String[] driver_split = response.split("\\r\\n");

                                                    Log.i("IQTaxi", "confirmed data is size: " + driver_split.length);

                                                    // driver_split[0] is the string "OK"
                                                    for (int x = 1; x < driver_split.length; x++) {
                                                        Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", x, driver_split[x]));

                                                        if (driver_split[x].isEmpty()) {
                                                            continue;
                                                        }

                                                        String[] data_split = driver_split[x].split("~");
                                                        if (data_split.length > 0) {
                                                            Driver mDriver = new Driver(data_split[0], data_split[1], data_split[2], data_split[3], data_split[4]);
                                                            driver_list.add(mDriver);

                                                        }
                                                    }

                                                    // Same empty-alias and no-driver alerts as the
                                                    // new-API branch.
                                                    if (driver_list.size() > 0) {

                                                        String name = "";
                                                        if (ed_name.getText() != null) {
                                                            name = ed_name.getText().toString();
                                                        }

                                                        if (name.length() == 0) {
                                                            AlertDialog alert_no_name = new AlertDialog.Builder(getContext())
                                                                    .setTitle("")
                                                                    .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                                    .setCancelable(false)
                                                                    .create();
                                                            alert_no_name.show();

                                                            return;
                                                        } else {


                                                            int position = 0;
                                                            for (int i = 0; i < driver_list.size(); i++) {
                                                                if (driverIDstring.equalsIgnoreCase(driver_list.get(i).getTaxi_num())) {
                                                                    position = i;
                                                                    break;
                                                                }
                                                            }
                                                            // Marks the matched driver as favourite through the
                                                            // legacy branch, using the update_request created at
                                                            // the top of this handler.
                                                            update_favorites(Integer.parseInt(driver_list.get(position).getId()), update_request, RestrictType.favorite.getId(), ed.getText().toString(), name);
                                                        }

                                                    } else {

                                                        AlertDialog alert_for_block = new AlertDialog.Builder(getContext())
                                                                .setTitle("")
                                                                .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                                .setCancelable(false)
                                                                .create();
                                                        alert_for_block.show();


                                                    }

                                                }


                                            }

                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.i("IQTaxi", "post response error: " + error);
                                                MapContainerFragment.loader.dismiss();
                                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // This lookup runs on its own new queue rather than on
                                        // queue_request.
                                        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                                        requestQueue.start();

                                        post_request.setShouldCache(false);
                                        requestQueue.add(post_request);

                                    }
                                }
                                // Closes the dialog at once; the lookup and the marking continue
                                // in their callbacks.
                                dialog.dismiss();
                            }
                        });

                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Shown last, after all listeners are attached.
                        dialog.show();
                    }
                }
            }
        });

        // Only the row matching CallsFragment.position_selected gets the highlighted look and the
        // block and favourite controls.
        if (position == CallsFragment.position_selected){
            view.setBackgroundResource(R.color.yellow);
            arrow.setImageResource(R.drawable.est_time_arrow_black);
            // The profile JSON decides whether drivers may be marked. A missing info object
            // throws, is caught, and leaves allow_fav_drivers unchanged.
            JSONObject allow_fav_drivers_user_profile = UserProfileHandler.user_profile(getContext());
            try {
                if (Service.isNewAPIAvailable(getContext())) {
                    // The profile key differs between the two APIs. When the key is absent, the
                    // field keeps whatever an earlier bind stored, or false before any.
                    if (allow_fav_drivers_user_profile.getJSONObject("info").has("allowCallsForFavorDrivers")) {
                        allow_fav_drivers = allow_fav_drivers_user_profile.getJSONObject("info").getBoolean("allowCallsForFavorDrivers");
                    }
                }else{
                    if (allow_fav_drivers_user_profile.getJSONObject("info").has("allow_calls_for_favor_drivers")) {
                        allow_fav_drivers = allow_fav_drivers_user_profile.getJSONObject("info").getBoolean("allow_calls_for_favor_drivers");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Without permission, both mark buttons are removed from the layout and the more
            // indicator is hidden. call_row_buttons keeps the visibility set by the earlier
            // eligibility test.
            if (!allow_fav_drivers){
                blocked_button.setVisibility(View.GONE);
                favorite_button.setVisibility(View.GONE);
                call_row_more.setVisibility(View.INVISIBLE);
            }else {

                // On a selected, actionable row, the icons and enabled states follow the row's
                // current mark.
                if (!(call.getResult().length() == 0) && !(call.getResult().contains("Cancelled")) && !(call.getResult().contains("ΑΚΥΡΩΣΗ")) && !(call.getResult().contains("Ακύρωση")) && !(call.getResult().contains("CANCEL")) && call.getResult().matches(".*\\d+.*")) {

                    // An already blocked driver shows the red block icon, disabled and dimmed to
                    // 0.7, while favourite stays usable. The favourite case is the mirror image,
                    // and an unmarked row gets both white icons enabled at full alpha.
                    if (type_rate.get(position) == RestrictType.blocked.getId()) {
                        blocked_button.setImageResource(R.drawable.block_driver_red);
                        favorite_button.setImageResource(R.drawable.favorite_driver_white);
                        blocked_button.setEnabled(false);
                        blocked_button.setAlpha((float) 0.7);
                        favorite_button.setEnabled(true);
                        favorite_button.setAlpha((float) 1.0);
                    } else if (type_rate.get(position) == RestrictType.favorite.getId()) {
                        favorite_button.setImageResource(R.drawable.favorite_driver_green);
                        blocked_button.setImageResource(R.drawable.block_driver_white);
                        favorite_button.setEnabled(false);
                        favorite_button.setAlpha((float) 0.7);
                        blocked_button.setEnabled(true);
                        blocked_button.setAlpha((float) 1.0);
                    } else {
                        favorite_button.setImageResource(R.drawable.favorite_driver_white);
                        blocked_button.setImageResource(R.drawable.block_driver_white);
                        blocked_button.setEnabled(true);
                        favorite_button.setEnabled(true);
                        blocked_button.setAlpha((float) 1.0);
                        favorite_button.setAlpha((float) 1.0);
                    }

                    // On the selected row the buttons take the place of the more indicator, so the
                    // indicator is hidden.
                    call_row_buttons.setVisibility(View.VISIBLE);
                    call_row_more.setVisibility(View.INVISIBLE);
                    Log.i("IQTaxi", "VISIBLE");
                }else{
                    call_row_buttons.setVisibility(View.INVISIBLE);
                    call_row_more.setVisibility(View.INVISIBLE);
                }
            }
        }else{
            // Unselected rows hide the buttons and show the more indicator only when actionable;
            // otherwise it keeps the invisible state set earlier in this bind.
            view.setBackgroundResource(R.drawable.call_row_color);
            arrow.setImageResource(R.drawable.est_time_arrow);
            call_row_buttons.setVisibility(View.INVISIBLE);
            if (!(call.getResult().length() == 0) && !(call.getResult().contains("Cancelled")) && !(call.getResult().contains("ΑΚΥΡΩΣΗ")) && !(call.getResult().contains("Ακύρωση")) && !(call.getResult().contains("CANCEL")) && call.getResult().matches(".*\\d+.*")){
                call_row_more.setVisibility(View.VISIBLE);
            }

        }

        // The pickup line is the road name and the municipality separated by a space.
        String full_address = String.format(Locale.US, "%s %s", call.getRoadName(), call.getMunicipality());

        String date = call.getDate();
        Log.i("IQTaxi", "call date: " + date);

        // Turns the T and dot separators into spaces so that one split yields date, time and
        // fraction; a value shaped like Y-M-DThh:mm:ss.fff splits into Y-M-D, hh:mm:ss and fff.
        if (date != null) {
            date = date.replace("T", " ");
            date = date.replace(".", " ");
        }

        // A null date formats to the text null, which has no space and is therefore shown as is.
        String date_final = String.format(Locale.US, "%s", date);
        if (!date_final.equals("")) {
            // At least a date and a time token are needed; a value without a space is shown
            // unchanged.
            String[] date_split = date_final.split(" ");
            if (date_split.length > 1) {
                String date_part = date_split[0];
                String time = date_split[1];

                String year = "";
                String month = "";
                String day = "";

                // Year, month and day are taken in that order from the dash-separated date part.
                String[] date_splits = date_part.split("-");

                if (date_splits.length>1) {
                    year = date_splits[0];
                    month = date_splits[1];
                    day = date_splits[2];
                }

                String hour = "";
                String minute = "";

                // Seconds are dropped; only hour and minute are shown.
                String[] time_split = time.split(":");
                if (time_split.length > 1) {
                    hour = time_split[0];
                    minute = time_split[1];
                }

                // Fills the lowercased pattern: dd with the day, mm with the month and yyyy with
                // the year, then appends hour:minute. The pattern dd/mm/yyyy thus gives D/M/Y
                // hh:mm.
                String formatted_date = date_format.replace("dd", day).replace("mm", month).replace("yyyy", year);
                date_final = String.format(Locale.US, "%s %s:%s", formatted_date, hour, minute);
            }
        }

        call_date.setText(date_final);
        call_address.setText(full_address);
        // An empty destination shows a dash.
        if (!call.getDestination().equals("")) {
            call_destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), call.getDestination())));
        }else {
            call_destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), "-")));
        }

        // The road-number line appears only for a non-zero number. A road number of 0 hides the
        // line, and the dash text is set anyway.
        if (!call.getRoadNo().equals("") && !call.getRoadNo().equals(0)) {
            call_custom_roadno.setVisibility(View.VISIBLE);
            call_custom_roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), call.getRoadNo().toString())));
        }else {
            call_custom_roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), "-")));
            call_custom_roadno.setVisibility(View.GONE);
        }

        // The taxis text is the raw result. The block and favourite lookups later test this label
        // for Cancelled.
        call_taxis.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_taxis), call.getResult())));
        // The label depends on the source: an empty payment uses the cost label for the estimate
        // or dash, and any payment text uses the price label.
        if (payment.equalsIgnoreCase("")) {
            call_price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.confirm_taxi_cost2), final_price_string)));
        }else {
            call_price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_price), final_price_string)));
        }

        String driver_rating_txt = "";
        String taxi_rating_txt = "";
        String rating_txt = "";

        // A rating is skipped when empty or the literal text null. Any other value goes to
        // parseFloat, which throws NumberFormatException for non-numeric text.
        if (!call.getRating_taxi().isEmpty() && !call.getRating_taxi().equals("null")) {
            final Float taxi_rating = Float.parseFloat(call.getRating_taxi());
            // Rounded to whole stars with Locale.US, so 4.6 becomes Car 5☆.
            taxi_rating_txt = String.format(Locale.US, "Car %.0f", taxi_rating) + "☆";

        }

        if (!call.getRating_driver().isEmpty() && !call.getRating_driver().equals("null")) {
            final Float driver_rating = Float.parseFloat(call.getRating_driver());
            driver_rating_txt = String.format(Locale.US, "Driver %.0f", driver_rating) + "☆";
        }


        // Both ratings are needed, and with only one of them the row shows a dash. Taxi 4.6 and
        // driver 3.2 give Car 5☆ Driver 3☆.
        if (!driver_rating_txt.equals("") && !taxi_rating_txt.equals("")) {
            rating_txt = String.format(Locale.US, "%s %s", taxi_rating_txt, driver_rating_txt);
        } else {
            rating_txt = "-";
        }

        // New-API rows keep the rate button enabled, and the per-driver flag decides later. Legacy
        // rows allow rating only while the rating text is a dash.
        if (Service.isNewAPIAvailable(getContext())) {
            call_row_rate_call.setEnabled(true);
            call_row_rate_call.setAlpha((float) 1.0);
        }else{
            if (rating_txt.equals("-")) {
                call_row_rate_call.setEnabled(true);
                call_row_rate_call.setAlpha((float) 1.0);
            }else{
                call_row_rate_call.setEnabled(false);
                call_row_rate_call.setAlpha((float) 0.7);
            }
        }

        call_rating.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_rating), rating_txt)));

        // Repeat asks for confirmation, showing pickup, road number and destination; OK hands the
        // call to repeat_call_function.
        call_row_repeat_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("IQTaxi", "Repeat call clicked " + position);

                AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                LayoutInflater inflater = LayoutInflater.from(getContext());
                View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                alert_builder.setView(dialogView);

                TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                alert_title.setText(getContext().getString(R.string.repeat_call));

                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                // The message uses the row's pickup string plus the call's road number and
                // destination; get_repeat_alert_message leaves out the road line for 0.
                msg.setText(Html.fromHtml(get_repeat_alert_message(getContext(), full_address, call.getRoadNo(), call.getDestination())));
                msg.setGravity(Gravity.CENTER);

                Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                positiveButton.setText(getContext().getResources().getText(R.string.ok));
                negativeButton.setText(getContext().getResources().getString(R.string.Cancel));

                final AlertDialog alert_call_repeat = alert_builder.create();

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repeat_call_function(call);
                        alert_call_repeat.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert_call_repeat.dismiss();
                    }
                });

                alert_call_repeat.show();

            }


        });
        // Rate: show the loader, fetch the call's drivers and offer the first one; tapping its
        // text opens RateDialogFragment.
        call_row_rate_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("IQTaxi", "Rate call clicked " + position);

                final ArrayList<Driver> driver_list = new ArrayList<Driver>();

                // The loader is the static one on MapContainerFragment; every exit of this flow
                // dismisses it.
                MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading2));
                MapContainerFragment.loader.show();


                if (Service.isNewAPIAvailable(getContext())) {

                    // This lookup uses the activity field as its context rather than getContext().
                    DriversHandler.sharedInstance(custom_context).getDriversFromCall(Integer.parseInt(call.getCallID()), new BaseServiceHandler.OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response>() {
                        @Override
                        public void onResultReady(DriversFromCallResult.DriverFromCall_Response result, int id, int tag) {

                            DriverInfo[] drivers = result.getDriverInfos();

                            for (DriverInfo driver : drivers) {

                                Driver mDriver = new Driver(String.valueOf(driver.getDriverId()), driver.getLastname() + " " + driver.getFirstname(), String.valueOf(driver.getTaxiNo()), String.valueOf(roundAvoid(driver.getAvgRateDrv(), 1)), String.valueOf(roundAvoid(driver.getAvgRateTaxi(), 1)), !(driver.getRateForSpecificCall() > 0));
                                driver_list.add(mDriver);
                            }

                            // Hidden before either dialog appears.
                            MapContainerFragment.loader.dismiss();

                            if (driver_list.size() > 0) {

                                // Every driver is formatted as taxi number and name, but only the
                                // first one is displayed.
                                String taxi_to_words[] = new String[driver_list.size()];

                                for (int y = 0; y < driver_list.size(); y++) {
                                    taxi_to_words[y] = String.format(Locale.US, "%s %s", driver_list.get(y).getTaxi_num(), driver_list.get(y).getName());
                                }

                                AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                alert_builder.setView(dialogView);

                                TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                alert_title.setText(getContext().getString(R.string.select_driver_to_rate));

                                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                // Only taxi_to_words[0] is shown; the other entries never reach
                                // the screen.
                                msg.setText(taxi_to_words[0]);
                                msg.setGravity(Gravity.CENTER);

                                Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                negativeButton.setText(getContext().getResources().getString(R.string.Cancel));

                                final AlertDialog alert = alert_builder.create();

                                // There is no OK button; tapping the message text is the
                                // selection.
                                positiveButton.setVisibility(View.GONE);
                                msg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A driver whose flag says it cannot be rated gets a toast
                                        // instead of the rating dialog.
                                        if (driver_list.get(0).isCanBeenRated()) {
                                            Bundle args = new Bundle();
                                            args.putString("call_id", call.getCallID());
                                            args.putString("driver_id", driver_list.get(0).getId());
                                            args.putString("taxino", driver_list.get(0).getTaxi_num());
                                            // Arguments are the call id, the driver id, the taxi
                                            // number and the row's restrict type from type_rate.
                                            args.putInt("types", type_rate.get(position));

                                            RateDialogFragment rate_dialogFragment = new RateDialogFragment();
                                            rate_dialogFragment.setArguments(args);
                                            rate_dialogFragment.show(custom_context.getFragmentManager(), "rate_dialog");
                                        } else {
                                            Toast.makeText(getContext(), "You have already rate this driver on this call", Toast.LENGTH_SHORT).show();
                                        }
                                        alert.dismiss();
                                    }
                                });

                                negativeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alert.dismiss();
                                    }
                                });

                                alert.show();

                            } else {
                                // An empty driver list ends in the not-ratable alert.
                                MapContainerFragment.loader.dismiss();
                                new AlertDialog.Builder(getContext())
                                        .setTitle(getContext().getString(R.string.rating_not_available))
                                        .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            }
                        }

                        @Override
                        public boolean onFailure(String error, String reason, int id) {
                            // A failure only hides the loader, then the default handling follows.
                            MapContainerFragment.loader.dismiss();
                            return super.onFailure(error, reason, id);
                        }
                    });
                }else {

                    // Legacy rating replaces the shared queue_request with a new started queue,
                    // which later legacy lookups from any row then use.
                    queue_request = Volley.newRequestQueue(getContext());
                    queue_request.start();

                    final JSONObject driver_request = new JSONObject();
                    try {
                        driver_request.put("calltype", "rate");
                        driver_request.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        driver_request.put("callid", call.getCallID());
                        driver_request.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        driver_request.put("action", "get");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (driver_request.toString() != null) {
                        final String encoded_data = JsonParamsToString.convertToString(driver_request);

                        String driver_encoded_data = encoded_data.replaceFirst("&", "?");
                        String driver_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + driver_encoded_data;

                        Log.i("IQTaxi", "Rating get URL: " + driver_url.replace(driver_encoded_data, ""));

                        StringRequest request = new StringRequest(Request.Method.GET, driver_url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // A reply without OK in it is treated as a call that cannot be
                                // rated.
                                if (response.contains("OK")) {

                                    // split by newline. each line after the first describes a driver
                                    String[] driver_split = response.split("\\r\\n");

                                    Log.i("IQTaxi", "confirmed data is size: " + driver_split.length);

                                    // driver_split[0] is the string "OK"
                                    for (int x = 1; x < driver_split.length; x++) {
                                        Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", x, driver_split[x]));

                                        if (driver_split[x].isEmpty()) {
                                            continue;
                                        }

                                        String[] data_split = driver_split[x].split("~");
                                        if (data_split.length > 0) {
                                            Driver mDriver = new Driver(data_split[0], data_split[1], data_split[2], data_split[3], data_split[4]);
                                            driver_list.add(mDriver);

                                        }
                                    }
                                    Log.i("IQTaxi", "post response: " + response);
                                    // Hidden after parsing and before the choice dialog.
                                    MapContainerFragment.loader.dismiss();

                                    // As in the new-API branch, only the first driver is offered.
                                    // This path opens the rating dialog without an already-rated
                                    // check.
                                    if (driver_list.size() > 0) {

                                        String taxi_to_words[] = new String[driver_list.size()];

                                        for (int y = 0; y < driver_list.size(); y++) {
                                            taxi_to_words[y] = String.format(Locale.US, "%s %s", driver_list.get(y).getTaxi_num(), driver_list.get(y).getName());
                                        }

                                        AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                                        LayoutInflater inflater = LayoutInflater.from(getContext());
                                        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                        alert_builder.setView(dialogView);

                                        TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                        alert_title.setText(getContext().getString(R.string.select_driver_to_rate));

                                        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                        msg.setText(taxi_to_words[0]);
                                        msg.setGravity(Gravity.CENTER);

                                        Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                        Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                        positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                        negativeButton.setText(getContext().getResources().getString(R.string.Cancel));

                                        final AlertDialog alert = alert_builder.create();

                                        positiveButton.setVisibility(View.GONE);
                                        msg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Log.i("IQTaxi", String.format("callid: %s id: %s taxino: %s", call.getCallID(), driver_list.get(0).getId(), driver_list.get(0).getTaxi_num()));
                                                Bundle args = new Bundle();
                                                args.putString("call_id", call.getCallID());
                                                args.putString("driver_id", driver_list.get(0).getId());
                                                args.putString("taxino", driver_list.get(0).getTaxi_num());
                                                args.putInt("types", type_rate.get(position));

                                                RateDialogFragment rate_dialogFragment = new RateDialogFragment();
                                                rate_dialogFragment.setArguments(args);
                                                rate_dialogFragment.show(custom_context.getFragmentManager(), "rate_dialog");
                                                alert.dismiss();
                                            }
                                        });

                                        negativeButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });

                                        alert.show();

                                    } else {
                                        MapContainerFragment.loader.dismiss();
                                        new AlertDialog.Builder(getContext())
                                                .setTitle(getContext().getString(R.string.rating_not_available))
                                                .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setCancelable(false)
                                                .create()
                                                .show();

                                    }

                                } else {
                                    MapContainerFragment.loader.dismiss();
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(getContext().getString(R.string.rating_not_available))
                                            .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();
                                }

                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i("IQTaxi", "post response error: " + error);
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        });

                        request.setShouldCache(false);
                        queue_request.add(request);

                    }
                }
            }


        });

        // Saves the pickup as a general favourite place, with geoY as latitude and geoX as
        // longitude.
        call_row_favorite_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Favorite fav = new Favorite(new LatLng(Double.parseDouble(call.getGeoY()), Double.parseDouble(call.getGeoX())), Favorite.FavoriteType.GENERAL);

                Intent favoriteIntent = new Intent("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
                favoriteIntent.putExtra("moveToLoc", true);
                favoriteIntent.putExtra("favoriteKey", fav);
                // sendBroadcastSync runs the registered receivers before returning, so they handle
                // the favourite before the activity finishes.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(favoriteIntent);

                // Then calls NavigationDrawerFragment.change_visibility_side_bar and finishes the
                // hosting activity.
                NavigationDrawerFragment.change_visibility_side_bar();
                ((Activity) getContext()).finish();
            }
        });

        // Pay is enabled only for a call that is not cancelled and whose price text is a dash. An
        // empty payment with estimate 0.0 enables it, while estimate 8.4 disables it.
        if (!(result.toLowerCase().contains("cancelled")) && final_price_string.equals("-")){
            call_row_pay_call.setAlpha((float)1.0);
            call_row_pay_call.setEnabled(true);
        }else{
            Log.i("IQTaxi", "result: " + result + " final_price_string: " + final_price_string);
            call_row_pay_call.setAlpha((float) 0.7);
            call_row_pay_call.setEnabled(false);
        }
        // Pay fetches the call details; the outcome arrives in the GetCallDetailsIF callbacks.
        call_row_pay_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("IQTaxi", "Pay call clicked " + position);
                get_details(call.getCallID());
            }
        });

        // Contact: fetch the call's drivers and offer the first one. Tapping that driver sends a
        // message tagged with this call and closes the activity.
        call_row_contact_driver.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Log.i("IQTaxi", "Contact driver call clicked " + position);
                Log.i("IQTaxi", "Call ID for the selected contact: " + call.getCallID());

                final ArrayList<Driver> driver_list = new ArrayList<Driver>();

                // Every contact tap creates a new queue_request under either API, replacing the
                // shared one.
                queue_request = Volley.newRequestQueue(getContext());
                queue_request.start();

                MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading2));
                MapContainerFragment.loader.show();

                if (Service.isNewAPIAvailable(getContext())) {

                    DriversHandler.sharedInstance(custom_context).getDriversFromCall(Integer.parseInt(call.getCallID()), new BaseServiceHandler.OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response>() {
                        @Override
                        public void onResultReady(DriversFromCallResult.DriverFromCall_Response result, int id, int tag) {

                            // The loader is hidden before the reply is examined, so every outcome
                            // below starts with it gone.
                            MapContainerFragment.loader.dismiss();

                            // A null or empty driver array shows the contact-unavailable dialog.
                            if (result.getDriverInfos() != null && result.getDriverInfos().length > 0) {
                                String taxi_to_words[] = new String[1];

                                // Runs once: only the first driver is listed, as taxi number, last
                                // name and first name.
                                for (int y = 0; y < 1; y++) {
                                    taxi_to_words[0] = String.format(Locale.US, "%s %s %s", result.getDriverInfos()[y].getTaxiNo(), result.getDriverInfos()[y].getLastname(), result.getDriverInfos()[y].getFirstname());
                                }

                                AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                alert_builder.setView(dialogView);

                                TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                alert_title.setText(getContext().getString(R.string.select_driver_to_contact));

                                TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                msg.setText(taxi_to_words[0]);
                                msg.setGravity(Gravity.CENTER);
                                msg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The taxi number, not the driver id, is what
                                        // send_message_to_driver receives first, followed by the
                                        // call id and the fixed "1".
                                        String driver_id = String.valueOf(result.getDriverInfos()[0].getTaxiNo());
                                        MapContainerFragment.send_message_to_driver(driver_id, call.getCallID(), "1");

                                        ((Activity) getContext()).finish();
                                    }
                                });

                                final Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                final Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                negativeButton.setText(getContext().getResources().getString(R.string.Cancel));

                                final AlertDialog alert = alert_builder.create();

                                // No OK button: tapping the driver text sends the message, and
                                // Cancel just closes.
                                positiveButton.setVisibility(View.GONE);
                                negativeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alert.dismiss();
                                    }
                                });

                                alert.show();
                            } else {
                                CreateGenericDialog();
                            }
                        }

                        @Override
                        public boolean onFailure(String error, String reason, int id) {
                            // A failed lookup dismisses the loader through CreateGenericDialog and
                            // shows the contact-unavailable message.
                            CreateGenericDialog();
                            Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            return super.onFailure(error, reason, id);
                        }
                    });

                }else {
                    // Legacy lookup with the same parameters as rating. Replies without OK, or
                    // without drivers, end in the contact-unavailable dialog.
                    final JSONObject driver_request = new JSONObject();
                    try {
                        driver_request.put("calltype", "rate");
                        driver_request.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        driver_request.put("callid", call.getCallID());
                        driver_request.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        driver_request.put("action", "get");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (driver_request.toString() != null) {
                        String encoded_data = JsonParamsToString.convertToString(driver_request);

                        String driver_encoded_data = encoded_data.replaceFirst("&", "?");
                        String driver_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + driver_encoded_data;

                        Log.i("IQTaxi", "Rating get URL (for getting drivers participated on call): " + driver_url.replace(driver_encoded_data, ""));

                        StringRequest request = new StringRequest(Request.Method.GET, driver_url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.i("IQTaxi", "post response: " + response);

                                if (response.contains("OK")) {

                                    // split by newline. each line after the first describes a driver
                                    String[] driver_split = response.split("\\r\\n");

                                    Log.i("IQTaxi", "confirmed data is size: " + driver_split.length);

                                    // driver_split[0] is the string "OK"
                                    for (int x = 1; x < driver_split.length; x++) {
                                        Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", x, driver_split[x]));

                                        if (driver_split[x].isEmpty()) {
                                            continue;
                                        }

                                        String[] data_split = driver_split[x].split("~");
                                        if (data_split.length > 0) {
                                            Driver mDriver = new Driver(data_split[0], data_split[1], data_split[2], data_split[3], data_split[4]);
                                            driver_list.add(mDriver);

                                        }
                                    }
                                    // Hidden here only when the reply had OK; the other branch
                                    // hides the loader through CreateGenericDialog.
                                    MapContainerFragment.loader.dismiss();

                                    if (driver_list.size() > 0) {

                                        String taxi_to_words[] = new String[driver_list.size()];

                                        for (int y = 0; y < driver_list.size(); y++) {
                                            taxi_to_words[y] = String.format(Locale.US, "%s %s", driver_list.get(y).getTaxi_num(), driver_list.get(y).getName());
                                        }

                                        AlertDialog.Builder alert_builder=new AlertDialog.Builder(getContext());

                                        LayoutInflater inflater = LayoutInflater.from(getContext());
                                        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
                                        alert_builder.setView(dialogView);

                                        TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
                                        alert_title.setText(getContext().getString(R.string.select_driver_to_contact));

                                        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                        msg.setText(taxi_to_words[0]);
                                        msg.setGravity(Gravity.CENTER);
                                        msg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Log.i("IQTaxi", String.format(Locale.US, "callid: %s id: %s taxino: %s", call.getCallID(), driver_list.get(0).getId(), driver_list.get(0).getTaxi_num()));

                                                // As in the new-API branch, the taxi number is
                                                // passed as the driver argument.
                                                String driver_id = driver_list.get(0).getTaxi_num();
                                                MapContainerFragment.send_message_to_driver(driver_id, call.getCallID(), "1");

                                                ((Activity) getContext()).finish();
                                            }
                                        });

                                        final Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
                                        final Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
                                        positiveButton.setText(getContext().getResources().getText(R.string.ok));
                                        negativeButton.setText(getContext().getResources().getString(R.string.Cancel));

                                        final AlertDialog alert = alert_builder.create();

                                        positiveButton.setVisibility(View.GONE);
                                        negativeButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });

                                        alert.show();

                                    } else {

                                        CreateGenericDialog();

                                    }

                                } else {

                                    CreateGenericDialog();
                                }

                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i("IQTaxi", "post response error: " + error);
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        });

                        request.setShouldCache(false);
                        queue_request.add(request);

                    }
                }

            }


        });

        // Server settings are applied last and override the row layout. A disabled contact button
        // is hidden but keeps its space.
        if (!ServerSettingHandler.contactDriverEnabled(getContext())){
            call_row_contact_driver.setVisibility(View.INVISIBLE);
        }else{
            call_row_contact_driver.setVisibility(View.VISIBLE);
        }

        // Pay is removed from the layout when payments are off. When they are on, the price text
        // is forced visible too.
        if (!ServerSettingHandler.paymentEnabled(getContext())){
            call_row_pay_call.setVisibility(View.GONE);
        }else{
            call_row_pay_call.setVisibility(View.VISIBLE);
            call_price.setVisibility(View.VISIBLE);
        }

        // With rating off, both the rate button and the rating text are removed.
        if (!ServerSettingHandler.ratingEnabled(getContext())){
            call_row_rate_call.setVisibility(View.GONE);
            call_rating.setVisibility(View.GONE);
        }else{
            call_row_rate_call.setVisibility(View.VISIBLE);
            call_rating.setVisibility(View.VISIBLE);
        }

        // The tag call_row_<position> lets a row be found with findViewWithTag; on a recycled view
        // it is overwritten with the new position.
        view.setTag("call_row_" + position);
        return view;
    }

    /**
     * Starts a new call from this one's pickup. It stores the pickup data through CallDataHandler,
     * clears two preference flags and opens MapActivity with change_to_wait set to yes.
     */
    public void repeat_call_function(Call call){

        // geoX becomes pick_up_long and geoY becomes pick_up_lat, both as integer micro-degrees.
        int pick_up_long_int = coordinatesFromStringToDouble(call.getGeoX());
        int pick_up_lat_int = coordinatesFromStringToDouble(call.getGeoY());

        final JSONObject call_details_rep = new JSONObject();
        try {

            call_details_rep.put("pick_up_address", call.getRoadName());
            call_details_rep.put("pick_up_city", call.getMunicipality());
            // Note and destination are sent empty, with one taxi and one passenger.
            call_details_rep.put("note", "");
            call_details_rep.put("pick_up_long", pick_up_long_int);
            call_details_rep.put("pick_up_lat", pick_up_lat_int);
            call_details_rep.put("taxis_num", "1");
            call_details_rep.put("pass_num", "1");
            call_details_rep.put("destination", "");
            // The road number is sent as a string, so 0 becomes "0".
            call_details_rep.put("adjusted_address_num", call.getRoadNo().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored only when at least one key made it into the JSON. CallDataHandler receives both
        // the whole object and the separate pickup fields.
        if (!(call_details_rep.length() == 0)) {
            CallDataHandler.save_call_taxi_data(getContext(), call_details_rep);
            CallDataHandler.save_pick_up_address(getContext(), call.getRoadName());
            CallDataHandler.save_pick_up_city(getContext(), call.getMunicipality());
            CallDataHandler.save_pick_up_long_int(getContext(), pick_up_long_int);
            CallDataHandler.save_pick_up_lat_int(getContext(), pick_up_lat_int);
        }

        Log.i("IQTaxi", "Place call clicked");
        SharedPreferences my_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // get_taxis_flag and is_appointment are both reset to false before MapActivity starts,
        // through two separate edits, each applied asynchronously.
        my_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        my_preferences.edit().putBoolean("is_appointment", false).apply();

        Intent mapActivity = new Intent(getContext(), MapActivity.class);
        mapActivity.putExtra("change_to_wait", "yes");

        getContext().startActivity(mapActivity);
        // Unlike the favourite-place flow, this path does not finish the current activity.
        NavigationDrawerFragment.change_visibility_side_bar();

        Log.i("IQTaxi", "repeat call: get_taxis_flag");
    }

    // parses a decimal coordinate (comma or dot separated) into micro-degrees
    private int coordinatesFromStringToDouble(String coordinate) {
        // Commas become dots first, so "37,5" and "37.5" both give 37500000. The int cast
        // truncates toward zero: -0.5 gives -500000, and a product falling just below a whole
        // number loses one.
        return (int) (Double.parseDouble(coordinate.replace(",", ".")) * Math.pow(10.0, 6.0));
    }

    /**
     * Each pay tap makes a new GetCallDetailsTask with this adapter as its listener and runs it
     * with the user's token and the call id.
     */
    private void get_details(String id){

        get_call_details_task = new GetCallDetailsTask(this);
        get_call_details_task.executeWithToken(getContext(), UserProfileHandler.token(getContext()), id, "");

    }

    /**
     * Legacy details: a callInfo array holding several calls asks which one to pay, and a single
     * call goes straight to pay. An empty or missing array throws JSONException, which is caught
     * and only printed.
     */
    @Override
    public void GetCallDetailsTaskCompleted(JSONObject result_json){
        Log.i("IQTaxi", "GetCallDetailsTaskCompleted: " + result_json.toString());

        try {

            final JSONArray call_info_json = result_json.getJSONArray("callInfo");

            if (call_info_json.length() > 1) { //it is needed to select the pay call
                Log.i("IQTaxi", String.format("GetCallDetailsTaskCompleted (multiple calls): %s", result_json.toString()));
                String taxi_to_words[] = new String[call_info_json.length()];

                for (int y = 0; y < call_info_json.length(); y++) {
                    // Items are labelled by index only, as Call: 0, Call: 1 and so on, in array
                    // order.
                    taxi_to_words[y] = String.format("Call: %d", y);
                }

                AlertDialog alert = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.select_call_to_pay))
                        .setItems(taxi_to_words, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {

                                Log.i("IQTaxi", String.format("Call: %d Clicked", which));
                                try {
                                    // The tapped index picks the matching callInfo object.
                                    pay(call_info_json.getJSONObject(which));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        })
                        .setNegativeButton(getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create();
                alert.show();
            } else {
                Log.i("IQTaxi", String.format("GetCallDetailsTaskCompleted (one call): %s", result_json.toString()));
                // A single-entry array goes straight to pay without a list.
                pay(call_info_json.getJSONObject(0));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * New-API details show the selection list even for a single call; an empty array gives a list
     * with only Cancel.
     */
    @Override
    public void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response result){

        final CallStatusInfo[] call_info_json = result.getCallsInfo();

        String taxi_to_words[] = new String[call_info_json.length];

        for (int y = 0; y < call_info_json.length; y++) {
            taxi_to_words[y] = String.format("Call: %d", y);
        }

        AlertDialog alert = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.select_call_to_pay))
                .setItems(taxi_to_words, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {

                        Log.i("IQTaxi", String.format("Call: %d Clicked", which));
                        // payNew turns the chosen entry into the JSON that pay reads.
                        payNew(call_info_json[which]);

                    }

                })
                .setNegativeButton(getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create();
        alert.show();
    }

    /**
     * A failure is only logged; the user sees nothing.
     */
    @Override
    public void GetCallDetailsTaskFailedWithError(String error){
        Log.i("IQTaxi", "GetCallDetailsTaskFailedWithError: " + error);
    }

    /**
     * The new API's call info serialises to the legacy keys, so the picked call goes through pay().
     */
    public void payNew(CallStatusInfo call_info) {
        try {
            pay(new JSONObject(Service.getGsonResponse(call_info, true)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads payment_status and taxiStatus. A missing key throws JSONException, which is caught
     * here, and no dialog appears.
     */
    public void pay(JSONObject call_info_json) {

        try {
            int payment_status = call_info_json.getInt("payment_status");
            int status = call_info_json.getInt("taxiStatus");


            // payment_status 0 leads to paying or an alert, and 1 to the already-paid alert; any
            // other value does nothing.
            switch (payment_status) {
                case 0:
                    // Only taxiStatus 3 or 254 opens the pay dialog; every other status shows the
                    // taxi-not-picked-up alert.
                    if (status == 3 || status == 254) {
                        Bundle args = new Bundle();
                        args.putString("call_details", call_info_json.toString());

                        // The fragment is stored in the static CallsFragment.pay_dialogFragment,
                        // replacing any earlier one, and receives the whole call JSON as
                        // call_details.
                        CallsFragment.pay_dialogFragment = new PayDialogFragment();
                        CallsFragment.pay_dialogFragment.setArguments(args);
                        CallsFragment.pay_dialogFragment.show(custom_context.getFragmentManager(), "pay_dialog");
                    } else {
                        AlertDialog alert = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.alert))
                                .setMessage(getContext().getString(R.string.taxi_not_picked_up))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        alert.show();
                    }
                    break;
                case 1:
                    // this call is payed already. show alert
                    AlertDialog alert = new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.alert))
                            .setMessage(getContext().getString(R.string.already_paid_call))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create();

                    alert.show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins a label and a value as HTML with the label in bold. Left-to-right gives <b>Price:</b>
     * 5, and right-to-left gives 5 <b>:Price</b>. Configuration.getLayoutDirection exists only
     * from API 17, so older devices always get the left-to-right form.
     */
    private String localized_string(Context context, String text_before, String text_after){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                return String.format(Locale.US, "%s <b>:%s</b>", text_after, text_before);
            }else{
                return String.format(Locale.US, "<b>%s:</b> %s", text_before, text_after);
            }
        }else{
            return String.format(Locale.US, "<b>%s:</b> %s", text_before, text_after);
        }

    }

    /**
     * Builds the repeat confirmation: pickup, optional road number and destination on separate br
     * lines. Bold labels are placed by layout direction as in localized_string, and a road number
     * of 0 leaves its line out.
     */
    private String get_repeat_alert_message(Context context, String road_name, Integer road_no, String destination){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                if (road_no == 0) {
                    return String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b>", road_name, context.getString(R.string.pickup_word), destination, context.getString(R.string.app_destination));
                }else {
                    return String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b> <br/> %s <b>:%s</b>", road_name, context.getString(R.string.pickup_word), road_no.toString(), context.getString(R.string.calls_roadno), destination, context.getString(R.string.app_destination));
                }
            } else {
                if (road_no == 0) {
                    return String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word), road_name, context.getString(R.string.app_destination), destination);
                }else {
                    return String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word), road_name, context.getString(R.string.calls_roadno), road_no.toString(), context.getString(R.string.app_destination), destination);
                }
            }
        }else{
            if (road_no == 0) {
                return String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word), road_name, context.getString(R.string.app_destination), destination);
            }else {
                return String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word), road_name, context.getString(R.string.calls_roadno), road_no.toString(), context.getString(R.string.app_destination), destination);
            }
        }

    }

    /**
     * Marks driver_id with the restrict type id, the alias and an optional comment, then shows the
     * saved confirmation on success. The queue_request here is the parameter and hides the field
     * of that name.
     */
    public void update_favorites(final int driver_id, RequestQueue queue_request, Integer type, String comments, String name){

        if (Service.isNewAPIAvailable(getContext())) {

            // Maps the numeric type onto RestrictType. With no matching id it stays unmarked, and
            // since the loop has no break, the last match wins.
            RestrictType restrictType = RestrictType.unmarked;

            RestrictType[] allTypes = RestrictType.values();

            for (RestrictType enumType : allTypes) {
                if (enumType.getId() == type) {
                    restrictType = enumType;
                }
            }

            MarkDriverRequest mark_driver = new MarkDriverRequest();
            mark_driver.setMarkType(restrictType);
            mark_driver.setDriverId(driver_id);
            mark_driver.setAlias(name);
            // An empty comment is left unset rather than sent empty; the legacy branch does the
            // same with cmnt.
            if (comments.length() != 0){
                mark_driver.setComments(comments);

            }

            // Only success is handled here; a failure takes the listener's default handling.
            DriversHandler.sharedInstance(getContext()).markDriver(mark_driver, new BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse>() {
                @Override
                public void onResultReady(UpdateResult.UpdateResponse result, int id, int tag) {
                    dialogForUpdFav();
                }
            });

        }else {

            // Legacy update parameters are tp upd, the type id, DriverID, the URI-encoded token,
            // an optional cmnt and alias.
            JSONObject buser = new JSONObject();
            try {
                buser.put("tp", "upd");
                buser.put("type", type);
                buser.put("DriverID", driver_id);
                buser.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                if (comments.length() != 0) {
                    buser.put("cmnt", comments);
                }
                // alias is sent even when it is empty.
                buser.put("alias", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (buser.toString() != null) {

                String encoded_data = JsonParamsToString.convertToString(buser);

                // After the first '&' becomes '?', spaces turn into %20, so the alias 45_my car
                // appears as 45_my%20car in the URL.
                encoded_data = encoded_data.replaceFirst("&", "?").replace(" ", "%20");
                // The marking endpoint is UserDriverFav.aspx under the web server URL, without the
                // postfix used by the driver lookups.
                final String driver_url = ServerSettingHandler.web_server_url(getContext()) + "UserDriverFav.aspx" + encoded_data;

                // A JsonObjectRequest sends a reply that is not a JSON object to the error
                // listener, so no confirmation appears in that case.
                final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, driver_url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialogForUpdFav();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only print to standard output; the user gets no message.
                        System.out.println("RESPONS_ERR");
                    }
                });
                request.setShouldCache(false);

                queue_request.add(request);
            }
        }
    }

    /**
     * Confirmation after a save. OK reloads the marked lists through get_blocked_fav, which
     * restarts the activity.
     */
    private void dialogForUpdFav() {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);
        alert_builder.setView(dialogView);

        TextView alert_title = (TextView) dialogView.findViewById(R.id.title);
        alert_title.setText(R.string.alert);

        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
        msg.setText(getContext().getResources().getString(R.string.saved_fav_block_confirm));
        msg.setGravity(Gravity.CENTER);

        Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
        Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);
        positiveButton.setText(getContext().getResources().getText(R.string.ok));
        negativeButton.setVisibility(View.GONE);

        final AlertDialog alert = alert_builder.create();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get_blocked_fav is called before the dismiss; the reload it starts finishes
                // asynchronously.
                get_blocked_fav();
                alert.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Reloads the blocked and favourite drivers and rebuilds the eight parallel lists, then
     * finishes this activity and starts CallsActivity again with the lists as extras.
     */
    public void get_blocked_fav(){

        if (Service.isNewAPIAvailable(getContext())) {

            DriversHandler.sharedInstance(getContext()).getMarkedDrivers(new BaseServiceHandler.OnResultReadyListener<MarkedDriversResult.MarkedDrivers_Response>() {
                @Override
                public void onResultReady(MarkedDriversResult.MarkedDrivers_Response result, int id, int tag) {

                    // An empty result still resets every list to empty before the restart, so the
                    // new screen gets no marked drivers.
                    if (result.getDrivers().length > 0) {

                        // The lists are replaced with new objects rather than cleared, so lists
                        // handed to the constructor are not changed.
                        blocked_taxis = new ArrayList<>();
                        driver_ids_blocked = new ArrayList<>();
                        favorites_taxis = new ArrayList<>();
                        driver_ids = new ArrayList<>();
                        favorites = new ArrayList<>();
                        blocked = new ArrayList<>();
                        alias_blocked = new ArrayList<>();
                        alias_fav = new ArrayList<>();

                        // Each marked driver is grouped by its mark type id; ids equal to neither
                        // the blocked nor the favourite id are skipped.
                        for (MarkedDriverInfo driver : result.getDrivers()) {
                            if (driver.getMarkType().getId() == RestrictType.blocked.getId()) {

                                int taxi_num = driver.getTaxiNo();
                                int driver_id = driver.getDriverId();

                                String shift = driver.getTaxiShift();

                                String shift_extended_name;

                                // A shift of a single space means no shift: taxi 45 with shift A
                                // gives 45A, and taxi 45 with a space gives 45.
                                if (!shift.equalsIgnoreCase(" ")) {
                                    shift_extended_name = taxi_num + shift;
                                } else {
                                    shift_extended_name = String.valueOf(taxi_num);
                                }

                                // The four blocked lists grow together, so index i in each refers
                                // to the same driver.
                                blocked.add(shift_extended_name);
                                blocked_taxis.add(String.valueOf(taxi_num));
                                driver_ids_blocked.add(driver_id);

                                String name = driver.getAlias();
                                alias_blocked.add(name);
                            }

                            if (driver.getMarkType().getId() == RestrictType.favorite.getId()) {

                                int taxi_num = driver.getTaxiNo();
                                int driver_id = driver.getDriverId();

                                String shift = driver.getTaxiShift();

                                String shift_extended_name;

                                if (!shift.equalsIgnoreCase(" ")) {
                                    shift_extended_name = taxi_num + shift;
                                } else {
                                    shift_extended_name = String.valueOf(taxi_num);
                                }

                                favorites.add(shift_extended_name);
                                favorites_taxis.add(String.valueOf(taxi_num));
                                driver_ids.add(driver_id);

                                String name = driver.getAlias();
                                alias_fav.add(name);
                            }
                        }
                    }else {

                        blocked_taxis = new ArrayList<>();
                        driver_ids_blocked = new ArrayList<>();
                        favorites_taxis = new ArrayList<>();
                        driver_ids = new ArrayList<>();
                        favorites = new ArrayList<>();
                        blocked = new ArrayList<>();
                        alias_fav = new ArrayList<>();
                        alias_blocked = new ArrayList<>();
                    }

                    // The fav and block keys carry bare taxi numbers, full_fav and full_block the
                    // shift-extended labels, favorite_drivers and blocked_drivers the ids, and
                    // fav_alias and block_alias the aliases.
                    Bundle args = new Bundle();
                    args.putStringArrayList("fav", favorites_taxis);
                    args.putStringArrayList("block", blocked_taxis);
                    args.putStringArrayList("full_block", blocked);
                    args.putStringArrayList("full_fav", favorites);
                    args.putIntegerArrayList("favorite_drivers", driver_ids);
                    args.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                    args.putStringArrayList("fav_alias", alias_fav);
                    args.putStringArrayList("block_alias", alias_blocked);

                    // The bundle is passed on as intent extras.
                    ((Activity) getContext()).finish();
                    Intent myintent = new Intent(getContext(), CallsActivity.class);
                    myintent.putExtras(args);
                    getContext().startActivity(myintent);

                }

                @Override
                public boolean onFailure(String error, String reason, int id) {
                    // A failure logs the reason and shows a fixed-text toast; the activity is not
                    // restarted.
                    Log.i("IQTaxi", "Error Response: " + reason);
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    return super.onFailure(error, reason, id);
                }
            });

        }else {

            // Legacy reload sends tp get with the URI-encoded token to the same UserDriverFav.aspx
            // endpoint.
            final JSONObject bblocked = new JSONObject();
            try {
                bblocked.put("tp", "get");
                bblocked.put("token", Uri.encode(UserProfileHandler.token(getContext())));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (bblocked.toString() != null) {

                String encoded_data = JsonParamsToString.convertToString(bblocked);

                // Same first-'&'-to-'?' rewrite, without the %20 replacement used in
                // update_favorites.
                encoded_data = encoded_data.replaceFirst("&", "?");
                final String driver_url = ServerSettingHandler.web_server_url(getContext()) + "UserDriverFav.aspx" + encoded_data;

                final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, driver_url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("IQTaxi", "Response of Call_Results: " + response);
                        try {
                            // Only error_code 0 counts as success; other codes show the generic
                            // error toast.
                            if (response.getInt("error_code") == 0) {

                                if (response.getJSONArray("drivers").length() > 0) {
                                    JSONArray blocked_driver_info = response.getJSONArray("drivers");
                                    blocked_taxis = new ArrayList<>();
                                    driver_ids_blocked = new ArrayList<>();
                                    favorites_taxis = new ArrayList<>();
                                    driver_ids = new ArrayList<>();
                                    favorites = new ArrayList<>();
                                    blocked = new ArrayList<>();
                                    alias_blocked = new ArrayList<>();
                                    alias_fav = new ArrayList<>();
                                    for (int y = 0; y < blocked_driver_info.length(); y++) {
                                        // restrict_type picks the group, and TaxiNo, DriverID,
                                        // TaxiShift and alias are read for each matching entry.
                                        if (blocked_driver_info.getJSONObject(y).getInt("restrict_type") == RestrictType.blocked.getId()) {

                                            int taxi_num = blocked_driver_info.getJSONObject(y).getInt("TaxiNo");
                                            int driver_id = blocked_driver_info.getJSONObject(y).getInt("DriverID");

                                            String shift = blocked_driver_info.getJSONObject(y).getString("TaxiShift");

                                            String shift_extended_name;

                                            if (!shift.equalsIgnoreCase(" ")) {
                                                shift_extended_name = taxi_num + shift;
                                            } else {
                                                shift_extended_name = String.valueOf(taxi_num);
                                            }

                                            blocked.add(shift_extended_name);
                                            blocked_taxis.add(String.valueOf(taxi_num));
                                            driver_ids_blocked.add(driver_id);

                                            String name = blocked_driver_info.getJSONObject(y).getString("alias");
                                            alias_blocked.add(name);
                                        }

                                        if (blocked_driver_info.getJSONObject(y).getInt("restrict_type") == RestrictType.favorite.getId()) {

                                            int taxi_num = blocked_driver_info.getJSONObject(y).getInt("TaxiNo");
                                            int driver_id = blocked_driver_info.getJSONObject(y).getInt("DriverID");

                                            String shift = blocked_driver_info.getJSONObject(y).getString("TaxiShift");

                                            String shift_extended_name;

                                            if (!shift.equalsIgnoreCase(" ")) {
                                                shift_extended_name = taxi_num + shift;
                                            } else {
                                                shift_extended_name = String.valueOf(taxi_num);
                                            }

                                            favorites.add(shift_extended_name);
                                            favorites_taxis.add(String.valueOf(taxi_num));
                                            driver_ids.add(driver_id);

                                            String name = blocked_driver_info.getJSONObject(y).getString("alias");
                                            alias_fav.add(name);
                                        }

                                    }
                                }else {

                                    // Only the four taxi and id lists are reset here; favorites,
                                    // blocked and the alias lists keep their existing contents.
                                    blocked_taxis = new ArrayList<>();
                                    driver_ids_blocked = new ArrayList<>();
                                    favorites_taxis = new ArrayList<>();
                                    driver_ids = new ArrayList<>();
                                }

                                Bundle args = new Bundle();
                                args.putStringArrayList("fav", favorites_taxis);
                                args.putStringArrayList("block", blocked_taxis);
                                args.putStringArrayList("full_block", blocked);
                                args.putStringArrayList("full_fav", favorites);
                                args.putIntegerArrayList("favorite_drivers", driver_ids);
                                args.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                                args.putStringArrayList("fav_alias", alias_fav);
                                args.putStringArrayList("block_alias", alias_blocked);

                                ((Activity) getContext()).finish();
                                Intent myintent = new Intent(getContext(), CallsActivity.class);
                                myintent.putExtras(args);
                                getContext().startActivity(myintent);

                            } else {

                                Log.i("IQTaxi", getContext().getResources().getString(R.string.something_went_wrong));
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            // A reply missing error_code, drivers, restrict_type or another key
                            // that is read lands here with the same toast.
                            e.printStackTrace();
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and parse errors show a fixed-text toast.
                        Log.i("IQTaxi", "Error Response: " + error);
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
                request.setShouldCache(false);

                // Uses blocked_request, the queue the first bind created and started.
                blocked_request.add(request);
            }
        }
    }

    /**
     * Rounds half up to the given number of decimals by scaling. With places 1, 4.25 becomes 42.5,
     * rounds to 43 and returns 4.3, while 3.14159 gives 3.1.
     */
    private static double roundAvoid(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    /**
     * Shared end of the contact flow when no driver can be offered: it hides the loader and shows
     * a non-cancelable contact-unavailable alert with OK.
     */
    private void CreateGenericDialog(){
        MapContainerFragment.loader.dismiss();
        new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.contact_not_available))
                .setMessage(getContext().getString(R.string.call_not_available_for_contact))
                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
