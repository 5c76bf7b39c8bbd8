/*
 * Checks each fence against one location point and gathers the results in a single
 * TriggeredEvents, which broadcastDistance then publishes. Point and polygon fences go through a
 * FenceTrigger transition check, and line fences through an intersection check. All other fences
 * are treated as beacon fences and matched by major and minor against the stored beacon list.
 * FenceStateStore keeps the current fence and beacon fence ids between calls, so it decides
 * whether an ENTER is new and which fence an EXIT clears.
 */
package com.solbedex.fencing

import android.content.Context
import android.content.Intent
import android.location.Location
import com.solbedex.api.LocationEvent
import com.solbedex.classes.Beacon2
import com.solbedex.classes.Fence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexSettingsManager
import com.vividsolutions.jts.geom.Geometry
import kotlin.math.abs
import kotlin.math.roundToInt

internal class FenceProcessor(val context: Context) {

    /**
     * Read once on first access and kept for this processor's lifetime. It gates every log call.
     */
    private val mDevMode: Boolean by lazy {
        SolbedexSettingsManager.getInstance(context).isDevMode()
    }
    /**
     * Caches whatever the data manager returned on first use. Its accuracy is passed to every
     * point and polygon transition check.
     */
    private val curLocation: Location by lazy { SolbedexDataManager.getInstance().currentLocation }
    private val prevLocation: Location by lazy { SolbedexDataManager.getInstance().previousLocation }
    /**
     * May be null, and then no beacon fence can match.
     */
    private val beacons by lazy { SolbedexDataManager.getInstance().getBeacons() }

