package com.solbedex.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solbedex.services.SolbedexService;

/**
 * Starts SolbedexService when the registered broadcast, for example boot, arrives.
 */
public class SolbedexBootManager extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, SolbedexService.class);

        context.startService(startServiceIntent);
    }
}
