/*
 * Holds process-wide state that the beacon and location managers write and other code reads: the
 * first, current and previous location fixes, the latest beacon list, fences, fence views and a
 * few flags. Access is through one lazily created instance with plain setters and getters. No
 * change notification happens here; writers send their own broadcasts after storing values.
 */
package com.solbedex.managers;

import android.location.Location;

import com.solbedex.classes.Beacon2;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.classes.Fence;

import java.util.ArrayList;

public class SolbedexDataManager {
  
  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static SolbedexDataManager instance;
  
  private Location initLocation = null;
  private Location currentLocation = null;
  private Location previousLocation = null;
  
  /**
   * Null until the first setBeacons call.
   */
  private ArrayList<Beacon2> beacons = null;
  private Fence[] fences = null;
  
  private String minDistance = null;
  
  private boolean inside = false;
  private boolean scanning = false;
  
  private ArrayList<SolbedexFenceView> fenceViews = null;
  
  public static SolbedexDataManager getInstance() {
    if (instance == null) {
      instance = new SolbedexDataManager();
    }
    
    return instance;
  }
  
  private SolbedexDataManager() {
    
  }
  
  public void setInitLocation(Location _initLocation) {
    initLocation = _initLocation;
  }
  
  public void setCurrentLocation(Location _currentLocation) {
    currentLocation = _currentLocation;
  }
  
  public void setPreviousLocation(Location _previousLocation) {
    previousLocation = _previousLocation;
  }
  
  /**
   * Stores a copy, so later changes to the caller's list do not show here. The old list is cleared
   * first, which also empties it for anyone still holding it from getBeacons. A null argument
   * throws.
   */
  public void setBeacons(ArrayList<Beacon2> _beacons) {
    if (beacons != null) {
      beacons.clear();
    }
    
    beacons = new ArrayList<>(_beacons);
  }
  
  public void setFences(Fence[] _fences) {
    fences = _fences;
  }
  
  public void setMinDistance(String _minDistance) {
    minDistance = _minDistance;
  }
  
  public void setInside(boolean _inside) {
    inside = _inside;
  }
  
  public void setScanning(boolean _scanning) {
    scanning = _scanning;
  }
  
  public void setFenceViews(ArrayList<SolbedexFenceView> _fenceViews) {
    fenceViews = _fenceViews;
  }
  
  public Location getInitLocation() {
    return initLocation;
  }
  
  public Location getCurrentLocation() {
    return currentLocation;
  }
  
  public Location getPreviousLocation() {
    return previousLocation;
  }
  
  /**
   * Returns the stored list itself, not a copy.
   */
  public ArrayList<Beacon2> getBeacons() {
    return beacons;
  }
  
  public Fence[] getFences() {
    return fences;
  }
  
  public String getMinDistance() {
    return minDistance;
  }
  
  public boolean getInside() {
    return inside;
  }
  
  public boolean getScanning() {
    return scanning;
  }
  
  public ArrayList<SolbedexFenceView> getFenceViews() {
    return fenceViews;
  }
}
