/*
 * Turns instants, calendar fields and time spans into display strings. The constructor loads
 * localized month and weekday names and format patterns from Android string resources once, along
 * with the time-format preference and a GregorianCalendar using the preferred first day of the
 * week. Formatting methods fill those patterns with String.format in Locale.ENGLISH, indexing
 * month names by Calendar.MONTH and weekday names by Calendar.DAY_OF_WEEK - 1. Every method that
 * takes milliseconds reuses the one shared gregorianCalendar and overwrites its state, so calls on
 * one instance must not overlap across threads. Span methods count whole minutes, hours, calendar
 * days or calendar months between two instants in either order, and turn the count into plural
 * resource text, folding exact multiples into larger units.
 */
package com.cydario.calendar;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarStrings {
    /**
     * Milliseconds in one minute, the divisor numberOfMinutes uses to turn a millisecond
     * difference into whole minutes.
     */
    private final static long oneMinute = 60 * 1000L;
    /**
     * Ordered January to December so that index 0..11 matches the value of Calendar.MONTH
     * directly.
     */
    private final static int[] monthNameIds = new int[] {
        R.string.general_month_january,
        R.string.general_month_february,
        R.string.general_month_march,
        R.string.general_month_april,
        R.string.general_month_may,
        R.string.general_month_june,
        R.string.general_month_july,
        R.string.general_month_august,
        R.string.general_month_september,
        R.string.general_month_october,
        R.string.general_month_november,
        R.string.general_month_december };
    private final static int[] monthNameShortIds = new int[] {
        R.string.general_month_january_short,
        R.string.general_month_february_short,
        R.string.general_month_march_short,
        R.string.general_month_april_short,
        R.string.general_month_may_short,
        R.string.general_month_june_short,
        R.string.general_month_july_short,
        R.string.general_month_august_short,
        R.string.general_month_september_short,
        R.string.general_month_october_short,
        R.string.general_month_november_short,
        R.string.general_month_december_short };
    /**
     * Month names used wherever a day number goes with the month: day, dayBand, full, dateShort
     * and dateLong read these rather than monthName.
     */
    private final static int[] monthNameDayIds = new int[] {
        R.string.general_month_january_day,
        R.string.general_month_february_day,
        R.string.general_month_march_day,
        R.string.general_month_april_day,
        R.string.general_month_may_day,
        R.string.general_month_june_day,
        R.string.general_month_july_day,
        R.string.general_month_august_day,
        R.string.general_month_september_day,
        R.string.general_month_october_day,
        R.string.general_month_november_day,
        R.string.general_month_december_day };
    /**
     * Short day-form month names, used only by week for the start and end month of a week range.
     */
    private final static int[] monthNameShortDayIds = new int[] {
        R.string.general_month_january_short_day,
        R.string.general_month_february_short_day,
        R.string.general_month_march_short_day,
        R.string.general_month_april_short_day,
        R.string.general_month_may_short_day,
        R.string.general_month_june_short_day,
        R.string.general_month_july_short_day,
        R.string.general_month_august_short_day,
        R.string.general_month_september_short_day,
        R.string.general_month_october_short_day,
        R.string.general_month_november_short_day,
        R.string.general_month_december_short_day };
    /**
     * Ordered Sunday to Saturday, so Calendar.DAY_OF_WEEK (SUNDAY = 1) minus one gives the index.
     */
    private final static int[] weekdayNameIds = new int[] {
        R.string.general_weekday_sunday,
        R.string.general_weekday_monday,
        R.string.general_weekday_tuesday,
        R.string.general_weekday_wednesday,
        R.string.general_weekday_thursday,
        R.string.general_weekday_friday,
        R.string.general_weekday_saturday };
    private final static int[] weekdayNameShortIds = new int[] {
        R.string.general_weekday_sunday_short,
        R.string.general_weekday_monday_short,
        R.string.general_weekday_tuesday_short,
        R.string.general_weekday_wednesday_short,
        R.string.general_weekday_thursday_short,
        R.string.general_weekday_friday_short,
        R.string.general_weekday_saturday_short };
    private final static String TAG = "Calendar";
    private final static boolean log = false;

    /**
     * Filled once in the constructor from the id arrays above, at the same indexes.
     */
    private final String monthName[] = new String[12];
    private final String monthNameShort[] = new String[12];
    private final String monthNameDay[] = new String[12];
    private final String monthNameShortDay[] = new String[12];
    private final String weekdayName[] = new String[7];
    private final String weekdayNameShort[] = new String[7];
    /**
     * Patterns are read once from resources; each formatting method passes its arguments in a
     * fixed order, so a pattern may reorder them only with explicit argument indexes.
     */
    private final String dayWeekdayFormat;
    private final String dayFormat;
    private final String dayBandFormat;
    private final String weekFormat;
    private final String weekFormatSameMonth;
    private final String monthYearFormat;
    private final String monthFormat;
    private final String monthBandFormat;
    private final String yearFormat;
    private final String yearBandFormat;
    private final String full24hFormat;
    private final String fullAMPMFormat;
    private final String dateShortFormat;
    private final String dateLongFormat;
    private final String am;
    private final String pm;
    /**
     * Read once at construction, so an instance keeps the time format it was built with even if
     * the preference changes later.
     */
    private final CalendarPrefs.TimeFormat timeFormat;
    /**
     * Created in the default time zone and shared by all millisecond-based methods, each of which
     * sets its time before reading fields.
     */
    private final GregorianCalendar gregorianCalendar;
    private final Context context;

    public CalendarStrings(final Context context) {
        this.context = context;
        for (int i = 0; i < monthNameIds.length; ++i) {
            monthName[i] = context.getString(monthNameIds[i]);
        }
        for (int i = 0; i < monthNameShortIds.length; ++i) {
            monthNameShort[i] = context.getString(monthNameShortIds[i]);
        }
        for (int i = 0; i < monthNameDayIds.length; ++i) {
            monthNameDay[i] = context.getString(monthNameDayIds[i]);
        }
        for (int i = 0; i < monthNameShortDayIds.length; ++i) {
            monthNameShortDay[i] = context.getString(monthNameShortDayIds[i]);
        }
        for (int i = 0; i < weekdayNameIds.length; ++i) {
            weekdayName[i] = context.getString(weekdayNameIds[i]);
        }
        for (int i = 0; i < weekdayNameShortIds.length; ++i) {
            weekdayNameShort[i] = context.getString(weekdayNameShortIds[i]);
        }
        dayWeekdayFormat = context.getString(R.string.general_day_weekday_format);
        dayFormat = context.getString(R.string.general_day_format);
        dayBandFormat = context.getString(R.string.general_day_band_format);
        weekFormat = context.getString(R.string.general_week_format);
        weekFormatSameMonth = context.getString(R.string.general_week_format_same_month);
        monthYearFormat = context.getString(R.string.general_month_year_format);
        monthFormat = context.getString(R.string.general_month_format);
        monthBandFormat = context.getString(R.string.general_month_band_format);
        yearFormat = context.getString(R.string.general_year_format);
        yearBandFormat = context.getString(R.string.general_year_band_format);
        full24hFormat = context.getString(R.string.general_full_24h_format);
        fullAMPMFormat = context.getString(R.string.general_full_ampm_format);
        dateShortFormat = context.getString(R.string.general_date_short_format);
        dateLongFormat = context.getString(R.string.general_date_long_format);
        am = context.getString(R.string.general_am);
        pm = context.getString(R.string.general_pm);
        timeFormat = CalendarPrefs.getTimeFormat(context);
        gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setFirstDayOfWeek(CalendarPrefs.getFirstDayOfWeek(context));
    }
    
    /**
     * In AM/PM mode, hour 0 becomes 12 am, 12 stays 12 pm and 13..23 become 1..11 pm; for example,
     * (0, 30) gives "12:30 am" and (15, 0) gives "3 pm", because whole hours drop the minutes. In
     * 24-hour mode the hour is not zero-padded: (9, 5) gives "9:05", and (24, 0), as compact
     * passes it, gives "24:00".
     */
    public String hour(final int hourOfDay, final int minutes) {
        switch (timeFormat) {
            case FormatAMPM:
                if (minutes == 0) {
                    return String.format(Locale.ENGLISH, "%d %s", hourOfDay < 1 ? hourOfDay + 12 : hourOfDay <= 12 ? hourOfDay : hourOfDay - 12, hourOfDay < 12 ? am : pm);
                } else {
                    return String.format(Locale.ENGLISH, "%d:%02d %s", hourOfDay < 1 ? hourOfDay + 12 : hourOfDay <= 12 ? hourOfDay : hourOfDay - 12, minutes, hourOfDay < 12 ? am : pm);
                }
            default:
                return String.format(Locale.ENGLISH, "%d:%02d", hourOfDay, minutes);
        }
    }

    /**
     * month is 0-based as in Calendar.MONTH and dayOfWeek is 1..7 as in Calendar.DAY_OF_WEEK; the
     * pattern receives the month day-name, the day number and the weekday name, in that order.
     */
    public String day(final int month, final int dayOfMonth, final int dayOfWeek) {
        return String.format(Locale.ENGLISH, dayWeekdayFormat, monthNameDay[month], dayOfMonth, weekdayName[dayOfWeek - 1]);
    }

    public String day(final int month, final int dayOfMonth) {
        return String.format(Locale.ENGLISH, dayFormat, monthNameDay[month], dayOfMonth);
    }

    /**
     * Takes the same arguments in the same order as the three-argument day, but fills the band
     * pattern.
     */
    public String dayBand(final int month, final int dayOfMonth, final int dayOfWeek) {
        return String.format(Locale.ENGLISH, dayBandFormat, monthNameDay[month], dayOfMonth, weekdayName[dayOfWeek - 1]);
    }

    /**
     * Only the pattern choice depends on whether both ends share a month (the years are not
     * compared); either pattern receives week number, start month, start day, end month and end
     * day in that order.
     */
    public String week(final int weekOfYear, final int startMonth, final int startDay, final int endMonth, final int endDay) {
        return String.format(Locale.ENGLISH, startMonth == endMonth ? weekFormatSameMonth : weekFormat, weekOfYear, monthNameShortDay[startMonth], startDay, monthNameShortDay[endMonth], endDay);
    }

    /**
     * The pattern receives the year first, then the full month name.
     */
    public String month(final int year, final int month) {
        return String.format(Locale.ENGLISH, monthYearFormat, year, monthName[month]);
    }

    public String month(final int month) {
        return String.format(Locale.ENGLISH, monthFormat, monthName[month]);
    }

    public String monthBand(final int year, final int month) {
        return String.format(Locale.ENGLISH, monthBandFormat, year, monthName[month]);
    }

    public String year(final int year) {
        return String.format(Locale.ENGLISH, yearFormat, year);
    }

    public String yearBand(final int year) {
        return String.format(Locale.ENGLISH, yearBandFormat, year);
    }

    /**
     * dayOfWeek must be 1..7; values outside that range fail on the array index.
     */
    public String weekday(final int dayOfWeek) {
        return weekdayName[dayOfWeek - 1];
    }

    /**
     * Reads all fields for millis first, then picks one unit by duration; enum values not listed
     * fall to default and are shown like Minutes. With an AM/PM preference, a Minutes end at
     * exactly midnight skips the rollback and shows "12 am" through the else branch.
     */
    public String compact(final long millis, final Event.Duration duration, final boolean endTimeMeansPreviousDay) {
        gregorianCalendar.setTimeInMillis(millis);
        final int year = gregorianCalendar.get(Calendar.YEAR);
        final int month = gregorianCalendar.get(Calendar.MONTH);
        final int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        final int dayOfWeek = gregorianCalendar.get(Calendar.DAY_OF_WEEK);
        final int hour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = gregorianCalendar.get(Calendar.MINUTE);
        // midnight as an end time is shown as the end of the previous day
        if (endTimeMeansPreviousDay && hour == 0 && minutes == 0 && (duration != Event.Duration.Minutes || timeFormat == CalendarPrefs.TimeFormat.Format24h)) {
            // One millisecond earlier lies on the previous calendar day, so the fields roll over
            // with it: the first of a month becomes the last day of the previous month, and in
            // January also of the previous year. For example, a Days end at midnight starting the
            // 5th shows the 4th.
            gregorianCalendar.setTimeInMillis(millis - 1);
            final int year2 = gregorianCalendar.get(Calendar.YEAR);
            final int month2 = gregorianCalendar.get(Calendar.MONTH);
            final int day2 = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
            final int dayOfWeek2 = gregorianCalendar.get(Calendar.DAY_OF_WEEK);
            // hour and minutes are both 0 here, so the time units print 24:00 of the previous day
            // rather than that day's last minute.
            switch (duration) {
                default: return hour(24, 0);
                case Minutes: return hour(24, 0);
                case Days: return day(month2, day2, dayOfWeek2);
                case Weeks: return day(month2, day2);
                case Months: return month(year2, month2);
                case Years: return year(year2);
            }
        } else {
            switch (duration) {
                default: return hour(hour, minutes);
                case Minutes: return hour(hour, minutes);
                case Days: return day(month, day, dayOfWeek);
                case Weeks: return day(month, day);
                case Months: return month(year, month);
                case Years: return year(year);
            }
        }
    }

    /**
     * The zone's short name uses the daylight flag of the default time zone at this instant, the
     * same zone the calendar was created in. Pattern arguments are year, month day-name, day, zone
     * name, hour, minutes and, for AM/PM, the am/pm marker.
     */
    public String full(final long millis, final Locale locale, final boolean endTimeMeansPreviousDay) {
        gregorianCalendar.setTimeInMillis(millis);
        final int year = gregorianCalendar.get(Calendar.YEAR);
        final int month = gregorianCalendar.get(Calendar.MONTH);
        final int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        final boolean isDaylightTime = TimeZone.getDefault().inDaylightTime(new Date(millis));
        final String timeZoneName = gregorianCalendar.getTimeZone().getDisplayName(isDaylightTime, TimeZone.SHORT, locale);
        final int hour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = gregorianCalendar.get(Calendar.MINUTE);
        // Only the 24-hour format rolls midnight back to 24:00 of the previous day; in AM/PM
        // format it stays 12 am on the day itself.
        if (endTimeMeansPreviousDay && hour == 0 && minutes == 0 && timeFormat== CalendarPrefs.TimeFormat.Format24h) {
            gregorianCalendar.setTimeInMillis(millis - 1);
            final int year2 = gregorianCalendar.get(Calendar.YEAR);
            final int month2 = gregorianCalendar.get(Calendar.MONTH);
            final int day2 = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
            // The daylight flag is recomputed for the shifted instant so the zone name matches the
            // day that is shown.
            final boolean isDaylightTime2 = TimeZone.getDefault().inDaylightTime(new Date(millis - 1));
            final String timeZoneName2 = gregorianCalendar.getTimeZone().getDisplayName(isDaylightTime2, TimeZone.SHORT, locale);
            return String.format(Locale.ENGLISH, full24hFormat, year2, monthNameDay[month2], day2, timeZoneName2, 24, 0);
        }
        switch (timeFormat) {
            default:
            case Format24h:
                return String.format(Locale.ENGLISH, full24hFormat, year, monthNameDay[month], day, timeZoneName, hour, minutes);
            case FormatAMPM:
                return String.format(Locale.ENGLISH, fullAMPMFormat, year, monthNameDay[month], day, timeZoneName, hour < 1 ? hour + 12 : hour <= 12 ? hour : hour - 12, minutes, hour < 12 ? am : pm);
        }
    }

    /**
     * Formats the hour and minute of minuteMillis and appends the suffix whenever its day of month
     * differs from that of referenceMillis. The same suffix is used for any difference, including
     * an earlier day or several days apart.
     */
    public String time(final long minuteMillis, final long referenceMillis) {
        gregorianCalendar.setTimeInMillis(minuteMillis);
        final int day1 = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        final int hour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
        final int minute = gregorianCalendar.get(Calendar.MINUTE);
        gregorianCalendar.setTimeInMillis(referenceMillis);
        final int day2 = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        // Appended when the time falls on another day than the reference, for example "1:30+1".
        final String sDay2 = "+1";
        switch (timeFormat) {
            default:
            case Format24h:
                // 24-hour output with an unpadded hour, for example "1:30+1" when the day differs
                // and "13:05" when it does not.
                return String.format(Locale.ENGLISH, "%d:%02d%s", hour, minute, day1 == day2 ? "" : sDay2);
            case FormatAMPM:
                if (minute == 0) {
                    // day1 == day2 compares only day of month, so a time on the next day (also 31
                    // to 1) gives "+1", but a time a month later on the same day
                    // number does not.
                    return String.format(Locale.ENGLISH, "%d %s%s", hour < 1 ? hour + 12 : hour <= 12 ? hour : hour - 12, hour < 12 ? am : pm, day1 == day2 ? "" : sDay2);
                } else {
                    // For example, hour 13, minute 5 on the reference day gives "1:05 pm".
                    return String.format(Locale.ENGLISH, "%d:%02d %s%s", hour < 1 ? hour + 12 : hour <= 12 ? hour : hour - 12, minute, hour < 12 ? am : pm, day1 == day2 ? "" : sDay2);
                }
        }
    }

    /**
     * Pattern arguments are year, month day-name and day of month.
     */
    public String dateShort(final long millis) {
        gregorianCalendar.setTimeInMillis(millis);
        final int year = gregorianCalendar.get(Calendar.YEAR);
        final int month = gregorianCalendar.get(Calendar.MONTH);
        final int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        return String.format(Locale.ENGLISH, dateShortFormat, year, monthNameDay[month], day);
    }

    /**
     * Same as dateShort plus the weekday name as a fourth argument.
     */
    public String dateLong(final long millis) {
        gregorianCalendar.setTimeInMillis(millis);
        final int year = gregorianCalendar.get(Calendar.YEAR);
        final int month = gregorianCalendar.get(Calendar.MONTH);
        final int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        final int dayOfWeek = gregorianCalendar.get(Calendar.DAY_OF_WEEK);
        return String.format(Locale.ENGLISH, dateLongFormat, year, monthNameDay[month], day, weekdayName[dayOfWeek - 1]);
    }
    
    /**
     * The absolute difference makes argument order irrelevant, and partial minutes are dropped, so
     * 90 seconds gives 1. The int cast holds only spans below 2^31 minutes.
     */
    private int numberOfMinutes(final long startMillis, final long endMillis) {
        return (int) (Math.abs(endMillis - startMillis) / oneMinute);
    }

    /**
     * Whole hours, truncated: 119 minutes gives 1.
     */
    private int numberOfHours(final long startMillis, final long endMillis) {
        return numberOfMinutes(startMillis, endMillis) / 60;
    }

    /**
     * Counts calendar days crossed, not 24-hour periods: 23:00 to 01:00 the next day gives 1,
     * while 00:00 to 23:59 on one day gives 0. The loop visits every date in the span, so its cost
     * grows with the span's length.
     */
    private int numberOfDays(final long startMillis, final long endMillis) {
        gregorianCalendar.setTimeInMillis(Math.min(startMillis, endMillis));
        final int startYear = gregorianCalendar.get(Calendar.YEAR);
        final int startMonth = gregorianCalendar.get(Calendar.MONTH);
        final int startDay = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        gregorianCalendar.setTimeInMillis(Math.max(startMillis, endMillis));
        final int endYear = gregorianCalendar.get(Calendar.YEAR);
        final int endMonth = gregorianCalendar.get(Calendar.MONTH);
        final int endDay = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        int count = 0;
        for (int y = startYear; y <= endYear; ++y) {
            final boolean isStartYear = y == startYear;
            final boolean isEndYear = y == endYear;
            for (int m = isStartYear ? startMonth : 0; m <= (isEndYear ? endMonth : 11); ++m) {
                final boolean isStartMonth = isStartYear && m == startMonth;
                final boolean isEndMonth = isEndYear && m == endMonth;
                // clear() drops the time fields left from the setTimeInMillis calls so
                // getActualMaximum measures month m alone, for example 29 for a leap-year
                // February. The calendar is left at this date, which later callers overwrite with
                // setTimeInMillis.
                gregorianCalendar.clear();
                gregorianCalendar.set(y, m, 1);
                final int monthDays = gregorianCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int d = isStartMonth ? startDay : 1; d <= (isEndMonth ? endDay : monthDays); ++d) {
                    ++count;
                }
            }
        }
        // Both end dates were counted, so one is taken off; a span within one date counts 1 and
        // returns 0.
        return count - 1;
    }

    /**
     * Whole weeks, truncated: 13 days gives 1.
     */
    private int numberOfWeeks(final long startMillis, final long endMillis) {
        return numberOfDays(startMillis, endMillis) / 7;
    }

    /**
     * Counts calendar month boundaries crossed and ignores the day: the 31st to the 1st of the
     * next month gives 1, while the 1st to the 30th of one month gives 0.
     */
    private int numberOfMonths(final long startMillis, final long endMillis) {
        gregorianCalendar.setTimeInMillis(Math.min(startMillis, endMillis));
        final int startYear = gregorianCalendar.get(Calendar.YEAR);
        final int startMonth = gregorianCalendar.get(Calendar.MONTH);
        gregorianCalendar.setTimeInMillis(Math.max(startMillis, endMillis));
        final int endYear = gregorianCalendar.get(Calendar.YEAR);
        final int endMonth = gregorianCalendar.get(Calendar.MONTH);
        int count = 0;
        for (int y = startYear; y <= endYear; ++y) {
            final boolean isStartYear = y == startYear;
            final boolean isEndYear = y == endYear;
            for (int m = isStartYear ? startMonth : 0; m <= (isEndYear ? endMonth : 11); ++m) {
                ++count;
            }
        }
        return count - 1;
    }

    /**
     * Truncated like the other derived units: 23 months gives 1.
     */
    private int numberOfYears(final long startMillis, final long endMillis) {
        return numberOfMonths(startMillis, endMillis) / 12;
    }

    /**
     * The checks run in order, and n < 60 is tested first, so the quarter forms always carry at
     * least one hour. For example, 75 minutes gives the hour-plus-quarter form with quantity 1,
     * 120 gives 2 hours, and 100 matches no quarter step and falls back to 100 minutes.
     */
    public String minutes(final long startMillis, final long endMillis) {
        final int n = numberOfMinutes(startMillis, endMillis);
        if (n < 60) {
            // getQuantityString picks the plural form for the quantity and formats the same number
            // into it.
            return context.getResources().getQuantityString(R.plurals.general_minute, n, n);
        } else if ((n % 60) == 0) {
            return context.getResources().getQuantityString(R.plurals.general_hour, n / 60, n / 60);
        } else if (((n - 15) % 60) == 0) {
            return context.getResources().getQuantityString(R.plurals.general_hour_plus_quarter, (n - 15) / 60, (n - 15) / 60);
        } else if (((n - 30) % 60) == 0) {
            return context.getResources().getQuantityString(R.plurals.general_hour_plus_half, (n - 30) / 60, (n - 30) / 60);
        } else if (((n - 45) % 60) == 0) {
            return context.getResources().getQuantityString(R.plurals.general_hour_plus_three_quarter, (n - 45) / 60, (n - 45) / 60);
        } else {
            return context.getResources().getQuantityString(R.plurals.general_minute, n, n);
        }
    }

    public String hours(final long startMillis, final long endMillis) {
        final int n = numberOfHours(startMillis, endMillis);
        return context.getResources().getQuantityString(R.plurals.general_hour, n, n);
    }

    /**
     * Exact multiples of 7, including 0, are shown as weeks: 14 gives 2 weeks, 0 gives 0 weeks and
     * 10 gives 10 days.
     */
    public String days(final long startMillis, final long endMillis) {
        final int n = numberOfDays(startMillis, endMillis);
        if ((n % 7) == 0) {
            return context.getResources().getQuantityString(R.plurals.general_week, n / 7, n / 7);
        } else {
            return context.getResources().getQuantityString(R.plurals.general_day, n, n);
        }
    }
    
    /**
     * Uses the truncated week count, so 13 calendar days reads as 1 week.
     */
    public String weeks(final long startMillis, final long endMillis) {
        final int n = numberOfWeeks(startMillis, endMillis);
        return context.getResources().getQuantityString(R.plurals.general_week, n, n);
    }

    /**
     * Exact multiples of 12, including 0, are shown as years: 24 gives 2 years and 18 gives 18
     * months.
     */
    public String months(final long startMillis, final long endMillis) {
        final int n = numberOfMonths(startMillis, endMillis);
        if ((n % 12) == 0) {
            return context.getResources().getQuantityString(R.plurals.general_year, n / 12, n / 12);
        } else {
            return context.getResources().getQuantityString(R.plurals.general_month, n, n);
        }
    }

    /**
     * Uses the truncated year count, so 23 months reads as 1 year.
     */
    public String years(final long startMillis, final long endMillis) {
        final int n = numberOfYears(startMillis, endMillis);
        return context.getResources().getQuantityString(R.plurals.general_year, n, n);
    }

    /**
     * Enum values not listed fall to default and are measured in minutes, like Minutes; Days and
     * Months count calendar boundaries, not elapsed time.
     */
    public String duration(final long startMillis, final long endMillis, final Event.Duration duration) {
        switch (duration) {
            default: return minutes(startMillis, endMillis);
            case Minutes: return minutes(startMillis, endMillis);
            case Days: return days(startMillis, endMillis);
            case Weeks: return weeks(startMillis, endMillis);
            case Months: return months(startMillis, endMillis);
            case Years: return years(startMillis, endMillis);
        }
    }
}
