package com.cydario.calendar;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;

public class TimeLineActivity extends AppCompatActivity {

    boolean useDarkTheme = false;
    int colorScheme = 0;
    float screenDensityScale = 1.0F;

    AlertDialog alertDialogShown;
    AlertDialog alertDialogShownPrime;

    private final ArrayList<Attachment> attachmentList;
    private AttachmentAdapter attachmentAdapter;
    private ListView attachmentListView;
    private TextView noAttachmentView;
    private TextView attachmentIconView;
    private TextView addAttachmentView;

    private int extraMargin;
    private int dialogWidthTaskPortraitDensityScaled;
    private int dialogWidthTaskLandscapeDensityScaled;
    private float listItemHeightSmall = 48.0F;

    private boolean dialogViewChanged;
    private View dialogViewShown;
    private int dialogShownWidthPortrait;
    private int dialogShownWidthLandscape;
    private OnDialogViewCanceled onDialogViewCanceledListener;

    private Toolbar toolbar;
    TimeLineView timeLineView;
    private TextView tooltipTextView;
    private LinearLayout dialogRoot;
    private ImageView nextEventItem;
    private ImageView todayItem;
    private boolean customMenuItems;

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
            if (Build.VERSION.SDK_INT < 29) {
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
                    int[] coordinatesF1 = {0, 0};
                    dialogViewKeep.getLocationOnScreen(coordinatesF1);
                    int[] coordinatesT1 = {0, 0};
                    view.getLocationOnScreen(coordinatesT1);
                    // The space left below the layer field is the dialog height minus the field's
                    // offset from the dialog top; inside dialogRoot the container height is used,
                    // because there the editor fills the root.
                    int h = dialogRoot.getChildCount() > 0 ? dialogRoot.getHeight() : dialogViewKeep.getHeight();
                    selectLayer(taskClone, layerView, h - (coordinatesT1[1] - coordinatesF1[1]));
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
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.general_add_attachment_title)), 1);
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
                    showDialogTooltip(rootView, tooltipTextView, view, view.getContentDescription(), 5, false);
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
                        showDialogTooltip(rootView, tooltipTextView, view, view.getContentDescription(), 5, true);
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
            boolean useScrollView = Math.max(view.getMeasuredWidth(), width) > (int) (config.screenWidthDp * 0.75F * screenDensityScale) ||
                    view.getMeasuredHeight() > (int) (config.screenHeightDp * 0.9F * screenDensityScale);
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
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                AlertDialog alertDialog = alertDialogBuilder.create();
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
     * Inflates the task options view and hides its up, down and remove buttons.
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
            // The results of these two calls are not used; the three buttons are hidden in every
            // case.
            layer.getIndexOfTask(task);
            upButton.setVisibility(View.GONE);
            layer.getNumberOfTasks();
            downButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            dismissTooltip();
            timeLineView.setEnabled(true);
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

    /**
     * Callback run when the open editor is cancelled, by the cancel button or by the back key.
     */
    private interface OnDialogViewCanceled {
        void onDialogViewCanceled();
    }
}
