/*
 * Starts MainActivity from a launcher-style intent and prints the label, the arc percentage, the
 * tabs that exist and the tab that opens first, without asserting anything. Its output lets a
 * maintainer see the first screen as a user would see it.
 */
package com.tools.netgel.blueway;

import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.tools.netgel.blueway.utils.ArcProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app's launcher activity under Robolectric, the host here, and prints
 * what the main screen shows. Run with: mvn -B test -Dtest=MainScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {

    @Test
    public void showMainScreen() {
        // The MAIN action, the LAUNCHER category and the explicit class name together match the
        // intent a home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.tools.netgel.blueway", "com.tools.netgel.blueway.MainActivity");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        FragmentTabHost tabHost = main.findViewById(R.id.tabHost);
        StringBuilder tabs = new StringBuilder();
        // A tag is printed only if the tab host holds a spec for it, so a missing tab shows up as
        // a gap in the list.
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"})
            if (shadowOf(tabHost).getSpecByTag(tag) != null)
                tabs.append(tag).append(' ');
        System.out.println("Label:       " + ((TextView) main.findViewById(R.id.activityTextView)).getText());
        System.out.println("Probability: " + ((ArcProgressBar) main.findViewById(R.id.mainProgressBar)).getProgress() + " %");
        // trim drops the space that was appended after the last tag.
        System.out.println("Tabs:        " + tabs.toString().trim());
        System.out.println("Open tab:    " + tabHost.getCurrentTabTag());
    }
}
