/*
 * Keeps a fixed number of slots, each pairing a task with a layout inflated in the background from
 * one resource, so a task's view can be filled and measured without inflating it on demand. The
 * constructor allocates parallel arrays indexed by slot and can start preloading; inflate(int) and
 * add() request more inflations while the request count is below the cache size. add() binds a
 * task to its existing slot or to the least recently used inflated slot, and get() returns a bound
 * layout and refreshes its time stamp. remove() unbinds a task but keeps its layout for reuse, and
 * every public method except the constructor is synchronized on the cache.
 */
package com.cydario.calendar;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * TaskLayoutCache handles a cache of asynchronously inflated task layouts.
 */
public class TaskLayoutCache {

    private static final String TAG = "Calendar";
    private static final boolean log = false;

    /**
     * Parallel arrays indexed by slot: a slot is usable only once its main layout is non-null, and
     * it is bound only while tasks holds a task for it. Unbound slots keep a time stamp of 0, so
     * they sort as oldest when add() picks a slot.
     */
    private Task[] tasks;
    private long[] timeStamps;
    private LinearLayout[] mainLinearLayouts;
    private EditText[] nameEditTexts;
    private EditText[] descriptionEditTexts;
    private LinearLayout[] descriptionLinearLayouts;
    private EditText[] attachmentEditTexts;
    private LinearLayout[] attachmentLinearLayouts;
    private final int size;
    private final int resource;
    private final ViewGroup.LayoutParams layoutParams;
    private final AsyncLayoutInflater asyncInflater;
    /**
     * Counts inflation requests issued, not completed ones, and doubles as the next slot index, so
     * fullyInflated() can be true while callbacks are still pending.
     */
    private int inflated;

    private void inflate() {
        // The slot index is taken and the counter advanced when the request is made, so each
        // request owns its own slot even if callbacks arrive later or out of order.
        final int entry = inflated++;
        asyncInflater.inflate(resource, null,
                              new AsyncLayoutInflater.OnInflateFinishedListener() {
                                  @Override
                                  public void onInflateFinished(View view,
                                                                int resId,
                                                                ViewGroup parent) {

                                      try {

                                          // The root is stored last and reset to null on any
                                          // failure, so add() treats a failed slot as not inflated
                                          // and never picks it.
                                          view.setLayoutParams(layoutParams);
                                          nameEditTexts[entry] = view.findViewById(R.id.task2_name);
                                          descriptionEditTexts[entry] = view.findViewById(R.id.task2_description);
                                          descriptionLinearLayouts[entry] = view.findViewById(R.id.task2_description_layout);
                                          attachmentEditTexts[entry] = view.findViewById(R.id.task2_attachment);
                                          attachmentLinearLayouts[entry] = view.findViewById(R.id.task2_attachment_layout);
                                          mainLinearLayouts[entry] = (LinearLayout) view;

                                      } catch (Exception | Error e) {
                                            mainLinearLayouts[entry] = null;
                                      }
                                  }
                              });
    }

    public TaskLayoutCache(AsyncLayoutInflater asyncInflater,
                           int resource,
                           int maxViewWidth,
                           int cacheSize,
                           int preloadLayouts) {

        this.asyncInflater = asyncInflater;
        this.inflated = 0;
        this.resource = resource;
        this.size = cacheSize;
        // The width is a plain pixel width, not a packed measure spec.
        this.layoutParams =
            new ViewGroup.LayoutParams(maxViewWidth,
                                       ViewGroup.LayoutParams.WRAP_CONTENT);

        // If allocation fails, for example on a negative size or an out-of-memory error, every
        // array stays null and add(), get() and remove() return at once.
        try {

            tasks = new Task[cacheSize];
            timeStamps = new long[cacheSize];
            mainLinearLayouts = new LinearLayout[cacheSize];
            nameEditTexts = new EditText[cacheSize];
            descriptionEditTexts = new EditText[cacheSize];
            descriptionLinearLayouts = new LinearLayout[cacheSize];
            attachmentEditTexts = new EditText[cacheSize];
            attachmentLinearLayouts = new LinearLayout[cacheSize];

            for (int i = 0; i < cacheSize; i++) {
                tasks[i] = null;
                timeStamps[i] = 0;
                mainLinearLayouts[i] = null;
                nameEditTexts[i] = null;
                descriptionEditTexts[i] = null;
                descriptionLinearLayouts[i] = null;
                attachmentEditTexts[i] = null;
                attachmentLinearLayouts[i] = null;
            }

        } catch (Exception | Error e) {

            tasks = null;
            timeStamps = null;
            mainLinearLayouts = null;
            nameEditTexts = null;
            descriptionEditTexts = null;
            descriptionLinearLayouts = null;
            attachmentEditTexts = null;
            attachmentLinearLayouts = null;
        }

        // Preloading runs only when the arrays exist, because each callback writes into them.
        if (tasks != null) {
            for (int i = 0; i < preloadLayouts; i++) {
                inflate();
            }
        }
    }