    /** Evaluates every fence against the given location point and collects the triggered events. */
    fun evaluateFences(location_point: Geometry, fences: Array<Fence>): TriggeredEvents {
        val resOffline = TriggeredEvents()
        // Created on each call, but its values come from preferences, so the current ids carry
        // over from earlier evaluations.
        val fenceStateStore = FenceStateStore(context)
        for (fence in fences) {

            val trigger = FenceTrigger(fence, mDevMode)

            if (mDevMode) GeomoLogger.d(this) { "Fence - $fence" }

            // Distance in meters from the fence location to the point. For point fences the radius
            // is subtracted, so a negative value means inside: 30 m from the center of a 50 m
            // fence gives -20.
            var curDistance = GeoDistance.distanceMeters(fence.location, location_point)

            trigger.logEvents()
            // Fences with no active event are skipped fully, so they do not count toward the
            // nearest border distance either.
            if (!trigger.hasActiveEvent()) continue

            when (fence.type) {
                FenceType.POINT.typeName, FenceType.POLYGON.typeName -> {
                    if (mDevMode) GeomoLogger.v(this) { "        Entered - ${fence.fenceId == fenceStateStore.currentFence}" }
                    // Inside is taken from the persisted current fence, not from the geometry.
                    fence.isInside = fence.fenceId == fenceStateStore.currentFence
                    if (fence.type == FenceType.POINT.typeName)
                        curDistance -= fence.radius.toDouble()
                    val event = trigger.checkTransition(curDistance, curLocation.accuracy)
                    if (event != null) {
                        when (event.eventType) {
                            EventType.ENTER.eventName -> {
                                // An ENTER is recorded only when this fence is not already
                                // current, so repeated entries do not add duplicates.
                                if (fenceStateStore.currentFence != fence.fenceId) {
                                    resOffline.events.add(OfflineEvent(event, fence.fenceId))
                                    fenceStateStore.currentFence = fence.fenceId
                                }
                            }
                            // Both EXIT and DWELL are recorded and reset the current fence to 0,
                            // which means no fence.
                            EventType.EXIT.eventName, EventType.DWELL.eventName -> {
                                resOffline.events.add(OfflineEvent(event, fence.fenceId))
                                fenceStateStore.currentFence = 0
                            }
                        }
                    }
                    if (curDistance < 0) {
                        resOffline.markInsideFence()
                        // Flagged only for the current fence while it has no active dwell event.
                        if (fence.isInside && !fence.hasActiveDwellEvent()) resOffline.willBeatAR()
                    }
                    // Being more than 100 m outside clears a stale current fence, even when no
                    // EXIT fired.
                    if (curDistance > 100 && fence.fenceId == fenceStateStore.currentFence)
                        fenceStateStore.currentFence = 0
                    // Makes the nearest-border comparison use magnitude, so -20 becomes 20.
                    curDistance = abs(curDistance)
                }
                FenceType.LINE.typeName -> {
                    if (trigger.intersectsFence(curDistance))
                        // Later crossings overwrite earlier ones, so only the last crossed line in
                        // array order is kept.
                        resOffline.lineCrossedId = fence.fenceId
                }
                else -> {
                    // A fence of any other type that is not a SolbedexFenceBeacon throws
                    // ClassCastException here.
                    val beaconFence = fence as SolbedexFenceBeacon
                    if (mDevMode) GeomoLogger.v(this) { "        Entered - ${beaconFence.fenceId == fenceStateStore.currentBeaconFence}" }
                    if (mDevMode) GeomoLogger.v(this) { "        Proximity: ${beaconFence.proximity}" }
                    // Set once, by the first beacon fence within 150 m.
                    if (curDistance < 150.0 && !resOffline.isInsideBeaconScan)
                        resOffline.markInsideBeaconScan()
                    val foundBeacon: Beacon2? = beacons?.firstOrNull {
                        beaconFence.major == it.major && beaconFence.minor == it.minor
                    }
                    // Cleared only beyond the 150 m match range, so a beacon that stays matched is
                    // not entered again.
                    if (curDistance >= 150.0 && beaconFence.fenceId == fenceStateStore.currentBeaconFence)
                        fenceStateStore.currentBeaconFence = 0
                    // A match needs a beacon with the same major and minor, at the fence's
                    // proximity or closer, within 150 m.
                    if (foundBeacon != null && GeoDistance.isCloserOrEqual(foundBeacon.proximity, beaconFence.proximity)
                        && curDistance < 150.0) {
                        beaconFence.isInside = beaconFence.fenceId == fenceStateStore.currentBeaconFence
                        if (!beaconFence.isInside) {
                            resOffline.events.add(OfflineEvent(
                                beaconEvent(EventType.ENTER.eventName, beaconFence),
                                beaconFence.fenceId))
                            if (mDevMode) GeomoLogger.v(this) { "====== Triggered event: Entered ${fence.name}(${beaconFence.proximity}) ======" }
                        }
                        // DWELL is added on every evaluation while the fence reports isDwelled,
                        // not just once.
                        if (beaconFence.isDwelled) {
                            resOffline.events.add(OfflineEvent(
                                beaconEvent(EventType.DWELL.eventName, beaconFence),
                                beaconFence.fenceId))
                            if (mDevMode) GeomoLogger.v(this) { "====== Triggered event: Dwelled ${fence.name}(${beaconFence.proximity}) ======" }
                        }
                        resOffline.markInsideFence()
                        beaconFence.isInside = true
                        fenceStateStore.currentBeaconFence = beaconFence.fenceId
                    } else if ((beaconFence.isInside && fenceStateStore.currentBeaconFence == 0L)
                        || (!beaconFence.isInside && fenceStateStore.currentBeaconFence == beaconFence.fenceId)) {
                        // EXIT fires when the fence is flagged inside but no beacon fence is
                        // current, or when it is the stored current fence but not flagged inside.
                        resOffline.events.add(OfflineEvent(
                            beaconEvent(EventType.EXIT.eventName, beaconFence),
                            beaconFence.fenceId))
                        if (mDevMode) GeomoLogger.v(this) { "====== Triggered event: Exited ${fence.name}(${beaconFence.proximity}) ======" }
                        fenceStateStore.currentBeaconFence = 0
                        beaconFence.isInside = false
                    }
                }
            }

            // Uses the point and polygon distance after abs, and the raw distance for line and
            // beacon fences.
            if (curDistance < resOffline.nearestBorderDistance)
                resOffline.nearestBorderDistance = curDistance
        }
        return resOffline
    }

    // --- Broadcast distance update ---

    fun broadcastDistance(resOffline: TriggeredEvents) {
        val distanceToBorder =
            if (resOffline.nearestBorderDistance < Double.MAX_VALUE / 2)
                resOffline.nearestBorderDistance.roundToInt().toString()
            else "N/A"
        SolbedexDataManager.getInstance().setMinDistance(distanceToBorder)
        SolbedexDataManager.getInstance().setInside(resOffline.isInsideFence)
        // Listeners get the same string and inside flag that were just stored in the data manager.
        context.sendBroadcast(Intent().apply {
            action = "SOLBEDEX_NEW_DISTANCE"
            putExtra("distance", distanceToBorder)
            putExtra("inside", resOffline.isInsideFence)
        })
    }

    companion object {
        /** The beacon fence's own message for [eventName], or a default event when it has none. */
        private fun beaconEvent(eventName: String, beaconFence: SolbedexFenceBeacon): LocationEvent =
            beaconFence.buildMessage(eventName) ?: LocationEvent(100, eventName, null, null)
    }
}
