/*
 * Drives TimeLineActivity under Robolectric the way a user would, with clicks, typed text, key
 * events and synthetic touch sequences, then checks the resulting layers, events, tasks and stored
 * files. Each test first writes the sample layers with StartApp.writeLayers, sometimes editing
 * them through Layer.readLayerList and writeLayerList, and then start() builds the activity,
 * dismisses the first-start dialog and caches the view and the Work layer in fields. The helpers
 * read those fields, so start() must run before them. After each interaction the paused main
 * looper is advanced so that posted work, long-press timeouts and animations finish before the
 * next step or assertion.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The time line jobs run as a user runs them: the buttons, menus, dialogs and popups of
 * TimeLineActivity and the gestures of TimeLineView, on the layers of StartApp.writeLayers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimeLineJobsTest {

    /**
     * Kept so a test can drive the lifecycle itself; pausing is what writes the layers to storage.
     */
    private ActivityController<TimeLineActivity> controller;
    private TimeLineActivity activity;
    /**
     * Set by start() together with the activity and work fields below; work is null when no active
     * layer is named Work.
     */
    private TimeLineView timeLine;
    private Layer work;

    @Test
    public void layersAreAddedEditedMovedRemovedAndKept() {
        StartApp.writeLayers(RuntimeEnvironment.getApplication());
        start();
        // a new layer gets the first palette colour no layer uses (Work is teal, Holidays indigo)
        click(R.id.timeline_fab);
        // The layer dialog opens from the expanded floating action button, so the main button is
        // clicked first.
        click(R.id.timeline_fab_layer);
        type(R.id.dialogedittext_title, "Home");
        click(R.id.dialogedittext_button_OK);
        // The active list holds Work and then the new layer, so index 1 is the layer just added;
        // the remove-and-undo checks below confirm there are only these two.
        Layer home = timeLine.getActiveLayerList().get(1);
        assertEquals("Home", home.getName());
        assertEquals(Calendar.getColor(activity, R.color.yellow_500), home.getColor());

        // name and colour (palette)
        tap(timeLine.getLayerRect(home));
        type(R.id.dialogedittext_title, "Family");
        click(R.id.layer_color_textview);
        AdapterView<?> palette = popup().findViewById(R.id.palette_gridview);
        // Position and id are both 6, the seventh palette entry; the assertion below expects it to
        // be pink_500.
        palette.performItemClick(palette.getChildAt(6), 6, 6);
        click(R.id.dialogedittext_button_OK);
        assertEquals("Family", home.getName());
        assertEquals(Calendar.getColor(activity, R.color.pink_500), home.getColor());

        // options: up, then remove with its confirmation and undo it
        longClick(timeLine.getLayerRect(home));
        // Up puts Family ahead of Work in the active list.
        popupClick(R.id.layeroptions_up);
        assertEquals(Arrays.asList(home, work), timeLine.getActiveLayerList());
        longClick(timeLine.getLayerRect(home));
        popupClick(R.id.layeroptions_remove);
        // In this confirmation dialog the negative button is the one that carries out the removal.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(work), timeLine.getActiveLayerList());
        // Undo puts the layer back at its former index, ahead of Work.
        undo();
        assertEquals(Arrays.asList(home, work), timeLine.getActiveLayerList());

        // an event moves to the layer chosen in its dialog (selectLayer)
        Event meeting = work.getEventList().get(0);
        tap(timeLine.getEventRect(meeting));
        click(R.id.event_layer);
        // pick matches the exact row text, so it must use the new name, not Home.
        pick("Family");
        click(R.id.dialogedittext_button_OK);
        assertSame(home, meeting.getLayer());

        // written on pause, read at the next start
        controller.pause().stop().destroy();
        TimeLineActivity next = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        // The new activity is read through its own view; the cached fields still point at the
        // destroyed one.
        List<Layer> layers = next.timeLineView.getActiveLayerList();
        // The order from the up move survives the write and the read.
        assertEquals("Family", layers.get(0).getName());
        assertEquals("Meeting", layers.get(0).getEventList().get(0).getName());
        assertEquals("Work", layers.get(1).getName());
    }

    @Test
    public void eventIsAddedOnASelectedSpanWithItsDetails() throws Exception {
        StartApp.writeLayers(RuntimeEnvironment.getApplication());
        start();
        // zoomed out with the minus key, a selection covers whole days (all-day)
        key(KeyEvent.KEYCODE_MINUS);
        key(KeyEvent.KEYCODE_MINUS);
        click(R.id.timeline_fab);
        click(R.id.timeline_fab_event);
        // x() keeps the touch inside the visible part of the Work column even when the column runs
        // past the screen edge.
        RectF column = timeLine.getLayerRect(work);
        // Pixel coordinates: a press at 500 dragged to 700 selects a span, and the idle lets the
        // event dialog open.
        touch(MotionEvent.ACTION_DOWN, x(column), 500);
        touch(MotionEvent.ACTION_MOVE, x(column), 700);
        touch(MotionEvent.ACTION_UP, x(column), 700);
        idle(1000);

        type(R.id.dialogedittext_title, "Holiday trip");
        type(R.id.event_location, "Lake");
        type(R.id.event_description, "Pack the tent");
        click(R.id.event_max_layout);
        // lastRow takes the final row of this list whatever its length.
        pick(lastRow());
        click(R.id.event_recurrence_frequency);
        pick("Every week");
        click(R.id.event_max_recurrence);
        // Position 2 is the third row, and the assertion below expects a max recurrence of 3.
        pick(2);
        // Each click adds one notification, giving the two checked below.
        click(R.id.event_notification_add);
        click(R.id.event_notification_add);
        attach("list.txt", R.id.event_attachment_add);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_attachment_list).getVisibility());
        click(R.id.dialogedittext_button_OK);

        Event trip = work.getEventList().get(1);
        assertEquals("Holiday trip", trip.getName());
        assertEquals("Lake", trip.getLocation());
        assertEquals("Pack the tent", trip.getDescription());
        assertEquals(Event.Duration.Days, trip.getDuration());
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(trip.getStartTimeMillis());
        // An hour plus minute sum of 0 means both are 0, so the start falls on midnight in the
        // default time zone.
        assertEquals(0, calendar.get(GregorianCalendar.HOUR_OF_DAY) + calendar.get(GregorianCalendar.MINUTE));
        calendar.setTimeInMillis(trip.getEndTimeMillis());
        assertEquals(0, calendar.get(GregorianCalendar.HOUR_OF_DAY) + calendar.get(GregorianCalendar.MINUTE));
        // Three days are 259200000 ms; subtracting 3600000 allows 255600000 ms so a span across a
        // 23-hour day still passes.
        assertTrue(trip.getEndTimeMillis() - trip.getStartTimeMillis() >= 3 * 86400000L - 3600000L);
        assertEquals(Event.Recurrence.Frequency.EveryWeek, trip.getRecurrenceFrequency());
        assertEquals(3, trip.getMaxRecurrence());
        assertEquals(2, trip.getNumberOfNotifications());
        assertEquals("list.txt", trip.getAttachmentList().get(0).name);
        // The attachment is stored under its own filename in external storage, distinct from the
        // shown name.
        assertTrue(ExternalStorage.getFile(activity, trip.getAttachmentList().get(0).filename).exists());
    }

    @Test
    public void eventOptionsDragAndMail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StartApp.writeLayers(context);
        List<Layer> layers = Layer.readLayerList(context, true, false);
        // One attendee gives the attendee list a row to tap at the end of the test.
        layers.get(0).getEventList().get(0).setAttendeeList(Arrays.asList(new Attendee("Ann", "ann@example.org", 0, 0, 0)));
        // Written back before start so the activity reads the edited list.
        Layer.writeLayerList(context, layers, true, false);
        start();
        Event meeting = work.getEventList().get(0);
        // copy, then paste onto a selected span
        longClick(timeLine.getEventRect(meeting));
        popupClick(R.id.eventoptions_copy);
        click(R.id.timeline_fab);
        click(R.id.timeline_fab_event);
        // Paste mode is chosen before the span is selected, so the dialog opens filled from the
        // copied event.
        click(R.id.timeline_paste_event);
        RectF column = timeLine.getLayerRect(work);
        // Press at 800 and release at 900 with no move in between.
        touch(MotionEvent.ACTION_DOWN, x(column), 800);
        touch(MotionEvent.ACTION_UP, x(column), 900);
        idle(1000);
        assertEquals("Meeting", ((TextView) activity.findViewById(R.id.dialogedittext_title)).getText().toString());
        click(R.id.dialogedittext_button_OK);
        Event copy = work.getEventList().get(1);
        assertEquals("Meeting", copy.getName());
        // The pasted event gets its own UUID.
        assertFalse(copy.getUUID().equals(meeting.getUUID()));

        // cut, undo
        longClick(timeLine.getEventRect(copy));
        popupClick(R.id.eventoptions_cut);
        // Cut removes the copy from the layer's event list.
        assertEquals(Arrays.asList(meeting), work.getEventList());
        undo();
        // Undo appends it again after the meeting, its former place.
        assertEquals(Arrays.asList(meeting, copy), work.getEventList());

        // dragged onto the drag bar, discarded, undone
        drag(timeLine.getEventRect(copy), 10);
        // The negative button of the drop dialog discards the event.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(meeting), work.getEventList());
        undo();
        assertEquals(Arrays.asList(meeting, copy), work.getEventList());

        // dropped on the time line 300 px lower, rescheduled by that time with its length kept
        RectF rect = timeLine.getEventRect(copy);
        // Start and length are taken before the drop so the shift can be compared.
        long start = copy.getStartTimeMillis(), length = copy.getEndTimeMillis() - start;
        drag(rect, rect.centerY() + 300);
        // The shift is the dropped distance times the time per pixel of the event's box; for a box
        // 150 px tall and 3600000 ms long, 300 px gives 7200000 ms later, checked within one
        // minute.
        assertEquals(start + 300.0 * length / rect.height(), copy.getStartTimeMillis(), 60000);
        assertEquals(length, copy.getEndTimeMillis() - copy.getStartTimeMillis());

        // a tapped attendee gets an e-mail about the event with its attachment (FileProvider)
        tap(timeLine.getEventRect(meeting));
        attach("agenda.txt", R.id.event_attachment_add);
        ListView attendees = activity.findViewById(R.id.event_attendee_list);
        // Registers a resolving activity for any ACTION_SEND so the mail intent has a handler to
        // go to.
        handledBy(new Intent(Intent.ACTION_SEND).setType("*/*"));
        // Taps row 0, the only attendee.
        attendees.performItemClick(attendees.getAdapter().getView(0, null, attendees), 0, 0);
        // The send intent is unwrapped from the chooser intent the activity starts.
        Intent mail = started(Intent.ACTION_SEND);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Meeting", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is handed over as a content Uri of the app's provider, not as a file
        // path.
        assertEquals(FileProvider.AUTHORITY, stream.getAuthority());
        // (not closed: closing a provider's descriptor needs java.io opened to Robolectric)
        InputStream in = activity.getContentResolver().openInputStream(stream);
        // attach wrote the file name as its content, so reading the stream yields agenda.txt.
        assertEquals("agenda.txt", new String(in.readAllBytes()));
    }

    @Test
    public void tasksAreAddedEditedReorderedAndRemovedWithUndo() throws Exception {
        StartApp.writeLayers(RuntimeEnvironment.getApplication());
        start();
        Task report = work.getTaskList().get(0);
        click(R.id.timeline_fab);
        click(R.id.timeline_fab_task);
        type(R.id.dialogedittext_title, "Invoice");
        type(R.id.task_description, "March");
        attach("invoice.txt", R.id.task_attachment_add);
        click(R.id.dialogedittext_button_OK);
        // The new task sits at index 0, ahead of the sample Report task.
        Task invoice = work.getTaskList().get(0);
        assertEquals("Invoice", invoice.getName());
        assertEquals("March", invoice.getDescription());
        assertEquals("invoice.txt", invoice.getAttachmentList().get(0).name);

        tap(timeLine.getTaskRect(report));
        type(R.id.dialogedittext_title, "Report 2");
        click(R.id.dialogedittext_button_OK);
        assertEquals("Report 2", report.getName());

        // the last task can only go up
        longClick(timeLine.getTaskRect(report));
        // Report is now the last task, so the down option is hidden.
        assertEquals(View.GONE, popup().findViewById(R.id.taskoptions_down).getVisibility());
        popupClick(R.id.taskoptions_up);
        assertEquals(Arrays.asList(report, invoice), work.getTaskList());

        // dragged onto the drag bar, discarded, undone at its former place
        drag(timeLine.getTaskRect(invoice), 10);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(report), work.getTaskList());
        undo();
        // Undo restores the task at index 1, where it was before the discard.
        assertEquals(Arrays.asList(report, invoice), work.getTaskList());
    }

    @Test
    public void searchTodayNextEventDrawerAndKeys() {
        Context context = RuntimeEnvironment.getApplication();
        StartApp.writeLayers(context);
        List<Layer> layers = Layer.readLayerList(context, true, false);
        Event meeting = layers.get(0).getEventList().get(0);
        // A second event exactly one day later whose location contains meeting, so the search
        // below finds two matches: one by name and one by location.
        Event team = new Event(layers.get(0), meeting.getStartTimeMillis() + 86400000L, meeting.getEndTimeMillis() + 86400000L, Event.Duration.Minutes);
        team.setName("Team");
        team.setLocation("Meeting room");
        layers.get(0).addEvent(team);
        Layer.writeLayerList(context, layers, true, false);
        start();

        click(R.id.timeline_find_in_calendar);
        type(R.id.timelineviewsearch_text, "meeting");
        TextView result = activity.findViewById(R.id.timelineviewsearch_result);
        // Matching ignores case, since the typed text is lower case.
        assertEquals("1 of 2", result.getText().toString());
        click(R.id.timelineviewsearch_forward);
        assertEquals("2 of 2", result.getText().toString());
        // Stepping forward scrolls and zooms so the second match is centred.
        assertCentred(event("Team"));
        click(R.id.timelineviewsearch_done);
        // Closing the search brings the search button back.
        assertTrue(activity.findViewById(R.id.timeline_find_in_calendar).isShown());

        click(R.id.timeline_today);
        assertTrue(timeLine.isScrolledAndZoomedToToday());
        click(R.id.timeline_next_event);
        // Next event leaves the today view and centres the meeting.
        assertFalse(timeLine.isScrolledAndZoomedToToday());
        assertCentred(event("Meeting"));

        float zoom = timeLine.getTimeZoom();
        key(KeyEvent.KEYCODE_PLUS);
        // The plus key multiplies the time zoom by 1.5.
        assertEquals(zoom * 1.5f, timeLine.getTimeZoom(), 0.001f);

        ((DrawerLayout) activity.findViewById(R.id.timeline_drawerlayout)).openDrawer(Gravity.START);
        // Lets the drawer finish opening before a row is clicked.
        idle(1000);
        ListView drawer = activity.findViewById(R.id.timeline_drawer);
        // Row 2 of the drawer starts AboutActivity, as the check below expects.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        idle(1000);
        assertNotNull(started(AboutActivity.class.getName()));
    }

    @Test
    public void layersAfterAnUnreadableEntryAreNotLostOnPause() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StartApp.writeLayers(context);
        List<Layer> layers = Layer.readLayerList(context, true, false);
        // Home is inserted first and Sport appended, so the Work layer with its events sits in the
        // middle.
        layers.add(0, new Layer(Layer.invalidId, java.util.UUID.randomUUID(), "Home", 0xffffeb3b));
        layers.add(new Layer(Layer.invalidId, java.util.UUID.randomUUID(), "Sport", 0xff4caf50));
        Layer.writeLayerList(context, layers, true, false);
        // the middle layer's event gets a start that is no number
        Path file = ExternalStorage.getFile(context, Layer.activeXMLFilename).toPath();
        // replaceFirst changes only the first start element, which belongs to a Work event because
        // the added layers have no events.
        String stored = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceFirst("<start>\\d+</start>", "<start>x</start>");
        Files.write(file, stored.getBytes(StandardCharsets.UTF_8));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built without start(), so the first-start dialog is left open; the full lifecycle runs
        // through pause.
        Robolectric.buildActivity(TimeLineActivity.class).setup().pause().stop().destroy();
        // The file stays byte for byte as written; the pause does not overwrite it with a shorter
        // list.
        assertEquals(stored, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    // helpers

    private void start() {
        // Storage must report mounted before the activity is built, or it cannot read or write the
        // layer file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(TimeLineActivity.class).setup();
        activity = controller.get();
        // Gives the welcome dialog time to appear before its button is clicked.
        idle(1500);
        // the welcome message of a first start
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        timeLine = activity.timeLineView;
        // Null if no active layer is named Work, which would make later helpers throw.
        work = layer(timeLine, "Work");
    }

    private Event event(String name) {
        // Searches the Work layer only and returns the first event with that exact name, or null.
        for (Event event : work.getEventList()) if (event.getName().equals(name)) return event;
        return null;
    }

    /** The time line is scrolled and zoomed so the event sits in the middle of its time area. */
    private void assertCentred(Event event) {
        RectF rect = timeLine.getEventRect(event);
        assertNotNull(rect);
        // A 40 dp header converted to pixels; at xhdpi's density of 2 that is 80 px, so a 1000 px
        // view centres at 80 plus 460, or 540, within 2 px.
        float header = 40 * activity.getResources().getDisplayMetrics().density;
        assertEquals(header + (timeLine.getHeight() - header) / 2, rect.centerY(), 2);
    }

    private static Layer layer(TimeLineView view, String name) {
        for (Layer layer : view.getActiveLayerList()) if (layer.getName().equals(name)) return layer;
        return null;
    }

    private static void idle(long millis) {
        // The looper is paused, so this advances its clock and runs every task due within the
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Each click waits one second so dialogs, popups and animations it starts are in place.
        idle(1000);
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle(100);
    }

    private void key(int keyCode) {
        // Calls the activity's key handlers directly, pairing down and up as one key press.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void touch(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are the same; meta state is 0, so no modifier keys.
        timeLine.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** The middle of the part of rect that is on screen. */
    private float x(RectF rect) {
        // Clamps both edges to the view; for a rect from -50 to 200 the x is (0 + 200) / 2, or
        // 100.
        return (Math.max(rect.left, 0) + Math.min(rect.right, timeLine.getWidth())) / 2;
    }

    private void tap(RectF rect) {
        touch(MotionEvent.ACTION_DOWN, x(rect), rect.centerY());
        touch(MotionEvent.ACTION_UP, x(rect), rect.centerY());
        idle(1000);
    }

    private void longClick(RectF rect) {
        touch(MotionEvent.ACTION_DOWN, x(rect), rect.centerY());
        // Holding for a second lets the long-press timeout fire before the release.
        idle(1000);
        touch(MotionEvent.ACTION_UP, x(rect), rect.centerY());
        idle(500);
    }

    /**
     * Long press, then move and drop at y: at the top, onto the drag bar that slides in over the
     * top of the time line.
     */
    private void drag(RectF rect, float y) {
        touch(MotionEvent.ACTION_DOWN, x(rect), rect.centerY());
        idle(1000);
        // The first move, 100 px below the press, starts the drag after the long press; the second
        // jumps straight to the target.
        touch(MotionEvent.ACTION_MOVE, x(rect), rect.centerY() + 100);
        idle(1000);
        touch(MotionEvent.ACTION_MOVE, x(rect), y);
        touch(MotionEvent.ACTION_UP, x(rect), y);
        idle(1000);
    }

    private View popup() {
        // Fails with a message rather than a NullPointerException when no popup is open.
        assertNotNull("a popup is shown", activity.popupWindowShown);
        return activity.popupWindowShown.getContentView();
    }

    private void popupClick(int id) {
        popup().findViewById(id).performClick();
        idle(500);
    }

    /** Picks the row of the popup list at position. */
    private void pick(int position) {
        ListView list = popup().findViewById(R.id.options_listview);
        // Passes the position as the id too, as an item click expects both.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(500);
    }

    /** Picks the row of the popup list that shows text. */
    private void pick(String text) {
        ListView list = popup().findViewById(R.id.options_listview);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Compares the text of each row's text view exactly and with case, building a fresh
            // row view for each position.
            TextView row = list.getAdapter().getView(position, null, list).findViewById(R.id.textintegeradapter_text);
            if (row.getText().toString().equals(text)) {
                pick(position);
                return;
            }
        }
        // Reached only when no row matches.
        throw new AssertionError("no row " + text);
    }

    private void dialogButton(int which) {
        // Takes the most recent dialog; the cast fails if that is not an AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog.isShowing());
        dialog.getButton(which).performClick();
        idle(500);
    }

    private void undo() {
        // Undo is reached through the snackbar the activity last showed.
        assertNotNull("the snackbar offers undo", activity.snackbarShown);
        activity.snackbarShown.getView().findViewById(R.id.snackbar_action).performClick();
        idle(500);
    }

    private void handledBy(Intent intent) {
        // A made-up ResolveInfo so package manager queries for this intent find one activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.app";
        info.activityInfo.name = "org.example.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The started activity of that class, or the intent of that action handed to a chooser. */
    private Intent started(String what) {
        // Drains the queue of started activities; intents before the match are consumed and lost
        // to later calls.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A chooser carries its target intent as EXTRA_INTENT, which is matched by action.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null && what.equals(inner.getAction())) return inner;
            // A direct start is matched by its component's class name.
            if (intent.getComponent() != null && what.equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError("not started: " + what);
    }

    private int lastRow() {
        // One less than the row count; an empty list gives -1.
        return ((ListView) popup().findViewById(R.id.options_listview)).getAdapter().getCount() - 1;
    }

    /** Adds the file name (with its name as content) through the file picker the add button starts. */
    private void attach(String name, int addId) throws Exception {
        // A small file in the cache directory whose content is its own name, read back later by
        // the mail check.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        handledBy(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        click(addId);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Skips other started activities until a chooser with request code 1 appears; if none
        // does, picker becomes null and the loop throws.
        while (picker.requestCode != 1 || !Intent.ACTION_CHOOSER.equals(picker.intent.getAction()))
            picker = shadowOf(activity).getNextStartedActivityForResult();
        // Returns the file's Uri as the picker result, as if the user had chosen it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(500);
    }
}
