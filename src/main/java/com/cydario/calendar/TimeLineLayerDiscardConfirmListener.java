/*
 * Handles the discard button of the layer confirmation dialog. It removes the chosen active or
 * passive layer from the time line view, then offers an undo snackbar whose action, a
 * TimeLineLayerRestoreListener, puts the layer back at its old index.
 */
package com.cydario.calendar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

/**
 * TimeLineLayerDiscardConfirmListener is the listener for the pressing of the discard button
 * after deciding to delete a layer.
 *
 * @see TimeLineLayerDiscardCancelListener
 */
class TimeLineLayerDiscardConfirmListener implements DialogInterface.OnClickListener {

    final TimeLineLayerDiscardListener outer;

    TimeLineLayerDiscardConfirmListener(TimeLineLayerDiscardListener outer) {

        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {

        // The dialog is closing, so the activity no longer holds it as the shown dialog.
        outer.activity.alertDialogShownPrime = null;

        // The index is read before removal, because the undo action needs it to restore the layer
        // in its former place.
        int layerLevel;

        if (outer.activeLayerKeep) {
            layerLevel =
                outer.activity.timeLineView.getIndexOfActiveLayer(outer.layerKeep);

        } else {
            layerLevel =
                outer.activity.timeLineView.getIndexOfPassiveLayer(outer.layerKeep);
        }

        if (outer.activeLayerKeep) {
            outer.activity.timeLineView.removeActiveLayer(outer.layerKeep);

        } else {
            outer.activity.timeLineView.removePassiveLayer(outer.layerKeep);
        }

        // If building or showing the snackbar fails, the layer stays removed and no undo is
        // offered.
        try {

            // show a snackbar offering to undo the discard
            Snackbar snackbar = Snackbar.make(
                                    outer.activity.timeLineView,
                                    outer.activity.getString(R.string.general_discard_layer_hint),
                                    Snackbar.LENGTH_LONG).
                                setAction(
                                    outer.activity.getString(R.string.general_undo),
                                    new TimeLineLayerRestoreListener(this, layerLevel)).
                                setActionTextColor(CalendarPrefs.getPrimaryAccentColor(
                                                       outer.activity));

            View sview = snackbar.getView();

            // The snackbar background and text are recolored to match the activity's dark or light
            // theme.
            sview.setBackgroundColor(Calendar.getColor(
                                         outer.activity,
                                         (outer.activity.useDarkTheme ? R.color.dark_dialog :
                                          R.color.light_background)));

            ((TextView) sview.findViewById(
                R.id.snackbar_text)).setTextColor(
            Calendar.getColor(
                outer.activity,
                (outer.activity.useDarkTheme ? R.color.dark_primary_text :
                 R.color.light_primary_text)));

            // Stored on the activity as the currently shown snackbar.
            outer.activity.snackbarShown = snackbar;

            snackbar.show();

        } catch (Exception | Error e) {
        }
    }
}
