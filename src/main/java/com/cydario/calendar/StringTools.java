/*
 * Helpers for the line-based tag format that Task reads and writes, plus line-break normalising
 * and blank-text tests. Tags are matched as a whole line or as a prefix plus a suffix, never
 * parsed as nested markup.
 */
package com.cydario.calendar;

public class StringTools {
	
	private static final String TAG = "Calendar";
	private static final boolean log = false;
	
	public static boolean verifyStartTag(String line, String tag) {
		String startTag = "<" + tag + ">";
		return line.equals(startTag);
	}
	
	public static boolean verifyEndTag(String line, String tag) {
		String endTag = "</" + tag + ">";
		return line.equals(endTag);
	}
	
	/**
	 * For example, "<id>42</id>" with tag id is true; only the two ends of the line are checked.
	 */
	public static boolean verifyTag(String line, String tag) {
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		return line.startsWith(startTag) && line.endsWith(endTag);
	}
	
	/**
	 * Each end is stripped only if it is present, so "<id>42" gives "42".
	 */
	public static String removeTag(String line, String tag) {
		
		String modifiedLine = line;
		
		String startTag = "<" + tag + ">";
		if (modifiedLine.startsWith(startTag)) {
			modifiedLine = modifiedLine.substring(startTag.length());
		}
		
		String endTag = "</" + tag + ">";
		if (modifiedLine.endsWith(endTag)) {
			modifiedLine = modifiedLine.substring(0, modifiedLine.length() - endTag.length());
		}
		
		return modifiedLine;
		
	}
	
	public static String removeCarriageReturns(String text, String defaultValue) {
		// CRLF is replaced before a lone CR so that it becomes one newline, not two.
		return text != null ? text.replaceAll("\r\n", "\n").replaceAll("\r", "\n") : defaultValue;
	}
	
	public static String convertLineBreaks(String text, String defaultValue) {
		// For example, "a\r\nb" becomes "a b".
		return text != null ? text.replaceAll("\r\n", "\n").replaceAll("\r", "\n").replaceAll("\n", " ") : defaultValue;
	}
	
	public static boolean isEmpty(String text) {
		// True for the empty string and for text made only of the listed space characters and
		// newlines; a null argument throws NullPointerException.
		return text.matches("[ \u00a0\u2000-\u200a\u202f\u205f\n]*");
	}
	
	public static boolean isNotEmpty(String text) {
		return !text.matches("[ \u00a0\u2000-\u200a\u202f\u205f\n]*");
	}
	
	public static int numberOfLines(String text) {
		// Returns the number of newlines plus one, so a trailing newline adds an empty last line:
		// "a\nb\n" gives 3.
		if (text.isEmpty()) return 0;
		int n, i;
		n = 1;
		i = text.indexOf("\n");
		if (i == -1) return n;
		n = 2;
		i = text.indexOf("\n", i + 1);
		while (i != -1) {
			n++;
			i = text.indexOf("\n", i + 1);
		}
		return n;
	}
	
}
