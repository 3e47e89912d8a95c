/*
 * Closes the task popup and asks the time line view to reorder the task to the level captured at
 * construction plus one.
 */
package com.cydario.calendar;

import android.view.View;
import android.widget.PopupWindow;

/**
 * TimeLineReorderDownListener is the listener that moves a task one level behind its current one.
 */
class TimeLineReorderDownListener implements View.OnClickListener {

    final TimeLineActivity activity;
    final PopupWindow popupWindow;
    final Task taskKeep;
    final int levelKeep;

    TimeLineReorderDownListener(TimeLineActivity activity,
                                PopupWindow popupWindow,
                                Task task,
                                int level) {

        this.activity = activity;
        this.popupWindow = popupWindow;
        this.taskKeep = task;
        this.levelKeep = level;
    }

    @Override
    public void onClick(View v) {

        popupWindow.dismiss();

        // The level is the one captured when the popup was built, so level 0 becomes level 1.
        activity.timeLineView.reorderTask(taskKeep, levelKeep + 1);
    }
}
