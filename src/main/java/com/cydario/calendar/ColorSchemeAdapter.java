/*
 * Builds one row per colour scheme ID. Each row holds the ID in a text view, a radio button
 * checked when the ID matches the selection, a timeline thumbnail drawn in that scheme, and an add
 * button whose circle takes the scheme's secondary accent colour. setSelectedColorScheme stores
 * the selection, which getView uses for rows built later, and re-checks the rows already on screen
 * by matching the text of their ID view. If a row cannot be inflated, getView returns a plain
 * TextView showing the ID.
 */
package com.cydario.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.List;
import java.util.Locale;

public class ColorSchemeAdapter extends ArrayAdapter<Integer> {

    private final static String TAG = "Calendar";
    @SuppressWarnings("unused")
    private final static boolean log = false;

    private final int resource;
    /**
     * -1 matches no ID, so no radio button is checked until setSelectedColorScheme is called.
     */
    private int selectedColorScheme;

    public ColorSchemeAdapter(Context context, int resource, List<Integer> colorSchemes) {
        super(context, resource, colorSchemes);
        selectedColorScheme = -1;
        this.resource = resource;
    }

    /**
     * position is compared with each visible row's ID text, so it acts as a scheme ID;
     * ColorSchemeDialogPreference fills the list with 0..n-1, so the two coincide. Children that
     * are not LinearLayouts, such as fallback TextViews, are skipped.
     */
    public void setSelectedColorScheme(ListView listView, int position) {
        selectedColorScheme = position;
        try {
            // Example: position 3 becomes "3", which checks only the row whose ID view reads "3"
            // and unchecks the others.
            String selectedText = Integer.toString(position);
            for (int i = 0; i < listView.getChildCount(); i++) {
                View v = listView.getChildAt(i);
                if (v instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) v;
                    TextView idTextView = ll.findViewById(R.id.colorschemeadapter_id);
                    AppCompatRadioButton radioButton = ll.findViewById(R.id.colorschemeadapter_selector);
                    radioButton.setChecked(idTextView.getText().toString().equals(selectedText));
                }
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        int colorSchemeID;
        try {
            // Any failure fetching the item, such as an out-of-range position, yields an empty
            // TextView.
            colorSchemeID = getItem(position);
        } catch (Exception e) {
            return new TextView(context);
        } catch (Error e) {
            return new TextView(context);
        }
        LinearLayout ll;
        // a fresh layout is inflated for every row
        try {
            // convertView is ignored; the resource is inflated into a new wrapper each time.
            ll = new LinearLayout(context);
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(resource, ll, true);
        } catch (InflateException e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ee) {
            } catch (Error ee) {
            }
            TextView textView = new TextView(context);
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            textView.setText(String.format(Locale.ENGLISH, "%d", colorSchemeID));
            return textView;
        } catch (Exception e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ee) {
            } catch (Error ee) {
            }
            TextView textView = new TextView(context);
            textView.setText(String.format(Locale.ENGLISH, "%d", colorSchemeID));
            return textView;
        } catch (Error e) {
            try {
                Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception ee) {
            } catch (Error ee) {
            }
            TextView textView = new TextView(context);
            textView.setText(String.format(Locale.ENGLISH, "%d", colorSchemeID));
            return textView;
        }
        TextView idTextView = ll.findViewById(R.id.colorschemeadapter_id);
        AppCompatRadioButton radioButton = ll.findViewById(R.id.colorschemeadapter_selector);
        TimeLineThumbnailView thumbnail = ll.findViewById(R.id.colorschemeadapter_main);
        ImageButton fab = ll.findViewById(R.id.colorschemeadapter_fab);
        idTextView.setText(Integer.toString(colorSchemeID));
        radioButton.setChecked(colorSchemeID == selectedColorScheme);
        thumbnail.setColorScheme(colorSchemeID);
        {
            // mutate() gives this button's background its own drawable state, so colouring its
            // circle layer does not recolour other buttons that share the drawable.
            GradientDrawable fabCircle = (GradientDrawable) ((LayerDrawable) fab.getBackground().mutate()).findDrawableByLayerId(R.id.circle_color);
            fabCircle.setColor(CalendarPrefs.getSecondaryAccentColor(context, colorSchemeID));
            // CalendarPrefs.getAccentDarkSheme picks the dark or the light add icon.
            fab.setImageDrawable(Calendar.getDrawable(context, CalendarPrefs.getAccentDarkSheme(context) ? R.drawable.ic_menu_add_dark : R.drawable.ic_menu_add));
        }
        return ll;
    }

}
