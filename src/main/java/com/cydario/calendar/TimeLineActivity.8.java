package com.cydario.calendar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TimeLineActivity extends AppCompatActivity {
    boolean useDarkTheme = false;
    private int editEventRecurrence;
    private NotificationAdapter notificationAdapter;
    private final ArrayList<TextFullHistoryInteger> notificationList;
    
    // Classe simple per i dati delle notifiche
    private static class TextFullHistoryInteger {
        public final String text;
        public final String full;
        /**
         * True only when the option's reminder moment is already before now; always false when the
         * list was built with history set.
         */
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
     * Builds the reminder choices for one event, ordered from the longest offset down to "on time"
     * (offset 0). For a recurrence above zero the times are measured from that occurrence's start,
     * otherwise from the event's own start. With history set, the full time text is empty and no
     * option is flagged as past.
     */
    private List<TextFullHistoryInteger> getNotificationList(Event event, int recurrence, boolean history) {
        CalendarStrings strings = new CalendarStrings(this);
        Locale locale = CalendarPrefs.getLocale(this);
        List<TextFullHistoryInteger> notificationList = new ArrayList<>();
        long startTimeMillis;
        if (recurrence > 0) {
            startTimeMillis = event.getStartAndEndTimeMillis(recurrence).startTimeMillis;
        } else {
            startTimeMillis = event.getStartTimeMillis();
        }
        long now = System.currentTimeMillis();
        switch (event.getDuration()) {
            case Minutes:
                // Minute-length events get 12 down to 2 hours, then 90, 60, 45, 30, 20, 15, 10 and
                // 5 minutes, so the offsets keep falling in a strict order; a new step should be
                // placed to keep that order.
                for (int i = 12; i >= 2; i--) {
                    notificationList.add(
                            new TextFullHistoryInteger(
                                    getResources().getQuantityString(R.plurals.general_hour, i, i),
                                    (history ? "" : strings.full(startTimeMillis - ((long) i * 60L * 60L * 1000L), locale, false)),
                                    (!history && startTimeMillis - ((long) i * 60L * 60L * 1000L) < now),
                                    i * 60
                            )
                    );
                }
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 90, 90),
                                (history ? "" : strings.full(startTimeMillis - (90L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (90L * 60L * 1000L) < now),
                                90)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_hour, 1, 1),
                                (history ? "" : strings.full(startTimeMillis - (60L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (60L * 60L * 1000L) < now),
                                60)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 45, 45),
                                (history ? "" : strings.full(startTimeMillis - (45L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (45L * 60L * 1000L) < now),
                                 45)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 30, 30),
                                (history ? "" : strings.full(startTimeMillis - (30L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (30L * 60L * 1000L) < now),
                                30)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 20, 20),
                                (history ? "" : strings.full(startTimeMillis - (20L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (20L * 60L * 1000L) < now),
                                20)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 15, 15),
                                (history ? "" : strings.full(startTimeMillis - (15L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (15L * 60L * 1000L) < now),
                                15)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 10, 10),
                                (history ? "" : strings.full(startTimeMillis - (10L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (10L * 60L * 1000L) < now),
                                10)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 5, 5),
                                (history ? "" : strings.full(startTimeMillis - (5L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (5L * 60L * 1000L) < now),
                                5)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getString(R.string.general_on_time),
                                (history ? "" : strings.full(startTimeMillis, locale, false)),
                                (!history && startTimeMillis < now),
                                0)
                );
                break;
            case Days:
            case Weeks:
            case Months:
            case Years:
                // Every other listed duration gets whole hours from 18 down to 1 and then "on
                // time"; any duration not listed falls to the default branch and gets an empty
                // list.
                for (int i = 18; i >= 1; i--) {
                    notificationList.add(
                            new TextFullHistoryInteger(
                                    getResources().getQuantityString(R.plurals.general_hour, i, i),
                                    (history ? "" : strings.full(startTimeMillis - ((long) i * 60L * 60L * 1000L), locale, false)),
                                    (!history && startTimeMillis - ((long) i * 60L * 60L * 1000L) < now),
                                    i * 60
                            )
                    );
                }
                notificationList.add(
                        new TextFullHistoryInteger(
                                getString(R.string.general_on_time),
                                (history ? "" : strings.full(startTimeMillis, locale, false)),
                                (!history && startTimeMillis < now),
                                0)
                );
                break;
            default:
                break;
        }
        return notificationList;
    }
    
    /**
     * Same choices with every offset already present in discardList removed, for example so the
     * same reminder is not offered twice. An empty discardList keeps everything.
     */
    private List<TextFullHistoryInteger> getNotificationList(Event event, int recurrence, boolean history, List<TextFullHistoryInteger> discardList) {
        List<TextFullHistoryInteger> notificationList = new ArrayList<>();
        for (TextFullHistoryInteger notification : getNotificationList(event, recurrence, history)) {
            boolean add = true;
            Iterator<TextFullHistoryInteger> iterator = discardList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().integer == notification.integer) {
                    add = false;
                    break;
                }
            }
            if (add) {
                notificationList.add(notification);
            }
        }
        return notificationList;
    }
    
    /**
     * Like the discarding variant, but the entry whose offset equals keepOne's is always kept even
     * when discardList holds it, so an entry being edited can keep its current value. keepOne must
     * not be null.
     */
    private List<TextFullHistoryInteger> getNotificationList(Event event, int recurrence, boolean history, List<TextFullHistoryInteger> discardList, TextFullHistoryInteger keepOne) {
        List<TextFullHistoryInteger> notificationList = new ArrayList<>();
        for (TextFullHistoryInteger notification : getNotificationList(event, recurrence, history)) {
            if (notification.integer == keepOne.integer) {
                notificationList.add(notification);
            } else {
                boolean add = true;
                for (TextFullHistoryInteger discard : discardList) {
                    if (discard.integer == notification.integer) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    notificationList.add(notification);
                }
            }
        }
        return notificationList;
    }
    
    private void updateRecurrence(
            Event event,
            LinearLayout layoutRecurrence,
            TextView textViewRecurrence,
            TextView textViewNotRecurrent,
            TextView textViewStartTime,
            TextView textViewStartTimePast,
            TextView textViewEndTime,
            TextView textViewEndTimePast,
            TextView textViewTime,
            TextView textViewBegin,
            long closestTimeToFixedTimeInMillis,
            CalendarStrings strings,
            Locale locale,
            long now) {
        
        // Picks the occurrence nearest the given time; recurrence 0 means the base event and hides
        // the recurrence block, while the time rows and the adapter stay as they are.
        Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getClosestStartAndEndTimeMillis(closestTimeToFixedTimeInMillis, false);
        
        if (startAndEndTimeMillis.recurrence == 0) {
            layoutRecurrence.setVisibility(View.GONE);
        } else {
            layoutRecurrence.setVisibility(View.VISIBLE);
            textViewBegin.setVisibility(View.VISIBLE);
            textViewTime.setVisibility(View.GONE);
            String startTime = strings.full(startAndEndTimeMillis.startTimeMillis, locale, false);
            String endTime = strings.full(startAndEndTimeMillis.endTimeMillis, locale, true);
            textViewStartTime.setText(startTime);
            // The "past" markers appear only for times strictly before now; a time equal to now
            // counts as not past.
            textViewStartTimePast.setVisibility(startAndEndTimeMillis.startTimeMillis < now ? View.VISIBLE : View.GONE);
            textViewEndTime.setText(endTime);
            textViewEndTimePast.setVisibility((startAndEndTimeMillis.endTimeMillis < now ? View.VISIBLE : View.GONE));
            textViewRecurrence.setText(
                    getString(
                            R.string.general_recurrence,
                            startAndEndTimeMillis.recurrence
                    )
            );
            textViewRecurrence.setTextColor(
                    Calendar.getColor(
                            this,
                            useDarkTheme ?
                                    R.color.dark_primary_text :
                                    R.color.light_primary_text
                    )
            );
            textViewNotRecurrent.setVisibility(View.GONE);
            // Remembers which occurrence is being shown so a later edit applies to it.
            editEventRecurrence = startAndEndTimeMillis.recurrence;
            List<TextFullHistoryInteger> notificationList = getNotificationList(
                    event,
                    startAndEndTimeMillis.recurrence,
                    false);
            // Keeps the order of this.notificationList, not the order of the freshly built list,
            // and drops any saved offset that the new occurrence's list does not offer; the inner
            // break stops one saved entry from adding more than one option.
            List<TextFullHistoryInteger> notificationListRecurrent = new ArrayList<>();
            // The texts and past flags are taken from the list built for the shown occurrence, so
            // the adapter shows times relative to that occurrence rather than the original start.
            for (TextFullHistoryInteger notificationListEvent : this.notificationList) {
                for (TextFullHistoryInteger notification : notificationList) {
                    if (notification.integer == notificationListEvent.integer) {
                        notificationListRecurrent.add(notification);
                        break;
                    }
                }
            }
            
            // The adapter is cleared and refilled before it is told to refresh, so the view never
            // shows old entries mixed with new ones.
            notificationAdapter.clear();
            notificationAdapter.addAll(notificationListRecurrent);
            notificationAdapter.notifyDataSetChanged();
        }
    }
}
