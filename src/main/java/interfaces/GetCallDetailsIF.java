/*
 * Callback for GetCallDetailsTask. For each request, that task calls exactly one of these methods,
 * chosen by the API it used and by whether the lookup succeeded.
 */
package interfaces;

import PelteVex.Models.Calls.CallStatusInfoResult;

import org.json.JSONObject;

/**
 * Receives the outcome of GetCallDetailsTask.
 */
public interface GetCallDetailsIF {
    /**
     * Legacy answer, with its "callInfo" array.
     */
    void GetCallDetailsTaskCompleted(JSONObject result_json);

    void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response result);

    /**
     * error is the server's message, a transport message, or the whole legacy response text, so it
     * may be JSON.
     */
    void GetCallDetailsTaskFailedWithError(String error);
}
