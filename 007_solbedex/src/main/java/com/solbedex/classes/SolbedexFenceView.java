/*
 * Holds a fence's name, type, radius and list of geometry items, and lets them travel between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order: name, type, radius, a one-byte flag, then the list. The flag keeps a
 * null list apart from an empty one, so each comes back as it was sent. CREATOR is the entry point
 * Android uses to rebuild objects from a parcel.
 */
package com.solbedex.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SolbedexFenceView implements Parcelable {
    private String mName;
    private String mType;
    private float mRadius;
    /**
     * May be null. A null list is sent as flag 0 and read back as null, while an empty list is
     * sent as flag 1 and comes back as an empty ArrayList.
     */
    private List<SolbedexGeometryItem> mGeometries;

    public SolbedexFenceView(String name, String type, float radius, List<SolbedexGeometryItem> geometries) {
        mName = name;
        mType = type;
        mRadius = radius;
        mGeometries = geometries;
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

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mType);
        dest.writeFloat(this.mRadius);
        // The flag byte must come before the list, because the reader checks it to decide whether
        // a list follows.
        if (this.mGeometries == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.mGeometries);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Any field added to one
     * method must be added at the same position in the other.
     */
    protected SolbedexFenceView(Parcel in) {
        this.mName = in.readString();
        this.mType = in.readString();
        this.mRadius = in.readFloat();
        if (in.readByte() == 1) {
            this.mGeometries = new ArrayList<SolbedexGeometryItem>();
            // The geometry item class loader is passed so readList can rebuild the list's items.
            in.readList(this.mGeometries, SolbedexGeometryItem.class.getClassLoader());
        } else {
            this.mGeometries = null;
        }
    }

    public static final Parcelable.Creator<SolbedexFenceView> CREATOR = new Parcelable.Creator<SolbedexFenceView>() {
        @Override
        public SolbedexFenceView createFromParcel(Parcel source) {

            return new SolbedexFenceView(source);
        }

        @Override
        public SolbedexFenceView[] newArray(int size) {

            return new SolbedexFenceView[size];
        }
    };

    @Override
    public String toString() {

        return "SolbedexFenceView{" +
                "mName='" + mName + '\'' +
                ", mType='" + mType + '\'' +
                ", mRadius=" + mRadius +
                ", mGeometries=" + mGeometries +
                '}';
    }
}
