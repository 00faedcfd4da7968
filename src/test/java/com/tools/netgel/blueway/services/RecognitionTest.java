/*
 * Tests the Bluetooth switching driven by activity recognition, the log it writes, and the start
 * rules of BlueWayService and BootReceiver. recognise plays Play services' part by handing a
 * detected activity to a fresh ActivityRecognizedService and running the main looper. start drives
 * BlueWayService through create and one start command. Results are read from the shadow Bluetooth
 * adapter, MainActivity's views, DataManager's stored log and the service's stop and foreground
 * state.
 */
package com.tools.netgel.blueway.services;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.tools.netgel.blueway.MainActivity;
import com.tools.netgel.blueway.R;
import com.tools.netgel.blueway.utils.ArcProgressBar;
import com.tools.netgel.blueway.utils.DataManager;
import com.tools.netgel.blueway.utils.RecognizedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DataManager dataManager = new DataManager(app);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Plays Play services' part: delivers a result as its PendingIntent would. */
    private void recognise(int type, int confidence) {
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // A new service instance on each call means instance fields never carry over. Only stored
        // data and the adapter state link successive results.
        Robolectric.buildService(ActivityRecognizedService.class).create().get().onHandleIntent(result);
        shadowOf(getMainLooper()).idle();
    }

    private BlueWayService start(Intent intent) {
        // Runs onStartCommand once, with flags 0 and start id 1.
        ServiceController<BlueWayService> controller = Robolectric.buildService(BlueWayService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void vehicleSwitchesBluetoothOnRefreshesTheScreenAndLogs() {
        shadowOf(adapter).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the default mapping a vehicle result at 90 turns Bluetooth on, updates the open
        // screen and logs a line ending " Vehicle 90%".
        recognise(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(adapter.isEnabled());
        assertEquals("Vehicle", ((TextView) main.findViewById(R.id.activityTextView)).getText().toString());
        assertEquals(90, ((ArcProgressBar) main.findViewById(R.id.mainProgressBar)).getProgress());
        assertTrue(dataManager.getActivityLog().get(0).endsWith(" Vehicle 90%"));
    }

    @Test
    public void switchOffWaitsForConnectedDevicesAndOnFootFollowsWalking() {
        // Remaps Still to switch Bluetooth off and Walking to switch it on, overriding whatever is
        // stored for them.
        dataManager.setActivityRecognized(DetectedActivity.STILL, new RecognizedActivity("Still", RecognizedActivity.SWITCH_OFF));
        dataManager.setActivityRecognized(DetectedActivity.WALKING, new RecognizedActivity("Walking", RecognizedActivity.SWITCH_ON));
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // While a headset is connected a switch-off result leaves Bluetooth on, and the same
        // result after disconnecting turns it off.
        recognise(DetectedActivity.STILL, 80);
        assertTrue(adapter.isEnabled());
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        recognise(DetectedActivity.STILL, 80);
        assertFalse(adapter.isEnabled());
        // ON_FOOT follows the Walking mapping and logs as Walking. It is entry 2 because both
        // Still results were logged as entries 0 and 1, including the one that switched nothing.
        recognise(DetectedActivity.ON_FOOT, 70);
        assertTrue(adapter.isEnabled());
        assertTrue(dataManager.getActivityLog().get(2).endsWith(" Walking 70%"));
    }

    @Test
    public void hiddenLogAddsNoLine() {
        // With hideLog set to 1 a result is still handled but adds nothing to the log.
        dataManager.setHideLog(1);
        recognise(DetectedActivity.RUNNING, 60);
        assertTrue(dataManager.getActivityLog().isEmpty());
    }

    @Test
    public void disabledServiceStopsWithoutNotification() {
        // A disabled service stops itself even with "call" set, and posts no notification.
        dataManager.setDisableService(1);
        BlueWayService service = start(new Intent().putExtra("call", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void bootStartFollowsAutoStart() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app).getNextStartedService();
        // A boot start lacks "call", which the checks below use to tell it apart from a start by
        // the activity.
        assertFalse(boot.hasExtra("call"));
        dataManager.setDisableAutoStart(1);
        assertTrue(shadowOf(start(boot)).isStoppedBySelf());
        // Copying the intent keeps boot without "call" for the start below. With "call" set,
        // disabled auto-start does not stop the service.
        assertFalse(shadowOf(start(new Intent(boot).putExtra("call", true))).isStoppedBySelf());
        dataManager.setDisableAutoStart(0);
        BlueWayService running = start(boot);
        assertFalse(shadowOf(running).isStoppedBySelf());
        // With auto-start enabled a boot start keeps running in the foreground under
        // notificationId.
        assertEquals(BlueWayService.notificationId, shadowOf(running).getLastForegroundNotificationId());
    }
}
