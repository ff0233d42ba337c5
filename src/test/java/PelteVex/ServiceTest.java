/*
 * Checks Service's static helpers without the stub server. One test checks when the stored
 * server_info counts as offering the new API. Others check that the shipped settings point at the
 * local machine. Another tests when a login, refresh or OAuth answer replaces the static access
 * and refresh tokens. The last tests that getGsonResponse only serialises for the new API. The
 * token steps run in order and each depends on the token left by the one before.
 */
package PelteVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import PelteVex.Models.Login.LoginResult;
import PelteVex.Models.Login.RefreshResult;
import PelteVex.Models.Oauth.oauthLoginResponse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit rather than apply, so the preference is written before isNewAPIAvailable reads it.
     */
    private void storeServerInfo(String json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_info", json).commit();
    }

    @Test
    public void newApiOnlyWithANonEmptyApiUrl() {
        // No api_url key at all, only a web server URL: no new API.
        storeServerInfo("{\"web_server_url\":\"http://127.0.0.1/\"}");
        assertFalse(Service.isNewAPIAvailable(context));
        // The literal text "null" counts as absent, as does the empty string below; only a real
        // URL enables the new API.
        storeServerInfo("{\"api_url\":\"null\"}");
        assertFalse(Service.isNewAPIAvailable(context));
        storeServerInfo("{\"api_url\":\"\"}");
        assertFalse(Service.isNewAPIAvailable(context));
        storeServerInfo("{\"api_url\":\"http://127.0.0.1:8080/api/\"}");
        assertTrue(Service.isNewAPIAvailable(context));
    }

    @Test
    public void shippedSettingsPointAtThisMachine() {
        // No server_info is stored here, so both answers come from the shipped defaults.
        assertTrue(Service.isNewAPIAvailable(context));
        assertTrue(definitions.ServerSettingHandler.web_server_url(context).startsWith("http://127.0.0.1:"));
    }

    @Test
    public void tokensChangeOnlyOnResultCodeZeroExceptForOauth() {
        Gson gson = new Gson();
        // resultCode 0 on a LoginResult replaces both tokens.
        Service.TokenUpdated(gson.fromJson("{\"result\":{\"resultCode\":0},\"response\":{\"token\":\"a1\",\"tokenRefresh\":\"r1\"}}", LoginResult.class));
        assertEquals("a1", Service.Access_Token);
        assertEquals("r1", Service.Refresh_Token);

        // A non-zero code leaves the tokens as they were, whether it comes in a LoginResult (4) or
        // a RefreshResult (1), so a1 remains.
        Service.TokenUpdated(gson.fromJson("{\"result\":{\"resultCode\":4},\"response\":{\"token\":\"a2\",\"tokenRefresh\":\"r2\"}}", LoginResult.class));
        Service.TokenUpdated(gson.fromJson("{\"result\":{\"resultCode\":1},\"response\":{\"token\":\"a3\",\"tokenRefresh\":\"r3\"}}", RefreshResult.class));
        assertEquals("a1", Service.Access_Token);

        // A RefreshResult with code 0 does replace them.
        Service.TokenUpdated(gson.fromJson("{\"result\":{\"resultCode\":0},\"response\":{\"token\":\"a4\",\"tokenRefresh\":\"r4\"}}", RefreshResult.class));
        assertEquals("a4", Service.Access_Token);
        assertEquals("r4", Service.Refresh_Token);

        // The OAuth answer has no result code, and its tokens are taken as given.
        Service.TokenUpdated(gson.fromJson("{\"access_token\":\"o1\",\"refresh_token\":\"o2\"}", oauthLoginResponse.class));
        assertEquals("o1", Service.Access_Token);
        assertEquals("o2", Service.Refresh_Token);
    }

    @Test
    public void gsonResponseOnlyForTheNewApi() {
        // With false the array is not serialised and the result is an empty string; with true {1}
        // becomes "[1]".
        assertEquals("", Service.getGsonResponse(new int[]{1}, false));
        assertEquals("[1]", Service.getGsonResponse(new int[]{1}, true));
    }
}
