/*
 * Shows the taxi number and driver id, takes two star ratings, and sends them in one rate request.
 * A reply containing "OK" closes the dialog; anything else keeps it open for another try. The send
 * button stays disabled from the accepted tap until the answer or an error arrives.
 */
package com.example.kostas.iqtaxi;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.UserProfileHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rates the driver and the taxi of one call (calltype=rate&action=set). Arguments: call_id,
 * driver_id, taxino, and types (the row's driver mark, 10 blocked, 11 favourite, 0 none; not
 * needed for the rating itself). The dialog closes when the server answers "OK".
 */
public class RateDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rate_dialog, container, false);
        TextView rate_taxi_info = (TextView) rootView.findViewById(R.id.rate_taxi_info);
        final RatingBar rate_driver_bar = (RatingBar) rootView.findViewById(R.id.rate_driver_bar);
        final RatingBar rate_taxi_bar = (RatingBar) rootView.findViewById(R.id.rate_taxi_bar);
        final Button rate_send = (Button) rootView.findViewById(R.id.rate_send);

        // Missing arguments become empty strings, so the dialog still opens. The arguments bundle
        // itself must be set by the caller.
        final String call_id = getArguments().getString("call_id", "");
        final String driver_id = getArguments().getString("driver_id", "");
        String taxino = getArguments().getString("taxino", "");

        // Fills rate_taxi_info with the taxi number first and the driver id second.
        rate_taxi_info.setText(getString(R.string.rate_taxi_info, taxino, driver_id));

        rate_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The int cast drops half stars. A bar at 3.5 sends 3, and a bar at 0.5 becomes 0,
                // which the check below refuses.
                int rate_driver = (int) rate_driver_bar.getRating();
                int rate_taxi = (int) rate_taxi_bar.getRating();
                // The server takes 1 to 5 stars for each.
                if (rate_driver < 1 || rate_taxi < 1) {
                    Toast.makeText(getActivity(), getString(R.string.rate_choose_stars), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The button is disabled only after the check passes, so a refused tap leaves it
                // usable.
                rate_send.setEnabled(false);
                send_rate(call_id, driver_id, rate_driver, rate_taxi, rate_send);
            }
        });
        return rootView;
    }

    private void send_rate(String call_id, String driver_id, int rate_driver, int rate_taxi, final Button rate_send) {
        JSONObject param = new JSONObject();
        try {
            param.put("calltype", "rate");
            param.put("action", "set");
            param.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            // When this runs, both ratings are at least 1, because the click listener refuses
            // anything lower.
            param.put("callid", call_id);
            param.put("driverid", driver_id);
            param.put("rate_driver", rate_driver);
            param.put("rate_taxi", rate_taxi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String rate_url = MapContainerFragment.legacy_url(getActivity(), param);

        StringRequest request = new StringRequest(Request.Method.GET, rate_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("IQTaxi", "Response of rate set: " + response);
                // The answer can arrive after the dialog has closed. Without an activity,
                // getString and the toast cannot run, so the reply is dropped.
                if (getActivity() == null) {
                    return;
                }
                rate_send.setEnabled(true);
                // Any reply containing "OK" counts as success and dismiss closes the dialog.
                // Otherwise the re-enabled button allows another try.
                if (response.contains("OK")) {
                    Toast.makeText(getActivity(), getString(R.string.rate_sent), Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi", "Error Response: " + error);
                if (getActivity() == null) {
                    return;
                }
                rate_send.setEnabled(true);
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
        request.setShouldCache(false);
        // Each rating gets a new queue, and closing the dialog does not cancel the request. Both
        // listeners therefore check for an activity first.
        Volley.newRequestQueue(getActivity()).add(request);
    }
}
