/*
 * Envelope of drivers/marked; its response holds the drivers array of MarkedDriverInfo, which is
 * null when the key is missing.
 */
package PelteVex.Models.Drivers;

import PelteVex.Models.BaseResult;

public class MarkedDriversResult extends BaseResult {
    private MarkedDrivers_Response response;

    public MarkedDrivers_Response getResponse() {
        return response;
    }

    public static class MarkedDrivers_Response {
        private MarkedDriverInfo[] drivers;

        public MarkedDriverInfo[] getDrivers() {
            return drivers;
        }
    }
}
