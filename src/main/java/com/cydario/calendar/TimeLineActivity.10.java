package com.cydario.calendar;
import android.graphics.drawable.Drawable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TimeLineActivity extends AppCompatActivity 
{
    // The popup window currently shown, if any; cleared when it is dismissed.
    PopupWindow popupWindowShown;
    
    TimeLineView timeLineView;

    boolean useDarkTheme = false;
    int colorScheme = 0;

    float screenDensityScale = 1.0f;

    private float listItemHeightSmall = 48.0f;
    
    private float popupWindowExtraWidth;
    private float popupWindowExtraHeight;
    private int popupWindowExtraHeightHalf;

    private int popupWindowExtraMarginLeft;
    private int popupWindowExtraMarginTop;

    private boolean dialogViewChanged;

    private LinearLayout dialogRoot;

    private static class TextInteger
    {
        public TextInteger(String t, int i)
        {
            text = t;
            integer = i;
        }

        public final String text;
        public final int integer;
    }

    private static class TextFullHistoryInteger
    {
        public TextFullHistoryInteger(String t, String f, boolean h, int i)
        {
            text = t;
            full = f;
            history = h;
            integer = i;
        }

        public final String text;
        public final String full;
        public final boolean history;
        public final int integer;
    }

    private long editEventStartTimeMillisMaxRecurrence;

    /**
     * Shows a popup for choosing how a monthly recurrence is anchored: by day of month (0), by the
     * Nth weekday of the month (1 to 4), or by the last such weekday (-1). Picking one updates the
     * event, its label, any end limit and the recurrence summary, and marks the dialog as changed.
     */
    private void selectRecurrenceFrequencySupplementMonth(final Event event, final TextView recurrenceFrequencySupplementMonthView, final TextView maxRecurrenceTextView, final TextView maxRecurrenceFullView, final TextView maxRecurrenceFullHistoryView, final LinearLayout recurrenceRecurrence, final TextView recurrenceRecurrenceView, final TextView recurrenceRecurrenceOffView, final TextView recurrenceMinFullView, final TextView recurrenceMinFullHistoryView, final TextView recurrenceMaxFullView, final TextView recurrenceMaxFullHistoryView, final TextView recurrenceOnView, final TextView recurrenceOffView, final long startTimeMillis, final long startDayStartMillis, final int startDay, final int startWeekday, int[] week, final int availHeight)
    {
        try
        {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            
            View optionsLayout = layoutInflater.inflate(R.layout.options_layout, null);
            
            final ListView listView = (ListView) optionsLayout.findViewById(R.id.options_listview);
            
            ArrayList<TextInteger> list = new ArrayList<TextInteger>();
            int selected = -1;
            
            // Day of month, then the matching week of month and, if applicable, the last week.
            list.add(new TextInteger(getDayString(startDay), 0));
            // Supplement 0 means "same day of month" and is always offered, so the list is never
            // empty.
            if (event.getRecurrenceFrequencySupplement() == 0)
                selected = list.size() - 1;
            // Only values 1 to 4 in week[0] add an Nth-weekday entry; any other value adds nothing
            // and leaves just the day-of-month entry.
            switch(week[0])
            {
                case 1:
                    list.add(new TextInteger(getFirstWeekString(startWeekday), 1));
                    if (event.getRecurrenceFrequencySupplement() == 1)
                        selected = list.size() - 1;
                    break;
                    
                case 2:
                    list.add(new TextInteger(getSecondWeekString(startWeekday), 2));
                    if (event.getRecurrenceFrequencySupplement() == 2)
                        selected = list.size() - 1;
                    break;
                    
                case 3:
                    list.add(new TextInteger(getThirdWeekString(startWeekday), 3));
                    if (event.getRecurrenceFrequencySupplement() == 3)
                        selected = list.size() - 1;
                    break;
                    
                case 4:
                    list.add(new TextInteger(getFourthWeekString(startWeekday), 4));
                    if (event.getRecurrenceFrequencySupplement() == 4)
                        selected = list.size() - 1;
                    break;
                    
                default:
                    break;
            }
            // week[1] == -1 marks the start day as falling in the last week of its month, so "last
            // weekday" can be offered in addition to the Nth one.
            if (week[1] == -1)
            {
                list.add(new TextInteger(getLastWeekString(startWeekday), -1));
                if (event.getRecurrenceFrequencySupplement() == -1)
                    selected = list.size() - 1;
            }
            
            // Final alias so the click listener can map a row position back to its supplement
            // value.
            final ArrayList<TextInteger> listFinal = list;
            
            ArrayAdapter<TextInteger> adapter = new TextIntegerAdapter(this, R.layout.textintegeradapter_layout, list, selected);
            listView.setAdapter(adapter);
            listView.setSelection(selected);
            
            // Number of rows that fit below the anchor, e.g. (1000 - 40) / 48 = 20 rows; the
            // result is truncated, so a partial row is dropped.
            int height = (int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall);
            height = Math.min(height, list.size());
            
            int width = (int) ((280.0f * screenDensityScale) + popupWindowExtraWidth);
            // Never wider than the timeline view minus the popup frame, so narrow screens still
            // show the whole popup.
            width = Math.min(width, timeLineView.getWidth() - (int) popupWindowExtraWidth);
            
            final PopupWindow popupWindow = new PopupWindow(optionsLayout, width, (int) (height * listItemHeightSmall + popupWindowExtraHeight), true);
            // When every entry fits, let the popup wrap its content instead of keeping the
            // computed fixed height.
            if (height == list.size())
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    popupWindowShown = null;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Guards against positions beyond the list, such as header or footer rows; the
                    // popup still closes.
                    if (position < listFinal.size())
                    {
                        int index = listFinal.get(position).integer;
                        event.setRecurrenceFrequencySupplement(index);
                        setRecurrenceFrequencySupplementMonthView(recurrenceFrequencySupplementMonthView, index, startDay, startWeekday);
                        
                        CalendarStrings calendarStrings = new CalendarStrings(TimeLineActivity.this);
                        Locale locale = CalendarPrefs.getLocale(TimeLineActivity.this);
                        long timeNow = System.currentTimeMillis();
                        
                        // A changed anchor shifts every occurrence date, so an existing end limit
                        // is recomputed to keep roughly the same end time.
                        if (event.getMaxRecurrence() != -1)
                        {
                            // Clear the limit first so the closest-occurrence lookup is not cut
                            // off by the old count.
                            event.setMaxRecurrence(-1);
                            int maxRecurrence = event.getClosestStartAndEndTimeMillis(editEventStartTimeMillisMaxRecurrence, false).recurrence;
                            // At least one occurrence is kept, e.g. if the closest match is
                            // occurrence 0 the limit becomes 1.
                            maxRecurrence = Math.max(maxRecurrence, 1);
                            event.setMaxRecurrence(maxRecurrence);
                            long maxRecStartTimeMillis = event.getStartTimeMillisUnconstrained(maxRecurrence);
                            maxRecurrenceTextView.setText(getResources().getQuantityString(R.plurals.general_recurrence, maxRecurrence, maxRecurrence));
                            
                            maxRecurrenceFullView.setText(event.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour ? calendarStrings.time(maxRecStartTimeMillis, startDayStartMillis): calendarStrings.dateLong(maxRecStartTimeMillis));
                            // The history marker shows only when the last occurrence lies before
                            // now.
                            maxRecurrenceFullHistoryView.setVisibility(maxRecStartTimeMillis >= timeNow ? View.GONE : View.VISIBLE);
                        }
                        
                        // The new pattern makes earlier per-occurrence exclusions meaningless, so
                        // all occurrences are re-enabled.
                        event.enableAllRecurrences();
                        // The recurrence summary is refreshed only when a start time is set
                        // (positive).
                        if (startTimeMillis > 0)
                            updateRecurrence(event, recurrenceRecurrence, recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView, startTimeMillis, calendarStrings, locale, timeNow);
                        
                        dialogViewChanged = true;
                    }
                    
                    popupWindow.dismiss();
                }
            });
            
            Drawable background = useDarkTheme ? Calendar.getDrawable(this, R.drawable.window_dark) : Calendar.getDrawable(this, R.drawable.window);
            
            popupWindow.setBackgroundDrawable(background);
            popupWindow.setOutsideTouchable(true);
            
            // Recorded before showing so other code can reach or dismiss the open popup; the
            // dismiss listener clears it again.
            popupWindowShown = popupWindow;
            
            // Negative offsets move the popup up and left by its frame margins so the list lies
            // over the anchor row instead of below it.
            popupWindow.showAsDropDown(recurrenceFrequencySupplementMonthView, -popupWindowExtraMarginLeft, -recurrenceFrequencySupplementMonthView.getHeight() - popupWindowExtraMarginTop);
        }
        catch (InflateException e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Error e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Exception e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
    }

    /**
     * Shows a popup for limiting a recurrence to 1 to 24 occurrences or leaving it endless; each
     * entry shows the start of that occurrence and whether it is already past.
     */
    private void selectMaxRecurrence(final Event event, final LinearLayout maxRecurrence, final TextView maxRecurrenceTextView, final TextView maxRecurrenceFullView, final TextView maxRecurrenceFullHistoryView, final LinearLayout recurrenceRecurrence, final TextView recurrenceRecurrenceView, final TextView recurrenceRecurrenceOffView, final TextView recurrenceMinFullView, final TextView recurrenceMinFullHistoryView, final TextView recurrenceMaxFullView, final TextView recurrenceMaxFullHistoryView, final TextView recurrenceOnView, final TextView recurrenceOffView, final long startTimeMillis, final long startDayStartMillis, final int availHeight)
    {
        try
        {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
        
            View optionsLayout = layoutInflater.inflate(R.layout.options_layout, null);
            
            final ListView listView = (ListView) optionsLayout.findViewById(R.id.options_listview);
            
            ArrayList<TextFullHistoryInteger> list = new ArrayList<TextFullHistoryInteger>();
            int selected = -1;
            
            CalendarStrings calendarStrings = new CalendarStrings(this);
            long timeNow = System.currentTimeMillis();
            
            // The offered range is fixed at 1 to 24 occurrences plus "endless".
            final int min = 1;
            final int max = 24;
            
            for (int i = min; i <= max; i += 1)
            {
                // Unconstrained start, so dates are listed even beyond any limit currently set on
                // the event.
                long maxRecStartTimeMillis = event.getStartTimeMillisUnconstrained(i);
                list.add(new TextFullHistoryInteger(getResources().getQuantityString(R.plurals.general_recurrence, i, i),
                        event.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour ? calendarStrings.time(maxRecStartTimeMillis, startDayStartMillis) : calendarStrings.dateShort(maxRecStartTimeMillis),
                        maxRecStartTimeMillis < timeNow,
                        i));
                if (event.getMaxRecurrence() == i)
                    selected = list.size() - 1;
            }
            // "Endless" is stored as -1 and has no date text and no history marker.
            list.add(new TextFullHistoryInteger(getString(R.string.general_endless),
                    "",
                    false,
                    -1));
            if (event.getMaxRecurrence() == -1)
                selected = list.size() - 1;
            
            // Fall back to the last entry when the current value is not listed.
            if (selected == -1)
                selected = list.size() - 1;
            
            final ArrayList<TextFullHistoryInteger> listFinal = list;
            
            ArrayAdapter<TextFullHistoryInteger> adapter = new TextFullHistoryIntegerAdapter(this, useDarkTheme ? R.layout.textfullhistoryintegeradapter_darklayout : R.layout.textfullhistoryintegeradapter_layout, list, selected);
            listView.setAdapter(adapter);
            listView.setSelection(selected);
            
            int height = (int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall);
            height = Math.min(height, list.size());
            
            // Wider than the month popup to fit the date column next to the count.
            int width = (int) ((392.0f * screenDensityScale) + popupWindowExtraWidth);
            width = Math.min(width, timeLineView.getWidth() - (int) popupWindowExtraWidth);
            
            final PopupWindow popupWindow = new PopupWindow(optionsLayout, width, (int) (height * listItemHeightSmall + popupWindowExtraHeight), true);
            if (height == list.size())
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    popupWindowShown = null;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position < listFinal.size())
                    {
                        CalendarStrings calendarStrings = new CalendarStrings(TimeLineActivity.this);
                        Locale locale = CalendarPrefs.getLocale(TimeLineActivity.this);
                        long timeNow = System.currentTimeMillis();
                        
                        int index = listFinal.get(position).integer;
                        
                        event.setMaxRecurrence(index);
                        
                        if (index == -1)
                        {
                            // 0 means no end time is remembered; the month popup reads this value
                            // when it recomputes a limit.
                            editEventStartTimeMillisMaxRecurrence = 0;
                            
                            maxRecurrenceTextView.setText(R.string.general_endless);
                            maxRecurrenceFullView.setText("");
                            maxRecurrenceFullHistoryView.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Remember the end time of the chosen limit so a later change of
                            // monthly anchor can find the nearest matching occurrence again.
                            editEventStartTimeMillisMaxRecurrence = event.getStartTimeMillisUnconstrained(index);
                            maxRecurrenceTextView.setText(getResources().getQuantityString(R.plurals.general_recurrence, index, index));
                            
                            maxRecurrenceFullView.setText(event.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour ? calendarStrings.time(editEventStartTimeMillisMaxRecurrence, startDayStartMillis): calendarStrings.dateLong(editEventStartTimeMillisMaxRecurrence));
                            maxRecurrenceFullHistoryView.setVisibility(editEventStartTimeMillisMaxRecurrence < timeNow ? View.VISIBLE : View.GONE);
                        }
                        
                        // Changing the limit re-enables every occurrence before the summary is
                        // rebuilt.
                        event.enableAllRecurrences();
                        if (startTimeMillis > 0)
                            updateRecurrence(event, recurrenceRecurrence, recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView, startTimeMillis, calendarStrings, locale, timeNow);
                        
                        dialogViewChanged = true;
                    }
                    
                    popupWindow.dismiss();
                }
            });
            
            Drawable background = useDarkTheme ? Calendar.getDrawable(this, R.drawable.window_dark) : Calendar.getDrawable(this, R.drawable.window);
            
            popupWindow.setBackgroundDrawable(background);
            popupWindow.setOutsideTouchable(true);
            
            popupWindowShown = popupWindow;
            
            popupWindow.showAsDropDown(maxRecurrence, -popupWindowExtraMarginLeft, -maxRecurrence.getHeight() - popupWindowExtraMarginTop);
        } 
        catch (InflateException e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Error e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Exception e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
    }

    private final ArrayList<TextFullHistoryInteger> notificationList;

    private NotificationAdapter notificationAdapter;

    private TextView noNotificationView;
    private ListView notificationListView;
    private TextView addNotificationView;

    private TextView notificationIconView;

    private int extraMargin;

    /**
     * Shows a small popup next to a notification row with a remove button; removing rebuilds the
     * sorted list and adjusts the layout for the empty or non-empty case.
     */
    private void optionsNotification(View view, final int index, final View root, final TextView dialogTooltip)
    {
        try
        {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);

            View optionsLayout = layoutInflater.inflate(useDarkTheme ? R.layout.notificationoptions_darklayout : R.layout.notificationoptions_layout, null);

            ImageButton remove = (ImageButton) optionsLayout.findViewById(R.id.notificationoptions_remove);

            // The initial size of one 48 dp button plus frame is replaced right away by
            // wrap-content, so only the frame constants matter here.
            final PopupWindow popupWindow = new PopupWindow(optionsLayout, (int) ((48.0f * screenDensityScale) + popupWindowExtraWidth), (int) ((1 * 48.0f * screenDensityScale) + popupWindowExtraHeight), true);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    // Any tooltip raised from the remove button is closed together with the popup.
                    dismissDialogTooltip(dialogTooltip);
                    
                    popupWindowShown = null;
                }
            });

            remove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismiss first so the popup and its tooltip are gone before the dialog layout
                    // changes.
                    popupWindow.dismiss();

                    // Works on a copy; index refers to the position in notificationList when the
                    // popup was opened.
                    ArrayList<TextFullHistoryInteger> list = new ArrayList<TextFullHistoryInteger>(notificationList);
                    list.remove(index);
                    
                    // Descending by integer value.
                    Collections.sort(list, new Comparator<TextFullHistoryInteger>()
                    {
                        @Override
                        public int compare(TextFullHistoryInteger one, TextFullHistoryInteger another)
                        {
                            return one.integer < another.integer ? 1 : one.integer > another.integer ? -1 : 0;
                        }
                    });
                    
                    notificationAdapter.clear();
                    notificationAdapter.addAll(list);
                    notificationAdapter.notifyDataSetChanged();
                    
                    // No notifications left: hide the list, show the placeholder and drop the
                    // extra top margins.
                    if (notificationList.size() == 0)
                    {
                        notificationListView.setVisibility(View.GONE);
                        noNotificationView.setVisibility(View.VISIBLE);
                        
                        LinearLayout.LayoutParams notificationIconViewLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                        notificationIconViewLayoutParams.setMargins(0, 0, 0, 0);
                        notificationIconView.setLayoutParams(notificationIconViewLayoutParams);
                        notificationIconView.requestLayout();
                        
                        LinearLayout.LayoutParams addNotificationLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                        addNotificationLayoutParams.setMargins(0, 0, 0, 0);
                        addNotificationView.setLayoutParams(addNotificationLayoutParams);
                        addNotificationView.requestLayout();
                    }
                    else
                    {
                        ViewGroup.LayoutParams lp = notificationListView.getLayoutParams();
                        // Shows at most 10 rows when the dialog root already has children,
                        // otherwise at most 3; e.g. 3 rows of 48 gives 144.5, truncated to 144,
                        // with 0.5 added for rounding.
                        lp.height = (int) (listItemHeightSmall * Math.min(notificationList.size(), dialogRoot.getChildCount() > 0 ? 10 : 3) + 0.5f);
                        notificationListView.setLayoutParams(lp);
                        
                        LinearLayout.LayoutParams notificationIconViewLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                        // With a list present, the icon and the add button are shifted down by
                        // extraMargin.
                        notificationIconViewLayoutParams.setMargins(0, extraMargin, 0, 0);
                        notificationIconView.setLayoutParams(notificationIconViewLayoutParams);
                        notificationIconView.requestLayout();
                        
                        LinearLayout.LayoutParams addNotificationLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                        addNotificationLayoutParams.setMargins(0, extraMargin, 0, 0);
                        addNotificationView.setLayoutParams(addNotificationLayoutParams);
                        addNotificationView.requestLayout();
                    }
                    
                    dialogViewChanged = true;
                }
            });
            
            remove.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returning true consumes the long click so the tooltip does not also trigger
                    // a normal click.
                    showDialogTooltip(root, dialogTooltip, v, v.getContentDescription(), 5, false);

                    return true;
                }
            });
            
            remove.setOnHoverListener(new View.OnHoverListener()
            {
                @Override
                public boolean onHover(View v, MotionEvent event)
                {
                    // Both entering and leaving hover close a previous tooltip, so at most one is
                    // shown.
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
                    {
                        dismissDialogTooltip(dialogTooltip);
                    }
    
                    // Only hover entry shows a tooltip; exit just leaves it closed.
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER)
                    {
                        showDialogTooltip(root, dialogTooltip, v, v.getContentDescription(), 5, true);
                    }
    
                    return true;
                }
            });

            Drawable background = useDarkTheme ? Calendar.getDrawable(this, R.drawable.window_dark) : Calendar.getDrawable(this, R.drawable.window);

            popupWindow.setBackgroundDrawable(background);
            popupWindow.setOutsideTouchable(true);
            
            popupWindowShown = popupWindow;

            // Placed to the right of the row, shifted up by the row height and half the frame so
            // it lines up with the row.
            popupWindow.showAsDropDown(view, view.getWidth(), -view.getHeight() - popupWindowExtraHeightHalf);
        }
        catch (InflateException e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Error e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Exception e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
    }
}
