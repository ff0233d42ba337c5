/*
 * One entry of the marked-drivers list as read by Gson; markType is matched to a RestrictType
 * constant by its serialized name.
 */
package PelteVex.Models.Drivers;

public class MarkedDriverInfo {
    /**
     * A markType value other than 0, 10 or 11 leaves this field null.
     */
    private RestrictType markType;
    private int taxiNo;
    private int driverId;
    private String firstName;
    private String lastName;
    private String taxiShift;
    private String alias;

    public RestrictType getMarkType() {
        return markType;
    }

    public int getTaxiNo() {
        return taxiNo;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTaxiShift() {
        return taxiShift;
    }

    public String getAlias() {
        return alias;
    }
}
