/*
 * Robolectric tests that build MainActivity through setup() and check its first screen, the
 * service it starts, how it handles refresh broadcasts, its popup menu and its back key. JUnit
 * makes a new instance for each test method, so the main field gives every test a fresh activity.
 * The refresh helper sends the activity's own refresh action and runs the main looper before
 * returning. The label and progress helpers read back the two views that a refresh changes.
 */
package com.tools.netgel.blueway;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.ArcProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * A null argument leaves its extra out entirely, so tests can send broadcasts that lack an
     * extra. setPackage keeps delivery inside the app's own package.
     */
    private void refresh(String act, String prob) {
        Intent intent = new Intent(MainActivity.refreshAction).setPackage(main.getPackageName());
        if (act != null) intent.putExtra("act", act);
        if (prob != null) intent.putExtra("prob", prob);
        main.sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper, so without this idle the assertions
        // that follow would still see the old label and arc.
        shadowOf(getMainLooper()).idle();
    }

    private String label() {
        return ((TextView) main.findViewById(R.id.activityTextView)).getText().toString();
    }

    private int progress() {
        return ((ArcProgressBar) main.findViewById(R.id.mainProgressBar)).getProgress();
    }

    @Test
    public void startShowsUnknownFiveTabsAndStartsTheService() {
        // Before any refresh arrives, the screen shows "Unknown" and an empty arc.
        assertEquals("Unknown", label());
        assertEquals(0, progress());
        FragmentTabHost tabHost = main.findViewById(R.id.tabHost);
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"})
            assertNotNull(tag, shadowOf(tabHost).getSpecByTag(tag));
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(BlueWayService.class.getName(), service.getComponent().getClassName());
        // A start from the activity carries the boolean extra "call" set to true, which the boot
        // tests in RecognitionTest tell apart from a boot start.
        assertTrue(service.getBooleanExtra("call", false));
        // Starting the activity leaves a BlueWay/Log directory under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").isDirectory());
        // battery optimisation is on by default: the tips dialog opens the system setting
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewBatteyOptimization).performClick();
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void refreshUpdatesLabelIconAndArcAndIgnoresBadExtras() {
        // The probability arrives as a string, and "72" ends up as arc progress 72.
        refresh("Running", "72");
        assertEquals("Running", label());
        assertEquals(R.drawable.running, shadowOf(((ImageView) main.findViewById(R.id.activityImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(72, progress());
        // None of these three calls changes the screen: a non-numeric probability, a missing
        // probability or a missing activity rejects the whole refresh. Even "Vehicle" with "abc"
        // leaves the label at Running.
        refresh("Vehicle", "abc");
        refresh("Still", null);
        refresh(null, "10");
        assertEquals("Running", label());
        assertEquals(72, progress());
    }

    @Test
    public void menuSettingsOpensSettings() {
        main.findViewById(R.id.menuImageView).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the settings item, in place of a user tap on that
        // row.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.settings));
        // Started intents without a component, such as implicit ones queued while the activity
        // started, are skipped until the explicit SettingsActivity intent comes up.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backTwiceCloses() throws InterruptedException {
        // The first back press alone does not finish the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        // A second press 300 ms after the first still finishes it, so the double-press window is
        // longer than that gap.
        Thread.sleep(300);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
