/*
 * Turns location and fence events into broadcasts limited to this app's package, carrying a
 * SolbedexActionBasic or SolbedexActionData extra, and builds the "solbedex" notification channel.
 * sendMessage splits the event's data map: the three message keys become a basic action, and any
 * remaining entries are sent as custom data. The fence methods send only a basic action, with a
 * generated body. The object holds no state besides channelId.
 */
package com.solbedex.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import com.solbedex.api.LocationEvent
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.fencing.OfflineEvent

object EventBroadcaster {

    @JvmStatic
    val channelId = "solbedex"

    @JvmStatic
    fun sendMessage(mCtx: Context, event: LocationEvent){
        val eventData = event.data

        val msgTitle = eventData["gm:msg:title"]
        val msgBody = eventData["gm:msg:body"]
        val msgImageUrl = eventData["gm:msg:image_url"]

        // Removing the message keys leaves only custom entries; a map holding title, body and one
        // other key ends up with size 1, so both broadcasts go out.
        eventData.remove("gm:msg:title")
        eventData.remove("gm:msg:body")
        eventData.remove("gm:msg:image_url")

        val basicAction = SolbedexActionBasic(msgTitle, msgBody, msgImageUrl)
        // Built after the removals, so it wraps only the leftover entries.
        val customDataAction = SolbedexActionData(eventData)

        // send only if we have some data
        if (eventData.size > 0) {
            val customDataIntent = Intent()
            customDataIntent.action = "SolbedexActionData"
            // Setting the package restricts delivery to receivers in this app.
            customDataIntent.setPackage(mCtx.packageName)
            customDataIntent.putExtra(
                "SolbedexActionDataContent",
                customDataAction
            )
            mCtx.sendBroadcast(customDataIntent)
        }

        // also send the standard message if it has a title and a body
        if(msgTitle != null && msgBody != null) {
            val basicIntent = Intent()
            basicIntent.action = "SolbedexActionBasic"
            basicIntent.setPackage(mCtx.packageName)
            basicIntent.putExtra(
                "SolbedexActionBasicContent",
                basicAction
            )
            mCtx.sendBroadcast(basicIntent)
        }
    }

    @JvmStatic
    fun sendFenceEvent(mCtx: Context, event: OfflineEvent){
        // When event.event is null, the string template writes "null" into the body.
        val basicAction = SolbedexActionBasic("", "Event: ${event.event?.eventType} - fence: ${event.fenceId}", "")

        val basicIntent = Intent()
        basicIntent.action = "SolbedexActionBasic"
        basicIntent.setPackage(mCtx.packageName)
        basicIntent.putExtra(
            "SolbedexActionBasicContent",
            basicAction
        )
        mCtx.sendBroadcast(basicIntent)
    }

    @JvmStatic
    fun sendFenceCrossed(mCtx: Context, fenceId: Long){
        val basicAction = SolbedexActionBasic("", "Event: cross - fence: $fenceId", "")

        val basicIntent = Intent()
        basicIntent.action = "SolbedexActionBasic"
        basicIntent.setPackage(mCtx.packageName)
        basicIntent.putExtra(
            "SolbedexActionBasicContent",
            basicAction
        )
        mCtx.sendBroadcast(basicIntent)
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(): NotificationChannel {
        // Reuses channelId so notifications posted on "solbedex" land in this channel; creating it
        // is left to the caller.
        return NotificationChannel(channelId, "GM Service", NotificationManager.IMPORTANCE_DEFAULT)
    }
}
