/*
 * Models one calendar entry: its time span, a duration class, a recurrence rule with excluded
 * recurrences, reminder offsets and free-text location, attendee, description and attachment data,
 * plus a line-tagged text format and a clipboard file holding a single entry. Recurrences are
 * never stored; every query computes recurrence n from the original start through
 * getStartTimeMillis, which dispatches to add helpers that share one GregorianCalendar and apply
 * the same daylight-saving correction. The first, closest and next-notification lookups build on
 * that, bounded by maxRecurrence and skipping disabled indices. readFromFile must consume exactly
 * the line order that both writeToFile overloads produce.
 */
package com.cydario.calendar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

//
// The Event class.
//

@SuppressWarnings("CanBeFinal")
public class Event {

    private static final String TAG = "Calendar";

    private static final boolean log = false;

    /**
     * Millisecond spans used by the recurrence estimates in getFirstStartAndEndTimeMillis and by
     * the daylight-saving checks; these int products stay inside the int range, the largest being
     * one week at 604,800,000.
     */
    private static final long oneMinute = 60 * 1000;
    private static final long oneHour = 60 * 60 * 1000;
    private static final long oneDay = 24 * 60 * 60 * 1000;
    private static final long oneWeek = 7 * 24 * 60 * 60 * 1000;
    /**
     * Month and year use their longest lengths, 31 and 366 days, with a long factor because 31
     * days is 2,678,400,000 ms, beyond the int range. Dividing elapsed time by the longest span
     * makes the recurrence estimate tend to fall short rather than overshoot, which suits the loop
     * there that only steps forward.
     */
    private static final long oneMonthMax = 31L * 24 * 60 * 60 * 1000;
    private static final long oneYearMax = 366L * 24 * 60 * 60 * 1000;

    /**
     * Marks an event with no assigned id; modified() ignores such events, and the clones that
     * create new entries get this value. getNextNotificationTimeMillis also returns it for an
     * empty notification list, the same value as its nothing-found result.
     */
    public static final long invalidId = Long.MAX_VALUE;

    /**
     * Result of a recurrence lookup: the recurrence index together with that recurrence's computed
     * start and end.
     */
    public static class StartAndEndTimeMillis {

        /**
         * Zero-based index; 0 for a one-time event or the original occurrence, n for the span
         * reached by applying the frequency n times to the original start.
         */
        public final int recurrence;
        public final long startTimeMillis;
        public final long endTimeMillis;

        /**
         * Used for one-time events and whenever the original occurrence is the answer, so the
         * index is 0.
         */
        public StartAndEndTimeMillis(long startTimeMillis, long endTimeMillis) {
            recurrence = 0;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
        }

        public StartAndEndTimeMillis(int recurrence, long startTimeMillis, long endTimeMillis) {
            this.recurrence = recurrence;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
        }
    }

    /**
     * Granularity of the event: verifyRecurrenceFrequency forbids any recurrence for Years, and
     * verifyNotification offers minute-based reminder offsets for Minutes and hour-based ones for
     * the others.
     */
    public enum Duration {
        Years,
        Months,
        Weeks,
        Days,
        Minutes
    }

    /**
     * Holder for the frequency and for the constants that give recurrenceFrequencySupplement its
     * meaning under each frequency.
     */
    public static class Recurrence {

        /**
         * Declared from longest to shortest interval; only the codes from recurrenceFrequencyToInt
         * are saved, so the declaration order does not affect stored files.
         */
        public enum Frequency {
            EveryYear,
            Every11Month,
            Every10Month,
            Every9Month,
            Every8Month,
            Every7Month,
            Every6Month,
            Every5Month,
            Every4Month,
            Every3Month,
            Every2Month,
            EveryMonth,
            Every3Week,
            Every2Week,
            EveryWeek,
            Every6Day,
            Every5Day,
            Every4Day,
            Every3Day,
            Every2Day,
            EveryDay,
            EveryHour,
            Once
        }

        /**
         * Supplement for Once, hourly and daily rules; verifyRecurrenceFrequency writes it back
         * when it resets an invalid rule.
         */
        public static class OnceHourDay {
            public static final int None = 0;
        }

        /**
         * One bit per weekday in GregorianCalendar.DAY_OF_WEEK order, Sunday = 1 up to Saturday =
         * 64, so the full week is 127. With two or more bits set a weekly rule repeats on each
         * chosen day; with None or one bit it repeats on the start's weekday only.
         */
        public static class Week {
            public static final int None = 0;
            public static final int Sunday = 1 << 0;
            public static final int Monday = 1 << 1;
            public static final int Tuesday = 1 << 2;
            public static final int Wednesday = 1 << 3;
            public static final int Thursday = 1 << 4;
            public static final int Friday = 1 << 5;
            public static final int Saturday = 1 << 6;
        }

        /**
         * Supplement for monthly and yearly rules: Day keeps the day of the month and sends
         * getStartTimeMillis to plain month addition, First to Fourth pick the n-th occurrence of
         * the start's weekday, and Last, the only negative value, picks the final one in the
         * month.
         */
        public static class MonthYear {
            public static final int Day = 0;
            public static final int First = 1;
            public static final int Second = 2;
            public static final int Third = 3;
            public static final int Fourth = 4;
            public static final int Last = -1;
        }
    }

    /**
     * Special values of maxRecurrence, which otherwise holds the highest allowed recurrence index,
     * inclusive; Once = 0 allows only the original occurrence and Endless = -1 turns off every
     * upper-bound check.
     */
    public static class MaxRecurrence {

        public static final int Once = 0;
        public static final int Endless = -1;
    }

    /**
     * Integer codes for the file format; they do not follow the enum declaration order, so this
     * and intToDuration must change together or saved files are read back with the wrong duration.
     */
    public static int durationToInt(Duration duration) {
        switch (duration) {
            case Days:
                return 1;
            case Weeks:
                return 2;
            case Months:
                return 3;
            case Years:
                return 4;
            case Minutes:
            default:
                return 0;
        }
    }

    /**
     * Inverse of durationToInt; any unknown code, including one from a damaged file, falls back to
     * Minutes instead of throwing.
     */
    public static Duration intToDuration(int duration) {
        switch (duration) {
            case 1:
                return Duration.Days;
            case 2:
                return Duration.Weeks;
            case 3:
                return Duration.Months;
            case 4:
                return Duration.Years;
            case 0:
            default:
                return Duration.Minutes; // Default.
        }
    }

    /**
     * File codes grouped by unit: 1 for hours, 10 to 15 for days, 20 to 22 for weeks, 30 to 40 for
     * months, 50 for a year and 0 for Once; the switch covers every constant, and the final return
     * only satisfies the compiler.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public static int recurrenceFrequencyToInt(Recurrence.Frequency recurrenceFrequency) {
        switch (recurrenceFrequency) {
            case EveryHour:
                return 1;
            case EveryDay:
                return 10;
            case Every2Day:
                return 11;
            case Every3Day:
                return 12;
            case Every4Day:
                return 13;
            case Every5Day:
                return 14;
            case Every6Day:
                return 15;
            case EveryWeek:
                return 20;
            case Every2Week:
                return 21;
            case Every3Week:
                return 22;
            case EveryMonth:
                return 30;
            case Every2Month:
                return 31;
            case Every3Month:
                return 32;
            case Every4Month:
                return 33;
            case Every5Month:
                return 34;
            case Every6Month:
                return 35;
            case Every7Month:
                return 36;
            case Every8Month:
                return 37;
            case Every9Month:
                return 38;
            case Every10Month:
                return 39;
            case Every11Month:
                return 40;
            case EveryYear:
                return 50;
            case Once:
                return 0;
        }
        return 0;
    }

    /**
     * Inverse of recurrenceFrequencyToInt; a code outside the table, such as 16, yields Once, so
     * an unreadable rule degrades to a one-time event.
     */
    public static Recurrence.Frequency intToRecurrenceFrequency( int recurrenceFrequency ) {
        switch( recurrenceFrequency ) {
            case 1:
                return Recurrence.Frequency.EveryHour;
            case 10:
                return Recurrence.Frequency.EveryDay;
            case 11:
                return Recurrence.Frequency.Every2Day;
            case 12:
                return Recurrence.Frequency.Every3Day;
            case 13:
                return Recurrence.Frequency.Every4Day;
            case 14:
                return Recurrence.Frequency.Every5Day;
            case 15:
                return Recurrence.Frequency.Every6Day;
            case 20:
                return Recurrence.Frequency.EveryWeek;
            case 21:
                return Recurrence.Frequency.Every2Week;
            case 22:
                return Recurrence.Frequency.Every3Week;
            case 30:
                return Recurrence.Frequency.EveryMonth;
            case 31:
                return Recurrence.Frequency.Every2Month;
            case 32:
                return Recurrence.Frequency.Every3Month;
            case 33:
                return Recurrence.Frequency.Every4Month;
            case 34:
                return Recurrence.Frequency.Every5Month;
            case 35:
                return Recurrence.Frequency.Every6Month;
            case 36:
                return Recurrence.Frequency.Every7Month;
            case 37:
                return Recurrence.Frequency.Every8Month;
            case 38:
                return Recurrence.Frequency.Every9Month;
            case 39:
                return Recurrence.Frequency.Every10Month;
            case 40:
                return Recurrence.Frequency.Every11Month;
            case 50:
                return Recurrence.Frequency.EveryYear;
            case 0:
            default:
                return Recurrence.Frequency.Once; // Default.
        }
    }

    /**
     * Passed unchanged to every copy; readClipboardEvent builds its event with a null layer.
     */
    private Layer layer;

    /**
     * Persistent identifier, or invalidId until one is assigned; modified() checks it before
     * recording edits.
     */
    private long id;
    /**
     * Freshly random for each new event and for clone(long, long, Duration) and clone(int);
     * clone() and clone(Event) keep the source's value.
     */
    private UUID uuid; // 128 bit, 16 bytes.
    private String name;

    /**
     * Span of the original occurrence, recurrence 0; every later recurrence is derived from
     * startTimeMillis and keeps the length end minus start.
     */
    private long startTimeMillis;
    private long endTimeMillis;

    /**
     * Takes no part in the time arithmetic; it only gates allowed recurrences and notification
     * offsets.
     */
    private Duration duration;

