/*
 * Robolectric tests of the settings activity CalendarPrefs on a fixed phone-sized screen. Most
 * tests open the settings in one of two ways. One starts them on their headers and selects a
 * header screen by index; the other goes through the time line's drawer, as a user does. A test
 * then clicks a preference by key, works the dialog it shows and confirms it. It checks the stored
 * value through CalendarPrefs' static getters, and the preference summary. One test also checks
 * that the first start imports settings that a trial app exports through its file provider. After
 * each UI step StartApp.idle() runs, so that work posted to the main thread is done before the
 * asserts.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The fixed size and density keep the layout the same from run to run; getChildAt only returns
 * rows that were laid out, so the list tests depend on enough rows fitting on this screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarPrefsTest {

    /**
     * The application context reads the same preference files that the activities write, so the
     * stored choices can be checked without an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void colorSchemeChosenInDisplayScreenIsStoredAndRestartsSettings() {
        // Header 0 is the screen that holds the color_scheme preference.
        CalendarPrefs prefs = openFromHeaders(0);
        AlertDialog dialog = openDialog(prefs, "color_scheme");
        ListView list = dialog.findViewById(R.id.calendarprefs_colorscheme_listview);
        // The dialog lists one row per color scheme.
        assertEquals(CalendarPrefs.getNumberOfColorSchemes(), list.getCount());
        assertNotNull(list.getChildAt(2).findViewById(R.id.colorschemeadapter_main));
        // Clicks row 2, passing 2 both as position and as id.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // There is one radio button per row, and the click moves the check from row 0, the
        // unchanged default, to row 2.
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.colorschemeadapter_selector)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.colorschemeadapter_selector)).isChecked());
        ok(dialog);

        // The stored scheme is the clicked position, 2.
        assertEquals(2, CalendarPrefs.getColorScheme(context));
        // Confirming a new scheme starts CalendarPrefs again, so the settings are redrawn in the
        // new colors.
        Intent restart = shadowOf(prefs).getNextStartedActivity();
        assertEquals("settings restart in the new scheme", CalendarPrefs.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void firstDayOfWeekChosenInHandlingScreenIsStoredAndSummarized() {
        CalendarPrefs prefs = openFromHeaders(1);
        AlertDialog dialog = openDialog(prefs, "first_day_of_week");
        RadioButton sunday = dialog.findViewById(R.id.calendarprefs_firstdayofweek_sunday);
        // On fresh preferences the first day is Sunday.
        assertTrue(sunday.isChecked());
        dialog.findViewById(R.id.calendarprefs_firstdayofweek_monday).performClick();
        assertFalse("only one first day", sunday.isChecked());
        ok(dialog);

        assertEquals(java.util.Calendar.MONDAY, CalendarPrefs.getFirstDayOfWeek(context));
        // Choosing Monday as first day leaves the marked day at Sunday.
        assertEquals(java.util.Calendar.SUNDAY, CalendarPrefs.getMarkedDayOfWeek(context));
        assertEquals(context.getString(R.string.calendarprefs_first_day_of_week_summary_monday),
                preference(prefs, "first_day_of_week").getSummary().toString());
    }

    @Test
    public void savedSaturdayMarkUnderSundayIsShownAndKept() {
        // Saturday is stored as the marked day before the settings open, so the dialog has to
        // check the Sunday-with-Saturday-mark option.
        CalendarPrefs.setFirstAndMarkedDayOfWeek(context, java.util.Calendar.SUNDAY, java.util.Calendar.SATURDAY);
        AlertDialog dialog = openDialog(openFromHeaders(1), "first_day_of_week");
        assertTrue(((CompoundButton) dialog.findViewById(R.id.calendarprefs_firstdayofweek_sunday_mark_saturday)).isChecked());
        // Confirming without a change has to keep Saturday as the marked day.
        ok(dialog);
        assertEquals(java.util.Calendar.SATURDAY, CalendarPrefs.getMarkedDayOfWeek(context));
    }

    @Test
    public void firstStartTakesOverTheSettingsOfTheTrialApp() throws Exception {
        // External storage is reported as mounted for the code that runs while the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Monday is exported to a file, then the default preferences are cleared, so after the
        // start the value can only come from the import.
        CalendarPrefs.setFirstAndMarkedDayOfWeek(context, java.util.Calendar.MONDAY, java.util.Calendar.SUNDAY);
        File exported = new File(context.getCacheDir(), "settings.xml");
        assertTrue(CalendarPrefs.writePreferences(context, exported));
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // the trial app is installed and its file provider hands over its settings
        ComponentName trial = new ComponentName("com.cydario.calendartrial", "com.cydario.calendartrial.Calendar");
        // The trial's main activity, registered with a MAIN/LAUNCHER filter, makes the trial app
        // look installed.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(trial);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(trial, launcher);
        // Reading the trial's settings URI returns the exported file. The stream can be read once.
        shadowOf(context.getContentResolver()).registerInputStream(
                Uri.parse("content://com.cydario.calendartrial.fileprovider/settings.xml"), new FileInputStream(exported));

        // Starting the main Calendar activity runs the first-start import.
        Robolectric.buildActivity(Calendar.class).setup();

        // Monday can only be back if the import ran, since the preferences were cleared.
        assertEquals(java.util.Calendar.MONDAY, CalendarPrefs.getFirstDayOfWeek(context));
    }

    @Test
    public void timeFormatChosenInFullScreenIsStoredAndSummarized() {
        CalendarPrefs prefs = openFromTimeLine().settings;
        AlertDialog dialog = openDialog(prefs, "time_format");
        RadioButton format24h = dialog.findViewById(R.id.calendarprefs_timeformat_24h);
        // On fresh preferences the 24-hour format is selected.
        assertTrue(format24h.isChecked());
        dialog.findViewById(R.id.calendarprefs_timeformat_ampm).performClick();
        assertFalse("only one format", format24h.isChecked());
        ok(dialog);

        assertEquals(CalendarPrefs.TimeFormat.FormatAMPM, CalendarPrefs.getTimeFormat(context));
        assertEquals(context.getString(R.string.calendarprefs_time_format_summary_ampm),
                preference(prefs, "time_format").getSummary().toString());
    }

    @Test
    public void notificationsDialogPostsSampleAndStoresChoice() {
        CalendarPrefs prefs = openFromHeaders(1);
        AlertDialog dialog = openDialog(prefs, "notifications");
        RadioButton silent = dialog.findViewById(R.id.calendarprefs_notifications_silent);
        // On fresh preferences notifications are silent.
        assertTrue(silent.isChecked());
        dialog.findViewById(R.id.calendarprefs_notifications_alarm).performClick();
        assertFalse("only one mode", silent.isChecked());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picking Alarm posts one sample notification right away, on the Alarm channel, before the
        // dialog is confirmed.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification sample = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(NotificationReceiver.getNotificationChannelId(CalendarPrefs.Notifications.Alarm), sample.getChannelId());
        assertEquals(context.getString(R.string.calendarprefs_notifications_example), sample.extras.getString(Notification.EXTRA_TITLE));
        ok(dialog);

        assertEquals(CalendarPrefs.Notifications.Alarm, CalendarPrefs.getNotifications(context));
        // Once the dialog is confirmed, the sample has been cancelled.
        assertEquals("the sample goes when the dialog closes", 0, shadowOf(manager).getAllNotifications().size());
        assertEquals(context.getString(R.string.calendarprefs_notifications_summary_alarm),
                preference(prefs, "notifications").getSummary().toString());
    }

    @Test
    public void settingsOpenedFromDrawerTakeEffectOnTimeLine() {
        Opened opened = openFromTimeLine();
        TimeLineActivity timeLine = opened.timeLine.get();
        CalendarPrefs prefs = opened.settings;
        // The first event of the first active layer gives a baseline left edge, taken before the
        // settings change.
        Event meeting = timeLine.timeLineView.getActiveLayerList().get(0).getEventList().get(0);
        float left = timeLine.timeLineView.getEventRect(meeting).left;

        // Each of the two switches is toggled by a single click, from off to on.
        click(prefs, "keep_screen_on");
        click(prefs, "adjust_small_screen");
        assertEquals(context.getString(R.string.calendarprefs_keep_screen_on_summary_on),
                preference(prefs, "keep_screen_on").getSummary().toString());
        // The back key, sent through onKeyUp, has to finish the settings.
        prefs.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(prefs.isFinishing());

        // Restarting and resuming the time line makes it apply the changed settings; idling then
        // lets layout finish.
        opened.timeLine.restart().resume();
        StartApp.idle();
        assertTrue((timeLine.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The small-screen option narrows the time column, so the event's left edge moves left of
        // the baseline.
        assertTrue("narrower task column", timeLine.timeLineView.getEventRect(meeting).left < left);
    }

    /**
     * Holds the time line's controller, so a test can restart that activity later, next to the
     * settings opened from it.
     */
    private static class Opened {
        ActivityController<TimeLineActivity> timeLine;
        CalendarPrefs settings;
    }

    /** Opens the settings as the user does: drawer item 0 of the time line. */
    private Opened openFromTimeLine() {
        // Layers are written and storage is mounted before the time line starts, so it has events
        // to show.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartApp.writeLayers(context);
        Opened opened = new Opened();
        opened.timeLine = Robolectric.buildActivity(TimeLineActivity.class).setup();
        TimeLineActivity timeLine = opened.timeLine.get();
        StartApp.idle();
        ((DrawerLayout) timeLine.findViewById(R.id.timeline_drawerlayout)).openDrawer(Gravity.START);
        // Idling for a second lets the drawer finish opening before its items are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView drawer = timeLine.findViewById(R.id.timeline_drawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawer click only records the intent; the test builds CalendarPrefs itself from it.
        Intent settings = shadowOf(timeLine).getNextStartedActivity();
        assertEquals(CalendarPrefs.class.getName(), settings.getComponent().getClassName());
        // The time line is paused and stopped, as when the settings cover it, so that a later
        // restart follows the normal lifecycle.
        opened.timeLine.pause().stop();
        opened.settings = Robolectric.buildActivity(CalendarPrefs.class, settings).setup().get();
        StartApp.idle();
        return opened;
    }

    /** Starts the settings on their headers and opens the screen of header {@code index}. */
    private CalendarPrefs openFromHeaders(int index) {
        CalendarPrefs prefs = Robolectric.buildActivity(CalendarPrefs.class).setup().get();
        StartApp.idle();
        // The header is chosen by position with a null view, and the index also serves as id.
        prefs.getListView().performItemClick(null, index, index);
        StartApp.idle();
        return prefs;
    }

    private static ListView preferenceList(CalendarPrefs prefs) {
        // The preference screen is the first fragment; its list has the platform id
        // android.R.id.list.
        return prefs.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
    }

    private static int position(ListView list, String key) {
        // Scans adapter items rather than visible rows, so a preference below the screen's edge is
        // still found by its key.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        // fail throws, so the -1 after it is never returned.
        fail("no preference " + key);
        return -1;
    }

    private static Preference preference(CalendarPrefs prefs, String key) {
        ListView list = preferenceList(prefs);
        return (Preference) list.getItemAtPosition(position(list, key));
    }

    private static void click(CalendarPrefs prefs, String key) {
        ListView list = preferenceList(prefs);
        int position = position(list, key);
        // Passes the adapter's own id for that position, as a real tap would.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        StartApp.idle();
    }

    private static AlertDialog openDialog(CalendarPrefs prefs, String key) {
        click(prefs, key);
        // The dialog that the click just showed is the latest one, and it has to be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void ok(AlertDialog dialog) {
        // The positive button saves the choice; idling lets the resulting updates run before the
        // asserts.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        StartApp.idle();
    }
}
