/*
 * Opens a confirmation dialog when the discard entry of a layer popup is clicked. It keeps the
 * activity, the popup, the layer and whether the layer is active. The keep, discard and cancel
 * listeners read these fields through it, and each of them clears the activity's
 * alertDialogShownPrime.
 */
package com.cydario.calendar;

import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

/**
 * TimeLineLayerDiscardListener is the listener for the "discard layer" entry in the popup,
 * asking for confirmation before discarding.
 */
class TimeLineLayerDiscardListener implements View.OnClickListener {

    final TimeLineActivity activity;
    final PopupWindow popupWindow;
    final boolean activeLayerKeep;
    final Layer layerKeep;

    TimeLineLayerDiscardListener(TimeLineActivity activity,
                                 PopupWindow popupWindow,
                                 boolean activeLayer,
                                 Layer layer) {

        this.activity = activity;
        this.popupWindow = popupWindow;
        this.activeLayerKeep = activeLayer;
        this.layerKeep = layer;
    }

    @Override
    public void onClick(View v) {

        // The popup is closed before the dialog opens.
        popupWindow.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                                                              Calendar.getAlertDialogTheme(
                                                                  activity.
                                                                      useDarkTheme,
                                                                  activity.colorScheme));
        // Keep is the positive button and discard the negative one; only discard changes anything.
        builder.setCancelable(true).
        setPositiveButton(R.string.general_keep,
                          new TimeLineLayerKeepListener(this)).
        setNegativeButton(R.string.general_discard,
                          new TimeLineLayerDiscardConfirmListener(this)).
        setOnCancelListener(new TimeLineLayerDiscardCancelListener(this));

        AlertDialog alertDialog = builder.create();

        alertDialog.setMessage(
            activity.getString(R.string.general_discard_layer_question));

        // Recorded on the activity before show(), and cleared again by whichever listener handles
        // the close.
        activity.alertDialogShownPrime = alertDialog;

        try {
            alertDialog.show();

        } catch (Exception | Error e) {
        }
    }
}