    private Recurrence.Frequency recurrenceFrequency;
    // Week bitmask for weekly recurrences, MonthYear value for monthly and yearly recurrences.
    private int recurrenceFrequencySupplement;
    /**
     * Recurrence index this one-time event was split off from, set only by clone(int); otherwise
     * -1, and the constructors reset it to -1.
     */
    private int cloneOfRecurrence;
    /**
     * Highest allowed recurrence index, inclusive, or a MaxRecurrence constant; every lookup
     * clamps to it or stops at it.
     */
    private int maxRecurrence;
    /**
     * Indices of skipped recurrences; the set is final and refilled in place, so a reference
     * obtained from getDisabledRecurrenceSet keeps reflecting this event.
     */
    private final HashSet< Integer > disabledRecurrenceSet = new HashSet<>();

    /**
     * Reminder offsets in milliseconds before a start, so an alert falls at start minus offset;
     * being a list it can hold duplicates.
     */
    private final ArrayList<Long> notificationList = new ArrayList<>();

    private String location;

    /**
     * Text form derived from attendeeList; setAttendeeList and readFromFile rebuild it so the two
     * stay in step.
     */
    private String attendeeString;
    private final ArrayList<Attendee> attendeeList = new ArrayList<>();

    private String description;

    /**
     * Text form derived from attachmentList, rebuilt by setAttachmentList and readFromFile.
     */
    private String attachmentString;
    private final ArrayList< Attachment > attachmentList = new ArrayList<>();

    /**
     * Set by modified() only once the event has an id, and saved as 1 or 0.
     */
    private boolean modified;

    /**
     * Each helper overwrites its time and fields, so no method may rely on its state surviving a
     * call to another method of this object.
     */
    private final GregorianCalendar gregorianCalendar = new GregorianCalendar(); // Reused for all calendar calculations.

    //
    // constructor.
    //

    public Event( Layer layer, long startTimeMillis, long endTimeMillis, Duration duration ) {
        // A brand-new event: a one-time occurrence with a random uuid, no id, empty texts and
        // empty collections, and not a clone of any recurrence.
        this.layer = layer;

        id = invalidId;
        uuid = UUID.randomUUID();
        name = "";
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.duration = duration;
        recurrenceFrequency = Recurrence.Frequency.Once;
        recurrenceFrequencySupplement = 0;
        maxRecurrence = MaxRecurrence.Once;
        cloneOfRecurrence = -1;
        location = "";
        attendeeString = "";
        description = "";
        attachmentString = "";
        modified = false;
    }

    /**
     * Full constructor used by the clone methods and readFromFile. Collections are copied into
     * this event's own final containers, so later changes to the caller's set or lists do not
     * reach it, while the element objects themselves are shared; a null collection leaves the
     * container empty.
     */
    public Event( Layer layer, long id, UUID uuid, String name, long startTimeMillis, long endTimeMillis, Duration duration, Recurrence.Frequency recurrenceFrequency, int recurrenceFrequencySupplement, int maxRecurrence, Set< Integer > disabledRecurrenceSet, List< Long > notificationList, String location, String attendeeString, List< Attendee > attendeeList, String description, String attachmentString, List< Attachment > attachmentList, boolean modified ) {

        this.layer = layer;
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.duration = duration;
        this.recurrenceFrequency = recurrenceFrequency;
        this.recurrenceFrequencySupplement = recurrenceFrequencySupplement;
        // Always -1 here; clone(int) sets the index after construction.
        cloneOfRecurrence = -1;
        this.maxRecurrence = maxRecurrence;
        if( disabledRecurrenceSet != null ) this.disabledRecurrenceSet.addAll( disabledRecurrenceSet );
        if( notificationList != null ) this.notificationList.addAll( notificationList );
        this.location = location;
        this.attendeeString = attendeeString;
        if( attendeeList != null ) this.attendeeList.addAll( attendeeList );
        this.description = description;
        this.attachmentString = attachmentString;
        if( attachmentList != null ) this.attachmentList.addAll( attachmentList );
        this.modified = modified;
    }

    //
    // clone().
    //

    // Copy all data.
    public Event clone() {
        // Keeps id and uuid, so the copy stands for the same stored event; cloneOfRecurrence is
        // not carried over because the constructor resets it, unlike clone(Event).
        return new Event( layer, id, uuid, name, startTimeMillis, endTimeMillis, duration, recurrenceFrequency, recurrenceFrequencySupplement, maxRecurrence, disabledRecurrenceSet, notificationList, location, attendeeString, attendeeList, description, attachmentString, attachmentList, modified );
    }

    /**
     * Overwrites this event in place with the source's data while keeping this object's own
     * collections and calendar; unlike clone(), cloneOfRecurrence is copied.
     */
    public void clone( Event event ) {

        layer = event.getLayer();
        id = event.getId();
        uuid = event.getUUID();
        name = event.getName();
        startTimeMillis = event.getStartTimeMillis();
        endTimeMillis = event.getEndTimeMillis();
        // Duration is not copied.
        recurrenceFrequency = event.getRecurrenceFrequency();
        recurrenceFrequencySupplement = event.getRecurrenceFrequencySupplement();
        disabledRecurrenceSet.clear();
        disabledRecurrenceSet.addAll( event.getDisabledRecurrenceSet() );
        cloneOfRecurrence = event.getCloneOfRecurrence();
        maxRecurrence = event.getMaxRecurrence();
        notificationList.clear();
        notificationList.addAll( event.getNotificationList() );
        location = event.getLocation();
        attendeeString = event.getAttendeeString();
        attendeeList.clear();
        attendeeList.addAll( event.getAttendeeList() );
        description = event.getDescription();
        attachmentString = event.getAttachmentString();
        attachmentList.clear();
        attachmentList.addAll( event.getAttachmentList() );
        modified = event.getModified();
    }

    // Copy all data with new start and end time and duration, a new uuid, an invalid id and not modified.
    public Event clone( long startTimeMillis, long endTimeMillis, Duration duration ) {
        // Gets a new uuid and invalidId, so modified() will not flag it until an id is set;
        // recurrence settings, disabled indices and all texts are kept even though the times
        // change.
        return new Event( layer, Event.invalidId, UUID.randomUUID(), name, startTimeMillis, endTimeMillis, duration, recurrenceFrequency, recurrenceFrequencySupplement, maxRecurrence, disabledRecurrenceSet, notificationList, location, attendeeString, attendeeList, description, attachmentString, attachmentList, false );
    }

    // Copy a single recurrence as a one-time event.
    public Event clone( int recurrence ) {
        // Clamped by getStartAndEndTimeMillis, so an index beyond maxRecurrence produces the last
        // allowed recurrence.
        StartAndEndTimeMillis startAndEndTimeMillis = getStartAndEndTimeMillis( recurrence );
        // The copy is Once with no weekday supplement and no disabled indices, so it behaves as an
        // ordinary single event at that recurrence's times.
        Event event = new Event( layer, Event.invalidId, UUID.randomUUID(), name, startAndEndTimeMillis.startTimeMillis, startAndEndTimeMillis.endTimeMillis, duration, Recurrence.Frequency.Once, Recurrence.Week.None, 1, null, notificationList, location, attendeeString, attendeeList, description, attachmentString, attachmentList, false );
        // The only remaining link to the source recurrence, readable through getCloneOfRecurrence.
        event.setCloneOfRecurrence( recurrence );
        return event;
    }

    //
    // get- and set-methods.
    //

    public void setLayer( Layer layer ) {
        this.layer = layer;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setId( long id ) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setUUID( UUID uuid ) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Start and end change together and are checked neither against each other nor against the
     * recurrence rule; verifyRecurrenceFrequency re-checks the rule.
     */
    public void setStartAndEndTimeMillis( long startTimeMillis, long endTimeMillis ) {
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    /**
     * Hour step for EveryHour, where recurrence n adds n hours to the original start.
     */
    private long addHours( long timeMillis, int hours ) {

        gregorianCalendar.setTimeInMillis( timeMillis );

        gregorianCalendar.add( GregorianCalendar.HOUR_OF_DAY, hours );
        long timeMillisBefore = gregorianCalendar.getTimeInMillis();
        int year = gregorianCalendar.get( GregorianCalendar.YEAR );
        int month = gregorianCalendar.get( GregorianCalendar.MONTH );
        int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int hour = gregorianCalendar.get( GregorianCalendar.HOUR_OF_DAY );

        // Compensate an hour skipped by daylight saving time.
        if( hour > 0 ) {
            // Measures the real time between the start of the reached wall-clock hour and the
            // start of the previous hour on that day; when the lenient calendar resolves them more
            // than one hour apart, the result moves forward one hour. Skipped at hour 0, where
            // hour - 1 would leave the day.
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour, 0, 0 );
            long timeMillisLeft = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour - 1, 0, 0 );
            long timeMillisRight = gregorianCalendar.getTimeInMillis();
            // Example: starts 7,200,000 ms apart exceed oneHour, so 3,600,000 is added; a normal
            // 3,600,000 ms gap leaves the result as computed.
            if( timeMillisLeft - timeMillisRight > oneHour ) timeMillisBefore += oneHour;
        }

        return timeMillisBefore;
    }

