package com.cydario.calendar;

import android.content.DialogInterface;

/**
 * TimeLineLayerDiscardCancelListener is the listener for the cancellation of the discard dialog.
 *
 * @see TimeLineLayerDiscardConfirmListener
 */
class TimeLineLayerDiscardCancelListener implements DialogInterface.OnCancelListener {

    final TimeLineLayerDiscardListener outer;

    TimeLineLayerDiscardCancelListener(TimeLineLayerDiscardListener outer) {

        this.outer = outer;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // A cancelled dialog means the layer is kept, so only the dialog reference is cleared.
        outer.activity.alertDialogShownPrime = null;
    }
}
