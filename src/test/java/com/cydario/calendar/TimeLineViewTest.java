package com.cydario.calendar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeLineViewTest {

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
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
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
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        assertSame(event, clicked);
    }
}
