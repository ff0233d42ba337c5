/*
 * Shows the saved pick-up as text. In the waiting state it runs a two-step exchange with the
 * legacy server: it places the call, keeps the returned id, then fetches and lists the taxis
 * coming for that call. The static current reference lets outside callers reach the live screen
 * through the static message, cancel and refresh paths. The adapters use the static loader. The
 * fragment's own requests go through one queue and carry the tag "OK", so onDestroy can cancel
 * them. The static text requests use a new queue each time.
 */
package com.example.kostas.iqtaxi;

import Adapters.ComingTaxisAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.CallResult;
import objects.Favorite;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map screen. No map is drawn: the maps service is not rebuilt here, so the screen shows the
 * pick-up address and point that CallDataHandler holds. In the waiting state (argument "wait") it
 * places the saved call with the legacy server and lists the call's coming taxis.
 */
public class MapContainerFragment extends Fragment {

    /**
     * The progress dialog the adapters show and dismiss, created with the fragment.
     */
    public static ProgressDialog loader;

    // The fragment shown last; the static calls below act on its screen.
    private static MapContainerFragment current;

    /**
     * Created in onCreate. Every request added here is tagged "OK", so cancelAll("OK") in
     * onDestroy drops any that are still pending.
     */
    private RequestQueue map_request;
    private BroadcastReceiver favorite_receiver;
    /**
     * The id returned by the place request, null until then. get_taxis does nothing while it is
     * null. onSaveInstanceState keeps it, so a recreated screen fetches taxis instead of placing
     * the call a second time.
     */
    private String call_id;
    /**
     * The view fields are null before onCreateView. The favourite receiver is registered in
     * onCreate and can fire before then, which is why show_pick_up checks pick_up_address.
     */
    private TextView pick_up_address;
    private TextView pick_up_point;
    private TextView waiting_status;
    private ListView coming_taxis_list;

    // A failed place or taxis request shows on the waiting status.
    private final Response.ErrorListener waiting_error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i("IQTaxi", "Error Response: " + error);
            waiting_status.setText(R.string.something_went_wrong);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new loader replaces the static one each time a map screen is created, so the adapters
        // reach the dialog of the newest screen.
        loader = new ProgressDialog(getActivity());
        // Set here and again in onResume. onDestroy clears it only while it still points at this
        // instance, so destroying an older screen does not clear a newer one.
        current = this;
        map_request = Volley.newRequestQueue(getActivity());

