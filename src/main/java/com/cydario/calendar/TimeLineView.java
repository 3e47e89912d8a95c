/*
 * Draws the events and tasks of layers on a vertical time line and turns touches and keys into
 * scrolls, zooms, time selections, clicks and drags. The axis (timeOffset, timeZoom) and the
 * scroll offsets are shared state: computeColumns derives column edges from them, and
 * computeLayout fills reusable item lists that onDraw, hitTest and the rect getters read, so each
 * of them lays out afresh first. onTouchEvent drives a Gesture state machine through onDown,
 * onMove and onUp, with a posted runnable for long presses, and reports to optional listeners.
 * Model changes mark layers dirty and drop cached layouts; edit calls morph a sibling TextView
 * between an item and a dialog.
 */
package com.cydario.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The main time line. Time runs downwards: y = headerHeight + (t - timeOffset) * pixelsPerMs,
 * where one day is dayHeight dp tall at time zoom 1. From left to right the content holds the
 * task column, the time axis band, one narrow column per passive layer and one column per
 * active layer; all of it scrolls horizontally by the event/task offset (in dp). The layer
 * headers form a row at the top.
 */
public class TimeLineView extends View implements ExtendTimeLineView.OnDrawListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "Calendar";
	@SuppressWarnings("unused")
	private static final boolean log = false;

	// listener interfaces

	public interface OnSizeChangedListener { void onSizeChanged(int w, int h); }
	/**
	 * newLayer is true only for a tap on the "+" placeholder, which is shown while there are no
	 * active layers. The layer is then a fresh Layer in the primary accent colour and is not yet
	 * in either list.
	 */
	public interface OnLayerClickedListener { void onLayerClicked(Layer layer, boolean activeLayer, boolean newLayer); }
	/**
	 * level is the header's index in its own list (active or passive), as hitTest stored it at
	 * touch down.
	 */
	public interface OnLayerLongClickedListener { void onLayerLongClicked(Layer layer, boolean activeLayer, int level); }
	public interface OnLayerDragStartedListener { void onLayerDragStarted(Layer layer, boolean activeLayer); }
	/**
	 * dialog is true only when the header was dropped on the drag bar and the layer reports
	 * isDeletable. A drop on the bar of a layer that is not deletable gives false.
	 */
	public interface OnLayerDragEndedListener { void onLayerDragEnded(Layer layer, boolean activeLayer, boolean dialog); }
	public interface OnEventSelectionStartedListener { void onEventSelectionStarted(); }
	/**
	 * A cancelled selection (cancelAllGestures) reports -1 for both times. Otherwise the span is
	 * snapped to the step of the current zoom level, and duration names that level.
	 */
	public interface OnEventSelectionEndedListener { void onEventSelectionEnded(long startTime, long endTime, Event.Duration duration); }
	public interface OnEventClickedListener { void onEventClicked(Event event, int recurrence); }
	/**
	 * reorderable comes from isReorderable: it is true only when the pressed occurrence overlaps
	 * another event in the same active column.
	 */
	public interface OnEventLongClickedListener { void onEventLongClicked(Event event, int recurrence, boolean reorderable); }
	public interface OnEventDragStartedListener { void onEventDragStarted(Event event, int recurrence); }
	/**
	 * dialog is the drag bar state at the drop; a drag cancelled by a second finger or by
	 * cancelAllGestures reports false.
	 */
	public interface OnEventDragEndedListener { void onEventDragEnded(Event event, int recurrence, boolean dialog); }
	public interface OnTaskClickedListener { void onTaskClicked(Task task); }
	public interface OnTaskLongClickedListener { void onTaskLongClicked(Task task); }
	public interface OnTaskDragStartedListener { void onTaskDragStarted(Task task); }
	public interface OnTaskDragEndedListener { void onTaskDragEnded(Task task, boolean dialog); }
	public interface OnYearShownListener { void onYearShown(int year); }

	// dimensions in dp

	private static final int headerHeight = 40;
	private static final int taskColumnWidth = 192;     // scaled by the small screen adjustment
	private static final int bandWidth = 56;
	private static final int rotatedBandWidth = 20;
	private static final int passiveColumnWidth = 20;
	private static final int minActiveColumnWidth = 96; // scaled by the small screen adjustment
	private static final int laneIndent = 16;
	private static final int itemMargin = 2;
	private static final int textPadding = 4;
	private static final int taskHeight = 56;
	private static final int taskGap = 4;
	private static final int dayHeight = 400;           // height of one day at time zoom 1
	private static final int dragBarHeight = 64;
	private static final int textSize = 12;
	private static final int minEventHeight = 3;
	/**
	 * Occurrences shorter than this are grown to this height, centred, for hit testing, and the
	 * dragged copy is drawn at least this tall.
	 */
	private static final int minHitHeight = 24;
	private static final int minLayoutHeight = 32;
	private static final int minLayoutWidth = 48;
	/**
	 * Smallest spacing between hour labels, and between year labels, used to pick the label step
	 * in drawTimeAxis.
	 */
	private static final int minLabelDistance = 28;
	private static final int buttonSize = 56;

	// times

	private static final long oneMinute = 60L * 1000L;
	private static final long oneHour = 60L * oneMinute;
	private static final long oneDay = 24L * oneHour;
	private static final long minTime = -2208988800000L;  // 1900
	private static final long maxTime = 7258118400000L;   // 2200
	/**
	 * At density 1, zoom 48 makes one hour 48 * 400 / 24 = 800 px. Zoom 0.00001 makes one day
	 * 0.004 px, so a year is about 1.5 px.
	 */
	private static final float minTimeZoom = 0.00001f;
	private static final float maxTimeZoom = 48.0f;
	private static final long animationDuration = 300;
	/**
	 * Caps the occurrences that one recurring event can add to a single layout pass, so a dense
	 * series cannot stall drawing.
	 */
	private static final int maxOccurrences = 500;
	/**
	 * assignLanes compares each item with all earlier ones in its column, so a column with more
	 * than this many items skips lane assignment and keeps every lane at 0.
	 */
	private static final int maxLaneItems = 300;
	/**
	 * onDraw reposts a redraw at most this many times in a row while cached layouts are missing;
	 * drawing any cached layout resets the count.
	 */
	private static final int maxLayoutRetries = 25;

	private static final int eventLayoutCacheSize = 24;
	private static final int eventLayoutCacheReady = 4;
	private static final int taskLayoutCacheSize = 16;
	private static final int taskLayoutCacheReady = 2;

	// calendar units

	private static final int unitHour = 0;
	private static final int unitDay = 1;
	private static final int unitWeek = 2;
	private static final int unitMonth = 3;
	private static final int unitYear = 4;

	/**
	 * Chosen by getLevel from the pixels per day: the finest unit whose length still spans at
	 * least 12 dp.
	 */
	private enum Level { Minutes, Days, Weeks, Months, Years }

	/**
	 * Pending follows a down; LongPressed follows the long-press timeout on an item; Scrolling
	 * starts once the finger passes the touch slop. onUp and the cancel paths always return to
	 * None.
	 */
	private enum Gesture { None, Pending, LongPressed, Scrolling, Selecting, Dragging, Scaling }

	/**
	 * Header, TaskArea, Band, PassiveArea and ActiveArea mean empty parts of those regions;
	 * NewLayer is the "+" placeholder.
	 */
	private enum Target { None, Event, Task, ActiveHeader, PassiveHeader, NewLayer, Header, TaskArea, Band, PassiveArea, ActiveArea }

	// layout items

	private static class EventItem
	{
		/**
		 * One laid-out occurrence. Instances are reused between layout passes, so only the first
		 * eventItemCount entries of eventItems hold current data.
		 */
		Event event;
		Layer layer;
		/**
		 * Index in the item's own layer list, active or passive depending on active.
		 */
		int column;
		boolean active;
		/**
		 * 0 for events that happen once; otherwise the occurrence number within the series.
		 */
		int recurrence;
		boolean disabled;
		long startTimeMillis;
		long endTimeMillis;
		/**
		 * Set by assignLanes, which runs only for active columns; passive items keep lane 0.
		 */
		int lane;
		final RectF rect = new RectF();
	}

	private static class TaskItem
	{
		Task task;
		Layer layer;
		/**
		 * Index within the layer's task list; finishDrag passes it to reorderTask as the target
		 * position.
		 */
		int index;
		final RectF rect = new RectF();
	}

	/**
	 * Three reused instances exist (downHit, dragHit, tmpHit), so a hit is copied with set instead
	 * of being shared.
	 */
	private static class HitResult
	{
		Target target = Target.None;
		Event event;
		int recurrence;
		Task task;
		Layer layer;
		boolean active;
		int index;
		final RectF rect = new RectF();

		void clear()
		{
			target = Target.None;
			event = null;
			recurrence = 0;
			task = null;
			layer = null;
			active = false;
			// -1 marks that no index applies; every hit that names a layer, task or event sets a
			// real index.
			index = -1;
			rect.setEmpty();
		}

		/**
		 * Copies the rect values rather than the reference, so dragHit keeps its rectangle when a
		 * later hitTest rewrites the source.
		 */
		void set(HitResult hit)
		{
			target = hit.target;
			event = hit.event;
			recurrence = hit.recurrence;
			task = hit.task;
			layer = hit.layer;
			active = hit.active;
			index = hit.index;
			rect.set(hit.rect);
		}
	}

	/**
	 * One entry per matching event: a single representative occurrence, chosen in
	 * collectSearchResults.
	 */
	private static class SearchResult
	{
		final Event event;
		final int recurrence;
		final long startTimeMillis;
		final long endTimeMillis;

		SearchResult(Event event, int recurrence, long startTimeMillis, long endTimeMillis)
		{
			this.event = event;
			this.recurrence = recurrence;
			this.startTimeMillis = startTimeMillis;
			this.endTimeMillis = endTimeMillis;
		}
	}

	/**
	 * since is the earliest top time ever passed to the layer's updateVisibleEventList; count is
	 * the layer's event count at that moment. updateVisibleEvents compares both to decide whether
	 * to rebuild.
	 */
	private static class VisibleState
	{
		long since;
		int count;
	}

	// model

	private final boolean inMemory;
	private final ArrayList<Layer> activeLayerList = new ArrayList<>();
	private final ArrayList<Layer> passiveLayerList = new ArrayList<>();
	private final HashMap<Layer, VisibleState> visibleStateMap = new HashMap<>();
	/**
	 * Layers whose visible event list must be rebuilt on the next layout even when their event
	 * count has not changed, for example after an event's times were edited.
	 */
	private final HashSet<Layer> dirtyLayerSet = new HashSet<>();
	/**
	 * A key mapped to null means the year was already requested from onYearShownListener and no
	 * list has arrived yet.
	 */
	private final HashMap<Integer, List<Day>> dayListMap = new HashMap<>(); // holidays and birthdays per year

	// time axis and offsets

	private long timeOffset;                 // time at the top of the time area (ms)
	private float timeZoom = 1.0f;           // 1 = one day per dayHeight dp
	private float eventTaskOffsetDp = 0.0f;  // horizontal scroll
	private float taskOffsetDp = 0.0f;       // vertical scroll of the task column
	/**
	 * Cleared by any scroll, zoom or focus on an item, so callers can tell whether the view still
	 * shows today exactly as fitted.
	 */
	private boolean scrolledAndZoomedToToday = false;
	/**
	 * Set when scrollAndZoomToToday ran before the view had a height; onSizeChanged repeats the
	 * fit once a height is known.
	 */
	private boolean pendingScrollToToday = false;

	// preferences

	private boolean useDarkTheme = false;
	private int firstDayOfWeek = java.util.Calendar.SUNDAY;
	/**
	 * -1 matches no day of week, so no day is shaded as marked.
	 */
	private int markedDayOfWeek = -1;
	private CalendarStrings calendarStrings;
	/**
	 * gregorianCalendar serves startOfUnit, addUnits and timeLabel. The axis loops use
	 * axisCalendar, so calling those helpers inside a loop does not overwrite the date the loop is
	 * reading.
	 */
	private final GregorianCalendar gregorianCalendar = new GregorianCalendar();
	private final GregorianCalendar axisCalendar = new GregorianCalendar();

	// density scaled sizes

	private float density = 1.0f;
	/**
	 * Pixel sizes derived from the dp constants; readPreferences recomputes them, including the
	 * small screen factor.
	 */
	private float headerHeightPx;
	private float taskColumnWidthPx;
	private float bandWidthPx;
	private float rotatedBandWidthPx;
	private float passiveColumnWidthPx;
	private float minActiveColumnWidthPx;
	private float laneIndentPx;
	private float itemMarginPx;
	private float textPaddingPx;
	private float taskHeightPx;
	private float taskGapPx;
	private float dayHeightPx;
	private float dragBarHeightPx;
	private float textSizePx;
	private float minEventHeightPx;
	private float minHitHeightPx;
	private float minLayoutHeightPx;
	private float minLayoutWidthPx;
	private float minLabelDistancePx;
	private float buttonSizePx;

	// columns in view coordinates, recomputed by computeColumns

	private float taskLeft;
	private float taskRight;
	private float bandLeft;
	private float bandRight;
	private float passiveLeft;
	private float activeLeft;
	private float activeRight;
	private float columnWidth;
	private float taskContentHeight;

	// layout

	private final ArrayList<EventItem> eventItems = new ArrayList<>();
	/**
	 * Number of valid entries at the front of eventItems; computeLayout resets it to 0 and the
	 * list only grows, so items are reused instead of allocated each frame.
	 */
	private int eventItemCount = 0;
	private final ArrayList<TaskItem> taskItems = new ArrayList<>();
	private int taskItemCount = 0;

	// layout caches

	private EventLayoutCache eventLayoutCache;
	private TaskLayoutCache taskLayoutCache;
	/**
	 * Consecutive redraws posted because layouts were missing; capped by maxLayoutRetries.
	 */
	private int layoutRetries = 0;
	/**
	 * Set during a draw pass when a cache had no layout ready; onDraw resets it before drawing and
	 * checks it afterwards.
	 */
	private boolean missingLayouts = false;
	/**
	 * Once set by destroy, the layout caches are never recreated and no retry redraws are posted.
	 */
	private boolean destroyed = false;

	// paints

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dayNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rotatedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gridPaintThin = new Paint();
	private final Paint gridPaintThick = new Paint();
	private final Paint shadePaint = new Paint();
	private final Paint todayPaint = new Paint();
	private final Paint nowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectionPaint = new Paint();
	private final Paint selectionStrokePaint = new Paint();
	private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint separatorPaint = new Paint();
	private final Paint headerBackgroundPaint = new Paint();
	/**
	 * Scratch rectangle shared by drawSelection, drawHeader and drawDragItem; each sets it fully
	 * before use.
	 */
	private final RectF tmpRect = new RectF();

	/**
	 * Defaults only; readPreferences replaces them with theme colours or its own fallbacks.
	 */
	private int primaryTextColor = 0xDE000000;
	private int backgroundColor = 0xFFFFFFFF;
	private int secondaryAccentColor = 0xFFFF4081;
	private int primaryAccentColor = 0xFF2196F3;

	// touch

	private Gesture gesture = Gesture.None;
	/**
	 * What lay under the finger at the last down; the tap, long press, long click and drag start
	 * all read it.
	 */
	private final HitResult downHit = new HitResult();
	/**
	 * Copy of downHit taken when a drag starts; it stays fixed while hitTest reuses downHit and
	 * tmpHit.
	 */
	private final HitResult dragHit = new HitResult();
	/**
	 * Scratch result for the drop target in finishDrag.
	 */
	private final HitResult tmpHit = new HitResult();
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	/**
	 * Current finger position during a drag; the dragged copy is drawn offset by (dragX - downX,
	 * dragY - downY).
	 */
	private float dragX;
	private float dragY;
	/**
	 * True while the finger is over the drag bar; drawDragItem then outlines the dragged copy.
	 */
	private boolean dragOverBar = false;
	private boolean scrollTasks = false;
	/**
	 * Direction locks chosen when scrolling starts in onMove; fling uses them too, zeroing the
	 * locked velocity.
	 */
	private boolean scrollHorizontal = true;
	private boolean scrollVertical = true;
	/**
	 * 0 means no earlier tap on empty time is waiting to become a double tap.
	 */
	private long lastTapTime = 0L;
	private float lastTapX;
	private float lastTapY;
	private int touchSlop = 16;
	private int doubleTapSlop = 100;
	private int minimumFlingVelocity = 50;
	private int maximumFlingVelocity = 8000;
	private ScaleGestureDetector scaleGestureDetector;
	private VelocityTracker velocityTracker;
	private OverScroller scroller;
	/**
	 * Scroller position at the previous computeScroll frame; each frame scrolls by the difference.
	 */
	private int lastFlingX;
	private int lastFlingY;
	private boolean flingTasks = false;

	// selection of a time span for a new event

	private boolean awaitingEventSelection = false;
	/**
	 * True while the finger defines a time span; drawSelection recomputes the snapped span from
	 * the raw times each frame.
	 */
	private boolean selectionActive = false;
	private long selectionStartTime;
	private long selectionEndTime;
	/**
	 * The finished span stays drawn from the stored snapped times until editing ends, the view is
	 * enabled again or a new selection starts.
	 */
	private boolean pendingSelection = false;
	private long pendingSelectionStart;
	private long pendingSelectionEnd;

	// marks

	private Event markedEvent;
	private Task markedTask;
	private Layer markedLayer;
	/**
	 * The edit* fields outline the item being edited with markPaint, like the marked ones, until
	 * the matching end call or setEnabled(true) clears them.
	 */
	private Event editEvent;
	private Task editTask;
	private Layer editLayer;
	/**
	 * focusedEvent together with focusedRecurrence outlines one occurrence after
	 * scrollAndZoomToEvent; the next touch down clears it.
	 */
	private Event focusedEvent;
	private int focusedRecurrence;
	private Task focusedTask;

	// search

	private String searchText = null;
	/**
	 * Sorted by start time; searchIndex points into it, and -1 means no current result.
	 */
	private final ArrayList<SearchResult> searchResults = new ArrayList<>();
	/**
	 * Every event with a result, so drawEventItem can highlight all its occurrences, not only the
	 * chosen one.
	 */
	private final HashSet<Event> searchEventSet = new HashSet<>();
	private int searchIndex = -1;

	// views and animation

	private TextView layerAnimationTextView;
	private TextView eventAnimationTextView;
	private TextView taskAnimationTextView;
	private ExtendTimeLineView extendTimeLineView;
	/**
	 * The running edit animation or null; animateTextView ends it before starting another, and its
	 * end listener clears it.
	 */
	private ValueAnimator editAnimator;

	// listeners

	private OnSizeChangedListener onSizeChangedListener;
	private OnLayerClickedListener onLayerClickedListener;
	private OnLayerLongClickedListener onLayerLongClickedListener;
	private OnLayerDragStartedListener onLayerDragStartedListener;
	private OnLayerDragEndedListener onLayerDragEndedListener;
	private OnEventSelectionStartedListener onEventSelectionStartedListener;
	private OnEventSelectionEndedListener onEventSelectionEndedListener;
	private OnEventClickedListener onEventClickedListener;
	private OnEventLongClickedListener onEventLongClickedListener;
	private OnEventDragStartedListener onEventDragStartedListener;
	private OnEventDragEndedListener onEventDragEndedListener;
	private OnTaskClickedListener onTaskClickedListener;
	private OnTaskLongClickedListener onTaskLongClickedListener;
	private OnTaskDragStartedListener onTaskDragStartedListener;
	private OnTaskDragEndedListener onTaskDragEndedListener;
	private OnYearShownListener onYearShownListener;

	/**
	 * Posted in onDown with the system long-press timeout and removed on movement, release, a
	 * second finger, scaling, detach and gesture cancellation.
	 */
	private final Runnable longPressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			onLongPress();
		}
	};

	// initialization

	public TimeLineView(Context context)
	{
		super(context);

		inMemory = false;

		TimeLineViewSetup(context);
	}

	/**
	 * Creates a view that is only drawn into a bitmap (widgets): no layout caches, no touch.
	 */
	public TimeLineView(Context context, boolean inMemory)
	{
		super(context);

		// An in-memory view never creates layout caches, ignores touch and runs edit end actions
		// without animating.
		this.inMemory = inMemory;

		TimeLineViewSetup(context);
	}

	public TimeLineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		inMemory = false;

		TimeLineViewSetup(context);
	}

	public TimeLineView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		inMemory = false;

		TimeLineViewSetup(context);
	}

	/**
	 * Shared by every constructor: reads preferences first, so density and the scaled sizes exist
	 * before anything uses them.
	 */
	private void TimeLineViewSetup(Context context)
	{
		readPreferences(context);

		// The platform values for slop and fling velocities replace the field defaults.
		ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
		touchSlop = viewConfiguration.getScaledTouchSlop();
		doubleTapSlop = viewConfiguration.getScaledDoubleTapSlop();
		minimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();

		// start with today on top
		timeOffset = startOfUnit(System.currentTimeMillis(), unitDay);
		// Zoom 1 shows one day in dayHeight dp, so the view starts with today's midnight at the
		// top of the time area.
		timeZoom = 1.0f;
	}

	/**
	 * Reads colors, first and marked day of week, time format (through CalendarStrings) and the
	 * small screen adjustment, and scales all sizes.
	 */
	private void readPreferences(Context context)
	{
		density = getResources().getDisplayMetrics().density;
		// With the small screen option the task column becomes 192 * 0.75 = 144 dp and the minimum
		// active column 96 * 0.75 = 72 dp; other sizes are not scaled.
		float adjust = CalendarPrefs.getAdjustToSmallScreen(context) ? 0.75f : 1.0f;

		headerHeightPx = headerHeight * density;
		taskColumnWidthPx = taskColumnWidth * adjust * density;
		bandWidthPx = bandWidth * density;
		rotatedBandWidthPx = rotatedBandWidth * density;
		passiveColumnWidthPx = passiveColumnWidth * density;
		minActiveColumnWidthPx = minActiveColumnWidth * adjust * density;
		laneIndentPx = laneIndent * density;
		itemMarginPx = itemMargin * density;
		textPaddingPx = textPadding * density;
		taskHeightPx = taskHeight * density;
		taskGapPx = taskGap * density;
		dayHeightPx = dayHeight * density;
		dragBarHeightPx = dragBarHeight * density;
		textSizePx = textSize * density;
		minEventHeightPx = minEventHeight * density;
		minHitHeightPx = minHitHeight * density;
		minLayoutHeightPx = minLayoutHeight * density;
		minLayoutWidthPx = minLayoutWidth * density;
		minLabelDistancePx = minLabelDistance * density;
		buttonSizePx = buttonSize * density;

		useDarkTheme = CalendarPrefs.getUseDarkTheme(context);
		firstDayOfWeek = CalendarPrefs.getFirstDayOfWeek(context);
		markedDayOfWeek = CalendarPrefs.getMarkedDayOfWeek(context);
		gregorianCalendar.setFirstDayOfWeek(firstDayOfWeek);
		axisCalendar.setFirstDayOfWeek(firstDayOfWeek);

		// If CalendarStrings cannot be built, calendarStrings stays null and every label method
		// falls back to its fixed English format.
		try
		{
			calendarStrings = new CalendarStrings(context);
		}
		catch (Exception | Error e)
		{
			calendarStrings = null;
		}

		// getColor returns the given fallback when the resource lookup throws, so the theme
		// colours are always set.
		primaryTextColor = getColor(context, useDarkTheme ? R.color.dark_primary_text : R.color.light_primary_text,
			useDarkTheme ? 0xFFFFFFFF : 0xDE000000);
		backgroundColor = getColor(context, useDarkTheme ? R.color.dark_background : R.color.light_background,
			useDarkTheme ? 0xFF303030 : 0xFFFAFAFA);
		// On failure the accent colours keep their previous values: the defaults on first use, the
		// last read values on later calls.
		try
		{
			primaryAccentColor = CalendarPrefs.getPrimaryAccentColor(context);
			secondaryAccentColor = CalendarPrefs.getSecondaryAccentColor(context);
		}
		catch (Exception | Error e)
		{
			// keep defaults
		}

		textPaint.setTextSize(textSizePx);
		bandTextPaint.setTextSize(textSizePx);
		// Right aligned, so time labels end at labelRight regardless of their width.
		bandTextPaint.setColor(ColorTools.setAlpha(primaryTextColor, 0xB0));
		bandTextPaint.setTextAlign(Paint.Align.RIGHT);
		rotatedTextPaint.setTextSize(textSizePx);
		rotatedTextPaint.setColor(primaryTextColor);
		dayNamePaint.setTextSize(textSizePx);
		dayNamePaint.setColor(secondaryAccentColor);

		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);

		gridPaintThin.setColor(ColorTools.setAlpha(primaryTextColor, 0x20));
		// At least 1 px, so thin grid lines stay visible on low density screens.
		gridPaintThin.setStrokeWidth(Math.max(1.0f, density * 0.5f));
		gridPaintThick.setColor(ColorTools.setAlpha(primaryTextColor, 0x50));
		gridPaintThick.setStrokeWidth(density);
		shadePaint.setColor(ColorTools.setAlpha(primaryTextColor, 0x0C));
		todayPaint.setColor(ColorTools.setAlpha(secondaryAccentColor, 0x18));
		nowPaint.setColor(secondaryAccentColor);
		nowPaint.setStrokeWidth(2.0f * density);
		selectionPaint.setColor(ColorTools.setAlpha(secondaryAccentColor, 0x48));
		selectionStrokePaint.setColor(secondaryAccentColor);
		selectionStrokePaint.setStyle(Paint.Style.STROKE);
		selectionStrokePaint.setStrokeWidth(density);
		highlightPaint.setColor(secondaryAccentColor);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(2.0f * density);
		markPaint.setColor(primaryTextColor);
		markPaint.setStyle(Paint.Style.STROKE);
		markPaint.setStrokeWidth(3.0f * density);
		separatorPaint.setColor(ColorTools.setAlpha(primaryTextColor, 0x30));
		separatorPaint.setStrokeWidth(density);
		headerBackgroundPaint.setColor(backgroundColor);
	}

	private static int getColor(Context context, int id, int defaultColor)
	{
		try
		{
			return Calendar.getColor(context, id);
		}
		catch (Exception | Error e)
		{
			return defaultColor;
		}
	}

	/**
	 * Does nothing for in-memory views, after destroy, or when the caches already exist. If
	 * building throws, both caches stay null and drawing falls back to plain rectangles with text.
	 */
	private void createLayoutCaches()
	{
		if (inMemory || destroyed || eventLayoutCache != null) return;

		try
		{
			Context context = getContext();
			// The screen width is the widest a layout can become, since columns never exceed the
			// view.
			int maxWidth = getResources().getDisplayMetrics().widthPixels;
			AsyncLayoutInflater asyncLayoutInflater =
				Calendar.getAsyncLayoutInflater(context, useDarkTheme, CalendarPrefs.getColorScheme(context));
			eventLayoutCache = new EventLayoutCache(asyncLayoutInflater, R.layout.event2_layout, maxWidth, eventLayoutCacheSize, eventLayoutCacheReady);
			taskLayoutCache = new TaskLayoutCache(asyncLayoutInflater, R.layout.task2_layout, maxWidth, taskLayoutCacheSize, taskLayoutCacheReady);
		}
		catch (Exception | Error e)
		{
			eventLayoutCache = null;
			taskLayoutCache = null;
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		createLayoutCaches();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Removed before detaching so a pending long press cannot run on a view without a window.
		removeCallbacks(longPressRunnable);

		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// The maximum offsets depend on the view size, so both are clamped again whenever it
		// changes.
		clampHorizontalOffset();
		clampTaskOffset();

		// Repeats a fit to today that was asked for while the view still had no height.
		if (pendingScrollToToday && h > 0) scrollAndZoomToToday();

		if (onSizeChangedListener != null) onSizeChangedListener.onSizeChanged(w, h);
	}

	// listener setters

	public void setOnSizeChangedListener(OnSizeChangedListener listener) { onSizeChangedListener = listener; }
	public void setOnLayerClickedListener(OnLayerClickedListener listener) { onLayerClickedListener = listener; }
	public void setOnLayerLongClickedListener(OnLayerLongClickedListener listener) { onLayerLongClickedListener = listener; }
	public void setOnLayerDragStartedListener(OnLayerDragStartedListener listener) { onLayerDragStartedListener = listener; }
	public void setOnLayerDragEndedListener(OnLayerDragEndedListener listener) { onLayerDragEndedListener = listener; }
	public void setOnEventSelectionStartedListener(OnEventSelectionStartedListener listener) { onEventSelectionStartedListener = listener; }
	public void setOnEventSelectionEndedListener(OnEventSelectionEndedListener listener) { onEventSelectionEndedListener = listener; }
	public void setOnEventClickedListener(OnEventClickedListener listener) { onEventClickedListener = listener; }
	public void setOnEventLongClickedListener(OnEventLongClickedListener listener) { onEventLongClickedListener = listener; }
	public void setOnEventDragStartedListener(OnEventDragStartedListener listener) { onEventDragStartedListener = listener; }
	public void setOnEventDragEndedListener(OnEventDragEndedListener listener) { onEventDragEndedListener = listener; }
	public void setOnTaskClickedListener(OnTaskClickedListener listener) { onTaskClickedListener = listener; }
	public void setOnTaskLongClickedListener(OnTaskLongClickedListener listener) { onTaskLongClickedListener = listener; }
	public void setOnTaskDragStartedListener(OnTaskDragStartedListener listener) { onTaskDragStartedListener = listener; }
	public void setOnTaskDragEndedListener(OnTaskDragEndedListener listener) { onTaskDragEndedListener = listener; }
	public void setOnYearShownListener(OnYearShownListener listener) { onYearShownListener = listener; }

	/**
	 * The text views are siblings of this view; they are placed over items for the edit
	 * animations and as anchors for the options popups.
	 */
	public void setAnimationTextViews(TextView layerTextView, TextView eventTextView, TextView taskTextView)
	{
		layerAnimationTextView = layerTextView;
		eventAnimationTextView = eventTextView;
		taskAnimationTextView = taskTextView;
	}

	/**
	 * The drag bar draws the dragged item through onDrawListener and shows its remove state.
	 */
	public void setExtendTimeLineView(ExtendTimeLineView extendTimeLineView)
	{
		this.extendTimeLineView = extendTimeLineView;
	}

	/**
	 * The holidays and birthdays of one year, merged to one Day per date, as the listener of
	 * setOnYearShownListener computed them.
	 */
	public void setDayList(int year, List<Day> dayList)
	{
		// Replaces any earlier list for the year, including the null that marked the request as
		// pending.
		dayListMap.put(year, dayList);
		invalidate();
	}

	/**
	 * The holidays and birthdays of a year; the first time a year is shown the listener is asked
	 * for them.
	 */
	private List<Day> getDayList(final int year)
	{
		if (!dayListMap.containsKey(year))
		{
			dayListMap.put(year, null);
			if (onYearShownListener != null) post(new Runnable()
			{
				@Override
				public void run()
				{
					onYearShownListener.onYearShown(year);
				}
			});
		}
		return dayListMap.get(year);
	}

	// life cycle

	public void pause()
	{
		// Ending the animator runs its end listener, so the text view is hidden and any end action
		// still happens.
		cancelAllGestures();

		if (editAnimator != null) editAnimator.end();
	}

	public void resume()
	{
		readPreferences(getContext());
		// the chosen holidays and birthdays may have changed: each shown year asks for them again
		dayListMap.clear();

		// The caches are only built while attached; onAttachedToWindow covers the other case.
		if (!inMemory && isAttachedToWindow()) createLayoutCaches();

		invalidate();
	}

	public void destroy()
	{
		// Cancelling first lets an open selection or drag report its end before the caches go
		// away.
		cancelAllGestures();

		// cancel also ends the animator, so its listener still hides the text view and runs the
		// end action.
		if (editAnimator != null) editAnimator.cancel();
		editAnimator = null;

		destroyed = true;
		eventLayoutCache = null;
		taskLayoutCache = null;

		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Disabling cancels running gestures; enabling again (popup or dialog closed) hides the
	 * anchors and forgets the pending selection.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Gestures are aborted silently, without listener calls, because disabling happens inside
		// onLongClick while a listener is about to open its popup.
		if (!enabled) abortGestures();

		super.setEnabled(enabled);

		if (enabled)
		{
			// While an edit animation runs, it hides its own text view when it ends, so it is left
			// alone here.
			if (editAnimator == null)
			{
				hideTextView(layerAnimationTextView);
				hideTextView(eventAnimationTextView);
				hideTextView(taskAnimationTextView);
			}

			pendingSelection = false;
			editEvent = null;
			editTask = null;
			editLayer = null;

			invalidate();
		}
	}

	// layers

	public void setLayers(List<Layer> activeLayers, List<Layer> passiveLayers)
	{
		cancelAllGestures();

		activeLayerList.clear();
		// The given lists are copied, so later changes to them do not reach the view; null gives
		// an empty list.
		if (activeLayers != null) activeLayerList.addAll(activeLayers);
		passiveLayerList.clear();
		if (passiveLayers != null) passiveLayerList.addAll(passiveLayers);

		// Every layer rebuilds its visible event list on the next layout.
		visibleStateMap.clear();
		dirtyLayerSet.clear();

		markedEvent = null;
		markedTask = null;
		markedLayer = null;
		focusedEvent = null;
		focusedTask = null;

		refreshSearch();
		clampHorizontalOffset();
		invalidate();
	}

	public List<Layer> getActiveLayerList()
	{
		// Returns the view's own list, not a copy.
		return activeLayerList;
	}

	public List<Layer> getPassiveLayerList()
	{
		return passiveLayerList;
	}

	public int getNumberOfActiveLayers()
	{
		return activeLayerList.size();
	}

	public int getNumberOfPassiveLayers()
	{
		return passiveLayerList.size();
	}

	public Layer getFirstActiveLayer()
	{
		return activeLayerList.isEmpty() ? null : activeLayerList.get(0);
	}

	public int getIndexOfActiveLayer(Layer layer)
	{
		return activeLayerList.indexOf(layer);
	}

	public int getIndexOfPassiveLayer(Layer layer)
	{
		return passiveLayerList.indexOf(layer);
	}

	public void removeActiveLayer(Layer layer)
	{
		// Only a layer that was actually in the list is forgotten.
		if (activeLayerList.remove(layer)) forgetLayer(layer);
	}

	public void removePassiveLayer(Layer layer)
	{
		if (passiveLayerList.remove(layer)) forgetLayer(layer);
	}

	/**
	 * Puts a removed layer back at its former index (clamped to the list).
	 */
	public void restoreActiveLayer(Layer layer, int level)
	{
		if (layer == null || activeLayerList.contains(layer)) return;

		// The index is clamped: level 5 with three layers appends at index 3, and a negative level
		// inserts at 0.
		activeLayerList.add(Math.max(0, Math.min(level, activeLayerList.size())), layer);
		// Marked dirty so its visible event list is rebuilt, because forgetLayer dropped its state
		// on removal.
		dirtyLayerSet.add(layer);

		refreshSearch();
		clampHorizontalOffset();
		invalidate();
	}

	public void restorePassiveLayer(Layer layer, int level)
	{
		if (layer == null || passiveLayerList.contains(layer)) return;

		passiveLayerList.add(Math.max(0, Math.min(level, passiveLayerList.size())), layer);
		dirtyLayerSet.add(layer);

		refreshSearch();
		clampHorizontalOffset();
		invalidate();
	}

	/**
	 * Moves the layer to the index level (clamped), the others shift by one.
	 */
	public void moveActiveLayer(Layer layer, int level)
	{
		moveLayer(activeLayerList, layer, level);
	}

	public void movePassiveLayer(Layer layer, int level)
	{
		moveLayer(passiveLayerList, layer, level);
	}

	/**
	 * Does nothing for a layer not in the list. With [A, B, C], moving A to level 7 clamps to 2
	 * and gives [B, C, A].
	 */
	private void moveLayer(ArrayList<Layer> layerList, Layer layer, int level)
	{
		int index = layerList.indexOf(layer);
		if (index < 0) return;

		level = Math.max(0, Math.min(level, layerList.size() - 1));
		if (level == index) return;

		layerList.remove(index);
		layerList.add(level, layer);

		invalidate();
	}

	/**
	 * Drops everything the view keeps per layer: visible state, dirty flag, cached layouts, focus
	 * and search results.
	 */
	private void forgetLayer(Layer layer)
	{
		visibleStateMap.remove(layer);
		dirtyLayerSet.remove(layer);
		removeLayerLayouts(layer);

		if (focusedEvent != null && focusedEvent.getLayer() == layer) focusedEvent = null;

		refreshSearch();
		clampHorizontalOffset();
		invalidate();
	}

	private void removeLayerLayouts(Layer layer)
	{
		if (eventLayoutCache != null)
			for (Event event : layer.getEventList()) eventLayoutCache.remove(event);
		if (taskLayoutCache != null)
			for (Task task : layer.getTaskList()) taskLayoutCache.remove(task);
	}

	// events

	public void addEvent(Event event, Layer layer)
	{
		if (event == null || layer == null) return;

		event.setLayer(layer);
		// The membership check keeps a repeated add from putting the event into the layer twice.
		if (!layer.getEventList().contains(event)) layer.addEvent(event);

		eventChanged(event, layer);
	}

	public void moveEvent(Event event, Layer layer)
	{
		if (event == null || layer == null) return;

		Layer oldLayer = event.getLayer();
		// Returns when the event is already in that layer; otherwise it leaves its old layer
		// first.
		if (oldLayer == layer && layer.getEventList().contains(event)) return;

		if (oldLayer != null) oldLayer.removeEvent(event);
		event.setLayer(layer);
		layer.addEvent(event);

		eventChanged(event, layer);
	}

	/**
	 * Removes the event from its layer and returns that layer, which restoreEvent takes back.
	 */
	public Layer removeEvent(Event event)
	{
		if (event == null) return null;

		Layer layer = event.getLayer();
		// The event keeps its layer reference here, so restoreEvent can find the layer from the
		// event when none is passed.
		if (layer != null) layer.removeEvent(event);

		if (eventLayoutCache != null) eventLayoutCache.remove(event);
		if (focusedEvent == event) focusedEvent = null;

		refreshSearch();
		invalidate();

		return layer;
	}

	public void restoreEvent(Event event, Layer layer)
	{
		if (event == null) return;
		// When layer is null, the event's own getLayer() is used; with neither, nothing happens.
		if (layer == null) layer = event.getLayer();
		if (layer == null) return;

		event.setLayer(layer);
		if (!layer.getEventList().contains(event)) layer.addEvent(event);

		eventChanged(event, layer);
	}

	/**
	 * Moves the event to the front of its layer, so it is laid out first and drawn below the
	 * events it overlaps.
	 */
	public void reorderEvent(Event event)
	{
		if (event == null || event.getLayer() == null) return;

		event.getLayer().reorderEvent(event);

		invalidate();
	}

	public Event findEvent(UUID uuid)
	{
		if (uuid == null) return null;

		// Active layers are searched first and the first match is returned, so a UUID found in
		// both lists yields the active one.
		for (Layer layer : activeLayerList)
			for (Event event : layer.getEventList())
				if (uuid.equals(event.getUUID())) return event;
		for (Layer layer : passiveLayerList)
			for (Event event : layer.getEventList())
				if (uuid.equals(event.getUUID())) return event;

		return null;
	}

	private void eventChanged(Event event, Layer layer)
	{
		// Dirty because the event's times may have changed without changing the layer's event
		// count.
		dirtyLayerSet.add(layer);
		// The cached layout holds the old text and colour, so it is dropped and rebuilt on the
		// next draw.
		if (eventLayoutCache != null) eventLayoutCache.remove(event);

		refreshSearch();
		invalidate();
	}

	// tasks

	public void addTask(Task task, Layer layer)
	{
		if (task == null || layer == null) return;

		task.setLayer(layer);
		if (!layer.getTaskList().contains(task)) layer.addTask(task);

		taskChanged(task);
	}

	public void moveTask(Task task, Layer layer)
	{
		if (task == null || layer == null) return;

		Layer oldLayer = task.getLayer();
		if (oldLayer == layer && layer.getTaskList().contains(task)) return;

		if (oldLayer != null) oldLayer.removeTask(task);
		task.setLayer(layer);
		layer.addTask(task);

		taskChanged(task);
	}

	/**
	 * Removes the task from its layer and returns its former index for restoreTask.
	 */
	public int removeTask(Task task)
	{
		// Returns -1, and changes nothing, when the task has no layer.
		if (task == null || task.getLayer() == null) return -1;

		Layer layer = task.getLayer();
		int index = layer.getIndexOfTask(task);
		layer.removeTask(task);

		if (taskLayoutCache != null) taskLayoutCache.remove(task);
		if (focusedTask == task) focusedTask = null;

		// Fewer tasks shorten the column, so the vertical task offset may now be past its end.
		clampTaskOffset();
		invalidate();

		return index;
	}

	/**
	 * Puts a removed task back into the layer at index level.
	 */
	public void restoreTask(int level, Task task, Layer layer)
	{
		if (task == null) return;
		if (layer == null) layer = task.getLayer();
		if (layer == null) return;

		task.setLayer(layer);
		if (!layer.getTaskList().contains(task))
		{
			// addTask(Task) also takes the id out of the deleted set; then move it to its place
			layer.addTask(task);
			// taskList is taken as the layer's own list, so removing and inserting here reorders
			// the layer directly; level is clamped to the list.
			List<Task> taskList = layer.getTaskList();
			taskList.remove(task);
			taskList.add(Math.max(0, Math.min(level, taskList.size())), task);
		}

		taskChanged(task);
	}

	/**
	 * Moves the task to index level (clamped) within its layer.
	 */
	public void reorderTask(Task task, int level)
	{
		if (task == null || task.getLayer() == null) return;

		List<Task> taskList = task.getLayer().getTaskList();
		int index = taskList.indexOf(task);
		if (index < 0) return;

		// Clamped to the last index: with three tasks, level 9 moves the task to index 2.
		level = Math.max(0, Math.min(level, taskList.size() - 1));
		if (level == index) return;

		taskList.remove(index);
		taskList.add(level, task);

		invalidate();
	}

	public Task findTask(UUID uuid)
	{
		if (uuid == null) return null;

		for (Layer layer : activeLayerList)
			for (Task task : layer.getTaskList())
				if (uuid.equals(task.getUUID())) return task;
		for (Layer layer : passiveLayerList)
			for (Task task : layer.getTaskList())
				if (uuid.equals(task.getUUID())) return task;

		return null;
	}

	private void taskChanged(Task task)
	{
		if (taskLayoutCache != null) taskLayoutCache.remove(task);

		// The task column height depends on the number of tasks, so the offset is clamped again.
		clampTaskOffset();
		invalidate();
	}

	// marks

	public void clearMarkedEvent()
	{
		markedEvent = null;
		invalidate();
	}

	public void clearMarkedTask()
	{
		markedTask = null;
		invalidate();
	}

	public void clearMarkedLayer()
	{
		markedLayer = null;
		invalidate();
	}

	// time axis

	/**
	 * @param timeOffset      time at the top of the time area (ms)
	 * @param eventTaskOffset horizontal scroll in dp (the task column is this wide)
	 * @param taskOffset      vertical scroll of the task column in dp
	 */
	public void setOffset(long timeOffset, long eventTaskOffset, long taskOffset)
	{
		// The time is clamped to the supported range; negative offsets become 0.
		this.timeOffset = clampTime(timeOffset);
		// 0 shows the task column; taskColumnWidth dp (or more) scrolls it fully out of view.
		eventTaskOffsetDp = Math.max(0.0f, eventTaskOffset);
		taskOffsetDp = Math.max(0.0f, taskOffset);

		clampHorizontalOffset();
		clampTaskOffset();
		invalidate();
	}

	public long getTimeOffset()
	{
		return timeOffset;
	}

	public long getEventTaskOffset()
	{
		// Stored as a float while scrolling; rounded to whole dp for callers.
		return Math.round(eventTaskOffsetDp);
	}

	public long getTaskOffset()
	{
		return Math.round(taskOffsetDp);
	}

	/**
	 * Zoom 1 shows one day in dayHeight dp; the top time stays in place.
	 */
	public void setTimeZoom(float timeZoom)
	{
		// NaN is ignored; timeOffset is untouched, so the time at the top stays put.
		if (Float.isNaN(timeZoom)) return;

		this.timeZoom = clampZoom(timeZoom);

		invalidate();
	}

	public float getTimeZoom()
	{
		return timeZoom;
	}

	public boolean isScrolledAndZoomedToToday()
	{
		return scrolledAndZoomedToToday;
	}

	public void clearScrolledAndZoomedToToday()
	{
		scrolledAndZoomedToToday = false;
		pendingScrollToToday = false;
	}

	/**
	 * Fits today (midnight to midnight) into the time area.
	 */
	public void scrollAndZoomToToday()
	{
		// Today is measured with calendar arithmetic, so a day of 23 or 25 hours also fits
		// exactly.
		long startOfToday = startOfUnit(System.currentTimeMillis(), unitDay);
		long startOfTomorrow = addUnits(startOfToday, unitDay, 1);

		float area = getTimeAreaHeight();
		pendingScrollToToday = (area <= 0.0f);
		if (area <= 0.0f) area = dayHeightPx;

		// At density 1 with a 600 px area and a 24-hour day, zoom is 600 / 400 = 1.5; on a 23-hour
		// day it is 1.5 * 24 / 23, about 1.565.
		timeZoom = clampZoom((float) (area / (double) dayHeightPx * oneDay / (startOfTomorrow - startOfToday)));
		timeOffset = clampTime(startOfToday);

		focusedEvent = null;
		focusedTask = null;
		scrolledAndZoomedToToday = true;

		invalidate();
	}

	/**
	 * Zooms so the occurrence takes half of the time area, centers it and scrolls its layer
	 * column into view.
	 */
	public void scrollAndZoomToEvent(Event event, int recurrence)
	{
		if (event == null) return;

		// Negative recurrences are treated as the first occurrence.
		Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getStartAndEndTimeMillis(Math.max(0, recurrence));

		scrollAndZoomToTimeSpan(startAndEndTimeMillis.startTimeMillis, startAndEndTimeMillis.endTimeMillis, 0.5f);
		scrollToLayer(event.getLayer());

		focusedEvent = event;
		// Taken from the result, which tells which occurrence was actually found.
		focusedRecurrence = startAndEndTimeMillis.recurrence;
		focusedTask = null;
		scrolledAndZoomedToToday = false;
		pendingScrollToToday = false;

		invalidate();
	}

	/**
	 * Shows the task column and scrolls it to the task.
	 */
	public void scrollAndZoomToTask(Task task)
	{
		if (task == null) return;

		// Offset 0 scrolls the task column into view; the layout is then computed so the task
		// rectangles use that offset.
		eventTaskOffsetDp = 0.0f;
		computeLayout();

		for (int a = 0; a < taskItemCount; a++)
		{
			TaskItem item = taskItems.get(a);
			if (item.task == task)
			{
				// Adds the current scroll back, giving the task's top as if taskOffset were 0.
				float contentTop = item.rect.top + taskOffsetDp * density;
				// Puts the task where the first task sits unscrolled: at density 1 the third task
				// (index 2) gives 2 * (56 + 4) = 120 dp, before clamping.
				taskOffsetDp = Math.max(0.0f, (contentTop - headerHeightPx - 2.0f * itemMarginPx) / density);
				clampTaskOffset();
				break;
			}
		}

		focusedTask = task;
		focusedEvent = null;
		scrolledAndZoomedToToday = false;
		pendingScrollToToday = false;

		invalidate();
	}

	/**
	 * Zooms so the span fills fraction of the time area. At density 1, a one-hour event with an
	 * 800 px area and fraction 0.5 gives 400 px per hour, so zoom 9600 / 400 = 24.
	 */
	private void scrollAndZoomToTimeSpan(long startTimeMillis, long endTimeMillis, float fraction)
	{
		float area = getTimeAreaHeight();
		if (area <= 0.0f) area = dayHeightPx;

		// Spans shorter than 15 minutes count as 15 minutes; even so, 15 minutes over 400 px asks
		// for zoom 96, which clampZoom lowers to 48.
		long span = Math.max(endTimeMillis - startTimeMillis, 15L * oneMinute);
		double pixelsPerMs = area * fraction / (double) span;
		timeZoom = clampZoom((float) (pixelsPerMs * oneDay / dayHeightPx));

		long center = startTimeMillis + (endTimeMillis - startTimeMillis) / 2L;
		// Uses getPixelsPerMs after timeZoom was clamped, so the centring matches the zoom
		// actually in use.
		timeOffset = clampTime(center - (long) (area / 2.0f / getPixelsPerMs()));
	}

	/**
	 * Scrolls horizontally so the column of the layer is fully visible.
	 */
	private void scrollToLayer(Layer layer)
	{
		// Scrolls only when the column is partly outside the view, and then centres it. With width
		// 400, a 100 px column at left 500 moves by 500 - 150 = 350 px to left 150, before
		// clamping.
		if (layer == null) return;

		computeColumns();
		// Without a width nothing can be placed, so the scroll is skipped.
		int width = getWidth() & 0x0FFFFFFF;
		if (width == 0) return;

		float left;
		float columnWidth;
		int index = activeLayerList.indexOf(layer);
		if (index >= 0)
		{
			left = activeLeft + index * this.columnWidth;
			columnWidth = this.columnWidth;
		}
		else
		{
			index = passiveLayerList.indexOf(layer);
			if (index < 0) return;
			left = passiveLeft + index * passiveColumnWidthPx;
			columnWidth = passiveColumnWidthPx;
		}

		if (left < 0.0f || left + columnWidth > width)
		{
			eventTaskOffsetDp += (left - Math.max(0.0f, (width - columnWidth) / 2.0f)) / density;
			clampHorizontalOffset();
		}
	}

	/**
	 * Keeps the zoom and scrolls just enough to bring the occurrence into view.
	 */
	private void ensureEventVisible(Event event, int recurrence)
	{
		// The occurrence counts as hidden when it ends within minHitHeight of the header or starts
		// within minHitHeight of the bottom edge.
		if (event == null) return;

		Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getStartAndEndTimeMillis(Math.max(0, recurrence));
		float height = getHeight() & 0x0FFFFFFF;
		float top = timeToY(startAndEndTimeMillis.startTimeMillis);
		float bottom = timeToY(startAndEndTimeMillis.endTimeMillis);

		if (height > headerHeightPx && (bottom < headerHeightPx + minHitHeightPx || top > height - minHitHeightPx))
		{
			float area = getTimeAreaHeight();
			long center = startAndEndTimeMillis.startTimeMillis + (startAndEndTimeMillis.endTimeMillis - startAndEndTimeMillis.startTimeMillis) / 2L;
			// An occurrence longer than the area gets its start placed at the top, since this
			// center minus half the area gives exactly the start.
			if (bottom - top > area) center = startAndEndTimeMillis.startTimeMillis + (long) (area / 2.0f / getPixelsPerMs());
			timeOffset = clampTime(center - (long) (area / 2.0f / getPixelsPerMs()));
			scrolledAndZoomedToToday = false;
		}

		scrollToLayer(event.getLayer());
	}

	// geometry

	private double getPixelsPerMs()
	{
		// At zoom 1 and density 2, dayHeightPx is 800, so one hour is 800 / 24, about 33 px.
		return timeZoom * (double) dayHeightPx / oneDay;
	}

	private float timeToY(long timeMillis)
	{
		// timeToY and yToTime are inverses; computeLayout, drawing, selection, scrolling and
		// dragging all convert through them.
		return (float) (headerHeightPx + (timeMillis - timeOffset) * getPixelsPerMs());
	}

	private long yToTime(float y)
	{
		return timeOffset + Math.round((y - headerHeightPx) / getPixelsPerMs());
	}

	private float getTimeAreaHeight()
	{
		// Can be 0 or negative before layout; callers that divide by it check for that first.
		return (getHeight() & 0x0FFFFFFF) - headerHeightPx;
	}

	private static long clampTime(long timeMillis)
	{
		return Math.max(minTime, Math.min(maxTime, timeMillis));
	}

	private static float clampZoom(float zoom)
	{
		// NaN becomes 1, so a broken zoom factor cannot poison the axis.
		if (Float.isNaN(zoom)) return 1.0f;

		return Math.max(minTimeZoom, Math.min(maxTimeZoom, zoom));
	}

	/**
	 * At density 1 with width 400, two passive layers (40 px) and three active layers, each active
	 * column is (400 - 56 - 40) / 3 = 101 px. With four active layers the share would be 76 px, so
	 * the 96 px minimum applies and the content grows wider than the view. With no active layers
	 * one column is kept for the placeholder.
	 */
	private void computeColumns()
	{
		int width = getWidth() & 0x0FFFFFFF;
		int numberOfActiveColumns = Math.max(1, activeLayerList.size());
		float passiveWidth = passiveLayerList.size() * passiveColumnWidthPx;

		taskLeft = -eventTaskOffsetDp * density;
		taskRight = taskLeft + taskColumnWidthPx;
		bandLeft = taskRight;
		bandRight = bandLeft + bandWidthPx;
		passiveLeft = bandRight;
		activeLeft = passiveLeft + passiveWidth;
		// the active columns fill the view once the task column is scrolled away
		columnWidth = Math.max(minActiveColumnWidthPx, (width - bandWidthPx - passiveWidth) / numberOfActiveColumns);
		activeRight = activeLeft + numberOfActiveColumns * columnWidth;
	}

	/**
	 * Never less than the task column width, so the task column can always be scrolled away. When
	 * the active columns exactly fill the view, contentWidth - width equals the task column width.
	 */
	private float getMaxHorizontalOffsetPx()
	{
		computeColumns();
		int width = getWidth() & 0x0FFFFFFF;
		float contentWidth = activeRight - taskLeft;

		return Math.max(taskColumnWidthPx, contentWidth - width);
	}

	private void clampHorizontalOffset()
	{
		// Before layout only negative offsets are corrected; the upper bound needs a width.
		if ((getWidth() & 0x0FFFFFFF) == 0)
		{
			eventTaskOffsetDp = Math.max(0.0f, eventTaskOffsetDp);
			return;
		}

		float max = getMaxHorizontalOffsetPx() / density;
		eventTaskOffsetDp = Math.max(0.0f, Math.min(eventTaskOffsetDp, max));
	}

	/**
	 * Counts only tasks of active layers, matching computeTaskItems. At density 1, ten tasks take
	 * 10 * 60 + 8 = 608 px; in a 440 px view with a 40 px header, the largest offset is 208 dp.
	 */
	private void clampTaskOffset()
	{
		int height = getHeight() & 0x0FFFFFFF;
		if (height == 0)
		{
			taskOffsetDp = Math.max(0.0f, taskOffsetDp);
			return;
		}

		float contentHeight = 0.0f;
		for (Layer layer : activeLayerList) contentHeight += layer.getNumberOfTasks() * (taskHeightPx + taskGapPx);
		contentHeight += 4.0f * itemMarginPx;

		float max = Math.max(0.0f, contentHeight - (height - headerHeightPx)) / density;
		taskOffsetDp = Math.max(0.0f, Math.min(taskOffsetDp, max));
	}

	/**
	 * Computes the rectangles of all visible event occurrences and tasks in view coordinates;
	 * onDraw and the hit test both use it.
	 */
	private void computeLayout()
	{
		computeColumns();

		eventItemCount = 0;

		// Keeps the time range at least one pixel tall when the view has no height yet.
		float bottom = Math.max(getHeight() & 0x0FFFFFFF, headerHeightPx + 1.0f);
		long topTime = yToTime(headerHeightPx);
		// bottomTime is an exclusive bound; the extra millisecond includes the time at the very
		// bottom pixel.
		long bottomTime = yToTime(bottom) + 1L;

		for (int a = 0; a < passiveLayerList.size(); a++)
		{
			float left = passiveLeft + a * passiveColumnWidthPx + itemMarginPx;
			layoutLayerEvents(passiveLayerList.get(a), a, false, left, left + passiveColumnWidthPx - 2.0f * itemMarginPx, topTime, bottomTime);
		}

		for (int a = 0; a < activeLayerList.size(); a++)
		{
			int first = eventItemCount;
			float left = activeLeft + a * columnWidth + itemMarginPx;
			float right = left + columnWidth - 2.0f * itemMarginPx;
			layoutLayerEvents(activeLayerList.get(a), a, true, left, right, topTime, bottomTime);
			assignLanes(first, eventItemCount, left, right);
		}

		computeTaskItems();
	}

	/**
	 * Rebuilds when the layer has no state, the top moved above the earliest time used so far, the
	 * event count changed, or the layer is dirty. since only moves earlier: scrolling back one
	 * hour lowers it by an hour, while scrolling down keeps the old list.
	 */
	private void updateVisibleEvents(Layer layer, long topTime)
	{
		VisibleState state = visibleStateMap.get(layer);
		int count = layer.getNumberOfEvents();

		if (state == null || topTime < state.since || count != state.count || dirtyLayerSet.contains(layer))
		{
			long since = (state == null) ? topTime : Math.min(state.since, topTime);
			layer.updateVisibleEventList(since);

			if (state == null)
			{
				state = new VisibleState();
				visibleStateMap.put(layer, state);
			}
			state.since = since;
			state.count = count;
			dirtyLayerSet.remove(layer);
		}
	}

	private void layoutLayerEvents(Layer layer, int column, boolean active, float left, float right, long topTime, long bottomTime)
	{
		// Refreshes the layer's visible event list before iterating it, so it reflects edits and
		// the current top time.
		updateVisibleEvents(layer, topTime);

		List<Event> eventList = layer.getVisibleEventList();
		for (int a = 0; a < eventList.size(); a++)
		{
			Event event = eventList.get(a);

			if (event.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once)
			{
				long startTimeMillis = event.getStartTimeMillis();
				long endTimeMillis = event.getEndTimeMillis();
				// The max with start + 1 keeps a zero-length event at exactly topTime: end equals
				// topTime and fails, but start + 1 is greater than topTime.
				if (Math.max(endTimeMillis, startTimeMillis + 1L) > topTime && startTimeMillis < bottomTime)
					addEventItem(event, layer, column, active, 0, false, startTimeMillis, endTimeMillis, left, right);
			}
			else
			{
				int maxRecurrence = event.getMaxRecurrence();
				// Starts from the first occurrence reaching topTime, so earlier occurrences of the
				// series are not walked.
				Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(topTime);
				int n = 0;
				while (startAndEndTimeMillis != null && startAndEndTimeMillis.startTimeMillis < bottomTime && n++ < maxOccurrences)
				{
					// Occurrences that end at or before topTime are skipped, but the walk
					// continues to later ones.
					if (startAndEndTimeMillis.endTimeMillis > topTime)
						addEventItem(event, layer, column, active, startAndEndTimeMillis.recurrence,
							event.isRecurrenceDisabled(startAndEndTimeMillis.recurrence),
							startAndEndTimeMillis.startTimeMillis, startAndEndTimeMillis.endTimeMillis, left, right);
					// A finite series stops after its last recurrence; an endless one stops only
					// at bottomTime or the occurrence cap.
					if (maxRecurrence != Event.MaxRecurrence.Endless && startAndEndTimeMillis.recurrence >= maxRecurrence) break;
					startAndEndTimeMillis = event.getStartAndEndTimeMillis(startAndEndTimeMillis.recurrence + 1);
				}
			}
		}
	}

	private void addEventItem(Event event, Layer layer, int column, boolean active, int recurrence, boolean disabled,
		long startTimeMillis, long endTimeMillis, float left, float right)
	{
		EventItem item;
		// Reuses an item from an earlier pass when one exists; otherwise the list grows by one.
		if (eventItemCount < eventItems.size())
		{
			item = eventItems.get(eventItemCount);
		}
		else
		{
			item = new EventItem();
			eventItems.add(item);
		}
		eventItemCount++;

		float top = timeToY(startTimeMillis);
		// A very short or zero-length event is still drawn minEventHeight tall (3 dp).
		float bottom = Math.max(timeToY(endTimeMillis), top + minEventHeightPx);

		item.event = event;
		item.layer = layer;
		item.column = column;
		item.active = active;
		item.recurrence = recurrence;
		item.disabled = disabled;
		item.startTimeMillis = startTimeMillis;
		item.endTimeMillis = endTimeMillis;
		item.lane = 0;
		item.rect.set(left, top, right, bottom);
	}

	/**
	 * Overlapping events of a column are indented lane by lane in list order; later ones are
	 * drawn on top.
	 */
	private void assignLanes(int first, int last, float left, float right)
	{
		if (last - first > maxLaneItems) return;

		// The indent is at most a quarter of the column, so narrow columns still show indented
		// items.
		float indent = Math.min(laneIndentPx, (right - left) / 4.0f);

		for (int a = first; a < last; a++)
		{
			EventItem item = eventItems.get(a);
			int lane = 0;
			boolean again = true;
			while (again)
			{
				again = false;
				for (int b = first; b < a; b++)
				{
					EventItem other = eventItems.get(b);
					if (other.lane == lane && other.rect.top < item.rect.bottom && item.rect.top < other.rect.bottom)
					{
						lane++;
						again = true;
						break;
					}
				}
			}
			item.lane = lane;
			// The left edge never passes right - indent, so deep lanes keep at least one indent of
			// width.
			item.rect.left = Math.min(left + lane * indent, right - indent);
		}
	}

	private void computeTaskItems()
	{
		taskItemCount = 0;

		// Tasks of all active layers are stacked in layer order, shifted up by the task scroll
		// offset.
		float y = headerHeightPx + 2.0f * itemMarginPx - taskOffsetDp * density;
		float left = taskLeft + 2.0f * itemMarginPx;
		float right = taskRight - 2.0f * itemMarginPx;

		for (Layer layer : activeLayerList)
		{
			List<Task> taskList = layer.getTaskList();
			for (int a = 0; a < taskList.size(); a++)
			{
				TaskItem item;
				if (taskItemCount < taskItems.size())
				{
					item = taskItems.get(taskItemCount);
				}
				else
				{
					item = new TaskItem();
					taskItems.add(item);
				}
				taskItemCount++;

				item.task = taskList.get(a);
				item.layer = layer;
				item.index = a;
				item.rect.set(left, y, right, y + taskHeightPx);

				y += taskHeightPx + taskGapPx;
			}
		}

		// Height of all tasks without scrolling, measured from the header.
		taskContentHeight = y + taskOffsetDp * density - headerHeightPx;
	}

	/**
	 * Finds what lies under (x, y), using the same layout as onDraw.
	 */
	private void hitTest(float x, float y, HitResult hit)
	{
		hit.clear();
		computeLayout();

		if (y < headerHeightPx)
		{
			if (x >= activeLeft && x < activeRight)
			{
				// The column under x; the index check fails only when there is no active layer,
				// where the placeholder column gives NewLayer instead.
				int index = (int) ((x - activeLeft) / columnWidth);
				if (index < activeLayerList.size())
				{
					hit.target = Target.ActiveHeader;
					hit.layer = activeLayerList.get(index);
					hit.active = true;
					hit.index = index;
					hit.rect.set(activeLeft + index * columnWidth + itemMarginPx, 2.0f * itemMarginPx,
						activeLeft + (index + 1) * columnWidth - itemMarginPx, headerHeightPx - 2.0f * itemMarginPx);
				}
				else if (activeLayerList.isEmpty())
				{
					hit.target = Target.NewLayer;
					hit.active = true;
					hit.index = 0;
				}
			}
			else if (x >= passiveLeft && x < activeLeft)
			{
				// Clamped to the last passive column in case float rounding yields one past the
				// end at the right edge.
				int index = Math.min((int) ((x - passiveLeft) / passiveColumnWidthPx), passiveLayerList.size() - 1);
				hit.target = Target.PassiveHeader;
				hit.layer = passiveLayerList.get(index);
				hit.active = false;
				hit.index = index;
				hit.rect.set(passiveLeft + index * passiveColumnWidthPx + itemMarginPx, 2.0f * itemMarginPx,
					passiveLeft + (index + 1) * passiveColumnWidthPx - itemMarginPx, headerHeightPx - 2.0f * itemMarginPx);
			}
			else
			{
				hit.target = Target.Header;
			}
			return;
		}

		// The task column is tested before the band and events, since it is drawn over them on the
		// left.
		if (x >= taskLeft && x < taskRight)
		{
			hit.target = Target.TaskArea;
			for (int a = 0; a < taskItemCount; a++)
			{
				TaskItem item = taskItems.get(a);
				if (item.rect.contains(x, y))
				{
					hit.target = Target.Task;
					hit.task = item.task;
					hit.layer = item.layer;
					hit.index = item.index;
					hit.rect.set(item.rect);
					break;
				}
			}
			return;
		}

		if (x >= bandLeft && x < bandRight)
		{
			hit.target = Target.Band;
			return;
		}

		// Searches backwards so the item drawn last, the topmost one, is hit first.
		for (int a = eventItemCount - 1; a >= 0; a--)
		{
			EventItem item = eventItems.get(a);
			RectF rect = item.rect;
			// An event 6 px tall with a 24 px minimum grows by 9 px above and below for the test.
			float grow = Math.max(0.0f, (minHitHeightPx - rect.height()) / 2.0f);
			if (x >= rect.left && x < rect.right && y >= rect.top - grow && y < rect.bottom + grow)
			{
				hit.target = Target.Event;
				hit.event = item.event;
				hit.recurrence = item.recurrence;
				hit.layer = item.layer;
				hit.active = item.active;
				hit.index = item.column;
				hit.rect.set(rect);
				return;
			}
		}

		// A press on empty time in a column; these targets allow double-tap zoom and long-press
		// selection.
		if (x >= passiveLeft && x < activeLeft) hit.target = Target.PassiveArea;
		else if (x >= activeLeft && x < activeRight) hit.target = Target.ActiveArea;
	}

	/**
	 * Rectangle (view coordinates) of the first visible occurrence of the event, or null.
	 */
	public RectF getEventRect(Event event)
	{
		return getEventRect(event, -1);
	}

	/**
	 * Rectangle of the given occurrence (recurrence -1: any) if it is visible, or null.
	 */
	public RectF getEventRect(Event event, int recurrence)
	{
		// Lays out first, so the rectangle matches what the next draw shows; a copy is returned,
		// so callers may keep or change it.
		computeLayout();

		for (int a = 0; a < eventItemCount; a++)
		{
			EventItem item = eventItems.get(a);
			if (item.event == event && (recurrence < 0 || item.recurrence == recurrence)) return new RectF(item.rect);
		}

		return null;
	}

	public RectF getTaskRect(Task task)
	{
		computeLayout();

		for (int a = 0; a < taskItemCount; a++)
		{
			TaskItem item = taskItems.get(a);
			if (item.task == task) return new RectF(item.rect);
		}

		return null;
	}

	/**
	 * Rectangle of the header of an active or passive layer, or null.
	 */
	public RectF getLayerRect(Layer layer)
	{
		// Needs only the column edges, not a full layout; the rectangle equals the one hitTest
		// gives for that header.
		computeColumns();

		int index = activeLayerList.indexOf(layer);
		if (index >= 0)
			return new RectF(activeLeft + index * columnWidth + itemMarginPx, 2.0f * itemMarginPx,
				activeLeft + (index + 1) * columnWidth - itemMarginPx, headerHeightPx - 2.0f * itemMarginPx);

		index = passiveLayerList.indexOf(layer);
		if (index >= 0)
			return new RectF(passiveLeft + index * passiveColumnWidthPx + itemMarginPx, 2.0f * itemMarginPx,
				passiveLeft + (index + 1) * passiveColumnWidthPx - itemMarginPx, headerHeightPx - 2.0f * itemMarginPx);

		return null;
	}

	// calendar helpers

	private long startOfUnit(long timeMillis, int unit)
	{
		GregorianCalendar calendar = gregorianCalendar;
		calendar.setTimeInMillis(timeMillis);

		switch (unit)
		{
		case unitYear:
			calendar.set(java.util.Calendar.MONTH, 0);
			calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
			calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
			break;
		case unitMonth:
			calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
			calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
			break;
		case unitWeek:
		case unitDay:
			calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
			break;
		default:
			break;
		}
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 0);
		calendar.set(java.util.Calendar.MILLISECOND, 0);

		if (unit == unitWeek)
		{
			int n = 0;
			// At most seven steps back, so a firstDayOfWeek that matches no weekday cannot loop
			// forever.
			while (calendar.get(java.util.Calendar.DAY_OF_WEEK) != firstDayOfWeek && n++ < 7)
				calendar.add(java.util.Calendar.DAY_OF_MONTH, -1);
		}

		return calendar.getTimeInMillis();
	}

	/**
	 * Adds calendar units rather than fixed milliseconds, so days of 23 or 25 hours and months of
	 * any length come out right.
	 */
	private long addUnits(long timeMillis, int unit, int amount)
	{
		GregorianCalendar calendar = gregorianCalendar;
		calendar.setTimeInMillis(timeMillis);

		switch (unit)
		{
		case unitYear: calendar.add(java.util.Calendar.YEAR, amount); break;
		case unitMonth: calendar.add(java.util.Calendar.MONTH, amount); break;
		case unitWeek: calendar.add(java.util.Calendar.DAY_OF_MONTH, 7 * amount); break;
		case unitDay: calendar.add(java.util.Calendar.DAY_OF_MONTH, amount); break;
		default: calendar.add(java.util.Calendar.HOUR_OF_DAY, amount); break;
		}

		return calendar.getTimeInMillis();
	}

	/**
	 * At density 1, zoom 1 gives 16.7 px per hour and Minutes; zoom 0.5 gives 8.3 px per hour but
	 * 200 px per day, so Days. Zoom 0.004 gives 1.6 px per day and 11.2 per week, but 48 per
	 * month, so Months.
	 */
	private Level getLevel()
	{
		float pixelsPerDay = timeZoom * dayHeightPx;

		if (pixelsPerDay / 24.0f >= 12.0f * density) return Level.Minutes;
		if (pixelsPerDay >= 12.0f * density) return Level.Days;
		if (pixelsPerDay * 7.0f >= 12.0f * density) return Level.Weeks;
		if (pixelsPerDay * 30.0f >= 12.0f * density) return Level.Months;

		return Level.Years;
	}

	/**
	 * Step of a selection in minutes: 15, 30 or 60 depending on the zoom.
	 */
	private int getSelectionMinutes()
	{
		// At density 1, zoom 1 gives 16.7 px per hour and 60 minutes; zoom 3 gives 50 px and 30;
		// zoom 6 gives 100 px and 15.
		float pixelsPerHour = timeZoom * dayHeightPx / 24.0f;

		if (pixelsPerHour >= 96.0f * density) return 15;
		if (pixelsPerHour >= 48.0f * density) return 30;

		return 60;
	}

	private Event.Duration getSelectionDuration()
	{
		switch (getLevel())
		{
		case Minutes: return Event.Duration.Minutes;
		case Days: return Event.Duration.Days;
		case Weeks: return Event.Duration.Weeks;
		case Months: return Event.Duration.Months;
		default: return Event.Duration.Years;
		}
	}

	/**
	 * At the Minutes level the time snaps down within its hour: 10:47 with a 15-minute step
	 * becomes 10:45. Coarser levels snap to the start of the day, week, month or year.
	 */
	private long snapDown(long timeMillis)
	{
		switch (getLevel())
		{
		case Minutes:
			long step = getSelectionMinutes() * oneMinute;
			long hour = startOfUnit(timeMillis, unitHour);
			return hour + ((timeMillis - hour) / step) * step;
		case Days: return startOfUnit(timeMillis, unitDay);
		case Weeks: return startOfUnit(timeMillis, unitWeek);
		case Months: return startOfUnit(timeMillis, unitMonth);
		default: return startOfUnit(timeMillis, unitYear);
		}
	}

	private long addSelectionStep(long timeMillis)
	{
		switch (getLevel())
		{
		case Minutes: return timeMillis + getSelectionMinutes() * oneMinute;
		case Days: return addUnits(timeMillis, unitDay, 1);
		case Weeks: return addUnits(timeMillis, unitWeek, 1);
		case Months: return addUnits(timeMillis, unitMonth, 1);
		default: return addUnits(timeMillis, unitYear, 1);
		}
	}

	private long getSelectionStart(long time1, long time2)
	{
		return snapDown(Math.min(time1, time2));
	}

	/**
	 * Both ends snap down and the end then gains one step, so the span covers the step holding the
	 * later time. Dragging from 10:05 to 11:20 with 30-minute steps gives 10:00 to 11:30.
	 */
	private long getSelectionEnd(long time1, long time2)
	{
		long start = getSelectionStart(time1, time2);
		long end = snapDown(Math.max(time1, time2));
		end = addSelectionStep(end);

		// If the end is not after the start, the span is one step from the start, so a selection
		// is never empty.
		return (end <= start) ? addSelectionStep(start) : end;
	}

	// strings

	private String hourLabel(int hour)
	{
		// Each label helper uses CalendarStrings when it exists and returns a fixed English format
		// if it is missing or throws.
		try
		{
			if (calendarStrings != null) return calendarStrings.hour(hour, 0);
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return String.format(Locale.ENGLISH, "%d:00", hour);
	}

	private String timeLabel(long timeMillis)
	{
		gregorianCalendar.setTimeInMillis(timeMillis);
		int hour = gregorianCalendar.get(java.util.Calendar.HOUR_OF_DAY);
		int minutes = gregorianCalendar.get(java.util.Calendar.MINUTE);
		try
		{
			if (calendarStrings != null) return calendarStrings.hour(hour, minutes);
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return String.format(Locale.ENGLISH, "%d:%02d", hour, minutes);
	}

	private String dayBandLabel(int month, int day, int dayOfWeek)
	{
		try
		{
			if (calendarStrings != null) return calendarStrings.dayBand(month, day, dayOfWeek);
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return String.format(Locale.ENGLISH, "%d/%d", month + 1, day);
	}

	private String monthBandLabel(int year, int month)
	{
		try
		{
			if (calendarStrings != null) return calendarStrings.monthBand(year, month);
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return String.format(Locale.ENGLISH, "%d/%d", month + 1, year);
	}

	private String yearBandLabel(int year)
	{
		try
		{
			if (calendarStrings != null) return calendarStrings.yearBand(year);
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return String.format(Locale.ENGLISH, "%d", year);
	}

	private String weekdayLabel(int dayOfWeek)
	{
		try
		{
			if (calendarStrings != null)
			{
				String weekday = calendarStrings.weekday(dayOfWeek);
				// Only the first two characters of the weekday name are used, to fit the narrow
				// band.
				return weekday.substring(0, Math.min(2, weekday.length()));
			}
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return "";
	}

	private String monthLabel(int month)
	{
		try
		{
			if (calendarStrings != null)
			{
				String name = calendarStrings.month(month).trim();
				// Month names are trimmed and cut to three characters; the fallback is the month
				// number starting at 1.
				return name.substring(0, Math.min(3, name.length()));
			}
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return String.valueOf(month + 1);
	}

	private String selectionLabel(long startTimeMillis, Event.Duration duration)
	{
		try
		{
			if (calendarStrings != null) return calendarStrings.compact(startTimeMillis, duration, false);
		}
		catch (Exception | Error e)
		{
			// fall through
		}
		return timeLabel(startTimeMillis);
	}

	// drawing

	@Override
	public void onDraw(Canvas canvas)
	{
		int width = getWidth() & 0x0FFFFFFF;
		int height = getHeight() & 0x0FFFFFFF;
		// Nothing is drawn until the view has a size.
		if (width == 0 || height == 0) return;

		computeLayout();
		// Cleared per pass, so it reports only layouts missing in this frame.
		missingLayouts = false;

		long topTime = yToTime(headerHeightPx);
		long bottomTime = yToTime(height) + 1L;
		long now = System.currentTimeMillis();

		// time area

		canvas.save();
		// The clip starts at the band or at 0, whichever is larger, so events never paint over the
		// task column.
		canvas.clipRect(Math.max(0.0f, bandLeft), headerHeightPx, width, height);

		drawTimeAxis(canvas, topTime, bottomTime, now, height);

		// While waiting for a selection, the active columns get a tint showing where to touch.
		if (awaitingEventSelection && !selectionActive)
			canvas.drawRect(activeLeft, headerHeightPx, activeRight, height, todayPaint);

		// Each enabled passive occurrence tints the whole active area over its time span, so
		// passive layers show as background bands.
		for (int a = 0; a < eventItemCount; a++)
		{
			EventItem item = eventItems.get(a);
			if (!item.active && !item.disabled)
			{
				fillPaint.setColor(ColorTools.setAlpha(item.layer.getColor(), 0x20));
				canvas.drawRect(activeLeft, item.rect.top, activeRight, item.rect.bottom, fillPaint);
			}
		}

		for (int a = 0; a < eventItemCount; a++) drawEventItem(canvas, eventItems.get(a));

		drawSelection(canvas);

		float nowY = timeToY(now);
		if (nowY >= headerHeightPx && nowY <= height)
		{
			// The now line starts right of the rotated band; the dot sits on the band's right
			// edge.
			canvas.drawLine(bandLeft + rotatedBandWidthPx, nowY, activeRight, nowY, nowPaint);
			canvas.drawCircle(bandRight, nowY, 3.0f * density, nowPaint);
		}

		canvas.restore();

		// task column, header and dragged item

		drawTasks(canvas, height);
		drawHeader(canvas, width);

		if (gesture == Gesture.Dragging) drawDragItem(canvas);

		// Posts a redraw after 200 ms while layouts are still being built, at most
		// maxLayoutRetries times in a row.
		if (missingLayouts && !destroyed && layoutRetries++ < maxLayoutRetries) postInvalidateDelayed(200);
	}

	/**
	 * A thin line at the start of each week or month, labelled with its number or name.
	 */
	private void drawUnitLines(Canvas canvas, int unit, long topTime, long bottomTime, float gridLeft, float labelRight)
	{
		GregorianCalendar calendar = axisCalendar;
		long t = startOfUnit(topTime, unit);
		int n = 0;
		// Capped at 400 units per pass so an extreme zoom cannot loop for long.
		while (t < bottomTime && n++ < 400)
		{
			long t2 = addUnits(t, unit, 1);
			calendar.setTimeInMillis(t);
			float y1 = timeToY(t);
			canvas.drawLine(gridLeft, y1, activeRight, y1, gridPaintThin);
			drawUnitLabel(canvas, unit == unitWeek ? String.valueOf(calendar.get(java.util.Calendar.WEEK_OF_YEAR)) :
				monthLabel(calendar.get(java.util.Calendar.MONTH)), labelRight, y1, timeToY(t2));
			t = t2;
		}
	}

	/**
	 * The label of a unit from y1 to y2, centred in it below the header, where it fits.
	 */
	private void drawUnitLabel(Canvas canvas, String label, float labelRight, float y1, float y2)
	{
		// Units shorter than 1.3 text heights get no label. The label is centred in the unit,
		// pushed below the header, and drawn only while its top stays above the unit's end.
		if (y2 - y1 < textSizePx * 1.3f) return;
		float y = Math.max((y1 + y2) / 2.0f, headerHeightPx + textSizePx) + textSizePx * 0.35f;
		if (y - textSizePx < y2) canvas.drawText(label, labelRight, y, bandTextPaint);
	}

	private void drawTimeAxis(Canvas canvas, long topTime, long bottomTime, long now, int height)
	{
		Level level = getLevel();
		// Grid lines start right of the rotated band, leaving it for the rotated labels.
		float gridLeft = bandLeft + rotatedBandWidthPx;
		float labelRight = bandRight - textPaddingPx;
		float pixelsPerDay = timeZoom * dayHeightPx;
		GregorianCalendar calendar = axisCalendar;
		int n;

		// marked days and today

		if (level == Level.Minutes || level == Level.Days)
		{
			long t = startOfUnit(topTime, unitDay);
			n = 0;
			while (t < bottomTime && n++ < 400)
			{
				long t2 = addUnits(t, unitDay, 1);
				calendar.setTimeInMillis(t);
				float y1 = timeToY(t);
				float y2 = timeToY(t2);
				// major holidays are shaded like the marked day of the week; the names of the
				// holidays and birthdays stand at the top of the day
				List<Day> dayList = getDayList(calendar.get(java.util.Calendar.YEAR));
				int month = calendar.get(java.util.Calendar.MONTH), dayOfMonth = calendar.get(java.util.Calendar.DAY_OF_MONTH);
				// Shades the marked weekday and major holidays from the band edge across all
				// columns.
				if (calendar.get(java.util.Calendar.DAY_OF_WEEK) == markedDayOfWeek || Day.isMajorHoliday(dayList, month, dayOfMonth))
					canvas.drawRect(bandRight, y1, activeRight, y2, shadePaint);
				// Today's tint also covers the band, unlike the shading.
				if (now >= t && now < t2)
					canvas.drawRect(bandLeft, y1, activeRight, y2, todayPaint);
				// Day names are drawn only once the year's list has arrived and the day is at
				// least 1.3 text heights tall.
				if (dayList != null && y2 - y1 >= textSizePx * 1.3f)
					for (Day day : dayList)
						if (day.month == month && day.day == dayOfMonth)
							canvas.drawText(day.subName.isEmpty() ? day.name : day.name + " | " + day.subName, bandRight + textPaddingPx,
								Math.max(y1, headerHeightPx) + textSizePx, dayNamePaint);
				t = t2;
			}
		}

		canvas.drawLine(bandRight, headerHeightPx, bandRight, height, separatorPaint);

		switch (level)
		{
		case Minutes:
		{
			// hour lines and labels
			float pixelsPerHour = pixelsPerDay / 24.0f;
			// Takes the first step whose labels are at least minLabelDistance apart. At density 1
			// and zoom 0.5 (8.3 px per hour), steps 1, 2 and 3 give 8, 17 and 25 px, so 6 is
			// chosen (50 px); if none fits, 12 stays.
			int hourStep = 1;
			int[] steps = { 1, 2, 3, 6, 12 };
			for (int step : steps)
			{
				hourStep = step;
				if (step * pixelsPerHour >= minLabelDistancePx) break;
			}
			calendar.setTimeInMillis(startOfUnit(topTime, unitHour));
			// Lowers the first hour to a multiple of the step, so labels fall on 0, 6, 12 and 18
			// for step 6.
			calendar.set(java.util.Calendar.HOUR_OF_DAY, calendar.get(java.util.Calendar.HOUR_OF_DAY) / hourStep * hourStep);
			n = 0;
			while (calendar.getTimeInMillis() < bottomTime && n++ < 500)
			{
				int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
				float y = timeToY(calendar.getTimeInMillis());
				// Midnight gets no thin line because the thick day line below is drawn there.
				if (hour != 0) canvas.drawLine(gridLeft, y, activeRight, y, gridPaintThin);
				// Labels that would reach into the header are skipped.
				if (y - textSizePx >= headerHeightPx) canvas.drawText(hourLabel(hour), labelRight, y + textSizePx * 0.35f, bandTextPaint);
				calendar.add(java.util.Calendar.HOUR_OF_DAY, hourStep);
				// keep the steps aligned to midnight across daylight saving changes
				if (calendar.get(java.util.Calendar.HOUR_OF_DAY) % hourStep != 0)
					calendar.set(java.util.Calendar.HOUR_OF_DAY, calendar.get(java.util.Calendar.HOUR_OF_DAY) / hourStep * hourStep);
			}

			// days
			long t = startOfUnit(topTime, unitDay);
			n = 0;
			// Day lines at the Minutes level; at most 100 days can be visible there.
			while (t < bottomTime && n++ < 100)
			{
				long t2 = addUnits(t, unitDay, 1);
				calendar.setTimeInMillis(t);
				float y1 = timeToY(t);
				canvas.drawLine(bandLeft, y1, activeRight, y1, gridPaintThick);
				drawRotatedLabel(canvas, dayBandLabel(calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar.DAY_OF_MONTH),
					calendar.get(java.util.Calendar.DAY_OF_WEEK)), y1, timeToY(t2), height);
				t = t2;
			}
			break;
		}
		case Days:
		{
			long t = startOfUnit(topTime, unitDay);
			n = 0;
			while (t < bottomTime && n++ < 400)
			{
				long t2 = addUnits(t, unitDay, 1);
				calendar.setTimeInMillis(t);
				float y1 = timeToY(t);
				float y2 = timeToY(t2);
				boolean weekStart = calendar.get(java.util.Calendar.DAY_OF_WEEK) == firstDayOfWeek;
				if (weekStart) canvas.drawLine(gridLeft, y1, activeRight, y1, gridPaintThick);
				else if (pixelsPerDay >= 4.0f * density) canvas.drawLine(gridLeft, y1, activeRight, y1, gridPaintThin);
				String label = String.valueOf(calendar.get(java.util.Calendar.DAY_OF_MONTH));
				// When the day is at least 2.6 text heights tall, the short weekday name is put in
				// front of the day number.
				if (y2 - y1 >= textSizePx * 2.6f) label = weekdayLabel(calendar.get(java.util.Calendar.DAY_OF_WEEK)) + " " + label;
				drawUnitLabel(canvas, label, labelRight, y1, y2);
				t = t2;
			}
			drawMonthBands(canvas, topTime, bottomTime, height);
			break;
		}
		case Weeks:
			drawUnitLines(canvas, unitWeek, topTime, bottomTime, gridLeft, labelRight);
			drawMonthBands(canvas, topTime, bottomTime, height);
			break;
		case Months:
			drawUnitLines(canvas, unitMonth, topTime, bottomTime, gridLeft, labelRight);
			drawYearBands(canvas, topTime, bottomTime, height);
			break;
		default:
		{
			// Years use a 365-day length to choose the step, in the same way as hours; years are
			// then lowered to a multiple of the step.
			float pixelsPerYear = pixelsPerDay * 365.0f;
			int yearStep = 1;
			int[] steps = { 1, 2, 5, 10, 20, 50, 100 };
			for (int step : steps)
			{
				yearStep = step;
				if (step * pixelsPerYear >= minLabelDistancePx) break;
			}
			calendar.setTimeInMillis(startOfUnit(topTime, unitYear));
			calendar.set(java.util.Calendar.YEAR, calendar.get(java.util.Calendar.YEAR) / yearStep * yearStep);
			n = 0;
			while (calendar.getTimeInMillis() < bottomTime && n++ < 400)
			{
				float y = timeToY(calendar.getTimeInMillis());
				canvas.drawLine(gridLeft, y, activeRight, y, gridPaintThick);
				if (y - textSizePx >= headerHeightPx)
					canvas.drawText(String.valueOf(calendar.get(java.util.Calendar.YEAR)), labelRight, y + textSizePx * 0.35f, bandTextPaint);
				calendar.add(java.util.Calendar.YEAR, yearStep);
			}
			break;
		}
		}
	}

	/**
	 * Month lines and rotated month labels; falls back to years when months are too short.
	 */
	private void drawMonthBands(Canvas canvas, long topTime, long bottomTime, int height)
	{
		GregorianCalendar calendar = axisCalendar;
		long t = startOfUnit(topTime, unitMonth);
		int n = 0;
		// Decided once, from the height of the first visible month against the width of a sample
		// label, so all months in the pass either get labels or fall back to year labels together.
		boolean fits = (timeToY(addUnits(t, unitMonth, 1)) - timeToY(t)) >= rotatedTextPaint.measureText(monthBandLabel(2000, 8)) + 2.0f * textPaddingPx;

		while (t < bottomTime && n++ < 400)
		{
			long t2 = addUnits(t, unitMonth, 1);
			calendar.setTimeInMillis(t);
			float y1 = timeToY(t);
			canvas.drawLine(bandLeft, y1, activeRight, y1, gridPaintThick);
			if (fits) drawRotatedLabel(canvas, monthBandLabel(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH)), y1, timeToY(t2), height);
			t = t2;
		}

		// When month labels do not fit, the rotated band shows years instead.
		if (!fits) drawYearBands(canvas, topTime, bottomTime, height);
	}

	private void drawYearBands(Canvas canvas, long topTime, long bottomTime, int height)
	{
		GregorianCalendar calendar = axisCalendar;
		long t = startOfUnit(topTime, unitYear);
		int n = 0;

		while (t < bottomTime && n++ < 300)
		{
			long t2 = addUnits(t, unitYear, 1);
			calendar.setTimeInMillis(t);
			float y1 = timeToY(t);
			canvas.drawLine(bandLeft, y1, activeRight, y1, gridPaintThick);
			drawRotatedLabel(canvas, yearBandLabel(calendar.get(java.util.Calendar.YEAR)), y1, timeToY(t2), height);
			t = t2;
		}
	}

	/**
	 * Draws text rotated by -90 degrees in the outer band, within the visible part of [y1, y2].
	 */
	private void drawRotatedLabel(Canvas canvas, String text, float y1, float y2, int height)
	{
		float textWidth = rotatedTextPaint.measureText(text);
		if (textWidth + 2.0f * textPaddingPx > y2 - y1) return;

		float top = Math.max(y1, headerHeightPx);
		float bottom = Math.min(y2, height);
		// the text runs upwards from start
		float start = (top + bottom) / 2.0f + textWidth / 2.0f;
		// Keeps the end of the text at least one padding below y1.
		start = Math.max(start, y1 + textPaddingPx + textWidth);
		// Keeps the start of the text at least one padding above y2.
		start = Math.min(start, y2 - textPaddingPx);

		canvas.save();
		// Moves to the middle of the rotated band; the 0.35 text size shift centres the glyphs on
		// that line after rotation.
		canvas.translate(bandLeft + rotatedBandWidthPx / 2.0f + textSizePx * 0.35f, start);
		canvas.rotate(-90);
		canvas.drawText(text, 0, 0, rotatedTextPaint);
		canvas.restore();
	}

	private static boolean hasText(String text)
	{
		return text != null && StringTools.isNotEmpty(text);
	}

	private static int getTextColor(int color)
	{
		// White text on dark colours, dark text on light ones.
		return ColorTools.isColorDark(color) ? 0xFFFFFFFF : 0xDE000000;
	}

	private boolean isPressed(EventItem item)
	{
		// True only while a long-pressed occurrence waits for release or movement, so it is
		// outlined as pressed.
		return gesture == Gesture.LongPressed && downHit.target == Target.Event && downHit.event == item.event && downHit.recurrence == item.recurrence;
	}

	private void drawEventItem(Canvas canvas, EventItem item)
	{
		RectF rect = item.rect;
		int color = ColorTools.setFullAlpha(item.layer.getColor());
		// The dragged occurrence stays in place, faded, while its copy follows the finger.
		boolean dragged = gesture == Gesture.Dragging && dragHit.target == Target.Event && dragHit.event == item.event && dragHit.recurrence == item.recurrence;

		if (item.disabled || dragged) color = ColorTools.setAlpha(color, 0x50);

		boolean drawn = false;
		// A cached layout is used only for active, enabled, undragged items at least
		// minLayoutWidth by minLayoutHeight; all others, and any failure, get a plain rectangle.
		if (item.active && !item.disabled && !dragged && eventLayoutCache != null && rect.height() >= minLayoutHeightPx && rect.width() >= minLayoutWidthPx)
			drawn = drawEventLayout(canvas, item, color);

		if (!drawn)
		{
			fillPaint.setColor(color);
			canvas.drawRect(rect, fillPaint);

			if (item.active)
			{
				// separate overlapping lanes
				strokePaint.setColor(backgroundColor);
				// A background-coloured outline separates overlapping lanes.
				canvas.drawRect(rect, strokePaint);

				// Times are added from 3 text heights and the location from 4.5, so short items
				// show only the name.
				drawItemText(canvas, rect, item.event.getName(),
					(rect.height() >= 3.0f * textSizePx) ? timeLabel(item.startTimeMillis) + " - " + timeLabel(item.endTimeMillis) : null,
					(rect.height() >= 4.5f * textSizePx) ? item.event.getLocation() : null,
					item.disabled ? ColorTools.setAlpha(primaryTextColor, 0x80) : getTextColor(color));
			}
		}

		if (searchEventSet.contains(item.event))
		{
			// All occurrences of matching events get a thin outline; the current search result
			// gets a thicker one.
			highlightPaint.setStrokeWidth(isCurrentSearchResult(item) ? 3.0f * density : density);
			canvas.drawRect(rect, highlightPaint);
		}
		// Marked, edited, pressed and focused occurrences share the same outline.
		if (item.event == markedEvent || item.event == editEvent || isPressed(item)
			|| (item.event == focusedEvent && item.recurrence == focusedRecurrence))
			canvas.drawRect(rect, markPaint);
	}

	private boolean isCurrentSearchResult(EventItem item)
	{
		if (searchIndex < 0 || searchIndex >= searchResults.size()) return false;

		SearchResult result = searchResults.get(searchIndex);

		return result.event == item.event && result.recurrence == item.recurrence;
	}

	/**
	 * Draws up to three lines clipped into rect, starting below the header if the rect is cut.
	 */
	private void drawItemText(Canvas canvas, RectF rect, String line1, String line2, String line3, int color)
	{
		float top = Math.max(rect.top, headerHeightPx);
		// Nothing is drawn when not even one line fits below the header or across the width.
		if (rect.bottom - top < textSizePx + textPaddingPx || rect.width() < 2.0f * textPaddingPx + textSizePx) return;

		textPaint.setColor(color);
		canvas.save();
		canvas.clipRect(rect);

		float x = rect.left + textPaddingPx;
		float y = top + textPaddingPx / 2.0f + textSizePx;
		if (hasText(line1))
		{
			canvas.drawText(line1, x, y, textPaint);
			y += textSizePx * 1.25f;
		}
		if (hasText(line2) && y < rect.bottom)
		{
			canvas.drawText(line2, x, y, textPaint);
			y += textSizePx * 1.25f;
		}
		if (hasText(line3) && y < rect.bottom)
		{
			canvas.drawText(line3, x, y, textPaint);
		}

		canvas.restore();
	}

	/**
	 * Draws the event from the layout cache; a reduced layout (name only) is taken when the full
	 * one does not fit. Returns false when no layout is ready yet.
	 */
	private boolean drawEventLayout(Canvas canvas, EventItem item, int color)
	{
		try
		{
			RectF rect = item.rect;
			int width = (int) rect.width();
			EventLayoutCache.Recurrence recurrence = (item.event.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once) ?
				EventLayoutCache.Recurrence.Original : EventLayoutCache.Recurrence.Enabled;
			// Only recurring events get the recurrence icon; a one-time event passes 0.
			int imageSpan = (recurrence == EventLayoutCache.Recurrence.Original) ? 0 : getRecurrenceDrawable();

			LinearLayout linearLayout = eventLayoutCache.get(item.event, recurrence);
			if (linearLayout == null || linearLayout.getMeasuredWidth() != width)
				linearLayout = eventLayoutCache.add(item.event, recurrence, imageSpan, width, color, false);
			if (linearLayout == null)
			{
				missingLayouts = true;
				return false;
			}

			// When the full layout is taller than the item, the reduced variant is used if one can
			// be had; otherwise the full one is drawn and clipped.
			if (linearLayout.getMeasuredHeight() > rect.height())
			{
				LinearLayout reduced = eventLayoutCache.get(item.event, recurrence, 1);
				if (reduced == null || reduced.getMeasuredWidth() != width)
					reduced = eventLayoutCache.add(item.event, recurrence, 1, imageSpan, width, color, false);
				if (reduced != null) linearLayout = reduced;
			}

			// A layout was drawn, so the run of retry redraws starts over.
			layoutRetries = 0;
			drawLayout(canvas, linearLayout, rect);

			return true;
		}
		catch (Exception | Error e)
		{
			return false;
		}
	}

	private void drawLayout(Canvas canvas, LinearLayout linearLayout, RectF rect)
	{
		// The layout is laid out at its measured size and drawn translated to the item, clipped to
		// the item's rectangle.
		int measuredWidth = linearLayout.getMeasuredWidth();
		int measuredHeight = linearLayout.getMeasuredHeight();
		linearLayout.layout(0, 0, measuredWidth, measuredHeight);

		// long events keep their text visible below the header
		float top = rect.top;
		// Example: header at 40, rect from -100 to 300 and an 80 px layout give top 40; with
		// bottom 100 the top becomes 20, so the layout ends at the item's bottom.
		if (top < headerHeightPx) top = Math.min(headerHeightPx, rect.bottom - measuredHeight);

		canvas.save();
		canvas.clipRect(rect);
		// Fills the whole rectangle with the layout's background colour, so areas the layout does
		// not cover match it.
		fillPaint.setColor(((linearLayout.getBackground() instanceof android.graphics.drawable.ColorDrawable) ?
			((android.graphics.drawable.ColorDrawable) linearLayout.getBackground()).getColor() : fillPaint.getColor()));
		canvas.drawRect(rect, fillPaint);
		canvas.translate(rect.left, top);
		linearLayout.draw(canvas);
		canvas.restore();
	}

	private int getRecurrenceDrawable()
	{
		return useDarkTheme ? R.drawable.ic_menu_recurrences_dark : R.drawable.ic_menu_recurrences_text;
	}

	private void drawSelection(Canvas canvas)
	{
		long start;
		long end;

		// A live selection is snapped again each frame from the raw times; a pending one uses the
		// span stored when it finished.
		if (selectionActive)
		{
			start = getSelectionStart(selectionStartTime, selectionEndTime);
			end = getSelectionEnd(selectionStartTime, selectionEndTime);
		}
		else if (pendingSelection)
		{
			start = pendingSelectionStart;
			end = pendingSelectionEnd;
		}
		else
		{
			return;
		}

		tmpRect.set(activeLeft, timeToY(start), activeRight, timeToY(end));
		canvas.drawRect(tmpRect, selectionPaint);
		canvas.drawRect(tmpRect, selectionStrokePaint);

		if (selectionActive)
			drawItemText(canvas, tmpRect, selectionLabel(start, getSelectionDuration()), null, null, primaryTextColor);
	}

	private void drawTasks(Canvas canvas, int height)
	{
		// Skipped once the task column has scrolled completely off the left edge.
		if (taskRight <= 0.0f) return;

		canvas.save();
		canvas.clipRect(taskLeft, headerHeightPx, taskRight, height);

		for (int a = 0; a < taskItemCount; a++)
		{
			TaskItem item = taskItems.get(a);
			RectF rect = item.rect;
			// Tasks outside the visible part of the column are not drawn.
			if (rect.bottom < headerHeightPx || rect.top > height) continue;

			int color = ColorTools.setFullAlpha(item.layer.getColor());
			boolean dragged = gesture == Gesture.Dragging && dragHit.target == Target.Task && dragHit.task == item.task;
			if (dragged) color = ColorTools.setAlpha(color, 0x50);

			boolean drawn = false;
			// The dragged task is drawn faded as a plain rectangle, never from the cache.
			if (!dragged && taskLayoutCache != null) drawn = drawTaskLayout(canvas, item, color);

			if (!drawn)
			{
				fillPaint.setColor(color);
				canvas.drawRect(rect, fillPaint);
				drawItemText(canvas, rect, item.task.getName(), item.task.getDescription(), null, getTextColor(color));
			}

			if (item.task == markedTask || item.task == editTask || item.task == focusedTask
				|| (gesture == Gesture.LongPressed && downHit.target == Target.Task && downHit.task == item.task))
				canvas.drawRect(rect, markPaint);
		}

		canvas.restore();

		// Separator at the right edge of the task column, drawn after the clip is restored.
		canvas.drawLine(taskRight, headerHeightPx, taskRight, height, separatorPaint);
	}

	private boolean drawTaskLayout(Canvas canvas, TaskItem item, int color)
	{
		try
		{
			RectF rect = item.rect;
			int width = (int) rect.width();

			// The cached layout is rebuilt when the column width changed.
			LinearLayout linearLayout = taskLayoutCache.get(item.task);
			if (linearLayout == null || linearLayout.getMeasuredWidth() != width)
				linearLayout = taskLayoutCache.add(item.task, width, color, false);
			if (linearLayout == null)
			{
				missingLayouts = true;
				return false;
			}

			layoutRetries = 0;
			drawLayout(canvas, linearLayout, rect);

			return true;
		}
		catch (Exception | Error e)
		{
			return false;
		}
	}

	private void drawHeader(Canvas canvas, int width)
	{
		// The header is drawn after the time area and covers items scrolled above it.
		canvas.drawRect(0, 0, width, headerHeightPx, headerBackgroundPaint);
		canvas.drawLine(0, headerHeightPx, width, headerHeightPx, separatorPaint);

		float top = 2.0f * itemMarginPx;
		float bottom = headerHeightPx - 2.0f * itemMarginPx;

		for (int a = 0; a < passiveLayerList.size(); a++)
		{
			Layer layer = passiveLayerList.get(a);
			tmpRect.set(passiveLeft + a * passiveColumnWidthPx + itemMarginPx, top, passiveLeft + (a + 1) * passiveColumnWidthPx - itemMarginPx, bottom);
			// Headers entirely outside the view are skipped.
			if (tmpRect.right < 0.0f || tmpRect.left > width) continue;
			fillPaint.setColor(ColorTools.blendRGBFullAlpha(layer.getColor(), backgroundColor));
			canvas.drawRect(tmpRect, fillPaint);
			if (isLayerMarked(layer)) canvas.drawRect(tmpRect, markPaint);
		}

		for (int a = 0; a < activeLayerList.size(); a++)
		{
			Layer layer = activeLayerList.get(a);
			tmpRect.set(activeLeft + a * columnWidth + itemMarginPx, top, activeLeft + (a + 1) * columnWidth - itemMarginPx, bottom);
			if (tmpRect.right < 0.0f || tmpRect.left > width) continue;
			// headers are a paler tone than the events of the layer
			int color = ColorTools.blendRGBFullAlpha(layer.getColor(), backgroundColor);
			// The header being dragged is faded in place, like dragged events and tasks.
			if (gesture == Gesture.Dragging && dragHit.layer == layer && dragHit.target == Target.ActiveHeader) color = ColorTools.setAlpha(color, 0x50);
			fillPaint.setColor(color);
			canvas.drawRect(tmpRect, fillPaint);
			drawCenteredText(canvas, tmpRect, layer.getName(), getTextColor(color));
			if (isLayerMarked(layer)) canvas.drawRect(tmpRect, markPaint);
		}

		// With no active layers, an outlined "+" fills the single column; tapping it gives
		// Target.NewLayer.
		if (activeLayerList.isEmpty())
		{
			// placeholder for a first layer
			tmpRect.set(activeLeft + itemMarginPx, top, activeLeft + columnWidth - itemMarginPx, bottom);
			canvas.drawRect(tmpRect, selectionStrokePaint);
			drawCenteredText(canvas, tmpRect, "+", secondaryAccentColor);
		}
	}

	private boolean isLayerMarked(Layer layer)
	{
		// Marked, edited and long-pressed headers share the mark outline.
		return layer == markedLayer || layer == editLayer
			|| (gesture == Gesture.LongPressed && downHit.layer == layer && (downHit.target == Target.ActiveHeader || downHit.target == Target.PassiveHeader));
	}

	private void drawCenteredText(Canvas canvas, RectF rect, String text, int color)
	{
		if (!hasText(text)) return;

		textPaint.setColor(color);
		canvas.save();
		canvas.clipRect(rect);
		float textWidth = textPaint.measureText(text);
		// Centred when the text with padding fits; otherwise left-aligned at the padding and
		// clipped by the rectangle.
		float x = (textWidth + 2.0f * textPaddingPx <= rect.width()) ? rect.centerX() - textWidth / 2.0f : rect.left + textPaddingPx;
		canvas.drawText(text, x, rect.centerY() + textSizePx * 0.35f, textPaint);
		canvas.restore();
	}

	/**
	 * The dragged item follows the finger.
	 */
	private void drawDragItem(Canvas canvas)
	{
		int color;
		String text;

		switch (dragHit.target)
		{
		case Event:
			color = dragHit.layer.getColor();
			text = dragHit.event.getName();
			break;
		case Task:
			color = dragHit.layer.getColor();
			text = dragHit.task.getName();
			break;
		case ActiveHeader:
		case PassiveHeader:
			color = dragHit.layer.getColor();
			text = dragHit.layer.getName();
			break;
		default:
			return;
		}

		RectF rect = tmpRect;
		rect.set(dragHit.rect);
		// Short items are drawn at least minHitHeight tall so the dragged copy can be seen under
		// the finger.
		if (rect.height() < minHitHeightPx) rect.bottom = rect.top + minHitHeightPx;
		// The copy moves with the finger relative to the touch down point.
		rect.offset(dragX - downX, dragY - downY);

		// The copy is drawn slightly transparent; its text colour is chosen from the opaque
		// colour.
		color = ColorTools.setAlpha(color, 0xC0);
		fillPaint.setColor(color);
		canvas.drawRect(rect, fillPaint);
		if (dragOverBar) canvas.drawRect(rect, highlightPaint);
		drawItemText(canvas, rect, text, null, null, getTextColor(ColorTools.setFullAlpha(color)));
	}

	/**
	 * Called by the drag bar with its own canvas; draws the dragged item at the finger's screen
	 * position.
	 */
	@Override
	public void onDrawListener(Canvas canvas)
	{
		// Only while dragging; the bar asks on every redraw.
		if (gesture != Gesture.Dragging || extendTimeLineView == null) return;

		int[] extendLocation = { 0, 0 };
		int[] location = { 0, 0 };
		extendTimeLineView.getLocationOnScreen(extendLocation);
		getLocationOnScreen(location);

		canvas.save();
		// Shifts by this view's screen position relative to the bar, so the drag coordinates of
		// this view land in the same place on the bar's canvas.
		canvas.translate(location[0] - extendLocation[0], location[1] - extendLocation[1]);
		drawDragItem(canvas);
		canvas.restore();
	}

	// touch

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns false while in memory or disabled, so a disabled view lets touches pass through.
		if (inMemory || !isEnabled()) return false;

		if (scaleGestureDetector == null) createDetectors();
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		// The scale detector sees every event first, so a pinch can start in the middle of another
		// gesture.
		scaleGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onPointerDown();
			break;
		case MotionEvent.ACTION_MOVE:
			onMove(event);
			break;
		case MotionEvent.ACTION_UP:
			onUp(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelAllGestures();
			break;
		default:
			break;
		}

		// Claims the whole touch stream so later moves and the release arrive here.
		return true;
	}

	private void createDetectors()
	{
		scroller = new OverScroller(getContext());
		// Created on the first touch; a pinch start cancels a pending long press, drops a live
		// selection and ends a drag without a drop.
		scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
			{
				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector)
				{
					removeCallbacks(longPressRunnable);
					if (gesture == Gesture.Selecting) selectionActive = false;
					if (gesture == Gesture.Dragging) finishDrag(false, -1.0f, -1.0f);
					gesture = Gesture.Scaling;
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector detector)
				{
					zoomAround(detector.getFocusY(), detector.getScaleFactor());
					return true;
				}
			});
		// Quick scale (double tap then drag) is off, so a double tap stays a tap and onTap can
		// zoom.
		scaleGestureDetector.setQuickScaleEnabled(false);
	}

	private void onDown(MotionEvent event)
	{
		removeCallbacks(longPressRunnable);
		// A touch stops a running fling at once.
		if (scroller != null && !scroller.isFinished()) scroller.forceFinished(true);

		float x = event.getX();
		float y = event.getY();
		downX = lastX = dragX = x;
		downY = lastY = dragY = y;

		focusedEvent = null;
		focusedTask = null;

		// The hit is taken at the down point and is what the later tap, long press or drag refers
		// to.
		hitTest(x, y, downHit);
		gesture = Gesture.Pending;

		// While waiting for a selection, a touch in the band or columns starts selecting at once,
		// without waiting for a long press.
		if (awaitingEventSelection && y >= headerHeightPx && x >= bandLeft)
		{
			startSelection(y);
		}
		else
		{
			postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
		}

		invalidate();
	}

	private void onPointerDown()
	{
		removeCallbacks(longPressRunnable);

		// A second finger turns any gesture into scaling: a live selection is dropped and a drag
		// ends without a drop.
		if (gesture == Gesture.Selecting) selectionActive = false;
		if (gesture == Gesture.Dragging) finishDrag(false, -1.0f, -1.0f);

		gesture = Gesture.Scaling;
		invalidate();
	}

	private void onMove(MotionEvent event)
	{
		// Moves are ignored while scaling (the detector handles them) and after the gesture ended.
		if (gesture == Gesture.Scaling || gesture == Gesture.None) return;

		float x = event.getX();
		float y = event.getY();
		// Distance is measured from the down point, not from the last move.
		boolean moved = Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop;

		switch (gesture)
		{
		case Pending:
			if (moved)
			{
				removeCallbacks(longPressRunnable);
				gesture = Gesture.Scrolling;
				// A scroll that starts in the task column moves the tasks vertically instead of
				// the time axis.
				scrollTasks = (downHit.target == Target.Task || downHit.target == Target.TaskArea);
				float adx = Math.abs(x - downX);
				float ady = Math.abs(y - downY);
				// Locks direction when one axis is at least twice the other: dx 30, dy 10 scrolls
				// horizontally only, while dx 20, dy 15 scrolls both ways.
				scrollHorizontal = adx * 2.0f >= ady;
				scrollVertical = ady * 2.0f >= adx;
				requestDisallowIntercept();
				scrollByPixels(scrollHorizontal ? x - lastX : 0.0f, scrollVertical ? y - lastY : 0.0f, scrollTasks);
			}
			break;
		case LongPressed:
			if (moved) startDrag(x, y);
			break;
		case Selecting:
			// The selection end cannot go above the top of the time area.
			selectionEndTime = yToTime(Math.max(headerHeightPx, y));
			invalidate();
			break;
		case Dragging:
			dragX = x;
			dragY = y;
			// The bar is a separate view, so the raw screen y decides whether the finger is over
			// it.
			updateDragBar(isOverDragBar(event.getRawY(), y));
			invalidate();
			break;
		case Scrolling:
			scrollByPixels(scrollHorizontal ? x - lastX : 0.0f, scrollVertical ? y - lastY : 0.0f, scrollTasks);
			break;
		default:
			break;
		}

		lastX = x;
		lastY = y;
	}

	private void onUp(MotionEvent event)
	{
		removeCallbacks(longPressRunnable);

		float x = event.getX();
		float y = event.getY();

		switch (gesture)
		{
		case Pending:
			gesture = Gesture.None;
			// Release without moving and before the long-press timeout counts as a tap.
			onTap(x, y, event.getEventTime());
			break;
		case LongPressed:
			gesture = Gesture.None;
			// Release after a long press without moving opens the item's popup or dialog through
			// onLongClick.
			onLongClick();
			break;
		case Selecting:
			finishSelection(y);
			break;
		case Dragging:
			dragX = x;
			dragY = y;
			finishDrag(isOverDragBar(event.getRawY(), y), x, y);
			break;
		case Scrolling:
			// A scroll released with enough speed continues as a fling.
			fling();
			break;
		default:
			break;
		}

		// Every release ends the gesture and recycles the velocity tracker.
		gesture = Gesture.None;
		releaseVelocityTracker();
		invalidate();
	}

	private void requestDisallowIntercept()
	{
		ViewParent parent = getParent();
		if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
	}

	private void releaseVelocityTracker()
	{
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * A long press on an item waits for release (long click) or movement (drag); on empty time
	 * it starts the selection of a time span.
	 */
	private void onLongPress()
	{
		// Only a press still pending becomes a long press; a scroll or pinch started earlier wins.
		if (gesture != Gesture.Pending) return;

		switch (downHit.target)
		{
		case Event:
		case Task:
		case ActiveHeader:
		case PassiveHeader:
			gesture = Gesture.LongPressed;
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			invalidate();
			break;
		case ActiveArea:
		case PassiveArea:
		case Band:
			// Long pressing empty time, or the band, starts a selection at the down point.
			if (downY >= headerHeightPx)
			{
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				startSelection(downY);
			}
			break;
		default:
			break;
		}
	}

	private void onTap(float x, float y, long eventTime)
	{
		// The target comes from the down point, not from where the finger was released.
		HitResult hit = downHit;

		switch (hit.target)
		{
		case Event:
			if (onEventClickedListener != null) onEventClickedListener.onEventClicked(hit.event, hit.recurrence);
			break;
		case Task:
			if (onTaskClickedListener != null) onTaskClickedListener.onTaskClicked(hit.task);
			break;
		case ActiveHeader:
		case PassiveHeader:
			if (onLayerClickedListener != null) onLayerClickedListener.onLayerClicked(hit.layer, hit.active, false);
			break;
		case NewLayer:
			if (onLayerClickedListener != null) onLayerClickedListener.onLayerClicked(new Layer(primaryAccentColor), true, true);
			break;
		case ActiveArea:
		case PassiveArea:
		case Band:
			// a double tap on empty time zooms in
			if (eventTime - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
				&& Math.abs(x - lastTapX) < doubleTapSlop && Math.abs(y - lastTapY) < doubleTapSlop)
			{
				zoomAround(y, 2.0f);
				// Resetting the time keeps a third quick tap from zooming again.
				lastTapTime = 0L;
				return;
			}
			lastTapTime = eventTime;
			lastTapX = x;
			lastTapY = y;
			return;
		default:
			break;
		}

		// Taps on items and headers end any pending double tap.
		lastTapTime = 0L;
	}

	/**
	 * Release after a long press without moving. The view disables itself; the popup or dialog
	 * of the listener enables it again.
	 */
	private void onLongClick()
	{
		HitResult hit = downHit;

		switch (hit.target)
		{
		case Event:
			if (onEventLongClickedListener != null)
			{
				// The view is disabled first so no touch reaches it while the popup is open; the
				// text view is placed over the item as the popup's anchor.
				setEnabled(false);
				placeTextView(eventAnimationTextView, hit.rect, hit.event.getName(), hit.layer.getColor());
				onEventLongClickedListener.onEventLongClicked(hit.event, hit.recurrence, isReorderable(hit));
			}
			break;
		case Task:
			if (onTaskLongClickedListener != null)
			{
				setEnabled(false);
				placeTextView(taskAnimationTextView, hit.rect, hit.task.getName(), hit.layer.getColor());
				onTaskLongClickedListener.onTaskLongClicked(hit.task);
			}
			break;
		case ActiveHeader:
		case PassiveHeader:
			if (onLayerLongClickedListener != null)
			{
				setEnabled(false);
				placeTextView(layerAnimationTextView, hit.rect, hit.layer.getName(), hit.layer.getColor());
				onLayerLongClickedListener.onLayerLongClicked(hit.layer, hit.active, hit.index);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True when the occurrence overlaps another event of its column, so reordering changes
	 * something.
	 */
	private boolean isReorderable(HitResult hit)
	{
		// Uses the items of the layout made by hitTest at touch down; hit.index is the active
		// column.
		if (!hit.active) return false;

		for (int a = 0; a < eventItemCount; a++)
		{
			EventItem item = eventItems.get(a);
			if (item.active && item.column == hit.index && item.event != hit.event
				&& item.rect.top < hit.rect.bottom && hit.rect.top < item.rect.bottom)
				return true;
		}

		return false;
	}

	private void startSelection(float y)
	{
		removeCallbacks(longPressRunnable);

		gesture = Gesture.Selecting;
		selectionActive = true;
		pendingSelection = false;
		// Start and end are the same raw time at first; drawSelection snaps them, so even a
		// selection that does not move covers one step.
		selectionStartTime = selectionEndTime = yToTime(y);

		// The parent must not take over the touch while the span is being drawn.
		requestDisallowIntercept();

		if (onEventSelectionStartedListener != null) onEventSelectionStartedListener.onEventSelectionStarted();

		invalidate();
	}

	private void finishSelection(float y)
	{
		// Returns when a pinch or cancellation already dropped the selection.
		if (!selectionActive) return;

		selectionEndTime = yToTime(Math.max(headerHeightPx, y));
		long start = getSelectionStart(selectionStartTime, selectionEndTime);
		long end = getSelectionEnd(selectionStartTime, selectionEndTime);
		Event.Duration duration = getSelectionDuration();

		selectionActive = false;
		awaitingEventSelection = false;

		// kept on screen while the new event is edited
		pendingSelection = !activeLayerList.isEmpty();
		// The pending span is drawn only while there are active layers, where the new event can
		// go.
		pendingSelectionStart = start;
		pendingSelectionEnd = end;

		invalidate();

		// Called last, after the state is settled, so the listener sees a finished selection.
		if (onEventSelectionEndedListener != null) onEventSelectionEndedListener.onEventSelectionEnded(start, end, duration);
	}

	private void startDrag(float x, float y)
	{
		// Copies downHit, which later hit tests overwrite, while dragHit must hold the dragged
		// item until the drop.
		dragHit.set(downHit);
		gesture = Gesture.Dragging;
		dragX = x;
		dragY = y;
		dragOverBar = false;

		requestDisallowIntercept();

		switch (dragHit.target)
		{
		case Event:
			if (onEventDragStartedListener != null) onEventDragStartedListener.onEventDragStarted(dragHit.event, dragHit.recurrence);
			break;
		case Task:
			if (onTaskDragStartedListener != null) onTaskDragStartedListener.onTaskDragStarted(dragHit.task);
			break;
		case ActiveHeader:
		case PassiveHeader:
			if (onLayerDragStartedListener != null) onLayerDragStartedListener.onLayerDragStarted(dragHit.layer, dragHit.active);
			break;
		default:
			break;
		}

		invalidate();
		// The bar draws the dragged copy through onDrawListener and has to redraw to show it.
		if (extendTimeLineView != null) extendTimeLineView.invalidate();
	}

	/**
	 * A drop on the drag bar asks for removal (dialog); an event dropped elsewhere moves by the
	 * time dragged, keeping its length (a series moves as a whole); a task dropped on another task
	 * of its layer and a layer dropped on another header of its kind are reordered.
	 */
	private void finishDrag(boolean overBar, float x, float y)
	{
		HitResult hit = dragHit;
		// The gesture is set to None before listeners run, so they see no drag in progress.
		gesture = Gesture.None;
		// Clears the bar's active state whatever the drop result.
		updateDragBar(false);

		switch (hit.target)
		{
		case Event:
			if (overBar)
			{
				markedEvent = hit.event;
			}
			else if (x >= 0.0f)
			{
				// x below 0 means the drag was cancelled, so nothing moves. At zoom 1 and density
				// 1, a drop 100 px below the down point shifts by 100 / (400 px per day) = 6
				// hours. The whole event's start and end move, so a series moves together.
				long shift = yToTime(y) - yToTime(downY);
				if (shift != 0L)
				{
					hit.event.setStartAndEndTimeMillis(hit.event.getStartTimeMillis() + shift, hit.event.getEndTimeMillis() + shift);
					hit.event.modified();
					eventChanged(hit.event, hit.event.getLayer());
				}
			}
			if (onEventDragEndedListener != null) onEventDragEndedListener.onEventDragEnded(hit.event, hit.recurrence, overBar);
			break;
		case Task:
			if (overBar)
			{
				markedTask = hit.task;
			}
			else if (x >= 0.0f)
			{
				hitTest(x, y, tmpHit);
				// A task moves only when dropped on another task of its own layer, taking that
				// task's index.
				if (tmpHit.target == Target.Task && tmpHit.layer == hit.layer && tmpHit.task != hit.task) reorderTask(hit.task, tmpHit.index);
			}
			if (onTaskDragEndedListener != null) onTaskDragEndedListener.onTaskDragEnded(hit.task, overBar);
			break;
		case ActiveHeader:
		case PassiveHeader:
			// A drop on the bar asks for a dialog only when the layer can be deleted; otherwise
			// the drop does nothing.
			boolean dialog = overBar && hit.layer.isDeletable();
			if (dialog)
			{
				markedLayer = hit.layer;
			}
			else if (!overBar && x >= 0.0f)
			{
				// y is forced into the header row, so dropping a header lower down still picks the
				// column under the finger.
				hitTest(x, Math.min(y, headerHeightPx - 1.0f), tmpHit);
				// Reorders only within the same kind: an active header dropped on a passive one
				// does nothing.
				if (tmpHit.target == hit.target && tmpHit.layer != hit.layer)
				{
					if (hit.active) moveActiveLayer(hit.layer, tmpHit.index);
					else movePassiveLayer(hit.layer, tmpHit.index);
				}
			}
			if (onLayerDragEndedListener != null) onLayerDragEndedListener.onLayerDragEnded(hit.layer, hit.active, dialog);
			break;
		default:
			break;
		}

		dragHit.clear();
		invalidate();
		if (extendTimeLineView != null) extendTimeLineView.invalidate();
	}

	/**
	 * The drag bar slides over the top of the time line; without one the top dragBarHeight dp
	 * count.
	 */
	private boolean isOverDragBar(float rawY, float y)
	{
		if (extendTimeLineView != null)
		{
			// A hidden bar or one without height counts as not being hovered.
			if (!extendTimeLineView.isShown() || extendTimeLineView.getHeight() == 0) return false;

			int[] location = { 0, 0 };
			extendTimeLineView.getLocationOnScreen(location);

			// The finger counts as over the bar while its screen y is above the bar's bottom edge.
			return rawY < location[1] + extendTimeLineView.getHeight();
		}

		return y < dragBarHeightPx;
	}

	private void updateDragBar(boolean overBar)
	{
		dragOverBar = overBar;

		if (extendTimeLineView != null)
		{
			extendTimeLineView.setActive(overBar);
			extendTimeLineView.invalidate();
		}
	}

	private void scrollByPixels(float dx, float dy, boolean tasks)
	{
		if (dy != 0.0f)
		{
			if (tasks)
			{
				// Moving the finger down scrolls the tasks toward their top.
				taskOffsetDp -= dy / density;
				clampTaskOffset();
			}
			else
			{
				// Moving the finger down shows earlier times: at zoom 1 and density 1, 100 px down
				// moves timeOffset back 6 hours.
				timeOffset = clampTime(timeOffset - Math.round(dy / getPixelsPerMs()));
				scrolledAndZoomedToToday = false;
			}
		}

		if (dx != 0.0f)
		{
			// Moving the finger right scrolls back toward the task column.
			eventTaskOffsetDp -= dx / density;
			clampHorizontalOffset();
		}

		invalidate();
	}

	/**
	 * Zooms by factor keeping the time at y in place.
	 */
	private void zoomAround(float y, float factor)
	{
		if (Float.isNaN(factor) || factor <= 0.0f) return;

		// Keeps the time at y fixed: at density 1, y = 440 with the header at 40 and zoom going
		// from 1 to 2, the time at 440 is now 400 px below the new offset, so timeOffset moves
		// later by half the old visible span.
		long timeAtY = yToTime(y);
		timeZoom = clampZoom(timeZoom * factor);
		timeOffset = clampTime(timeAtY - Math.round((y - headerHeightPx) / getPixelsPerMs()));
		scrolledAndZoomedToToday = false;

		invalidate();
	}

	private void fling()
	{
		if (velocityTracker == null || scroller == null) return;

		velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
		float velocityX = scrollHorizontal ? velocityTracker.getXVelocity() : 0.0f;
		float velocityY = scrollVertical ? velocityTracker.getYVelocity() : 0.0f;

		if (Math.abs(velocityX) > minimumFlingVelocity || Math.abs(velocityY) > minimumFlingVelocity)
		{
			// Remembers whether the task column was scrolling, since scrollTasks may change before
			// the fling ends.
			flingTasks = scrollTasks;
			lastFlingX = 0;
			lastFlingY = 0;
			// The scroller starts at 0 with the velocity negated and wide bounds; computeScroll
			// applies only its position changes, and scrollByPixels does the clamping.
			scroller.fling(0, 0, (int) -velocityX, (int) -velocityY,
				Integer.MIN_VALUE / 4, Integer.MAX_VALUE / 4, Integer.MIN_VALUE / 4, Integer.MAX_VALUE / 4);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public void computeScroll()
	{
		if (scroller != null && scroller.computeScrollOffset())
		{
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			// The scroller's position change is negated back, so content keeps moving the way the
			// finger moved.
			scrollByPixels(-(x - lastFlingX), -(y - lastFlingY), flingTasks);
			lastFlingX = x;
			lastFlingY = y;
			postInvalidateOnAnimation();
		}
	}

	/**
	 * Stops all gestures silently (used when the view gets disabled).
	 */
	private void abortGestures()
	{
		// Unlike cancelAllGestures, no listener is called and a live selection is dropped without
		// a report.
		removeCallbacks(longPressRunnable);
		if (scroller != null) scroller.forceFinished(true);

		// If a drag was running, the bar's active state is cleared as well.
		if (gesture == Gesture.Dragging) updateDragBar(false);

		selectionActive = false;
		dragHit.clear();
		gesture = Gesture.None;
		releaseVelocityTracker();
	}

	/**
	 * Stops every gesture; an open selection ends with -1 and a drag ends without dialog.
	 */
	public void cancelAllGestures()
	{
		removeCallbacks(longPressRunnable);
		if (scroller != null) scroller.forceFinished(true);

		// The gesture is cleared before listeners are called, so calls back into the view see no
		// gesture in progress.
		Gesture cancelledGesture = gesture;
		gesture = Gesture.None;

		if (cancelledGesture == Gesture.Selecting && selectionActive)
		{
			selectionActive = false;
			awaitingEventSelection = false;
			// Reports -1 start and end so the listener can tell a cancelled selection from a real
			// one.
			if (onEventSelectionEndedListener != null) onEventSelectionEndedListener.onEventSelectionEnded(-1L, -1L, getSelectionDuration());
		}
		else if (cancelledGesture == Gesture.Dragging)
		{
			// x of -1 means no move and no reorder; listeners still get the drag end, with dialog
			// false.
			finishDrag(false, -1.0f, -1.0f);
		}

		selectionActive = false;
		releaseVelocityTracker();
		invalidate();
	}

	// selection of a new event

	public void awaitEventSelection()
	{
		// The next touch in the time area starts a selection directly; pressing no longer needs to
		// be long.
		awaitingEventSelection = true;
		pendingSelection = false;

		invalidate();
	}

	public boolean isAwaitingEventSelection()
	{
		return awaitingEventSelection;
	}

	public void cancelAwaitEventSelection()
	{
		// Unlike cancelAllGestures, no listener is called here.
		awaitingEventSelection = false;

		if (gesture == Gesture.Selecting)
		{
			gesture = Gesture.None;
			selectionActive = false;
		}

		invalidate();
	}

	// search

	/**
	 * Finds the events whose name, location or description contain text (ignoring case) and
	 * scrolls to the first one that has not ended; null ends the search.
	 */
	public void searchForText(String text)
	{
		// The text is lowercased once; matches lowercases each field with the same locale.
		searchText = (text == null) ? null : text.toLowerCase(Locale.getDefault());

		collectSearchResults();

		searchIndex = -1;
		if (!searchResults.isEmpty())
		{
			long now = System.currentTimeMillis();
			// Defaults to the last result, so when all matches have ended the latest one is shown.
			searchIndex = searchResults.size() - 1;
			for (int a = 0; a < searchResults.size(); a++)
			{
				if (searchResults.get(a).endTimeMillis >= now)
				{
					searchIndex = a;
					break;
				}
			}
			scrollToSearchResult();
		}

		invalidate();
	}

	/**
	 * Goes to the next (1), previous (-1) or current (0) result, wrapping around.
	 */
	public void searchNext(int direction)
	{
		int size = searchResults.size();
		if (size == 0) return;

		// Wraps both ways: with five results, next from index 4 goes to 0, and previous from 0
		// gives ((-1 % 5) + 5) % 5 = 4. Without a current result, any direction goes to index 0.
		searchIndex = (searchIndex < 0) ? 0 : (((searchIndex + direction) % size) + size) % size;

		scrollToSearchResult();
	}

	/**
	 * One-based index of the current result, 0 when there is none.
	 */
	public int getSearchResultIndex()
	{
		return (searchIndex < 0) ? 0 : searchIndex + 1;
	}

	public int getNumberOfSearchResults()
	{
		return searchResults.size();
	}

	private void scrollToSearchResult()
	{
		if (searchIndex < 0 || searchIndex >= searchResults.size()) return;

		SearchResult result = searchResults.get(searchIndex);
		scrollAndZoomToEvent(result.event, result.recurrence);
	}

	private boolean matches(String text)
	{
		return text != null && text.toLowerCase(Locale.getDefault()).contains(searchText);
	}

	private void collectSearchResults()
	{
		searchResults.clear();
		searchEventSet.clear();

		// An empty or null search text leaves both collections empty.
		if (!hasText(searchText)) return;

		long now = System.currentTimeMillis();
		ArrayList<Layer> layerList = new ArrayList<>(activeLayerList);
		layerList.addAll(passiveLayerList);

		for (Layer layer : layerList)
		{
			for (Event event : layer.getEventList())
			{
				// An event counts once when any of its name, location or description matches.
				if (!matches(event.getName()) && !matches(event.getLocation()) && !matches(event.getDescription())) continue;

				Event.StartAndEndTimeMillis startAndEndTimeMillis;
				if (event.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once)
				{
					startAndEndTimeMillis = new Event.StartAndEndTimeMillis(event.getStartTimeMillis(), event.getEndTimeMillis());
				}
				else
				{
					// For a series, the occurrence that getFirstStartAndEndTimeMillis finds from
					// now is used.
					startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(now, true);
					if (startAndEndTimeMillis == null)
					{
						int maxRecurrence = event.getMaxRecurrence();
						// When nothing is found from now, an endless series falls back to
						// occurrence 0 and a finite one to its last occurrence.
						startAndEndTimeMillis = event.getStartAndEndTimeMillis(maxRecurrence == Event.MaxRecurrence.Endless ? 0 : maxRecurrence);
					}
				}

				searchResults.add(new SearchResult(event, startAndEndTimeMillis.recurrence,
					startAndEndTimeMillis.startTimeMillis, startAndEndTimeMillis.endTimeMillis));
				searchEventSet.add(event);
			}
		}

		// Sorted by start time, so searchNext walks the results in time order.
		Collections.sort(searchResults, new Comparator<SearchResult>()
			{
				@Override
				public int compare(SearchResult result1, SearchResult result2)
				{
					return Long.compare(result1.startTimeMillis, result2.startTimeMillis);
				}
			});
	}

	/**
	 * Recollects the results after the layers changed, keeping the current one if possible.
	 */
	private void refreshSearch()
	{
		if (searchText == null) return;

		// The event of the current result, so the index can follow it after recollection.
		Event current = (searchIndex >= 0 && searchIndex < searchResults.size()) ? searchResults.get(searchIndex).event : null;

		collectSearchResults();

		// If the current event no longer matches, the old index is clamped into the new list.
		searchIndex = searchResults.isEmpty() ? -1 : Math.min(Math.max(searchIndex, 0), searchResults.size() - 1);
		for (int a = 0; current != null && a < searchResults.size(); a++)
		{
			if (searchResults.get(a).event == current)
			{
				searchIndex = a;
				break;
			}
		}
	}

	// editing

	public void startEditEvent(Event event, int dialogWidth, int dialogHeight, int screenHeight, int recurrence, Runnable onEditWindowVisible)
	{
		// A running gesture is ended before editing starts. The occurrence is scrolled into view
		// first, so the animation can start from its rectangle; if that occurrence is not laid
		// out, any visible occurrence is used.
		cancelAllGestures();

		editEvent = event;
		ensureEventVisible(event, recurrence);

		RectF from = getEventRect(event, recurrence);
		if (from == null) from = getEventRect(event);
		int color = (event != null && event.getLayer() != null) ? event.getLayer().getColor() : secondaryAccentColor;

		// onEditWindowVisible runs when the animation ends, or at once when there is no rectangle
		// to start from.
		animateTextView(eventAnimationTextView, event != null ? event.getName() : "", color, from,
			getDialogRect(dialogWidth, dialogHeight, screenHeight), onEditWindowVisible);
		invalidate();
	}

	/**
	 * The new event grows out of the selected time span.
	 */
	public void startEditNewEvent(Event event, int dialogWidth, int dialogHeight, int screenHeight, Runnable onEditWindowVisible)
	{
		cancelAllGestures();
		computeColumns();

		RectF from = null;
		if (pendingSelection)
			from = new RectF(activeLeft, timeToY(pendingSelectionStart), Math.min(activeRight, getWidth()), timeToY(pendingSelectionEnd));
		int color = (event != null && event.getLayer() != null) ? event.getLayer().getColor() : secondaryAccentColor;

		animateTextView(eventAnimationTextView, event != null ? event.getName() : "", color, from,
			getDialogRect(dialogWidth, dialogHeight, screenHeight), onEditWindowVisible);
		invalidate();
	}

	public void endEditEvent(Event event, int dialogWidth, int dialogHeight, int screenHeight, int recurrence)
	{
		if (event != null)
		{
			// The cached layout and visible list are dropped before the rectangle is looked up, so
			// the animation ends where the edited event now lies.
			if (eventLayoutCache != null) eventLayoutCache.remove(event);
			if (event.getLayer() != null) dirtyLayerSet.add(event.getLayer());
		}
		refreshSearch();

		RectF to = (event != null) ? getEventRect(event, recurrence) : null;
		if (to == null && event != null) to = getEventRect(event);
		int color = (event != null && event.getLayer() != null) ? event.getLayer().getColor() : secondaryAccentColor;

		editEvent = null;
		pendingSelection = false;

		animateTextView(eventAnimationTextView, event != null ? event.getName() : "", color,
			getDialogRect(dialogWidth, dialogHeight, screenHeight), to, null);
		invalidate();
	}

	public void startEditTask(Task task, int dialogWidth, int dialogHeight, int screenHeight, Runnable onEditWindowVisible)
	{
		cancelAllGestures();

		editTask = task;
		RectF from = getTaskRect(task);
		// A task off screen or above the header is scrolled into view first; focusedTask is
		// cleared again so only editTask outlines it.
		if (from == null || from.right < 0.0f || from.top > getHeight() || from.bottom < headerHeightPx)
		{
			scrollAndZoomToTask(task);
			focusedTask = null;
			from = getTaskRect(task);
		}
		int color = (task != null && task.getLayer() != null) ? task.getLayer().getColor() : secondaryAccentColor;

		animateTextView(taskAnimationTextView, task != null ? task.getName() : "", color, from,
			getDialogRect(dialogWidth, dialogHeight, screenHeight), onEditWindowVisible);
		invalidate();
	}

	/**
	 * The new task grows out of the task button (placed as in the activity's button layout).
	 */
	public void startEditNewTask(Task task, int dialogWidth, int dialogHeight, int screenHeight, boolean isLandscape, Runnable onEditWindowVisible)
	{
		cancelAllGestures();

		int color = (task != null && task.getLayer() != null) ? task.getLayer().getColor() : secondaryAccentColor;

		animateTextView(taskAnimationTextView, task != null ? task.getName() : "", color, getButtonRect(isLandscape ? 296 : 78, isLandscape ? 78 : 296),
			getDialogRect(dialogWidth, dialogHeight, screenHeight), onEditWindowVisible);
	}

	public void endEditTask(Task task, int dialogWidth, int dialogHeight, int screenHeight)
	{
		if (task != null && taskLayoutCache != null) taskLayoutCache.remove(task);
		// The edit may have added or removed tasks, changing the column height.
		clampTaskOffset();

		RectF to = (task != null) ? getTaskRect(task) : null;
		int color = (task != null && task.getLayer() != null) ? task.getLayer().getColor() : secondaryAccentColor;

		editTask = null;

		animateTextView(taskAnimationTextView, task != null ? task.getName() : "", color,
			getDialogRect(dialogWidth, dialogHeight, screenHeight), to, null);
		invalidate();
	}

	public void startEditActiveLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight, Runnable onEditWindowVisible)
	{
		startEditLayer(layer, dialogWidth, dialogHeight, screenHeight, onEditWindowVisible);
	}

	public void startEditPassiveLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight, Runnable onEditWindowVisible)
	{
		startEditLayer(layer, dialogWidth, dialogHeight, screenHeight, onEditWindowVisible);
	}

	public void startEditNewActiveLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight, boolean isLandscape, Runnable onEditWindowVisible)
	{
		startEditNewLayer(layer, dialogWidth, dialogHeight, screenHeight, isLandscape, onEditWindowVisible);
	}

	public void startEditNewPassiveLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight, boolean isLandscape, Runnable onEditWindowVisible)
	{
		startEditNewLayer(layer, dialogWidth, dialogHeight, screenHeight, isLandscape, onEditWindowVisible);
	}

	/**
	 * Ends editing; a new layer (not yet in a list) is added at the end of the active list.
	 */
	public void endEditActiveLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight)
	{
		endEditLayer(layer, activeLayerList, dialogWidth, dialogHeight, screenHeight);
	}

	public void endEditPassiveLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight)
	{
		endEditLayer(layer, passiveLayerList, dialogWidth, dialogHeight, screenHeight);
	}

	private void startEditLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight, Runnable onEditWindowVisible)
	{
		cancelAllGestures();

		editLayer = layer;
		scrollToLayer(layer);

		animateTextView(layerAnimationTextView, layer != null ? layer.getName() : "", layer != null ? layer.getColor() : secondaryAccentColor,
			getLayerRect(layer), getDialogRect(dialogWidth, dialogHeight, screenHeight), onEditWindowVisible);
		invalidate();
	}

	private void startEditNewLayer(Layer layer, int dialogWidth, int dialogHeight, int screenHeight, boolean isLandscape, Runnable onEditWindowVisible)
	{
		cancelAllGestures();

		animateTextView(layerAnimationTextView, layer != null ? layer.getName() : "", layer != null ? layer.getColor() : secondaryAccentColor,
			getButtonRect(isLandscape ? 156 : 78, 156 - (isLandscape ? 78 : 0)), getDialogRect(dialogWidth, dialogHeight, screenHeight), onEditWindowVisible);
	}

	private void endEditLayer(Layer layer, ArrayList<Layer> layerList, int dialogWidth, int dialogHeight, int screenHeight)
	{
		if (layer == null) return;

		// A layer in neither list is new: it is appended to the given list, marked dirty and
		// scrolled into view.
		if (!activeLayerList.contains(layer) && !passiveLayerList.contains(layer))
		{
			layerList.add(layer);
			dirtyLayerSet.add(layer);
			clampHorizontalOffset();
			scrollToLayer(layer);
		}

		// name and color may have changed
		removeLayerLayouts(layer);
		refreshSearch();

		editLayer = null;

		animateTextView(layerAnimationTextView, layer.getName(), layer.getColor(),
			getDialogRect(dialogWidth, dialogHeight, screenHeight), getLayerRect(layer), null);
		invalidate();
	}

	/**
	 * Rectangle of a floating button at (right - fromRight dp, bottom - fromBottom dp).
	 */
	private RectF getButtonRect(int fromRight, int fromBottom)
	{
		float width = getWidth() & 0x0FFFFFFF;
		float height = getHeight() & 0x0FFFFFFF;
		// Offsets are in dp from the right and bottom edges; the button is buttonSize dp square.
		float left = width - fromRight * density;
		float top = height - fromBottom * density;

		return new RectF(left, top, left + buttonSizePx, top + buttonSizePx);
	}

	/**
	 * Rectangle of a dialog centered on the screen, in view coordinates.
	 */
	private RectF getDialogRect(int dialogWidth, int dialogHeight, int screenHeight)
	{
		int width = getWidth() & 0x0FFFFFFF;
		int[] location = { 0, 0 };
		getLocationOnScreen(location);

		// The dialog is never wider than the view and at least 1 px in each direction.
		float w = Math.max(1, Math.min(dialogWidth, width > 0 ? width : dialogWidth));
		float h = Math.max(1, dialogHeight);
		float left = (width - w) / 2.0f;
		// Centred on the screen, then moved into view coordinates: a screen 2000 px tall, an 800
		// px dialog and the view at screen y 100 give top 500.
		float top = (screenHeight - h) / 2.0f - location[1];

		return new RectF(left, top, left + w, top + h);
	}

	// animation text views

	private void hideTextView(TextView textView)
	{
		if (textView != null) textView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Puts the text view over rect (view coordinates) with the item's text and color.
	 */
	private void placeTextView(TextView textView, RectF rect, CharSequence text, int color)
	{
		// Missing text view or rectangle means there is nothing to place.
		if (textView == null || rect == null) return;

		int fullColor = ColorTools.setFullAlpha(color);
		textView.setText(text);
		textView.setBackgroundColor(fullColor);
		textView.setTextColor(getTextColor(fullColor));
		setTextViewBounds(textView, rect);
		textView.setVisibility(View.VISIBLE);
	}

	private void setTextViewBounds(TextView textView, RectF rect)
	{
		// At least 1 px in each direction, so a zero-height item still gets a measurable view.
		int w = Math.max(1, Math.round(rect.width()));
		int h = Math.max(1, Math.round(rect.height()));

		ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
		if (layoutParams != null && (layoutParams.width != w || layoutParams.height != h))
		{
			layoutParams.width = w;
			layoutParams.height = h;
			textView.setLayoutParams(layoutParams);
		}

		// laid out at once, so a popup anchored to it sees the new size
		textView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		textView.layout(textView.getLeft(), textView.getTop(), textView.getLeft() + w, textView.getTop() + h);
		// The text views are siblings, so this view's own position is added to reach their
		// parent's coordinates.
		textView.setX(getX() + rect.left);
		textView.setY(getY() + rect.top);
	}

	/**
	 * Morphs the text view from one rect to the other, hides it and runs endAction; without text
	 * view or rects endAction runs at once.
	 */
	private void animateTextView(final TextView textView, CharSequence text, int color, final RectF from, final RectF to, final Runnable endAction)
	{
		// Ending a running animation first runs its end action before the new one starts.
		if (editAnimator != null) editAnimator.end();

		if (inMemory || textView == null || from == null || to == null)
		{
			hideTextView(textView);
			if (endAction != null) endAction.run();
			return;
		}

		placeTextView(textView, from, text, color);

		final RectF rect = new RectF();
		final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(animationDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					// Interpolates every edge linearly between the two rectangles over
					// animationDuration.
					float f = animation.getAnimatedFraction();
					rect.set(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
						from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
					setTextViewBounds(textView, rect);
				}
			});
		animator.addListener(new AnimatorListenerAdapter()
			{
				// Guards the end action so it runs once even if the animator reports its end more
				// than once.
				private boolean done = false;

				@Override
				public void onAnimationEnd(Animator animation)
				{
					if (done) return;
					done = true;

					// Only clears editAnimator if no newer animation has taken its place.
					if (editAnimator == animator) editAnimator = null;
					hideTextView(textView);
					if (endAction != null) endAction.run();
				}
			});

		editAnimator = animator;
		animator.start();
	}

	// keys

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Arrow keys move by an eighth of the height or half a column, page keys by 90% of the
		// time area, and zoom keys by 1.5 around the middle of the time area.
		int height = getHeight() & 0x0FFFFFFF;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			scrollByPixels(0.0f, height / 8.0f, false);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			scrollByPixels(0.0f, -height / 8.0f, false);
			return true;
		case KeyEvent.KEYCODE_PAGE_UP:
			scrollByPixels(0.0f, getTimeAreaHeight() * 0.9f, false);
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			scrollByPixels(0.0f, -getTimeAreaHeight() * 0.9f, false);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			scrollByPixels(columnWidth / 2.0f, 0.0f, false);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			scrollByPixels(-columnWidth / 2.0f, 0.0f, false);
			return true;
		case KeyEvent.KEYCODE_PLUS:
		case KeyEvent.KEYCODE_NUMPAD_ADD:
		case KeyEvent.KEYCODE_EQUALS:
		case KeyEvent.KEYCODE_ZOOM_IN:
			zoomAround(headerHeightPx + getTimeAreaHeight() / 2.0f, 1.5f);
			return true;
		case KeyEvent.KEYCODE_MINUS:
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
		case KeyEvent.KEYCODE_ZOOM_OUT:
			zoomAround(headerHeightPx + getTimeAreaHeight() / 2.0f, 1.0f / 1.5f);
			return true;
		case KeyEvent.KEYCODE_MOVE_HOME:
			scrollAndZoomToToday();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The keys handled in onKeyDown are also consumed on release, so their key-up does not go
		// on to other handlers.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_PLUS:
		case KeyEvent.KEYCODE_NUMPAD_ADD:
		case KeyEvent.KEYCODE_EQUALS:
		case KeyEvent.KEYCODE_ZOOM_IN:
		case KeyEvent.KEYCODE_MINUS:
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
		case KeyEvent.KEYCODE_ZOOM_OUT:
		case KeyEvent.KEYCODE_MOVE_HOME:
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
}
