/*
 * Shows a preference dialog for choosing Saturday, Sunday or Monday as the first day of the week,
 * with check boxes that mark one more weekday, and saves both values to CalendarPrefs.
 * prepareDialog loads the saved values, binds the widgets and checks the saved buttons, and one
 * shared listener keeps firstDayOfWeek and markedDayOfWeek in step with each click. On API 21 and
 * later the framework DialogPreference path calls onPrepareDialogBuilder, onCreateDialogView and
 * onDialogClosed; below that, showDialog builds its own AppCompat dialog in handleDialog. Both
 * paths call commitDialog only for OK, so Cancel leaves the saved preferences unchanged.
 */
package com.cydario.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

public class FirstDayOfWeekDialogPreference extends DialogPreference
{
    @SuppressWarnings ("PointlessBooleanExpression")
    private final static boolean log = false;
    private final static String TAG = "Calendar";

    private final Context context;
    /**
     * Holds the java.util.Calendar day constant of the selected first day; prepareDialog
     * overwrites it with the saved value each time the view is built.
     */
    private int firstDayOfWeek = java.util.Calendar.SUNDAY;
    /**
     * Holds the java.util.Calendar constant of the marked day, or -1 when no day is marked; any
     * value other than -1 makes the next chosen first day check its own mark box.
     */
    private int markedDayOfWeek = java.util.Calendar.SUNDAY;

    // Saturday
    private AppCompatRadioButton saturday = null;
    private AppCompatCheckBox saturdayFriday = null;

    // Sunday
    private AppCompatRadioButton sunday = null;
    private AppCompatCheckBox sundaySaturday = null;
    private AppCompatCheckBox sundaySunday = null;

    // Monday
    private AppCompatRadioButton monday = null;
    private AppCompatCheckBox mondaySunday = null;