    /**
     * Calendar-day addition keeps the wall-clock time across daylight-saving changes, so a daily
     * 09:00 event stays at 09:00; the same hour correction as in addHours follows.
     */
    private long addDays( long timeMillis, int days ) {

        gregorianCalendar.setTimeInMillis( timeMillis );

        gregorianCalendar.add( GregorianCalendar.DAY_OF_MONTH, days );
        long timeMillisBefore = gregorianCalendar.getTimeInMillis();
        int year = gregorianCalendar.get( GregorianCalendar.YEAR );
        int month = gregorianCalendar.get( GregorianCalendar.MONTH );
        int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int hour = gregorianCalendar.get( GregorianCalendar.HOUR_OF_DAY );

        // Compensate an hour skipped by daylight saving time.
        if( hour > 0 ) {
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour, 0, 0 );
            long timeMillisLeft = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour - 1, 0, 0 );
            long timeMillisRight = gregorianCalendar.getTimeInMillis();
            if( timeMillisLeft - timeMillisRight > oneHour ) timeMillisBefore += oneHour;
        }

        return timeMillisBefore;
    }

    // recurrenceFrequencySupplement is a bitmask of days.
    private int getDaysPerWeek() {

        // Counts the set weekday bits; for Monday, Wednesday and Friday the mask is 2 + 8 + 32 =
        // 42 and the count is 3. Bits above Saturday are not counted.
        int recurrenceFrequencySupplement = this.recurrenceFrequencySupplement;
        int daysPerWeek = (recurrenceFrequencySupplement & Recurrence.Week.Sunday) != 0 ? 1 : 0;
        if((recurrenceFrequencySupplement & Recurrence.Week.Monday) != 0) ++daysPerWeek;
        if((recurrenceFrequencySupplement & Recurrence.Week.Tuesday) != 0) ++daysPerWeek;
        if((recurrenceFrequencySupplement & Recurrence.Week.Wednesday) != 0) ++daysPerWeek;
        if((recurrenceFrequencySupplement & Recurrence.Week.Thursday) != 0) ++daysPerWeek;
        if((recurrenceFrequencySupplement & Recurrence.Week.Friday) != 0) ++daysPerWeek;
        if((recurrenceFrequencySupplement & Recurrence.Week.Saturday) != 0) ++daysPerWeek;

        return daysPerWeek;
    }

    /**
     * Whole-week step used when at most one weekday is selected, so recurrence n lands on the
     * start's weekday, n times the multiple of weeks later.
     */
    private long addWeeks( long timeMillis, int weeks ) {

        gregorianCalendar.setTimeInMillis( timeMillis );

        // Week addition moves by calendar weeks and keeps the wall-clock time of day.
        gregorianCalendar.add( GregorianCalendar.WEEK_OF_YEAR, weeks );
        long timeMillisBefore = gregorianCalendar.getTimeInMillis();
        int year = gregorianCalendar.get( GregorianCalendar.YEAR );
        int month = gregorianCalendar.get( GregorianCalendar.MONTH );
        int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int hour = gregorianCalendar.get( GregorianCalendar.HOUR_OF_DAY );

        // Compensate an hour skipped by daylight saving time.
        if( hour > 0 ) {
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour, 0, 0 );
            long timeMillisLeft = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour - 1, 0, 0 );
            long timeMillisRight = gregorianCalendar.getTimeInMillis();
            if( timeMillisLeft - timeMillisRight > oneHour ) timeMillisBefore += oneHour;
        }

        return timeMillisBefore;
    }

    /**
     * Multi-weekday step: jumps the given whole weeks, then walks forward day by day, counting
     * only days whose bit is set in recurrenceFrequencySupplement until days matches are passed.
     * The index arithmetic in getStartTimeMillis assumes the original start falls on a selected
     * day, which verifyWeekSupplement checks.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private long addWeeks( long timeMillis, int weeks, int days ) {

        gregorianCalendar.setTimeInMillis( timeMillis );

        gregorianCalendar.add( GregorianCalendar.WEEK_OF_YEAR, weeks );

        // Example with Monday, Wednesday and Friday selected and a Monday start: weeks = 1, days =
        // 1 reaches the next Monday, steps to Tuesday, which is skipped, then to Wednesday, which
        // is counted, and stops there.
        while( days > 0 ) {
            gregorianCalendar.add( GregorianCalendar.DAY_OF_MONTH, 1 );
            switch( gregorianCalendar.get( GregorianCalendar.DAY_OF_WEEK ) ) {
                case GregorianCalendar.SUNDAY:
                    // continue returns to the while test without decrementing days, so unselected
                    // days are passed over.
                    if( ( recurrenceFrequencySupplement & Recurrence.Week.Sunday ) == 0 ) continue;
                    break;
                case GregorianCalendar.MONDAY:
                    if( ( recurrenceFrequencySupplement & Recurrence.Week.Monday ) == 0 ) continue;
                    break;
                case GregorianCalendar.TUESDAY:
                    if( ( recurrenceFrequencySupplement & Recurrence.Week.Tuesday ) == 0 ) continue;
                    break;
                case GregorianCalendar.WEDNESDAY:
                    if( ( recurrenceFrequencySupplement & Recurrence.Week.Wednesday ) == 0 ) continue;
                    break;
                case GregorianCalendar.THURSDAY:
                    if( ( recurrenceFrequencySupplement & Recurrence.Week.Thursday ) == 0 ) continue;
                    break;
                case GregorianCalendar.FRIDAY:
                    if( ( recurrenceFrequencySupplement & Recurrence.Week.Friday ) == 0 ) continue;
                    break;
                case GregorianCalendar.SATURDAY:
                    if( ( recurrenceFrequencySupplement & Recurrence.Week.Saturday ) == 0 ) continue;
                    break;
                // DAY_OF_WEEK yields one of the seven cases above; this branch only keeps any
                // other value from being counted.
                default:
                    continue;
            }
            --days;
        }
        long timeMillisBefore = gregorianCalendar.getTimeInMillis();
        int year = gregorianCalendar.get( GregorianCalendar.YEAR );
        int month = gregorianCalendar.get( GregorianCalendar.MONTH );
        int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int hour = gregorianCalendar.get( GregorianCalendar.HOUR_OF_DAY );

        // Compensate an hour skipped by daylight saving time.
        if( hour > 0 ) {
            // Same correction as in addHours, applied once to the final day reached.
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour, 0, 0 );
            long timeMillisLeft = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour - 1, 0, 0 );
            long timeMillisRight = gregorianCalendar.getTimeInMillis();
            if( timeMillisLeft - timeMillisRight > oneHour ) timeMillisBefore += oneHour;
        }

        return timeMillisBefore;
    }

    /**
     * Monthly or yearly step to the n-th or last occurrence of the start's weekday, months months
     * later, keeping the start's time of day. monthYear is First to Fourth or Last; Day never
     * arrives here because getStartTimeMillis routes it to the two-argument overload.
     */
    private long addMonths( long timeMillis, int months, int monthYear ) {

        gregorianCalendar.setTimeInMillis( timeMillis );

        // Weekday and day of month are read before the calendar moves, since they describe the
        // original occurrence.
        int dayOfMonth = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int dayOfWeek = gregorianCalendar.get( GregorianCalendar.DAY_OF_WEEK );

        // Rewinds to day 1 before adding months, so the month addition never has to clamp a day
        // such as the 31st.
        gregorianCalendar.add( GregorianCalendar.DAY_OF_MONTH, 1 - dayOfMonth );
        gregorianCalendar.add( GregorianCalendar.MONTH, months );

        if( monthYear > Recurrence.MonthYear.Day ) {
            // Days forward from day 1 to the first matching weekday, 0 to 6. Example: day 1 is
            // Thursday (5) and the target Tuesday (3): 3 - 5 = -2, plus 7 gives 5, landing on day
            // 6; Second then adds one week to reach day 13.
            int addDays = dayOfWeek - gregorianCalendar.get( GregorianCalendar.DAY_OF_WEEK );
            if( addDays < 0 ) addDays += 7;
            gregorianCalendar.add( GregorianCalendar.DAY_OF_MONTH, addDays );
            // The first match is at most day 7, so Fourth reaches at most day 28 and stays inside
            // the month.
            if( monthYear > Recurrence.MonthYear.First ) gregorianCalendar.add( GregorianCalendar.WEEK_OF_YEAR, monthYear - 1 );
        } else { // Last weekday of the month.

            // Move to the last day of the month:
            gregorianCalendar.add( GregorianCalendar.DAY_OF_MONTH, gregorianCalendar.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) - 1 );

            // Step back to the last matching weekday:
            int addDays = dayOfWeek - gregorianCalendar.get( GregorianCalendar.DAY_OF_WEEK );
            // Days back from the month's last day, 0 to -6. Example: a 31-day month ending on
            // Wednesday (4) with target Friday (6): 6 - 4 = 2, minus 7 gives -5, landing on day
            // 26.
            if( addDays > 0 ) addDays -= 7;
            gregorianCalendar.add( GregorianCalendar.DAY_OF_MONTH, addDays );
        }

        long timeMillisBefore = gregorianCalendar.getTimeInMillis();
        int year = gregorianCalendar.get( GregorianCalendar.YEAR );
        int month = gregorianCalendar.get( GregorianCalendar.MONTH );
        int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int hour = gregorianCalendar.get( GregorianCalendar.HOUR_OF_DAY );

        // Compensate an hour skipped by daylight saving time.
        if( hour > 0 ) {
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour, 0, 0 );
            long timeMillisLeft = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour - 1, 0, 0 );
            long timeMillisRight = gregorianCalendar.getTimeInMillis();
            if( timeMillisLeft - timeMillisRight > oneHour ) timeMillisBefore += oneHour;
        }

        return timeMillisBefore;
    }

    /**
     * Plain month addition for the Day supplement; the calendar clamps a day the target month
     * lacks, so the 31st becomes the 30th. Because each recurrence is computed from the original
     * start, a clamp in one month does not carry into the next.
     */
    private long addMonths( long timeMillis, int months ) {

        gregorianCalendar.setTimeInMillis( timeMillis );

        gregorianCalendar.add( GregorianCalendar.MONTH, months );

        long timeMillisBefore = gregorianCalendar.getTimeInMillis();
        int year = gregorianCalendar.get( GregorianCalendar.YEAR );
        int month = gregorianCalendar.get( GregorianCalendar.MONTH );
        int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int hour = gregorianCalendar.get( GregorianCalendar.HOUR_OF_DAY );

        // Compensate an hour skipped by daylight saving time.
        if( hour > 0 ) {
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour, 0, 0 );
            long timeMillisLeft = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour - 1, 0, 0 );
            long timeMillisRight = gregorianCalendar.getTimeInMillis();
            if( timeMillisLeft - timeMillisRight > oneHour ) timeMillisBefore += oneHour;
        }

        return timeMillisBefore;
    }

    /**
     * Computes the start of recurrence n straight from the original start by multiplying the step
     * by n, never by chaining earlier results, so clamping and hour corrections cannot accumulate.
     * No maxRecurrence clamp is applied here; callers do that.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private long getStartTimeMillis( int recurrence ) {

        switch( recurrenceFrequency ) {

            case EveryYear:
                // Yearly and every-n-month rules share one pattern: the Day supplement keeps the
                // day of the month, any other value picks a weekday occurrence through the
                // three-argument addMonths.
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 12 ) : addMonths( startTimeMillis, recurrence * 12, recurrenceFrequencySupplement );
            case Every11Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 11 ) : addMonths( startTimeMillis, recurrence * 11, recurrenceFrequencySupplement );
            case Every10Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 10 ) : addMonths( startTimeMillis, recurrence * 10, recurrenceFrequencySupplement );
            case Every9Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 9 ) : addMonths( startTimeMillis, recurrence * 9, recurrenceFrequencySupplement );
            case Every8Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 8 ) : addMonths( startTimeMillis, recurrence * 8, recurrenceFrequencySupplement );
            case Every7Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 7 ) : addMonths( startTimeMillis, recurrence * 7, recurrenceFrequencySupplement );
            case Every6Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 6 ) : addMonths( startTimeMillis, recurrence * 6, recurrenceFrequencySupplement );
            case Every5Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 5 ) : addMonths( startTimeMillis, recurrence * 5, recurrenceFrequencySupplement );
            case Every4Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 4 ) : addMonths( startTimeMillis, recurrence * 4, recurrenceFrequencySupplement );
            case Every3Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 3 ) : addMonths( startTimeMillis, recurrence * 3, recurrenceFrequencySupplement );
            case Every2Month:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence * 2 ) : addMonths( startTimeMillis, recurrence * 2, recurrenceFrequencySupplement );
            case EveryMonth:
                return recurrenceFrequencySupplement == Recurrence.MonthYear.Day ? addMonths( startTimeMillis, recurrence ) : addMonths( startTimeMillis, recurrence, recurrenceFrequencySupplement );
            case Every3Week:
            case Every2Week:
            case EveryWeek: {
                // Once several weekdays are selected, the index counts occurrences rather than
                // weeks.
                int daysPerWeek = getDaysPerWeek();
                // None or one selected day means one occurrence per period, so the index times the
                // multiple is the week count.
                if( daysPerWeek <= 1 ) {
                    switch( recurrenceFrequency ) {
                        case Every3Week:
                            return addWeeks( startTimeMillis, recurrence * 3 );
                        case Every2Week:
                            return addWeeks( startTimeMillis, recurrence * 2 );
                        case EveryWeek:
                        default: // just to hide a warning.
                            return addWeeks( startTimeMillis, recurrence );
                    }
                }
                switch( recurrenceFrequency ) {
                    case Every3Week:
                        // Several selected days: index / daysPerWeek whole periods plus index %
                        // daysPerWeek further selected days. Example: every 2 weeks with 3 days
                        // and index 7 gives 2 periods, 4 weeks, then 1 more selected day.
                        return addWeeks( startTimeMillis, ( recurrence / daysPerWeek ) * 3, recurrence % daysPerWeek );
                    case Every2Week:
                        return addWeeks( startTimeMillis, ( recurrence / daysPerWeek ) * 2, recurrence % daysPerWeek );
                    case EveryWeek:
                    default: // just to hide a warning.
                        return addWeeks( startTimeMillis, recurrence / daysPerWeek, recurrence % daysPerWeek );
                }
            }
            case Every6Day:
                return addDays( startTimeMillis, recurrence * 6 );
            case Every5Day:
                return addDays( startTimeMillis, recurrence * 5 );
            case Every4Day:
                return addDays( startTimeMillis, recurrence * 4 );
            case Every3Day:
                return addDays( startTimeMillis, recurrence * 3 );
            case Every2Day:
                return addDays( startTimeMillis, recurrence * 2 );
            case EveryDay:
                return addDays( startTimeMillis, recurrence );
            case EveryHour:
                return addHours( startTimeMillis, recurrence );
        }

        // Reached only for Once, where every index maps to the original start.
        return startTimeMillis;
    }

    /**
     * Public access without the maxRecurrence clamp that getStartAndEndTimeMillis applies; an
     * index past the limit still yields its computed start.
     */
    public long getStartTimeMillisUnconstrained( int recurrence ) {
        return getStartTimeMillis( recurrence );
    }

    /**
     * End of the recurrence starting at startTimeMillisValue: the stored end for a one-time event,
     * otherwise that start plus the original length, with the same daylight-saving correction
     * applied to the end.
     */
    private long getEndTimeMillis( long startTimeMillisValue ) {

        if( recurrenceFrequency == Recurrence.Frequency.Once )
            return endTimeMillis;

        // The local duration and endTimeMillis shadow the fields; this line still reads the
        // fields, giving the original length.
        long duration = endTimeMillis - startTimeMillis;
        long endTimeMillis = startTimeMillisValue + duration;

        gregorianCalendar.setTimeInMillis( endTimeMillis );
        int year = gregorianCalendar.get( GregorianCalendar.YEAR );
        int month = gregorianCalendar.get( GregorianCalendar.MONTH );
        int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH );
        int hour = gregorianCalendar.get( GregorianCalendar.HOUR_OF_DAY );

        // Compensate an hour skipped by daylight saving time.
        if( hour > 0 ) {
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour, 0, 0 );
            long timeMillisLeft = gregorianCalendar.getTimeInMillis();
            gregorianCalendar.clear();
            gregorianCalendar.set( year, month, day, hour - 1, 0, 0 );
            long timeMillisRight = gregorianCalendar.getTimeInMillis();
            if( timeMillisLeft - timeMillisRight > oneHour ) endTimeMillis += oneHour;
        }

        return endTimeMillis;
    }

    /**
     * Finds the first recurrence that ends at or after firstSelectedMillis: an estimate from the
     * time elapsed since the original end, clamped to maxRecurrence, then a forward walk; disabled
     * indices are not skipped. For Once the original span is returned whatever its end, and index
     * 0 is returned while the original occurrence has not ended.
     */
    public StartAndEndTimeMillis getFirstStartAndEndTimeMillis( long firstSelectedMillis ) {
        if( recurrenceFrequency != Recurrence.Frequency.Once && endTimeMillis <= firstSelectedMillis ) {

            int recurrence = 0;
            // Estimate the event recurrence for the first selected time (it may be slightly off).
            switch( recurrenceFrequency ) {
                case EveryYear:
                    // Estimates are taken from the original end, not the start. Example for
                    // EveryDay: firstSelectedMillis 3.5 days after the original end gives 3, and
                    // the walk below moves on to the first index that ends late enough.
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / oneYearMax );
                    break;
                case Every11Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 11 * oneMonthMax ) );
                    break;
                case Every10Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 10 * oneMonthMax ) );
                    break;
                case Every9Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 9 * oneMonthMax ) );
                    break;
                case Every8Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 8 * oneMonthMax ) );
                    break;
                case Every7Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 7 * oneMonthMax ) );
                    break;
                case Every6Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 6 * oneMonthMax ) );
                    break;
                case Every5Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 5 * oneMonthMax ) );
                    break;
                case Every4Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 4 * oneMonthMax ) );
                    break;
                case Every3Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 3 * oneMonthMax ) );
                    break;
                case Every2Month:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 2 * oneMonthMax ) );
                    break;
                case EveryMonth:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / oneMonthMax );
                    break;
                case EveryWeek:
                    // Weekly estimates divide by whole periods even when several weekdays are
                    // selected, so the estimate is then lower than the occurrence index and the
                    // walk below covers the difference.
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / oneWeek );
                    break;
                case Every3Week:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 3 * oneWeek ) );
                    break;
                case Every2Week:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 2 * oneWeek ) );
                    break;
                case Every6Day:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 6 * oneDay ) );
                    break;
                case Every5Day:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 5 * oneDay ) );
                    break;
                case Every4Day:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 4 * oneDay ) );
                    break;
                case Every3Day:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 3 * oneDay ) );
                    break;
                case Every2Day:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / ( 2 * oneDay ) );
                    break;
                case EveryDay:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / oneDay );
                    break;
                case EveryHour:
                    recurrence = (int)( ( firstSelectedMillis - endTimeMillis ) / oneHour );
                    break;
            }

            // Clamp to the last recurrence.
            if( maxRecurrence != MaxRecurrence.Endless && recurrence > maxRecurrence )
                recurrence = maxRecurrence;
            // Shadows the fields; from here on startTimeMillis and endTimeMillis describe the
            // candidate recurrence.
            long startTimeMillis = getStartTimeMillis( recurrence );
            long endTimeMillis = getEndTimeMillis( startTimeMillis );

            // Step forward until the recurrence ends at or after the selected time.
            while( ( maxRecurrence == MaxRecurrence.Endless || recurrence < maxRecurrence ) && endTimeMillis < firstSelectedMillis ) {
                // The walk stops at maxRecurrence, so with a bounded rule the result can end
                // before firstSelectedMillis; the two-argument overload with checking enabled
                // rejects such a result.
                ++recurrence;
                startTimeMillis = getStartTimeMillis( recurrence );
                endTimeMillis = getEndTimeMillis( startTimeMillis );
            }

            // Example: daily from 09:00 to 10:00 and a selection at 11:00 three days later: the
            // elapsed 3 days and 1 hour give 3, whose end at 10:00 is before 11:00, so index 4 is
            // returned.
            return new StartAndEndTimeMillis( recurrence, startTimeMillis, endTimeMillis );
        }

        // Once, or the original occurrence still ends after firstSelectedMillis.
        return new StartAndEndTimeMillis( startTimeMillis, endTimeMillis );
    }

    /**
     * With the flag false this is the one-argument lookup. With it true, null means nothing
     * qualifies: a one-time event that has ended, or a rule whose remaining recurrences are all
     * disabled, beyond maxRecurrence or over.
     */
    public StartAndEndTimeMillis getFirstStartAndEndTimeMillis( long firstSelectedMillis, boolean checkDisabledRecurrencesAndStopVariable ) {

        if( checkDisabledRecurrencesAndStopVariable ) {

            // A one-time event counts only while its end is after firstSelectedMillis; one ending
            // exactly then does not.
            if( recurrenceFrequency == Recurrence.Frequency.Once ) {
                return endTimeMillis > firstSelectedMillis ? new StartAndEndTimeMillis( startTimeMillis, endTimeMillis ) : null;
            }

            StartAndEndTimeMillis startAndEndTimeMillis = getFirstStartAndEndTimeMillis( firstSelectedMillis );
            // Steps past disabled indices through the clamping getStartAndEndTimeMillis; the loop
            // stops at maxRecurrence, and the final test rejects the result if that last index is
            // disabled too.
            while( disabledRecurrenceSet.contains( startAndEndTimeMillis.recurrence ) && ( maxRecurrence == MaxRecurrence.Endless || startAndEndTimeMillis.recurrence < maxRecurrence ) ) {
                startAndEndTimeMillis = getStartAndEndTimeMillis( startAndEndTimeMillis.recurrence + 1 );
            }

            // All three conditions must hold; the end test is needed because the bounded walk can
            // stop on a recurrence that has already ended.
            return !disabledRecurrenceSet.contains( startAndEndTimeMillis.recurrence ) && ( maxRecurrence == MaxRecurrence.Endless || startAndEndTimeMillis.recurrence <= maxRecurrence ) && startAndEndTimeMillis.endTimeMillis > firstSelectedMillis ? startAndEndTimeMillis : null;
        }

        return getFirstStartAndEndTimeMillis( firstSelectedMillis );
    }

    /**
     * Start and end of recurrence n, with n above maxRecurrence lowered to it: with maxRecurrence
     * 5 a request for 8 returns index 5. A one-time event gives its stored span with index 0, and
     * a negative index passes through unchanged.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public StartAndEndTimeMillis getStartAndEndTimeMillis( int recurrence ) {
        if( recurrenceFrequency == Recurrence.Frequency.Once ) {
            return new StartAndEndTimeMillis( startTimeMillis, endTimeMillis );
        }
        recurrence = maxRecurrence == MaxRecurrence.Endless || recurrence <= maxRecurrence ? recurrence : maxRecurrence;
        long startTimeMillis = getStartTimeMillis( recurrence );
        long endTimeMillis = getEndTimeMillis( startTimeMillis );
        return new StartAndEndTimeMillis( recurrence, startTimeMillis, endTimeMillis );
    }

    /**
     * Picks the recurrence whose start is nearest timeMillis by comparing the first recurrence not
     * ended at timeMillis with the one before it; ties go to the earlier one. before only matters
     * at indices 0 and 1, and disabled indices are not considered.
     */
    public StartAndEndTimeMillis getClosestStartAndEndTimeMillis( long timeMillis, boolean before ) {

        if( recurrenceFrequency == Recurrence.Frequency.Once ) {
            return new StartAndEndTimeMillis( startTimeMillis, endTimeMillis );
        }

        StartAndEndTimeMillis right = getFirstStartAndEndTimeMillis( timeMillis );

        // No earlier recurrence exists here, so before yields index 0 and otherwise index 1 is
        // offered.
        if( right.recurrence == 0 ) {
            return before ? right : getStartAndEndTimeMillis( 1 );
        }

        if( right.recurrence == 1 ) {
            // Only with before set are the distances to the original start and to recurrence 1
            // compared. Example: starts 24 hours apart with timeMillis 10 hours after the first:
            // 10 is at most 14, so recurrence 0 wins.
            return before && timeMillis - startTimeMillis <= right.startTimeMillis - timeMillis ? getStartAndEndTimeMillis( 0 ) : right;
        }

        StartAndEndTimeMillis left = getStartAndEndTimeMillis( right.recurrence - 1 );

        // For left the distance is timeMillis minus its start, for right its start minus
        // timeMillis; when right has already started that value is negative, so right wins.
        return timeMillis - left.startTimeMillis <= right.startTimeMillis - timeMillis ? left : right;
    }

    /**
     * No re-check happens here; verifyRecurrenceFrequency and verifyNotification apply the rules
     * that depend on the duration.
     */
    public void setDuration( Duration duration ) {
        this.duration = duration;
    }

    public Duration getDuration() {
        return duration;
    }

    /**
     * Not validated; verifyRecurrenceFrequency resets a rule that does not fit the event's length
     * or supplement.
     */
    public void setRecurrenceFrequency( Recurrence.Frequency recurrenceFrequency ) {
        this.recurrenceFrequency = recurrenceFrequency;
    }

    public Recurrence.Frequency getRecurrenceFrequency() {
        return recurrenceFrequency;
    }

    public void setRecurrenceFrequencySupplement( int recurrenceFrequencySupplement ) {
        this.recurrenceFrequencySupplement = recurrenceFrequencySupplement;
    }

    public int getRecurrenceFrequencySupplement() {
        return recurrenceFrequencySupplement;
    }

    // For an 'Every1..3Week' recurrenceFrequency.
    private boolean verifyWeekSupplement() {

        // Valid when the supplement is None, or lies within the seven weekday bits and includes
        // the original start's weekday. Example: a Wednesday start with mask 42, Monday, Wednesday
        // and Friday, is valid; mask 34, Monday and Friday, is not.
        if( recurrenceFrequencySupplement == Recurrence.Week.None ) {
            return true;
        }

        // Rejects negative values and anything above 127, the union of all seven bits.
        if( recurrenceFrequencySupplement >= Recurrence.Week.Sunday && recurrenceFrequencySupplement <= ( Recurrence.Week.Sunday | Recurrence.Week.Monday | Recurrence.Week.Tuesday | Recurrence.Week.Wednesday | Recurrence.Week.Thursday | Recurrence.Week.Friday | Recurrence.Week.Saturday ) ) {
            gregorianCalendar.setTimeInMillis( startTimeMillis );
            int day = gregorianCalendar.get( GregorianCalendar.DAY_OF_WEEK ); // {1: sunday, ..}
            boolean validSupplement = false;
            if( day == GregorianCalendar.SUNDAY && ( recurrenceFrequencySupplement & Recurrence.Week.Sunday ) != 0 ) {
                validSupplement = true;
            }
            if( day == GregorianCalendar.MONDAY && ( recurrenceFrequencySupplement & Recurrence.Week.Monday ) != 0 ) {
                validSupplement = true;
            }
            if( day == GregorianCalendar.TUESDAY && ( recurrenceFrequencySupplement & Recurrence.Week.Tuesday ) != 0 ) {
                validSupplement = true;
            }
            if( day == GregorianCalendar.WEDNESDAY && ( recurrenceFrequencySupplement & Recurrence.Week.Wednesday ) != 0 ) {
                validSupplement = true;
            }
            if( day == GregorianCalendar.THURSDAY && ( recurrenceFrequencySupplement & Recurrence.Week.Thursday ) != 0 ) {
                validSupplement = true;
            }
            if( day == GregorianCalendar.FRIDAY && ( recurrenceFrequencySupplement & Recurrence.Week.Friday ) != 0 ) {
                validSupplement = true;
            }
            if( day == GregorianCalendar.SATURDAY && ( recurrenceFrequencySupplement & Recurrence.Week.Saturday ) != 0 ) {
                validSupplement = true;
            }
            // At most one of the tests above can match, since day holds a single weekday.
            return validSupplement;
        }

        return false;
    }

    // For an 'EveryMonth' or an 'EveryYear' recurrenceFrequency.
    private boolean verifyMonthSupplement() {

        // 0: same day of the month; 1..4: n-th weekday of the month; -1: last weekday of the month.

        if( recurrenceFrequencySupplement == Recurrence.MonthYear.Day ) {
            return true;
        }

        // The start's day of month decides which supplements can fit: week[0] holds its position
        // First to Fourth, week[1] whether it also lies in the month's last seven days.
        gregorianCalendar.setTimeInMillis( startTimeMillis );
        int dayOfMonth = gregorianCalendar.get( GregorianCalendar.DAY_OF_MONTH ); // {1,..}
        int[] week = new int[ 2 ]; // { week of the month, last week of the month }
        week[ 0 ] = Recurrence.MonthYear.Day;
        week[ 1 ] = Recurrence.MonthYear.Day;
        // Days 29 to 31 leave week[0] at Day, so such a start can only be valid with Last.
        if( dayOfMonth <= 7 )
            week[ 0 ] = Recurrence.MonthYear.First;
        else if( dayOfMonth >= 8 && dayOfMonth <= 14 )
            week[ 0 ] = Recurrence.MonthYear.Second;
        else if( dayOfMonth >= 15 && dayOfMonth <= 21 )
            week[ 0 ] = Recurrence.MonthYear.Third;
        else if( dayOfMonth >= 22 && dayOfMonth <= 28 )
            week[ 0 ] = Recurrence.MonthYear.Fourth;
        // Example: in a 30-day month the last seven days are 24 to 30, so day 25 qualifies for
        // both Fourth and Last.
        if( dayOfMonth >= gregorianCalendar.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) - 6 )
            week[ 1 ] = Recurrence.MonthYear.Last;
        boolean validSupplement = false;
        if( week[ 0 ] == Recurrence.MonthYear.First && recurrenceFrequencySupplement == Recurrence.MonthYear.First )
            validSupplement = true;
        else if( week[ 0 ] == Recurrence.MonthYear.Second && recurrenceFrequencySupplement == Recurrence.MonthYear.Second )
            validSupplement = true;
        else if( week[ 0 ] == Recurrence.MonthYear.Third && recurrenceFrequencySupplement == Recurrence.MonthYear.Third )
            validSupplement = true;
        else if( week[ 0 ] == Recurrence.MonthYear.Fourth && recurrenceFrequencySupplement == Recurrence.MonthYear.Fourth )
            validSupplement = true;

        // Checked apart from week[0] because one day can be both Fourth and Last.
        if( week[ 1 ] == Recurrence.MonthYear.Last && recurrenceFrequencySupplement == Recurrence.MonthYear.Last )
            validSupplement = true;

        return validSupplement;
    }

    // Resets the recurrence to Once if it does not fit the event's length and supplement.
    public boolean verifyRecurrenceFrequency() {

        // Each frequency allows only events shorter than one interval: under 1 hour, n days, n
        // weeks, 4 weeks for any every-n-month rule and 365 days for a year; weekly, monthly and
        // yearly rules also need a matching supplement. The result is false exactly when the reset
        // took place.
        boolean validRecurrenceFrequency;
        // Length in whole minutes; Math.abs counts a reversed span by its size. Example: 90
        // minutes with EveryHour fails the limit of 60.
        int durationMinutes = (int)( Math.abs( endTimeMillis - startTimeMillis ) / oneMinute );

        switch( duration ) {

            // An event measured in years may never recur.
            case Years:
                validRecurrenceFrequency = false;
                break;
            default:
                // Only the line for the current frequency can change the result; the weekly and
                // monthly lines assign the supplement check, which may also give false.
                validRecurrenceFrequency = durationMinutes < 60 && recurrenceFrequency == Recurrence.Frequency.EveryHour;
                if( durationMinutes < 24 * 60 && recurrenceFrequency == Recurrence.Frequency.EveryDay ) validRecurrenceFrequency = true;
                if( durationMinutes < 2 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.Every2Day ) validRecurrenceFrequency = true;
                if( durationMinutes < 3 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.Every3Day ) validRecurrenceFrequency = true;
                if( durationMinutes < 4 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.Every4Day ) validRecurrenceFrequency = true;
                if( durationMinutes < 5 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.Every5Day ) validRecurrenceFrequency = true;
                if( durationMinutes < 6 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.Every6Day ) validRecurrenceFrequency = true;
                // Weekly limits grow with the multiple: under 7, 14 or 21 days.
                if( durationMinutes < 7 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.EveryWeek ) validRecurrenceFrequency = verifyWeekSupplement();
                if( durationMinutes < 2 * 7 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.Every2Week )  validRecurrenceFrequency = verifyWeekSupplement();
                if( durationMinutes < 3 * 7 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.Every3Week )  validRecurrenceFrequency = verifyWeekSupplement();
                // Every every-n-month rule shares the same four-week limit whatever n is.
                if( durationMinutes < 4 * 7 * 24 * 60 && ( recurrenceFrequency == Recurrence.Frequency.EveryMonth || recurrenceFrequency == Recurrence.Frequency.Every2Month || recurrenceFrequency == Recurrence.Frequency.Every3Month || recurrenceFrequency == Recurrence.Frequency.Every4Month || recurrenceFrequency == Recurrence.Frequency.Every5Month || recurrenceFrequency == Recurrence.Frequency.Every6Month || recurrenceFrequency == Recurrence.Frequency.Every7Month || recurrenceFrequency == Recurrence.Frequency.Every8Month || recurrenceFrequency == Recurrence.Frequency.Every9Month || recurrenceFrequency == Recurrence.Frequency.Every10Month || recurrenceFrequency == Recurrence.Frequency.Every11Month ) ) validRecurrenceFrequency = verifyMonthSupplement();
                // Yearly rules allow up to 365 days of length and reuse the monthly supplement
                // check.
                if( durationMinutes < 365 * 24 * 60 && recurrenceFrequency == Recurrence.Frequency.EveryYear )  validRecurrenceFrequency = verifyMonthSupplement();
                break;
        }

        // Once is always valid, whatever the duration.
        validRecurrenceFrequency = validRecurrenceFrequency || recurrenceFrequency == Recurrence.Frequency.Once;

        if( !validRecurrenceFrequency ) {
            recurrenceFrequency = Recurrence.Frequency.Once;
            recurrenceFrequencySupplement = Recurrence.OnceHourDay.None;
        }

        return validRecurrenceFrequency;
    }

    /**
     * Private, so only clone(int) records a clone index.
     */
    private void setCloneOfRecurrence( int cloneOfRecurrence ) {
        this.cloneOfRecurrence = cloneOfRecurrence;
    }

    public int getCloneOfRecurrence() {
        return cloneOfRecurrence;
    }

    /**
     * Not checked against the disabled indices or against recurrences already handed out.
     */
    public void setMaxRecurrence( int maxRecurrence ) {
        this.maxRecurrence = maxRecurrence;
    }

    public int getMaxRecurrence() {
        return maxRecurrence;
    }

    /**
     * Refills the existing set, so earlier references from getDisabledRecurrenceSet stay current;
     * null clears it.
     */
    public void setDisabledRecurrenceSet( Set< Integer > disabledRecurrenceSet ) {
        this.disabledRecurrenceSet.clear();
        if( disabledRecurrenceSet != null ) this.disabledRecurrenceSet.addAll( disabledRecurrenceSet );
    }

    /**
     * Returns the live set; changes made by the caller alter this event.
     */
    public Set<Integer> getDisabledRecurrenceSet() {
        return disabledRecurrenceSet;
    }

    /**
     * Maps each disabled index to its span. The spans pass through the maxRecurrence clamp, so an
     * index above the limit yields the last allowed recurrence; StartAndEndTimeMillis defines no
     * equals or hashCode, so entries stay distinct objects even when spans coincide.
     */
    public Set< StartAndEndTimeMillis > getDisabledRecurrenceStartAndEndTimeMillisSet() {

        HashSet< StartAndEndTimeMillis > disabledRecurrenceStartAndEndTimeMillisSet = new HashSet<>();
        for( Integer recurrence : disabledRecurrenceSet ) {
            StartAndEndTimeMillis startAndEndTimeMillis = getStartAndEndTimeMillis( recurrence ); // Calls getStartTimeMillis().
            disabledRecurrenceStartAndEndTimeMillisSet.add( startAndEndTimeMillis );
        }

        return disabledRecurrenceStartAndEndTimeMillisSet;
    }

    /**
     * Not checked against maxRecurrence; adding an index twice has no further effect.
     */
    public void disableRecurrence( int recurrence ) {
        disabledRecurrenceSet.add( recurrence );
    }

    public void enableRecurrence( int recurrence ) {
        disabledRecurrenceSet.remove( recurrence );
    }

    public void enableAllRecurrences() {
        disabledRecurrenceSet.clear();
    }

    /**
     * A one-time event never reports a disabled recurrence, even if the set holds indices.
     */
    public boolean isRecurrenceDisabled( int recurrence ) {
        return recurrenceFrequency != Recurrence.Frequency.Once && disabledRecurrenceSet.contains( recurrence );
    }

    /**
     * Refills the existing list; null clears it.
     */
    public void setNotificationList( List< Long > notificationList ) {
        this.notificationList.clear();
        if( notificationList != null ) this.notificationList.addAll( notificationList );
    }

    /**
     * Returns the live list, which verifyNotification and the notification lookups read directly.
     */
    public List< Long > getNotificationList() {
        return notificationList;
    }

    public int getNumberOfNotifications() {
        return notificationList.size();
    }

    /**
     * Removes each offset not offered for the current duration: Minutes allows 0, 5, 10, 15, 20,
     * 30, 45 and 90 minutes and 1 to 12 whole hours; the other durations allow 0 and 1 to 18 whole
     * hours. A null duration throws from the switch.
     */
    public void verifyNotification() {

        // Iterate over a copy, since elements get removed from the list.
        for( Long notificationMillis : new ArrayList<>( notificationList ) ) {
            boolean match = false;

            switch( duration ) {
                case Minutes:
                    // notificationMillis is unboxed for these comparisons; the int products on the
                    // right stay in range, 12 hours being 43,200,000.
                    if( notificationMillis == 0 ) match = true;
                    if( notificationMillis == 5 * 60 * 1000 ) match = true;
                    if( notificationMillis == 10 * 60 * 1000 ) match = true;
                    if( notificationMillis == 15 * 60 * 1000 ) match = true;
                    if( notificationMillis == 20 * 60 * 1000 ) match = true;
                    if( notificationMillis == 30 * 60 * 1000 ) match = true;
                    if( notificationMillis == 45 * 60 * 1000 ) match = true;
                    if( notificationMillis == 1 * 60 * 60 * 1000 ) match = true;
                    if( notificationMillis == 1 * 90 * 60 * 1000 ) match = true;
                    for( int i = 2; !match && i <= 12; ++i ) {
                        if( notificationMillis == i * 60 * 60 * 1000 ) match = true;
                    }
                    break;
                case Days:
                case Months:
                case Years:
                case Weeks:
                    if( notificationMillis == 0 ) match = true;
                    for( int i = 1; !match && i <= 18; ++i ) {
                        if( notificationMillis == i * 60 * 60 * 1000 ) match = true;
                    }
                    break;
            }

            // remove receives the Long object, so it deletes the first equal element rather than
            // using the value as an index; each duplicate is handled on its own pass.
            if( !match ) notificationList.remove( notificationMillis );
        }
    }

    /**
     * Returns the earliest alert time at or after timeMillis, an alert being a recurrence start
     * minus an offset; Long.MAX_VALUE when nothing qualifies, and invalidId, the same value, for
     * an empty list.
     */
    public long getNextNotificationTimeMillis( long timeMillis ) {

        if( notificationList.isEmpty() ) return Event.invalidId;

        long nextNotificationTimeMillis = Long.MAX_VALUE;
        // One-time case: only the original start is considered, and an alert exactly at timeMillis
        // still counts.
        if( recurrenceFrequency == Recurrence.Frequency.Once ) {
            for( Long notificationMillis : notificationList ) {
                if( startTimeMillis - notificationMillis >= timeMillis && startTimeMillis - notificationMillis < nextNotificationTimeMillis )
                    nextNotificationTimeMillis = startTimeMillis - notificationMillis;
            }
            return nextNotificationTimeMillis;
        }

        // Each offset is searched separately, since a long offset may point at a later recurrence
        // than a short one.
        for( Long notificationMillis : notificationList ) {

            // Starts from the first recurrence not yet ended; one already in progress has its
            // alerts in the past, so the loop below moves past it.
            StartAndEndTimeMillis startAndEndTimeMillisRecurrence = getFirstStartAndEndTimeMillis( timeMillis );
            // Advances while the index is disabled or its alert has passed, stopping at
            // maxRecurrence. Example: daily at 09:00, offset 15 minutes, timeMillis 08:50: today's
            // alert at 08:45 has passed, so tomorrow's 08:45 is taken.
            while( ( maxRecurrence == MaxRecurrence.Endless || startAndEndTimeMillisRecurrence.recurrence < maxRecurrence ) && ( disabledRecurrenceSet.contains( startAndEndTimeMillisRecurrence.recurrence ) || startAndEndTimeMillisRecurrence.startTimeMillis - notificationMillis < timeMillis ) ) {
                startAndEndTimeMillisRecurrence = getStartAndEndTimeMillis( startAndEndTimeMillisRecurrence.recurrence + 1 );
            }
            // The bounded loop may stop on an unusable recurrence, so the same conditions are
            // tested again before the candidate is accepted.
            if( ( maxRecurrence == MaxRecurrence.Endless || startAndEndTimeMillisRecurrence.recurrence <= maxRecurrence ) && startAndEndTimeMillisRecurrence.startTimeMillis - notificationMillis >= timeMillis && startAndEndTimeMillisRecurrence.startTimeMillis - notificationMillis < nextNotificationTimeMillis )
                nextNotificationTimeMillis = startAndEndTimeMillisRecurrence.startTimeMillis - notificationMillis;
        }

        return nextNotificationTimeMillis;
    }

    /**
     * Returns the largest offset that still has an alert at or after timeMillis on some allowed
     * recurrence, or 0; it runs the same search as getNextNotificationTimeMillis but keeps the
     * offset rather than the earliest time.
     */
    public long getNextNotification( long timeMillis ) {

        if( notificationList.isEmpty() ) return 0;

        long nextNotificationMillis = 0;
        if( recurrenceFrequency == Recurrence.Frequency.Once ) {
            for( Long notificationMillis : notificationList ) {
                // Example for a one-time 09:00 start with offsets of 5 and 30 minutes at 08:40:
                // the 30-minute alert at 08:30 has passed and the 5-minute one at 08:55 has not,
                // so 300,000 is returned.
                if( startTimeMillis - notificationMillis >= timeMillis && notificationMillis > nextNotificationMillis )
                    nextNotificationMillis = notificationMillis;
            }
            return nextNotificationMillis;
        }
        // Per-offset search as in getNextNotificationTimeMillis; with an endless rule and a finite
        // disabled set every offset eventually finds a future recurrence.
        for( Long notificationMillis : notificationList ) {
            StartAndEndTimeMillis startAndEndTimeMillisRecurrence = getFirstStartAndEndTimeMillis( timeMillis );
            while( ( maxRecurrence == MaxRecurrence.Endless || startAndEndTimeMillisRecurrence.recurrence < maxRecurrence ) && ( disabledRecurrenceSet.contains( startAndEndTimeMillisRecurrence.recurrence ) || startAndEndTimeMillisRecurrence.startTimeMillis - notificationMillis < timeMillis ) ) {
                startAndEndTimeMillisRecurrence = getStartAndEndTimeMillis( startAndEndTimeMillisRecurrence.recurrence + 1 );
            }
            if( ( maxRecurrence == MaxRecurrence.Endless || startAndEndTimeMillisRecurrence.recurrence <= maxRecurrence ) && startAndEndTimeMillisRecurrence.startTimeMillis - notificationMillis >= timeMillis && notificationMillis > nextNotificationMillis )
                nextNotificationMillis = notificationMillis;
        }

        return nextNotificationMillis;
    }

    public void setLocation( String location ) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String getAttendeeString() {
        return attendeeString;
    }

    /**
     * Replaces the list contents and rebuilds attendeeString from the new list, so the text form
     * never lags behind; null empties both.
     */
    public void setAttendeeList( List< Attendee > attendeeList ) {
        this.attendeeList.clear();
        if( attendeeList != null ) {
            this.attendeeList.addAll( attendeeList );
            attendeeString = Attendee.getAttendeeString( attendeeList );
        } else {
            attendeeString = "";
        }
    }

    public List< Attendee > getAttendeeList() {
        return attendeeList;
    }

    public int getNumberOfAttendees() {
        return attendeeList.size();
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getAttachmentString() {
        return attachmentString;
    }

    /**
     * Same contract as setAttendeeList: contents replaced, text form rebuilt, or both emptied for
     * null.
     */
    public void setAttachmentList( List< Attachment > attachmentList ) {
        this.attachmentList.clear();
        if( attachmentList != null ) {
            this.attachmentList.addAll( attachmentList );
            attachmentString = Attachment.getAttachmentString( attachmentList );
        } else {
            attachmentString = "";
        }
    }

    public List< Attachment > getAttachmentList() {
        return attachmentList;
    }

    public int getNumberOfAttachments() {
        return attachmentList.size();
    }

    public void setModified( boolean modified ) {
        this.modified = modified;
    }

    // Set modified if id != Event.invalidId.
    public void modified() {
        // New events and the copies from clone(long, long, Duration) and clone(int) carry
        // invalidId, so edits to them leave modified false until setId is called.
        if( id != Event.invalidId ) modified = true;
    }

    public boolean getModified() {
        return modified;
    }

    //
    // readFromFile() reads the event from a file.
    //

    public static Event readFromFile( Layer layer, BufferedReader bufferedReader ) throws Exception {

        // Reads one event in the fixed order writeToFile uses: event tag, id, uuid, name, start,
        // end, duration, frequency code, supplement, maxrecurrence, counted disabled indices,
        // counted notifications, location, attendees, description, attachments, modified, end tag.
        // A missing or wrong line throws java.lang.Error, and malformed numbers or uuids throw
        // unchecked exceptions, so callers must catch both kinds.
        Duration duration = Duration.Minutes;
        Recurrence.Frequency recurrenceFrequency = Recurrence.Frequency.Once;
        HashSet< Integer > disabledRecurrenceSet = new HashSet<>();
        ArrayList< Long > notificationList = new ArrayList<>();
        ArrayList< Attendee > attendeeList = new ArrayList<>();
        ArrayList< Attachment > attachmentList = new ArrayList<>();

        String line = bufferedReader.readLine();
        // A null line means the stream ended before the event was complete; it is treated the same
        // as a wrong tag.
        if( line == null || !StringTools.verifyStartTag( line, "event" ) )
            throw new Error();

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "id" ) )
            throw new Error();
        long id = Long.parseLong( StringTools.removeTag( line, "id" ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "uuid" ) )
            throw new Error();
        UUID uuid = UUID.fromString( StringTools.removeTag( line, "uuid" ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "name" ) )
            throw new Error();
        String name = StringTools.removeTag( line, "name" );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "start" ) )
            throw new Error();
        long startTimeMillis = Long.parseLong( StringTools.removeTag( line, "start" ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "end" ) )
            throw new Error();
        long endTimeMillis = Long.parseLong( StringTools.removeTag( line, "end" ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "duration" ) )
            throw new Error();
        // Unknown codes become Minutes and Once through the int conversions instead of failing.
        duration = intToDuration( Integer.parseInt( StringTools.removeTag( line, "duration" ) ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "recurrencefrequency" ) )
            throw new Error();
        recurrenceFrequency = intToRecurrenceFrequency( Integer.parseInt( StringTools.removeTag( line, "recurrencefrequency" ) ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "recurrencefrequencysupplement" ) )
            throw new Error();
        int recurrenceFrequencySupplement = Integer.parseInt( StringTools.removeTag( line, "recurrencefrequencysupplement" ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "maxrecurrence" ) )
            throw new Error();
        int maxRecurrence = Integer.parseInt( StringTools.removeTag( line, "maxrecurrence" ) );

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "disabledrecurrences" ) )
            throw new Error();
        // The count says how many disabledrecurrence lines follow; a count of 0 reads none, and a
        // shorter list fails the tag check.
        int recurrences = Integer.parseInt( StringTools.removeTag( line, "disabledrecurrences" ) );

        for( int i = 0; i < recurrences; ++i ) {
            line = bufferedReader.readLine();
            if( line == null || !StringTools.verifyTag( line, "disabledrecurrence" ) )
                throw new Error();
            disabledRecurrenceSet.add( Integer.parseInt( StringTools.removeTag( line, "disabledrecurrence" ) ) );
        }

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "notifications" ) )
            throw new Error();
        int notificationListSize = Integer.parseInt( StringTools.removeTag( line, "notifications" ) );

        for(int i = 0; i < notificationListSize; ++i ) {
            line = bufferedReader.readLine();
            if( line == null || !StringTools.verifyTag( line, "notification" ) )
                throw new Error();
            notificationList.add( Long.parseLong( StringTools.removeTag( line, "notification" ) ) );
        }

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "locationlines" ) )
            throw new Error();
        // Line count of the multi-line location; 0 means no block follows, matching writeToFile,
        // which leaves the block out for an empty text.
        int locationLines = Integer.parseInt( StringTools.removeTag( line, "locationlines" ) );

        String locationString = "";
        if( locationLines > 0 ) {
            line = bufferedReader.readLine();
            if( line == null || !StringTools.verifyStartTag( line, "location" ) )
                throw new Error();

            // The first body line is appended as is and each later one after a newline, restoring
            // the original line breaks; a count of 2 with lines A and B gives A, newline, B.
            StringBuilder locationStringBuilder = new StringBuilder( 1000 );
            line = bufferedReader.readLine();
            if( line != null ) locationStringBuilder.append( line );
            for(int i = 1; i < locationLines; ++i ) {
                line = bufferedReader.readLine();
                if(line != null) {
                    locationStringBuilder.append( "\n" );
                    locationStringBuilder.append( line );
                }
            }
            // The end tag must follow exactly count body lines, so a wrong count fails here.
            line = bufferedReader.readLine();
            if( line == null || !StringTools.verifyEndTag( line, "location" ) )
                throw new Error();
            locationString = locationStringBuilder.toString();
        }

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "attendeelines" ) )
            throw new Error();
        // For attendees the count is the number of entries, handed to Attendee.readFromFile to
        // consume its part of the stream.
        int attendeeLines = Integer.parseInt( StringTools.removeTag( line, "attendeelines" ) );

        String attendeeString = "";
        if( attendeeLines > 0 ) {
            attendeeList.addAll( Attendee.readFromFile( bufferedReader, attendeeLines ) );
            attendeeString = Attendee.getAttendeeString( attendeeList );
        }

        line = bufferedReader.readLine();
        if(line == null || !StringTools.verifyTag( line, "descriptionlines" ) )
            throw new Error();
        // Same block layout as the location.
        int descriptionLines = Integer.parseInt( StringTools.removeTag( line, "descriptionlines" ) );

        String descriptionString = "";
        if( descriptionLines > 0 ) {
            line = bufferedReader.readLine();
            if( line == null || !StringTools.verifyStartTag( line, "description" ) )
                throw new Error();

            StringBuilder descriptionStringBuilder = new StringBuilder( 1000 );
            line = bufferedReader.readLine();
            if( line != null ) descriptionStringBuilder.append( line );
            for(int i = 1; i < descriptionLines; ++i ) {
                line = bufferedReader.readLine();
                if(line != null) {
                    descriptionStringBuilder.append( "\n" );
                    descriptionStringBuilder.append( line );
                }
            }
            line = bufferedReader.readLine();
            if(line == null || !StringTools.verifyEndTag( line, "description" ) )
                throw new Error();
            descriptionString = descriptionStringBuilder.toString();
        }

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyTag( line, "attachmentlines" ) )
            throw new Error();
        // Attachments use the same counted hand-off as attendees.
        int attachmentLines = Integer.parseInt( StringTools.removeTag(line, "attachmentlines" ) );

        String attachmentString = "";
        if( attachmentLines > 0 ) {
            attachmentList.addAll( Attachment.readFromFile( bufferedReader, attachmentLines ) );
            attachmentString = Attachment.getAttachmentString( attachmentList );
        }

        line = bufferedReader.readLine();
        if(line == null || !StringTools.verifyTag( line, "modified" ) )
            throw new Error();
        // Only 1 means modified; any other number reads as false.
        boolean modified = Integer.parseInt( StringTools.removeTag( line, "modified" ) ) == 1;

        line = bufferedReader.readLine();
        if( line == null || !StringTools.verifyEndTag( line, "event" ) )
            throw new Error();

        // cloneOfRecurrence is not in the file, so a loaded event always has -1.
        return new Event( layer, id, uuid, name, startTimeMillis, endTimeMillis, duration, recurrenceFrequency, recurrenceFrequencySupplement, maxRecurrence, disabledRecurrenceSet, notificationList, locationString, attendeeString, attendeeList, descriptionString, attachmentString, attachmentList, modified );
    }

    //
    // writeToFile() writes the event to the file.
    //

    public void writeToFile( FileWriter fileWriter ) throws Exception {

        // Writes one event in the line order readFromFile expects; this overload and the
        // BufferedWriter one must stay identical. Each single-value field occupies one tagged
        // line, which is why the name passes through convertLineBreaks first.
        fileWriter.write( "<event>\n" );

        fileWriter.write( "<id>" + id + "</id>\n" );
        fileWriter.write( "<uuid>" + uuid.toString() + "</uuid>\n" );
        fileWriter.write( "<name>" + StringTools.convertLineBreaks( name, "" ) + "</name>\n" );
        fileWriter.write( "<start>" + startTimeMillis + "</start>\n" );
        fileWriter.write( "<end>" + endTimeMillis + "</end>\n" );
        fileWriter.write( "<duration>" + durationToInt( duration ) + "</duration>\n" );
        fileWriter.write( "<recurrencefrequency>" + recurrenceFrequencyToInt ( recurrenceFrequency ) + "</recurrencefrequency>\n" );
        fileWriter.write( "<recurrencefrequencysupplement>" + recurrenceFrequencySupplement + "</recurrencefrequencysupplement>\n" );
        fileWriter.write( "<maxrecurrence>" + maxRecurrence + "</maxrecurrence>\n" );
        // Counts precede their items so the reader knows how many lines to take; the set's
        // iteration order does not matter because the reader collects into a set.
        fileWriter.write( "<disabledrecurrences>" + disabledRecurrenceSet.size() + "</disabledrecurrences>\n" );
        for( Integer disabledRecurrence : disabledRecurrenceSet )
            fileWriter.write( "<disabledrecurrence>" + disabledRecurrence + "</disabledrecurrence>\n" );
        fileWriter.write( "<notifications>" + notificationList.size() + "</notifications>\n" );
        for( Long notificationMillis : notificationList )
            fileWriter.write( "<notification>" + notificationMillis + "</notification>\n" );
        // Carriage returns are removed before the lines are counted, so the count written matches
        // the lines the reader will see; the block is left out for an empty text.
        String locationStringCorrected = StringTools.removeCarriageReturns( location, "" );
        fileWriter.write( "<locationlines>" + StringTools.numberOfLines( locationStringCorrected ) + "</locationlines>\n" );
        if( !locationStringCorrected.isEmpty() ) {
            fileWriter.write( "<location>\n" );
            fileWriter.write( locationStringCorrected + "\n" );
            fileWriter.write( "</location>\n" );
        }
        // The list size written here is the count readFromFile passes to Attendee.readFromFile.
        fileWriter.write( "<attendeelines>" + attendeeList.size() + "</attendeelines>\n" );
        if( !attendeeList.isEmpty() ) Attendee.writeToFile( fileWriter, attendeeList );
        String descriptionStringCorrected = StringTools.removeCarriageReturns( description, "" );
        fileWriter.write( "<descriptionlines>" + StringTools.numberOfLines( descriptionStringCorrected ) + "</descriptionlines>\n" );
        if( !descriptionStringCorrected.isEmpty() ) {
            fileWriter.write( "<description>\n" );
            fileWriter.write( descriptionStringCorrected + "\n" );
            fileWriter.write( "</description>\n" );
        }
        fileWriter.write( "<attachmentlines>" + attachmentList.size() + "</attachmentlines>\n" );
        if( !attachmentList.isEmpty() ) Attachment.writeToFile( fileWriter, attachmentList );
        // Written last before the end tag, as readFromFile expects.
        fileWriter.write( "<modified>" + ( modified ? 1 : 0 ) + "</modified>\n" );

        fileWriter.write( "</event>\n" );
    }

    /**
     * Buffered twin of the FileWriter overload; any format change must be made in both and in
     * readFromFile.
     */
    public void writeToFile( BufferedWriter bufferedWriter ) throws Exception {

        bufferedWriter.write( "<event>\n" );

        bufferedWriter.write( "<id>" + id + "</id>\n" );
        bufferedWriter.write( "<uuid>" + uuid.toString() + "</uuid>\n" );
        bufferedWriter.write( "<name>" + StringTools.convertLineBreaks( name, "" ) + "</name>\n" );
        bufferedWriter.write( "<start>" + startTimeMillis + "</start>\n" );
        bufferedWriter.write( "<end>" + endTimeMillis + "</end>\n" );
        bufferedWriter.write( "<duration>" + durationToInt( duration ) + "</duration>\n" );
        bufferedWriter.write( "<recurrencefrequency>" + recurrenceFrequencyToInt ( recurrenceFrequency ) + "</recurrencefrequency>\n" );
        bufferedWriter.write( "<recurrencefrequencysupplement>" + recurrenceFrequencySupplement + "</recurrencefrequencysupplement>\n" );
        bufferedWriter.write( "<maxrecurrence>" + maxRecurrence + "</maxrecurrence>\n" );
        bufferedWriter.write( "<disabledrecurrences>" + disabledRecurrenceSet.size() + "</disabledrecurrences>\n" );
        for( Integer disabledRecurrence : disabledRecurrenceSet )
            bufferedWriter.write( "<disabledrecurrence>" + disabledRecurrence + "</disabledrecurrence>\n" );
        bufferedWriter.write( "<notifications>" + notificationList.size() + "</notifications>\n" );
        for( Long notificationMillis : notificationList )
            bufferedWriter.write( "<notification>" + notificationMillis + "</notification>\n" );
        String locationStringCorrected = StringTools.removeCarriageReturns( location, "" );
        bufferedWriter.write( "<locationlines>" + StringTools.numberOfLines( locationStringCorrected ) + "</locationlines>\n" );
        if( !locationStringCorrected.isEmpty() ) {
            bufferedWriter.write( "<location>\n" );
            bufferedWriter.write( locationStringCorrected + "\n" );
            bufferedWriter.write( "</location>\n" );
        }
        bufferedWriter.write( "<attendeelines>" + attendeeList.size() + "</attendeelines>\n" );
        if( !attendeeList.isEmpty() ) Attendee.writeToFile( bufferedWriter, attendeeList );
        String descriptionStringCorrected = StringTools.removeCarriageReturns( description, "" );
        bufferedWriter.write( "<descriptionlines>" + StringTools.numberOfLines( descriptionStringCorrected ) + "</descriptionlines>\n" );
        if( !descriptionStringCorrected.isEmpty() ) {
            bufferedWriter.write( "<description>\n" );
            bufferedWriter.write( descriptionStringCorrected + "\n" );
            bufferedWriter.write( "</description>\n" );
        }
        bufferedWriter.write( "<attachmentlines>" + attachmentList.size() + "</attachmentlines>\n" );
        if( !attachmentList.isEmpty() ) Attachment.writeToFile( bufferedWriter, attachmentList );
        bufferedWriter.write( "<modified>" + ( modified ? 1 : 0 ) + "</modified>\n" );

        bufferedWriter.write( "</event>\n" );
    }

    //
    // event clipboard.
    //

    public static final String clipboardXMLFilename = "clipboard.xml";

    /**
     * Loads the event stored by writeClipboardEvent. Returns null when the file is missing or the
     * event cannot be read; read failures show an error Snack instead of propagating.
     */
    public static Event readClipboardEvent( Context context ) {
        Event clipboardEvent = null;

        File file = ExternalStorage.getFile( context, Event.clipboardXMLFilename );
        if( file != null && file.exists() ) {

            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader( new FileReader( file ) );

                // Search calendar data.
                String line = bufferedReader.readLine();
                // Skips the leading lines, such as the declaration and comment writeClipboardEvent
                // adds, up to the exact calendar start-tag line.
                while( line != null && !line.equals( "<calendar>") ) {
                    line = bufferedReader.readLine();
                }
                // Reached with null when no calendar line exists; throwing Error lets the shared
                // handlers below report it.
                if( line == null || !StringTools.verifyStartTag( line, "calendar" ) )
                    throw new Error();

                // readFromFile reports format problems with java.lang.Error, which is why the
                // handlers below include a catch for Error.
                clipboardEvent = Event.readFromFile( null, bufferedReader );

                line = bufferedReader.readLine();
                if( line == null || !StringTools.verifyEndTag( line, "calendar" ) )
                    throw new Error();

            } catch( IOException ioException ) {
                Snack.makeText( context, context.getString( R.string.general_cannot_read_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            } catch( Exception exception ) {
                Snack.makeText( context, context.getString( R.string.general_cannot_read_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            } catch( Error error ) {
                // Needed because readFromFile and the checks here signal bad content with Error,
                // which catch Exception does not handle.
                Snack.makeText( context, context.getString( R.string.general_cannot_read_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            } finally {
                // Closing runs whether reading succeeded or not; a failure to close also shows the
                // read-error message.
                if( bufferedReader != null ) {
                    try {
                        bufferedReader.close();
                    } catch( Exception exception ) {
                        Snack.makeText( context, context.getString( R.string.general_cannot_read_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
                    } catch( Error error ) {
                        Snack.makeText( context, context.getString( R.string.general_cannot_read_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
                    }
                }
            }
        }

        return clipboardEvent;
    }

    /**
     * Removes the clipboard file if present; failures show the write-error message.
     */
    public static void deleteClipboardEvent( Context context ) {
        File file = ExternalStorage.getFile( context, Event.clipboardXMLFilename );
        if( file != null && file.exists() ) {
            try {
                file.delete();
            } catch( Exception exception ) {
                Snack.makeText( context, context.getString( R.string.general_cannot_write_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            } catch( Error error ) {
                Snack.makeText( context, context.getString( R.string.general_cannot_write_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            }
        }
    }

    /**
     * Writes this event as the only entry of the clipboard file, wrapped in an XML declaration, a
     * comment line and calendar tags; readClipboardEvent skips everything before the calendar
     * line, so this layout must stay compatible with it. FileWriter replaces any existing file.
     */
    public void writeClipboardEvent( Context context ) {
        File file = ExternalStorage.getFile( context, Event.clipboardXMLFilename );
        if( file != null ) {

            FileWriter fileWriter = null;

            try {
                fileWriter = new FileWriter( file );

                fileWriter.write( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
                fileWriter.write( "<!-- do not alter this file! -->\n" );
                fileWriter.write( "<calendar>\n" );

                // The event body uses the same layout readFromFile parses.
                writeToFile( fileWriter );

                fileWriter.write( "</calendar>\n" );

            } catch( IOException ioException  ) {
                Snack.makeText( context, context.getString( R.string.general_cannot_write_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            } catch( Exception exception  ) {
                Snack.makeText( context, context.getString( R.string.general_cannot_write_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            } catch( Error error  ) {
                Snack.makeText( context, context.getString( R.string.general_cannot_write_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
            } finally {
                // Closing in finally flushes the written text even after a failure; a close
                // failure reports the write error.
                if( fileWriter != null ) {
                    try {
                        fileWriter.close();
                    } catch( Exception exception  ) {
                        Snack.makeText( context, context.getString( R.string.general_cannot_write_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
                    } catch( Error error  ) {
                        Snack.makeText( context, context.getString( R.string.general_cannot_write_file_toast, Event.clipboardXMLFilename ), Snack.Type.Error ).show();
                    }
                }
            }
        }
    }
}
