/*
 * Strips formatting spans from an Editable, leaving its text unchanged.
 */
package com.cydario.calendar;

import android.text.Editable;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;

public class EditableTools {
	
	@SuppressWarnings("unused")
	private static final String TAG = "Calendar";
	
	@SuppressWarnings("unused")
	private static final boolean log = false;
	
	/**
	 * Removes every span of the three classes over the whole text. MetricAffectingSpan also
	 * matches its subclasses, such as style, typeface and size spans. A failure for one class is
	 * ignored and the loop goes on to the next.
	 */
	public static void removeSpans(Editable editable) {
		
		Class<?>[] spanClasses = new Class<?>[] { MetricAffectingSpan.class, UnderlineSpan.class, StrikethroughSpan.class };
		int loop = 0;
		while(loop < spanClasses.length) {
			
			try {
			
				Object[] spans = editable.getSpans(0, editable.length(), spanClasses[loop]);
				for(Object span : spans) {
					
					editable.removeSpan(span);
				}
			} catch (Exception e) {
			} catch (Error e) {
			}
			loop++;
		}
	}
}
