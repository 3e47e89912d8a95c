/*
 * Shows a task layout's content description as a tooltip on long click. It chooses LEFT or RIGHT
 * gravity by the same rule as the hover listener, from the timeLineTaskAnimationTextView position
 * against the time line view width.
 */
package com.cydario.calendar;

import android.view.Gravity;
import android.view.View;

/**
 * TimeLineTaskLongClickListener is the listener for the long click event for the task layouts on
 * the main time line view.
 *
 * @see TimeLineTaskHoverListener
 */
class TimeLineTaskLongClickListener implements View.OnLongClickListener {

    final TimeLineActivity activity;

    TimeLineTaskLongClickListener(TimeLineActivity activity) {

        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {

        // With density 2 and a view width of 1080: x = 900 and width 100 give a right edge of
        // 1000, past 880, and x is not under 400, so RIGHT. With x = 100 and width 200 the right
        // edge is 300, past neither 880 nor 680, so LEFT.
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

        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
    }
}
