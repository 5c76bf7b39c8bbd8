package com.solbedex.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solbedex.services.SolbedexService;

/**
 * Started on device boot; starts the tracking service instead of doing the work in the receiver.
 */
public class SolbedexBootManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the tracking service
        context.startService(new Intent(context, SolbedexService.class));
    }
}
