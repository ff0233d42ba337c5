/*
 * Envelope of drivers/call/{callId}; its response wraps the driverInfos array, which stays null
 * when the server leaves it out.
 */
package PelteVex.Models.Drivers;

import PelteVex.Models.BaseResult;
import PelteVex.Models.DriverInfo;

public class DriversFromCallResult extends BaseResult {
    private DriverFromCall_Response response;

    public DriverFromCall_Response getResponse() {
        return response;
    }

    public static class DriverFromCall_Response {
        private DriverInfo[] driverInfos;

        public DriverInfo[] getDriverInfos() {
            return driverInfos;
        }
    }
}
