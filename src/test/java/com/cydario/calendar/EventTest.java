/*
 * Checks Event's recurrence arithmetic under Robolectric. Each case builds a one-hour event with a
 * frequency, a supplement bit set and a maximum, then asks for three things: the start and end of
 * a numbered recurrence, the first recurrence at or after a time, and whether the frequency fits
 * the event's length.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * GregorianCalendar counts months from 0, so at(2026, 2, 2, 9) is 2 March 2026 at 09:00 in the
     * default time zone, with minutes, seconds and milliseconds zero.
     */
    private static long at(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month, day, hour, 0).getTimeInMillis();
    }

    private static Event event(long start, Event.Recurrence.Frequency frequency, int supplement, int maxRecurrence) {
        // Every event lasts exactly one hour (3600000 ms), which the end-time assertions rely on.
        Event event = new Event(new Layer(0), start, start + 3600000L, Event.Duration.Minutes);
        event.setRecurrenceFrequency(frequency);
        event.setRecurrenceFrequencySupplement(supplement);
        event.setMaxRecurrence(maxRecurrence);
        return event;
    }

    @Test
    public void recurrencesFollowFrequencySupplementMaximumAndDisabledOnes() {
        // every week on Monday and Wednesday, starting Monday 2 March 2026: one recurrence per chosen day
        Event weekly = event(at(2026, 2, 2, 9), Event.Recurrence.Frequency.EveryWeek,
                Event.Recurrence.Week.Monday | Event.Recurrence.Week.Wednesday, Event.MaxRecurrence.Endless);
        // Recurrence 0 is the start itself, so recurrence 1 is the Wednesday of the same week, 4
        // March.
        assertEquals(at(2026, 2, 4, 9), weekly.getStartAndEndTimeMillis(1).startTimeMillis);
        assertEquals(at(2026, 2, 9, 9), weekly.getStartAndEndTimeMillis(2).startTimeMillis);
        // Recurrence 3 is the Wednesday of the second week, 11 March, and its end is one hour
        // after 09:00.
        assertEquals(at(2026, 2, 11, 10), weekly.getStartAndEndTimeMillis(3).endTimeMillis);

        // every month on the last Friday, starting Friday 27 March 2026
        Event monthly = event(at(2026, 2, 27, 18), Event.Recurrence.Frequency.EveryMonth, Event.Recurrence.MonthYear.Last, 2);
        // Month index 3 is April, and 24 April 2026 is its last Friday. Index 4 gives 29 May, the
        // last Friday of May.
        assertEquals(at(2026, 3, 24, 18), monthly.getStartAndEndTimeMillis(1).startTimeMillis);
        assertEquals(at(2026, 4, 29, 18), monthly.getStartAndEndTimeMillis(2).startTimeMillis);
        // the maximum caps the recurrences: there is no fourth one
        assertEquals(2, monthly.getStartAndEndTimeMillis(3).recurrence);
        // Searching from 1 June finds nothing, because both allowed recurrences fall before it.
        assertNull(monthly.getFirstStartAndEndTimeMillis(at(2026, 5, 1, 0), true));

        // a disabled recurrence is skipped when looking for the next one
        Event daily = event(at(2026, 0, 1, 8), Event.Recurrence.Frequency.EveryDay, 0, Event.MaxRecurrence.Endless);
        daily.disableRecurrence(3);
        // From 3 January at 12:00 the next start would be recurrence 3, on 4 January at 08:00.
        // That one is disabled, so the search moves on to recurrence 4, on 5 January.
        Event.StartAndEndTimeMillis next = daily.getFirstStartAndEndTimeMillis(at(2026, 0, 3, 12), true);
        assertEquals(4, next.recurrence);
        assertEquals(at(2026, 0, 5, 8), next.startTimeMillis);

        // an event as long as its interval cannot recur that often
        Event long_ = event(at(2026, 0, 1, 8), Event.Recurrence.Frequency.EveryDay, 0, Event.MaxRecurrence.Endless);
        // Stretching the event to 24 hours makes it exactly as long as the daily interval.
        long_.setStartAndEndTimeMillis(at(2026, 0, 1, 8), at(2026, 0, 2, 8));
        assertFalse(long_.verifyRecurrenceFrequency());
        // The failed check also resets the frequency to Once.
        assertEquals(Event.Recurrence.Frequency.Once, long_.getRecurrenceFrequency());
    }
}
