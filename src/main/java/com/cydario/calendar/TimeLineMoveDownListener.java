/*
 * Closes the layer popup and asks the time line view to move the layer, active or passive, from
 * the level captured at construction to that level plus one.
 */
package com.cydario.calendar;

import android.view.View;
import android.widget.PopupWindow;

/**
 * TimeLineMoveDownListener is the listener that moves a layer one level down.
 */
class TimeLineMoveDownListener implements View.OnClickListener {

    final TimeLineActivity activity;
    final PopupWindow popupWindow;
    final boolean activeLayerKeep;
    final Layer layerKeep;
    final int levelKeep;

    TimeLineMoveDownListener(TimeLineActivity activity,
                             PopupWindow popupWindow,
                             boolean activeLayer,
                             Layer layer,
                             int level) {

        this.activity = activity;
        this.popupWindow = popupWindow;
        this.activeLayerKeep = activeLayer;
        this.layerKeep = layer;
        this.levelKeep = level;
    }

    @Override
    public void onClick(View v) {

        popupWindow.dismiss();

        if (activeLayerKeep) {
            // Uses the level captured when the popup was built, not a fresh lookup, so a layer at
            // level 2 is moved to level 3.
            activity.timeLineView.moveActiveLayer(layerKeep, levelKeep + 1);

        } else {
            activity.timeLineView.movePassiveLayer(layerKeep, levelKeep + 1);
        }
    }
}
