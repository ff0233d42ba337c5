/*
 * Checks, under Robolectric, that ServerSettingHandler and UserProfileHandler read their values
 * from the JSON strings stored in the default SharedPreferences under "server_info" and
 * "user_profile". Each test first reads a value before anything is stored. It then commits a JSON
 * string and expects every reader to return the stored field.
 */
package definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedServerInfoWinsOverTheShippedFile() {
        // Nothing is stored yet, so this value must come from somewhere other than preferences.
        // After the commit below, the stored "p.aspx" must replace it.
        assertEquals("client.aspx", ServerSettingHandler.postfix_url(context));
        // commit() writes synchronously, so the reads that follow already see the new JSON.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_info",
                "{\"web_server_url\":\"http://127.0.0.1:9/\",\"postfix_url\":\"p.aspx\",\"dateFormat\":\"YYYY-MM-DD\","
                        + "\"contactDriverEnabled\":true,\"paymentEnabled\":false}").commit();

        assertEquals("http://127.0.0.1:9/", ServerSettingHandler.web_server_url(context));
        assertEquals("p.aspx", ServerSettingHandler.postfix_url(context));
        assertEquals("YYYY-MM-DD", ServerSettingHandler.dateFormat(context));
        assertTrue(ServerSettingHandler.contactDriverEnabled(context));
        assertFalse(ServerSettingHandler.paymentEnabled(context));
        // The stored JSON has no ratingEnabled key, and the test expects false for it.
        assertFalse(ServerSettingHandler.ratingEnabled(context));
    }

    @Test
    public void profileValuesComeFromTheStoredProfile() throws Exception {
        // Robolectric gives each test a fresh application. With no user_profile stored, the token
        // reads as "" and the profile as an empty JSONObject.
        assertEquals("", UserProfileHandler.token(context));
        assertEquals(0, UserProfileHandler.user_profile(context).length());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_profile",
                "{\"token\":\"t 1\",\"email\":\"a@b.c\",\"currency\":\"€\",\"info\":{\"allowCallsForFavorDrivers\":true}}").commit();

        assertEquals("t 1", UserProfileHandler.token(context));
        assertEquals("a@b.c", UserProfileHandler.email(context));
        assertEquals("€", UserProfileHandler.Currency(context));
        assertTrue(UserProfileHandler.user_profile(context).getJSONObject("info").getBoolean("allowCallsForFavorDrivers"));

        // The language round-trips through the same handler, so the test checks only that the
        // saved value is read back.
        UserProfileHandler.save_user_language(context, "el");
        assertEquals("el", UserProfileHandler.user_language(context));
    }
}
