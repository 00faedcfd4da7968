/*
 * Handles each result that Play services delivers through BlueWayService's PendingIntent. It maps
 * the most probable activity to its stored rule by type and broadcasts the name and confidence to
 * MainActivity. When the rule asks for it and the state differs, it switches Bluetooth through
 * MainActivity's static helpers and optionally plays the notification sound. It then appends a
 * line to the stored activity log and to Service.log, reading the settings fresh from DataManager
 * on every result.
 */
package com.tools.netgel.blueway.services;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.tools.netgel.blueway.MainActivity;
import com.tools.netgel.blueway.utils.DataManager;
import com.tools.netgel.blueway.utils.Logger;
import com.tools.netgel.blueway.utils.RecognizedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives Play services' activity results: refreshes the main screen, applies the stored
 * Bluetooth rule of the most probable activity and logs it.
 */
public class ActivityRecognizedService extends IntentService {

    public static Logger logger = new Logger("Service.log");
    /**
     * BlueWayService sets iconHidden; logHidden and soundEnabled are reloaded for each result.
     */
    public static int logHidden = 0, soundEnabled = 0, iconHidden = 0;

    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent; intents without a recognition result are ignored.
        if (intent == null || !ActivityRecognitionResult.hasResult(intent))
            return;
        DataManager dataManager = new DataManager(this);
        logHidden = dataManager.getHideLog();
        soundEnabled = dataManager.getEnableSound();
        DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        // ON_FOOT has no rule of its own, so it is treated as WALKING and takes Walking's rule and
        // name.
        int type = activity.getType() == DetectedActivity.ON_FOOT ? DetectedActivity.WALKING : activity.getType();
        RecognizedActivity rule = dataManager.getActivitiesRecognized().get(type);
        // The stored rules name every known activity; any other type is Unknown.
        String name = rule != null ? rule.name : "Unknown";
        int probability = activity.getConfidence();

        Intent refresh = new Intent(MainActivity.refreshAction);
        // setPackage keeps the refresh broadcast inside this app.
        refresh.setPackage(getPackageName());
        refresh.putExtra("act", name);
        // Confidence runs from 0 to 100 and is sent as a string.
        refresh.putExtra("prob", String.valueOf(probability));
        sendBroadcast(refresh);

        boolean switched = false;
        if (rule != null && rule.bluetooth == RecognizedActivity.SWITCH_ON && !MainActivity.isBluetoothEnabled()) {
            MainActivity.setBluetooth(true, "Service");
            switched = true;
        } else if (rule != null && rule.bluetooth == RecognizedActivity.SWITCH_OFF && MainActivity.isBluetoothEnabled()
                && !MainActivity.isBluetoothConnected()) {
            // Bluetooth is switched off only while no device is connected, so an active connection
            // is never cut.
            MainActivity.setBluetooth(false, "Service");
            switched = true;
        }
        // The sound marks only an actual switch. The log line that follows takes the form
        // dd/MM/yyyy HH:mm:ss, then the name, then the probability with %, and ActivityTabFragment
        // filters on the name between spaces. Locale.US keeps the date digits independent of the
        // app's language.
        if (switched && soundEnabled == 1)
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
        if (logHidden != 1)
            dataManager.addActivityLog(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date())
                    + " " + name + " " + probability + "%");
        logger.write("ActivityRecognizedService.onHandleIntent", name + " " + probability + "%");
    }
}
