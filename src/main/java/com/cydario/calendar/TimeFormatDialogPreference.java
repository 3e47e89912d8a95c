/*
 * Lets the user choose between a 24-hour and an AM/PM time format with two radio buttons, and
 * saves the choice in CalendarPrefs. The timeFormat field holds the pending selection:
 * prepareDialog() loads it from the saved preference and checks the matching button, the change
 * listener updates it, and commitDialog() writes it back only when the dialog is confirmed. On
 * Lollipop and later the framework DialogPreference flow is used through onCreateDialogView,
 * onPrepareDialogBuilder and onDialogClosed. On older versions handleDialog() builds and shows an
 * AppCompat dialog itself.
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
import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * TimeFormatDialogPreference is a preference class for selecting the time format - 24h or am/pm.
 */
public class TimeFormatDialogPreference extends DialogPreference {

    private static final String TAG = "Calendar";
    private static final boolean log = false;

    private final Context context;

    /**
     * Pending choice, reloaded from the preferences each time the dialog view is prepared and
     * saved only by commitDialog().
     */
    private CalendarPrefs.TimeFormat timeFormat = CalendarPrefs.TimeFormat.Format24h;

    private AppCompatRadioButton format24h = null;
    private AppCompatRadioButton formatampm = null;

    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {

            // Events from disabled buttons are ignored, so they cannot change the pending choice.
            if (!button.isEnabled()) {
                return;
            }

            switch (button.getId()) {
                case R.id.calendarprefs_timeformat_24h: {
                    // Only a button becoming checked sets the format; an unchecked event leaves it
                    // as it is.
                    if (isChecked) {
                        timeFormat = CalendarPrefs.TimeFormat.Format24h;
                    }
                    break;
                }
                case R.id.calendarprefs_timeformat_ampm: {
                    if (isChecked) {
                        timeFormat = CalendarPrefs.TimeFormat.FormatAMPM;
                    }
                    break;
                }
            }
        }
    };

    public TimeFormatDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public TimeFormatDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
    }

    private void prepareDialog(View view) {

        timeFormat = CalendarPrefs.getTimeFormat(context);

        format24h = view.findViewById(R.id.calendarprefs_timeformat_24h);
        // The listener is attached before setChecked below, so the initial check also runs through
        // it and sets the value that was just loaded.
        format24h.setOnCheckedChangeListener(onCheckedChangeListener);

        formatampm = view.findViewById(R.id.calendarprefs_timeformat_ampm);
        formatampm.setOnCheckedChangeListener(onCheckedChangeListener);

        switch (timeFormat) {
            case Format24h:
                format24h.setChecked(true);
                break;

            case FormatAMPM:
                formatampm.setChecked(true);
                break;
        }
    }

    private void handleDialog() {

        // Themed from the same dark-theme and color-scheme preferences that onPrepareDialogBuilder
        // applies on newer versions.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(context,
                                    Calendar.getAlertDialogTheme(
                                        CalendarPrefs.getUseDarkPrefTheme(context),
                                        CalendarPrefs.getColorScheme(context)));
        // OK commits the pending choice; Cancel, or cancelling the dialog, closes it without
        // saving.
        builder.setCancelable(true).
        setPositiveButton(context.getString(R.string.general_OK),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                                  int which) {

                                  commitDialog();
                              }
                          }).
        setNegativeButton(context.getString(R.string.general_cancel),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                                  int which) {
                              }
                          });

        AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(
            context.getString(R.string.calendarprefs_time_format_title));

        // If inflating or preparing the view fails, an error snack appears and the dialog is still
        // shown, with its title and buttons but no radio buttons.
        try {

            LayoutInflater inflater = (LayoutInflater) context.
                                      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.timeformat_layout, null);

            prepareDialog(view);

            alertDialog.setView(view);
        } catch (InflateException e) {

            try {
                Snack.makeText(
                    context,
                    R.string.general_cannot_inflate_view_toast,
                    Snack.Type.Error).show();

            } catch (Exception | Error e2) {
            }
        } catch (Exception | Error e) {

            try {
                Snack.makeText(
                    context,
                    R.string.general_cannot_inflate_view_toast,
                    Snack.Type.Error).show();

            } catch (Exception | Error e2) {
            }
        }

        // A failure to show the dialog is ignored, and nothing is saved in that case.
        try {
            alertDialog.show();

        } catch (Exception | Error e) {
        }
    }

    private void commitDialog() {

        CalendarPrefs.setTimeFormat(context, timeFormat);
    }

    @Override
    public View onCreateDialogView() {

        // The superclass inflates the dialog layout configured for this preference, and the same
        // radio buttons are then wired up as on older versions.
        View view = super.onCreateDialogView();

        prepareDialog(view);

        return view;
    }

    @Override
    public void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {

        // Applies the dark-theme and color-scheme preferences to the framework builder before
        // passing it on.
        Calendar.setAlertDialogBuilderTheme(builder,
                                            CalendarPrefs.getUseDarkPrefTheme(context),
                                            CalendarPrefs.getColorScheme(context));
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void showDialog(Bundle state) {

        // Below Lollipop the framework dialog is bypassed and the AppCompat dialog from
        // handleDialog() is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.showDialog(state);

        } else {
            handleDialog();
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        // Only a positive close saves; otherwise the pending choice is dropped and reloaded the
        // next time the view is prepared.
        if (positiveResult) {
            commitDialog();
        }
    }
}
