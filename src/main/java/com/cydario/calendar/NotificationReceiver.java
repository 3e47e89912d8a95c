/*
 * Schedules and shows reminder notifications for calendar events. nextNotification scans every
 * layer's events for the earliest upcoming notification time and sets one AlarmManager broadcast
 * aimed back at this receiver, carrying the event's details as extras. When that broadcast
 * arrives, onReceive hands the extras to alarmNotification. It posts a notification styled by the
 * user's chosen type (silent, vibration, notification sound or alarm sound), then calls
 * nextNotification again so the chain continues. On Android O and later, each notification type
 * maps to its own channel, created on demand before it is used or queried.
 */
package com.cydario.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.List;

/**
 * Registered as the target of the explicit alarm intent built from COMPONENT, so both scheduling
 * and delivery of reminders go through this class.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final boolean log = false;

    private static final String TAG = "Calendar";
    public static final String ACTION_ALARM_NOTIFICATION = "com.cydario.calendar.action.ALARM_NOTIFICATION";
    /**
     * Flattened "package/class" form; ComponentName.unflattenFromString turns it back into an
     * explicit component, so the alarm broadcast reaches only this receiver.
     */
    public static final String COMPONENT = "com.cydario.calendar/com.cydario.calendar.NotificationReceiver";

    /**
     * Keys for the extras that nextNotification writes into the alarm intent and alarmNotification
     * reads back, each with a fallback if absent.
     */
    public static final String EXTRA_NAME = "NAME";
    public static final String EXTRA_TIME = "TIME";
    public static final String EXTRA_DURATION = "DURATION";
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_LOCATION = "LOCATION";

    /**
     * One fixed id means only a single reminder is visible at a time; each new one replaces the
     * last.
     */
    private static final int NOTIFICATION_ID = 2137;
    private static final String WAKE_LOCK_TAG = "com.cydario.calendar:WAKE_LOCK_TAG";

    /**
     * One channel per CalendarPrefs.Notifications value, because on O and later sound and
     * vibration belong to the channel rather than to the notification.
     */
    private static final String CHANNEL_ID_SILENT = "com.cydario.calendar.CHANNEL_SILENT";
    private static final String CHANNEL_ID_VIBRATION = "com.cydario.calendar.CHANNEL_VIBRATION";
    private static final String CHANNEL_ID_NOTIFICATION = "com.cydario.calendar.CHANNEL_NOTIFICATION";
    private static final String CHANNEL_ID_ALARM = "com.cydario.calendar.CHANNEL_ALARM";

    /**
     * Android vibration patterns alternate off and on durations in milliseconds, starting with a
     * delay: 100 ms wait, then three 300 ms pulses separated by 300 ms gaps, repeated three times
     * with 1000 ms pauses. The entries add up to 4800 ms, which notificationsDuration reports for
     * Vibration.
     */
    public static final long[] vibrationPattern = { 100, 300, 300, 300, 1000, 300, 300, 300, 1000, 300, 300, 300 };

    /**
     * Builds all four channels at high importance so the reminders can appear as heads-up alerts;
     * only sound and vibration differ. Calling this again with the same ids does not reset sound
     * or vibration settings the user has changed, which is why the other methods can call it
     * freely before use.
     */
    public static void createNotificationChannels(Context context, NotificationManager notificationManager) {
        NotificationChannel silentChannel = new NotificationChannel(CHANNEL_ID_SILENT,
                context.getString(R.string.calendarprefs_notifications_silent),
                NotificationManager.IMPORTANCE_HIGH);
        // Both silent and vibration channels clear the default channel sound explicitly; otherwise
        // the system default notification sound would play.
        silentChannel.setSound(null, null);
        silentChannel.enableVibration(false);
        notificationManager.createNotificationChannel(silentChannel);

        NotificationChannel vibrationChannel = new NotificationChannel(CHANNEL_ID_VIBRATION,
                context.getString(R.string.calendarprefs_notifications_vibration),
                NotificationManager.IMPORTANCE_HIGH);
        vibrationChannel.setSound(null, null);
        vibrationChannel.enableVibration(true);
        vibrationChannel.setVibrationPattern(vibrationPattern);
        notificationManager.createNotificationChannel(vibrationChannel);

        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_NOTIFICATION,
                context.getString(R.string.calendarprefs_notifications_notification),
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationChannel alarmChannel = new NotificationChannel(CHANNEL_ID_ALARM,
                context.getString(R.string.calendarprefs_notifications_alarm),
                NotificationManager.IMPORTANCE_HIGH);
        alarmChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        alarmChannel.enableVibration(false);
        notificationManager.createNotificationChannel(alarmChannel);
    }

    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannels(context, notificationManager);
    }

    /**
     * Maps a preference to its channel id; Silent and any unrecognised value fall back to the
     * silent channel.
     */
    public static String getNotificationChannelId(CalendarPrefs.Notifications notificationType) {
        switch(notificationType) {
            case Vibration:
                return CHANNEL_ID_VIBRATION;
            case Notification:
                return CHANNEL_ID_NOTIFICATION;
            case Alarm:
                return CHANNEL_ID_ALARM;
            case Silent:
            default:
                return CHANNEL_ID_SILENT;
        }
    }

    /**
     * Checks only the app-wide switch; before N there is no API for it, so posting is assumed
     * allowed.
     */
    public static boolean canPostNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        } else {
            return true;
        }
    }

    /**
     * Also checks the specific channel on O and later, because the user can block a single channel
     * while app notifications stay enabled.
     */
    public static boolean canPostNotifications(Context context, CalendarPrefs.Notifications notificationType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates the channels first so getNotificationChannel finds the one being asked about
            // rather than returning nothing.
            createNotificationChannels(context, notificationManager);
            if (notificationManager.areNotificationsEnabled()) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getNotificationChannelId(notificationType));
                return (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            } else {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        } else {
            return true;
        }
    }

    /**
     * Returns the AlarmManager answer only from S up to, but not including, TIRAMISU; on every
     * other version it returns false without asking.
     */
    public static boolean hasScheduleExactAlarmPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        } else {
            return false;
        }
    }

    /**
     * Picks the single earliest notification across all layers and replaces any pending alarm with
     * it; if none remain, the pending alarm is cancelled. Ties keep the event found first, because
     * the comparison with bestTime is strict.
     */
    public static void nextNotification(Context context, List<Layer> layerList) {
        // Searching from 10 seconds ahead, with a strict "next > searchFromMillis", keeps a
        // notification that is firing right now from being picked again and rescheduled at once.
        long searchFromMillis = System.currentTimeMillis() + 10000; /* 10 seconds from now */
        Event bestEvent = null;
        long bestTime = Long.MAX_VALUE;

        for (Layer layer : layerList) {
            List<Event> eventList = layer.getEventList();
            for (Event event : eventList) {
                // Events with no notifications are skipped without asking for a next time.
                if (event.getNumberOfNotifications() > 0) {
                    long next = event.getNextNotificationTimeMillis(searchFromMillis);
                    if (next > searchFromMillis && next < bestTime) {
                        bestEvent = event;
                        bestTime = next;
                    }
                }
            }
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (bestTime < Long.MAX_VALUE) {
            // The time passed as EXTRA_TIME is bestTime plus the offset getNextNotification
            // returns; alarmNotification formats it into the notification text, while the alarm
            // itself fires at bestTime.
            long tickTime = bestTime + bestEvent.getNextNotification(searchFromMillis);
            Intent notificationIntent = new Intent(ACTION_ALARM_NOTIFICATION);
            notificationIntent.setComponent(ComponentName.unflattenFromString(COMPONENT));
            notificationIntent.putExtra(EXTRA_NAME, bestEvent.getName());
            notificationIntent.putExtra(EXTRA_TIME, tickTime);
            notificationIntent.putExtra(EXTRA_DURATION, Event.durationToInt(bestEvent.getDuration()));
            notificationIntent.putExtra(EXTRA_ID, bestEvent.getId());
            notificationIntent.putExtra(EXTRA_UUID, bestEvent.getUUID().toString());
            notificationIntent.putExtra(EXTRA_LOCATION, bestEvent.getLocation());
            // Request code 0 and the same action and component give the same PendingIntent
            // identity every time, because extras do not count toward it. FLAG_UPDATE_CURRENT
            // therefore replaces the extras of any earlier alarm. FLAG_MUTABLE is given explicitly
            // because S and later require a mutability flag.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
            // Cancels the previous alarm before setting the new one, so at most one reminder alarm
            // is pending.
            alarmManager.cancel(alarmIntent);
            // From TIRAMISU on, exact scheduling is simply tried; a SecurityException means exact
            // alarms are not allowed, and the code falls back to a 10-minute delivery window
            // starting at bestTime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, bestTime, alarmIntent);
                } catch (SecurityException SE) {
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP, bestTime, 10*60*1000 /* 10 minutes */, alarmIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S up to TIRAMISU, permission is checked first, and the catch still covers it
                // being revoked between the check and the call.
                if (alarmManager.canScheduleExactAlarms()) {
                    try {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, bestTime, alarmIntent);
                    } catch (SecurityException SE) {
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, bestTime, 10*60*1000 /* 10 minutes */, alarmIntent);
                    }
                } else {
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP, bestTime, 10*60*1000 /* 10 minutes */, alarmIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From M on, the AllowWhileIdle variant lets the alarm fire during Doze; from
                // KITKAT, plain set() is inexact, so setExact is used; before that, set() was
                // already exact.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, bestTime, alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, bestTime, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, bestTime, alarmIntent);
            }
        } else { // if there is no more notifications we don't need alarm tick either
            // An intent equal to the scheduling one, without extras, is enough to match and cancel
            // the pending alarm.
            Intent notificationIntent = new Intent(ACTION_ALARM_NOTIFICATION);
            notificationIntent.setComponent(ComponentName.unflattenFromString(COMPONENT));
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
            alarmManager.cancel(alarmIntent);
        }
    }

    public static void nextNotification(Context context) {
        List<Layer> layerList = Layer.readLayerList(context, true, false);
        nextNotification(context, layerList);
    }

    /**
     * Estimates how long the alert lasts, in milliseconds, so alarmNotification knows how long to
     * keep the device awake. For Vibration it is 4800, the sum of the pattern. For sounds it is
     * the default ringtone's length, with a reported -1 clamped to 0. Silent gives 0.
     */
    public static long notificationsDuration(Context context, CalendarPrefs.Notifications notificationType) {
        long duration = 0;
        switch(notificationType) {
            case Vibration:
                for(int i=0; i < vibrationPattern.length; i++) {
                    duration += vibrationPattern[i];
                }
                break;
            case Notification:
                try {
                    // If the ringtone cannot be opened, MediaPlayer.create returns null; the
                    // resulting exception is caught and duration stays 0.
                    MediaPlayer player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    long playerDuration = Math.max(player.getDuration(), 0);
                    // Released at once because the player is only opened to read its length, never
                    // played.
                    player.release();
                    duration = playerDuration;
                } catch (Exception EE) {
                } catch (Error ER) {
                }
                break;
            case Alarm:
                try {
                    MediaPlayer player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    long playerDuration = Math.max(player.getDuration(), 0);
                    player.release();
                    duration = playerDuration;
                } catch (Exception EE) {
                } catch (Error ER) {
                }
            case Silent:
                // empty
            default:
                break;
        }
        return duration;
    }

    /**
     * Starts from defaults (a generic event name, the current time, minutes duration, no id), so a
     * broadcast with missing or null extras still produces a notification. Each extra overrides
     * its default only when its key is present.
     */
    private void alarmNotification(Context context, Bundle extras) {
        String name = context.getString(R.string.general_event);
        String timeText;
        long tickTime = System.currentTimeMillis();
        long id = -1;
        String uuid = null;
        String location = null;
        Event.Duration durationValue = Event.Duration.Minutes;

        if (extras != null) {
            if (extras.containsKey(EXTRA_NAME)) {
                name = extras.getString(EXTRA_NAME);
            }
            if (extras.containsKey(EXTRA_TIME)) {
                tickTime = extras.getLong(EXTRA_TIME, System.currentTimeMillis());
            }
            if (extras.containsKey(EXTRA_DURATION)) {
                durationValue = Event.intToDuration(extras.getInt(EXTRA_DURATION, Event.durationToInt(Event.Duration.Minutes)));
            }
            if (extras.containsKey(EXTRA_ID)) {
                id = extras.getLong(EXTRA_ID, -1);
            }
            if (extras.containsKey(EXTRA_UUID)) {
                uuid = extras.getString(EXTRA_UUID);
            }
            if (extras.containsKey(EXTRA_LOCATION)) {
                location = extras.getString(EXTRA_LOCATION);
            }            
        }

        // Formats the reminder time for the notification body using the event's duration unit.
        timeText = new CalendarStrings(context).compact(tickTime, durationValue, false);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The tap intent carries the event's id and UUID only when both arrived, so the calendar
        // can open that event; otherwise it just launches the app.
        if (id != -1 && uuid != null) {
            intent.putExtra(Calendar.EXTRA_ID, id);
            intent.putExtra(Calendar.EXTRA_UUID, uuid);
        }
        // FLAG_IMMUTABLE is added from M, where it exists, so the content intent cannot be altered
        // by whoever fires it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        CalendarPrefs.Notifications notificationType = CalendarPrefs.getNotifications(context);
        // Adds one second to the alert length and never goes below 1000 ms. Vibration gives 4800 +
        // 1000 = 5800, and Silent gives 0 + 1000 = 1000.
        long notificationDuration = Math.max(notificationsDuration(context, notificationType) + 1000, 1000); /* add 1 second */
        PowerManager.WakeLock wakeLock = null;
        if (notificationDuration > 0) {
            try {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the reminder fires. Failure to
                // get the lock is swallowed, leaving wakeLock null so the finally block skips the
                // sleep and release.
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG);
                wakeLock.acquire();
            } catch (Exception EE) {
            } catch (Error ER) {
            }
        }

        try {
            // Removes the previous reminder before posting, so the new one alerts again instead of
            // silently updating.
            notificationManager.cancel(NOTIFICATION_ID);

            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_menu_event_dark)
                    .setContentTitle(name)
                    .setContentText(timeText)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true) /* cancel notification when opened */
                    .setOngoing(false); /* Notification.FLAG_ONGOING_EVENT would mean cannot be canceled */

            // Sound and vibration set here take effect only below O; from O on, the channel chosen
            // later decides them.
            switch(notificationType) {
                case Vibration:
                    notificationBuilder.setVibrate(vibrationPattern);
                    break;
                case Notification:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    } else {
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                    break;
                case Alarm:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                    } else {
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    }
                    break;
                case Silent:
                // empty
                default:
                    break;
            }

            // Priority, visibility and actions exist only from JELLY_BEAN on; older systems take
            // the plain getNotification() path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // From JELLY_BEAN_MR1 the timestamp is hidden, since timeText already states
                    // the event time; older versions show tickTime as the notification's when
                    // instead.
                    notificationBuilder.setShowWhen(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int primaryAccentColor = CalendarPrefs.getPrimaryAccentColor(context);
                        // Public version shown on a secure lock screen: app name and a "contents
                        // hidden" text in place of the event name and time, while the full
                        // notification is marked private.
                        Notification.Builder publicBuilder = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.ic_menu_event_dark)
                            .setColor(primaryAccentColor)
                            .setContentTitle(context.getString(R.string.calendar_name))
                            .setContentText(context.getString(R.string.general_contents_hidden))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true) /* cancel notification when opened */
                            .setOngoing(false) /* Notification.FLAG_ONGOING_EVENT would mean cannot be canceled */
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setShowWhen(false)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationBuilder.setColor(primaryAccentColor)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setPublicVersion(publicBuilder.build());
                    }
                } else {
                    notificationBuilder.setWhen(tickTime);
                }

                // Line breaks in the location are replaced before it is URL-encoded into a geo
                // query, so a multi-line address becomes a single search string.
                String directions = StringTools.convertLineBreaks(location, "");
                if (StringTools.isNotEmpty(directions)) {
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(directions)));
                    // The directions action is added only if some installed app can handle the geo
                    // intent; otherwise tapping it would do nothing.
                    if (context.getPackageManager().resolveActivity(mapIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        PendingIntent mapIntentAction = PendingIntent.getActivity(context, 0, mapIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            notificationBuilder.addAction(new Notification.Action.Builder(
                                Icon.createWithResource(context, R.drawable.ic_menu_directions_dark),
                                context.getString(R.string.general_get_directions_label),
                                mapIntentAction).build());
                        } else {
                            notificationBuilder.addAction(R.drawable.ic_menu_directions_dark,
                                context.getString(R.string.general_get_directions_label),
                                mapIntentAction);
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels are created just before use, so the notification never points at a
                    // channel that does not yet exist.
                    createNotificationChannels(context, notificationManager);
                    notificationBuilder.setChannelId(getNotificationChannelId(notificationType));
                }

                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            } else {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.getNotification());
            }
            // Schedules the following alarm, then tells TimeLineActivity listeners inside this package
            // that the pending notification has changed.
            nextNotification(context);
            Intent updateNotificationIntent = new Intent(TimeLineActivity.ACTION_UPDATE_NOTIFICATION);
            updateNotificationIntent.setPackage(context.getPackageName());
            context.sendBroadcast(updateNotificationIntent);
        } catch (Exception EE) {
        } catch (Error ER) {
        } finally {
            // Keeps the wake lock for the alert length, limited to 1 to 5 seconds (5800 becomes
            // 5000, 1000 stays 1000), so the sound or vibration can finish before the lock is
            // released. This runs even if posting failed.
            if (wakeLock != null) {
                try {
                    Thread.sleep(Math.min(Math.max(notificationDuration, 1000), 5000)); /* sleep 1-5 seconds to finish playing a sound */
                    wakeLock.release();
                } catch (Exception EE) {
                } catch (Error ER) {
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the reminder action is handled; null intents, null actions and any other action are
        // ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_ALARM_NOTIFICATION)) {
                    alarmNotification(context, intent.getExtras());
                }
            }
        }
    }
}
