/*
 * Sets the timeline widget to a one-week span, 604800000 ms = 7 × 86,400,000, with its own layout
 * and fallback drawable.
 */
package com.cydario.calendar;

public class TimeLineWeekWidgetProvider extends TimeLineWidgetProvider {

    @Override
    public long getDuration() {
        return 604800000L; // one week in milliseconds
    }

    @Override
    public int getDefaultDrawable() {
        return R.drawable.widget_square2;
    }

    @Override
    public int getLayout() {
        return R.layout.timelineweekwidget_layout;
    }

}
