/*
 * Hands each widget's bound intent, with extras such as the widget id and the very-small flag, to
 * a new TimeLineEventsSmallWidgetFactory built with the application context.
 */
package com.cydario.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TimeLineEventsSmallWidgetService extends RemoteViewsService {
    private static final String TAG = "Calendar";
    private static final boolean log = false;

    public TimeLineEventsSmallWidgetService() {
    }

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TimeLineEventsSmallWidgetFactory(getApplicationContext(), intent);
    }
}
