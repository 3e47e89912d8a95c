/*
 * Shows a task layout's content description as a tooltip when the pointer enters it, and dismisses
 * the tooltip when the pointer leaves. The tooltip side is chosen from the position of the
 * activity's timeLineTaskAnimationTextView against the time line view width, not from the hovered
 * view itself.
 */
package com.cydario.calendar;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * TimeLineTaskHoverListener is the listener for the hover enter/leave event for the task
 * layouts on the main time line view.
 *
 * @see TimeLineTaskLongClickListener
 */
class TimeLineTaskHoverListener implements View.OnHoverListener {

    final TimeLineActivity activity;

    TimeLineTaskHoverListener(TimeLineActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {

        // Any earlier tooltip is dismissed on both enter and exit, so entering another task
        // replaces the old tooltip.
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ||
            event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {

            activity.dismissTooltip();
        }

        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {

            // With right = x + width of that text view, W the time line width and d the density
            // scale: if right is past W - 100d, LEFT is used when x < 200d and RIGHT otherwise;
            // failing that, right past W - 200d uses RIGHT; otherwise LEFT. For example, with d =
            // 2, W = 1080, x = 600 and width 100, right is 700, which is not past 880 but is past
            // 680, so RIGHT.
            if (((int) activity.timeLineTaskAnimationTextView.getX()
                 + activity.timeLineTaskAnimationTextView.getWidth()) >
                (activity.timeLineView.getWidth()
                 - (int) (100 //TODO: magic number
                          * activity.screenDensityScale))) {

                if (((int) activity.timeLineTaskAnimationTextView.getX())
                    < (int) (200 //TODO: magic number
                             * activity.screenDensityScale)) {

                    activity.showTooltip(v, v.getContentDescription(),
                                         Gravity.LEFT,
                                         false);

                } else {

                    activity.showTooltip(v, v.getContentDescription(),
                                         Gravity.RIGHT,
                                         false);
                }

            } else if (((int) activity.timeLineTaskAnimationTextView.getX()
                        + activity.timeLineTaskAnimationTextView.getWidth()) >
                       (activity.timeLineView.getWidth()
                        - (int) (200 //TODO: magic number
                                 * activity.screenDensityScale))) {

                activity.showTooltip(v, v.getContentDescription(),
                                     Gravity.RIGHT,
                                     false);

            } else {

                activity.showTooltip(v, v.getContentDescription(),
                                     Gravity.LEFT,
                                     false);
            }
        }

        // Returns true for every hover event, so all of them are consumed here.
        return true;
    }
}
