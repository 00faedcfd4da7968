/*
 * Runs the main screen of an activity-recognition app that also switches the Bluetooth adapter on
 * and off. onCreate loads stored data, registers a private broadcast receiver, starts
 * BlueWayService, and builds a gauge, a label, an icon, five activity tabs and a popup menu, all
 * inside one try block. After that, the screen changes only through broadcasts: a refresh
 * broadcast carries an activity name and a probability that update the gauge, label and icon, and
 * a restart broadcast relaunches the app. The static Bluetooth helpers are public, so they can be
 * called without an instance, and setBluetooth can log to the service's logger instead of this
 * one.
 */
package com.tools.netgel.blueway;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTabHost;

import com.tools.netgel.blueway.services.ActivityRecognizedService;
import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.ArcProgressBar;
import com.tools.netgel.blueway.utils.DataManager;
import com.tools.netgel.blueway.utils.RecognizedActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;

/**
 * Fields such as logger, dataManager, appLanguage and activityLog are used here without being
 * declared, so they come from BlueWayBaseActivity; logger must be static because the static
 * setBluetooth uses it.
 */
public class MainActivity extends BlueWayBaseActivity {

    /**
     * These two action strings are the only ones ActivityReceiver listens for, so any sender must
     * use exactly these values.
     */
    public static String refreshAction = "com.tools.netgel.blueway.ACTION_REFRESH_MAIN", restartAction = "com.tools.netgel.blueway.ACTION_RESTART_APP";
    /**
     * Holds whatever dataManager.getActivitiesRecognized returns and may be null, in which case a
     * line is logged and nothing else happens; it is reloaded on every tab change.
     */
    public Map<Integer, RecognizedActivity> activityMap;
    private ArcProgressBar progressBar;
    private TextView activityLabel;
    private ImageView activityIcon;
    private Toast exitToast;
    /**
     * Written by BackPressThread and read on the UI thread in onKeyDown, so volatile makes the
     * worker's updates visible to key handling.
     */
    private volatile boolean backPressed = false;
    /**
     * Kept so onDestroy can unregister it; it stays null if onCreate fails before registration,
     * and onDestroy checks for that.
     */
    private ActivityReceiver receiver;

    /**
     * TypedValue multiplies a dip value by the screen density, so on a density of 2.0 the 6 dp
     * stroke becomes 12 px; callers cast the result to int, which truncates.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Returns false below Android M, where this setting does not exist, so the battery tip dialog
     * is never shown on those versions.
     */
    private boolean isBatteryOptimized() {
        String packageName = getPackageName();
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        boolean res = false;
        // True means the app is not on the system's ignore list, so battery optimization still
        // applies to it.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (powerManager != null)) {
            res = !powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return res;
    }

