/*
 * Preference that lets the user pick a colour scheme from a list of thumbnails and saves it
 * through CalendarPrefs.setColorScheme only when OK is pressed. prepareDialog fills the list with
 * IDs 0..n-1, marks the stored scheme, and updates the pending selection on each tap; commitDialog
 * writes that pending value. On API 21 and later it uses the framework DialogPreference path:
 * onCreateDialogView, onPrepareDialogBuilder and onDialogClosed. On older versions handleDialog
 * builds an AppCompat AlertDialog itself and commits from its positive button.
 */
package com.cydario.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class ColorSchemeDialogPreference extends DialogPreference {

    private final static String TAG = "Calendar";
    @SuppressWarnings("unused")
    private final static boolean log = false;

    /**
     * Reused across openings; prepareDialog clears and refills it.
     */
    private final ArrayList<Integer> colorSchemes;
    private final Context context;
    /**
     * Pending selection; it is reset from stored preferences each time the dialog opens and
     * reaches them only through commitDialog.
     */
    private int colorScheme;
    private ListView listView;

    public ColorSchemeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorScheme = 0;
        colorSchemes = new ArrayList<>();
        this.context = context;
    }

    public ColorSchemeDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        colorScheme = 0;
        colorSchemes = new ArrayList<>();
        this.context = context;
    }

    /**
     * Must run before the dialog shows, since it binds listView and resets colorScheme. The click
     * listener keeps the field and the radio buttons in step. Example: with 5 schemes the list
     * holds 0..4, and tapping the third row sets colorScheme to 2.
     */
    private void prepareDialog(View view) {
        colorScheme = CalendarPrefs.getColorScheme(context);
        listView = view.findViewById(R.id.calendarprefs_colorscheme_listview);
        listView.setBackgroundColor(Calendar.getColor(context, CalendarPrefs.getUseDarkPrefTheme(context) ? R.color.dark_background : R.color.light_background));
        colorSchemes.clear();
        int n = CalendarPrefs.getNumberOfColorSchemes();
        for (int i = 0; i < n; i++) {
            colorSchemes.add(i);
        }
        final ColorSchemeAdapter colorSchemeAdapter = new ColorSchemeAdapter(context,
                R.layout.colorschemeadapter_layout, colorSchemes);
        // Called before setAdapter, so it records the selection for getView; the list has no rows
        // yet to check.
        colorSchemeAdapter.setSelectedColorScheme(listView, colorScheme);
        listView.setAdapter(colorSchemeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorScheme = position;
                colorSchemeAdapter.setSelectedColorScheme(listView, colorScheme);
            }
        });
    }

    @SuppressLint({"InflateParams", "WrongConstant"})
    private void handleDialog() {
        int theme = Calendar.getAlertDialogTheme(CalendarPrefs.getUseDarkPrefTheme(context), CalendarPrefs.getColorScheme(context));
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.general_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                commitDialog();
            }
        });
        builder.setNegativeButton(context.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(context.getString(R.string.calendarprefs_color_scheme_title));
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.colorscheme_layout, null);
            prepareDialog(view);
            dialog.setView(view);
        } catch (InflateException e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ee) {
            } catch (Error ee) {
            }
        } catch (Exception e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ee) {
            } catch (Error ee) {
            }
        } catch (Error e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ee) {
            } catch (Error ee) {
            }
        }
        try {
            dialog.show();
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    private void commitDialog() {
        CalendarPrefs.setColorScheme(context, colorScheme);
    }

    @Override
    public View onCreateDialogView() {
        View view = super.onCreateDialogView();
        prepareDialog(view);
        return view;
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {
        // Applies the theme to the framework builder before the superclass adds the title, buttons
        // and view.
        Calendar.setAlertDialogBuilderTheme(builder, CalendarPrefs.getUseDarkPrefTheme(context), CalendarPrefs.getColorScheme(context));
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void showDialog(Bundle state) {
        // LOLLIPOP is API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.showDialog(state);
        } else {
            handleDialog();
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // positiveResult is true only for the OK button, so cancelling or dismissing leaves the
        // stored scheme unchanged.
        if (positiveResult) {
            commitDialog();
        }
    }

}
