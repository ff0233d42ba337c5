/*
 * Built with setters and posted by DriversService.markDriver; Gson writes markType using
 * RestrictType's serialized names.
 */
package PelteVex.Models.Drivers;

/**
 * Body of drivers/mark. A comment left unset is not sent.
 */
public class MarkDriverRequest {
    private RestrictType markType;
    /**
     * A driverId that was never set is sent as 0, because a primitive int is never omitted.
     */
    private int driverId;
    private String alias;
    private String comments;

    public void setMarkType(RestrictType markType) {
        this.markType = markType;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
