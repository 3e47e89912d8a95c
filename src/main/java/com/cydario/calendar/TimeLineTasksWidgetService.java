/*
 * Returns a fresh TimeLineTasksWidgetFactory for every service intent the host binds, using the
 * application context.
 */
package com.cydario.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TimeLineTasksWidgetService extends RemoteViewsService {

    private static final String TAG = "Calendar";

    private static final boolean log = false;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return (new TimeLineTasksWidgetFactory(getApplicationContext(), intent));
    }
}
