package com.cydario.calendar;

import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimeLineActivity extends AppCompatActivity {

	TimeLineView timeLineView;

	boolean useDarkTheme = false;
	int colorScheme = 0;

	private int extraMargin;

	private float listItemHeightSmall = 48f;

	float screenDensityScale = 1.0f;

	private float popupWindowExtraWidth;
	private float popupWindowExtraHeight;
	private int popupWindowExtraHeightHalf;

	private int popupWindowExtraMarginLeft;
	private int popupWindowExtraMarginTop;

	PopupWindow popupWindowShown;

	private LinearLayout dialogRoot;
	private boolean dialogViewChanged;

	/**
	 * Immutable row for the option lists: display text, full text, a history flag and the integer
	 * the lists are matched and sorted by.
	 */
	private static class TextFullHistoryInteger {
		public final String text;
		public final String full;
		public final boolean history;
		public final int integer;
		public TextFullHistoryInteger(String newText, String newFull, boolean newHistory, int newInteger) {
			text = newText;
			full = newFull;
			history = newHistory;
			integer = newInteger;
		}
	}

	private final ArrayList<Attendee> attendeeList;
	private AttendeeAdapter attendeeAdapter;
	private ListView attendeeListView;
	private TextView noAttendeeView;
	private TextView attendeeIconView;
	private TextView addAttendeeView;

	private final ArrayList<Attachment> attachmentList;
	private AttachmentAdapter attachmentAdapter;
	private ListView attachmentListView;
	private TextView noAttachmentView;
	private TextView attachmentIconView;
	private TextView addAttachmentView;

	private final ArrayList<TextFullHistoryInteger> notificationList;
	private NotificationAdapter notificationAdapter;


	/**
	 * Opens a dropdown over the notification row at position so its value can be replaced; height
	 * is the space available for the popup, in pixels.
	 */
	private void selectNotification(Event event, int localType, boolean allDay, View clickView, int position, int height) {
		try {
			View popupView = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.options_layout, null);

			ListView listView = popupView.findViewById(R.id.options_listview);

			TextFullHistoryInteger notification = notificationList.get(position);
			List<TextFullHistoryInteger> selectList = getNotificationList(event, localType, allDay, notificationList, notification);

			// Stays -1 when the current value is not among the choices; the adapter and
			// setSelection then receive -1 and nothing is highlighted.
			int selectPosition = -1;
			int index = 0;
			for (TextFullHistoryInteger select: selectList) {
				// Entries are matched by integer alone, so the first choice with an equal integer
				// wins even if its text differs.
				if (select.integer == notification.integer) {
					selectPosition = index;
					break;
				}
				index++;
			}

			TextFullHistoryIntegerAdapter arrayAdapter = new TextFullHistoryIntegerAdapter(TimeLineActivity.this, useDarkTheme ? R.layout.textfullhistoryintegeradapter_darklayout : R.layout.textfullhistoryintegeradapter_layout, selectList, selectPosition);
			listView.setAdapter(arrayAdapter);
			listView.setSelection(selectPosition);

			// Rows that fit in the available height, capped at the number of choices. With height
			// 400, extra height 32 and rows of 48 this gives (400 - 32) / 48 = 7 rows, truncated
			// toward zero.
			int listHeightPopup = Math.min((int) ((height - popupWindowExtraHeight) / listItemHeightSmall), selectList.size());

			// Width is 5 or 7 units of 8 * 7 = 56 dp scaled to pixels; at density 2 a timed event
			// gives 7 * 56 * 2 = 784 px plus the extra width. The constructor then clamps it to
			// the timeline width minus that extra.
			int windowWidth = (int) ((allDay ? 5f : 7f) * 8 * 7 * screenDensityScale + popupWindowExtraWidth);
			final PopupWindow popupWindow = new PopupWindow(popupView, Math.min(windowWidth, timeLineView.getWidth() - (int) popupWindowExtraWidth), (int) (listHeightPopup * listItemHeightSmall + popupWindowExtraHeight), true);
			// When every choice fits, wrap content so the popup is not taller than its rows.
			if (listHeightPopup == selectList.size()) {
				popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			// Dismiss popup
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Cleared here so popupWindowShown never refers to a popup that is already
					// gone.
					popupWindowShown = null;
				}
			});

			// Select
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int clickPosition, long id) {
					// Only clicks inside the choice list replace the value; any other position
					// just closes the popup.
					if (clickPosition < selectList.size()) {
						// Work on a copy so the rebuilt list is complete before the adapter is
						// cleared.
						List<TextFullHistoryInteger> list = new ArrayList<>(notificationList);
						list.set(position, selectList.get(clickPosition));
						// Keeps the list ordered by integer, largest first: 30, 5, 60 becomes 60,
						// 30, 5. Comparing instead of subtracting avoids int overflow.
						Collections.sort(list, new Comparator<TextFullHistoryInteger>() {
							@Override
							public int compare(TextFullHistoryInteger a, TextFullHistoryInteger b) {
								return a.integer < b.integer ? 1 : a.integer > b.integer ? -1 : 0;
							}
						});
						notificationAdapter.clear();
						notificationAdapter.addAll(list);
						notificationAdapter.notifyDataSetChanged();

						// Marks the dialog as edited.
						dialogViewChanged = true;
					}
					popupWindow.dismiss();
				}
			});

			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setOutsideTouchable(true);

			// Set before showing so the reference exists as soon as the popup is on screen.
			popupWindowShown = popupWindow;
			// Shifting up by the clicked view's height plus the top margin lays the list over the
			// row instead of below it.
			popupWindow.showAsDropDown(clickView, -popupWindowExtraMarginLeft, -clickView.getHeight() - popupWindowExtraMarginTop);
		}
		catch (InflateException e) {
			try {
				// Any failure while building the popup only shows an error message; exceptions
				// thrown by the message itself are swallowed so this method never throws.
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
		catch(Exception exception) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
		catch(Error exception) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
	}

	/**
	 * Shows a small popup with a remove button for the attendee at position; tooltipView is the
	 * shared tooltip inside rootView.
	 */
	private void optionsAttendee(View clickView, final int position, final View rootView, final TextView tooltipView) {
		try {
			View popupView = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(useDarkTheme ? R.layout.attendeeoptions_darklayout : R.layout.attendeeoptions_layout, null);

			ImageButton buttonRemove = popupView.findViewById(R.id.attendeeoptions_remove);

			// The 48 dp starting size is replaced right away by wrap content on both axes.
			final PopupWindow popupWindow = new PopupWindow(popupView, (int) (1 * 8 * 6 * screenDensityScale + popupWindowExtraWidth), (int) (1 * 8 * 6 * screenDensityScale + popupWindowExtraHeight), true);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			// Dismiss tooltip
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Closing the popup also hides any tooltip the remove button opened.
					dismissDialogTooltip(tooltipView);

					popupWindowShown = null;
				}
			});

			// Remove
			buttonRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Dismissed first so the popup and its tooltip are gone before the list and
					// layout change.
					popupWindow.dismiss();

					List<Attendee> list = new ArrayList<>(attendeeList);
					// position is the index captured when the popup opened and is removed by
					// index, not by value.
					list.remove(position);
					attendeeAdapter.clear();
					attendeeAdapter.addAll(list);
					attendeeAdapter.notifyDataSetChanged();

					// The size is read from attendeeList after the adapter has been refilled.
					if (attendeeList.size() == 0) {
						attendeeListView.setVisibility(View.GONE);
						noAttendeeView.setVisibility(View.VISIBLE);

						// Extra margin top
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) attendeeIconView.getLayoutParams();
						// No top margin while the empty placeholder is shown; extraMargin is used
						// only when the list is visible.
						layoutParams.setMargins(0, 0, 0, 0);
						attendeeIconView.setLayoutParams(layoutParams);
						attendeeIconView.requestLayout();
						layoutParams = (LinearLayout.LayoutParams) addAttendeeView.getLayoutParams();
						layoutParams.setMargins(0, 0, 0, 0);
						addAttendeeView.setLayoutParams(layoutParams);
						addAttendeeView.requestLayout();
					}
					else {
						ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
						// Shows at most 10 rows when dialogRoot has children, otherwise 3; adding
						// 0.5 rounds to the nearest pixel. Four attendees with rows of 48 and a
						// cap of 3 give 144 px.
						layoutParams.height = (int) (Math.min(attendeeList.size(), (dialogRoot.getChildCount() > 0 ? 10 : 3)) * listItemHeightSmall + 0.5f);
						attendeeListView.setLayoutParams(layoutParams);
						LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) attendeeIconView.getLayoutParams();
						linearLayoutParams.setMargins(0, extraMargin, 0, 0);
						attendeeIconView.setLayoutParams(linearLayoutParams);
						attendeeIconView.requestLayout();
						linearLayoutParams = (LinearLayout.LayoutParams) addAttendeeView.getLayoutParams();
						linearLayoutParams.setMargins(0, extraMargin, 0, 0);
						addAttendeeView.setLayoutParams(linearLayoutParams);
						addAttendeeView.requestLayout();
					}

					// Marks the dialog as edited.
					dialogViewChanged = true;
				}
			});

			// Tooltip
			buttonRemove.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Long press shows the button's content description as a tooltip; the last
					// argument is false here and true on hover.
					showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
					return true;
				}
			});
			buttonRemove.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent motionEvent) {
					// Enter and exit both hide the current tooltip, and enter then shows a new
					// one, so a stale tooltip never stays up. Returning true consumes every hover
					// event.
					if ((motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) || (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)) {
						dismissDialogTooltip(tooltipView);
					}
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
						showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
					}
					return true;
				}
			});

			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setOutsideTouchable(true);

			popupWindowShown = popupWindow;
			// Anchored at the right edge of the clicked view and raised by its height plus half
			// the extra height, so it sits beside the row.
			popupWindow.showAsDropDown(clickView, clickView.getWidth(), -clickView.getHeight() - popupWindowExtraHeightHalf);
		}
		catch (InflateException e) {
			try {
				// Any failure while building the popup only shows an error message; exceptions
				// thrown by the message itself are swallowed so this method never throws.
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
		catch(Exception exception) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
		catch(Error exception) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
	}

	/**
	 * Shows a small popup with a remove button for the attachment at position; tooltipView is the
	 * shared tooltip inside rootView.
	 */
	private void optionsAttachment(View clickView, final int position, final View rootView, final TextView tooltipView) {
		try {
			View popupView = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(useDarkTheme ? R.layout.attachmentoptions_darklayout : R.layout.attachmentoptions_layout, null);

			ImageButton buttonRemove = popupView.findViewById(R.id.attachmentoptions_remove);

			// The 48 dp starting size is replaced right away by wrap content on both axes.
			final PopupWindow popupWindow = new PopupWindow(popupView, (int) (1 * 8 * 6 * screenDensityScale + popupWindowExtraWidth), (int) (1 * 8 * 6 * screenDensityScale + popupWindowExtraHeight), true);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			// Dismiss tooltip
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					dismissDialogTooltip(tooltipView);

					popupWindowShown = null;
				}
			});

			// Remove
			buttonRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Dismissed first so the popup and its tooltip are gone before the list and
					// layout change.
					popupWindow.dismiss();

					List<Attachment> list = new ArrayList<>(attachmentList);
					// position is the index captured when the popup opened and is removed by
					// index, not by value.
					list.remove(position);
					attachmentAdapter.clear();
					attachmentAdapter.addAll(list);
					attachmentAdapter.notifyDataSetChanged();

					if (attachmentList.size() == 0) {
						attachmentListView.setVisibility(View.GONE);
						noAttachmentView.setVisibility(View.VISIBLE);

						// Extra margin top
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) attachmentIconView.getLayoutParams();
						// No top margin while the empty placeholder is shown; extraMargin is used
						// only when the list is visible.
						layoutParams.setMargins(0, 0, 0, 0);
						attachmentIconView.setLayoutParams(layoutParams);
						attachmentIconView.requestLayout();
						layoutParams = (LinearLayout.LayoutParams) addAttachmentView.getLayoutParams();
						layoutParams.setMargins(0, 0, 0, 0);
						addAttachmentView.setLayoutParams(layoutParams);
						addAttachmentView.requestLayout();
					}
					else {
						ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
						// Shows at most 10 rows when dialogRoot has children, otherwise 3; adding
						// 0.5 rounds to the nearest pixel.
						layoutParams.height = (int) (Math.min(attachmentList.size(), (dialogRoot.getChildCount() > 0 ? 10 : 3)) * listItemHeightSmall + 0.5f);
						attachmentListView.setLayoutParams(layoutParams);
						LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) attachmentIconView.getLayoutParams();
						linearLayoutParams.setMargins(0, extraMargin, 0, 0);
						attachmentIconView.setLayoutParams(linearLayoutParams);
						attachmentIconView.requestLayout();
						linearLayoutParams = (LinearLayout.LayoutParams) addAttachmentView.getLayoutParams();
						linearLayoutParams.setMargins(0, extraMargin, 0, 0);
						addAttachmentView.setLayoutParams(linearLayoutParams);
						addAttachmentView.requestLayout();
					}

					// Marks the dialog as edited.
					dialogViewChanged = true;
				}
			});

			// Tooltip
			buttonRemove.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, false);
					return true;
				}
			});
			buttonRemove.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent motionEvent) {
					if ((motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) || (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)) {
						dismissDialogTooltip(tooltipView);
					}
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
						showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), 5, true);
					}
					return true;
				}
			});

			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
			popupWindow.setOutsideTouchable(true);

			popupWindowShown = popupWindow;
			// Anchored at the right edge of the clicked view and raised by its height plus half
			// the extra height.
			popupWindow.showAsDropDown(clickView, clickView.getWidth(), -clickView.getHeight() - popupWindowExtraHeightHalf);
		}
		catch (InflateException e) {
			try {
				// Any failure while building the popup only shows an error message; exceptions
				// thrown by the message itself are swallowed so this method never throws.
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
		catch(Exception exception) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
		catch(Error exception) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch(Exception ignored) {
			}
			catch(Error ignored) {
			}
		}
	}
}
