/*
 * Sets up the shared timeline widget provider for a month view: its layout, its default drawable
 * and a 30-day duration.
 */
package com.cydario.calendar;

public class TimeLineMonthWidgetProvider extends TimeLineWidgetProvider {
  @Override
  public int getLayout() {
    return R.layout.timelinemonthwidget_layout;
  }

  @Override
  public int getDefaultDrawable() {
    return R.drawable.widget_square3;
  }

  @Override
  public long getDuration() {
    // 30 days in milliseconds
    return 2592000000L;
  }
}
