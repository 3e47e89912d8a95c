/*
 * Configures the timeline widget for a one-day span, 86,400,000 ms (24 × 3600 × 1000), with its
 * own layout and default drawable.
 */
package com.cydario.calendar;

public class TimeLineDayWidgetProvider extends TimeLineWidgetProvider {
    @Override
    public long getDuration() {
        return 86400000L;
    }

    @Override
    public int getLayout() {
        return R.layout.timelinedaywidget_layout;
    }

    @Override
    public int getDefaultDrawable() {
        return R.drawable.widget_square1;
    }
}
