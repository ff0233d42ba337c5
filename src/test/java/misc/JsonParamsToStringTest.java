/*
 * Fixes the output of convertToString: each pair comes out as "&key=value" in the order it was
 * put, values are copied unchanged ("a%20b" is not encoded again), and an empty object gives "".
 */
package misc;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParamsToStringTest {

    @Test
    public void writesEachPairBehindAnAmpersandInKeyOrder() throws Exception {
        JSONObject params = new JSONObject().put("tp", "get").put("type", 10).put("token", "a%20b");

        String query = JsonParamsToString.convertToString(params);

        assertEquals("&tp=get&type=10&token=a%20b", query);
        // Replacing the first '&' turns the string into a URL query suffix, e.g.
        // "?tp=get&type=10&token=a%20b".
        assertEquals("?tp=get&type=10&token=a%20b", query.replaceFirst("&", "?"));
        assertEquals("", JsonParamsToString.convertToString(new JSONObject()));
    }
}
