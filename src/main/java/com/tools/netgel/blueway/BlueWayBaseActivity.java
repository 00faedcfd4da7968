/*
 * Base of the app's screens. onCreate reads the stored preferences and applies the saved language
 * before anything is inflated, and it keeps hideLog and currentLanguage in static fields that
 * fragments and other screens read. updateStatus copies the stored disable flag into
 * BlueWayService.serviceDisabled, and refreshWidgets then broadcasts so the 1x1 widgets redraw
 * from it. GetPageTask checks a page off the main thread, then hands the address to WebActivity
 * through its static url field or to the browser.
 */
package com.tools.netgel.blueway;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tools.netgel.blueway.services.BlueWayService;
import com.tools.netgel.blueway.utils.DataManager;
import com.tools.netgel.blueway.utils.Logger;
import com.tools.netgel.blueway.widgets.BlueWayWidget1x1;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * What every screen shares: the stored settings, the app's language, messages and the task that
 * opens a web page.
 */
public class BlueWayBaseActivity extends FragmentActivity {

    public static Logger logger = new Logger("BlueWay.log");
    public static int hideLog = 0;
    public static String currentLanguage = "en-GB";
    public DataManager dataManager;
    public DataManager preferences;
    public String appLanguage;
    public Locale localLanguage;
    public List<String> activityLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so fragments restored there and layouts set afterwards
        // already use the chosen language.
        preferences = new DataManager(this);
        hideLog = preferences.getHideLog();
        setLanguage(preferences.getLanguage());
        super.onCreate(savedInstanceState);
    }

    /**
     * The Locale of a language code such as "it-IT".
     */
    public Locale loadLocalLanguage(String code) {
        return Locale.forLanguageTag(code);
    }

    /**
     * Applies the language to this screen's resources and the app's.
     */
    public void loadLanguage(String code) {
        Locale locale = loadLocalLanguage(code);
        // Locale.setDefault also changes default-locale formatting across the whole process, not
        // only string lookup.
        Locale.setDefault(locale);
        // Both the activity's and the application's Resources are updated, so strings read through
        // either context come out in the same language.
        for (Resources resources : new Resources[]{getResources(), getApplicationContext().getResources()}) {
            // The configuration is copied, so the live one changes only through
            // updateConfiguration.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    public void setLanguage(String code) {
        currentLanguage = code;
        loadLanguage(code);
    }

    /**
     * Shows the stored service state on every placed widget.
     */
    public void updateStatus() {
        // BlueWayService.serviceDisabled is the in-memory value the widgets draw from, so it must
        // be refreshed before the broadcast.
        BlueWayService.serviceDisabled = preferences.getDisableService();
        refreshWidgets();
    }

    /**
     * Has every placed 1x1 widget redrawn from the service state held in memory.
     */
    public void refreshWidgets() {
        Intent intent = new Intent(getApplicationContext(), BlueWayWidget1x1.class);
        intent.setAction(BlueWayWidget1x1.updateAction);
        // These are the ids of every placed 1x1 widget. BlueWayWidget1x1.onReceive redraws only
        // the ids sent in this extra and does nothing when the extra is missing.
        int widget1x1Ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), BlueWayWidget1x1.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widget1x1Ids);
        sendBroadcast(intent);
    }

    public void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks in the background that the page answers, then opens it in WebActivity (inApp) or in
     * the browser; without an answer it says that there is no connection.
     */
    public class GetPageTask extends AsyncTask<Void, Void, Boolean> {

        private final String url;
        private final boolean inApp;

        public GetPageTask(String url, boolean inApp) {
            this.url = url;
            this.inApp = inApp;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The connect and read timeouts each give up on a silent server after 5 seconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                connection.disconnect();
                // Only the status code is read. Any code below 400 counts as an answer, such as
                // 200 or a 301 redirect; 404 or 500 does not.
                return code < 400;
            } catch (Exception ex) {
                logger.write("GetPageTask", ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean answered) {
            if (!answered) {
                showMessage(getResources().getString(R.string.no_connection));
            } else if (inApp) {
                // The address is passed through WebActivity's static field, which
                // WebActivity.onCreate reads, so it must be set before the activity starts.
                WebActivity.url = url;
                startActivity(new Intent(BlueWayBaseActivity.this, WebActivity.class));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }
}
