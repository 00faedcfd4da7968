/*
 * Robolectric tests of language and page opening. They check that a saved language is applied
 * before the main screen inflates, that the help menu item reports when the page does not answer,
 * and that GetPageTask opens an answering page either in WebActivity or in the browser. Background
 * tasks run on real threads, so the tests wait for them and then idle the main looper to run
 * onPostExecute.
 */
package com.tools.netgel.blueway;

import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tools.netgel.blueway.utils.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndPagesTest {

    @Test
    public void savedLanguageShowsOnTheMainScreen() {
        // The language is saved before the activity is built, so BlueWayBaseActivity.onCreate
        // applies it. The assertions expect the Italian strings for the default activity text and
        // the switch-off button.
        new DataManager(RuntimeEnvironment.getApplication()).setLanguage("it-IT");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sconosciuto", ((TextView) main.findViewById(R.id.activityTextView)).getText().toString());
        assertEquals("Disattiva il Bluetooth", ((TextView) main.findViewById(R.id.radioOff)).getText().toString());
    }

    @Test
    public void helpWithoutConnectionSaysSo() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuImageView).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The test calls the popup's listener directly with the help item instead of tapping the
        // menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.help));
        // The handler has stored the in-app address before the page check runs.
        assertEquals("https://manual.example/en/", WebActivity.url);
        // The loop polls up to 100 times, 100 ms apart, for about 10 seconds in all. It idles the
        // looper each time so the task's onPostExecute can post the toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answeringPageOpensInAppOrInTheBrowser() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status 200 with length -1 sends no body; the status code is all GetPageTask checks.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/manual/";
        // One thread runs both tasks in order. shutdown and awaitTermination wait for both checks
        // to finish before the looper runs their results.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.new GetPageTask(url, true).executeOnExecutor(executor);
            settings.new GetPageTask(url, false).executeOnExecutor(executor);
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
            shadowOf(getMainLooper()).idle();
            // The browser intent, from the second task, is read first, and it carries the address
            // as its data.
            assertEquals(url, shadowOf(settings).getNextStartedActivity().getDataString());
            Intent inApp = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), inApp.getComponent().getClassName());
            assertEquals(url, WebActivity.url);
            // The activity is built with the started intent. Its onCreate reads WebActivity.url,
            // and the shadow WebView records the loaded address.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, inApp).setup().get();
            assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        } finally {
            // The server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
