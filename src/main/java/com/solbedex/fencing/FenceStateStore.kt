/*
 * Keeps the ids of the current fence and beacon fence in shared preferences, where 0 means none,
 * and writes them asynchronously through apply. It also hands out a notification id.
 */
package com.solbedex.fencing

import android.content.Context

/** Persists the ids of the fence and the beacon fence the device is currently inside. */
internal class FenceStateStore(context: Context) : SharedPrefsStore(context) {

    var currentFence: Long
        get() = prefs.getLong("current_fence", 0L)
        set(id) {
            prefs.edit().putLong("current_fence", id).apply()
        }

    var currentBeaconFence: Long
        get() = prefs.getLong("current_beacon_fence", 0L)
        set(id) {
            prefs.edit().putLong("current_beacon_fence", id).apply()
        }

    /**
     * Returns the stored id. On the first call this is 111, and a time-based id is saved, which
     * every later call returns. That saved id is currentTimeMillis cut down to an Int, so it may
     * be negative.
     */
    fun getNotificationId(): Int {
        val defaultValue = 111
        val id = prefs.getInt("current_notification_id", defaultValue)
        val newId = System.currentTimeMillis().toInt()
        if (id == defaultValue)
            prefs.edit().putInt("current_notification_id", newId).apply()

        return id
    }

    companion object
}
