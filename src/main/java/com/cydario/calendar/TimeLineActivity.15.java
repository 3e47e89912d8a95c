package com.cydario.calendar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.List;

public class TimeLineActivity extends AppCompatActivity {

    // constants

    private static final Integer[] drawerTitleIds = new Integer[] { R.string.general_settings_label, R.string.general_help_label,
            R.string.general_about_label };
    private static final Integer[] drawerIconIds = new Integer[] { R.drawable.ic_menu_settings, R.drawable.ic_menu_help,
            R.drawable.ic_menu_info };
    private static final Integer[] drawerIconDarkIds = new Integer[] { R.drawable.ic_menu_settings_dark, R.drawable.ic_menu_help_dark,
            R.drawable.ic_menu_info_dark };

    // utilities

    boolean useDarkTheme = false;
    int colorScheme = 0;
    float screenDensityScale = 1f;

    Snackbar snackbarShown;
    AlertDialog alertDialogShown;
    AlertDialog alertDialogShownPrime;

    private int dialogWidthLayerLandscapeDensityScaled;
    private int dialogWidthLayerPortraitDensityScaled;
    private int dialogWidthEventLandscapeDensityScaled;
    private int dialogWidthEventPortraitDensityScaled;
    private int dialogWidthTaskLandscapeDensityScaled;
    private int dialogWidthTaskPortraitDensityScaled;

    // copy & paste

    private Event clipboardEvent;
    private boolean pasteFromClipboard;

    // views

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private SmoothActionBarDrawerToggle actionBarDrawerToggle;

    private RelativeLayout timeLineBackground;
    TimeLineView timeLineView;
    private TextView timeLineLayerAnimationTextView;
    private TextView timeLineEventAnimationTextView;
    TextView timeLineTaskAnimationTextView;

    private ImageButton imageButton;
    private float imageButtonTranslation;
    private float imageButtonVerticalOffsetFullScreen;
    private float imageButtonVerticalOffsetWindow;
    private float imageButtonVerticalOffset;
    private SnackbarBehavior imageButtonSnackbarBehavior;
    private RelativeLayout imageButtonRelativeLayout;
    private TextView imageButtonTextView;
    private RedrawView imageButtonRedrawView;

    private ImageButton imageButtonTask;
    private RelativeLayout imageButtonTaskRelativeLayout;
    private TextView imageButtonTaskTextView;
    private RedrawView imageButtonTaskRedrawView;

    private ImageButton imageButtonEvent;
    private RelativeLayout imageButtonEventRelativeLayout;
    private TextView imageButtonEventTextView;
    private RedrawView imageButtonEventRedrawView;

    private ImageButton imageButtonLayer;
    private RelativeLayout imageButtonLayerRelativeLayout;
    private TextView imageButtonLayerTextView;
    private RedrawView imageButtonLayerRedrawView;

    private ImageButton imageButtonPasteEvent;
    private RelativeLayout imageButtonPasteEventRelativeLayout;
    private TextView imageButtonPasteEventTextView;
    private RedrawView imageButtonPasteEventRedrawView;

    private TextView tooltipTextView;

    private RelativeLayout dragBar;
    private ExtendTimeLineView dragBarMain;

    private LinearLayout dialogRoot;

