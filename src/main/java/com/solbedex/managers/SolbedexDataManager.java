/*
 * Holds the latest tracking state for the whole process: the initial, current and previous
 * locations, beacons, fences and their views, a distance string and inside and scanning flags.
 * Other classes write through the setters and read through the getters on the one instance
 * returned by getInstance. It does no checks or calculation, so each getter returns null or false
 * until its setter has run. Except for setBeacons, every setter stores the passed reference
 * itself.
 */
package com.solbedex.managers;

import android.location.Location;

import com.solbedex.classes.SolbedexBeacon;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.classes.SolbedexFenceView;

import java.util.ArrayList;

public class SolbedexDataManager {

    /**
     * Created on first use and never reset, so every caller shares the same state.
     */
    private static SolbedexDataManager mInstance = null;

    /**
     * SolbedexGPSManager fills this from the first fix it publishes, and while it is null that
     * manager treats the next fix as the initial one.
     */
    private Location mInitLocation = null;
    private Location mCurrentLocation = null;
    /**
     * SolbedexGPSManager sets this to the location it used as the speed anchor each time it
     * publishes a new current location.
     */
    private Location mPreviousLocation = null;
    private ArrayList<SolbedexBeacon> mBeacons = null;
    private SolbedexFence[] mFences= null;
    private String mMinDistance = null;
    private boolean mInside = false;
    private boolean mScanning = false;
    private ArrayList<SolbedexFenceView> mFenceViews = null;

    public static SolbedexDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new SolbedexDataManager();
        }
        return mInstance;
    }

    private SolbedexDataManager() {

    }

    public void setInitLocation(Location aLocation) { mInitLocation = aLocation; }
    public void setCurrentLocation(Location aLocation) { mCurrentLocation = aLocation; }
    public void setPreviousLocation(Location aLocation) { mPreviousLocation = aLocation; }
    /**
     * Clears the old list first, unless it is the one passed back, then stores a copy, so later
     * changes to aBeacons are not seen here but anyone holding the previous list finds it emptied.
     */
    public void setBeacons(ArrayList<SolbedexBeacon> aBeacons) {
        if (mBeacons != null && mBeacons != aBeacons) {
            mBeacons.clear();
        }
        // Copying a null aBeacons throws NullPointerException.
        mBeacons = new ArrayList<SolbedexBeacon>(aBeacons);
    }
    public void setFences(SolbedexFence[] aFences) { mFences = aFences; }
    public void setMinDistance(String aMinDistance) { mMinDistance = aMinDistance; }
    public void setInside(boolean aInside) { mInside = aInside; }
    public void setScanning(boolean aScanning){ mScanning = aScanning; }
    public void setFenceViews(ArrayList<SolbedexFenceView> aFenceViews) { mFenceViews = aFenceViews; }

    public Location getInitLocation() { return mInitLocation; }
    public Location getCurrentLocation() { return mCurrentLocation; }
    public Location getPreviousLocation() { return mPreviousLocation; }
    /**
     * Returns the stored list itself, so changes a caller makes to it are seen here.
     */
    public ArrayList<SolbedexBeacon> getBeacons() { return mBeacons; }
    public SolbedexFence[] getFences() { return mFences; }
    public String getMinDistance() { return mMinDistance; }
    public boolean getInside() { return mInside; }
    public boolean getScanning(){ return mScanning; }
    public ArrayList<SolbedexFenceView> getFenceViews() {
        return mFenceViews;
    }
}
