/*
 * Converts calendar entries between the Android calendar provider and the app's own Event and Task
 * objects, and reads and writes those rows through a ContentResolver. Reading runs
 * getExternalEvent, which fetches the event row plus its reminder minutes and attendees, and then
 * getEvent or getTask, which turn the provider fields and the RRULE and EXDATE text into the app's
 * recurrence settings. Writing runs the other way: one of the Event or Task constructors, then
 * insert, update or delete. Tasks are stored as provider events whose start lies within the first
 * year after the epoch, and isTask and isEvent tell the two apart by that. Every provider call
 * swallows exceptions and errors, so callers see failure only as null, empty or false results.
 */
package com.cydario.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Holds one provider event row in its column form. An instance is built from a query, from an app
 * Event or from a Task. Most fields are final, so the instance is a fixed snapshot. The exceptions
 * are id, which insert fills in, rRule, which the Event constructor builds up step by step, and
 * lastDate, which getEvent may narrow.
 */
public class ExternalEvent {

  private static final String TAG = "Calendar"; // application tag
  private static final boolean log = false; // whether logging is enabled

  /**
   * Zone ID written for all-day events, and the zone of calendarUTC, which reads RRULE UNTIL and
   * EXDATE values that end in Z.
   */
  private static final String UTC = "UTC"; // constant for UTC

  /**
   * Not final because insert overwrites it with the new row's ID. getEvent and getTask copy it
   * into the objects they build, so those objects can later be written back to the same row.
   */
  public long id;                         // ID of this event
  public final String title;              // title of this event
  public final long dtStart;              // start time in milliseconds since January 1, 1970 00:00:00.000 UTC, values up to one year mark a task
  public final long dtEnd;                // end time in milliseconds since January 1, 1970 00:00:00.000 UTC or 0 for a recurring event
  public final String duration;           // duration or null if no recurrence rule is defined for this event or it is a task
  public final int allDay;                // 0 = event starts and ends at the specified times, 1 = all day event
  public final String timeZone;           // time zone (e.g. Europe/Berlin), ignored if allDay is not 0
  /**
   * Left non-final because the Event constructor assigns an empty string and then appends to it
   * with +=.
   */
  public String rRule;                    // recurrence rule
  public final String rDate;              // recurrence dates
  public final String exRule;             // exception rule
  public final String exDate;             // list of exception dates
  /**
   * Not final because getEvent lowers it to an earlier RRULE UNTIL time, or sets it from UNTIL
   * when it was 0.
   */
  public long lastDate;                   // last time this event occurs in milliseconds since January 1, 1970 00:00:00.000 UTC or 0 if there is no last date
  /**
   * Null when getExternalEvent found no reminder rows. The Event and Task constructors always give
   * a list, empty or filled.
   */
  public final List<Integer> reminderList; // list of reminders in minutes
  public final String location;           // location of this event
  /**
   * Null when getExternalEvent found no attendee rows. The constructors that take an Event or a
   * Task always give a list.
   */
  public final List<Attendee> attendeeList; // list of attendees
  public final String description;        // description of this event

  // get a set of reminder IDs for an event
  private static Set<Long> getReminderIdSet(ContentResolver contentResolver, long eventId) {
    // Any exception or error during the query or while reading leaves whatever IDs were collected
    // so far. A caller can therefore get an empty or partial set instead of an error.
    Set<Long> reminderIdSet = new HashSet<>();
    try {

      // query reminders for this event
      String[] projection = {CalendarContract.Reminders._ID};
      // The event ID goes in as a bound argument for the ? in the selection, not as text joined
      // into the SQL.
      String[] selectionArgs = {String.valueOf(eventId)};
      Cursor cursor = contentResolver.query(CalendarContract.Reminders.CONTENT_URI, projection, "(" + CalendarContract.Reminders.EVENT_ID + " = ?)", selectionArgs, null);
      try {
        if (cursor != null) {

          // if the cursor contains reminders for this event then add all reminder IDs to the set
          if (cursor.moveToFirst()) {
            do {
              int columnIndex = cursor.getColumnIndex(CalendarContract.Reminders._ID);
              // getColumnIndex returns -1 when the column is absent. Such a row adds nothing
              // instead of throwing.
              if (columnIndex != -1) reminderIdSet.add(cursor.getLong(columnIndex));
            } while (cursor.moveToNext());
          }
          cursor.close();
        }
      }
      catch (Exception e) {
        // ignore
      }
      catch (Error e) {
        // ignore
      }
    }
    catch (Exception e) {
      // ignore
    }
    catch (Error e) {
      // ignore
    }

    return reminderIdSet;
  }

  // get a set of attendee IDs for an event
  private static Set<Long> getAttendeeIdSet(ContentResolver contentResolver, long eventId) {
    // Same steps as getReminderIdSet, run against the attendees table. update and delete use these
    // IDs to pick the rows to overwrite or remove.
    Set<Long> attendeeIdSet = new HashSet<>();
    try {

      // query attendees for this event
      String[] projection = {CalendarContract.Attendees._ID};
      String[] selectionArgs = {String.valueOf(eventId)};
      Cursor cursor = contentResolver.query(CalendarContract.Attendees.CONTENT_URI, projection, "(" + CalendarContract.Attendees.EVENT_ID + " = ?)", selectionArgs, null);
      try {
        if (cursor != null) {

          // if the cursor contains attendees for this event then add all attendee IDs to the set
          if (cursor.moveToFirst()) {
            do {
              int columnIndex = cursor.getColumnIndex(CalendarContract.Attendees._ID);
              if (columnIndex != -1) attendeeIdSet.add(cursor.getLong(columnIndex));
            } while (cursor.moveToNext());
          }
          cursor.close();
        }
      }
      catch (Exception e) {
        // ignore
      }
      catch (Error e) {
        // ignore
      }
    }
    catch (Exception e) {
      // ignore
    }
    catch (Error e) {
      // ignore
    }

    return attendeeIdSet;
  }

