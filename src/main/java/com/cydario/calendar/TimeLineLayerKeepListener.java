package com.cydario.calendar;

import android.content.DialogInterface;

/**
 * TimeLineLayerKeepListener is the listener for the pressing of the keep button after deciding to
 * delete a layer.
 *
 * @see TimeLineLayerDiscardConfirmListener
 */
class TimeLineLayerKeepListener implements DialogInterface.OnClickListener {

    final TimeLineLayerDiscardListener outer;

    TimeLineLayerKeepListener(TimeLineLayerDiscardListener outer) {

        this.outer = outer;
    }

    /**
     * Keeping needs no action beyond clearing the dialog reference.
     */
    @Override
    public void onClick(DialogInterface dialog,
                        int which) {

        outer.activity.alertDialogShownPrime = null;
    }
}
