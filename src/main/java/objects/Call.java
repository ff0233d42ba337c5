/*
 * Gson fills the private fields by reflection, so a JSON key must match its field name exactly,
 * and renaming a field leaves it at its default. Absent keys leave the Strings and roadNo null,
 * while estimatedCost, being a primitive, falls back to 0.0. The coordinates stay strings, so
 * whoever uses them must parse them.
 */
package objects;

/**
 * One past call, parsed by Gson from the legacy "calls" list; the fields are its keys.
 */
public class Call {
    private String callID;
    private String date;
    private String roadName;
    /**
     * Integer rather than int, so a missing road number stays null instead of becoming 0.
     */
    private Integer roadNo;
    private String municipality;
    private String destination;
    private String result;
    private String payment;
    private double estimatedCost;
    private String geoX;
    private String geoY;
    private String rating_taxi;
    private String rating_driver;

    public String getCallID() {
        return callID;
    }

    public String getDate() {
        return date;
    }

    public String getRoadName() {
        return roadName;
    }

    public Integer getRoadNo() {
        return roadNo;
    }

    public String getMunicipality() {
        return municipality;
    }

    public String getDestination() {
        return destination;
    }

    public String getResult() {
        return result;
    }

    public String getPayment() {
        return payment;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    /**
     * Longitude.
     */
    public String getGeoX() {
        return geoX;
    }

    /**
     * Latitude.
     */
    public String getGeoY() {
        return geoY;
    }

    public String getRating_taxi() {
        return rating_taxi;
    }

    public String getRating_driver() {
        return rating_driver;
    }
}
