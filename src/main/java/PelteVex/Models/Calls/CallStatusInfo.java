/*
 * Status of one call as the calls status endpoint returns it; Gson maps each JSON key to its field
 * through @SerializedName.
 */
package PelteVex.Models.Calls;

import com.google.gson.annotations.SerializedName;

/**
 * Same keys as an entry of the legacy "callInfo" array.
 */
public class CallStatusInfo {
    /**
     * callID is kept as a string, matching the String path parameter of CallsService.
     */
    @SerializedName("callID")
    private String callID;
    @SerializedName("taxiNo")
    private String taxiNo;
    /**
     * Numeric keys absent from the JSON leave these fields at 0.
     */
    @SerializedName("taxiStatus")
    private int taxiStatus;
    @SerializedName("payment_status")
    private int paymentStatus;
    @SerializedName("fare")
    private double fare;

    public String getCallID() {
        return callID;
    }

    public String getTaxiNo() {
        return taxiNo;
    }

    public int getTaxiStatus() {
        return taxiStatus;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public double getFare() {
        return fare;
    }
}
