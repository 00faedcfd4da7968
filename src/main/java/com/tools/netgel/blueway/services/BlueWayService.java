/*
 * Foreground service that starts or stops activity recognition. Each start reads the settings from
 * DataManager into static fields and creates the notification channel on Android O and later. It
 * enters the foreground before any other step, so a startForegroundService call is always
 * answered. It then either removes the activity updates and stops itself, when the service is
 * disabled or a boot start meets disabled auto start, or requests updates to
 * ActivityRecognizedService every interval seconds.
 */
package com.tools.netgel.blueway.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.OnFailureListener;
import com.tools.netgel.blueway.MainActivity;
import com.tools.netgel.blueway.R;
import com.tools.netgel.blueway.utils.DataManager;

/**
 * Foreground service that asks Play services for activity updates every interval seconds,
 * delivered to ActivityRecognizedService.
 */
public class BlueWayService extends Service {

    /**
     * serviceDisabled is also read by the widgets and written by updateStatus. notificationId is
     * the id the foreground notification is posted under.
     */
    public static int serviceDisabled = 0, autoStartDisabled = 0, notificationId = 1;
    /**
     * This is the number of seconds between requested activity updates, reloaded from the store on
     * each start.
     */
    public static Integer interval = 10;
    public static String channelId = "BlueWayChannel";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DataManager dataManager = new DataManager(this);
        serviceDisabled = dataManager.getDisableService();
        autoStartDisabled = dataManager.getDisableAutoStart();
        interval = dataManager.getInterval();
        ActivityRecognizedService.iconHidden = dataManager.getHideIcon();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older devices the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // This call is needed even when the service is about to stop, because a start through
        // startForegroundService requires startForeground soon after.
        startForeground(notificationId, buildNotification(getApplicationContext()));
        // With the icon hidden, the notification is removed at once but the service keeps running.
        if (ActivityRecognizedService.iconHidden == 1)
            stopForeground(true);

        // Started by MainActivity the extra "call" is true; after boot it is missing.
        boolean call = intent != null && intent.getBooleanExtra("call", false);
        // Request code 0 with FLAG_UPDATE_CURRENT gives a matching PendingIntent on every start,
        // so removeActivityUpdates cancels what an earlier requestActivityUpdates registered.
        PendingIntent updates = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognizedService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        OnFailureListener onFailure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ActivityRecognizedService.logger.write("BlueWayService.onStartCommand", e.getMessage());
            }
        };
        // Example: with disableService 0 and disableAutoStart 1, a boot start (call false) stops,
        // but a start from MainActivity (call true) goes on.
        if (serviceDisabled == 1 || (!call && autoStartDisabled == 1)) {
            ActivityRecognition.getClient(this).removeActivityUpdates(updates).addOnFailureListener(onFailure);
            stopForeground(true);
            stopSelf();
            // START_NOT_STICKY keeps the system from restarting a service that chose to stop.
            return START_NOT_STICKY;
        }
        // interval * 1000L gives milliseconds as a long, so 10 seconds becomes 10000.
        ActivityRecognition.getClient(this).requestActivityUpdates(interval * 1000L, updates).addOnFailureListener(onFailure);
        // START_STICKY asks the system to recreate the service if it is killed. The intent is then
        // null, so call is false and the auto start setting applies.
        return START_STICKY;
    }

    /**
     * The service's notification, also posted by SettingsActivity when the icon is shown again.
     */
    public static Notification buildNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.blueway_neg);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.blueway_description));
        Intent notifyIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent for
        // MainActivity and updates it instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the user from swiping this
        // notification away. Posting under BlueWayService.notificationId replaces any
        // notification already shown with that id rather than adding a second one.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
