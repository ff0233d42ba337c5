/*
 * Gson sets each field from the JSON key of the same name; missing keys leave null, including
 * taxi_status, which is an Integer so that its absence stays visible. The distance and all ids
 * arrive as strings. With only getters, an instance cannot change after parsing.
 */
package objects;

/**
 * One coming taxi of the current call, parsed by Gson from the legacy "taxis" list.
 */
public class CallResult {
    private String taxi_no;
    private String plate_no;
    private String taxi_type;
    private String distance;
    private String driver_id;
    private String driver_phone;
    private Integer taxi_status;
    private String taxi_call_id;

    public String getTaxi_no() {
        return taxi_no;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public String getTaxi_type() {
        return taxi_type;
    }

    public String getDistance() {
        return distance;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public String getDriver_phone() {
        return driver_phone;
    }

    public Integer getTaxi_status() {
        return taxi_status;
    }

    public String getTaxi_call_id() {
        return taxi_call_id;
    }
}
