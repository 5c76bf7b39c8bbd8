/*
 * A Parcelable pair of an integer id and a list of android Location points, carried inside
 * SolbedexFenceView's geometry list.
 */
package com.solbedex.classes;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable for Fence Response (Array of items)
 */
public class SolbedexGeometryItem implements Parcelable {

    public static final Creator<SolbedexGeometryItem> CREATOR = new Creator<SolbedexGeometryItem>() {
        @Override
        public SolbedexGeometryItem createFromParcel(Parcel in) {
            return new SolbedexGeometryItem(in);
        }

        @Override
        public SolbedexGeometryItem[] newArray(int size) {
            return new SolbedexGeometryItem[size];
        }
    };
    private int id;
    private List<Location> points;

    public SolbedexGeometryItem(int id, List<Location> points) {
        this.id = id;
        this.points = points;
    }

    public int getId() {
        return id;
    }

    public List<Location> getPoints() {
        return points;
    }

    protected SolbedexGeometryItem(Parcel in) {
        id = in.readInt();
        if (in.readByte() == 1) {
            points = new ArrayList<>();
            // Location is itself Parcelable, so readList rebuilds each point through Location's
            // class loader. The preceding byte separates null from an empty list.
            in.readList(points, Location.class.getClassLoader());
        } else {
            points = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, presence byte, then list must match the Parcel constructor.
        dest.writeInt(id);
        if (points == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(points);
        }
    }
}
