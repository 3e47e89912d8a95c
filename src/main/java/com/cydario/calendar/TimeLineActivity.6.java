package com.cydario.calendar;

import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

public class TimeLineActivity extends AppCompatActivity {
    private float listItemHeightSmall = (float) 48;
    private TextView timeLineLayerAnimationTextView;
    TimeLineView timeLineView;
    float screenDensityScale = (float) 1;
    boolean useDarkTheme = false;
    int colorScheme = 0;
    PopupWindow popupWindowShown;
    private float popupWindowExtraWidth;
    private float popupWindowExtraHeight;
    private boolean dialogViewChanged;
    private int popupWindowExtraMarginLeft;
    private int popupWindowExtraMarginTop;

    /**
     * Pairs a display text with an index into the list it was built from.
     */
    private static class TextInteger {
        public final String text;
        public final int integer;

        public TextInteger(String t, int i) {
            this.text = t;
            this.integer = i;
        }
    }

    /**
     * Shows a small popup menu for one layer next to the layer animation label. activeLayerKeep
     * picks which side the menu opens on and whether a next event is looked up.
     */
    private void optionsLayer(final Layer layer, final boolean activeLayerKeep, final int numberOfLayersKeep) {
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

            upIB.setVisibility(View.GONE);
            if (activeLayerKeep) {
                timeLineView.getNumberOfActiveLayers();
            } else {
                timeLineView.getNumberOfPassiveLayers();
            }

            downIB.setVisibility(View.GONE);

            long currentTime = System.currentTimeMillis();
            Layer.NextEvent nextEvent = null;
            if (activeLayerKeep) {
                // Only active layers are searched for a next event; for passive layers nextEvent
                // stays null and that option is hidden.
                nextEvent = layer.getNextEvent(currentTime, true);
            }
            // Counts the buttons that may be shown: next event and remove. Up and down are always
            // hidden above and are not counted.
            int numberOfVisibleOptions = 2;
            boolean hasNextEvent;
            if (nextEvent == null) {
                hasNextEvent = false;
                numberOfVisibleOptions--;
                nextEventIB.setVisibility(View.GONE);
            } else {
                hasNextEvent = true;
            }
            // the remove option is never offered here
            layer.isDeletable();
            numberOfVisibleOptions--;
            removeIB.setVisibility(View.GONE);

            // At this point at most the next-event button can be visible, so zero means no
            // upcoming event or a passive layer; instead of an empty popup, the active side shows
            // a "no future events" tooltip and the passive side only clears any tooltip.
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
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dismissTooltip();
                    timeLineView.setEnabled(true);
                    popupWindowShown = null;
                }
            });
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
     * layerTV. screenHeightKeep limits how tall the list may grow.
     */
    private void selectLayer(final Event event, final TextView layerTV, int screenHeightKeep) {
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

            // How many rows fit in the space left after the popup frame; with screenHeightKeep
            // 1000, extra height 40 and rows of 48, (1000 - 40) / 48 = 20 rows. The result is then
            // capped at the number of layers.
            int maxLvItems = (int) ((screenHeightKeep - popupWindowExtraHeight) / listItemHeightSmall);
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
    private void selectLayer(final Task task, final TextView layerTV, int screenHeightKeep) {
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

            int maxLvItems = (int) ((screenHeightKeep - popupWindowExtraHeight) / listItemHeightSmall);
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
}
