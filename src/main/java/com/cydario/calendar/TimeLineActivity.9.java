package com.cydario.calendar;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.InflateException;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Locale;

public class TimeLineActivity extends AppCompatActivity {
	/**
	 * Pairs a label shown in the options list with the integer code of the recurrence frequency it
	 * stands for.
	 */
	private static class TextInteger {
		public final int integer;
		public final String text;

		public TextInteger(final String text, final int integer) {
			this.text = text;
			this.integer = integer;
		}
	}

	TimeLineView timeLineView;

	PopupWindow popupWindowShown;
	private long editEventStartTimeMillisMaxRecurrence;

	private boolean dialogViewChanged;

	private int popupWindowExtraMarginLeft;
	private int popupWindowExtraMarginTop;
	private float popupWindowExtraWidth;
	private float popupWindowExtraHeight;
	private float listItemHeightSmall = 48f;
	float screenDensityScale = 1f;
	boolean useDarkTheme = false;
	int colorScheme = 0;

	/**
	 * Shows a drop-down list of recurrence frequencies for the event and applies the one tapped.
	 * Only frequencies whose interval is longer than the event's duration are offered, and "once"
	 * is always offered. Picking one updates the event's frequency, its weekday or month
	 * supplement and its maximum recurrence, then refreshes the views passed in. Any failure while
	 * building or showing the popup ends in an error snack instead of an exception.
	 */
	private void selectRecurrenceFrequency(final Event eventKeep, final TextView recurrenceFrequencyViewKeep, RelativeLayout recurrenceFrequencySupplementViewKeep, TextView recurrenceFrequencySupplementMonthViewKeep, HorizontalScrollView recurrenceFrequencySupplementWeekViewKeep, TextView recurrenceFrequencySupplementWeekSaturday1ViewKeep, TextView recurrenceFrequencySupplementWeekSaturday2ViewKeep, TextView recurrenceFrequencySupplementWeekSunday1ViewKeep, TextView recurrenceFrequencySupplementWeekSunday2ViewKeep, TextView recurrenceFrequencySupplementWeekMonday1ViewKeep, TextView recurrenceFrequencySupplementWeekMonday2ViewKeep, TextView recurrenceFrequencySupplementWeekTuesday1ViewKeep, TextView recurrenceFrequencySupplementWeekTuesday2ViewKeep, TextView recurrenceFrequencySupplementWeekWednesday1ViewKeep, TextView recurrenceFrequencySupplementWeekWednesday2ViewKeep, TextView recurrenceFrequencySupplementWeekThursday1ViewKeep, TextView recurrenceFrequencySupplementWeekThursday2ViewKeep, TextView recurrenceFrequencySupplementWeekFriday1ViewKeep, LinearLayout maxRecurrenceLayoutKeep, TextView maxRecurrenceTextViewKeep, TextView maxRecurrenceFullViewKeep, TextView maxRecurrenceFullHistoryViewKeep, int dialogPaddingTop, int[] dialogPaddingWindow, final LinearLayout recurrenceRecurrenceKeep, final TextView recurrenceRecurrenceViewKeep, final TextView recurrenceRecurrenceOffViewKeep, final TextView recurrenceMinFullViewKeep, final TextView recurrenceMinFullHistoryViewKeep, final TextView recurrenceMaxFullViewKeep, final TextView recurrenceMaxFullHistoryViewKeep, final TextView recurrenceOnViewKeep, final TextView recurrenceOffViewKeep, final long startTimeMillisKeep, final long startOffsetKeep, final int startDayKeep, final int startWeekdayKeep, int portraitHeight) {
		try {
			final View layout = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.options_layout, null);
			final ListView optionsListView = (ListView) layout.findViewById(R.id.options_listview);
			final ArrayList<TextInteger> textIntegerList = new ArrayList<TextInteger>();
			// Uses the absolute difference, so an end before the start still gives a positive
			// length. Dividing by 60000 turns milliseconds into minutes. For example, a 90-minute
			// event gives 90, so "every hour" is left out but "every day" and everything longer is
			// offered.
			int durationInMinutes = (int) (Math.abs(eventKeep.getEndTimeMillis() - eventKeep.getStartTimeMillis()) / 60000l);
			int frequencyIndex = -1;
			switch (eventKeep.getDuration()) {
				// For a duration of years no repeating option is listed, so only "once" remains.
				case Years:
					break;
				default:
					// Each threshold is the length of the option's interval in minutes: 60 is one
					// hour, 1440 one day, 2880 two days, and so on up to 10080 for one week. An
					// option is only listed when the event is shorter than its interval, so
					// repeats never overlap.
					if (durationInMinutes < 60) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_hour), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.EveryHour)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 1440) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_day), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.EveryDay)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryDay)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 2880) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_2nd_day), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every2Day)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every2Day)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 4320) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_3rd_day), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every3Day)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every3Day)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 5760) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_4th_day), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every4Day)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every4Day)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 7200) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_5th_day), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every5Day)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every5Day)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 8640) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_6th_day), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every6Day)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every6Day)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 10080) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_week), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.EveryWeek)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryWeek)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 20160) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_2nd_week), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every2Week)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every2Week)
							frequencyIndex = textIntegerList.size() - 1;
					}
					if (durationInMinutes < 30240) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_3rd_week), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every3Week)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every3Week)
							frequencyIndex = textIntegerList.size() - 1;
					}
					// A single check at 40320 minutes (four weeks) gates all eleven month options
					// together.
					if (durationInMinutes < 40320) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.EveryMonth)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryMonth)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_2nd_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every2Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every2Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_3rd_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every3Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every3Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_4th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every4Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every4Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_5th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every5Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every5Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_6th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every6Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every6Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_7th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every7Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every7Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_8th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every8Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every8Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_9th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every9Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every9Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_10th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every10Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every10Month)
							frequencyIndex = textIntegerList.size() - 1;
						textIntegerList.add(new TextInteger(getString(R.string.general_every_11th_month), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Every11Month)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Every11Month)
							frequencyIndex = textIntegerList.size() - 1;
					}
					// 525600 minutes is 365 days.
					if (durationInMinutes < 525600) {
						textIntegerList.add(new TextInteger(getString(R.string.general_every_year), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.EveryYear)));
						if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryYear)
							frequencyIndex = textIntegerList.size() - 1;
					}
					break;
			}
			// "Once" is always added last, so the list is never empty.
			textIntegerList.add(new TextInteger(getString(R.string.general_once), Event.recurrenceFrequencyToInt(Event.Recurrence.Frequency.Once)));
			if (eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once)
				frequencyIndex = textIntegerList.size() - 1;
			// If the current frequency is not among the listed options, for example because the
			// event has grown too long for it, the last entry ("once") is selected instead.
			if (frequencyIndex == -1)
				frequencyIndex = textIntegerList.size() - 1;
			optionsListView.setAdapter(new TextIntegerAdapter(this, R.layout.textintegeradapter_layout, textIntegerList, frequencyIndex));
			optionsListView.setSelection(frequencyIndex);
			// Number of rows that fit in the portrait height after the popup's extra chrome. For
			// example, 800 px high with 32 px extra and 48 px rows gives 16 rows.
			final int maxListItems = (int) ((portraitHeight - popupWindowExtraHeight) / listItemHeightSmall);
			final int itemsToShow = Math.min(maxListItems, textIntegerList.size());
			// The width is 280 dp plus the extra margin, but never wider than the time line view
			// minus that margin.
			final PopupWindow popupWindow = new PopupWindow(layout, Math.min((int) (280f * screenDensityScale + popupWindowExtraWidth), timeLineView.getWidth() - (int) popupWindowExtraWidth), (int) (itemsToShow * listItemHeightSmall + popupWindowExtraHeight), true);
			// When every row fits, the popup wraps its content rather than keeping the computed
			// height.
			if (itemsToShow == textIntegerList.size())
				popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Clears the reference on any dismissal, whether it comes from a tap on an
					// item or a touch outside, so the activity no longer treats a popup as shown.
					popupWindowShown = null;
				}
			});
			optionsListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Guards against positions past the list, such as header or footer rows. The
					// popup is still dismissed below.
					if (position < textIntegerList.size()) {
						final CalendarStrings calendarStrings = new CalendarStrings(TimeLineActivity.this);
						final Locale locale = CalendarPrefs.getLocale(TimeLineActivity.this);
						final long nowMillis = System.currentTimeMillis();
						final Event.Recurrence.Frequency frequencyBefore = eventKeep.getRecurrenceFrequency();
						final Event.Recurrence.Frequency frequencyNow = Event.intToRecurrenceFrequency(textIntegerList.get(position).integer);
						eventKeep.setRecurrenceFrequency(frequencyNow);
						recurrenceFrequencyViewKeep.setText(Html.fromHtml(textIntegerList.get(position).text));
						// The supplement starts at 0 for every choice. Day-level and hourly
						// frequencies, and "once", keep it at 0 and hide the supplement view.
						int frequencySupplement = 0;
						switch (frequencyNow) {
							case Once:
							case EveryHour:
							case EveryDay:
							case Every2Day:
							case Every3Day:
							case Every4Day:
							case Every5Day:
							case Every6Day:
								recurrenceFrequencySupplementViewKeep.setVisibility(View.GONE);
								eventKeep.setRecurrenceFrequencySupplement(frequencySupplement);
								break;
							case EveryWeek:
							case Every2Week:
							case Every3Week:
								// Moving between weekly frequencies keeps the weekdays already
								// chosen. Only coming from another group resets the supplement.
								switch (frequencyBefore) {
									case EveryWeek:
									case Every2Week:
									case Every3Week:
										break;
									default:
										// Events longer than a day get no weekday picker, and
										// their supplement is stored as 0.
										if (durationInMinutes <= 1440) {
											// Zero, used both as "no drawable" in the compound
											// drawable calls and as the empty mask in the bit
											// tests.
											final int b0000_0000 = 0;
											recurrenceFrequencySupplementViewKeep.setVisibility(View.VISIBLE);
											recurrenceFrequencySupplementWeekViewKeep.setVisibility(View.VISIBLE);
											recurrenceFrequencySupplementMonthViewKeep.setVisibility(View.GONE);
											// one bit per weekday, Sunday is bit 0 and Saturday bit 6
											switch (startWeekdayKeep) {
												case 1:
													frequencySupplement |= 0b0000_0001;
													break;
												case 2:
													frequencySupplement |= 0b0000_0010;
													break;
												case 3:
													frequencySupplement |= 0b0000_0100;
													break;
												case 4:
													frequencySupplement |= 0b0000_1000;
													break;
												case 5:
													frequencySupplement |= 0b0001_0000;
													break;
												case 6:
													frequencySupplement |= 0b0010_0000;
													break;
												case 7:
													frequencySupplement |= 0b0100_0000;
													break;
												default:
													frequencySupplement |= 0b0000_0001;
													break;
											}
											eventKeep.setRecurrenceFrequencySupplement(frequencySupplement);
											// A set day shows the done icon on the right only. A
											// cleared day shows half-width empty icons left and
											// right.
											if ((frequencySupplement & 0b0100_0000) != b0000_0000) {
												recurrenceFrequencySupplementWeekSaturday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
												recurrenceFrequencySupplementWeekSaturday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
											} else {
												recurrenceFrequencySupplementWeekSaturday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
												recurrenceFrequencySupplementWeekSaturday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
											}
											if ((frequencySupplement & 0b0000_0001) != b0000_0000) {
												recurrenceFrequencySupplementWeekSunday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
												recurrenceFrequencySupplementWeekSunday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
											} else {
												recurrenceFrequencySupplementWeekSunday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
												recurrenceFrequencySupplementWeekSunday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
											}
											if ((frequencySupplement & 0b0000_0010) != b0000_0000) {
												recurrenceFrequencySupplementWeekMonday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
												recurrenceFrequencySupplementWeekMonday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
											} else {
												recurrenceFrequencySupplementWeekMonday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
												recurrenceFrequencySupplementWeekMonday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
											}
											if ((frequencySupplement & 0b0000_0100) != b0000_0000) {
												recurrenceFrequencySupplementWeekTuesday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
												recurrenceFrequencySupplementWeekTuesday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
											} else {
												recurrenceFrequencySupplementWeekTuesday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
												recurrenceFrequencySupplementWeekTuesday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
											}
											if ((frequencySupplement & 0b0000_1000) != b0000_0000) {
												recurrenceFrequencySupplementWeekWednesday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
												recurrenceFrequencySupplementWeekWednesday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
											} else {
												recurrenceFrequencySupplementWeekWednesday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
												recurrenceFrequencySupplementWeekWednesday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
											}
											if ((frequencySupplement & 0b0001_0000) != b0000_0000) {
												recurrenceFrequencySupplementWeekThursday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
												recurrenceFrequencySupplementWeekThursday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
											} else {
												recurrenceFrequencySupplementWeekThursday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
												recurrenceFrequencySupplementWeekThursday2ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
											}
											if ((frequencySupplement & 0b0010_0000) != b0000_0000) {
												recurrenceFrequencySupplementWeekFriday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(b0000_0000, b0000_0000, (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text), b0000_0000);
											} else {
												recurrenceFrequencySupplementWeekFriday1ViewKeep.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, b0000_0000, R.drawable.ic_menu_empty_half, b0000_0000);
											}
										} else {
											eventKeep.setRecurrenceFrequencySupplement(frequencySupplement);
										}
										break;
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
								// Moving between monthly or yearly frequencies keeps the existing
								// supplement. Coming from another group resets it to 0 and redraws
								// the month view from the start day and weekday.
								switch (frequencyBefore) {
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
										break;
									default:
										if (durationInMinutes <= 1440) {
											recurrenceFrequencySupplementViewKeep.setVisibility(View.VISIBLE);
											recurrenceFrequencySupplementWeekViewKeep.setVisibility(View.GONE);
											recurrenceFrequencySupplementMonthViewKeep.setVisibility(View.VISIBLE);
											eventKeep.setRecurrenceFrequencySupplement(frequencySupplement);
											setRecurrenceFrequencySupplementMonthView(recurrenceFrequencySupplementMonthViewKeep, frequencySupplement, startDayKeep, startWeekdayKeep);
										} else {
											eventKeep.setRecurrenceFrequencySupplement(frequencySupplement);
										}
										break;
								}
								break;
						}
						// "Once" stores a maximum of 0 and hides the limit row. Any repeating
						// frequency uses -1 for endless.
						if (frequencyNow == Event.Recurrence.Frequency.Once) {
							eventKeep.setMaxRecurrence(0);
							maxRecurrenceLayoutKeep.setVisibility(View.GONE);
						} else {
							maxRecurrenceLayoutKeep.setVisibility(View.VISIBLE);
							final int max = eventKeep.getMaxRecurrence();
							// A maximum of 0 comes from a former "once" and becomes endless.
							if (max == 0) {
								eventKeep.setMaxRecurrence(-1);
								maxRecurrenceTextViewKeep.setText(R.string.general_endless);
								maxRecurrenceFullViewKeep.setText("");
								maxRecurrenceFullHistoryViewKeep.setVisibility(View.GONE);
							} else if (max != -1) {
								// The maximum is set to -1 first so that the closest-occurrence
								// lookup is not bounded by the old limit. The result is then
								// clamped to at least 1. For example, a lookup result of 0 gives a
								// limit of 1.
								eventKeep.setMaxRecurrence(-1);
								final int inicialMax = eventKeep.getClosestStartAndEndTimeMillis(editEventStartTimeMillisMaxRecurrence, false).recurrence;
								final int newMax = Math.max(inicialMax, 1);
								eventKeep.setMaxRecurrence(newMax);
								final long startTimeMillis = eventKeep.getStartTimeMillisUnconstrained(newMax);
								maxRecurrenceTextViewKeep.setText(getResources().getQuantityString(R.plurals.general_recurrence, newMax, newMax));
								// Hourly repeats show the time of the last occurrence, and all
								// others show its long date.
								maxRecurrenceFullViewKeep.setText(eventKeep.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour ? calendarStrings.time(startTimeMillis, startOffsetKeep) : calendarStrings.dateLong(startTimeMillis));
								// The history marker appears when the last allowed occurrence lies
								// in the past.
								maxRecurrenceFullHistoryViewKeep.setVisibility((startTimeMillis < nowMillis ? View.VISIBLE : View.GONE));
							}
						}
						// Any recurrences switched off earlier are switched back on, because their
						// numbering no longer matches the new frequency.
						eventKeep.enableAllRecurrences();
						// The recurrence views are only refreshed when a positive start time was
						// passed in.
						if (startTimeMillisKeep > 0l)
							updateRecurrence(eventKeep, recurrenceRecurrenceKeep, recurrenceRecurrenceViewKeep, recurrenceRecurrenceOffViewKeep, recurrenceMinFullViewKeep, recurrenceMinFullHistoryViewKeep, recurrenceMaxFullViewKeep, recurrenceMaxFullHistoryViewKeep, recurrenceOnViewKeep, recurrenceOffViewKeep, startTimeMillisKeep, calendarStrings, locale, nowMillis);
						// Marks the dialog as changed so later code sees that the edit holds
						// unsaved changes.
						dialogViewChanged = true;
					}
					popupWindow.dismiss();
				}
			});
			final Drawable popupBackground = Calendar.getDrawable(this, (useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setBackgroundDrawable(popupBackground);
			popupWindow.setOutsideTouchable(true);
			// Stored before showing, so the reference is already set while the popup is visible.
			popupWindowShown = popupWindow;
			// The negative offsets move the popup up by the anchor's height plus the top margin
			// and left by the left margin, so it lies over the frequency field instead of below
			// it.
			popupWindow.showAsDropDown(recurrenceFrequencyViewKeep, -popupWindowExtraMarginLeft, -recurrenceFrequencyViewKeep.getHeight() - popupWindowExtraMarginTop);
		} catch (InflateException e) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error f) {
			}
		} catch (Exception e) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error f) {
			}
		} catch (Error e) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error f) {
			}
		}
	}
}
