package com.cydario.calendar;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimeLineActivity extends AppCompatActivity {
    boolean useDarkTheme = false;
    int colorScheme = 0;
    float screenDensityScale = 1.0f;
    private float listItemHeightSmall = 48.0f;
    private float popupWindowExtraWidth;
    private float popupWindowExtraHeight;
    private int popupWindowExtraMarginLeft;
    private int popupWindowExtraMarginTop;

    private boolean hasReadWriteCalendarPermission;

    AlertDialog alertDialogShown;
    private View dialogViewShown;
    private int dialogShownWidthLandscape;
    private int dialogShownWidthPortrait;
    // Keeps track of changes in the dialog view that was shown.
    private boolean dialogViewChanged;
    private OnDialogViewCanceled onDialogViewCanceledListener;

    // Popup window shown.
    PopupWindow popupWindowShown;

    TimeLineView timeLineView;

    // Layout items.
    private ImageButton imageButton;
    private float imageButtonTranslation;
    private float imageButtonVerticalOffset;
    private RelativeLayout imageButtonRelativeLayout;
    private RelativeLayout imageButtonTaskRelativeLayout;
    private RelativeLayout imageButtonEventRelativeLayout;
    private RelativeLayout imageButtonLayerRelativeLayout;
    private RelativeLayout imageButtonPasteEventRelativeLayout;
    private RelativeLayout dragBar;
    private ExtendTimeLineView dragBarMain;
    private LinearLayout dialogRoot;
    private boolean imageButtonsShown;
    private boolean pasteImageButtonShown;

    private interface OnDialogViewCanceled {
        void onDialogViewCanceled();
    }

    private static class TextInteger {
        public final String text;
        public final int integer;

        public TextInteger(String text, int integer) {
            this.text = text;
            this.integer = integer;
        }
    };

    /**
     * Hides the floating buttons. When they are open they collapse into the main button and
     * everything slides off the bottom; when already closed only the positions are animated into
     * the hidden place, so layout changes such as a new size of timeLineView are still followed.
     */
    private void hideImageButtonAnimation() {
        if (imageButtonsShown) {
            // Screens lower than 400 dp lay the extra buttons out in a row to the left of the main
            // button instead of a column above it.
            final boolean shortScreen = getResources().getConfiguration().screenHeightDp < 400;

            // Close image buttons.
            final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // Duration in ms.
            animator.setDuration(300);
            final boolean horizontalButtons = shortScreen;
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
            animator.setDuration(300);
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
        animator.setDuration(300);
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
        animator.setDuration(300);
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
        animator.setDuration(300);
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
                animator.setDuration(300);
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
        }, 300);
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
    private void selectId(Layer layer, TextView idView, boolean newLayer, int upDownPosition) {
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

            // The number of rows is what fits above upDownPosition after the popup padding, but
            // never more than the entries; with 100 dp free, 4 dp padding and 48 dp rows that
            // gives 2 rows. A negative or zero value is possible when too little space is left.
            int noOfRows = Math.min((int) ((upDownPosition - popupWindowExtraHeight) / listItemHeightSmall), textIntegerList.size());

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

}
