/*
 * Fetches the user's calls from the legacy endpoint with Volley, then uses the marked-driver
 * argument lists to decide whether each call's driver is blocked, favorite or unmarked. It hands
 * the calls, the lists and the marks to CallsAdapter. A tap only records the position in
 * position_selected and redraws the list. onCreate prepares the shared loader, and onCreateView
 * builds the queue and starts get_calls, whose answer leads to show_calls and possibly the
 * adapter's reload. onDestroy cancels the requests tagged OK.
 */
package com.example.kostas.iqtaxi;

import Adapters.CallsAdapter;

import PelteVex.Models.Drivers.RestrictType;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Arrays;

import objects.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's past calls (calltype=calls), shown with CallsAdapter. The marked-driver lists come
 * as arguments: fav and block hold taxi numbers, favorite_drivers/blocked_drivers the driver ids
 * and fav_alias/block_alias their aliases at the same index (full_fav and full_block, the numbers
 * with their shift, are not needed by the adapter). Absent lists count as empty until the
 * adapter's reload restarts the screen with them.
 */
public class CallsFragment extends Fragment {

    /**
     * The tapped row, highlighted by CallsAdapter; -1 for none.
     */
    public static int position_selected = -1;
    /**
     * Set by CallsAdapter when it shows the pay dialog.
     */
    public static PayDialogFragment pay_dialogFragment;

    /**
     * Queue for get_calls; requests added to it carry the tag OK so that onDestroy can cancel
     * them.
     */
    RequestQueue calls_request;
    ListView calls_list;
    TextView calls_status;
    /**
     * Stays null until show_calls runs, which is why the click listener checks it.
     */
    CallsAdapter calls_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CallsAdapter shows MapContainerFragment's loader; it must belong to this screen's window
        // (and exist when this screen is opened on its own).
        MapContainerFragment.loader = new ProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calls, container, false);
        calls_list = (ListView) rootView.findViewById(R.id.calls_list);
        calls_status = (TextView) rootView.findViewById(R.id.calls_status);

        calls_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Static, so the value stays set across instances of this screen until another tap
                // replaces it.
                position_selected = position;
                if (calls_adapter != null) {
                    // Redrawing makes the adapter read position_selected again for every visible
                    // row.
                    calls_adapter.notifyDataSetChanged();
                }
            }
        });

        calls_request = Volley.newRequestQueue(getActivity());
        get_calls();
        return rootView;
    }

    /**
     * One legacy request with the token; the answer's "calls" array is parsed into objects.Call.
     */
    public void get_calls() {
        JSONObject param = new JSONObject();
        try {
            param.put("calltype", "calls");
            param.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            // If a put fails, the request still goes out without that key.
            e.printStackTrace();
        }

        String calls_url = MapContainerFragment.legacy_url(getActivity(), param);

        // Shown until the answer arrives, when show_calls or an error path replaces it.
        calls_status.setText(R.string.loading);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, calls_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("IQTaxi", "Response of calls: " + response);
                // The fragment may have left its activity before the answer came; in that case
                // nothing is shown and no adapter is built.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // getInt and getJSONArray throw when error_code or calls is missing or has the
                    // wrong type, which lands in the catch and shows the error text.
                    if (response.getInt("error_code") == 0) {
                        // An empty calls array gives an empty list, which show_calls reports as no
                        // calls.
                        Call[] calls = new Gson().fromJson(response.getJSONArray("calls").toString(), Call[].class);
                        show_calls(new ArrayList<>(Arrays.asList(calls)));
                    } else {
                        calls_status.setText(R.string.something_went_wrong);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    calls_status.setText(R.string.something_went_wrong);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi", "Error Response: " + error);
                calls_status.setText(R.string.something_went_wrong);
            }
        });
        // Not cached, so every opening of the screen fetches the calls from the server.
        request.setShouldCache(false);
        // onDestroy's cancelAll matches on this tag.
        request.setTag("OK");
        calls_request.add(request);
    }

    private void show_calls(ArrayList<Call> calls) {
        ArrayList<String> fav = string_list("fav");
        ArrayList<String> block = string_list("block");
        ArrayList<String> fav_alias = string_list("fav_alias");
        ArrayList<String> block_alias = string_list("block_alias");
        ArrayList<Integer> favorite_drivers = integer_list("favorite_drivers");
        ArrayList<Integer> blocked_drivers = integer_list("blocked_drivers");

        // The mark of each call's driver, found by the key CallsAdapter uses: the second
        // space-separated word of the result if there is one, otherwise the first.
        ArrayList<Integer> type_rate = new ArrayList<>();
        for (Call call : calls) {
            String[] result_words = call.getResult().split(" ");
            // Example: a result of "Taxi 123 done" gives the key "123", while a one-word result of
            // "123" uses that word itself.
            String driver_key = result_words.length > 1 ? result_words[1] : result_words[0];
            // Blocked is tested first, so a key found in both lists counts as blocked (10).
            if (block.contains(driver_key)) {
                type_rate.add(RestrictType.blocked.getId());
            } else if (fav.contains(driver_key)) {
                type_rate.add(RestrictType.favorite.getId());
            } else {
                type_rate.add(RestrictType.unmarked.getId());
            }
        }

        // The status text stays visible only when the list is empty, where it reads calls_none.
        calls_status.setVisibility(calls.size() > 0 ? View.GONE : View.VISIBLE);
        calls_status.setText(R.string.calls_none);

        // The arguments must follow CallsAdapter's constructor order: block before fav, then
        // type_rate, the two alias lists and the two id lists.
        calls_adapter = new CallsAdapter(getActivity(), R.layout.call_row_full_screen, calls, block, fav, type_rate, fav_alias, block_alias, favorite_drivers, blocked_drivers);
        calls_list.setAdapter(calls_adapter);

        // Opened without the marked-driver lists (from the side bar): the adapter loads them once
        // and restarts this screen with them. Its legacy request goes through the queue that a
        // bound row starts, so the reload waits for the rows to be laid out.
        if (!calls.isEmpty() && (getArguments() == null || !getArguments().containsKey("blocked_drivers"))) {
            // Only the key blocked_drivers marks the lists as present, so a restart that passes it
            // ends the cycle, and an empty call list never triggers a reload.
            calls_list.post(new Runnable() {
                @Override
                public void run() {
                    calls_adapter.get_blocked_fav();
                }
            });
        }
    }

    /**
     * Never returns null: a missing Bundle or key gives a new empty list, so show_calls can call
     * contains without checks.
     */
    private ArrayList<String> string_list(String key) {
        ArrayList<String> list = getArguments() != null ? getArguments().getStringArrayList(key) : null;
        return list != null ? list : new ArrayList<String>();
    }

    /**
     * Same null handling, for the integer driver-id lists.
     */
    private ArrayList<Integer> integer_list(String key) {
        ArrayList<Integer> list = getArguments() != null ? getArguments().getIntegerArrayList(key) : null;
        return list != null ? list : new ArrayList<Integer>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (calls_request != null) {
            // Requests tagged OK that are still queued or running are cancelled, so their
            // listeners do not fire after destruction.
            calls_request.cancelAll("OK");
        }
    }
}
