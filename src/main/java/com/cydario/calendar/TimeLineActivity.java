package com.cydario.calendar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Activity hosting the timeline; a layer edit is shown either as an AlertDialog or inline in
 * dialogRoot, and only one edit view is tracked at a time through dialogViewShown.
 */
@SuppressWarnings("Convert2Diamond")
public class TimeLineActivity extends AppCompatActivity {
    public static final String ACTION_TEST_NOTIFICATION = "com.cydario.calendar.action.TEST_NOTIFICATION";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.cydario.calendar.action.UPDATE_NOTIFICATION";
    public static final String EVENT_RECURRENCE = "TimeLineActivity:eventRecurrence";
    public static final String EVENT_TASK_ID = "TimeLineActivity:eventTaskId";
    public static final String EVENT_TASK_UUID = "TimeLineActivity:eventTaskUUID";
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_UUID = "UUID";
    public static final String MARKET = "TimeLineActivity:market";
    public static final String OFFSET_EVENT_TASK = "TimeLineActivity:offsetEventTask";
    public static final String OFFSET_TASK = "TimeLineActivity:offsetTask";
    public static final String OFFSET_TIME = "TimeLineActivity:offsetTime";
    public static final String POST_NOTIFICATIONS_PERMISSION = "TimeLineActivity:postNotificationsPermission";
    public static final String READ_WRITE_CALENDAR_PERMISSION = "TimeLineActivity:readWriteCalendarPermission";
    public static final String SCHEDULE_EXACT_ALARM_PERMISSION_REQUESTS = "TimeLineActivity:scheduleExactAlarmPermissionRequests";
    public static final String SCHEDULE_EXACT_ALARM_PERMISSION_TIME = "TimeLineActivity:scheduleExactAlarmPermissionTime";
    private static final String SCHEME_PACKAGE = "package";
    public static final String SCROLLED_AND_ZOOMED_TO_TODAY = "TimeLineActivity:scrolledAndZoomedToToday";
    private static final String TAG = "Calendar";
    public static final String ZOOM_TIME = "TimeLineActivity:zoomTime";
    /**
     * These activity request codes must differ from each other to route activity results.
     */
    private static final int addAttachmentActivity = 1;
    private static final int addAttendeeActivity = 0;
    private static final String appName = "Calendar";
    public static final long baseAnimationDuration = 300L;
    private static final int dialogWidthEvent = 280;
    private static final int dialogWidthLayer = 280;
    private static final int dialogWidthTask = 280;
    public static final long dragBarHideShowAnimationDuration = 300L;
    private static final boolean enforceFullScreenDialog = false;
    private static final boolean enforceSmallViewSearch = false;
    private static final float fullScreenDialogHeightFactor = 0.9F;
    private static final float fullScreenDialogWidthFactor = 0.75F;
    private static final boolean hideRemove = true;
    private static final boolean hideStatusBar = false;
    private static final boolean hideUpDownArrows = true;
    public static final long imageButtonsHideShowAnimationDuration = 300L;
    private static final boolean log = false;
    /**
     * This limits how many times a permission is asked for before asking stops.
     */
    private static final int maxNumberOfPermissionRequests = 4;
    private static final int requestPostNotificationsPermission = 2;
    private static final int requestReadContactsPermission = 1;
    /**
     * The request codes 0, 1 and 2 must stay distinct so that permission results can be told
     * apart.
     */
    private static final int requestReadWriteCalendarPermission = 0;
    public static final boolean showInput = false;
    public static final boolean tutorial = false;
    public static final boolean tutorialData = false;
    public static final boolean tutorialEventData = true;
    public static final boolean tutorialTaskData = true;
    private static final String[] readWriteCalendarPermission =
            new String[]{ Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
    private static final String[] readContactsPermission = {Manifest.permission.READ_CONTACTS};
    private static final String[] postNotificationsPermission = {Manifest.permission.POST_NOTIFICATIONS};
    // constants
    /**
     * This array and the two icon arrays are parallel. An entry at one index in each makes up a
     * single drawer item, so they must keep the same order and length.
     */
    private static final Integer[] drawerTitleIds = new Integer[] { R.string.general_settings_label, R.string.general_help_label,
            R.string.general_about_label };
    private static final Integer[] drawerIconIds = new Integer[] { R.drawable.ic_menu_settings, R.drawable.ic_menu_help,
            R.drawable.ic_menu_info };
    private static final Integer[] drawerIconDarkIds = new Integer[] { R.drawable.ic_menu_settings_dark, R.drawable.ic_menu_help_dark,
            R.drawable.ic_menu_info_dark };

    private int tutorialMode = 0;
	// use dark theme
    // utilities
    /**
     * Picks the dark variant of the check icon when true.
     */
    boolean useDarkTheme = false;
	// color scheme
    int colorScheme = 0;
	// screen scale
    /**
     * Multiplies density-independent sizes into pixels; with the default of 1.0 they are used
     * unscaled.
     */
    float screenDensityScale = 1.0F;

	// list item height small
    private float listItemHeightSmall = 48;
    /**
     * Field initialisers run in textual order, so these derived values use the defaults above:
     * extraMargin = (48 - 40) / 2 = 4, the half height = 7, the left margin = 7 + 8 = 15, and the
     * top margin = 4 + 7 = 11. Changing a base value later does not update them.
     */
    private int extraMargin = (int) ((this.listItemHeightSmall - 40) / 2);
	// popup window extra size
    private float popupWindowExtraWidth = 14;
    private float popupWindowExtraHeight = 14;
    private int popupWindowExtraHeightHalf = (int) (popupWindowExtraHeight / 2);
	// popup window extra margins in pixels
    private int popupWindowExtraMarginLeft = (int) (popupWindowExtraHeight / 2 + 8);
    private int popupWindowExtraMarginTop = extraMargin + popupWindowExtraHeightHalf;

    private boolean hasReadWriteCalendarPermission = false;
    SyncStatus syncStatus = SyncStatus.Disabled;
    private boolean hasReadContactsPermission = false;
    private boolean hasPostNotificationsPermission = false;
    Advancement advancement = null;
    Snackbar snackbarShown = null;
    AlertDialog alertDialogShown = null;
    AlertDialog alertDialogShownPrime = null;
    private View dialogViewShown = null;
    private int dialogShownWidthLandscape = 0;
    private int dialogShownWidthPortrait = 0;
    // Keeps track of changes in the dialog view that was shown.
	// if the dialog content has been changed
    private boolean dialogViewChanged = false;
    /**
     * Set while an edit view is open and cleared on save or cancel, so a null value means no edit
     * is in progress.
     */
    private OnDialogViewCanceled onDialogViewCanceledListener = null;
    private int dialogWidthLayerLandscapeDensityScaled = dialogWidthLayer;
    /**
     * Last measured width of the layer dialog per orientation, kept so a reopened dialog is never
     * narrower than before; these are pixel values despite the name.
     */
    private int dialogWidthLayerPortraitDensityScaled = dialogWidthLayer;
    private int dialogWidthEventLandscapeDensityScaled = dialogWidthEvent;
    private int dialogWidthEventPortraitDensityScaled = dialogWidthEvent;
    private int dialogWidthTaskLandscapeDensityScaled = dialogWidthTask;
    private int dialogWidthTaskPortraitDensityScaled = dialogWidthTask;
    // Popup window shown.
	// popup window
    // The popup window currently shown, if any; cleared when it is dismissed.
    PopupWindow popupWindowShown = null;
    private int editEventRecurrence = 0;
    private long editEventStartTimeMillisMaxRecurrence = 0L;
    private final ArrayList<TextFullHistoryInteger> notificationList = new ArrayList<>();
    private NotificationAdapter notificationAdapter = null;
    private ListView notificationListView = null;
    private TextView noNotificationView = null;
    private TextView notificationIconView = null;
    private TextView addNotificationView = null;
    private final ArrayList<Attendee> attendeeList = new ArrayList<>();
    private AttendeeAdapter attendeeAdapter = null;
    private ListView attendeeListView = null;
    private TextView noAttendeeView = null;
    private TextView attendeeIconView = null;
    private TextView addAttendeeView = null;
    private final ArrayList<Attachment> attachmentList = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter = null;
    private ListView attachmentListView = null;
    private TextView noAttachmentView = null;
    private TextView attachmentIconView = null;
    private TextView addAttachmentView = null;
    // copy & paste
    private Event clipboardEvent = null;
    private boolean pasteFromClipboard = false;
    // views
    private Toolbar toolbar = null;
    private DrawerLayout drawerLayout = null;
    private ListView drawerListView = null;
    private SmoothActionBarDrawerToggle actionBarDrawerToggle = null;
    private RelativeLayout timeLineBackground = null;
	// timeline view
    TimeLineView timeLineView = null;
    private TextView timeLineLayerAnimationTextView = null;
    private TextView timeLineEventAnimationTextView = null;
    TextView timeLineTaskAnimationTextView = null;
    // Layout items.
    private ImageButton imageButton = null;
    private float imageButtonVerticalOffsetFullScreen = 0.0F;
    private float imageButtonVerticalOffsetWindow = 0.0F;
    private float imageButtonVerticalOffset = 0.0F;
    private SnackbarBehavior imageButtonSnackbarBehavior = null;
    private RelativeLayout imageButtonRelativeLayout = null;
    private TextView imageButtonTextView = null;
    private RedrawView imageButtonRedrawView = null;
    private ImageButton imageButtonTask = null;
    private RelativeLayout imageButtonTaskRelativeLayout = null;
    private TextView imageButtonTaskTextView = null;
    private RedrawView imageButtonTaskRedrawView = null;
    private ImageButton imageButtonEvent = null;
    private RelativeLayout imageButtonEventRelativeLayout = null;
    private TextView imageButtonEventTextView = null;
    private RedrawView imageButtonEventRedrawView = null;
    private ImageButton imageButtonLayer = null;
    private RelativeLayout imageButtonLayerRelativeLayout = null;
    private TextView imageButtonLayerTextView = null;
    private RedrawView imageButtonLayerRedrawView = null;
    private ImageButton imageButtonPasteEvent = null;
    private RelativeLayout imageButtonPasteEventRelativeLayout = null;
    private TextView imageButtonPasteEventTextView = null;
    private RedrawView imageButtonPasteEventRedrawView = null;
    private TextView tooltipTextView = null;
    private RelativeLayout dragBar = null;
    private ExtendTimeLineView dragBarMain = null;
    private LinearLayout dialogRoot = null;
    private ImageView findInCalendarItem = null;
    private ImageView syncLayersItem = null;
    private ImageView nextEventItem = null;
    private ImageView todayItem = null;
    private boolean imageButtonsShown = false;
    private boolean pasteImageButtonShown = false;
    private TextView searchDoneItem = null;
    private View searchSpaceItem = null;
    private EditText searchTextItem = null;
    private TextView searchResultItem = null;
    private ImageView searchForwardItem = null;
    private ImageView searchBackwardItem = null;
    private boolean customMenuItems = false;
    private boolean writeSettingsOnPause = true;
    private boolean writeLayersOnPause = true;
    // reschedules the next notification when asked to from outside
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(ACTION_UPDATE_NOTIFICATION) && timeLineView != null) {
                    NotificationReceiver.nextNotification(context, timeLineView.getActiveLayerList());
                }
            }
        }
    };
    private long dialogTooltipCounter = 0L;

    /**
     * Updates the sync toolbar icon and its content description from syncStatus, with dark
     * variants under the dark theme. Enabled and Synchronizing share the same icon and label.
     * Nothing happens while syncLayersItem is null.
     */
    final void setSyncIcon() {
        if (syncLayersItem != null) {
            int imageId;
            switch (syncStatus) {
                case Enabled:
                    imageId = R.drawable.ic_menu_sync45;
                    if (useDarkTheme) {
                        imageId = R.drawable.ic_menu_sync45_dark;
                    }
                    syncLayersItem.setImageDrawable(Calendar.getDrawable(this, imageId));
                    syncLayersItem.setContentDescription(getString(R.string.general_sync_layers_label));
                    return;
                case Synchronizing:
                    imageId = R.drawable.ic_menu_sync45;
                    if (useDarkTheme) {
                        imageId = R.drawable.ic_menu_sync45_dark;
                    }
                    syncLayersItem.setImageDrawable(Calendar.getDrawable(this, imageId));
                    syncLayersItem.setContentDescription(getString(R.string.general_sync_layers_label));
                    return;
                case Problem:
                    imageId = R.drawable.ic_menu_sync_problem;
                    if (useDarkTheme) {
                        imageId = R.drawable.ic_menu_sync_problem_dark;
                    }
                    syncLayersItem.setImageDrawable(Calendar.getDrawable(this, imageId));
                    syncLayersItem.setContentDescription(getString(R.string.general_sync_layers_problem_label));
                    return;
                case Disabled:
                    imageId = R.drawable.ic_menu_sync_disabled;
                    if (useDarkTheme) {
                        imageId = R.drawable.ic_menu_sync_disabled_dark;
                    }
                    syncLayersItem.setImageDrawable(Calendar.getDrawable(this, imageId));
                    syncLayersItem.setContentDescription(getString(R.string.general_sync_layers_disabled_label));
                    return;
            }
        }
    }

    private Bitmap todayIconBitmap = null;
    private final Paint todayIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Redraws the today icon with the current day of the month drawn over the themed drawable. On
     * OutOfMemoryError it falls back to the plain drawable.
     */
    private void setTodayIcon() {
        if (todayItem == null) {
            return;
        }
        int imageId = R.drawable.ic_menu_today;
        if (useDarkTheme) {
            imageId = R.drawable.ic_menu_today_dark;
        }
        final Drawable drawable = Calendar.getDrawable(this, imageId);
        try {
            final int width = drawable.getIntrinsicWidth();
            final int height = drawable.getIntrinsicHeight();
            // The bitmap and paint are set up once and reused on later calls. The bitmap keeps the
            // first drawable's intrinsic size, so a drawable of a different size would be clipped
            // or leave space.
            if (todayIconBitmap == null) {
                todayIconBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                todayIconPaint.setStyle(Paint.Style.FILL);
                todayIconPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                todayIconPaint.setTextSize(height * 0.4f);
            }
            final Canvas canvas = new Canvas(todayIconBitmap);
            // Clearing is required because the bitmap is reused. Otherwise the previous day's
            // digits would remain under the new ones.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            int colorId = R.color.light_icon;
            if (useDarkTheme) {
                colorId = R.color.dark_icon;
            }
            todayIconPaint.setColor(Calendar.getColor(this, colorId));
            final String dayOfMonth = Integer.toString(new GregorianCalendar().get(GregorianCalendar.DAY_OF_MONTH));
            // The text is centred horizontally from its measured width. The baseline sits at 65%
            // of the height, with the text size set at 40% of the height.
            canvas.drawText(dayOfMonth, (width - todayIconPaint.measureText(dayOfMonth)) * 0.5f, height * 0.65f, todayIconPaint);
            final Drawable imageDrawable = new BitmapDrawable(getResources(), todayIconBitmap);
            todayItem.setImageDrawable(imageDrawable);
        } catch (OutOfMemoryError e) {
            try {
                Snack.makeText(this, R.string.general_out_of_memory_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignore) {}
            todayItem.setImageDrawable(drawable);
        }
    }

    /**
     * The value is in pixels once computed. The default 17.5 is the unscaled value also used as
     * the fallback.
     */
    private float imageButtonTranslation = 17.5f;
    // finds the image offset at which a matrix-positioned icon best matches the centered one
    private float getImageButtonTranslation() {
        try {
            int size = (int) (70 * screenDensityScale);
            ImageButton imageButton = new ImageButton(this);
            imageButton.setImageResource(R.drawable.ic_menu_add_dark);
            imageButton.setBackgroundResource(R.drawable.circle);
            imageButton.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            imageButton.layout(0, 0, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Bitmap bitmap2 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Canvas canvas2 = new Canvas(bitmap2);
            imageButton.setScaleType(ImageView.ScaleType.CENTER);
            imageButton.draw(canvas);
            imageButton.setScaleType(ImageView.ScaleType.MATRIX);
            int r1 = 0, g1, b1, r2, g2, b2, which;
            // This local shadows the field. It starts at 15 undensity-scaled, but the first
            // iteration always replaces it, because any sum is below the initial minSum.
            float imageButtonTranslation = 15, imageButtonTranslationPrime;
            int minSum = Integer.MAX_VALUE, sum = minSum;
            // The loop stops early once a translation gives a sum of zero, which is an exact match
            // along the diagonal. Otherwise it keeps the first translation with the lowest sum. At
            // density 2 this tries 30, 30.5, ... up to 59.5 px.
            for (imageButtonTranslationPrime = 15 * screenDensityScale; sum > 0 && imageButtonTranslationPrime < 30 * screenDensityScale; imageButtonTranslationPrime += 0.25f * screenDensityScale) {
                Matrix matrix = new Matrix();
                matrix.postTranslate(imageButtonTranslationPrime, imageButtonTranslationPrime);
                imageButton.setImageMatrix(matrix);
                // The second canvas is drawn over without being cleared. That is enough here
                // because the opaque circle background is repainted each time.
                imageButton.draw(canvas2);
                sum = 0;
                // Only pixels on the main diagonal (x == y) are compared. The translation is
                // applied equally on both axes, so the diagonal tracks the shift cheaply.
                for (which = 0; which < size; which++) {
                    int color1 = bitmap.getPixel(which, which);
                    int color2 = bitmap2.getPixel(which, which);
                    r1 = ColorTools.getRed(color1);
                    g1 = ColorTools.getGreen(color1);
                    b1 = ColorTools.getBlue(color1);
                    r2 = ColorTools.getRed(color2);
                    g2 = ColorTools.getGreen(color2);
                    b2 = ColorTools.getBlue(color2);
                    int r = r1 - r2;
                    int g = g1 - g2;
                    int b = b1 - b2;
                    // This is the squared RGB distance per pixel, at most 3 * 255 * 255 = 195075.
                    // Summed over a diagonal of a few hundred pixels, it stays far below
                    // Integer.MAX_VALUE.
                    sum += r * r + g * g + b * b;
                }
                if (sum < minSum) {
                    minSum = sum;
                    imageButtonTranslation = imageButtonTranslationPrime;
                }
            }
            bitmap.recycle();
            bitmap2.recycle();
            return imageButtonTranslation;
        } catch (OutOfMemoryError e) {
            // If the bitmaps cannot be allocated, this falls back to the field's default of 17.5,
            // scaled to pixels.
            return 17.5f * screenDensityScale;
        }
    }

    private long tooltipCounter = 0;
    /**
     * Places the shared tooltip next to the view in the time line's coordinates. It appears after
     * 500 ms and hides after 1.5 s or 4 s. BOTTOM gravity puts it above the view, right-aligned.
     * RIGHT gravity puts it to the left of the view, and anything else puts it to the right.
     */
    final void showTooltip(final View view, final CharSequence text, int gravity, final boolean halfDuration) {
        if (timeLineView != null && tooltipTextView != null) {
            // Each call takes a new counter value. A delayed show or hide from an earlier call
            // sees a different value and does nothing, so only the latest tooltip is shown or
            // hidden.
            tooltipCounter++;
            final long actionTooltipCounter = tooltipCounter;
            int[] buttonLocationInWindow = new int[] {0, 0};
            view.getLocationOnScreen(buttonLocationInWindow);
            int[] timeLineLocationInWindow = new int[] {0, 0};
            timeLineView.getLocationOnScreen(timeLineLocationInWindow);
            tooltipTextView.setText(text);
            // Measuring with WRAP_CONTENT gives the text width before layout. That width is needed
            // to position the tooltip to the left of the view.
            tooltipTextView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // BOTTOM is tested before RIGHT, so a gravity carrying both bits is placed above the
            // view.
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                tooltipTextView.setX(buttonLocationInWindow[0] - timeLineLocationInWindow[0] - tooltipTextView.getMeasuredWidth() + view.getWidth());
                tooltipTextView.setY(buttonLocationInWindow[1] - timeLineLocationInWindow[1] - 48f * screenDensityScale);
            } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                tooltipTextView.setX(buttonLocationInWindow[0] - timeLineLocationInWindow[0] - tooltipTextView.getMeasuredWidth() - 24f * screenDensityScale);
                // The view height is halved in integer division before the float offsets are
                // added.
                tooltipTextView.setY(buttonLocationInWindow[1] - timeLineLocationInWindow[1] + view.getHeight() / 2 - 16f * screenDensityScale);
            } else {
                tooltipTextView.setX(buttonLocationInWindow[0] - timeLineLocationInWindow[0] + view.getWidth() + 24f * screenDensityScale);
                tooltipTextView.setY(buttonLocationInWindow[1] - timeLineLocationInWindow[1] + view.getHeight() / 2 - 16f * screenDensityScale);
            }
            tooltipTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tooltipCounter == actionTooltipCounter) {
                        tooltipTextView.setVisibility(View.VISIBLE);
                    }
                }
            }, 500);
            tooltipTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tooltipCounter == actionTooltipCounter) {
                        tooltipTextView.setVisibility(View.GONE);
                    }
                }
            }, halfDuration ? 1500 : 4000);
        }
    }

    /**
     * Callback used to cancel whichever layer editor is currently open.
     *
     * Callback run when the open editor is cancelled, by the cancel button or by the back key.
     */
    private interface OnDialogViewCanceled {
        @SuppressWarnings("unused")
        void onDialogViewCanceled();
    }

    // Classe simple per i dati delle notifiche
    /**
     * This is an immutable holder for a notification list entry.
     *
	 * Immutable row for the option lists: display text, full text, a history flag and the integer
	 * the lists are matched and sorted by.
	 *
     * One notification row: display text, full date text, whether that time is already past, and
     * the lead time in minutes (0 means on time).
     *
     * Holds a display text, a full text, a history flag and an integer value for one list entry.
     */
    private static class TextFullHistoryInteger {
        public final String text;
        public final String full;
        /**
         * True only when the option's reminder moment is already before now; always false when the
         * list was built with history set.
         */
        public final boolean history;
        public final int integer;
        
        public TextFullHistoryInteger(String text, String full, boolean history, int integer) {
            this.text = text;
            this.full = full;
            this.history = history;
            this.integer = integer;
        }
    }

    enum SyncStatus {
        Enabled,
        Synchronizing,
        Problem,
        Disabled
    }

    private void showTooltip(final int x, final CharSequence text, final boolean performAction) {
        if (timeLineView != null) {
            if (tooltipTextView != null) {
                // The captured counter value lets both delayed runnables check that no later show
                // or dismiss has happened in the meantime.
                final long actionTooltipCounter = ++tooltipCounter;
                tooltipTextView.setText(text);
                tooltipTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Centers the tooltip on x, then clamps it 16 dp inside both edges of the time
                // line. With density 2, a width of 1080 and a tooltip 200 wide, x = 100 gives 0,
                // raised to 32; x = 1070 gives 970, lowered to 848.
                tooltipTextView.setX(Math.max(Math.min(x - tooltipTextView.getMeasuredWidth() / 2, (float) timeLineView.getWidth() - (float) tooltipTextView.getMeasuredWidth() - 16 * screenDensityScale), 16 * screenDensityScale));
                tooltipTextView.setY(24 * screenDensityScale);
                // A newer tooltip request invalidates the pending show and hide actions
                tooltipTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tooltipCounter == actionTooltipCounter) {
                            tooltipTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 500);
                tooltipTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tooltipCounter == actionTooltipCounter) {
                            tooltipTextView.setVisibility(View.GONE);
                        }
                    }
                }, performAction ? 1500 : 4000);
            }
        }
    }

    final void dismissTooltip() {
        if (tooltipTextView == null) {
            return;
        }
        // Incrementing the counter cancels the pending show and hide runnables of the current
        // tooltip.
        ++tooltipCounter;
        tooltipTextView.setVisibility(View.GONE);
    }

    private void showDialogTooltip(final View layout, final TextView dialogTooltipTextView, final View view, final CharSequence text, final int gravity, final boolean performAction) {
        // A separate counter keeps dialog tooltips independent of the main tooltip, so dismissing
        // one does not cancel the other.
        final long actionDialogTooltipCounter = ++dialogTooltipCounter;
        int[] viewPos = {0, 0};
        view.getLocationOnScreen(viewPos);
        int[] dialogPos = {0, 0};
        layout.getLocationOnScreen(dialogPos);
        dialogTooltipTextView.setText(text);
        dialogTooltipTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With RIGHT in the gravity, the tooltip goes to the left of the view, ending 24 dp before
        // it; otherwise it starts 24 dp past the view's right edge.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            dialogTooltipTextView.setX(viewPos[0] - dialogPos[0] - dialogTooltipTextView.getMeasuredWidth() - 24 * screenDensityScale);
        } else {
            dialogTooltipTextView.setX(viewPos[0] - dialogPos[0] + view.getWidth() + 24 * screenDensityScale);
        }

        // Both positions are screen coordinates made relative to the dialog layout, so the tooltip
        // is placed inside the layout's own coordinate space.
        dialogTooltipTextView.setY(viewPos[1] - dialogPos[1] + view.getHeight() / 2 - 16 * screenDensityScale);
        dialogTooltipTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialogTooltipCounter == actionDialogTooltipCounter) {
                    dialogTooltipTextView.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
        dialogTooltipTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialogTooltipCounter == actionDialogTooltipCounter) {
                    dialogTooltipTextView.setVisibility(View.GONE);
                }
            }
        }, performAction ? 1500 : 4000);
    }

    private void dismissDialogTooltip(TextView dialogTooltipTextView) {
        // Same invalidation as dismissTooltip, so pending dialog tooltip runnables have no effect.
        ++dialogTooltipCounter;
        dialogTooltipTextView.setVisibility(View.GONE);
    }

    private void setOnTouchListener(View target, final View interceptTarget, final View invalidateTarget) {
        target.setOnTouchListener(new View.OnTouchListener() {
            // One flag per pointer id; ids at or above 32 are rejected below, so only the first 32
            // concurrent pointer ids can take part in a gesture.
            private final boolean[] isDownId = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
            private boolean gesture = false;
            private long refreshInstance = 0;
            private int refreshCounter = 0;

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                int action = event.getActionMasked();
                int pointerId = event.getPointerId(event.getActionIndex());
                if (pointerId < 0 || pointerId >= isDownId.length) {
                    return false;
                }
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    isDownId[pointerId] = true;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    for (int i = 0; i < isDownId.length; i++) {
                        isDownId[i] = false;
                    }
                    // CANCEL clears every pointer and ends any gesture at once, because no
                    // matching UP will follow.
                    interceptTarget.onTouchEvent(event);
                    interceptTarget.setClickable(false);
                    gesture = false;
                    return true;
                }

                // The leading pointer is the lowest id currently down, found before an UP clears
                // its flag, so a lifting pointer can still end the gesture it leads.
                int leadId = -1;
                for (int i = 0; i < isDownId.length; ++i) {
                    if (leadId == -1 && isDownId[i]) {
                        leadId = i;
                    }
                }
                if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)) {
                    isDownId[pointerId] = false;
                }
                if (leadId == -1) {
                    return false;
                }

                // MOVE events carry every pointer, so they are forwarded whatever their action
                // index; DOWN and UP only count when they belong to the leading pointer.
                if ((action == MotionEvent.ACTION_MOVE) || (pointerId == leadId)) {
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                        if (!gesture) {
                            interceptTarget.setClickable(true);
                            interceptTarget.onTouchEvent(event);
                            gesture = true;
                            // Bumping refreshInstance orphans any redraw loop from an earlier
                            // gesture, so at most one loop keeps rescheduling itself.
                            final long refreshInstanceKeep = ++refreshInstance;
                            // At one redraw per 10 ms, 200 ticks keep the target refreshing for
                            // about 2 seconds after the last DOWN, MOVE or UP, since each of these
                            // resets the counter.
                            refreshCounter = 200;
                            // Keep redrawing the target for a while after the last touch activity
                            invalidateTarget.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (refreshInstance == refreshInstanceKeep) {
                                        if (--refreshCounter > 0) {
                                            invalidateTarget.invalidate();
                                            invalidateTarget.postDelayed(this, 10);
                                        }
                                    }
                                }
                            }, 10);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (gesture) {
                            interceptTarget.onTouchEvent(event);
                            refreshCounter = 200;
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                        if (gesture) {
                            interceptTarget.onTouchEvent(event);
                            interceptTarget.setClickable(false);
                            gesture = false;
                            refreshCounter = 200;
                        }
                    }

                    return false;
                }

                // Events not coming from the leading pointer are ignored.
                return false;
            }
        });
    }

    private void setOnLongClickAndOnHoverListener(View target) {
        target.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Screens shorter than 400 dp lay the buttons out horizontally, so the tooltip is
                // placed below instead of beside them.
                if (getResources().getConfiguration().screenHeightDp < 400) {
                    showTooltip(view, view.getContentDescription(), Gravity.BOTTOM, false);
                } else {
                    showTooltip(view, view.getContentDescription(), Gravity.RIGHT, false);
                }
                return true;
            }
        });
        target.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View view, MotionEvent motionEvent) {
                // Entering or leaving a view first clears any tooltip, so a tooltip never outlives
                // the hover that showed it.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                    dismissTooltip();
                }
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                    if (getResources().getConfiguration().screenHeightDp < 400) {
                        showTooltip(view, view.getContentDescription(), Gravity.BOTTOM, true);
                    } else {
                        showTooltip(view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                }
                return true;
            }
        });
    }

    private void addTextChangedListener(TextView textEdit) {
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Spans are stripped after every edit, and any edit marks the dialog as changed.
                EditableTools.removeSpans(editable);
                dialogViewChanged = true;
            }
        });
    }

    private void showSearchAndSyncIcon() {
        if (findInCalendarItem != null) {
            findInCalendarItem.setVisibility(View.VISIBLE);
        }
        if (syncLayersItem != null) {
            syncLayersItem.setVisibility(View.VISIBLE);
            setSyncIcon();
        }
    }

    private void hideSearchAndSyncIcon() {
        if (findInCalendarItem != null) {
            findInCalendarItem.setVisibility(View.GONE);
        }
        if (syncLayersItem != null) {
            syncLayersItem.setVisibility(View.GONE);
        }
    }

    private void showLayerEventTaskImageButtonsAnimation() {
        // The paste button and the layer/event/task buttons share the corner, so the paste button
        // is hidden first.
        if (pasteImageButtonShown) {
            hidePasteEventImageButtonAnimation();
        }
        imageButtonLayerRelativeLayout.setVisibility(View.VISIBLE);
        // Event and task buttons need at least one active layer; with none, only the layer button
        // is shown.
        imageButtonEventRelativeLayout.setVisibility((timeLineView.getNumberOfActiveLayers() > 0) ? View.VISIBLE : View.GONE);
        imageButtonTaskRelativeLayout.setVisibility((timeLineView.getNumberOfActiveLayers() > 0) ? View.VISIBLE : View.GONE);
        final boolean horizontalButtons = getResources().getConfiguration().screenHeightDp < 400;
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(imageButtonsHideShowAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Matrix matrix = new Matrix();
                // The main button's icon turns by 45 degrees about its center, counterclockwise in
                // the horizontal layout and clockwise otherwise.
                matrix.postRotate((horizontalButtons ? -45.0f : 45.0f) * valueAnimator.getAnimatedFraction(), imageButton.getDrawable().getBounds().width() / 2f, imageButton.getDrawable().getBounds().height() / 2f);
                matrix.postTranslate(imageButtonTranslation, imageButtonTranslation);
                imageButton.setImageMatrix(matrix);
                if (horizontalButtons) {
                    // All three buttons start at the main button and move out together until each
                    // reaches its capped offset: 78, 148 and 218 dp, 70 dp apart. At fraction 0.5
                    // the shared offset is 109 dp, so task and event are at 109 and layer has
                    // already stopped at 78.
                    float taskX = timeLineView.getWidth() - (78 + 218 * valueAnimator.getAnimatedFraction() - 00) * screenDensityScale;
                    float eventX = timeLineView.getWidth() - (78 + Math.min(218 * valueAnimator.getAnimatedFraction(), 148) - 00) * screenDensityScale;
                    float layerX = timeLineView.getWidth() - (78 + Math.min(218 * valueAnimator.getAnimatedFraction(), 78) - 00) * screenDensityScale;
                    float newY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78) * screenDensityScale;
                    imageButtonTaskRelativeLayout.setX(taskX);
                    imageButtonTaskRelativeLayout.setY(newY);
                    imageButtonEventRelativeLayout.setX(eventX);
                    imageButtonEventRelativeLayout.setY(newY);
                    imageButtonLayerRelativeLayout.setX(layerX);
                    imageButtonLayerRelativeLayout.setY(newY);
                } else {
                    float newX = timeLineView.getWidth() - 78 * screenDensityScale;
                    // The vertical layout uses the same offsets along y, measured up from the
                    // bottom plus imageButtonVerticalOffset.
                    float taskY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78 + 218 * valueAnimator.getAnimatedFraction() - 00) * screenDensityScale;
                    float eventY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78 + Math.min(218 * valueAnimator.getAnimatedFraction(), 148) - 00) * screenDensityScale;
                    float layerY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78 + Math.min(218 * valueAnimator.getAnimatedFraction(), 78) - 00) * screenDensityScale;
                    imageButtonTaskRelativeLayout.setX(newX);
                    imageButtonTaskRelativeLayout.setY(taskY);
                    imageButtonEventRelativeLayout.setX(newX);
                    imageButtonEventRelativeLayout.setY(eventY);
                    imageButtonLayerRelativeLayout.setX(newX);
                    imageButtonLayerRelativeLayout.setY(layerY);
                }
                imageButton.invalidate();
                imageButtonTaskRelativeLayout.invalidate();
                imageButtonEventRelativeLayout.invalidate();
                imageButtonLayerRelativeLayout.invalidate();
            }
        });
        animator.start();
        // The flag is set as soon as the animation starts, not when it ends.
        imageButtonsShown = true;
    }

    private void hideLayerEventTaskImageButtonsAnimation() {
        final boolean horizontalButtons = getResources().getConfiguration().screenHeightDp < 400;
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(imageButtonsHideShowAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Matrix matrix = new Matrix();
                // Starts from the 45-degree angle left by the show animation and turns a further
                // 45 degrees, ending at 90 degrees.
                matrix.postRotate((horizontalButtons ? -45.0f : 45.0f) + (horizontalButtons ? -45.0f : 45.0f) * valueAnimator.getAnimatedFraction(), imageButton.getDrawable().getBounds().width() / 2f, imageButton.getDrawable().getBounds().height() / 2f);
                matrix.postTranslate(imageButtonTranslation, imageButtonTranslation);
                imageButton.setImageMatrix(matrix);
                // The buttons are hidden on the last frame, once they have folded back onto the
                // main button.
                if (valueAnimator.getAnimatedFraction() > 0.99f) {
                    imageButtonLayerRelativeLayout.setVisibility(View.GONE);
                    imageButtonEventRelativeLayout.setVisibility(View.GONE);
                    imageButtonTaskRelativeLayout.setVisibility(View.GONE);
                }
                if (horizontalButtons) {
                    // Runs the show offsets backwards: the offset goes from 218 to 0, and the caps
                    // make the layer button start moving last and the task button first.
                    float taskX = timeLineView.getWidth() - (78 + 218 * (1.0f - valueAnimator.getAnimatedFraction()) - 00) * screenDensityScale;
                    float eventX = timeLineView.getWidth() - (78 + Math.min(218 * (1.0f - valueAnimator.getAnimatedFraction()), 148) - 00) * screenDensityScale;
                    float layerX = timeLineView.getWidth() - (78 + Math.min(218 * (1.0f - valueAnimator.getAnimatedFraction()), 78) - 00) * screenDensityScale;
                    float newY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78) * screenDensityScale;
                    imageButtonTaskRelativeLayout.setX(taskX);
                    imageButtonTaskRelativeLayout.setY(newY);
                    imageButtonEventRelativeLayout.setX(eventX);
                    imageButtonEventRelativeLayout.setY(newY);
                    imageButtonLayerRelativeLayout.setX(layerX);
                    imageButtonLayerRelativeLayout.setY(newY);
                } else {
                    float newX = timeLineView.getWidth() - 78 * screenDensityScale;
                    float taskY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78 + 218 * (1.0f - valueAnimator.getAnimatedFraction()) - 00) * screenDensityScale;
                    float eventY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78 + Math.min(218 * (1.0f - valueAnimator.getAnimatedFraction()), 148) - 00) * screenDensityScale;
                    float layerY = timeLineView.getHeight() - (imageButtonVerticalOffset + 78 + Math.min(218 * (1.0f - valueAnimator.getAnimatedFraction()), 78) - 00) * screenDensityScale;
                    imageButtonTaskRelativeLayout.setX(newX);
                    imageButtonTaskRelativeLayout.setY(taskY);
                    imageButtonEventRelativeLayout.setX(newX);
                    imageButtonEventRelativeLayout.setY(eventY);
                    imageButtonLayerRelativeLayout.setX(newX);
                    imageButtonLayerRelativeLayout.setY(layerY);
                }
                imageButton.invalidate();
                imageButtonTaskRelativeLayout.invalidate();
                imageButtonEventRelativeLayout.invalidate();
                imageButtonLayerRelativeLayout.invalidate();
            }
        });
        animator.start();
        // Like the show animation, the state flips at the start of the animation.
        imageButtonsShown = false;
    }

    private void showImageButtonAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(imageButtonsHideShowAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float newX = timeLineView.getWidth() - 86 * screenDensityScale;
                // At fraction 0 the offset is 86 - 156 = -70 dp from the bottom, so the main
                // button starts 70 dp below the bottom edge and slides up to
                // imageButtonVerticalOffset + 86 dp.
                float newY = timeLineView.getHeight() - (imageButtonVerticalOffset + 86 - (imageButtonVerticalOffset + 156) * (1.0f - valueAnimator.getAnimatedFraction())) * screenDensityScale;
                imageButtonRelativeLayout.setX(newX);
                imageButtonRelativeLayout.setY(newY);
                // The content description is reused here as a "visible" marker.
                imageButtonRelativeLayout.setContentDescription("visible");
                float newX2 = timeLineView.getWidth() - 78 * screenDensityScale;
                // The folded layer, event and task buttons ride along 8 dp further in than the
                // main button, which keeps them stacked behind it.
                float newY2 = timeLineView.getHeight() - (imageButtonVerticalOffset + 78 - (imageButtonVerticalOffset + 156) * (1.0f - valueAnimator.getAnimatedFraction())) * screenDensityScale;
                imageButtonTaskRelativeLayout.setX(newX2);
                imageButtonTaskRelativeLayout.setY(newY2);
                imageButtonEventRelativeLayout.setX(newX2);
                imageButtonEventRelativeLayout.setY(newY2);
                imageButtonLayerRelativeLayout.setX(newX2);
                imageButtonLayerRelativeLayout.setY(newY2);

                imageButtonRelativeLayout.invalidate();
                imageButtonTaskRelativeLayout.invalidate();
                imageButtonEventRelativeLayout.invalidate();
                imageButtonLayerRelativeLayout.invalidate();
            }
        });
        animator.start();
    }

    /**
     * Pairs a display text with an index into the list it was built from.
     *
	 * Pairs a list label with its offset in minutes from the current start or end time.
	 *
	 * Pairs a label shown in the options list with the integer code of the recurrence frequency it
	 * stands for.
	 *
     * Pairs a display text with an integer value.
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
     * Hides the floating buttons. When they are open they collapse into the main button and
     * everything slides off the bottom; when already closed only the positions are animated into
     * the hidden place, so layout changes such as a new size of timeLineView are still followed.
     */
    private void hideImageButtonAnimation() {
        if (imageButtonsShown) {
            // Screens lower than 400 dp lay the extra buttons out in a row to the left of the main
            // button instead of a column above it.
            final boolean horizontalButtons = getResources().getConfiguration().screenHeightDp < 400;

            // Close image buttons.
            final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // Duration in ms.
            animator.setDuration(imageButtonsHideShowAnimationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                    Matrix matrix = new Matrix();
                    // The rotation runs from 45 to 90 degrees (or -45 to -90 for the horizontal
                    // row), pivoting about the drawable's centre; the translation is applied after
                    // the rotation so the pivot stays in drawable coordinates.
                    matrix.postRotate((horizontalButtons ? -45.0f : 45.0f) + (horizontalButtons ? -45.0f : 45.0f) * updatedAnimation.getAnimatedFraction(), imageButton.getDrawable().getBounds().width() / 2.0f, imageButton.getDrawable().getBounds().height() / 2.0f);
                    matrix.postTranslate(imageButtonTranslation, imageButtonTranslation);
                    imageButton.setImageMatrix(matrix);
                    if (updatedAnimation.getAnimatedFraction() > 0.99f) {
                        imageButtonLayerRelativeLayout.setVisibility(View.GONE);
                        imageButtonEventRelativeLayout.setVisibility(View.GONE);
                        // Buttons are removed from layout only once the animation has all but
                        // finished (fraction above 0.99), so they stay visible while sliding back;
                        // the exact value 1.0 is not relied on because the last reported fraction
                        // may fall short of it.
                        imageButtonTaskRelativeLayout.setVisibility(View.GONE);
                    }
                    float imageButtonX;
                    float imageButtonY;
                    imageButtonX = timeLineView.getWidth() - 86.0f * screenDensityScale;
                    // The main button slides down by (offset + 156) dp over the animation: at
                    // fraction 0 it sits 86 + offset dp above the bottom, at fraction 1 it sits 70
                    // dp below the bottom edge, off screen.
                    imageButtonY = timeLineView.getHeight() - (imageButtonVerticalOffset + 86.0f - (imageButtonVerticalOffset + 156.0f) * updatedAnimation.getAnimatedFraction()) * screenDensityScale;
                    imageButtonRelativeLayout.setX(imageButtonX);
                    imageButtonRelativeLayout.setY(imageButtonY);
                    // The content description marks the hidden state so that it can be read back
                    // from the view itself.
                    imageButtonRelativeLayout.setContentDescription("hidden");
                    if (horizontalButtons) {
                        // In the horizontal row the task button starts 218 dp further left than
                        // the others and ends 156 dp to the right of its base 78 dp, i.e. off
                        // screen; with density 2 and fraction 0.5 the distance from the right edge
                        // is (78 - 78 + 109) * 2 = 218 px.
                        imageButtonX = timeLineView.getWidth() - (78.0f - updatedAnimation.getAnimatedFraction() * 156.0f + (1.0f - updatedAnimation.getAnimatedFraction()) * 218.0f) * screenDensityScale;
                        // Capping the extra travel at 148 dp keeps the event button parked at its
                        // own slot until the task button has moved past it, so the three buttons
                        // collapse one after another instead of together.
                        float imageButtonX2 = timeLineView.getWidth() - (78.0f - updatedAnimation.getAnimatedFraction() * 156.0f + Math.min((1.0f - updatedAnimation.getAnimatedFraction()) * 218.0f, 148.0f)) * screenDensityScale;
                        // The layer button is capped at 78 dp, the nearest slot, so it is the last
                        // to start moving.
                        float imageButtonX3 = timeLineView.getWidth() - (78.0f - updatedAnimation.getAnimatedFraction() * 156.0f + Math.min((1.0f - updatedAnimation.getAnimatedFraction()) * 218.0f, 78.0f)) * screenDensityScale;
                        float imageButtonY2 = timeLineView.getHeight() - (imageButtonVerticalOffset + 78.0f) * screenDensityScale;
                        imageButtonTaskRelativeLayout.setX(imageButtonX);
                        imageButtonTaskRelativeLayout.setY(imageButtonY2);
                        imageButtonEventRelativeLayout.setX(imageButtonX2);
                        imageButtonEventRelativeLayout.setY(imageButtonY2);
                        imageButtonLayerRelativeLayout.setX(imageButtonX3);
                        imageButtonLayerRelativeLayout.setY(imageButtonY2);
                    }
                    else {
                        imageButtonX = timeLineView.getWidth() - 78.0f * screenDensityScale;
                        // The vertical stack mirrors the horizontal case: each button starts 218,
                        // 148 or 78 dp above the base and everything drops by (offset + 156) dp
                        // together with the main button.
                        float imageButtonY3 = timeLineView.getHeight() - (imageButtonVerticalOffset + 78.0f - (imageButtonVerticalOffset + 156.0f) * updatedAnimation.getAnimatedFraction() + (1.0f - updatedAnimation.getAnimatedFraction()) * 218.0f) * screenDensityScale;
                        float imageButtonY4 = timeLineView.getHeight() - (imageButtonVerticalOffset + 78.0f - (imageButtonVerticalOffset + 156.0f) * updatedAnimation.getAnimatedFraction() + Math.min((1.0f - updatedAnimation.getAnimatedFraction()) * 218.0f, 148.0f)) * screenDensityScale;
                        float imageButtonY5 = timeLineView.getHeight() - (imageButtonVerticalOffset + 78.0f - (imageButtonVerticalOffset + 156.0f) * updatedAnimation.getAnimatedFraction() + Math.min((1.0f - updatedAnimation.getAnimatedFraction()) * 218.0f, 78.0f)) * screenDensityScale;
                        imageButtonTaskRelativeLayout.setX(imageButtonX);
                        imageButtonTaskRelativeLayout.setY(imageButtonY3);
                        imageButtonEventRelativeLayout.setX(imageButtonX);
                        imageButtonEventRelativeLayout.setY(imageButtonY4);
                        imageButtonLayerRelativeLayout.setX(imageButtonX);
                        imageButtonLayerRelativeLayout.setY(imageButtonY5);
                    }
                    imageButtonRelativeLayout.invalidate();
                    imageButtonTaskRelativeLayout.invalidate();
                    imageButtonEventRelativeLayout.invalidate();
                    imageButtonLayerRelativeLayout.invalidate();
                }
            });
            animator.start();

            // The flag is cleared at once, not when the animation ends, so a second call during
            // the animation takes the else branch and only repositions the buttons.
            imageButtonsShown = false;
        }
        else {
            // Move image buttons into their hidden position.
            final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // Duration in ms.
            animator.setDuration(imageButtonsHideShowAnimationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                    float imageButtonX;
                    float imageButtonY;
                    imageButtonX = timeLineView.getWidth() - 86.0f * screenDensityScale;
                    imageButtonY = timeLineView.getHeight() - (imageButtonVerticalOffset + 86.0f - (imageButtonVerticalOffset + 156.0f) * updatedAnimation.getAnimatedFraction()) * screenDensityScale;
                    float imageButtonX2 = timeLineView.getWidth() - 78.0f * screenDensityScale;
                    // The extra buttons sit 8 dp nearer the right and bottom edges than the main
                    // button (78 versus 86), matching their open positions.
                    float imageButtonY2 = timeLineView.getHeight() - (imageButtonVerticalOffset + 78.0f - (imageButtonVerticalOffset + 156.0f) * updatedAnimation.getAnimatedFraction()) * screenDensityScale;
                    imageButtonRelativeLayout.setX(imageButtonX);
                    imageButtonRelativeLayout.setY(imageButtonY);
                    imageButtonRelativeLayout.setContentDescription("hidden");
                    imageButtonTaskRelativeLayout.setX(imageButtonX2);
                    imageButtonTaskRelativeLayout.setY(imageButtonY2);
                    imageButtonEventRelativeLayout.setX(imageButtonX2);
                    imageButtonEventRelativeLayout.setY(imageButtonY2);
                    imageButtonLayerRelativeLayout.setX(imageButtonX2);
                    imageButtonLayerRelativeLayout.setY(imageButtonY2);
                    imageButtonRelativeLayout.invalidate();
                    imageButtonTaskRelativeLayout.invalidate();
                    imageButtonEventRelativeLayout.invalidate();
                    imageButtonLayerRelativeLayout.invalidate();
                }
            });
            animator.start();
        }
    }

    private void showPasteEventImageButtonAnimation() {
        // Open paste event image button.
        imageButtonPasteEventRelativeLayout.setVisibility(View.VISIBLE);
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Duration in ms.
        animator.setDuration(imageButtonsHideShowAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                // Slides the paste button in from 148 dp right of its resting place, 78 dp from
                // the right edge, at a fixed 28 dp from the top.
                float imageButtonPasteEventX = timeLineView.getWidth() - (78.0f - (1.0f - updatedAnimation.getAnimatedFraction()) * 148.0f) * screenDensityScale;
                float imageButtonPasteEventY = 28.0f * screenDensityScale;
                imageButtonPasteEventRelativeLayout.setX(imageButtonPasteEventX);
                imageButtonPasteEventRelativeLayout.setY(imageButtonPasteEventY);
                imageButtonPasteEventRelativeLayout.invalidate();
            }
        });
        animator.start();

        pasteImageButtonShown = true;
    }

    private void hidePasteEventImageButtonAnimation() {
        // Close paste event image button.
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Duration in ms.
        animator.setDuration(imageButtonsHideShowAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                // Made GONE only at the end so the slide out to the right stays visible.
                if (updatedAnimation.getAnimatedFraction() > 0.99f) {
                    imageButtonPasteEventRelativeLayout.setVisibility(View.GONE);
                }
                float imageButtonPasteEventX = timeLineView.getWidth() - (78.0f - updatedAnimation.getAnimatedFraction() * 148.0f) * screenDensityScale;
                float imageButtonPasteEventY = 28.0f * screenDensityScale;
                imageButtonPasteEventRelativeLayout.setX(imageButtonPasteEventX);
                imageButtonPasteEventRelativeLayout.setY(imageButtonPasteEventY);
                imageButtonPasteEventRelativeLayout.invalidate();
            }
        });
        animator.start();

        // Set immediately, so the flag describes the target state while the animation is still
        // running.
        pasteImageButtonShown = false;
    }

    private void showDragBarAnimation() {
        // Open drag bar.
        dragBar.setY(dragBar.getHeight() > 0 ? dragBar.getHeight() : (int) (64.0f * screenDensityScale));
        dragBar.setVisibility(View.VISIBLE);
        dragBar.invalidate();
        dragBarMain.invalidate();

        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

        // Assign animator.
        animator.setDuration(dragBarHideShowAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                // Y runs from minus the height to 0, dropping the bar in from above the top edge.
                float currentDragBarY = (updatedAnimation.getAnimatedFraction() - 1.0f) * (dragBar.getHeight() > 0 ? dragBar.getHeight() : (int) (64.0f * screenDensityScale));

                dragBar.setY(currentDragBarY);
                dragBar.invalidate();
                dragBarMain.invalidate();
            }
        });
        animator.start();
    }

    private void hideDragBarAnimation() {
        // The close starts 300 ms later, which is as long as one animation, so a show animation
        // started just before can finish first.
        timeLineView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Close drag bar.
                final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                // Duration in ms.
                animator.setDuration(dragBarHideShowAnimationDuration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                        // Unlike the show animation there is no 64 dp fallback here; a height of 0
                        // leaves the bar at Y 0 until it is hidden.
                        float currentDragBarY = -updatedAnimation.getAnimatedFraction() * dragBar.getHeight();

                        dragBar.setY(currentDragBarY);
                        if (updatedAnimation.getAnimatedFraction() > 0.99f) {
                            dragBar.setVisibility(View.GONE);
                        }
                        dragBar.invalidate();
                        dragBarMain.invalidate();
                    }
                });
                animator.start();
            }
        }, dragBarHideShowAnimationDuration);
    }

    /**
     * A registered cancel listener takes over completely; the default teardown below runs only
     * when none is set, and the listener is then responsible for cleanup.
     */
    private void cancelDialogView() {
        if (onDialogViewCanceledListener != null) {
            onDialogViewCanceledListener.onDialogViewCanceled();
        }
        else {
            hideSoftKeyboard();

            // Inline dialogs live in dialogRoot and disable timeLineView while shown, so
            // timeLineView is enabled again as the views are removed.
            if (dialogRoot.getChildCount() > 0) {
                dialogRoot.setVisibility(View.GONE);
                try {
                    dialogRoot.removeAllViews();
                } catch (Exception | Error e) {
                    // Cannot remove all views.
                }
                timeLineView.setEnabled(true);
                dialogRoot.invalidate();
            }
            if (alertDialogShown != null) {
                try {
                    // The view is detached from its parent before dismissing, so it can be
                    // attached to another dialog later without an existing parent.
                    ViewParent parent = dialogViewShown.getParent();
                    if (parent instanceof FrameLayout) {
                        ((FrameLayout) parent).removeAllViews();
                    }
                    else if (parent instanceof LinearLayout) {
                        ((LinearLayout) parent).removeAllViews();
                    }
                    else if (parent instanceof RelativeLayout) {
                        ((RelativeLayout) parent).removeAllViews();
                    }
                } catch (Exception | Error e) {
                    // Cannot remove all views.
                }

                try {
                    alertDialogShown.dismiss();
                } catch (Exception | Error e) {
                    // Cannot dismiss.
                }
                alertDialogShown = null;
                timeLineView.setEnabled(true);
            }
            showSearchAndSyncIcon();
            showImageButtonAnimation();

            // Resetting the dialog state last means a later cancel finds no shown dialog and only
            // does the default restore work.
            dialogViewShown = null;
            dialogShownWidthPortrait = 0;
            dialogShownWidthLandscape = 0;
            dialogViewChanged = false;

            onDialogViewCanceledListener = null;
        }
    }

    /**
     * Builds the label for a calendar: "account/display" when the two names differ, only one of
     * them when they match or one is null, and the numeric id when both are null; multiLine puts a
     * line break after the slash.
     */
    private static String getExternalCalenderName(ExternalCalendar externalCalendar, boolean multiLine) {
        if (externalCalendar.accountName != null && externalCalendar.calendarDisplayName != null) {
            if (externalCalendar.accountName.equals(externalCalendar.calendarDisplayName)) {
                return externalCalendar.accountName;
            }
            else {
                return externalCalendar.accountName + (multiLine ? "/\n" : "/") + externalCalendar.calendarDisplayName;
            }
        }
        else if (externalCalendar.accountName != null) {
            return externalCalendar.accountName;
        }
        else if (externalCalendar.calendarDisplayName != null) {
            return externalCalendar.calendarDisplayName;
        }
        return Long.toString(externalCalendar.id);
    }

    /**
     * Shows a popup for choosing the calendar a layer is synchronised with. Only a new layer
     * offers a choice; for an existing layer the one entry only reports the current state, and
     * clicking it just flags the dialog as changed. Long.MAX_VALUE as the layer id means no
     * synchronisation.
     */
    private void selectId(Layer layer, TextView idView, boolean newLayer, int availHeight) {
        try {
            int selectedIndex;

            LayoutInflater inflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            View popupView = inflater.inflate(R.layout.options_layout, null);

            ListView optionsListView = popupView.findViewById(R.id.options_listview);

            List<ExternalCalendar> externalCalendarList = null;
            List<TextInteger> textIntegerList = new ArrayList<TextInteger>();

            if (newLayer) {
                externalCalendarList = new ArrayList<ExternalCalendar>();
            }

            ExternalCalendar selectedExternalCalendar = null;
            if (newLayer && hasReadWriteCalendarPermission) {
                Set<Long> externalCalendarIds = new HashSet<Long>();
                // Ids already used by active or passive layers are collected, so they are passed
                // to the lookup together with the calendar list request.
                externalCalendarIds.addAll(Layer.getIdSet(timeLineView.getActiveLayerList()));
                externalCalendarIds.addAll(Layer.getIdSet(timeLineView.getPassiveLayerList()));

                externalCalendarList.addAll(ExternalCalendar.getExternalCalendarList(this, true, externalCalendarIds));
                int index = 0;
                int foundIndex = -1;
                for (ExternalCalendar externalCalendar : externalCalendarList) {
                    if (externalCalendar.id == layer.getId()) {
                        foundIndex = index;
                    }
                    // The integer is the index into externalCalendarList; the click handler relies
                    // on list position equalling that index.
                    textIntegerList.add(new TextInteger(getString(R.string.general_synchronize_with, getExternalCalenderName(externalCalendar, true)), index));
                    ++index;
                }
                // The last item is the no synchronization option.
                textIntegerList.add(new TextInteger(getString(R.string.general_no_synchronization), -1));

                // Without a matching calendar the no synchronization option is selected.
                selectedIndex = layer.getId() != Long.MAX_VALUE && foundIndex != -1 ? foundIndex : textIntegerList.size() - 1;
            }
            else {
                if (layer.getId() == Long.MAX_VALUE) {
                    textIntegerList.add(new TextInteger(getString(R.string.general_no_synchronization), -1));
                }
                else {
                    if (hasReadWriteCalendarPermission) {
                        selectedExternalCalendar = ExternalCalendar.getExternalCalendar(this, layer.getId());
                    }
                    if (selectedExternalCalendar != null) {
                        textIntegerList.add(new TextInteger(getString(R.string.general_synchronize_with, getExternalCalenderName(selectedExternalCalendar, true)), 0));
                    }
                    else {
                        textIntegerList.add(new TextInteger(getString(R.string.general_synchronization_disabled), -1));
                    }
                }
                selectedIndex = 0;
            }
            optionsListView.setAdapter(new TextIntegerAdapter(this, R.layout.text2integeradapter_layout, textIntegerList, selectedIndex, true));

            optionsListView.setSelection(selectedIndex);

            // The number of rows is what fits in availHeight after the popup padding, but
            // never more than the entries; with 100 dp free, 4 dp padding and 48 dp rows that
            // gives 2 rows. A negative or zero value is possible when too little space is left.
            int noOfRows = Math.min((int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall), textIntegerList.size());

            final PopupWindow popupWindow = new PopupWindow(popupView, Math.min((int) (392 * screenDensityScale + popupWindowExtraWidth), timeLineView.getWidth() - (int) popupWindowExtraWidth), (int) (listItemHeightSmall * noOfRows + popupWindowExtraHeight), true);
            // When every row fits, wrap content is used instead of the computed fixed height.
            if (noOfRows == textIntegerList.size()) {
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the reference on dismiss keeps popupWindowShown pointing only at a
                    // popup that is still open.
                    popupWindowShown = null;
                }
            });

            final List<ExternalCalendar> externalCalendarListKeep = externalCalendarList;
            final List<TextInteger> textIntegerListKeep = textIntegerList;
            final Layer layerKeep = layer;
            final TextView idViewKeep = idView;
            final boolean newLayerKeep = newLayer;
            optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    if (position < textIntegerListKeep.size()) {
                        if (newLayerKeep) {
                            ExternalCalendar externalCalendar;
                            // Positions past the calendar list are the trailing no synchronization
                            // entry, which maps to Long.MAX_VALUE.
                            if (position < externalCalendarListKeep.size()) {
                                externalCalendar = externalCalendarListKeep.get(position);
                            }
                            else {
                                externalCalendar = null;
                            }
                            if (externalCalendar == null) {
                                layerKeep.setId(Long.MAX_VALUE);
                                idViewKeep.setText(R.string.general_no_synchronization);
                            }
                            else {
                                layerKeep.setId(externalCalendar.id);
                                idViewKeep.setText(getString(R.string.general_synchronize_with, getExternalCalenderName(externalCalendar, false)));
                            }
                        }
                        dialogViewChanged = true;
                    }
                    popupWindow.dismiss();
                }
            });
            popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            popupWindowShown = popupWindow;
            // The negative offsets place the popup over idView instead of below it, making up for
            // the window background margins.
            popupWindow.showAsDropDown(idView, -popupWindowExtraMarginLeft, -idView.getHeight() - popupWindowExtraMarginTop);
        } catch (InflateException e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error e1) {
            }
        } catch (Exception | Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error e1) {
            }
        }
    }

    /**
     * Shows a color palette as a popup beside colorView; picking a color sets it on the layer and
     * recolors colorView. Any inflation or display failure is reported with a snack instead of
     * propagating.
     */
    private void selectColor(Layer layer, TextView colorView, int availHeight) {
        try {
            View layout = Calendar.getLayoutInflater(this,  useDarkTheme, colorScheme).inflate(R.layout.palette_layout, null);

            GridView palette = layout.findViewById(R.id.palette_gridview);

            List<Integer> colorList = Colors.getColorList(this);
            // indexOf gives -1 when the layer's color is not in the list, and then no grid cell is
            // preselected.
            int colorGridPosition = colorList.indexOf(layer.getColor());
            palette.setAdapter(new PaletteAdapter(this, R.layout.paletteadapter_layout, colorList, colorGridPosition));
            if(colorGridPosition != -1)
                palette.setSelection(colorGridPosition);

            float extraSpace = availHeight - popupWindowExtraHeight;
            // Rows of 48 dp fit into the height left over after the popup's extra height. For
            // example, a 200 px layer view with 40 px extra height at scale 2 gives 160 / 96,
            // which is 1 row.
            int rows = (int)(extraSpace / (48 * screenDensityScale));
            int yOffset;
            // A single row is widened to two, and the popup is shifted up by one row
            if(rows == 1) {
                // Rows of zero or below are not corrected and give a popup no taller than the
                // extra height.
                yOffset = -(int)(48 * screenDensityScale);
                rows++;
            } else
                yOffset = 0;

            final PopupWindow popupWindow = new PopupWindow(layout,
                    Math.min((int) (240 * screenDensityScale + popupWindowExtraWidth), timeLineView.getWidth() - (int) popupWindowExtraWidth),
                    (int) (48 * rows * screenDensityScale + popupWindowExtraHeight),
                    true);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clears the shown-popup reference however the popup closes.
                    popupWindowShown = null;
                }
            });

            palette.setOnItemClickListener((parent, view, position, id) -> {
                // Clicks past the end of the color list only close the popup.
                if (position < colorList.size()) {
                    int color = colorList.get(position);
                    layer.setColor(color);
                    colorView.setBackgroundColor(color);
                    colorView.setTextColor(Calendar.getColor(this, ColorTools.isColorDark(color) ? R.color.dark_primary_text : R.color.light_primary_text));
                    dialogViewChanged = true;
                }

                popupWindow.dismiss();
            });

            popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            popupWindowShown = popupWindow;
            // Anchors at colorView's right edge, lifted to its top, by half the extra height and
            // by any one-row shift.
            popupWindow.showAsDropDown(colorView, colorView.getWidth(), yOffset - colorView.getHeight() - popupWindowExtraHeightHalf);
        } catch(InflateException inflateException) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch(Exception | Error exception2) {
                // Failure to show the message is ignored
            }
        } catch(Exception | Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch(Exception | Error exception2) {
                // Failure to show the message is ignored
            }
        } }

    /**
     * Opens the layer editor. Edits to id and color go into a clone, and they are copied back into
     * the layer only when OK is pressed, so cancelling leaves the layer untouched.
     */
    private void editLayer(Layer layer, boolean activeLayer, boolean newLayer) {
        Layer layerNew = layer.clone();
        boolean isDark = CalendarPrefs.getAccentDarkSheme(this);
        // Captured once, so the save and cancel handlers use the orientation and screen size from
        // when the editor was opened, not the current ones.
        final Configuration config = getResources().getConfiguration();

        // Inflate and set up the dialog view
        final View dialogViewShown;
        final EditText dialogEditText;
        try {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            dialogViewShown = layoutInflater.inflate(isDark ? R.layout.dialogedittext_darklayout : R.layout.dialogedittext_layout, null);
            LinearLayout dialogMain = dialogViewShown.findViewById(R.id.dialogedittext_main);
            layoutInflater.inflate(useDarkTheme ? R.layout.layer_darklayout : R.layout.layer_layout, dialogMain);

            dialogEditText = dialogViewShown.findViewById(R.id.dialogedittext_title);
            // Tint the title field to the dialog's text color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // mutate() gives this field its own background drawable, so the tint does not
                // spread to other fields that share the same drawable state.
                dialogEditText.getBackground().mutate().setColorFilter(new BlendModeColorFilter(Calendar.getColor(this, isDark ? R.color.dark_primary_text : R.color.light_primary_text), BlendMode.SRC_ATOP));
            } else {
                dialogEditText.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Calendar.getColor(this, isDark ? R.color.dark_primary_text : R.color.light_primary_text), PorterDuff.Mode.SRC_ATOP));
            }
            dialogEditText.setHighlightColor(CalendarPrefs.getSecondaryAccentColor(this));

            TextView id = dialogViewShown.findViewById(R.id.layer_id);
            if (newLayer) {
                id.setText(R.string.general_no_synchronization);
            } else {
                // Long.MAX_VALUE marks a layer that is bound to no external calendar.
                if (layer.getId() == Long.MAX_VALUE) {
                    id.setText(R.string.general_no_synchronization);
                } else {
                    ExternalCalendar externalCalendar;
                    // Without calendar permission no lookup is made, and the layer is shown as
                    // having synchronization disabled.
                    externalCalendar = hasReadWriteCalendarPermission ? ExternalCalendar.getExternalCalendar(this, layer.getId()) : null;
                    if (externalCalendar != null) {
                        id.setText(getString(R.string.general_synchronize_with, getExternalCalenderName(externalCalendar, false)));
                    } else {
                        id.setText(R.string.general_synchronization_disabled);
                    }
                }
            }
            id.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int[] loc = new int[]{0, 0};
                    dialogViewShown.getLocationOnScreen(loc);
                    int[] locEditText = new int[]{0, 0};
                    view.getLocationOnScreen(locEditText);
                    // Passes the space from the tapped row down to the bottom of the editor,
                    // measured on inline dialogRoot when it has children and on the dialog view
                    // otherwise. For example, a 900 px editor with the row 300 px below its top
                    // leaves 600.
                    selectId(layerNew, id, newLayer, (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : dialogViewShown.getHeight()) - (locEditText[1] - loc[1]));
                }
            });

            final TextView colorHex = dialogViewShown.findViewById(R.id.layer_color);
            colorHex.setBackgroundColor(layer.getColor());
            colorHex.setTextColor(Calendar.getColor(this, ColorTools.isColorDark(layer.getColor()) ? R.color.dark_primary_text : R.color.light_primary_text));

            TextView color = dialogViewShown.findViewById(R.id.layer_color_textview);
            color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int[] loc = new int[]{0, 0};
                    dialogViewShown.getLocationOnScreen(loc);
                    int[] locEditText = new int[]{0, 0};
                    view.getLocationOnScreen(locEditText);
                    selectColor(layerNew, colorHex, (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : dialogViewShown.getHeight()) - (locEditText[1] - loc[1]));
                }
            });

            dialogEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Line breaks are stripped so the preview label stays on one line; an empty
                    // name falls back to the generic layer label.
                    String name = StringTools.convertLineBreaks(editable.toString(), "");
                    if (StringTools.isNotEmpty(name)) {
                        colorHex.setText(name);
                    } else {
                        colorHex.setText(getString(R.string.general_layer));
                    }
                }
            });
            final TextView numOfEvents = dialogViewShown.findViewById(R.id.layer_events);
            final TextView noFutureEvents = dialogViewShown.findViewById(R.id.layer_no_future_events);
            final TextView nextEvent = dialogViewShown.findViewById(R.id.layer_next_event);
            final TextView nextEventName = dialogViewShown.findViewById(R.id.layer_next_event_name);
            final TextView nextEventMinFull = dialogViewShown.findViewById(R.id.layer_next_event_min_full);
            if (newLayer) {
                numOfEvents.setVisibility(View.GONE);
                noFutureEvents.setVisibility(View.GONE);
                nextEvent.setVisibility(View.GONE);
                nextEventName.setVisibility(View.GONE);
                nextEventMinFull.setVisibility(View.GONE);
            } else {
                int num = layer.getNumberOfEvents();
                numOfEvents.setText(getResources().getQuantityString(R.plurals.general_event, num, num));
                // With no events there is nothing to show about upcoming events, so all next-event
                // rows are hidden.
                if (num == 0) {
                    noFutureEvents.setVisibility(View.GONE);
                    nextEvent.setVisibility(View.GONE);
                    nextEventName.setVisibility(View.GONE);
                    nextEventMinFull.setVisibility(View.GONE);
                } else {
                    long currentTimeMillis = System.currentTimeMillis();
                    Layer.NextEvent nextEventObject = layer.getNextEvent(currentTimeMillis, true);
                    // Events exist but none are upcoming, so the "no future events" notice stays
                    // visible.
                    if (nextEventObject == null) {
                        nextEvent.setVisibility(View.GONE);
                        nextEventName.setVisibility(View.GONE);
                        nextEventMinFull.setVisibility(View.GONE);
                    } else {
                        CalendarStrings calendarStrings = new CalendarStrings(this);
                        Locale locale = CalendarPrefs.getLocale(this);
                        noFutureEvents.setVisibility(View.GONE);
                        nextEventName.setText(nextEventObject.event.getName());
                        nextEventMinFull.setText(calendarStrings.full(nextEventObject.startTimeMillis, locale, false));
                        // A recurrence greater than zero means the next occurrence belongs to a
                        // repeating event, which gets the recurrence icon.
                        if (nextEventObject.recurrence > 0) {
                            nextEventName.setCompoundDrawablesWithIntrinsicBounds(0, 0, useDarkTheme ? R.drawable.ic_menu_recurrences_dark : R.drawable.ic_menu_recurrences_text, 0);
                        }
                    }
                }
            }
            TextView numOfTasks = dialogViewShown.findViewById(R.id.layer_tasks);
            if (newLayer) {
                numOfTasks.setVisibility(View.GONE);
            } else {
                int num = layer.getNumberOfTasks();
                numOfTasks.setText(getResources().getQuantityString(R.plurals.general_task, num, num));
            }

            // Set other buttons
            TextView cancelButton = dialogViewShown.findViewById(R.id.dialogedittext_button_cancel);
            if (!isDark) {
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_clear_text, 0, 0, 0);
            }
            // Add cancel button listener
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialogView();
                }
            });

            // Add OK button
            TextView okButton = dialogViewShown.findViewById(R.id.dialogedittext_button_OK);
            okButton.setText(getString(newLayer ? R.string.general_add : R.string.general_save).toUpperCase(CalendarPrefs.getLocale(this)));
            // Add OK button listener
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copy the edited values back into the layer
                    layer.setId(layerNew.getId());
                    String text = StringTools.convertLineBreaks(dialogEditText.getText().toString(), "");
                    layer.setName(StringTools.isNotEmpty(text) ? text : getString(R.string.general_layer));
                    layer.setColor(layerNew.getColor());
                    // Drops the clone's event list once its values are copied back.
                    layerNew.setEventList(null);
                    hideSoftKeyboard();
                    // Inline mode: the timeline gets the full screen size in pixels, since the
                    // editor covers the screen rather than a dialog-sized area.
                    if (dialogRoot.getChildCount() > 0) {
                        if (activeLayer) {
                            timeLineView.endEditActiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale));
                        } else {
                            timeLineView.endEditPassiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale));
                        }
                        dialogRoot.setVisibility(View.GONE);
                        try {
                            dialogRoot.removeAllViews();
                        } catch (Exception | Error ignored) {
                        }
                        timeLineView.setEnabled(true);
                        dialogRoot.invalidate();
                    }
                    if (alertDialogShown != null) {
                        // Records the dialog width for the current orientation, so the next dialog
                        // opened in that orientation starts at least this wide.
                        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                            dialogWidthLayerLandscapeDensityScaled = TimeLineActivity.this.dialogViewShown.getMeasuredWidth();
                        } else {
                            dialogWidthLayerPortraitDensityScaled = TimeLineActivity.this.dialogViewShown.getMeasuredWidth();
                        }
                        if (activeLayer) {
                            timeLineView.endEditActiveLayer(layer, TimeLineActivity.this.dialogViewShown.getMeasuredWidth(), TimeLineActivity.this.dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale));
                        } else {
                            timeLineView.endEditPassiveLayer(layer, TimeLineActivity.this.dialogViewShown.getMeasuredWidth(), TimeLineActivity.this.dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale));
                        }
                        try {
                            // Detaches the view from the dialog's container before dismissing, so
                            // the same inflated view is not left attached to a parent.
                            ViewParent parent = TimeLineActivity.this.dialogViewShown.getParent();
                            if (parent instanceof FrameLayout) {
                                ((FrameLayout) parent).removeAllViews();
                            } else if (parent instanceof LinearLayout) {
                                ((LinearLayout) parent).removeAllViews();
                            } else if (parent instanceof RelativeLayout) {
                                ((RelativeLayout) parent).removeAllViews();
                            }
                        } catch (Exception | Error ignored) {
                        }
                        try {
                            alertDialogShown.dismiss();
                        } catch (Exception | Error ignored) {
                        }
                        alertDialogShown = null;
                        timeLineView.setEnabled(true);
                    }
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    // Resets all shared editor state; onDialogViewCanceledListener is cleared
                    // last, which marks the edit as finished.
                    TimeLineActivity.this.dialogViewShown = null;
                    dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                    timeLineView.invalidate();
                }
            });
        } catch (Exception | Error inflateError) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
            return;
        }

        // Falls back to 0 when no dialog has been shown yet in this orientation, so the measured
        // width alone is then used.
        final int dialogWidthSaved = config.orientation != Configuration.ORIENTATION_PORTRAIT ? dialogWidthLayerLandscapeDensityScaled : dialogWidthLayerPortraitDensityScaled;

        dialogViewShown.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // An alert dialog is used only if the view fits on the screen, otherwise it is shown inline in dialogRoot
        boolean fitsInDialog = Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthSaved) <= (int) (config.screenWidthDp * fullScreenDialogWidthFactor * screenDensityScale) && dialogViewShown.getMeasuredHeight() <= (int) (config.screenHeightDp * fullScreenDialogHeightFactor * screenDensityScale);
        // Fixes the title field at its measured width, so typing a long name does not widen the
        // dialog.
        dialogEditText.setWidth(dialogEditText.getMeasuredWidth());
        // Add layer name
        final String layerName = layer.getName();
        dialogEditText.setText(layerName);
        // Places the cursor at the end of the existing name.
        dialogEditText.setSelection(layerName.length());
        dialogEditText.setHint(R.string.general_layer);

        // Add text change listener
        addTextChangedListener(dialogEditText);
        if (!newLayer) {
            hideImageButtonAnimation();
        }

        // Closes any open search toolbar and restores the normal menu items before editing starts.
        if (customMenuItems) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
            }
            timeLineView.searchForText(null);
            toolbar.setVisibility(View.VISIBLE);
            hideSoftKeyboard();
            if (nextEventItem != null) {
                nextEventItem.setVisibility(View.VISIBLE);
            }
            if (todayItem != null) {
                todayItem.setVisibility(View.VISIBLE);
            }
            customMenuItems = false;
        }
        hideSearchAndSyncIcon();

        // The local variable shadows this field; the field is what the handlers and the back-key
        // listener read, so it must be assigned before either of them can run.
        this.dialogViewShown = dialogViewShown;
        dialogShownWidthLandscape = dialogWidthLayerLandscapeDensityScaled;
        dialogShownWidthPortrait = dialogWidthLayerPortraitDensityScaled;
        dialogViewChanged = false;

        onDialogViewCanceledListener = new OnDialogViewCanceled() {
            @Override
            public void onDialogViewCanceled() {
                // An unchanged existing layer is closed right away; a new layer, or one with
                // changes, first asks whether to keep editing or discard.
                if (!newLayer && !dialogViewChanged) {
                    cancel();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TimeLineActivity.this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    builder.setCancelable(false).setPositiveButton(R.string.general_keep_editing, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tracked in alertDialogShownPrime while the confirmation is shown,
                            // and cleared whichever button is pressed.
                            alertDialogShownPrime = null;
                        }
                    }).setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialogShownPrime = null;
                            cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setMessage(getString(newLayer ? R.string.general_discard_layer_question : R.string.general_discard_changes_layer));
                    alertDialogShownPrime = alertDialog;
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {
                    }
                }
            }

            private void cancel() {
                hideSoftKeyboard();
                if (dialogRoot.getChildCount() > 0) {
                    // A new layer has no edit to end on the timeline, so only existing layers call
                    // endEdit.
                    if (!newLayer) {
                        if (activeLayer) {
                            timeLineView.endEditActiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale));
                        } else {
                            timeLineView.endEditPassiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale));
                        }
                    }
                    dialogRoot.setVisibility(View.GONE);
                    try {
                        dialogRoot.removeAllViews();
                    } catch (Exception | Error ignored) {
                    }
                    timeLineView.setEnabled(true);
                    dialogRoot.invalidate();
                }
                if (alertDialogShown != null) {
                    if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                        dialogWidthLayerLandscapeDensityScaled = TimeLineActivity.this.dialogViewShown.getMeasuredWidth();
                    } else {
                        dialogWidthLayerPortraitDensityScaled = TimeLineActivity.this.dialogViewShown.getMeasuredWidth();
                    }
                    if (!newLayer) {
                        if (activeLayer) {
                            timeLineView.endEditActiveLayer(layer, TimeLineActivity.this.dialogViewShown.getMeasuredWidth(), TimeLineActivity.this.dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale));
                        } else {
                            timeLineView.endEditPassiveLayer(layer, TimeLineActivity.this.dialogViewShown.getMeasuredWidth(), TimeLineActivity.this.dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale));
                        }
                    }
                    try {
                        ViewParent parent = TimeLineActivity.this.dialogViewShown.getParent();
                        if (parent instanceof FrameLayout) {
                            ((FrameLayout) parent).removeAllViews();
                        } else if (parent instanceof LinearLayout) {
                            ((LinearLayout) parent).removeAllViews();
                        } else if (parent instanceof RelativeLayout) {
                            ((RelativeLayout) parent).removeAllViews();
                        }
                    } catch (Exception | Error ignored) {
                    }
                    try {
                        alertDialogShown.dismiss();
                    } catch (Exception | Error ignored) {
                    }
                    alertDialogShown = null;
                    timeLineView.setEnabled(true);
                }
                showSearchAndSyncIcon();
                showImageButtonAnimation();
                TimeLineActivity.this.dialogViewShown = null;
                dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                dialogViewChanged = false;
                onDialogViewCanceledListener = null;
            }
        };

        // Inline path: the view is added to dialogRoot now, but dialogRoot only becomes visible,
        // and the timeline disabled, once the timeline signals that the edit window is visible.
        if (!fitsInDialog) {
            dialogRoot.addView(this.dialogViewShown);
            final Runnable onEditWindowVisibleListener = new Runnable() {
                @Override
                public void run() {
                    dialogRoot.setVisibility(View.VISIBLE);
                    timeLineView.setEnabled(false);
                    dialogRoot.invalidate();
                }
            };
            if (activeLayer) {
                if (newLayer) {
                    // Treats a screen height under 400 dp as landscape, instead of reading
                    // config.orientation.
                    boolean isLandscape = config.screenHeightDp < 400;
                    timeLineView.startEditNewActiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), isLandscape, onEditWindowVisibleListener);
                } else {
                    timeLineView.startEditActiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), onEditWindowVisibleListener);
                }
            } else {
                if (newLayer) {
                    boolean isLandscape = config.screenHeightDp < 400;
                    timeLineView.startEditNewPassiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), isLandscape, onEditWindowVisibleListener);
                } else {
                    timeLineView.startEditPassiveLayer(layer, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), onEditWindowVisibleListener);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
            final AlertDialog alertDialog = builder.create();
            alertDialog.setView(this.dialogViewShown);
            alertDialog.setCancelable(false);
            // The back key is handled here because the dialog is non-cancelable: ACTION_DOWN is
            // consumed, and only ACTION_UP cancels, which happens once per press. Other actions
            // are passed on.
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

                    switch (keyEvent.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            }
                            break;
                        case KeyEvent.ACTION_UP:
                            break;
                        default:
                            return false;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Cancel changes
                        if (TimeLineActivity.this.dialogViewShown != null) {
                            cancelDialogView();
                        }
                        return true;
                    }
                    return false;
                }
            });
            alertDialogShown = alertDialog;

            // The dialog is shown only when the timeline reports the edit window is visible. If
            // showing fails, the toolbar icons and the button animation are restored, but the
            // timeline is still disabled.
            final Runnable onEditWindowVisibleListener = new Runnable() {
                @Override
                public void run() {
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {
                        showSearchAndSyncIcon();
                        showImageButtonAnimation();
                    }
                    timeLineView.setEnabled(false);
                }
            };
            if (activeLayer) {
                if (newLayer) {
                    boolean isLandscape = config.screenHeightDp < 400;
                    // Sizes the edit area to the wider of the current width and the saved width,
                    // matching the fit check above.
                    timeLineView.startEditNewActiveLayer(layer, Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthSaved), dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale), isLandscape, onEditWindowVisibleListener);
                } else {
                    timeLineView.startEditActiveLayer(layer, Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthSaved), dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale), onEditWindowVisibleListener);
                }
            } else {
                if (newLayer) {
                    boolean isLandscape = config.screenHeightDp < 400;
                    timeLineView.startEditNewPassiveLayer(layer, Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthSaved), dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale), isLandscape, onEditWindowVisibleListener);
                } else {
                    timeLineView.startEditPassiveLayer(layer, Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthSaved), dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale), onEditWindowVisibleListener);
                }
            }
        }
    }

    /**
     * Shows a small popup menu for one layer next to the layer animation label. activeLayerKeep
     * picks which side the menu opens on and whether a next event is looked up.
     */
    private void optionsLayer(final Layer layer, final boolean activeLayerKeep, final int levelKeep) {
        try {
            View inflatedLayoutOptions;

            LayoutInflater li = Calendar.getLayoutInflater(this, this.useDarkTheme, this.colorScheme);
            int layoutID;
            if (useDarkTheme) {
                layoutID = R.layout.layeroptions_darklayout;
            } else {
                layoutID = R.layout.layeroptions_layout;
            }
            inflatedLayoutOptions = li.inflate(layoutID, null);
            ImageButton upIB = inflatedLayoutOptions.findViewById(R.id.layeroptions_up);
            ImageButton downIB = inflatedLayoutOptions.findViewById(R.id.layeroptions_down);
            ImageButton nextEventIB = inflatedLayoutOptions.findViewById(R.id.layeroptions_next_event);
            ImageButton removeIB = inflatedLayoutOptions.findViewById(R.id.layeroptions_remove);

            // levelKeep holds the layer's level: up is offered above the first level,
            // down above the last.
            final int numberOfLayers;
            if (activeLayerKeep) {
                numberOfLayers = timeLineView.getNumberOfActiveLayers();
            } else {
                numberOfLayers = timeLineView.getNumberOfPassiveLayers();
            }
            final boolean hasUp = levelKeep > 0;
            final boolean hasDown = levelKeep < numberOfLayers - 1;
            if (!hasUp) upIB.setVisibility(View.GONE);
            if (!hasDown) downIB.setVisibility(View.GONE);

            long currentTime = System.currentTimeMillis();
            Layer.NextEvent nextEvent = null;
            if (activeLayerKeep) {
                // Only active layers are searched for a next event; for passive layers nextEvent
                // stays null and that option is hidden.
                nextEvent = layer.getNextEvent(currentTime, true);
            }
            // Counts the buttons that may be shown: up, down, next event and remove.
            int numberOfVisibleOptions = 2 + (hasUp ? 1 : 0) + (hasDown ? 1 : 0);
            boolean hasNextEvent;
            if (nextEvent == null) {
                hasNextEvent = false;
                numberOfVisibleOptions--;
                nextEventIB.setVisibility(View.GONE);
            } else {
                hasNextEvent = true;
            }
            // the remove option is offered for deletable layers
            final boolean deletable = layer.isDeletable();
            if (!deletable) {
                numberOfVisibleOptions--;
                removeIB.setVisibility(View.GONE);
            }

            // Zero means a single layer that cannot be deleted and has no upcoming event; instead
            // of an empty popup, the active side shows a "no future events" tooltip and the
            // passive side only clears any tooltip.
            if (numberOfVisibleOptions == 0) {
                if (activeLayerKeep) {
                    showTooltip(timeLineLayerAnimationTextView, getString(R.string.general_no_future_events), Gravity.LEFT, false);
                } else {
                    dismissTooltip();
                }
                // The time line must be re-enabled on every exit path; normally the dismiss
                // listener does it, but no popup exists on this path.
                timeLineView.setEnabled(true);
                return;
            }

            // Width and height passed here only seed the window; both are reset to WRAP_CONTENT
            // right after, so the layout decides the final size. With one visible option at
            // density 2 the seed height is 1 * 48 * 2 + popupWindowExtraHeight = 96 plus the
            // extra.
            final PopupWindow popupWindow = new PopupWindow(inflatedLayoutOptions, (int) (screenDensityScale * 48.0F + popupWindowExtraWidth), (int) (numberOfVisibleOptions * 48.0F * screenDensityScale + popupWindowExtraHeight), true);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Dismissal clears any tooltip, re-enables the time line that was disabled while the
            // menu was open, and forgets the shown popup.
            popupWindow.setOnDismissListener(new TimeLinePopupDismissListener(this));
            if (hasUp) {
                upIB.setOnClickListener(new TimeLineMoveUpListener(this, popupWindow, activeLayerKeep, layer, levelKeep));
            }
            if (hasDown) {
                downIB.setOnClickListener(new TimeLineMoveDownListener(this, popupWindow, activeLayerKeep, layer, levelKeep));
            }
            if (deletable) {
                removeIB.setOnClickListener(new TimeLineLayerDiscardListener(this, popupWindow, activeLayerKeep, layer));
            }
            if (hasNextEvent) {
                final Layer.NextEvent lneFinal = nextEvent;
                nextEventIB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        // One-time events are opened at recurrence 0; recurring ones at the
                        // recurrence index found by getNextEvent.
                        if (lneFinal.event.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once) {
                            timeLineView.scrollAndZoomToEvent(lneFinal.event, 0);
                        } else {
                            timeLineView.scrollAndZoomToEvent(lneFinal.event, lneFinal.recurrence);
                        }
                    }
                });
            }
            View.OnLongClickListener olcl = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Tooltip side matches the popup side: left for the active-layer menu, right
                    // for the passive one.
                    if (activeLayerKeep) {
                        showTooltip(view, view.getContentDescription(), Gravity.LEFT, false);
                    } else {
                        showTooltip(view, view.getContentDescription(), Gravity.RIGHT, false);
                    }
                    return true;
                }
            };
            if (hasNextEvent) {
                nextEventIB.setOnLongClickListener(olcl);
            }
            View.OnHoverListener ohl = new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent me) {
                    // Both hover enter and exit clear the old tooltip first, so a tooltip from
                    // another button never stays on screen.
                    if (me.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ||
                            me.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissTooltip();
                    }
                    if (me.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        if (activeLayerKeep) {
                            showTooltip(view, view.getContentDescription(), Gravity.LEFT, true);
                        } else {
                            showTooltip(view, view.getContentDescription(), Gravity.RIGHT, true);
                        }
                    }
                    return true;
                }
            };
            if (hasNextEvent) {
                nextEventIB.setOnHoverListener(ohl);
            }
            popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            // Recorded before showing so other code can dismiss the current popup; the dismiss
            // listener sets it back to null.
            popupWindowShown = popupWindow;
            // Active layers open the menu to the right of the label, passive layers to its left
            // with an extra 14 density-scaled gap; both are lifted by the label height to line up
            // with its top.
            if (activeLayerKeep) {
                popupWindow.showAsDropDown(timeLineLayerAnimationTextView, timeLineLayerAnimationTextView.getWidth(), -timeLineLayerAnimationTextView.getHeight());
            } else {
                popupWindow.showAsDropDown(timeLineLayerAnimationTextView, -timeLineLayerAnimationTextView.getWidth() - (int) (14 * screenDensityScale), -timeLineLayerAnimationTextView.getHeight());
            }
        } catch (InflateException ie) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception |java.lang.Error ignored2) {
            }
        } catch (Exception |java.lang.Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception |java.lang.Error ignored2) {
            }
        }
    }

    /**
     * Shows a list of the active layers and moves the event to the one the user picks, updating
     * layerTV. availHeight limits how tall the list may grow.
     */
    private void selectLayer(final Event event, final TextView layerTV, int availHeight) {
        try {
            final View inflatedLayoutOptions;
            LayoutInflater li = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            inflatedLayoutOptions = li.inflate(R.layout.options_layout, null);
            final ListView lv = inflatedLayoutOptions.findViewById(R.id.options_listview);
            final ArrayList<TextInteger> tiList = new ArrayList<>();
            final List<Layer> layerList = timeLineView.getActiveLayerList();
            // positionMark stays -1 when the item's layer is not in the active list; that value
            // goes to the adapter and to setSelection unchanged.
            int listPos = 0;
            int positionMark = -1;
            for (Layer layerProvided : layerList) {
                if (event.getLayer().equals(layerProvided)) {
                    positionMark = listPos;
                }
                listPos++;
                String layerText = layerProvided.getName();
                // Each row stores its index into layerList, so a click maps back to the Layer
                // through ti.integer rather than by name; names need not be unique.
                tiList.add(new TextInteger(layerText, listPos - 1));
            }
            TextIntegerAdapter tia = new TextIntegerAdapter(TimeLineActivity.this, R.layout.textintegeradapter_layout, tiList, positionMark, true);
            lv.setAdapter(tia);
            lv.setSelection(positionMark);
            final PopupWindow popupWindow;

            // How many rows fit in the space left after the popup frame; with availHeight
            // 1000, extra height 40 and rows of 48, (1000 - 40) / 48 = 20 rows. The result is then
            // capped at the number of layers.
            int maxLvItems = (int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall);
            maxLvItems = Math.min(maxLvItems, tiList.size());

            // Width is 280 density-scaled units plus frame, but never wider than the time line
            // minus the frame. Height fits maxLvItems rows; when the list is taller than the
            // screen allows, this fixed height keeps the list scrolling inside the popup.
            popupWindow = new PopupWindow(inflatedLayoutOptions, Math.min((int) (screenDensityScale * 280.0F + popupWindowExtraWidth), timeLineView.getWidth() - (int) popupWindowExtraWidth), (int) (listItemHeightSmall * maxLvItems + popupWindowExtraHeight), true);
            // When every layer fits, the fixed height is replaced by WRAP_CONTENT so the popup
            // shrinks to its content.
            if (maxLvItems == tiList.size()) {
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupWindowShown = null;
                }
            });
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Guards against a position past the list, for example from a footer row; such
                    // a click only closes the popup.
                    if (position < tiList.size()) {
                        TextInteger ti = tiList.get(position);
                        Layer selectedLayer = layerList.get(ti.integer);
                        event.setLayer(selectedLayer);
                        layerTV.setText(selectedLayer.getName());
                        // Marks the surrounding dialog as edited so the change is known to need
                        // saving.
                        dialogViewChanged = true;
                    }
                    popupWindow.dismiss();
                }
            });
            popupWindow.setBackgroundDrawable(Calendar.getDrawable(TimeLineActivity.this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            popupWindowShown = popupWindow;
            // Shifted by the frame margins and the label height so the list sits over the layer
            // label instead of below it.
            popupWindow.showAsDropDown(layerTV, -popupWindowExtraMarginLeft, -layerTV.getHeight() - popupWindowExtraMarginTop);
        } catch (InflateException ie) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception |java.lang.Error ignored2) {
            }
        } catch (Exception |java.lang.Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception |java.lang.Error ignored2) {
            }
        }
    }

    /**
     * Same as the event version, but sets the layer of a task.
     */
    private void selectLayer(final Task task, final TextView layerTV, int availHeight) {
        try {
            final View inflatedLayoutOptions;
            LayoutInflater li = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            inflatedLayoutOptions = li.inflate(R.layout.options_layout, null);
            final ListView lv = inflatedLayoutOptions.findViewById(R.id.options_listview);
            final ArrayList<TextInteger> tiList = new ArrayList<>();
            final List<Layer> layerList = timeLineView.getActiveLayerList();
            int listPos = 0;
            int positionMark = -1;
            for (Layer layer : layerList) {
                if (task.getLayer().equals(layer)) {
                    positionMark = listPos;
                }
                listPos++;
                String layerText = layer.getName();
                tiList.add(new TextInteger(layerText, listPos - 1));
            }
            TextIntegerAdapter tia = new TextIntegerAdapter(TimeLineActivity.this, R.layout.textintegeradapter_layout, tiList, positionMark, true);
            lv.setAdapter(tia);
            lv.setSelection(positionMark);
            final PopupWindow popupWindow;

            int maxLvItems = (int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall);
            maxLvItems = Math.min(maxLvItems, tiList.size());

            popupWindow = new PopupWindow(inflatedLayoutOptions, Math.min((int) (screenDensityScale * 280.0F + popupWindowExtraWidth), timeLineView.getWidth() - (int) popupWindowExtraWidth), (int) (listItemHeightSmall * maxLvItems + popupWindowExtraHeight), true);
            if (maxLvItems == tiList.size()) {
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupWindowShown = null;
                }
            });
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < tiList.size()) {
                        TextInteger ti = tiList.get(position);
                        Layer selectedLayer = layerList.get(ti.integer);
                        task.setLayer(selectedLayer);
                        layerTV.setText(selectedLayer.getName());
                        dialogViewChanged = true;
                    }
                    popupWindow.dismiss();
                }
            });
            popupWindow.setBackgroundDrawable(Calendar.getDrawable(TimeLineActivity.this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            popupWindowShown = popupWindow;
            popupWindow.showAsDropDown(layerTV, -popupWindowExtraMarginLeft, -layerTV.getHeight() - popupWindowExtraMarginTop);
        } catch (InflateException ie) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception |java.lang.Error ignored2) {
            }
        } catch (Exception |java.lang.Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception |java.lang.Error ignored2) {
            }
        }
    }
	

	/**
	 * Shows a popup list of offsets in minutes for the event's start (start true) or end (start
	 * false). Picking a start offset moves both start and end, so the length stays the same.
	 * Picking an end offset moves only the end. The entry with offset zero is preselected. Any
	 * failure while building the popup shows an error snack instead of throwing.
	 */
	private void selectTime(final Event event, final View toView, final boolean start, final TextView minTextView, final TextView minDateTimeFullTextView, final TextView minDateTimeFullHistoryTextView, final TextView maxTextView, final TextView maxDateTimeFullTextView, final TextView maxDateTimeFullHistoryTextView, final TextView durationTextView, final int recurrence, final LinearLayout recurrenceLayout, final TextView recurrenceTextView, final TextView recurrenceOffTextView, final TextView recurrenceMinDateTimeFullTextView, final TextView recurrenceMinDateTimeFullHistoryTextView, final TextView recurrenceMaxDateTimeFullTextView, final TextView recurrenceMaxDateTimeFullHistoryTextView, final TextView recurrenceOnTextView, final TextView recurrenceNoneTextView, final long recurrenceStart, final int availHeight) {
		try {
			final LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
			// inflate view
			final View optionsView = layoutInflater.inflate(R.layout.options_layout, null);
			final ListView optionsListView = optionsView.findViewById(R.id.options_listview);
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
			final int listViewVisibleCount = Math.min((int)((availHeight - popupWindowExtraHeight) / listItemHeightSmall), textIntegerArrayList.size());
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
						final long now = System.currentTimeMillis();
						final String minDateTimeCompact = calendarStrings.compact(startTimeM, duration, false);
						final String minDateTimeFull = calendarStrings.full(startTimeM, locale, false);
						final String maxDateTimeCompact = calendarStrings.compact(endTimeM, duration, true);
						final String maxDateTimeFull = calendarStrings.full(endTimeM, locale, true);
						final String durationText = calendarStrings.duration(startTimeM, endTimeM, duration);
						minTextView.setText(minDateTimeCompact);
						minDateTimeFullTextView.setText(minDateTimeFull);
						minDateTimeFullHistoryTextView.setVisibility((startTimeM < now) ? View.VISIBLE : View.GONE);
						maxTextView.setText(maxDateTimeCompact);
						maxDateTimeFullTextView.setText(maxDateTimeFull);
						maxDateTimeFullHistoryTextView.setVisibility((endTimeM < now) ? View.VISIBLE : View.GONE);
						durationTextView.setText(durationText);
						if (recurrence > 0) {
							// If the recurrence was kept as it is, only the dates of the
							// recurrence given by recurrence are refreshed. Otherwise the whole
							// recurrence section is rebuilt.
							if (start || recurrenceRemoved) {
								final Event.StartAndEndTimeMillis recurrenceStartAndEndTimeMillis = event.getStartAndEndTimeMillis(recurrence);
								final String recurrenceMinDateTimeFull = calendarStrings.full(recurrenceStartAndEndTimeMillis.startTimeMillis, locale, false);
								final String recurrenceMaxDateTimeFull = calendarStrings.full(recurrenceStartAndEndTimeMillis.endTimeMillis, locale, true);
								recurrenceMinDateTimeFullTextView.setText(recurrenceMinDateTimeFull);
								recurrenceMinDateTimeFullHistoryTextView.setVisibility((recurrenceStartAndEndTimeMillis.startTimeMillis < now) ? View.VISIBLE : View.GONE);
								recurrenceMaxDateTimeFullTextView.setText(recurrenceMaxDateTimeFull);
								recurrenceMaxDateTimeFullHistoryTextView.setVisibility((recurrenceStartAndEndTimeMillis.endTimeMillis < now) ? View.VISIBLE : View.GONE);
							} else {
								updateRecurrence(event, recurrenceLayout, recurrenceTextView, recurrenceOffTextView, recurrenceMinDateTimeFullTextView, recurrenceMinDateTimeFullHistoryTextView, recurrenceMaxDateTimeFullTextView, recurrenceMaxDateTimeFullHistoryTextView, recurrenceOnTextView, recurrenceNoneTextView, recurrenceStart, calendarStrings, locale, now);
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
    
    /**
     * Builds the reminder choices for one event, ordered from the longest offset down to "on time"
     * (offset 0). For a recurrence above zero the times are measured from that occurrence's start,
     * otherwise from the event's own start. With history set, the full time text is empty and no
     * option is flagged as past.
     */
    private List<TextFullHistoryInteger> getNotificationList(Event event, int recurrence, boolean history) {
        CalendarStrings strings = new CalendarStrings(this);
        Locale locale = CalendarPrefs.getLocale(this);
        List<TextFullHistoryInteger> notificationList = new ArrayList<>();
        long startTimeMillis;
        if (recurrence > 0) {
            startTimeMillis = event.getStartAndEndTimeMillis(recurrence).startTimeMillis;
        } else {
            startTimeMillis = event.getStartTimeMillis();
        }
        long now = System.currentTimeMillis();
        switch (event.getDuration()) {
            case Minutes:
                // Minute-length events get 12 down to 2 hours, then 90, 60, 45, 30, 20, 15, 10 and
                // 5 minutes, so the offsets keep falling in a strict order; a new step should be
                // placed to keep that order.
                for (int i = 12; i >= 2; i--) {
                    notificationList.add(
                            new TextFullHistoryInteger(
                                    getResources().getQuantityString(R.plurals.general_hour, i, i),
                                    (history ? "" : strings.full(startTimeMillis - ((long) i * 60L * 60L * 1000L), locale, false)),
                                    (!history && startTimeMillis - ((long) i * 60L * 60L * 1000L) < now),
                                    i * 60
                            )
                    );
                }
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 90, 90),
                                (history ? "" : strings.full(startTimeMillis - (90L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (90L * 60L * 1000L) < now),
                                90)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_hour, 1, 1),
                                (history ? "" : strings.full(startTimeMillis - (60L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (60L * 60L * 1000L) < now),
                                60)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 45, 45),
                                (history ? "" : strings.full(startTimeMillis - (45L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (45L * 60L * 1000L) < now),
                                 45)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 30, 30),
                                (history ? "" : strings.full(startTimeMillis - (30L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (30L * 60L * 1000L) < now),
                                30)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 20, 20),
                                (history ? "" : strings.full(startTimeMillis - (20L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (20L * 60L * 1000L) < now),
                                20)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 15, 15),
                                (history ? "" : strings.full(startTimeMillis - (15L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (15L * 60L * 1000L) < now),
                                15)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 10, 10),
                                (history ? "" : strings.full(startTimeMillis - (10L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (10L * 60L * 1000L) < now),
                                10)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getResources().getQuantityString(R.plurals.general_minute, 5, 5),
                                (history ? "" : strings.full(startTimeMillis - (5L * 60L * 1000L), locale, false)),
                                (!history && startTimeMillis - (5L * 60L * 1000L) < now),
                                5)
                );
                notificationList.add(
                        new TextFullHistoryInteger(
                                getString(R.string.general_on_time),
                                (history ? "" : strings.full(startTimeMillis, locale, false)),
                                (!history && startTimeMillis < now),
                                0)
                );
                break;
            case Days:
            case Weeks:
            case Months:
            case Years:
                // Every other listed duration gets whole hours from 18 down to 1 and then "on
                // time"; any duration not listed falls to the default branch and gets an empty
                // list.
                for (int i = 18; i >= 1; i--) {
                    notificationList.add(
                            new TextFullHistoryInteger(
                                    getResources().getQuantityString(R.plurals.general_hour, i, i),
                                    (history ? "" : strings.full(startTimeMillis - ((long) i * 60L * 60L * 1000L), locale, false)),
                                    (!history && startTimeMillis - ((long) i * 60L * 60L * 1000L) < now),
                                    i * 60
                            )
                    );
                }
                notificationList.add(
                        new TextFullHistoryInteger(
                                getString(R.string.general_on_time),
                                (history ? "" : strings.full(startTimeMillis, locale, false)),
                                (!history && startTimeMillis < now),
                                0)
                );
                break;
            default:
                break;
        }
        return notificationList;
    }
    
    /**
     * Same choices with every offset already present in discardList removed, for example so the
     * same reminder is not offered twice. An empty discardList keeps everything.
     */
    private List<TextFullHistoryInteger> getNotificationList(Event event, int recurrence, boolean history, List<TextFullHistoryInteger> discardList) {
        List<TextFullHistoryInteger> notificationList = new ArrayList<>();
        for (TextFullHistoryInteger notification : getNotificationList(event, recurrence, history)) {
            boolean add = true;
            Iterator<TextFullHistoryInteger> iterator = discardList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().integer == notification.integer) {
                    add = false;
                    break;
                }
            }
            if (add) {
                notificationList.add(notification);
            }
        }
        return notificationList;
    }
    
    /**
     * Like the discarding variant, but the entry whose offset equals keepOne's is always kept even
     * when discardList holds it, so an entry being edited can keep its current value. keepOne must
     * not be null.
     */
    private List<TextFullHistoryInteger> getNotificationList(Event event, int recurrence, boolean history, List<TextFullHistoryInteger> discardList, TextFullHistoryInteger keepOne) {
        List<TextFullHistoryInteger> notificationList = new ArrayList<>();
        for (TextFullHistoryInteger notification : getNotificationList(event, recurrence, history)) {
            if (notification.integer == keepOne.integer) {
                notificationList.add(notification);
            } else {
                boolean add = true;
                for (TextFullHistoryInteger discard : discardList) {
                    if (discard.integer == notification.integer) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    notificationList.add(notification);
                }
            }
        }
        return notificationList;
    }
    
    private void updateRecurrence(
            Event event,
            LinearLayout layoutRecurrence,
            TextView textViewRecurrence,
            TextView textViewNotRecurrent,
            TextView textViewStartTime,
            TextView textViewStartTimePast,
            TextView textViewEndTime,
            TextView textViewEndTimePast,
            TextView recurrenceOnView,
            TextView recurrenceOffView,
            long closestTimeToFixedTimeInMillis,
            CalendarStrings strings,
            Locale locale,
            long now) {
        
        // Picks the occurrence nearest the given time; recurrence 0 means the base event and hides
        // the recurrence block, while the time rows and the adapter stay as they are.
        Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getClosestStartAndEndTimeMillis(closestTimeToFixedTimeInMillis, false);
        
        if (startAndEndTimeMillis.recurrence == 0) {
            layoutRecurrence.setVisibility(View.GONE);
        } else {
            layoutRecurrence.setVisibility(View.VISIBLE);
            recurrenceOffView.setVisibility(View.VISIBLE);
            recurrenceOnView.setVisibility(View.GONE);
            String startTime = strings.full(startAndEndTimeMillis.startTimeMillis, locale, false);
            String endTime = strings.full(startAndEndTimeMillis.endTimeMillis, locale, true);
            textViewStartTime.setText(startTime);
            // The "past" markers appear only for times strictly before now; a time equal to now
            // counts as not past.
            textViewStartTimePast.setVisibility(startAndEndTimeMillis.startTimeMillis < now ? View.VISIBLE : View.GONE);
            textViewEndTime.setText(endTime);
            textViewEndTimePast.setVisibility((startAndEndTimeMillis.endTimeMillis < now ? View.VISIBLE : View.GONE));
            textViewRecurrence.setText(
                    getString(
                            R.string.general_recurrence,
                            startAndEndTimeMillis.recurrence
                    )
            );
            textViewRecurrence.setTextColor(
                    Calendar.getColor(
                            this,
                            useDarkTheme ?
                                    R.color.dark_primary_text :
                                    R.color.light_primary_text
                    )
            );
            textViewNotRecurrent.setVisibility(View.GONE);
            // Remembers which occurrence is being shown so a later edit applies to it.
            editEventRecurrence = startAndEndTimeMillis.recurrence;
            List<TextFullHistoryInteger> notificationList = getNotificationList(
                    event,
                    startAndEndTimeMillis.recurrence,
                    false);
            // Keeps the order of this.notificationList, not the order of the freshly built list,
            // and drops any saved offset that the new occurrence's list does not offer; the inner
            // break stops one saved entry from adding more than one option.
            List<TextFullHistoryInteger> notificationListRecurrent = new ArrayList<>();
            // The texts and past flags are taken from the list built for the shown occurrence, so
            // the adapter shows times relative to that occurrence rather than the original start.
            for (TextFullHistoryInteger notificationListEvent : this.notificationList) {
                for (TextFullHistoryInteger notification : notificationList) {
                    if (notification.integer == notificationListEvent.integer) {
                        notificationListRecurrent.add(notification);
                        break;
                    }
                }
            }
            
            // The adapter is cleared and refilled before it is told to refresh, so the view never
            // shows old entries mixed with new ones.
            notificationAdapter.clear();
            notificationAdapter.addAll(notificationListRecurrent);
            notificationAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * Shows a drop-down list of recurrence frequencies for the event and applies the one tapped.
	 * Only frequencies whose interval is longer than the event's duration are offered, and "once"
	 * is always offered. Picking one updates the event's frequency, its weekday or month
	 * supplement and its maximum recurrence, then refreshes the views passed in. Any failure while
	 * building or showing the popup ends in an error snack instead of an exception.
	 */
	private void selectRecurrenceFrequency(final Event eventKeep, final TextView recurrenceFrequencyViewKeep, RelativeLayout recurrenceFrequencySupplementViewKeep, TextView recurrenceFrequencySupplementMonthViewKeep, HorizontalScrollView recurrenceFrequencySupplementWeekViewKeep, TextView recurrenceFrequencySupplementWeekSaturday1ViewKeep, TextView recurrenceFrequencySupplementWeekSaturday2ViewKeep, TextView recurrenceFrequencySupplementWeekSunday1ViewKeep, TextView recurrenceFrequencySupplementWeekSunday2ViewKeep, TextView recurrenceFrequencySupplementWeekMonday1ViewKeep, TextView recurrenceFrequencySupplementWeekMonday2ViewKeep, TextView recurrenceFrequencySupplementWeekTuesday1ViewKeep, TextView recurrenceFrequencySupplementWeekTuesday2ViewKeep, TextView recurrenceFrequencySupplementWeekWednesday1ViewKeep, TextView recurrenceFrequencySupplementWeekWednesday2ViewKeep, TextView recurrenceFrequencySupplementWeekThursday1ViewKeep, TextView recurrenceFrequencySupplementWeekThursday2ViewKeep, TextView recurrenceFrequencySupplementWeekFriday1ViewKeep, LinearLayout maxRecurrenceLayoutKeep, TextView maxRecurrenceTextViewKeep, TextView maxRecurrenceFullViewKeep, TextView maxRecurrenceFullHistoryViewKeep, int startWeekday, int[] startWeekdayPosition, final LinearLayout recurrenceRecurrenceKeep, final TextView recurrenceRecurrenceViewKeep, final TextView recurrenceRecurrenceOffViewKeep, final TextView recurrenceMinFullViewKeep, final TextView recurrenceMinFullHistoryViewKeep, final TextView recurrenceMaxFullViewKeep, final TextView recurrenceMaxFullHistoryViewKeep, final TextView recurrenceOnViewKeep, final TextView recurrenceOffViewKeep, final long startTimeMillisKeep, final long startOffsetKeep, final int startDayKeep, final int startWeekdayKeep, int availHeight) {
		try {
			final View layout = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.options_layout, null);
			final ListView optionsListView = layout.findViewById(R.id.options_listview);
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
			final int maxListItems = (int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall);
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
			popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, (useDarkTheme ? R.drawable.window_dark : R.drawable.window)));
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

    /**
     * Shows a popup for choosing how a monthly recurrence is anchored: by day of month (0), by the
     * Nth weekday of the month (1 to 4), or by the last such weekday (-1). Picking one updates the
     * event, its label, any end limit and the recurrence summary, and marks the dialog as changed.
     */
    private void selectRecurrenceFrequencySupplementMonth(final Event event, final TextView recurrenceFrequencySupplementMonthView, final TextView maxRecurrenceTextView, final TextView maxRecurrenceFullView, final TextView maxRecurrenceFullHistoryView, final LinearLayout recurrenceRecurrence, final TextView recurrenceRecurrenceView, final TextView recurrenceRecurrenceOffView, final TextView recurrenceMinFullView, final TextView recurrenceMinFullHistoryView, final TextView recurrenceMaxFullView, final TextView recurrenceMaxFullHistoryView, final TextView recurrenceOnView, final TextView recurrenceOffView, final long startTimeMillis, final long eventStartTimeMillis, final int startDay, final int startWeekday, int[] week, final int availHeight)
    {
        try
        {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            
            View optionsLayout = layoutInflater.inflate(R.layout.options_layout, null);
            
            final ListView listView = optionsLayout.findViewById(R.id.options_listview);
            
            ArrayList<TextInteger> list = new ArrayList<TextInteger>();
            int selected = -1;
            
            // Day of month, then the matching week of month and, if applicable, the last week.
            list.add(new TextInteger(getDayString(startDay), 0));
            // Supplement 0 means "same day of month" and is always offered, so the list is never
            // empty.
            if (event.getRecurrenceFrequencySupplement() == 0)
                selected = list.size() - 1;
            // Only values 1 to 4 in week[0] add an Nth-weekday entry; any other value adds nothing
            // and leaves just the day-of-month entry.
            switch(week[0])
            {
                case 1:
                    list.add(new TextInteger(getFirstWeekString(startWeekday), 1));
                    if (event.getRecurrenceFrequencySupplement() == 1)
                        selected = list.size() - 1;
                    break;
                    
                case 2:
                    list.add(new TextInteger(getSecondWeekString(startWeekday), 2));
                    if (event.getRecurrenceFrequencySupplement() == 2)
                        selected = list.size() - 1;
                    break;
                    
                case 3:
                    list.add(new TextInteger(getThirdWeekString(startWeekday), 3));
                    if (event.getRecurrenceFrequencySupplement() == 3)
                        selected = list.size() - 1;
                    break;
                    
                case 4:
                    list.add(new TextInteger(getFourthWeekString(startWeekday), 4));
                    if (event.getRecurrenceFrequencySupplement() == 4)
                        selected = list.size() - 1;
                    break;
                    
                default:
                    break;
            }
            // week[1] == -1 marks the start day as falling in the last week of its month, so "last
            // weekday" can be offered in addition to the Nth one.
            if (week[1] == -1)
            {
                list.add(new TextInteger(getLastWeekString(startWeekday), -1));
                if (event.getRecurrenceFrequencySupplement() == -1)
                    selected = list.size() - 1;
            }
            
            // Final alias so the click listener can map a row position back to its supplement
            // value.
            final ArrayList<TextInteger> listFinal = list;
            
            ArrayAdapter<TextInteger> adapter = new TextIntegerAdapter(this, R.layout.textintegeradapter_layout, list, selected);
            listView.setAdapter(adapter);
            listView.setSelection(selected);
            
            // Number of rows that fit below the anchor, e.g. (1000 - 40) / 48 = 20 rows; the
            // result is truncated, so a partial row is dropped.
            int rowCount = (int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall);
            rowCount = Math.min(rowCount, list.size());
            
            int width = (int) ((280.0f * screenDensityScale) + popupWindowExtraWidth);
            // Never wider than the timeline view minus the popup frame, so narrow screens still
            // show the whole popup.
            width = Math.min(width, timeLineView.getWidth() - (int) popupWindowExtraWidth);
            
            final PopupWindow popupWindow = new PopupWindow(optionsLayout, width, (int) (rowCount * listItemHeightSmall + popupWindowExtraHeight), true);
            // When every entry fits, let the popup wrap its content instead of keeping the
            // computed fixed height.
            if (rowCount == list.size())
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    popupWindowShown = null;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Guards against positions beyond the list, such as header or footer rows; the
                    // popup still closes.
                    if (position < listFinal.size())
                    {
                        int supplement = listFinal.get(position).integer;
                        event.setRecurrenceFrequencySupplement(supplement);
                        setRecurrenceFrequencySupplementMonthView(recurrenceFrequencySupplementMonthView, supplement, startDay, startWeekday);
                        
                        CalendarStrings calendarStrings = new CalendarStrings(TimeLineActivity.this);
                        Locale locale = CalendarPrefs.getLocale(TimeLineActivity.this);
                        long timeNow = System.currentTimeMillis();
                        
                        // A changed anchor shifts every occurrence date, so an existing end limit
                        // is recomputed to keep roughly the same end time.
                        if (event.getMaxRecurrence() != -1)
                        {
                            // Clear the limit first so the closest-occurrence lookup is not cut
                            // off by the old count.
                            event.setMaxRecurrence(-1);
                            int maxRecurrence = event.getClosestStartAndEndTimeMillis(editEventStartTimeMillisMaxRecurrence, false).recurrence;
                            // At least one occurrence is kept, e.g. if the closest match is
                            // occurrence 0 the limit becomes 1.
                            maxRecurrence = Math.max(maxRecurrence, 1);
                            event.setMaxRecurrence(maxRecurrence);
                            long maxRecStartTimeMillis = event.getStartTimeMillisUnconstrained(maxRecurrence);
                            maxRecurrenceTextView.setText(getResources().getQuantityString(R.plurals.general_recurrence, maxRecurrence, maxRecurrence));
                            
                            maxRecurrenceFullView.setText(event.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour ? calendarStrings.time(maxRecStartTimeMillis, eventStartTimeMillis): calendarStrings.dateLong(maxRecStartTimeMillis));
                            // The history marker shows only when the last occurrence lies before
                            // now.
                            maxRecurrenceFullHistoryView.setVisibility(maxRecStartTimeMillis >= timeNow ? View.GONE : View.VISIBLE);
                        }
                        
                        // The new pattern makes earlier per-occurrence exclusions meaningless, so
                        // all occurrences are re-enabled.
                        event.enableAllRecurrences();
                        // The recurrence summary is refreshed only when a start time is set
                        // (positive).
                        if (startTimeMillis > 0)
                            updateRecurrence(event, recurrenceRecurrence, recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView, startTimeMillis, calendarStrings, locale, timeNow);
                        
                        dialogViewChanged = true;
                    }
                    
                    popupWindow.dismiss();
                }
            });
            
            popupWindow.setBackgroundDrawable(useDarkTheme ? Calendar.getDrawable(this, R.drawable.window_dark) : Calendar.getDrawable(this, R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            
            // Recorded before showing so other code can reach or dismiss the open popup; the
            // dismiss listener clears it again.
            popupWindowShown = popupWindow;
            
            // Negative offsets move the popup up and left by its frame margins so the list lies
            // over the anchor row instead of below it.
            popupWindow.showAsDropDown(recurrenceFrequencySupplementMonthView, -popupWindowExtraMarginLeft, -recurrenceFrequencySupplementMonthView.getHeight() - popupWindowExtraMarginTop);
        }
        catch (InflateException e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Error e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Exception e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
    }

    /**
     * Shows a popup for limiting a recurrence to 1 to 24 occurrences or leaving it endless; each
     * entry shows the start of that occurrence and whether it is already past.
     */
    private void selectMaxRecurrence(final Event event, final LinearLayout maxRecurrence, final TextView maxRecurrenceTextView, final TextView maxRecurrenceFullView, final TextView maxRecurrenceFullHistoryView, final LinearLayout recurrenceRecurrence, final TextView recurrenceRecurrenceView, final TextView recurrenceRecurrenceOffView, final TextView recurrenceMinFullView, final TextView recurrenceMinFullHistoryView, final TextView recurrenceMaxFullView, final TextView recurrenceMaxFullHistoryView, final TextView recurrenceOnView, final TextView recurrenceOffView, final long startTimeMillis, final long eventStartTimeMillis, final int availHeight)
    {
        try
        {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
        
            View optionsLayout = layoutInflater.inflate(R.layout.options_layout, null);
            
            final ListView listView = optionsLayout.findViewById(R.id.options_listview);
            
            ArrayList<TextFullHistoryInteger> list = new ArrayList<TextFullHistoryInteger>();
            int selected = -1;
            
            CalendarStrings calendarStrings = new CalendarStrings(this);
            long timeNow = System.currentTimeMillis();
            
            // The offered range is fixed at 1 to 24 occurrences plus "endless".
            final int min = 1;
            final int max = 24;
            
            for (int i = min; i <= max; i += 1)
            {
                // Unconstrained start, so dates are listed even beyond any limit currently set on
                // the event.
                long maxRecStartTimeMillis = event.getStartTimeMillisUnconstrained(i);
                list.add(new TextFullHistoryInteger(getResources().getQuantityString(R.plurals.general_recurrence, i, i),
                        event.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour ? calendarStrings.time(maxRecStartTimeMillis, eventStartTimeMillis) : calendarStrings.dateShort(maxRecStartTimeMillis),
                        maxRecStartTimeMillis < timeNow,
                        i));
                if (event.getMaxRecurrence() == i)
                    selected = list.size() - 1;
            }
            // "Endless" is stored as -1 and has no date text and no history marker.
            list.add(new TextFullHistoryInteger(getString(R.string.general_endless),
                    "",
                    false,
                    -1));
            if (event.getMaxRecurrence() == -1)
                selected = list.size() - 1;
            
            // Fall back to the last entry when the current value is not listed.
            if (selected == -1)
                selected = list.size() - 1;
            
            final ArrayList<TextFullHistoryInteger> listFinal = list;
            
            ArrayAdapter<TextFullHistoryInteger> adapter = new TextFullHistoryIntegerAdapter(this, useDarkTheme ? R.layout.textfullhistoryintegeradapter_darklayout : R.layout.textfullhistoryintegeradapter_layout, list, selected);
            listView.setAdapter(adapter);
            listView.setSelection(selected);
            
            int rowCount = (int) ((availHeight - popupWindowExtraHeight) / listItemHeightSmall);
            rowCount = Math.min(rowCount, list.size());
            
            // Wider than the month popup to fit the date column next to the count.
            int width = (int) ((392.0f * screenDensityScale) + popupWindowExtraWidth);
            width = Math.min(width, timeLineView.getWidth() - (int) popupWindowExtraWidth);
            
            final PopupWindow popupWindow = new PopupWindow(optionsLayout, width, (int) (rowCount * listItemHeightSmall + popupWindowExtraHeight), true);
            if (rowCount == list.size())
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    popupWindowShown = null;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position < listFinal.size())
                    {
                        CalendarStrings calendarStrings = new CalendarStrings(TimeLineActivity.this);
                        Locale locale = CalendarPrefs.getLocale(TimeLineActivity.this);
                        long timeNow = System.currentTimeMillis();
                        
                        int index = listFinal.get(position).integer;
                        
                        event.setMaxRecurrence(index);
                        
                        if (index == -1)
                        {
                            // 0 means no end time is remembered; the month popup reads this value
                            // when it recomputes a limit.
                            editEventStartTimeMillisMaxRecurrence = 0;
                            
                            maxRecurrenceTextView.setText(R.string.general_endless);
                            maxRecurrenceFullView.setText("");
                            maxRecurrenceFullHistoryView.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Remember the end time of the chosen limit so a later change of
                            // monthly anchor can find the nearest matching occurrence again.
                            editEventStartTimeMillisMaxRecurrence = event.getStartTimeMillisUnconstrained(index);
                            maxRecurrenceTextView.setText(getResources().getQuantityString(R.plurals.general_recurrence, index, index));
                            
                            maxRecurrenceFullView.setText(event.getRecurrenceFrequency() == Event.Recurrence.Frequency.EveryHour ? calendarStrings.time(editEventStartTimeMillisMaxRecurrence, eventStartTimeMillis): calendarStrings.dateLong(editEventStartTimeMillisMaxRecurrence));
                            maxRecurrenceFullHistoryView.setVisibility(editEventStartTimeMillisMaxRecurrence < timeNow ? View.VISIBLE : View.GONE);
                        }
                        
                        // Changing the limit re-enables every occurrence before the summary is
                        // rebuilt.
                        event.enableAllRecurrences();
                        if (startTimeMillis > 0)
                            updateRecurrence(event, recurrenceRecurrence, recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView, startTimeMillis, calendarStrings, locale, timeNow);
                        
                        dialogViewChanged = true;
                    }
                    
                    popupWindow.dismiss();
                }
            });
            
            popupWindow.setBackgroundDrawable(useDarkTheme ? Calendar.getDrawable(this, R.drawable.window_dark) : Calendar.getDrawable(this, R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            
            popupWindowShown = popupWindow;
            
            popupWindow.showAsDropDown(maxRecurrence, -popupWindowExtraMarginLeft, -maxRecurrence.getHeight() - popupWindowExtraMarginTop);
        } 
        catch (InflateException e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Error e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Exception e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
    }

    /**
     * Shows a small popup next to a notification row with a remove button; removing rebuilds the
     * sorted list and adjusts the layout for the empty or non-empty case.
     */
    private void optionsNotification(View view, final int index, final View root, final TextView dialogTooltip)
    {
        try
        {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);

            View optionsLayout = layoutInflater.inflate(useDarkTheme ? R.layout.notificationoptions_darklayout : R.layout.notificationoptions_layout, null);

            ImageButton remove = optionsLayout.findViewById(R.id.notificationoptions_remove);

            // The initial size of one 48 dp button plus frame is replaced right away by
            // wrap-content, so only the frame constants matter here.
            final PopupWindow popupWindow = new PopupWindow(optionsLayout, (int) ((48.0f * screenDensityScale) + popupWindowExtraWidth), (int) ((1 * 48.0f * screenDensityScale) + popupWindowExtraHeight), true);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    // Any tooltip raised from the remove button is closed together with the popup.
                    dismissDialogTooltip(dialogTooltip);
                    
                    popupWindowShown = null;
                }
            });

            remove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismiss first so the popup and its tooltip are gone before the dialog layout
                    // changes.
                    popupWindow.dismiss();

                    // Works on a copy; index refers to the position in notificationList when the
                    // popup was opened.
                    ArrayList<TextFullHistoryInteger> list = new ArrayList<TextFullHistoryInteger>(notificationList);
                    list.remove(index);
                    
                    // Descending by integer value.
                    Collections.sort(list, new Comparator<TextFullHistoryInteger>()
                    {
                        @Override
                        public int compare(TextFullHistoryInteger one, TextFullHistoryInteger another)
                        {
                            return one.integer < another.integer ? 1 : one.integer > another.integer ? -1 : 0;
                        }
                    });
                    
                    notificationAdapter.clear();
                    notificationAdapter.addAll(list);
                    notificationAdapter.notifyDataSetChanged();
                    
                    // No notifications left: hide the list, show the placeholder and drop the
                    // extra top margins.
                    if (notificationList.size() == 0)
                    {
                        notificationListView.setVisibility(View.GONE);
                        noNotificationView.setVisibility(View.VISIBLE);
                        
                        LinearLayout.LayoutParams notificationIconViewLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                        notificationIconViewLayoutParams.setMargins(0, 0, 0, 0);
                        notificationIconView.setLayoutParams(notificationIconViewLayoutParams);
                        notificationIconView.requestLayout();
                        
                        LinearLayout.LayoutParams addNotificationLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                        addNotificationLayoutParams.setMargins(0, 0, 0, 0);
                        addNotificationView.setLayoutParams(addNotificationLayoutParams);
                        addNotificationView.requestLayout();
                    }
                    else
                    {
                        ViewGroup.LayoutParams lp = notificationListView.getLayoutParams();
                        // Shows at most 10 rows when the dialog root already has children,
                        // otherwise at most 3; e.g. 3 rows of 48 gives 144.5, truncated to 144,
                        // with 0.5 added for rounding.
                        lp.height = (int) (listItemHeightSmall * Math.min(notificationList.size(), dialogRoot.getChildCount() > 0 ? 10 : 3) + 0.5f);
                        notificationListView.setLayoutParams(lp);
                        
                        LinearLayout.LayoutParams notificationIconViewLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                        // With a list present, the icon and the add button are shifted down by
                        // extraMargin.
                        notificationIconViewLayoutParams.setMargins(0, extraMargin, 0, 0);
                        notificationIconView.setLayoutParams(notificationIconViewLayoutParams);
                        notificationIconView.requestLayout();
                        
                        LinearLayout.LayoutParams addNotificationLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                        addNotificationLayoutParams.setMargins(0, extraMargin, 0, 0);
                        addNotificationView.setLayoutParams(addNotificationLayoutParams);
                        addNotificationView.requestLayout();
                    }
                    
                    dialogViewChanged = true;
                }
            });
            
            remove.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returning true consumes the long click so the tooltip does not also trigger
                    // a normal click.
                    showDialogTooltip(root, dialogTooltip, v, v.getContentDescription(), Gravity.RIGHT, false);

                    return true;
                }
            });
            
            remove.setOnHoverListener(new View.OnHoverListener()
            {
                @Override
                public boolean onHover(View v, MotionEvent event)
                {
                    // Both entering and leaving hover close a previous tooltip, so at most one is
                    // shown.
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
                    {
                        dismissDialogTooltip(dialogTooltip);
                    }
    
                    // Only hover entry shows a tooltip; exit just leaves it closed.
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER)
                    {
                        showDialogTooltip(root, dialogTooltip, v, v.getContentDescription(), Gravity.RIGHT, true);
                    }
    
                    return true;
                }
            });

            popupWindow.setBackgroundDrawable(useDarkTheme ? Calendar.getDrawable(this, R.drawable.window_dark) : Calendar.getDrawable(this, R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            
            popupWindowShown = popupWindow;

            // Placed to the right of the row, shifted up by the row height and half the frame so
            // it lines up with the row.
            popupWindow.showAsDropDown(view, view.getWidth(), -view.getHeight() - popupWindowExtraHeightHalf);
        }
        catch (InflateException e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Error e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
        catch (Exception e)
        {
            try { Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { }
        }
    }


	/**
	 * Opens a dropdown over the notification row at position so its value can be replaced; height
	 * is the space available for the popup, in pixels.
	 */
	private void selectNotification(Event event, int recurrence, boolean allDay, View clickView, int position, int height) {
		try {
			View popupView = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.options_layout, null);

			ListView listView = popupView.findViewById(R.id.options_listview);

			TextFullHistoryInteger notification = notificationList.get(position);
			List<TextFullHistoryInteger> selectList = getNotificationList(event, recurrence, allDay, notificationList, notification);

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
					showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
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
						showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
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
					showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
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
						showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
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

    /**
     * Opens the edit dialog for an event. A recurrenceKeep of -1 means a new event, which OK adds
     * to the time line. A value above 0 selects one recurrence to show and toggle. Edits go to a
     * clone, and eventKeep is only written when OK is pressed.
     */
    private void editEvent(final Event eventKeep, final int recurrenceKeep) {
        // All pickers and toggles work on this clone, so Cancel or Discard leaves eventKeep
        // untouched.
        final Event eventClone = eventKeep.clone();
        boolean accentDarkSheme = CalendarPrefs.getAccentDarkSheme(this);
        final Configuration configuration = getResources().getConfiguration();
        EditText titleView = null;
        View dialogView;
        try {
            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            final View eventDialogView = layoutInflater.inflate(accentDarkSheme ? R.layout.dialogedittext_darklayout
                    : R.layout.dialogedittext_layout, null);
            LinearLayout mainLayout = eventDialogView.findViewById(R.id.dialogedittext_main);
            layoutInflater.inflate(useDarkTheme ? R.layout.event_darklayout : R.layout.event_layout, mainLayout);
            final EditText titleEditText = eventDialogView.findViewById(R.id.dialogedittext_title);
            titleView = titleEditText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                titleEditText.getBackground().mutate()
                        .setColorFilter(new BlendModeColorFilter(Calendar.getColor(this,
                        accentDarkSheme ? R.color.dark_primary_text : R.color.light_primary_text), BlendMode.SRC_ATOP));
            } else {
                titleEditText.getBackground().mutate()
                        .setColorFilter(new PorterDuffColorFilter(Calendar.getColor(this,
                        accentDarkSheme ? R.color.dark_primary_text : R.color.light_primary_text),
                        PorterDuff.Mode.SRC_ATOP));
            }
            titleEditText.setHighlightColor(CalendarPrefs.getSecondaryAccentColor(this));
            final RelativeLayout rootView = eventDialogView.findViewById(R.id.event_root);
            final TextView tooltipView = eventDialogView.findViewById(R.id.event_tooltip);
            final TextView layerView = eventDialogView.findViewById(R.id.event_layer);
            layerView.setText(eventKeep.getLayer().getName());
            layerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    // The last argument is the space left below the tapped view inside the dialog
                    // (or the full-screen root), so the picker can be placed to fit.
                    selectLayer(eventClone, layerView,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            final CalendarStrings strings = new CalendarStrings(this);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setFirstDayOfWeek(CalendarPrefs.getFirstDayOfWeek(this));
            final Locale locale = CalendarPrefs.getLocale(this);
            final long currentTime = System.currentTimeMillis();
            final long startTimeMillis = eventKeep.getStartTimeMillis();
            long endTimeMillis = eventKeep.getEndTimeMillis();
            Event.Duration duration = eventKeep.getDuration();
            calendar.setTimeInMillis(startTimeMillis);
            final int startDay = calendar.get(GregorianCalendar.DAY_OF_MONTH);
            final int startWeekday = calendar.get(GregorianCalendar.DAY_OF_WEEK);
            // [0]: which occurrence of the weekday within the month, [1]: -1 if within the last seven days
            final int[] startWeekdayPosition = {0, 0};
            // Days 29 to 31 fall in none of these ranges, so they keep position 0 and can only be
            // addressed as "last" through the flag below.
            if (startDay <= 7) {
                startWeekdayPosition[0] = 1;
            } else if (startDay >= 8 && startDay <= 14) {
                startWeekdayPosition[0] = 2;
            } else if (startDay >= 15 && startDay <= 21) {
                startWeekdayPosition[0] = 3;
            } else if (startDay >= 22 && startDay <= 28) {
                startWeekdayPosition[0] = 4;
            }
            // Marks the last seven days of the month. For a 30-day month the maximum is 30, so
            // days 24 to 30 get -1. A day can carry both a position and this flag; day 24 is both
            // the 4th and the last occurrence.
            if (startDay >= calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) - 6) {
                startWeekdayPosition[1] = -1;
            }
            String minText = strings.compact(startTimeMillis, duration, false);
            String minFullText = strings.full(startTimeMillis, locale, false);
            String maxText = strings.compact(endTimeMillis, duration, true);
            String maxFullText = strings.full(endTimeMillis, locale, true);
            String durationText = strings.duration(startTimeMillis, endTimeMillis, duration);
            // Absolute length of the event in whole minutes, for example 90 minutes for a start at
            // 10:00 and an end at 11:30. It only decides whether the weekday or month supplement
            // applies.
            int durationMinutes = (int) (Math.abs(endTimeMillis - startTimeMillis) / 60000L);
            final TextView minView = eventDialogView.findViewById(R.id.event_min);
            minView.setText(minText);
            final TextView minFullView = eventDialogView.findViewById(R.id.event_min_full);
            minFullView.setText(minFullText);
            final TextView minFullHistoryView = eventDialogView.findViewById(R.id.event_min_full_history);
            if (startTimeMillis < currentTime) {
                minFullHistoryView.setVisibility(View.VISIBLE);
            }
            final TextView maxView = eventDialogView.findViewById(R.id.event_max);
            maxView.setText(maxText);
            final TextView maxFullView = eventDialogView.findViewById(R.id.event_max_full);
            maxFullView.setText(maxFullText);
            final TextView maxFullHistoryView = eventDialogView.findViewById(R.id.event_max_full_history);
            if (endTimeMillis < currentTime) {
                maxFullHistoryView.setVisibility(View.VISIBLE);
            }
            final TextView durationView = eventDialogView.findViewById(R.id.event_duration);
            durationView.setText(durationText);
            final LinearLayout minLayout = eventDialogView.findViewById(R.id.event_min_layout);
            final LinearLayout maxLayout = eventDialogView.findViewById(R.id.event_max_layout);
            final TextView recurrenceFrequencyView = eventDialogView.findViewById(R.id.event_recurrence_frequency);
            final RelativeLayout recurrenceFrequencySupplementView = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement);
            final TextView recurrenceFrequencySupplementMonthView = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_month);
            final HorizontalScrollView recurrenceFrequencySupplementWeekView = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week);
            final TextView weekSaturday1View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_saturday1);
            final TextView weekSaturday2View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_saturday2);
            final TextView weekSunday1View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_sunday1);
            final TextView weekSunday2View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_sunday2);
            final TextView weekMonday1View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_monday1);
            final TextView weekMonday2View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_monday2);
            final TextView weekTuesday1View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_tuesday1);
            final TextView weekTuesday2View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_tuesday2);
            final TextView weekWednesday1View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_wednesday1);
            final TextView weekWednesday2View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_wednesday2);
            final TextView weekThursday1View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_thursday1);
            final TextView weekThursday2View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_thursday2);
            final TextView weekFriday1View = eventDialogView.findViewById(R.id.event_recurrence_frequency_supplement_week_friday1);
            // the week row starts with the weekday of the event
            switch (startWeekday) {
                case GregorianCalendar.SUNDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday2View.setVisibility(View.GONE);
                    weekMonday2View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.MONDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday2View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.TUESDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.WEDNESDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday1View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.THURSDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday1View.setVisibility(View.GONE);
                    weekWednesday1View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.FRIDAY:
                    weekSaturday1View.setVisibility(View.GONE);
                    weekSunday1View.setVisibility(View.GONE);
                    weekMonday1View.setVisibility(View.GONE);
                    weekTuesday1View.setVisibility(View.GONE);
                    weekWednesday1View.setVisibility(View.GONE);
                    weekThursday1View.setVisibility(View.GONE);
                    break;
                case GregorianCalendar.SATURDAY:
                    weekSaturday2View.setVisibility(View.GONE);
                    weekSunday2View.setVisibility(View.GONE);
                    weekMonday2View.setVisibility(View.GONE);
                    weekTuesday2View.setVisibility(View.GONE);
                    weekWednesday2View.setVisibility(View.GONE);
                    weekThursday2View.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            Event.Recurrence.Frequency recurrenceFrequency = eventKeep.getRecurrenceFrequency();
            switch (recurrenceFrequency) {
                case EveryWeek:
                case Every2Week:
                case Every3Week:
                    switch (recurrenceFrequency) {
                        case Every2Week:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_2nd_week)));
                            break;
                        case Every3Week:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_3rd_week)));
                            break;
                        default:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_week)));
                            break;
                    }
                    // Weekday choices are only offered for events of at most one day (1440
                    // minutes). Longer events hide the whole supplement row.
                    if (durationMinutes <= 1440) {
                        recurrenceFrequencySupplementMonthView.setVisibility(View.GONE);
                        // weekday bits: Sunday 0x01, Monday 0x02, ..., Friday 0x20, Saturday 0x40
                        int recurrenceFrequencySupplement = eventKeep.getRecurrenceFrequencySupplement();
                        int doneIcon = useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text;
                        // Each weekday's check mark mirrors one bit of the supplement. Both
                        // duplicate cells of a day are updated so that either position in the
                        // rotated row stays in sync.
                        if ((recurrenceFrequencySupplement & 0x40) != 0) {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x01) != 0) {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x02) != 0) {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x04) != 0) {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x08) != 0) {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x10) != 0) {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                        if ((recurrenceFrequencySupplement & 0x20) != 0) {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, doneIcon, 0);
                        } else {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half, 0,
                                    R.drawable.ic_menu_empty_half, 0);
                        }
                    } else {
                        recurrenceFrequencySupplementView.setVisibility(View.GONE);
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
                    switch (recurrenceFrequency) {
                        case Every2Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_2nd_month)));
                            break;
                        case Every3Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_3rd_month)));
                            break;
                        case Every4Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_4th_month)));
                            break;
                        case Every5Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_5th_month)));
                            break;
                        case Every6Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_6th_month)));
                            break;
                        case Every7Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_7th_month)));
                            break;
                        case Every8Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_8th_month)));
                            break;
                        case Every9Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_9th_month)));
                            break;
                        case Every10Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_10th_month)));
                            break;
                        case Every11Month:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_11th_month)));
                            break;
                        case EveryYear:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_year)));
                            break;
                        default:
                            recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_month)));
                            break;
                    }
                    // The month supplement row is also limited to events of at most one day, like
                    // the week row.
                    if (durationMinutes <= 1440) {
                        recurrenceFrequencySupplementWeekView.setVisibility(View.GONE);
                        setRecurrenceFrequencySupplementMonthView(recurrenceFrequencySupplementMonthView,
                                eventKeep.getRecurrenceFrequencySupplement(), startDay, startWeekday);
                    } else {
                        recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    }
                    break;
                case Once:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_once)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case EveryHour:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_hour)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case EveryDay:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every2Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_2nd_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every3Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_3rd_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every4Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_4th_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every5Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_5th_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                case Every6Day:
                    recurrenceFrequencyView.setText(Html.fromHtml(getString(R.string.general_every_6th_day)));
                    recurrenceFrequencySupplementView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            final LinearLayout maxRecurrenceLayout = eventDialogView.findViewById(R.id.event_max_recurrence);
            final TextView maxRecurrenceTextView = eventDialogView.findViewById(R.id.event_max_recurrence_text);
            final TextView maxRecurrenceFullView = eventDialogView.findViewById(R.id.event_max_recurrence_full);
            final TextView maxRecurrenceFullHistoryView = eventDialogView.findViewById(R.id.event_max_recurrence_full_history);
            int maxRecurrence = eventKeep.getMaxRecurrence();
            // The start time of the last allowed recurrence is kept in a field so the weekday
            // listeners can re-find a nearby recurrence after the pattern changes. It is 0 when
            // there is no limit.
            if (recurrenceFrequency == Event.Recurrence.Frequency.Once) {
                editEventStartTimeMillisMaxRecurrence = 0L;
                maxRecurrenceLayout.setVisibility(View.GONE);
            } else if (maxRecurrence == -1) {
                editEventStartTimeMillisMaxRecurrence = 0L;
                maxRecurrenceTextView.setText(R.string.general_endless);
            } else {
                // The unconstrained start is used so the time of the last recurrence can be
                // computed even though it lies at the limit itself.
                editEventStartTimeMillisMaxRecurrence = eventKeep.getStartTimeMillisUnconstrained(maxRecurrence);
                maxRecurrenceTextView.setText(getResources()
                        .getQuantityString(R.plurals.general_recurrence, maxRecurrence, maxRecurrence));
                String maxRecurrenceText;
                // Hourly events end within hours, so the time is shown rather than the date.
                if (recurrenceFrequency == Event.Recurrence.Frequency.EveryHour) {
                    maxRecurrenceText = strings.time(editEventStartTimeMillisMaxRecurrence, startTimeMillis);
                } else {
                    maxRecurrenceText = strings.dateLong(editEventStartTimeMillisMaxRecurrence);
                }
                maxRecurrenceFullView.setText(maxRecurrenceText);
                maxRecurrenceFullHistoryView.setVisibility(editEventStartTimeMillisMaxRecurrence < currentTime
                        ? View.VISIBLE : View.GONE);
            }
            final LinearLayout recurrenceLayout = eventDialogView.findViewById(R.id.event_recurrence);
            LinearLayout recurrenceMinMaxLayout = eventDialogView.findViewById(R.id.event_recurrence_recurrence_minmax);
            final TextView recurrenceRecurrenceView = eventDialogView.findViewById(R.id.event_recurrence_recurrence);
            final TextView recurrenceRecurrenceOffView = eventDialogView.findViewById(R.id.event_recurrence_recurrence_off);
            final TextView recurrenceMinFullView = eventDialogView.findViewById(R.id.event_recurrence_min_full);
            final TextView recurrenceMinFullHistoryView = eventDialogView.findViewById(R.id.event_recurrence_min_full_history);
            final TextView recurrenceMaxFullView = eventDialogView.findViewById(R.id.event_recurrence_max_full);
            final TextView recurrenceMaxFullHistoryView = eventDialogView.findViewById(R.id.event_recurrence_max_full_history);
            final TextView recurrenceOnView = eventDialogView.findViewById(R.id.event_recurrence_on);
            final TextView recurrenceOffView = eventDialogView.findViewById(R.id.event_recurrence_off);
            final Event.StartAndEndTimeMillis recurrenceStartAndEnd;
            // Only a positive recurrence number picks one occurrence. Both 0 and -1 (new event)
            // leave it null and hide the recurrence row.
            if (recurrenceKeep > 0) {
                recurrenceStartAndEnd = eventKeep.getStartAndEndTimeMillis(recurrenceKeep);
            } else {
                recurrenceStartAndEnd = null;
            }
            if (recurrenceKeep > 0) {
                String recurrenceMinText = strings.full(recurrenceStartAndEnd.startTimeMillis, locale, false);
                String recurrenceMaxText = strings.full(recurrenceStartAndEnd.endTimeMillis, locale, true);
                boolean recurrenceDisabled = eventKeep.isRecurrenceDisabled(recurrenceKeep);
                recurrenceMinFullView.setText(recurrenceMinText);
                if (recurrenceStartAndEnd.startTimeMillis < currentTime) {
                    recurrenceMinFullHistoryView.setVisibility(View.VISIBLE);
                }
                recurrenceMaxFullView.setText(recurrenceMaxText);
                if (recurrenceStartAndEnd.endTimeMillis < currentTime) {
                    recurrenceMaxFullHistoryView.setVisibility(View.VISIBLE);
                }
                recurrenceRecurrenceView.setText(getString(R.string.general_recurrence, recurrenceKeep));
                if (recurrenceDisabled) {
                    recurrenceRecurrenceView.setTextColor(Calendar.getColor(this,
                            useDarkTheme ? R.color.dark_disabled_text : R.color.light_disabled_text));
                    recurrenceRecurrenceOffView.setVisibility(View.VISIBLE);
                    recurrenceOffView.setVisibility(View.GONE);
                } else {
                    recurrenceOnView.setVisibility(View.GONE);
                }
                // Kept in a field because the on/off buttons, the notification list and OK all act
                // on this recurrence.
                editEventRecurrence = recurrenceKeep;
            } else {
                recurrenceLayout.setVisibility(View.GONE);
                editEventRecurrence = 0;
            }
            minLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectTime(eventClone, minLayout, true, minView, minFullView, minFullHistoryView, maxView,
                            maxFullView, maxFullHistoryView, durationView, recurrenceKeep, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            maxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectTime(eventClone, maxLayout, false, minView, minFullView, minFullHistoryView, maxView,
                            maxFullView, maxFullHistoryView, durationView, recurrenceKeep, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            durationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectTime(eventClone, durationView, false, minView, minFullView, minFullHistoryView, maxView,
                            maxFullView, maxFullHistoryView, durationView, recurrenceKeep, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            recurrenceFrequencyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectRecurrenceFrequency(eventClone, recurrenceFrequencyView, recurrenceFrequencySupplementView,
                            recurrenceFrequencySupplementMonthView, recurrenceFrequencySupplementWeekView,
                            weekSaturday1View, weekSaturday2View, weekSunday1View, weekSunday2View, weekMonday1View,
                            weekMonday2View, weekTuesday1View, weekTuesday2View, weekWednesday1View,
                            weekWednesday2View, weekThursday1View, weekThursday2View, weekFriday1View,
                            maxRecurrenceLayout, maxRecurrenceTextView, maxRecurrenceFullView,
                            maxRecurrenceFullHistoryView, startWeekday, startWeekdayPosition, recurrenceLayout,
                            recurrenceRecurrenceView, recurrenceRecurrenceOffView, recurrenceMinFullView,
                            recurrenceMinFullHistoryView, recurrenceMaxFullView, recurrenceMaxFullHistoryView,
                            recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            startTimeMillis, startDay, startWeekday,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            recurrenceFrequencySupplementMonthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectRecurrenceFrequencySupplementMonth(eventClone, recurrenceFrequencySupplementMonthView,
                            maxRecurrenceTextView, maxRecurrenceFullView, maxRecurrenceFullHistoryView,
                            recurrenceLayout, recurrenceRecurrenceView, recurrenceRecurrenceOffView,
                            recurrenceMinFullView, recurrenceMinFullHistoryView, recurrenceMaxFullView,
                            recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            startTimeMillis, startDay, startWeekday, startWeekdayPosition,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            View.OnClickListener saturdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    // The weekday of the event's start cannot be toggled off, because the event
                    // always occurs on its own day.
                    if (startWeekday != GregorianCalendar.SATURDAY) {
                        // XOR flips only the Saturday bit (0x40) and leaves the other days as they
                        // were.
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x40;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x40) != 0) {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekSaturday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekSaturday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        // Changing the weekdays changes which occurrence falls on a given number.
                        // The limit is first cleared to -1 so the lookup is not capped. Then it is
                        // reset to the occurrence nearest the old last start time, but never below
                        // 1.
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        // Disabled recurrences are identified by number, and those numbers no
                        // longer match the new pattern, so all of them are enabled again.
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        // Marks the dialog as edited, so cancelling asks before discarding.
                        dialogViewChanged = true;
                    }
                }
            };
            weekSaturday1View.setOnClickListener(saturdayListener);
            weekSaturday2View.setOnClickListener(saturdayListener);
            View.OnClickListener sundayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.SUNDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x01;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x01) != 0) {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekSunday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekSunday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekSunday1View.setOnClickListener(sundayListener);
            weekSunday2View.setOnClickListener(sundayListener);
            View.OnClickListener mondayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.MONDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x02;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x02) != 0) {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekMonday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekMonday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekMonday1View.setOnClickListener(mondayListener);
            weekMonday2View.setOnClickListener(mondayListener);
            View.OnClickListener tuesdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.TUESDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x04;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x04) != 0) {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekTuesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekTuesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekTuesday1View.setOnClickListener(tuesdayListener);
            weekTuesday2View.setOnClickListener(tuesdayListener);
            View.OnClickListener wednesdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.WEDNESDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x08;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x08) != 0) {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekWednesday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekWednesday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekWednesday1View.setOnClickListener(wednesdayListener);
            weekWednesday2View.setOnClickListener(wednesdayListener);
            View.OnClickListener thursdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.THURSDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x10;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x10) != 0) {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekThursday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                            weekThursday2View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            };
            weekThursday1View.setOnClickListener(thursdayListener);
            weekThursday2View.setOnClickListener(thursdayListener);
            weekFriday1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (startWeekday != GregorianCalendar.FRIDAY) {
                        int supplement = eventClone.getRecurrenceFrequencySupplement() ^ 0x20;
                        eventClone.setRecurrenceFrequencySupplement(supplement);
                        if ((supplement & 0x20) != 0) {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text, 0);
                        } else {
                            weekFriday1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_empty_half,
                                    0, R.drawable.ic_menu_empty_half, 0);
                        }
                        if (eventClone.getMaxRecurrence() != -1) {
                            eventClone.setMaxRecurrence(-1);
                            int newMaxRecurrence = Math.max(eventClone.getClosestStartAndEndTimeMillis(
                                    editEventStartTimeMillisMaxRecurrence, false).recurrence, 1);
                            eventClone.setMaxRecurrence(newMaxRecurrence);
                            long maxStartTimeMillis = eventClone.getStartTimeMillisUnconstrained(newMaxRecurrence);
                            maxRecurrenceTextView.setText(getResources()
                                    .getQuantityString(R.plurals.general_recurrence, newMaxRecurrence, newMaxRecurrence));
                            maxRecurrenceFullView.setText(eventClone.getRecurrenceFrequency()
                                    == Event.Recurrence.Frequency.EveryHour
                                    ? strings.time(maxStartTimeMillis, startTimeMillis)
                                    : strings.dateLong(maxStartTimeMillis));
                            maxRecurrenceFullHistoryView.setVisibility(maxStartTimeMillis < currentTime
                                    ? View.VISIBLE : View.GONE);
                        }
                        eventClone.enableAllRecurrences();
                        if (recurrenceStartAndEnd != null) {
                            updateRecurrence(eventClone, recurrenceLayout, recurrenceRecurrenceView,
                                    recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                                    recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView,
                                    recurrenceOffView, recurrenceStartAndEnd.startTimeMillis, strings, locale,
                                    currentTime);
                        }
                        dialogViewChanged = true;
                    }
                }
            });
            maxRecurrenceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    int[] dialogLocation = {0, 0};
                    eventDialogView.getLocationOnScreen(dialogLocation);
                    int[] viewLocation = {0, 0};
                    view.getLocationOnScreen(viewLocation);
                    selectMaxRecurrence(eventClone, maxRecurrenceLayout, maxRecurrenceTextView, maxRecurrenceFullView,
                            maxRecurrenceFullHistoryView, recurrenceLayout, recurrenceRecurrenceView,
                            recurrenceRecurrenceOffView, recurrenceMinFullView, recurrenceMinFullHistoryView,
                            recurrenceMaxFullView, recurrenceMaxFullHistoryView, recurrenceOnView, recurrenceOffView,
                            recurrenceStartAndEnd != null ? recurrenceStartAndEnd.startTimeMillis : 0L,
                            startTimeMillis,
                            (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                            - (viewLocation[1] - dialogLocation[1]));
                }
            });
            // tapping the recurrence row shows the tooltip of the visible on/off button
            recurrenceMinMaxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    if (recurrenceOnView.getVisibility() == View.VISIBLE) {
                        // Fakes a press on the visible button. If it is still pressed after the
                        // long-press timeout, its tooltip shows through the long-click handler.
                        recurrenceOnView.setPressed(true);
                        recurrenceOnView.invalidate();
                        recurrenceOnView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recurrenceOnView.isPressed()) {
                                    recurrenceOnView.performLongClick();
                                    recurrenceOnView.setPressed(false);
                                    recurrenceOnView.invalidate();
                                }
                            }
                        }, ViewConfiguration.getLongPressTimeout());
                    } else {
                        recurrenceOffView.setPressed(true);
                        recurrenceOffView.invalidate();
                        recurrenceOffView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (recurrenceOffView.isPressed()) {
                                    recurrenceOffView.performLongClick();
                                    recurrenceOffView.setPressed(false);
                                    recurrenceOffView.invalidate();
                                }
                            }
                        }, ViewConfiguration.getLongPressTimeout());
                    }
                }
            });
            recurrenceOnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    // Re-enabling changes the full dates in the notification rows, because a
                    // disabled recurrence shows them empty. The rows are rebuilt for the same lead
                    // times.
                    eventClone.enableRecurrence(editEventRecurrence);
                    recurrenceRecurrenceView.setTextColor(Calendar.getColor(TimeLineActivity.this,
                            useDarkTheme ? R.color.dark_primary_text : R.color.light_primary_text));
                    recurrenceRecurrenceOffView.setVisibility(View.GONE);
                    recurrenceOnView.setVisibility(View.GONE);
                    recurrenceOffView.setVisibility(View.VISIBLE);
                    List<TextFullHistoryInteger> updatedList = getNotificationList(eventClone, editEventRecurrence,
                            false);
                    ArrayList<TextFullHistoryInteger> newList = new ArrayList<>();
                    // The outer loop runs over the current list, so the rows keep their order and
                    // their selection. Lead times missing from the updated list are dropped.
                    for (TextFullHistoryInteger notification : notificationList) {
                        for (TextFullHistoryInteger updated : updatedList) {
                            if (updated.integer == notification.integer) {
                                newList.add(updated);
                                break;
                            }
                        }
                    }
                    notificationAdapter.clear();
                    notificationAdapter.addAll(newList);
                    notificationAdapter.notifyDataSetChanged();
                    dialogViewChanged = true;
                }
            });
            recurrenceOnView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
                    return true;
                }
            });
            recurrenceOnView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                    return true;
                }
            });
            recurrenceOffView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    // Disabling blanks the full date text of each notification row. The nested
                    // loop below keeps the existing rows and their order.
                    eventClone.disableRecurrence(editEventRecurrence);
                    recurrenceRecurrenceView.setTextColor(Calendar.getColor(TimeLineActivity.this,
                            useDarkTheme ? R.color.dark_disabled_text : R.color.light_disabled_text));
                    recurrenceRecurrenceOffView.setVisibility(View.VISIBLE);
                    recurrenceOffView.setVisibility(View.GONE);
                    recurrenceOnView.setVisibility(View.VISIBLE);
                    List<TextFullHistoryInteger> updatedList = getNotificationList(eventClone, editEventRecurrence,
                            true);
                    ArrayList<TextFullHistoryInteger> newList = new ArrayList<>();
                    for (TextFullHistoryInteger notification : notificationList) {
                        for (TextFullHistoryInteger updated : updatedList) {
                            if (updated.integer == notification.integer) {
                                newList.add(updated);
                                break;
                            }
                        }
                    }
                    notificationAdapter.clear();
                    notificationAdapter.addAll(newList);
                    notificationAdapter.notifyDataSetChanged();
                    dialogViewChanged = true;
                }
            });
            recurrenceOffView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
                    return true;
                }
            });
            recurrenceOffView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                    return true;
                }
            });
            notificationListView = eventDialogView.findViewById(R.id.event_notification_list);
            noNotificationView = eventDialogView.findViewById(R.id.event_no_notification);
            notificationIconView = eventDialogView.findViewById(R.id.event_notification_icon);
            addNotificationView = eventDialogView.findViewById(R.id.event_notification_add);
            ArrayList<TextFullHistoryInteger> notifications = new ArrayList<>();
            // Notification times are offsets in milliseconds before the start of the shown
            // recurrence, or before the event start when no recurrence is chosen.
            if (eventKeep.getNumberOfNotifications() > 0) {
                List<Long> notificationTimes = eventKeep.getNotificationList();
                long notificationStartTimeMillis;
                if (recurrenceKeep > 0) {
                    notificationStartTimeMillis = recurrenceStartAndEnd.startTimeMillis;
                } else {
                    notificationStartTimeMillis = startTimeMillis;
                }
                long now = System.currentTimeMillis();
                boolean recurrenceDisabled = eventKeep.isRecurrenceDisabled(recurrenceKeep);
                for (Long notificationTime : notificationTimes) {
                    long offsetMillis = notificationTime;
                    // An offset of 0 is the on-time notification, with lead time 0.
                    if (offsetMillis == 0L) {
                        String onTimeText = getString(R.string.general_on_time);
                        String fullText;
                        if (recurrenceDisabled) {
                            fullText = "";
                        } else {
                            fullText = strings.full(notificationStartTimeMillis, locale, false);
                        }
                        notifications.add(new TextFullHistoryInteger(onTimeText, fullText,
                                notificationStartTimeMillis < now, 0));
                    } else {
                        // Offsets are turned into whole minutes. Multiples of 60 are shown in
                        // hours, so 7200000 ms is 120 minutes and shows as "2 hours", while
                        // 5400000 ms is 90 minutes and shows as "90 minutes".
                        int minutes = (int) (offsetMillis / 60000L);
                        String quantityString;
                        if (minutes % 60 == 0) {
                            quantityString = getResources()
                                    .getQuantityString(R.plurals.general_hour, minutes / 60, minutes / 60);
                        } else {
                            quantityString = getResources()
                                    .getQuantityString(R.plurals.general_minute, minutes, minutes);
                        }
                        // The full text is left empty while the recurrence is disabled. The
                        // history flag compares the actual notification time, start minus offset,
                        // with now.
                        notifications.add(new TextFullHistoryInteger(quantityString,
                                recurrenceDisabled ? ""
                                : strings.full(notificationStartTimeMillis - offsetMillis, locale, false),
                                notificationStartTimeMillis - offsetMillis < now, minutes));
                    }
                }
            }
            notificationList.clear();
            notificationList.addAll(notifications);
            notificationAdapter = new NotificationAdapter(this,
                    useDarkTheme ? R.layout.notificationadapter_darklayout : R.layout.notificationadapter_layout,
                    notificationList);
            notificationListView.setAdapter(notificationAdapter);
            // When the list is empty, the "no notification" text stays and the list is hidden.
            // Otherwise the icon and add button get the extra top margin to line up with the first
            // row.
            if (notificationList.size() == 0) {
                notificationListView.setVisibility(View.GONE);
            } else {
                noNotificationView.setVisibility(View.GONE);
                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                notificationIconView.setLayoutParams(iconLayoutParams);
                notificationIconView.requestLayout();
                LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                addLayoutParams.setMargins(0, extraMargin, 0, 0);
                addNotificationView.setLayoutParams(addLayoutParams);
                addNotificationView.requestLayout();
            }
            notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    // Taps on positions past the end of the data are ignored.
                    if (position < notificationList.size()) {
                        int[] dialogLocation = {0, 0};
                        eventDialogView.getLocationOnScreen(dialogLocation);
                        int[] viewLocation = {0, 0};
                        view.getLocationOnScreen(viewLocation);
                        selectNotification(eventClone, editEventRecurrence,
                                eventClone.isRecurrenceDisabled(editEventRecurrence), view, position,
                                (dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : eventDialogView.getHeight())
                                - (viewLocation[1] - dialogLocation[1]));
                    }
                }
            });
            notificationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    if (position < notificationList.size()) {
                        optionsNotification(view, position, rootView, tooltipView);
                    }
                    return true;
                }
            });
            addNotificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    boolean recurrenceDisabled = eventClone.isRecurrenceDisabled(editEventRecurrence);
                    // The last argument is passed so lead times already in the list are not
                    // offered again. Nothing happens when every lead time is used.
                    List<TextFullHistoryInteger> availableList = getNotificationList(eventClone, editEventRecurrence,
                            recurrenceDisabled, notificationList);
                    if (availableList.size() > 0) {
                        ArrayList<TextFullHistoryInteger> newList = new ArrayList<>(notificationList);
                        // The first added row turns the empty state into the list state and adds
                        // the margins set at setup for a non-empty list.
                        if (newList.size() == 0) {
                            noNotificationView.setVisibility(View.GONE);
                            notificationListView.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) notificationIconView.getLayoutParams();
                            iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                            notificationIconView.setLayoutParams(iconLayoutParams);
                            notificationIconView.requestLayout();
                            LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addNotificationView.getLayoutParams();
                            addLayoutParams.setMargins(0, extraMargin, 0, 0);
                            addNotificationView.setLayoutParams(addLayoutParams);
                            addNotificationView.requestLayout();
                        }
                        // Takes the last entry of the available list as the new notification.
                        newList.add(availableList.get(availableList.size() - 1));
                        // largest lead time first
                        Collections.sort(newList, new Comparator<TextFullHistoryInteger>() {
                            @Override
                            public int compare(TextFullHistoryInteger first, TextFullHistoryInteger second) {
                                return first.integer < second.integer ? 1
                                        : first.integer > second.integer ? -1 : 0;
                            }
                        });
                        notificationAdapter.clear();
                        notificationAdapter.addAll(newList);
                        notificationAdapter.notifyDataSetChanged();
                        ViewGroup.LayoutParams listLayoutParams = notificationListView.getLayoutParams();
                        // The list shows at most 10 rows in full screen and 3 in a dialog. The +
                        // 0.5F rounds the height: 48 * 3 + 0.5 gives 144 pixels.
                        listLayoutParams.height = (int) (listItemHeightSmall
                                * Math.min(notificationList.size(), dialogRoot.getChildCount() > 0 ? 10 : 3) + 0.5F);
                        notificationListView.setLayoutParams(listLayoutParams);
                        dialogViewChanged = true;
                    }
                }
            });
            addNotificationView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
                    return true;
                }
            });
            addNotificationView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                    return true;
                }
            });
            noNotificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the empty-list text shows the add button's tooltip after the
                    // long-press timeout instead of adding an entry.
                    addNotificationView.setPressed(true);
                    addNotificationView.invalidate();
                    addNotificationView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addNotificationView.isPressed()) {
                                addNotificationView.performLongClick();
                                addNotificationView.setPressed(false);
                                addNotificationView.invalidate();
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
            });
            final EditText locationView = eventDialogView.findViewById(R.id.event_location);
            locationView.getBackground().mutate().clearColorFilter();
            String location = eventKeep.getLocation();
            locationView.setText(location);
            // Puts the cursor at the end of the existing text.
            locationView.setSelection(location.length());
            addTextChangedListener(locationView);
            TextView directionsView = eventDialogView.findViewById(R.id.event_location_directions);
            directionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    String address = StringTools.convertLineBreaks(locationView.getText().toString(), "");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Latitude and longitude 0,0 with a query makes the maps app search for the
                    // address text. Line breaks are removed from the address first.
                    intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));
                    // Checked before starting, so a device with no handler shows an error instead
                    // of throwing. The catch blocks cover failures while launching.
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            startActivity(Intent.createChooser(intent,
                                    getString(R.string.general_get_directions_title)));
                        } catch (ActivityNotFoundException e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        } catch (Exception | Error e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        }
                    } else {
                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                Snack.Type.Error).show();
                    }
                }
            });
            directionsView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
                    return true;
                }
            });
            directionsView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                    return true;
                }
            });
            attendeeListView = eventDialogView.findViewById(R.id.event_attendee_list);
            noAttendeeView = eventDialogView.findViewById(R.id.event_no_attendee);
            attendeeIconView = eventDialogView.findViewById(R.id.event_attendee_icon);
            addAttendeeView = eventDialogView.findViewById(R.id.event_attendee_add);
            attendeeList.clear();
            attendeeList.addAll(eventKeep.getAttendeeList());
            attendeeAdapter = new AttendeeAdapter(this, R.layout.attendeeadapter_layout, attendeeList);
            attendeeListView.setAdapter(attendeeAdapter);
            if (attendeeList.size() == 0) {
                attendeeListView.setVisibility(View.GONE);
            } else {
                noAttendeeView.setVisibility(View.GONE);
                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) attendeeIconView.getLayoutParams();
                iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                attendeeIconView.setLayoutParams(iconLayoutParams);
                LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addAttendeeView.getLayoutParams();
                addLayoutParams.setMargins(0, extraMargin, 0, 0);
                addAttendeeView.setLayoutParams(addLayoutParams);
                addAttendeeView.requestLayout();
            }
            attendeeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    if (position < attendeeList.size()) {
                        optionsAttendee(view, position, rootView, tooltipView);
                    }
                    return true;
                }
            });
            addAttendeeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("vnd.android.cursor.dir/email_v2");
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            // Request code 0 marks a picked attendee e-mail in the activity
                            // result. Request code 1 below marks an attachment.
                            startActivityForResult(Intent.createChooser(intent,
                                    getString(R.string.general_add_attendee_title)), addAttendeeActivity);
                        } catch (ActivityNotFoundException e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        } catch (Exception | Error e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        }
                    } else {
                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                Snack.Type.Error).show();
                    }
                }
            });
            addAttendeeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
                    return true;
                }
            });
            addAttendeeView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                    return true;
                }
            });
            noAttendeeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAttendeeView.setPressed(true);
                    addAttendeeView.invalidate();
                    addAttendeeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addAttendeeView.isPressed()) {
                                addAttendeeView.performLongClick();
                                addAttendeeView.setPressed(false);
                                addAttendeeView.invalidate();
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
            });
            final EditText descriptionView = eventDialogView.findViewById(R.id.event_description);
            descriptionView.getBackground().mutate().clearColorFilter();
            String description = eventKeep.getDescription();
            descriptionView.setText(description);
            descriptionView.setSelection(description.length());
            addTextChangedListener(descriptionView);
            // tapping an attendee composes an e-mail about the event to that attendee
            attendeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < attendeeList.size()) {
                        // The mail body lists the title, start and end of the shown recurrence,
                        // location, all attendees and description, with a blank line after each.
                        // An empty title is replaced by the generic event name as subject.
                        String[] recipients = {attendeeList.get(position).email};
                        String subject = StringTools.convertLineBreaks(titleEditText.getText().toString(), "");
                        String text = StringTools.isNotEmpty(subject) ? subject + "\n\n" : "";
                        Event.StartAndEndTimeMillis startAndEndTimeMillis = eventClone.getStartAndEndTimeMillis(editEventRecurrence);
                        text = text + strings.full(startAndEndTimeMillis.startTimeMillis, locale, false) + "\n";
                        text = text + strings.full(startAndEndTimeMillis.endTimeMillis, locale, true) + "\n\n";
                        String locationText = StringTools.removeCarriageReturns(locationView.getText().toString(), "");
                        if (StringTools.isNotEmpty(locationText)) {
                            text = text + locationText + "\n\n";
                        }
                        String attendeeString = Attendee.getAttendeeString(attendeeList);
                        if (StringTools.isNotEmpty(attendeeString)) {
                            text = text + attendeeString + "\n\n";
                        }
                        String descriptionText = StringTools.removeCarriageReturns(descriptionView.getText().toString(), "");
                        if (StringTools.isNotEmpty(descriptionText)) {
                            text = text + descriptionText + "\n\n";
                        }
                        if (!StringTools.isNotEmpty(subject)) {
                            subject = getString(R.string.general_event);
                        }
                        ArrayList<Uri> attachmentUris = new ArrayList<>();
                        for (Attachment attachment : attachmentList) {
                            // Only attachments whose file still exists are attached.
                            File file = ExternalStorage.getFile(TimeLineActivity.this, attachment.filename);
                            if (file != null && file.exists()) {
                                attachmentUris.add(FileProvider.getUriForFile(TimeLineActivity.this, file));
                            }
                        }
                        // With no attachments, SENDTO with mailto: limits the choice to e-mail
                        // apps. SEND or SEND_MULTIPLE is needed to carry one stream or several.
                        Intent intent = new Intent(attachmentUris.size() == 0 ? Intent.ACTION_SENDTO
                                : attachmentUris.size() == 1 ? Intent.ACTION_SEND
                                : Intent.ACTION_SEND_MULTIPLE);
                        if (attachmentUris.size() == 0) {
                            intent.setData(Uri.parse("mailto:"));
                        } else {
                            intent.setType("*/*");
                        }
                        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        if (attachmentUris.size() == 1) {
                            intent.putExtra(Intent.EXTRA_STREAM, attachmentUris.get(0));
                        } else if (attachmentUris.size() > 1) {
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
                        }
                        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            try {
                                startActivity(Intent.createChooser(intent,
                                        getString(R.string.general_send_email_title)));
                            } catch (ActivityNotFoundException e) {
                                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                        Snack.Type.Error).show();
                            } catch (Exception | Error e) {
                                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                        Snack.Type.Error).show();
                            }
                        } else {
                            Snack.makeText(TimeLineActivity.this, R.string.general_send_email_abort_toast,
                                    Snack.Type.Error).show();
                        }
                    }
                }
            });
            attachmentListView = eventDialogView.findViewById(R.id.event_attachment_list);
            noAttachmentView = eventDialogView.findViewById(R.id.event_no_attachment);
            attachmentIconView = eventDialogView.findViewById(R.id.event_attachment_icon);
            addAttachmentView = eventDialogView.findViewById(R.id.event_attachment_add);
            attachmentList.clear();
            attachmentList.addAll(eventKeep.getAttachmentList());
            attachmentAdapter = new AttachmentAdapter(this, R.layout.attachmentadapter_layout, attachmentList);
            attachmentListView.setAdapter(attachmentAdapter);
            if (attachmentList.size() == 0) {
                attachmentListView.setVisibility(View.GONE);
            } else {
                noAttachmentView.setVisibility(View.GONE);
                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) attachmentIconView.getLayoutParams();
                iconLayoutParams.setMargins(0, extraMargin, 0, 0);
                attachmentIconView.setLayoutParams(iconLayoutParams);
                attachmentIconView.requestLayout();
                LinearLayout.LayoutParams addLayoutParams = (LinearLayout.LayoutParams) addAttachmentView.getLayoutParams();
                addLayoutParams.setMargins(0, extraMargin, 0, 0);
                addAttachmentView.setLayoutParams(addLayoutParams);
                addAttachmentView.requestLayout();
            }
            attachmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < attachmentList.size()) {
                        Attachment attachment = attachmentList.get(position);
                        File file = ExternalStorage.getFile(TimeLineActivity.this, attachment.filename);
                        if (file != null && file.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(TimeLineActivity.this, file),
                                    attachment.mimeType);
                            // The viewing app gets read access to the content URI only for this
                            // intent.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                try {
                                    startActivity(Intent.createChooser(intent,
                                            getString(R.string.general_view_file_title)));
                                } catch (ActivityNotFoundException e) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                            Snack.Type.Error).show();
                                } catch (Exception | Error e) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                            Snack.Type.Error).show();
                                }
                            } else {
                                Snack.makeText(TimeLineActivity.this, R.string.general_view_file_abort_toast,
                                        Snack.Type.Error).show();
                            }
                        } else {
                            Snack.makeText(TimeLineActivity.this,
                                    getString(R.string.general_cannot_read_file_short_toast, attachment.name),
                                    Snack.Type.Error).show();
                        }
                    }
                }
            });
            attachmentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialogTooltip(tooltipView);
                    if (position < attachmentList.size()) {
                        optionsAttachment(view, position, rootView, tooltipView);
                    }
                    return true;
                }
            });
            addAttachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipView);
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            startActivityForResult(Intent.createChooser(intent,
                                    getString(R.string.general_add_attachment_title)), addAttachmentActivity);
                        } catch (ActivityNotFoundException e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        } catch (Exception | Error e) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                    Snack.Type.Error).show();
                        }
                    } else {
                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast,
                                Snack.Type.Error).show();
                    }
                }
            });
            addAttachmentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, false);
                    return true;
                }
            });
            addAttachmentView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipView);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipView, view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                    return true;
                }
            });
            noAttachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAttachmentView.setPressed(true);
                    addAttachmentView.invalidate();
                    addAttachmentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addAttachmentView.isPressed()) {
                                addAttachmentView.performLongClick();
                                addAttachmentView.setPressed(false);
                                addAttachmentView.invalidate();
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
            });
            TextView cancelView = eventDialogView.findViewById(R.id.dialogedittext_button_cancel);
            if (!accentDarkSheme) {
                cancelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_clear_text, 0, 0, 0);
            }
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialogView();
                }
            });
            TextView okView = eventDialogView.findViewById(R.id.dialogedittext_button_OK);
            // -1 means a new event, so the button reads Add instead of Save.
            okView.setText(getString(recurrenceKeep == -1 ? R.string.general_add : R.string.general_save)
                    .toUpperCase(CalendarPrefs.getLocale(this)));
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These fields point into this dialog's views. They are cleared so later
                    // callbacks do not touch a closed dialog.
                    notificationAdapter = null;
                    notificationListView = null;
                    noNotificationView = null;
                    notificationIconView = null;
                    addNotificationView = null;
                    attendeeAdapter = null;
                    attendeeListView = null;
                    noAttendeeView = null;
                    attendeeIconView = null;
                    addAttendeeView = null;
                    attachmentAdapter = null;
                    attachmentListView = null;
                    noAttachmentView = null;
                    attachmentIconView = null;
                    addAttachmentView = null;
                    // The distance the start was moved, applied below to the stored disabled
                    // recurrences so they follow the event.
                    long startShiftMillis = eventClone.getStartTimeMillis() - eventKeep.getStartTimeMillis();
                    // Read before the setters below change eventKeep, because enableAllRecurrences
                    // clears this set.
                    Set<Event.StartAndEndTimeMillis> disabledRecurrenceStartAndEndTimeMillisSet = eventKeep.getDisabledRecurrenceStartAndEndTimeMillisSet();
                    Layer oldLayer = eventKeep.getLayer();
                    Layer newLayer = eventClone.getLayer();
                    // A new event is only added to the time line here, on OK. An existing event is
                    // moved only when its layer changed.
                    if (recurrenceKeep == -1) {
                        timeLineView.addEvent(eventKeep, newLayer);
                    } else if (!oldLayer.equals(newLayer)) {
                        timeLineView.moveEvent(eventKeep, newLayer);
                    }
                    String name = StringTools.convertLineBreaks(titleEditText.getText().toString(), "");
                    // An empty title falls back to the generic event name.
                    eventKeep.setName(!StringTools.isNotEmpty(name) ? getString(R.string.general_event) : name);
                    eventKeep.setStartAndEndTimeMillis(eventClone.getStartTimeMillis(), eventClone.getEndTimeMillis());
                    eventKeep.setRecurrenceFrequency(eventClone.getRecurrenceFrequency());
                    eventKeep.setRecurrenceFrequencySupplement(eventClone.getRecurrenceFrequencySupplement());
                    eventKeep.setMaxRecurrence(eventClone.getMaxRecurrence());
                    // All recurrences are enabled first, then only those that still exist are
                    // disabled again.
                    eventKeep.enableAllRecurrences();
                    if (eventClone.getRecurrenceFrequency() != Event.Recurrence.Frequency.Once) {
                        if (eventClone.isRecurrenceDisabled(editEventRecurrence)) {
                            eventKeep.disableRecurrence(editEventRecurrence);
                        }
                        // keep disabled recurrences that still exist after shifting the event
                        for (Event.StartAndEndTimeMillis disabled : disabledRecurrenceStartAndEndTimeMillisSet) {
                            long shiftedStartTimeMillis = disabled.startTimeMillis + startShiftMillis;
                            Event.StartAndEndTimeMillis closestStartAndEndTimeMillis = eventClone.getClosestStartAndEndTimeMillis(shiftedStartTimeMillis,
                                    false);
                            if (closestStartAndEndTimeMillis.startTimeMillis == shiftedStartTimeMillis
                                    && closestStartAndEndTimeMillis.recurrence != editEventRecurrence) {
                                eventKeep.disableRecurrence(closestStartAndEndTimeMillis.recurrence);
                            }
                        }
                    }
                    ArrayList<Long> notificationTimes = new ArrayList<>();
                    for (TextFullHistoryInteger notification : notificationList) {
                        // Lead times go back from minutes to milliseconds, so 90 becomes 5400000.
                        notificationTimes.add(notification.integer * 60L * 1000L);
                    }
                    eventKeep.setNotificationList(notificationTimes);
                    // The shared lists are emptied once their contents are handed to the event,
                    // ready for the next dialog.
                    notificationList.clear();
                    String locationText = StringTools.removeCarriageReturns(locationView.getText().toString(), "");
                    eventKeep.setLocation(locationText);
                    eventKeep.setAttendeeList(attendeeList);
                    attendeeList.clear();
                    String descriptionText = StringTools.removeCarriageReturns(descriptionView.getText().toString(), "");
                    eventKeep.setDescription(descriptionText);
                    eventKeep.setAttachmentList(attachmentList);
                    attachmentList.clear();
                    eventKeep.modified();
                    // The next notification is scheduled again because the times may have changed.
                    NotificationReceiver.nextNotification(TimeLineActivity.this, timeLineView.getActiveLayerList());
                    hideSoftKeyboard();
                    // In full-screen mode the dialog root holds the view, and the screen size is
                    // passed as the dialog size.
                    if (dialogRoot.getChildCount() > 0) {
                        if (recurrenceKeep == -1) {
                            timeLineView.endEditEvent(eventKeep,
                                    (int) (configuration.screenWidthDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale), 0);
                        } else {
                            timeLineView.endEditEvent(eventKeep,
                                    (int) (configuration.screenWidthDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    editEventRecurrence);
                        }
                        dialogRoot.setVisibility(View.GONE);
                        try {
                            dialogRoot.removeAllViews();
                        } catch (Exception | Error ignore) {
                        }
                        timeLineView.setEnabled(true);
                        dialogRoot.invalidate();
                    }
                    if (alertDialogShown != null) {
                        // The measured width is saved per orientation, so the next event dialog in
                        // that orientation opens at least this wide.
                        if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                            dialogWidthEventLandscapeDensityScaled = dialogViewShown.getMeasuredWidth();
                        } else {
                            dialogWidthEventPortraitDensityScaled = dialogViewShown.getMeasuredWidth();
                        }
                        if (recurrenceKeep == -1) {
                            timeLineView.endEditEvent(eventKeep, dialogViewShown.getMeasuredWidth(),
                                    dialogViewShown.getMeasuredHeight(),
                                    (int) (configuration.screenHeightDp * screenDensityScale), 0);
                        } else {
                            timeLineView.endEditEvent(eventKeep, dialogViewShown.getMeasuredWidth(),
                                    dialogViewShown.getMeasuredHeight(),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    editEventRecurrence);
                        }
                        try {
                            ViewParent parent = dialogViewShown.getParent();
                            // The view is detached from its parent so it can be added again
                            // elsewhere. Failures here and on dismiss are ignored because the
                            // dialog may already be gone.
                            if (parent instanceof FrameLayout) {
                                ((FrameLayout) parent).removeAllViews();
                            } else if (parent instanceof LinearLayout) {
                                ((LinearLayout) parent).removeAllViews();
                            } else if (parent instanceof RelativeLayout) {
                                ((RelativeLayout) parent).removeAllViews();
                            }
                        } catch (Exception | Error ignore) {
                        }
                        try {
                            alertDialogShown.dismiss();
                        } catch (Exception | Error ignore) {
                        }
                        alertDialogShown = null;
                        timeLineView.setEnabled(true);
                    }
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                    timeLineView.invalidate();
                }
            });
            dialogView = eventDialogView;
        } catch (InflateException e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignore) {
            }
            timeLineView.setEnabled(true);
            dialogView = null;
        } catch (Exception e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignore) {
            }
            timeLineView.setEnabled(true);
            dialogView = null;
        } catch (Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignore) {
            }
            timeLineView.setEnabled(true);
            dialogView = null;
        }
        if (dialogView != null) {
            int dialogWidth;
            if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                dialogWidth = dialogWidthEventLandscapeDensityScaled;
            } else {
                dialogWidth = dialogWidthEventPortraitDensityScaled;
            }
            // Measures the view before it is shown, to decide between a dialog and full screen.
            dialogView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // too large for a dialog: show the view full screen in the dialog root instead
            boolean fullScreen = !(Math.max(dialogView.getMeasuredWidth(), dialogWidth)
                    <= (int) (configuration.screenWidthDp * fullScreenDialogWidthFactor * screenDensityScale)
                    && dialogView.getMeasuredHeight() <= (int) (configuration.screenHeightDp * fullScreenDialogHeightFactor * screenDensityScale));
            // The title width is fixed at its measured width before the text is set, so a long
            // title does not widen the dialog.
            titleView.setWidth(titleView.getMeasuredWidth());
            String name = eventKeep.getName();
            titleView.setText(name);
            titleView.setSelection(name.length());
            titleView.setHint(R.string.general_event);
            addTextChangedListener(titleView);
            // Each list is sized to its rows, capped at 10 in full screen and 3 in a dialog. An
            // empty list gets height 0.
            ViewGroup.LayoutParams notificationLayoutParams = notificationListView.getLayoutParams();
            notificationLayoutParams.height = (int) (listItemHeightSmall
                    * Math.min(notificationList.size(), fullScreen ? 10 : 3) + 0.5F);
            notificationListView.setLayoutParams(notificationLayoutParams);
            ViewGroup.LayoutParams attendeeLayoutParams = attendeeListView.getLayoutParams();
            attendeeLayoutParams.height = (int) (listItemHeightSmall * Math.min(attendeeList.size(), fullScreen ? 10 : 3)
                    + 0.5F);
            attendeeListView.setLayoutParams(attendeeLayoutParams);
            ViewGroup.LayoutParams attachmentLayoutParams = attachmentListView.getLayoutParams();
            attachmentLayoutParams.height = (int) (listItemHeightSmall
                    * Math.min(attachmentList.size(), fullScreen ? 10 : 3) + 0.5F);
            attachmentListView.setLayoutParams(attachmentLayoutParams);
            // Only existing events hide the image button animation here. For new events this step
            // is left out.
            if (recurrenceKeep != -1) {
                hideImageButtonAnimation();
            }
            // Any open search bar is closed and the normal toolbar restored before the dialog
            // covers the time line.
            if (customMenuItems) {
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayShowCustomEnabled(false);
                }
                timeLineView.searchForText(null);
                toolbar.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
                if (nextEventItem != null) {
                    nextEventItem.setVisibility(View.VISIBLE);
                }
                if (todayItem != null) {
                    todayItem.setVisibility(View.VISIBLE);
                }
                customMenuItems = false;
            }
            hideSearchAndSyncIcon();
            dialogViewShown = dialogView;
            dialogShownWidthLandscape = dialogWidthEventLandscapeDensityScaled;
            dialogShownWidthPortrait = dialogWidthEventPortraitDensityScaled;
            dialogViewChanged = false;
            onDialogViewCanceledListener = new OnDialogViewCanceled() {
                private void cancel() {
                    notificationAdapter = null;
                    notificationListView = null;
                    noNotificationView = null;
                    notificationIconView = null;
                    addNotificationView = null;
                    attendeeAdapter = null;
                    attendeeListView = null;
                    noAttendeeView = null;
                    attendeeIconView = null;
                    addAttendeeView = null;
                    attachmentAdapter = null;
                    attachmentListView = null;
                    noAttachmentView = null;
                    attachmentIconView = null;
                    addAttachmentView = null;
                    notificationList.clear();
                    attendeeList.clear();
                    attachmentList.clear();
                    hideSoftKeyboard();
                    if (dialogRoot.getChildCount() > 0) {
                        // A new event was never added, so only an existing one has an editing
                        // state to end on the time line.
                        if (recurrenceKeep != -1) {
                            timeLineView.endEditEvent(eventKeep,
                                    (int) (configuration.screenWidthDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    recurrenceKeep);
                        }
                        dialogRoot.setVisibility(View.GONE);
                        try {
                            dialogRoot.removeAllViews();
                        } catch (Exception | Error ignore) {
                        }
                        timeLineView.setEnabled(true);
                        dialogRoot.invalidate();
                    }
                    if (alertDialogShown != null) {
                        if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                            dialogWidthEventLandscapeDensityScaled = dialogViewShown.getMeasuredWidth();
                        } else {
                            dialogWidthEventPortraitDensityScaled = dialogViewShown.getMeasuredWidth();
                        }
                        if (recurrenceKeep != -1) {
                            timeLineView.endEditEvent(eventKeep, dialogViewShown.getMeasuredWidth(),
                                    dialogViewShown.getMeasuredHeight(),
                                    (int) (configuration.screenHeightDp * screenDensityScale),
                                    recurrenceKeep);
                        }
                        try {
                            ViewParent parent = dialogViewShown.getParent();
                            if (parent instanceof FrameLayout) {
                                ((FrameLayout) parent).removeAllViews();
                            } else if (parent instanceof LinearLayout) {
                                ((LinearLayout) parent).removeAllViews();
                            } else if (parent instanceof RelativeLayout) {
                                ((RelativeLayout) parent).removeAllViews();
                            }
                        } catch (Exception | Error ignore) {
                        }
                        try {
                            alertDialogShown.dismiss();
                        } catch (Exception | Error ignore) {
                        }
                        alertDialogShown = null;
                        timeLineView.setEnabled(true);
                    }
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                }

                @Override
                public void onDialogViewCanceled() {
                    // An existing event with no edits closes at once. New events and edited ones
                    // ask before discarding.
                    if (recurrenceKeep != -1 && !dialogViewChanged) {
                        cancel();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TimeLineActivity.this,
                                Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                        // Not cancelable, so only one of the two buttons can close the question.
                        builder.setCancelable(false)
                                .setPositiveButton(R.string.general_keep_editing,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        alertDialogShownPrime = null;
                                    }
                                })
                                .setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        alertDialogShownPrime = null;
                                        cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setMessage(getString(recurrenceKeep == -1
                                ? R.string.general_discard_event_question : R.string.general_discard_changes_event));
                        alertDialogShownPrime = dialog;
                        try {
                            dialog.show();
                        } catch (Exception | Error ignore) {
                        }
                    }
                }
            };
            if (fullScreen) {
                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {
                        dialogRoot.setVisibility(View.VISIBLE);
                        timeLineView.setEnabled(false);
                        dialogRoot.invalidate();
                    }
                };
                // The time line positions the event first and then runs showRunnable, which
                // reveals the view and blocks input to the time line.
                if (recurrenceKeep == -1) {
                    timeLineView.startEditNewEvent(eventKeep, (int) (configuration.screenWidthDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale), showRunnable);
                } else {
                    timeLineView.startEditEvent(eventKeep, (int) (configuration.screenWidthDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale),
                            (int) (configuration.screenHeightDp * screenDensityScale), recurrenceKeep, showRunnable);
                }
                dialogRoot.addView(dialogViewShown);
            } else {
                final AlertDialog alertDialog = new AlertDialog.Builder(this,
                        Calendar.getAlertDialogTheme(useDarkTheme, colorScheme)).create();
                alertDialog.setView(dialogViewShown);
                alertDialog.setCancelable(false);
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                        // Back is handled on key up only. Key down is consumed so the dialog does
                        // not close itself.
                        if (keyCode != KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        }
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (dialogViewShown != null) {
                                cancelDialogView();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                alertDialogShown = alertDialog;
                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            alertDialog.show();
                        } catch (Exception | Error e) {
                            showSearchAndSyncIcon();
                            showImageButtonAnimation();
                        }
                        timeLineView.setEnabled(false);
                    }
                };
                if (recurrenceKeep == -1) {
                    // The dialog size is passed so the time line can keep the edited event visible
                    // beside or below it.
                    timeLineView.startEditNewEvent(eventKeep,
                            Math.max(dialogView.getMeasuredWidth(), dialogWidth),
                            dialogView.getMeasuredHeight(), (int) (configuration.screenHeightDp * screenDensityScale),
                            showRunnable);
                } else {
                    timeLineView.startEditEvent(eventKeep,
                            Math.max(dialogView.getMeasuredWidth(), dialogWidth),
                            dialogView.getMeasuredHeight(), (int) (configuration.screenHeightDp * screenDensityScale),
                            recurrenceKeep, showRunnable);
                }
            }
        }
    }

    /**
     * Builds and shows the popup of actions for an event tapped on the time line. Exactly one of
     * disable or enable appears for a nonzero recurrence ID, neither for ID 0. Every exit path
     * re-enables timeLineView, either directly or through the dismiss listener.
     */
    private void optionsEvent(final Event clickedEvent, final int clickedRecurrenceID, boolean isReorderEnabled) {

        try {

            LayoutInflater layoutInflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);

            @SuppressLint("InflateParams") View optionsLayout = layoutInflater.inflate(useDarkTheme ? R.layout.eventoptions_darklayout : R.layout.eventoptions_layout, null);

            final ImageButton reorderButton = optionsLayout.findViewById(R.id.eventoptions_down);
            ImageButton copyButton = optionsLayout.findViewById(R.id.eventoptions_copy);
            ImageButton cutButton = optionsLayout.findViewById(R.id.eventoptions_cut);
            ImageButton deleteButton = optionsLayout.findViewById(R.id.eventoptions_remove);
            ImageButton disableButton = optionsLayout.findViewById(R.id.eventoptions_disable);
            ImageButton enableButton = optionsLayout.findViewById(R.id.eventoptions_enable);

            // Six buttons in the layout. Each hidden button lowers this count, which sizes and
            // places the popup below.
            int buttonCount = 6;

            final boolean removeReorderButton = !isReorderEnabled;

            if (removeReorderButton) {
                reorderButton.setVisibility(View.GONE);
                buttonCount--;
            }

            // Delete is always hidden, so at most five buttons are shown.
            deleteButton.setVisibility(View.GONE);
            buttonCount--;

            // Disable only makes sense for a single live recurrence. ID 0 means no specific
            // recurrence, so both disable and enable go.
            boolean removeDisableButton = clickedRecurrenceID == 0 || clickedEvent.isRecurrenceDisabled(clickedRecurrenceID);

            if (removeDisableButton) {
                disableButton.setVisibility(View.GONE);
                buttonCount--;
            }

            // The mirror of the disable test. For a nonzero ID, exactly one of the two buttons
            // stays.
            boolean removeEnableButton = clickedRecurrenceID == 0 || !clickedEvent.isRecurrenceDisabled(clickedRecurrenceID);

            if (removeEnableButton) {
                enableButton.setVisibility(View.GONE);
                buttonCount--;
            }

            if (buttonCount == 0) {
                dismissTooltip();
                timeLineView.setEnabled(true);
                return;
            }

            // The initial size assumes 48 dp per button plus the window's extra padding. At
            // density 2 with three buttons, that is 96 + extra wide and 288 + extra high. The two
            // calls after this switch both sizes to WRAP_CONTENT.
            final PopupWindow popupWindow = new PopupWindow(optionsLayout, (int) (48 * screenDensityScale + popupWindowExtraWidth), (int) (48 * buttonCount * screenDensityScale + popupWindowExtraHeight), true);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            // Every button handler dismisses first, so this listener is the one place that clears
            // the tooltip, re-enables the time line and forgets the shown popup.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dismissTooltip();
                    timeLineView.setEnabled(true);
                    popupWindowShown = null;
                }
            });

            if (!removeReorderButton) {
                reorderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();

                        timeLineView.reorderEvent(clickedEvent);
                    }
                });
            }

            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        popupWindow.dismiss();

                        // The clipboard copy has no layer and all recurrences enabled, so a paste
                        // starts from a detached, fully active event.
                        clipboardEvent = clickedEvent.clone();
                        clipboardEvent.setLayer(null);
                        clipboardEvent.enableAllRecurrences();

                        try {
                            Snackbar snackbar = Snackbar.make(timeLineView, getString(R.string.general_copy_event_hint), Snackbar.LENGTH_LONG);

                            View snackbarLayout = snackbar.getView();
                            // Theming the snackbar can fail on some layouts. The catch below only
                            // skips the hint, since the copy is already done.
                            snackbarLayout.setBackgroundColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ? R.color.dark_dialog : R.color.light_background));

                            TextView snackbarTextView = snackbarLayout.findViewById(R.id.snackbar_text);
                            snackbarTextView.setTextColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ? R.color.dark_primary_text : R.color.light_primary_text));

                            snackbarShown = snackbar;
                            snackbar.show();
                        } catch (Exception | Error ignored) {
                        }
                }
            });

            cutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        popupWindow.dismiss();

                        // The layer must be read before removeEvent, so that undo can put the
                        // event back on its original layer.
                        final Layer cutEventLayer = clickedEvent.getLayer();

                        clipboardEvent = clickedEvent.clone();
                        clipboardEvent.setLayer(null);
                        clipboardEvent.enableAllRecurrences();

                        timeLineView.removeEvent(clickedEvent);
                        // Notifications are rescheduled only when the removed event had any.
                        // Otherwise the next pending alarm is unchanged.
                        if (clickedEvent.getNumberOfNotifications() > 0) {
                            NotificationReceiver.nextNotification(TimeLineActivity.this, timeLineView.getActiveLayerList());
                        }

                        try {
                            Snackbar snackbar = Snackbar.make(timeLineView, getString(R.string.general_cut_event_hint), Snackbar.LENGTH_LONG).setAction(getString(R.string.general_undo), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Undo restores the original object, not the clipboard clone.
                                    // The clipboard keeps its copy either way.
                                    timeLineView.restoreEvent(clickedEvent, cutEventLayer);
                                }
                            }).setActionTextColor(CalendarPrefs.getPrimaryAccentColor(TimeLineActivity.this));

                            View snackbarLayout = snackbar.getView();
                            snackbarLayout.setBackgroundColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ? R.color.dark_dialog : R.color.light_background));

                            TextView snackbarTextView = snackbarLayout.findViewById(R.id.snackbar_text);
                            snackbarTextView.setTextColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ? R.color.dark_primary_text : R.color.light_primary_text));

                            snackbarShown = snackbar;
                            snackbar.show();
                        } catch (Exception | Error ignored) {
                        }
                }
            });

            if (!removeDisableButton) {
                disableButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            popupWindow.dismiss();

                            // Only this recurrence changes. The redraw below shows it without
                            // rebuilding the view.
                            clickedEvent.disableRecurrence(clickedRecurrenceID);
                            if (clickedEvent.getNumberOfNotifications() > 0) {
                                NotificationReceiver.nextNotification(TimeLineActivity.this, timeLineView.getActiveLayerList());
                            }

                            timeLineView.invalidate();
                    }
                });
            }

            if (!removeEnableButton) {
                enableButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            popupWindow.dismiss();

                            clickedEvent.enableRecurrence(clickedRecurrenceID);
                            if (clickedEvent.getNumberOfNotifications() > 0) {
                                NotificationReceiver.nextNotification(TimeLineActivity.this, timeLineView.getActiveLayerList());
                            }

                            timeLineView.invalidate();
                    }
                });
            }

            // Picks the tooltip side from where the event text sits. Near the right edge (within
            // 100 dp), it goes left only if the text also starts within 200 dp of the left. Within
            // 200 dp of the right, it goes right; otherwise, left.
            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if ((int) timeLineEventAnimationTextView.getX() + timeLineEventAnimationTextView.getWidth() > timeLineView.getWidth() - (int) (100 * screenDensityScale)) {
                        if ((int) timeLineEventAnimationTextView.getX() < (int) (200 * screenDensityScale)) {
                            showTooltip(v, v.getContentDescription(), Gravity.LEFT, false);
                        } else {
                            showTooltip(v, v.getContentDescription(), Gravity.RIGHT, false);
                        }
                    } else if ((int) timeLineEventAnimationTextView.getX() + timeLineEventAnimationTextView.getWidth() > timeLineView.getWidth() - (int) (200 * screenDensityScale)) {
                        showTooltip(v, v.getContentDescription(), Gravity.RIGHT, false);
                    } else {
                        showTooltip(v, v.getContentDescription(), Gravity.LEFT, false);
                    }

                    return true;
                }
            };

            if (!removeReorderButton) {
                reorderButton.setOnLongClickListener(onLongClickListener);
            }
            copyButton.setOnLongClickListener(onLongClickListener);
            cutButton.setOnLongClickListener(onLongClickListener);
            if (!removeDisableButton) {
                disableButton.setOnLongClickListener(onLongClickListener);
            }
            if (!removeEnableButton) {
                enableButton.setOnLongClickListener(onLongClickListener);
            }

            View.OnHoverListener onHoverListener = new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    // Enter and exit both clear any old tooltip, so at most one is visible while
                    // moving between buttons.
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissTooltip();
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        if ((int) timeLineEventAnimationTextView.getX() + timeLineEventAnimationTextView.getWidth() > timeLineView.getWidth() - (int) (100 * screenDensityScale)) {
                            if ((int) timeLineEventAnimationTextView.getX() < (int) (200 * screenDensityScale)) {
                                showTooltip(v, v.getContentDescription(), Gravity.LEFT, false);
                            } else {
                                showTooltip(v, v.getContentDescription(), Gravity.RIGHT, false);
                            }
                        } else if ((int) timeLineEventAnimationTextView.getX() + timeLineEventAnimationTextView.getWidth() > timeLineView.getWidth() - (int) (200 * screenDensityScale)) {
                            showTooltip(v, v.getContentDescription(), Gravity.RIGHT, false);
                        } else {
                            showTooltip(v, v.getContentDescription(), Gravity.LEFT, false);
                        }
                    }

                    // Returning true consumes the hover, so the buttons' default hover handling
                    // does not run.
                    return true;
                }
            };

            if (!removeReorderButton) {
                reorderButton.setOnHoverListener(onHoverListener);
            }
            copyButton.setOnHoverListener(onHoverListener);
            cutButton.setOnHoverListener(onHoverListener);
            if (!removeDisableButton) {
                disableButton.setOnHoverListener(onHoverListener);
            }
            if (!removeEnableButton) {
                enableButton.setOnHoverListener(onHoverListener);
            }

            popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            // A background drawable and outside touch let a tap outside close the popup, which
            // fires the dismiss listener.
            popupWindow.setOutsideTouchable(true);

            // Stored so that other code can close the popup. The dismiss listener resets this to
            // null.
            popupWindowShown = popupWindow;

            // When the text's right edge is within 78 dp of the view's right edge, the popup is
            // shifted 62 dp left, over the text. Otherwise it opens just right of the text.
            if ((int) timeLineEventAnimationTextView.getX() + timeLineEventAnimationTextView.getWidth() > timeLineView.getWidth() - (int) (78 * screenDensityScale)) {
                // The popup needs 48 dp per button plus 14 + 16 dp below the text. If there is
                // less room, it is raised so its bottom lines up with the text. With three buttons
                // at density 1, the threshold is height - 174, and the upward offset is 110 plus
                // the text height.
                if ((int) timeLineEventAnimationTextView.getY() > timeLineView.getHeight() - (int) ((48 * buttonCount + 14 + 16) * screenDensityScale)) {
                    popupWindow.showAsDropDown(timeLineEventAnimationTextView, -(int) (62 * screenDensityScale), -(int) ((48 * (buttonCount - 1) + 14) * screenDensityScale) - timeLineEventAnimationTextView.getHeight());
                } else {
                    // A negative text height puts the popup's top level with the text's top,
                    // instead of below it.
                    popupWindow.showAsDropDown(timeLineEventAnimationTextView, -(int) (62 * screenDensityScale), -timeLineEventAnimationTextView.getHeight());
                }
            } else {
                if ((int) timeLineEventAnimationTextView.getY() > timeLineView.getHeight() - (int) ((48 * buttonCount + 14 + 16) * screenDensityScale)) {
                    popupWindow.showAsDropDown(timeLineEventAnimationTextView, timeLineEventAnimationTextView.getWidth(), -(int) ((48 * (buttonCount - 1) + 14) * screenDensityScale) - timeLineEventAnimationTextView.getHeight());
                } else {
                    popupWindow.showAsDropDown(timeLineEventAnimationTextView, timeLineEventAnimationTextView.getWidth(), -timeLineEventAnimationTextView.getHeight());
                }
            }

        } catch (InflateException e) {
            try {
                // Showing the snack can itself fail, and that must not skip the re-enable below.
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
        } catch (Exception e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
        } catch (Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
        }

    }

    /**
     * Shows the dialog for adding a new task or editing an existing one. If the dialog is too
     * large for the screen it is shown inside dialogRoot, otherwise in an alert dialog.
     *
     * @param taskKeep The reference to the task.
     * @param isNew    If {@code true} the task is to be added.
     */
    private void editTask(final Task taskKeep, final boolean isNew) {
        // Layer changes are made on this clone, so cancelling leaves the original task's layer as
        // it was; the layer is only applied to taskKeep when OK is pressed.
        final Task taskClone = taskKeep.clone();
        // These values are copied at the start because the OK and cancel handlers overwrite the
        // dialog width fields with the measured width of the dialog that was shown.
        final int extraMarginKeep = extraMargin;
        final int dialogWidthTaskPortraitDensityScaledKeep = dialogWidthTaskPortraitDensityScaled;
        final int dialogWidthTaskLandscapeDensityScaledKeep = dialogWidthTaskLandscapeDensityScaled;
        final boolean accentDarkScheme = CalendarPrefs.getAccentDarkSheme(this);
        final Configuration config = getResources().getConfiguration();
        View view = null;
        EditText editTextTitle = null;
        LinearLayout.LayoutParams layoutParams;
        LayoutInflater inflater;
        try {
            inflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            view = inflater.inflate(accentDarkScheme ? R.layout.dialogedittext_darklayout : R.layout.dialogedittext_layout, null);
            LinearLayout linearLayout = view.findViewById(R.id.dialogedittext_main);
            inflater.inflate(useDarkTheme ? R.layout.task_darklayout : R.layout.task_layout, linearLayout);
            editTextTitle = view.findViewById(R.id.dialogedittext_title);
            // BlendModeColorFilter only exists from API 29; older versions use the PorterDuff
            // filter for the same SRC_ATOP tint. mutate() keeps the tint from spreading to other
            // views that share this background drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                editTextTitle.getBackground().mutate().
                        setColorFilter(new PorterDuffColorFilter(Calendar.getColor(this,
                                accentDarkScheme ? R.color.dark_primary_text : R.color.light_primary_text), PorterDuff.Mode.SRC_ATOP));
            } else {
                editTextTitle.getBackground().mutate().
                        setColorFilter(new BlendModeColorFilter(Calendar.getColor(this,
                                accentDarkScheme ? R.color.dark_primary_text : R.color.light_primary_text), BlendMode.SRC_ATOP));
            }
            editTextTitle.setHighlightColor(CalendarPrefs.getSecondaryAccentColor(this));
            final RelativeLayout rootView = view.findViewById(R.id.task_root);
            final TextView tooltipTextView = view.findViewById(R.id.task_tooltip);
            final TextView layerView = view.findViewById(R.id.task_layer);
            layerView.setText(taskKeep.getLayer().getName());
            final View dialogViewKeep = view;
            final EditText titleKeep = editTextTitle;
            layerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipTextView);
                    int[] dialogLocation = {0, 0};
                    dialogViewKeep.getLocationOnScreen(dialogLocation);
                    int[] layerViewLocation = {0, 0};
                    view.getLocationOnScreen(layerViewLocation);
                    // The space left below the layer field is the dialog height minus the field's
                    // offset from the dialog top; inside dialogRoot the container height is used,
                    // because there the editor fills the root.
                    int containerHeight = dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : dialogViewKeep.getHeight();
                    selectLayer(taskClone, layerView, containerHeight - (layerViewLocation[1] - dialogLocation[1]));
                }
            });

            EditText editTextDescription = view.findViewById(R.id.task_description);
            editTextDescription.getBackground().mutate().clearColorFilter();
            String description = taskKeep.getDescription();
            editTextDescription.setText(description);
            editTextDescription.setSelection(description.length());
            addTextChangedListener(editTextDescription);

            attachmentListView = view.findViewById(R.id.task_attachment_list);
            noAttachmentView = view.findViewById(R.id.task_no_attachment);
            attachmentIconView = view.findViewById(R.id.task_attachment_icon);
            addAttachmentView = view.findViewById(R.id.task_attachment_add);
            // attachmentList is a shared field that this dialog edits in place; it is filled from
            // the task here and emptied again on OK or cancel.
            attachmentList.clear();
            attachmentList.addAll(taskKeep.getAttachmentList());
            attachmentAdapter = new AttachmentAdapter(this, R.layout.attachmentadapter_layout, attachmentList);
            attachmentListView.setAdapter(attachmentAdapter);
            // With no attachments the empty-list hint stays visible. Otherwise the hint is hidden
            // and the icon and add button are shifted down by extraMargin to line up with the
            // list.
            if (attachmentList.size() == 0) {
                attachmentListView.setVisibility(View.GONE);
            } else {
                noAttachmentView.setVisibility(View.GONE);
                layoutParams = (LinearLayout.LayoutParams) attachmentIconView.getLayoutParams();
                layoutParams.setMargins(0, extraMarginKeep, 0, 0);
                attachmentIconView.setLayoutParams(layoutParams);
                attachmentIconView.requestLayout();
                layoutParams = (LinearLayout.LayoutParams) addAttachmentView.getLayoutParams();
                layoutParams.setMargins(0, extraMarginKeep, 0, 0);
                addAttachmentView.setLayoutParams(layoutParams);
                addAttachmentView.requestLayout();
            }

            attachmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The position is checked against the list size because the list can contain
                    // rows that fall outside the attachment data.
                    if (position < attachmentList.size()) {
                        Attachment attachment = attachmentList.get(position);
                        File file = ExternalStorage.getFile(TimeLineActivity.this, attachment.filename);
                        if (file != null && file.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(TimeLineActivity.this, file);
                            intent.setDataAndType(uri, attachment.mimeType);
                            // The receiving app gets only temporary read access to this content
                            // URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            PackageManager packageManager = getPackageManager();
                            // Checking for a handler first lets a missing viewer produce its own
                            // message instead of an empty chooser.
                            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                try {
                                    startActivity(Intent.createChooser(intent, getString(R.string.general_view_file_title)));
                                } catch (ActivityNotFoundException ignored) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                } catch (Exception | Error ignored) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                }
                            } else {
                                Snack.makeText(TimeLineActivity.this, R.string.general_view_file_abort_toast, Snack.Type.Error).show();
                            }
                        } else {
                            Snack.makeText(TimeLineActivity.this, getString(R.string.general_cannot_read_file_short_toast, attachment.name), Snack.Type.Error).show();
                        }
                    }
                }
            });
            attachmentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    dismissDialogTooltip(tooltipTextView);
                    if (position < attachmentList.size()) {
                        optionsAttachment(view, position, rootView, tooltipTextView);
                    }
                    return true;
                }
            });

            addAttachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogTooltip(tooltipTextView);
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    PackageManager packageManager = getPackageManager();
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            // Request code 1 is used for the picked attachment result.
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.general_add_attachment_title)), addAttachmentActivity);
                        } catch (ActivityNotFoundException ignored) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                        } catch (Exception | Error ignored) {
                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                        }
                    } else {
                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                    }
                }
            });
            addAttachmentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDialogTooltip(rootView, tooltipTextView, view, view.getContentDescription(), Gravity.RIGHT, false);
                    return true;
                }
            });
            addAttachmentView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ||
                            motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                        dismissDialogTooltip(tooltipTextView);
                    }
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                        showDialogTooltip(rootView, tooltipTextView, view, view.getContentDescription(), Gravity.RIGHT, true);
                    }
                    return true;
                }
            });
            noAttachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the empty-list hint shows the add button as pressed and, after the
                    // system long-press timeout, performs its long click, which shows the add
                    // button's tooltip. If the button is no longer pressed by then, nothing
                    // happens.
                    addAttachmentView.setPressed(true);
                    addAttachmentView.invalidate();
                    addAttachmentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addAttachmentView.isPressed()) {
                                addAttachmentView.performLongClick();
                                addAttachmentView.setPressed(false);
                                addAttachmentView.invalidate();
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }
            });

            TextView textViewCancel = view.findViewById(R.id.dialogedittext_button_cancel);
            if (!accentDarkScheme) {
                textViewCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_clear_text, 0, 0, 0);
            }
            textViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialogView();
                }
            });

            TextView textViewOK = view.findViewById(R.id.dialogedittext_button_OK);
            textViewOK.setText(getString(isNew ? R.string.general_add : R.string.general_save).toUpperCase(CalendarPrefs.getLocale(this)));
            textViewOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The attachment views are released first because they belong to this dialog's
                    // view, and a later editor inflates new ones.
                    attachmentAdapter = null;
                    attachmentListView = null;
                    noAttachmentView = null;
                    attachmentIconView = null;
                    addAttachmentView = null;
                    Layer originalLayer = taskKeep.getLayer();
                    Layer editedLayer = taskClone.getLayer();
                    if (isNew) {
                        timeLineView.addTask(taskKeep, editedLayer);
                    } else {
                        // An existing task is only moved when its layer was changed; a new task is
                        // always added, into the layer chosen in the editor.
                        if (!originalLayer.equals(editedLayer)) {
                            timeLineView.moveTask(taskKeep, editedLayer);
                        }
                    }
                    String title = StringTools.convertLineBreaks(titleKeep.getText().toString(), "");
                    // An empty or blank title is replaced with the generic task name, so a task
                    // never keeps an empty name.
                    if (!StringTools.isNotEmpty(title)) {
                        title = getString(R.string.general_task);
                    }
                    taskKeep.setName(title);
                    String description = StringTools.removeCarriageReturns(editTextDescription.getText().toString(), "");
                    taskKeep.setDescription(description);
                    // The list is handed to the task and then cleared. Whether the task keeps its
                    // own copy cannot be seen here.
                    taskKeep.setAttachmentList(attachmentList);
                    attachmentList.clear();
                    taskKeep.modified();
                    hideSoftKeyboard();
                    if (dialogRoot.getChildCount() > 0) {
                        // In the inline layout, the screen size in pixels stands in for the dialog
                        // size when ending the edit.
                        timeLineView.endEditTask(taskKeep, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale));
                        dialogRoot.setVisibility(View.GONE);
                        try {
                            dialogRoot.removeAllViews();
                        } catch (Exception | Error ignored) {
                        }
                        timeLineView.setEnabled(true);
                        dialogRoot.invalidate();
                    }
                    // The alert dialog's measured width is saved for its orientation so the next
                    // editor opens at least this wide.
                    if (alertDialogShown != null) {
                        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                            dialogWidthTaskLandscapeDensityScaled = dialogViewShown.getMeasuredWidth();
                        } else {
                            dialogWidthTaskPortraitDensityScaled = dialogViewShown.getMeasuredWidth();
                        }
                        timeLineView.endEditTask(taskKeep, dialogViewShown.getMeasuredWidth(), dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale));
                        try {
                            // The editor view is detached from its parent before dismissing so
                            // that the same view is not still attached to the old dialog window.
                            ViewParent parent = dialogViewShown.getParent();
                            if (parent instanceof FrameLayout) {
                                ((FrameLayout) parent).removeAllViews();
                            } else if (parent instanceof LinearLayout) {
                                ((LinearLayout) parent).removeAllViews();
                            } else if (parent instanceof RelativeLayout) {
                                ((RelativeLayout) parent).removeAllViews();
                            }
                        } catch (Exception | Error ignored) {
                        }
                        try {
                            alertDialogShown.dismiss();
                        } catch (Exception | Error ignored) {
                        }
                        alertDialogShown = null;
                        timeLineView.setEnabled(true);
                    }
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    // Clearing these fields marks that no editor is open; the back handler tests
                    // dialogViewShown for null.
                    dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                    timeLineView.invalidate();
                }
            });
        } catch (InflateException inflateException) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
            view = null;
        } catch (Exception e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
            view = null;
        } catch (Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
            view = null;
        }
        if (view != null) {
            // The width remembered from an earlier dialog in the same orientation is used as a
            // lower bound, so the choice between alert dialog and inline view stays consistent
            // with what was shown before.
            int width = config.orientation != Configuration.ORIENTATION_PORTRAIT ? dialogWidthTaskLandscapeDensityScaledKeep : dialogWidthTaskPortraitDensityScaledKeep;
            // Measuring here supplies the measured width and height used for the placement
            // decision, for the title field width and for the alert dialog size passed to the time
            // line view.
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The editor goes into dialogRoot instead of an alert dialog when its width, or the
            // width remembered from the last time, exceeds 75% of the screen width, or its height
            // exceeds 90% of the screen height. For example, a 360 dp wide screen at density 3.0
            // gives a limit of (int)(360 * 0.75 * 3.0) = 810 pixels.
            boolean useScrollView = Math.max(view.getMeasuredWidth(), width) > (int) (config.screenWidthDp * fullScreenDialogWidthFactor * screenDensityScale) ||
                    view.getMeasuredHeight() > (int) (config.screenHeightDp * fullScreenDialogHeightFactor * screenDensityScale);
            // The title field is fixed to its measured width before its text is set, so a long
            // task name scrolls inside the field instead of widening the dialog.
            editTextTitle.setWidth(editTextTitle.getMeasuredWidth());

            String title = taskKeep.getName();
            editTextTitle.setText(title);
            editTextTitle.setSelection(title.length());
            editTextTitle.setHint(R.string.general_task);
            addTextChangedListener(editTextTitle);
            ViewGroup.LayoutParams viewGroupParams = attachmentListView.getLayoutParams();
            // The list is sized to show at most 10 rows inside the scrolling layout and at most 3
            // inside an alert dialog; the 0.5 rounds to the nearest pixel. With 48 per row and 5
            // attachments in an alert dialog the height is (int)(48 * 3 + 0.5) = 144, and with no
            // attachments it is 0.
            viewGroupParams.height = (int) (listItemHeightSmall * Math.min(attachmentList.size(), useScrollView ? 10 :
                    3) + 0.5F);
            attachmentListView.setLayoutParams(viewGroupParams);
            if (!isNew) {
                hideImageButtonAnimation();
            }
            if (customMenuItems) {
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowCustomEnabled(false);
                }
                // Any running search in the custom action bar is closed and the toolbar items are
                // restored before the editor covers the screen.
                timeLineView.searchForText(null);
                toolbar.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
                if (nextEventItem != null) {
                    nextEventItem.setVisibility(View.VISIBLE);
                }
                if (todayItem != null) {
                    todayItem.setVisibility(View.VISIBLE);
                }
                customMenuItems = false;
            }
            hideSearchAndSyncIcon();
            dialogViewShown = view;
            dialogShownWidthLandscape = dialogWidthTaskLandscapeDensityScaledKeep;
            dialogShownWidthPortrait = dialogWidthTaskPortraitDensityScaledKeep;
            dialogViewChanged = false;
            onDialogViewCanceledListener = new OnDialogViewCanceled() {

                private void cancel() {
                    attachmentAdapter = null;
                    attachmentListView = null;
                    noAttachmentView = null;
                    attachmentIconView = null;
                    addAttachmentView = null;
                    attachmentList.clear();
                    hideSoftKeyboard();
                    if (dialogRoot.getChildCount() > 0) {
                        // A new task that was never added needs no end-edit call, because the time
                        // line holds no edit state for it.
                        if (!isNew) {
                            timeLineView.endEditTask(taskKeep, (int) (config.screenWidthDp * screenDensityScale), (int) (config.screenHeightDp * screenDensityScale), (int) (config.screenHeightDp
                                    * screenDensityScale));
                        }
                        dialogRoot.setVisibility(View.GONE);
                        try {
                            dialogRoot.removeAllViews();
                        } catch (Exception | Error ignored) {
                        }
                        timeLineView.setEnabled(true);
                        dialogRoot.invalidate();
                    }
                    if (alertDialogShown != null) {
                        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                            dialogWidthTaskLandscapeDensityScaled = dialogViewShown.getMeasuredWidth();
                        } else {
                            dialogWidthTaskPortraitDensityScaled = dialogViewShown.getMeasuredWidth();
                        }
                        if (!isNew) {
                            timeLineView.endEditTask(taskKeep, dialogViewShown.getMeasuredWidth(), dialogViewShown.getMeasuredHeight(), (int) (config.screenHeightDp * screenDensityScale));
                        }
                        try {
                            ViewParent parent = dialogViewShown.getParent();
                            if (parent instanceof FrameLayout) {
                                ((FrameLayout) parent).removeAllViews();
                            } else if (parent instanceof LinearLayout) {
                                ((LinearLayout) parent).removeAllViews();
                            } else if (parent instanceof RelativeLayout) {
                                ((RelativeLayout) parent).removeAllViews();
                            }
                        } catch (Exception | Error ignored) {
                        }
                        try {
                            alertDialogShown.dismiss();
                        } catch (Exception | Error ignored) {
                        }
                        alertDialogShown = null;
                        timeLineView.setEnabled(true);
                    }
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthLandscape = dialogShownWidthPortrait = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                }

                @Override
                public void onDialogViewCanceled() {
                    // A new task, or one with changes, asks before discarding; an unchanged
                    // existing task is closed at once.
                    if (isNew || dialogViewChanged) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TimeLineActivity.this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                        builder.setCancelable(false).setPositiveButton(R.string.general_keep_editing, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alertDialogShownPrime = null;
                            }
                        }).setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alertDialogShownPrime = null;
                                cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setMessage(getString(isNew ? R.string.general_discard_task_question : R.string.general_discard_changes_task));
                        alertDialogShownPrime = alertDialog;
                        try {
                            alertDialog.show();
                        } catch (Exception | Error ignored) {
                        }
                    } else {
                        cancel();
                    }
                }
            };
            // Both kinds of editor are shown only through the runnable handed to the time line
            // view, which calls it when it has done its start-edit step; the time line stays
            // disabled while the editor is open.
            if (useScrollView) {
                Runnable showDialogRunnable = new Runnable() {
                    @Override
                    public void run() {
                        dialogRoot.setVisibility(View.VISIBLE);
                        timeLineView.setEnabled(false);
                        dialogRoot.invalidate();
                    }
                };
                if (isNew) {
                    timeLineView.startEditNewTask(taskKeep,
                            (int) (config.screenWidthDp * screenDensityScale),
                            (int) (config.screenHeightDp * screenDensityScale),
                            (int) (config.screenHeightDp * screenDensityScale),
                            config.screenHeightDp < 400,
                            showDialogRunnable);
                } else {
                    timeLineView.startEditTask(taskKeep,
                            (int) (config.screenWidthDp * screenDensityScale),
                            (int) (config.screenHeightDp * screenDensityScale),
                            (int) (config.screenHeightDp * screenDensityScale),
                            showDialogRunnable);
                }
                dialogRoot.addView(dialogViewShown);
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme)).create();
                alertDialog.setView(dialogViewShown);
                alertDialog.setCancelable(false);
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        switch (keyEvent.getAction()) {
                            case KeyEvent.ACTION_DOWN:
                                // Consuming the back-key down event keeps the dialog from reacting
                                // to it; the cancel logic runs once, on the matching up event.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    return true;
                                }
                            // No break precedes this label, so a back-key ACTION_DOWN returns true
                            // above and any other ACTION_DOWN key falls into the ACTION_UP check,
                            // which then only acts on the back key.
                            case KeyEvent.ACTION_UP:
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (dialogViewShown != null) {
                                        cancelDialogView();
                                    }
                                    return true;
                                }
                        }
                        return false;
                    }
                });
                alertDialogShown = alertDialog;
                Runnable showDialogRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            alertDialog.show();
                        } catch (Exception | Error ignored) {
                            // If show fails, the icons hidden for the editor are restored, but the
                            // time line is still disabled below.
                            showSearchAndSyncIcon();
                            showImageButtonAnimation();
                        }
                        timeLineView.setEnabled(false);
                    }
                };
                if (isNew) {
                    timeLineView.startEditNewTask(taskKeep, Math.max(view.getMeasuredWidth(), width),
                            view.getMeasuredHeight(),
                            (int) (config.screenHeightDp * screenDensityScale),
                            config.screenHeightDp < 400,
                            showDialogRunnable);
                } else {
                    timeLineView.startEditTask(taskKeep,
                            Math.max(view.getMeasuredWidth(), width),
                            view.getMeasuredHeight(),
                            (int) (config.screenHeightDp * screenDensityScale),
                            showDialogRunnable);
                }
            }
        }
    }

    /**
     * Shows the task options popup: up below the first task, down above the last; removing is
     * left to dragging, so the remove button is hidden.
     *
     * @param task The task whose options are requested.
     */
    private void optionsTask(final Task task) {
        try {
            LayoutInflater inflater = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme);
            View view = inflater.inflate(useDarkTheme ? R.layout.taskoptions_darklayout : R.layout.taskoptions_layout, null);
            ImageButton upButton = view.findViewById(R.id.taskoptions_up);
            ImageButton downButton = view.findViewById(R.id.taskoptions_down);
            ImageButton removeButton = view.findViewById(R.id.taskoptions_remove);
            Layer layer = task.getLayer();
            final int level = layer.getIndexOfTask(task);
            final boolean hasUp = level > 0;
            if (!hasUp) upButton.setVisibility(View.GONE);
            final boolean hasDown = level < layer.getNumberOfTasks() - 1;
            if (!hasDown) downButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            dismissTooltip();
            if (!hasUp && !hasDown) {
                timeLineView.setEnabled(true);
                return;
            }
            final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setOnDismissListener(new TimeLinePopupDismissListener(this));
            if (hasUp) {
                upButton.setOnClickListener(new TimeLineReorderUpListener(this, popupWindow, task, level));
            }
            if (hasDown) {
                downButton.setOnClickListener(new TimeLineReorderDownListener(this, popupWindow, task, level));
            }
            for (ImageButton button : new ImageButton[] { upButton, downButton }) {
                button.setOnLongClickListener(new TimeLineTaskLongClickListener(this));
                button.setOnHoverListener(new TimeLineTaskHoverListener(this));
            }
            popupWindow.setBackgroundDrawable(Calendar.getDrawable(this, useDarkTheme ? R.drawable.window_dark : R.drawable.window));
            popupWindow.setOutsideTouchable(true);
            popupWindowShown = popupWindow;
            popupWindow.showAsDropDown(timeLineTaskAnimationTextView, timeLineTaskAnimationTextView.getWidth(), -timeLineTaskAnimationTextView.getHeight());
        } catch (InflateException inflateException) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
        } catch (Exception e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
        } catch (Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ignored) {
            }
            timeLineView.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // settings

        writeSettingsOnPause = true;

        // notification channels

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationReceiver.createNotificationChannels(this);

        }

        // color theme

        useDarkTheme = CalendarPrefs.getUseDarkTheme(this);
        // The theme has to be set before setContentView, or the inflated views keep the light
        // theme.
        if(useDarkTheme) {
            setTheme(R.style.Theme_Material_Dark);
        }
        colorScheme = CalendarPrefs.getColorScheme(this);

        // inflate layout

        try {
            // Inflation can fail with an exception or an Error, for example when memory runs out.
            // Every branch below does the same three things: it shows a message, it turns off the
            // settings write in onPause so that defaults are not saved over the stored settings,
            // and it finishes the activity.
            setContentView(useDarkTheme ? R.layout.timeline_darklayout : R.layout.timeline_layout);
        } catch (InflateException inflateException) {
            try {
                // The message is shown in its own try block, because showing it can fail too once
                // the layout is broken. Such a failure must not stop finish() from running.
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ex) {
                // ignored
            }
            writeSettingsOnPause = false;
            finish();
            return;
        } catch (Exception exception) {
            try {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ex) {
                // ignored
            }
            writeSettingsOnPause = false;
            finish();
            return;
        } catch (Error error) {
            try {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception | Error ex) {
                // ignored
            }
            writeSettingsOnPause = false;
            finish();
            return;
        }

        // keep screen on

        if(CalendarPrefs.getKeepScreenOn(this)) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        // get pixel size scale

        screenDensityScale = getResources().getDisplayMetrics().density;

        // toolbar & navigation drawer

        toolbar = findViewById(R.id.timeline_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.timeline_drawerlayout);
        drawerListView = findViewById(R.id.timeline_drawer);

        DrawerItemAdapter drawerItemAdapter = new DrawerItemAdapter(this, R.layout.draweradapter_layout, drawerTitleIds,
                useDarkTheme ? drawerIconDarkIds : drawerIconIds);
        drawerListView.setAdapter(drawerItemAdapter);

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch(position) {

                    case 0:    // settings

                        // Each drawer action waits until the drawer has finished closing, so the
                        // new activity does not start in the middle of the drawer animation.
                        actionBarDrawerToggle.runWhenIdle(new Runnable() {

                            public void run() {

                                Intent settingsActivityIntent = new Intent(TimeLineActivity.this, CalendarPrefs.class);
                                settingsActivityIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                        CalendarPrefs.FullPreference.class.getName());
                                settingsActivityIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                                try {
                                    TimeLineActivity.this.startActivity(settingsActivityIntent);
                                } catch (Exception | Error ex) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                }
                                // The slide transition is requested even when startActivity
                                // failed, because this line sits outside the try block.
                                TimeLineActivity.this.overridePendingTransition(R.anim.right_enter, R.anim.right_exit);

                            }

                        });

                        drawerLayout.closeDrawer(Gravity.START);

                        break;

                    case 1:		// help

                        actionBarDrawerToggle.runWhenIdle(new Runnable() {

                            public void run() {

                                // commit() writes synchronously, so HelpActivity can read this
                                // location as soon as it starts.
                                getSharedPreferences("Calendar", Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("HelpActivity:location", "time_line")
                                        .commit();
                                try {
                                    TimeLineActivity.this.startActivity(new Intent(TimeLineActivity.this, HelpActivity.class));
                                } catch (Exception | Error ex) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                }
                                TimeLineActivity.this.overridePendingTransition(R.anim.right_enter, R.anim.right_exit);

                            }

                        });

                        drawerLayout.closeDrawer(Gravity.START);

                        break;

                    case 2:		// about

                        actionBarDrawerToggle.runWhenIdle(new Runnable() {

                            public void run() {

                                try {
                                    TimeLineActivity.this.startActivity(new Intent(TimeLineActivity.this, AboutActivity.class));
                                } catch (Exception | Error ex) {
                                    Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                }
                                TimeLineActivity.this.overridePendingTransition(R.anim.right_enter, R.anim.right_exit);

                            }

                        });

                        drawerLayout.closeDrawer(Gravity.START);

                        break;

                }

            }

        });

        // The toggle is built after the item listener is set. This still works because the
        // listener only reads actionBarDrawerToggle when an item is clicked, and by then the
        // toggle exists.
        actionBarDrawerToggle = new SmoothActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.general_bracket_open,
                R.string.general_bracket_close);

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // timeline view

        timeLineBackground = findViewById(R.id.timeline_background);
        timeLineBackground.setBackgroundColor(Calendar.getColor(this, useDarkTheme ? R.color.dark_background : R.color.light_background));

        timeLineView = findViewById(R.id.timeline_main);
        timeLineLayerAnimationTextView = findViewById(R.id.timeline_main_layer_textview);
        timeLineEventAnimationTextView = findViewById(R.id.timeline_main_event_textview);
        timeLineTaskAnimationTextView = findViewById(R.id.timeline_main_task_textview);
        timeLineView.setAnimationTextViews(timeLineLayerAnimationTextView, timeLineEventAnimationTextView, timeLineTaskAnimationTextView);
        timeLineView.setOnYearShownListener(new TimeLineView.OnYearShownListener() {
            public void onYearShown(int year) {
                new HolidaysBirthdaysOfYear(year).execute();
            }
        });

        timeLineView.setOnSizeChangedListener(new TimeLineView.OnSizeChangedListener() {

            final public void onSizeChanged(int w, int h) {

                boolean twoColumnsKeep;
                // Remember the offset in effect before this resize, so that a change in window
                // mode can animate the buttons from the old position to the new one instead of
                // jumping.
                float imageButtonVerticalOffsetOld = imageButtonVerticalOffset;
                // Below 400 dp of screen height, the three sub-buttons are laid out in a row to
                // the left of the main button rather than stacked above it, so they stay on screen
                // in landscape or short windows.
                if (getResources().getConfiguration().screenHeightDp < 400) {
                    twoColumnsKeep = true;
                } else {
                    twoColumnsKeep = false;
                }

                imageButtonVerticalOffset = Calendar.isMultiWindow(TimeLineActivity.this) ? imageButtonVerticalOffsetWindow :
                        imageButtonVerticalOffsetFullScreen;

                if (imageButtonSnackbarBehavior != null) {
                    imageButtonSnackbarBehavior.setVerticalOffset((int) (imageButtonVerticalOffset * screenDensityScale));
                }

                // When the offset is unchanged, the sub-buttons are placed straight at their final
                // positions. When it changed, they are first placed at the old offset, and the
                // delayed animator below moves them to the new one.
                if (imageButtonVerticalOffset == imageButtonVerticalOffsetOld) {

                    if (imageButtonsShown) {

                        if (twoColumnsKeep) {

                            // Row layout, in dp from the right edge: the task, event and layer
                            // buttons sit 70 dp apart. At density 2 and w = 1080 px, x1 = 1080 -
                            // 592 = 488 px, x2 = 628 px and x3 = 768 px.
                            float x1 = w - 296f * screenDensityScale;
                            float x2 = w - 226f * screenDensityScale;
                            float x3 = w - 156f * screenDensityScale;
                            float y = h - (78f + imageButtonVerticalOffset) * screenDensityScale;

                            imageButtonTaskRelativeLayout.setX(x1);
                            imageButtonTaskRelativeLayout.setY(y);
                            imageButtonEventRelativeLayout.setX(x2);
                            imageButtonEventRelativeLayout.setY(y);
                            imageButtonLayerRelativeLayout.setX(x3);
                            imageButtonLayerRelativeLayout.setY(y);

                        } else {

                            // Column layout: each button's y adds 218, 148 or 78 dp above the base
                            // of 78 dp plus the offset, so the buttons are 70 dp apart. At density
                            // 1, h = 800 and offset 0, y1 = 504, y2 = 574 and y3 = 644.
                            float x = w - 78f * screenDensityScale;
                            float y1 = h - (78f + imageButtonVerticalOffset + 218f) * screenDensityScale;
                            float y2 = h - (78f + imageButtonVerticalOffset + 148f) * screenDensityScale;
                            float y3 = h - (78f + imageButtonVerticalOffset + 78f) * screenDensityScale;

                            imageButtonTaskRelativeLayout.setX(x);
                            imageButtonTaskRelativeLayout.setY(y1);
                            imageButtonEventRelativeLayout.setX(x);
                            imageButtonEventRelativeLayout.setY(y2);
                            imageButtonLayerRelativeLayout.setX(x);
                            imageButtonLayerRelativeLayout.setY(y3);

                        }

                    } else {

                        // While the sub-buttons are hidden, all three are collapsed onto one spot
                        // behind the main button, ready to fan out from there.
                        float x = w - 78f * screenDensityScale;
                        float y = h - (78f + imageButtonVerticalOffset) * screenDensityScale;

                        imageButtonTaskRelativeLayout.setX(x);
                        imageButtonTaskRelativeLayout.setY(y);
                        imageButtonEventRelativeLayout.setX(x);
                        imageButtonEventRelativeLayout.setY(y);
                        imageButtonLayerRelativeLayout.setX(x);
                        imageButtonLayerRelativeLayout.setY(y);

                    }

                } else {

                    if (imageButtonsShown) {

                        if (twoColumnsKeep) {

                            float x1 = w - 296f * screenDensityScale;
                            float x2 = w - 226f * screenDensityScale;
                            float x3 = w - 156f * screenDensityScale;
                            float y = h - (78f + imageButtonVerticalOffsetOld) * screenDensityScale;

                            imageButtonTaskRelativeLayout.setX(x1);
                            imageButtonTaskRelativeLayout.setY(y);
                            imageButtonEventRelativeLayout.setX(x2);
                            imageButtonEventRelativeLayout.setY(y);
                            imageButtonLayerRelativeLayout.setX(x3);
                            imageButtonLayerRelativeLayout.setY(y);

                        } else {

                            float x = w - 78f * screenDensityScale;
                            float y1 = h - (78f + imageButtonVerticalOffsetOld + 218f) * screenDensityScale;
                            float y2 = h - (78f + imageButtonVerticalOffsetOld + 148f) * screenDensityScale;
                            float y3 = h - (78f + imageButtonVerticalOffsetOld + 78f) * screenDensityScale;

                            imageButtonTaskRelativeLayout.setX(x);
                            imageButtonTaskRelativeLayout.setY(y1);
                            imageButtonEventRelativeLayout.setX(x);
                            imageButtonEventRelativeLayout.setY(y2);
                            imageButtonLayerRelativeLayout.setX(x);
                            imageButtonLayerRelativeLayout.setY(y3);

                        }

                    } else {

                        float x = w - 78f * screenDensityScale;
                        float y = h - (78f + imageButtonVerticalOffsetOld) * screenDensityScale;

                        imageButtonTaskRelativeLayout.setX(x);
                        imageButtonTaskRelativeLayout.setY(y);
                        imageButtonEventRelativeLayout.setX(x);
                        imageButtonEventRelativeLayout.setY(y);
                        imageButtonLayerRelativeLayout.setX(x);
                        imageButtonLayerRelativeLayout.setY(y);

                    }

                    // move the buttons from the old to the new vertical offset
                    timeLineView.postDelayed(new Runnable() {

                            public void run() {

                                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                                valueAnimator.setDuration(300);
                                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                    public void onAnimationUpdate(ValueAnimator animation) {

                                        // The main button is inset 86 dp while the sub-buttons use
                                        // 78 dp, so the sub-buttons sit centred on the larger main
                                        // button.
                                        float buttonX = timeLineView.getWidth() - 86f * screenDensityScale;
                                        float buttonY = timeLineView.getHeight() - (imageButtonVerticalOffset * animation.getAnimatedFraction() + 86f +
                                                imageButtonVerticalOffsetOld * (1f - animation.getAnimatedFraction())) * screenDensityScale;
                                        imageButtonRelativeLayout.setX(buttonX);
                                        imageButtonRelativeLayout.setY(buttonY);
                                        // Other code reads "visible" in the content description as
                                        // the main button's shown state. It is set again on every
                                        // frame, so the button counts as visible during the move.
                                        imageButtonRelativeLayout.setContentDescription("visible");

                                        if (imageButtonsShown) {

                                            if (twoColumnsKeep) {

                                                float x1 = timeLineView.getWidth() - 296f * screenDensityScale;
                                                float x2 = timeLineView.getWidth() - 226f * screenDensityScale;
                                                float x3 = timeLineView.getWidth() - 156f * screenDensityScale;
                                                float y = timeLineView.getHeight() - (imageButtonVerticalOffset * animation.getAnimatedFraction() + 78f +
                                                        imageButtonVerticalOffsetOld * (1f - animation.getAnimatedFraction())) * screenDensityScale;

                                                imageButtonTaskRelativeLayout.setX(x1);
                                                imageButtonTaskRelativeLayout.setY(y);
                                                imageButtonEventRelativeLayout.setX(x2);
                                                imageButtonEventRelativeLayout.setY(y);
                                                imageButtonLayerRelativeLayout.setX(x3);
                                                imageButtonLayerRelativeLayout.setY(y);

                                            } else {

                                                float x = timeLineView.getWidth() - 78f * screenDensityScale;
                                                float y1 = timeLineView.getHeight() - (imageButtonVerticalOffset * animation.getAnimatedFraction() + 78f +
                                                        imageButtonVerticalOffsetOld * (1f - animation.getAnimatedFraction()) + 218f) * screenDensityScale;
                                                float y2 = timeLineView.getHeight() - (imageButtonVerticalOffset * animation.getAnimatedFraction() + 78f +
                                                        imageButtonVerticalOffsetOld * (1f - animation.getAnimatedFraction()) + 148f) * screenDensityScale;
                                                float y3 = timeLineView.getHeight() - (imageButtonVerticalOffset * animation.getAnimatedFraction() + 78f +
                                                        imageButtonVerticalOffsetOld * (1f - animation.getAnimatedFraction()) + 78f) * screenDensityScale;

                                                imageButtonTaskRelativeLayout.setX(x);
                                                imageButtonTaskRelativeLayout.setY(y1);
                                                imageButtonEventRelativeLayout.setX(x);
                                                imageButtonEventRelativeLayout.setY(y2);
                                                imageButtonLayerRelativeLayout.setX(x);
                                                imageButtonLayerRelativeLayout.setY(y3);

                                            }

                                        } else {

                                            float x = timeLineView.getWidth() - 78f * screenDensityScale;
                                            float y = timeLineView.getHeight() - (imageButtonVerticalOffset * animation.getAnimatedFraction() + 78f +
                                                    imageButtonVerticalOffsetOld * (1f - animation.getAnimatedFraction())) * screenDensityScale;

                                            imageButtonTaskRelativeLayout.setX(x);
                                            imageButtonTaskRelativeLayout.setY(y);
                                            imageButtonEventRelativeLayout.setX(x);
                                            imageButtonEventRelativeLayout.setY(y);
                                            imageButtonLayerRelativeLayout.setX(x);
                                            imageButtonLayerRelativeLayout.setY(y);

                                        }

                                        imageButtonRelativeLayout.invalidate();
                                        imageButtonTaskRelativeLayout.invalidate();
                                        imageButtonEventRelativeLayout.invalidate();
                                        imageButtonLayerRelativeLayout.invalidate();

                                    }

                                });
                                valueAnimator.start();

                            }

                    }, 1000);

                }

                // This only re-centres when the view was already showing today. It is skipped
                // while the search dialog holds the menu, so an open search is not disturbed.
                if (timeLineView.isScrolledAndZoomedToToday() && !customMenuItems) {

                    // center on today again once the new size has settled

                    timeLineView.postDelayed(new Runnable() {

                        public void run() {

                            timeLineView.cancelAllGestures();
                            timeLineView.scrollAndZoomToToday();

                        }

                    }, 500);

                }

            }

        });

        // All dialog widths start at 280 dp in both orientations. For example, at density 2.75
        // this gives (int) 770.0 = 770 px.
        dialogWidthLayerLandscapeDensityScaled = dialogWidthLayerPortraitDensityScaled = (int) (dialogWidthLayer * screenDensityScale);
        dialogWidthEventLandscapeDensityScaled = dialogWidthEventPortraitDensityScaled = (int) (dialogWidthEvent * screenDensityScale);
        dialogWidthTaskLandscapeDensityScaled = dialogWidthTaskPortraitDensityScaled = (int) (dialogWidthTask * screenDensityScale);

        timeLineView.setOnLayerDragStartedListener(new TimeLineView.OnLayerDragStartedListener() {

            @Override
            public void onLayerDragStarted(Layer dragStartedLayer, boolean dragStartedActive) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                if (imageButtonsShown) {
                    showSearchAndSyncIcon();
                    hideLayerEventTaskImageButtonsAnimation();
                }

                // The drag bar is only offered for layers that can be deleted, so layers that
                // cannot be deleted have nowhere to be dropped.
                if (dragStartedLayer.isDeletable()) {

                    showDragBarAnimation();

                }

            }

        });

        timeLineView.setOnLayerDragEndedListener(new TimeLineView.OnLayerDragEndedListener() {

            @Override
            public void onLayerDragEnded(Layer dragEndedLayer, boolean dragEndedActive, boolean dragEndedDialog) {

                // The drag arguments are copied into final locals so the dialog and undo callbacks
                // can capture them.
                final Layer layerKeep = dragEndedLayer;
                final boolean activeLayerKeep = dragEndedActive;
                final boolean dialogKeep = dragEndedDialog;

                hideDragBarAnimation();

                if (dialogKeep) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TimeLineActivity.this,
                            Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    dialogBuilder.setCancelable(true).setPositiveButton(R.string.general_keep, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The Keep and Discard buttons clear alertDialogShownPrime, but the
                            // cancel listener clears alertDialogShown. A cancelled dialog
                            // therefore leaves alertDialogShownPrime set.
                            alertDialogShownPrime = null;
                            timeLineView.clearMarkedLayer();

                        }

                    }).setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            alertDialogShownPrime = null;
                            // The index is read before removal, so that undo can put the layer
                            // back at the same position in its list.
                            final int level;
                            if (activeLayerKeep) {
                                level = timeLineView.getIndexOfActiveLayer(layerKeep);
                            } else {
                                level = timeLineView.getIndexOfPassiveLayer(layerKeep);
                            }
                            if (activeLayerKeep) {
                                timeLineView.removeActiveLayer(layerKeep);
                            } else {
                                timeLineView.removePassiveLayer(layerKeep);
                            }
                            timeLineView.clearMarkedLayer();
                            try {
                                // Snackbar.make needs a view inside a CoordinatorLayout or the
                                // window, so timeLineView is used as the anchor. If anything here
                                // fails, the layer stays removed and no undo is offered.
                                Snackbar snackbar = Snackbar.make(timeLineView, getString(R.string.general_discard_layer_hint),
                                        Snackbar.LENGTH_LONG).setAction(getString(R.string.general_undo), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        if (activeLayerKeep) {
                                            timeLineView.restoreActiveLayer(layerKeep, level);
                                        } else {
                                            timeLineView.restorePassiveLayer(layerKeep, level);
                                        }

                                    }

                                });
                                snackbar.setActionTextColor(CalendarPrefs.getPrimaryAccentColor(TimeLineActivity.this));

                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                                        R.color.dark_dialog : R.color.light_background));
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                                        R.color.dark_primary_text : R.color.light_primary_text));

                                snackbarShown = snackbar;
                                snackbar.show();
                            } catch (Exception | Error ex) {
                                // ignored
                            }

                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            alertDialogShown = null;
                            timeLineView.clearMarkedLayer();

                        }

                    });
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.setMessage(getString(R.string.general_discard_layer_question));
                    alertDialogShownPrime = dialog;
                    try {
                        dialog.show();
                    } catch (Exception | Error ex) {
                        // ignored
                    }

                }

            }

        });

        timeLineView.setOnLayerClickedListener(new TimeLineView.OnLayerClickedListener() {

            @Override
            public void onLayerClicked(Layer clickedLayer, boolean clickedActiveLayer, boolean newLayer) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                editLayer(clickedLayer, clickedActiveLayer, newLayer);

            }

        });

        timeLineView.setOnLayerLongClickedListener(new TimeLineView.OnLayerLongClickedListener() {

            @Override
            public void onLayerLongClicked(Layer clickedLayer, boolean clickedActiveLayer, int level) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                if (imageButtonsShown) {
                    showSearchAndSyncIcon();
                    hideLayerEventTaskImageButtonsAnimation();
                }

                optionsLayer(clickedLayer, clickedActiveLayer, level);

            }

        });

        timeLineView.setOnEventSelectionStartedListener(new TimeLineView.OnEventSelectionStartedListener() {

            @Override
            public void onEventSelectionStarted() {

                if (pasteImageButtonShown) {

                    hidePasteEventImageButtonAnimation();

                }

            }

        });

        timeLineView.setOnEventSelectionEndedListener(new TimeLineView.OnEventSelectionEndedListener() {

            @Override
            public void onEventSelectionEnded(long startTime, long endTime, Event.Duration duration) {

                // A start or end time of -1 means the selection was abandoned. In that case the
                // main button and the toolbar icons come back and no event is made.
                if ((startTime == -1) || (endTime == -1)) {
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    return;
                } else if (timeLineView.getNumberOfActiveLayers() == 0) {
                    return;
                }
                if (pasteFromClipboard && (clipboardEvent != null)) {
                    // A pasted event copies the clipboard event onto the newly selected times. Its
                    // recurrence and notifications are checked again, because the old settings may
                    // no longer fit the new times or layer.
                    Event event = clipboardEvent.clone(startTime, endTime, duration);
                    event.setLayer(timeLineView.getFirstActiveLayer());
                    event.verifyRecurrenceFrequency();
                    event.verifyNotification();
                    // A recurrence of -1 marks a new event that is not yet in any layer.
                    editEvent(event, -1);
                } else {
                    Event event = new Event(timeLineView.getFirstActiveLayer(), startTime, endTime, duration);
                    editEvent(event, -1);
                }

            }

        });

        timeLineView.setOnEventDragStartedListener(new TimeLineView.OnEventDragStartedListener() {

            @Override
            public void onEventDragStarted(Event dragStartedEvent, int recurrence) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                if (imageButtonsShown) {
                    showSearchAndSyncIcon();
                    hideLayerEventTaskImageButtonsAnimation();
                }

                showDragBarAnimation();

            }

        });

        timeLineView.setOnEventDragEndedListener(new TimeLineView.OnEventDragEndedListener() {

            @Override
            public void onEventDragEnded(Event dragEndedEvent, int recurrence, boolean dragEndedDialog) {

                final Event eventKeep = dragEndedEvent;
                final boolean dialogKeep = dragEndedDialog;

                hideDragBarAnimation();

                if (dialogKeep) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TimeLineActivity.this, Calendar.getAlertDialogTheme
                            (useDarkTheme, colorScheme));
                    dialogBuilder.setCancelable(true).setPositiveButton(R.string.general_keep, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            alertDialogShownPrime = null;
                            timeLineView.clearMarkedEvent();

                        }

                    }).setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            alertDialogShownPrime = null;
                            // The layer is read before removeEvent, so that undo can restore the
                            // event into that same layer.
                            final Layer layer = eventKeep.getLayer();
                            timeLineView.removeEvent(eventKeep);
                            timeLineView.clearMarkedEvent();
                            // When the removed event had notifications, the next scheduled
                            // notification is worked out again, so an alarm for the deleted event
                            // does not fire.
                            if (eventKeep.getNumberOfNotifications() > 0) {
                                NotificationReceiver.nextNotification(TimeLineActivity.this, timeLineView.getActiveLayerList());
                            }
                            try {
                                Snackbar snackbar = Snackbar.make(timeLineView, getString(R.string.general_discard_event_hint),
                                        Snackbar.LENGTH_LONG).setAction(getString(R.string.general_undo), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        timeLineView.restoreEvent(eventKeep, layer);

                                    }

                                });
                                snackbar.setActionTextColor(CalendarPrefs.getPrimaryAccentColor(TimeLineActivity.this));

                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                                        R.color.dark_dialog : R.color.light_background));
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                                        R.color.dark_primary_text : R.color.light_primary_text));

                                snackbarShown = snackbar;
                                snackbar.show();
                            } catch (Exception | Error ex) {
                                // ignored
                            }

                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            alertDialogShown = null;
                            timeLineView.clearMarkedEvent();

                        }

                    });
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.setMessage(getString(R.string.general_discard_event_question));
                    alertDialogShownPrime = dialog;
                    try {
                        dialog.show();
                    } catch (Exception | Error ex) {
                        // ignored
                    }

                } else if (eventKeep.getNumberOfNotifications() > 0) {
                    // A drop on the time line may have moved the event, so its reminder is scheduled again.
                    NotificationReceiver.nextNotification(TimeLineActivity.this, timeLineView.getActiveLayerList());
                }

            }

        });

        timeLineView.setOnEventClickedListener(new TimeLineView.OnEventClickedListener() {

            @Override
            public void onEventClicked(Event clickedEvent, int recurrence) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                editEvent(clickedEvent, recurrence);

            }

        });

        timeLineView.setOnEventLongClickedListener(new TimeLineView.OnEventLongClickedListener() {

            @Override
            public void onEventLongClicked(Event clickedEvent, int recurrence, boolean reorderable) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                if (imageButtonsShown) {
                    showSearchAndSyncIcon();
                    hideLayerEventTaskImageButtonsAnimation();
                }

                optionsEvent(clickedEvent, recurrence, reorderable);

            }

        });

        timeLineView.setOnTaskDragStartedListener(new TimeLineView.OnTaskDragStartedListener() {

            @Override
            public void onTaskDragStarted(Task dragStartedTask) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                if (imageButtonsShown) {
                    showSearchAndSyncIcon();
                    hideLayerEventTaskImageButtonsAnimation();
                }

                showDragBarAnimation();

            }

        });

        timeLineView.setOnTaskDragEndedListener(new TimeLineView.OnTaskDragEndedListener() {

            @Override
            public void onTaskDragEnded(Task dragEndedTask, boolean dragEndedDialog) {

                final Task taskKeep = dragEndedTask;
                final boolean dialogKeep = dragEndedDialog;

                hideDragBarAnimation();

                if (dialogKeep) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TimeLineActivity.this,
                            Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    dialogBuilder.setCancelable(true).setPositiveButton(R.string.general_keep, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            alertDialogShownPrime = null;
                            timeLineView.clearMarkedTask();

                        }

                    }).setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            alertDialogShownPrime = null;
                            final Layer layer = taskKeep.getLayer();
                            // The task's index in its layer is read before removal, so undo can
                            // put it back at the same position.
                            final int level = layer.getIndexOfTask(taskKeep);
                            timeLineView.removeTask(taskKeep);
                            timeLineView.clearMarkedTask();
                            try {
                                Snackbar snackbar = Snackbar.make(timeLineView, getString(R.string.general_discard_task_hint),
                                        Snackbar.LENGTH_LONG).setAction(getString(R.string.general_undo), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        timeLineView.restoreTask(level, taskKeep, layer);

                                    }

                                });
                                snackbar.setActionTextColor(CalendarPrefs.getPrimaryAccentColor(TimeLineActivity.this));

                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                                        R.color.dark_dialog : R.color.light_background));
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                                        R.color.dark_primary_text : R.color.light_primary_text));

                                snackbarShown = snackbar;
                                snackbar.show();
                            } catch (Exception | Error ex) {
                                // ignored
                            }

                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            alertDialogShown = null;
                            timeLineView.clearMarkedTask();

                        }

                    });
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.setMessage(getString(R.string.general_discard_task_question));
                    alertDialogShownPrime = dialog;
                    try {
                        dialog.show();
                    } catch (Exception | Error ex) {
                        // ignored
                    }

                }

            }

        });

        timeLineView.setOnTaskClickedListener(new TimeLineView.OnTaskClickedListener() {

            @Override
            public void onTaskClicked(Task clickedTask) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                editTask(clickedTask, false);

            }

        });

        timeLineView.setOnTaskLongClickedListener(new TimeLineView.OnTaskLongClickedListener() {

            @Override
            public void onTaskLongClicked(Task clickedTask) {

                if (customMenuItems) {
                    hideSearchDialog();
                }

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                if (imageButtonsShown) {
                    showSearchAndSyncIcon();
                    hideLayerEventTaskImageButtonsAnimation();
                }

                optionsTask(clickedTask);

            }

        });

        // refresh the today icon every minute while the activity is alive
        timeLineView.postDelayed(new Runnable() {

            public void run() {
                // The check for isFinishing ends this self-rescheduling loop. Without it, the
                // runnable would keep reposting every 60 s after the activity is closed.
                if (!isFinishing()) {
                    setTodayIcon();
                    timeLineView.postDelayed(this, 60000);
                }
            }

        }, 60000);

        // image buttons

        imageButton = findViewById(R.id.timeline_fab);
        imageButtonRelativeLayout = findViewById(R.id.timeline_fab_relativelayout);
        imageButtonTextView = findViewById(R.id.timeline_fab_textview);
        imageButtonRedrawView = findViewById(R.id.timeline_fab_redrawview);

        imageButtonTask = findViewById(R.id.timeline_fab_task);
        imageButtonTaskRelativeLayout = findViewById(R.id.timeline_fab_task_relativelayout);
        imageButtonTaskTextView = findViewById(R.id.timeline_fab_task_textview);
        imageButtonTaskRedrawView = findViewById(R.id.timeline_fab_task_redrawview);

        imageButtonEvent = findViewById(R.id.timeline_fab_event);
        imageButtonEventRelativeLayout = findViewById(R.id.timeline_fab_event_relativelayout);
        imageButtonEventTextView = findViewById(R.id.timeline_fab_event_textview);
        imageButtonEventRedrawView = findViewById(R.id.timeline_fab_event_redrawview);

        imageButtonLayer = findViewById(R.id.timeline_fab_layer);
        imageButtonLayerRelativeLayout = findViewById(R.id.timeline_fab_layer_relativelayout);
        imageButtonLayerTextView = findViewById(R.id.timeline_fab_layer_textview);
        imageButtonLayerRedrawView = findViewById(R.id.timeline_fab_layer_redrawview);

        imageButtonPasteEvent = findViewById(R.id.timeline_paste_event);
        imageButtonPasteEventRelativeLayout = findViewById(R.id.timeline_paste_event_relativelayout);
        imageButtonPasteEventTextView = findViewById(R.id.timeline_paste_event_textview);
        imageButtonPasteEventRedrawView = findViewById(R.id.timeline_paste_event_redrawview);

        tooltipTextView = findViewById(R.id.timeline_tooltip);

        dragBar = findViewById(R.id.timeline_dragbar);
        dragBar.setBackgroundColor(Calendar.getColor(this, useDarkTheme ? R.color.dark_action : R.color.light_action));

        dragBarMain = findViewById(R.id.timeline_dragbar_main);
        dragBarMain.setOnDrawListener(timeLineView);
        timeLineView.setExtendTimeLineView(dragBarMain);

        dialogRoot = findViewById(R.id.timeline_dialogroot);
        dialogRoot.setBackgroundColor(Calendar.getColor(this, useDarkTheme ? R.color.dark_background : R.color.light_background));

        LayerDrawable layerDrawable = (LayerDrawable) imageButton.getBackground();
        GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.circle_color);
        shape.setColor(CalendarPrefs.getSecondaryAccentColor(this));
        imageButton.setImageResource(CalendarPrefs.getAccentDarkSheme(this) ? R.drawable.ic_menu_add_dark : R.drawable.ic_menu_add);

        imageButtonTranslation = getImageButtonTranslation();
        imageButton.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix imageButtonMatrix = new Matrix();
        // The add icon is shifted by a computed translation inside the button. The MATRIX scale
        // type is needed, or the image matrix is ignored.
        imageButtonMatrix.postTranslate(imageButtonTranslation, imageButtonTranslation);
        imageButton.setImageMatrix(imageButtonMatrix);

        // A vertical offset of 56 dp is used only on devices with the multi-window button, and
        // only in full screen. Only on those devices is the behavior fetched from the layout
        // params, so imageButtonSnackbarBehavior stays null elsewhere and every use of it checks
        // for null.
        if (Calendar.isSamsungWithMultiWindowButton()) {

            imageButtonVerticalOffsetWindow = 0f;
            imageButtonVerticalOffsetFullScreen = 56f;
            imageButtonSnackbarBehavior = (SnackbarBehavior)
                    ((CoordinatorLayout.LayoutParams) imageButtonRelativeLayout.getLayoutParams()).getBehavior();

        } else {

            imageButtonVerticalOffsetWindow = 0f;
            imageButtonVerticalOffsetFullScreen = 0f;

        }

        imageButtonVerticalOffset = Calendar.isMultiWindow(TimeLineActivity.this) ? imageButtonVerticalOffsetWindow :
                imageButtonVerticalOffsetFullScreen;
        if (imageButtonSnackbarBehavior != null) {
            imageButtonSnackbarBehavior.setVerticalOffset((int) (imageButtonVerticalOffset * screenDensityScale));
        }

        // At start-up the main button slides up from its base position to the offset. On other
        // devices the offset is always 0 and nothing is animated.
        if (imageButtonVerticalOffset > 0f) {

            timeLineView.postDelayed(new Runnable() {

                public void run() {

                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                    valueAnimator.setDuration(300);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        public void onAnimationUpdate(ValueAnimator animation) {

                            float x = timeLineView.getWidth() - 86f * screenDensityScale;
                            float y = timeLineView.getHeight() - (imageButtonVerticalOffset * animation.getAnimatedFraction()
                                    + 86f) * screenDensityScale;

                            imageButtonRelativeLayout.setX(x);
                            imageButtonRelativeLayout.setY(y);
                            imageButtonRelativeLayout.setContentDescription("visible");

                        }

                    });
                    valueAnimator.start();

                }

            }, 1000);

        }

        imageButtonRelativeLayout.setContentDescription("visible");
        // The sub-buttons and the paste button start out hidden. The show animations make them
        // visible when the user asks for them.
        imageButtonLayerRelativeLayout.setVisibility(View.GONE);
        imageButtonEventRelativeLayout.setVisibility(View.GONE);
        imageButtonTaskRelativeLayout.setVisibility(View.GONE);
        imageButtonPasteEventRelativeLayout.setVisibility(View.GONE);

        // image button listeners

        setOnTouchListener(imageButton, imageButtonTextView, imageButtonRedrawView);
        setOnTouchListener(imageButtonLayer, imageButtonLayerTextView, imageButtonLayerRedrawView);
        setOnTouchListener(imageButtonEvent, imageButtonEventTextView, imageButtonEventRedrawView);
        setOnTouchListener(imageButtonTask, imageButtonTaskTextView, imageButtonTaskRedrawView);
        setOnTouchListener(imageButtonPasteEvent, imageButtonPasteEventTextView, imageButtonPasteEventRedrawView);

        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissTooltip();

                if (snackbarShown != null) {
                    try {
                        if (snackbarShown.isShownOrQueued()) {
                            snackbarShown.dismiss();
                        }
                    } catch (Exception | Error ex) {
                        // ignored
                    }
                    snackbarShown = null;
                }

                // Any gesture still running on the timeline is cancelled first, so it does not
                // fight with the button animation.
                timeLineView.cancelAllGestures();

                if (imageButtonsShown) {
                    showSearchAndSyncIcon();
                    hideLayerEventTaskImageButtonsAnimation();
                } else {
                    hideSearchAndSyncIcon();
                    showLayerEventTaskImageButtonsAnimation();
                }

            }

        });

        setOnLongClickAndOnHoverListener(imageButton);

        imageButtonLayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissTooltip();
                hideImageButtonAnimation();
                // The colours of all layers, active and passive, are gathered so the new layer
                // gets a suggested colour that none of them already uses.
                List<Layer> layerList = new ArrayList();
                layerList.addAll(timeLineView.getActiveLayerList());
                layerList.addAll(timeLineView.getPassiveLayerList());
                List<Integer> layerConflicts = new ArrayList();
                for (Layer layer: layerList) {
                    layerConflicts.add(layer.getColor());
                }
                Layer layer = new Layer(Colors.getColorSuggestion(TimeLineActivity.this, layerConflicts));
                editLayer(layer, true, true);

            }

        });

        setOnLongClickAndOnHoverListener(imageButtonLayer);

        imageButtonEvent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissTooltip();
                hideImageButtonAnimation();
                timeLineView.awaitEventSelection();
                // Adding an event starts out as a new, empty event. The paste button is offered
                // only when there is a clipboard event, and tapping it turns pasteFromClipboard on
                // for the selection that follows.
                pasteFromClipboard = false;
                if (clipboardEvent != null) {
                    showPasteEventImageButtonAnimation();
                }
                try {
                    Snackbar snackbar = Snackbar.make(timeLineView, getString(R.string.general_add_event_hint), Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                            R.color.dark_dialog : R.color.light_background));
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Calendar.getColor(TimeLineActivity.this, useDarkTheme ?
                            R.color.dark_primary_text : R.color.light_primary_text));
                    snackbarShown = snackbar;
                    snackbar.show();
                } catch (Exception | Error ex) {
                    // ignored
                }

            }

        });

        setOnLongClickAndOnHoverListener(imageButtonEvent);

        imageButtonTask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissTooltip();
                hideImageButtonAnimation();
                // A task needs an active layer, so without one the tap does nothing beyond hiding
                // the buttons.
                if (timeLineView.getNumberOfActiveLayers() == 0) {
                    return;
                }
                Task task = new Task(timeLineView.getFirstActiveLayer());
                editTask(task, true);

            }

        });

        setOnLongClickAndOnHoverListener(imageButtonTask);

        imageButtonPasteEvent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissTooltip();
                pasteFromClipboard = true;
                hidePasteEventImageButtonAnimation();

            }

        });

        setOnLongClickAndOnHoverListener(imageButtonPasteEvent);

        // read layers

        List<Layer> activeLayerList = Layer.readLayerList(this, true, true);
        List<Layer> passiveLayerList =  Layer.readLayerList(this, false, true);

        // A file that cannot be read whole is kept as it is: its message is shown, nothing is
        // written on pause, and the activity finishes, as when the layout cannot be inflated.
        if ((activeLayerList == null) || (passiveLayerList == null)) {
            writeSettingsOnPause = false;
            finish();
            return;
        }

        // Layer writes in onPause are turned on only once the layers have been read, so an early
        // exit cannot save an empty list over the stored layers.
        writeLayersOnPause = true;

        timeLineView.setLayers(activeLayerList, passiveLayerList);

        clipboardEvent = Event.readClipboardEvent(this);
        // Orphaned attachments are cleaned up only after the layers and the clipboard event are
        // loaded. Every attachment still in use is then known, and none of them gets deleted.
        Attachment.deleteOrphanedAttachments(this, activeLayerList, passiveLayerList, clipboardEvent);

    }

  @Override
  public void onPause()
    {
    // The receiver may not be registered at this point; any failure to unregister is ignored so
    // that pause always finishes.
    try
      { unregisterReceiver(broadcastReceiver); }
    catch (Exception e)
      { }
    catch (Error e)
      { }

    super.onPause();

  	if ( writeSettingsOnPause )
	    {
	    // commit() writes synchronously so the saved position is on disk before the widget update
	    // below reads it. The event selection keys are reset to -1 or empty, so no event is
	    // reselected on the next start.
	    getSharedPreferences("Calendar", MODE_PRIVATE)
		    .edit()
         .putLong("TimeLineActivity:offsetTime", timeLineView.getTimeOffset())
         .putLong("TimeLineActivity:offsetEventTask", timeLineView.getEventTaskOffset())
         .putLong("TimeLineActivity:offsetTask", timeLineView.getTaskOffset())
         .putFloat("TimeLineActivity:zoomTime", timeLineView.getTimeZoom())
         .putBoolean("TimeLineActivity:scrolledAndZoomedToToday", timeLineView.isScrolledAndZoomedToToday())
         .putLong("TimeLineActivity:eventTaskId", -1)
         .putString("TimeLineActivity:eventTaskUUID", "")
         .putInt("TimeLineActivity:eventRecurrence", -1)
		    .commit();
	
	    if ( writeLayersOnPause )
	    	{
	      Layer.writeLayerList(this, timeLineView.getActiveLayerList(), true, true);
	      Layer.writeLayerList(this, timeLineView.getPassiveLayerList(), false, true);
	    	}
	    // Skipping the layer write applies to one pause only; the flag turns itself back on.
	    writeLayersOnPause = true;
	
	    // Without a clipboard event the stored copy is deleted, so the saved clipboard always
	    // matches memory.
	    if ( clipboardEvent != null )
		    clipboardEvent.writeClipboardEvent(this);
	    else
		    Event.deleteClipboardEvent(this);
	    }

    TimeLineWidgetProvider.forceWidgetUpdate(this);

    // The dialog view is taken out of the overlay or alert dialog but dialogViewShown is kept, so
    // the dialog can be shown again when the activity resumes.
    if ( dialogViewShown != null )
	    {
	    if ( dialogRoot.getChildCount() > 0 )
		    {
		    dialogRoot.setVisibility(View.GONE);
		    try
			    { dialogRoot.removeAllViews(); }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
		    timeLineView.setEnabled(true);
		    }

	    if ( alertDialogShown != null )
	    	{
		    try
			    {
			    // The view has to be detached from the alert dialog's container before dismissing,
			    // so that it can be attached to a new parent later.
			    ViewParent parent = dialogViewShown.getParent();
			    if ( parent instanceof FrameLayout )
				    ((FrameLayout) parent).removeAllViews();
			    else if ( parent instanceof LinearLayout )
				    ((LinearLayout) parent).removeAllViews();
			    else if ( parent instanceof RelativeLayout )
				    ((RelativeLayout) parent).removeAllViews();
			    }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
		    try
			    { alertDialogShown.dismiss(); }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
		    alertDialogShown = null;
		    timeLineView.setEnabled(true);
	    	}
	    }

    if ( snackbarShown != null )
      {
      try
        {
        if ( snackbarShown.isShownOrQueued() )
          snackbarShown.dismiss();
        }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      snackbarShown = null;
      }

    if ( alertDialogShown != null )
      {
      try
        { alertDialogShown.dismiss(); }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      alertDialogShown = null;
      }

    if ( alertDialogShownPrime != null )
      {
      try
        { alertDialogShownPrime.dismiss(); }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      alertDialogShownPrime = null;
      }

    if ( advancement != null )
      {
      advancement.dismiss();
      advancement = null;
      }

    if ( popupWindowShown != null )
      {
      try
        { popupWindowShown.dismiss(); }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      popupWindowShown = null;
      }

    timeLineView.pause();

    // The view is destroyed only when the activity is really finishing, not on every pause.
    if ( isFinishing() )
      timeLineView.destroy();
    }

  @Override
	public void onConfigurationChanged(Configuration newConfiguration)
    {
    super.onConfigurationChanged(newConfiguration);

		if ( timeLineView == null )
  		return;

		// Gestures in progress are cancelled because the view's size may change and their
		// coordinates would become invalid.
		timeLineView.cancelAllGestures();

		imageButtonVerticalOffset =
			Calendar.isMultiWindow(this)?imageButtonVerticalOffsetWindow:imageButtonVerticalOffsetFullScreen;
		if ( imageButtonSnackbarBehavior != null )
			imageButtonSnackbarBehavior.setVerticalOffset((int) (imageButtonVerticalOffset * screenDensityScale));
  	// While waiting for an event selection, the view is only redrawn after a delay of 1000 ms; the
  	// buttons are left as they are.
  	if ( timeLineView.isAwaitingEventSelection() )
			timeLineView.postDelayed(
				new Runnable()
					{
					public void run()
						{ timeLineView.invalidate(); }
					},
				1000
				);
		else
			{
			if ( (!imageButtonsShown) &&  (dialogViewShown == null))
				showSearchAndSyncIcon();
   		if ( (!customMenuItems) &&  (dialogViewShown == null) )
      	{
      	// The buttons sit 86dp from the bottom-right corner, plus the vertical offset for full
      	// screen or multi-window mode. The content description "visible" records that they are
      	// placed.
      	imageButtonRelativeLayout.setX(timeLineView.getWidth() - 86*screenDensityScale);
      	imageButtonRelativeLayout.setY(timeLineView.getHeight() - (imageButtonVerticalOffset + 86)*screenDensityScale);
      	imageButtonRelativeLayout.setContentDescription("visible");
				}
			}
		if ( customMenuItems )
    	{
			// The search is shown again after 1000 ms, which lets the new layout settle first.
			timeLineView.postDelayed(
				new Runnable()
					{
					public void run()
						{ timeLineView.searchNext(0); }
					},
				1000
				);

	    // On screens narrower than 400dp the Done label and the result count are hidden to save
	    // space.
	    if ( newConfiguration.screenWidthDp < 400 )
    		{
		    searchDoneItem.setText("");
		    searchSpaceItem.setVisibility(View.GONE);
		    searchResultItem.setVisibility(View.GONE);
    		}
    	else
    		{
		    searchDoneItem.setText(R.string.general_search_done_allcaps);
		    searchSpaceItem.setVisibility(View.VISIBLE);
		    searchResultItem.setVisibility(View.VISIBLE);
    		}
    	}

    if ( dialogViewShown != null )
    	{
    	// true if the dialog view fits on screen and can be shown as an alert dialog
    	boolean dialogViewFitsScreen;
	    dialogViewShown.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The dialog stays an in-window overlay unless it fits as a popup: the wider of its
	    // measured width and the remembered width for the new orientation must be at most 75% of
	    // the screen width, and its height at most 90% of the screen height. Example: 400dp wide
	    // at density 2 gives a 600px width limit.
	    if (
	    	Math.max(
	    		dialogViewShown.getMeasuredWidth(),
	    		newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT?dialogShownWidthPortrait:dialogShownWidthLandscape
	    		) <= (int) (fullScreenDialogWidthFactor * newConfiguration.screenWidthDp*screenDensityScale)
	    		&&
	    	dialogViewShown.getMeasuredHeight() <= (int) (fullScreenDialogHeightFactor * newConfiguration.screenHeightDp*screenDensityScale)
	    	)
	    	dialogViewFitsScreen = true;
	    else
	      dialogViewFitsScreen = false;
	    // The dialog no longer fits, so it moves from the alert dialog into the in-window overlay;
	    // it must leave its old parent first, because a view can only have one parent at a time.
	    if ( (alertDialogShown != null) &&  (!dialogViewFitsScreen) )
		    {
		    try
			    {
			    ViewParent parent = dialogViewShown.getParent();
			    if ( parent instanceof FrameLayout )
				    ((FrameLayout) parent).removeAllViews();
			    else if ( parent instanceof LinearLayout )
				    ((LinearLayout) parent).removeAllViews();
			    else if ( parent instanceof RelativeLayout )
				    ((RelativeLayout) parent).removeAllViews();
			    }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
        try
          { alertDialogShown.dismiss(); }
        catch (Exception e)
          { }
		    catch (Error e)
			    { }
		    alertDialogShown = null;

		    timeLineView.setEnabled(true);

		    if ( notificationListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
			    // In the overlay the lists show up to 10 rows; with listItemHeightSmall 48 and 4
			    // notifications the height is 192, and 0.5 is added so the cast rounds instead of
			    // truncating.
			    layoutParams.height = (int) (listItemHeightSmall * Math.min(notificationList.size(), 10) + 0.5f);
			    notificationListView.setLayoutParams(layoutParams);
		    	}

		    if ( attendeeListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attendeeList.size(), 10) + 0.5f);
			    attendeeListView.setLayoutParams(layoutParams);
		    	}

		    if ( attachmentListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attachmentList.size(), 10) + 0.5f);
			    attachmentListView.setLayoutParams(layoutParams);
		    	}

        try
          {
			    dialogRoot.addView(dialogViewShown);
			    dialogRoot.setVisibility(View.VISIBLE);
			    timeLineView.setEnabled(false);

			    }
        catch (Exception e)
          {
	        dialogRoot.setVisibility(View.GONE);
	        try
		        { dialogRoot.removeAllViews(); }
	        catch (Exception e1)
		        { }
	        catch (Error e2)
		        { }
	        timeLineView.setEnabled(true);
        	dialogRoot.invalidate();
	        showSearchAndSyncIcon();
					showImageButtonAnimation();
	        dialogViewShown = null;
	    	  dialogShownWidthPortrait =
		    	  dialogShownWidthLandscape = 0;
	    	  dialogViewChanged = false;
	    	  onDialogViewCanceledListener = null;
          }
	      catch (Error e)
		      {
		      dialogRoot.setVisibility(View.GONE);
		      try
			      { dialogRoot.removeAllViews(); }
		      catch (Exception e1)
			      { }
		      catch (Error e2)
			      { }
		      timeLineView.setEnabled(true);
		      dialogRoot.invalidate();
		      showSearchAndSyncIcon();
		      showImageButtonAnimation();
		      dialogViewShown = null;
		      dialogShownWidthPortrait =
		      	dialogShownWidthLandscape = 0;
		      dialogViewChanged = false;
		      onDialogViewCanceledListener = null;
		      }
        dialogRoot.invalidate();
		    }
    	else if ( (dialogRoot.getChildCount() > 0) &&  (dialogViewFitsScreen) )
    		{
    		dialogRoot.setVisibility(View.GONE);
        try
          { dialogRoot.removeAllViews(); }
        catch (Exception e)
          { }
		    catch (Error e)
			    { }
    		timeLineView.setEnabled(true);
    		dialogRoot.invalidate();

		    if ( notificationListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall * Math.min(notificationList.size(), 3) + 0.5f);
			    notificationListView.setLayoutParams(layoutParams);
		    	}

		    if ( attendeeListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attendeeList.size(), 3) + 0.5f);
			    attendeeListView.setLayoutParams(layoutParams);
		    	}

		    if ( attachmentListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attachmentList.size(), 3) + 0.5f);
			    attachmentListView.setLayoutParams(layoutParams);
		    	}

    		final AlertDialog alertDialog = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme)).create();
        try
          {
	        alertDialog.setView(dialogViewShown);
	        // The dialog cannot be cancelled by the system; Back is handled by the key listener
	        // below, so cancelling always goes through cancelDialogView.
	        alertDialog.setCancelable(false);
	        alertDialog.setOnKeyListener(
		        new DialogInterface.OnKeyListener()
			        {
			        @Override
			        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
				        {
				        int action = event.getAction();
				        // Back is consumed on key down and acted on only on key up, so a single
				        // press cancels once; any action other than down or up is passed on.
				        if ( action == KeyEvent.ACTION_DOWN )
				          {
	                if ( keyCode ==  KeyEvent.KEYCODE_BACK )
					          return true;
	                }
				        else if ( action != KeyEvent.ACTION_UP )
					        return false;

			          if ( keyCode ==  KeyEvent.KEYCODE_BACK )
				          {
				        	if ( dialogViewShown != null )
					          cancelDialogView();
					      	return true;
				          }
			          return false;
				        }
			        });
	        // The dialog is stored before show() so that a configuration change or pause during
	        // showing can still find and dismiss it.
	        alertDialogShown = alertDialog;
          try
	          {
	          alertDialog.show();
	          }
	        catch (Exception e)
	          {
	          showSearchAndSyncIcon();
	          showImageButtonAnimation();
	          dialogViewShown = null;
	    	    dialogShownWidthPortrait =
		    	    dialogShownWidthLandscape = 0;
	      	  dialogViewChanged = false;
	      	  onDialogViewCanceledListener = null;
	          }
	        catch (Error e)
	          {
	          showSearchAndSyncIcon();
	          showImageButtonAnimation();
	          dialogViewShown = null;
	    	    dialogShownWidthPortrait =
		    	    dialogShownWidthLandscape = 0;
	      	  dialogViewChanged = false;
	      	  onDialogViewCanceledListener = null;
	          }
          }
        catch (Exception e)
	        {
	        showSearchAndSyncIcon();
	        showImageButtonAnimation();
	        dialogViewShown = null;
	    	  dialogShownWidthPortrait =
		    	  dialogShownWidthLandscape = 0;
	      	dialogViewChanged = false;
	      	onDialogViewCanceledListener = null;
	        }
	      catch (Error e)
		      {
		      showSearchAndSyncIcon();
		      showImageButtonAnimation();
		      dialogViewShown = null;
		  	  dialogShownWidthPortrait =
		  		  dialogShownWidthLandscape = 0;
		    	dialogViewChanged = false;
		    	onDialogViewCanceledListener = null;
		      }
		    }
	    }

	  // A secondary dialog or popup opened for the old layout is dismissed rather than moved to
	  // the new layout.
	  if ( alertDialogShownPrime != null )
	    {
	    try
	      { alertDialogShownPrime.dismiss(); }
	    catch (Exception e)
	      { }
		  catch (Error e)
			  { }
	    alertDialogShownPrime = null;
	    }

	  if ( popupWindowShown != null )
	    {
	    try
	      { popupWindowShown.dismiss(); }
	    catch (Exception e)
	      { }
	    catch (Error e)
		    { }
	    popupWindowShown = null;
	    }
    }

    /**
     * The chosen holidays and birthdays of one year for the time line. Each list kept in the app
     * folder for the year is read; a missing one is computed by its script in JavaScriptDay, as
     * HolidaysBirthdaysActivity checks the scripts, and written there. All are merged into one Day
     * per date.
     */
    class HolidaysBirthdaysOfYear extends AsyncTask<Void, Void, Void> {
        final long JavaScriptDayKey_TimeLine = 5926535897932384626L;
        final int year;
        final List<Day> dayList = new ArrayList<>();
        final List<String> kinds = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        final List<List<Day>> computedLists = new ArrayList<>();
        final List<JavaScriptDay> javaScriptDays = new ArrayList<>();
        final List<Boolean> computed = new ArrayList<>();
        String country = "";

        HolidaysBirthdaysOfYear(int year) {
            this.year = year;
        }

        void add(String kind, String id, List<Day> keptList, String code) {
            if (!keptList.isEmpty()) dayList.addAll(keptList);
            else if (!code.isEmpty()) {
                final List<Day> computedList = new ArrayList<>();
                kinds.add(kind);
                ids.add(id);
                computedLists.add(computedList);
                javaScriptDays.add(new JavaScriptDay(TimeLineActivity.this, computedList, JavaScriptDayKey_TimeLine, code));
            }
        }

        @Override
        public void onPreExecute() {
            // the religious holidays in the language of the holidays, as HolidaysBirthdaysActivity lists them
            country = getString(R.string.calendar_holidays_language);
            if (country.equals("en")) country = "";
            final Context context = TimeLineActivity.this;
            if (CalendarPrefs.getReligiousHolidays(context))
                for (Map.Entry<String, String> entry : Day.getReligiousHolidaysCodeMap(context, new ArrayList<>(CalendarPrefs.getReligiousHolidaysDenominationSet(context)), country).entrySet())
                    add("religious", entry.getKey(), Day.readReligiousHolidayList(context, entry.getKey(), country, year), entry.getValue());
            if (CalendarPrefs.getPublicHolidays(context))
                for (Map.Entry<String, String> entry : Day.getPublicHolidaysCodeMap(context, new ArrayList<>(CalendarPrefs.getPublicHolidaysCountrySet(context))).entrySet())
                    add("public", entry.getKey(), Day.readPublicHolidayList(context, entry.getKey(), year), entry.getValue());
            if (CalendarPrefs.getCustomHolidays(context))
                add("custom", "", Day.readCustomHolidayList(context, year), Day.readCustomHolidaysCode(context));
            if (CalendarPrefs.getBirthdays(context))
                add("birthdays", "", Day.readBirthdayList(context, year), Day.readBirthdaysCode(context));
        }

        @Override
        public Void doInBackground(Void... nothing) {
            final long key = JavaScriptDayKey_TimeLine;
            for (int i = 0; i < javaScriptDays.size(); i++) {
                final JavaScriptDay javaScriptDay = javaScriptDays.get(i);
                // the script is given about two seconds to start and two to run its pass for the year
                int t = 0;
                while (!javaScriptDay.hasScriptStarted(key) && !javaScriptDay.isAborted(key)) {
                    try { Thread.sleep(20); } catch (InterruptedException exc) { }
                    if (++t > 100) javaScriptDay.abortEvaluation(key);
                }
                if (!javaScriptDay.isAborted(key)) {
                    javaScriptDay.evaluation(key);
                    if (kinds.get(i).equals("birthdays")) javaScriptDay.setUpAsBirthday(key, year);
                    else javaScriptDay.setUpAsHoliday(key, year);
                    t = 0;
                    while (javaScriptDay.isEvaluating(key) && !javaScriptDay.isAborted(key)) {
                        try { Thread.sleep(20); } catch (InterruptedException exc) { }
                        if (++t > 100) javaScriptDay.abortEvaluation(key);
                    }
                }
                // a pass that ended without abort has computed the list
                computed.add(!javaScriptDay.isAborted(key));
                javaScriptDay.abortEvaluation(key);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void nothing) {
            final Context context = TimeLineActivity.this;
            for (int i = 0; i < javaScriptDays.size(); i++) {
                javaScriptDays.get(i).destroy(JavaScriptDayKey_TimeLine, 10);
                if (!computed.get(i)) continue;
                final List<Day> computedList = computedLists.get(i);
                switch (kinds.get(i)) {
                    case "religious": Day.writeReligiousHolidayList(context, computedList, ids.get(i), country, year); break;
                    case "public": Day.writePublicHolidayList(context, computedList, ids.get(i), year); break;
                    case "custom": Day.writeCustomHolidayList(context, computedList, year); break;
                    default: Day.writeBirthdayList(context, computedList, year); break;
                }
                dayList.addAll(computedList);
            }
            Day.mergeHolidayBirthdayCollisions(dayList);
            timeLineView.setDayList(year, dayList);
        }
    }

    @Override
    public void onResume() {
        // The receiver is registered on every resume. Any failure is ignored, so the time line
        // still opens without live notification updates.
        try {
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("com.cydario.calendar.action.UPDATE_NOTIFICATION");
            // On API 33 (Tiramisu) and later, the receiver is registered as not exported, so only
            // this app's own broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(broadcastReceiver, broadcastFilter, RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(broadcastReceiver, broadcastFilter);
        } catch (Exception | Error ignored) {}
        super.onResume();

        //Change color in case settings change
        colorScheme = CalendarPrefs.getColorScheme(this);

        //Keep the screen on if set
        if (CalendarPrefs.getKeepScreenOn(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The small list item height comes from the current theme, so it is resolved again on each
        // resume and follows theme or density changes. Later list heights are multiples of it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
        listItemHeightSmall = typedValue.getDimension(getResources().getDisplayMetrics());
        // Centers a 40 dp element inside a small list row. With a 48 dp row at density 2.0 (96
        // px), the margin is (96 - 80) / 2 = 8 px.
        extraMargin = (int)((listItemHeightSmall - 40.0f * screenDensityScale) / 2.0f);
        popupWindowExtraWidth = 14.0f * screenDensityScale;
        popupWindowExtraHeight = 14.0f * screenDensityScale;
        popupWindowExtraHeightHalf = (int)(popupWindowExtraHeight / 2.0f);
        // Half the popup's extra width plus an 8 dp inset. At density 2.0, 28 / 2 + 16 = 30 px.
        popupWindowExtraMarginLeft = (int)(popupWindowExtraWidth / 2.0f + 8.0f * screenDensityScale);
        // The top margin stacks the row-centering margin on top of half the popup's extra height.
        // At density 2.0 with 48 dp rows, this is 8 + 14 = 22 px.
        popupWindowExtraMarginTop = extraMargin + popupWindowExtraHeightHalf;

        //Schedule the next notification
        NotificationReceiver.nextNotification(this, timeLineView.getActiveLayerList());

        //Restore the offsets and time zoom
        long timeOffset = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:offsetTime", System.currentTimeMillis());
        long eventTaskOffset = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:offsetEventTask", 0);
        long taskOffset = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:offsetTask", 0);
        float timeZoom = getSharedPreferences("Calendar", MODE_PRIVATE).getFloat("TimeLineActivity:zoomTime", 1.0f);
        // The saved offsets and zoom are restored before the optional delayed jump, so the jump
        // starts from the last position the user saw.
        timeLineView.setOffset(timeOffset, eventTaskOffset, taskOffset);
        timeLineView.setTimeZoom(timeZoom);
        // Once scrolledAndZoomedToToday is set, a resume jumps to today. The exception is when
        // customMenuItems is set, which goes to the stored event or task instead. Before the flag
        // is set, the stored event or task is always used.
        if (!getSharedPreferences("Calendar", MODE_PRIVATE).getBoolean("TimeLineActivity:scrolledAndZoomedToToday", false) || customMenuItems) {
            //Go to a specific event or task
            long eventOrTaskId = getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:eventTaskId", -1);
            final String eventOrTaskUUID = getSharedPreferences("Calendar", MODE_PRIVATE).getString("TimeLineActivity:eventTaskUUID", "");
            // Both a stored id and a UUID are required. An empty UUID means nothing is stored and
            // no scroll happens.
            if (eventOrTaskId != -1 && !eventOrTaskUUID.isEmpty()) {
                final Event event = timeLineView.findEvent(UUID.fromString(eventOrTaskUUID));
                final Task task;
                if (event != null) {
                    final int eventRecurrenceOrNeg1 = getSharedPreferences("Calendar", MODE_PRIVATE).getInt("TimeLineActivity:eventRecurrence", -1);
                    // The scroll is delayed by one second, presumably so the view has been laid
                    // out. Any gesture still running is cancelled first, so it cannot override the
                    // scroll.
                    timeLineView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Scroll and zoom to an event
                            if (eventRecurrenceOrNeg1 >= 0) {
                                timeLineView.cancelAllGestures();
                                timeLineView.scrollAndZoomToEvent(event, eventRecurrenceOrNeg1);
                            } else {
                                final long currentTime = System.currentTimeMillis();
                                final Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(currentTime, true);
                                if (startAndEndTimeMillis != null) {
                                    timeLineView.cancelAllGestures();
                                    timeLineView.scrollAndZoomToEvent(event, startAndEndTimeMillis.recurrence);
                                }
                            }
                        }
                    }, 1000);
                } else if ((task = timeLineView.findTask(UUID.fromString(eventOrTaskUUID))) != null) {
                    timeLineView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Scroll and zoom to a task
                            timeLineView.cancelAllGestures();
                            timeLineView.scrollAndZoomToTask(task);
                        }
                    }, 1000);
                }
            }
        } else {
            timeLineView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Scroll and zoom to today
                    timeLineView.cancelAllGestures();
                    timeLineView.scrollAndZoomToToday();
                }
            }, 1000);
        }

        timeLineView.resume();

        //Change the color of the plus image (material)
        ((GradientDrawable)((LayerDrawable)imageButton.getBackground()).findDrawableByLayerId(R.id.circle_color)).setColor(CalendarPrefs.getSecondaryAccentColor(this));
        imageButton.setImageResource(CalendarPrefs.getAccentDarkSheme(this) ? R.drawable.ic_menu_add_dark : R.drawable.ic_menu_add);

        //Show the dialog view again, in the layer if it does not fit into a dialog, otherwise as a dialog
        if (dialogViewShown != null) {
            final Configuration configuration = getResources().getConfiguration();
            // Any orientation other than portrait, including undefined, uses the landscape layer
            // width.
            final int dialogWidthLayer = configuration.orientation != Configuration.ORIENTATION_PORTRAIT ? dialogWidthLayerLandscapeDensityScaled : dialogWidthLayerPortraitDensityScaled;
            final int screenWidth_dp = configuration.screenWidthDp, screenHeight_dp = configuration.screenHeightDp;
            dialogViewShown.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Measuring with WRAP_CONTENT gives the view's natural size, so it can be checked
            // against the screen before choosing a host.
            int dialogWidthViewMeasured = Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthLayer), dialogHeightViewMeasured = dialogViewShown.getMeasuredHeight();

            // A dialog view that would exceed 75% of the screen width or 90% of the screen height
            // goes into the in-layout layer instead of an AlertDialog. The width is never taken as
            // less than the layer width for the current orientation.
            if (!(dialogWidthViewMeasured <= (int)(screenWidth_dp * fullScreenDialogWidthFactor * screenDensityScale) && dialogHeightViewMeasured <= (int)(screenHeight_dp * fullScreenDialogHeightFactor * screenDensityScale))) {
                if (notificationListView != null) {
                    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
                    // In the layer, each list shows at most 10 rows. The + 0.5f rounds to the
                    // nearest pixel: with 3 entries and 96 px rows, the height is 288 px. An empty
                    // list gets height 0.
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(notificationList.size(), 10) + 0.5f);
                    notificationListView.setLayoutParams(layoutParams);
                }
                if (attendeeListView != null) {
                    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attendeeList.size(), 10) + 0.5f);
                    attendeeListView.setLayoutParams(layoutParams);
                }
                if (attachmentListView != null) {
                    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attachmentList.size(), 10) + 0.5f);
                    attachmentListView.setLayoutParams(layoutParams);
                }
                // Adding the view can fail, for example when it still has a parent from an earlier
                // host. The catch blocks then hide the layer, re-enable the time line and forget
                // the pending dialog view, so the next resume does not retry it.
                try {
                    dialogRoot.addView(dialogViewShown);
                    dialogRoot.setVisibility(View.VISIBLE);
                    timeLineView.setEnabled(false);
                } catch (Exception e) {
                    dialogRoot.setVisibility(View.GONE);
                    try {
                        dialogRoot.removeAllViews();
                    } catch (Exception | Error ignored) {}
                    timeLineView.setEnabled(true);
                    dialogRoot.invalidate();
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthPortrait = 0;
                    dialogShownWidthLandscape = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                } catch (Error e) {
                    dialogRoot.setVisibility(View.GONE);
                    try {
                        dialogRoot.removeAllViews();
                    } catch (Exception | Error ignored) {}
                    timeLineView.setEnabled(true);
                    dialogRoot.invalidate();
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthPortrait = 0;
                    dialogShownWidthLandscape = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                }
                dialogRoot.invalidate();
            } else {
                // The layer is emptied before the view is handed to the AlertDialog, so the view
                // is not attached to two parents.
                dialogRoot.setVisibility(View.GONE);
                try {
                    dialogRoot.removeAllViews();
                } catch (Exception | Error ignored) {}
                timeLineView.setEnabled(true);
                dialogRoot.invalidate();
                if (notificationListView != null) {
                    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
                    // As a dialog, each list shows at most 3 rows so it fits inside the dialog
                    // window. With 5 entries, only 3 rows of height are reserved.
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(notificationList.size(), 3) + 0.5f);
                    notificationListView.setLayoutParams(layoutParams);
                }
                if (attendeeListView != null) {
                    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attendeeList.size(), 3) + 0.5f);
                    attendeeListView.setLayoutParams(layoutParams);
                }
                if (attachmentListView != null) {
                    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
                    layoutParams.height = (int)(listItemHeightSmall * Math.min(attachmentList.size(), 3) + 0.5f);
                    attachmentListView.setLayoutParams(layoutParams);
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme)).create();
                try {
                    alertDialog.setView(dialogViewShown);
                    // The dialog is not cancelable, so only the key listener below can close it
                    // through cancelDialogView. Touching outside the dialog does nothing.
                    alertDialog.setCancelable(false);
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                            // The back key is swallowed on ACTION_DOWN and acted on only at
                            // ACTION_UP, so a single press cancels the dialog view exactly once. A
                            // non-back key on ACTION_DOWN falls through to the ACTION_UP case,
                            // fails its check and returns false.
                            switch (event.getAction()) {
                                case KeyEvent.ACTION_DOWN:
                                    if (keyCode == KeyEvent.KEYCODE_BACK)
                                        return true;
                                case KeyEvent.ACTION_UP:
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        //Back key cancels the dialog view
                                        if (dialogViewShown != null) {
                                            cancelDialogView();
                                        }
                                        return true;
                                    }
                            }
                            return false;
                        }
                    });
                    // The dialog is recorded before show(), so the permission and welcome checks
                    // further down see that a dialog is already on screen and do not stack another
                    // one.
                    alertDialogShown = alertDialog;
                    // If show() fails, the dialog view state is reset, the same as when the view
                    // is dismissed.
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {
                        showSearchAndSyncIcon();
                        showImageButtonAnimation();
                        dialogViewShown = null;
                        dialogShownWidthPortrait = 0;
                        dialogShownWidthLandscape = 0;
                        dialogViewChanged = false;
                        onDialogViewCanceledListener = null;
                    }
                    timeLineView.setEnabled(false);
                } catch (Exception | Error ignored) {
                    showSearchAndSyncIcon();
                    showImageButtonAnimation();
                    dialogViewShown = null;
                    dialogShownWidthPortrait = 0;
                    dialogShownWidthLandscape = 0;
                    dialogViewChanged = false;
                    onDialogViewCanceledListener = null;
                }
            }
        }

        //Welcome messages
        final String prefName1, prefName2, prefName3;
        final int prefMessageTextView, prefMessageTextView2, prefMessageTextView3;
		prefName1 = "CalendarTrial:welcome";
        prefName2 = "Calendar:welcome";
        prefName3 = "Calendar:welcome";
        prefMessageTextView = R.string.calendar_trialversion_welcome_message;
        prefMessageTextView2 = R.string.calendar_welcome_message1a;
        prefMessageTextView3 = R.string.calendar_welcome_message1b;
        final String installer = getSharedPreferences("Calendar", MODE_PRIVATE).getString("Calendar:installer", "UNKNOWN");
        final String[] prefName = {prefName1, prefName2, prefName3};
        final int[] prefMessageTextViewInt = {prefMessageTextView, prefMessageTextView2, prefMessageTextView3};
        final int[] prefName2Index = {-1, -1, -1};
        int welcomePrefToCheckIndex = -1;
        //Select the welcome message to show based on installer
        if (installer.equals("UNKNOWN"))
            welcomePrefToCheckIndex = 2;
        else
            welcomePrefToCheckIndex = 1;
        //Skip the welcome messages already shown
        while (welcomePrefToCheckIndex != -1 && getSharedPreferences("Calendar", MODE_PRIVATE).getBoolean(prefName[welcomePrefToCheckIndex], false))
            welcomePrefToCheckIndex = prefName2Index[welcomePrefToCheckIndex];

        //Permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
            hasReadWriteCalendarPermission = true;
        else {
            hasReadWriteCalendarPermission = false;
            // The calendar request is asked at most once every 18 hours (64,800,000 ms). It is
            // skipped while another dialog or the welcome message is pending, and within one
            // second of a notification permission request, so two system prompts do not appear
            // together.
            if (alertDialogShown == null && welcomePrefToCheckIndex == -1 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:readWriteCalendarPermission", 0) > 64800000) {
                // The attempt time is stored with commit() before asking, so a resume caused by
                // the permission prompt itself does not ask again within the 18-hour window.
                getSharedPreferences("Calendar", MODE_PRIVATE).edit().putLong("TimeLineActivity:readWriteCalendarPermission", System.currentTimeMillis()).commit();
                //Explain the request first if the user has declined before
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CALENDAR)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    builder.setMessage(R.string.calendar_read_write_calendar_message).setCancelable(false).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                            ActivityCompat.requestPermissions(TimeLineActivity.this, readWriteCalendarPermission, requestReadWriteCalendarPermission);
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(getString(R.string.calendar_permission_title));
                    alertDialogShown = alertDialog;
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {}
                } else
                    ActivityCompat.requestPermissions(this, readWriteCalendarPermission, requestReadWriteCalendarPermission);
            }
        }
        // Without calendar permission, sync is shown as disabled. With it, sync starts out as
        // enabled on every resume.
        syncStatus = hasReadWriteCalendarPermission ? SyncStatus.Enabled : SyncStatus.Disabled;
        setSyncIcon();
        hasReadContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        //Don't show both dialogs together
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            hasPostNotificationsPermission = true;
        else {
            hasPostNotificationsPermission = false;
            // The notification request is spaced at least 5 minutes (300,000 ms) apart. It is held
            // back within one second of a calendar request and while any dialog or welcome message
            // is pending. It uses request code 2.
            if (alertDialogShown == null && welcomePrefToCheckIndex == -1 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:readWriteCalendarPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 300000) {
                getSharedPreferences("Calendar", MODE_PRIVATE).edit().putLong("TimeLineActivity:postNotificationsPermission", System.currentTimeMillis()).commit();
                ActivityCompat.requestPermissions(this, postNotificationsPermission, requestPostNotificationsPermission);
            }
        }

        //SCHEDULE_EXACT_ALARM
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.USE_EXACT_ALARM);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && NotificationReceiver.canPostNotifications(this)) {
            if (!NotificationReceiver.hasScheduleExactAlarmPermission(this)) {
                int permissionRequests = getSharedPreferences("Calendar", MODE_PRIVATE).getInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", 0);
                // At most 4 prompts are shown, at least 18 hours apart, and never within one
                // second of either runtime permission request.
                if (permissionRequests < maxNumberOfPermissionRequests && alertDialogShown == null && welcomePrefToCheckIndex == -1 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:readWriteCalendarPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 1000 && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:scheduleExactAlarmPermissionTime", 0) > 64800000) {
                    getSharedPreferences("Calendar", MODE_PRIVATE).edit().putInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", permissionRequests + 1).putLong("TimeLineActivity:scheduleExactAlarmPermissionTime", System.currentTimeMillis()).commit();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    builder.setMessage(R.string.calendar_schedule_exact_alarm_message).setCancelable(false).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                        }
                    }).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                            // After the user agrees, the count is set to the limit of 4, so the
                            // prompt is not shown again even if the settings screen is left
                            // without granting.
                            getSharedPreferences("Calendar", MODE_PRIVATE).edit().putInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", maxNumberOfPermissionRequests).commit();
                            try {
                                Intent settingsIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                // The package URI opens the exact-alarm setting for this app in
                                // particular.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                settingsIntent.setData(uri);
                                startActivity(settingsIntent);
                            } catch (Exception | Error ignored) {
                                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                            }
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(getString(R.string.calendar_permission_title));
                    alertDialogShown = alertDialog;
                    try {
                        alertDialog.show();
                    } catch (Exception | Error ignored) {}
                }
            } else
                getSharedPreferences("Calendar", MODE_PRIVATE).edit().putInt("TimeLineActivity:scheduleExactAlarmPermissionRequests", 0).commit();
        }

        //Show the welcome message if it exists
        if (welcomePrefToCheckIndex != -1 && alertDialogShown == null) {
            final String prefName_ = prefName[welcomePrefToCheckIndex];
            final String prefName2_ = prefName2Index[welcomePrefToCheckIndex] != -1 ? prefName[prefName2Index[welcomePrefToCheckIndex]] : null;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
            builder.setMessage(prefMessageTextViewInt[welcomePrefToCheckIndex]).setCancelable(false).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    alertDialogShown = null;
                    // The message is marked as shown only when OK is pressed, so dismissing it by
                    // other means shows it again.
                    TimeLineActivity.this.getSharedPreferences("Calendar", MODE_PRIVATE).edit().putBoolean(prefName_, true).commit();
                    if (prefName2_ != null)
                        TimeLineActivity.this.getSharedPreferences("Calendar", MODE_PRIVATE).edit().putBoolean(prefName2_, false).commit();
                    //Request the notification permission after the welcome message
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(TimeLineActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("TimeLineActivity:postNotificationsPermission", 0) > 300000) {
                        getSharedPreferences("Calendar", MODE_PRIVATE).edit().putLong("TimeLineActivity:postNotificationsPermission", System.currentTimeMillis()).commit();
                        ActivityCompat.requestPermissions(TimeLineActivity.this, postNotificationsPermission, requestPostNotificationsPermission);
                    }
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getString(R.string.calendar_welcome_title));
            alertDialogShown = alertDialog;
            try {
                alertDialog.show();
            } catch (Exception | Error ignored) {}
        } else if (!getSharedPreferences("Calendar", MODE_PRIVATE).getBoolean("TimeLineActivity:market", false) && System.currentTimeMillis() - getSharedPreferences("Calendar", MODE_PRIVATE).getLong("Calendar:firstStartTime", 0) > 2419200000L && alertDialogShown == null) {
            getSharedPreferences("Calendar", MODE_PRIVATE).edit().putBoolean("TimeLineActivity:market", true).commit();//Never show again
            //Show the rating dialog once the app has been installed for more than four weeks
            if (installer.equals("Google") || installer.equals("Amazon")) {
                //Custom view with the rating choices
                View view;
                try {
                    view = Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(R.layout.rating_layout, null);
                    final TextView ratingLoveIt = view.findViewById(R.id.rating_loveit), ratingLikeIt = (TextView)view.findViewById(R.id.rating_likeit), ratingNotCrazyAboutIt = (TextView)view.findViewById(R.id.rating_notcracyaboutit), ratingHateIt = (TextView)view.findViewById(R.id.rating_hateit);
                    final View.OnClickListener positiveRatingListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The positive choices close the rating dialog and ask whether to open
                            // the store. The dismiss is guarded because alertDialogShown may
                            // already be null.
                            try {
                                alertDialogShown.dismiss();
                            } catch (Exception | Error ignored) {}
                            alertDialogShown = null;
                            final AlertDialog.Builder builder2 = new AlertDialog.Builder(TimeLineActivity.this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                            builder2.setMessage(R.string.calendar_market_message).setCancelable(true).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialogShown = null;
                                }
                            }).setNeutralButton(R.string.calendar_market_later, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialogShown = null;
                                }
                            }).setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialogShown = null;
                                    // The Amazon store uses its own URI scheme. All other
                                    // installers use the market scheme.
                                    final String storeUrl = installer.equals("Amazon") ? "amzn://apps/android?p=com.cydario.calendar" : "market://details?id=com.cydario.calendar";
                                    final Uri packageUri = Uri.parse(storeUrl);
                                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                                    // An intent that resolves to no activity shows an error
                                    // instead of an empty chooser.
                                    if (getPackageManager().resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                        try {
                                            startActivity(Intent.createChooser(marketIntent, getString(R.string.general_view_link_title)));
                                        } catch (ActivityNotFoundException e) {
                                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                        } catch (Exception | Error ignored) {
                                            Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                        }
                                    } else
                                        Snack.makeText(TimeLineActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    alertDialogShown = null;
                                }
                            });
                            final AlertDialog alertDialog2 = builder2.create();
                            alertDialog2.setTitle(getString(R.string.calendar_market_title));
                            alertDialogShown = alertDialog2;
                            try {
                                alertDialog2.show();
                            } catch (Exception | Error ignored) {}
                        }
                    };
                    ratingLoveIt.setOnClickListener(positiveRatingListener);
                    ratingLikeIt.setOnClickListener(positiveRatingListener);
                    // The negative choices only close the rating dialog and never lead to the
                    // store.
                    final View.OnClickListener  negativeRatingListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                alertDialogShown.dismiss();
                            } catch (Exception | Error ignored) {}
                            alertDialogShown = null;
                        }
                    };
                    ratingNotCrazyAboutIt.setOnClickListener(negativeRatingListener);
                    ratingHateIt.setOnClickListener(negativeRatingListener);
                } catch (Exception | Error ignored) {
                    view = null;
                }
                //Show the custom view for the rating request dialog
                if (view != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                    builder.setCancelable(true).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogShown = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            alertDialogShown = null;
                        }
                    });
                    final AlertDialog alertDialog2 = builder.create();
                    alertDialog2.setTitle(getString(R.string.calendar_rating_title));
                    alertDialog2.setView(view);
                    alertDialogShown = alertDialog2;
                    try {
                        alertDialog2.show();
                    } catch (Exception | Error ignored) {}
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
            {
            case addAttendeeActivity: // contact returned
                if (resultCode == Activity.RESULT_OK)
                    {
                    Uri result = null;
                    String name = "";
                    String email = "";
                    boolean securityProblem = false;
                    String[] projection;
                    Cursor cursor;

                    if (data != null)
                        result = data.getData();
                    if (result != null)  // got contact data
                        {
                        try
                            {
                            projection = new String[]{"display_name", "data1"};
                            cursor = getContentResolver().query(result, projection, null, null, null);
                            if(cursor != null)
                                {
                                if (cursor.moveToFirst())
                                    {
                                    int nameColumn = cursor.getColumnIndex("display_name");
                                    int emailColumn = cursor.getColumnIndex("data1");
                                    if ((nameColumn != -1) && (emailColumn != -1))
                                        {
                                        name = StringTools.convertLineBreaks(cursor.getString(nameColumn), null);
                                        email = StringTools.convertLineBreaks(cursor.getString(emailColumn), null);
                                        }
                                    }
                                cursor.close();
                                }
                            else
                                {
                                // A null cursor is treated like a failed query: result and name
                                // are set to null, so the "abort" message is shown below instead
                                // of the security message.
                                result = null;
                                name = null;
                                }
                            }
                        catch (final SecurityException ignored)
                            {
                            securityProblem = true;
                            }
                        catch (final Exception | Error ignored)
                            {
                            result = null;
                            name = null;
                            }
                        // A SecurityException while reading the contact means the contacts
                        // permission is missing, so the user is asked for it once; when the
                        // permission is already held, only the abort message is shown.
                        if(securityProblem)
                            {
                            Snack.makeText(this, R.string.general_security_problem_toast, Snack.Type.Error).show();
                            if(!hasReadContactsPermission)  // ask for the contacts permission after a short delay
                                {
                                // The permission request is delayed by 1000 ms so the error
                                // message can appear first; a rationale dialog is shown only when
                                // the system asks for one and no other primary dialog is open.
                                timeLineView.postDelayed(new Runnable()
                                    {
                                    public void run()
                                        {
                                        timeLineView.clearScrolledAndZoomedToToday();
                                        if(ActivityCompat.shouldShowRequestPermissionRationale(TimeLineActivity.this, Manifest.permission.READ_CONTACTS) && (alertDialogShownPrime == null))
                                            {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(TimeLineActivity.this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                                            builder.setMessage(R.string.calendar_read_contacts_message).setCancelable(false).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener()
                                                {
                                                public void onClick(DialogInterface dialog, int which)
                                                    {
                                                    // The dialog reference is cleared before the
                                                    // permission is requested, so a later request is not
                                                    // blocked by a dialog that is already closed.
                                                    alertDialogShownPrime = null;
                                                    ActivityCompat.requestPermissions(TimeLineActivity.this, readContactsPermission, requestReadContactsPermission);
                                                    }
                                                });
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.setTitle(getString(R.string.calendar_permission_title));
                                            alertDialogShownPrime = alertDialog;
                                            try
                                                {
                                                alertDialog.show();
                                                }
                                            catch(final Exception | Error ignored) {}
                                            }
                                        else
                                            ActivityCompat.requestPermissions(TimeLineActivity.this, readContactsPermission, requestReadContactsPermission);
                                        }
                                    }, 1000L);
                                }
                            else
                                Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                            }
                        else
                            {
                            if (name != null && !name.isEmpty() && email != null && !email.isEmpty())  // got the data
                                {
                                if((attendeeAdapter != null) && (attendeeListView != null) && (noAttendeeView != null))
                                    {
                                    // The attendee list is copied before the adapter is cleared,
                                    // because clearing the adapter may also empty attendeeList if
                                    // it is the adapter's own backing list; addAll from the copy
                                    // then fills it again.
                                    final ArrayList<Attendee> copyAttendeeList = new ArrayList<>(attendeeList);

                                    // The first entry hides the placeholder text, shows the list,
                                    // and gives the icon and add button a top margin of
                                    // extraMargin so they line up with the list's first row.
                                    if(copyAttendeeList.size() == 0)  // attendee list is empty
                                        {
                                        noAttendeeView.setVisibility(View.GONE);  // no more "anonymous" attendee
                                        attendeeListView.setVisibility(View.VISIBLE);

                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)attendeeIconView.getLayoutParams();
                                        layoutParams.setMargins(0, extraMargin, 0, 0);
                                        attendeeIconView.setLayoutParams(layoutParams);
                                        attendeeIconView.requestLayout();

                                        layoutParams = (LinearLayout.LayoutParams)addAttendeeView.getLayoutParams();
                                        layoutParams.setMargins(0, extraMargin, 0, 0);
                                        addAttendeeView.setLayoutParams(layoutParams);
                                        addAttendeeView.requestLayout();
                                        }
                                    Attendee attendee = null;
                                    for(Attendee currentAttendee : copyAttendeeList)
                                        {
                                        if(currentAttendee.name.equals(name) && currentAttendee.email.equals(email))
                                            {
                                            attendee = currentAttendee;
                                            break;
                                            }
                                        }
                                    // A contact that is already listed, with the same name and
                                    // email, is moved to the end instead of being added twice, so
                                    // picking the same person again never makes a duplicate.
                                    if(attendee != null)
                                        {
                                        copyAttendeeList.remove(attendee);
                                        copyAttendeeList.add(attendee);
                                        }
                                    else
                                        {
                                        // A new attendee starts with all three numeric fields at
                                        // zero.
                                        attendee = new Attendee(name, email, 0, 0, 0);
                                        copyAttendeeList.add(attendee);
                                        }
                                    attendeeAdapter.clear();
                                    attendeeAdapter.addAll(copyAttendeeList);
                                    attendeeAdapter.notifyDataSetChanged();

                                    dialogViewChanged = true;
                                    }
                                else  // error with attendee list
                                    Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                                }
                            else  // no data
                                Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                            }
                        }
                    else  // did not get any contact data
                        Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                    }
                break;
            case addAttachmentActivity: // attachment returned
                if (resultCode == Activity.RESULT_OK)
                    {
                    Uri result = null;
                    String name = "";
                    String type = "";
                    if (data != null)
                        {
                        result = data.getData();
                        // The returned URI is passed through replaceProblematicUri before anything
                        // reads its name, type or content.
                        result = ContentTools.replaceProblematicUri(result);
                        }
                    if (result != null)  // got attachment data
                        {
                        // The file name starts as the last path segment, cut after any separator;
                        // for content URIs a display name, or else the provider's file name,
                        // replaces it.
                        name = result.getLastPathSegment();
                        if (name != null)
                            if (name.contains(File.separator))
                                name = name.substring(name.lastIndexOf(File.separator) + 1);
                        if(ContentTools.isContentUri(result))
                            {
                            String displayname = ContentTools.getDisplayNameForUri(this, result);
                            String filename = ContentTools.getFilenameForUri(this, result);
                            if((displayname != null) && !displayname.isEmpty())
                                {
                                if (displayname.contains(File.separator))
                                    name = displayname.substring(displayname.lastIndexOf(File.separator) + 1);
                                else
                                    name = displayname;
                                }
                            else if((filename != null) && !filename.isEmpty())
                                {
                                try
                                    {
                                    name = new File(filename).getName();
                                    if (name != null)
                                        if (name.contains(File.separator))
                                            name = name.substring(name.lastIndexOf(File.separator) + 1);
                                    }
                                catch (Exception | Error ignored)
                                    {
                                    name = "";
                                    }
                                }
                            String result_type = ContentTools.getMIMETypeForUri(this, result);
                            // When the provider gives no MIME type, the extension after the last
                            // period of the provider's file name is looked up; with no period or
                            // no known extension the type stays application/octet-stream. For
                            // example, "scan.pdf" gives "pdf" and then application/pdf.
                            if((result_type == null) || result_type.isEmpty())
                                {
                                // for some reason, we did not get the MIME type, so try getting it from the extension (if there is one)
                                type = "application/octet-stream";  // use this as default
                                if((filename != null) && !filename.isEmpty())
                                    {
                                    int findPeriod = filename.lastIndexOf('.');
                                    if(findPeriod >= 0)
                                        {
                                        String extension = filename.substring(findPeriod + 1);
                                        result_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                        if(result_type != null)
                                            type = result_type;
                                        }
                                    }
                                }
                            else
                                type = result_type;
                            }
                        else  // this is not a content uri, so we will need to try getting the type from the name
                            {
                            // For other URIs the type comes from the name's extension; an empty
                            // name leaves type empty, and the empty-name check below then rejects
                            // the attachment.
                            if((name != null) && !name.isEmpty())
                                {
                                type = "application/octet-stream";  // use this as default
                                int findPeriod = name.lastIndexOf('.');
                                if(findPeriod >= 0)
                                    {
                                    String extension = name.substring(findPeriod + 1);
                                    String result_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    if(result_type != null)
                                        type = result_type;
                                    }
                                }
                            }
                        // Line breaks are removed from name and type before use, since both are
                        // stored as single-line fields; a null turns into "" here.
                        name = StringTools.convertLineBreaks(name, "");
                        type = StringTools.convertLineBreaks(type, "");
                        if(!name.isEmpty())
                            {
                            // Each attachment gets a fresh random directory, so two attachments
                            // with the same file name never overwrite each other; the stored path
                            // is "<uuid>/<name>", relative to that storage area.
                            UUID denotingID;  // the UUID to be used as the directory name to guarantee that each id is unique
                            InputStream input;
                            OutputStream output;
                            File file = null;
                            boolean attachmentCopied = false;
                            denotingID = UUID.randomUUID();  // get the id to be used as the directory name
                            try
                                {
                                // Reads go through a single 1048576-byte buffer, so memory use
                                // stays fixed however large the attachment is; an OutOfMemoryError
                                // here is shown as its own message.
                                byte[] buffer = new byte[1048576];  // 1MB
                                input = getContentResolver().openInputStream(result);
                                file = ExternalStorage.getFile(this, denotingID.toString(), name);
                                output = new FileOutputStream(file);
                                // The copy loop stops on a non-positive read count, so a stream
                                // that returns -1 at its end ends the loop, and an empty source
                                // still produces an empty file that counts as copied.
                                int readBytes = input.read(buffer, 0, 1048576);
                                while(readBytes > 0)
                                    {
                                    output.write(buffer, 0, readBytes);
                                    readBytes = input.read(buffer, 0, 1048576);
                                    }
                                output.flush();
                                output.close();
                                input.close();
                                attachmentCopied = true;
                                }
                            catch(final SecurityException ignored)
                                { Snack.makeText(this, R.string.general_security_problem_toast, Snack.Type.Error).show(); }
                            catch(final OutOfMemoryError ignored)
                                { Snack.makeText(this, R.string.general_out_of_memory_toast, Snack.Type.Error).show(); }
                            catch(final Exception | Error ignored) {}
                            // The file is only added to the list when the copy finished and the
                            // file exists, and only while an event dialog is open; with no dialog
                            // the file stays copied but is not listed, and no message is shown.
                            if(attachmentCopied && file.exists())
                                {
                                if(dialogViewShown != null)
                                    {
                                    if ((attachmentAdapter != null) && (attachmentListView != null) && (noAttachmentView != null))
                                        {
                                        final ArrayList<Attachment> copyAttachmentList = new ArrayList<>(attachmentList);

                                        if (copyAttachmentList.size() == 0)  // attachment list is empty
                                            {
                                            noAttachmentView.setVisibility(View.GONE);  // no more "anonymous" attachment
                                            attachmentListView.setVisibility(View.VISIBLE);

                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) attachmentIconView.getLayoutParams();
                                            layoutParams.setMargins(0, extraMargin, 0, 0);
                                            attachmentIconView.setLayoutParams(layoutParams);
                                            attachmentIconView.requestLayout();

                                            layoutParams = (LinearLayout.LayoutParams) addAttachmentView.getLayoutParams();
                                            layoutParams.setMargins(0, extraMargin, 0, 0);
                                            addAttachmentView.setLayoutParams(layoutParams);
                                            addAttachmentView.requestLayout();
                                            }
                                        final Attachment attachment = new Attachment(name, denotingID + File.separator + name, type);
                                        copyAttachmentList.add(attachment);
                                        attachmentAdapter.clear();
                                        attachmentAdapter.addAll(copyAttachmentList);
                                        attachmentAdapter.notifyDataSetChanged();

                                        dialogViewChanged = true;
                                        }
                                    else  // error with attachment list
                                        Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                                    }
                                }
                            else  // error copying attachment
                                Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                            }
                        else  // name is empty
                            Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                        }
                    else  // no data
                        Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                    }
                break;
            }
        }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
        {
        switch(requestCode)
            {
            case requestReadWriteCalendarPermission:  // read and write calendar
                // Calendar access counts as granted only when both results, read and write, are
                // present and granted; anything else, including a cancelled request with an empty
                // array, disables sync.
                if((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
                    {
                    hasReadWriteCalendarPermission = true;
                    syncStatus = SyncStatus.Enabled;
                    setSyncIcon();
                    }
                else
                    {
                    hasReadWriteCalendarPermission = false;
                    syncStatus = SyncStatus.Disabled;
                    setSyncIcon();
                    }
                break;
            case requestReadContactsPermission:  // read contacts
                // An empty grantResults array, as sent when the request is cancelled, counts as a
                // denial.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    hasReadContactsPermission = true;
                else
                    hasReadContactsPermission = false;
                break;
            case requestPostNotificationsPermission:  // post notifications
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    hasPostNotificationsPermission = true;
                else
                    hasPostNotificationsPermission = false;
                break;
            }
        }

    /**
     * Hides the keyboard of whatever view has focus; with no focused view or no window token it
     * does nothing.
     */
    private void hideSoftKeyboard()
        {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null)
            {
            View focusView = getCurrentFocus();
            if(focusView != null)
                {
                IBinder token = focusView.getWindowToken();
                if(token != null)
                    inputManager.hideSoftInputFromWindow(token, 0);
                }
            }
        }

    /**
     * Replaces the toolbar menu with a custom search bar in the action bar; any failure to build
     * it shows an error and closes the activity.
     */
    private void showSearchDialog()
        {
        TimeLineActivity.this.hideImageButtonAnimation();
        if(pasteImageButtonShown)
            hidePasteEventImageButtonAnimation();
        TextWatcher searchTextWatcher = new TextWatcher()
            {
            public void beforeTextChanged(final CharSequence charsequence, final int i, final int j, final int k)
                {
                }

            public void onTextChanged(final CharSequence charsequence, final int i, final int j, final int k)
                {
                }

            // Spans are removed from the pasted or typed text so only plain text is searched, and
            // the result count "index of total" is updated after every change.
            public void afterTextChanged(final Editable editable)
                {
                EditableTools.removeSpans(editable);
                String searchPattern = editable.toString();
                if(searchPattern == null)
                    searchPattern = "";
                timeLineView.searchForText(searchPattern);
                searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
                searchTextItem.requestFocus();
                }
            };
        View.OnClickListener searchClickListener = new View.OnClickListener()
            {
            public void onClick(View view)
                {
                dismissTooltip();
                switch (view.getId())
                    {
                    case R.id.timelineviewsearch_done:
                        hideSearchDialog();
                        return;
                    case R.id.timelineviewsearch_backward:
                        timeLineView.searchNext(-1);
                        searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
                        searchTextItem.requestFocus();
                        return;
                    case R.id.timelineviewsearch_forward:
                        timeLineView.searchNext(1);
                        searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
                        searchTextItem.requestFocus();
                        // Forward ends with break and the other cases with return; both leave the
                        // method.
                        break;
                    }
                }
            };
        View.OnLongClickListener searchLongClickListener = new View.OnLongClickListener()
            {
            public boolean onLongClick(View view)
                {
                int[] location = {0, 0};
                view.getLocationOnScreen(location);
                // The tooltip is centred horizontally on the pressed button, using its content
                // description as its text.
                showTooltip(location[0] + view.getWidth() / 2, view.getContentDescription(), false);
                return true;
                }
            };
        View.OnHoverListener searchHoverListener = new View.OnHoverListener()
            {
            public boolean onHover(View view, MotionEvent motionEvent)
                {
                // Both entering and leaving a hover close any open tooltip, so at most one stays
                // on screen; only entering opens a new one.
                if((motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) || (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT))
                    dismissTooltip();
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER)
                    {
                    int[] location = {0, 0};
                    view.getLocationOnScreen(location);
                    showTooltip(location[0] + view.getWidth() / 2, view.getContentDescription(), true);
                    }
                return true;
                }
            };
        // customMenuItems is set before hideOptionsMenu so the options menu stays hidden while the
        // search bar is shown.
        customMenuItems = true;
        hideOptionsMenu();
        try
            {
            final ActionBar actionBar = getSupportActionBar();
            final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            final LinearLayout linearLayout = new LinearLayout(TimeLineActivity.this);
            final LayoutInflater inflater = Calendar.getLayoutInflater(TimeLineActivity.this, useDarkTheme, colorScheme);

            inflater.inflate(useDarkTheme ? R.layout.timelineviewsearchmenu_darklayout : R.layout.timelineviewsearchmenu_layout, linearLayout, true);
            actionBar.setCustomView(linearLayout, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
            final View actionBarView = actionBar.getCustomView();
            searchDoneItem = actionBarView.findViewById(R.id.timelineviewsearch_done);
            searchDoneItem.setOnClickListener(searchClickListener);
            searchDoneItem.setOnLongClickListener(searchLongClickListener);
            searchDoneItem.setOnHoverListener(searchHoverListener);
            searchSpaceItem = actionBarView.findViewById(R.id.timelineviewsearch_space);
            searchTextItem = actionBarView.findViewById(R.id.timelineviewsearch_text);
            searchTextItem.getBackground().mutate().clearColorFilter();
            searchTextItem.setHighlightColor(CalendarPrefs.getPrimaryAccentColor(TimeLineActivity.this));
            searchTextItem.addTextChangedListener(searchTextWatcher);
            searchResultItem = actionBarView.findViewById(R.id.timelineviewsearch_result);
            searchResultItem.setText(getString(R.string.general_search_result, 0, 0));
            searchBackwardItem = actionBarView.findViewById(R.id.timelineviewsearch_backward);
            searchBackwardItem.setOnClickListener(searchClickListener);
            searchBackwardItem.setOnLongClickListener(searchLongClickListener);
            searchBackwardItem.setOnHoverListener(searchHoverListener);
            searchForwardItem = actionBarView.findViewById(R.id.timelineviewsearch_forward);
            searchForwardItem.setOnClickListener(searchClickListener);
            searchForwardItem.setOnLongClickListener(searchLongClickListener);
            searchForwardItem.setOnHoverListener(searchHoverListener);

            // Below 400 dp of width the done label, the spacer and the result counter are dropped
            // to leave room for the text field.
            if(getResources().getConfiguration().screenWidthDp < 400)  // very little room
                {
                searchDoneItem.setText("");
                searchSpaceItem.setVisibility(View.GONE);
                searchResultItem.setVisibility(View.GONE);
                }

            // An empty search is started right away, so the counter shows the empty result rather
            // than the placeholder 0 of 0 set above.
            timeLineView.searchForText("");
            searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
            }
        catch(final InflateException ignored)
            {
            try
                {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
            catch(final Exception | Error ignored2) {}
            finish();
            }
        catch(final Exception ignored)
            {
            try
                {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
            catch(final Exception | Error ignored2) {}
            finish();
            }
        catch(final Error ignored)
            {
            try
                {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
            catch(final Exception | Error ignored2) {}
            finish();
            }
        }

    /**
     * Undoes showSearchDialog in reverse: the custom bar goes away, a null pattern ends the
     * search, and the toolbar and menu return before customMenuItems is cleared.
     */
    private void hideSearchDialog()
        {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayShowCustomEnabled(false);
        timeLineView.searchForText(null);
        toolbar.setVisibility(View.VISIBLE);
        hideSoftKeyboard();
        showOptionsMenu();
        customMenuItems = false;
        showImageButtonAnimation();
        }

    private void showOptionsMenu()
    { /*showoptionsmenu*/
        View.OnClickListener onClickListener = new View.OnClickListener()
        {/*onclicklistener*/

            @Override
            public void onClick( View view )
            {/*onclick*/
                switch( view.getId() )
                {
                    case R.id.timeline_find_in_calendar:
                        timeLineView.cancelAllGestures();

                        // A failure while dismissing is ignored, and the reference is cleared
                        // either way.
                        if (snackbarShown != null)
                        {
                            try
                            {
                                if( snackbarShown.isShownOrQueued() )
                                    snackbarShown.dismiss();
                            }
                            catch( Exception | Error e )
                            {
                                  // Don't take any action
                            }
                            snackbarShown = null;
                        }

                        showSearchDialog();

                        break;

                    case R.id.timeline_sync_layers:
                        timeLineView.cancelAllGestures();

                        if (snackbarShown != null)
                        {
                            try
                            {
                                if( snackbarShown.isShownOrQueued() )
                                    snackbarShown.dismiss();
                            }
                            catch( Exception | Error e )
                            {
                                  // Don't take any action
                            }
                            snackbarShown = null;
                        }

                        switch( syncStatus )
                        {
                            case Enabled:

                                // A sync or a save-and-finish is already running while advancement
                                // is set, so a second tap does nothing.
                                if( advancement == null )
                                {
                                    final List<Layer> layerActiveList = timeLineView.getActiveLayerList();
                                    final List<Layer> layerPassiveList = timeLineView.getPassiveLayerList();

                                    // Synchronize active and passive layers alike
                                    Set<Long> calendarIdSet = new HashSet<>();
                                    calendarIdSet.addAll(Layer.getIdSet(layerActiveList));
                                    calendarIdSet.addAll(Layer.getIdSet(layerPassiveList));
                                    if( calendarIdSet.size() > 0 )
                                    {/*synchronize*/
                                        advancement = new Advancement( TimeLineActivity.this );
                                        advancement.setProgressStyle( Advancement.STYLE_SPINNER );

                                        // The sync icon on the progress dialog turns with the
                                        // rotate animation while the layers synchronize.
                                        Drawable drawable = Calendar.getDrawable( TimeLineActivity.this, R.drawable.ic_menu_sync45_dark );

                                        Animation animation = AnimationUtils.loadAnimation( TimeLineActivity.this, R.anim.rotate);

                                        advancement.setIndeterminateDrawable(drawable, animation);
                                        advancement.setCancelable( false );
                                        advancement.show();

                                        syncStatus = SyncStatus.Synchronizing;
                                        setSyncIcon();

                                        // The task works on deep copies so the view keeps its
                                        // current layers until every layer has synchronized; on
                                        // failure the copies are dropped and the old layers stay
                                        // in place.
                                        class Synchronize extends AsyncTask<Integer, Void, Boolean>
                                        {
                                            final ArrayList<Layer> layerActiveListClone;
                                            final ArrayList<Layer> layerPassiveListClone;

                                            Synchronize()
                                            {
                                                layerActiveListClone = new ArrayList<>();
                                                layerPassiveListClone = new ArrayList<>();
                                            }

                                            @Override
                                            public Boolean doInBackground(Integer... params)
                                            {
                                                // The lists are copied here, in the background, and
                                                // the copies are built before any layer
                                                // synchronizes.
                                                for( Layer layer : layerActiveList )
                                                    layerActiveListClone.add(layer.cloneRecursively());
                                                for( Layer layer : layerPassiveList )
                                                    layerPassiveListClone.add(layer.cloneRecursively());

                                                // The loops stop at the first layer that fails, so
                                                // later layers, passive ones included, are not
                                                // synchronized after a failure.
                                                boolean synchronizeSucceeded = true;
                                                for( Layer layer : layerActiveListClone )
                                                {
                                                    if( !synchronizeSucceeded )
                                                        break;
                                                    synchronizeSucceeded &= layer.synchronize(TimeLineActivity.this);
                                                }
                                                for( Layer layer : layerPassiveListClone )
                                                {
                                                    if( !synchronizeSucceeded )
                                                        break;
                                                    synchronizeSucceeded &= layer.synchronize(TimeLineActivity.this);
                                                }

                                                // This step runs only after a full success; a failed
                                                // run goes straight to onPostExecute.
                                                if( synchronizeSucceeded && advancement != null )
                                                    advancement.sleep();

                                                return synchronizeSucceeded;
                                            }/*doinbackground*/

                                            @Override
                                            public void onPostExecute( Boolean result )
                                            {
                                                if( advancement != null )
                                                    advancement.dismiss();
                                                // Clearing advancement lets the sync button and the
                                                // back key start new work, since both check for
                                                // advancement being null.
                                                advancement = null;

                                                if( result )
                                                {
                                                    // The copies replace the view's layers only when
                                                    // every layer synchronized.
                                                    timeLineView.setLayers( layerActiveListClone, layerPassiveListClone );
                                                    syncStatus = SyncStatus.Enabled;
                                                }
                                                else
                                                    syncStatus = SyncStatus.Problem;

                                                setSyncIcon();
                                            }/*onpostexecute*/
                                        }/*synchronize*/

                                        new Synchronize().execute();
                                    }/*synchronize*/
                                    else
                                    {
                                        int[] locationOnScreen = new int[]{ 0, 0 };
                                        view.getLocationOnScreen( locationOnScreen );

                                        // The tooltip is centred on the tapped icon. For example,
                                        // an icon at x = 100 with width 48 gives 100 + 24 = 124.
                                        showTooltip( locationOnScreen[ 0 ] + view.getWidth() / 2, getString( R.string.general_no_synchronized_layers ), false );
                                    }
                                }/*advancement == null*/
                                break;

                            case Problem:
                                int[] locationOnScreen = new int[]{ 0, 0 };
                                view.getLocationOnScreen( locationOnScreen );

                                showTooltip( locationOnScreen[ 0 ] + view.getWidth() / 2, getString( R.string.general_sync_layers_problem_short_label ), false );

                                // The state goes back to Enabled after the problem is shown once,
                                // so the next tap starts a new sync.
                                syncStatus = SyncStatus.Enabled;
                                setSyncIcon();

                                break;

                            case Disabled:

                                timeLineView.clearScrolledAndZoomedToToday();

                                SharedPreferences sharedPreferences = getSharedPreferences("Calendar", Context.MODE_PRIVATE);
                                // commit() writes the time synchronously, so it is stored before
                                // the permission request begins.
                                sharedPreferences.edit().putLong("TimeLineActivity:readWriteCalendarPermission", System.currentTimeMillis()).commit();

                                // Request the permissions directly unless a rationale should be shown first
                                if( !ActivityCompat.shouldShowRequestPermissionRationale( TimeLineActivity.this, Manifest.permission.READ_CALENDAR ) &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale( TimeLineActivity.this, Manifest.permission.WRITE_CALENDAR ) )
                                {/*request permission*/
                                    // Request code 0 is used for the calendar permissions both
                                    // here and after the rationale dialog.
                                    ActivityCompat.requestPermissions( TimeLineActivity.this, readWriteCalendarPermission, requestReadWriteCalendarPermission );
                                }/*request permission*/
                                else
                                {/*explain why permission is needed*/
                                    AlertDialog.Builder builder = new AlertDialog.Builder( TimeLineActivity.this, Calendar.getAlertDialogTheme( useDarkTheme, colorScheme ) );

                                    builder.setMessage(R.string.calendar_read_write_calendar_message)
                                            .setCancelable( false )
                                            .setPositiveButton( R.string.general_OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // The dialog is closing, so the reference is dropped
                                            // before the request is made.
                                            alertDialogShown = null;
                                            ActivityCompat.requestPermissions( TimeLineActivity.this, readWriteCalendarPermission, requestReadWriteCalendarPermission );
                                        }
                                    } );

                                    AlertDialog alert = builder.create();
                                    alert.setTitle( getString(R.string.calendar_permission_title) );

                                    // The dialog is stored before show(), and a failing show() is
                                    // ignored.
                                    alertDialogShown = alert;
                                    try
                                    {
                                        alert.show();
                                    }
                                    catch( Exception | Error e )
                                    {
                                          // Don't take any action
                                    }
                                }/*explain why permission is needed*/

                                break;
                        }/*switch*/

                        break;

                    case R.id.timeline_next_event:
                        timeLineView.cancelAllGestures();

                        // A pending event paste is cancelled before the view moves to the next
                        // event, and the normal buttons are restored.
                        if( timeLineView.isAwaitingEventSelection() )
                        {/*cancel event pasting process*/
                            timeLineView.cancelAwaitEventSelection();

                            if (snackbarShown != null)
                            {
                                try
                                {
                                    if( snackbarShown.isShownOrQueued() )
                                        snackbarShown.dismiss();
                                }
                                catch( Exception | Error e )
                                {
                                      // Don't take any action
                                }
                                snackbarShown = null;
                            }

                            if( pasteImageButtonShown )
                                hidePasteEventImageButtonAnimation();

                            showImageButtonAnimation();

                            showSearchAndSyncIcon();
                        }/*cancel event pasting process*/

                        // The current time is read once and passed as the start of the search.
                        long now = System.currentTimeMillis();

                        // Only active layers are searched, for events after the current time.
                        Layer.NextEvent nextEvent = Layer.getNextEvent( timeLineView.getActiveLayerList(), now, true );
                        if( nextEvent != null )
                            timeLineView.scrollAndZoomToEvent( nextEvent.event, nextEvent.recurrence );
                        else
                        {
                            int[] locationOnScreen = new int[]{ 0, 0 };
                            view.getLocationOnScreen( locationOnScreen );

                            showTooltip( locationOnScreen[ 0 ] + view.getWidth() / 2, getString( R.string.general_no_future_events ), false );
                        }

                        break;

                    case R.id.timeline_today:
                        timeLineView.cancelAllGestures();

                        timeLineView.scrollAndZoomToToday();

                        break;

                    default:
                        break;
                }
            }/*onclick*/
        };/*onclicklistener*/

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
        {/*onlongclicklistener*/
            @Override
            public boolean onLongClick( View view )
            {
                int[] locationOnScreen = new int[]{0, 0};
                view.getLocationOnScreen(locationOnScreen);

                // A long click shows the icon's content description as a tooltip and consumes the
                // click.
                showTooltip(locationOnScreen[0] + view.getWidth() / 2, view.getContentDescription(), false);

                return true;
            }/*onlongclick*/
        };/*onlongclicklistener*/

        View.OnHoverListener onHoverListener = new View.OnHoverListener()
        {/*onhoverlistener*/

            @Override
            public boolean onHover( View view, MotionEvent event )
            {/*onhover*/
                // Both entering and leaving dismiss the old tooltip; entering then shows a new one
                // for this view.
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
                    dismissTooltip();

                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER)
                {
                    int[] locationOnScreen = new int[]{0, 0};
                    view.getLocationOnScreen(locationOnScreen);

                    showTooltip(locationOnScreen[0] + view.getWidth() / 2, view.getContentDescription(), true);
                }
                return true;
            }/*onhover*/
        };/*onhoverlistener*/

        // Any failure to build the custom bar, whether an InflateException, another Exception or
        // an Error, shows the same message and finishes the activity.
        try
        {
            ActionBar actionBar = getSupportActionBar();
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            LinearLayout linearLayout = new LinearLayout(this);

            LayoutInflater layoutInflater = Calendar.getLayoutInflater( this, useDarkTheme, colorScheme );

            View view = layoutInflater.inflate(useDarkTheme ? R.layout.timelinemenu_darklayout : R.layout.timelinemenu_layout, linearLayout, true);

            actionBar.setCustomView( linearLayout, layoutParams );
            actionBar.setDisplayShowCustomEnabled( true );

            // The views are looked up in the custom view the action bar holds, not in the inflated
            // result.
            view = actionBar.getCustomView();

            findInCalendarItem = view.findViewById( R.id.timeline_find_in_calendar );
            findInCalendarItem.setOnClickListener( onClickListener );
            findInCalendarItem.setOnLongClickListener( onLongClickListener );
            findInCalendarItem.setOnHoverListener( onHoverListener );

            syncLayersItem = view.findViewById( R.id.timeline_sync_layers );
            syncLayersItem.setOnClickListener( onClickListener );
            syncLayersItem.setOnLongClickListener( onLongClickListener );
            syncLayersItem.setOnHoverListener( onHoverListener );
            // The sync icon is set as soon as its view exists, so it matches syncStatus from the
            // start.
            setSyncIcon();

            nextEventItem = view.findViewById( R.id.timeline_next_event );
            nextEventItem.setOnClickListener( onClickListener );
            nextEventItem.setOnLongClickListener( onLongClickListener );
            nextEventItem.setOnHoverListener( onHoverListener );

            todayItem = view.findViewById( R.id.timeline_today );
            todayItem.setOnClickListener( onClickListener );
            todayItem.setOnLongClickListener( onLongClickListener );
            todayItem.setOnHoverListener( onHoverListener );
            setTodayIcon();
        }/*try*/
        catch( InflateException e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                  // Don't take any action
            }

            finish();
        }
        catch( Exception e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            finish();
        }
        catch( Error e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            finish();
        }
    }/*showoptionsmenu*/

    private void hideOptionsMenu()
    {/*hideoptionsmenu*/
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
            actionBar.setDisplayShowCustomEnabled( false );

        // The toolbar is shown again after the custom bar is hidden.
        toolbar.setVisibility( View.VISIBLE );
    }/*hideoptionsmenu*/

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {/*oncreateoptionsmenu*/
        super.onCreateOptionsMenu( menu );

        try
        {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate( (useDarkTheme ? R.menu.timeline_darkmenu : R.menu.timeline_menu), menu );
        }/*try*/
        catch( InflateException e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            // Don't write the settings when finishing
            writeSettingsOnPause = false;

            finish();

            return false;
        }/*catch*/
        catch( Exception e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            // Don't write the settings when finishing
            writeSettingsOnPause = false;

            finish();

            return false;
        }
        catch( Error e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            // Don't write the settings when finishing
            writeSettingsOnPause = false;

            finish();

            return false;
        }/*catch*/

        // The custom icons are built only after the menu inflated.
        showOptionsMenu();

        return true;
    }/*oncreateoptionsmenu*/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys are not handled until the view exists.
        if( timeLineView == null )
            return false;

        switch( keyCode )
        {
            // Back is consumed on key down so the platform does not finish the activity itself;
            // onKeyUp does the handling.
            case KeyEvent.KEYCODE_BACK:
                return true;

            default:
                return timeLineView.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {/*onkeyup*/
        if( timeLineView == null )
            return false;

        switch (keyCode)
        {
            // Back first closes an open dialog view, then cancels a pending event selection, and
            // only then saves the layers and finishes.
            case KeyEvent.KEYCODE_BACK:
                if( dialogViewShown != null )
                    cancelDialogView();

                else if( timeLineView.isAwaitingEventSelection() )
                {
                    timeLineView.cancelAwaitEventSelection();

                    if (snackbarShown != null)
                    {
                        try
                        {
                            if( snackbarShown.isShownOrQueued() )
                                snackbarShown.dismiss();
                        }
                        catch( Exception | Error e )
                        {
                            // Don't take any action
                        }
                        snackbarShown = null;
                    }

                    if( pasteImageButtonShown )
                        hidePasteEventImageButtonAnimation();

                    showImageButtonAnimation();

                    showSearchAndSyncIcon();
                }/*cancelawaiteventselection*/

                else if( advancement == null )
                {
                    try
                    {
                        advancement = new Advancement( TimeLineActivity.this );
                        advancement.setProgressStyle( Advancement.STYLE_SPINNER );
                        advancement.setCancelable( false );
                        advancement.show();

                        class SaveLayersAndFinish extends AsyncTask<Integer, Void, Boolean>
                        {
                            boolean errorWhileWritingActive;
                            boolean errorWhileWritingPassive;

                            SaveLayersAndFinish()
                            {
                                errorWhileWritingActive = false;
                                errorWhileWritingPassive = false;
                            }

                            @Override
                            public Boolean doInBackground(Integer... params)
                            {
                                // Both lists are written even if the first write fails, and each
                                // failure gets its own error message.
                                errorWhileWritingActive |= !Layer.writeLayerList( TimeLineActivity.this, timeLineView.getActiveLayerList(), true, false );
                                errorWhileWritingPassive |= !Layer.writeLayerList( TimeLineActivity.this, timeLineView.getPassiveLayerList(), false, false );

                                return !errorWhileWritingActive && !errorWhileWritingPassive;
                            }/*doinbackground*/

                            @Override
                            public void onPostExecute( Boolean result )
                            {
                                if( errorWhileWritingActive )
                                    Snack.makeText(TimeLineActivity.this,
                                            getString(R.string.general_cannot_write_file_toast, "active.xml"),
                                            Snack.Type.Error).show();
                                if( errorWhileWritingPassive )
                                    Snack.makeText(TimeLineActivity.this,
                                            getString(R.string.general_cannot_write_file_toast, "passive.xml"),
                                            Snack.Type.Error).show();

                                if( advancement != null )
                                    advancement.dismiss();
                                advancement = null;

                                // The layers were just written, so the flag is cleared before
                                // finish() and they are not written again on pause.
                                writeLayersOnPause = false;

                                finish();
                            }/*onpostexecute*/
                        }/*saveandfinish*/

                        new SaveLayersAndFinish().execute();
                    }
                    catch( Exception | Error e )
                    {
                        // Don't take any action
                    }
                }/*not awaiting finish*/

                break;

            default:
                return timeLineView.onKeyUp(keyCode, event);
        }

        return true;
    }/*onkeyup*/

    /**
     * This drawer toggle can hold one action and runs it when the drawer next comes to rest.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle
    {
        private Runnable runnable = null;

        /**
         * Creates a new instance of the ActionBarDrawerToggle
         *
         * @param activity           The Activity hosting the drawer
         * @param drawerLayout       The DrawerLayout to link to the given Activity's ActionBar
         * @param toolbar            The Toolbar to use if you have an independent Toolbar
         * @param openDrawerContentDescRes A String resource to describe the "open drawer" action for accessibility
         * @param closeDrawerContentDescRes   A String resource to describe the "close drawer" action for accessibility
         */
        public SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes)
        {
            super( activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes );
        }

        /**
         * Only one action is kept; a later call replaces an earlier one that has not run yet.
         */
        public void runWhenIdle(Runnable runnable)
        {
            this.runnable = runnable;
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {/*onDrawerClosed*/
            super.onDrawerClosed(drawerView);
            invalidateOptionsMenu();
            syncState();

            // Opening or closing the drawer stops gestures, closes the search dialog when custom
            // items are shown and cancels a pending event paste.
            timeLineView.cancelAllGestures();

            if( customMenuItems )
                TimeLineActivity.this.hideSearchDialog();

            if( timeLineView.isAwaitingEventSelection() )
            {/*cancel event pasting process*/
                timeLineView.cancelAwaitEventSelection();

                if (snackbarShown != null)
                {
                    try
                    {
                        if( snackbarShown.isShownOrQueued() )
                            snackbarShown.dismiss();
                    }
                    catch( Exception | Error e )
                    {
                        // Don't take any action
                    }
                    snackbarShown = null;
                }

                if( pasteImageButtonShown )
                    hidePasteEventImageButtonAnimation();

                // The normal buttons come back 2000 ms later instead of at once.
                timeLineView.postDelayed( new Runnable()
                {/*run*/
                    @Override
                    public void run()
                    {
                        showImageButtonAnimation();
                    }
                }/*run*/, 2000 );
            }/*cancel event pasting process*/

            if( imageButtonsShown )
                hideLayerEventTaskImageButtonsAnimation();

            showSearchAndSyncIcon();

            TimeLineActivity.this.dismissTooltip();
        }/*onDrawerClosed*/

        @Override
        public void onDrawerOpened(View drawerView)
        {/*onDrawerOpened*/
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
            syncState();

            timeLineView.cancelAllGestures();

            if( customMenuItems )
                TimeLineActivity.this.hideSearchDialog();

            if( timeLineView.isAwaitingEventSelection() )
            {/*cancel event pasting process*/
                timeLineView.cancelAwaitEventSelection();

                if (snackbarShown != null)
                {
                    try
                    {
                        if( snackbarShown.isShownOrQueued() )
                            snackbarShown.dismiss();
                    }
                    catch( Exception | Error e )
                    {
                        // Don't take any action
                    }
                    snackbarShown = null;
                }

                if( pasteImageButtonShown )
                    hidePasteEventImageButtonAnimation();

                timeLineView.postDelayed( new Runnable()
                {/*run*/
                    @Override
                    public void run()
                    {
                        showImageButtonAnimation();
                    }
                }/*run*/, 2000 );
            }/*cancel event pasting process*/

            if( imageButtonsShown )
                hideLayerEventTaskImageButtonsAnimation();

            showSearchAndSyncIcon();

            TimeLineActivity.this.dismissTooltip();
        }/*onDrawerOpened*/

        @Override
        public void onDrawerStateChanged(int newState)
        {
            super.onDrawerStateChanged(newState);

            switch( newState )
            {
                case DrawerLayout.STATE_IDLE:

                    if( runnable != null )
                    {
                        // The action runs once and is then cleared, so later idle states do not
                        // repeat it.
                        runnable.run();
                        runnable = null;
                    }

                    break;
            }
        }
    }/*smoothactionbardrawertoggle*/

    /**
     * Shows each attachment's name in a row inflated from the given layout resource, which must
     * contain the attachmentadapter_text view.
     */
    private static class AttachmentAdapter extends ArrayAdapter<Attachment> {

        private final int resource;

        public AttachmentAdapter(Context context, int resource, List<Attachment> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            Attachment attachment;
            try {
                // If the item at this position cannot be read, an empty text view stands in for
                // the row instead of throwing from the adapter.
                attachment = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            // Only a LinearLayout is taken as a recycled row, because rows built below are always
            // LinearLayouts; any other convertView is ignored and a new row is inflated.
            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attachment.name);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attachment.name);
                    return textView;
                }
            } else {
                try {
                    // The resource is inflated into a fresh LinearLayout with attachToRoot set, so
                    // the returned row is that wrapper and the resource's own views are its
                    // children.
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    // If inflation fails, the user is told once by a snack and an empty text view
                    // is returned so the list can still draw the other rows.
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            // The name is set on every call because a recycled row still holds the text of the
            // item it showed before.
            TextView nameTextView = layout.findViewById(R.id.attachmentadapter_text);
            nameTextView.setText(attachment.name);
            return layout;
        }
    }

    /**
     * Shows each attendee's name in a row inflated from the given layout resource, which must
     * contain the attendeeadapter_text view.
     */
    private static class AttendeeAdapter extends ArrayAdapter<Attendee> {

        private final int resource;

        public AttendeeAdapter(Context context, int resource, List<Attendee> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            Attendee attendee;
            try {
                attendee = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attendee.name);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(attendee.name);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            TextView nameTextView = layout.findViewById(R.id.attendeeadapter_text);
            nameTextView.setText(attendee.name);
            return layout;
        }
    }

    /**
     * Shows each reminder's text and full text; the history marker is visible only when the item's
     * history flag is set.
     */
    private static class NotificationAdapter extends ArrayAdapter<TextFullHistoryInteger> {

        private final int resource;

        public NotificationAdapter(Context context, int resource, List<TextFullHistoryInteger> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            TextFullHistoryInteger reminder;
            try {
                reminder = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(reminder.text);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(reminder.text);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            TextView nameTextView = layout.findViewById(R.id.notificationadapter_text);
            nameTextView.setText(reminder.text);
            TextView timeTextView = layout.findViewById(R.id.notificationadapter_full);
            timeTextView.setText(reminder.full);
            TextView historyTextView = layout.findViewById(R.id.notificationadapter_full_history);
            // Visibility is set both ways because a recycled row may still have the marker shown
            // from an earlier item.
            historyTextView.setVisibility(reminder.history ? View.VISIBLE : View.GONE);
            return layout;
        }
    }

    /**
     * Lists text items and marks the one at the selected position with a check icon that follows
     * the theme; a selected value outside the list marks no row.
     */
    private class TextIntegerAdapter extends ArrayAdapter<TextInteger> {

        private final int resource;
        private final int selected;
        private final boolean plainText;

        /**
         * This constructor renders item text as HTML.
         */
        public TextIntegerAdapter(Context context, int resource, List<TextInteger> objects, int selected) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
            this.plainText = false;
        }

        /**
         * When plainText is true the text is shown as given; otherwise it is parsed as HTML.
         */
        public TextIntegerAdapter(Context context, int resource, List<TextInteger> objects, int selected, boolean plainText) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
            this.plainText = plainText;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            TextInteger t;
            try {
                t = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(t.text);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(t.text);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }

            TextView textView = layout.findViewById(R.id.textintegeradapter_text);
            if (plainText)
                textView.setText(t.text);
            else
                textView.setText(Html.fromHtml(t.text));
            // The check icon is set or cleared on every call, since a recycled row may still show
            // it for an earlier position.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, position == selected ? (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text) : 0, 0);

            // Only with the two-line row layout is the text limited to two lines, and only when it
            // holds a line break, a newline in plain text or a br tag in HTML.
            if (resource == R.layout.text2integeradapter_layout)
                if ((plainText && t.text.contains("\n")) || (!plainText && t.text.contains("<br>")))
                    textView.setMaxLines(2);

            return layout;
        }
    }



    /**
     * Shows one colour swatch per item and pads the swatch at the selected position so it stands
     * out.
     */
    private class PaletteAdapter extends ArrayAdapter<Integer> {

        private final int resource;
        private final int selected;

        public PaletteAdapter(Context context, int resource, List<Integer> objects, int selected) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            int color;
            try {
                color = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setBackgroundColor(color);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setBackgroundColor(color);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }

            TextView colorView = layout.findViewById(R.id.paletteadapter_color);
            colorView.setBackgroundColor(color);
            final TextView textView = layout.findViewById(R.id.paletteadapter_color_textview);
            RelativeLayout relativeLayout = layout.findViewById(R.id.paletteadapter_color_relativelayout);
            // The selected swatch is inset by 2 density-independent pixels on every side; at a
            // density scale of 3.0 that is 6 pixels, and unselected swatches get no padding.
            int padding = position == selected ? (int) (screenDensityScale * 2.0f) : 0;
            relativeLayout.setPadding(padding, padding, padding, padding);

            // A new listener is set on every call, so a recycled row replaces its old listener and
            // its stale pointer state.
            layout.setOnTouchListener(new View.OnTouchListener() {
                // one flag per pointer id that is currently down
                private final boolean[] isDownId = {
                        false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false };
                private boolean gesture = false;
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getActionMasked();
                    int actionIndex = motionEvent.getActionIndex();
                    int pointerId = motionEvent.getPointerId(actionIndex);
                    // Pointer ids at or beyond the 30 tracked slots are ignored and left to other
                    // handlers, so isDownId is never indexed out of range; a negative id is
                    // rejected the same way.
                    if (pointerId < 0 || pointerId >= isDownId.length)
                        return false;
                    // The pointer is marked down before the first-down scan below, so a pointer
                    // that has just gone down can be chosen as the one that drives the forwarded
                    // gesture.
                    if (action == MotionEvent.ACTION_DOWN ||  action == MotionEvent.ACTION_POINTER_DOWN)
                        isDownId[pointerId] = true;
                    else if (action == MotionEvent.ACTION_CANCEL) {
                        for (int i = 0; i < isDownId.length; i++)
                            isDownId[i] = false;
                        // The cancel is still passed to the text view so it can drop its pressed
                        // state before it is made non-clickable again.
                        textView.onTouchEvent(motionEvent);
                        textView.setClickable(false);
                        gesture = false;
                        return false;
                    }
                    // The lowest pointer id still marked down is the one whose down and up events
                    // reach the text view; with pointers 3 and 1 down, pointer 1 drives the
                    // gesture.
                    int firstDownId = -1;
                    for (int i = 0; i < isDownId.length; i++) {
                        if (firstDownId == -1 && isDownId[i])
                            firstDownId = i;
                    }
                    // The up flag is cleared only after the scan, so a pointer that is lifting
                    // still counts as down for this event and its own up is forwarded.
                    if (action == MotionEvent.ACTION_UP ||  action == MotionEvent.ACTION_POINTER_UP)
                        isDownId[pointerId] = false;

                    // With no pointer marked down, for example an up whose down was never seen,
                    // nothing is forwarded.
                    if (firstDownId == -1)
                        return false;
                    // Move events carry every pointer and are let through; any other event from a
                    // pointer that is not the first one down is dropped.
                    if (action != MotionEvent.ACTION_MOVE && pointerId != firstDownId)
                        return false;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Only the first qualifying down starts a gesture; later downs while
                            // one is running are not forwarded again, so the text view sees a
                            // single press.
                            if (!gesture) {
                                // The text view is clickable only for the length of a gesture,
                                // which lets it react to the forwarded press and release.
                                textView.setClickable(true);
                                textView.onTouchEvent(motionEvent);
                                gesture = true;
                            }
                            // Every branch returns false so the row's own handling and the list's
                            // item click still take place after the events are copied to the text
                            // view.
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            // Moves reach the text view only while a gesture is running, so it
                            // never sees a move without a preceding down.
                            if (gesture)
                                textView.onTouchEvent(motionEvent);
                            return false;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            // The release ends the gesture and makes the text view non-clickable
                            // again; without a running gesture the up is ignored.
                            if (gesture) {
                                textView.onTouchEvent(motionEvent);
                                textView.setClickable(false);
                                gesture = false;
                            }
                            return false;

                        default:
                            return false;
                    }
                }
            });

            return layout;
        }
    }

    /**
     * Shows text and full text as HTML, the history marker when flagged, and a check icon at the
     * selected position.
     */
    private class TextFullHistoryIntegerAdapter extends ArrayAdapter<TextFullHistoryInteger> {

        private final int resource;
        private final int selected;

        public TextFullHistoryIntegerAdapter(Context context, int resource, List<TextFullHistoryInteger> objects, int selected) {
            super(context, resource, objects);
            this.resource = resource;
            this.selected = selected;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Context context = getContext();
            LinearLayout layout;

            TextFullHistoryInteger tfhi;
            try {
                tfhi = getItem(position);
            } catch (Exception exception) {
                return new TextView(context);
            } catch (Error error) {
                return new TextView(context);
            }

            if (convertView instanceof LinearLayout) {
                try {
                    layout = (LinearLayout) convertView;
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(tfhi.text);
                    return textView;
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    TextView textView = new TextView(context);
                    textView.setText(tfhi.text);
                    return textView;
                }
            } else {
                try {
                    layout = new LinearLayout(context);
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, layout, true);
                } catch (android.view.InflateException exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Exception exception) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception2) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                } catch (Error error) {
                    try {
                        Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                    } catch (Exception exception) {
                        //Nothing
                    } catch (Error error2) {
                        //Nothing
                    }
                    return new TextView(context);
                }
            }
            TextView textView = layout.findViewById(R.id.textfullhistoryintegeradapter_text);
            textView.setText(Html.fromHtml(tfhi.text));
            TextView fullTextView = layout.findViewById(R.id.textfullhistoryintegeradapter_full);
            fullTextView.setText(Html.fromHtml(tfhi.full));
            TextView historyTextView = layout.findViewById(R.id.textfullhistoryintegeradapter_full_history);
            // Both the history marker and the check icon are reset every time so recycled rows
            // carry nothing over from earlier items.
            historyTextView.setVisibility(tfhi.history ? View.VISIBLE : View.GONE);
            TextView doneTextView = layout.findViewById(R.id.textfullhistoryintegeradapter_selected);
            doneTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, position == selected ? (useDarkTheme ? R.drawable.ic_menu_done_dark : R.drawable.ic_menu_done_text) : 0, 0);
            return layout;
        }
    }
}
