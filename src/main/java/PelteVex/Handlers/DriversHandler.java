/*
 * Sends the three driver requests of the new API through the cached DriversService, each with the
 * stored access token, and turns each answer into either a listener result or an error alert.
 * Every callback makes the same decision. A 2xx HTTP status with a body whose envelope reports
 * success dismisses any progress and hands the listener the inner response, the HTTP status and
 * the server's result code; anything else goes to handleError. The singleton keeps the context it
 * was first given, so its dialogs use that context.
 */
package PelteVex.Handlers;

import PelteVex.Models.Drivers.DriversFromCallResult;
import PelteVex.Models.Drivers.MarkDriverRequest;
import PelteVex.Models.Drivers.MarkedDriversResult;
import PelteVex.Models.UpdateResult;
import PelteVex.Service;
import PelteVex.Services.DriversService;

import android.content.Context;

import gr.iqs.apollon.R;

import misc.BaseServiceHandler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Driver calls of the new API, with the same callback pattern as AccountHandler: either the
 * listener gets the unwrapped response, or handleError gets a message and the HTTP status (-1
 * when no response arrived).
 */
public class DriversHandler extends BaseAPIHandler<DriversService> {
    /**
     * Shared instance; Init replaces it, so a handler obtained earlier keeps its own context and
     * service cache.
     */
    private static DriversHandler mInstance;

    public DriversHandler(Context context) {
        super(context);
    }

    /**
     * Always builds a new handler, even when one exists.
     */
    public static void Init(Context context) {
        mInstance = new DriversHandler(context);
    }

    /**
     * Creates the instance only on first use; later calls ignore the context passed in.
     */
    public static DriversHandler sharedInstance(Context context) {
        // Example: sharedInstance(a) followed by sharedInstance(b) returns the handler built with
        // a both times.
        if (mInstance == null)
            Init(context);
        return mInstance;
    }

    @Override
    protected Class<DriversService> serviceClass() {
        return DriversService.class;
    }

    /**
     * callId is placed in the request path; Service.Access_Token is sent as the Authorization
     * header.
     */
    public void getDriversFromCall(int callId, final BaseServiceHandler.OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response> onReadyListener) {
        getService().getDriversFromCall(Service.Access_Token, callId).enqueue(new Callback<DriversFromCallResult>() {
            @Override
            public void onResponse(Call<DriversFromCallResult> call, Response<DriversFromCallResult> response) {
                // Default text, kept when the HTTP status is not 2xx, because the body is then not
                // read at all.
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    DriversFromCallResult result = response.body();
                    if (result != null) {
                        // Example: HTTP 200 with resultCode 0 reaches the listener as (response,
                        // 200, 0); HTTP 200 with resultCode 3 shows the server's message and
                        // passes code 200.
                        if (result.isSuccessful()) {
                            // Closed before the listener runs, so the listener can open a new
                            // dialog without this one staying up.
                            dismissProgress();
                            onReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                // Failures here carry the HTTP status, for example 200 for an envelope failure or
                // 500 for a server error; the envelope's own code is not passed on.
                handleError(R.string.something_went_wrong, errMsg, onReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<DriversFromCallResult> call, Throwable t) {
                // No response arrived, because the request failed or its answer could not be
                // converted, so -1 takes the place of the status and the throwable's message is
                // shown.
                handleError(R.string.something_went_wrong, t.getLocalizedMessage(), onReadyListener, -1);
            }
        });
    }

    /**
     * Same decision flow as getDriversFromCall; on success the inner response lists the user's
     * marked drivers.
     */
    public void getMarkedDrivers(final BaseServiceHandler.OnResultReadyListener<MarkedDriversResult.MarkedDrivers_Response> onReadyListener) {
        getService().getMarkedDrivers(Service.Access_Token).enqueue(new Callback<MarkedDriversResult>() {
            @Override
            public void onResponse(Call<MarkedDriversResult> call, Response<MarkedDriversResult> response) {
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    MarkedDriversResult result = response.body();
                    if (result != null) {
                        if (result.isSuccessful()) {
                            dismissProgress();
                            onReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                handleError(R.string.something_went_wrong, errMsg, onReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<MarkedDriversResult> call, Throwable t) {
                handleError(R.string.something_went_wrong, t.getLocalizedMessage(), onReadyListener, -1);
            }
        });
    }

    /**
     * Same flow; success delivers the empty UpdateResponse, so the listener learns only that the
     * server accepted the mark.
     */
    public void markDriver(MarkDriverRequest request, final BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse> onReadyListener) {
        getService().markDriver(Service.Access_Token, request).enqueue(new Callback<UpdateResult>() {
            @Override
            public void onResponse(Call<UpdateResult> call, Response<UpdateResult> response) {
                String errMsg = getContext().getString(R.string.generic_error_message);
                if (response.isSuccessful()) {
                    UpdateResult result = response.body();
                    if (result != null) {
                        if (result.isSuccessful()) {
                            dismissProgress();
                            onReadyListener.onResultReady(result.getResponse(), response.code(), result.getCode());
                            return;
                        }
                        else
                            errMsg = result.getError();
                    } else
                        errMsg = response.message();
                }
                handleError(R.string.something_went_wrong, errMsg, onReadyListener, response.code());
            }

            @Override
            public void onFailure(Call<UpdateResult> call, Throwable t) {
                handleError(R.string.something_went_wrong, t.getLocalizedMessage(), onReadyListener, -1);
            }
        });
    }
}
