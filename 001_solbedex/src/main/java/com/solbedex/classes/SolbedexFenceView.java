/*
 * Carries a fence's name, type, radius and geometry items through a Parcel. writeToParcel and the
 * Parcel constructor must use the same field order: name, type, radius, a presence byte, then the
 * list.
 */
package com.solbedex.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable for Fence Response
 */
public class SolbedexFenceView implements Parcelable {
    private String name;
    private String type;
    private float radius;
    private List<SolbedexGeometryItem> geometries;

    public SolbedexFenceView(String name, String type, float radius, List<SolbedexGeometryItem> geometries) {
        this.name = name;
        this.type = type;
        this.radius = radius;
        this.geometries = geometries;
    }

    protected SolbedexFenceView(Parcel in) {
        name = in.readString();
        type = in.readString();
        radius = in.readFloat();
        // The presence byte keeps a null list distinct from an empty one: 0 restores null, and 1
        // means a list follows.
        if (in.readByte() == 1) {
            geometries = new ArrayList<>();
            // SolbedexGeometryItem's class loader lets readList rebuild the items through their
            // CREATOR.
            in.readList(geometries, SolbedexGeometryItem.class.getClassLoader());
        } else {
            geometries = null;
        }
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
     */
    public static final Creator<SolbedexFenceView> CREATOR = new Creator<SolbedexFenceView>() {
        @Override
        public SolbedexFenceView createFromParcel(Parcel in) {
            return new SolbedexFenceView(in);
        }

        @Override
        public SolbedexFenceView[] newArray(int size) {
            return new SolbedexFenceView[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public float getRadius() {
        return radius;
    }

    public List<SolbedexGeometryItem> getGeometries() {
        return geometries;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeFloat(radius);
        // The byte written here must precede the list so that the reading constructor can branch
        // on it.
        if (geometries == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(geometries);
        }
    }
}
