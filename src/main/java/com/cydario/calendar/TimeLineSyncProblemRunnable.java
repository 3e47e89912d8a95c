package com.cydario.calendar;

/**
 * TimeLineSyncProblemRunnable is a runnable for the problem state after attempting to synchronize.
 */
class TimeLineSyncProblemRunnable implements Runnable {

    final TimeLineSyncRunnable outer;

    TimeLineSyncProblemRunnable(TimeLineSyncRunnable outer) {

        this.outer = outer;
    }

    @Override
    public void run() {

        // The progress dialog may already be gone, so it is null-checked before it is dismissed.
        if (outer.activity.advancement != null) {
            outer.activity.advancement.dismiss();
        }

        outer.activity.advancement = null;

        outer.activity.syncStatus = TimeLineActivity.SyncStatus.Problem;

        outer.activity.setSyncIcon();
    }
}
