/*
 * Same launcher widget as LaunchWidgetProvider but inflating the smaller-image layout. Tapping
 * anywhere on it opens ActivityMain, and a restore is handled by rebuilding the views through
 * onUpdate.
 */
package com.renrilin.advantage;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.renrilin.advantage.zone10.R;

/*
 * Simple widget showing a smaller image that launches the app
 */
public class LaunchWidgetProviderSmallerImage extends AppWidgetProvider {

    private static final String TAG = LaunchWidgetProviderSmallerImage.class.getSimpleName();

    @Override
    public void onRestored(Context context, final int[] oldWidgetIds, final int[] newWidgetIds) {

        Log.d(TAG, "onRestored");
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Restored widgets get fresh ids, so newWidgetIds are the ones that need views.
        onUpdate(context,widgetManager,newWidgetIds);

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d(TAG, "onUpdate");
        // Each widget id receives its own RemoteViews, but all share one PendingIntent because the
        // request code and the intent never differ.
        for (int appWidgetId: appWidgetIds) {
            Intent intent = new Intent(context, ActivityMain.class);
            // Flags 0 throws when targeting API 31+, which this build does, hence FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_IMMUTABLE);
            // This layout needs the views layout, widget_image and widget_text, since the calls
            // below address those ids.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_smaller_image);
            remoteViews.setOnClickPendingIntent(R.id.layout,pendingIntent);
            // default to displaying image
            remoteViews.setViewVisibility(R.id.widget_image, View.VISIBLE);
            // Hides the text without collapsing the space it takes.
            remoteViews.setViewVisibility(R.id.widget_text, View.INVISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId,remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
