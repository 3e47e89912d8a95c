/*
 * Lets the user choose which religious calendars and which countries' public holidays to show,
 * switch four holiday and birthday sources on or off, and edit two JavaScript snippets, then saves
 * everything through CalendarPrefs and Day when OK is pressed. onCreate applies the theme and the
 * two-button dialog layout, then calls holidaysDialog, which builds the content, fills two lists
 * from the Day catalogues filtered by the saved id sets, and wires every listener. The chosen
 * lists are edited through add and remove popups, and each snippet edit starts a background test
 * run whose result sets a status icon beside the field. Any change sets dialogViewChanged, which
 * makes Cancel and back ask before discarding; tooltips and popups are coordinated through a
 * counter and references kept in fields.
 */
package com.cydario.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen state lives in fields because the anonymous listeners created in holidaysDialog read and
 * write it long after that method returns; every callback runs on the main thread except the
 * doInBackground bodies of the two snippet check tasks.
 */
public class HolidaysBirthdaysActivity extends Activity {

	/**
	 * Always false, so every Log.e guarded by it is skipped and failures surface only through the
	 * Snack messages where the code shows one.
	 */
	private static final boolean log = false;
	private static final String TAG = "Calendar";
	private static final String appName = "Calendar";
	/**
	 * Read from CalendarPrefs in onCreate before setTheme; it picks the dark or light layouts,
	 * drawables and dialog theme used everywhere below.
	 */
	private boolean useDarkTheme = false;
	private int colorScheme = 0;

	/**
	 * Pixels per dp, set from the display metrics in onCreate before holidaysDialog runs; each "x
	 * * screenDensityScale" turns a dp size into pixels, e.g. 24dp at density 2 gives 48 px.
	 */
	private float screenDensityScale = 1.0f;
	/**
	 * Row height in pixels for sizing the add popups; 48 is only a default until onResume resolves
	 * the theme's listPreferredItemHeightSmall, and popups open only from taps, which come after
	 * onResume.
	 */
	private float listItemHeightSmall = 48.0f;
	/**
	 * Padding added to popup sizes around the window background, recomputed in onResume as
	 * max(20dp - 12 px, 8dp), e.g. 28 px at density 2.
	 */
	private float popupWindowExtraWidth = 10.0f;
	private float popupWindowExtraHeight = 10.0f;

	/**
	 * Passed to Day.getReligiousHolidaysList; holidaysDialog sets it from a string resource and
	 * replaces "en" with the empty string.
	 */
	private String holidaysLanguage = "";
	/**
	 * Year used by the snippet test runs, read from a fresh GregorianCalendar in holidaysDialog;
	 * each check task copies it when it is created.
	 */
	private int currentYear = 2000;

	/**
	 * Every religious calendar Day offers, in catalogue order; the add popup refers back to
	 * entries by index into this list.
	 */
	private List<Day.ReligiousHolidays> allReligiousHolidaysList = null;
	/**
	 * The chosen religious entries; it is also the backing list of religiousHolidaysAdapter, so
	 * the adapter's clear and addAll change this list directly, and its ids are what OK saves.
	 */
	private final ArrayList<Holidays> religiousHolidaysList = new ArrayList<>();
	private HolidaysAdapter religiousHolidaysAdapter = null;

	/**
	 * Every public holiday country Day offers, indexed by the add popup just like the religious
	 * catalogue.
	 */
	private List<Day.PublicHolidays> allPublicHolidaysList = null;
	/**
	 * The chosen countries, backing list of publicHolidaysAdapter in the same way as the religious
	 * list.
	 */
	private final ArrayList<Holidays> publicHolidaysList = new ArrayList<>();
	private HolidaysAdapter publicHolidaysAdapter = null;

	/**
	 * Snippet texts as loaded from Day; OK writes a field back only when its text differs from
	 * these.
	 */
	private String customHolidaysJavaScriptCode = "";
	private String birthdaysJavaScriptCode = "";

	/**
	 * Root of the inflated content and the coordinate frame for tooltip placement; it stays null
	 * when inflation fails, which onKeyDown, onKeyUp and onConfigurationChanged check to skip
	 * their work.
	 */
	private LinearLayout holidaysBirthdaysLinearLayout = null;
	private AppCompatCheckBox religious = null;
	private ImageButton religiousAdd = null;
	private ListView religiousList = null;
	private AppCompatCheckBox publik = null;
	private ImageButton publicAdd = null;
	private ListView publicList = null;
	private AppCompatCheckBox custom = null;
	private ImageButton customHelp = null;
	private TextView customFlag = null;
	private EditText customCode = null;
	private AppCompatCheckBox birthdays = null;
	private TextView birthdaysFlag = null;
	private EditText birthdaysCode = null;
	private ImageButton birthdaysHelp = null;

	/**
	 * One tooltip view shared by every button; only one tooltip can be visible at a time.
	 */
	private TextView tooltipTextView = null;
	/**
	 * Discard confirmation currently shown, if any; its buttons clear it, and onPause and
	 * onConfigurationChanged dismiss it.
	 */
	private AlertDialog alertDialogShownPrime = null;
	/**
	 * Set by any edit of the lists, checkboxes or snippets; when true, Cancel and back go through
	 * the discard confirmation instead of finishing at once.
	 */
	private boolean dialogViewChanged = false;
	/**
	 * Open options or add popup, cleared by each popup's dismiss listener and dismissed in
	 * onPause.
	 */
	private PopupWindow popupWindowShown = null;
	/**
	 * Generation number for tooltips: each show or dismiss advances it, and delayed show and hide
	 * runnables act only while it still equals the value they captured.
	 */
	private long tooltipCounter = 0;



