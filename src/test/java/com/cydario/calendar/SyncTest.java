/*
 * Tests, under Robolectric, sync between the app's layers and the calendar provider in both
 * directions, and its failure state. Each test stores its layers with Layer.writeLayerList and
 * then builds TimeLineActivity. It clicks the sync view and waits in finishSync until syncStatus
 * leaves Synchronizing. Only then does it check the provider rows or the active layer's events.
 * The provider is CalendarProviderStandIn, registered under CalendarContract.AUTHORITY before
 * every test, so each test starts with no calendars and inserts the rows it needs through the
 * application's ContentResolver.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.View;

import com.cydario.calendar.stubs.CalendarProviderStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Order counts: assertArrayEquals compares these element by element with the array the
     * activity requests, read before write.
     */
    private static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
    }

    @Test
    public void eventAddedInAppReachesProviderAfterPermissionAndSync() {
        long calendarId = insertCalendar();
        // 86400000 ms is one day, so the event lies in the future; it lasts 3600000 ms, one hour.
        long start = System.currentTimeMillis() + 86400000L;
        Layer layer = linkedLayer(calendarId);
        Event meeting = new Event(layer, start, start + 3600000L, Event.Duration.Minutes);
        meeting.setName("Meeting");
        List<Long> notifications = new ArrayList<>();
        // A 15-minute reminder is held in milliseconds (15 × 60000 = 900000); the provider row is
        // checked below for MINUTES 15.
        notifications.add(15 * 60000L);
        meeting.setNotificationList(notifications);
        List<Attendee> attendees = new ArrayList<>();
        attendees.add(new Attendee("Ann", "ann@example.org", 0, 1, 0));
        meeting.setAttendeeList(attendees);
        layer.addEvent(meeting);
        writeLayers(layer);

        TimeLineActivity activity = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        StartApp.idle();
        assertEquals(TimeLineActivity.SyncStatus.Disabled, activity.syncStatus);
        View sync = activity.findViewById(R.id.timeline_sync_layers);
        // The first click asks for both calendar permissions with request code 0, as the two
        // asserts below check.
        sync.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(CALENDAR_PERMISSIONS, request.requestedPermissions);
        // Robolectric shows no permission dialog, so the test grants the permissions on the shadow
        // application and then hands the grant result to the activity itself, as the system would
        // after the user agrees.
        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        activity.onRequestPermissionsResult(0, CALENDAR_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The second click, now with permission, starts the sync that finishSync waits for.
        sync.performClick();
        finishSync(activity);

        assertEquals(TimeLineActivity.SyncStatus.Enabled, activity.syncStatus);
        // The app's event now carries the provider's row id, which is compared with the one row of
        // this calendar.
        long eventId = activity.timeLineView.getActiveLayerList().get(0).getEventList().get(0).getId();
        try (Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE},
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)}, null)) {
            assertTrue(events.moveToFirst());
            assertEquals(eventId, events.getLong(0));
            assertEquals("Meeting", events.getString(1));
            assertEquals(1, events.getCount());
        }
        try (Cursor reminders = CalendarContract.Reminders.query(resolver, eventId, new String[]{CalendarContract.Reminders.MINUTES})) {
            assertTrue(reminders.moveToFirst());
            assertEquals(15, reminders.getInt(0));
        }
        try (Cursor attendee = CalendarContract.Attendees.query(resolver, eventId, new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL})) {
            assertTrue(attendee.moveToFirst());
            assertEquals("ann@example.org", attendee.getString(0));
        }
    }

    @Test
    public void eventInProviderReachesLinkedLayer() {
        // The permissions are granted before the activity exists, so the single click below is
        // enough to reach Enabled.
        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        long calendarId = insertCalendar();
        long start = System.currentTimeMillis() + 86400000L;
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, "Dentist");
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + 1800000L);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // parseId reads the new row id off the URI that insert returns, and the reminder below is
        // tied to that id.
        long eventId = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
        values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // 10 minutes in the provider becomes 10 × 60000 = 600000 ms in the event's notification
        // list, as checked further down.
        values.put(CalendarContract.Reminders.MINUTES, 10);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
        writeLayers(linkedLayer(calendarId));

        TimeLineActivity activity = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        StartApp.idle();
        activity.findViewById(R.id.timeline_sync_layers).performClick();
        finishSync(activity);

        assertEquals(TimeLineActivity.SyncStatus.Enabled, activity.syncStatus);
        Event event = activity.timeLineView.getActiveLayerList().get(0).getEventList().get(0);
        assertEquals("Dentist", event.getName());
        assertEquals(eventId, event.getId());
        assertEquals(start, event.getStartTimeMillis());
        assertEquals(start + 1800000L, event.getEndTimeMillis());
        assertEquals(10 * 60000L, (long) event.getNotificationList().get(0));

        // made weekly in the app, its row recurs by a duration and keeps no end
        event.setRecurrenceFrequency(Event.Recurrence.Frequency.EveryWeek);
        // modified() comes after the change and before the second sync, whose write the row query
        // below inspects.
        event.modified();
        activity.findViewById(R.id.timeline_sync_layers).performClick();
        finishSync(activity);
        try (Cursor row = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                new String[]{CalendarContract.Events.DTEND, CalendarContract.Events.RRULE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue("no end beside the duration", row.isNull(0));
            assertTrue(row.getString(1).startsWith("FREQ=WEEKLY"));
        }
    }

    @Test
    public void failedSyncShowsProblemOnIcon() {
        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        // linked to a calendar that the device does not have: the event cannot be inserted
        Layer layer = linkedLayer(7);
        long start = System.currentTimeMillis() + 86400000L;
        layer.addEvent(new Event(layer, start, start + 3600000L, Event.Duration.Minutes));
        writeLayers(layer);

        TimeLineActivity activity = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        StartApp.idle();
        View sync = activity.findViewById(R.id.timeline_sync_layers);
        sync.performClick();
        finishSync(activity);

        assertEquals(TimeLineActivity.SyncStatus.Problem, activity.syncStatus);
        // The sync view's content description changes to the problem label along with the status.
        assertEquals(activity.getString(R.string.general_sync_layers_problem_label), sync.getContentDescription());
        // The event keeps Layer.invalidId because it got no provider row.
        assertEquals(Layer.invalidId, activity.timeLineView.getActiveLayerList().get(0).getEventList().get(0).getId());
    }

    /**
     * Inserts a calendar under a local account and returns its row id, parsed from the returned
     * URI.
     */
    private long insertCalendar() {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.org");
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    private static Layer linkedLayer(long calendarId) {
        // Each call makes a layer with a new random UUID, bound to the given calendar id; the
        // colour is an opaque ARGB value (alpha 0xff).
        return new Layer(calendarId, UUID.randomUUID(), "Work", 0xff009688);
    }

    private void writeLayers(Layer layer) {
        List<Layer> active = new ArrayList<>();
        active.add(layer);
        // Both writes are asserted, so a layer list that cannot be stored fails the test here
        // rather than at a later lookup.
        assertTrue(Layer.writeLayerList(app, active, true, false));
        assertTrue(Layer.writeLayerList(app, new ArrayList<Layer>(), false, false));
    }

    /** The sync runs in an AsyncTask on a background thread; its result is posted to the main looper. */
    private static void finishSync(TimeLineActivity activity) {
        // Polls at most 500 times at 10 ms, about five seconds, and stops as soon as the status
        // leaves Synchronizing. It returns at once if the status is not Synchronizing when called.
        // If the sync never ends, the loop simply runs out and the next assert fails.
        for (int i = 0; i < 500 && activity.syncStatus == TimeLineActivity.SyncStatus.Synchronizing; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Runs what the background sync posted to the main looper, which is where its result
            // arrives.
            StartApp.idle();
        }
    }
}
