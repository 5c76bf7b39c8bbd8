/*
 * Runs one short burst of fused location updates each time a job start is accepted, keeps the most
 * accurate fix, stores it in SolbedexDataManager and broadcasts that a new location is ready.
 * onStartJob picks a priority from the battery mode and calls startLocationUpdate, which asks for
 * up to four fixes one second apart and posts a ten second timeout. The fourth buffered fix or the
 * timeout then calls processLocations, which stops updates, picks the best fix, passes it to
 * updateLocation and finishes the job. The buffer and the running flag sit in the companion
 * object, so every instance shares them.
 */
package com.solbedex.managers.job

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexSettingsManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.Collections

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("LongLogTag")
class GpsManagerSchedulerService : JobService() {

    private val logTag = "SolbedexGpsManagerSchedulerService"
    private val initLocationAction = "BroadcastInitLocation"
    private val currentLocationAction = "BroadcastCurrentLocation"

    private val millisPerSecond: Int = 1000 // a second
    private val secondsInterval: Int = 1 // 1 second update rate
    /**
     * 1000 ms times 1 second gives a 1000 ms interval between requested updates.
     */
    private val intervalMillis = (millisPerSecond * secondsInterval).toLong()
    private var fastestIntervalSeconds: Int = 0
    /**
     * Computed once at construction from fastestIntervalSeconds, which is 0 then, so this is 0 ms;
     * later changes to fastestIntervalSeconds do not reach it.
     */
    private val fastestIntervalMillis = (millisPerSecond * fastestIntervalSeconds).toLong()
    private val minLocationCount: Int = 4
    private val timeoutSeconds: Int = 10 // 10 seconds update timeout
    /**
     * 1000 ms times 10 gives the 10000 ms timeout posted by startLocationUpdate.
     */
    private val timeoutMillis = millisPerSecond * timeoutSeconds

    private val handler = Handler()
    private var priority: Int = 0
    private var devMode: Boolean = false

    private var locationClient: FusedLocationProviderClient? = null
    private var jobParams: JobParameters? = null
    private val accuracyComparator = AccuracyComparator
    private val locationCallback: LocationUpdateCallback = LocationUpdateCallback()

    val NEW_INIT_LOCATION: String
        get() = initLocationAction

    val NEW_CURRENT_LOCATION: String
        get() = currentLocationAction

    private inner class LocationUpdateCallback : LocationCallback() {
        /**
         * Each result adds only its last location, so one result with several fixes counts once
         * toward the four that end the run early.
         */
        override fun onLocationResult(locationResult: LocationResult?) {
            if (locationResult != null) {
                locationBuffer.add(locationResult.lastLocation)

                val bufferSize = locationBuffer.size

                if (bufferSize >= minLocationCount)
                    processLocations()
            }
        }
    }

    /**
     * Sorts by ascending accuracy radius, so the smallest radius comes first: radii 5, 20, 12 sort
     * as 5, 12, 20.
     */
    private object AccuracyComparator : Comparator<Location> {
        override fun compare(locationA: Location, locationB: Location): Int {
            return when {
                locationA.accuracy < locationB.accuracy -> -1
                locationA.accuracy > locationB.accuracy -> 1
                else -> 0
            }
        }
    }

    /**
     * Either fine or coarse permission is enough to continue; with neither, no timeout is posted
     * and onStartJob sees the cleared flag and returns false.
     */
    private fun startLocationUpdate() {
        if (devMode) Log.i(logTag, "Starting location update...")
        val locationRequest = LocationRequest()
        locationRequest.priority = priority
        locationRequest.interval = intervalMillis
        locationRequest.fastestInterval = fastestIntervalMillis
        locationRequest.numUpdates = minLocationCount

        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (devMode) Log.i(logTag, "Failed! Permission not granted")
            locationUpdateRunning = false
            return
        }

        // Detaches the callback from any earlier client before a new client replaces it, so old
        // requests no longer feed the shared buffer.
        locationClient?.removeLocationUpdates(locationCallback)
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        locationClient?.let {
            it.removeLocationUpdates(locationCallback)
            it.requestLocationUpdates(locationRequest, locationCallback, null)
        }