    /**
     * Shared by all six buttons. In each radio case the boxes are disabled before they are
     * unchecked, so those unchecks return early here and do not reset markedDayOfWeek to -1.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                {
                    // Don't handle changes when compound button is disabled; such buttons
                    // are only changed programmatically.
                    if (!compoundButton.isEnabled())
                        return;

                    // Radio cases act only on being checked, so the radio button that loses its
                    // check as another is picked changes nothing.
                    switch (compoundButton.getId())
                    {
                        // Saturday
                        case R.id.calendarprefs_firstdayofweek_saturday:
                            if (checked)
                            {
                                firstDayOfWeek = java.util.Calendar.SATURDAY;
                                saturdayFriday.setEnabled(true);
                                sundaySaturday.setEnabled(false);
                                sundaySunday.setEnabled(false);
                                mondaySunday.setEnabled(false);
                                // The mark carries over to the new first day. For example, with
                                // Sunday first and Saturday marked, picking Saturday checks the
                                // Friday box, and that box's own case then sets markedDayOfWeek to
                                // FRIDAY.
                                saturdayFriday.setChecked(markedDayOfWeek != -1);
                                sundaySaturday.setChecked(false);
                                sundaySunday.setChecked(false);
                                mondaySunday.setChecked(false);
                            }
                            break;

                        case R.id.calendarprefs_firstdayofweek_saturday_mark_friday:
                            if (checked)
                            {
                                markedDayOfWeek = java.util.Calendar.FRIDAY;
                            }
                            else
                            {
                                markedDayOfWeek = -1;
                            }
                            break;

                        // Sunday
                        case R.id.calendarprefs_firstdayofweek_sunday:
                            if (checked)
                            {
                                firstDayOfWeek = java.util.Calendar.SUNDAY;
                                saturdayFriday.setEnabled(false);
                                sundaySaturday.setEnabled(true);
                                sundaySunday.setEnabled(true);
                                mondaySunday.setEnabled(false);
                                saturdayFriday.setChecked(false);
                                sundaySaturday.setChecked(false);
                                sundaySunday.setChecked(markedDayOfWeek != -1);
                                mondaySunday.setChecked(false);
                            }
                            break;

                        case R.id.calendarprefs_firstdayofweek_sunday_mark_saturday:
                            if (checked)
                            {
                                // The two Sunday boxes act as a pair. Unchecking the other box
                                // first runs its case, which sets -1, so this assignment must come
                                // after it for SATURDAY to remain.
                                sundaySunday.setChecked(false);
                                markedDayOfWeek = java.util.Calendar.SATURDAY;
                            }
                            else
                            {
                                markedDayOfWeek = -1;
                            }
                            break;

                        case R.id.calendarprefs_firstdayofweek_sunday_mark_sunday:
                            if (checked)
                            {
                                // Same order as the Saturday box: the other box's uncheck stores
                                // -1 before SUNDAY is written.
                                sundaySaturday.setChecked(false);
                                markedDayOfWeek = java.util.Calendar.SUNDAY;
                            }
                            else
                            {
                                markedDayOfWeek = -1;
                            }
                            break;

                        // Monday
                        case R.id.calendarprefs_firstdayofweek_monday:
                            if (checked)
                            {
                                firstDayOfWeek = java.util.Calendar.MONDAY;
                                saturdayFriday.setEnabled(false);
                                sundaySaturday.setEnabled(false);
                                sundaySunday.setEnabled(false);
                                mondaySunday.setEnabled(true);
                                saturdayFriday.setChecked(false);
                                sundaySaturday.setChecked(false);
                                sundaySunday.setChecked(false);
                                mondaySunday.setChecked(markedDayOfWeek != -1);
                            }
                            break;

                        case R.id.calendarprefs_firstdayofweek_monday_mark_sunday:
                            if (checked)
                            {
                                markedDayOfWeek = java.util.Calendar.SUNDAY;
                            }
                            else
                            {
                                markedDayOfWeek = -1;
                            }
                            break;
                    }
                }
            };

    /** Creates a FirstDayOfWeekDialogPreference from the given context. */
    public FirstDayOfWeekDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Kept for the preference reads and writes and for building the custom dialog.
        this.context = context;
    }

    /** Creates a FirstDayOfWeekDialogPreference from the given context. */
    public FirstDayOfWeekDialogPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /** Prepare the dialog view. */
    private void prepareDialog(View view)
    {
        // Get first day of week settings
        firstDayOfWeek = CalendarPrefs.getFirstDayOfWeek(context);
        // Both values must be loaded before any button is checked below, because the listener
        // reads markedDayOfWeek when a radio button becomes checked.
        markedDayOfWeek = CalendarPrefs.getMarkedDayOfWeek(context);

        // Saturday
        saturday = view.findViewById(R.id.calendarprefs_firstdayofweek_saturday);
        // Listeners are attached before any setChecked call, so restoring the saved state goes
        // through the same listener logic as a user click.
        saturday.setOnCheckedChangeListener(onCheckedChangeListener);
        saturdayFriday = view.findViewById(R.id.calendarprefs_firstdayofweek_saturday_mark_friday);
        saturdayFriday.setOnCheckedChangeListener(onCheckedChangeListener);

        // Sunday
        sunday = view.findViewById(R.id.calendarprefs_firstdayofweek_sunday);
        sunday.setOnCheckedChangeListener(onCheckedChangeListener);
        sundaySaturday = view.findViewById(R.id.calendarprefs_firstdayofweek_sunday_mark_saturday);
        sundaySaturday.setOnCheckedChangeListener(onCheckedChangeListener);
        sundaySunday = view.findViewById(R.id.calendarprefs_firstdayofweek_sunday_mark_sunday);
        sundaySunday.setOnCheckedChangeListener(onCheckedChangeListener);

        // Monday
        monday = view.findViewById(R.id.calendarprefs_firstdayofweek_monday);
        monday.setOnCheckedChangeListener(onCheckedChangeListener);
        mondaySunday = view.findViewById(R.id.calendarprefs_firstdayofweek_monday_mark_sunday);
        mondaySunday.setOnCheckedChangeListener(onCheckedChangeListener);

        // Set selection from saved preferences
        switch (firstDayOfWeek)
        {
            // A saved first day other than these three checks no radio button and leaves the
            // loaded fields as they are.
            case java.util.Calendar.SATURDAY: // Means: First day is Saturday.
                saturday.setChecked(true);
                if (markedDayOfWeek == java.util.Calendar.FRIDAY)
                    saturdayFriday.setChecked(true);
                else
                    saturdayFriday.setChecked(false);
                break;

            case java.util.Calendar.SUNDAY: // Means: First day is Sunday.
                // A copy is needed because checking sunday runs the listener, which checks the
                // Sunday mark box when a mark exists and so rewrites markedDayOfWeek to SUNDAY;
                // without the copy a saved SATURDAY would read as SUNDAY here.
                int savedMarkedDayOfWeek = markedDayOfWeek;
                sunday.setChecked(true);
                if (savedMarkedDayOfWeek == java.util.Calendar.SATURDAY)
                {
                    // Through the listener this unchecks the Sunday box, which stores -1, and then
                    // stores SATURDAY again.
                    sundaySaturday.setChecked(true);
                }
                else if (markedDayOfWeek == java.util.Calendar.SUNDAY)
                {
                    sundaySunday.setChecked(true);
                }
                else
                {
                    // Reached when markedDayOfWeek is -1; unchecking boxes that are already
                    // unchecked leaves the state unchanged.
                    sundaySaturday.setChecked(false);
                    sundaySunday.setChecked(false);
                }
                break;

            case java.util.Calendar.MONDAY:  // Means: First day is Monday.
                monday.setChecked(true);
                if (markedDayOfWeek == java.util.Calendar.SUNDAY)
                    mondaySunday.setChecked(true);
                else
                    mondaySunday.setChecked(false);
                break;
        }
    }

    /**
     * Builds and shows a custom dialog for Android < 21, using the app's alert dialog theme.
     */
    private void handleDialog()
    {
        // Get new AlertDialog.Builder instance and setup.
        int themeId = Calendar.getAlertDialogTheme(CalendarPrefs.getUseDarkPrefTheme(context), CalendarPrefs.getColorScheme(context));
        // The theme comes from the dark-theme and color-scheme preferences, the same inputs
        // onPrepareDialogBuilder uses on the framework path.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.general_OK), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // This dialog does not go through onDialogClosed, so the values are saved here
                // directly.
                commitDialog();
            }
        });
        // Cancel only dismisses the dialog; the edited fields are not saved.
        builder.setNegativeButton(context.getString(R.string.general_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Create AlertDialog instances
        AlertDialog dialog = builder.create();
        dialog.setTitle(context.getString(R.string.calendarprefs_first_day_of_week_title));

        try
        {
            // Inflate the custom layout...
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; prepareDialog binds and fills the buttons before the view
            // is attached to the dialog.
            View view = inflater.inflate(R.layout.firstdayofweek_layout, null);

            // ...and prepare view.
            prepareDialog(view);

            // Attach custom layout to dialog
            dialog.setView(view);
        }
        catch (InflateException ignore)
        {
            // If inflation fails, only a Snack error is shown and any error from showing it is
            // swallowed; the dialog is still shown below, without the custom view.
            try
            {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignoreSnack)
            {
            }
        }
        catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignore)
        {
            try
            {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignoreSnack)
            {
            }
        }

        // Any error from show is swallowed, so no dialog appears and nothing is saved.
        try
        {
            dialog.show();
        }
        catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignore)
        {
        }
    }

    /**
     * Commits modifications of the preference dialog to the preferences.
     */
    private void commitDialog()
    {
        // Save edited settings to preferences
        CalendarPrefs.setFirstAndMarkedDayOfWeek(context, firstDayOfWeek, markedDayOfWeek);
    }

    /**
     * Framework path for API 21 and later: the superclass creates the view, and prepareDialog
     * binds and fills it each time the dialog is built.
     */
    @Override
    public View onCreateDialogView()
    {
        View view = super.onCreateDialogView();

        // Prepare view
        prepareDialog(view);

        return view;
    }

    /**
     * Applies the app theme to the framework builder before the superclass adds its content.
     */
    @Override
    public void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder)
    {
        Calendar.setAlertDialogBuilderTheme(builder, CalendarPrefs.getUseDarkPrefTheme(context), CalendarPrefs.getColorScheme(context));

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Called when the preference is opened; chooses between the framework dialog and handleDialog
     * by API level.
     */
    @Override
    public void showDialog(Bundle state)
    {
        // On API < 21 a custom dialog is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.showDialog(state);
        else
            handleDialog();
    }

    /**
     * Called only on the framework dialog path; positiveResult is true when OK was pressed.
     */
    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // Save new first day of week and marked day of week if dialog has been closed with OK...
        if (positiveResult)
            commitDialog();
    }

}
