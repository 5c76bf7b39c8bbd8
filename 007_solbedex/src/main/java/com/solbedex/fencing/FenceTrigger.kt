/*
 * Decides, on each location update, whether a single fence has been entered, dwelled in or exited,
 * and whether the path between the previous and current location crosses it. checkTransition takes
 * a signed distance that is zero or negative inside, as GeoDistance.distanceMeters returns it, and
 * keeps the result in the fence's own inside flag, so that state lives on the Fence and not here.
 * intersectsFence reads both locations from the SolbedexDataManager singleton and lets JTS test
 * the travelled segment against the fence geometry.
 */
package com.solbedex.fencing

import android.location.Location
import com.solbedex.api.LocationEvent
import com.solbedex.classes.Fence
import com.solbedex.managers.SolbedexDataManager
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader

class FenceTrigger(private val fence: Fence, private val verbose: Boolean) {
    /**
     * Built on the first call to intersectsFence and then reused by later calls on this trigger.
     */
    private val wkt: WKTReader by lazy { WKTReader() }

    /**
     * Visits every event, even after finding an active one. A fence with no events gives false.
     */
    fun hasActiveEvent(): Boolean {
        var hasActive = false
        for (event in fence.events) {
            if (verbose) {
                val message: String = "        Event - id(${event.eventId}) type(${event.eventType}) active(${event.isActive()})"
            }
            if (event.isActive()) {
                hasActive = true
            }
        }

        return hasActive
    }

    fun logEvents() {
        if (!verbose) {
            return
        }
        for (event in fence.events) {
            val message: String =
                "        Event - id(${event.eventId}) type(${event.eventType}) active(${event.isActive()})"
        }

    }

    /**
     * Entering needs a distance of zero or less. Exiting needs a distance beyond margin, so a
     * fence that is inside keeps its state in the band between 0 and margin and does not flicker.
     * For example, with margin 20 and the fence inside, a distance of 15 returns null, while 25
     * returns an exit and clears the flag.
     */
    fun checkTransition(distance: Double, margin: Float): LocationEvent? {
        if (verbose) {
            val message: String = "Distance to ${fence.name} zone = $distance"
        }
        if (distance <= 0.0) {
            if (!fence.isInside()) {
                if (verbose) {
                    val message: String = "====== Triggered event: Entered ${fence.name} ======"
                }
                fence.setInside(true)
                return fence.buildMessage(EventType.ENTER.eventName)
            } else if (fence.isDwelled()) {
                    if (verbose) {
                        val message: String = "====== Triggered event: Dwelled ${fence.name} ======"
                    }
                    return fence.buildMessage(EventType.DWELL.eventName)
            }
        } else if (fence.isInside() && distance - margin > 0) {
            if (verbose) {
                val message: String = "====== Triggered event: Exited ${fence.name} ======"
            }
            fence.setInside(false)
            return fence.buildMessage(EventType.EXIT.eventName)
        }

        return null
    }

    /**
     * Returns true when the straight segment from the previous location to the current one touches
     * fence.location. This can catch a fence that was crossed between two updates even when
     * neither point lies inside it.
     */
    fun intersectsFence(distance: Double): Boolean {
        val solbedexDataManager :SolbedexDataManager = SolbedexDataManager.getInstance()
        val currentLocation: Location = solbedexDataManager.getCurrentLocation()
        val oldLocation = SolbedexDataManager.getInstance().previousLocation

        if (verbose) {
            val message = "Distance to ${fence.name} zone = $distance"
        }
        // Path travelled since the previous location, as a WKT line
        val linePath =
            "LINESTRING (${oldLocation.getLongitude()} ${oldLocation.getLatitude()}, ${currentLocation.getLongitude()} ${currentLocation.getLatitude()})"
        // WKT puts x before y, which is why longitude comes first in each point above. If parsing
        // fails, geom stays null and the method returns false.
        var geom: Geometry? = null

        try {
            geom = wkt.read(linePath)
        } catch (e: ParseException) {
            e.printStackTrace()
            val map: HashMap<String, String> = hashMapOf("line_path" to linePath)
        }

        if (geom != null && GeoDistance.intersects(fence.location, geom)) {
            return true
        }

        return false
    }
}
