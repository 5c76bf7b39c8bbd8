/*
 * Holds offline state: the nearest border distance, queued events, and flags that the mark methods
 * only ever set to true. The no-argument constructor starts at Double.MAX_VALUE, an empty list, a
 * lineCrossedId of -1 and false flags.
 */
package com.solbedex.fencing

data class OfflineData (
    var nearestBorder: Double,
    val events: ArrayList<OfflineEvent>,
    var insideFence: Boolean,
    var lineCrossedId: Long,
    var insideBeaconScan: Boolean,
    var activityRecognitionUse: Boolean) {

    constructor(): this(
        Double.MAX_VALUE,
        arrayListOf(),
        false,
        -1,
        false,
        false,
    )

    fun markInsideFence() {
        insideFence = true
    }

    fun markInsideBeaconScan() {
        insideBeaconScan = true
    }

    fun markActivityRecognitionUse() {
        activityRecognitionUse = true
    }
}
