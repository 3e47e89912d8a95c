/*
 * Supplies the rows of a scrolling home-screen widget collection that lists upcoming calendar
 * events. On construction and on each data-set change, updateEventWidgetList reads every layer and
 * merges their next events into one list sorted by start time. It trims that list to 25 and swaps
 * it into eventWidgetList under a lock, storing a single placeholder row when nothing is found.
 * getCount and getViewAt read that shared list. getViewAt fills one of two view trees, chosen by
 * whether the row's background color is dark, hides sections whose text is empty, and attaches a
 * fill-in intent carrying the event's id, UUID and recurrence.
 */
package com.cydario.calendar;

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

public class TimeLineEventsSmallWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Boolean extra in the binding intent; when true, getViewAt uses the *_verysmall past-time
     * markers instead of the regular ones.
     */
    public static final String EXTRA_VERYSMALL = "VERYSMALL";

    /**
     * Snapshot of one row: the event and its occurrence times copied from a Layer.NextEvent, plus
     * the owning layer's color. It is a non-static inner class so the placeholder constructor can
     * read the factory's context.
     */
    private class EventWidget {
        public final Event event;
        public final int recurrence;
        public final long startTimeMillis;
        public final long endTimeMillis;
        public final int color;
        public final boolean isColorDark;

        public EventWidget(Layer.NextEvent event, int color) {
            this.event = event.event;
            this.recurrence = event.recurrence;
            this.startTimeMillis = event.startTimeMillis;
            this.endTimeMillis = event.endTimeMillis;
            this.color = color;
            // Computed once per row so getViewAt can pick the dark or light view tree directly
            // from this flag.
            this.isColorDark = ColorTools.isColorDark(color);
        }

        /**
         * Placeholder row used only when no events were found: the null event makes getViewAt show
         * the no-future-events text. Its color follows the user's dark-theme preference rather
         * than any layer, and because it reads context it must only be built after the factory
         * constructor has set that field.
         */
        public EventWidget() {
            this.event = null;
            this.recurrence = 0;
            this.startTimeMillis = Long.MAX_VALUE;
            this.endTimeMillis = Long.MAX_VALUE;
            this.isColorDark = CalendarPrefs.getUseDarkPrefTheme(context);
            this.color = Calendar.getColor(context, isColorDark ? R.color.dark_background : R.color.light_background);
        }
    }

    private static final String TAG = "Calendar";
    private static final boolean log = false;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent or its extras are missing.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean verySmall = false;
    private final Context context;
    /**
     * Shared between the list rebuild and the view callbacks; every access in this class goes
     * through eventWidgetListLock.
     */
    private final ArrayList<EventWidget> eventWidgetList = new ArrayList<>();
    private final Object eventWidgetListLock = new Object();

    public TimeLineEventsSmallWidgetFactory(Context context, Intent intent) {
        // Must be assigned before updateEventWidgetList runs, because that method reads it and may
        // build a placeholder row that reads it too.
        this.context = context;
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                verySmall = extras.getBoolean(EXTRA_VERYSMALL, false);
            }
        }
        // Fills the list eagerly, so rows exist even before the first onDataSetChanged call.
        updateEventWidgetList();
    }

    /**
     * Nothing to do here, since the constructor has already loaded the list.
     */
    @Override
    public void onCreate() {
    }

    /**
     * Builds the new list in a local variable without holding the lock, so the layer reads never
     * block getCount or getViewAt; only the final swap is locked.
     */
    private void updateEventWidgetList() {
        ArrayList<EventWidget> localEventWidgetList = new ArrayList<>();
        // A null result is treated like having no layers: the list ends up holding just the
        // placeholder.
        List<Layer> layerList = Layer.readLayerList(context, true, false);
        if(layerList != null) {
            // One timestamp is shared by all layers so every layer's next events are measured from
            // the same instant.
            long curTimeMillis = System.currentTimeMillis();
            for(Layer layer : layerList) {
                // Null per-layer lists are skipped; the 25 passed here is the same count the
                // merged list is trimmed to below.
                List<Layer.NextEvent> list = layer.getNextEventList(curTimeMillis, false, 25);
                if(list != null) {
                    for(Layer.NextEvent event : list) {
                        localEventWidgetList.add(new EventWidget(event, layer.getColor()));
                    }
                }
            }
            if(localEventWidgetList.size() > 0) {
                // Compares explicitly rather than returning a cast difference of two longs, which
                // could overflow the int result. Collections.sort is stable, so events with equal
                // start times keep the order in which layers were read.
                Collections.sort(localEventWidgetList, new Comparator<EventWidget>() {
                    @Override
                    public int compare(EventWidget o1, EventWidget o2) {
                        if (o1.startTimeMillis < o2.startTimeMillis) return -1;
                        if (o1.startTimeMillis > o2.startTimeMillis) return 1;
                        return 0;
                    }
                });
                // keep only the earliest 25 events across all layers
                while (localEventWidgetList.size() > 25) {
                    // Drops from the end, which holds the latest starts. For example, 3 layers
                    // with 10 events each give 30 rows, and the last 5 are removed.
                    localEventWidgetList.remove(localEventWidgetList.size() - 1);
                }
            }
        }
        // Keeps getCount at least 1, so the widget shows the no-events message instead of an empty
        // collection.
        if(localEventWidgetList.size() == 0) {
            localEventWidgetList.add(new EventWidget());
        }
        // Clear and addAll happen together under the lock, so readers never see a half-filled
        // list.
        synchronized (eventWidgetListLock) {
            eventWidgetList.clear();
            eventWidgetList.addAll(localEventWidgetList);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        synchronized (eventWidgetListLock) {
            return eventWidgetList.size();
        }
    }

    /**
     * Binds one row. The row reference is taken under the lock and the views are filled outside
     * it; EventWidget fields are final, so the snapshot cannot change meanwhile.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        EventWidget eventWidget = null;
        synchronized (eventWidgetListLock) {
            // The list can shrink between getCount and this call. An out-of-range position leaves
            // eventWidget null and falls into the no-events branch below.
            if (position < eventWidgetList.size())
                eventWidget = eventWidgetList.get(position);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.eventsmallwidget_layout);
        Intent intent = new Intent();
        if(eventWidget != null && eventWidget.event != null) {
            // A dark background uses the eventwidget_dark_* tree and hides the other one. The else
            // branch repeats every step with the light ids, so both branches must be changed
            // together.
            if(eventWidget.isColorDark) {
                views.setViewVisibility(R.id.eventwidget_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_layout, View.VISIBLE);
                views.setInt(R.id.eventwidget_dark_main_layout, "setBackgroundColor", eventWidget.color);
                String name = eventWidget.event.getName();
                views.setTextViewText(R.id.eventwidget_dark_name, name);
                // The name goes to one of two views depending on recurrence. With 0, only
                // eventwidget_dark_name shows; a positive value shows only the _recurrence view; a
                // negative value passes both tests, so both show.
                views.setViewVisibility(R.id.eventwidget_dark_name, (!StringTools.isEmpty(name) && eventWidget.recurrence <= 0) ? View.VISIBLE : View.GONE);
                views.setTextViewText(R.id.eventwidget_dark_name_recurrence, name);
                views.setViewVisibility(R.id.eventwidget_dark_name_recurrence, (!StringTools.isEmpty(name) && eventWidget.recurrence != 0) ? View.VISIBLE : View.GONE);
                long minTimeMillis = eventWidget.startTimeMillis;
                long maxTimeMillis = eventWidget.endTimeMillis;
                CalendarStrings strings = new CalendarStrings(context);
                Locale locale = CalendarPrefs.getLocale(context);
                // now is read at bind time, so the past markers reflect when the row was drawn,
                // not when the list was loaded.
                long now = System.currentTimeMillis();
                views.setViewVisibility(R.id.eventwidget_dark_min_max_layout, View.VISIBLE);
                views.setTextViewText(R.id.eventwidget_dark_min_full, strings.full(minTimeMillis, locale, false));
                // Marks a start time that has already passed; verySmall picks which of the two
                // marker views is used, and the other stays gone. For example, an event that began
                // an hour ago and ends in an hour shows the start marker but not the end marker.
                views.setViewVisibility(R.id.eventwidget_dark_min_full_history, (minTimeMillis < now && !verySmall) ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_min_full_history_verysmall, (minTimeMillis < now && verySmall) ? View.VISIBLE : View.GONE);
                views.setTextViewText(R.id.eventwidget_dark_max_full, strings.full(maxTimeMillis, locale, true));
                views.setViewVisibility(R.id.eventwidget_dark_max_full_history, (maxTimeMillis < now && !verySmall) ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_max_full_history_verysmall, (maxTimeMillis < now && verySmall) ? View.VISIBLE : View.GONE);
                String location = eventWidget.event.getLocation();
                views.setTextViewText(R.id.eventwidget_dark_location, location);
                // Each optional section hides its whole layout when its text is empty, so a
                // missing field takes no space in the row.
                views.setViewVisibility(R.id.eventwidget_dark_location_layout, StringTools.isEmpty(location) ? View.GONE : View.VISIBLE);
                String attendees = eventWidget.event.getAttendeeString();
                views.setTextViewText(R.id.eventwidget_dark_attendees, attendees);
                views.setViewVisibility(R.id.eventwidget_dark_attendees_layout, StringTools.isEmpty(attendees) ? View.GONE : View.VISIBLE);
                String description = eventWidget.event.getDescription();
                views.setTextViewText(R.id.eventwidget_dark_description, description);
                views.setViewVisibility(R.id.eventwidget_dark_description_layout, StringTools.isEmpty(description) ? View.GONE : View.VISIBLE);
                String attachments = eventWidget.event.getAttachmentString();
                views.setTextViewText(R.id.eventwidget_dark_attachment, attachments);
                views.setViewVisibility(R.id.eventwidget_dark_attachment_layout, StringTools.isEmpty(attachments) ? View.GONE : View.VISIBLE);
            } else {
                // Light-background counterpart: the same steps as the dark branch, using the light
                // view ids.
                views.setViewVisibility(R.id.eventwidget_dark_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_layout, View.VISIBLE);
                views.setInt(R.id.eventwidget_main_layout, "setBackgroundColor", eventWidget.color);
                String name = eventWidget.event.getName();
                views.setTextViewText(R.id.eventwidget_name, name);
                views.setViewVisibility(R.id.eventwidget_name, (!StringTools.isEmpty(name) && eventWidget.recurrence <= 0) ? View.VISIBLE : View.GONE);
                views.setTextViewText(R.id.eventwidget_name_recurrence, name);
                views.setViewVisibility(R.id.eventwidget_name_recurrence, (!StringTools.isEmpty(name) && eventWidget.recurrence != 0) ? View.VISIBLE : View.GONE);
                long minTimeMillis = eventWidget.startTimeMillis;
                long maxTimeMillis = eventWidget.endTimeMillis;
                CalendarStrings strings = new CalendarStrings(context);
                Locale locale = CalendarPrefs.getLocale(context);
                long now = System.currentTimeMillis();
                views.setViewVisibility(R.id.eventwidget_min_max_layout, View.VISIBLE);
                views.setTextViewText(R.id.eventwidget_min_full, strings.full(minTimeMillis, locale, false));
                views.setViewVisibility(R.id.eventwidget_min_full_history, (minTimeMillis < now && !verySmall) ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.eventwidget_min_full_history_verysmall, (minTimeMillis < now && verySmall) ? View.VISIBLE : View.GONE);
                views.setTextViewText(R.id.eventwidget_max_full, strings.full(maxTimeMillis, locale, true));
                views.setViewVisibility(R.id.eventwidget_max_full_history, (maxTimeMillis < now && !verySmall) ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.eventwidget_max_full_history_verysmall, (maxTimeMillis < now && verySmall) ? View.VISIBLE : View.GONE);
                String location = eventWidget.event.getLocation();
                views.setTextViewText(R.id.eventwidget_location, location);
                views.setViewVisibility(R.id.eventwidget_location_layout, StringTools.isEmpty(location) ? View.GONE : View.VISIBLE);
                String attendees = eventWidget.event.getAttendeeString();
                views.setTextViewText(R.id.eventwidget_attendees, attendees);
                views.setViewVisibility(R.id.eventwidget_attendees_layout, StringTools.isEmpty(attendees) ? View.GONE : View.VISIBLE);
                String description = eventWidget.event.getDescription();
                views.setTextViewText(R.id.eventwidget_description, description);
                views.setViewVisibility(R.id.eventwidget_description_layout, StringTools.isEmpty(description) ? View.GONE : View.VISIBLE);
                String attachments = eventWidget.event.getAttachmentString();
                views.setTextViewText(R.id.eventwidget_attachment, attachments);
                views.setViewVisibility(R.id.eventwidget_attachment_layout, StringTools.isEmpty(attachments) ? View.GONE : View.VISIBLE);
            }
            // These extras travel on the fill-in intent, which Android merges into the
            // collection's click template, so the tap target learns which event and occurrence was
            // chosen. getUUID must return non-null here, or toString fails.
            intent.putExtra("ID", eventWidget.event.getId());
            intent.putExtra("UUID", eventWidget.event.getUUID().toString());
            intent.putExtra("RECURRENCE", eventWidget.recurrence);
        } else {
            // Placeholder or out-of-range row. A placeholder carries its own theme and color,
            // while a missing row falls back to the dark-theme preference and the matching
            // background color.
            boolean isColorDark = eventWidget != null ? eventWidget.isColorDark : CalendarPrefs.getUseDarkPrefTheme(context);
            if(isColorDark) {
                views.setViewVisibility(R.id.eventwidget_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_layout, View.VISIBLE);
                views.setInt(R.id.eventwidget_dark_main_layout, "setBackgroundColor", eventWidget != null ? eventWidget.color : Calendar.getColor(context, R.color.dark_background));
                views.setTextViewText(R.id.eventwidget_dark_name, context.getString(R.string.general_no_future_events));
                views.setViewVisibility(R.id.eventwidget_dark_name, View.VISIBLE);
                views.setViewVisibility(R.id.eventwidget_dark_name_recurrence, View.GONE);
                // The time, location, attendees, description and attachment sections are all
                // hidden, so only the message shows.
                views.setViewVisibility(R.id.eventwidget_dark_min_max_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_location_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_attendees_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_description_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_dark_attachment_layout, View.GONE);
            } else {
                views.setViewVisibility(R.id.eventwidget_dark_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_layout, View.VISIBLE);
                views.setInt(R.id.eventwidget_main_layout, "setBackgroundColor", eventWidget != null ? eventWidget.color : Calendar.getColor(context, R.color.light_background));
                views.setTextViewText(R.id.eventwidget_name, context.getString(R.string.general_no_future_events));
                views.setViewVisibility(R.id.eventwidget_name, View.VISIBLE);
                views.setViewVisibility(R.id.eventwidget_name_recurrence, View.GONE);
                views.setViewVisibility(R.id.eventwidget_min_max_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_location_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_attendees_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_description_layout, View.GONE);
                views.setViewVisibility(R.id.eventwidget_attachment_layout, View.GONE);
            }
        }
        // Set on every path; in the no-events case the intent carries no extras.
        views.setOnClickFillInIntent(R.id.eventwidget_root_layout, intent);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown by the host while rows are still being built.
        return new RemoteViews(context.getPackageName(), R.layout.timelineloadwidget_layout);
    }

    @Override
    public int getViewTypeCount() {
        synchronized (eventWidgetListLock) {
            return eventWidgetList.size();
        }
    }

    /**
     * Ids are positions, which shift whenever the list is rebuilt, so hasStableIds reports false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * The framework calls this when the widget's data is marked changed, and slow work may run
     * synchronously here, so the full reload happens in this method.
     */
    @Override
    public void onDataSetChanged() {
        updateEventWidgetList();
    }
}
