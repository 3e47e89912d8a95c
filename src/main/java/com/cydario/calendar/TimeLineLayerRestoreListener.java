package com.cydario.calendar;

import android.view.View;

/**
 * TimeLineLayerRestoreListener is the listener for the undo action that restores a discarded
 * layer at its former level.
 */
class TimeLineLayerRestoreListener implements View.OnClickListener {

    final TimeLineLayerDiscardConfirmListener outer;
    final int level;

    TimeLineLayerRestoreListener(TimeLineLayerDiscardConfirmListener outer,
                                 int level) {

        this.outer = outer;
        this.level = level;
    }

    /**
     * The layer goes back to the index it had when discarded, in the same active or passive list.
     */
    @Override
    public void onClick(View v) {

        if (outer.outer.activeLayerKeep) {
            outer.outer.activity.timeLineView.restoreActiveLayer(outer.outer.layerKeep, level);

        } else {
            outer.outer.activity.timeLineView.restorePassiveLayer(outer.outer.layerKeep, level);
        }
    }
}
