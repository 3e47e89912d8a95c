/*
 * Builds and refreshes the timeline task widgets. onUpdate, onReceive on the custom
 * FORCE_WIDGET_UPDATE action, and onAppWidgetOptionsChanged each pick a small or normal layout for
 * a widget from its reported width and the screen orientation. They bind the list view to the
 * matching RemoteViewsService through a per-widget service intent and set a pending-intent
 * template that opens the Calendar activity. After pushing the views they call
 * notifyAppWidgetViewDataChanged, so the factories reload their tasks in onDataSetChanged. Each of
 * these three methods catches and drops any Exception or Error thrown inside its try.
 */
package com.cydario.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

public class TimeLineTasksWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "Calendar";

    private static final boolean log = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // If one widget throws, the rest of the loop and the data-change notification are skipped.
        try {

            Configuration config = context.getResources().getConfiguration();

            for (int appWidgetId : appWidgetIds) {

                // Stays false below JELLY_BEAN, where getAppWidgetOptions is unavailable, so older
                // devices get the normal layout.
                boolean isSmallSize = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    // Portrait compares the minimum width and landscape the maximum width against
                    // 280. For example, a portrait minimum of 250 gives the small layout, and a
                    // landscape maximum of 300 gives the normal one.
                    Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

                    // narrow widgets use the small layout
                    isSmallSize = config.orientation == Configuration.ORIENTATION_PORTRAIT ? appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 280 : appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 280;
                }

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), isSmallSize ? R.layout.timelinesmallwidget_layout : R.layout.timelinewidget_layout);

                // The small service's factory draws tasksmallwidget_layout rows; the normal
                // service's factory draws taskwidget_layout rows.
                Intent serviceIntent = new Intent(context, isSmallSize ? TimeLineTasksSmallWidgetService.class : TimeLineTasksWidgetService.class);
                // The factory reads this id from its creating intent.
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // unique data so each widget gets its own factory
                serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                // Binds the list view to the service; the template set below must target the same
                // list id.
                remoteViews.setRemoteAdapter(R.id.timelinewidget_listview, serviceIntent);

                Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
                // Explicit component, so the launch does not depend on resolving the launcher
                // category.
                mainActivityIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
                mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainActivityIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Mutable (named from S on), so the rows' fill-in intents can add their extras.
                remoteViews.setPendingIntentTemplate(R.id.timelinewidget_listview, PendingIntent.getActivity(context, 0, mainActivityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

                // Replaces the widget's views; the list rows come later from the factory.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }

            // Sent once for all ids after the loop, so each factory's onDataSetChanged reloads the
            // tasks.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.timelinewidget_listview);

        } catch (Exception | Error e) {
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate and the other
        // callbacks.
        super.onReceive(context, intent);

        if (intent != null) {

            try {

                String action = intent.getAction();

                // App-defined action that rebuilds every instance of this provider.
                if (action != null && action.equals("com.cydario.calendar.action.FORCE_WIDGET_UPDATE")) {

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                    if (appWidgetManager != null) {

                        // Looks up all ids of this provider class; an empty array skips the loop,
                        // and the notification goes out for no widgets.
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
                        Configuration config = context.getResources().getConfiguration();

                        for (int appWidgetId : appWidgetIds) {

                            boolean isSmallSize = false;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

                                // Same width rule as onUpdate: portrait checks minimum width,
                                // landscape maximum width, against 280.
                                isSmallSize = config.orientation == Configuration.ORIENTATION_PORTRAIT ? appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 280 : appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 280;
                            }

                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), isSmallSize ? R.layout.timelinesmallwidget_layout : R.layout.timelinewidget_layout);

                            Intent serviceIntent = new Intent(context, isSmallSize ? TimeLineTasksSmallWidgetService.class : TimeLineTasksWidgetService.class);
                            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            // Per-widget unique data, so each widget binds to its own factory.
                            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                            remoteViews.setRemoteAdapter(R.id.timelinewidget_listview, serviceIntent);

                            Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
                            mainActivityIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
                            mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            mainActivityIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
                            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            remoteViews.setPendingIntentTemplate(R.id.timelinewidget_listview, PendingIntent.getActivity(context, 0, mainActivityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        }

                        // Makes every factory reload its list once all views are set.
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.timelinewidget_listview);
                    }
                }
            } catch (Exception | Error e) {
            }
        }
    }

    /**
     * Runs when a widget is resized, so crossing the width threshold swaps layouts and services.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        try {

            Configuration config = context.getResources().getConfiguration();
            // Reads the options back from the manager rather than from newOptions; there is no
            // JELLY_BEAN check because this callback exists only from that level.
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

            boolean isSmallSize = config.orientation == Configuration.ORIENTATION_PORTRAIT ? appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 280 : appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 280;

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), isSmallSize ? R.layout.timelinesmallwidget_layout : R.layout.timelinewidget_layout);

            Intent serviceIntent = new Intent(context, isSmallSize ? TimeLineTasksSmallWidgetService.class : TimeLineTasksWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(R.id.timelinewidget_listview, serviceIntent);

            Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
            mainActivityIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
            mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainActivityIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            remoteViews.setPendingIntentTemplate(R.id.timelinewidget_listview, PendingIntent.getActivity(context, 0, mainActivityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            // Notifies only this widget's list.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.timelinewidget_listview);

        } catch (Exception | Error e) {
        }
    }
}
