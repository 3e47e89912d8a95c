/*
 * Tests the reminder path: scheduling the next alarm, posting a notification when it fires, and
 * opening the event from that notification. Before each test, the Meeting from StartApp gets two
 * reminders and a location and is written back. The first test lets the time line schedule the
 * alarm, then cuts the event with a long press to cancel it. The second schedules through
 * NotificationReceiver, fires the alarm with ShadowAlarmManager, and follows the notification's
 * content intent from Calendar into TimeLineActivity.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private static final long MINUTE = 60000L;

    private Application context;
    private ShadowAlarmManager alarms;
    /**
     * The event as read back; its UUID and start time are what the assertions compare against.
     */
    private Event meeting;

    /** StartApp's layers, with reminders 15 minutes before and at the start of Meeting, and a place. */
    @Before
    public void writeMeetingWithReminders() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        StartApp.writeLayers(context);
        List<Layer> active = Layer.readLayerList(context, true, false);
        meeting = active.get(0).getEventList().get(0);
        // Reminders are offsets before the start: 15 minutes and 0. The earliest is due at start
        // minus 15 minutes, about 45 minutes after the current time.
        meeting.setNotificationList(Arrays.asList(15 * MINUTE, 0L));
        meeting.setLocation("Main Street 1");
        assertTrue(Layer.writeLayerList(context, active, true, false));
    }

    @Test
    public void timeLineSchedulesNextReminderAndCutEventCancelsIt() {
        TimeLineActivity timeLine = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        StartApp.idle();

        // Only one alarm is set, the earliest reminder, rather than one per reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(meeting.getStartTimeMillis() - 15 * MINUTE, alarm.triggerAtTime);
        // getSavedIntent returns the broadcast intent that the alarm's PendingIntent would send.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.ACTION_ALARM_NOTIFICATION, fired.getAction());
        assertEquals("Meeting", fired.getStringExtra(NotificationReceiver.EXTRA_NAME));
        assertEquals(meeting.getUUID().toString(), fired.getStringExtra(NotificationReceiver.EXTRA_UUID));
        // EXTRA_TIME carries the event's start, not the time of the reminder.
        assertEquals(meeting.getStartTimeMillis(), fired.getLongExtra(NotificationReceiver.EXTRA_TIME, 0));

        // an edit: long press on the event, cut in its options; its reminder goes with it
        TimeLineView view = timeLine.timeLineView;
        // getEventRect yields null when the event is not placed in the view.
        RectF rect = view.getEventRect(view.findEvent(meeting.getUUID()));
        assertNotNull("Meeting is on the time line", rect);
        long t = SystemClock.uptimeMillis();
        // A down, then advancing the looper past the long-press timeout, then an up at the same
        // point opens the event's options popup.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        StartApp.idle();
        shadowOf(context).getLatestPopupWindow().getContentView().findViewById(R.id.eventoptions_cut).performClick();
        // Cutting the event removes its reminder, leaving no alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensEventAndSchedulesNext() throws Exception {
        // a maps app on the host, for the directions action
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode("Main Street 1")));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "org.example.maps";
        maps.activityInfo.name = "org.example.maps.Map";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(map, maps);

        // AlarmManager fires the alarm that is set (the host's clock does not move, so the
        // receiver then sets the same reminder again: the next one from active.xml)
        NotificationReceiver.nextNotification(context);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        StartApp.idle();
        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE));
        // The expected channel id is derived from the notifications preference.
        assertEquals(NotificationReceiver.getNotificationChannelId(CalendarPrefs.getNotifications(context)), notification.getChannelId());
        assertEquals(map.getData(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getData());
        // The same reminder, at start minus 15 minutes, is set again once the alarm has fired.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(meeting.getStartTimeMillis() - 15 * MINUTE, alarms.peekNextScheduledAlarm().triggerAtTime);
        boolean updateSent = false;
        // Any broadcast with the update action counts.
        for (Intent intent : shadowOf(context).getBroadcastIntents())
            updateSent |= TimeLineActivity.ACTION_UPDATE_NOTIFICATION.equals(intent.getAction());
        assertTrue(updateSent);

        // tapping it starts Calendar, which hands the event on to the time line
        context.getSharedPreferences("Calendar", Context.MODE_PRIVATE).edit()
                .putBoolean(Calendar.AGREEMENT, true).putBoolean(Calendar.TUTORIAL, true).commit();
        notification.contentIntent.send();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(Calendar.class.getName(), open.getComponent().getClassName());
        Calendar calendar = Robolectric.buildActivity(Calendar.class, open).setup().get();
        Intent next = shadowOf(calendar).getNextStartedActivity();
        assertEquals(TimeLineActivity.class.getName(), next.getComponent().getClassName());
        TimeLineActivity timeLine = Robolectric.buildActivity(TimeLineActivity.class, next).setup().get();
        // One second of simulated time lets the time line run its posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // zoomed so the hour of Meeting fills half the time area, centred on it
        assertEquals(meeting.getStartTimeMillis() - 30 * MINUTE, timeLine.timeLineView.getTimeOffset(), MINUTE);
    }
}
