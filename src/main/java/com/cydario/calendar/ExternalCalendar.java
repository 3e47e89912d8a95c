/*
 * Reads calendars from the system calendar provider and wraps each row as an immutable value. Both
 * list methods query Calendars with the same five columns and skip rows missing any column.
 * Optionally they keep only calendars whose account name equals the owner account, and the second
 * also drops ids found in a given set. The lookup by id queries with a bound selection argument.
 * Every failure is swallowed: the lists return whatever was collected, and the lookup returns
 * null.
 */
package com.cydario.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ExternalCalendar
{
	@SuppressWarnings("unused")
	private static final String TAG = "Calendar";
    @SuppressWarnings("unused")
	private static final boolean log = false;
    
	/**
	 * Holds the _ID of the provider's Calendars row.
	 */
	public final long id;
	public final String calendarDisplayName;
	public final String accountName;
	public final String accountType;
	public final String ownerAccount;
	
	// static methods
	
	public static List<ExternalCalendar> getExternalCalendarList(Context context, boolean ownerAccount)
	{
		// When ownerAccount is true, only rows whose account name equals their owner account are
		// kept; when false, every row with all columns present is kept.
		List<ExternalCalendar> calendarList = new ArrayList<ExternalCalendar>();
		
		try
		{
			// The array order matters: indices 0 to 4 are used below to look up each column.
			String[] calendarColumns = {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
				CalendarContract.Calendars.OWNER_ACCOUNT
			};
			
			int calendarIdIndex, calendarDisplayNameIndex, calendarAccountNameIndex, calendarAccountTypeIndex, calendarOwnerAccountIndex;
			long id;
			String calendarDisplayName, accountName, accountType, calendarOwnerAccount;
			
			ContentResolver calendarResolver = context.getContentResolver();
			Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
			// The query may return null. An exception such as SecurityException when calendar
			// permission is missing is caught below, leaving the list empty.
			Cursor externalCalendarCursor = calendarResolver.query(calendarUri, calendarColumns, null, null, null);
			if (externalCalendarCursor != null)
			{
				if (externalCalendarCursor.moveToFirst())
				{
					do
					{
						// A column index of -1 means the column is absent, and that row is
						// skipped.
						calendarIdIndex = externalCalendarCursor.getColumnIndex(calendarColumns[0]);
						calendarDisplayNameIndex = externalCalendarCursor.getColumnIndex(calendarColumns[1]);
						calendarAccountNameIndex = externalCalendarCursor.getColumnIndex(calendarColumns[2]);
						calendarAccountTypeIndex = externalCalendarCursor.getColumnIndex(calendarColumns[3]);
						calendarOwnerAccountIndex = externalCalendarCursor.getColumnIndex(calendarColumns[4]);
						
						if
						(
							calendarIdIndex != -1 && calendarDisplayNameIndex != -1 && calendarAccountNameIndex != -1 &&
							calendarAccountTypeIndex != -1 && calendarOwnerAccountIndex != -1
						)
						{
							id = externalCalendarCursor.getLong(calendarIdIndex);
							// Each string passes through StringTools.convertLineBreaks, and the
							// results may be null, which the owner check below tests for.
							calendarDisplayName = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarDisplayNameIndex), null);
							accountName = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarAccountNameIndex), null);
							accountType = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarAccountTypeIndex), null);
							calendarOwnerAccount = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarOwnerAccountIndex), null);
							
							// Example with ownerAccount true: account "A" with owner "A" is kept,
							// while owner "B", or a null on either side, drops the row.
							if
							(
								!ownerAccount ||
								(accountName != null && calendarOwnerAccount != null && accountName.equals(calendarOwnerAccount))
							)
								calendarList.add
								(
									new ExternalCalendar
									(
										id, calendarDisplayName,
										accountName, accountType, calendarOwnerAccount
									)
								);
						}
					}
					
					while (externalCalendarCursor.moveToNext());
				}
				
				// The cursor is closed once every row has been read.
				externalCalendarCursor.close();
			}
		}
		catch (Exception | Error e)
		{
		}
		
		return calendarList;
	}
	
	public static List<ExternalCalendar> getExternalCalendarList(Context context, boolean ownerAccount, Set<Long> hiddenIds)
	{
		// Works like the list method above, but also excludes calendars whose id is in hiddenIds.
		List<ExternalCalendar> calendarList = new ArrayList<ExternalCalendar>();
		
		try
		{
			String[] calendarColumns = {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
				CalendarContract.Calendars.OWNER_ACCOUNT
			};
			
			int calendarIdIndex, calendarDisplayNameIndex, calendarAccountNameIndex, calendarAccountTypeIndex, calendarOwnerAccountIndex;
			long id;
			String calendarDisplayName, accountName, accountType, calendarOwnerAccount;
			
			ContentResolver calendarResolver = context.getContentResolver();
			Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
			Cursor externalCalendarCursor = calendarResolver.query(calendarUri, calendarColumns, null, null, null);
			if (externalCalendarCursor != null)
			{
				if (externalCalendarCursor.moveToFirst())
				{
					do
					{
						calendarIdIndex = externalCalendarCursor.getColumnIndex(calendarColumns[0]);
						calendarDisplayNameIndex = externalCalendarCursor.getColumnIndex(calendarColumns[1]);
						calendarAccountNameIndex = externalCalendarCursor.getColumnIndex(calendarColumns[2]);
						calendarAccountTypeIndex = externalCalendarCursor.getColumnIndex(calendarColumns[3]);
						calendarOwnerAccountIndex = externalCalendarCursor.getColumnIndex(calendarColumns[4]);
						
						if
						(
							calendarIdIndex != -1 && calendarDisplayNameIndex != -1 && calendarAccountNameIndex != -1 &&
							calendarAccountTypeIndex != -1 && calendarOwnerAccountIndex != -1
						)
						{
							id = externalCalendarCursor.getLong(calendarIdIndex);
							calendarDisplayName = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarDisplayNameIndex), null);
							accountName = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarAccountNameIndex), null);
							accountType = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarAccountTypeIndex), null);
							calendarOwnerAccount = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarOwnerAccountIndex), null);
							
							// The && short-circuits, so hiddenIds is consulted only for rows that
							// pass the owner check; the long id is autoboxed, so the set must hold
							// Long values.
							if
							(
								(
									!ownerAccount ||
									(accountName != null && calendarOwnerAccount != null && accountName.equals(calendarOwnerAccount))
								)
								&&
								!hiddenIds.contains(id)
							)
								calendarList.add
								(
									new ExternalCalendar
									(
										id, calendarDisplayName,
										accountName, accountType, calendarOwnerAccount
									)
								);
						}
					}
					
					while (externalCalendarCursor.moveToNext());
				}
				
				externalCalendarCursor.close();
			}
		}
		catch (Exception | Error e)
		{
		}
		
		return calendarList;
	}
	
	/**
	 * Returns null when no row matches, when a column is missing or on any failure.
	 */
	public static ExternalCalendar getExternalCalendar(Context context, long calendarId)
	{
		ExternalCalendar externalCalendar = null;
		
		try
		{
			// _ID is not selected, because the id passed in is stored directly.
			String[] calendarColumns = {
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
				CalendarContract.Calendars.OWNER_ACCOUNT
			};
			
			// The "?" placeholder is bound to calendarId as a string through the selection
			// arguments.
			String calendarSelection = "(" + CalendarContract.Calendars._ID + " = ?)";
			String[] calendarSelectionArgs = { String.valueOf(calendarId) };
			
			int calendarDisplayNameIndex, calendarAccountNameIndex, calendarAccountTypeIndex, calendarOwnerAccountIndex;
			String calendarDisplayName, accountName, accountType, calendarOwnerAccount;
			
			ContentResolver calendarResolver = context.getContentResolver();
			Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
			Cursor externalCalendarCursor = calendarResolver.query(calendarUri, calendarColumns, calendarSelection, calendarSelectionArgs, null);
			if (externalCalendarCursor != null)
			{
				if (externalCalendarCursor.moveToFirst())
				{
					// The loop keeps the last row read; selecting by _ID yields at most one row.
					do
					{
						calendarDisplayNameIndex = externalCalendarCursor.getColumnIndex(calendarColumns[0]);
						calendarAccountNameIndex = externalCalendarCursor.getColumnIndex(calendarColumns[1]);
						calendarAccountTypeIndex = externalCalendarCursor.getColumnIndex(calendarColumns[2]);
						calendarOwnerAccountIndex = externalCalendarCursor.getColumnIndex(calendarColumns[3]);
						
						if
						(
							calendarDisplayNameIndex != -1 && calendarAccountNameIndex != -1 &&
							calendarAccountTypeIndex != -1 && calendarOwnerAccountIndex != -1
						)
						{
							calendarDisplayName = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarDisplayNameIndex), null);
							accountName = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarAccountNameIndex), null);
							accountType = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarAccountTypeIndex), null);
							calendarOwnerAccount = StringTools.convertLineBreaks(externalCalendarCursor.getString(calendarOwnerAccountIndex), null);
							
							externalCalendar = new ExternalCalendar
							(
								calendarId, calendarDisplayName,
								accountName, accountType, calendarOwnerAccount
							);
						}
					}
					
					while (externalCalendarCursor.moveToNext());
				}
				
				externalCalendarCursor.close();
			}
		}
		catch (Exception | Error e)
		{
		}
		
		return externalCalendar;
	}
	
	// constructor
	
	public ExternalCalendar(long id, String calendarDisplayName, String accountName, String accountType, String calendarOwnerAccount)
	{
		this.id = id;
		this.calendarDisplayName = calendarDisplayName;
		this.accountName = accountName;
		this.accountType = accountType;
		// The ownerAccount field holds the provider's OWNER_ACCOUNT value.
		this.ownerAccount = calendarOwnerAccount;
	}
}
