/*
 * Holds one beacon reading: its identity (UUID, major, minor), proximity, transmit power and RSSI.
 * All fields are final and set once in the constructor.
 */
package com.solbedex.classes;

/**
 * Beacon data structure
 */
public class SolbedexBeacon {

    final private String mUUID;
    final private int mMajor;
    final private int mMinor;
    final private String mProximity;
    final private int mTxPower;
    final private int mRSSI;

    public SolbedexBeacon(String uuid, int major, int minor, String proximity, int txPower, int RSSI) {
        this.mUUID = uuid;
        this.mMajor = major;
        this.mMinor = minor;
        this.mProximity = proximity;
        this.mTxPower = txPower;
        this.mRSSI = RSSI;
    }

    public String getUUID() {
        return mUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getProximity() {
        return mProximity;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public int getRSSI() {
        return mRSSI;
    }
}
