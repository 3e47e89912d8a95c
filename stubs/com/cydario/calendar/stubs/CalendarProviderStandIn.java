/*
 * Checks no calendar permission, while the device's calendar provider requires READ_CALENDAR to
 * query and WRITE_CALENDAR to change rows.
 */
package com.cydario.calendar.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. Keeps calendars, events, reminders and attendees in SQLite with the columns that
 * ExternalCalendar and ExternalEvent read and write, and serves query, insert, update and delete on
 * the /calendars, /events, /reminders and /attendees URIs and their /# forms. Selections and their
 * arguments go to SQLite as given. An event must belong to a calendar the provider has, and its
 * reminders and attendees to an event it has; a row that breaks this is not inserted (insert
 * returns null). Delete removes rows.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final String[] TABLES = {"calendars", "events", "reminders", "attendees"};
    private static final Uri[] CONTENT_URIS = {Calendars.CONTENT_URI, Events.CONTENT_URI, Reminders.CONTENT_URI, Attendees.CONTENT_URI};

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        for (int i = 0; i < TABLES.length; i++) {
            matcher.addURI(CONTENT_URIS[i].getAuthority(), TABLES[i], 2 * i);
            matcher.addURI(CONTENT_URIS[i].getAuthority(), TABLES[i] + "/#", 2 * i + 1);
        }
        // A null name keeps the database in memory, so rows last only as long as this provider
        // instance, unlike the device's calendar store, which keeps them.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                        + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT)");
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER NOT NULL REFERENCES calendars(" + Calendars._ID + "), "
                        + Events.TITLE + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                        + Events.DURATION + " TEXT, " + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, "
                        + Events.EVENT_TIMEZONE + " TEXT, " + Events.RRULE + " TEXT, " + Events.RDATE + " TEXT, "
                        + Events.EXRULE + " TEXT, " + Events.EXDATE + " TEXT, " + Events.LAST_DATE + " INTEGER, "
                        + Events.EVENT_LOCATION + " TEXT, " + Events.DESCRIPTION + " TEXT)");
                db.execSQL("CREATE TABLE reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER NOT NULL REFERENCES events(" + Events._ID + "), "
                        + Reminders.MINUTES + " INTEGER)");
                db.execSQL("CREATE TABLE attendees (" + Attendees._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Attendees.EVENT_ID + " INTEGER NOT NULL REFERENCES events(" + Events._ID + "), "
                        + Attendees.ATTENDEE_NAME + " TEXT, " + Attendees.ATTENDEE_EMAIL + " TEXT, "
                        + Attendees.ATTENDEE_RELATIONSHIP + " INTEGER, " + Attendees.ATTENDEE_TYPE + " INTEGER, "
                        + Attendees.ATTENDEE_STATUS + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The URI's code: table index times two, plus one for a /# form. */
    private int match(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** For a /# form the selection is narrowed to that _id. */
    private static String selection(int code, String selection) {
        if (code % 2 == 0) return selection;
        String byId = "_id = ?";
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] selectionArgs(int code, Uri uri, String[] selectionArgs) {
        if (code % 2 == 0) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
        args[n] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return helper.getReadableDatabase().query(TABLES[code / 2], projection, selection(code, selection),
                selectionArgs(code, uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // Any columns are accepted here, while the device provider rejects an event without
        // DTSTART, EVENT_TIMEZONE and one of DTEND or DURATION.
        long id = helper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        return id == -1 ? null : ContentUris.withAppendedId(CONTENT_URIS[code / 2], id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return helper.getWritableDatabase().update(TABLES[code / 2], values, selection(code, selection),
                selectionArgs(code, uri, selectionArgs));
    }

    /**
     * The device provider, for a caller that is not a sync adapter, only flags an event as deleted
     * and dirty rather than removing it.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        return helper.getWritableDatabase().delete(TABLES[code / 2], selection(code, selection),
                selectionArgs(code, uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        return (code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + TABLES[code / 2];
    }
}
