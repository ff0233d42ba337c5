/*
 * Reads the call id and fare from the call_details argument, shows the fare with the user's
 * currency, and on a tap sends one pay request whose answer is written into the dialog. The button
 * is disabled while a request is pending and enabled again on any answer or error. Only one
 * payment at a time can therefore be sent from it.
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
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.UserProfileHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a call's fare and sends its payment (calltype=pay). "call_details" is the JSON of one
 * legacy callInfo entry, or the Gson of a CallStatusInfo, which has the same keys (callID, fare).
 * The server's answer (paid or not) is shown under the button.
 */
public class PayDialogFragment extends DialogFragment {

    /**
     * These defaults stay when a key is missing or the JSON cannot be parsed, so the dialog still
     * opens and shows a fare of 0.00.
     */
    private String call_id = "";
    private double fare = 0.0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay_dialog, container, false);
        TextView pay_fare = (TextView) rootView.findViewById(R.id.pay_fare);
        final TextView pay_result = (TextView) rootView.findViewById(R.id.pay_result);
        final Button pay_button = (Button) rootView.findViewById(R.id.pay_button);

        try {
            // The arguments bundle must exist. A missing call_details key falls back to "{}",
            // which leaves both defaults in place.
            JSONObject call_details = new JSONObject(getArguments().getString("call_details", "{}"));
            call_id = call_details.optString("callID", "");
            fare = call_details.optDouble("fare", 0.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, a fare of 12.5 with the currency "€" shows as "12.50€". Locale.US keeps the
        // dot as the separator.
        pay_fare.setText(getString(R.string.pay_fare,
                String.format(Locale.US, "%.2f%s", fare, UserProfileHandler.Currency(getActivity()))));

        pay_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the request is built, so repeated taps cannot send
                // a second payment while the first is pending.
                pay_button.setEnabled(false);
                pay(pay_result, pay_button);
            }
        });
        return rootView;
    }

    private void pay(final TextView pay_result, final Button pay_button) {
        JSONObject param = new JSONObject();
        try {
            param.put("calltype", "pay");
            param.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            param.put("callid", call_id);
            // The amount is sent with two decimals, matching the shown fare: 12.5 becomes "12.50".
            param.put("amount", String.format(Locale.US, "%.2f", fare));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String pay_url = MapContainerFragment.legacy_url(getActivity(), param);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, pay_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("IQTaxi", "Response of pay: " + response);
                pay_button.setEnabled(true);
                // optInt gives -1 when error_code is missing, so a malformed answer counts as a
                // failure. paid defaults to false, so only an explicit true shows as paid.
                if (response.optInt("error_code", -1) == 0) {
                    pay_result.setText(response.optBoolean("paid", false) ? R.string.pay_paid : R.string.pay_unpaid);
                } else {
                    pay_result.setText(R.string.something_went_wrong);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("IQTaxi", "Error Response: " + error);
                pay_button.setEnabled(true);
                pay_result.setText(R.string.something_went_wrong);
            }
        });
        request.setShouldCache(false);
        // Each payment gets a new queue. The request is neither tagged nor cancelled when the
        // dialog closes.
        Volley.newRequestQueue(getActivity()).add(request);
    }
}
