/*
 * Builds a query-string fragment from the entries of a JSON object.
 */
package misc;

import java.util.Iterator;

import org.json.JSONObject;

public class JsonParamsToString {

    /**
     * Turns {"a":1,"b":"x"} into "&a=1&b=x", in the object's key order. Values are written as
     * given, without encoding; callers replace the first "&" with "?".
     */
    public static String convertToString(JSONObject params) {
        StringBuilder result = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value, so it is written as its text; a nested object or array
            // is written as its JSON, and JSONObject.NULL is written as null.
            result.append("&").append(key).append("=").append(params.opt(key));
        }
        // Empty params give "", so a caller's replaceFirst finds no "&" and the URL ends without a
        // query.
        return result.toString();
    }
}
