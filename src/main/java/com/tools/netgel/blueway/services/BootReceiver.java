/*
 * Starts BlueWayService once boot completes and ignores every other action. On Android O and later
 * a background start must use startForegroundService, which BlueWayService answers by calling
 * startForeground first.
 */
package com.tools.netgel.blueway.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts BlueWayService after boot, without the "call" extra, so auto start can be disabled.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;
        Intent serviceIntent = new Intent(context, BlueWayService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }
}
