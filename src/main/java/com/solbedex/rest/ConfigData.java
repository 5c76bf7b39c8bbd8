/*
 * Carries two server configuration integers, read back through getters. The constructor parameter
 * location_services fills the field serialized as location_service, and getLocationServices
 * returns that same field.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class ConfigData {
    @SerializedName("observe_interval")
    private int observe_interval;
    @SerializedName("location_service")
    private int location_service;

    public ConfigData(int observe_interval, int location_services) {
        this.observe_interval = observe_interval;
        this.location_service = location_services;
    }

    public int getObserveInterval() {
        return observe_interval;
    }

    public int getLocationServices() {
        return location_service;
    }
}
