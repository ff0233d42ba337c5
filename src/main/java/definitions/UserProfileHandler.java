/*
 * Reads the stored user profile from the default preferences and keeps the chosen language as its
 * own key. Like ServerSettingHandler, every getter parses the stored profile again. A missing or
 * malformed profile gives an empty object, so token, email and Currency all return "".
 */
package definitions;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, kept as the "user_profile" preference (JSON), and the chosen language.
 */
public class UserProfileHandler {

    /**
     * {} when no profile is stored.
     */
    public static JSONObject user_profile(Context context) {
        String user_profile = PreferenceManager.getDefaultSharedPreferences(context).getString("user_profile", "{}");
        try {
            return new JSONObject(user_profile);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static String token(Context context) {
        // "" when no profile is stored or the profile has no token.
        return user_profile(context).optString("token");
    }

    public static String email(Context context) {
        return user_profile(context).optString("email");
    }

    public static String Currency(Context context) {
        // Reads the lower-case key "currency".
        return user_profile(context).optString("currency");
    }

    public static void save_user_language(Context context, String language_iso) {
        // Written with apply(), so a following user_language call in the same process already sees
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_language", language_iso).apply();
    }

    /**
     * "" when no language was chosen.
     */
    public static String user_language(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("user_language", "");
    }
}
