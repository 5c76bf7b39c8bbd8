/*
 * Enqueues one immediate run of SolbedexWorker for every broadcast it receives, separate from the
 * periodic job scheduled by SolbeDex.start. The intent's action is not checked.
 */
package com.solbedex.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solbedex.services.SolbedexWorker;

public class SolbedexBootManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OneTimeWorkRequest.Builder solbedexRequestBuilder =
                new OneTimeWorkRequest.Builder(SolbedexWorker.class);
        OneTimeWorkRequest solbedexWorkRequest = solbedexRequestBuilder.build();

        WorkManager.getInstance().enqueue(solbedexWorkRequest);
    }
}
