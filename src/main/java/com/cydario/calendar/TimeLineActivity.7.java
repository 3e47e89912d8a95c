package com.cydario.calendar;

import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeLineActivity extends AppCompatActivity {
	
	// use dark theme
	boolean useDarkTheme = false;
	
	// color scheme
	int colorScheme = 0;
	
	// screen scale
	float screenDensityScale = 1.0F;
	
	// timeline view
	TimeLineView timeLineView;
	
	// list item height small
	private float listItemHeightSmall = 48.0F;
	
	// popup window
	PopupWindow popupWindowShown;
	
	// popup window extra size
	private float popupWindowExtraWidth, popupWindowExtraHeight;
	
	// popup window extra margins in pixels
	private int popupWindowExtraMarginLeft, popupWindowExtraMarginTop;
	
	// if the dialog content has been changed
	private boolean dialogViewChanged;
	
	/**
	 * Pairs a list label with its offset in minutes from the current start or end time.
	 */
	private static class TextInteger {
		public final String text;
		public final int integer;
		public TextInteger(final String text, final int integer) {
			super();
			this.text = text;
			this.integer = integer;
		}
	}
	

	/**
	 * Shows a popup list of offsets in minutes for the event's start (start true) or end (start
	 * false). Picking a start offset moves both start and end, so the length stays the same.
	 * Picking an end offset moves only the end. The entry with offset zero is preselected. Any
	 * failure while building the popup shows an error snack instead of throwing.
	 */
	private void selectTime(final Event event, final View toView, final boolean start, final TextView minTextView, final TextView minDateTimeFullTextView, final TextView minDateTimeFullHistoryTextView, final TextView maxTextView, final TextView maxDateTimeFullTextView, final TextView maxDateTimeFullHistoryTextView, final TextView durationTextView, final int recurrenceCount, final LinearLayout recurrenceLayout, final TextView recurrenceTextView, final TextView recurrenceOffTextView, final TextView recurrenceMinDateTimeFullTextView, final TextView recurrenceMinDateTimeFullHistoryTextView, final TextView recurrenceMaxDateTimeFullTextView, final TextView recurrenceMaxDateTimeFullHistoryTextView, final TextView recurrenceOnTextView, final TextView recurrenceNoneTextView, final long recurrenceStart, final int halfViewHeight) {
		try {
			final LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
			// inflate view
			final View optionsView = layoutInflater.inflate(R.layout.options_layout, null);
			final ListView optionsListView = (ListView)optionsView.findViewById(R.id.options_listview);
			final ArrayList<TextInteger> textIntegerArrayList = new ArrayList<>();
			final GregorianCalendar gregorianCalendar = new GregorianCalendar();
			final CalendarStrings calendarStrings = new CalendarStrings(this);
			// The time being edited; all offsets in the list are relative to this value.
			final long startTimeMillis = event.getStartTimeMillis(), endTimeMillis = event.getEndTimeMillis(), startEndTimeMillis;
			if (start) {
				startEndTimeMillis = startTimeMillis;
			} else {
				startEndTimeMillis = endTimeMillis;
			}
			final Event.Duration duration = event.getDuration();
			int selectTextIntegers = -1;
			switch (duration) {
			case Days:
				int minutes;
				gregorianCalendar.clear();
				gregorianCalendar.setTimeInMillis(startEndTimeMillis);
				// Begin two units back so the loop covers -2..+2 calendar units around the current
				// time.
				gregorianCalendar.add(GregorianCalendar.DAY_OF_MONTH, -2);
				for (int i = -2; i <= 2; i++) {
					if (start) {
						// Minutes come from calendar arithmetic, not a fixed unit length. A month
						// or day that crosses a daylight-saving change gives its true length in
						// minutes. Two years is about 1,051,200 minutes, which still fits in an
						// int.
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						// A start candidate is kept only if it stays before the event's end.
						if ((endTimeMillis - gregorianCalendar.getTimeInMillis()) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(gregorianCalendar.getTimeInMillis(), duration, !start), minutes));
						}
					} else {
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						// An end candidate is kept only if it stays after the event's start.
						// Candidates are never equal to the start.
						if ((gregorianCalendar.getTimeInMillis() - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, gregorianCalendar.getTimeInMillis(), duration), minutes));
						}
					}
					gregorianCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
					// After the i == 0 pass the last entry is the zero offset, so its index is
					// what gets preselected. If the zero entry was filtered out, the index lands
					// on the entry before it, or -1 when the list is empty.
					if (i == 0) {
						selectTextIntegers = textIntegerArrayList.size() - 1;
					}
				}
				break;
			case Weeks:
				gregorianCalendar.clear();
				gregorianCalendar.setTimeInMillis(startEndTimeMillis);
				gregorianCalendar.add(GregorianCalendar.WEEK_OF_YEAR, -2);
				for (int i = -2; i <= 2; i++) {
					if (start) {
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						if ((endTimeMillis - gregorianCalendar.getTimeInMillis()) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(gregorianCalendar.getTimeInMillis(), duration, !start), minutes));
						}
					} else {
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						if ((gregorianCalendar.getTimeInMillis() - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, gregorianCalendar.getTimeInMillis(), duration), minutes));
						}
					}
					gregorianCalendar.add(GregorianCalendar.WEEK_OF_YEAR, 1);
					if (i == 0) {
						selectTextIntegers = textIntegerArrayList.size() - 1;
					}
				}
				break;
			case Months:
				gregorianCalendar.clear();
				gregorianCalendar.setTimeInMillis(startEndTimeMillis);
				gregorianCalendar.add(GregorianCalendar.MONTH, -2);
				for (int i = -2; i <= 2; i++) {
					if (start) {
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						if ((endTimeMillis - gregorianCalendar.getTimeInMillis()) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(gregorianCalendar.getTimeInMillis(), duration, !start), minutes));
						}
					} else {
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						if ((gregorianCalendar.getTimeInMillis() - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, gregorianCalendar.getTimeInMillis(), duration), minutes));
						}
					}
					gregorianCalendar.add(GregorianCalendar.MONTH, 1);
					if (i == 0) {
						selectTextIntegers = textIntegerArrayList.size() - 1;
					}
				}
				break;
			case Years:
				gregorianCalendar.clear();
				gregorianCalendar.setTimeInMillis(startEndTimeMillis);
				gregorianCalendar.add(GregorianCalendar.YEAR, -2);
				for (int i = -2; i <= 2; i++) {
					if (start) {
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						if ((endTimeMillis - gregorianCalendar.getTimeInMillis()) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(gregorianCalendar.getTimeInMillis(), duration, !start), minutes));
						}
					} else {
						minutes = (int) ((gregorianCalendar.getTimeInMillis() - startEndTimeMillis) / 60000L);
						if ((gregorianCalendar.getTimeInMillis() - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, gregorianCalendar.getTimeInMillis(), duration), minutes));
						}
					}
					gregorianCalendar.add(GregorianCalendar.YEAR, 1);
					if (i == 0) {
						selectTextIntegers = textIntegerArrayList.size() - 1;
					}
				}
				break;
			default:
				// Minute-based events choose step sizes from their length. Up to 30 min: 5-minute
				// steps and no partial steps. 31 to 90 min: 15 and 5. 91 to 180 min: 30 and 15.
				// Over 180 min: 60 and 15.
				int durationMinutes = (int) (Math.abs(endTimeMillis - startTimeMillis) / 60000L);
				int wholeIncrementInMinutes = 15;
				int partialIncrementInMinutes = 5;
				if (durationMinutes <= 30) {
					wholeIncrementInMinutes = 5;
					partialIncrementInMinutes = 0;
				} else if (durationMinutes > 90) {
					if (durationMinutes <= 180) {
						wholeIncrementInMinutes = 30;
					} else {
						wholeIncrementInMinutes = 60;
					}
					partialIncrementInMinutes = 15;
				}
				int wholeStart, wholeEnd, wholeSub, wholeSup;
				if (wholeIncrementInMinutes > 0) {
					if (start) {
						wholeStart = -2;
					} else {
						// When moving the end, the earlier steps are capped so they cannot go past
						// the start. For a 20-minute event with 5-minute steps, -20/5 = -4, which
						// is capped to -2.
						wholeStart = Math.max(-durationMinutes / wholeIncrementInMinutes, -2);
					}
				} else {
					wholeStart = 0;
				}
				if (wholeIncrementInMinutes > 0) {
					if (start) {
						// When moving the start, the later steps are capped by the event length.
						// For a 20-minute event, 20/5 = 4, which is capped to +2. Candidates past
						// the end are also filtered below.
						wholeEnd = Math.min(durationMinutes / wholeIncrementInMinutes, +2);
					} else {
						wholeEnd = +2;
					}
				} else {
					wholeEnd = 0;
				}
				if ((wholeIncrementInMinutes > 0) && (partialIncrementInMinutes > 0) && (wholeStart <= -1)) {
					// Number of partial steps that fit inside one whole step, leaving out the step
					// equal to it. For 15 and 5 this is -(3-1) = -2, which gives -10 and -5
					// minutes.
					wholeSub = -(wholeIncrementInMinutes / partialIncrementInMinutes - 1);
				} else {
					wholeSub = 0;
				}
				if ((wholeIncrementInMinutes > 0) && (partialIncrementInMinutes > 0) && (wholeEnd >= +1)) {
					wholeSup = +(wholeIncrementInMinutes / partialIncrementInMinutes - 1);
				} else {
					wholeSup = 0;
				}
				// add whole increments before zero
				for (int i = wholeStart; i < 0; i++) {
					if (start) {
						if ((endTimeMillis - (startEndTimeMillis + i * 60000L * wholeIncrementInMinutes)) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(startEndTimeMillis + i * 60000L * wholeIncrementInMinutes, duration, !start), i * wholeIncrementInMinutes));
						}
					} else {
						if (((startEndTimeMillis + i * 60000L * wholeIncrementInMinutes) - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, startEndTimeMillis + i * 60000L * wholeIncrementInMinutes, duration), i * wholeIncrementInMinutes));
						}
					}
				}
				// add partial increments before zero
				for (int i = wholeSub; i < 0; i++) {
					if (start) {
						if ((endTimeMillis - (startEndTimeMillis + i * 60000L * partialIncrementInMinutes)) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(startEndTimeMillis + i * 60000L * partialIncrementInMinutes, duration, !start), i * partialIncrementInMinutes));
						}
					} else {
						if (((startEndTimeMillis + i * 60000L * partialIncrementInMinutes) - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, startEndTimeMillis + i * 60000L * partialIncrementInMinutes, duration), i * partialIncrementInMinutes));
						}
					}
				}
				// add zero
				if (start) {
					textIntegerArrayList.add(new TextInteger(calendarStrings.compact(startEndTimeMillis, duration, !start), 0));
				} else {
					textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, startEndTimeMillis, duration), 0));
				}
				selectTextIntegers = textIntegerArrayList.size() - 1;
				// add partial increments after zero
				for (int i = 1; i <= wholeSup; i++) {
					if (start) {
						if ((endTimeMillis - (startEndTimeMillis + i * 60000L * partialIncrementInMinutes)) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(startEndTimeMillis + i * 60000L * partialIncrementInMinutes, duration, !start), i * partialIncrementInMinutes));
						}
					} else {
						if (((startEndTimeMillis + i * 60000L * partialIncrementInMinutes) - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, startEndTimeMillis + i * 60000L * partialIncrementInMinutes, duration), i * partialIncrementInMinutes));
						}
					}
				}
				// add whole increments after zero
				for (int i = 1; i <= wholeEnd; i++) {
					if (start) {
						if ((endTimeMillis - (startEndTimeMillis + i * 60000L * wholeIncrementInMinutes)) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.compact(startEndTimeMillis + i * 60000L * wholeIncrementInMinutes, duration, !start), i * wholeIncrementInMinutes));
						}
					} else {
						if (((startEndTimeMillis + i * 60000L * wholeIncrementInMinutes) - startTimeMillis) > 0) {
							textIntegerArrayList.add(new TextInteger(calendarStrings.duration(startTimeMillis, startEndTimeMillis + i * 60000L * wholeIncrementInMinutes, duration), i * wholeIncrementInMinutes));
						}
					}
				}
				break;
			}
			final TextIntegerAdapter textIntegerAdapter = new TextIntegerAdapter(this, R.layout.textintegeradapter_layout, textIntegerArrayList, selectTextIntegers);
			optionsListView.setAdapter(textIntegerAdapter);
			optionsListView.setSelection(selectTextIntegers);
			// Shows only as many rows as fit into half the view height, after the popup's own
			// padding.
			final int listViewVisibleCount = Math.min((int)((halfViewHeight - popupWindowExtraHeight) / listItemHeightSmall), textIntegerArrayList.size());
			// Width is 280 dp plus padding, but never wider than the timeline view minus that
			// padding.
			final PopupWindow popupWindow = new PopupWindow(optionsView, Math.min((int)(280F * screenDensityScale + popupWindowExtraWidth), timeLineView.getWidth() - (int)popupWindowExtraWidth), (int)(listViewVisibleCount * listItemHeightSmall + popupWindowExtraHeight), true);
			// If every row fits, the height wraps its content rather than using the computed fixed
			// height.
			if (listViewVisibleCount == textIntegerArrayList.size()) {
				popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// dismiss
					popupWindowShown = null;
				}
			});
			optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long identifier) {
					// Ignores clicks on positions beyond the list, such as footer rows.
					if (position < textIntegerArrayList.size()) {
						// Only a start edit shifts the start. Both edits shift the end, which
						// keeps the length when the start moves.
						final long startTimeM = event.getStartTimeMillis() + (start ? ((long)textIntegerArrayList.get(position).integer * 60000L) : 0);
						final long endTimeM =  event.getEndTimeMillis() + ((long)textIntegerArrayList.get(position).integer * 60000L);
						event.setStartAndEndTimeMillis(startTimeM, endTimeM);
						boolean recurrenceRemoved = true;
						// Changing the end changes the length, so the recurrence frequency and the
						// notification are rechecked. If the recurrence was not removed, all
						// recurrences are turned back on.
						if (!start) {
							recurrenceRemoved = event.verifyRecurrenceFrequency();
							event.verifyNotification();
							if (!recurrenceRemoved) {
								event.enableAllRecurrences();
							}
						}
						final Locale locale = CalendarPrefs.getLocale(TimeLineActivity.this);
						// The current time is the cutoff for the history markers: times before now
						// are marked as past.
						final long monthStart = System.currentTimeMillis();
						final String minDateTimeCompact = calendarStrings.compact(startTimeM, duration, false);
						final String minDateTimeFull = calendarStrings.full(startTimeM, locale, false);
						final String maxDateTimeCompact = calendarStrings.compact(endTimeM, duration, true);
						final String maxDateTimeFull = calendarStrings.full(endTimeM, locale, true);
						final String fixedDateTimeTo = calendarStrings.duration(startTimeM, endTimeM, duration);
						minTextView.setText(minDateTimeCompact);
						minDateTimeFullTextView.setText(minDateTimeFull);
						minDateTimeFullHistoryTextView.setVisibility((startTimeM < monthStart) ? View.VISIBLE : View.GONE);
						maxTextView.setText(maxDateTimeCompact);
						maxDateTimeFullTextView.setText(maxDateTimeFull);
						maxDateTimeFullHistoryTextView.setVisibility((endTimeM < monthStart) ? View.VISIBLE : View.GONE);
						durationTextView.setText(fixedDateTimeTo);
						if (recurrenceCount > 0) {
							// If the recurrence was kept as it is, only the dates of the
							// recurrence at recurrenceCount are refreshed. Otherwise the whole
							// recurrence section is rebuilt.
							if (start || recurrenceRemoved) {
								final Event.StartAndEndTimeMillis recurrenceStartAndEndTimeMillis = event.getStartAndEndTimeMillis(recurrenceCount);
								final String recurrenceMinDateTimeFull = calendarStrings.full(recurrenceStartAndEndTimeMillis.startTimeMillis, locale, false);
								final String recurrenceMaxDateTimeFull = calendarStrings.full(recurrenceStartAndEndTimeMillis.endTimeMillis, locale, true);
								recurrenceMinDateTimeFullTextView.setText(recurrenceMinDateTimeFull);
								recurrenceMinDateTimeFullHistoryTextView.setVisibility((recurrenceStartAndEndTimeMillis.startTimeMillis < monthStart) ? View.VISIBLE : View.GONE);
								recurrenceMaxDateTimeFullTextView.setText(recurrenceMaxDateTimeFull);
								recurrenceMaxDateTimeFullHistoryTextView.setVisibility((recurrenceStartAndEndTimeMillis.endTimeMillis < monthStart) ? View.VISIBLE : View.GONE);
							} else {
								updateRecurrence(event, recurrenceLayout, recurrenceTextView, recurrenceOffTextView, recurrenceMinDateTimeFullTextView, recurrenceMinDateTimeFullHistoryTextView, recurrenceMaxDateTimeFullTextView, recurrenceMaxDateTimeFullHistoryTextView, recurrenceOnTextView, recurrenceNoneTextView, recurrenceStart, calendarStrings, locale, monthStart);
							}
						}
						// if the dialog content has been changed
						dialogViewChanged = true;
					}
					// dismiss the popup window
					popupWindow.dismiss();
				}
			});
			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			// A background drawable is set so that touches outside the popup dismiss it.
			popupWindow.setOutsideTouchable(true);
			popupWindowShown = popupWindow;
			// The negative vertical offset of the anchor's height, plus the margins, places the
			// popup over the anchor rather than below it.
			popupWindow.showAsDropDown(toView, -popupWindowExtraMarginLeft, -toView.getHeight() - popupWindowExtraMarginTop);
		} catch (final InflateException inflateException) {
			// inflate exception
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (final Exception exception) {
			} catch (final Error error) {
			}
		} catch (final Exception exception) {
			// general exception
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (final Exception exception2) {
			} catch (final Error error) {
			}
		} catch (final Error error) {
			// general error
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (final Exception exception) {
			} catch (final Error error2) {
			}
		}
	}
	
	/**
	 * Returns the ordinal label for a day of the month from 2 to 31. Any other value, including 1,
	 * 0 and out-of-range numbers, gives the 1st-day label.
	 */
	private String getDayString(final int day) {
		switch (day) {
			case 2: return getString(R.string.general_2nd_day);
			case 3: return getString(R.string.general_3rd_day);
			case 4: return getString(R.string.general_4th_day);
			case 5: return getString(R.string.general_5th_day);
			case 6: return getString(R.string.general_6th_day);
			case 7: return getString(R.string.general_7th_day);
			case 8: return getString(R.string.general_8th_day);
			case 9: return getString(R.string.general_9th_day);
			case 10: return getString(R.string.general_10th_day);
			case 11: return getString(R.string.general_11th_day);
			case 12: return getString(R.string.general_12th_day);
			case 13: return getString(R.string.general_13th_day);
			case 14: return getString(R.string.general_14th_day);
			case 15: return getString(R.string.general_15th_day);
			case 16: return getString(R.string.general_16th_day);
			case 17: return getString(R.string.general_17th_day);
			case 18: return getString(R.string.general_18th_day);
			case 19: return getString(R.string.general_19th_day);
			case 20: return getString(R.string.general_20th_day);
			case 21: return getString(R.string.general_21st_day);
			case 22: return getString(R.string.general_22nd_day);
			case 23: return getString(R.string.general_23rd_day);
			case 24: return getString(R.string.general_24th_day);
			case 25: return getString(R.string.general_25th_day);
			case 26: return getString(R.string.general_26th_day);
			case 27: return getString(R.string.general_27th_day);
			case 28: return getString(R.string.general_28th_day);
			case 29: return getString(R.string.general_29th_day);
			case 30: return getString(R.string.general_30th_day);
			case 31: return getString(R.string.general_31st_day);
		}
		return getString(R.string.general_1st_day);
	}
	
	/**
	 * Returns the label for the first given weekday of a month. Sunday and any value that is not a
	 * weekday constant give the Sunday label. The other week helpers below follow the same rule.
	 */
	private String getFirstWeekString(final int weekDay) {
		switch (weekDay) {
			case GregorianCalendar.MONDAY: return getString(R.string.general_1st_monday);
			case GregorianCalendar.TUESDAY: return getString(R.string.general_1st_tuesday);
			case GregorianCalendar.WEDNESDAY: return getString(R.string.general_1st_wednesday);
			case GregorianCalendar.THURSDAY: return getString(R.string.general_1st_thursday);
			case GregorianCalendar.FRIDAY: return getString(R.string.general_1st_friday);
			case GregorianCalendar.SATURDAY: return getString(R.string.general_1st_saturday);
		}
		return getString(R.string.general_1st_sunday);
	}
	
	private String getSecondWeekString(final int weekDay) {
		switch (weekDay) {
			case GregorianCalendar.MONDAY: return getString(R.string.general_2nd_monday);
			case GregorianCalendar.TUESDAY: return getString(R.string.general_2nd_tuesday);
			case GregorianCalendar.WEDNESDAY: return getString(R.string.general_2nd_wednesday);
			case GregorianCalendar.THURSDAY: return getString(R.string.general_2nd_thursday);
			case GregorianCalendar.FRIDAY: return getString(R.string.general_2nd_friday);
			case GregorianCalendar.SATURDAY: return getString(R.string.general_2nd_saturday);
		}
		return getString(R.string.general_2nd_sunday);
	}
	
	private String getThirdWeekString(final int weekDay) {
		switch (weekDay) {
			case GregorianCalendar.MONDAY: return getString(R.string.general_3rd_monday);
			case GregorianCalendar.TUESDAY: return getString(R.string.general_3rd_tuesday);
			case GregorianCalendar.WEDNESDAY: return getString(R.string.general_3rd_wednesday);
			case GregorianCalendar.THURSDAY: return getString(R.string.general_3rd_thursday);
			case GregorianCalendar.FRIDAY: return getString(R.string.general_3rd_friday);
			case GregorianCalendar.SATURDAY: return getString(R.string.general_3rd_saturday);
		}
		return getString(R.string.general_3rd_sunday);
	}
	
	private String getFourthWeekString(final int weekDay) {
		switch (weekDay) {
			case GregorianCalendar.MONDAY: return getString(R.string.general_4th_monday);
			case GregorianCalendar.TUESDAY: return getString(R.string.general_4th_tuesday);
			case GregorianCalendar.WEDNESDAY: return getString(R.string.general_4th_wednesday);
			case GregorianCalendar.THURSDAY: return getString(R.string.general_4th_thursday);
			case GregorianCalendar.FRIDAY: return getString(R.string.general_4th_friday);
			case GregorianCalendar.SATURDAY: return getString(R.string.general_4th_saturday);
		}
		return getString(R.string.general_4th_sunday);
	}
	
	private String getLastWeekString(final int weekDay) {
		switch (weekDay) {
			case GregorianCalendar.MONDAY: return getString(R.string.general_last_monday);
			case GregorianCalendar.TUESDAY: return getString(R.string.general_last_tuesday);
			case GregorianCalendar.WEDNESDAY: return getString(R.string.general_last_wednesday);
			case GregorianCalendar.THURSDAY: return getString(R.string.general_last_thursday);
			case GregorianCalendar.FRIDAY: return getString(R.string.general_last_friday);
			case GregorianCalendar.SATURDAY: return getString(R.string.general_last_saturday);
		}
		return getString(R.string.general_last_sunday);
	}
	
	/**
	 * Shows how a monthly recurrence falls on a day. offsetStart -1 means the last such weekday, 0
	 * means day of the month mod, and 1 to 4 mean the nth such weekday. Any other offsetStart
	 * leaves the view's text unchanged. The strings go through Html.fromHtml, so they may carry
	 * markup.
	 */
	private void setRecurrenceFrequencySupplementMonthView(final TextView view, final int offsetStart, final int mod, final int dayOfWeek) {
		switch (offsetStart) {
			case -1:
				view.setText(Html.fromHtml(getLastWeekString(dayOfWeek)));
				break;
			case 0:
				view.setText(Html.fromHtml(getDayString(mod)));
				break;
			case 1:
				view.setText(Html.fromHtml(getFirstWeekString(dayOfWeek)));
				break;
			case 2:
				view.setText(Html.fromHtml(getSecondWeekString(dayOfWeek)));
				break;
			case 3:
				view.setText(Html.fromHtml(getThirdWeekString(dayOfWeek)));
				break;
			case 4:
				view.setText(Html.fromHtml(getFourthWeekString(dayOfWeek)));
				break;
		}
	}
	
}
