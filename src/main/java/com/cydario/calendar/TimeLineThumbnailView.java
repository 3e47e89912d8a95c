/*
 * Draws a small timeline thumbnail: a vertical band in the primary accent color, a horizontal
 * accent stroke across the view at two thirds of its height (broken by the band), and the year
 * repeated as rotated text inside the band. Every constructor runs the setup method, which scales
 * the dp constants by screen density, colors the paints from the calendar preferences using scheme
 * index 0, and creates the calendar that supplies the year. setColorScheme recolors the accent and
 * on-accent paints for another scheme index. onDraw uses the shared rect first for the band bounds
 * and then for the text bounds, so its steps must keep that order.
 */
package com.cydario.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeLineThumbnailView extends View {
    
    private final static String TAG = "Calendar";
    private final static boolean log = false;
    
    /**
     * Band width in dp; leftOffset is the band's distance from the left edge and is scaled by
     * density the same way.
     */
    private final static int layerWidth = 48;   // dp
    private final static int leftOffset = 64;
    
    /**
     * These hold the unscaled values until setup replaces them; at density 2 they become 96 px and
     * 128 px.
     */
    private int layerWidthDensityScaled = layerWidth; 
    private int leftOffsetDensityScaled = leftOffset;
    
    /**
     * Reused on every draw so onDraw allocates no Rect.
     */
    private final Rect rect = new Rect();
    
    private final Paint primaryPaintFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint primaryPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint secondaryPaintFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private final Paint primaryTextPaintStrokeThick = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private final Paint primaryTextOnPrimaryPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private GregorianCalendar gregorianCalendar;

    public TimeLineThumbnailView(Context context) {
        super(context);
        TimeLineThumbnailViewSetup(context);
    }

    public TimeLineThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeLineThumbnailView);
        TimeLineThumbnailViewSetup(context);
        a.recycle();
    }

    public TimeLineThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeLineThumbnailView, defStyle, 0);
        TimeLineThumbnailViewSetup(context);
        a.recycle();
    }
    
    private void TimeLineThumbnailViewSetup(Context context) {
        boolean dark = CalendarPrefs.getUseDarkTheme(context);
        float density = getResources().getDisplayMetrics().density;
        // The int cast truncates: at density 1.5 the band is 72 px wide and starts at 96 px.
        layerWidthDensityScaled = (int)(layerWidth * density);
        leftOffsetDensityScaled = (int)(leftOffset * density);

        primaryPaintFill.setColor(CalendarPrefs.getPrimaryAccentColor(context, 0));
        primaryPaintFill.setStyle(Paint.Style.FILL);

        primaryPaintStroke.setColor(CalendarPrefs.getPrimaryAccentColor(context, 0));
        primaryPaintStroke.setStyle(Paint.Style.STROKE);
        primaryPaintStroke.setStrokeWidth(density * 2);
        
        secondaryPaintFill.setColor(CalendarPrefs.getSecondaryAccentColor(context, 0));
        secondaryPaintFill.setStyle(Paint.Style.FILL);
        
        primaryTextPaintStrokeThick.setColor(Calendar.getColor(context, (dark) ? R.color.dark_primary_text : R.color.light_primary_text));
        primaryTextPaintStrokeThick.setStyle(Paint.Style.STROKE);
        primaryTextPaintStrokeThick.setStrokeWidth(density * 2);
        
        // The text drawn on the band takes the dark or light text color according to the accent
        // scheme's dark flag, not the app theme, so it contrasts with the band fill.
        primaryTextOnPrimaryPaintFill.setColor(Calendar.getColor(context, (CalendarPrefs.getAccentDarkSheme(context, 0)) ? R.color.dark_primary_text : R.color.light_primary_text));
        primaryTextOnPrimaryPaintFill.setStyle(Paint.Style.FILL);
        primaryTextOnPrimaryPaintFill.setTextSize(density * 18);
        
        // Holds the moment of setup and is never advanced here, so the drawn year is the year at
        // construction time.
        gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setFirstDayOfWeek(CalendarPrefs.getFirstDayOfWeek(context));
    }
    
    /**
     * Recolors only the accent-dependent paints; primaryTextPaintStrokeThick and all stroke widths
     * and text sizes stay as set up.
     */
    public void setColorScheme(int index) {
        Context context = getContext();
        primaryPaintFill.setColor(CalendarPrefs.getPrimaryAccentColor(context, index));
        primaryPaintStroke.setColor(CalendarPrefs.getPrimaryAccentColor(context, index));
        secondaryPaintFill.setColor(CalendarPrefs.getSecondaryAccentColor(context, index));
        primaryTextOnPrimaryPaintFill.setColor(Calendar.getColor(context, (CalendarPrefs.getAccentDarkSheme(context, index)) ? R.color.dark_primary_text : R.color.light_primary_text));
    }

    private String dateStringYearBand(int year) {
        // Zero-pads to four ASCII digits regardless of the device locale, e.g. 987 becomes "0987".
        return String.format(Locale.ENGLISH, "%04d", year);
    }
    
    @Override 
    public void onDraw(Canvas canvas) {
        // get the dimensions of the view
        int measuredHeight = getHeight() & 0x0FFFFFFF;
        // The mask clears the top four bits, which leaves any ordinary non-negative size
        // unchanged.
        int measuredWidth = getWidth() & 0x0FFFFFFF;
        // draw bottom and top horizontal lines
        float thumbnail2ArrowVerticalFactor = 0.66f;
        // A 300 px tall view puts the line at y = 198.
        float o = measuredHeight * thumbnail2ArrowVerticalFactor;
        canvas.drawLine(0, o, leftOffsetDensityScaled, o, primaryPaintStroke);
        // The two segments leave a gap exactly as wide as the band.
        canvas.drawLine(leftOffsetDensityScaled + layerWidthDensityScaled, o, measuredWidth, o, primaryPaintStroke);
        // draw colored band
        rect.set(leftOffsetDensityScaled, 0, leftOffsetDensityScaled + layerWidthDensityScaled, measuredHeight);
        // The band is drawn after the lines and spans the full height.
        canvas.drawRect(rect, primaryPaintFill);
        // calculate band year text width
        String yearString = dateStringYearBand(gregorianCalendar.get(java.util.Calendar.YEAR));
        // From here rect holds the text bounds: rect.right is about the text width and rect.top is
        // negative (above the baseline). The labels are spaced a third of the height apart, but at
        // least twice the text width. The origin moves to half a text width plus half a band width
        // below the top, and right by half the text height, so after the -90 degree rotation the
        // glyphs, which extend left on screen, are centered in the band. Text drawn at local x =
        // -y then appears y pixels lower, reading upward.
        primaryTextOnPrimaryPaintFill.getTextBounds(yearString, 0, yearString.length(), rect);
        // split measured available height in 3 equal parts but no less than twice the width of the text
        int space = Math.max(measuredHeight/3, rect.right * 2);
        // save the state
        canvas.save();
        // move to the middle of the band
        canvas.translate(leftOffsetDensityScaled + layerWidthDensityScaled * 0.5f - rect.top * 0.5f, layerWidthDensityScaled * 0.5f + rect.right);
        // rotate -90 degrees
        canvas.rotate(-90);
        // calculate the length along which texts are drawn
        int x = measuredHeight - layerWidthDensityScaled - rect.right;
        // Height 600 at density 2 with text 80 px wide gives x = 600 - 96 - 80 = 424 and space =
        // max(200, 160) = 200, so labels are drawn at y = 0, 200 and 400. Each label's bottom sits
        // at 48 + 80 + y, which stays above 600 - 48.
        x = Math.min(x, measuredHeight);
        // draw the texts
        for (int y = 0; y < x; y += space) canvas.drawText(yearString, -y, 0, primaryTextOnPrimaryPaintFill);
        // restore the state
        canvas.restore();
    }

}