    synchronized public void inflate(int number) {
        // Stops at the cache size, so asking for more than the remaining slots just fills the
        // cache: with size 8, inflated 6 and number 5, two requests are issued.
        for (int i = 0; inflated < size && i < number; i++) {
            inflate();
        }
    }

    synchronized public boolean fullyInflated() {
        return inflated == size;
    }

    synchronized public LinearLayout add(Task task,
                                         int width,
                                         int backgroundColor,
                                         boolean ignoreOutgoingInflateProgress) {

        if (tasks == null) {
            return null;
        }

        // Each add() can request one more inflation so the cache keeps filling as it is used;
        // passing true skips that request.
        if (!ignoreOutgoingInflateProgress && inflated < size) {
            inflate();
        }

        int entry = -1;

        // The first slot whose task equals the given one is taken.
        for (int i = 0; entry == -1 && i < size; i++) {
            if (tasks[i] != null && tasks[i].equals(task)) {
                entry = i;
            }
        }

        // A match whose layout never inflated is unbound and handled as a miss.
        if (entry != -1 && mainLinearLayouts[entry] == null) {
            tasks[entry] = null;
            timeStamps[entry] = 0;
            entry = -1;
        }

        if (entry == -1) {

            // reuse the least recently used inflated layout
            long oldest = Long.MAX_VALUE;

            // Picks the inflated slot with the smallest time stamp, and ties go to the lowest
            // index. For example, with stamps {0, 5000, 0, 3000} and slot 0 not inflated, slot 2
            // wins.
            for (int i = 0; i < size; i++) {
                if (timeStamps[i] < oldest && mainLinearLayouts[i] != null) {
                    oldest = timeStamps[i];
                    entry = i;
                }
            }
        }

        // Null here means no inflation has finished successfully yet.
        if (entry == -1) {
            return null;
        }

        // The slot is unbound while it is refilled, so if any step below throws, it is left free
        // rather than bound to a half-filled layout.
        tasks[entry] = null;
        timeStamps[entry] = 0;

        try {

            String nameString = task.getName();
            boolean nameEmpty = StringTools.isEmpty(nameString);

            String descriptionString = task.getDescription();
            boolean descriptionEmpty = StringTools.isEmpty(descriptionString);

            String attachmentString = task.getAttachmentString();
            boolean attachmentEmpty = StringTools.isEmpty(attachmentString);

            mainLinearLayouts[entry].setBackgroundColor(backgroundColor);

            nameEditTexts[entry].setText(nameString);
            // An empty name, description or attachment hides its view with GONE, so it takes no
            // space in the measurement below.
            nameEditTexts[entry].setVisibility((nameEmpty ? View.GONE : View.VISIBLE));

            descriptionEditTexts[entry].setText(descriptionString);
            descriptionLinearLayouts[entry].setVisibility((descriptionEmpty ? View.GONE
                                                                            : View.VISIBLE));

            attachmentEditTexts[entry].setText(attachmentString);
            attachmentLinearLayouts[entry].setVisibility((attachmentEmpty ? View.GONE
                                                                          : View.VISIBLE));

            // The layout is measured at exactly the given width with an unspecified height, so the
            // measured height follows the content that is shown.
            mainLinearLayouts[entry].measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // The task is bound and stamped only after every step above has succeeded.
            tasks[entry] = task;
            timeStamps[entry] = SystemClock.uptimeMillis();

        } catch (Exception | Error e) {
            return null;
        }

        return mainLinearLayouts[entry];
    }

    synchronized public void remove(Task task) {

        if (tasks == null) {
            return;
        }

        for (int i = 0; i < size; i++) {
            // Every matching slot is cleared, not just the first, and its layout stays inflated
            // for the next add().
            if (tasks[i] != null && tasks[i].equals(task)) {
                tasks[i] = null;
                timeStamps[i] = 0;
            }
        }
    }

    synchronized public LinearLayout get(Task task) {

        if (tasks == null) {
            return null;
        }

        int entry = -1;

        for (int i = 0; entry == -1 && i < size; i++) {
            if (tasks[i] != null && tasks[i].equals(task)) {
                entry = i;
            }
        }

        if (entry != -1) {
            // A hit refreshes the time stamp, so this slot becomes the last candidate for reuse.
            timeStamps[entry] = SystemClock.uptimeMillis();
            return mainLinearLayouts[entry];
        }

        return null;
    }
}
