/*
 * Rebuilds the timeline widget's views for each placed instance on a normal update, on a size
 * change, and on the custom FORCE_WIDGET_UPDATE broadcast. Each pass measures the widget width to
 * choose the full or small layout and its matching RemoteViewsService. It binds the list to that
 * service with an intent carrying the widget id, sets a click template that opens the Calendar
 * activity, and pushes the views. It then notifies that the list data changed, which makes the
 * factory reload its events. Any exception or error ends the pass silently, possibly after only
 * some widgets were updated.
 */
package com.cydario.calendar;

import android.annotation.SuppressLint;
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

public class TimeLineEventsWidgetProvider extends AppWidgetProvider {
  private static final String TAG = "Calendar";
  private static final boolean log = false;

  @SuppressLint("NewApi")
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    try {
      Configuration config = context.getResources().getConfiguration();
      // Each widget id gets its own layout choice, since instances can have different sizes.
      for (int i = 0; i < appWidgetIds.length; i++) {
        boolean smallLayout = false, verySmallLayout = false;
        // Below Jelly Bean no size options exist, so both flags stay false and the full layout is
        // used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          Bundle widgetSize = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
          // Landscape uses the max width and portrait the min width, in dp; for example a portrait
          // min width of 250 gives the small layout with VERYSMALL false, and 200 makes both true.
          if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
            smallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 280;
            verySmallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 220;
          } else {
            smallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 280;
            verySmallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 220;
          }
        }
        RemoteViews rv = new RemoteViews(context.getPackageName(), !smallLayout ? R.layout.timelinewidget_layout : R.layout.timelinesmallwidget_layout);

        Intent serviceIntent = new Intent(context, !smallLayout ? TimeLineEventsWidgetService.class : TimeLineEventsSmallWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
        // Only the small service gets VERYSMALL, since the full layout has no very small form.
        if(smallLayout)
          serviceIntent.putExtra("VERYSMALL", verySmallLayout);
        // Turning the intent into its own data URI puts the widget id into the part compared for
        // intent equality, so each widget gets its own factory rather than sharing one.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.timelinewidget_listview, serviceIntent);

        Intent defaultIntent = new Intent(Intent.ACTION_MAIN);
        defaultIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
        defaultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The per-widget data URI keeps these pending intents distinct even though they all use
        // request code 0.
        defaultIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetIds[i])));
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Mutable (named from Android S on), so the rows' fill-in intents can add their extras to
        // the template.
        rv.setPendingIntentTemplate(R.id.timelinewidget_listview, PendingIntent.getActivity(context, 0, defaultIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

        appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
      }
      // Sent once after all views are pushed, which triggers onDataSetChanged in each list's
      // factory.
      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.timelinewidget_listview);
    } catch (Exception | Error e) {
    }
  }

  /**
   * Same steps as onUpdate for one widget; there is no SDK check because this callback only exists
   * from Jelly Bean on.
   */
  @SuppressLint("NewApi")
  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    try {
      Configuration config = context.getResources().getConfiguration();
      boolean smallLayout = false, verySmallLayout = false;
      // Reads the options back from the manager rather than from newOptions.
      Bundle widgetSize = appWidgetManager.getAppWidgetOptions(appWidgetId);
      if(config.orientation!= Configuration.ORIENTATION_PORTRAIT) {
        smallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 280;
        verySmallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 220;
      } else {
        smallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 280;
        verySmallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 220;
      }
      RemoteViews rv = new RemoteViews(context.getPackageName(), !smallLayout ? R.layout.timelinewidget_layout : R.layout.timelinesmallwidget_layout);

      Intent serviceIntent = new Intent(context, !smallLayout ? TimeLineEventsWidgetService.class : TimeLineEventsSmallWidgetService.class);
      serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      if(smallLayout)
        serviceIntent.putExtra("VERYSMALL", verySmallLayout);
      serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
      rv.setRemoteAdapter(R.id.timelinewidget_listview, serviceIntent);

      Intent defaultIntent = new Intent(Intent.ACTION_MAIN);
      defaultIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
      defaultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      defaultIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
      defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      rv.setPendingIntentTemplate(R.id.timelinewidget_listview, PendingIntent.getActivity(context, 0, defaultIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

      appWidgetManager.updateAppWidget(appWidgetId, rv);
      // Forces the list to reload after the layout was swapped.
      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.timelinewidget_listview);
    } catch (Exception | Error e) {
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Called first so the standard widget broadcasts still reach onUpdate and the other callbacks.
    super.onReceive(context, intent);
    if(intent==null)
      return;
    try {
      final String action = intent.getAction();
      // Only this action triggers the manual refresh; the loop below repeats onUpdate's steps for
      // every placed instance.
      if (action != null && action.equals("com.cydario.calendar.action.FORCE_WIDGET_UPDATE")) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(appWidgetManager!=null) {
          // getClass() finds the instances of whichever provider class received the broadcast.
          int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
          Configuration config = context.getResources().getConfiguration();
          for (int i = 0; i < appWidgetIds.length; i++) {
            boolean smallLayout = false, verySmallLayout = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              Bundle widgetSize = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
              if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                smallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 280;
                verySmallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) < 220;
              } else {
                smallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 280;
                verySmallLayout = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) < 220;
              }
            }
            RemoteViews rv = new RemoteViews(context.getPackageName(), !smallLayout ? R.layout.timelinewidget_layout : R.layout.timelinesmallwidget_layout);

            Intent serviceIntent = new Intent(context, !smallLayout ? TimeLineEventsWidgetService.class : TimeLineEventsSmallWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            if(smallLayout)
              serviceIntent.putExtra("VERYSMALL", verySmallLayout);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.timelinewidget_listview, serviceIntent);

            Intent defaultIntent = new Intent(Intent.ACTION_MAIN);
            defaultIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
            defaultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            defaultIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetIds[i])));
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rv.setPendingIntentTemplate(R.id.timelinewidget_listview, PendingIntent.getActivity(context, 0, defaultIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
          }
          appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.timelinewidget_listview);
        }
      }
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
}
