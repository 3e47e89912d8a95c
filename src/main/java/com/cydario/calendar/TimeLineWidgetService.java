/*
 * Builds a TimeLineWidgetFactory for each widget list, passing the intent whose extras carry the
 * widget ID, duration, layout and size.
 */
package com.cydario.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TimeLineWidgetService extends RemoteViewsService {

    private static final boolean log = false;
    private static final String TAG = "Calendar";

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Passes the application context rather than this service to the factory.
        return new TimeLineWidgetFactory(this.getApplicationContext(), intent);
    }
}