        // Stop location updates after timeout has expired
        handler.postDelayed({
            // Runs after 10000 ms unless four fixes arrived first, since processLocations then
            // clears this pending callback through stopLocationUpdate.
            if (devMode) Log.i(logTag, "Location update time has expired.")
            processLocations()
        }, timeoutMillis.toLong())
    }

    private fun stopLocationUpdate() {
        if (devMode) Log.i(logTag, "Stopping location update...")
        // Clearing every pending message removes the timeout, so processLocations does not run a
        // second time for the same run.
        handler.removeCallbacksAndMessages(null)
        locationClient?.removeLocationUpdates(locationCallback)
    }

    private fun processLocations() {
        // Reached from the callback or the timeout, whichever comes first; stopping first keeps
        // the other path from firing again.
        stopLocationUpdate()
        if (locationBuffer.size > 0) {
            if (devMode) Log.i(logTag, "Processing locations...")
            // Index 0 after this sort holds the location with the smallest accuracy value.
            Collections.sort(locationBuffer, accuracyComparator)
            val bestLocation = locationBuffer[0]
            updateLocation(bestLocation)
            // Emptied so the next run's fixes are not mixed with this run's.
            locationBuffer.clear()
        } else {
            if (devMode) Log.i(logTag, "There are no locations available.")
            // With no fixes the run ends and the flag is cleared, so a later job can try again.
            locationUpdateRunning = false
        }
        // The fix is processed or the timeout has ended the run, so the job is finished.
        jobFinished(jobParams, false)
    }

    /**
     * The first fix ever stored becomes initLocation without a speed; every later one becomes
     * currentLocation with a speed measured from the fix before it.
     */
    private fun updateLocation(location: Location) {
        val solbedexDataManager = SolbedexDataManager.getInstance()
        var previousLocation: Location?
        if (solbedexDataManager.initLocation == null) {
            if (devMode) Log.i(logTag, "Setting new initial location...")
            solbedexDataManager.initLocation = location
            locationUpdateRunning = false
            if (applicationContext != null) {
                val intent = Intent()
                intent.action = initLocationAction
                applicationContext.sendBroadcast(intent)
            } else if (devMode) Log.i(logTag, "Can't send NEW_INIT_LOCATION intent: Context is null")
        }
        else {
            previousLocation = solbedexDataManager.currentLocation
            // With no current location yet, the second stored fix is measured against the initial
            // one.
            previousLocation = previousLocation ?: solbedexDataManager.initLocation

            // Elapsed seconds keep their fraction: fixes 1500 ms apart give 1.5, so 30 m yields
            // 20 m/s; fixes with the same time give 0 and an infinite or NaN speed.
            val timeDeltaSeconds = (location.time - previousLocation!!.time) / 1000.0
            val speed = (previousLocation.distanceTo(location) / timeDeltaSeconds).toFloat()
            // A negative speed, as when the new fix has an earlier time than the previous one, is
            // stored as 0 like NaN and infinity.
            location.speed = when {
                (speed.isNaN() || speed.isInfinite() || speed < 0) -> 0.0f
                else -> speed
            }

            if (devMode) Log.i(logTag, "Setting new current location...")
            solbedexDataManager.previousLocation = previousLocation
            solbedexDataManager.currentLocation = location
            locationUpdateRunning = false
            if (applicationContext != null) {
                val intent = Intent()
                intent.action = currentLocationAction
                applicationContext.sendBroadcast(intent)
            } else if (devMode) Log.i(logTag, "Can't send NEW_CURRENT_LOCATION intent: Context is null")
        }
    }

    /**
     * Returning false tells the scheduler not to reschedule this stopped job.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        stopLocationUpdate()
        locationUpdateRunning = false
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // The static flag drops overlapping job starts until the current request delivers a
        // location, times out without one, fails on permission or the job is stopped.
        if(!locationUpdateRunning) {
            locationUpdateRunning = true
            jobParams = params
            val solbedexSettingsManager = SolbedexSettingsManager.getInstance(applicationContext)
            devMode = solbedexSettingsManager.isDevMode()
            if (devMode) Log.i(logTag, "Location update request accepted...")
            // Mode 0 maps to low power, 1 to balanced, 2 to high accuracy, and any other value
            // falls back to balanced.
            when (solbedexSettingsManager.getBatteryMode()) {
                0 -> priority = LocationRequest.PRIORITY_LOW_POWER
                1 -> priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                2 -> priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                else -> priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }
            startLocationUpdate()
            // True keeps the job running until processLocations finishes it; false if permission
            // was missing and the run has already ended.
            return locationUpdateRunning
        }
        // A run is already in progress, so this start does no work and is reported as finished.
        return false
    }

    companion object {
        /**
         * A plain ArrayList shared across instances, written by the location callback and read and
         * cleared by processLocations.
         */
        private val locationBuffer: ArrayList<Location> = ArrayList()
        private var locationUpdateRunning: Boolean = false
    }
}
