/*
 * Keeps the state of the current call in the app's default SharedPreferences, one key per value,
 * so any code holding a Context can save a value and read it back later. JSON values are stored as
 * their string form and parsed again on read. Coordinates are stored as ints. Every save uses
 * apply(), so the disk write happens in the background while later reads in the same process
 * already see the new value.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The call being placed: its data for the "place" request, its pick-up and the last coming taxi.
 */
public class CallDataHandler {

    /**
     * Every accessor goes through the default preferences, so these keys share one file with
     * ServerSettingHandler and UserProfileHandler and must not clash with theirs.
     */
    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void save_call_taxi_num(Context context, String call_taxi_num) {
        preferences(context).edit().putString("call_taxi_num", call_taxi_num).apply();
    }

    public static void save_call_taxi_data(Context context, JSONObject call_taxi_data) {
        // Stored as the object's toString text, which call_taxi_data parses back; a later save
        // replaces the earlier value.
        preferences(context).edit().putString("call_taxi_data", call_taxi_data.toString()).apply();
    }

    /**
     * {} when nothing is saved.
     */
    public static JSONObject call_taxi_data(Context context) {
        try {
            // A stored text that is not a JSON object lands in the catch and also gives an empty
            // object, so callers never receive null.
            return new JSONObject(preferences(context).getString("call_taxi_data", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static void save_pick_up_address(Context context, String pick_up_address) {
        preferences(context).edit().putString("pick_up_address", pick_up_address).apply();
    }

    public static String pick_up_address(Context context) {
        // Empty string when no address has been saved.
        return preferences(context).getString("pick_up_address", "");
    }

    public static void save_pick_up_city(Context context, String pick_up_city) {
        preferences(context).edit().putString("pick_up_city", pick_up_city).apply();
    }

    public static String pick_up_city(Context context) {
        return preferences(context).getString("pick_up_city", "");
    }

    /**
     * Longitude in millionths of a degree.
     */
    public static void save_pick_up_long_int(Context context, int pick_up_long_int) {
        // For example, 23.727539° is stored as 23727539; ±180° times a million (±180000000) stays
        // inside the int range.
        preferences(context).edit().putInt("pick_up_long_int", pick_up_long_int).apply();
    }

    public static int pick_up_long_int(Context context) {
        // 0 when unset, which cannot be told apart from a saved longitude of exactly 0.
        return preferences(context).getInt("pick_up_long_int", 0);
    }

    /**
     * Latitude in millionths of a degree.
     */
    public static void save_pick_up_lat_int(Context context, int pick_up_lat_int) {
        preferences(context).edit().putInt("pick_up_lat_int", pick_up_lat_int).apply();
    }

    public static int pick_up_lat_int(Context context) {
        // As with the longitude, 0 means either unset or a saved latitude of exactly 0.
        return preferences(context).getInt("pick_up_lat_int", 0);
    }

    /**
     * The place last kept as favourite, as {"lat", "lng", "type"}.
     */
    public static void save_favorite_place(Context context, JSONObject favorite_place) {
        preferences(context).edit().putString("favorite_place", favorite_place.toString()).apply();
    }
}
