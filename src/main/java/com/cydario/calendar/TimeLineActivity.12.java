package com.cydario.calendar;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TimeLineActivity extends AppCompatActivity {
    boolean useDarkTheme = false;
    int colorScheme = 0;
    float screenDensityScale = 1.0F;
    private float listItemHeightSmall = 48.0F;
    private int extraMargin;
    AlertDialog alertDialogShown;
    AlertDialog alertDialogShownPrime;
    private View dialogViewShown;
    private int dialogShownWidthLandscape;
    private int dialogShownWidthPortrait;
    private boolean dialogViewChanged;
    private OnDialogViewCanceled onDialogViewCanceledListener;
    private int dialogWidthEventLandscapeDensityScaled;
    private int dialogWidthEventPortraitDensityScaled;
    private int editEventRecurrence;
    private long editEventStartTimeMillisMaxRecurrence;
    private final ArrayList<TextFullHistoryInteger> notificationList;
    private NotificationAdapter notificationAdapter;
    private ListView notificationListView;
    private TextView noNotificationView;
    private TextView notificationIconView;
    private TextView addNotificationView;
    private final ArrayList<Attendee> attendeeList;
    private AttendeeAdapter attendeeAdapter;
    private ListView attendeeListView;
    private TextView noAttendeeView;
    private TextView attendeeIconView;
    private TextView addAttendeeView;
    private final ArrayList<Attachment> attachmentList;
    private AttachmentAdapter attachmentAdapter;
    private ListView attachmentListView;
    private TextView noAttachmentView;
    private TextView attachmentIconView;
    private TextView addAttachmentView;
    private Toolbar toolbar;
    TimeLineView timeLineView;
    private TextView tooltipTextView;
    private LinearLayout dialogRoot;
    private ImageView nextEventItem;
    private ImageView todayItem;
    private boolean customMenuItems;

    private interface OnDialogViewCanceled {
        void onDialogViewCanceled();
    }

    /**
     * One notification row: display text, full date text, whether that time is already past, and
     * the lead time in minutes (0 means on time).
     */
    private static class TextFullHistoryInteger {
        public final String text;
        public final String full;
        public final boolean history;
        public final int integer;

        public TextFullHistoryInteger(String text, String full, boolean history, int integer) {
            this.text = text;
            this.full = full;
            this.history = history;
            this.integer = integer;
        }
    }

    /**
     * Opens the edit dialog for an event. A recurrenceKeep of -1 means a new event, which OK adds
     * to the time line. A value above 0 selects one recurrence to show and toggle. Edits go to a
     * clone, and eventKeep is only written when OK is pressed.
     */
    private void editEvent(final Event eventKeep, final int recurrenceKeep) {
        // All pickers and toggles work on this clone, so Cancel or Discard leaves eventKeep
        // untouched.
        final Event eventClone = eventKeep.clone();
        boolean accentDarkSheme = CalendarPrefs.getAccentDarkSheme(this);
        final Configuration configuration = getResources().getConfiguration();
        EditText titleView = null;
        View dialogView;
        try {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            final View eventDialogView = layoutInflater.inflate(accentDarkSheme ? R.layout.dialogedittext_darklayout
                    : R.layout.dialogedittext_layout, null);
            LinearLayout mainLayout = (LinearLayout) eventDialogView.findViewById(R.id.dialogedittext_main);
            layoutInflater.inflate(useDarkTheme ? R.layout.event_darklayout : R.layout.event_layout, mainLayout);
            final EditText titleEditText = (EditText) eventDialogView.findViewById(R.id.dialogedittext_title);
            titleView = titleEditText;
            if (Build.VERSION.SDK_INT >= 29) {
                titleEditText.getBackground().mutate()
                        .setColorFilter(new BlendModeColorFilter(Calendar.getColor(this,
                        accentDarkSheme ? R.color.dark_primary_text : R.color.light_primary_text), BlendMode.SRC_ATOP));
            } else {
                titleEditText.getBackground().mutate()
                        .setColorFilter(new PorterDuffColorFilter(Calendar.getColor(this,
                        accentDarkSheme ? R.color.dark_primary_text : R.color.light_primary_text),
                        PorterDuff.Mode.SRC_ATOP));
            }
            titleEditText.setHighlightColor(CalendarPrefs.getSecondaryAccentColor(this));
            final RelativeLayout rootView = (RelativeLayout) eventDialogView.findViewById(R.id.event_root);
            final TextView tooltipView = (TextView) eventDialogView.findViewById(R.id.event_tooltip);
            final TextView layerView = (TextView) eventDialogView.findViewById(R.id.event_layer);
            layerView.setText(eventKeep.getLayer().getName());
            layerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    // The last argument is the space left below the tapped view inside the dialog
                    // (or the full-screen root), so the picker can be placed to fit.
                    selectLayer(eventClone, layerView,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            final CalendarStrings strings = new CalendarStrings(this);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setFirstDayOfWeek(CalendarPrefs.getFirstDayOfWeek(this));
            final Locale locale = CalendarPrefs.getLocale(this);
            final long currentTime = System.currentTimeMillis();
            final long startTimeMillis = eventKeep.getStartTimeMillis();
            long endTimeMillis = eventKeep.getEndTimeMillis();
            Event.Duration duration = eventKeep.getDuration();
            calendar.setTimeInMillis(startTimeMillis);
            final int startDay = calendar.get(GregorianCalendar.DAY_OF_MONTH);
            final int startWeekday = calendar.get(GregorianCalendar.DAY_OF_WEEK);
            // [0]: which occurrence of the weekday within the month, [1]: -1 if within the last seven days
            final int[] startWeekdayPosition = {0, 0};
            // Days 29 to 31 fall in none of these ranges, so they keep position 0 and can only be
            // addressed as "last" through the flag below.
            if (startDay <= 7) {
                startWeekdayPosition[0] = 1;
            } else if (startDay >= 8 && startDay <= 14) {
                startWeekdayPosition[0] = 2;
            } else if (startDay >= 15 && startDay <= 21) {
                startWeekdayPosition[0] = 3;
            } else if (startDay >= 22 && startDay <= 28) {
                startWeekdayPosition[0] = 4;
            }
            // Marks the last seven days of the month. For a 30-day month the maximum is 30, so
            // days 24 to 30 get -1. A day can carry both a position and this flag; day 24 is both
            // the 4th and the last occurrence.
            if (startDay >= calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) - 6) {
                startWeekdayPosition[1] = -1;
            }
            String minText = strings.compact(startTimeMillis, duration, false);
            String minFullText = strings.full(startTimeMillis, locale, false);
            String maxText = strings.compact(endTimeMillis, duration, true);
            String maxFullText = strings.full(endTimeMillis, locale, true);
            String durationText = strings.duration(startTimeMillis, endTimeMillis, duration);
            // Absolute length of the event in whole minutes, for example 90 minutes for a start at
            // 10:00 and an end at 11:30. It only decides whether the weekday or month supplement
            // applies.
            int durationMinutes = (int) (Math.abs(endTimeMillis - startTimeMillis) / 60000L);
            final TextView minView = (TextView) eventDialogView.findViewById(R.id.event_min);
            minView.setText(minText);
            final TextView minFullView = (TextView) eventDialogView.findViewById(R.id.event_min_full);
            minFullView.setText(minFullText);
            final TextView minFullHistoryView = (TextView) eventDialogView.findViewById(R.id.event_min_full_history);
            if (startTimeMillis < currentTime) {
                minFullHistoryView.setVisibility(View.VISIBLE);
            }
            final TextView maxView = (TextView) eventDialogView.findViewById(R.id.event_max);
            maxView.setText(maxText);
            final TextView maxFullView = (TextView) eventDialogView.findViewById(R.id.event_max_full);
            maxFullView.setText(maxFullText);
            final TextView maxFullHistoryView = (TextView) eventDialogView.findViewById(R.id.event_max_full_history);
            if (endTimeMillis < currentTime) {
                maxFullHistoryView.setVisibility(View.VISIBLE);
            }
            final TextView durationView = (TextView) eventDialogView.findViewById(R.id.event_duration);
            durationView.setText(durationText);
            final LinearLayout minLayout = (LinearLayout) eventDialogView.findViewById(R.id.event_min_layout);
            final LinearLayout maxLayout = (LinearLayout) eventDialogView.findViewById(R.id.event_max_layout);
            final TextView recurrenceFrequencyView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency);
            final RelativeLayout recurrenceFrequencySupplementView = (RelativeLayout) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement);
            final TextView recurrenceFrequencySupplementMonthView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_month);
            final HorizontalScrollView recurrenceFrequencySupplementWeekView = (HorizontalScrollView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week);
            final TextView weekSaturday1View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_saturday1);
            final TextView weekSaturday2View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_saturday2);
            final TextView weekSunday1View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_sunday1);
            final TextView weekSunday2View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_sunday2);
            final TextView weekMonday1View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_monday1);
            final TextView weekMonday2View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_monday2);
            final TextView weekTuesday1View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_tuesday1);
            final TextView weekTuesday2View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_tuesday2);
            final TextView weekWednesday1View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_wednesday1);
            final TextView weekWednesday2View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_wednesday2);
            final TextView weekThursday1View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_thursday1);
            final TextView weekThursday2View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_thursday2);
            final TextView weekFriday1View = (TextView) eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_friday1);
            // the week row starts with the weekday of the event
            switch (startWeekday) {
                case GregorianCalendar.SUNDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday2View.setVisibility(View.GONE);
                    weekMonday2View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.MONDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday2View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.TUESDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.WEDNESDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday1View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.THURSDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday1View.setVisibility(View.GONE);
                    weekWednesday1View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.FRIDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday1View.setVisibility(View.GONE);
                    weekWednesday1View.setVisibility(View.GONE);
                    weekThursday1View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.SATURDAY:
                    weekSaturday2View.setVisibility(View.GONE);
                    weekSunday2View.setVisibility(View.GONE);
                    weekMonday2View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            Event.Recurrence.Frequency recurrenceFrequency = eventKeep.getRecurrenceFrequency();
            switch (recurrenceFrequency) {
                case EveryWeek:
                case Every2Week:
                case Every3Week:
                    switch (recurrenceFrequency) {
                        case Every2Week:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_2nd_week)));
                            break;
                        case Every3Week:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_3rd_week)));
                            break;
                        default:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_week)));
                            break;
                    }
                    // Weekday choices are only offered for events of at most one day (1440
                    // minutes). Longer events hide the whole supplement row.
                    if (durationMinutes <= 1440) {
                        recurrenceFrequencySupplementMonthView.setVisibility(View.GONE);
                        // weekday bits: Sunday 0x01, Monday 0x02, ..., Friday 0x20, Saturday 0x40
                        int recurrenceFrequencySupplement = eventKeep.getRecurrenceFrequencySupplement();
                        int doneIcon = useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text;
                        // Each weekday's check mark mirrors one bit of the supplement. Both
                        // duplicate cells of a day are updated so that either position in the
                        // rotated row stays in sync.
                        if ((recurrenceFrequencySupplement & 0x40) != 0) {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x01) != 0) {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x02) != 0) {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x04) != 0) {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x08) != 0) {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x10) != 0) {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x20) != 0) {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                    } else {
                        recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    }
                    break;
                case EveryMonth:
                case Every2Month:
                case Every3Month:
                case Every4Month:
                case Every5Month:
                case Every6Month:
                case Every7Month:
                case Every8Month:
                case Every9Month:
                case Every10Month:
                case Every11Month:
                case EveryYear:
                    switch (recurrenceFrequency) {
                        case Every2Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_2nd_month)));
                            break;
                        case Every3Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_3rd_month)));
                            break;
                        case Every4Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_4th_month)));
                            break;
                        case Every5Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_5th_month)));
                            break;
                        case Every6Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_6th_month)));
                            break;
                        case Every7Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_7th_month)));
                            break;
                        case Every8Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_8th_month)));
                            break;
                        case Every9Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_9th_month)));
                            break;
                        case Every10Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_10th_month)));
                            break;
                        case Every11Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_11th_month)));
                            break;
                        case EveryYear:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_year)));
                            break;
                        default:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_month)));
                            break;
                    }
                    // The month supplement row is also limited to events of at most one day, like
                    // the week row.
                    if (durationMinutes <= 1440) {
                        recurrenceFrequencySupplementWeekView.setVisibility(View.GONE);
                        setRecurrenceFrequencySupplementMonthView(recurrenceFrequencySupplementMonthView,
                                eventKeep.getRecurrenceFrequencySupplement(), startDay, startWeekday);
                    } else {
                        recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    }
                    break;
                case Once:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_once)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case EveryHour:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_hour)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case EveryDay:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every2Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_2nd_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every3Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_3rd_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every4Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_4th_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every5Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_5th_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every6Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_6th_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            final LinearLayout maxRecurrenceLayout = (LinearLayout) eventDialogView.findViewById(R.id.event_max_recurrence);
            final TextView maxRecurrenceTextView = (TextView) eventDialogView.findViewById(R.id.event_max_recurrence_text);
            final TextView maxRecurrenceFullView = (TextView) eventDialogView.findViewById(R.id.event_max_recurrence_full);
            final TextView maxRecurrenceFullHistoryView = (TextView) eventDialogView.findViewById(R.id.event_max_recurrence_full_history);
            int maxRecurrence = eventKeep.getMaxRecurrence();
            // The start time of the last allowed recurrence is kept in a field so the weekday
            // listeners can re-find a nearby recurrence after the pattern changes. It is 0 when
            // there is no limit.
            if (recurrenceFrequency == Event.Recurrence.Frequency.Once) {
                editEventStartTimeMillisMaxRecurrence = 0L;
                maxRecurrenceLayout.setVisibility(View.GONE);
            } else if (maxRecurrence == -1) {
                editEventStartTimeMillisMaxRecurrence = 0L;
                maxRecurrenceTextView.setText(R.string.general_endless);
            } else {
                // The unconstrained start is used so the time of the last recurrence can be
                // computed even though it lies at the limit itself.
                editEventStartTimeMillisMaxRecurrence = eventKeep.getStartTimeMillisUnconstrained(maxRecurrence);
                maxRecurrenceTextView.setText(getResources()
                        .getQuantityString(R.plurals.general_recurrence, maxRecurrence, maxRecurrence));
                String maxRecurrenceText;
                // Hourly events end within hours, so the time is shown rather than the date.
                if (recurrenceFrequency == Event.Recurrence.Frequency.EveryHour) {
                    maxRecurrenceText = strings.time(editEventStartTimeMillisMaxRecurrence, startTimeMillis);
                } else {
                    maxRecurrenceText = strings.dateLong(editEventStartTimeMillisMaxRecurrence);
                }
                maxRecurrenceFullView.setText(maxRecurrenceText);
                maxRecurrenceFullHistoryView.setVisibility(editEventStartTimeMillisMaxRecurrence < currentTime
                        ? View.VISIBLE : View.GONE);
            }
            final LinearLayout recurrenceLayout = (LinearLayout) eventDialogView.findViewById(R.id.event_recurrence);
            LinearLayout recurrenceMinMaxLayout = (LinearLayout) eventDialogView.findViewById(R.id.event_recurrence_recurrence_minmax);
            final TextView recurrenceRecurrenceView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_recurrence);
            final TextView recurrenceRecurrenceOffView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_recurrence_off);
            final TextView recurrenceMinFullView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_min_full);
            final TextView recurrenceMinFullHistoryView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_min_full_history);
            final TextView recurrenceMaxFullView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_max_full);
            final TextView recurrenceMaxFullHistoryView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_max_full_history);
            final TextView recurrenceOnView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_on);
            final TextView recurrenceOffView = (TextView) eventDialogView.findViewById(R.id.event_recurrence_off);
            final Event.StartAndEndTimeMillis recurrenceStartAndEnd;
            // Only a positive recurrence number picks one occurrence. Both 0 and -1 (new event)
            // leave it null and hide the recurrence row.
            if (recurrenceKeep > 0) {
                recurrenceStartAndEnd = eventKeep.getStartAndEndTimeMillis(recurrenceKeep);
            } else {
                recurrenceStartAndEnd = null;
            }
            if (recurrenceKeep > 0) {
                String recurrenceMinText = strings.full(recurrenceStartAndEnd.startTimeMillis, locale, false);
                String recurrenceMaxText = strings.full(recurrenceStartAndEnd.endTimeMillis, locale, true);
                boolean recurrenceDisabled = eventKeep.isRecurrenceDisabled(recurrenceKeep);
                recurrenceMinFullView.setText(recurrenceMinText);
                if (recurrenceStartAndEnd.startTimeMillis < currentTime) {
                    recurrenceMinFullHistoryView.setVisibility(View.VISIBLE);
                }
                recurrenceMaxFullView.setText(recurrenceMaxText);
                if (recurrenceStartAndEnd.endTimeMillis < currentTime) {
                    recurrenceMaxFullHistoryView.setVisibility(View.VISIBLE);
                }
                recurrenceRecurrenceView.setText(getString(R.string.general_recurrence, recurrenceKeep));
                if (recurrenceDisabled) {
                    recurrenceRecurrenceView.setTextColor(Calendar.getColor(this,
                            useDarkTheme ? R.color.dark_disabled_text : R.color.light_disabled_text));
                    recurrenceRecurrenceOffView.setVisibility(View.VISIBLE);
                    recurrenceOffView.setVisibility(View.GONE);
                } else {
                    recurrenceOnView.setVisibility(View.GONE);
                }
                // Kept in a field because the on/off buttons, the notification list and OK all act
                // on this recurrence.
                editEventRecurrence = recurrenceKeep;
            } else {
                recurrenceLayout.setVisibility(View.GONE);
                editEventRecurrence = 0;
            }
            minLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectTime(eventClone, minLayout, true, minView, minFullView, minFullHistoryView, maxView,
                            maxFullView, maxFullHistoryView, durationView, recurrenceKeep, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            maxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectTime(eventClone, maxLayout, false, minView, minFullView, minFullHistoryView, maxView,
                            maxFullView, maxFullHistoryView, durationView, recurrenceKeep, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            durationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectTime(eventClone, durationView, false, minView, minFullView, minFullHistoryView, maxView,
                            maxFullView, maxFullHistoryView, durationView, recurrenceKeep, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            recurrenceFrequencyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectRecurrenceFrequency(eventClone, recurrenceFrequencyView, recurrenceFrequencySupplementView,
                            recurrenceFrequencySupplementMonthView, recurrenceFrequencySupplementWeekView,
                            weekSaturday1View, weekSaturday2View, weekSunday1View, weekSunday2View, weekMonday1View,
                            weekMonday2View, weekTuesday1View, weekTuesday2View, weekWednesday1View,
                            weekWednesday2View, weekThursday1View, weekThursday2View, weekFriday1View,
                            maxRecurrenceLayout, maxRecurrenceTextView, maxRecurrenceFullView,
                            maxRecurrenceFullHistoryView, startWeekday, startWeekdayPosition, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            startTimeMillis, startDay, startWeekday,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            recurrenceFrequencySupplementMonthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectRecurrenceFrequencySupplementMonth(eventClone, recurrenceFrequencySupplementMonthView,
                            maxRecurrenceTextView, maxRecurrenceFullView, maxRecurrenceFullHistoryView,
                            recurrenceLayout, recurrenceRecurrenceView, recurrenceRecurrenceOffView,
                            recurrenceMinFullView, recurrenceMinFullHistoryView, recurrenceMaxFullView,
                            recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            startTimeMillis, startDay, startWeekday, startWeekdayPosition,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            View.OnClickListener saturdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    // The weekday of the event's start cannot be toggled off, because the event
                    // always occurs on its own day.
                    if (startWeekday != GregorianCalendar.SATURDAY) {
                        // XOR flips only the Saturday bit (0x40) and leaves the other days as they
                        // were.
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x40;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x40) != 0) {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        // Changing the weekdays changes which occurrence falls on a given number.
                        // The limit is first cleared to -1 so the lookup is not capped. Then it is
                        // reset to the occurrence nearest the old last start time, but never below
                        // 1.
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        // Disabled recurrences are identified by number, and those numbers no
                        // longer match the new pattern, so all of them are enabled again.
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        // Marks the dialog as edited, so cancelling asks before discarding.
                        dialogViewChanged = true;
                    }
                }
            };
            weekSaturday1View.setOnClickListener(saturdayListener);
            weekSaturday2View.setOnClickListener(saturdayListener);
            View.OnClickListener sundayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.SUNDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x01;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x01) != 0) {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekSunday1View.setOnClickListener(sundayListener);
            weekSunday2View.setOnClickListener(sundayListener);
            View.OnClickListener mondayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.MONDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x02;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x02) != 0) {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekMonday1View.setOnClickListener(mondayListener);
            weekMonday2View.setOnClickListener(mondayListener);
            View.OnClickListener tuesdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.TUESDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x04;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x04) != 0) {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekTuesday1View.setOnClickListener(tuesdayListener);
            weekTuesday2View.setOnClickListener(tuesdayListener);
            View.OnClickListener wednesdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.WEDNESDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x08;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x08) != 0) {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekWednesday1View.setOnClickListener(wednesdayListener);
            weekWednesday2View.setOnClickListener(wednesdayListener);
            View.OnClickListener thursdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.THURSDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x10;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x10) != 0) {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekThursday1View.setOnClickListener(thursdayListener);
            weekThursday2View.setOnClickListener(thursdayListener);
            weekFriday1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.FRIDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x20;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x20) != 0) {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            });
            maxRecurrenceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectMaxRecurrence(eventClone, maxRecurrenceLayout, maxRecurrenceTextView, maxRecurrenceFullView,
                            maxRecurrenceFullHistoryView, recurrenceLayout, recurrenceRecurrenceView,
                            recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                            recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            startTimeMillis,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            // tapping the recurrence row shows the tooltip of the visible on/off button
            recurrenceMinMaxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (recurrenceOnView.getVisibility() == View.VISIBLE) {
                        // Fakes a press on the visible button. If it is still pressed after the
                        // long-press timeout, its tooltip shows through the long-click handler.
                        recurrenceOnView.setPressed(true);
                        recurrenceOnView.invalidate();
                        recurrenceOnView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recurrenceOnView.isPressed()) {
                                    recurrenceOnView.performLongClick();
                                    recurrenceOnView.setPressed(false);
                                    recurrenceOnView.invalidate();
                                }
                            }
                        }, ViewConfiguration.getLongPressTimeout());
                    } else {
                        recurrenceOffView.setPressed(true);
                        recurrenceOffView.invalidate();
                        recurrenceOffView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recurrenceOffView.isPressed()) {
                                    recurrenceOffView.performLongClick();
                                    recurrenceOffView.setPressed(false);
                                    recurrenceOffView.invalidate();
                                }
                            }
                        }, ViewConfiguration.getLongPressTimeout());
                    }
                }
            });
            recurrenceOnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    // Re-enabling changes the full dates in the notification rows, because a
                    // disabled recurrence shows them empty. The rows are rebuilt for the same lead
                    // times.
                    eventClone.enableRecurrence(editEventRecurrence);
                    recurrenceRecurrenceView.setTextColor(Calendar.getColor(TimeLineActivity.this,
                            useDarkTheme ? R.color.dark_primary_text : R.color.light_primary_text));
                    recurrenceRecurrenceOffView.setVisibility(View.GONE);
                    recurrenceOnView.setVisibility(View.GONE);
                    recurrenceOffView.setVisibility(View.VISIBLE);
                    List<TextFullHistoryInteger> updatedList = getNotificationList(eventClone, editEventRecurrence,
                            false);
                    ArrayList<TextFullHistoryInteger> newList = new ArrayList<>();
                    // The outer loop runs over the current list, so the rows keep their order and
                    // their selection. Lead times missing from the updated list are dropped.
                    for (TextFullHistoryInteger notification : notificationList) {
                        for (TextFullHistoryInteger updated : updatedList) {
                            if (updated.integer == notification.integer) {
                                newList.add(updated);
                                break;
                            }
                        }
                    }
                    notificationAdapter.clear();
                    notificationAdapter.addAll(newList);
                    notificationAdapter.notifyDataSetChanged();
                    dialogViewChanged = true;
                }
            });
            recurrenceOnView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
                    return true;
                }
            });
            recurrenceOnView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
                    }
                    return true;
                }
            });
            recurrenceOffView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    // Disabling blanks the full date text of each notification row. The nested
                    // loop below keeps the existing rows and their order.
                    eventClone.disableRecurrence(editEventRecurrence);
                    recurrenceRecurrenceView.setTextColor(Calendar.getColor(TimeLineActivity.this,
                            useDarkTheme ? R.color.dark_disabled_text : R.color.light_disabled_text));
                    recurrenceRecurrenceOffView.setVisibility(View.VISIBLE);
                    recurrenceOffView.setVisibility(View.GONE);
                    recurrenceOnView.setVisibility(View.VISIBLE);
                    List<TextFullHistoryInteger> updatedList = getNotificationList(eventClone, editEventRecurrence,
                            true);
                    ArrayList<TextFullHistoryInteger> newList = new ArrayList<>();
                    for (TextFullHistoryInteger notification : notificationList) {
                        for (TextFullHistoryInteger updated : updatedList) {
                            if (updated.integer == notification.integer) {
                                newList.add(updated);
                                break;
                            }
                        }
                    }
                    notificationAdapter.clear();
                    notificationAdapter.addAll(newList);
                    notificationAdapter.notifyDataSetChanged();
                    dialogViewChanged = true;
                }
            });
            recurrenceOffView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
                    return true;
                }
            });
            recurrenceOffView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
                    }
                    return true;
                }
            });
            notificationListView = (ListView) eventDialogView.findViewById(R.id.event_notification_list);
            noNotificationView = (TextView) eventDialogView.findViewById(R.id.event_no_notification);
            notificationIconView = (TextView) eventDialogView.findViewById(R.id.event_notification_icon);
            addNotificationView = (TextView) eventDialogView.findViewById(R.id.event_notification_add);
            ArrayList<TextFullHistoryInteger> notifications = new ArrayList<>();
            // Notification times are offsets in milliseconds before the start of the shown
            // recurrence, or before the event start when no recurrence is chosen.
            if (eventKeep.getNumberOfNotifications() > 0) {
                List<Long> notificationTimes = eventKeep.getNotificationList();
                long notificationStartTimeMillis;
                if (recurrenceKeep > 0) {
                    notificationStartTimeMillis = recurrenceStartAndEnd.startTimeMillis;
                } else {
                    notificationStartTimeMillis = startTimeMillis;
                }
                long now = System.currentTimeMillis();
                boolean recurrenceDisabled = eventKeep.isRecurrenceDisabled(recurrenceKeep);
                for (Long notificationTime : notificationTimes) {
                    long offsetMillis = notificationTime;
                    // An offset of 0 is the on-time notification, with lead time 0.
                    if (offsetMillis == 0L) {
                        String onTimeText = getString(R.string.general_on_time);
                        String fullText;
                        if (recurrenceDisabled) {
                            fullText = "";
                        } else {
                            fullText = strings.full(notificationStartTimeMillis, locale, false);
                        }
                        notifications.add(new TextFullHistoryInteger(onTimeText, fullText,
                                notificationStartTimeMillis < now, 0));
                    } else {
                        // Offsets are turned into whole minutes. Multiples of 60 are shown in
                        // hours, so 7200000 ms is 120 minutes and shows as "2 hours", while
                        // 5400000 ms is 90 minutes and shows as "90 minutes".
                        int minutes = (int) (offsetMillis / 60000L);
                        String quantityString;
                        if (minutes % 60 == 0) {
                            quantityString = getResources()
                                    .getQuantityString(R.plurals.general_hour, minutes / 60, minutes / 60);
                        } else {
                            quantityString = getResources()
                                    .getQuantityString(R.plurals.general_minute, minutes, minutes);
                        }
                        // The full text is left empty while the recurrence is disabled. The
                        // history flag compares the actual notification time, start minus offset,
                        // with now.
                        notifications.add(new TextFullHistoryInteger(quantityString,
                                recurrenceDisabled ? ""
                                : strings.full(notificationStartTimeMillis - offsetMillis, locale, false),
                                notificationStartTimeMillis - offsetMillis < now, minutes));
                    }
                }
            }
            notificationList.clear();
            notificationList.addAll(notifications);
            notificationAdapter = new NotificationAdapter(this,
                    useDarkTheme ? R.layout.notificationadapter_darklayout : R.layout.notificationadapter_layout,
                    notificationList);
            notificationListView.setAdapter(notificationAdapter);
            // When the list is empty, the "no notification" text stays and the list is hidden.
            // Otherwise the icon and add button get the extra top margin to line up with the first
            // row.
            if (notificationList.size() == 0) {
                notificationListView.setVisibility(View.GONE);
            } else {
                noNotificationView.setVisibility(View.GONE);
                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                notificationIconView.setLayoutParams(iconLayoutParams);
                notificationIconView.requestLayout();
                LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                addLayoutParams.setMargins(0, extraMargin, 0, 0);
                addNotificationView.setLayoutParams(addLayoutParams);
                addNotificationView.requestLayout();
            }
            notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    // Taps on positions past the end of the data are ignored.
                    if (position < notificationList.size()) {
                        int[] dialogLocation = {0, 0};
                        eventDialogView.getLocationOnScreen(dialogLocation);
                        int[] viewLocation = {0, 0};
                        view.getLocationOnScreen(viewLocation);
                        selectNotification(eventClone, editEventRecurrence,
                                eventClone.isRecurrenceDisabled(editEventRecurrence), view, position,
                                (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                                - (viewLocation[1] - dialogLocation[1]));
                    }
                }
            });
            notificationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    if (position < notificationList.size()) {
                        optionsNotification(view, position, rootView, tooltipView);
                    }
                    return true;
                }
            });
            addNotificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    boolean recurrenceDisabled = eventClone.isRecurrenceDisabled(editEventRecurrence);
                    // The last argument is passed so lead times already in the list are not
                    // offered again. Nothing happens when every lead time is used.
                    List<TextFullHistoryInteger> availableList = getNotificationList(eventClone, editEventRecurrence,
                            recurrenceDisabled, notificationList);
                    if (availableList.size() > 0) {
                        ArrayList<TextFullHistoryInteger> newList = new ArrayList<>(notificationList);
                        // The first added row turns the empty state into the list state and adds
                        // the margins set at setup for a non-empty list.
                        if (newList.size() == 0) {
                            noNotificationView.setVisibility(View.GONE);
                            notificationListView.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                            iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                            notificationIconView.setLayoutParams(iconLayoutParams);
                            notificationIconView.requestLayout();
                            LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                            addLayoutParams.setMargins(0, extraMargin, 0, 0);
                            addNotificationView.setLayoutParams(addLayoutParams);
                            addNotificationView.requestLayout();
                        }
                        // Takes the last entry of the available list as the new notification.
                        newList.add(availableList.get(availableList.size() - 1));
                        // largest lead time first
                        Collections.sort(newList, new Comparator<TextFullHistoryInteger>() {
                            @Override
                            public int compare(TextFullHistoryInteger first, TextFullHistoryInteger second) {
                                return first.integer < second.integer ? 1
                                        : first.integer > second.integer ? -1 : 0;
                            }
                        });
                        notificationAdapter.clear();
                        notificationAdapter.addAll(newList);
                        notificationAdapter.notifyDataSetChanged();
                        ViewGroup.LayoutParams listLayoutParams = notificationListView.getLayoutParams();
                        // The list shows at most 10 rows in full screen and 3 in a dialog. The +
                        // 0.5F rounds the height: 48 * 3 + 0.5 gives 144 pixels.
                        listLayoutParams.height = (int) (listItemHeightSmall
                                * Math.min(notificationList.size(), dialogRoot.getChildCount() > 0 ? 10 : 3) + 0.5F);
                        notificationListView.setLayoutParams(listLayoutParams);
                        dialogViewChanged = true;
                    }
                }
            });
            addNotificationView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
                    return true;
                }
            });
            addNotificationView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
                    }
                    return true;
                }
            });
            noNotificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the empty-list text shows the add button's tooltip after the
                    // long-press timeout instead of adding an entry.
                    addNotificationView.setPressed(true);
                    addNotificationView.invalidate();
                    addNotificationView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addNotificationView.isPressed()) {
                                addNotificationView.performLongClick();
                                addNotificationView.setPressed(false);
                                addNotificationView.invalidate();
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
            });
            final EditText locationView = (EditText) eventDialogView.findViewById(R.id.event_location);
            locationView.getBackground().mutate().clearColorFilter();
            String location = eventKeep.getLocation();
            locationView.setText(location);
            // Puts the cursor at the end of the existing text.
            locationView.setSelection(location.length());
            addTextChangedListener(locationView);
            TextView directionsView = (TextView) eventDialogView.findViewById(R.id.event_location_directions);
            directionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    String address = StringTools.convertLineBreaks(locationView.getText().toString(), "");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Latitude and longitude 0,0 with a query makes the maps app search for the
                    // address text. Line breaks are removed from the address first.
                    intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));
                    // Checked before starting, so a device with no handler shows an error instead
                    // of throwing. The catch blocks cover failures while launching.
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            startActivity(Intent.createChooser(intent,
                                    getString(R.string.general_get_directions_title)));
                        } catch (ActivityNotFoundException e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        } catch (Exception | Error e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        }
                    } else {
                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                Snack.Type.Error).show();
                    }
                }
            });
            directionsView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
                    return true;
                }
            });
            directionsView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
                    }
                    return true;
                }
            });
            attendeeListView = (ListView) eventDialogView.findViewById(R.id.event_attendee_list);
            noAttendeeView = (TextView) eventDialogView.findViewById(R.id.event_no_attendee);
            attendeeIconView = (TextView) eventDialogView.findViewById(R.id.event_attendee_icon);
            addAttendeeView = (TextView) eventDialogView.findViewById(R.id.event_attendee_add);
            attendeeList.clear();
            attendeeList.addAll(eventKeep.getAttendeeList());
            attendeeAdapter = new AttendeeAdapter(this, R.layout.attendeeadapter_layout, attendeeList);
            attendeeListView.setAdapter(attendeeAdapter);
            if (attendeeList.size() == 0) {
                attendeeListView.setVisibility(View.GONE);
            } else {
                noAttendeeView.setVisibility(View.GONE);
                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) attendeeIconView.getLayoutParams();
                iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                attendeeIconView.setLayoutParams(iconLayoutParams);
                LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addAttendeeView.getLayoutParams();
                addLayoutParams.setMargins(0, extraMargin, 0, 0);
                addAttendeeView.setLayoutParams(addLayoutParams);
                addAttendeeView.requestLayout();
            }
            attendeeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    if (position < attendeeList.size()) {
                        optionsAttendee(view, position, rootView, tooltipView);
                    }
                    return true;
                }
            });
            addAttendeeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("vnd.android.cursor.dir/email_v2");
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            // Request code 0 marks a picked attendee e-mail in the activity
                            // result. Request code 1 below marks an attachment.
                            startActivityForResult(Intent.createChooser(intent,
                                    getString(R.string.general_add_attendee_title)), 0);
                        } catch (ActivityNotFoundException e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        } catch (Exception | Error e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        }
                    } else {
                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                Snack.Type.Error).show();
                    }
                }
            });
            addAttendeeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
                    return true;
                }
            });
            addAttendeeView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
                    }
                    return true;
                }
            });
            noAttendeeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAttendeeView.setPressed(true);
                    addAttendeeView.invalidate();
                    addAttendeeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addAttendeeView.isPressed()) {
                                addAttendeeView.performLongClick();
                                addAttendeeView.setPressed(false);
                                addAttendeeView.invalidate();
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
            });
            final EditText descriptionView = (EditText) eventDialogView.findViewById(R.id.event_description);
            descriptionView.getBackground().mutate().clearColorFilter();
            String description = eventKeep.getDescription();
            descriptionView.setText(description);
            descriptionView.setSelection(description.length());
            addTextChangedListener(descriptionView);
            // tapping an attendee composes an e-mail about the event to that attendee
            attendeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < attendeeList.size()) {
                        // The mail body lists the title, start and end of the shown recurrence,
                        // location, all attendees and description, with a blank line after each.
                        // An empty title is replaced by the generic event name as subject.
                        String[] recipients = {attendeeList.get(position).email};
                        String subject = StringTools.convertLineBreaks(titleEditText.getText().toString(), "");
                        String text = StringTools.isNotEmpty(subject) ? subject + "\n\n" : "";
                        Event.StartAndEndTimeMillis startAndEndTimeMillis = eventClone.getStartAndEndTimeMillis(editEventRecurrence);
                        text = text + strings.full(startAndEndTimeMillis.startTimeMillis, locale, false) + "\n";
                        text = text + strings.full(startAndEndTimeMillis.endTimeMillis, locale, true) + "\n\n";
                        String locationText = StringTools.removeCarriageReturns(locationView.getText().toString(), "");
                        if (StringTools.isNotEmpty(locationText)) {
                            text = text + locationText + "\n\n";
                        }
                        String attendeeString = Attendee.getAttendeeString(attendeeList);
                        if (StringTools.isNotEmpty(attendeeString)) {
                            text = text + attendeeString + "\n\n";
                        }
                        String descriptionText = StringTools.removeCarriageReturns(descriptionView.getText().toString(), "");
                        if (StringTools.isNotEmpty(descriptionText)) {
                            text = text + descriptionText + "\n\n";
                        }
                        if (!StringTools.isNotEmpty(subject)) {
                            subject = getString(R.string.general_event);
                        }
                        ArrayList<Uri> attachmentUris = new ArrayList<>();
                        for (Attachment attachment : attachmentList) {
                            // Only attachments whose file still exists are attached.
                            File file = ExternalStorage.getFile(TimeLineActivity.this, attachment.filename);
                            if (file != null && file.exists()) {
                                attachmentUris.add(FileProvider.getUriForFile(TimeLineActivity.this, file));
                            }
                        }
                        // With no attachments, SENDTO with mailto: limits the choice to e-mail
                        // apps. SEND or SEND_MULTIPLE is needed to carry one stream or several.
                        Intent intent = new Intent(attachmentUris.size() == 0 ? Intent.ACTION_SENDTO
                                : attachmentUris.size() == 1 ? Intent.ACTION_SEND
                                : Intent.ACTION_SEND_MULTIPLE);
                        if (attachmentUris.size() == 0) {
                            intent.setData(Uri.parse("mailto:"));
                        } else {
                            intent.setType("*/*");
                        }
                        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        if (attachmentUris.size() == 1) {
                            intent.putExtra(Intent.EXTRA_STREAM, attachmentUris.get(0));
                        } else if (attachmentUris.size() > 1) {
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
                        }
                        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            try {
                                startActivity(Intent.createChooser(intent,
                                        getString(R.string.general_send_email_title)));
                            } catch (ActivityNotFoundException e) {
                                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                        Snack.Type.Error).show();
                            } catch (Exception | Error e) {
                                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                        Snack.Type.Error).show();
                            }
                        } else {
                            Snack.makeText(TimeLineActivity.this, R.string.general_send_email_abort_toast,
                                    Snack.Type.Error).show();
                        }
                    }
                }
            });
            attachmentListView = (ListView) eventDialogView.findViewById(R.id.event_attachment_list);
            noAttachmentView = (TextView) eventDialogView.findViewById(R.id.event_no_attachment);
            attachmentIconView = (TextView) eventDialogView.findViewById(R.id.event_attachment_icon);
            addAttachmentView = (TextView) eventDialogView.findViewById(R.id.event_attachment_add);
            attachmentList.clear();
            attachmentList.addAll(eventKeep.getAttachmentList());
            attachmentAdapter = new AttachmentAdapter(this, R.layout.attachmentadapter_layout, attachmentList);
            attachmentListView.setAdapter(attachmentAdapter);
            if (attachmentList.size() == 0) {
                attachmentListView.setVisibility(View.GONE);
            } else {
                noAttachmentView.setVisibility(View.GONE);
                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) attachmentIconView.getLayoutParams();
                iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                attachmentIconView.setLayoutParams(iconLayoutParams);
                attachmentIconView.requestLayout();
                LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addAttachmentView.getLayoutParams();
                addLayoutParams.setMargins(0, extraMargin, 0, 0);
                addAttachmentView.setLayoutParams(addLayoutParams);
                addAttachmentView.requestLayout();
            }
            attachmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < attachmentList.size()) {
                        Attachment attachment = attachmentList.get(position);
                        File file = ExternalStorage.getFile(TimeLineActivity.this, attachment.filename);
                        if (file != null && file.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(TimeLineActivity.this, file),
                                    attachment.mimeType);
                            // The viewing app gets read access to the content URI only for this
                            // intent.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                try {
                                    startActivity(Intent.createChooser(intent,
                                            getString(R.string.general_view_file_title)));
                                } catch (ActivityNotFoundException e) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                            Snack.Type.Error).show();
                                } catch (Exception | Error e) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                            Snack.Type.Error).show();
                                }
                            } else {
                                Snack.makeText(TimeLineActivity.this, R.string.general_view_file_abort_toast,
                                        Snack.Type.Error).show();
                            }
                        } else {
                            Snack.makeText(TimeLineActivity.this,
                                    getString(R.string.general_cannot_read_file_short_toast, attachment.name),
                                    Snack.Type.Error).show();
                        }
                    }
                }
            });
            attachmentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    if (position < attachmentList.size()) {
                        optionsAttachment(view, position, rootView, tooltipView);
                    }
                    return true;
                }
            });
            addAttachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            startActivityForResult(Intent.createChooser(intent,
                                    getString(R.string.general_add_attachment_title)), 1);
                        } catch (ActivityNotFoundException e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        } catch (Exception | Error e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        }
                    } else {
                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                Snack.Type.Error).show();
                    }
                }
            });
            addAttachmentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
                    return true;
                }
            });
            addAttachmentView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
                    }
                    return true;
                }
            });
            noAttachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAttachmentView.setPressed(true);
                    addAttachmentView.invalidate();
                    addAttachmentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addAttachmentView.isPressed()) {
                                addAttachmentView.performLongClick();
                                addAttachmentView.setPressed(false);
                                addAttachmentView.invalidate();
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
            });
            TextView cancelView = (TextView) eventDialogView.findViewById(R.id.dialogedittext_button_cancel);
            if (!accentDarkSheme) {
                cancelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_clear_text, 0, 0, 0);
            }
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialogView();
                }
            });
            TextView okView = (TextView) eventDialogView.findViewById(R.id.dialogedittext_button_OK);
            // -1 means a new event, so the button reads Add instead of Save.
            okView.setText(getString(recurrenceKeep == -1 ? R.string.general_add : R.string.general_save)
                    .toUpperCase(CalendarPrefs.getLocale(this)));
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These fields point into this dialog's views. They are cleared so later
                    // callbacks do not touch a closed dialog.
                    notificationAdapter = null;
                    notificationListView = null;
                    noNotificationView = null;
                    notificationIconView = null;
                    addNotificationView = null;
                    attendeeAdapter = null;
                    attendeeListView = null;
                    noAttendeeView = null;
                    attendeeIconView = null;
                    addAttendeeView = null;
                    attachmentAdapter = null;
                    attachmentListView = null;
                    noAttachmentView = null;
                    attachmentIconView = null;
                    addAttachmentView = null;
                    // The distance the start was moved, applied below to the stored disabled
                    // recurrences so they follow the event.
                    long startShiftMillis = eventClone.getStartTimeMillis() - eventKeep.getStartTimeMillis();
                    // Read before the setters below change eventKeep, because enableAllRecurrences
                    // clears this set.
                    Set<Event.StartAndEndTimeMillis> disabledRecurrenceStartAndEndTimeMillisSet = eventKeep.getDisabledRecurrenceStartAndEndTimeMillisSet();
                    Layer oldLayer = eventKeep.getLayer();
                    Layer newLayer = eventClone.getLayer();
                    // A new event is only added to the time line here, on OK. An existing event is
                    // moved only when its layer changed.
                    if (recurrenceKeep == -1) {
                        timeLineView.addEvent(eventKeep, newLayer);
                    } else if (!oldLayer.equals(newLayer)) {
                        timeLineView.moveEvent(eventKeep, newLayer);
                    }
                    String name = StringTools.convertLineBreaks(titleEditText.getText().toString(), "");
                    // An empty title falls back to the generic event name.
                    eventKeep.setName(!StringTools.isNotEmpty(name) ? getString(R.string.general_event) : name);
                    eventKeep.setStartAndEndTimeMillis(eventClone.getStartTimeMillis(), eventClone.getEndTimeMillis());
                    eventKeep.setRecurrenceFrequency(eventClone.getRecurrenceFrequency());
                    eventKeep.setRecurrenceFrequencySupplement(eventClone.getRecurrenceFrequencySupplement());
                    eventKeep.setMaxRecurrence(eventClone.getMaxRecurrence());
                    // All recurrences are enabled first, then only those that still exist are
                    // disabled again.
                    eventKeep.enableAllRecurrences();
                    if (eventClone.getRecurrenceFrequency() != Event.Recurrence.Frequency.Once) {
                        if (eventClone.isRecurrenceDisabled(editEventRecurrence)) {
                            eventKeep.disableRecurrence(editEventRecurrence);
                        }
                        // keep disabled recurrences that still exist after shifting the event
                        for (Event.StartAndEndTimeMillis disabled : disabledRecurrenceStartAndEndTimeMillisSet) {
                            long shiftedStartTimeMillis = disabled.startTimeMillis + startShiftMillis;
                            Event.StartAndEndTimeMillis closestStartAndEndTimeMillis = eventClone.getClosestStartAndEndTimeMillis(shiftedStartTimeMillis,
                                    false);
                            if (closestStartAndEndTimeMillis.startTimeMillis == shiftedStartTimeMillis
                                    && closestStartAndEndTimeMillis.recurrence != editEventRecurrence) {
                                eventKeep.disableRecurrence(closestStartAndEndTimeMillis.recurrence);
                            }
                        }
                    }
                    ArrayList<Long> notificationTimes = new ArrayList<>();
                    for (TextFullHistoryInteger notification : notificationList) {
                        // Lead times go back from minutes to milliseconds, so 90 becomes 5400000.
                        notificationTimes.add(notification.integer * 60L * 1000L);
                    }
                    eventKeep.setNotificationList(notificationTimes);
                    // The shared lists are emptied once their contents are handed to the event,
                    // ready for the next dialog.
                    notificationList.clear();
                    String locationText = StringTools.removeCarriageReturns(locationView.getText().toString(), "");
                    eventKeep.setLocation(locationText);
                    eventKeep.setAttendeeList(attendeeList);
                    attendeeList.clear();
                    String descriptionText = StringTools.removeCarriageReturns(descriptionView.getText().toString(), "");
                    eventKeep.setDescription(descriptionText);
                    eventKeep.setAttachmentList(attachmentList);
                    attachmentList.clear();
                    eventKeep.modified();
                    // The next notification is scheduled again because the times may have changed.
                    NotificationReceiver.nextNotification(TimeLineActivity.this, timeLineView.getActiveLayerList());
                    hideSoftKeyboard();
                    // In full-screen mode the dialog root holds the view, and the screen size is
                    // passed as the dialog size.
                    if (dialogRoot.getChildCount() > 0) {
                        if (recurrenceKeep == -1) {
                            timeLineView.endEditEvent(eventKeep,
                                    (int) (configuration.screenWidthDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale), 0);
                        } else {
                            timeLineView.endEditEvent(eventKeep,
                                    (int) (configuration.screenWidthDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    editEventRecurrence);
                        }
                        dialogRoot.setVisibility(View.GONE);
                        try {
                            dialogRoot.removeAllViews();
                        } catch (Exception | Error ignore) {
                        }
                        timeLineView.setEnabled(true);
                        dialogRoot.invalidate();
                    }
                    if (alertDialogShown != null) {
                        // The measured width is saved per orientation, so the next event dialog in
                        // that orientation opens at least this wide.
                        if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                            dialogWidthEventLandscapeDensityScaled = dialogViewShown.getMeasuredWidth();
                        } else {
                            dialogWidthEventPortraitDensityScaled = dialogViewShown.getMeasuredWidth();
                        }
                        if (recurrenceKeep == -1) {
                            timeLineView.endEditEvent(eventKeep, dialogViewShown.getMeasuredWidth(),
                                    dialogViewShown.getMeasuredHeight(),
                                    (int) (configuration.screenHeightDp * screenDensityScale), 0);
                        } else {
                            timeLineView.endEditEvent(eventKeep, dialogViewShown.getMeasuredWidth(),
                                    dialogViewShown.getMeasuredHeight(),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    editEventRecurrence);
                        }
                        try {
                            ViewParent parent = dialogViewShown.getParent();
                            // The view is detached from its parent so it can be added again
                            // elsewhere. Failures here and on dismiss are ignored because the
                            // dialog may already be gone.
                            if (parent instanceof FrameLayout) {
                                ((FrameLayout) parent).removeAllViews();
                            } else if (parent instanceof LinearLayout) {
                                ((LinearLayout) parent).removeAllViews();
                            } else if (parent instanceof RelativeLayout) {
                                ((RelativeLayout) parent).removeAllViews();
                            }
                        } catch (Exception | Error ignore) {
                        }
                        try {
                            alertDialogShown.dismiss();
                        } catch (Exception | Error ignore) {
                        }
                        alertDialogShown = null;
                        timeLineView.setEnabled(true);
                    }
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                    timeLineView.invalidate();
                }
            });
            dialogView = eventDialogView;
        } catch (InflateException e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignore) {
            }
            timeLineView.setEnabled(true);
            dialogView = null;
        } catch (Exception e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignore) {
            }
            timeLineView.setEnabled(true);
            dialogView = null;
        } catch (Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignore) {
            }
            timeLineView.setEnabled(true);
            dialogView = null;
        }
        if (dialogView != null) {
            int dialogWidth;
            if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                dialogWidth = dialogWidthEventLandscapeDensityScaled;
            } else {
                dialogWidth = dialogWidthEventPortraitDensityScaled;
            }
            // Measures the view before it is shown, to decide between a dialog and full screen.
            dialogView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // too large for a dialog: show the view full screen in the dialog root instead
            boolean fullScreen = !(Math.max(dialogView.getMeasuredWidth(), dialogWidth)
                    <= (int) (configuration.screenWidthDp * 0.75F * screenDensityScale)
                    && dialogView.getMeasuredHeight() <= (int) (configuration.screenHeightDp * 0.9F * screenDensityScale));
            // The title width is fixed at its measured width before the text is set, so a long
            // title does not widen the dialog.
            titleView.setWidth(titleView.getMeasuredWidth());
            String name = eventKeep.getName();
            titleView.setText(name);
            titleView.setSelection(name.length());
            titleView.setHint(R.string.general_event);
            addTextChangedListener(titleView);
            // Each list is sized to its rows, capped at 10 in full screen and 3 in a dialog. An
            // empty list gets height 0.
            ViewGroup.LayoutParams notificationLayoutParams = notificationListView.getLayoutParams();
            notificationLayoutParams.height = (int) (listItemHeightSmall
                    * Math.min(notificationList.size(), fullScreen ? 10 : 3) + 0.5F);
            notificationListView.setLayoutParams(notificationLayoutParams);
            ViewGroup.LayoutParams attendeeLayoutParams = attendeeListView.getLayoutParams();
            attendeeLayoutParams.height = (int) (listItemHeightSmall * Math.min(attendeeList.size(), fullScreen ? 10 : 3)
                    + 0.5F);
            attendeeListView.setLayoutParams(attendeeLayoutParams);
            ViewGroup.LayoutParams attachmentLayoutParams = attachmentListView.getLayoutParams();
            attachmentLayoutParams.height = (int) (listItemHeightSmall
                    * Math.min(attachmentList.size(), fullScreen ? 10 : 3) + 0.5F);
            attachmentListView.setLayoutParams(attachmentLayoutParams);
            // Only existing events hide the image button animation here. For new events this step
            // is left out.
            if (recurrenceKeep != -1) {
                hideImageButtonAnimation();
            }
            // Any open search bar is closed and the normal toolbar restored before the dialog
            // covers the time line.
            if (customMenuItems) {
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayShowCustomEnabled(false);
                }
                timeLineView.searchForText(null);
                toolbar.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
                if (nextEventItem != null) {
                    nextEventItem.setVisibility(View.VISIBLE);
                }
                if (todayItem != null) {
                    todayItem.setVisibility(View.VISIBLE);
                }
                customMenuItems = false;
            }
            hideSearchAndSyncIcon();
            dialogViewShown = dialogView;
            dialogShownWidthLandscape = dialogWidthEventLandscapeDensityScaled;
            dialogShownWidthPortrait = dialogWidthEventPortraitDensityScaled;
            dialogViewChanged = false;
            onDialogViewCanceledListener = new OnDialogViewCanceled() {
                private void cancel() {
                    notificationAdapter = null;
                    notificationListView = null;
                    noNotificationView = null;
                    notificationIconView = null;
                    addNotificationView = null;
                    attendeeAdapter = null;
                    attendeeListView = null;
                    noAttendeeView = null;
                    attendeeIconView = null;
                    addAttendeeView = null;
                    attachmentAdapter = null;
                    attachmentListView = null;
                    noAttachmentView = null;
                    attachmentIconView = null;
                    addAttachmentView = null;
                    notificationList.clear();
                    attendeeList.clear();
                    attachmentList.clear();
                    hideSoftKeyboard();
                    if (dialogRoot.getChildCount() > 0) {
                        // A new event was never added, so only an existing one has an editing
                        // state to end on the time line.
                        if (recurrenceKeep != -1) {
                            timeLineView.endEditEvent(eventKeep,
                                    (int) (configuration.screenWidthDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    recurrenceKeep);
                        }
                        dialogRoot.setVisibility(View.GONE);
                        try {
                            dialogRoot.removeAllViews();
                        } catch (Exception | Error ignore) {
                        }
                        timeLineView.setEnabled(true);
                        dialogRoot.invalidate();
                    }
                    if (alertDialogShown != null) {
                        if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                            dialogWidthEventLandscapeDensityScaled = dialogViewShown.getMeasuredWidth();
                        } else {
                            dialogWidthEventPortraitDensityScaled = dialogViewShown.getMeasuredWidth();
                        }
                        if (recurrenceKeep != -1) {
                            timeLineView.endEditEvent(eventKeep, dialogViewShown.getMeasuredWidth(),
                                    dialogViewShown.getMeasuredHeight(),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    recurrenceKeep);
                        }
                        try {
                            ViewParent parent = dialogViewShown.getParent();
                            if (parent instanceof FrameLayout) {
                                ((FrameLayout) parent).removeAllViews();
                            } else if (parent instanceof LinearLayout) {
                                ((LinearLayout) parent).removeAllViews();
                            } else if (parent instanceof RelativeLayout) {
                                ((RelativeLayout) parent).removeAllViews();
                            }
                        } catch (Exception | Error ignore) {
                        }
                        try {
                            alertDialogShown.dismiss();
                        } catch (Exception | Error ignore) {
                        }
                        alertDialogShown = null;
                        timeLineView.setEnabled(true);
                    }
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                }

                @Override
                public void onDialogViewCanceled() {
                    // An existing event with no edits closes at once. New events and edited ones
                    // ask before discarding.
                    if (recurrenceKeep != -1 && !dialogViewChanged) {
                        cancel();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TimeLineActivity.this,
                                Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                        // Not cancelable, so only one of the two buttons can close the question.
                        builder.setCancelable(false)
                                .setPositiveButton(R.string.general_keep_editing,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        alertDialogShownPrime = null;
                                    }
                                })
                                .setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        alertDialogShownPrime = null;
                                        cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setMessage(getString(recurrenceKeep == -1
                                ? R.string.general_discard_event_question : R.string.general_discard_changes_event));
                        alertDialogShownPrime = dialog;
                        try {
                            dialog.show();
                        } catch (Exception | Error ignore) {
                        }
                    }
                }
            };
            if (fullScreen) {
                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {
                        dialogRoot.setVisibility(View.VISIBLE);
                        timeLineView.setEnabled(false);
                        dialogRoot.invalidate();
                    }
                };
                // The time line positions the event first and then runs showRunnable, which
                // reveals the view and blocks input to the time line.
                if (recurrenceKeep == -1) {
                    timeLineView.startEditNewEvent(eventKeep, (int) (configuration.screenWidthDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale), showRunnable);
                } else {
                    timeLineView.startEditEvent(eventKeep, (int) (configuration.screenWidthDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale), recurrenceKeep, showRunnable);
                }
                dialogRoot.addView(dialogViewShown);
            } else {
                final AlertDialog alertDialog = new AlertDialog.Builder(this,
                        Calendar.getAlertDialogTheme(useDarkTheme, colorScheme)).create();
                alertDialog.setView(dialogViewShown);
                alertDialog.setCancelable(false);
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                        // Back is handled on key up only. Key down is consumed so the dialog does
                        // not close itself.
                        if (keyCode != KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        }
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (dialogViewShown != null) {
                                cancelDialogView();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                alertDialogShown = alertDialog;
                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            alertDialog.show();
                        } catch (Exception | Error e) {
                            showSearchAndSyncIcon();
                            showImageButtonAnimation();
                        }
                        timeLineView.setEnabled(false);
                    }
                };
                if (recurrenceKeep == -1) {
                    // The dialog size is passed so the time line can keep the edited event visible
                    // beside or below it.
                    timeLineView.startEditNewEvent(eventKeep,
                            Math.max(dialogView.getMeasuredWidth(), dialogWidth),
                            dialogView.getMeasuredHeight(), (int) (configuration.screenHeightDp * screenDensityScale),
                            showRunnable);
                } else {
                    timeLineView.startEditEvent(eventKeep,
                            Math.max(dialogView.getMeasuredWidth(), dialogWidth),
                            dialogView.getMeasuredHeight(), (int) (configuration.screenHeightDp * screenDensityScale),
                            recurrenceKeep, showRunnable);
                }
            }
        }
    }
}
