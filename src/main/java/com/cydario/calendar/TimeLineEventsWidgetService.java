/*
 * Hands the widget host a TimeLineEventsWidgetFactory built with the application context and the
 * intent that carries the widget id.
 */
package com.cydario.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TimeLineEventsWidgetService extends RemoteViewsService {
  private static final String TAG = "Calendar";
  private static final boolean log = false;

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new TimeLineEventsWidgetFactory(getApplicationContext(), intent);
  }
}
