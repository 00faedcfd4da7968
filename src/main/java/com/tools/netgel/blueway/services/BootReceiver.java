package com.tools.netgel.blueway.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts BlueWayService after boot, without the "call" extra, so auto start can be disabled.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;
        Intent serviceIntent = new Intent(context, BlueWayService.class);
        if (android.os.Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }
}
