/*
 * Reads and writes every setting under fixed keys in the private "BlueWay" SharedPreferences file.
 * Each getter returns its default when the key is absent, and each setter saves with apply. Rules
 * are stored as one int per activity type, and the activity log as a single string of lines
 * separated by newlines, trimmed to LOG_LINES by addActivityLog. Every instance, whether made by a
 * screen, a service or a test, opens the same file and so sees the same values.
 */
package com.tools.netgel.blueway.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's settings, Bluetooth rules and activity log, kept in one SharedPreferences store.
 */
public class DataManager {

    /**
     * Lines of the activity log that are kept; older ones are dropped.
     */
    public static final int LOG_LINES = 100;
    private final SharedPreferences store;

    public DataManager(Context context) {
        store = context.getSharedPreferences("BlueWay", Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return store.getString("language", "en-GB");
    }

    public void setLanguage(String language) {
        store.edit().putString("language", language).apply();
    }

    public Integer getInterval() {
        // The value is in seconds; BlueWayService reads it on each start.
        return store.getInt("interval", 10);
    }

    public void setInterval(Integer interval) {
        store.edit().putInt("interval", interval).apply();
    }

    public int getDisableService() {
        return store.getInt("disableService", 0);
    }

    public void setDisableService(int value) {
        store.edit().putInt("disableService", value).apply();
    }

    public int getDisableAutoStart() {
        return store.getInt("disableAutoStart", 0);
    }

    public void setDisableAutoStart(int value) {
        store.edit().putInt("disableAutoStart", value).apply();
    }

    public int getEnableSound() {
        return store.getInt("enableSound", 0);
    }

    public void setEnableSound(int value) {
        store.edit().putInt("enableSound", value).apply();
    }

    public int getHideIcon() {
        return store.getInt("hideIcon", 0);
    }

    public void setHideIcon(int value) {
        store.edit().putInt("hideIcon", value).apply();
    }

    public int getHideLog() {
        return store.getInt("hideLog", 0);
    }

    public void setHideLog(int value) {
        store.edit().putInt("hideLog", value).apply();
    }

    /**
     * The rule of each named activity, keyed by its DetectedActivity type. Vehicle switches
     * Bluetooth on unless the user chose otherwise; the others leave it.
     */
    public Map<Integer, RecognizedActivity> getActivitiesRecognized() {
        // A new TreeMap is built on each call, so callers may change it without touching the
        // store; it keeps the entries in ascending type order. ON_FOOT and other types get no
        // entry.
        Map<Integer, RecognizedActivity> activities = new TreeMap<>();
        put(activities, DetectedActivity.IN_VEHICLE, "Vehicle", RecognizedActivity.SWITCH_ON);
        put(activities, DetectedActivity.ON_BICYCLE, "Bicycle", RecognizedActivity.LEAVE);
        put(activities, DetectedActivity.WALKING, "Walking", RecognizedActivity.LEAVE);
        put(activities, DetectedActivity.RUNNING, "Running", RecognizedActivity.LEAVE);
        put(activities, DetectedActivity.STILL, "Still", RecognizedActivity.LEAVE);
        put(activities, DetectedActivity.TILTING, "Tilting", RecognizedActivity.LEAVE);
        return activities;
    }

    private void put(Map<Integer, RecognizedActivity> activities, int type, String name, int defaultRule) {
        // The key is "bluetooth" followed by the type number. The default applies until
        // setActivityRecognized writes that key.
        activities.put(type, new RecognizedActivity(name, store.getInt("bluetooth" + type, defaultRule)));
    }

    public void setActivityRecognized(int type, RecognizedActivity activity) {
        // Only the rule is stored; the name always comes from getActivitiesRecognized.
        store.edit().putInt("bluetooth" + type, activity.bluetooth).apply();
    }

    /**
     * The stored lines of the activity log, newest last.
     */
    public List<String> getActivityLog() {
        String log = store.getString("activityLog", "");
        // The empty default yields an empty list rather than one empty line. A stored line that
        // contained a newline comes back as two lines.
        return log.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(log.split("\n")));
    }

    public void addActivityLog(String line) {
        List<String> log = getActivityLog();
        log.add(line);
        // Example: with 100 stored lines, adding one gives 101, and subList(1, 101) keeps the
        // newest 100.
        if (log.size() > LOG_LINES)
            log = log.subList(log.size() - LOG_LINES, log.size());
        // The whole log is rewritten on every add.
        store.edit().putString("activityLog", String.join("\n", log)).apply();
    }
}
