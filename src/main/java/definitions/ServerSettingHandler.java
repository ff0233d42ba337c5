/*
 * Reads the server settings as one JSON object and exposes single values from it. Every getter
 * calls server_info again, so each read fetches the preference, or reads the raw file again, and
 * parses it anew; a changed preference takes effect on the next call.
 */
package definitions;

import android.content.Context;
import android.preference.PreferenceManager;

import gr.iqs.apollon.R;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server settings: the "server_info" preference when present, else res/raw/server_info.json.
 */
public class ServerSettingHandler {

    public static JSONObject server_info(Context context) {
        String server_info = PreferenceManager.getDefaultSharedPreferences(context).getString("server_info", null);
        if (server_info == null) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // resource as one token; an empty resource makes next() throw NoSuchElementException.
            Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.server_info), "UTF-8");
            server_info = scanner.useDelimiter("\\A").next();
            scanner.close();
        }
        try {
            return new JSONObject(server_info);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Ends with "/".
     */
    public static String web_server_url(Context context) {
        // optString gives "" when the key is missing.
        return server_info(context).optString("web_server_url");
    }

    public static String postfix_url(Context context) {
        return server_info(context).optString("postfix_url");
    }

    public static String dateFormat(Context context) {
        return server_info(context).optString("dateFormat");
    }

    public static boolean contactDriverEnabled(Context context) {
        // optBoolean is false when the key is missing, so each of these features is off unless the
        // settings turn it on.
        return server_info(context).optBoolean("contactDriverEnabled");
    }

    public static boolean paymentEnabled(Context context) {
        return server_info(context).optBoolean("paymentEnabled");
    }

    public static boolean ratingEnabled(Context context) {
        return server_info(context).optBoolean("ratingEnabled");
    }
}
