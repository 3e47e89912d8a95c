package com.cydario.calendar;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

public class TimeLineActivity extends AppCompatActivity {

    boolean useDarkTheme = false;
    int colorScheme = 0;

    TimeLineView timeLineView;

    PopupWindow popupWindowShown;
    Snackbar snackbarShown;

    float screenDensityScale = 1.0f;

    private Event clipboardEvent;

    private float popupWindowExtraWidth;
    private float popupWindowExtraHeight;

    private TextView timeLineEventAnimationTextView;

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

}
