/*
 * Supplies the rows of the small timeline task widget. updateTaskWidgetList reads every layer
 * through Layer.readLayerList and flattens their tasks into TaskWidget entries, each paired with
 * its layer's colour; when no task is found it adds a single placeholder entry instead. The new
 * list is built outside the lock and then swapped into taskWidgetList under taskWidgetListLock.
 * getCount, getViewTypeCount and getViewAt read under the same lock, so they see either the old
 * list or the new one in full. The list is built once in the constructor and again on each
 * onDataSetChanged, and getViewAt turns one entry into a tasksmallwidget_layout row with a fill-in
 * click intent.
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
import java.util.List;

public class TimeLineTasksSmallWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;

    /**
     * Stays INVALID_APPWIDGET_ID unless the creating intent's extras carry EXTRA_APPWIDGET_ID.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Only read or replaced while holding taskWidgetListLock; after any update it has at least one
     * entry, because an empty build gets the placeholder.
     */
    private final ArrayList<TaskWidget> taskWidgetList = new ArrayList<>();
    private final Object taskWidgetListLock = new Object();

    private static final String TAG = "Calendar";

    private static final boolean log = false;

    /**
     * Inner rather than static class because the placeholder constructor reads the outer context
     * for the theme preference and colours.
     */
    private class TaskWidget {

        public final Task task;
        public final int color;
        public final boolean isColorDark;

        public TaskWidget(Task task, int color) {

            this.task = task;
            this.color = color;
            // Computed once here, so getViewAt only branches on the stored flag to choose the dark
            // or light sublayout.
            this.isColorDark = ColorTools.isColorDark(color);
        }

        // placeholder entry shown when there are no tasks
        public TaskWidget() {

            this.task = null;
            // The placeholder has no task, so its colour follows the dark-theme preference:
            // dark_background when it is set, light_background otherwise.
            this.isColorDark = CalendarPrefs.getUseDarkPrefTheme(context);
            this.color = isColorDark ? Calendar.getColor(context, R.color.dark_background) : Calendar.getColor(context, R.color.light_background);
        }
    }

    public TimeLineTasksSmallWidgetFactory(Context context, Intent intent) {

        this.context = context;

        if (intent != null) {

            Bundle extras = intent.getExtras();

            if (extras != null)
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Filling the list here lets getCount report at least one row before the host first calls
        // onDataSetChanged.
        updateTaskWidgetList();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {

        // Runs when the provider calls notifyAppWidgetViewDataChanged for the list, re-reading all
        // layers.
        updateTaskWidgetList();
    }

    @Override
    public void onDestroy() {
    }

    private void updateTaskWidgetList() {

        // Built outside the lock so the layer read does not block getCount or getViewAt while it
        // runs.
        ArrayList<TaskWidget> newTaskWidgetList = new ArrayList<>();

        // A null result is handled like an empty one, leaving only the placeholder.
        List<Layer> layerList = Layer.readLayerList(context, true, false);

        if (layerList != null) {

            for (Layer layer : layerList) {

                for (Task task : layer.getTaskList()) {

                    // Rows follow layer order, then task order within the layer: layer A with two
                    // tasks and layer B with one give A1, A2, B1, with both A rows in A's colour.
                    newTaskWidgetList.add(new TaskWidget(task, layer.getColor()));
                }
            }
        }

        if (newTaskWidgetList.size() == 0) {

            newTaskWidgetList.add(new TaskWidget());
        }

        // Clear and addAll under one lock, so no reader sees a half-filled list.
        synchronized (taskWidgetListLock) {

            taskWidgetList.clear();
            taskWidgetList.addAll(newTaskWidgetList);
        }
    }

    @Override
    public int getCount() {

        synchronized (taskWidgetListLock) {

            return taskWidgetList.size();
        }
    }

    @Override
    public int getViewTypeCount() {

        synchronized (taskWidgetListLock) {

            // Returns the same number as getCount, one view type per entry.
            return taskWidgetList.size();
        }
    }

    @Override
    public boolean hasStableIds() {

        // Ids are just positions (see getItemId), so the same id can name a different task after
        // the list changes.
        return false;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        TaskWidget taskWidget;

        synchronized (taskWidgetListLock) {

            // The list can shrink between getCount and this call; a position past the end yields
            // null and is drawn as the no-tasks row. For example, if the count was 5 and the list
            // now holds 3, position 4 gives null.
            if (position < taskWidgetList.size())
                taskWidget = taskWidgetList.get(position);
            else
                taskWidget = null;
        }

        // The layout holds both a light and a dark sublayout, and each branch below shows one and
        // hides the other.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tasksmallwidget_layout);

        Intent taskIntent = new Intent();

        // Placeholder entries (task null) and out-of-range positions both take the no-tasks
        // branch.
        if (taskWidget != null && taskWidget.task != null) {

            if (taskWidget.isColorDark) {

                remoteViews.setViewVisibility(R.id.taskwidget_layout, View.GONE);
                remoteViews.setViewVisibility(R.id.taskwidget_dark_layout, View.VISIBLE);
                remoteViews.setInt(R.id.taskwidget_dark_main_layout, "setBackgroundColor", taskWidget.color);

                remoteViews.setTextViewText(R.id.taskwidget_dark_name, taskWidget.task.getName());

                String description = taskWidget.task.getDescription();
                remoteViews.setTextViewText(R.id.taskwidget_dark_description, description);
                // The description row is hidden when StringTools.isEmpty reports the text as
                // empty, so blank tasks take less height.
                remoteViews.setViewVisibility(R.id.taskwidget_dark_description_layout, StringTools.isEmpty(description) ? View.GONE : View.VISIBLE);

                String attachmentString = taskWidget.task.getAttachmentString();
                remoteViews.setTextViewText(R.id.taskwidget_dark_attachment, attachmentString);
                remoteViews.setViewVisibility(R.id.taskwidget_dark_attachment_layout, StringTools.isEmpty(attachmentString) ? View.GONE : View.VISIBLE);

            } else {

                remoteViews.setViewVisibility(R.id.taskwidget_dark_layout, View.GONE);
                remoteViews.setViewVisibility(R.id.taskwidget_layout, View.VISIBLE);
                remoteViews.setInt(R.id.taskwidget_main_layout, "setBackgroundColor", taskWidget.color);

                remoteViews.setTextViewText(R.id.taskwidget_name, taskWidget.task.getName());

                String description = taskWidget.task.getDescription();
                remoteViews.setTextViewText(R.id.taskwidget_description, description);
                remoteViews.setViewVisibility(R.id.taskwidget_description_layout, StringTools.isEmpty(description) ? View.GONE : View.VISIBLE);

                String attachmentString = taskWidget.task.getAttachmentString();
                remoteViews.setTextViewText(R.id.taskwidget_attachment, attachmentString);
                remoteViews.setViewVisibility(R.id.taskwidget_attachment_layout, StringTools.isEmpty(attachmentString) ? View.GONE : View.VISIBLE);
            }

            // These extras are merged into the provider's pending-intent template when the row is
            // tapped.
            taskIntent.putExtra("ID", taskWidget.task.getId());
            taskIntent.putExtra("UUID", taskWidget.task.getUUID().toString());

        } else {

            // An out-of-range position has no entry, so the colour is chosen again from the
            // dark-theme preference, in the same way as the placeholder constructor.
            boolean isColorDark = taskWidget != null ? taskWidget.isColorDark : CalendarPrefs.getUseDarkPrefTheme(context);
            int color = taskWidget != null ? taskWidget.color : (isColorDark ? Calendar.getColor(context, R.color.dark_background) : Calendar.getColor(context, R.color.light_background));

            if (isColorDark) {

                remoteViews.setViewVisibility(R.id.taskwidget_layout, View.GONE);
                remoteViews.setViewVisibility(R.id.taskwidget_dark_layout, View.VISIBLE);
                remoteViews.setInt(R.id.taskwidget_dark_main_layout, "setBackgroundColor", color);
                remoteViews.setTextViewText(R.id.taskwidget_dark_name, context.getString(R.string.general_no_tasks));
                remoteViews.setViewVisibility(R.id.taskwidget_dark_description_layout, View.GONE);
                remoteViews.setViewVisibility(R.id.taskwidget_dark_attachment_layout, View.GONE);

            } else {

                remoteViews.setViewVisibility(R.id.taskwidget_dark_layout, View.GONE);
                remoteViews.setViewVisibility(R.id.taskwidget_layout, View.VISIBLE);
                remoteViews.setInt(R.id.taskwidget_main_layout, "setBackgroundColor", color);
                remoteViews.setTextViewText(R.id.taskwidget_name, context.getString(R.string.general_no_tasks));
                remoteViews.setViewVisibility(R.id.taskwidget_description_layout, View.GONE);
                remoteViews.setViewVisibility(R.id.taskwidget_attachment_layout, View.GONE);
            }
        }

        // Placeholder rows attach an empty intent, so tapping them launches the template with no
        // task extras.
        remoteViews.setOnClickFillInIntent(R.id.taskwidget_root_layout, taskIntent);

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {

        // Shown by the host while rows are not yet ready.
        return new RemoteViews(context.getPackageName(), R.layout.timelineloadwidget_layout);
    }
}
