/*
 * Builds the rows of a home-screen list widget that shows upcoming calendar events.
 * updateEventWidgetList reads the layers, gathers each layer's next events from one shared
 * timestamp, tags each with its layer's color, sorts them by start time and keeps the earliest 25,
 * or a single placeholder when nothing is found; the finished list then replaces the shared one
 * under eventWidgetListLock. The constructor and onDataSetChanged rebuild the list, and getCount
 * and getViewAt read it under the same lock. getViewAt fills the dark or light half of the row
 * layout, and for real events it attaches a fill-in intent with the event's id, UUID and
 * recurrence.
 */
package com.cydario.calendar;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TimeLineEventsWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
  private static final String TAG = "Calendar";
  private static final boolean log = false;

  private final Context context;
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  /**
   * Snapshot of one row, taken when the list is rebuilt so getViewAt only reads fields;
   * isColorDark decides which half of the row layout is shown.
   */
  private class EventWidget {
    public final Event event;
    public final int recurrence;
    public final long startTimeMillis;
    public final long endTimeMillis;
    public final int color;
    public final boolean isColorDark;

    public EventWidget(Layer.NextEvent nextEvent, int color) {
      this.event = nextEvent.event;
      this.recurrence = nextEvent.recurrence;
      this.startTimeMillis = nextEvent.startTimeMillis;
      this.endTimeMillis = nextEvent.endTimeMillis;
      this.color = color;
      // Computed once here from the layer color, so the dark/light choice for a row cannot change
      // between rebuilds.
      this.isColorDark = ColorTools.isColorDark(color);
    }

    // placeholder entry shown when there are no upcoming events
    public EventWidget() {
      this.event = null;
      this.recurrence = 0;
      this.startTimeMillis = Long.MAX_VALUE;
      this.endTimeMillis = Long.MAX_VALUE;
      // isColorDark must be set before color, because the background resource is picked from it;
      // the placeholder follows the app's theme preference rather than a layer color.
      this.isColorDark = CalendarPrefs.getUseDarkPrefTheme(TimeLineEventsWidgetFactory.this.context);
      this.color = Calendar.getColor(TimeLineEventsWidgetFactory.this.context, this.isColorDark ? R.color.dark_background : R.color.light_background);
    }
  }

  /**
   * Shared between rebuilds and the reading callbacks, and only touched while holding
   * eventWidgetListLock; after the constructor it always holds at least one entry.
   */
  private final ArrayList<EventWidget> eventWidgetList;
  private final Object eventWidgetListLock;

  public TimeLineEventsWidgetFactory(Context context, Intent intent) {
    super();
    this.context = context;
    this.eventWidgetList = new ArrayList<>();
    this.eventWidgetListLock = new Object();
    // Without an intent or extras appWidgetId stays invalid; it is only recorded, not used to filter
    // events.
    if(intent!=null) {
      Bundle extras = intent.getExtras();
      if (extras != null)
        this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    // Filling the list here means getCount is already non-zero before the host first calls
    // onDataSetChanged.
    updateEventWidgetList();
  }

  /**
   * The new list is built without the lock and swapped in at the end, so readers wait only for the
   * copy, not for the layer reads.
   */
  private void updateEventWidgetList() {
    final ArrayList<EventWidget> newEventWidgetList = new ArrayList<>();
    List<Layer> layerList = Layer.readLayerList(context, true, false);
    // A null layer list skips collection entirely and ends with just the placeholder.
    if(layerList!=null) {
      // One timestamp for all layers, so every layer's "next" events are measured from the same
      // instant.
      long loading_time_millis = System.currentTimeMillis();
      for(Layer l : layerList) {
        List<Layer.NextEvent> list = l.getNextEventList(loading_time_millis, false, 25);
        if(list!=null) {
          for(Layer.NextEvent e : list)
            newEventWidgetList.add(new EventWidget(e, l.getColor()));
        }
      }
      if(newEventWidgetList.size()>0) {
        // Compares the longs with explicit branches instead of subtracting, which could overflow
        // an int result; Collections.sort is stable, so equal start times keep their layer order.
        Collections.sort(newEventWidgetList, new Comparator<EventWidget>() {
          @Override
          public int compare(EventWidget o1, EventWidget o2) {
            return (o1.startTimeMillis < o2.startTimeMillis) ? -1 : ((o1.startTimeMillis > o2.startTimeMillis) ? 1 : 0);
          }
        });
        // Trims from the end of the sorted list, so the earliest starts are kept; for example
        // three layers giving 25 events each yield 75 entries, cut to the 25 soonest.
        while (newEventWidgetList.size() > 25)
          newEventWidgetList.remove(newEventWidgetList.size() - 1);
      }
    }

    // The placeholder keeps the count at one, so the widget shows a "no future events" row instead
    // of an empty list.
    if(newEventWidgetList.size()==0)
      newEventWidgetList.add(new EventWidget());

    // clear and addAll run under one lock, and getCount and getViewAt take the same lock, so
    // neither sees the list half replaced.
    synchronized (eventWidgetListLock) {
      this.eventWidgetList.clear();
      this.eventWidgetList.addAll(newEventWidgetList);
    }
  }

  @Override
  public void onCreate() {
  }

  @Override
  public void onDataSetChanged() {
    // Runs when the provider calls notifyAppWidgetViewDataChanged, so each forced or periodic
    // widget update reloads events.
    updateEventWidgetList();
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public int getCount() {
    int c;
    synchronized (eventWidgetListLock) {
      c = this.eventWidgetList.size();
    }
    return c;
  }

  @Override
  @SuppressLint("NewApi") @SuppressWarnings("deprecation")
  public RemoteViews getViewAt(int position) {
    EventWidget eventWidget;
    synchronized (eventWidgetListLock) {
      // A position past the end, possible if the list shrank after the host read the count, gives
      // null and falls through to the "no future events" row.
      eventWidget = position < this.eventWidgetList.size() ? this.eventWidgetList.get(position) : null;
    }

    RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.eventwidget_layout);
    Intent fillInIntent = new Intent();
    // The placeholder has a null event, so it also takes the else branch below.
    if(eventWidget!=null && eventWidget.event!=null) {
      // The layout holds a light and a dark copy of every view; one copy is hidden and the other
      // is filled.
      if(eventWidget.isColorDark) {
        row.setViewVisibility(R.id.eventwidget_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_dark_layout, View.VISIBLE);
        row.setInt(R.id.eventwidget_dark_main_layout, "setBackgroundColor", eventWidget.color);
        String name = eventWidget.event.getName();
        row.setTextViewText(R.id.eventwidget_dark_name, name);
        // The name goes into exactly one of two views: the plain one when recurrence is 0, the
        // recurrence one when it is above 0; an empty name hides both.
        row.setViewVisibility(R.id.eventwidget_dark_name, StringTools.isEmpty(name) || eventWidget.recurrence>0 ? View.GONE : View.VISIBLE);
        row.setTextViewText(R.id.eventwidget_dark_name_recurrence, name);
        row.setViewVisibility(R.id.eventwidget_dark_name_recurrence, StringTools.isEmpty(name) || eventWidget.recurrence==0 ? View.GONE : View.VISIBLE);
        long startTimeMillis = eventWidget.startTimeMillis, endTimeMillis = eventWidget.endTimeMillis;
        CalendarStrings eventTimeTool = new CalendarStrings(this.context);
        Locale locale = CalendarPrefs.getLocale(this.context);
        long creationTimeMillis = System.currentTimeMillis();
        row.setViewVisibility(R.id.eventwidget_dark_min_max_layout, View.VISIBLE);
        row.setTextViewText(R.id.eventwidget_dark_min_full, eventTimeTool.full(startTimeMillis, locale, false));
        // History markers show for times already passed: an event that started 10 minutes ago and
        // ends in 50 shows the start marker but not the end marker.
        row.setViewVisibility(R.id.eventwidget_dark_min_full_history, startTimeMillis>=creationTimeMillis ? View.GONE : View.VISIBLE);
        row.setTextViewText(R.id.eventwidget_dark_max_full, eventTimeTool.full(endTimeMillis, locale, true));
        row.setViewVisibility(R.id.eventwidget_dark_max_full_history, endTimeMillis>=creationTimeMillis ? View.GONE : View.VISIBLE);
        String location = eventWidget.event.getLocation();
        row.setTextViewText(R.id.eventwidget_dark_location, location);
        // Each optional detail hides its whole layout when the text is empty, so no blank label is
        // left behind.
        row.setViewVisibility(R.id.eventwidget_dark_location_layout, StringTools.isEmpty(location) ? View.GONE : View.VISIBLE);
        String attendees = eventWidget.event.getAttendeeString();
        row.setTextViewText(R.id.eventwidget_dark_attendees, attendees);
        row.setViewVisibility(R.id.eventwidget_dark_attendees_layout, StringTools.isEmpty(attendees) ? View.GONE : View.VISIBLE);
        String description = eventWidget.event.getDescription();
        row.setTextViewText(R.id.eventwidget_dark_description, description);
        row.setViewVisibility(R.id.eventwidget_dark_description_layout, StringTools.isEmpty(description) ? View.GONE : View.VISIBLE);
        String attachment = eventWidget.event.getAttachmentString();
        row.setTextViewText(R.id.eventwidget_dark_attachment, attachment);
        row.setViewVisibility(R.id.eventwidget_dark_attachment_layout, StringTools.isEmpty(attachment) ? View.GONE : View.VISIBLE);
      } else {
        row.setViewVisibility(R.id.eventwidget_dark_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_layout, View.VISIBLE);
        row.setInt(R.id.eventwidget_main_layout, "setBackgroundColor", eventWidget.color);
        String name = eventWidget.event.getName();
        row.setTextViewText(R.id.eventwidget_name, name);
        row.setViewVisibility(R.id.eventwidget_name, StringTools.isEmpty(name) || eventWidget.recurrence>0 ? View.GONE : View.VISIBLE);
        row.setTextViewText(R.id.eventwidget_name_recurrence, name);
        row.setViewVisibility(R.id.eventwidget_name_recurrence, StringTools.isEmpty(name) || eventWidget.recurrence==0 ? View.GONE : View.VISIBLE);
        long startTimeMillis = eventWidget.startTimeMillis, endTimeMillis = eventWidget.endTimeMillis;
        CalendarStrings eventTimeTool = new CalendarStrings(this.context);
        Locale locale = CalendarPrefs.getLocale(this.context);
        long creationTimeMillis = System.currentTimeMillis();
        row.setViewVisibility(R.id.eventwidget_min_max_layout, View.VISIBLE);
        row.setTextViewText(R.id.eventwidget_min_full, eventTimeTool.full(startTimeMillis, locale, false));
        row.setViewVisibility(R.id.eventwidget_min_full_history, startTimeMillis>=creationTimeMillis ? View.GONE : View.VISIBLE);
        row.setTextViewText(R.id.eventwidget_max_full, eventTimeTool.full(endTimeMillis, locale, true));
        row.setViewVisibility(R.id.eventwidget_max_full_history, endTimeMillis>=creationTimeMillis ? View.GONE : View.VISIBLE);
        String location = eventWidget.event.getLocation();
        row.setTextViewText(R.id.eventwidget_location, location);
        row.setViewVisibility(R.id.eventwidget_location_layout, StringTools.isEmpty(location) ? View.GONE : View.VISIBLE);
        String attendees = eventWidget.event.getAttendeeString();
        row.setTextViewText(R.id.eventwidget_attendees, attendees);
        row.setViewVisibility(R.id.eventwidget_attendees_layout, StringTools.isEmpty(attendees) ? View.GONE : View.VISIBLE);
        String description = eventWidget.event.getDescription();
        row.setTextViewText(R.id.eventwidget_description, description);
        row.setViewVisibility(R.id.eventwidget_description_layout, StringTools.isEmpty(description) ? View.GONE : View.VISIBLE);
        String attachment = eventWidget.event.getAttachmentString();
        row.setTextViewText(R.id.eventwidget_attachment, attachment);
        row.setViewVisibility(R.id.eventwidget_attachment_layout, StringTools.isEmpty(attachment) ? View.GONE : View.VISIBLE);
      }

      // These extras are merged into the pending intent template that the provider sets on the
      // list, so the opened activity knows which event and which occurrence was tapped.
      fillInIntent.putExtra("ID", eventWidget.event.getId());
      fillInIntent.putExtra("UUID", eventWidget.event.getUUID().toString());
      fillInIntent.putExtra("RECURRENCE", eventWidget.recurrence);
    } else {
      // With no entry at all, the theme preference picks the dark or light copy, as the
      // placeholder constructor does.
      boolean isColorDark = eventWidget!=null ? eventWidget.isColorDark : CalendarPrefs.getUseDarkPrefTheme(this.context);
      if(isColorDark) {
        row.setViewVisibility(R.id.eventwidget_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_dark_layout, View.VISIBLE);
        // The placeholder's own color is used when present, otherwise the theme background
        // resource.
        row.setInt(R.id.eventwidget_dark_main_layout, "setBackgroundColor", eventWidget != null ? eventWidget.color : Calendar.getColor(this.context, R.color.dark_background));
        row.setTextViewText(R.id.eventwidget_dark_name, context.getString(R.string.general_no_future_events));
        row.setViewVisibility(R.id.eventwidget_dark_name, View.VISIBLE);
        row.setViewVisibility(R.id.eventwidget_dark_name_recurrence, View.GONE);
        row.setViewVisibility(R.id.eventwidget_dark_min_max_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_dark_location_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_dark_attendees_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_dark_description_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_dark_attachment_layout, View.GONE);
      } else {
        row.setViewVisibility(R.id.eventwidget_dark_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_layout, View.VISIBLE);
        row.setInt(R.id.eventwidget_main_layout, "setBackgroundColor", eventWidget != null ? eventWidget.color : Calendar.getColor(this.context, R.color.light_background));
        row.setTextViewText(R.id.eventwidget_name, context.getString(R.string.general_no_future_events));
        row.setViewVisibility(R.id.eventwidget_name, View.VISIBLE);
        row.setViewVisibility(R.id.eventwidget_name_recurrence, View.GONE);
        row.setViewVisibility(R.id.eventwidget_min_max_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_location_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_attendees_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_description_layout, View.GONE);
        row.setViewVisibility(R.id.eventwidget_attachment_layout, View.GONE);
      }
    }
    // Set on every row; for the placeholder the intent is empty, so a tap opens the template's
    // activity with no event extras.
    row.setOnClickFillInIntent(R.id.eventwidget_root_layout, fillInIntent);

    return row;
  }

  @Override
  public RemoteViews getLoadingView() {
    return new RemoteViews(context.getPackageName(), R.layout.timelineloadwidget_layout);
  }

  @Override
  public int getViewTypeCount() {
    // Reports the current list size, read under the lock like getCount.
    int c;
    synchronized (eventWidgetListLock) {
      c = eventWidgetList.size();
    }
    return c;
  }

  @Override
  public long getItemId(int position) {
    // Ids are just positions and shift when the list is rebuilt, which is why hasStableIds returns
    // false.
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }
}