    /**
     * Reports true only when the adapter exists, is on, and at least one of the headset, A2DP or
     * health profiles is connected; merely being paired does not count.
     */
    public static boolean isBluetoothConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && (
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED
        );
    }

    /**
     * A missing adapter, as on a device without Bluetooth, counts as disabled instead of throwing.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Closes this screen, then starts the package's launcher activity as a fresh entry; if the
     * package manager gives no launch intent, the screen closes and nothing is relaunched.
     */
    private void restartApp() {
        finish();
        PackageManager packageManager = getBaseContext().getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (launchIntent != null) {
            // CLEAR_TOP removes any instances above the launcher activity in the task, so the
            // relaunch does not stack on old screens.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }
    }

    /**
     * location picks the log: "Activity" writes to this class's logger, "Service" writes to
     * ActivityRecognizedService.logger, and any other value logs nothing. Nothing happens, and
     * location is never read, when the adapter already has the requested state.
     */
    public static void setBluetooth(boolean enable, String location) {
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bAdapter != null) {
            boolean isEnabled = bAdapter.isEnabled();
            // Only a real change of state is requested; asking to enable an adapter that is
            // already on skips both branches.
            if (enable && !isEnabled) {
                // enable() returns whether the request was accepted, not the final state, so false
                // is logged as disabled and true as enabled.
                boolean bt = bAdapter.enable();
                if (location.equals("Activity"))
                    if (!bt)
                        logger.write("MainActivity.setBluetooth enable", "Bluetooth disabled");
                    else
                        logger.write("MainActivity.setBluetooth enable", "Bluetooth enabled");
                else if (location.equals("Service"))
                    if (!bt)
                        ActivityRecognizedService.logger.write("MainActivity.setBluetooth enable", "Bluetooth disabled");
                    else
                        ActivityRecognizedService.logger.write("MainActivity.setBluetooth enable", "Bluetooth enabled");
            } else if (!enable && isEnabled) {
                // In this branch the meaning is reversed: true from disable() is logged as
                // disabled and false as still enabled.
                boolean bt = bAdapter.disable();
                if (location.equals("Activity"))
                    if (bt)
                        logger.write("MainActivity.setBluetooth disable", "Bluetooth disabled");
                    else
                        logger.write("MainActivity.setBluetooth disable", "Bluetooth enabled");
                else if (location.equals("Service"))
                    if (bt)
                        ActivityRecognizedService.logger.write("MainActivity.setBluetooth disable", "Bluetooth disabled");
                    else
                        ActivityRecognizedService.logger.write("MainActivity.setBluetooth disable", "Bluetooth enabled");
            }
        }
    }

    /**
     * Shows a titleless dialog from the dialog_app_tips layout; tapping the battery text opens the
     * system battery optimization list and closes the dialog.
     */
    private void showBatteryTipDialog(final Context c) {
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_tips);
        TextView textViewBatteyOptimization = dialog.findViewById(R.id.textViewBatteyOptimization);
        textViewBatteyOptimization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings action exists only from Android M, which matches isBatteryOptimized
                // returning false below that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent batteryOptimization =
                            new Intent();
                    batteryOptimization.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(batteryOptimization);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every step after the permission request runs in one try block, so an exception skips all
        // later steps and leaves later views unset, with the last value of action showing where it
        // stopped.
        super.onCreate(savedInstanceState);
        // Updated before each risky step, so the catch at the end can log which step failed next
        // to the exception message.
        String action = "";
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_blue));
        }
        // Activity recognition became a runtime permission in Android Q; the request is
        // asynchronous, and the rest of onCreate continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ((ContextCompat.checkSelfPermission(this, ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED)))
            ActivityCompat.requestPermissions(this, new String[]{ACTIVITY_RECOGNITION},
                    1);
        try {
            dataManager = new DataManager(this);
            action = "load activity Recognized object";
            activityMap = dataManager.getActivitiesRecognized();
            // A null map is only logged; setup goes on.
            if (activityMap == null)
                logger.write("MainActivity.OnCreate", "activitiesRecognized is null");
            action = "load app language";
            appLanguage = dataManager.getLanguage();
            action = "load local language";
            localLanguage = loadLocalLanguage(appLanguage);
            action = "load activity log";
            activityLog = dataManager.getActivityLog();
            setLanguage(appLanguage);
            // Registered before the service starts, so refresh broadcasts the service sends right
            // after starting can already reach this screen.
            IntentFilter filter = new IntentFilter();
            filter.addAction(refreshAction);
            filter.addAction(restartAction);
            receiver = new ActivityReceiver();
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Intent serviceIntent = new Intent(this, BlueWayService.class);
            // Extra "call" is set to true on every launch from this screen.
            serviceIntent.putExtra("call", true);
            // From Android O a background start needs startForegroundService, and the service must
            // then promote itself to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else
                startService(serviceIntent);
            action = "create BlueWay folder";
            // Makes the BlueWay/Log directory on shared storage if it is missing; the result of
            // mkdirs is not checked.
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log");
            if (!dir.exists())
                dir.mkdirs();
            action = "load Arc Progress Bar";
            progressBar = findViewById(R.id.mainProgressBar);
            // The gauge starts at 0 with the unknown label and icon until the first refresh
            // broadcast arrives.
            progressBar.setStrokeWidth(dpToPx(this, 6));
            progressBar.setProgress(0);
            progressBar.setSuffixTextSize(ArcProgressBar.spToPx(this.getResources(), 10));
            progressBar.setTextColor(getResources().getColor(R.color.white));
            progressBar.setTextSize(ArcProgressBar.spToPx(this.getResources(), 26));
            activityLabel = findViewById(R.id.activityTextView);
            activityLabel.setText(getResources().getString(R.string.unknown));
            activityIcon = findViewById(R.id.activityImageView);
            activityIcon.setImageResource(R.drawable.unknown);
            TextView probabilityTextView = findViewById(R.id.probabilityTextView);
            probabilityTextView.setText(getResources().getString(R.string.probability));
            action = "load TabHost";
            // setup must come before addTab so the tabs know the fragment manager and the content
            // container.
            final FragmentTabHost tabHost = findViewById(R.id.tabHost);
            tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
            action = "load Vehicle";
            // Each tab gets an ActivityTabFragment whose "activityRecognized" argument matches the
            // tab tag: Vehicle, Still, Walking, Running, Bicycle.
            Bundle args1 = new Bundle();
            args1.putString("activityRecognized", "Vehicle");
            tabHost.addTab(
                    tabHost.newTabSpec("Vehicle").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.vehicle, null)),
                    ActivityTabFragment.class, args1);
            action = "load Still";
            Bundle args2 = new Bundle();
            args2.putString("activityRecognized", "Still");
            tabHost.addTab(
                    tabHost.newTabSpec("Still").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.still, null)),
                    ActivityTabFragment.class, args2);
            action = "load Walking";
            Bundle args3 = new Bundle();
            args3.putString("activityRecognized", "Walking");
            tabHost.addTab(
                    tabHost.newTabSpec("Walking").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.walking, null)),
                    ActivityTabFragment.class, args3);
            action = "load Running";
            Bundle args4 = new Bundle();
            args4.putString("activityRecognized", "Running");
            tabHost.addTab(
                    tabHost.newTabSpec("Running").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.running, null)),
                    ActivityTabFragment.class, args4);
            action = "load Bicycle";
            Bundle args5 = new Bundle();
            args5.putString("activityRecognized", "Bicycle");
            tabHost.addTab(
                    tabHost.newTabSpec("Bicycle").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.bike, null)),
                    ActivityTabFragment.class, args5);
            // The indicators use an empty label and only an icon, so the styling below works on
            // the icon view of each tab.
            final TabWidget tabWidget = tabHost.getTabWidget();
            tabWidget.setDividerDrawable(null);
            // On every tab switch, all icons are tinted again, white for the current tab and
            // translucent dark blue for the rest, and the stored map is reloaded.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    for (int i = 0; i < tabWidget.getChildCount(); i++) {
                        ImageView tabIcon = tabWidget.getChildAt(i).findViewById(android.R.id.icon);
                        tabIcon.setColorFilter((i == tabHost.getCurrentTab())
                                ?
                                getResources().getColor(R.color.white) :
                                getResources().getColor(R.color.dark_blue_transparent));
                    }
                    // Reloading here lets a new tab see data saved since onCreate; the log tag
                    // still says OnCreate.
                    activityMap = dataManager.getActivitiesRecognized();
                    if (activityMap == null)
                        logger.write("MainActivity.OnCreate", "activitiesRecognized is null");
                }
            });
            //set correct color tab
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                // Sets every tab to a height of 38 dp with weight 1, so the five tabs share the
                // width equally.
                View tabView = tabWidget.getChildAt(i);
                tabView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) dpToPx(this, 38),
                        1));
                // The icon is a 30 dp square placed 5 dp below the tab top; with density 3.0 that
                // is 90 px and 15 px.
                ImageView tabIcon = tabView.findViewById(android.R.id.icon);
                int size = (int) dpToPx(this, 30);
                int margin = (int) dpToPx(this, 5);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, size);
                param.setMargins(0, margin, 0, 0);
                tabIcon.setLayoutParams(param);
                tabIcon.setColorFilter((i == tabHost.getCurrentTab()) ?
                        getResources().getColor(R.color.white) :
                        getResources().getColor(R.color.dark_blue_transparent));
                tabView.setBackgroundColor(getResources().getColor(R.color.dark_blue));
            }
            // Builds the popup menu on each click, so every tap inflates a fresh menu.
            final ImageView menuView = findViewById(R.id.menuImageView);
            menuView.setBackgroundResource(R.drawable.click_selector_inverted);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(MainActivity.this, menuView);
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Every item returns true, so the click counts as handled even for ids
                            // that match no case.
                            switch (item.getItemId()) {
                                case R.id.settings:
                                    Intent settingsActivity = new Intent(MainActivity.this.getBaseContext(), SettingsActivity.class);
                                    startActivity(settingsActivity);
                                    break;
                                case R.id.help:
                                    // Sets the shared static WebActivity.url before the task
                                    // starts; "it-IT" selects the Italian manual and any other
                                    // language selects the English one.
                                    WebActivity.url = appLanguage.equals("it-IT") ?
                                            "https://manual.example/it/" :
                                            "https://manual.example/en/";
                                    GetPageTask getPage = new GetPageTask(WebActivity.url, true);
                                    // The pool keeps 60 core threads, up to 80, with a queue of
                                    // 80, though it receives only this one task.
                                    LinkedBlockingQueue<Runnable> queueWorker = new LinkedBlockingQueue<>(80);
                                    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queueWorker);
                                    getPage.executeOnExecutor(poolExecutor);
                                    // shutdown lets the task already handed over finish while
                                    // refusing new work, so the pool's threads end once the page
                                    // task is done.
                                    poolExecutor.shutdown();
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
            // The battery tip is checked last, after all views are built, so the dialog appears
            // over the finished screen.
            updateStatus();
            if (isBatteryOptimized())
                showBatteryTipDialog(this);
        } catch (Exception ex) {
            // Failures are printed and logged rather than rethrown, so the activity stays open
            // even if setup was partial.
            ex.printStackTrace();
            logger.write("MainActivity.OnCreate", ex.getMessage() + " : " + action);
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, so a null field, meaning
        // onCreate failed early, is skipped.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing; the back key needs two presses to exit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // The first press shows the toast and opens a window of about four seconds; a
                // second press inside it closes the screen.
                if (!backPressed) {
                    exitToast = Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_LONG);
                    exitToast.show();
                    new BackPressThread().start();
                } else {
                    // exitToast is never null here, because backPressed becomes true only after a
                    // thread started right after the toast was created.
                    exitToast.cancel();
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Keeps the "press again to exit" state active for a few seconds
    private class BackPressThread extends Thread {
        /**
         * Uncaught failures are logged under the tag MainActivity.Back.run.
         */
        @Override
        public void run() {
            try {
                int count = 0;
                // With count going from 0 to 3, the loop runs four times with one-second sleeps,
                // so the window lasts about four seconds.
                while (count <= 3) {
                    // Set on every pass, not once, so the flag stays true through the whole
                    // window.
                    backPressed = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                }
                // Closes the window; a back press after this starts the two-press sequence again.
                backPressed = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.write("MainActivity.Back.run", ex.getMessage());
            }
        }
    }

    /**
     * Handles both custom actions on one receiver; an exception from either path is only printed.
     */
    private class ActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            try {
                // Extras "act" and "prob" carry the activity name and its probability as a decimal
                // string, such as "Walking" and "75".
                if (refreshAction.equals(i.getAction())) {
                    final String activity = i.getStringExtra("act");
                    final String probability = i.getStringExtra("prob");
                    // A broadcast missing either extra is ignored entirely, so neither the gauge
                    // nor the label changes.
                    if (activity == null || probability == null)
                        return;
                    // A non-numeric probability throws NumberFormatException here, before any view
                    // changes; the outer catch absorbs it.
                    final int progress = Integer.parseInt(probability);
                    // runOnUiThread runs the block at once when already on the main thread and
                    // posts it otherwise, so view updates always happen on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                            // Names are compared exactly; any name outside these seven still moves
                            // the gauge but leaves the previous label and icon.
                            if (activity.equals("Unknown")) {
                                activityLabel.setText(getResources().getString(R.string.unknown));
                                activityIcon.setImageResource(R.drawable.unknown);
                            }
                            if (activity.equals("Vehicle")) {
                                activityLabel.setText(getResources().getString(R.string.vehicle));
                                activityIcon.setImageResource(R.drawable.vehicle);
                            }
                            if (activity.equals("Walking")) {
                                activityLabel.setText(getResources().getString(R.string.walking));
                                activityIcon.setImageResource(R.drawable.walking);
                            }
                            if (activity.equals("Running")) {
                                activityLabel.setText(getResources().getString(R.string.running));
                                activityIcon.setImageResource(R.drawable.running);
                            }
                            if (activity.equals("Bicycle")) {
                                activityLabel.setText(getResources().getString(R.string.bicycle));
                                activityIcon.setImageResource(R.drawable.bike);
                            }
                            if (activity.equals("Still")) {
                                activityLabel.setText(getResources().getString(R.string.still));
                                activityIcon.setImageResource(R.drawable.still);
                            }
                            if (activity.equals("Tilting")) {
                                activityLabel.setText(getResources().getString(R.string.tilting));
                                activityIcon.setImageResource(R.drawable.tilting);
                            }
                        }
                    });
                }
                // Checked separately from refresh, so an intent is handled by whichever of the two
                // actions it carries.
                if (restartAction.equals(i.getAction())) {
                    restartApp();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
