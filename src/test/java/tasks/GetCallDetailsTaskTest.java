/*
 * Runs GetCallDetailsTask against StubServer on the legacy and the new API and checks which
 * GetCallDetailsIF callback fires, and with what data. run() clears the three result fields,
 * starts the task with the given token and call id, and waits until any callback has stored
 * something. Because of this, one test can call run() several times in a row.
 */
package tasks;

import static org.junit.Assert.*;

import PelteVex.Models.Calls.CallStatusInfo;
import PelteVex.Models.Calls.CallStatusInfoResult;

import interfaces.GetCallDetailsIF;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import support.AppTestBase;

public class GetCallDetailsTaskTest extends AppTestBase {
    private JSONObject legacy;
    private CallStatusInfoResult.CallStatusInfo_Response newApi;
    private String error;

    private void run(String token, String callId) throws InterruptedException {
        // Without this reset, a second run() would return at once on the result left over from the
        // first, as in the bad-token test.
        legacy = null; newApi = null; error = null;
        new GetCallDetailsTask(new GetCallDetailsIF() {
            @Override public void GetCallDetailsTaskCompleted(JSONObject r) { legacy = r; }
            @Override public void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response r) { newApi = r; }
            // A null message is stored as "null" so that waitFor still sees a failure has arrived.
            @Override public void GetCallDetailsTaskFailedWithError(String e) { error = e == null ? "null" : e; }
        }).executeWithToken(context, token, callId, "");
        waitFor(() -> legacy != null || newApi != null || error != null);
    }

    @Test
    public void newApiReportsTheCallStatusInfo() throws Exception {
        useNewApi(true);
        // In the stub only setPaid makes a call answer paid, which is what payment_status 1 below
        // relies on.
        server.setPaid("1003");
        run(TOKEN, "1003");
        assertNull(error);
        assertNull(legacy);
        // The stub returns one entry per taxi on the call, so call 1003 is expected to carry two
        // taxis, "7" and "21".
        CallStatusInfo[] info = newApi.getCallsInfo();
        assertEquals(2, info.length);
        assertEquals("1003", info[0].getCallID());
        assertEquals("7", info[0].getTaxiNo());
        assertEquals(3, info[0].getTaxiStatus());
        assertEquals(1, info[0].getPaymentStatus());
        assertEquals(14.0, info[0].getFare(), 1e-9);
        assertEquals("21", info[1].getTaxiNo());
    }

    @Test
    public void legacyReportsTheJsonWithCallInfo() throws Exception {
        // useNewApi is not called, so the base class left api_url empty and the task goes to the
        // legacy client.aspx details call.
        run(TOKEN, "1002");
        assertNull(error);
        assertNull(newApi);
        JSONArray info = legacy.getJSONArray("callInfo");
        assertEquals(1, info.length());
        assertEquals("15", info.getJSONObject(0).getString("taxiNo"));
        assertEquals(254, info.getJSONObject(0).getInt("taxiStatus"));
    }

    @Test
    public void newApiUnknownCallOrBadTokenFails() throws Exception {
        useNewApi(true);
        run(TOKEN, "9999");
        // The stub answers "unknown call" for a call id the user does not have, and the task
        // passes that message through as the error.
        assertEquals("unknown call", error);
        // On a bad token the new API answers HTTP 401. The test checks only that some error
        // arrives and no result.
        run("tok-bad", "1003");
        assertNotNull(error);
        assertNull(newApi);
    }

    @Test
    public void legacyBadTokenFails() throws Exception {
        run("tok-bad", "1001");
        assertNotNull(error);
        assertNull(legacy);
    }
}
