/*
 * Robolectric tests of SettingsActivity, always reached the way a user reaches it: MainActivity's
 * popup menu starts it, and the intent it started is used to build the activity. A DataManager on
 * the same Application seeds stored values before Settings opens and reads them back afterwards.
 * The tests check spinner selection, the confirmation dialog raised on leaving after an interval
 * change, the restart that follows it, the notification icon and the home-screen widget.
 * pickTwentySecondsAndLeave relies on openSettings having run first.
 */
package com.tools.netgel.blueway;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.DataManager;
import com.tools.netgel.blueway.widgets.BlueWayWidget1x1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shares storage with the activities: a value set here before openSettings shows up as the
     * selected spinner entry.
     */
    private final DataManager dataManager = new DataManager(app);
    /**
     * Set by each openSettings call, so the restart test can check that this same MainActivity
     * finishes and relaunches.
     */
    private MainActivity main;

    /** Opens Settings from the main screen's menu, as the app does. */
    private SettingsActivity openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuImageView).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.settings));
        // Building SettingsActivity from the intent MainActivity really started passes along
        // whatever that intent carries.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private AlertDialog pickTwentySecondsAndLeave(SettingsActivity settings) {
        Spinner intervals = settings.findViewById(R.id.spinnerInterval);
        // Builds the row for position 3 straight from the adapter and clicks it. Position 3 stores
        // 20 s, while position 4 matches a stored 30, as listsShowStoredValues shows.
        intervals.getAdapter().getView(3, null, intervals).findViewById(R.id.linearLayoutInterval).performClick();
        // Lets work posted by the click finish before the back key checks whether anything
        // changed.
        shadowOf(getMainLooper()).idle();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Returns the confirmation dialog that leaving after an interval change raises, so each
        // test can press its own button.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsShowStoredValues() {
        dataManager.setLanguage("fr-FR");
        dataManager.setInterval(30);
        SettingsActivity settings = openSettings();
        Spinner languages = settings.findViewById(R.id.spinnerLanguage);
        Spinner intervals = settings.findViewById(R.id.spinnerInterval);
        // fr-FR is entry 5 of 10 languages, and a stored 30 is entry 4 of 5 intervals.
        assertEquals(10, languages.getAdapter().getCount());
        assertEquals(5, languages.getSelectedItemPosition());
        assertEquals(5, intervals.getAdapter().getCount());
        assertEquals(4, intervals.getSelectedItemPosition());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.linearLayoutAbout).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
    }

    @Test
    public void restartStoresTheIntervalAndRelaunches() {
        SettingsActivity settings = openSettings();
        pickTwentySecondsAndLeave(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.valueOf(20), dataManager.getInterval());
        // Confirming stores 20, finishes Settings and MainActivity, and starts MainActivity again
        // from the old instance.
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelStoresNothingAndUnchangedLeavesWithoutDialog() {
        SettingsActivity settings = openSettings();
        pickTwentySecondsAndLeave(settings).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Cancelling keeps the default 10, because nothing set an interval first, yet Settings
        // still closes.
        assertEquals(Integer.valueOf(10), dataManager.getInterval());
        assertTrue(settings.isFinishing());
        // Clears the record of the first dialog, so the assertNull below only sees the second
        // session.
        ShadowAlertDialog.reset();
        settings = openSettings();
        // A change other than the interval raises no dialog on back, yet the checkbox value is
        // still stored as 1.
        settings.findViewById(R.id.checkBoxEnableSound).performClick();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(settings.isFinishing());
        assertEquals(1, dataManager.getEnableSound());
    }

    @Test
    public void hideIconRemovesAndRestoresTheNotification() {
        SettingsActivity settings = openSettings();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        CheckBox hideIcon = settings.findViewById(R.id.checkBoxHideIcon);
        // After two clicks (on, then off) one notification shows the blueway_neg icon. A third
        // click removes it and leaves hideIcon stored as 1.
        hideIcon.performClick();
        hideIcon.performClick();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(R.drawable.blueway_neg, shadowOf(notifications).getNotification(BlueWayService.notificationId).getSmallIcon().getResId());
        hideIcon.performClick();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, dataManager.getHideIcon());
    }

    @Test
    public void disableServiceDimsTheWidget() {
        // The widget is registered before Settings opens, so the update that the checkbox sends
        // reaches it.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BlueWayWidget1x1.class, R.layout.widget_1x1);
        SettingsActivity settings = openSettings();
        CheckBox disable = settings.findViewById(R.id.checkBoxDisableService);
        disable.performClick();
        shadowOf(getMainLooper()).idle();
        ImageView view = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        // Disabling the service draws the widget image at alpha 80, and enabling it again restores
        // the full 255. The view is looked up again after each update.
        assertEquals(80, view.getImageAlpha());
        disable.performClick();
        shadowOf(getMainLooper()).idle();
        view = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(255, view.getImageAlpha());
    }
}
