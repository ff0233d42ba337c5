/*
 * A single Retrofit endpoint that returns the status of a call, with the call id placed in the
 * path and the access token in the Authorization header.
 */
package PelteVex.Services;

import PelteVex.Models.Calls.CallStatusInfoResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface CallsService {

    @GET("calls/{callId}/status")
    Call<CallStatusInfoResult> getCallStatus(@Header("Authorization") String token, @Path("callId") String callId);
}
