/*
 * Shows the calendar tutorial inside a one-button dialog and decides, from a stored flag, whether
 * this is the first run. onCreate applies the theme, inflates the dialog, and adds the tutorial
 * layout to it. On every resume a background task decodes 11 landscape and 11 portrait page images
 * and resolves 11 annotation strings, then hands them all to TutorialView; onPause recycles the
 * images again. On the first run the button steps through the pages and, after the last, stores
 * the flag and opens TimeLineActivity; later runs close on the first press or on Back. Two static
 * helpers build demo layers and return a fixed date.
 */
package com.cydario.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class TutorialActivity extends AppCompatActivity {

    private static final String TAG = "Calendar";
    private static final String appName = "Calendar";
    /**
     * Compile-time switch: while false, every Log call guarded by it is skipped.
     */
    private static final boolean log = false;

    private TextView title;
    private boolean useDarkTheme = false;
    private int colorScheme = 0;
    /**
     * True until the "Calendar:tutorial" preference has been stored. It decides whether the button
     * pages forward and whether Back may close the activity.
     */
    private boolean firstTime = true;

    /**
     * Stays null until onCreate finds the view, which is why onConfigurationChanged and both key
     * handlers check for null first.
     */
    private TutorialView tutorialView = null;
    private ProgressBar progressBar = null;

    /**
     * Landscape page images. This array, the portrait array and the annotation ids below each hold
     * 11 entries, and all of them are passed together to TutorialView.
     */
    private final static int[] filenameLandIds = {
            R.drawable.tutorial_land1,
            R.drawable.tutorial_land2,
            R.drawable.tutorial_land3,
            R.drawable.tutorial_land4,
            R.drawable.tutorial_land5,
            R.drawable.tutorial_land6,
            R.drawable.tutorial_land7,
            R.drawable.tutorial_land8,
            R.drawable.tutorial_land9,
            R.drawable.tutorial_land10,
            R.drawable.tutorial_land11
    };
    private final static int[] filenamePortIds = {
            R.drawable.tutorial_port1,
            R.drawable.tutorial_port2,
            R.drawable.tutorial_port3,
            R.drawable.tutorial_port4,
            R.drawable.tutorial_port5,
            R.drawable.tutorial_port6,
            R.drawable.tutorial_port7,
            R.drawable.tutorial_port8,
            R.drawable.tutorial_port9,
            R.drawable.tutorial_port10,
            R.drawable.tutorial_port11
    };
    /**
     * Filled by the background task in onResume, then recycled and nulled in onPause, so a decoded
     * image only lives between a resume and the next pause.
     */
    private final Bitmap[] bitmapLand = new Bitmap[filenameLandIds.length];
    private final Bitmap[] bitmapPort = new Bitmap[filenamePortIds.length];

    private final static int[] annotationIds = {
            R.string.calendar_tutorial_scroll,
            R.string.calendar_tutorial_zoom,
            R.string.calendar_tutorial_zoomin,
            R.string.calendar_tutorial_zoomout,
            R.string.calendar_tutorial_edit,
            R.string.calendar_tutorial_deactivate,
            R.string.calendar_tutorial_activate,
            R.string.calendar_tutorial_edit,
            R.string.calendar_tutorial_reschedule,
            R.string.calendar_tutorial_add,
            R.string.calendar_tutorial_select
    };
    /**
     * Resolved from annotationIds in onPreExecute on the UI thread, before the images are decoded.
     */
    private final String[] annotation = new String[annotationIds.length];

    /**
     * Create the list of demo layers for the tutorial.<br>
     *     With events, three layers holding sample events and tasks are returned,
     *     otherwise two empty layers.
     *
     * @param context   to find the colors from resources
     * @param withEvents    whether the layers are filled with sample events and tasks
     * @return a list of layers
     */
    public static List<Layer> tutorialLayerList(final Context context, boolean withEvents) {

        List<Layer> layers = new ArrayList<>();

        if (withEvents) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setFirstDayOfWeek(CalendarPrefs.getFirstDayOfWeek(context));
            int year = gc.get(java.util.Calendar.YEAR);
            int month = gc.get(java.util.Calendar.MONTH);
            int day = gc.get(java.util.Calendar.DAY_OF_MONTH);
            // Clearing drops the current time of day, so after the date is set again
            // startOfDayTime is local midnight today.
            gc.clear();
            gc.set(year, month, day);
            long startOfDayTime = gc.getTimeInMillis();
            int dow = gc.get(java.util.Calendar.DAY_OF_WEEK);
            int currentDOW = dow;
            // Walks back one day at a time to Monday. From a Thursday this takes three steps; on a
            // Monday it takes none, so startOfWeekTime is Monday midnight of the current week. The
            // walk changes dow, which is why today's weekday was saved in currentDOW first.
            while (dow != java.util.Calendar.MONDAY) {
                gc.add(java.util.Calendar.DATE, -1);
                dow = gc.get(java.util.Calendar.DAY_OF_WEEK);
            }
            long startOfWeekTime = gc.getTimeInMillis();

            // The notification list stays empty for every event. The attendee and attachment lists
            // are cleared before each new event or task is built from them.
            List<Long> notificationList = new ArrayList<>();
            List<Attendee> attendeeList = new ArrayList<>();
            List<Attachment> attachmentList = new ArrayList<>();

            Layer l1 = new Layer(Long.MAX_VALUE, UUID.randomUUID(), "Private", Calendar.getColor(context, R.color.yellow_500));

            attendeeList.clear();
            attendeeList.add(new Attendee("Alice", "", Attendee.Relationship.None, Attendee.Type.None, Attendee.Status.None));
            // 3600000 ms is one hour, so this monthly event runs from 15:00 to 18:00 today (hours
            // counted from local midnight).
            l1.addEvent(new Event(l1, Long.MAX_VALUE, UUID.randomUUID(), "Coffee with Alice",
                    startOfDayTime + 15 * 3600000, startOfDayTime + 18 * 3600000, Event.Duration.Minutes,
                    Event.Recurrence.Frequency.EveryMonth, 0, 1, null,
                    notificationList, "Giovanni's", "Alice", attendeeList, "",
                    "", null, false));

            l1.addTask(new Task(l1, Long.MAX_VALUE, UUID.randomUUID(), "Buy flowers", "no Dianthus",
                    "", null, false));

            layers.add(l1);

            Layer l2 = new Layer(Long.MAX_VALUE, UUID.randomUUID(), "Job", Calendar.getColor(context, R.color.teal_500));

            attendeeList.clear();
            attendeeList.add(new Attendee("Team", "", Attendee.Relationship.None, Attendee.Type.None, Attendee.Status.None));
            attachmentList.clear();
            attachmentList.add(new Attachment("Outline.pdf", UUID.randomUUID().toString(), "application/pdf"));
            attachmentList.add(new Attachment("Result.pdf", UUID.randomUUID().toString(), "application/pdf"));
            // Runs 09:00 to 17:00 from the Monday of this week and repeats weekly; the Monday to
            // Friday flags are OR-ed into a single mask.
            l2.addEvent(new Event(l2, Long.MAX_VALUE, UUID.randomUUID(), "Project",
                    startOfWeekTime + 9 * 3600000, startOfWeekTime + 17 * 3600000, Event.Duration.Minutes,
                    Event.Recurrence.Frequency.EveryWeek, Event.Recurrence.Week.Monday | Event.Recurrence.Week.Tuesday | Event.Recurrence.Week.Wednesday | Event.Recurrence.Week.Thursday | Event.Recurrence.Week.Friday, 24, null,
                    notificationList, "", "Team",
                    attendeeList, "", "Outline.pdf\nResults.pdf",
                    attachmentList, false));

            l2.addTask(new Task(l2, Long.MAX_VALUE, UUID.randomUUID(), "Write project summary", "not more than five pages",
                    "", null, false));

            // Cleared again so the second task carries only Outline.pdf, not both files from the
            // event above.
            attachmentList.clear();
            attachmentList.add(new Attachment("Outline.pdf", UUID.randomUUID().toString(), "application/pdf"));
            l2.addTask(new Task(l2, Long.MAX_VALUE, UUID.randomUUID(), "Call customer", "",
                    "Outline.pdf", attachmentList, false));


            layers.add(l2);

            Layer l3 = new Layer(Long.MAX_VALUE, UUID.randomUUID(), "Squash", Calendar.getColor(context, R.color.indigo_500));

            // week day bit mask of today, Sunday being the lowest bit
            int wd = dow;
            // currentDOW still holds today's weekday. Calendar.DAY_OF_WEEK is always one of these
            // seven constants, so wd is always replaced by a mask flag; for example, a Wednesday
            // gives Week.Wednesday.
            switch (currentDOW) {
                case java.util.Calendar.SUNDAY: wd = Event.Recurrence.Week.Sunday; break;
                case java.util.Calendar.MONDAY: wd = Event.Recurrence.Week.Monday; break;
                case java.util.Calendar.TUESDAY: wd = Event.Recurrence.Week.Tuesday; break;
                case java.util.Calendar.WEDNESDAY: wd = Event.Recurrence.Week.Wednesday; break;
                case java.util.Calendar.THURSDAY: wd = Event.Recurrence.Week.Thursday; break;
                case java.util.Calendar.FRIDAY: wd = Event.Recurrence.Week.Friday; break;
                case java.util.Calendar.SATURDAY: wd = Event.Recurrence.Week.Saturday; break;
            }

            // 18:30 to 21:30 today (18 h plus 30 × 60000 ms), repeating weekly on today's weekday.
            l3.addEvent(new Event(l3, Long.MAX_VALUE, UUID.randomUUID(), "Match against Bob",
                    startOfDayTime + 18 * 3600000 + 30 * 60000, startOfDayTime + 21 * 3600000 + 30 * 60000, Event.Duration.Minutes,
                    Event.Recurrence.Frequency.EveryWeek, wd, 3, null,
                    notificationList, "Sport Center", "",
                    null, "", "",
                    null, false));

            layers.add(l3);

        } else {
            // Without events the tutorial gets two named, colored layers that hold nothing.
            layers.add(new Layer(Long.MAX_VALUE, UUID.randomUUID(), "Soccer", Calendar.getColor(context, R.color.orange_500)));
            layers.add(new Layer(Long.MAX_VALUE, UUID.randomUUID(), "Family", Calendar.getColor(context, R.color.lime_500)));
        }

        return layers;
    }

    /**
     * Returns local midnight of a fixed date, June 8, 2016.
     */
    public static long tutorialTimeMillis() {

        GregorianCalendar gc = new GregorianCalendar();
        // Clearing removes the current time fields, so the result is exactly midnight. JUNE is the
        // zero-based month constant.
        gc.clear();
        gc.set(2016, java.util.Calendar.JUNE, 8);

        return gc.getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useDarkTheme = CalendarPrefs.getUseDarkTheme(this);
        colorScheme = CalendarPrefs.getColorScheme(this);
        // The theme is set before setContentView so that the inflated dialog picks it up.
        setTheme(Calendar.getTheme(useDarkTheme, colorScheme));
        // Whether inflation fails with an InflateException, another Exception or an Error, the
        // same steps follow: a best-effort error snack (its own failures are swallowed), an
        // optional log line, then finish and return. Returning stops the code below from looking
        // up views that were never created.
        try {
            setContentView(R.layout.dialogonebutton_layout);
        } catch (InflateException e) {
            try {
                Snack.makeText(TutorialActivity.this, R.string.general_cannot_inflate_view_toast,
                        Snack.Type.Error).show();
            } catch (Exception e1) {
                /* ignore */
            } catch (Error e1) {
                /* ignore */
            }
            if (log) Log.e(TAG, appName + ": TutorialActivity cannot inflate view: " + e);
            finish();
            return;
        } catch (Exception e) {
            try {
                Snack.makeText(TutorialActivity.this, R.string.general_cannot_inflate_view_toast,
                        Snack.Type.Error).show();
            } catch (Exception e1) {
                /* ignore */
            } catch (Error e1) {
                /* ignore */
            }
            if (log) Log.e(TAG, appName + ": TutorialActivity cannot inflate view: " + e);
            finish();
            return;
        } catch (Error e) {
            try {
                Snack.makeText(TutorialActivity.this, R.string.general_cannot_inflate_view_toast,
                        Snack.Type.Error).show();
            } catch (Exception e1) {
                /* ignore */
            } catch (Error e1) {
                /* ignore */
            }
            if (log) Log.e(TAG, appName + ": TutorialActivity cannot inflate view: " + e);
            finish();
            return;
        }

        // The flag is only ever added, never cleared; onResume repeats the same check.
        if (CalendarPrefs.getKeepScreenOn(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sp = getSharedPreferences("Calendar", Context.MODE_PRIVATE);
        // A missing preference reads as false, so firstTime is true until the button has stored
        // the flag once.
        firstTime = !sp.getBoolean("Calendar:tutorial", false);

        title = findViewById(R.id.dialogonebutton_title);
        title.setText(R.string.calendar_tutorial_title);

        TextView button = findViewById(R.id.dialogonebutton_button);
        // The label is upper-cased with the calendar's configured locale rather than the system
        // default.
        button.setText(getString(R.string.general_got_it).toUpperCase(CalendarPrefs.getLocale(this)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first run each press moves to the next page. Only on the last page, or on
                // any press in later runs, is completion recorded and the activity closed.
                if (firstTime && tutorialView.hasNextPage()) {
                    tutorialView.nextPage();
                } else {
                    if (log) Log.w(TAG, appName + ": [TU] got it");
                    SharedPreferences sp = getSharedPreferences("Calendar", Context.MODE_PRIVATE);
                    // commit writes the flag synchronously, so it is already stored before
                    // TimeLineActivity starts or the activity finishes.
                    sp.edit().putBoolean("Calendar:tutorial", true).commit();

                    if (firstTime) {
                        // Only after the first run is TimeLineActivity opened, with CLEAR_TOP. If
                        // starting it throws, a snack is shown and the tutorial still finishes.
                        Intent intent = new Intent(TutorialActivity.this, TimeLineActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Snack.makeText(TutorialActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                            if (log) Log.e(TAG, appName + ": TutorialActivity cannot start TimeLineActivity: " + e);
                        } catch (Error e) {
                            Snack.makeText(TutorialActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                            if (log) Log.e(TAG, appName + ": TutorialActivity cannot start TimeLineActivity: " + e);
                        }
                    }
                    finish();
                    overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
                }
            }
        });

        final LinearLayout main = findViewById(R.id.dialogonebutton_main);

        // On these devices the spacer is hidden in multi-window mode. It is checked again on every
        // layout change of the main container, because the mode can change while the activity
        // stays alive.
        if (Calendar.isSamsungWithMultiWindowButton()) {
            final View spacer = findViewById(R.id.dialogonebutton_spacer);
            spacer.setVisibility(Calendar.isMultiWindow(this) ? View.GONE : View.VISIBLE);
            main.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    spacer.setVisibility(Calendar.isMultiWindow(TutorialActivity.this) ? View.GONE : View.VISIBLE);
                }
            });
        }

        // The tutorial layout is inflated separately and appended to the dialog's main linear
        // layout. Failures here show the same snack and log but do not finish the activity.
        try {
            // Inflate the tutorial layout
            LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.tutorial_layout, null);
            // The padding is computed with the display density, so it scales across screens.
            Calendar.setFullScreenPadding(v, getResources().getDisplayMetrics().density);
            main.addView(v);

        } catch (InflateException e) {
            try {
                Snack.makeText(TutorialActivity.this, R.string.general_cannot_inflate_view_toast,
                        Snack.Type.Error).show();
            } catch (Exception e1) {
                /* ignore */
            } catch (Error e1) {
                /* ignore */
            }
            if (log) Log.e(TAG, appName + ": TutorialActivity cannot inflate view: " + e);
        } catch (Exception e) {
            try {
                Snack.makeText(TutorialActivity.this, R.string.general_cannot_inflate_view_toast,
                        Snack.Type.Error).show();
            } catch (Exception e1) {
                /* ignore */
            } catch (Error e1) {
                /* ignore */
            }
            if (log) Log.e(TAG, appName + ": TutorialActivity cannot inflate view: " + e);
        } catch (Error e) {
            try {
                Snack.makeText(TutorialActivity.this, R.string.general_cannot_inflate_view_toast,
                        Snack.Type.Error).show();
            } catch (Exception e1) {
                /* ignore */
            } catch (Error e1) {
                /* ignore */
            }
            if (log) Log.e(TAG, appName + ": TutorialActivity cannot inflate view: " + e);
        }

        tutorialView = findViewById(R.id.tutorial_main);
        progressBar = findViewById(R.id.tutorial_progress);

        // TutorialView receives the dialog title so it can change the text itself.
        tutorialView.setTitleTextView(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (tutorialView == null) return; // not yet inflated layout

        // Only the orientation is forwarded; TutorialView chooses its page set from it.
        tutorialView.setOrientation(newConfig.orientation);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloaded because preferences may have changed while the activity was paused.
        colorScheme = CalendarPrefs.getColorScheme(this);

        if (CalendarPrefs.getKeepScreenOn(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Resets the title, which TutorialView may have changed.
        title.setText(R.string.calendar_tutorial_title);

        // Reads the current orientation because it may have changed while the activity was paused.
        tutorialView.setOrientation(getResources().getConfiguration().orientation);

        tutorialView.resume();

        // Runs again on every resume because onPause recycled and nulled all images.
        class ReadBitmaps extends AsyncTask<Integer, Void, Boolean> {

            @Override
            public void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so the spinner is
                // visible and the strings are ready before any decoding starts.
                progressBar.setVisibility(View.VISIBLE);
                for (int a = 0; a < annotationIds.length; a++) {
                    annotation[a] = getString(annotationIds[a]);
                }
            }

            private ReadBitmaps() { /* ignore */ }

            @Override
            public Boolean doInBackground(Integer... location) {

                Resources res = getResources();

                // Both Exceptions and Errors (such as running out of memory) stop the loop. Images
                // decoded before the failure are kept and the remaining entries stay null.
                try {
                    for (int a = 0; a < filenameLandIds.length; a++) {
                        bitmapLand[a] = BitmapFactory.decodeResource(res, filenameLandIds[a]);
                    }
                    for (int a = 0; a < filenamePortIds.length; a++) {
                        bitmapPort[a] = BitmapFactory.decodeResource(res, filenamePortIds[a]);
                    }
                } catch (Exception e) {
                    if (log) Log.e(TAG, "[TA] Cannot load bitmaps", e);
                } catch (Error e) {
                    if (log) Log.e(TAG, "[TA] Cannot load bitmaps", e);
                }
                // Always true, so onPostExecute hides the progress bar and passes the arrays on
                // even after a failed decode.
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (result) {
                    progressBar.setVisibility(View.GONE);

                    // Hands over the arrays themselves, which onPause later recycles and clears,
                    // then redraws.
                    tutorialView.setBitmapsAndAnnotations(bitmapLand, bitmapPort, annotation);
                    tutorialView.invalidate();
                }
            }
        }

        new ReadBitmaps().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // TutorialView is paused before its images are recycled below.
        tutorialView.pause();

        for (int a = 0; a < bitmapLand.length; a++) {
            // recycle frees each decoded bitmap's pixel memory straight away, and nulling the slot
            // keeps recycled objects out of the arrays until the next onResume reloads them.
            if (bitmapLand[a] != null) bitmapLand[a].recycle();
            bitmapLand[a] = null;
        }
        for (int a = 0; a < bitmapPort.length; a++) {
            if (bitmapPort[a] != null) bitmapPort[a].recycle();
            bitmapPort[a] = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (tutorialView == null) return false; // not yet inflated layout
        // Consuming Back on key down keeps the default handling from closing the activity; the
        // decision is made in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (tutorialView == null) return false; // not yet inflated layout
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // During the first run Back is swallowed without closing, so the tutorial can only be
            // left through the button, which also stores the completion flag.
            if (!firstTime) {
                finish();
                overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
            }
            return true;
        }
        return false;
    }

}
