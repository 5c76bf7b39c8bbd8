package com.solbedex.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solbedex.services.SolbedexJobService;

/**
 * Started on device boot; hands work to the job service instead of doing it in the receiver.
 */
public class SolbedexBootManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // enqueue the job service
        Intent mIntent = new Intent(context, SolbedexJobService.class);
        SolbedexJobService.enqueueWork(context, mIntent);
    }
}
