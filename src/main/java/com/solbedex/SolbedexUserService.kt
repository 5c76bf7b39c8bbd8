/*
 * Gives apps an Android service base that relays SDK broadcasts to abstract callbacks and switches
 * itself between foreground and background. onCreate registers one non-exported receiver on the
 * application context for six actions. Each branch pulls its data from the intent or from
 * SolbedexDataManager and calls the subclass only when that data is present. onStartCommand picks
 * the foreground state from the intent action and, from Android O onward, shows or removes the
 * notification built from the three abstract notification properties. onDestroy undoes the
 * registration and cancels the timer.
 */
package com.solbedex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.IBinder
import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.fencing.FenceStateStore
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.services.EventBroadcaster
import java.util.Timer

abstract class SolbedexUserService : Service() {

    private val locationUpdateChannelName = "Acme location update"
    private val fenceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without an action is ignored.
            val action = intent.action ?: return
            when (action) {
                "BroadcastInitLocation" -> {
                    // The location is read from the singleton, because this broadcast carries no
                    // location extra.
                    val location: Location? = SolbedexDataManager.getInstance().initLocation
                    if (location != null) { newInitLocation(location) }
                }
                "SOLBEDEX_NEW_DISTANCE" -> {
                    val distance = intent.extras?.getString("distance")
                    // Bundle.getBoolean gives false for a missing key, so inside is null only when
                    // the intent has no extras at all.
                    val inside = intent.extras?.getBoolean("inside")
                    if (distance != null && inside != null) { newDistance(distance, inside) }
                }
                "SOLBEDEX_BEACON_SCAN" -> {
                    intent.extras?.getBoolean("scanning")?.let {
                        beaconScan(it)
                    }
                }
                "SOLBEDEX_NEW_FENCE_LIST" -> {
                    // A parcel that cannot be read is logged and skipped, so the receiver keeps
                    // running and newFenceList is not called.
                    try {
                        intent.extras?.getParcelableArrayList<SolbedexFenceView>("fences")?.let {
                            newFenceList(it)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "SolbedexActionData" -> {
                    (intent.getSerializableExtra("SolbedexActionDataContent") as SolbedexActionData?)?.let {
                        // A missing extra casts to null, so the callback is skipped.
                        solbedexActionData(it)
                    }
                }
                "SolbedexActionBasic" -> {
                    (intent.getSerializableExtra("SolbedexActionBasicContent") as SolbedexActionBasic?)?.let {
                        // As above, this is reached only when the basic action extra is present.
                        solbedexActionBasic(it)
                    }
                }
            }
        }
    }

    abstract fun newInitLocation(location: Location)

    abstract fun newDistance(distance: String, inside: Boolean)

    abstract fun beaconScan(scanning: Boolean)

    abstract fun newFenceList(fences: ArrayList<SolbedexFenceView>)

    abstract fun solbedexActionData(solbedexActionData: SolbedexActionData)

    abstract fun solbedexActionBasic(solbedexActionBasic: SolbedexActionBasic)

    /**
     * If any of the three notification properties is null, no foreground notification is shown.
     */
    abstract val notificationTitle: String?

    abstract val notificationSmallIconId: Int?

    abstract val notificationIntent: Intent?

    private var foregroundState = true

    private val timer = Timer()

    override fun onCreate() {
        super.onCreate()

        // Every action handled in the when above must be added here, otherwise it never reaches
        // the receiver.
        val fenceReceiverFilter = IntentFilter()
        fenceReceiverFilter.addAction("BroadcastInitLocation")
        fenceReceiverFilter.addAction("SOLBEDEX_NEW_DISTANCE")
        fenceReceiverFilter.addAction("SOLBEDEX_BEACON_SCAN")
        fenceReceiverFilter.addAction("SOLBEDEX_NEW_FENCE_LIST")
        fenceReceiverFilter.addAction("SolbedexActionData")
        fenceReceiverFilter.addAction("SolbedexActionBasic")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(
            applicationContext,
            fenceReceiver,
            fenceReceiverFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_SERVICE turns foreground mode off and ACTION_FOREGROUND turns it on. A null
        // intent, as after a sticky restart, or any other action keeps the last state, which
        // starts as true.
        when (intent?.action) {
            ACTION_SERVICE -> foregroundState = false
            ACTION_FOREGROUND -> foregroundState = true
        }

        // Below Android O neither branch runs, so no notification is posted and none is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundState) {
                createForegroundNotification()
            } else {
                // Passing true also removes the notification that was shown before.
                stopForeground(true)
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY
    }

    @Keep
    companion object {
        /**
         * These strings are the intent actions that onStartCommand compares against, not extra
         * keys.
         */
        const val ACTION_SERVICE = "service_state"
        const val ACTION_FOREGROUND = "foreground_state"
    }

    private fun createForegroundNotification() {
        if (notificationSmallIconId == null || notificationIntent == null || notificationTitle == null) {
            return
        }
        // The channel has to exist before a notification is posted on it from Android O onward.
        createNotificationChannel()
        // Android S and later require an explicit mutability flag, so those versions get
        // FLAG_IMMUTABLE and older ones get 0.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
        notificationSmallIconId?.let {
            // Uses EventBroadcaster's channel id, the same source createNotificationChannel draws
            // its channel from.
            val builder = NotificationCompat.Builder(this, EventBroadcaster.channelId)

            val notification: Notification =
                builder
                    .setContentTitle(notificationTitle)
                    .setSmallIcon(it)
                    .setContentIntent(pendingIntent)
                    .build()

            // The notification id comes from FenceStateStore on each call.
            startForeground(createNotificationId(), notification)
        }
        return
    }

    private fun createNotificationId(): Int {
        return FenceStateStore(this).getNotificationId()
    }

    override fun onDestroy() {
        // Each cleanup step has its own try block, so a failure in one does not stop the other or
        // super.onDestroy.
        try {
            timer.cancel()
        } catch (ignored: Exception) {
        }

        try {
            // The receiver was registered on the application context
            applicationContext.unregisterReceiver(fenceReceiver)
        } catch (ignored: Exception) {
        }

        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returns null, so the service cannot be bound and only runs through start commands.
        return null
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel: NotificationChannel = EventBroadcaster.createNotificationChannel()
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            // With no NotificationManager, the channel is not created and the method returns
            // quietly.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }
}
