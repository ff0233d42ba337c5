/*
 * Read-only record of one driver that Gson fills from the drivers/call answer, holding the
 * driver's and the taxi's average ratings alongside the user's own rating.
 */
package PelteVex.Models;

/**
 * One driver of a call. rateForSpecificCall is the rating the user already gave that driver on
 * the call, 0 when not rated yet.
 */
public class DriverInfo {
    private int driverId;
    private String firstname;
    private String lastname;
    /**
     * taxiNo is numeric here, while CallStatusInfo keeps its taxiNo as a string.
     */
    private int taxiNo;
    private double avgRateDrv;
    private double avgRateTaxi;
    private int rateForSpecificCall;

    public int getDriverId() {
        return driverId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public int getTaxiNo() {
        return taxiNo;
    }

    public double getAvgRateDrv() {
        return avgRateDrv;
    }

    public double getAvgRateTaxi() {
        return avgRateTaxi;
    }

    public int getRateForSpecificCall() {
        return rateForSpecificCall;
    }
}
