package com.cydario.calendar;
import android.content.Context;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import java.util.List;

public class TimeLineActivity extends AppCompatActivity {

    /**
     * Picks the dark variant of the check icon when true.
     */
    boolean useDarkTheme = false;

    /**
     * Multiplies density-independent sizes into pixels; with the default of 1.0 they are used
     * unscaled.
     */
    float screenDensityScale = 1.0f;

    /**
     * Shows each attachment's name in a row inflated from the given layout resource, which must
     * contain the attachmentadapter_text view.
     */
    private static class AttachmentAdapter extends ArrayAdapter<Attachment> {

        private final int resource;

        public AttachmentAdapter(Context context, int resource, List<Attachment> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            Attachment attachment;
            try {
                // If the item at this position cannot be read, an empty text view stands in for
                // the row instead of throwing from the adapter.
                attachment = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            // Only a LinearLayout is taken as a recycled row, because rows built below are always
            // LinearLayouts; any other convertView is ignored and a new row is inflated.
            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attachment.name);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attachment.name);
                    return textView;
                }
            } else {
                try {
                    // The resource is inflated into a fresh LinearLayout with attachToRoot set, so
                    // the returned row is that wrapper and the resource's own views are its
                    // children.
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    // If inflation fails, the user is told once by a snack and an empty text view
                    // is returned so the list can still draw the other rows.
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            // The name is set on every call because a recycled row still holds the text of the
            // item it showed before.
            TextView nameTextView = layout.findViewById(R.id.attachmentadapter_text);
            nameTextView.setText(attachment.name);
            return layout;
        }
    }

    /**
     * Shows each attendee's name in a row inflated from the given layout resource, which must
     * contain the attendeeadapter_text view.
     */
    private static class AttendeeAdapter extends ArrayAdapter<Attendee> {

        private final int resource;

        public AttendeeAdapter(Context context, int resource, List<Attendee> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            Attendee attendee;
            try {
                attendee = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attendee.name);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attendee.name);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            TextView nameTextView = layout.findViewById(R.id.attendeeadapter_text);
            nameTextView.setText(attendee.name);
            return layout;
        }
    }

    /**
     * Shows each reminder's text and full text; the history marker is visible only when the item's
     * history flag is set.
     */
    private static class NotificationAdapter extends ArrayAdapter<TextFullHistoryInteger> {

        private final int resource;

        public NotificationAdapter(Context context, int resource, List<TextFullHistoryInteger> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            TextFullHistoryInteger reminder;
            try {
                reminder = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(reminder.text);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(reminder.text);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            TextView nameTextView = layout.findViewById(R.id.notificationadapter_text);
            nameTextView.setText(reminder.text);
            TextView timeTextView = layout.findViewById(R.id.notificationadapter_full);
            timeTextView.setText(reminder.full);
            TextView historyTextView = layout.findViewById(R.id.notificationadapter_full_history);
            // Visibility is set both ways because a recycled row may still have the marker shown
            // from an earlier item.
            historyTextView.setVisibility(reminder.history ? View.VISIBLE : View.GONE);
            return layout;
        }
    }

    private interface OnDialogViewCanceled {
        @SuppressWarnings("unused")
        void onDialogViewCanceled();
    }

    /**
     * Pairs a display text with an integer value.
     */
    private static class TextInteger {
        public final String text;
        public final int integer;

        public TextInteger(String text, int integer) {
            this.text = text;
            this.integer = integer;
        }
    }

    /**
     * Lists text items and marks the one at the selected position with a check icon that follows
     * the theme; a selected value outside the list marks no row.
     */
    private class TextIntegerAdapter extends ArrayAdapter<TextInteger> {

        private final int resource;
        private final int selected;
        private final boolean plainText;

        /**
         * This constructor renders item text as HTML.
         */
        public TextIntegerAdapter(Context context, int resource, List<TextInteger> objects, int selected) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
            this.plainText = false;
        }

        /**
         * When plainText is true the text is shown as given; otherwise it is parsed as HTML.
         */
        public TextIntegerAdapter(Context context, int resource, List<TextInteger> objects, int selected, boolean plainText) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
            this.plainText = plainText;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            TextInteger t;
            try {
                t = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(t.text);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(t.text);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }

            TextView textView = layout.findViewById(R.id.textintegeradapter_text);
            if (plainText)
                textView.setText(t.text);
            else
                textView.setText(Html.fromHtml(t.text));
            // The check icon is set or cleared on every call, since a recycled row may still show
            // it for an earlier position.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, position == selected ? (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text) : 0, 0);

            // Only with the two-line row layout is the text limited to two lines, and only when it
            // holds a line break, a newline in plain text or a br tag in HTML.
            if (resource == R.layout.text2integeradapter_layout)
                if ((plainText && t.text.contains("\n")) || (!plainText && t.text.contains("<br>")))
                    textView.setMaxLines(2);

            return layout;
        }
    }



    /**
     * Shows one colour swatch per item and pads the swatch at the selected position so it stands
     * out.
     */
    private class PaletteAdapter extends ArrayAdapter<Integer> {

        private final int resource;
        private final int selected;

        public PaletteAdapter(Context context, int resource, List<Integer> objects, int selected) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            int color;
            try {
                color = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setBackgroundColor(color);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setBackgroundColor(color);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }

            TextView button = layout.findViewById(R.id.paletteadapter_color);
            button.setBackgroundColor(color);
            final TextView textView = layout.findViewById(R.id.paletteadapter_color_textview);
            RelativeLayout relativeLayout = layout.findViewById(R.id.paletteadapter_color_relativelayout);
            // The selected swatch is inset by 2 density-independent pixels on every side; at a
            // density scale of 3.0 that is 6 pixels, and unselected swatches get no padding.
            int padding = position == selected ? (int) (screenDensityScale * 2.0f) : 0;
            relativeLayout.setPadding(padding, padding, padding, padding);

            // A new listener is set on every call, so a recycled row replaces its old listener and
            // its stale pointer state.
            layout.setOnTouchListener(new View.OnTouchListener() {
                // one flag per pointer id that is currently down
                private final boolean[] isDownId = {
                        false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false };
                private boolean gesture = false;
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getActionMasked();
                    int actionIndex = motionEvent.getActionIndex();
                    int pointerId = motionEvent.getPointerId(actionIndex);
                    // Pointer ids at or beyond the 30 tracked slots are ignored and left to other
                    // handlers, so isDownId is never indexed out of range; a negative id is
                    // rejected the same way.
                    if (pointerId < 0 || pointerId >= isDownId.length)
                        return false;
                    // The pointer is marked down before the first-down scan below, so a pointer
                    // that has just gone down can be chosen as the one that drives the forwarded
                    // gesture.
                    if (action == MotionEvent.ACTION_DOWN ||  action == MotionEvent.ACTION_POINTER_DOWN)
                        isDownId[pointerId] = true;
                    else if (action == MotionEvent.ACTION_CANCEL) {
                        for (int i = 0; i < isDownId.length; i++)
                            isDownId[i] = false;
                        // The cancel is still passed to the text view so it can drop its pressed
                        // state before it is made non-clickable again.
                        textView.onTouchEvent(motionEvent);
                        textView.setClickable(false);
                        gesture = false;
                        return false;
                    }
                    // The lowest pointer id still marked down is the one whose down and up events
                    // reach the text view; with pointers 3 and 1 down, pointer 1 drives the
                    // gesture.
                    int firstDownId = -1;
                    for (int i = 0; i < isDownId.length; i++) {
                        if (firstDownId == -1 && isDownId[i])
                            firstDownId = i;
                    }
                    // The up flag is cleared only after the scan, so a pointer that is lifting
                    // still counts as down for this event and its own up is forwarded.
                    if (action == MotionEvent.ACTION_UP ||  action == MotionEvent.ACTION_POINTER_UP)
                        isDownId[pointerId] = false;

                    // With no pointer marked down, for example an up whose down was never seen,
                    // nothing is forwarded.
                    if (firstDownId == -1)
                        return false;
                    // Move events carry every pointer and are let through; any other event from a
                    // pointer that is not the first one down is dropped.
                    if (action != MotionEvent.ACTION_MOVE && pointerId != firstDownId)
                        return false;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Only the first qualifying down starts a gesture; later downs while
                            // one is running are not forwarded again, so the text view sees a
                            // single press.
                            if (!gesture) {
                                // The text view is clickable only for the length of a gesture,
                                // which lets it react to the forwarded press and release.
                                textView.setClickable(true);
                                textView.onTouchEvent(motionEvent);
                                gesture = true;
                            }
                            // Every branch returns false so the row's own handling and the list's
                            // item click still take place after the events are copied to the text
                            // view.
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            // Moves reach the text view only while a gesture is running, so it
                            // never sees a move without a preceding down.
                            if (gesture)
                                textView.onTouchEvent(motionEvent);
                            return false;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            // The release ends the gesture and makes the text view non-clickable
                            // again; without a running gesture the up is ignored.
                            if (gesture) {
                                textView.onTouchEvent(motionEvent);
                                textView.setClickable(false);
                                gesture = false;
                            }
                            return false;

                        default:
                            return false;
                    }
                }
            });

            return layout;
        }
    }






    /**
     * Holds a display text, a full text, a history flag and an integer value for one list entry.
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
     * Shows text and full text as HTML, the history marker when flagged, and a check icon at the
     * selected position.
     */
    private class TextFullHistoryIntegerAdapter extends ArrayAdapter<TextFullHistoryInteger> {

        private final int resource;
        private final int selected;

        public TextFullHistoryIntegerAdapter(Context context, int resource, List<TextFullHistoryInteger> objects, int selected) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            TextFullHistoryInteger tfhi;
            try {
                tfhi = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(tfhi.text);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(tfhi.text);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            TextView textView = layout.findViewById(R.id.textfullhistoryintegeradapter_text);
            textView.setText(Html.fromHtml(tfhi.text));
            TextView fullTextView = layout.findViewById(R.id.textfullhistoryintegeradapter_full);
            fullTextView.setText(Html.fromHtml(tfhi.full));
            TextView historyTextView = layout.findViewById(R.id.textfullhistoryintegeradapter_full_history);
            // Both the history marker and the check icon are reset every time so recycled rows
            // carry nothing over from earlier items.
            historyTextView.setVisibility(tfhi.history ? View.VISIBLE : View.GONE);
            TextView doneTextView = layout.findViewById(R.id.textfullhistoryintegeradapter_selected);
            doneTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, position == selected ? (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text) : 0, 0);
            return layout;
        }
    }

}
