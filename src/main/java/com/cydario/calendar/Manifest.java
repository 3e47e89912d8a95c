package com.cydario.calendar;

/**
 * Permission definitions.
 * 
 */
public final class Manifest {

	/**
	 * Referenced as Manifest.permission.CALENDAR, matching the android.Manifest.permission naming
	 * pattern.
	 */
	public static final class permission {

		/**
		 * Permission for calendar access.
		 */
		public static final String CALENDAR = "com.cydario.permission.CALENDAR";
	};

}
