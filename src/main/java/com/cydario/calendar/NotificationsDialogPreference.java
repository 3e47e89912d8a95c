/*
 * Lets the user pick one of four notification modes (silent, vibration, notification sound, alarm
 * sound) from radio buttons in a preference dialog, and previews each mode by posting a test
 * notification when its button is clicked. The choice is held in the notifications field and
 * reaches CalendarPrefs only when the dialog is confirmed, while the OK and Cancel handlers and
 * onDialogClosed cancel any preview still showing. From Lollipop on, the framework
 * DialogPreference flow runs through onCreateDialogView and onDialogClosed. On older releases
 * showDialog builds an AppCompat dialog itself in handleDialog. Both paths pass the inflated
 * layout to prepareDialog, which attaches the listeners and checks the saved choice.
 */
package com.cydario.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;

@SuppressWarnings({"unused"})
public class NotificationsDialogPreference extends DialogPreference {
    private static final boolean log = false;
    @SuppressWarnings("SpellCheckingInspection")
    private static final String TAG = "Calendar";

    // Kept from the constructor because the listeners, the preview code and the preference calls
    // all need it after construction.
    private final Context           context;

    // Pending choice: it stays Silent until prepareDialog loads the saved value, and it is
    // persisted only through commitDialog.
    private CalendarPrefs.Notifications notifications = CalendarPrefs.Notifications.Silent;

    @SuppressWarnings("FieldCanBeLocal")
    private AppCompatRadioButton silent       = null;
    @SuppressWarnings("FieldCanBeLocal")
    private AppCompatRadioButton vibration    = null;
    @SuppressWarnings("FieldCanBeLocal")
    private AppCompatRadioButton notification = null;
    @SuppressWarnings("FieldCanBeLocal")
    private AppCompatRadioButton alarm        = null;

    // Fixed id shared by showNotification and hideNotification, so a new preview replaces the
    // previous one and a single cancel removes it.
    private static final int NOTIFICATION_ID = 1414;

    // Copies the checked button into notifications. Only the transition to checked is used,
    // because checking one radio button unchecks the previous one, and that unchecked event must
    // not overwrite the choice. Events from disabled buttons are ignored.
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (! buttonView.isEnabled()) {
                return;
            }

