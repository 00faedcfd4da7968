/*
 * Robolectric tests of the main screen's tabs. They check that a rule chosen on one tab is saved
 * and shown again after switching tabs and after rebuilding MainActivity, that each tab shows only
 * its own log lines unless the log is hidden, and that the stored log keeps the newest LOG_LINES
 * lines. Tabs are chosen by tag through the FragmentTabHost. The main looper is idled after each
 * switch so the new tab's fragment exists before its views are looked up.
 */
package com.tools.netgel.blueway;

import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.android.gms.location.DetectedActivity;
import com.tools.netgel.blueway.utils.DataManager;
import com.tools.netgel.blueway.utils.RecognizedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {

    /**
     * This reads the same preferences file that MainActivity writes, so the assertions can check
     * what the screen stored.
     */
    private final DataManager dataManager = new DataManager(RuntimeEnvironment.getApplication());
    private MainActivity main;

    private void open(String tag) {
        ((FragmentTabHost) main.findViewById(R.id.tabHost)).setCurrentTabByTag(tag);
        shadowOf(getMainLooper()).idle();
    }

    private String log(String tag) {
        open(tag);
        return ((TextView) main.findViewById(R.id.logTextView)).getText().toString();
    }

    @Test
    public void ruleIsStoredAndShownAgain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checking radioOff on this tab fires the fragment's listener, which stores SWITCH_OFF for
        // Walking.
        open("Walking");
        ((RadioGroup) main.findViewById(R.id.ruleRadioGroup)).check(R.id.radioOff);
        open("Vehicle");
        // Vehicle still shows its default SWITCH_ON rule.
        assertEquals(R.id.radioOn, ((RadioGroup) main.findViewById(R.id.ruleRadioGroup)).getCheckedRadioButtonId());
        open("Walking");
        assertEquals(R.id.radioOff, ((RadioGroup) main.findViewById(R.id.ruleRadioGroup)).getCheckedRadioButtonId());
        assertEquals(RecognizedActivity.SWITCH_OFF, dataManager.getActivitiesRecognized().get(DetectedActivity.WALKING).bluetooth);
        // A new MainActivity reads the rule from the store, not from the previous instance.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open("Walking");
        assertEquals(R.id.radioOff, ((RadioGroup) main.findViewById(R.id.ruleRadioGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void eachTabListsItsOwnLogLinesUnlessHidden() {
        dataManager.addActivityLog("01/12/2026 10:00:00 Walking 80%");
        dataManager.addActivityLog("01/12/2026 10:01:00 Vehicle 90%");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each tab keeps only the lines containing its own name between spaces.
        assertEquals("01/12/2026 10:00:00 Walking 80%", log("Walking"));
        assertEquals("01/12/2026 10:01:00 Vehicle 90%", log("Vehicle"));
        dataManager.setHideLog(1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With hideLog set to 1, the text view is hidden and never filled, so its text is empty.
        assertTrue(log("Walking").isEmpty());
    }

    @Test
    public void logKeepsTheNewestLines() {
        for (int i = 0; i <= DataManager.LOG_LINES; i++)
            dataManager.addActivityLog("line " + i);
        List<String> log = dataManager.getActivityLog();
        assertEquals(DataManager.LOG_LINES, log.size());
        assertEquals("line 1", log.get(0));
        assertEquals("line " + DataManager.LOG_LINES, log.get(DataManager.LOG_LINES - 1));
    }
}
