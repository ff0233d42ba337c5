/*
 * Declares the account endpoints as Retrofit methods, relative to the api_url that BaseAPIHandler
 * uses as the base URL. Each method returns a Call that runs only when it is executed or enqueued.
 * Profile writes and reads share RegisterInfo and UpdateInfoResult, while delete, setAvatar and
 * GdprAccept return the bare UpdateResult envelope.
 */
package PelteVex.Services;

import PelteVex.Models.Account.RegisterInfo;
import PelteVex.Models.Account.RegisterResult;
import PelteVex.Models.Account.UpdateInfoResult;
import PelteVex.Models.Account.UserImage;
import PelteVex.Models.UpdateResult;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Account calls of the new API. register and forget carry the API key, the rest the access token.
 */
public interface AccountService {

    @POST("account/register")
    Call<RegisterResult> register(@Header("ApiKey") String apiKey, @Body RegisterInfo register);

    @PUT("account")
    Call<UpdateInfoResult> update(@Header("Authorization") String token, @Body RegisterInfo register);

    @GET("account")
    Call<UpdateInfoResult> info(@Header("Authorization") String token);

    @DELETE("account")
    Call<UpdateResult> delete(@Header("Authorization") String token);

    /**
     * phone goes into the query string, not into a body.
     */
    @POST("account/forget")
    Call<RegisterResult> forget(@Header("ApiKey") String apiKey, @Query("phone") String phone);

    /**
     * ResponseBody leaves the answer unparsed, so the caller must read it and then close it.
     */
    @GET("account/avatar")
    Call<ResponseBody> avatar(@Header("Authorization") String token);

    @POST("account/avatar")
    Call<UpdateResult> setAvatar(@Header("Authorization") String token, @Body UserImage image);

    @POST("account/gdpr")
    Call<UpdateResult> GdprAccept(@Header("Authorization") String token);
}
