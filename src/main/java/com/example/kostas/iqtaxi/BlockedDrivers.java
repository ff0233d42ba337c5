/*
 * Shows the user's blocked drivers as a list of aliases. Each onStart calls get_blocked, which
 * takes one of two paths. When Service.isNewAPIAvailable holds, it asks DriversHandler for marked
 * drivers. Otherwise it sends a Volley GET carrying the user's token to UserDriverFav.aspx on the
 * configured web server. Both paths keep only entries whose type id equals RestrictType.blocked's
 * and rebuild the fields blocked_taxis and driver_ids side by side before handing them to a
 * yourAdapter labelled "blocked". Volley requests carry the tag "OK" so that onStop and onDestroy
 * can cancel them.
 */
package com.example.kostas.iqtaxi;

import PelteVex.Handlers.DriversHandler;
import PelteVex.Models.Drivers.MarkedDriverInfo;
import PelteVex.Models.Drivers.MarkedDriversResult;
import PelteVex.Models.Drivers.RestrictType;
import PelteVex.Service;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import misc.BaseServiceHandler;
import misc.JsonParamsToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedDrivers extends Fragment {

    RelativeLayout rootView;
    SharedPreferences shared_preferences;
    RequestQueue blocked_request;
    /**
     * Aliases shown in the list; index i here and index i in driver_ids describe the same blocked
     * driver, which is how the adapter pairs a row with its id.
     */
    ArrayList<String> blocked_taxis;
    ArrayList<Integer> driver_ids;
    ListView blockedList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_blocked_drivers, container, false);
        blockedList=(ListView)rootView.findViewById(R.id.blocked_list);

        shared_preferences= PreferenceManager.getDefaultSharedPreferences(getContext());
        // The queue is created with the first view and kept for later ones. onStop and onDestroy
        // cancel the requests on it that carry the tag "OK", and onDestroy stops it.
        if (blocked_request == null)
            blocked_request = Volley.newRequestQueue(getActivity());
        // Each new view starts with an empty alias list, and its ListView has no adapter until an
        // answer with at least one blocked driver arrives.
        blocked_taxis=new ArrayList<>();
        return rootView;
    }

    // Each start asks again, as onStop cancels a request that had not been answered.
    @Override
    public void onStart() {
        super.onStart();
        get_blocked();
    }
    /**
     * The list is replaced only when the answer holds one or more blocked drivers, so an empty
     * answer, or one with only other mark types, leaves whatever adapter the current ListView
     * already had.
     */
    public void get_blocked(){
        if (Service.isNewAPIAvailable(getActivity())) {

            DriversHandler.sharedInstance(getActivity()).getMarkedDrivers(new BaseServiceHandler.OnResultReadyListener<MarkedDriversResult.MarkedDrivers_Response>() {
                @Override
                public void onResultReady(MarkedDriversResult.MarkedDrivers_Response response, int accessed_by, int privilege) {
                    // The fragment left before the answer came: nothing to show it in.
                    if (getContext() == null) {
                        return;
                    }

                    // An empty drivers array skips the rebuild, so blocked_taxis and driver_ids
                    // keep their earlier contents.
                    if(response.getDrivers().length>0){
                        blocked_taxis=new ArrayList<>();
                        driver_ids=new ArrayList<>();

                        for(MarkedDriverInfo driverMark:response.getDrivers()) {
                            // The answer can hold drivers with other mark types; comparing type
                            // ids keeps only those marked as blocked.
                            if (driverMark.getMarkType().getId() == RestrictType.blocked.getId()){
                                int taxino = driverMark.getTaxiNo();
                                int driverID = driverMark.getDriverId();
                                String fname = driverMark.getFirstName();
                                String lname = driverMark.getLastName();
                                String tshift = driverMark.getTaxiShift();
                                String alias=driverMark.getAlias();
                                if (tshift.length()==0 || tshift.equalsIgnoreCase(" ")) {
                                    tshift="";
                                }
                                String taxi="";
                                if (fname.length()!=0) {
                                    taxi=tshift+"_"+fname;
                                }
                                if (lname.length()!=0){

                                }
                                // Only the alias reaches the screen; adding the id right after
                                // keeps both lists the same length.
                                blocked_taxis.add(alias);
                                driver_ids.add(driverID);
                            }
                        }
                        if (blocked_taxis.size()>0) {
                            //Fill up the list with the blocked drivers' aliases
                            blockedList.setAdapter(new yourAdapter(getContext(), blocked_taxis.toArray(new String[blocked_taxis.size()]), driver_ids, "blocked"));
                        }
                    }
                }
            });
        }else {
            JSONObject param = new JSONObject();
            try {
                // "tp" set to "get" asks for the list; the token is URL-encoded first because it
                // ends up inside the query string.
                param.put("tp", "get");
                param.put("token", Uri.encode(UserProfileHandler.token(getContext())));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (param.toString() != null) {
                String json_string = JsonParamsToString.convertToString(param);
                // Turns the first separator into the query start: for example "&tp=get&token=abc"
                // becomes "?tp=get&token=abc", which is appended straight after
                // UserDriverFav.aspx.
                json_string = json_string.replaceFirst("&", "?");
                String final_url;
                final_url = ServerSettingHandler.web_server_url(getActivity()) + "UserDriverFav.aspx";
                final_url += json_string;

                System.out.println("before");
                System.out.println(ServerSettingHandler.web_server_url(getActivity()) + "UserDriverFav.aspx");
                System.out.println("after");
                System.out.println(ServerSettingHandler.web_server_url(getActivity()));

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, final_url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("IQTaxi", "Response2 of Call_Results: " + response);

                        try {
                            // An error_code of 0 means the list can be read; any other value only
                            // logs the "something went wrong" text and leaves the screen
                            // unchanged.
                            if (response.getInt("error_code") == 0) {

                                if (response.has("drivers")) {
                                    if (response.getJSONArray("drivers").length() > 0) {
                                        JSONArray drivers = response.getJSONArray("drivers");
                                        blocked_taxis = new ArrayList<>();
                                        driver_ids = new ArrayList<>();

                                        // A missing key or wrong type in any entry throws
                                        // JSONException before setAdapter runs, so a partly read
                                        // answer never reaches the screen; the catch below only
                                        // prints it.
                                        for (int i = 0; i < drivers.length(); i++) {
                                            // Same filter as on the new-API path, here read from
                                            // the "restrict_type" field of each entry.
                                            if (drivers.getJSONObject(i).getInt("restrict_type") == RestrictType.blocked.getId()) {

                                                int taxino = drivers.getJSONObject(i).getInt("TaxiNo");
                                                int driverID = drivers.getJSONObject(i).getInt("DriverID");
                                                String fname = drivers.getJSONObject(i).getString("FName");
                                                String lname = drivers.getJSONObject(i).getString("LName");
                                                String tshift = drivers.getJSONObject(i).getString("TaxiShift");
                                                String alias=drivers.getJSONObject(i).getString("alias");
                                                if (tshift.length()==0 || tshift.equalsIgnoreCase(" ")) {
                                                    tshift="";
                                                }
                                                String taxi="";
                                                if (fname.length()!=0) {
                                                    taxi=tshift+"_"+fname;
                                                }
                                                if (lname.length()!=0){

                                                }
                                                blocked_taxis.add(alias);
                                                driver_ids.add(driverID);

                                            }
                                        }
                                        if (blocked_taxis.size()>0) {
                                            //Fill up the list with the blocked drivers' aliases
                                            blockedList.setAdapter(new yourAdapter(getContext(), blocked_taxis.toArray(new String[blocked_taxis.size()]), driver_ids, "blocked"));
                                        }
                                    }
                                }
                            } else {
                                Log.i("IQTaxi", getResources().getString(R.string.something_went_wrong));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "Error Response: " + error);
                    }
                });
                // The tag is what cancelAll("OK") in onStop and onDestroy matches; an untagged
                // request would outlive the fragment.
                request.setTag("OK");
                blocked_request.add(request);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels unanswered tagged requests, then stops the queue's dispatch threads, since the
        // queue belongs to this fragment alone.
        super.onDestroy();
        System.out.println("AKA");
        blocked_request.cancelAll("OK");
        blocked_request.stop();
    }

    @Override
    public void onStop() {
        // Only the Volley path is cancelled here; a DriversHandler answer can still arrive later,
        // which is why its listener checks getContext first. The queue keeps running so the next
        // onStart can reuse it.
        super.onStop();
        System.out.println("AKA1");
        blocked_request.cancelAll("OK");
    }
}
