package com.cydario.calendar;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

public class TimeLineActivity extends AppCompatActivity {
    TimeLineView timeLineView;
    float screenDensityScale = 1.0f;

    private boolean dialogViewChanged;
    private boolean imageButtonsShown;
    private boolean pasteImageButtonShown;

    private float imageButtonTranslation;
    private float imageButtonVerticalOffset;

    private RelativeLayout imageButtonRelativeLayout;
    private RelativeLayout imageButtonTaskRelativeLayout;
    private RelativeLayout imageButtonEventRelativeLayout;
    private RelativeLayout imageButtonLayerRelativeLayout;

    private ImageButton imageButton;
    private long tooltipCounter;
    private long dialogTooltipCounter;
    private TextView tooltipTextView;
    private ImageView findInCalendarItem;
    private ImageView syncLayersItem;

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
        animator.setDuration(300);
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
                    float taskX = (float) timeLineView.getWidth() - (78 + 218 * valueAnimator.getAnimatedFraction() - 00) * screenDensityScale;
                    float eventX = (float) timeLineView.getWidth() - (78 + Math.min(218 * valueAnimator.getAnimatedFraction(), 148) - 00) * screenDensityScale;
                    float layerX = (float) timeLineView.getWidth() - (78 + Math.min(218 * valueAnimator.getAnimatedFraction(), 78) - 00) * screenDensityScale;
                    float newY = (float) timeLineView.getHeight() - (imageButtonVerticalOffset + 78) * screenDensityScale;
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
        animator.setDuration(300);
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
                    float taskX = (float) timeLineView.getWidth() - (78 + 218 * (1.0f - valueAnimator.getAnimatedFraction()) - 00) * screenDensityScale;
                    float eventX = (float) timeLineView.getWidth() - (78 + Math.min(218 * (1.0f - valueAnimator.getAnimatedFraction()), 148) - 00) * screenDensityScale;
                    float layerX = (float) timeLineView.getWidth() - (78 + Math.min(218 * (1.0f - valueAnimator.getAnimatedFraction()), 78) - 00) * screenDensityScale;
                    float newY = (float) timeLineView.getHeight() - (imageButtonVerticalOffset + 78) * screenDensityScale;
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
        animator.setDuration(300);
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
}
