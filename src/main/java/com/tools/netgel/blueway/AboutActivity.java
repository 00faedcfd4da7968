/*
 * Fills the about screen's version line from the installed package's versionName, formatted
 * through the version string resource. If the lookup throws, the message is logged and the text
 * keeps its layout value.
 */
package com.tools.netgel.blueway;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BlueWayBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionTextView = findViewById(R.id.versionTextView);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTextView.setText(getResources().getString(R.string.version, version));
        } catch (Exception ex) {
            logger.write("AboutActivity.onCreate", ex.getMessage());
        }
    }
}