            switch (buttonView.getId()) {

                case R.id.calendarprefs_notifications_silent:
                    if (isChecked) {
                        notifications = CalendarPrefs.Notifications.Silent;
                    }
                    break;

                case R.id.calendarprefs_notifications_vibration:
                    if (isChecked) {
                        notifications = CalendarPrefs.Notifications.Vibration;
                    }
                    break;

                case R.id.calendarprefs_notifications_notification:
                    if (isChecked) {
                        notifications = CalendarPrefs.Notifications.Notification;
                    }
                    break;

                case R.id.calendarprefs_notifications_alarm:
                    if (isChecked) {
                        notifications = CalendarPrefs.Notifications.Alarm;
                    }
                    break;

            }
        }
    };

    // Each click posts a preview for the clicked mode and schedules its removal. The four cases
    // differ only in the mode they pass.
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        // Shared by all four buttons. Each click increments it, and a delayed hide runs only if no
        // later click has happened since, so an older timer cannot cancel a newer preview.
        private long notificationCounter = 0L;

        @Override
        public void onClick(View v) {
            if (!v.isEnabled()) {
                return;
            }

            switch (v.getId()) {
                case R.id.calendarprefs_notifications_silent:
                {
                    notificationCounter += 1L;
                    showNotification(CalendarPrefs.Notifications.Silent);
                     final long counter = notificationCounter;
                    // The delay is the mode's duration plus one second, clamped to the range of
                    // one to five seconds. A duration of 2500 ms waits 3500 ms, zero or any
                    // negative value waits 1000 ms, and 8000 ms waits 5000 ms.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // For example, after two quick clicks the first runnable holds 1 while
                            // the counter is 2, so only the second runnable hides the preview.
                            if (counter == notificationCounter) {
                                hideNotification();
                            }
                        }
                    }, Math.min(Math.max(NotificationReceiver.notificationsDuration(context, CalendarPrefs.Notifications.Silent)+1000L, 1000L), 5000L));
                }
                break;

                case R.id.calendarprefs_notifications_vibration:
                {
                    notificationCounter += 1L;
                    showNotification(CalendarPrefs.Notifications.Vibration);
                     final long counter = notificationCounter;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (counter == notificationCounter) {
                                hideNotification();
                            }
                        }
                    }, Math.min(Math.max(NotificationReceiver.notificationsDuration(context, CalendarPrefs.Notifications.Vibration)+1000L, 1000L), 5000L));
                }
                break;

                case R.id.calendarprefs_notifications_notification:
                {
                    notificationCounter += 1L;
                    showNotification(CalendarPrefs.Notifications.Notification);
                     final long counter = notificationCounter;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (counter == notificationCounter) {
                                hideNotification();
                            }
                        }
                    }, Math.min(Math.max(NotificationReceiver.notificationsDuration(context, CalendarPrefs.Notifications.Notification)+1000L, 1000L), 5000L));
                }
                break;

                case R.id.calendarprefs_notifications_alarm:
                {
                    notificationCounter += 1L;
                    showNotification(CalendarPrefs.Notifications.Alarm);
                     final long counter = notificationCounter;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (counter == notificationCounter) {
                                hideNotification();
                            }
                        }
                    }, Math.min(Math.max(NotificationReceiver.notificationsDuration(context, CalendarPrefs.Notifications.Alarm)+1000L, 1000L), 5000L));
                }
                break;
            }
        }
    };

    @SuppressWarnings({"NullableProblems", "UnusedDeclaration"})
    public NotificationsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stored for system services, string lookups and preference access outside the
        // constructor.
        this.context = context;
    }

    @SuppressWarnings({"NullableProblems", "UnusedDeclaration"})
    public NotificationsDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
    }

    @SuppressWarnings("deprecation")
    private void showNotification(CalendarPrefs.Notifications notifications) {
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any preview still showing before the new one is built.
        notificationManager.cancel(NOTIFICATION_ID);

        final CalendarStrings strings = new CalendarStrings(context);

        final long now = System.currentTimeMillis();

        // The explicit package limits the broadcast to this app. FLAG_IMMUTABLE exists only from
        // M, and FLAG_UPDATE_CURRENT lets every preview reuse the same PendingIntent.
        final Intent intent = new Intent("com.cydario.calendar.action.TEST_NOTIFICATION");
        intent.setPackage(context.getPackageName());
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_menu_event_dark)
                .setContentTitle(context.getString(R.string.calendarprefs_notifications_example))
                .setContentText(strings.compact(now, Event.Duration.Minutes, false))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false);

        // Silent adds neither sound nor vibration. Before Lollipop the sound is set without
        // AudioAttributes, which that API lacks.
        switch (notifications) {
            case Silent:
                break;
            case Vibration:
                builder.setVibrate(NotificationReceiver.vibrationPattern);
                break;
            case Notification:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The usage attribute makes the system play the sound as a notification, and
                    // the Alarm case below uses the alarm usage in the same way.
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                }
                else {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                break;
            case Alarm:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                }
                else {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                }
                break;
        }
        // Builders before Jelly Bean have no build(), so that branch uses getNotification()
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            // From Jelly Bean MR1 the timestamp is hidden; only plain Jelly Bean sets it
            // explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setShowWhen(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Private visibility hides the content on a secure lock screen, where the
                    // public version with the app name and a hidden-contents text is shown
                    // instead.
                    builder.setColor(CalendarPrefs.getPrimaryAccentColor(context)).setVisibility(Notification.VISIBILITY_PRIVATE);
                    final Notification.Builder visibilityBuilder = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.ic_menu_event_dark)
                            .setColor(CalendarPrefs.getPrimaryAccentColor(context))
                            .setContentTitle(context.getString(R.string.calendar_name))
                            .setContentText(context.getString(R.string.general_contents_hidden))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setShowWhen(false)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);
                    builder.setPublicVersion(visibilityBuilder.build());
                }
            }
            else {
                builder.setWhen(now);
            }
            // From O the channel's settings, not the builder's sound and vibration, decide how the
            // notification alerts. The channels are created first so the id refers to an existing
            // channel when notify runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationReceiver.createNotificationChannels(context, notificationManager);
                builder.setChannelId(NotificationReceiver.getNotificationChannelId(notifications));
            }

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        else {
            notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
        }
    }

    private void hideNotification() {
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    // Runs on each newly inflated layout. It loads the saved mode, attaches both listeners to
    // every button, then checks the button that matches the mode.
    private void prepareDialog(View view) {
        notifications = CalendarPrefs.getNotifications(context);

        silent = view.findViewById(R.id.calendarprefs_notifications_silent);
        silent.setOnCheckedChangeListener(onCheckedChangeListener);
        silent.setOnClickListener(onClickListener);

        vibration = view.findViewById(R.id.calendarprefs_notifications_vibration);
        vibration.setOnCheckedChangeListener(onCheckedChangeListener);
        vibration.setOnClickListener(onClickListener);

        notification = view.findViewById(R.id.calendarprefs_notifications_notification);
        notification.setOnCheckedChangeListener(onCheckedChangeListener);
        notification.setOnClickListener(onClickListener);

        alarm = view.findViewById(R.id.calendarprefs_notifications_alarm);
        alarm.setOnCheckedChangeListener(onCheckedChangeListener);
        alarm.setOnClickListener(onClickListener);

        // A mode for which canPostNotifications returns false keeps its button but gets the
        // disabled label text.
        silent.setText(NotificationReceiver.canPostNotifications(context, CalendarPrefs.Notifications.Silent) ? R.string.calendarprefs_notifications_silent : R.string.calendarprefs_notifications_silent_disabled);
        vibration.setText(NotificationReceiver.canPostNotifications(context, CalendarPrefs.Notifications.Vibration) ? R.string.calendarprefs_notifications_vibration : R.string.calendarprefs_notifications_vibration_disabled);
        notification.setText(NotificationReceiver.canPostNotifications(context, CalendarPrefs.Notifications.Notification) ? R.string.calendarprefs_notifications_notification : R.string.calendarprefs_notifications_notification_disabled);
        alarm.setText(NotificationReceiver.canPostNotifications(context, CalendarPrefs.Notifications.Alarm) ? R.string.calendarprefs_notifications_alarm : R.string.calendarprefs_notifications_alarm_disabled);

        // Without a vibrator the vibration button is hidden, and a saved Vibration choice falls
        // back to Silent so that no hidden button ends up checked.
        if (!((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator()) {
            vibration.setVisibility(View.GONE);
            if (notifications == CalendarPrefs.Notifications.Vibration) {
                notifications = CalendarPrefs.Notifications.Silent;
            }
        }

        // The listeners are already attached, so setChecked here also runs
        // onCheckedChangeListener, which stores the same mode again. The default branch covers
        // Silent.
        switch (notifications) {

            default:
                silent.setChecked(true);
                break;

            case Vibration:
                vibration.setChecked(true);
                break;

            case Notification:
                notification.setChecked(true);
                break;

            case Alarm:
                alarm.setChecked(true);
                break;

        }
    }

    // Pre-Lollipop path. The dialog is built here instead of by DialogPreference, so
    // onDialogClosed is not reached and the dialog's own buttons hide the preview and commit.
    private void handleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, Calendar.getAlertDialogTheme(CalendarPrefs.getUseDarkPrefTheme(context), CalendarPrefs.getColorScheme(context)));
        builder.setCancelable(true).setPositiveButton(context.getString(R.string.general_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideNotification();
                commitDialog();
            }
        }).setNegativeButton(context.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideNotification();
            }
        });
        final AlertDialog dialog = builder.create();

        dialog.setTitle(context.getString(R.string.calendarprefs_notifications_title));

        // If inflation or preparation fails, an error snack is shown and the dialog still opens
        // without the buttons. Failures while showing the snack are swallowed.
        try {
            final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = layoutInflater.inflate(R.layout.notifications_layout, null);
            prepareDialog(view);
            dialog.setView(view);
        }
        catch (InflateException e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (Exception | Error e2) {
                // ignored
            }
        }
        catch (Exception | Error e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (Exception | Error e2) {
                // ignored
            }
        }

        // A failure to show the dialog is swallowed, leaving the preference unchanged.
        try {
            dialog.show();
        }
        catch (Exception | Error e) {
            // ignored
        }
    }

    private void commitDialog() {
        CalendarPrefs.setNotifications(context, notifications);
    }

    @Override
    public View onCreateDialogView() {
        // The superclass inflates the layout named by the preference's dialog layout attribute,
        // and prepareDialog then wires it.
        final View view = super.onCreateDialogView();
        prepareDialog(view);
        return view;
    }

    @Override
    public void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {
        // The theme is applied before the superclass configures the builder, so the framework
        // dialog uses the app's dark or light scheme.
        Calendar.setAlertDialogBuilderTheme(builder, CalendarPrefs.getUseDarkPrefTheme(context), CalendarPrefs.getColorScheme(context));
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void showDialog(Bundle state) {
        // Only from Lollipop is the framework dialog used; older releases go through handleDialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.showDialog(state);
        }
        else {
            handleDialog();
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // The preview is hidden on every framework close, while the choice is saved only when the
        // dialog closes with a positive result.
        super.onDialogClosed(positiveResult);
        hideNotification();
        if (positiveResult) {
            commitDialog();
        }
    }

}
