/*
 * Supplies the single item of a collection widget: a bitmap of an offscreen TimeLineView. The
 * constructor takes the widget id, span, layout, fallback drawable and size from the intent
 * extras. Each getViewAt inflates the layout, attaches an empty fill-in intent, and has
 * updateRemoteViews build, lay out and zoom a timeline, draw it into a bitmap and place it in the
 * image view. Any Exception or Error while drawing shows the fallback drawable instead. The
 * lifecycle callbacks do nothing, so every getViewAt redraws from scratch.
 */
package com.cydario.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

public class TimeLineWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "Calendar";
    private static final boolean log = false;

    public static final String EXTRA_DURATION = "DURATION";
    public static final String EXTRA_DEFAULT_DRAWABLE = "DEFAULT_DRAWABLE";
    public static final String EXTRA_LAYOUT = "LAYOUT";
    public static final String EXTRA_WIDTH = "WIDTH";
    public static final String EXTRA_HEIGHT = "HEIGHT";

    private final Context context;
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * One day; kept only when the intent or its extras are null, because extras that lack
     * EXTRA_DURATION give 0.
     */
    private long duration =  86400000L;
    private int width = 0;
    private int height = 0;
    private int defaultDrawable = R.drawable.widget_square1;
    private int layout = R.layout.timelinedaywidget_layout;

    public TimeLineWidgetFactory(Context context, Intent intent) { 
        this.context = context; 
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                duration = extras.getLong(EXTRA_DURATION, 0);
                defaultDrawable = extras.getInt(EXTRA_DEFAULT_DRAWABLE, R.drawable.widget_square1);
                layout = extras.getInt(EXTRA_LAYOUT, R.layout.timelinedaywidget_layout);
                width = extras.getInt(EXTRA_WIDTH, 0);
                height = extras.getInt(EXTRA_HEIGHT, 0);
            }
        }
    }

    /**
     * Renders the timeline with no view hierarchy: the view is given explicit bounds and drawn
     * straight onto a bitmap canvas.
     */
    private void updateRemoteViews(Context context, RemoteViews remoteViews, int widthDp, int heightDp) {
        try {
            // create an in memory timeline
            TimeLineView timeLineView = new TimeLineView(context, true);
                        
            // set its layers
            // 1st read the layers
            ArrayList<Layer> activeLayers = Layer.readLayerList(context, true, false);
            // The two lists differ only in the first flag passed to readLayerList.
            ArrayList<Layer> passiveLayers = Layer.readLayerList(context, false, false);
            // 2nd add them to the timeLineView
            timeLineView.setLayers(activeLayers, passiveLayers);
            
            // set its dimensions
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Width follows the widget, e.g. 250 dp at density 2 gives 500 px; a width of 0 or
            // less falls back to 1280 px.
            int w = (widthDp > 0) ? (int)(widthDp * displayMetrics.density) : 1280;
            // Height is the larger screen dimension but at least 400 dp; a 1080×2400 screen at
            // density 3 gives max(1200, 2400) = 2400 px.
            int h = Math.max((int)(400 * displayMetrics.density), Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels));
            timeLineView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            // An unattached view is never measured or laid out by the system, so layout sets the
            // bounds that draw uses.
            timeLineView.layout(0, 0, w, h);
    
            // set its offset and time zoom
            int standardSize = (int)(400 * displayMetrics.density);
            long now = System.currentTimeMillis();
            // Starts 5% of the span before now: about 72 minutes for a day, about 8.4 hours for a
            // week.
            long startTime = now - (long) (duration * 0.05f);
            float adjust = (CalendarPrefs.getAdjustToSmallScreen(context)) ? 0.75f : 1.0f;
            // 192, or 144 when the small-screen preference is on.
            long anchorTime = (long) (192.0f * adjust);
            timeLineView.setOffset(startTime, anchorTime, 0);
            // Zoom grows with bitmap height and shrinks as the span grows past one day: h = 2400
            // with 400 dp = 1200 px gives 2.0, which stays 2.0 for a day and becomes 2 / 7 ≈ 0.29
            // for a week.
            float timeScale = (float) h / (float) standardSize;
            timeLineView.setTimeZoom(timeScale / duration * 86400000.0f);

            // Create a bitmap for the widget image
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap is transparent, so the theme background is filled first.
            canvas.drawColor(Calendar.getColor(context, (CalendarPrefs.getUseDarkTheme(context)) ? R.color.dark_background : R.color.light_background)); 

            // draw the in memory timeline into the canvas
            timeLineView.draw(canvas);
            
            remoteViews.setImageViewBitmap(R.id.timelinewidget_image, bitmap);
        }
        catch (Exception | Error e) {
            // Catching Error as well covers failures such as running out of memory while
            // allocating the large bitmap.
            remoteViews.setImageViewResource(R.id.timelinewidget_image, defaultDrawable);
            
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown by the host while getViewAt is still building the bitmap.
        return new RemoteViews(context.getPackageName(), R.layout.timelineloadwidget_layout);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        Intent intent = new Intent();
        // An empty fill-in intent lets taps on the image use the collection's pending-intent
        // template without adding extras.
        remoteViews.setOnClickFillInIntent(R.id.timelinewidget_image, intent);
        // Width and height are the dp sizes taken from the extras; each call rebuilds the whole
        // bitmap.
        updateRemoteViews(context, remoteViews, width, height);
        return remoteViews;
    }

    @Override
    public int getCount() {
        return(1);                              // just one item, the timeline bitmap
    }

    @Override
    public int getViewTypeCount() {
        return(1);                              // just one type of view
    }

    @Override
    public boolean hasStableIds() {
        // There is only one item, whose id is its position 0.
        return(false);
    }

    /**
     * No setup is needed because getViewAt reads the layers and preferences itself on every call.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



}
