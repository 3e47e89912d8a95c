/*
 * Drives TimeLineView directly, with no activity. One test lays the view out at 1080 × 1920
 * pixels, taps the centre of an event's rectangle and checks that the click listener receives that
 * same Event. The other checks that moving a task or layer past either end leaves its list
 * unchanged, and that restoring a removed item at its saved index puts it back.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeLineViewTest {

    /**
     * Set by the listener during the tap and read by assertSame afterwards; it stays null if no
     * click fires.
     */
    private Event clicked;

    @Test
    public void tapOnEventFiresEventClicked() {
        TimeLineView view = new TimeLineView(RuntimeEnvironment.getApplication());
        Layer layer = new Layer(0xff2196f3);
        long now = System.currentTimeMillis();
        Event event = new Event(layer, now + 3600000L, now + 7200000L, Event.Duration.Minutes);
        layer.addEvent(event);
        ArrayList<Layer> active = new ArrayList<>();
        active.add(layer);
        view.setLayers(active, new ArrayList<Layer>());
        // The view is measured and laid out before getEventRect is asked for the event's
        // rectangle.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // The view's time starts one hour before now, and the event runs from one to two hours
        // after now.
        view.setOffset(now - 3600000L, 0, 0);
        view.setOnEventClickedListener(new TimeLineView.OnEventClickedListener() {
            @Override
            public void onEventClicked(Event e, int recurrence) {
                clicked = e;
            }
        });

        RectF rect = view.getEventRect(event);
        assertNotNull(rect);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        // The up comes 50 ms after the down at the same point, a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        assertSame(event, clicked);
    }

    @Test
    public void reorderingStaysWithinTheListAndUndoRestoresTheFormerLevel() {
        TimeLineView view = new TimeLineView(RuntimeEnvironment.getApplication());
        Layer first = new Layer(0xff2196f3), second = new Layer(0xff009688), third = new Layer(0xff3f51b5);
        Task a = new Task(first), b = new Task(first), c = new Task(first);
        first.setTaskList(Arrays.asList(a, b, c));
        view.setLayers(new ArrayList<>(Arrays.asList(first, second, third)), new ArrayList<Layer>());

        // up from the top and down from the bottom keep the item at the end it is at
        view.reorderTask(a, -1);
        view.reorderTask(c, 3);
        assertEquals(Arrays.asList(a, b, c), first.getTaskList());
        // Moving a to index 1 swaps it with b.
        view.reorderTask(a, 1);
        assertEquals(Arrays.asList(b, a, c), first.getTaskList());
        view.moveActiveLayer(first, -1);
        view.moveActiveLayer(third, 3);
        assertEquals(Arrays.asList(first, second, third), view.getActiveLayerList());
        view.moveActiveLayer(first, 1);
        assertEquals(Arrays.asList(second, first, third), view.getActiveLayerList());

        // undo puts a removed task and layer back where they were
        int level = first.getIndexOfTask(a);
        view.removeTask(a);
        view.restoreTask(level, a, first);
        assertEquals(Arrays.asList(b, a, c), first.getTaskList());
        level = view.getIndexOfActiveLayer(first);
        view.removeActiveLayer(first);
        view.restoreActiveLayer(first, level);
        assertEquals(Arrays.asList(second, first, third), view.getActiveLayerList());
    }
}
