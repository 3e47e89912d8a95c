package com.cydario.calendar;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.UUID;

public class TimeLineActivity extends AppCompatActivity {
    private static final String[] readWriteCalendarPermission = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private static final String[] postNotificationsPermission = {Manifest.permission.POST_NOTIFICATIONS};

    boolean useDarkTheme = false;
    int colorScheme = 0;
    float screenDensityScale = 1.00f;
    private float listItemHeightSmall = 48.0f;
    private int extraMargin;
    private float popupWindowExtraWidth;
    private float popupWindowExtraHeight;
    private int popupWindowExtraHeightHalf;
    private int popupWindowExtraMarginLeft;
    private int popupWindowExtraMarginTop;
    enum SyncStatus {Enabled, Synchronizing, Problem, Disabled}
    SyncStatus syncStatus;
    AlertDialog alertDialogShown;

    TimeLineView timeLineView;

    private boolean hasReadWriteCalendarPermission;
    private boolean hasReadContactsPermission;
    private boolean hasPostNotificationsPermission;

    private View dialogViewShown;
    private int dialogShownWidthPortrait;
    private int dialogShownWidthLandscape;
    private boolean dialogViewChanged;
    private OnDialogViewCanceled onDialogViewCanceledListener;
    private int dialogWidthLayerPortraitDensityScaled;
    private int dialogWidthLayerLandscapeDensityScaled;
    private final ArrayList<TextFullHistoryInteger> notificationList;
    private ListView notificationListView;
    private final ArrayList<Attendee> attendeeList;
    private ListView attendeeListView;
    private final ArrayList<Attachment> attachmentList;
    private ListView attachmentListView;
    private LinearLayout dialogRoot;
    private ImageButton imageButton;
    private boolean customMenuItems;

    private final BroadcastReceiver broadcastReceiver;

