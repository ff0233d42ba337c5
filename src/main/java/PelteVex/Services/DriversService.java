/*
 * Retrofit endpoints for the drivers of a call, for the user's marked drivers and for marking a
 * driver. DriversHandler uses them, and each one is authorized by the token in the Authorization
 * header.
 */
package PelteVex.Services;

import PelteVex.Models.Drivers.DriversFromCallResult;
import PelteVex.Models.Drivers.MarkDriverRequest;
import PelteVex.Models.Drivers.MarkedDriversResult;
import PelteVex.Models.UpdateResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DriversService {

    /**
     * callId is an int here and is written into the path as its decimal text.
     */
    @GET("drivers/call/{callId}")
    Call<DriversFromCallResult> getDriversFromCall(@Header("Authorization") String token, @Path("callId") int callId);

    @GET("drivers/marked")
    Call<MarkedDriversResult> getMarkedDrivers(@Header("Authorization") String token);

    @POST("drivers/mark")
    Call<UpdateResult> markDriver(@Header("Authorization") String token, @Body MarkDriverRequest request);
}
