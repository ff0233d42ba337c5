/*
 * Holds a driver's id, name, taxi and ratings. The constructors set every field once and there are
 * no setters; the two rating strings are stored but have no getters in this class.
 */
package objects;

/**
 * A driver of a past call, as offered for rating, contact and marking.
 */
public class Driver {
    private String id;
    private String name;
    private String taxi_num;
    private String rate_driver;
    private String rate_taxi;
    private boolean canBeenRated;

    /**
     * The legacy list does not say whether the driver was rated, so the driver counts as not
     * rated yet.
     */
    public Driver(String id, String name, String taxi_num, String rate_driver, String rate_taxi) {
        this(id, name, taxi_num, rate_driver, rate_taxi, true);
    }

    /**
     * Stores the values as given without checks, so nulls pass through to the getters.
     */
    public Driver(String id, String name, String taxi_num, String rate_driver, String rate_taxi, boolean canBeenRated) {
        this.id = id;
        this.name = name;
        this.taxi_num = taxi_num;
        this.rate_driver = rate_driver;
        this.rate_taxi = rate_taxi;
        this.canBeenRated = canBeenRated;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTaxi_num() {
        return taxi_num;
    }

    public boolean isCanBeenRated() {
        return canBeenRated;
    }
}
