/*
 * Replaces the service's pending update coroutine with a new one that waits delaySeconds and then
 * asks JobScheduler to run GpsManagerSchedulerService. Because the earlier coroutine is cancelled
 * first, several calls within the delay end with only the last one scheduling the job.
 */
package com.solbedex.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.solbedex.managers.job.GpsManagerSchedulerService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ScheduleUpdateJob(
    private val service: SolbedexService,
    private val delaySeconds: Int
) : () -> Unit {
    override fun invoke() {
        service.updateJob?.cancel()
        service.updateJob = GlobalScope.launch {
            // A delaySeconds of 5 gives a 5000 ms wait.
            kotlinx.coroutines.delay(delaySeconds * 1000L)

            val context = service.applicationContext
            val enabled = service.logEnabled
            val name = ComponentName(context, GpsManagerSchedulerService::class.java)
            // A fixed job id of 21 means a new schedule replaces any pending job with that id, and
            // a zero override deadline lets it run at once.
            val info = JobInfo.Builder(21, name)
                .setOverrideDeadline(0)
                .build()
            val manager = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val result = manager.schedule(info)

            if (enabled && result == JobScheduler.RESULT_SUCCESS)
                Log.i("SolbedexGpsManagerSchedulerService", "GPS update job service has been scheduled successfully!")
        }
    }
}
