/*
 * Runs the app's start path and its storage error, and supplies the static helpers writeLayers,
 * idle and screen used by the other tests. Native graphics mode and the fixed 360 by 640 dp xhdpi
 * qualifiers make each screenshot real pixels. The first test feeds each started intent into the
 * next activity, from agreement through tutorial to the time line. The second checks that an
 * unmounted-storage dialog survives a stop and restart and closes the app once confirmed.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of a start: launches Calendar as the launcher does, follows each activity that
 * it starts as Android would, and saves a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowScriptWebView.class)
public class StartApp {

    @Test
    public void startReachesTimeLineWithLayersOfAppFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        writeLayers(context);
        // Registers a content provider under the CalendarContract authority, so calendar queries
        // made during start resolve.
        Robolectric.setupContentProvider(com.cydario.calendar.stubs.CalendarProviderStandIn.class, android.provider.CalendarContract.AUTHORITY);

        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(context, Calendar.class.getName());
        Activity calendar = Robolectric.buildActivity(Calendar.class, launch).setup().get();
        idle();
        screen(calendar, "1-agreement");
        // The agreement's single button accepts it, which starts the tutorial.
        calendar.findViewById(R.id.dialogonebutton_button).performClick();

        Intent next = shadowOf(calendar).getNextStartedActivity();
        assertNotNull("the agreement leads on", next);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        idle();
        screen(tutorial, "2-tutorial");
        // Presses the tutorial's button up to 50 times, until it starts an activity other than
        // itself. Only a non-null started intent replaces next.
        for (int page = 0; page < 50 && next.getComponent().getClassName().equals(TutorialActivity.class.getName()); page++) {
            tutorial.findViewById(R.id.dialogonebutton_button).performClick();
            idle();
            Intent started = shadowOf(tutorial).getNextStartedActivity();
            if (started != null) next = started;
        }
        assertEquals(TimeLineActivity.class.getName(), next.getComponent().getClassName());

        TimeLineActivity timeLine = Robolectric.buildActivity(TimeLineActivity.class, next).setup().get();
        idle();
        screen(timeLine, "3-timeline");
        List<String> names = new ArrayList<>();
        for (Layer layer : timeLine.timeLineView.getActiveLayerList()) names.add(layer.getName());
        assertTrue("time line shows the layer of active.xml: " + names, names.contains("Work"));
        // The passive list read from file begins with the layer written as passive.
        assertEquals("Holidays", timeLine.timeLineView.getPassiveLayerList().get(0).getName());
    }

    @Test
    public void storageErrorStaysUntilConfirmed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With external storage unmounted, Calendar shows an error dialog instead of the
        // agreement.
        ActivityController<Calendar> calendar = Robolectric.buildActivity(Calendar.class).setup();
        Dialog error = ShadowDialog.getLatestDialog();
        // the user switches to another app and comes back
        calendar.pause().stop().restart().start().resume();
        assertTrue("the error is shown again", error.isShowing());
        assertNull("no agreement leads past it", calendar.get().findViewById(R.id.dialogonebutton_button));
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the error finishes Calendar once posted work has run.
        idle();
        assertTrue(calendar.get().isFinishing());
    }

    /** Writes one active layer with an event and a task, and one passive layer, to the app folder. */
    static void writeLayers(Context context) {
        // Times are taken from the real clock, so the event lies one to two hours after the test
        // run begins.
        long now = System.currentTimeMillis();
        // Layer.invalidId and a random UUID give each run new layers. The colour is an ARGB int.
        Layer work = new Layer(Layer.invalidId, java.util.UUID.randomUUID(), "Work", 0xff009688);
        Event meeting = new Event(work, now + 3600000L, now + 7200000L, Event.Duration.Minutes);
        meeting.setName("Meeting");
        work.addEvent(meeting);
        Task report = new Task(work);
        report.setName("Report");
        work.addTask(report);
        List<Layer> active = new ArrayList<>();
        active.add(work);
        List<Layer> passive = new ArrayList<>();
        passive.add(new Layer(Layer.invalidId, java.util.UUID.randomUUID(), "Holidays", 0xff3f51b5));
        // The boolean selects the active or passive file, and both writes must succeed.
        assertTrue(Layer.writeLayerList(context, active, true, false));
        assertTrue(Layer.writeLayerList(context, passive, false, false));
    }

    static void idle() {
        // Runs every task due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void screen(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Before layout the decor view has zero size. The fallback of 720 by 1280 pixels equals
        // 360 by 640 dp at xhdpi.
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The path is relative to the working directory of the test run.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
