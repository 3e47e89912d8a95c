package com.cydario.calendar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
    private static final String[] readWriteCalendarPermission = {"android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR"};
    private static final String[] readContactsPermission = {"android.permission.READ_CONTACTS"};
    private static final String[] postNotificationsPermission = {"android.permission.POST_NOTIFICATIONS"};
    /**
     * This array and the two icon arrays are parallel. An entry at one index in each makes up a
     * single drawer item, so they must keep the same order and length.
     */
    private static final Integer[] drawerTitleIds = {R.string.general_settings_label, R.string.general_help_label,
            R.string.general_about_label};
    private static final Integer[] drawerIconIds = {R.drawable.ic_menu_settings, R.drawable.ic_menu_help,
            R.drawable.ic_menu_info};
    private static final Integer[] drawerIconDarkIds = {R.drawable.ic_menu_settings_dark, R.drawable.ic_menu_help_dark,
            R.drawable.ic_menu_info_dark};

    private int tutorialMode = 0;
    boolean useDarkTheme = false;
    int colorScheme = 0;
    float screenDensityScale = 1.0F;

    private float listItemHeightSmall = 48;
    /**
     * Field initialisers run in textual order, so these derived values use the defaults above:
     * extraMargin = (48 - 40) / 2 = 4, the half height = 7, the left margin = 7 + 8 = 15, and the
     * top margin = 4 + 7 = 11. Changing a base value later does not update them.
     */
    private int extraMargin = (int) ((this.listItemHeightSmall - 40) / 2);
    private float popupWindowExtraWidth = 14;
    private float popupWindowExtraHeight = 14;
    private int popupWindowExtraHeightHalf = (int) (popupWindowExtraHeight / 2);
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
    private boolean dialogViewChanged = false;
    private OnDialogViewCanceled onDialogViewCanceledListener = null;
    private int dialogWidthLayerLandscapeDensityScaled = dialogWidthLayer;
    private int dialogWidthLayerPortraitDensityScaled = dialogWidthLayer;
    private int dialogWidthEventLandscapeDensityScaled = dialogWidthEvent;
    private int dialogWidthEventPortraitDensityScaled = dialogWidthEvent;
    private int dialogWidthTaskLandscapeDensityScaled = dialogWidthTask;
    private int dialogWidthTaskPortraitDensityScaled = dialogWidthTask;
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
    private Event clipboardEvent = null;
    private boolean pasteFromClipboard = false;
    private Toolbar toolbar = null;
    private DrawerLayout drawerLayout = null;
    private ListView drawerListView = null;
    private SmoothActionBarDrawerToggle actionBarDrawerToggle = null;
    private RelativeLayout timeLineBackground = null;
    TimeLineView timeLineView = null;
    private TextView timeLineLayerAnimationTextView = null;
    private TextView timeLineEventAnimationTextView = null;
    TextView timeLineTaskAnimationTextView = null;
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
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            int colorId = R.color.light_icon;
            if (useDarkTheme) {
                colorId = R.color.dark_icon;
            }
            todayIconPaint.setColor(Calendar.getColor(this, colorId));
            final String mDay = Integer.toString(new GregorianCalendar().get(GregorianCalendar.DAY_OF_MONTH));
            // The text is centred horizontally from its measured width. The baseline sits at 65%
            // of the height, with the text size set at 40% of the height.
            canvas.drawText(mDay, (width - todayIconPaint.measureText(mDay)) * 0.5f, height * 0.65f, todayIconPaint);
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

    private interface OnDialogViewCanceled {
        void onDialogViewCanceled();
    }

    /**
     * This is an immutable holder for a notification list entry.
     */
    private static class TextFullHistoryInteger {
        public final String text;
        public final String full;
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
}
