/*
 * In JSON each constant appears as its id in string form, while getId gives the same number as an
 * int for comparisons in code.
 */
package PelteVex.Models.Drivers;

import com.google.gson.annotations.SerializedName;

/**
 * Mark of a driver; the ids are the legacy restrict_type values.
 */
public enum RestrictType {
    @SerializedName("0")
    unmarked(0),
    @SerializedName("10")
    blocked(10),
    @SerializedName("11")
    favorite(11);

    private final int id;

    RestrictType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
