/*
 * Carries a fence's name, type, radius and geometries between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order. A flag byte before the
 * list distinguishes a null list (0x00) from a present one (0x01), so a null list survives the
 * round trip.
 */
package com.solbedex.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fence visual data structure
 */
public class SolbedexFenceView implements Parcelable {
    private String mName;
    private String mType;
    private float mRadius;
    private List<SolbedexGeometryItem> mGeometries;

    public SolbedexFenceView(String name, String type, float radius, List<SolbedexGeometryItem> geometries) {
        this.mName = name;
        this.mType = type;
        this.mRadius = radius;
        this.mGeometries = geometries;
    }

    /**
     * Reads in the order writeToParcel writes: name, type, radius, flag, then the list.
     */
    protected SolbedexFenceView(Parcel in) {
        mName = in.readString();
        mType = in.readString();
        mRadius = in.readFloat();
        // An empty list is written with flag 0x01 and comes back as an empty list, not as null.
        if (in.readByte() == 0x01) {
            mGeometries = new ArrayList<SolbedexGeometryItem>();
            // Items are restored with the SolbedexGeometryItem class loader through its CREATOR.
            in.readList(mGeometries, SolbedexGeometryItem.class.getClassLoader());
        } else {
            mGeometries = null;
        }
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public float getRadius() {
        return mRadius;
    }

    public List<SolbedexGeometryItem> getGeometries() {
        return mGeometries;
    }

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeFloat(mRadius);
        if (mGeometries == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList also records each item's class, which readList uses to restore the item.
            dest.writeList(mGeometries);
        }
    }

    /**
     * The platform uses this to rebuild instances; both methods delegate to the Parcel constructor
     * or to array allocation.
     */
    public static final Parcelable.Creator<SolbedexFenceView> CREATOR = new Parcelable.Creator<SolbedexFenceView>() {
        @Override
        public SolbedexFenceView createFromParcel(Parcel in) {
            return new SolbedexFenceView(in);
        }

        @Override
        public SolbedexFenceView[] newArray(int size) {
            return new SolbedexFenceView[size];
        }
    };
}
