/*
 * Parcelable pair of an id and a list of platform Location points, used as the geometry inside
 * SolbedexFenceView. The Parcel constructor reads exactly what writeToParcel writes: the id, then
 * a flag byte, then the list only when the flag is 0x01. A null list therefore stays null after
 * the round trip.
 */
package com.solbedex.classes;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SolbedexGeometryItem implements Parcelable {
    private int mId;
    private List<Location> mPoints;

    public SolbedexGeometryItem(int id, List<Location> points) {
        this.mId = id;
        this.mPoints = points;
    }

    public int getId() {
        return mId;
    }

    public List<Location> getPoints() {
        return mPoints;
    }

    /**
     * Must mirror writeToParcel; reading the fields in any other order would misread the stream.
     */
    protected SolbedexGeometryItem(Parcel in) {
        mId = in.readInt();
        if (in.readByte() == 0x01) {
            mPoints = new ArrayList<Location>();
            // Location is itself Parcelable, so each point is restored whole.
            in.readList(mPoints, Location.class.getClassLoader());
        } else {
            mPoints = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        if (mPoints == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mPoints);
        }
    }

    /**
     * Lets readList in SolbedexFenceView rebuild the items in its geometry list.
     */
    public static final Parcelable.Creator<SolbedexGeometryItem> CREATOR = new Parcelable.Creator<SolbedexGeometryItem>() {
        @Override
        public SolbedexGeometryItem createFromParcel(Parcel in) {
            return new SolbedexGeometryItem(in);
        }

        @Override
        public SolbedexGeometryItem[] newArray(int size) {
            return new SolbedexGeometryItem[size];
        }
    };
}
