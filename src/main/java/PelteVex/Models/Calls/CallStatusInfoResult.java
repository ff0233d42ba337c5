/*
 * Envelope of calls/{callId}/status; its response holds callsInfo, an array that stays null when
 * the key is absent.
 */
package PelteVex.Models.Calls;

import PelteVex.Models.BaseResult;

public class CallStatusInfoResult extends BaseResult {
    private CallStatusInfo_Response response;

    public CallStatusInfo_Response getResponse() {
        return response;
    }

    public static class CallStatusInfo_Response {
        private CallStatusInfo[] callsInfo;

        public CallStatusInfo[] getCallsInfo() {
            return callsInfo;
        }
    }
}
