/*
 * Round-trips the layers written by StartApp.writeLayers through Layer.readLayerList. The active
 * list must hold exactly one layer with its name, colour, event and task, and the passive list
 * must begin with the holiday layer.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayerTest {

    @Test
    public void writtenLayerListReadsBackWithEventAndTask() {
        Context context = RuntimeEnvironment.getApplication();
        StartApp.writeLayers(context);

        List<Layer> active = Layer.readLayerList(context, true, false);
        assertEquals(1, active.size());
        Layer work = active.get(0);
        assertEquals("Work", work.getName());
        assertEquals(0xff009688, work.getColor());
        assertEquals("Meeting", work.getEventList().get(0).getName());
        // writeLayers places the event one to two hours after the current time, so only its
        // one-hour length can be asserted.
        assertEquals(3600000L, work.getEventList().get(0).getEndTimeMillis() - work.getEventList().get(0).getStartTimeMillis());
        assertEquals("Report", work.getTaskList().get(0).getName());
        assertEquals("Holidays", Layer.readLayerList(context, false, false).get(0).getName());
    }
}
