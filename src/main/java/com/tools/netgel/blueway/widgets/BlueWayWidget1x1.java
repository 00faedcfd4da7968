/*
 * Redraws each placed 1x1 widget, drawing its image at alpha 80 when
 * BlueWayService.serviceDisabled is 1 and at 255 otherwise, and makes a tap open MainActivity.
 * Besides the system's update broadcasts, it handles updateAction, sent by refreshWidgets with the
 * ids of the widgets to redraw.
 */
package com.tools.netgel.blueway.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.tools.netgel.blueway.MainActivity;
import com.tools.netgel.blueway.R;
import com.tools.netgel.blueway.services.BlueWayService;

/**
 * 1x1 home-screen widget: the app's icon, dimmed while the service is disabled; a tap opens the app.
 */
public class BlueWayWidget1x1 extends AppWidgetProvider {

    public static String updateAction = "com.tools.netgel.blueway.ACTION_UPDATE_WIDGET";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (updateAction.equals(intent.getAction())) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Without the ids extra, nothing is redrawn.
            if (ids != null)
                onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else
            super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
            // This reads the in-memory static, not the store, so it shows whatever updateStatus or
            // BlueWayService last loaded.
            views.setInt(R.id.widgetImageView, "setImageAlpha", BlueWayService.serviceDisabled == 1 ? 80 : 255);
            Intent intent = new Intent(context, MainActivity.class);
            views.setOnClickPendingIntent(R.id.widgetImageView, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