    @Override
    public void onResume() {
        // The receiver is registered on every resume. Any failure is ignored, so the time line
        // still opens without live notification updates.
        try {
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("com.cydario.calendar.action.UPDATE_NOTIFICATION");
            // On API 33 (Tiramisu) and later, the receiver is registered as not exported, so only
            // this app's own broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(broadcastReceiver, broadcastFilter, RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(broadcastReceiver, broadcastFilter);
        } catch (Exception | Error ignored) {}
        super.onResume();

        //Change color in case settings change
        colorScheme = CalendarPrefs.getColorScheme(this);

        //Keep the screen on if set
        if (CalendarPrefs.getKeepScreenOn(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The small list item height comes from the current theme, so it is resolved again on each
        // resume and follows theme or density changes. Later list heights are multiples of it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
        listItemHeightSmall = typedValue.getDimension(getResources().getDisplayMetrics());
        // Centers a 40 dp element inside a small list row. With a 48 dp row at density 2.0 (96
        // px), the margin is (96 - 80) / 2 = 8 px.
        extraMargin = (int)((listItemHeightSmall - 40.0f * screenDensityScale) / 2.0f);
        popupWindowExtraWidth = 14.0f * screenDensityScale;
        popupWindowExtraHeight = 14.0f * screenDensityScale;
        popupWindowExtraHeightHalf = (int)(popupWindowExtraHeight / 2.0f);
        // Half the popup's extra width plus an 8 dp inset. At density 2.0, 28 / 2 + 16 = 30 px.
        popupWindowExtraMarginLeft = (int)(popupWindowExtraWidth / 2.0f + 8.0f * screenDensityScale);
        // The top margin stacks the row-centering margin on top of half the popup's extra height.
        // At density 2.0 with 48 dp rows, this is 8 + 14 = 22 px.
        popupWindowExtraMarginTop = extraMargin + popupWindowExtraHeightHalf;

        //Schedule the next notification
        NotificationReceiver.nextNotification(this, timeLineView.getActiveLayerList());

        //Restore the offsets and time zoom
        long timeOffset = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:offsetTime", System.currentTimeMillis());
        long eventTaskOffset = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:offsetEventTask", 0);
        long taskOffset = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:offsetTask", 0);
        float timeZoom = getSharedPreferences("Calendar", MODE_PRIVATE).getFloat("TimeLineActivity:zoomTime", 1.0f);
        // The saved offsets and zoom are restored before the optional delayed jump, so the jump
        // starts from the last position the user saw.
        timeLineView.setOffset(timeOffset, eventTaskOffset, taskOffset);
        timeLineView.setTimeZoom(timeZoom);
        // Once scrolledAndZoomedToToday is set, a resume jumps to today. The exception is when
        // customMenuItems is set, which goes to the stored event or task instead. Before the flag
        // is set, the stored event or task is always used.
        if (!getSharedPreferences("Calendar", MODE_PRIVATE).getBoolean("TimeLineActivity:scrolledAndZoomedToToday", false) || customMenuItems) {
            //Go to a specific event or task
            long eventOrTaskId = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:eventTaskId", -1);
            final String eventOrTaskUUID = getSharedPreferences("Calendar", MODE_PRIVATE).getString("TimeLineActivity:eventTaskUUID", "");
            // Both a stored id and a UUID are required. An empty UUID means nothing is stored and
            // no scroll happens.
            if (eventOrTaskId != -1 && !eventOrTaskUUID.isEmpty()) {
                final Event event = timeLineView.findEvent(UUID.fromString(eventOrTaskUUID));
                final Task task;
                if (event != null) {
                    final int eventRecurrenceOrNeg1 = getSharedPreferences("Calendar", MODE_PRIVATE).getInt("TimeLineActivity:eventRecurrence", -1);
                    // The scroll is delayed by one second, presumably so the view has been laid
                    // out. Any gesture still running is cancelled first, so it cannot override the
                    // scroll.
                    timeLineView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Scroll and zoom to an event
                            if (eventRecurrenceOrNeg1 >= 0) {
                                timeLineView.cancelAllGestures();
                                timeLineView.scrollAndZoomToEvent(event, eventRecurrenceOrNeg1);
                            } else {
                                final long currentTime = System.currentTimeMillis();
                                final Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(currentTime, true);
                                if (startAndEndTimeMillis != null) {
                                    timeLineView.cancelAllGestures();
                                    timeLineView.scrollAndZoomToEvent(event, startAndEndTimeMillis.recurrence);
                                }
                            }
                        }
                    }, 1000);
                } else if ((task = timeLineView.findTask(UUID.fromString(eventOrTaskUUID))) != null) {
                    timeLineView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Scroll and zoom to a task
                            timeLineView.cancelAllGestures();
                            timeLineView.scrollAndZoomToTask(task);
                        }
                    }, 1000);
                }
            }
        } else {
            timeLineView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Scroll and zoom to today
                    timeLineView.cancelAllGestures();
                    timeLineView.scrollAndZoomToToday();
                }
            }, 1000);
        }

        timeLineView.resume();

        //Change the color of the plus image (material)
        ((GradientDrawable)((LayerDrawable)imageButton.getBackground()).findDrawableByLayerId(R.id.circle_color)).setColor(CalendarPrefs.getSecondaryAccentColor(this));
        imageButton.setImageResource(CalendarPrefs.getAccentDarkSheme(this) ? R.drawable.ic_menu_add_dark : R.drawable.ic_menu_add);

        //Show the dialog view again, in the layer if it does not fit into a dialog, otherwise as a dialog
        if (dialogViewShown != null) {
            final Configuration configuration = getResources().getConfiguration();
            // Any orientation other than portrait, including undefined, uses the landscape layer
            // width.
            final int dialogWidthLayer = configuration.orientation != Configuration.ORIENTATION_PORTRAIT ? dialogWidthLayerLandscapeDensityScaled : dialogWidthLayerPortraitDensityScaled;
            final int screenWidth_dp = configuration.screenWidthDp, screenHeight_dp = configuration.screenHeightDp;
            dialogViewShown.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Measuring with WRAP_CONTENT gives the view's natural size, so it can be checked
            // against the screen before choosing a host.
            int dialogWidthViewMeasured = Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthLayer), dialogHeightViewMeasured = dialogViewShown.getMeasuredHeight();

            // A dialog view that would exceed 75% of the screen width or 90% of the screen height
            // goes into the in-layout layer instead of an AlertDialog. The width is never taken as
            // less than the layer width for the current orientation.
            if (!(dialogWidthViewMeasured <= (int)(screenWidth_dp * 0.75f * screenDensityScale) && dialogHeightViewMeasured <= (int)(screenHeight_dp * 0.9f * screenDensityScale))) {
                if (notificationListView != null) {
                    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
                    // In the layer, each list shows at most 10 rows. The + 0.5f rounds to the
                    // nearest pixel: with 3 entries and 96 px rows, the height is 288 px. An empty
                    // list gets height 0.
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(notificationList.size(), 10) + 0.5f);
                    notificationListView.setLayoutParams(layoutParams);
                }
                if (attendeeListView != null) {
                    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attendeeList.size(), 10) + 0.5f);
                    attendeeListView.setLayoutParams(layoutParams);
                }
                if (attachmentListView != null) {
                    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attachmentList.size(), 10) + 0.5f);
                    attachmentListView.setLayoutParams(layoutParams);
                }
                // Adding the view can fail, for example when it still has a parent from an earlier
                // host. The catch blocks then hide the layer, re-enable the time line and forget
                // the pending dialog view, so the next resume does not retry it.
                try {
                    dialogRoot.addView(dialogViewShown);
                    dialogRoot.setVisibility(View.VISIBLE);
                    timeLineView.setEnabled(false);
                } catch (Exception e) {
                    dialogRoot.setVisibility(View.GONE);
                    try {
                        dialogRoot.removeAllViews();
                    } catch (Exception | Error ignored) {}
                    timeLineView.setEnabled(true);
                    dialogRoot.invalidate();
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthPortrait = 0;
                    dialogShownWidthLandscape = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                } catch (Error e) {
                    dialogRoot.setVisibility(View.GONE);
                    try {
                        dialogRoot.removeAllViews();
                    } catch (Exception | Error ignored) {}
                    timeLineView.setEnabled(true);
                    dialogRoot.invalidate();
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthPortrait = 0;
                    dialogShownWidthLandscape = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                }
                dialogRoot.invalidate();
            } else {
                // The layer is emptied before the view is handed to the AlertDialog, so the view
                // is not attached to two parents.
                dialogRoot.setVisibility(View.GONE);
                try {
                    dialogRoot.removeAllViews();
                } catch (Exception | Error ignored) {}
                timeLineView.setEnabled(true);
                dialogRoot.invalidate();
                if (notificationListView != null) {
                    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
                    // As a dialog, each list shows at most 3 rows so it fits inside the dialog
                    // window. With 5 entries, only 3 rows of height are reserved.
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(notificationList.size(), 3) + 0.5f);
                    notificationListView.setLayoutParams(layoutParams);
                }
                if (attendeeListView != null) {
                    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attendeeList.size(), 3) + 0.5f);
                    attendeeListView.setLayoutParams(layoutParams);
                }
                if (attachmentListView != null) {
                    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attachmentList.size(), 3) + 0.5f);
                    attachmentListView.setLayoutParams(layoutParams);
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme)).create();
                try {
                    alertDialog.setView(dialogViewShown);
                    // The dialog is not cancelable, so only the key listener below can close it
                    // through cancelDialogView. Touching outside the dialog does nothing.
                    alertDialog.setCancelable(false);
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                            // The back key is swallowed on ACTION_DOWN and acted on only at
                            // ACTION_UP, so a single press cancels the dialog view exactly once. A
                            // non-back key on ACTION_DOWN falls through to the ACTION_UP case,
                            // fails its check and returns false.
                            switch (event.getAction()) {
                                case KeyEvent.ACTION_DOWN:
                                    if (keyCode == KeyEvent.KEYCODE_BACK)
                                        return true;
                                case KeyEvent.ACTION_UP:
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        //Back key cancels the dialog view
                                        if (dialogViewShown != null) {
                                            cancelDialogView();
                                        }
                                        return true;
                                    }
                            }
                            return false;
                        }
                    });
                    // The dialog is recorded before show(), so the permission and welcome checks
                    // further down see that a dialog is already on screen and do not stack another
                    // one.
                    alertDialogShown = alertDialog;
                    // If show() fails, the dialog view state is reset, the same as when the view
                    // is dismissed.
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {
                        showSearchAndSyncIcon();
                        showImageButtonAnimation();
                        dialogViewShown = null;
                        dialogShownWidthPortrait = 0;
                        dialogShownWidthLandscape = 0;
                        dialogViewChanged = false;
                        onDialogViewCanceledListener = null;
                    }
                    timeLineView.setEnabled(false);
                } catch (Exception | Error ignored) {
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthPortrait = 0;
                    dialogShownWidthLandscape = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                }
            }
        }

        //Welcome messages
        final String prefName1, prefName2, prefName3;
        final int prefMessageTextView, prefMessageTextView2, prefMessageTextView3;
		prefName1 = "CalendarTrial:welcome";
        prefName2 = "Calendar:welcome";
        prefName3 = "Calendar:welcome";
        prefMessageTextView = R.string.calendar_trialversion_welcome_message;
        prefMessageTextView2 = R.string.calendar_welcome_message1a;
        prefMessageTextView3 = R.string.calendar_welcome_message1b;
        final String installer = getSharedPreferences("Calendar", MODE_PRIVATE).getString("Calendar:installer", "UNKNOWN");
        final String[] prefName = {prefName1, prefName2, prefName3};
        final int[] prefMessageTextViewInt = {prefMessageTextView, prefMessageTextView2, prefMessageTextView3};
        final int[] prefName2Index = {-1, -1, -1};
        int welcomePrefToCheckIndex = -1;
        //Select the welcome message to show based on installer
        if (installer.equals("UNKNOWN"))
            welcomePrefToCheckIndex = 2;
        else
            welcomePrefToCheckIndex = 1;
        //Skip the welcome messages already shown
        while (welcomePrefToCheckIndex != -1 && getSharedPreferences("Calendar", MODE_PRIVATE).getBoolean(prefName[welcomePrefToCheckIndex], false))
            welcomePrefToCheckIndex = prefName2Index[welcomePrefToCheckIndex];

        //Permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
            hasReadWriteCalendarPermission = true;
        else {
            hasReadWriteCalendarPermission = false;
            // The calendar request is asked at most once every 18 hours (64,800,000 ms). It is
            // skipped while another dialog or the welcome message is pending, and within one
            // second of a notification permission request, so two system prompts do not appear
            // together.
            if (alertDialogShown == null && welcomePrefToCheckIndex == -1 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:readWriteCalendarPermission", 0) > 64800000) {
                // The attempt time is stored with commit() before asking, so a resume caused by
                // the permission prompt itself does not ask again within the 18-hour window.
                getSharedPreferences("Calendar", MODE_PRIVATE).edit().putLong("TimeLineActivity:readWriteCalendarPermission", System.currentTimeMillis()).commit();
                //Explain the request first if the user has declined before
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CALENDAR)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    builder.setMessage(R.string.calendar_read_write_calendar_message).setCancelable(false).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                            ActivityCompat.requestPermissions(TimeLineActivity.this, readWriteCalendarPermission, 0);
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(getString(R.string.calendar_permission_title));
                    alertDialogShown = alertDialog;
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {}
                } else
                    ActivityCompat.requestPermissions(this, readWriteCalendarPermission, 0);
            }
        }
        // Without calendar permission, sync is shown as disabled. With it, sync starts out as
        // enabled on every resume.
        syncStatus = hasReadWriteCalendarPermission ? SyncStatus.Enabled : SyncStatus.Disabled;
        setSyncIcon();
        hasReadContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        //Don't show both dialogs together
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            hasPostNotificationsPermission = true;
        else {
            hasPostNotificationsPermission = false;
            // The notification request is spaced at least 5 minutes (300,000 ms) apart. It is held
            // back within one second of a calendar request and while any dialog or welcome message
            // is pending. It uses request code 2.
            if (alertDialogShown == null && welcomePrefToCheckIndex == -1 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:readWriteCalendarPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 300000) {
                getSharedPreferences("Calendar", MODE_PRIVATE).edit().putLong("TimeLineActivity:postNotificationsPermission", System.currentTimeMillis()).commit();
                ActivityCompat.requestPermissions(this, postNotificationsPermission, 2);
            }
        }

        //SCHEDULE_EXACT_ALARM
        if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.USE_EXACT_ALARM);
        } else if (Build.VERSION.SDK_INT >= 31 && NotificationReceiver.canPostNotifications(this)) {
            if (!NotificationReceiver.hasScheduleExactAlarmPermission(this)) {
                int requestsReceived = getSharedPreferences("Calendar", MODE_PRIVATE).getInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", 0);
                // At most 4 prompts are shown, at least 18 hours apart, and never within one
                // second of either runtime permission request.
                if (requestsReceived < 4 && alertDialogShown == null && welcomePrefToCheckIndex == -1 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:readWriteCalendarPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:scheduleExactAlarmPermissionTime", 0) > 64800000) {
                    getSharedPreferences("Calendar", MODE_PRIVATE).edit().putInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", requestsReceived + 1).putLong("TimeLineActivity:scheduleExactAlarmPermissionTime", System.currentTimeMillis()).commit();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    builder.setMessage(R.string.calendar_schedule_exact_alarm_message).setCancelable(false).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                        }
                    }).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                            // After the user agrees, the count is set to the limit of 4, so the
                            // prompt is not shown again even if the settings screen is left
                            // without granting.
                            getSharedPreferences("Calendar", MODE_PRIVATE).edit().putInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", 4).commit();
                            try {
                                Intent settingsIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                // The package URI opens the exact-alarm setting for this app in
                                // particular.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                settingsIntent.setData(uri);
                                startActivity(settingsIntent);
                            } catch (Exception | Error ignored) {
                                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                            }
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(getString(R.string.calendar_permission_title));
                    alertDialogShown = alertDialog;
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {}
                }
            } else
                getSharedPreferences("Calendar", MODE_PRIVATE).edit().putInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", 0).commit();
        }

        //Show the welcome message if it exists
        if (welcomePrefToCheckIndex != -1 && alertDialogShown == null) {
            final String prefName_ = prefName[welcomePrefToCheckIndex];
            final String prefName2_ = prefName2Index[welcomePrefToCheckIndex] != -1 ? prefName[prefName2Index[welcomePrefToCheckIndex]] : null;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
            builder.setMessage(prefMessageTextViewInt[welcomePrefToCheckIndex]).setCancelable(false).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    alertDialogShown = null;
                    // The message is marked as shown only when OK is pressed, so dismissing it by
                    // other means shows it again.
                    TimeLineActivity.this.getSharedPreferences("Calendar", MODE_PRIVATE).edit().putBoolean(prefName_, true).commit();
                    if (prefName2_ != null)
                        TimeLineActivity.this.getSharedPreferences("Calendar", MODE_PRIVATE).edit().putBoolean(prefName2_, false).commit();
                    //Request the notification permission after the welcome message
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(TimeLineActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 300000) {
                        getSharedPreferences("Calendar", MODE_PRIVATE).edit().putLong("TimeLineActivity:postNotificationsPermission", System.currentTimeMillis()).commit();
                        ActivityCompat.requestPermissions(TimeLineActivity.this, postNotificationsPermission, 2);
                    }
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getString(R.string.calendar_welcome_title));
            alertDialogShown = alertDialog;
            try {
                alertDialog.show();
            } catch (Exception | Error ignored) {}
        } else if (!getSharedPreferences("Calendar", MODE_PRIVATE).getBoolean("TimeLineActivity:market", false) && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("Calendar:firstStartTime", 0) > 2419200000L && alertDialogShown == null) {
            getSharedPreferences("Calendar", MODE_PRIVATE).edit().putBoolean("TimeLineActivity:market", true).commit();//Never show again
            //Show the rating dialog once the app has been installed for more than four weeks
            if (installer.equals("Google") || installer.equals("Amazon")) {
                //Custom view with the rating choices
                View view;
                try {
                    view = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.rating_layout, null);
                    final TextView ratingLoveIt = (TextView)view.findViewById(R.id.rating_loveit), ratingLikeIt = (TextView)view.findViewById(R.id.rating_likeit), ratingNotCrazyAboutIt = (TextView)view.findViewById(R.id.rating_notcracyaboutit), ratingHateIt = (TextView)view.findViewById(R.id.rating_hateit);
                    final View.OnClickListener ratingDialogListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The positive choices close the rating dialog and ask whether to open
                            // the store. The dismiss is guarded because alertDialogShown may
                            // already be null.
                            try {
                                alertDialogShown.dismiss();
                            } catch (Exception | Error ignored) {}
                            alertDialogShown = null;
                            final AlertDialog.Builder builder2 = new AlertDialog.Builder(TimeLineActivity.this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                            builder2.setMessage(R.string.calendar_market_message).setCancelable(true).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialogShown = null;
                                }
                            }).setNeutralButton(R.string.calendar_market_later, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialogShown = null;
                                }
                            }).setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialogShown = null;
                                    // The Amazon store uses its own URI scheme. All other
                                    // installers use the market scheme.
                                    final String packageId = installer.equals("Amazon") ? "amzn://apps/android?p=com.cydario.calendar" : "market://details?id=com.cydario.calendar";
                                    final Uri packageUri = Uri.parse(packageId);
                                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                                    // An intent that resolves to no activity shows an error
                                    // instead of an empty chooser.
                                    if (getPackageManager().resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                        try {
                                            startActivity(Intent.createChooser(marketIntent, getString(R.string.general_view_link_title)));
                                        } catch (ActivityNotFoundException e) {
                                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                        } catch (Exception | Error ignored) {
                                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                        }
                                    } else
                                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    alertDialogShown = null;
                                }
                            });
                            final AlertDialog alertDialog2 = builder2.create();
                            alertDialog2.setTitle(getString(R.string.calendar_market_title));
                            alertDialogShown = alertDialog2;
                            try {
                                alertDialog2.show();
                            } catch (Exception | Error ignored) {}
                        }
                    };
                    ratingLoveIt.setOnClickListener(ratingDialogListener);
                    ratingLikeIt.setOnClickListener(ratingDialogListener);
                    // The negative choices only close the rating dialog and never lead to the
                    // store.
                    final View.OnClickListener  ratingDialogListener2 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                alertDialogShown.dismiss();
                            } catch (Exception | Error ignored) {}
                            alertDialogShown = null;
                        }
                    };
                    ratingNotCrazyAboutIt.setOnClickListener(ratingDialogListener2);
                    ratingHateIt.setOnClickListener(ratingDialogListener2);
                } catch (Exception | Error ignored) {
                    view = null;
                }
                //Show the custom view for the rating request dialog
                if (view != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    builder.setCancelable(true).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            alertDialogShown = null;
                        }
                    });
                    final AlertDialog alertDialog2 = builder.create();
                    alertDialog2.setTitle(getString(R.string.calendar_rating_title));
                    alertDialog2.setView(view);
                    alertDialogShown = alertDialog2;
                    try {
                        alertDialog2.show();
                    } catch (Exception | Error ignored) {}
                }
            }
        }
    }
}