	/**
	 * Places the shared tooltip beside view in holidaysBirthdaysLinearLayout coordinates, shows it
	 * after 500 ms and hides it after 1500 ms for hover or 4000 ms otherwise; Gravity.RIGHT puts
	 * it to the left of the view and any other gravity to the right.
	 */
	private void showTooltip(final View view, final CharSequence contentDescription, final int gravity, boolean onHover) {
		if (holidaysBirthdaysLinearLayout == null || tooltipTextView == null) return;

		// Any later call or dismissTooltip advances the counter, so the two runnables posted by
		// this call then do nothing.
		tooltipCounter++;
		final long actionTooltipCounter = tooltipCounter;

		// The difference of the two screen positions is the view's offset inside the layout, where
		// setX and setY work; e.g. view at x 700, layout at x 100, view width 96, density 2: a
		// right-side tooltip starts at 700 - 100 + 96 + 48 = 744.
		final int viewPositionOnScreen[] = {0, 0};
		view.getLocationOnScreen(viewPositionOnScreen);
		final int linearLayoutPositionOnScreen[] = {0, 0};
		holidaysBirthdaysLinearLayout.getLocationOnScreen(linearLayoutPositionOnScreen);

		tooltipTextView.setText(contentDescription);
		// Measured now so getMeasuredWidth is current for the left-side placement just below.
		tooltipTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if ((gravity&Gravity.RIGHT) == Gravity.RIGHT) {
			tooltipTextView.setX(viewPositionOnScreen[0] - linearLayoutPositionOnScreen[0] - tooltipTextView.getMeasuredWidth() - 24.0f * screenDensityScale);
		}
		else {
			tooltipTextView.setX(viewPositionOnScreen[0] - linearLayoutPositionOnScreen[0] + view.getWidth() + 24.0f * screenDensityScale);
		}
		// Lines the tooltip up with the view's vertical middle, raised by 16dp.
		tooltipTextView.setY(viewPositionOnScreen[1] - linearLayoutPositionOnScreen[1] + view.getHeight() / 2 - 16.0f * screenDensityScale);

		// Visibility changes are posted to the tooltip's message queue; the counter check drops
		// them when another tooltip or a dismissal came in between.
		tooltipTextView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tooltipCounter == actionTooltipCounter) tooltipTextView.setVisibility(View.VISIBLE);
			}
		}, 500);
		tooltipTextView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tooltipCounter == actionTooltipCounter) tooltipTextView.setVisibility(View.GONE);
			}
		}, onHover ? 1500 : 4000);
	}



	/**
	 * Hides the tooltip now and, by advancing the counter, voids any show or hide still pending
	 * from earlier calls.
	 */
	private void dismissTooltip() {
		if (tooltipTextView == null) return;

		tooltipCounter++;
		tooltipTextView.setVisibility(View.GONE);
	}



	/**
	 * Asks whether to keep editing or discard; the dialog is not cancelable, so one of its two
	 * buttons must close it, and Discard finishes with the left transition pair.
	 */
	private void cancel() {
		dismissTooltip();

		final DialogInterface.OnClickListener keepEditingListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (alertDialogShownPrime != null) alertDialogShownPrime = null;
			}
		};
		final DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (alertDialogShownPrime != null) alertDialogShownPrime = null;
				finish(); overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
			}
		};
		final AlertDialog.Builder cancelAlertDialogBuilder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
		cancelAlertDialogBuilder.setCancelable(false).setPositiveButton(R.string.general_keep_editing, keepEditingListener).setNegativeButton(R.string.general_discard, discardListener);
		final AlertDialog cancelAlertDialog = cancelAlertDialogBuilder.create();
		cancelAlertDialog.setMessage(getString(R.string.general_discard_changes));
		// Stored before show so onPause and onConfigurationChanged can dismiss it.
		alertDialogShownPrime = cancelAlertDialog;
		// A failure to show is only logged when log is on, and the activity stays open.
		try { cancelAlertDialog.show(); } catch (Exception | Error exc) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity cancel", exc); }
	}



	/**
	 * Resizes a ListView so it shows every row without scrolling inside the scrolling page.
	 * openCodeHeight adds the cached code height of each open entry; entries whose height has not
	 * been measured yet (-1) are skipped.
	 */
	private void updateListViewHeight(final ListView listView, final List<Holidays> holidaysList) {
		// Example: two open entries with cached heights 120 and 80 plus one open entry not yet
		// measured add 200.
		int openCodeHeight = 0;
		for (final Holidays holidays : holidaysList) if (holidays.open && holidays.textHeight != -1) openCodeHeight += holidays.textHeight;
		final ViewParent viewParent = listView.getParent();
		// The parent's width bounds the measure; before the parent has been laid out it is 0, and
		// the MATCH_PARENT value is passed as the width spec instead.
		final int viewWidth = viewParent instanceof View ? ((View)viewParent).getWidth() : 0;
		// The height limit is Integer.MAX_VALUE >> 2 because a MeasureSpec keeps its mode in the
		// top two bits, so the size must fit in the other 30; AT_MOST lets the list report the
		// full height of its rows.
		if (viewWidth > 0)
			listView.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
		else
			listView.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
		final int height = listView.getMeasuredHeight();
		final int width = listView.getMeasuredWidth();
		// Fixed layout params make the surrounding layout give the list exactly its measured size.
		listView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		// Lays the list out at once, with the open code heights added below the measured height.
		listView.layout(0, 0, width, height + openCodeHeight);
	}



	/**
	 * Opens a small focusable popup to the right of anchorView with one remove button for
	 * religiousHolidays, which also gets long-press and hover tooltips; if building it throws, a
	 * Snack error shows and nothing opens.
	 */
	private void optionsReligiousHolidays(final View anchorView, final Holidays religiousHolidays) {
		try {
			final View optionsLayout = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(useDarkTheme ? R.layout.religiousholidaysoptions_darklayout : R.layout.religiousholidaysoptions_layout, null);
			final ImageButton remove = optionsLayout.findViewById(R.id.religiousholidaysoptions_remove);

			// Two 24dp units wide and one 48dp row high, plus padding; at density 2 with 28 px
			// padding that is 124 by 124 px.
			final PopupWindow popupWindow = new PopupWindow(optionsLayout, (int)(2 * 24.0f * screenDensityScale + popupWindowExtraWidth), (int)(1 * 48.0f * screenDensityScale + popupWindowExtraHeight), true);
			// However the popup closes, its tooltip is hidden and popupWindowShown is cleared.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override public void onDismiss() {
					dismissTooltip();
					popupWindowShown = null;
				}
			});
			remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					popupWindow.dismiss();

					// The copy is needed because the adapter's clear empties religiousHolidaysList
					// itself; remove relies on equals, which Holidays does not override, so only
					// this exact object leaves the list.
					final ArrayList<Holidays> holidaysListCopy = new ArrayList<>(religiousHolidaysList);

					holidaysListCopy.remove(religiousHolidays);

					religiousHolidaysAdapter.clear();
					religiousHolidaysAdapter.addAll(holidaysListCopy);
					religiousHolidaysAdapter.notifyDataSetChanged();
					// Resized after the change so the page shows one row fewer.
					updateListViewHeight(religiousList, religiousHolidaysList);
					dialogViewChanged = true;
				}
			});
			remove.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// The tooltip side depends on the anchor row, not the button: if the row's
					// right edge lies within 200dp of the layout's right edge, the tooltip goes to
					// the left.
					if (anchorView.getX()  + anchorView.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(200.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, false);
					else showTooltip(view, view.getContentDescription(), Gravity.LEFT, false);
					return true;
				}
			});
			remove.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent motionEvent) {
					// Enter and exit both clear any tooltip; only enter shows a new one, with the
					// shorter hover timing.
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) dismissTooltip();
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
						if (anchorView.getX()  + anchorView.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(200.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, true);
						else showTooltip(view, view.getContentDescription(), Gravity.LEFT, true);
					}
					return true;
				}
			});
			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setOutsideTouchable(true);
			// Remembered so onPause can dismiss it.
			popupWindowShown = popupWindow;
			// Shown at the anchor's right edge and raised by the anchor's height plus 7dp so it
			// sits level with the row.
			popupWindow.showAsDropDown(anchorView, anchorView.getWidth(), -anchorView.getHeight() - (int)(7.0f * screenDensityScale));
		}
		catch (InflateException exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity optionsReligiousHolidays", excep); } }
		catch (Exception exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity optionsReligiousHolidays", excep); } }
		catch (Error err) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity optionsReligiousHolidays", excep); } }
	}



	/**
	 * Opens a list of religious calendars not yet chosen under the anchor checkbox; picking one
	 * appends it to the chosen list. availableHeight is the room in pixels from the add button
	 * down to the bottom of the layout.
	 */
	private void addReligiousHolidays(final AppCompatCheckBox anchorCheckBox, final int availableHeight) {
		try {
			final View optionsLayout = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.options_layout, null);
			final ListView optionsList = optionsLayout.findViewById(R.id.options_listview);

			// Each row pairs a title with its index in allReligiousHolidaysList; the index
			// advances in both branches, so for catalogue [A, B, C] with B already chosen the rows
			// are (A, 0) and (C, 2), and tapping row 1 picks catalogue entry 2.
			final ArrayList<TextInteger> textIntegerList = new ArrayList<>();
			int allListIndex = 0;
			for (Day.ReligiousHolidays tempReligiousHolidays : allReligiousHolidaysList) {
				if (Holidays.findId(religiousHolidaysList, tempReligiousHolidays.denomination) == null) {
					textIntegerList.add(new TextInteger(tempReligiousHolidays.title, allListIndex));
					allListIndex++;
				}
				else {
					allListIndex++;
				}
			}
			optionsList.setAdapter(new TextIntegerAdapter(this, R.layout.textintegeradapter_layout, textIntegerList));

			final PopupWindow popupWindow;
			// Whole rows that fit, then capped at the number of options; e.g. 1000 px available,
			// 28 px padding, 96 px rows: 972 / 96 truncates to 10, and with 4 options the popup is
			// 4 * 96 + 28 = 412 px high.
			int optionsListHeight = (int)((availableHeight - popupWindowExtraHeight) / listItemHeightSmall);
			optionsListHeight = Math.min(optionsListHeight, textIntegerList.size());
			// Width is 616dp plus padding, but never more than the layout width minus the padding.
			popupWindow = new PopupWindow(optionsLayout, Math.min((int)((616.0f * screenDensityScale + popupWindowExtraWidth)), holidaysBirthdaysLinearLayout.getWidth() - (int)popupWindowExtraWidth), (int)(optionsListHeight * listItemHeightSmall + popupWindowExtraHeight), true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override public void onDismiss() { popupWindowShown = null; }
			});
			optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
					// Ignores indexes past the option rows; every tap, valid or not, closes the
					// popup afterwards.
					if (index < textIntegerList.size()) {
						final Day.ReligiousHolidays religiousHolidays = allReligiousHolidaysList.get(textIntegerList.get(index).integer);

						// Copied for the same reason as in the remove path; the new entry starts
						// closed and goes after all the entries kept from before.
						final ArrayList<Holidays> holidaysListCopy = new ArrayList<>(religiousHolidaysList);

						holidaysListCopy.add(new Holidays(religiousHolidays.title, religiousHolidays.code, false, religiousHolidays.denomination));

						religiousHolidaysAdapter.clear();
						religiousHolidaysAdapter.addAll(holidaysListCopy);
						religiousHolidaysAdapter.notifyDataSetChanged();
						updateListViewHeight(religiousList, religiousHolidaysList);
						dialogViewChanged = true;
					}

					popupWindow.dismiss();
				}
			});
			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setOutsideTouchable(true);
			popupWindowShown = popupWindow;
			// Placed at the checkbox's left edge and raised by its height plus 7dp.
			popupWindow.showAsDropDown(anchorCheckBox, (int)(0.0f * screenDensityScale), -anchorCheckBox.getHeight() - (int)(7.0f * screenDensityScale));
		}
		catch (InflateException exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity addReligiousHolidays", excep); } }
		catch (Exception exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity addReligiousHolidays", excep); } }
		catch (Error err) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity addReligiousHolidays", excep); } }
	}



	/**
	 * Same popup as optionsReligiousHolidays, but it removes publicHolidays from
	 * publicHolidaysList and resizes publicList.
	 */
	private void optionsPublicHolidays(final View anchorView, final Holidays publicHolidays) {
		try {
			final View optionsLayout = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(useDarkTheme ? R.layout.publicholidaysoptions_darklayout : R.layout.publicholidaysoptions_layout, null);
			final ImageButton remove = optionsLayout.findViewById(R.id.publicholidaysoptions_remove);

			final PopupWindow popupWindow = new PopupWindow(optionsLayout, (int)(2 * 24.0f * screenDensityScale + popupWindowExtraWidth), (int)(1 * 48.0f * screenDensityScale + popupWindowExtraHeight), true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override public void onDismiss() {
					dismissTooltip();
					popupWindowShown = null;
				}
			});
			remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					popupWindow.dismiss();

					// publicHolidaysList backs publicHolidaysAdapter, so this copy is what keeps
					// the other entries through the adapter's clear.
					final ArrayList<Holidays> holidaysListCopy = new ArrayList<>(publicHolidaysList);

					holidaysListCopy.remove(publicHolidays);

					publicHolidaysAdapter.clear();
					publicHolidaysAdapter.addAll(holidaysListCopy);
					publicHolidaysAdapter.notifyDataSetChanged();
					updateListViewHeight(publicList, publicHolidaysList);
					dialogViewChanged = true;
				}
			});
			remove.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (anchorView.getX()  + anchorView.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(200.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, false);
					else showTooltip(view, view.getContentDescription(), Gravity.LEFT, false);
					return true;
				}
			});
			remove.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent motionEvent) {
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) dismissTooltip();
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
						if (anchorView.getX()  + anchorView.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(200.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, true);
						else showTooltip(view, view.getContentDescription(), Gravity.LEFT, true);
					}
					return true;
				}
			});
			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setOutsideTouchable(true);
			popupWindowShown = popupWindow;
			popupWindow.showAsDropDown(anchorView, anchorView.getWidth(), -anchorView.getHeight() - (int)(7.0f * screenDensityScale));
		}
		catch (InflateException exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity optionsPublicHolidays", excep); } }
		catch (Exception exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity optionsPublicHolidays", excep); } }
		catch (Error err) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity optionsPublicHolidays", excep); } }
	}



	/**
	 * Same flow as addReligiousHolidays for countries; here the popup is at most 504dp plus
	 * padding wide.
	 */
	private void addPublicHolidays(final AppCompatCheckBox anchorCheckBox, final int availableHeight) {
		try {
			final View optionsLayout = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.options_layout, null);
			final ListView optionsList = optionsLayout.findViewById(R.id.options_listview);

			final ArrayList<TextInteger> textIntegerList = new ArrayList<>();
			int allListIndex = 0;
			for (Day.PublicHolidays tempPublicHolidays : allPublicHolidaysList) {
				// findId compares the country id, so a country already chosen never appears as an
				// option.
				if (Holidays.findId(publicHolidaysList, tempPublicHolidays.country) == null) {
					textIntegerList.add(new TextInteger(tempPublicHolidays.title, allListIndex));
					allListIndex++;
				}
				else {
					allListIndex++;
				}
			}
			optionsList.setAdapter(new TextIntegerAdapter(this, R.layout.textintegeradapter_layout, textIntegerList));

			final PopupWindow popupWindow;
			int optionsListHeight = (int)((availableHeight - popupWindowExtraHeight) / listItemHeightSmall);
			optionsListHeight = Math.min(optionsListHeight, textIntegerList.size());
			popupWindow = new PopupWindow(optionsLayout, Math.min((int)((504.0f * screenDensityScale + popupWindowExtraWidth)), holidaysBirthdaysLinearLayout.getWidth() - (int)popupWindowExtraWidth), (int)(optionsListHeight * listItemHeightSmall + popupWindowExtraHeight), true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override public void onDismiss() { popupWindowShown = null; }
			});
			optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
					if (index < textIntegerList.size()) {
						// The row's stored index maps back to the catalogue entry, skipping over
						// countries left out of the options.
						final Day.PublicHolidays publicHolidays = allPublicHolidaysList.get(textIntegerList.get(index).integer);

						final ArrayList<Holidays> holidaysListCopy = new ArrayList<>(publicHolidaysList);

						holidaysListCopy.add(new Holidays(publicHolidays.title, publicHolidays.code, false, publicHolidays.country));

						publicHolidaysAdapter.clear();
						publicHolidaysAdapter.addAll(holidaysListCopy);
						publicHolidaysAdapter.notifyDataSetChanged();
						updateListViewHeight(publicList, publicHolidaysList);
						dialogViewChanged = true;
					}

					popupWindow.dismiss();
				}
			});
			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setOutsideTouchable(true);
			popupWindowShown = popupWindow;
			popupWindow.showAsDropDown(anchorCheckBox, (int)(0.0f * screenDensityScale), -anchorCheckBox.getHeight() - (int)(7.0f * screenDensityScale));
		}
		catch (InflateException exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity addPublicHolidays", excep); } }
		catch (Exception exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity addPublicHolidays", excep); } }
		catch (Error err) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity addPublicHolidays", excep); } }
	}



	/**
	 * Builds the screen inside the dialogtwobuttons layout: title and Cancel/OK buttons, then the
	 * inflated content, its listeners, both lists and both snippet fields. Checkbox states are set
	 * before their listener is attached, and snippet texts after their watchers, whose first
	 * change is not counted, so loading never marks the dialog changed. Anything thrown after
	 * inflation starts shows a Snack error and leaves the screen partly built.
	 */
	private void holidaysDialog() {
		// English is turned into the empty string before it reaches the religious catalogue.
		holidaysLanguage = getString(R.string.calendar_holidays_language);
		if (holidaysLanguage.equals("en")) holidaysLanguage = "";

		// Only the year is read here; each snippet test task copies it.
		final GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setFirstDayOfWeek(CalendarPrefs.getFirstDayOfWeek(this));
		currentYear = gregorianCalendar.get(java.util.Calendar.YEAR);

		final TextView title = findViewById(R.id.dialogtwobuttons_title);
		title.setText(R.string.calendarprefs_holidaysbirthdays_title);
		final TextView button1 = findViewById(R.id.dialogtwobuttons_button1);
		button1.setText(getString(R.string.general_cancel).toUpperCase(CalendarPrefs.getLocale(this)));
		// With no changes Cancel finishes at once; otherwise it goes through the discard
		// confirmation.
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//quit on cancel button
				if (dialogViewChanged) { cancel(); } else { finish(); overridePendingTransition(R.anim.left_enter, R.anim.left_exit); }
			}
		});
		final TextView button2 = findViewById(R.id.dialogtwobuttons_button2);
		button2.setText(getString(R.string.general_OK).toUpperCase(CalendarPrefs.getLocale(this)));
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//save calendar preferences when clicking ok
				final HashSet<String> religiousHolidaysDenominationSet = new HashSet<>();
				// Only the ids are saved, the denomination or country of each chosen entry,
				// gathered into sets.
				for (final Holidays religiousHolidays : religiousHolidaysList) {
					religiousHolidaysDenominationSet.add(religiousHolidays.id);
				}
				final HashSet<String> publicHolidaysCountrySet = new HashSet<>();
				for (final Holidays publicHolidays : publicHolidaysList) {
					publicHolidaysCountrySet.add(publicHolidays.id);
				}
				// Checkbox states and both id sets are saved in one call, before the snippets.
				CalendarPrefs.setHolidaysAndBirthdays(HolidaysBirthdaysActivity.this, religious.isChecked(), religiousHolidaysDenominationSet, publik.isChecked(), publicHolidaysCountrySet, custom.isChecked(), birthdays.isChecked());
				final String newCustomCode = customCode.getText().toString();
				// Comparing with the loaded text skips the write when the field ends up as it
				// started, even after edits.
				if (!newCustomCode.equals(customHolidaysJavaScriptCode)) Day.writeCustomHolidaysCode(HolidaysBirthdaysActivity.this, newCustomCode);
				final String newBirthdaysCode = birthdaysCode.getText().toString();
				if (!newBirthdaysCode.equals(birthdaysJavaScriptCode)) Day.writeBirthdaysCode(HolidaysBirthdaysActivity.this, newBirthdaysCode);
				finish(); overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
			}
		});

		final LinearLayout linearLayout = findViewById(R.id.dialogtwobuttons_main);
		//hide the spacer in multi-window mode on devices with a multi-window button
		if (Calendar.isSamsungWithMultiWindowButton()) {
			final View spacer = findViewById(R.id.dialogtwobuttons_spacer);
			spacer.setVisibility(Calendar.isMultiWindow(this) ? View.GONE : View.VISIBLE);
			linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					spacer.setVisibility(Calendar.isMultiWindow(HolidaysBirthdaysActivity.this) ? View.GONE : View.VISIBLE);
				}
			});
		}

		try {
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dark or light variant follows useDarkTheme; it is inflated without a parent and
			// then added under the main layout.
			final View view = layoutInflater.inflate(useDarkTheme ? R.layout.holidaysbirthdays_darklayout : R.layout.holidaysbirthdays_layout, null);
			linearLayout.addView(view);

			holidaysBirthdaysLinearLayout = view.findViewById(R.id.calendarprefs_holidaysbirthdays_linearlayout);
			tooltipTextView = view.findViewById(R.id.calendarprefs_holidaysbirthdays_tooltip);
			religious = view.findViewById(R.id.calendarprefs_holidaysbirthdays_religious);
			publik = view.findViewById(R.id.calendarprefs_holidaysbirthdays_public);
			custom = view.findViewById(R.id.calendarprefs_holidaysbirthdays_custom);
			birthdays = view.findViewById(R.id.calendarprefs_holidaysbirthdays_birthdays);
			// Checkbox labels are capped at the screen width less 72dp; e.g. 400dp at density 2
			// gives (400 - 72) * 2 = 656 px.
			int checkboxMaxWidth = (int)((getResources().getConfiguration().screenWidthDp - 72) * screenDensityScale);
			religious.setMaxWidth(checkboxMaxWidth);
			publik.setMaxWidth(checkboxMaxWidth);
			custom.setMaxWidth(checkboxMaxWidth);
			birthdays.setMaxWidth(checkboxMaxWidth);

			customFlag = view.findViewById(R.id.calendarprefs_holidaysbirthdays_custom_flag);
			customCode = view.findViewById(R.id.calendarprefs_holidaysbirthdays_custom_code);
			// mutate gives this field its own drawable state, so clearing the color filter does
			// not reach other views sharing the same background.
			customCode.getBackground().mutate().clearColorFilter();
			birthdaysFlag = view.findViewById(R.id.calendarprefs_holidaysbirthdays_birthdays_flag);
			birthdaysCode = view.findViewById(R.id.calendarprefs_holidaysbirthdays_birthdays_code);
			birthdaysCode.getBackground().mutate().clearColorFilter();

			religiousAdd = view.findViewById(R.id.calendarprefs_holidaysbirthdays_religious_add);
			publicAdd = view.findViewById(R.id.calendarprefs_holidaysbirthdays_public_add);
			customHelp = view.findViewById(R.id.calendarprefs_holidaysbirthdays_custom_help);
			birthdaysHelp = view.findViewById(R.id.calendarprefs_holidaysbirthdays_birthdays_help);

			// Opens the add popup only while some catalogue entry is still unchosen; the room
			// passed is the layout height minus the button's offset from the layout top, e.g. a
			// 1600 px layout with the button 600 px down leaves 1000.
			religiousAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissTooltip();
					if (religiousHolidaysList.size() < allReligiousHolidaysList.size()) {
						final int listPositionOnScreen[] = {0, 0};
						holidaysBirthdaysLinearLayout.getLocationOnScreen(listPositionOnScreen);
						final int viewPositionOnScreen[] = {0, 0};
						view.getLocationOnScreen(viewPositionOnScreen);

						addReligiousHolidays(religious, holidaysBirthdaysLinearLayout.getHeight() - (viewPositionOnScreen[1] - listPositionOnScreen[1]));
					}
				}
			});
			publicAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissTooltip();
					if (publicHolidaysList.size() < allPublicHolidaysList.size()) {
						final int listPositionOnScreen[] = {0, 0};
						holidaysBirthdaysLinearLayout.getLocationOnScreen(listPositionOnScreen);
						final int viewPositionOnScreen[] = {0, 0};
						view.getLocationOnScreen(viewPositionOnScreen);

						addPublicHolidays(publik, holidaysBirthdaysLinearLayout.getHeight() - (viewPositionOnScreen[1] - listPositionOnScreen[1]));
					}
				}
			});
			// Shared by both add buttons; their tooltips move to the left when the button ends
			// within 160dp of the layout's right edge.
			final View.OnLongClickListener onAddLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (view.getX() + view.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(160.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, false);
					else showTooltip(view, view.getContentDescription(), Gravity.LEFT, false);
					return true;
				}
			};
			religiousAdd.setOnLongClickListener(onAddLongClickListener);
			publicAdd.setOnLongClickListener(onAddLongClickListener);
			final View.OnHoverListener onAddHoverListener = new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent motionEvent) {
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) dismissTooltip();
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
						if (view.getX() + view.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(160.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, true);
						else showTooltip(view, view.getContentDescription(), Gravity.LEFT, true);
					}
					return true;
				}
			};
			religiousAdd.setOnHoverListener(onAddHoverListener);
			publicAdd.setOnHoverListener(onAddHoverListener);

			final View.OnClickListener onHelpClickListener = new View.OnClickListener() { public void onClick(View view) {
				//start help activity
				getSharedPreferences(appName, Context.MODE_PRIVATE).edit().putString("HelpActivity:location", "holidays_birthdays").commit();
				// commit writes the location synchronously, so it is stored before the help screen
				// starts; a failed start shows an error, and the right transition pair is applied
				// either way.
				try {
					startActivity(new Intent(HolidaysBirthdaysActivity.this, HelpActivity.class));
				}
				catch (Exception | Error exc) {
					Snack.makeText(HolidaysBirthdaysActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
				}
				overridePendingTransition(R.anim.right_enter, R.anim.right_exit);
			}};
			customHelp.setOnClickListener(onHelpClickListener);
			birthdaysHelp.setOnClickListener(onHelpClickListener);
			// Help buttons use a 100dp edge threshold to choose the tooltip side.
			final View.OnLongClickListener onHelpLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (view.getX() + view.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(100.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, false);
					else showTooltip(view, view.getContentDescription(), Gravity.LEFT, false);
					return true;
				}
			};
			customHelp.setOnLongClickListener(onHelpLongClickListener);
			birthdaysHelp.setOnLongClickListener(onHelpLongClickListener);
			final View.OnHoverListener onHelpHoverListener = new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent motionEvent) {
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) dismissTooltip();
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
						if (view.getX() + view.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(100.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, true);
						else showTooltip(view, view.getContentDescription(), Gravity.LEFT, true);
					}
					return true;
				}
			};
			customHelp.setOnHoverListener(onHelpHoverListener);
			birthdaysHelp.setOnHoverListener(onHelpHoverListener);

			// States are loaded before the listener below is attached, so loading them does not
			// mark the dialog changed.
			religious.setChecked(CalendarPrefs.getReligiousHolidays(this));
			publik.setChecked(CalendarPrefs.getPublicHolidays(this));
			custom.setChecked(CalendarPrefs.getCustomHolidays(this));
			birthdays.setChecked(CalendarPrefs.getBirthdays(this));
			// Any checkbox toggle hides a visible tooltip and marks the dialog changed.
			final CompoundButton.OnCheckedChangeListener onCheckedChangeLister = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					dismissTooltip();
					dialogViewChanged = true;
				}
			};
			religious.setOnCheckedChangeListener(onCheckedChangeLister);
			publik.setOnCheckedChangeListener(onCheckedChangeLister);
			custom.setOnCheckedChangeListener(onCheckedChangeLister);
			birthdays.setOnCheckedChangeListener(onCheckedChangeLister);
			religiousList = view.findViewById(R.id.calendarprefs_holidaysbirthdays_religious_list);
			publicList = view.findViewById(R.id.calendarprefs_holidaysbirthdays_public_list);

			// Chosen entries are rebuilt in catalogue order from the saved denomination set; saved
			// ids missing from the catalogue get no row.
			allReligiousHolidaysList = Day.getReligiousHolidaysList(this, holidaysLanguage);
			final Set<String> prefsReligiousHolidaysDenominationSet = CalendarPrefs.getReligiousHolidaysDenominationSet(this);
			religiousHolidaysList.clear();
			for (final Day.ReligiousHolidays religiousHolidays : allReligiousHolidaysList) {
				if (prefsReligiousHolidaysDenominationSet.contains(religiousHolidays.denomination)) religiousHolidaysList.add(new Holidays(religiousHolidays.title, religiousHolidays.code, false, religiousHolidays.denomination));
			}
			// Built over religiousHolidaysList itself, which is why later edits copy the list
			// before clearing the adapter.
			religiousHolidaysAdapter = new HolidaysAdapter(this, useDarkTheme ? R.layout.holidaysadapter_darklayout : R.layout.holidaysadapter_layout, religiousHolidaysList);
			religiousList.setAdapter(religiousHolidaysAdapter);
			// First sizing pass; each later change to the list or to an entry's open state resizes
			// it again.
			updateListViewHeight(religiousList, religiousHolidaysList);

			// Countries are rebuilt the same way from the saved country set.
			allPublicHolidaysList = Day.getPublicHolidaysList(this);
			final Set<String> prefsPublicHolidaysCountrySet = CalendarPrefs.getPublicHolidaysCountrySet(this);
			publicHolidaysList.clear();
			for (final Day.PublicHolidays publicHolidays : allPublicHolidaysList) {
				if (prefsPublicHolidaysCountrySet.contains(publicHolidays.country)) publicHolidaysList.add(new Holidays(publicHolidays.title, publicHolidays.code, false, publicHolidays.country));
			}
			publicHolidaysAdapter = new HolidaysAdapter(this, useDarkTheme ? R.layout.holidaysadapter_darklayout : R.layout.holidaysadapter_layout, publicHolidaysList);
			publicList.setAdapter(publicHolidaysAdapter);
			updateListViewHeight(publicList, publicHolidaysList);

			// Tests the custom holidays snippet after each edit; a counter numbers the edits, and
			// only the task started for the latest one may set the flag icon.
			final TextWatcher onCustomCodeChangedListener = new TextWatcher() {
				private long newCustomHolidaysJavaScriptCodeCounter = 0;
				private String newCustomHolidaysJavaScriptCode = "";
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				@Override
				public void afterTextChanged(Editable e) {
					EditableTools.removeSpans(e);
					dismissTooltip();
					newCustomHolidaysJavaScriptCodeCounter++;
					// The flag is cleared at once and stays blank for empty code, since no test
					// runs for it.
					customFlag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					newCustomHolidaysJavaScriptCode = customCode.getText().toString();
					// execute queues tasks on AsyncTask's default serial executor, so fast typing
					// lines them up, and those no longer carrying the latest number skip the test.
					if (!newCustomHolidaysJavaScriptCode.isEmpty()) new CheckCustomHolidaysCode().execute(newCustomHolidaysJavaScriptCodeCounter);
					// The first change is the one made by loading the saved code, so only later
					// ones count: loading makes the counter 1 (unchanged), the first keystroke
					// makes it 2 (changed).
					dialogViewChanged = newCustomHolidaysJavaScriptCodeCounter > 1;
				}
				// Test-runs the snippet through JavaScriptDay for the captured year and reports
				// whether it finished in time; the size of the list handed to JavaScriptDay then
				// decides between the checked and warning icons.
				class CheckCustomHolidaysCode extends AsyncTask<Long, Void, Boolean> {
					/**
					 * Key passed to every JavaScriptDay call of the run.
					 */
					final long JavaScriptDayKey_HolidaysBirthdays = 7751960215856872367L;
					final int year = currentYear;
					List<Day> customHolidayList = null;
					long localCustomHolidaysJavaScriptCodeCounter = -1;
					JavaScriptDay javaScriptDay = null;
					/**
					 * Runs on the calling main thread inside execute, so JavaScriptDay gets the
					 * snippet text of this very edit.
					 */
					@Override
					public void onPreExecute() {
						customHolidayList = new ArrayList<>();
						javaScriptDay = new JavaScriptDay(HolidaysBirthdaysActivity.this, customHolidayList, JavaScriptDayKey_HolidaysBirthdays, newCustomHolidaysJavaScriptCode);
					}
					@Override
					public Boolean doInBackground(Long... counter) {
						boolean scriptIsValid = false;
						localCustomHolidaysJavaScriptCodeCounter = counter[0];
						// When a newer edit has already been numbered, the test is skipped and
						// false returned; onPostExecute then leaves the flag alone because the
						// numbers differ.
						if (javaScriptDay != null && localCustomHolidaysJavaScriptCodeCounter == newCustomHolidaysJavaScriptCodeCounter) {
							//wait for the script to start, aborting it after about two seconds
							int t = 0;
							// Polls every 20 ms until the script reports started or aborted; from
							// poll 101 on, after about two seconds, each pass requests an abort.
							while (true) {
								if (javaScriptDay.hasScriptStarted(JavaScriptDayKey_HolidaysBirthdays)|| javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) break;
								try { Thread.sleep(20); } catch (InterruptedException exc) { }
								t++;
								if (t > 100) javaScriptDay.abortEvaluation(JavaScriptDayKey_HolidaysBirthdays);
							}
							// Evaluation starts only if the script started, was not aborted and is
							// not already evaluating; otherwise the snippet counts as invalid.
							if (javaScriptDay.hasScriptStarted(JavaScriptDayKey_HolidaysBirthdays) && !javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays) && !javaScriptDay.isEvaluating(JavaScriptDayKey_HolidaysBirthdays)) {
								javaScriptDay.evaluation(JavaScriptDayKey_HolidaysBirthdays);
								// Asks the script for holidays of the captured year.
								javaScriptDay.setUpAsHoliday(JavaScriptDayKey_HolidaysBirthdays, year);
								// Short pause before polling whether evaluation is still running.
								try { Thread.sleep(20); } catch (InterruptedException exc) { }
								t = 0;
								// A second window of about two seconds: polling stops when
								// evaluation ends or the run is aborted, and after 100 polls
								// aborts are requested.
								while (!javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) {
									if (!javaScriptDay.isEvaluating(JavaScriptDayKey_HolidaysBirthdays)) break;
									try { Thread.sleep(20); } catch (InterruptedException exc) { }
									t++;
									if (t > 100) javaScriptDay.abortEvaluation(JavaScriptDayKey_HolidaysBirthdays);
								}
								// Valid means the run ended without an abort, so a time-out counts
								// as invalid.
								if (!javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) scriptIsValid = true;
								if (!javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) {
									// Even a finished run is aborted and given 190 ms before
									// onPostExecute destroys its JavaScriptDay.
									javaScriptDay.abortEvaluation(JavaScriptDayKey_HolidaysBirthdays);
									try { Thread.sleep(190); } catch (InterruptedException exc) { }
								}
							}
							else {
								scriptIsValid = false;
							}
						}
						return scriptIsValid;
					}
					@Override
					public void onPostExecute(Boolean scriptIsValid) {
						// Every task destroys its JavaScriptDay, skipped and stale ones included.
						if (javaScriptDay != null) javaScriptDay.destroy(JavaScriptDayKey_HolidaysBirthdays, 10);
						if (localCustomHolidaysJavaScriptCodeCounter == newCustomHolidaysJavaScriptCodeCounter) {
							// Valid with at least one result gives the checked icon, valid with
							// none the warning icon, invalid the error icon, each in the theme's
							// variant.
							customFlag.setCompoundDrawablesWithIntrinsicBounds(scriptIsValid ? customHolidayList.size() > 0 ? useDarkTheme ? R.drawable.ic_menu_checked_disabled_dark : R.drawable.ic_menu_checked_disabled : useDarkTheme ? R.drawable.ic_menu_warning_disabled_dark : R.drawable.ic_menu_warning_disabled : useDarkTheme ? R.drawable.ic_menu_error_disabled_dark : R.drawable.ic_menu_error_disabled, 0, 0, 0);
						}
					}
				}
			};
			customCode.addTextChangedListener(onCustomCodeChangedListener);
			// The birthdays field follows the same scheme with its own counter, so edits in one
			// field never void the other field's test.
			final TextWatcher onBirthdaysCodeChangedListener = new TextWatcher() {
				private long newBirthdaysJavaScriptCodeCounter = 0;
				private String newBirthdaysJavaScriptCode = "";
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				@Override
				public void afterTextChanged(Editable e) {
					EditableTools.removeSpans(e);
					dismissTooltip();
					newBirthdaysJavaScriptCodeCounter++;
					birthdaysFlag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					newBirthdaysJavaScriptCode = birthdaysCode.getText().toString();
					if (!newBirthdaysJavaScriptCode.isEmpty()) new CheckBirthdaysCode().execute(newBirthdaysJavaScriptCodeCounter);
					dialogViewChanged = newBirthdaysJavaScriptCodeCounter > 1;
				}
				// Same as CheckCustomHolidaysCode, but the script is set up for birthdays of the
				// captured year and fills birthdayList.
				class CheckBirthdaysCode extends AsyncTask<Long, Void, Boolean> {
					final long JavaScriptDayKey_HolidaysBirthdays = 7751960215856872367L;
					final int year = currentYear;
					List<Day> birthdayList = null;
					long localBirthdaysJavaScriptCodeCounter = -1;
					JavaScriptDay javaScriptDay = null;
					@Override
					public void onPreExecute() {
						birthdayList = new ArrayList<>();
						javaScriptDay = new JavaScriptDay(HolidaysBirthdaysActivity.this, birthdayList, JavaScriptDayKey_HolidaysBirthdays, newBirthdaysJavaScriptCode);
					}
					@Override
					public Boolean doInBackground(Long... counter) {
						boolean scriptIsValid = false;
						localBirthdaysJavaScriptCodeCounter = counter[0];
						if (javaScriptDay != null && localBirthdaysJavaScriptCodeCounter == newBirthdaysJavaScriptCodeCounter) {
							//wait for the script to start, aborting it after about two seconds
							int t = 0;
							while (true) {
								if (javaScriptDay.hasScriptStarted(JavaScriptDayKey_HolidaysBirthdays)|| javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) break;
								try { Thread.sleep(20); } catch (InterruptedException exc) { }
								t++;
								if (t > 100) javaScriptDay.abortEvaluation(JavaScriptDayKey_HolidaysBirthdays);
							}
							if (javaScriptDay.hasScriptStarted(JavaScriptDayKey_HolidaysBirthdays) && !javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays) && !javaScriptDay.isEvaluating(JavaScriptDayKey_HolidaysBirthdays)) {
								javaScriptDay.evaluation(JavaScriptDayKey_HolidaysBirthdays);
								// Birthday set-up in place of the holiday one; timing and abort
								// handling are unchanged.
								javaScriptDay.setUpAsBirthday(JavaScriptDayKey_HolidaysBirthdays, year);
								try { Thread.sleep(20); } catch (InterruptedException exc) { }
								t = 0;
								while (!javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) {
									if (!javaScriptDay.isEvaluating(JavaScriptDayKey_HolidaysBirthdays)) break;
									try { Thread.sleep(20); } catch (InterruptedException exc) { }
									t++;
									if (t > 100) javaScriptDay.abortEvaluation(JavaScriptDayKey_HolidaysBirthdays);
								}
								if (!javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) scriptIsValid = true;
								if (!javaScriptDay.isAborted(JavaScriptDayKey_HolidaysBirthdays)) {
									javaScriptDay.abortEvaluation(JavaScriptDayKey_HolidaysBirthdays);
									try { Thread.sleep(190); } catch (InterruptedException exc) { }
								}
							}
							else {
								scriptIsValid = false;
							}
						}
						return scriptIsValid;
					}
					@Override
					public void onPostExecute(Boolean scriptIsValid) {
						if (javaScriptDay != null) javaScriptDay.destroy(JavaScriptDayKey_HolidaysBirthdays, 10);
						if (localBirthdaysJavaScriptCodeCounter == newBirthdaysJavaScriptCodeCounter) {
							// Same icon choice as the custom flag, judged on birthdayList.
							birthdaysFlag.setCompoundDrawablesWithIntrinsicBounds(scriptIsValid ? birthdayList.size() > 0 ? useDarkTheme ? R.drawable.ic_menu_checked_disabled_dark : R.drawable.ic_menu_checked_disabled : useDarkTheme ? R.drawable.ic_menu_warning_disabled_dark : R.drawable.ic_menu_warning_disabled : useDarkTheme ? R.drawable.ic_menu_error_disabled_dark : R.drawable.ic_menu_error_disabled, 0, 0, 0);
						}
					}
				}
			};
			birthdaysCode.addTextChangedListener(onBirthdaysCodeChangedListener);

			// The loaded texts are kept as the baseline OK compares against; putting them into the
			// fields triggers each watcher's uncounted first change and a first test run for
			// non-empty code.
			customHolidaysJavaScriptCode = Day.readCustomHolidaysCode(this);
			birthdaysJavaScriptCode = Day.readBirthdaysCode(this);

			customCode.setText(customHolidaysJavaScriptCode);
			birthdaysCode.setText(birthdaysJavaScriptCode);

			// Focus goes to the layout, so neither code field starts focused.
			holidaysBirthdaysLinearLayout.requestFocus();
		}
		catch (InflateException exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity holidaysDialog", excep); } }
		catch (Exception exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity holidaysDialog", excep); } }
		catch (Error err) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity holidaysDialog", excep); } }
	}



	/**
	 * The theme is applied before setContentView so the layout inflates with it; if the layout
	 * cannot be inflated, a Snack error shows and the activity finishes before holidaysDialog
	 * runs.
	 */
	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		useDarkTheme = CalendarPrefs.getUseDarkTheme(this);
		colorScheme = CalendarPrefs.getColorScheme(this);
		setTheme(Calendar.getTheme(useDarkTheme, colorScheme));

		try { setContentView(R.layout.dialogtwobuttons_layout); }
		catch (InflateException exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity onCreate", excep); } finish(); return; }
		catch (Exception exc) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity onCreate", excep); } finish(); return; }
		catch (Error err) { try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity onCreate", excep); } finish(); return; }

		if (CalendarPrefs.getKeepScreenOn(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Needed before holidaysDialog, which already converts dp sizes with it.
		screenDensityScale = getResources().getDisplayMetrics().density;
		// Opening uses the right_enter/right_exit pair; every way out of the screen uses the left
		// pair.
		overridePendingTransition(R.anim.right_enter, R.anim.right_exit);

		holidaysDialog();
	}



	/**
	 * Closes the discard dialog and any popup; the references are cleared whether or not dismiss
	 * succeeds.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (alertDialogShownPrime != null) {
			try { alertDialogShownPrime.dismiss(); } catch (Exception | Error exc) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity onPause", exc); }
			alertDialogShownPrime = null;
		}
		if (popupWindowShown != null) {
			try { popupWindowShown.dismiss(); } catch (Exception | Error exc) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity onPause", exc); }
			popupWindowShown = null;
		}
	}



	/**
	 * Does nothing if the content never inflated; otherwise it drops the discard dialog and
	 * recomputes the label width cap from the new screen width for the custom and birthdays
	 * checkboxes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (holidaysBirthdaysLinearLayout == null) return;

		if (alertDialogShownPrime != null) {
			try { alertDialogShownPrime.dismiss(); } catch (Exception | Error exc) { if (log) Log.e(TAG, appName + " HolidaysBirthdaysActivity onConfigurationChanged", exc); }
			alertDialogShownPrime = null;
		}

		int checkboxMaxWidth = (int)((newConfig.screenWidthDp - 72) * screenDensityScale);
		custom.setMaxWidth(checkboxMaxWidth);
		birthdays.setMaxWidth(checkboxMaxWidth);
	}



    /**
     * Rereads the color scheme and resolves the sizes the popups need; at density 2 both paddings
     * come out as max(40 - 12, 16) = 28 px.
     */
    @Override
    public void onResume() {
        super.onResume();

        colorScheme = CalendarPrefs.getColorScheme(this);
		if (CalendarPrefs.getKeepScreenOn(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
		listItemHeightSmall = typedValue.getDimension(getResources().getDisplayMetrics());
		popupWindowExtraWidth = Math.max(20.0f * screenDensityScale - 12.0f, 8.0f * screenDensityScale);
		popupWindowExtraHeight = Math.max(20.0f * screenDensityScale - 12.0f, 8.0f * screenDensityScale);
    }



	/**
	 * Back is consumed on key down so the exit decision happens in onKeyUp; other keys, and every
	 * key when the content is missing, are left unhandled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (holidaysBirthdaysLinearLayout == null) return false;
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * Back leaves the same way Cancel does: with changes it asks first, otherwise it finishes with
	 * the left transition.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (holidaysBirthdaysLinearLayout == null) return false;
		if (keyCode != KeyEvent.KEYCODE_BACK) return false;

		//quit on back button
		if (dialogViewChanged) { cancel(); } else { finish(); overridePendingTransition(R.anim.left_enter, R.anim.left_exit); }
		return true;
	}



	/**
	 * One chosen catalogue entry as shown in a list row: the title, the code text shown while
	 * open, and the id (denomination or country) used for saving and duplicate checks.
	 */
	private static class Holidays {
		public final String title;
		public final String code;
		/**
		 * Whether the row's code text is expanded; new entries start closed, and the flag lives
		 * only in memory.
		 */
		public boolean open;
		public final String id;
		/**
		 * Pixel height of the code text, -1 until HolidaysAdapter first measures it; after that it
		 * is cached and not measured again.
		 */
		public int textHeight = -1;
		public Holidays(String title, String code, boolean open, String id) {
			this.title = title;
			this.code = code;
			this.open = open;
			this.id = id;
		}
		/**
		 * Linear search that returns the first entry whose id equals the given one, or null when
		 * none matches or the list is empty.
		 */
		public static Holidays findId(final List<Holidays> holidaysList, String id) {
			Holidays found = null;
			for (Holidays holidays : holidaysList) {
				if (holidays.id.equals(id)) {
					found = holidays;
					break;
				}
			}
			return found;
		}
	}



	/**
	 * A display text paired with an index into a catalogue list, so an add popup row maps back to
	 * its catalogue entry.
	 */
	private static class TextInteger {
		public final String text;
		public final int integer;
		public TextInteger(String text, int integer) {
			this.text = text;
			this.integer = integer;
		}
	}



	/**
	 * Renders each option as the given layout wrapped in a new LinearLayout, reusing convertView
	 * when it already is one; the text goes through Html.fromHtml, and errors fall back to a bare
	 * TextView.
	 */
	private static class TextIntegerAdapter extends ArrayAdapter<TextInteger> {
		private final int resource;

		public TextIntegerAdapter(Context context, int resource, List<TextInteger> items) {
			super(context, resource, items);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = getContext();

			final TextInteger textInteger;
			// A position that cannot be read yields an empty TextView instead of a crash.
			try { textInteger = getItem(position); }
			catch (Exception exc) { return new TextView(context); }
			catch (Error err) { return new TextView(context); }

			LinearLayout textIntegerLayout = null;
			// Fresh rows wrap the inflated resource in a LinearLayout, which is why reuse is keyed
			// on that type.
			if (!(convertView instanceof LinearLayout)) {
				try {
					textIntegerLayout = new LinearLayout(context);
					LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layoutInflater.inflate(resource, textIntegerLayout, true);
				}
				catch (InflateException exc) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " TextIntegerAdapter getView", excep); } return new TextView(context); }
				catch (Exception exc) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " TextIntegerAdapter getView", excep); } return new TextView(context); }
				catch (Error err) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " TextIntegerAdapter getView", excep); } return new TextView(context); }
			}
			else {
				try { textIntegerLayout = (LinearLayout)convertView; }
				catch (Exception exc) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " TextIntegerAdapter getView", excep); } final TextView textView = new TextView(context); textView.setText(textInteger.text); return textView; }
				catch (Error err) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " TextIntegerAdapter getView", excep); } final TextView textView = new TextView(context); textView.setText(textInteger.text); return textView; }
			}

			final TextView textView = textIntegerLayout.findViewById(R.id.textintegeradapter_text);

			textView.setText(Html.fromHtml(textInteger.text));

			return textIntegerLayout;
		}
	}



	/**
	 * Non-static because row listeners call the activity's tooltip, popup and resize methods; each
	 * row shows a title, an expandable code text and a hide/show button whose arrow turns with it.
	 */
	private class HolidaysAdapter extends ArrayAdapter<Holidays> {
		private final int resource;

		public HolidaysAdapter(Context context, int resource, List<Holidays> items) {
			super(context, resource, items);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = getContext();

			final Holidays holidays;
			try { holidays = getItem(position); } catch (Exception exc) { return new TextView(context); } catch (Error err) { return new TextView(context); }

			LinearLayout holidaysLayout = null;
			if (!(convertView instanceof LinearLayout)) {
				try {
					holidaysLayout = new LinearLayout(context);
					LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layoutInflater.inflate(resource, holidaysLayout, true);
				}
				catch (InflateException exc) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysAdapter getView", excep); } return new TextView(context); }
				catch (Exception exc) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysAdapter getView", excep); } return new TextView(context); }
				catch (Error err) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysAdapter getView", excep); } return new TextView(context); }
			}
			else {
				try { holidaysLayout = (LinearLayout)convertView; }
				catch (Exception exc) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysAdapter getView", excep); } final TextView textView = new TextView(context); textView.setText(holidays.title); return textView; }
				catch (Error err) { try { Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error excep) { if (log) Log.e(TAG, appName + " HolidaysAdapter getView", excep); } final TextView textView = new TextView(context); textView.setText(holidays.title); return textView; }
			}

			final TextView title = holidaysLayout.findViewById(R.id.holidaysadapter_title);
			final TextView code = holidaysLayout.findViewById(R.id.holidaysadapter_code);
			final ImageButton hideShow = holidaysLayout.findViewById(R.id.holidaysadapter_hideshow);

			title.setText(holidays.title);
			// A tap on the title presses the hide/show button and, if it is still pressed after
			// the long-press timeout, long-clicks it to show its tooltip, then releases it.
			title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					hideShow.setPressed(true);
					hideShow.invalidate();
					hideShow.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (hideShow.isPressed()) {
								hideShow.performLongClick();
								hideShow.setPressed(false);
								hideShow.invalidate();
							}
						}
					}, ViewConfiguration.getLongPressTimeout());
				}
			});
			title.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					dismissTooltip();
					// Entries of the religious list are denominations, the others public holiday
					// countries (some with two-part ids such as be-nl), so the remove popup picks
					// the list the entry is in.
					if (religiousHolidaysList.contains(holidays)) optionsReligiousHolidays(view, holidays);
					else optionsPublicHolidays(view, holidays);
					return true;
				}
			});
			code.setText(holidays.code);
			code.setVisibility(holidays.open ? View.VISIBLE : View.GONE);

			// Measured once per entry, against the parent's width when it is known, otherwise with
			// the MATCH_PARENT and WRAP_CONTENT values as specs; the result is cached in
			// textHeight.
			if (holidays.textHeight < 0) {
				final ViewParent viewParent = code.getParent();
				final int viewWidth = viewParent instanceof View ? ((View)viewParent).getWidth() : 0;
				if (viewWidth > 0) {
					code.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				} else {
					code.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				holidays.textHeight = code.getMeasuredHeight();
			}

			final ViewGroup.LayoutParams layoutParams = code.getLayoutParams();
			// A closed row gives the code view height 0, an open one its cached height.
			layoutParams.height = holidays.open ? holidays.textHeight : 0;
			code.setLayoutParams(layoutParams);

			// The arrow is drawn through an image matrix rotated about the drawable's centre, 90
			// degrees when open and 0 when closed.
			hideShow.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.postRotate(holidays.open ? 90 : 0, hideShow.getDrawable().getBounds().width()/2.0f, hideShow.getDrawable().getBounds().height()/2.0f);
			hideShow.setImageMatrix(matrix);
			// Toggles by the code view's current visibility, keeps holidays.open in step so a
			// recycled row redraws the same way, and resizes both lists since the row may be in
			// either.
			hideShow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dismissTooltip();
					if (code.getVisibility() == View.VISIBLE) {
						//hide code
						Matrix matrix = new Matrix();
						matrix.postRotate(0, hideShow.getDrawable().getBounds().width()/2.0f, hideShow.getDrawable().getBounds().height()/2.0f);
						hideShow.setImageMatrix(matrix);
						code.setVisibility(View.GONE);
						holidays.open = false;
						updateListViewHeight(religiousList, religiousHolidaysList);
						updateListViewHeight(publicList, publicHolidaysList);
					}
					else {
						Matrix matrix = new Matrix();
						matrix.postRotate(90, hideShow.getDrawable().getBounds().width()/2.0f, hideShow.getDrawable().getBounds().height()/2.0f);
						hideShow.setImageMatrix(matrix);
						code.setVisibility(View.VISIBLE);
						holidays.open = true;
						updateListViewHeight(religiousList, religiousHolidaysList);
						updateListViewHeight(publicList, publicHolidaysList);
					}
				}
			});
			// This button's tooltip uses the 160dp edge threshold to pick its side.
			hideShow.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (view.getX() + view.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(160.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, false);
					else showTooltip(view, view.getContentDescription(), Gravity.LEFT, false);
					return true;
				}
			});
			hideShow.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent motionEvent) {
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) dismissTooltip();
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
						if (view.getX() + view.getWidth() > holidaysBirthdaysLinearLayout.getWidth() - (int)(160.0f * screenDensityScale)) showTooltip(view, view.getContentDescription(), Gravity.RIGHT, true);
						else showTooltip(view, view.getContentDescription(), Gravity.LEFT, true);
					}
					return true;
				}
			});

			return holidaysLayout;
		}
	}



}
