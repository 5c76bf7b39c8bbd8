/*
 * Cancels the service's GPS update, then sets an RTC wake-up alarm for the service's alarm intent
 * delaySeconds from now; nothing is set when alarmManager is null.
 */
package com.solbedex.services

import android.app.AlarmManager
import java.util.Calendar

internal class AlarmScheduleAction(
    private val service: SolbedexService,
    private val delaySeconds: Int
) : () -> Unit {
    override fun invoke() {
        service.cancelGPSUpdate()

        val currentTime = Calendar.getInstance()
        currentTime.add(Calendar.SECOND, delaySeconds)

        val alarmManager = service.alarmManager
        alarmManager?.set(AlarmManager.RTC_WAKEUP, currentTime.timeInMillis, service.alarmIntent)
    }
}
