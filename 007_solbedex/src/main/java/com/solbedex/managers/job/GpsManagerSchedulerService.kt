/*
 * Runs as a scheduled job that collects a short burst of location fixes and publishes the best one
 * to SolbedexDataManager. onStartJob picks a request priority from preferences and calls
 * startLocationUpdate, which asks the fused provider for up to minLocations fixes and posts a
 * timeout. processLocations runs once minLocations fixes have arrived or the timeout fires; it
 * stops the updates, keeps the most accurate fix and hands it to updateLocation. The first stored
 * fix becomes the initial location, and later fixes become the current location with a computed
 * speed; each is announced by a broadcast that carries no extras. The fix list and the running
 * flag live in the companion object, so every instance of the service shares them.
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
import com.solbedex.managers.SolbedexPreferences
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

    private val newInitLocationAction = "BroadcastInitLocation"
    private val newCurrentLocationAction = "BroadcastCurrentLocation"
    /**
     * Receivers filter on these action strings and then read the stored locations from
     * SolbedexDataManager, because the broadcasts themselves carry no data.
     */
    val NEW_INIT_LOCATION: String
        get() = newInitLocationAction
    val NEW_CURRENT_LOCATION: String
        get() = newCurrentLocationAction

    /**
     * These values give 1000 ms between requested updates, a fastest interval of 0 ms, and a limit
     * of 10000 ms on how long a run waits for fixes.
     */
    private val msPerSecond = 1000
    private val intervalSeconds = 1
    private val intervalMillis = (msPerSecond * intervalSeconds).toLong()
    private var fastestIntervalSeconds = 0
    private val fastestIntervalMillis = (msPerSecond * fastestIntervalSeconds).toLong()
    private val minLocations = 4
    private val expirySeconds = 10
    private val expiryMillis = msPerSecond * expirySeconds

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, and
     * the expiry runnable later runs on that looper.
     */
    private var handler = Handler()

    private var priority = 0

    private var devMode = false

    private var locationClient: FusedLocationProviderClient? = null

    private var jobParams: JobParameters? = null

    companion object {
        private val locationArray = ArrayList<Location>()

        /**
         * Prevents overlapping runs: it is set in onStartJob and cleared on each path that ends a
         * run, namely a missing permission, no fixes, a delivered fix and onStopJob.
         */
        private var jobRunning = false
    }

    private val locationComparator: Comparator<Location> = LocationComparator()

    private val locationCallback: LocationResultCallback = LocationResultCallback()

    private fun startLocationUpdate() {

        if (devMode)
            Log.i(logTag, "Starting location update...")

        val mLocationRequest = LocationRequest()

        mLocationRequest.priority = priority
        mLocationRequest.interval = intervalMillis
        mLocationRequest.fastestInterval = fastestIntervalMillis
        // numUpdates limits the provider to minLocations fixes, which is the same count at which
        // the callback starts processing.
        mLocationRequest.numUpdates = minLocations

        if (ActivityCompat.checkSelfPermission(this.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (devMode)
                Log.i(logTag, "Failed! Permission not granted")
            jobRunning = false
            return
        }

        // Any registration left from an earlier run is removed before the new request, so the
        // callback receives fixes only from this request.
        if (locationClient != null) {
            locationClient!!.removeLocationUpdates(locationCallback)
        }

        locationClient = LocationServices.getFusedLocationProviderClient(this)

        locationClient?.let {
            it.removeLocationUpdates(locationCallback)
            it.requestLocationUpdates(mLocationRequest, locationCallback, null)
        }

        // After expiryMillis the timeout processes whatever fixes have arrived, so a run ends even
        // when fewer than minLocations fixes come in.
        handler.postDelayed(
            object : Runnable {
                override fun run() {

                    if (devMode)
                        Log.i(logTag, "Location update time has expired.")
                    processLocations()
                }
            }, expiryMillis.toLong())
    }

    private fun stopLocationUpdate() {

        if (devMode)
            Log.i(logTag, "Stopping location update...")

        // Clearing all handler messages drops the pending timeout, so a run that already reached
        // minLocations is not processed a second time when the timer would have fired.
        handler.removeCallbacksAndMessages(null)

        if (locationClient != null) {
            locationClient!!.removeLocationUpdates(locationCallback)
        }
    }

    private fun processLocations() {

        stopLocationUpdate()

        if (locationArray.size > 0) {

            if (devMode)
                Log.i(logTag, "Processing locations...")

            // The comparator puts the smallest accuracy radius first, so the most accurate fix is
            // used.
            Collections.sort(locationArray, locationComparator)

            // Example: fixes with accuracy 25, 8 and 12 m sort to 8, 12, 25, so the 8 m fix is
            // kept and the other two are discarded with the clear.
            val bestResult = locationArray[0]

            updateLocation(bestResult)
            locationArray.clear()
        }
        else {

            if (devMode)
                Log.i(logTag, "There are no locations available.")

            // With no fixes at all the run ends and the flag is cleared, so a later job can retry.
            jobRunning = false
        }

        // The fix is processed or the timeout has ended the run, so the job is finished.
        jobFinished(jobParams, false)

    }

    private fun updateLocation(location: Location) {

        // Only the first delivered fix becomes initLocation and gets no speed; every later fix is
        // handled as a current-location update.
        if (SolbedexDataManager.getInstance().initLocation == null) {
            if (devMode)
                Log.i(logTag, "Setting new initial location...")

            SolbedexDataManager.getInstance().initLocation = location
            jobRunning = false

            if (this.applicationContext != null) {
                val intent = Intent()
                intent.action = newInitLocationAction
                this.applicationContext.sendBroadcast(intent)
            }
            else {
                if (devMode)
                    Log.i(logTag, "Can't send NEW_INIT_LOCATION intent: Context is null")
            }
        }
        else {

            // On the first update after the initial fix there is no current location yet, so the
            // speed is measured from the initial location.
            val prevLocation = SolbedexDataManager.getInstance().currentLocation
                ?: SolbedexDataManager.getInstance().initLocation

            // Elapsed seconds keep their fraction; fixes with the same time give 0 s and an
            // infinite or NaN speed, reset below.
            val timeDeltaSeconds = (location.time - prevLocation!!.time) / 1000.0

            val distance: Float = prevLocation.distanceTo(location) // Distance in meters.

            // Example: 50 m covered between fixes 10000 ms apart gives 10.0 s and a speed of 5
            // m/s.
            var speed = (distance / timeDeltaSeconds).toFloat() // Meters per second.

            if (speed.isNaN() || speed.isInfinite() || speed < 0) {
                speed = 0f
            }

            location.speed = speed

            if (devMode)
                Log.i(logTag, "Setting new current location...")

            // The old current location is kept as previousLocation before it is replaced, so the
            // last two points stay available together.
            SolbedexDataManager.getInstance().previousLocation = prevLocation
            SolbedexDataManager.getInstance().currentLocation = location
            // The running flag is cleared once the location is delivered, so a later job start is
            // accepted.
            jobRunning = false

            if (this.applicationContext != null) {
                val intent = Intent()
                intent.action = newCurrentLocationAction
                this.applicationContext.sendBroadcast(intent)
            }
            else {
                if (devMode)
                    Log.i(logTag, "Can't send NEW_CURRENT_LOCATION intent: Context is null")
            }

        }

    }

    private class LocationComparator : Comparator<Location> {

        override fun compare(a: Location?, b: Location?): Int {

            // Sorts by ascending accuracy radius; compareValues places a null value before any
            // number.
            return compareValues(a?.accuracy, b?.accuracy)
        }
    }

    private inner class LocationResultCallback : LocationCallback() {

        override fun onLocationResult(locationResult: LocationResult?) {

            if (locationResult != null) {

                val lastLocation = locationResult.lastLocation

                // Only the newest fix of each result is added; any older fixes batched in the same
                // result are skipped.
                locationArray.add(lastLocation)

                val size = locationArray.size

                if (size >= minLocations) {
                    processLocations()
                }
            }
        }
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        stopLocationUpdate()
        jobRunning = false

        // Returning false tells the scheduler not to reschedule this job after it is stopped.
        return false
    }

    /**
     * Starts a location update unless one is already running; the job stays running until the
     * update is processed or times out.
     */
    override fun onStartJob(params: JobParameters?): Boolean {

        if (!jobRunning) {
            jobRunning = true
            jobParams = params

            devMode = SolbedexPreferences.getInstance(this.applicationContext).isDevMode

            if (devMode)
                Log.i(logTag, "Location update request accepted...")

            // Stored priorities 0, 1 and 2 map to low power, balanced and high accuracy; any other
            // value falls back to balanced.
            when (SolbedexPreferences.getInstance(this.applicationContext).gpsPriority) {
                0 -> {
                    priority = LocationRequest.PRIORITY_LOW_POWER
                    if (devMode) {
                    }
                }
                1 -> {
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    if (devMode) {

                    }
                }
                2 -> {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    if (devMode) {

                    }
                }
                else -> priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }

            startLocationUpdate()

            // True keeps the job running until processLocations finishes it; false if permission
            // was missing and the run has already ended.
            return jobRunning
        }

        // A start that arrives while another run is active is declined at once, and the scheduler
        // treats that job as already complete.
        return false
    }

}