    private boolean imageButtonsShown;
    private boolean pasteImageButtonShown;
    private boolean customMenuItems;
    private boolean writeSettingsOnPause;
    private boolean writeLayersOnPause;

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
        dialogWidthLayerLandscapeDensityScaled = dialogWidthLayerPortraitDensityScaled = (int) (280f * screenDensityScale);
        dialogWidthEventLandscapeDensityScaled = dialogWidthEventPortraitDensityScaled = (int) (280f * screenDensityScale);
        dialogWidthTaskLandscapeDensityScaled = dialogWidthTaskPortraitDensityScaled = (int) (280f * screenDensityScale);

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
                    String message = getString(R.string.general_discard_layer_question);
                    dialog.setMessage(message);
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
            public void onLayerClicked(Layer clickedLayer, boolean clickedActiveLayer, boolean clicked) {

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

                editLayer(clickedLayer, clickedActiveLayer, clicked);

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
                    // A level of -1 marks a new event that is not yet in any layer.
                    editEvent(event, -1);
                } else {
                    Event event = new Event(timeLineView.getFirstActiveLayer(), startTime, endTime, duration);
                    editEvent(event, -1);
                }

            }

        });

        timeLineView.setOnEventDragStartedListener(new TimeLineView.OnEventDragStartedListener() {

            @Override
            public void onEventDragStarted(Event dragStartedEvent, int level) {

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
            public void onEventDragEnded(Event dragEndedEvent, int level, boolean dragEndedDialog) {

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
                    String message = getString(R.string.general_discard_event_question);
                    dialog.setMessage(message);
                    alertDialogShownPrime = dialog;
                    try {
                        dialog.show();
                    } catch (Exception | Error ex) {
                        // ignored
                    }

                }

            }

        });

        timeLineView.setOnEventClickedListener(new TimeLineView.OnEventClickedListener() {

            @Override
            public void onEventClicked(Event clickedEvent, int level) {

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

                editEvent(clickedEvent, level);

            }

        });

        timeLineView.setOnEventLongClickedListener(new TimeLineView.OnEventLongClickedListener() {

            @Override
            public void onEventLongClicked(Event clickedEvent, int level, boolean clickedLayer) {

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

                optionsEvent(clickedEvent, level, clickedLayer);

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
                    String message = getString(R.string.general_discard_task_question);
                    dialog.setMessage(message);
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

        imageButton = (ImageButton) findViewById(R.id.timeline_fab);
        imageButtonRelativeLayout = (RelativeLayout) findViewById(R.id.timeline_fab_relativelayout);
        imageButtonTextView = (TextView) findViewById(R.id.timeline_fab_textview);
        imageButtonRedrawView = (RedrawView) findViewById(R.id.timeline_fab_redrawview);

        imageButtonTask = (ImageButton) findViewById(R.id.timeline_fab_task);
        imageButtonTaskRelativeLayout = (RelativeLayout) findViewById(R.id.timeline_fab_task_relativelayout);
        imageButtonTaskTextView = (TextView) findViewById(R.id.timeline_fab_task_textview);
        imageButtonTaskRedrawView = (RedrawView) findViewById(R.id.timeline_fab_task_redrawview);

        imageButtonEvent = (ImageButton) findViewById(R.id.timeline_fab_event);
        imageButtonEventRelativeLayout = (RelativeLayout) findViewById(R.id.timeline_fab_event_relativelayout);
        imageButtonEventTextView = (TextView) findViewById(R.id.timeline_fab_event_textview);
        imageButtonEventRedrawView = (RedrawView) findViewById(R.id.timeline_fab_event_redrawview);

        imageButtonLayer = (ImageButton) findViewById(R.id.timeline_fab_layer);
        imageButtonLayerRelativeLayout = (RelativeLayout) findViewById(R.id.timeline_fab_layer_relativelayout);
        imageButtonLayerTextView = (TextView) findViewById(R.id.timeline_fab_layer_textview);
        imageButtonLayerRedrawView = (RedrawView) findViewById(R.id.timeline_fab_layer_redrawview);

        imageButtonPasteEvent = (ImageButton) findViewById(R.id.timeline_paste_event);
        imageButtonPasteEventRelativeLayout = (RelativeLayout) findViewById(R.id.timeline_paste_event_relativelayout);
        imageButtonPasteEventTextView = (TextView) findViewById(R.id.timeline_paste_event_textview);
        imageButtonPasteEventRedrawView = (RedrawView) findViewById(R.id.timeline_paste_event_redrawview);

        tooltipTextView = findViewById(R.id.timeline_tooltip);

        dragBar = (RelativeLayout) findViewById(R.id.timeline_dragbar);
        dragBar.setBackgroundColor(Calendar.getColor(this, useDarkTheme ? R.color.dark_action : R.color.light_action));

        dragBarMain = (ExtendTimeLineView) findViewById(R.id.timeline_dragbar_main);
        dragBarMain.setOnDrawListener(timeLineView);
        timeLineView.setExtendTimeLineView(dragBarMain);

        dialogRoot = (LinearLayout) findViewById(R.id.timeline_dialogroot);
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

        // Layer writes in onPause are turned on only once the layers have been read, so an early
        // exit cannot save an empty list over the stored layers.
        writeLayersOnPause = true;

        timeLineView.setLayers(activeLayerList, passiveLayerList);

        clipboardEvent = Event.readClipboardEvent(this);
        // Orphaned attachments are cleaned up only after the layers and the clipboard event are
        // loaded. Every attachment still in use is then known, and none of them gets deleted.
        Attachment.deleteOrphanedAttachments(this, activeLayerList, passiveLayerList, clipboardEvent);

    }

}
