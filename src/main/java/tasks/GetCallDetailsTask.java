/*
 * Chooses one of two transports for each call: a Retrofit service from BaseAPIHandler when
 * Service.isNewAPIAvailable allows it, otherwise a Volley GET built from the server settings. Both
 * run asynchronously, and each ends by calling exactly one method on the listener given at
 * construction. The task keeps no other state, so one instance can be executed again.
 */
package tasks;

import PelteVex.Handlers.BaseAPIHandler;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Service;
import PelteVex.Services.CallsService;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;

import interfaces.GetCallDetailsIF;

import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Looks up the details (taxi, status, payment) of a call and reports to the GetCallDetailsIF:
 * through the new API when available, else through the legacy "details" request.
 */
public class GetCallDetailsTask {
    /**
     * Shared by every execution of this instance. Retrofit on Android and Volley both deliver
     * their callbacks on the main thread, so the listener may update views.
     */
    private GetCallDetailsIF listener;

    public GetCallDetailsTask(GetCallDetailsIF listener) {
        this.listener = listener;
    }

    /**
     * extra is not used.
     */
    public void executeWithToken(final Context context, String token, String callId, String extra) {
        if (Service.isNewAPIAvailable(context)) {
            // An anonymous subclass whose only job is to name the service interface for which
            // getService builds a client.
            CallsService service = new BaseAPIHandler<CallsService>(context) {
                @Override
                protected Class<CallsService> serviceClass() {
                    return CallsService.class;
                }
            }.getService();

            service.getCallStatus(token, callId).enqueue(new Callback<CallStatusInfoResult>() {
                @Override
                public void onResponse(Call<CallStatusInfoResult> call, retrofit2.Response<CallStatusInfoResult> response) {
                    CallStatusInfoResult result = response.body();
                    // Success needs both a 2xx status and the body's own success flag; a 2xx with
                    // a failed body reports the body's error. On a non-2xx status Retrofit leaves
                    // body() null, so the HTTP status message is reported.
                    if (response.isSuccessful() && result != null && result.isSuccessful())
                        listener.GetCallDetailsTaskCompletedNewApi(result.getResponse());
                    else if (result != null)
                        listener.GetCallDetailsTaskFailedWithError(result.getError());
                    else
                        listener.GetCallDetailsTaskFailedWithError(response.message());
                }

                @Override
                public void onFailure(Call<CallStatusInfoResult> call, Throwable t) {
                    // Reached on failures that produce no response, such as a network error or a
                    // body that cannot be converted.
                    listener.GetCallDetailsTaskFailedWithError(t.getLocalizedMessage());
                }
            });
        } else {
            // Android's JSONObject keeps insertion order, so with token ab and callId 42 the URL
            // ends in ?calltype=details&token=ab&callid=42.
            JSONObject params = new JSONObject();
            try {
                params.put("calltype", "details");
                // Only the token is URI-encoded, because convertToString does no encoding; callid
                // goes in as given.
                params.put("token", Uri.encode(token));
                params.put("callid", callId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The first "&" becomes "?", as in the other legacy requests.
            String url = ServerSettingHandler.web_server_url(context) + ServerSettingHandler.postfix_url(context)
                    + JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            // A GET with no body. Volley parses the reply as a JSON object, and a reply that is
            // not JSON reaches the error listener instead.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A missing error_code counts as a failure.
                    if (response.optInt("error_code", -1) == 0)
                        listener.GetCallDetailsTaskCompleted(response);
                    else
                        listener.GetCallDetailsTaskFailedWithError(response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The text is VolleyError's toString, not a server message.
                    listener.GetCallDetailsTaskFailedWithError(error.toString());
                }
            });
            // Caching is off, so a repeated lookup always asks the server for the call's current
            // state.
            request.setShouldCache(false);
            // Each execution builds its own request queue from the context, and adding the request
            // to it starts the request.
            Volley.newRequestQueue(context).add(request);
        }
    }
}
