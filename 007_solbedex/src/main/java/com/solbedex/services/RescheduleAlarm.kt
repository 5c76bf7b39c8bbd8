package com.solbedex.services

import android.app.AlarmManager
import java.util.Calendar

// Stops the current GPS update and sets the alarm to fire again after delaySeconds.
internal class RescheduleAlarm(
    private val service: SolbedexService,
    private val delaySeconds: Int
) : () -> Unit {
    /**
     * Runs as a function value; cancelling first keeps a running GPS update from overlapping the
     * next alarm, which uses the wall clock and wakes the device.
     */
    override fun invoke() {
        service.cancelGPSUpdate()
        val nextCalendar: Calendar = Calendar.getInstance()
        nextCalendar.add(Calendar.SECOND, delaySeconds)
        service.alarmManager?.set(
            AlarmManager.RTC_WAKEUP,
            nextCalendar.getTimeInMillis(),
            service.gPSUpdateIntent
        )
    }
}
