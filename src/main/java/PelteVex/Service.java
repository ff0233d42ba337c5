/*
 * Holds process-wide authentication state in static fields. The TokenUpdated overloads copy the
 * access and refresh tokens from a login, refresh or OAuth response; request code reads those
 * fields directly. isNewAPIAvailable checks the stored server settings for a usable api_url.
 */
package PelteVex;

import PelteVex.Models.BaseResult;
import PelteVex.Models.Login.LoginResult;
import PelteVex.Models.Login.RefreshResult;
import PelteVex.Models.Oauth.oauthLoginResponse;

import android.content.Context;

import com.google.gson.Gson;

import definitions.ServerSettingHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Service {

    public static String API_KEY = "YOUR_API_KEY";
    /**
     * Stays empty until a TokenUpdated overload stores a value; every token-authenticated call
     * reads it.
     */
    public static String Access_Token = "";
    public static String Refresh_Token = "";

    public static void TokenUpdated(LoginResult login) {
        // Tokens are copied only when the result code is 0, so a failed login keeps the previous
        // tokens.
        if (login.getResult().getResultCode() == 0) {
            Access_Token = login.getResponse().getToken();
            Refresh_Token = login.getResponse().getTokenRefresh();
        }
    }

    public static void TokenUpdated(RefreshResult refresh) {
        if (refresh.getResult().getResultCode() == 0) {
            Access_Token = refresh.getResponse().getToken();
            Refresh_Token = refresh.getResponse().getTokenRefresh();
        }
    }

    public static void RefreshToken(final BaseResult baseResult) {
    }

    /**
     * Copies unconditionally, with no result-code check, unlike the other two overloads.
     */
    public static void TokenUpdated(oauthLoginResponse oauthLoginResponse) {

        Access_Token = oauthLoginResponse.getAccess_token();
        Refresh_Token = oauthLoginResponse.getRefresh_token();
    }

    public static String getGsonResponse(Object o, boolean isApiV2) {
        // Produces JSON only for v2; otherwise the method returns an empty string.
        if (!isApiV2) {
            return "";
        }

        return new Gson().toJson(o);
    }

    public static Boolean isNewAPIAvailable(Context c) {
        JSONObject serverInfo = ServerSettingHandler.server_info(c);
        String api_url = null;
        try {
            api_url = serverInfo.getString("api_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing key leaves api_url null after the caught exception, and the literal text
        // "null" also counts as absent, so only another non-empty string returns true.
        if (api_url == null || api_url.equals("null"))
            return false;
        else if (api_url.length() > 0)
            return true;
        else
            return false;
    }
}
