package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each widget family as a launcher runs it: APPWIDGET_UPDATE for a placed widget id, then the
 * factory of the service its list is bound to, over the layers in active.xml, then a tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private Context context;
    private AppWidgetManager manager;
    private Layer work;

    @Before
    public void setUp() {
        // Set before writeLayers and readLayerList below run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        StartApp.writeLayers(context);
        // The first layer read supplies the color counted in the image and the first meeting and
        // task whose UUIDs the taps must carry.
        work = Layer.readLayerList(context, true, false).get(0);
        manager = AppWidgetManager.getInstance(context);
    }

    @Test
    public void timeLineWidgetShowsTheTimeLineOfTheLayers() throws Exception {
        ListView list = place(new TimeLineDayWidgetProvider(), 1, 300);
        RemoteViewsService.RemoteViewsFactory factory = factory(list, TimeLineWidgetFactory.class);
        assertEquals(1, factory.getCount());
        ImageView image = factory.getViewAt(0).apply(context, list).findViewById(R.id.timelinewidget_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The image is drawn at the width given in the widget's options, 300 here.
        assertEquals(300, bitmap.getWidth());
        int layerColored = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == work.getColor()) layerColored++;
        // More than 1000 pixels of the layer's color tells the layers apart from a placeholder,
        // which would not use that color.
        assertTrue("the Work layer and its meeting are drawn, not the placeholder", layerColored > 1000);

        Intent started = tap(list, factory.getViewAt(0), R.id.timelinewidget_image);
        assertEquals(Calendar.class.getName(), started.getComponent().getClassName());
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, the span of the day widget.
        assertEquals(86400000L, started.getLongExtra("DURATION", 0));
    }

    @Test
    public void eventsWidgetListsComingEvents() throws Exception {
        ListView list = place(new TimeLineEventsWidgetProvider(), 1, 300);
        RemoteViewsService.RemoteViewsFactory factory = factory(list, TimeLineEventsWidgetFactory.class);
        assertEquals(1, factory.getCount());
        assertEquals("Meeting", text(factory.getViewAt(0).apply(context, list), R.id.eventwidget_dark_name));
        Intent started = tap(list, factory.getViewAt(0), R.id.eventwidget_root_layout);
        assertEquals(Calendar.class.getName(), started.getComponent().getClassName());
        assertEquals("the tap opens the meeting", work.getEventList().get(0).getUUID().toString(), started.getStringExtra("UUID"));

        // A second id of the same provider at 200 wide gets the small factory, so the provider
        // chooses the factory by width.
        ListView small = place(new TimeLineEventsWidgetProvider(), 2, 200);
        factory = factory(small, TimeLineEventsSmallWidgetFactory.class);
        assertEquals("Meeting", text(factory.getViewAt(0).apply(context, small), R.id.eventwidget_dark_name));
        // the launcher's refresh after the layers changed: no events left
        assertTrue(Layer.writeLayerList(context, new ArrayList<Layer>(), true, false));
        // Without this call the factory keeps the rows it loaded earlier.
        factory.onDataSetChanged();
        // With no events the list still has one row, the message, not zero.
        assertEquals(1, factory.getCount());
        assertEquals(context.getString(R.string.general_no_future_events), text(factory.getViewAt(0).apply(context, small), R.id.eventwidget_name));
    }

    @Test
    public void tasksWidgetListsTasks() throws Exception {
        ListView list = place(new TimeLineTasksWidgetProvider(), 1, 300);
        RemoteViewsService.RemoteViewsFactory factory = factory(list, TimeLineTasksWidgetFactory.class);
        assertEquals(1, factory.getCount());
        assertEquals("Report", text(factory.getViewAt(0).apply(context, list), R.id.taskwidget_dark_name));
        Intent started = tap(list, factory.getViewAt(0), R.id.taskwidget_root_layout);
        assertEquals(Calendar.class.getName(), started.getComponent().getClassName());
        assertEquals("the tap opens the report", work.getTaskList().get(0).getUUID().toString(), started.getStringExtra("UUID"));

        ListView small = place(new TimeLineTasksWidgetProvider(), 2, 200);
        factory = factory(small, TimeLineTasksSmallWidgetFactory.class);
        assertEquals("Report", text(factory.getViewAt(0).apply(context, small), R.id.taskwidget_dark_name));
    }

    /**
     * Places a widget of the given width for the provider and hands the provider APPWIDGET_UPDATE
     * for its id, as the launcher does; returns the widget's list.
     */
    private ListView place(AppWidgetProvider provider, int id, int widthDp) throws Exception {
        ComponentName component = new ComponentName(context, provider.getClass());
        // Fails if the receiver is declared without its appwidget-provider meta-data; the launcher
        // would not offer such a widget.
        assertNotNull("a receiver with its appwidget-provider", context.getPackageManager().getReceiverInfo(component,
                PackageManager.GET_META_DATA).loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Bound before the options and the update, so the provider finds the id and getViewFor has
        // its views.
        shadowOf(manager).bindAppWidgetId(id, component);
        Bundle options = new Bundle();
        // Min and max are both set to the same width, so the provider sees one width whichever it
        // reads.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        manager.updateAppWidgetOptions(id, options);
        // Robolectric hands a broadcast to every receiver whose filter matches, whatever its
        // component; Android delivers it to the named provider only.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Every widget family uses this list id.
        return shadowOf(manager).getViewFor(id).findViewById(R.id.timelinewidget_listview);
    }

    /** Starts the service that the list is bound to and gets its factory going, as the host does. */
    private RemoteViewsService.RemoteViewsFactory factory(ListView list, Class<?> expected) throws Exception {
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        // The host binds only a RemoteViewsService guarded by BIND_REMOTEVIEWS.
        assertEquals("android.permission.BIND_REMOTEVIEWS", context.getPackageManager().resolveService(intent, 0).serviceInfo.permission);
        Class<? extends RemoteViewsService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
        // The adapter's own intent is passed, so the factory sees the same extras the host would
        // hand it.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        assertEquals(expected, factory.getClass());
        // onDataSetChanged comes before any getCount, as the host calls it; without it the rows
        // are not loaded.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /**
     * Taps a row inside the list as the host shows it; returns the activity the tap starts. The
     * host marks factory rows as collection items and makes them children of its list (a ListView
     * takes no added children, hence the parent field).
     */
    private Intent tap(ListView list, RemoteViews rowViews, int viewId) {
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(context, list);
        ReflectionHelpers.setField(row, "mParent", list);
        // the view with the fill-in intent takes the click, or else the list's item click does
        if (!row.findViewById(viewId).performClick()) list.performItemClick(row, 0, 0);
        // Takes the started intent off the queue; null when the tap started nothing, so each tap
        // is read once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
