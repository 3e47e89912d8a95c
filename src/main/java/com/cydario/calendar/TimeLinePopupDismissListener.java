package com.cydario.calendar;

import android.widget.PopupWindow;

/**
 * TimeLinePopupDismissListener is the listener for the dismissal of popups.
 * <p>
 * It re-enables the time line view.
 */
class TimeLinePopupDismissListener implements PopupWindow.OnDismissListener {

    final TimeLineActivity activity;

    TimeLinePopupDismissListener(TimeLineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {

        // The tooltip is hidden before the time line is turned back on, so no stale tooltip stays
        // over the restored view.
        activity.dismissTooltip();

        activity.timeLineView.setEnabled(true);
        activity.popupWindowShown = null;
    }
}
