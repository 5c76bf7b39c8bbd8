/*
 * Process-wide store, reached through getInstance(), that other components fill and read:
 * locations, the latest beacon records and the fence array. The instance is created lazily on the
 * first call and every field starts null, so readers must expect null before the matching setter
 * runs. Setters keep references as given, except setBeacons, which copies.
 */
package com.solbedex.managers;

import android.location.Location;

import com.solbedex.classes.BeaconRecord;
import com.solbedex.classes.Fence;

import java.util.ArrayList;

public class SolbedexDataManager {
    // singleton instance
    private static SolbedexDataManager theInstance;

    // initial location
    private Location initLocation = null;
    // current location
    private Location currentLocation = null;
    // previous location
    private Location previousLocation = null;
    // current beacons
    private ArrayList<BeaconRecord> beacons = null;
    // array of fences
    private Fence[] fences = null;

    // get singleton instance
    public static SolbedexDataManager getInstance() {
        if (theInstance == null) {
            theInstance = new SolbedexDataManager();
        }

        return theInstance;
    }

    // private constructor
    private SolbedexDataManager() {

    }

    // setters -------------------------------------------------------------------------------------------------------------------------------------------
    public void setInitLocation(Location initLocation) { this.initLocation = initLocation; }
    public void setCurrentLocation(Location currentLocation) { this.currentLocation = currentLocation; }
    public void setPreviousLocation(Location previousLocation) { this.previousLocation = previousLocation; }
    public void setBeacons(ArrayList<BeaconRecord> beacons) {
        // clear old beacons
        if(this.beacons != null) this.beacons.clear();

        // Clearing first empties the list any earlier getBeacons caller still holds; the copy then
        // keeps the stored list apart from the caller's, and a null argument throws
        // NullPointerException.
        this.beacons = new ArrayList<BeaconRecord>(beacons);
    }
    public void setFences(Fence[] fences) { this.fences = fences; }

    // getters -------------------------------------------------------------------------------------------------------------------------------------------
    public Location getInitLocation() { return initLocation; }
    public Location getCurrentLocation() {
        return currentLocation;
    }
    public Location getPreviousLocation() { return previousLocation; }
    /**
     * Returns the live stored list, which the next setBeacons clears.
     */
    public ArrayList<BeaconRecord> getBeacons() { return beacons; }
    public Fence[] getFences() { return fences; }

}