        // CallsAdapter sends this broadcast synchronously to save a call's pick-up as the
        // favourite place (and, with moveToLoc, to show it as the pick-up point).
        favorite_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiver_context, Intent intent) {
                // A missing extra or a fragment with no activity ends the handler before anything
                // is saved.
                Favorite favorite = intent.getParcelableExtra("favoriteKey");
                Context context = getActivity();
                if (favorite == null || context == null) {
                    return;
                }
                LatLng lat_lng = favorite.getLatLng();
                JSONObject favorite_place = new JSONObject();
                try {
                    favorite_place.put("lat", lat_lng.latitude);
                    favorite_place.put("lng", lat_lng.longitude);
                    // Every favourite saved through this broadcast is typed GENERAL, whatever the
                    // call's place was.
                    favorite_place.put("type", Favorite.FavoriteType.GENERAL.name());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CallDataHandler.save_favorite_place(context, favorite_place);

                if (intent.getBooleanExtra("moveToLoc", false)) {
                    // The broadcast carries only the point: the old address no longer fits it.
                    CallDataHandler.save_pick_up_address(context, "");
                    CallDataHandler.save_pick_up_city(context, "");
                    // Coordinates are stored as micro-degrees. For example, 37.9751234 times 10^6
                    // is 37975123.4, and the int cast truncates it to 37975123. Both latitude and
                    // longitude fit in an int, since 180 × 10^6 is below 2^31.
                    CallDataHandler.save_pick_up_lat_int(context, (int) (lat_lng.latitude * Math.pow(10.0, 6.0)));
                    CallDataHandler.save_pick_up_long_int(context, (int) (lat_lng.longitude * Math.pow(10.0, 6.0)));
                    // Refreshes the shown text at once. show_pick_up returns early if the views
                    // are not yet inflated.
                    show_pick_up();
                }
            }
        };
        // Because the receiver is registered here and removed only in onDestroy, it keeps
        // receiving while a side bar screen has replaced this fragment on the back stack and only
        // its view is gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(favorite_receiver,
                new IntentFilter("gr.iqtaxi.client.CREATE_FAVORITE_ACTION"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_container, container, false);

        pick_up_address = (TextView) rootView.findViewById(R.id.pick_up_address);
        pick_up_point = (TextView) rootView.findViewById(R.id.pick_up_point);
        waiting_status = (TextView) rootView.findViewById(R.id.waiting_status);
        coming_taxis_list = (ListView) rootView.findViewById(R.id.coming_taxis_list);
        View waiting_layout = rootView.findViewById(R.id.waiting_layout);

        Button side_bar_button = (Button) rootView.findViewById(R.id.side_bar_button);
        side_bar_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationDrawerFragment.change_visibility_side_bar();
            }
        });

        Button refresh_taxis = (Button) rootView.findViewById(R.id.refresh_taxis);
        refresh_taxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh only works once a call id exists. Before that, get_taxis returns at
                // once.
                get_taxis();
            }
        });

        // This call comes after the views are found, since show_pick_up does nothing while
        // pick_up_address is null.
        show_pick_up();

        // Only the wait argument set by MapActivity opens the waiting panel. Without it the panel
        // is hidden and no call is placed.
        if (getArguments() != null && getArguments().getBoolean("wait", false)) {
            waiting_layout.setVisibility(View.VISIBLE);
            // A call placed before a configuration change is not placed twice.
            if (savedInstanceState != null && savedInstanceState.getString("call_id") != null) {
                call_id = savedInstanceState.getString("call_id");
                get_taxis();
            } else if (call_id != null) {
                get_taxis();
            } else {
                place_call();
            }
        } else {
            waiting_layout.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a map screen under a newer one, the one the user comes back to acts again.
        current = this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null id is saved too when nothing has been placed yet. onCreateView checks for null
        // before it uses the value.
        outState.putString("call_id", call_id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering matches the registration in onCreate. Cancelling the "OK"-tagged requests
        // keeps their listeners from running against this destroyed screen.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(favorite_receiver);
        map_request.cancelAll("OK");
        if (current == this) {
            current = null;
        }
    }

    /**
     * Shows the pick-up address and point (micro-degrees as saved) that CallDataHandler holds.
     */
    private void show_pick_up() {
        // Returns early before onCreateView and after detach, since both the views and a Context
        // are needed.
        if (pick_up_address == null || getActivity() == null) {
            return;
        }
        // Address and city are joined with a space and trimmed. An empty city, or the empty pair
        // saved after a moveToLoc broadcast, leaves no stray space.
        pick_up_address.setText(String.format(Locale.US, "%s %s",
                CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity())).trim());
        // Micro-degrees are turned back into degrees, so 37975123 prints as 37.975123. Locale.US
        // keeps the decimal separator a dot whatever the app language.
        pick_up_point.setText(getString(R.string.map_pick_up_point,
                String.format(Locale.US, "%.6f", CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10.0, 6.0)),
                String.format(Locale.US, "%.6f", CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10.0, 6.0))));
    }

    /**
     * Places the call saved in call_taxi_data (calltype=place) and then lists its taxis.
     */
    private void place_call() {
        // Starts with calltype and token, then copies every key of the saved call data, with each
        // value URL-encoded as a string. A key of the same name in the call data overwrites
        // calltype or token, since put replaces an existing key.
        JSONObject param = new JSONObject();
        try {
            param.put("calltype", "place");
            param.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            JSONObject call_data = CallDataHandler.call_taxi_data(getActivity());
            Iterator<String> keys = call_data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                param.put(key, Uri.encode(call_data.get(key).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This text stays until the place answer or an error replaces it.
        waiting_status.setText(R.string.waiting_placing_call);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, legacy_url(getActivity(), param), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("IQTaxi", "Response of place: " + response);
                try {
                    // error_code 0 means success. A missing error_code or callID makes getInt or
                    // getString throw JSONException, which shows the same failure text.
                    if (response.getInt("error_code") == 0) {
                        call_id = response.getString("callID");
                        // The taxis request is chained here, so the list follows the placing
                        // without another tap.
                        get_taxis();
                    } else {
                        waiting_status.setText(R.string.something_went_wrong);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    waiting_status.setText(R.string.something_went_wrong);
                }
            }
        }, waiting_error);
        // With caching off, a repeated request for the same URL reaches the server instead of
        // returning a stored answer.
        request.setShouldCache(false);
        request.setTag("OK");
        map_request.add(request);
    }

    /**
     * Lists the coming taxis of the placed call (calltype=taxis) with ComingTaxisAdapter.
     */
    private void get_taxis() {
        // Covers every trigger: the refresh button, the chained place answer and the refresh after
        // a cancel. It stops when no call id exists or the fragment has no activity.
        if (call_id == null || getActivity() == null) {
            return;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("calltype", "taxis");
            param.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            param.put("callid", call_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, legacy_url(getActivity(), param), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("IQTaxi", "Response of taxis: " + response);
                // The answer can arrive after the fragment has left its activity. getString and
                // the adapter both need the activity.
                if (getActivity() == null) {
                    return;
                }
                try {
                    if (response.getInt("error_code") == 0) {
                        // Gson maps each entry of the taxis array onto a CallResult. An empty
                        // array gives an empty list; a missing array throws JSONException.
                        CallResult[] taxis = new Gson().fromJson(response.getJSONArray("taxis").toString(), CallResult[].class);
                        ArrayList<CallResult> car_details = new ArrayList<>(Arrays.asList(taxis));
                        waiting_status.setText(getString(R.string.waiting_call_placed, call_id));
                        // A new adapter replaces the list on every answer, so the rows match the
                        // latest reply.
                        coming_taxis_list.setAdapter(new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, car_details));
                    } else {
                        waiting_status.setText(R.string.something_went_wrong);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    waiting_status.setText(R.string.something_went_wrong);
                }
            }
        }, waiting_error);
        request.setShouldCache(false);
        request.setTag("OK");
        map_request.add(request);
    }

    /**
     * Asks the user on the map screen for the text and sends it to the taxi (calltype=message).
     * The calls screen finishes right after calling this, so the dialog belongs to the map screen.
     */
    public static void send_message_to_driver(final String taxi, final String callId, final String type) {
        // Only logs when no map screen is attached, since the dialog needs that screen's activity
        // as its window.
        if (current == null || current.getActivity() == null) {
            Log.i("IQTaxi", "send_message_to_driver: no map screen");
            return;
        }
        final Activity activity = current.getActivity();
        final EditText message_text = new EditText(activity);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.send_message))
                .setView(message_text)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = message_text.getText().toString();
                        // Blank or whitespace-only text closes the dialog without sending
                        // anything.
                        if (text.trim().length() == 0) {
                            return;
                        }
                        JSONObject param = new JSONObject();
                        try {
                            param.put("calltype", "message");
                            param.put("token", Uri.encode(UserProfileHandler.token(activity)));
                            param.put("taxi", Uri.encode(taxi));
                            param.put("callid", Uri.encode(callId));
                            param.put("type", type);
                            param.put("text", Uri.encode(text));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // No refresh follows a message, so the taxi list is left as it is.
                        send_text_request(activity, legacy_url(activity, param), R.string.message_sent, false);
                    }
                })
                .setNegativeButton(activity.getString(R.string.Cancel), null)
                .create()
                .show();
    }

    /**
     * Cancels one taxi of the call (calltype=cancel) and then refreshes the coming taxis.
     */
    public static void cancel_taxi(Context context, String taxiCallId, String comments, String taxi, String driverId) {
        // Works with any Context and needs no map screen. Only the refresh after success uses
        // current.
        JSONObject param = new JSONObject();
        try {
            param.put("calltype", "cancel");
            param.put("token", Uri.encode(UserProfileHandler.token(context)));
            param.put("taxicallid", Uri.encode(taxiCallId));
            // A null comment becomes an empty string before encoding, so comments is always given
            // a value.
            param.put("comments", Uri.encode(comments == null ? "" : comments));
            param.put("taxi", Uri.encode(taxi));
            param.put("driverid", Uri.encode(driverId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send_text_request(context, legacy_url(context, param), R.string.taxi_cancelled, true);
    }

    /**
     * Sends a legacy request that answers "OK" as text, tells the user, and with refresh lists
     * the taxis again.
     */
    private static void send_text_request(final Context context, String url, final int done_message, final boolean refresh) {
        // Success means the reply text contains "OK" anywhere. Any other text, or a network error,
        // shows the generic failure toast.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("IQTaxi", "Response: " + response);
                if (response.contains("OK")) {
                    Toast.makeText(context, context.getString(done_message), Toast.LENGTH_SHORT).show();
                    // current may be a different map screen from the one that sent the request, or
                    // null by now. The refresh goes to whichever screen is current when the answer
                    // arrives.
                    if (refresh && current != null) {
                        current.get_taxis();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi", "Error Response: " + error);
                Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
        request.setShouldCache(false);
        // These static paths have no fragment queue, so each request gets a new one. The request
        // is not tagged, so no onDestroy cancels it, and the given context shows the toasts.
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * Legacy request URL, built as CallsAdapter builds it: the first "&" of the parameters turns
     * into "?" after web_server_url + postfix_url. The other screens of this package use it too.
     */
    static String legacy_url(Context context, JSONObject param) {
        // Only the first "&" changes. If the converter returns "&calltype=taxis&callid=7", the URL
        // ends in "?calltype=taxis&callid=7".
        String encoded_data = JsonParamsToString.convertToString(param).replaceFirst("&", "?");
        return ServerSettingHandler.web_server_url(context) + ServerSettingHandler.postfix_url(context) + encoded_data;
    }
}
