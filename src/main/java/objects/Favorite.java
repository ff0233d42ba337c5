/*
 * Carries a map position and its kind between components as a Parcelable. writeToParcel and
 * CREATOR must agree on order: latitude, then longitude, then the type's name.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place to keep as favourite; sent as an Intent extra.
 */
public class Favorite implements Parcelable {

    public enum FavoriteType {
        GENERAL
    }

    private LatLng latLng;
    private FavoriteType type;

    public Favorite(LatLng latLng, FavoriteType type) {
        this.latLng = latLng;
        this.type = type;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latLng.latitude);
        dest.writeDouble(latLng.longitude);
        // The name rather than the ordinal is written, so reordering the FavoriteType constants
        // keeps parcels readable, but renaming one does not.
        dest.writeString(type.name());
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first double read becomes the
            // latitude, matching writeToParcel.
            LatLng latLng = new LatLng(in.readDouble(), in.readDouble());
            // valueOf needs the exact constant name, which writeToParcel supplies through name().
            return new Favorite(latLng, FavoriteType.valueOf(in.readString()));
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
}