  // get a set of external event IDs for a calendar
  public static Set<Long> getExternalEventIdSet(Context context, long calendarId) {
    // Collects the _ID of every provider event whose CALENDAR_ID matches. A provider failure or a
    // SecurityException from missing calendar permission is caught, and the set comes back empty.
    Set<Long> externalEventIdSet = new HashSet<>();
    try {
      ContentResolver contentResolver = context.getContentResolver();

      // extract event IDs for this calendar
      String[] projection = new String[] {CalendarContract.Events._ID};
      String[] selectionArgs = {String.valueOf(calendarId)};
      Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, "(" + CalendarContract.Events.CALENDAR_ID + " = ?)", selectionArgs, null);
      try {
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            do {
              int columnIndex = cursor.getColumnIndex(CalendarContract.Events._ID);
              if (columnIndex != -1) externalEventIdSet.add(cursor.getLong(columnIndex));
            }
            while (cursor.moveToNext());
          }
          cursor.close();
        }
      }
      catch (Exception e) {
        // ignore
      }
      catch (Error e) {
        // ignore
      }
    }
    catch (Exception e) {
      // ignore
    }
    catch (Error e) {
      // ignore
    }

    return externalEventIdSet;
  }

  // get an external event reminder list for an event
  private static List<Integer> getReminderList(ContentResolver contentResolver, long eventId) {
    // Stays null unless the cursor has at least one row. A list is created only then, so callers
    // must handle null for an event without reminders.
    List<Integer> reminderList = null;

    try {
      // CalendarContract.Reminders.query selects the reminder rows of this one event and returns
      // only the MINUTES column.
      Cursor cursor = CalendarContract.Reminders.query(contentResolver, eventId, new String[]{CalendarContract.Reminders.MINUTES});
      try {
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            reminderList = new ArrayList<>();
            do {
              int columnIndex = cursor.getColumnIndex(CalendarContract.Reminders.MINUTES);
              if (columnIndex != -1) {
                // Each value is a count of minutes before the start. getEvent later multiplies it
                // by 60,000 to get milliseconds.
                reminderList.add(cursor.getInt(columnIndex));
              }
            } while (cursor.moveToNext());
          }
          cursor.close();
        }
      }
      catch (Exception e1) {
        // ignore
      }
      catch (Error e1) {
        // ignore
      }
    }
    catch (Exception e) {
      // ignore
    }
    catch (Error e) {
      // ignore
    }

    return reminderList;
  }

  // get an attendee list for an event
  private static List<Attendee> getAttendeeList(ContentResolver contentResolver, long eventId) {
    // Null when the event has no attendee rows. Otherwise it is a list, which can still be empty
    // if every row is skipped below.
    List<Attendee> attendeeList = null;

    try {
      Cursor cursor = CalendarContract.Attendees.query(contentResolver, eventId, new String[]{CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.ATTENDEE_STATUS});
      try {
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            attendeeList = new ArrayList<>();
            do {
              String name = null;
              String email = null;
              int relationship = 0;
              int type = 0;
              int status = 0;
              // Becomes true when any of the five columns is missing from the cursor. Such a row
              // is dropped instead of being built from the default zeros and nulls.
              boolean isColumnMissing = false;

              int columnIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME);
              if (columnIndex != -1) name = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
              else isColumnMissing = true;
              columnIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL);
              if (columnIndex != -1) email = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
              else isColumnMissing = true;
              columnIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
              if (columnIndex != -1) relationship = cursor.getInt(columnIndex);
              else isColumnMissing = true;
              columnIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_TYPE);
              if (columnIndex != -1) type = cursor.getInt(columnIndex);
              else isColumnMissing = true;
              columnIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS);
              if (columnIndex != -1) status = cursor.getInt(columnIndex);
              else isColumnMissing = true;

              // only add attendees if all columns are present
              if (!isColumnMissing && name != null && email != null) {
                attendeeList.add(new Attendee(name, email, relationship, type, status));
              }

            } while (cursor.moveToNext());
          }
          cursor.close();
        }
      }
      catch (Exception e1) {
        // ignore
      }
      catch (Error e1) {
        // ignore
      }
    }
    catch (Exception e) {
      // ignore
    }
    catch (Error e) {
      // ignore
    }

    return attendeeList;
  }

  // get an external event or null if the specified event does not exist
  public static ExternalEvent getExternalEvent(Context context, long eventId) {
    // Stays null when there is no row with this ID, when a column is missing, or when anything
    // throws.
    ExternalEvent externalEvent = null;

    try {
      ContentResolver contentResolver = context.getContentResolver();
      // Thirteen columns are requested, and each one must come back in the cursor or no event is
      // built.
      String[] projection = new String[] {CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.DURATION, CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.RRULE, CalendarContract.Events.RDATE, CalendarContract.Events.EXRULE, CalendarContract.Events.EXDATE, CalendarContract.Events.LAST_DATE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION};
      String[] selectionArgs = new String[] {String.valueOf(eventId)};
      // Selecting by _ID yields at most one row, so only the first row is read.
      Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, "(" + CalendarContract.Events._ID + " = ?)", selectionArgs, null);
      try {
        if (cursor != null) {
          if (cursor.moveToFirst()) {

            String title = null;
            long dtStart = 0L;
            long dtEnd = 0L;
            String duration = null;
            int allDay = 0;
            String timeZone = null;
            String rRule = null;
            String rDate = null;
            String exRule = null;
            String exDate = null;
            long lastDate = 0L;
            String location = null;
            String description = null;
            List<Integer> reminderList = null;
            List<Attendee> attendeeList = null;
            // Becomes true if any requested column index is -1. It is checked once, after all the
            // reads, so every column gets the same treatment.
            boolean isColumnMissing = false;

            int columnIndex = cursor.getColumnIndex(CalendarContract.Events.TITLE);
            // Title, duration, time zone and the recurrence texts go through convertLineBreaks.
            // Location and description below only have carriage returns removed.
            if (columnIndex != -1) title = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.DTSTART);
            if (columnIndex != -1) dtStart = cursor.getLong(columnIndex);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.DTEND);
            // A dtEnd of 0 is what insert, update and getEvent treat as a repeating event
            // described by DURATION instead of DTEND.
            if (columnIndex != -1) dtEnd = cursor.getLong(columnIndex);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.DURATION);
            if (columnIndex != -1) duration = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
            if (columnIndex != -1) allDay = cursor.getInt(columnIndex);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
            if (columnIndex != -1) timeZone = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.RRULE);
            if (columnIndex != -1) rRule = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.RDATE);
            if (columnIndex != -1) rDate = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.EXRULE);
            if (columnIndex != -1) exRule = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.EXDATE);
            if (columnIndex != -1) exDate = StringTools.convertLineBreaks(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.LAST_DATE);
            // Read as stored. getEvent may later lower it to an RRULE UNTIL time.
            if (columnIndex != -1) lastDate = cursor.getLong(columnIndex);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
            if (columnIndex != -1) location = StringTools.removeCarriageReturns(cursor.getString(columnIndex), null);
            else isColumnMissing = true;
            columnIndex = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
            if (columnIndex != -1) description = StringTools.removeCarriageReturns(cursor.getString(columnIndex), null);
            else isColumnMissing = true;

            // only create the event if all columns are present
            if (!isColumnMissing) {
              // Reminders and attendees are read only after the main row has passed the column
              // check, each with its own query keyed by eventId.
              reminderList = getReminderList(contentResolver, eventId);
              attendeeList = getAttendeeList(contentResolver, eventId);

              externalEvent = new ExternalEvent(eventId, title, dtStart, dtEnd, duration, allDay, timeZone, rRule, rDate, exRule, exDate, lastDate, reminderList, location, attendeeList,description);
            }
          }
        }
      }
      catch (Exception e1) {
        // ignore
      }
      catch (Error e1) {
        // ignore
      }
      // Closing sits in its own try, after the reading block, so it runs even when reading the row
      // threw.
      try {
        cursor.close();
      }
      catch (Exception e1) {
        // ignore
      }
      catch (Error e1) {
        // ignore
      }
    }
    catch (Exception e) {
      // ignore
    }
    catch (Error e) {
      // ignore
    }

    return externalEvent;
  }

  // create a reminder with the specified number of minutes before this event
  // returns true on success, or false on failure
  private static boolean insertReminder(ContentResolver contentResolver, long eventId, int minutes) {
    // Starts true, and any exception or error while building the values or inserting turns it
    // false.
    boolean created = true;

    try {

      // create new reminder
      ContentValues values = new ContentValues();
      // The reminder row links to its event through EVENT_ID, so eventId must be the provider ID
      // of an existing event.
      values.put(CalendarContract.Reminders.EVENT_ID, eventId);
      values.put(CalendarContract.Reminders.MINUTES, minutes);
      try {
        // The returned URI is not checked, so only a thrown exception counts as failure.
        contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
      }
      catch (Exception e1) {
        created = false;
      }
      catch (Error e1) {
        created = false;
      }
    }
    catch (Exception e) {
      created = false;
    }
    catch (Error e1) {
      created = false;
    }

    return created;
  }

  // update a reminder with the specified number of minutes before this event
  // returns true on success, or false on failure
  private static boolean updateReminder(ContentResolver contentResolver, long reminderId, int minutes) {
    boolean updated = true;

    try {

      // update reminder
      ContentValues values = new ContentValues();
      values.put(CalendarContract.Reminders.MINUTES, minutes);
      try {
        // Addresses one reminder row by appending its ID to the reminders URI. Only MINUTES
        // changes, and the row stays attached to its event. The count of updated rows is not
        // checked.
        contentResolver.update(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId), values, null, null);
      }
      catch (Exception e1) {
        updated = false;
      }
      catch (Error e1) {
        updated = false;
      }
    }
    catch (Exception e) {
      updated = false;
    }
    catch (Error e1) {
      updated = false;
    }

    return updated;
  }

  // delete a reminder
  // returns true on success, or false on failure
  private static boolean deleteReminder(ContentResolver contentResolver, long reminderId) {
    boolean deleted = true;

    try {

      // delete reminder
      try {
        // The count of deleted rows is not checked, so an ID that matches no row still yields
        // true.
        contentResolver.delete(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId), null, null);
      }
      catch (Exception e1) {
        deleted = false;
      }
      catch (Error e1) {
        deleted = false;
      }
    }
    catch (Exception e) {
      deleted = false;
    }
    catch (Error e1) {
      deleted = false;
    }

    return deleted;
  }

  // create an attendee with the specified parameters as an attendee of this event
  // returns true on success, or false on failure
  private static boolean insertAttendee(ContentResolver contentResolver, long eventId, Attendee attendee) {
    boolean created = true;

    try {

      // create new attendee
      ContentValues values = new ContentValues();
      // The attendee row is tied to the event by EVENT_ID, and all five Attendee fields are copied
      // into their columns.
      values.put(CalendarContract.Attendees.EVENT_ID, eventId);
      values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.name);
      values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.email);
      values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, attendee.relationship);
      values.put(CalendarContract.Attendees.ATTENDEE_TYPE, attendee.type);
      values.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendee.status);
      try {
        contentResolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
      }
      catch (Exception e1) {
        created = false;
      }
      catch (Error e1) {
        created = false;
      }
    }
    catch (Exception e) {
      created = false;
    }
    catch (Error e1) {
      created = false;
    }

    return created;
  }

  // update an attendee with the specified parameters as an attendee of this event
  // returns true on success, or false on failure
  private static boolean updateAttendee(ContentResolver contentResolver, long attendeeId, Attendee attendee) {
    boolean updated = true;

    try {

      // update attendee
      ContentValues values = new ContentValues();
      values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.name);
      values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.email);
      values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, attendee.relationship);
      values.put(CalendarContract.Attendees.ATTENDEE_TYPE, attendee.type);
      values.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendee.status);
      try {
        // Overwrites the five attendee columns of the row with this ID. The row's EVENT_ID is left
        // untouched.
        contentResolver.update(ContentUris.withAppendedId(CalendarContract.Attendees.CONTENT_URI, attendeeId), values, null, null);
      }
      catch (Exception e1) {
        updated = false;
      }
      catch (Error e1) {
        updated = false;
      }
    }
    catch (Exception e) {
      updated = false;
    }
    catch (Error e1) {
      updated = false;
    }

    return updated;
  }

  // delete an attendee
  // returns true on success, or false on failure
  private static boolean deleteAttendee(ContentResolver contentResolver, long attendeeId) {
    boolean deleted = true;

    try {

      // delete attendee
      try {
        // Deletes by row ID. Only a thrown exception makes the result false.
        contentResolver.delete(ContentUris.withAppendedId(CalendarContract.Attendees.CONTENT_URI, attendeeId), null, null);
      }
      catch (Exception e1) {
        deleted = false;
      }
      catch (Error e1) {
        deleted = false;
      }
    }
    catch (Exception e) {
      deleted = false;
    }
    catch (Error e1) {
      deleted = false;
    }

    return deleted;
  }

  // create a new event in the specified calendar from this external event
  // returns true on success, or false on failure
  public boolean insert(Context context, long calendarId) {
    // Turns false on any failure, including one failed reminder or attendee insert. The remaining
    // inserts still run after such a failure.
    boolean created = true;

    try {
      ContentResolver contentResolver = context.getContentResolver();

      // create new event
      ContentValues values = new ContentValues();
      values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
      values.put(CalendarContract.Events.TITLE, title);
      values.put(CalendarContract.Events.DTSTART, dtStart);
      // A nonzero dtEnd marks a one-time event, and only DTEND is written. Otherwise the event is
      // stored with DURATION, the recurrence columns and LAST_DATE, the form a repeating provider
      // event takes.
      if (dtEnd != 0L) {
        values.put(CalendarContract.Events.DTEND, dtEnd);
      }
      else {
        values.put(CalendarContract.Events.DURATION, duration);
        values.put(CalendarContract.Events.RRULE, rRule);
        values.put(CalendarContract.Events.RDATE, rDate);
        values.put(CalendarContract.Events.EXRULE, exRule);
        values.put(CalendarContract.Events.EXDATE, exDate);
        values.put(CalendarContract.Events.LAST_DATE, lastDate);
      }
      // Timed events keep their own zone, or the device default when none is set. All-day events
      // are always written in UTC.
      values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay == 0 ? (timeZone == null ? TimeZone.getDefault().getID() : timeZone) : UTC);
      values.put(CalendarContract.Events.EVENT_LOCATION, location);
      values.put(CalendarContract.Events.DESCRIPTION, description);
      try {
        // The provider answers with the new row's URI. Its last path segment is the numeric ID,
        // which becomes this.id before any child rows are linked to it.
        Uri contentUri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
        id = Long.parseLong(contentUri.getLastPathSegment());
        // Reminders and attendees are inserted after the event, one row each, because they need
        // its new ID. &= lets the loop go on after a failure but keeps the false.
        for (int minutes : reminderList) {
          created &= insertReminder(contentResolver, id,  minutes);
        }
        for (Attendee attendee : attendeeList) {
          created &= insertAttendee(contentResolver, id,  attendee);
        }
      }
      catch (Exception e1) {
        created = false;
      }
      catch (Error e1) {
        created = false;
      }
    }
    catch (Exception e) {
      created = false;
    }
    catch (Error e1) {
      created = false;
    }

    return created;
  }

  // update this event
  // returns true on success, or false on failure
  public boolean update(Context context) {
    // Turns false on any failure while the event row and its child rows are rewritten.
    boolean updated = true;

    try {
      ContentResolver contentResolver = context.getContentResolver();

      // get existing reminder and attendee IDs for this event
      Set<Long> reminderIdSet = getReminderIdSet(contentResolver, id);
      Set<Long> attendeeIdSet = getAttendeeIdSet(contentResolver, id);

      // update event
      ContentValues values = new ContentValues();
      values.put(CalendarContract.Events.TITLE, title);
      values.put(CalendarContract.Events.DTSTART, dtStart);
      // A switch between one-time and repeating form nulls the columns of the other form. No old
      // DTEND or RRULE stays on the row.
      if (dtEnd != 0L) {
        values.put(CalendarContract.Events.DTEND, dtEnd);
        values.putNull(CalendarContract.Events.DURATION);
        values.putNull(CalendarContract.Events.RRULE);
        values.putNull(CalendarContract.Events.RDATE);
        values.putNull(CalendarContract.Events.EXRULE);
        values.putNull(CalendarContract.Events.EXDATE);
      }
      else {
        values.putNull(CalendarContract.Events.DTEND);
        values.put(CalendarContract.Events.DURATION, duration);
        values.put(CalendarContract.Events.RRULE, rRule);
        values.put(CalendarContract.Events.RDATE, rDate);
        values.put(CalendarContract.Events.EXRULE, exRule);
        values.put(CalendarContract.Events.EXDATE, exDate);
        values.put(CalendarContract.Events.LAST_DATE, lastDate);
      }
      values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay == 0 ? (timeZone == null ? TimeZone.getDefault().getID() : timeZone) : UTC);
      values.put(CalendarContract.Events.EVENT_LOCATION, location);
      values.put(CalendarContract.Events.DESCRIPTION, description);
      try {
        // Updates the event row addressed by this.id, which must be a provider ID, such as one
        // read by getExternalEvent or set by insert.
        contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null);
        // Reminder rows are reused, not replaced. Each wanted minutes value overwrites one
        // existing row, and only when none are left is a new row inserted. With three existing
        // rows and one wanted value, one row is updated here and two are deleted below.
        for (int minutes : reminderList) {
          if (reminderIdSet.size() > 0) {
            // toArray()[0] takes whichever ID the HashSet yields first. The ID is removed right
            // after, so no row is written twice.
            long reminderId = reminderIdSet.toArray(new Long[0])[0];
            updated &= updateReminder(contentResolver, reminderId, minutes);
            reminderIdSet.remove(reminderId);
          }
          else {
            updated &= insertReminder(contentResolver, id,  minutes);
          }
        }
        // IDs still in the set have no wanted value left, so their rows are deleted.
        for (long reminderId : reminderIdSet) {
          updated &= deleteReminder(contentResolver, reminderId);
        }
        // Attendees go through the same reuse, insert and delete steps as reminders.
        for (Attendee attendee : attendeeList) {
          if (attendeeIdSet.size() > 0) {
            long attendeeId = attendeeIdSet.toArray(new Long[0])[0];
            updated &= updateAttendee(contentResolver, attendeeId,  attendee);
            attendeeIdSet.remove(attendeeId);
          }
          else {
            updated &= insertAttendee(contentResolver, id,  attendee);
          }
        }
        for (long attendeeId : attendeeIdSet) {
          updated &= deleteAttendee(contentResolver, attendeeId);
        }
      }
      catch (Exception e1) {
        updated = false;
      }
      catch (Error e1) {
        updated = false;
      }
    }
    catch (Exception e) {
      updated = false;
    }
    catch (Error e1) {
      updated = false;
    }

    return updated;
  }

  // delete an event
  // returns true on success, or false on failure
  public static boolean delete(Context context, long eventId) {
    // Turns false only when something throws. Counts of deleted rows are not checked.
    boolean deleted = true;

    try {
      ContentResolver contentResolver = context.getContentResolver();

      // get existing reminder and attendee IDs for this event
      Set<Long> reminderIdSet = getReminderIdSet(contentResolver, eventId);
      Set<Long> attendeeIdSet = getAttendeeIdSet(contentResolver, eventId);

      // delete event
      try {
        // Reminder and attendee rows are deleted one by one before the event row itself. A failed
        // child delete makes the result false but does not stop the event delete.
        for (long reminderId : reminderIdSet) {
          deleted &= deleteReminder(contentResolver, reminderId);
        }
        for (long attendeeId : attendeeIdSet) {
          deleted &= deleteAttendee(contentResolver, attendeeId);
        }
        contentResolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
      }
      catch (Exception e1) {
        deleted = false;
      }
      catch (Error e1) {
        deleted = false;
      }
    }
    catch (Exception e) {
      deleted = false;
    }
    catch (Error e1) {
      deleted = false;
    }

    return deleted;
  }

  // returns true if this external event is an event
  public boolean isEvent() {
    // 31,536,000,000 ms is 365 days of 86,400,000 ms each. A start after that point counts as an
    // event.
    return dtStart > 31536000000L;
  }

  // returns true if this external event is a task
  public boolean isTask() {
    // Exact complement of isEvent, so every instance is either a task or an event. The Task
    // constructor places its start inside this range.
    return dtStart <= 31536000000L;
  }

  // create a new event
  public Event getEvent(Layer layer, int firstDayOfWeek) {
    // Stays null for tasks. Otherwise an Event is built from the start and end, DURATION, RRULE,
    // UNTIL, EXDATE, reminders, location, attendees and description.
    Event event;

    if (isTask()) {
      event = null;
    }
    else {

      // calendar uses the device default zone unless the event is timed and names a zone that Java
      // lists; an unknown zone ID also falls back to the default. The same object is reused for
      // adding the duration, for reading start and end fields, and for parsing dates without a
      // trailing Z.
      GregorianCalendar calendar = new GregorianCalendar();
      if (allDay == 0 && timeZone != null && !timeZone.isEmpty() && Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone)) {
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
      }
      calendar.setFirstDayOfWeek(firstDayOfWeek);
      // calendarUTC is used only for RRULE UNTIL and EXDATE values that end with Z.
      GregorianCalendar calendarUTC = new GregorianCalendar();
      calendarUTC.setTimeZone(TimeZone.getTimeZone(UTC));
      calendarUTC.setFirstDayOfWeek(firstDayOfWeek);

      // determine start time
      long startTimeMillis = (allDay == 0 ? dtStart : dtStart - calendar.getTimeZone().getOffset(dtStart));

      // determine end time
      long endTimeMillis = startTimeMillis;
      // All-day times are shifted by the local offset. With dtStart at midnight UTC and an offset
      // of +3,600,000 ms, the start becomes dtStart - 3,600,000, which is local midnight. Timed
      // values are used as stored. The end gets the same shift, and without DTEND it starts equal
      // to the start and is extended by DURATION below.
      if (dtEnd != 0L) {
        endTimeMillis = (allDay == 0 ? dtEnd : dtEnd - calendar.getTimeZone().getOffset(dtEnd));
      }
      else {
        // Only durations that begin with P, +P or -P are parsed. Anything else leaves the end
        // equal to the start, giving a zero-length event.
        if (duration != null && (duration.startsWith("P") || duration.startsWith("+P") || duration.startsWith("-P"))) {

          // Starts from the already shifted start, so each unit is added in calendar's zone with
          // that zone's rules.
          calendar.clear();
          calendar.setTimeInMillis(startTimeMillis);
          try {
            // Drops the P, or the sign and the P. The sign itself is not used, so amounts are
            // always added.
            String durationPart = (!duration.startsWith("+") && !duration.startsWith("-") ? duration.substring(1) : duration.substring(2));
            while (durationPart.length() > 0) {
              // The T between the date and time parts is skipped. Unit letters are read the same
              // way on either side of it.
              if (durationPart.startsWith("T")) {
                durationPart = durationPart.substring(1);
              }
              else {
                StringBuilder numberAsText = new StringBuilder(1000);
                // Collects consecutive digits. For PT1H30M the loop reads 1 then H, then 30 then
                // M, so the end is start plus 1 hour plus 30 minutes.
                while (durationPart.length() > 0 && durationPart.substring(0, 1).matches("[0-9]")) {
                  numberAsText.append(durationPart.charAt(0));
                  durationPart = durationPart.substring(1);
                }
                if (durationPart.length() > 0) {
                  // A unit letter with no digits before it, or a zero amount, adds nothing, but
                  // the letter is still consumed below.
                  int number = (numberAsText.length() > 0 ? Integer.parseInt(numberAsText.toString()) : 0);
                  if (number > 0) {
                    // M always means minutes here, whichever side of T it stands on. Letters other
                    // than W, D, M, H and S are consumed without effect.
                    if (durationPart.startsWith("W")) calendar.add(Calendar.WEEK_OF_YEAR, number);
                    else if (durationPart.startsWith("D")) calendar.add(Calendar.DATE, number);
                    else if (durationPart.startsWith("M")) calendar.add(Calendar.MINUTE, number);
                    else if (durationPart.startsWith("H")) calendar.add(Calendar.HOUR_OF_DAY, number);
                    else if (durationPart.startsWith("S")) calendar.add(Calendar.SECOND, number);
                  }
                  durationPart = durationPart.substring(1);
                }
              }
            }
          }
          catch(Exception e) {
            // ignore
          }
          catch(Error e) {
            // ignore
          }
          // If parsing throws part-way, the units added before the failure are kept.
          endTimeMillis = calendar.getTimeInMillis();
        }
      }

      // determine selected duration
      calendar.clear();
      // Start and end fields are read in calendar's zone to pick the coarsest unit that both times
      // line up with.
      calendar.setTimeInMillis(startTimeMillis);
      int startMonth = calendar.get(Calendar.MONTH);
      int startDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
      int startDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      int startHour = calendar.get(Calendar.HOUR_OF_DAY);
      int startMinute = calendar.get(Calendar.MINUTE);
      calendar.clear();
      calendar.setTimeInMillis(endTimeMillis);
      int endMonth = calendar.get(Calendar.MONTH);
      int endDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
      int endDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      int endHour = calendar.get(Calendar.HOUR_OF_DAY);
      int endMinute = calendar.get(Calendar.MINUTE);
      Event.Duration selectedDuration;
      // Years needs both ends at 1 January 00:00, Months both at day 1 00:00, Weeks both at 00:00
      // on the first day of the week, and Days both at 00:00. Anything else is Minutes. Seconds
      // are not checked. A Monday 00:00 to the next Monday 00:00, with Monday as first day, gives
      // Weeks.
      if (startMonth == Calendar.JANUARY && startDayOfMonth == 1 && startHour == 0 && startMinute == 0 && endMonth == Calendar.JANUARY && endDayOfMonth == 1 && endHour == 0 && endMinute == 0) {
        selectedDuration = Event.Duration.Years;
      }
      else if (startDayOfMonth == 1 && startHour == 0 && startMinute == 0 && endDayOfMonth == 1 && endHour == 0 && endMinute == 0) {
        selectedDuration = Event.Duration.Months;
      }
      else if (startDayOfWeek == firstDayOfWeek && endDayOfWeek == firstDayOfWeek && startHour == 0 && startMinute == 0 && endHour == 0 && endMinute == 0) {
        selectedDuration = Event.Duration.Weeks;
      }
      else if (startHour == 0 && startMinute == 0 && endHour == 0 && endMinute == 0) {
        selectedDuration = Event.Duration.Days;
      }
      else {
        selectedDuration = Event.Duration.Minutes;
      }

      // create new event
      event = new Event(layer, startTimeMillis, endTimeMillis, selectedDuration);
      // The Event keeps this provider ID, so the Event constructor below can carry it back for
      // update.
      event.setId(id);

      // import event name
      if (title != null) event.setName(title);

      // import recurrence rules
      if (rRule != null) {

        // split recurrence rule into its parts
        ArrayList<String> rruleList = new ArrayList<>();
        // Splits RRULE at each semicolon into KEY=VALUE parts. Parts without = are skipped in the
        // loop below.
        String rule = rRule;
        int index = rule.indexOf(";");
        while (index != -1) {
          rruleList.add(rule.substring(0, index));
          rule = rule.substring(index + 1);
          index = rule.indexOf(";");
        }
        rruleList.add(rule);
        // The defaults mean no recurrence: frequency Once, no supplement and maxRecurrence 0,
        // until FREQ or COUNT changes them.
        Event.Recurrence.Frequency recurrenceFrequency = Event.Recurrence.Frequency.Once;
        int recurrenceFrequencySupplement = 0;
        int maxRecurrence = 0;
        Set<Integer> disabledRecurrenceSet = new HashSet<>();
        // Parts are applied left to right, so order matters. INTERVAL and BYDAY only refine a
        // frequency set by an earlier FREQ, and a FREQ after COUNT resets maxRecurrence to
        // Endless.
        for (String rulePart : rruleList) {
          int ruleIndex = rulePart.indexOf("=");
          if (ruleIndex != -1) {
            String ruleKey = rulePart.substring(0, ruleIndex);
            String ruleValue = rulePart.substring(ruleIndex + 1);
            // Every recognised FREQ sets an endless recurrence, which a later COUNT can limit.
            // Weekly, monthly and yearly values also reset the supplement. Any other FREQ value
            // changes nothing.
            if (ruleKey.equals("FREQ")) {
              if (ruleValue.equals("HOURLY")) {
                recurrenceFrequency = Event.Recurrence.Frequency.EveryHour;
                maxRecurrence = Event.MaxRecurrence.Endless;
              }
              else if (ruleValue.equals("DAILY")) {
                recurrenceFrequency = Event.Recurrence.Frequency.EveryDay;
                maxRecurrence = Event.MaxRecurrence.Endless;
              }
              else if (ruleValue.equals("WEEKLY")) {
                recurrenceFrequency = Event.Recurrence.Frequency.EveryWeek;
                recurrenceFrequencySupplement = 0;
                maxRecurrence = Event.MaxRecurrence.Endless;
              }
              else if (ruleValue.equals("MONTHLY")) {
                recurrenceFrequency = Event.Recurrence.Frequency.EveryMonth;
                recurrenceFrequencySupplement = 0;
                maxRecurrence = Event.MaxRecurrence.Endless;
              }
              else if (ruleValue.equals("YEARLY")) {
                recurrenceFrequency = Event.Recurrence.Frequency.EveryYear;
                recurrenceFrequencySupplement = 0;
                maxRecurrence = Event.MaxRecurrence.Endless;
              }
            }
            else if (ruleKey.equals("INTERVAL")) {
              try {
                // Maps INTERVAL onto the fixed frequencies the app has: 1 to 6 days, 1 to 3 weeks,
                // 1 to 11 months. Other values, and intervals on hourly or yearly rules, leave the
                // frequency as it is. FREQ=MONTHLY;INTERVAL=3 becomes Every3Month.
                int interval = Integer.parseInt(ruleValue);
                switch (recurrenceFrequency) {
                  case EveryDay:
                    switch (interval) {
                      case 1:
                        recurrenceFrequency = Event.Recurrence.Frequency.EveryDay;
                        break;
                      case 2:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every2Day;
                        break;
                      case 3:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every3Day;
                        break;
                      case 4:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every4Day;
                        break;
                      case 5:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every5Day;
                        break;
                      case 6:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every6Day;
                        break;
                    }
                    break;
                  case EveryWeek:
                    switch (interval) {
                      case 1:
                        recurrenceFrequency = Event.Recurrence.Frequency.EveryWeek;
                        break;
                      case 2:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every2Week;
                        break;
                      case 3:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every3Week;
                        break;
                    }
                    break;
                  case EveryMonth:
                    switch (interval) {
                      case 1:
                        recurrenceFrequency = Event.Recurrence.Frequency.EveryMonth;
                        break;
                      case 2:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every2Month;
                        break;
                      case 3:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every3Month;
                        break;
                      case 4:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every4Month;
                        break;
                      case 5:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every5Month;
                        break;
                      case 6:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every6Month;
                        break;
                      case 7:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every7Month;
                        break;
                      case 8:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every8Month;
                        break;
                      case 9:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every9Month;
                        break;
                      case 10:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every10Month;
                        break;
                      case 11:
                        recurrenceFrequency = Event.Recurrence.Frequency.Every11Month;
                        break;
                    }
                    break;
                }
              }
              catch(Exception|Error e1) {
                // ignore
              }
            }
            else if (ruleKey.equals("COUNT")) {
              try {
                // COUNT replaces maxRecurrence. A non-numeric value is ignored.
                maxRecurrence = Integer.parseInt(ruleValue);
              }
              catch(Exception|Error e1) {
                // ignore
              }
            }
            else if (ruleKey.equals("BYDAY")) {
              // BYDAY is read only after a weekly, monthly or yearly frequency is known. With any
              // other frequency it has no effect.
              switch (recurrenceFrequency) {
                case EveryWeek:
                case Every2Week:
                case Every3Week:
                  // For weekly rules the comma list becomes a bit mask. MO,WE sets the Monday and
                  // Wednesday bits, unknown codes are skipped, and bits OR into any already set.
                  ArrayList<String> weekList = new ArrayList<>();
                  String weekValue = ruleValue;
                  int weekValueIndex = weekValue.indexOf(",");
                  while (weekValueIndex != -1) {
                    weekList.add(weekValue.substring(0, weekValueIndex));
                    weekValue = weekValue.substring(weekValueIndex + 1);
                    weekValueIndex = weekValue.indexOf(",");
                  }
                  weekList.add(weekValue);
                  for (String day : weekList) {
                    if (day.equals("SU")) recurrenceFrequencySupplement |= Event.Recurrence.Week.Sunday;
                    else if (day.equals("MO")) recurrenceFrequencySupplement |= Event.Recurrence.Week.Monday;
                    else if (day.equals("TU")) recurrenceFrequencySupplement |= Event.Recurrence.Week.Tuesday;
                    else if (day.equals("WE")) recurrenceFrequencySupplement |= Event.Recurrence.Week.Wednesday;
                    else if (day.equals("TH")) recurrenceFrequencySupplement |= Event.Recurrence.Week.Thursday;
                    else if (day.equals("FR")) recurrenceFrequencySupplement |= Event.Recurrence.Week.Friday;
                    else if (day.equals("SA")) recurrenceFrequencySupplement |= Event.Recurrence.Week.Saturday;
                  }
                  break;
                case EveryMonth:
                case Every2Month:
                case Every3Month:
                case Every4Month:
                case Every5Month:
                case Every6Month:
                case Every7Month:
                case Every8Month:
                case Every9Month:
                case Every10Month:
                case Every11Month:
                case EveryYear:
                  // For monthly and yearly rules only the ordinal prefix is used: the last two
                  // characters, the weekday code, are dropped, so 2TU gives 2 and -1FR gives -1. A
                  // value with no number, a list, or an ordinal other than 1 to 4 or -1 leaves the
                  // supplement unchanged.
                  String ordinalText = ruleValue.substring(0, ruleValue.length() - 2);
                  try {
                    int number = Integer.parseInt(ordinalText);
                    switch (number) {
                      case 4:
                        recurrenceFrequencySupplement = Event.Recurrence.MonthYear.Fourth;
                        break;
                      case 3:
                        recurrenceFrequencySupplement = Event.Recurrence.MonthYear.Third;
                        break;
                      case 2:
                        recurrenceFrequencySupplement = Event.Recurrence.MonthYear.Second;
                        break;
                      case 1:
                        recurrenceFrequencySupplement = Event.Recurrence.MonthYear.First;
                        break;
                      case -1:
                        recurrenceFrequencySupplement = Event.Recurrence.MonthYear.Last;
                        break;
                    }
                  }
                  catch(Exception|Error e1) {
                    // ignore
                  }
                  break;
              }
            }
            else if (ruleKey.equals("BYMONTH")) {
            }
            else if (ruleKey.equals("BYWEEKNO")) {
            }
            else if (ruleKey.equals("BYMONTHDAY")) {
            }
            else if (ruleKey.equals("BYYEARDAY")) {
            }
            else if (ruleKey.equals("BYHOUR")) {
            }
            else if (ruleKey.equals("BYMINUTE")) {
            }
            else if (ruleKey.equals("BYSECOND")) {
            }
            else if (ruleKey.equals("BYSETPOS")) {
            }
            else if (ruleKey.equals("WKST")) {
            }
            else if (ruleKey.equals("UNTIL")) {

              // UNTIL is read as yyyyMMdd with an optional THHmmss, and the T at position 8 is
              // skipped. A value too short or not numeric sets the error flag, and the part is
              // ignored.
              boolean isParsingError = false;
              int year = 0;
              int month = 0;
              int dayOfMonth = 0;
              int hour = 0;
              int minute = 0;
              int second = 0;

              try {
                year = Integer.parseInt(ruleValue.substring(0, 4));
                month = Integer.parseInt(ruleValue.substring(4, 6));
                dayOfMonth = Integer.parseInt(ruleValue.substring(6, 8));
                if (ruleValue.length() >= 11) hour = Integer.parseInt(ruleValue.substring(9, 11));
                if (ruleValue.length() >= 13) minute = Integer.parseInt(ruleValue.substring(11, 13));
                if (ruleValue.length() >= 15) second = Integer.parseInt(ruleValue.substring(13, 15));
              }
              catch(Exception|Error e1) {
                isParsingError = true;
              }
              if (!isParsingError) {
                try {
                  // A single trailing Z means UTC. Otherwise the time is read in calendar's zone,
                  // either the event zone or the device default chosen above.
                  if (ruleValue.length() > 15 && ruleValue.substring(15).equals("Z")) {
                    calendarUTC.clear();
                    // Calendar months count from 0, hence month - 1.
                    calendarUTC.set(year, month - 1, dayOfMonth, hour, minute, second);
                    // lastDate may already hold the LAST_DATE column or an earlier UNTIL. It keeps
                    // the earlier of the two times, and this changes the field itself.
                    if (lastDate != 0L) {
                      lastDate = Math.min(lastDate, calendarUTC.getTimeInMillis());
                    }
                    else {
                      lastDate = calendarUTC.getTimeInMillis();
                    }
                  }
                  else {
                    calendar.clear();
                    calendar.set(year, month - 1, dayOfMonth, hour, minute, second);
                    if (lastDate != 0L) {
                      lastDate = Math.min(lastDate, calendar.getTimeInMillis());
                    }
                    else {
                      lastDate = calendar.getTimeInMillis();
                    }
                  }
                }
                catch(Exception|Error e1) {
                  // ignore
                }
              }
            }
          }
        }
        // The parsed settings are applied only here, after all the parts have been read.
        event.setRecurrenceFrequency(recurrenceFrequency);
        event.setRecurrenceFrequencySupplement(recurrenceFrequencySupplement);
        // When a last date exists and the rule is endless, the count becomes the recurrence number
        // that the event reports for lastDate. Otherwise the COUNT value, Endless, or 0 for a rule
        // without a known FREQ is kept.
        event.setMaxRecurrence(lastDate != 0L && maxRecurrence == Event.MaxRecurrence.Endless ? event.getFirstStartAndEndTimeMillis(lastDate).recurrence : maxRecurrence);

        // import exception list
        if (exDate != null) {
          // EXDATE is split on commas and each entry is parsed like UNTIL. Each time then becomes
          // the recurrence number the event reports for it, and that number is disabled.
          ArrayList<String> exclusionList = new ArrayList<>();
          String date = exDate;
          int exDateIndex = exDate.indexOf(",");
          while (exDateIndex != -1) {
            exclusionList.add(date.substring(0, exDateIndex));
            date = date.substring(exDateIndex + 1);
            exDateIndex = date.indexOf(",");
          }
          exclusionList.add(date);
          for (String exclusion : exclusionList) {
            boolean isParsingError = false;
            int year = 0;
            int month = 0;
            int dayOfMonth = 0;
            int hour = 0;
            int minute = 0;
            int second = 0;
            try {
              year = Integer.parseInt(exclusion.substring(0, 4));
              month = Integer.parseInt(exclusion.substring(4, 6));
              dayOfMonth = Integer.parseInt(exclusion.substring(6, 8));
              if (exclusion.length() >= 11) hour = Integer.parseInt(exclusion.substring(9, 11));
              if (exclusion.length() >= 13) minute = Integer.parseInt(exclusion.substring(11, 13));
              if (exclusion.length() >= 15) second = Integer.parseInt(exclusion.substring(13, 15));
            }
            catch(Exception|Error e1) {
              isParsingError = true;
            }
            if (!isParsingError) {
              try {
                if (exclusion.length() > 15 && exclusion.substring(15).equals("Z")) {
                  calendarUTC.clear();
                  calendarUTC.set(year, month - 1, dayOfMonth, hour, minute, second);
                  disabledRecurrenceSet.add(event.getFirstStartAndEndTimeMillis(calendarUTC.getTimeInMillis()).recurrence);
                }
                else {
                  calendar.clear();
                  calendar.set(year, month - 1, dayOfMonth, hour, minute, second);
                  disabledRecurrenceSet.add(event.getFirstStartAndEndTimeMillis(calendar.getTimeInMillis()).recurrence);
                }
              }
              catch(Exception|Error e1) {
                // ignore
              }
            }
          }
        }
        // Exceptions are imported only when the row has an RRULE. Without one, no disabled set is
        // given to the Event.
        event.setDisabledRecurrenceSet(disabledRecurrenceSet);
      }

      // import notifications
      ArrayList<Long> notificationList = new ArrayList<>();
      if (reminderList != null) {
        for (int minute : reminderList) {
          // Reminder minutes become milliseconds: 15 gives 15 * 60 * 1000 = 900,000. The long
          // literals keep the product in long arithmetic.
          notificationList.add(minute * 60L * 1000L);
        }
      }
      // With no reminders an empty list is set, so the Event gets a list here in every case.
      event.setNotificationList(notificationList);

      // import location
      if (location != null) event.setLocation(location);

      // import attendees
      if (attendeeList != null) event.setAttendeeList(attendeeList);

      // import description
      if (description != null) event.setDescription(description);
    }

    // Location, attendees and description are applied above only when present. A null value leaves
    // whatever the Event constructor set.
    return event;
  }

  // create a new task
  public Task getTask(Layer layer) {
    // Stays null for event rows. Task rows give a Task with only the ID, name and description;
    // times, reminders and attendees are not carried over.
    Task task;

    if (isEvent()) {
      task = null;
    }
    else {

      // create new task
      task = new Task(layer);
      // Keeps the provider ID so the Task constructor below can carry it back for update.
      task.setId(id);

      // import task name
      if (title != null) task.setName(title);

      // import task description
      if (description != null) task.setDescription(description);
    }

    return task;
  }

  // constructor
  public ExternalEvent(long id, String title, long dtStart, long dtEnd, String duration, int allDay, String timeZone, String rRule, String rDate, String exRule, String exDate, long lastDate, List<Integer> reminderList,  String location, List<Attendee> attendeeList, String description) {
    // Stores the given values as they are. The lists are kept by reference and may be null, as
    // getExternalEvent passes them.
    this.id = id;
    this.title = title;
    this.dtStart = dtStart;
    this.dtEnd = dtEnd;
    this.duration = duration;
    this.allDay = allDay;
    this.timeZone = timeZone;
    this.rRule = rRule;
    this.rDate = rDate;
    this.exRule = exRule;
    this.exDate = exDate;
    this.lastDate = lastDate;
    this.reminderList = reminderList;
    this.location = location;
    this.attendeeList = attendeeList;
    this.description = description;
  }

  // constructor for an event
  public ExternalEvent(Event event, int firstDayOfWeek) {
    // The ID comes from the Event, so update can target the row it was read from.
    id = event.getId();
    title = event.getName();
    dtStart = event.getStartTimeMillis();
    // A one-time event is stored with DTEND and no recurrence fields, and its last date is its
    // end.
    if (event.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once) {
      dtEnd = event.getEndTimeMillis();
      duration = null;
      rRule = null;
      rDate = null;
      exRule = null;
      exDate = null;
      lastDate = dtEnd;
    }
    else {
      // Repeating events use dtEnd 0 and a DURATION instead, the form that insert and update check
      // for.
      dtEnd = 0L;

      // determine day of month and week day of the start
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setFirstDayOfWeek(firstDayOfWeek);
      calendar.clear();
      // The weekday and day of month of the first occurrence, in the device zone, feed the BYDAY
      // and BYMONTHDAY values below.
      calendar.setTimeInMillis(event.getStartTimeMillis());
      String startWeekDay;
      int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
      switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
          startWeekDay = "SU";
          break;
        case Calendar.MONDAY:
          startWeekDay = "MO";
          break;
        case Calendar.TUESDAY:
          startWeekDay = "TU";
          break;
        case Calendar.WEDNESDAY:
          startWeekDay = "WE";
          break;
        case Calendar.THURSDAY:
          startWeekDay = "TH";
          break;
        case Calendar.FRIDAY:
          startWeekDay = "FR";
          break;
        case Calendar.SATURDAY:
          startWeekDay = "SA";
          break;
        default:
          startWeekDay = "";
          break;
      }

      // create duration
      duration = "PT" + ((event.getEndTimeMillis() - event.getStartTimeMillis()) / (60L * 1000L)) + "M";

      // create recurrence
      rRule = "";
      // The duration set just above is the length in whole minutes, with seconds cut off: a
      // 90-minute event gives 5,400,000 / 60,000 = 90, so PT90M. This switch maps each frequency
      // to FREQ and INTERVAL; Once leaves rRule empty.
      switch (event.getRecurrenceFrequency()) {
        case Once:
          break;
        case EveryYear:
          rRule = "FREQ=YEARLY";
          break;
        case EveryMonth:
          rRule = "FREQ=MONTHLY";
          break;
        case EveryWeek:
          rRule = "FREQ=WEEKLY";
          break;
        case EveryDay:
          rRule = "FREQ=DAILY";
          break;
        case EveryHour:
          rRule = "FREQ=HOURLY";
          break;
        case Every2Month:
          rRule = "FREQ=MONTHLY;INTERVAL=2";
          break;
        case Every3Month:
          rRule = "FREQ=MONTHLY;INTERVAL=3";
          break;
        case Every4Month:
          rRule = "FREQ=MONTHLY;INTERVAL=4";
          break;
        case Every5Month:
          rRule = "FREQ=MONTHLY;INTERVAL=5";
          break;
        case Every6Month:
          rRule = "FREQ=MONTHLY;INTERVAL=6";
          break;
        case Every7Month:
          rRule = "FREQ=MONTHLY;INTERVAL=7";
          break;
        case Every8Month:
          rRule = "FREQ=MONTHLY;INTERVAL=8";
          break;
        case Every9Month:
          rRule = "FREQ=MONTHLY;INTERVAL=9";
          break;
        case Every10Month:
          rRule = "FREQ=MONTHLY;INTERVAL=10";
          break;
        case Every11Month:
          rRule = "FREQ=MONTHLY;INTERVAL=11";
          break;
        case Every2Week:
          rRule = "FREQ=WEEKLY;INTERVAL=2";
          break;
        case Every3Week:
          rRule = "FREQ=WEEKLY;INTERVAL=3";
          break;
        case Every2Day:
          rRule = "FREQ=DAILY;INTERVAL=2";
          break;
        case Every3Day:
          rRule = "FREQ=DAILY;INTERVAL=3";
          break;
        case Every4Day:
          rRule = "FREQ=DAILY;INTERVAL=4";
          break;
        case Every5Day:
          rRule = "FREQ=DAILY;INTERVAL=5";
          break;
        case Every6Day:
          rRule = "FREQ=DAILY;INTERVAL=6";
          break;
      }
      // WKST is appended only when the first day is Monday, Sunday or Saturday. getEvent does
      // nothing with WKST when reading the rule back.
      switch (firstDayOfWeek) {
        case Calendar.MONDAY:
          rRule += ";WKST=MO";
          break;
        case Calendar.SUNDAY:
          rRule += ";WKST=SU";
          break;
        case Calendar.SATURDAY:
          rRule += ";WKST=SA";
          break;
      }
      switch (event.getRecurrenceFrequency()) {
        case EveryWeek:
        case Every2Week:
        case Every3Week:
          String supplementDay = "";
          // Weekly rules list the selected weekday bits in Sunday-to-Saturday order, separated by
          // commas. With no bit set the start weekday is used, so the rule always has a BYDAY.
          if ((event.getRecurrenceFrequencySupplement() & Event.Recurrence.Week.Sunday) != 0) supplementDay = "SU";
          if ((event.getRecurrenceFrequencySupplement() & Event.Recurrence.Week.Monday) != 0) supplementDay += (supplementDay.isEmpty() ? "MO" : ",MO");
          if ((event.getRecurrenceFrequencySupplement() & Event.Recurrence.Week.Tuesday) != 0) supplementDay += (supplementDay.isEmpty() ? "TU" : ",TU");
          if ((event.getRecurrenceFrequencySupplement() & Event.Recurrence.Week.Wednesday) != 0) supplementDay += (supplementDay.isEmpty() ? "WE" : ",WE");
          if ((event.getRecurrenceFrequencySupplement() & Event.Recurrence.Week.Thursday) != 0) supplementDay += (supplementDay.isEmpty() ? "TH" : ",TH");
          if ((event.getRecurrenceFrequencySupplement() & Event.Recurrence.Week.Friday) != 0) supplementDay += (supplementDay.isEmpty() ? "FR" : ",FR");
          if ((event.getRecurrenceFrequencySupplement() & Event.Recurrence.Week.Saturday) != 0) supplementDay += (supplementDay.isEmpty() ? "SA" : ",SA");
          if (supplementDay.isEmpty()) supplementDay = startWeekDay;
          rRule += ";BYDAY=" + supplementDay;
          break;
        case EveryMonth:
        case EveryYear:
        case Every2Month:
        case Every3Month:
        case Every4Month:
        case Every5Month:
        case Every6Month:
        case Every7Month:
        case Every8Month:
        case Every9Month:
        case Every10Month:
        case Every11Month:
          // Monthly and yearly rules repeat either on the start's day of month or on its weekday
          // with an ordinal. The Second supplement with a Tuesday start gives BYDAY=2TU, which
          // getEvent parses back to Second.
          if (event.getRecurrenceFrequencySupplement() == Event.Recurrence.MonthYear.Day) {
            rRule += ";BYMONTHDAY=" + dayOfMonth;
          }
          else {
            switch (event.getRecurrenceFrequencySupplement()) {
              case Event.Recurrence.MonthYear.Last:
                rRule += ";BYDAY=-1" + startWeekDay;
                break;
              case Event.Recurrence.MonthYear.First:
                rRule += ";BYDAY=1" + startWeekDay;
                break;
              case Event.Recurrence.MonthYear.Second:
                rRule += ";BYDAY=2" + startWeekDay;
                break;
              case Event.Recurrence.MonthYear.Third:
                rRule += ";BYDAY=3" + startWeekDay;
                break;
              case Event.Recurrence.MonthYear.Fourth:
                rRule += ";BYDAY=4" + startWeekDay;
                break;
            }
          }
          break;
      }
      // A weekly rule with Monday as first day, the Monday bit and 10 recurrences gives
      // FREQ=WEEKLY;WKST=MO;BYDAY=MO;COUNT=10. COUNT comes after FREQ, so getEvent keeps it
      // instead of resetting to Endless.
      if (event.getMaxRecurrence() != Event.MaxRecurrence.Endless) rRule += ";COUNT=" + event.getMaxRecurrence();
      rDate = null;
      exRule = null;

      // create exception list
      Set<Integer> disabledRecurrenceSet = event.getDisabledRecurrenceSet();
      // Each disabled recurrence number becomes the local start time of that occurrence, written
      // as yyyyMMddTHHmmss without Z and joined with commas. getEvent reads entries without Z in
      // its local calendar.
      if (disabledRecurrenceSet.size() != 0) {
        StringBuilder exceptionDates = new StringBuilder(1000);
        for (int recurrence : disabledRecurrenceSet) {
          calendar.clear();
          calendar.setTimeInMillis(event.getStartTimeMillisUnconstrained(recurrence));
          int year = calendar.get(Calendar.YEAR);
          int month = calendar.get(Calendar.MONTH);
          dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
          int hour = calendar.get(Calendar.HOUR_OF_DAY);
          int minute = calendar.get(Calendar.MINUTE);
          int second = calendar.get(Calendar.SECOND);
          // Locale.ENGLISH keeps the digits ASCII whatever the device locale. Calendar months
          // count from 0, so the month is raised by 1.
          String exceptionDate = String.format(Locale.ENGLISH, "%04d%02d%02dT%02d%02d%02d", year, month + 1, dayOfMonth, hour, minute, second);
          if (exceptionDates.length() > 0) exceptionDates.append(",");
          exceptionDates.append(exceptionDate);
        }
        exDate = exceptionDates.toString();
      }
      else {
        exDate = null;
      }

      // set last recurrence date
      lastDate = (event.getMaxRecurrence() == Event.MaxRecurrence.Endless ? 0L : event.getStartTimeMillisUnconstrained(event.getMaxRecurrence()));
    }

    // set no all day event
    allDay = 0;

    // use current default time zone
    timeZone = TimeZone.getDefault().getID();

    // create reminder list
    reminderList = new ArrayList<>();
    // Notification offsets in milliseconds become whole minutes: 900,000 / 60,000 = 15. Just
    // before this, lastDate became 0 for an endless rule or the start of recurrence number
    // maxRecurrence, and the event was marked timed in the device zone.
    for (long notification : event.getNotificationList()) {
      reminderList.add((int) (notification / (60L * 1000L)));
    }

    // set location
    location = event.getLocation();

    // create attendee list
    attendeeList = new ArrayList<>();
    for (Attendee attendee : event.getAttendeeList()) {
      // Each attendee goes through new Attendee(attendee) instead of being placed in this list by
      // reference.
      attendeeList.add(new Attendee(attendee));
    }

    // set description
    description = event.getDescription();
  }

  // constructor for a task
  public ExternalEvent(Task task) {
    // A Task becomes a short one-time provider event with no reminders, attendees or location.
    // isTask recognises it later by its start time.
    id = task.getId();
    title = task.getName();
    // The first four hex digits give 0 to 65535, so dtStart runs from 300,000 to 19,660,800,000
    // ms, below the 31,536,000,000 ms bound of isTask. A UUID starting 00a1 gives (161 + 1) *
    // 300,000 = 48,600,000.
    dtStart = (5L * 60L * 1000L) * (Integer.parseInt(task.getUUID().toString().substring(0, 4), 16) + 1); // start time derived from the task's UUID, in steps of 5 minutes within the first year
    // Each task spans five minutes. Its nonzero dtEnd makes insert and update write it in one-time
    // form with DTEND.
    dtEnd = dtStart + 5L * 60L * 1000L;
    duration = null;
    rRule = null;
    rDate = null;
    exRule = null;
    exDate = null;
    // As for one-time events, the last date equals the end.
    lastDate = dtEnd;
    allDay = 0;
    timeZone = TimeZone.getDefault().getID();
    reminderList = new ArrayList<>();
    location = null;
    attendeeList = new ArrayList<>();
    description = task.getDescription();
  }
}
