package com.cydario.calendar;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import java.util.Locale;

/**
 * Activity hosting the timeline; a layer edit is shown either as an AlertDialog or inline in
 * dialogRoot, and only one edit view is tracked at a time through dialogViewShown.
 */
public class TimeLineActivity extends AppCompatActivity {

    TimeLineView timeLineView;

    AlertDialog alertDialogShown;
    AlertDialog alertDialogShownPrime;
    boolean useDarkTheme = false;

    int colorScheme = 0;
    private LinearLayout dialogRoot;

    private View dialogViewShown;
    /**
     * Last measured width of the layer dialog per orientation, kept so a reopened dialog is never
     * narrower than before; these are pixel values despite the name.
     */
    private int dialogWidthLayerPortraitDensityScaled;
    private int dialogShownWidthPortrait;
    private int dialogWidthLayerLandscapeDensityScaled;
    private int dialogShownWidthLandscape;

    /**
     * Set while an edit view is open and cleared on save or cancel, so a null value means no edit
     * is in progress.
     */
    private OnDialogViewCanceled onDialogViewCanceledListener;
    private boolean dialogViewChanged;
    float screenDensityScale = 1f;
    private boolean hasReadWriteCalendarPermission;
    private Toolbar toolbar;
    private boolean customMenuItems;
    private ImageView todayItem;
    private ImageView nextEventItem;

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
            if (Build.VERSION.SDK_INT >= 29) {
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
        boolean shouldBeCancelable = Math.max(dialogViewShown.getMeasuredWidth(), dialogWidthSaved) <= (int) (config.screenWidthDp * .75f * screenDensityScale) && dialogViewShown.getMeasuredHeight() <= (int) (config.screenHeightDp * .9f * screenDensityScale);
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
        if (!shouldBeCancelable) {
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
     * Callback used to cancel whichever layer editor is currently open.
     */
    private interface OnDialogViewCanceled {
        void onDialogViewCanceled();
    }
}
