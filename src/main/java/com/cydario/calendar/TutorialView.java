/*
 * Shows a paged tutorial: one fitted bitmap per page for the current orientation, a sliding
 * transition between pages, a row of circular page markers along the bottom edge, and a caption
 * written into an external TextView. The host supplies the bitmap and annotation arrays, the title
 * view and the orientation. pause drops the arrays and resume reloads the caption format. A page
 * change from nextPage, a horizontal swipe or a tap on a marker sets which and whichPrime plus a
 * sign and a fraction; scrollAnimation then drives the fraction to zero while onDraw slides the
 * two pages against each other. onDraw also rebuilds markerRect, the strip onTouchEvent uses to
 * tell marker taps from swipes.
 */
package com.cydario.calendar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class TutorialView extends View
{
    private static final boolean log = false;
    private static final String TAG = "Calendar";


    /**
     * Marker size, gap between markers and swipe threshold, in dp; they are multiplied by the
     * display density, and onDraw may shrink them to 75% when the markers do not fit the width.
     */
    private static final int markerSize = 16;
    private static final int markerDistance = 16;
    private static final int scrollDistance = 112;
    /**
     * Length in milliseconds of one page transition.
     */
    public static final long scrollAnimationDuration = 300;


    /**
     * X position where the current click or scroll gesture went down; it is not updated during
     * moves, so a swipe is measured from the touch-down point.
     */
    private float eventX;
    /**
     * Caption format string; onDraw passes it to String.format with the current page's annotation.
     */
    private String titleString;
    private TextView title;

    /**
     * Landscape and portrait page images and their captions, all indexed by which; onDraw uses the
     * portrait array only when orientation equals ORIENTATION_PORTRAIT, and every other value
     * counts as landscape.
     */
    private Bitmap[] bitmapLand = null;
    private Bitmap[] bitmapPort = null;
    private String[] annotation = null;

    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Direction of the running transition: -1 when the new page enters from the right (forward), 1
     * when it enters from the left (back).
     */
    private float whichSign = 0;
    /**
     * Transition progress in page widths, starting at whichSign and animated to 0; at 0 no
     * transition is showing and onDraw skips the previous page.
     */
    private float whichFraction = 0;


    /**
     * Index of the page shown now.
     */
    private int which = 0;
    /**
     * Index of the page being slid away during a transition.
     */
    private int whichPrime = 0;


    private float screenDensityScale = 1.0f;

    /**
     * Density-scaled copies, recomputed in setup and again on every draw.
     */
    private int markerSizeDensityScaled = (int) (markerSize * screenDensityScale);
    private int markerDistanceDensityScaled = (int) (markerDistance * screenDensityScale);
    private int scrollDistanceDensityScaled = (int) (scrollDistance * screenDensityScale);

    /**
     * Scratch rectangle reused for the fitted area of each drawn bitmap.
     */
    private final Rect rect = new Rect();
    /**
     * Marker strip hit area from the last draw, in view coordinates; empty until a page has been
     * drawn.
     */
    private final Rect markerRect = new Rect();

    private final Paint backgroundFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint primaryPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint primaryPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Filtering and dithering smooth the scaled page bitmaps.
     */
    private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    // pressed state per pointer id
    private final boolean[] isDownId = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };


    /**
     * A scroll gesture and a click gesture never run together; each keeps the pointer id that
     * started it, or -1.
     */
    private boolean scrollGesture = false;
    private int scrollGestureId = -1;

    private boolean clickGesture = false;
    private int clickGestureId = -1;
    /**
     * Marker index under the touch-down point of a click; the click only counts if the release
     * lands on the same marker.
     */
    private int clickGestureItem = -1;



    public TutorialView(Context context)
    {
        super(context);

        TutorialViewSetup(context);
    }

    public TutorialView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TutorialView);

        TutorialViewSetup(context);

        a.recycle();
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TutorialView, defStyle, 0);


        TutorialViewSetup(context);

        a.recycle();
    }



    /**
     * Shared setup for all constructors: scales the dp constants by the display density, colours
     * the marker paints from theme and accent preferences, and loads the caption format. Example:
     * at density 3 the markers are 48 px wide and 48 px apart, and a swipe needs 336 px.
     */
    private void TutorialViewSetup(Context context)
    {
        boolean useDarkTheme = CalendarPrefs.getUseDarkTheme(context);

        screenDensityScale = getResources().getDisplayMetrics().density;

        markerSizeDensityScaled = (int) (markerSize * screenDensityScale);
        markerDistanceDensityScaled = (int) (markerDistance * screenDensityScale);
        scrollDistanceDensityScaled = (int) (scrollDistance * screenDensityScale);

        backgroundFill.setColor(Calendar.getColor(context, (useDarkTheme ? R.color.dark_dialog : R.color.light_dialog)));
        backgroundFill.setStyle(Paint.Style.FILL);

        primaryPaintFill.setColor(CalendarPrefs.getPrimaryAccentColor(context));
        primaryPaintFill.setStyle(Paint.Style.FILL);

        primaryPaintStroke.setColor(CalendarPrefs.getPrimaryAccentColor(context));
        primaryPaintStroke.setStyle(Paint.Style.STROKE);
        // Ring width of two dp.
        primaryPaintStroke.setStrokeWidth(screenDensityScale * 2);


        titleString = context.getString(R.string.calendar_tutorial_title_annotation);
    }



    public void setTitleTextView(TextView fTitle)
    {
        title = fTitle;
    }


    /**
     * Stores the arrays as given and clamps which into the range all three share. Example: which 4
     * with lengths 3, 3 and 5 gives min(4, 2) = 2. When any array is empty the inner minimum is -1
     * and the outer max lifts which to 0. A null array resets which to 0.
     */
    public void setBitmapsAndAnnotations(Bitmap[] bitmapAssetsLand, Bitmap[] bitmapAssetsPort, String[] stringAssetsAnnotation)
    {
        bitmapLand = bitmapAssetsLand;
        bitmapPort = bitmapAssetsPort;
        annotation = stringAssetsAnnotation;

        if (bitmapLand != null && bitmapPort != null && annotation != null)
        {
            which = Math.max(0, Math.min(which, Math.min(Math.min(bitmapLand.length, bitmapPort.length), annotation.length) - 1));
        }
        else
        {
            which = 0;
        }
    }



    /**
     * Clears the marker hit area so taps are not matched against the strip of the old layout
     * before the next draw rebuilds it.
     */
    public void setOrientation(int fOrientation)
    {
        orientation = fOrientation;

        markerRect.set(0, 0, 0, 0);
    }


    /**
     * True when a page follows the current one in the array for the current orientation; false
     * when that array is null.
     */
    public boolean hasNextPage()
    {
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            return bitmapLand != null && (which < bitmapLand.length - 1);
        }
        return bitmapPort != null && (which < bitmapPort.length - 1);
    }


    /**
     * Advances one page with a forward transition: the new page starts one width to the right
     * (fraction -1) while the old one stays in place. Does nothing on the last page or with no
     * array.
     */
    public void nextPage()
    {
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            if (bitmapLand != null && which < bitmapLand.length - 1)
            {
                whichPrime = which;
                which += 1;

                whichSign = -1;
                whichFraction = -1;

                scrollAnimation();
            }
        }
        else
        {
            if (bitmapPort != null && which < bitmapPort.length - 1)
            {
                whichPrime = which;
                which += 1;

                whichSign = -1;
                whichFraction = -1;

                scrollAnimation();
            }
        }
    }


    /**
     * Animates whichFraction from whichSign to 0 over scrollAnimationDuration, redrawing on each
     * frame. Example: going forward with sign -1, a quarter of the way through the fraction is
     * -0.75.
     */
    private void scrollAnimation()
    {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(scrollAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                whichFraction = whichSign * (1 - animation.getAnimatedFraction());

                invalidate();
            }
        });
        animator.start();
    }


    /**
     * Drops the page arrays and returns to the first page; onDraw then draws nothing and empties
     * the marker hit area until new arrays are set.
     */
    public void pause()
    {
        bitmapLand = null;
        bitmapPort = null;

        annotation = null;

        which = 0;
    }


    /**
     * Reloads the caption format from resources.
     */
    public void resume()
    {
        titleString = getContext().getString(R.string.calendar_tutorial_title_annotation);
    }


    /**
     * Tracks up to 32 pointers by id and drives at most one gesture at a time from one chosen
     * pointer. A touch-down inside the marker strip starts a click; a touch-down anywhere else
     * starts a scroll. A scroll changes at most one page, once the finger has moved the swipe
     * distance past its start. A click jumps to the tapped marker if it is released on the same
     * marker. Returns true except for pointer ids outside the table.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        float x;
        float y;

        int pointerId = event.getPointerId(actionIndex);

        // Ids index isDownId, so any id beyond its 32 slots is refused.
        if (pointerId < 0 || pointerId >= isDownId.length)
        {
            return false;
        }


        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN))
        {
            isDownId[pointerId] = true;
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            // Cancel clears every pressed flag and drops whichever gesture is running, without
            // changing the page.
            for (int i = 0; i < isDownId.length; i++)
            {
                isDownId[i] = false;
            }

            if (scrollGesture)
            {
                scrollGestureId = -1;
                scrollGesture = false;
            }
            else if (clickGesture)
            {
                clickGestureId = -1;
                clickGesture = false;
                clickGestureItem = -1;
            }
            return true;
        }


        // keep the pointer of a running gesture, otherwise take the first pressed one
        int gesturePointerId0 = -1;
        int gesturePointerId1 = -1;

        // A gesture keeps its pointer only while that pointer is still marked down.
        if (scrollGesture && isDownId[scrollGestureId])
        {
            gesturePointerId0 = scrollGestureId;
        }
        else if (clickGesture && isDownId[clickGestureId])
        {
            gesturePointerId0 = clickGestureId;
        }


        // Otherwise the lowest pressed id becomes the main pointer, and the lowest other pressed
        // id becomes the second. Example: ids 2 and 5 down with a scroll on 5 gives main 5 and
        // second 2.
        for (int i = 0; i < isDownId.length; i++)
        {
            if (gesturePointerId0 == -1 && isDownId[i])
            {
                gesturePointerId0 = i;
            }
            else if (gesturePointerId0 != -1 && gesturePointerId1 == -1 && i != gesturePointerId0 && isDownId[i])
            {
                gesturePointerId1 = i;
            }
        }


        // The lifted pointer is unmarked only after the choice above, so it can still be the main
        // pointer for this up event and end its gesture.
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP))
        {
            isDownId[pointerId] = false;
        }


        // With no pressed pointer there is nothing to act on. Events other than moves are also
        // ignored unless they come from one of the chosen pointers.
        if (gesturePointerId0 == -1)
        {
            return true;
        }
        else if ((action != MotionEvent.ACTION_MOVE) && !((gesturePointerId1 == -1) ? (pointerId == gesturePointerId0) : (pointerId == gesturePointerId0 || pointerId == gesturePointerId1)))
        {
            return true;
        }



        // findPointerIndex gives -1 when a pointer marked down is absent from this event. Its
        // stale flag is then cleared, and the second pointer, if present, takes over as the main
        // one.
        int index0 = event.findPointerIndex(gesturePointerId0);
        int index1 = -1;

        if (gesturePointerId1 != -1)
        {
            index1 = event.findPointerIndex(gesturePointerId1);
        }


        if (index0 == -1)
        {
            isDownId[gesturePointerId0] = false;

            if (gesturePointerId1 == -1)
            {
                return true;
            }
            else if (index1 == -1)
            {
                isDownId[gesturePointerId1] = false;

                return true;
            }
            else
            {
                index0 = index1;


                gesturePointerId0 = gesturePointerId1;
                gesturePointerId1 = -1;
            }
        }
        else if (gesturePointerId1 != -1 && index1 == -1)
        {
            isDownId[gesturePointerId1] = false;
        }



        // Only the main pointer's position is used from here on.
        x = event.getX(index0);
        y = event.getY(index0);


        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN))
        {
            // A new pointer going down while a gesture runs is ignored.
            if (!scrollGesture && !clickGesture)
            {
                if (markerRect.contains((int) x, (int) y))
                {
                    // markerRect is one marker step tall and one step wide per marker, so dividing
                    // by its height yields the marker index. Example: width 1080, 5 markers, step
                    // 96: the strip starts at 300, and a tap at x 450 gives (450 - 300) / 96 = 1.
                    clickGestureItem = ((int) x - markerRect.left) / (markerRect.bottom - markerRect.top);

                    clickGestureId = gesturePointerId0;
                    clickGesture = true;

                    eventX = x;
                }
                else
                {
                    scrollGestureId = gesturePointerId0;
                    scrollGesture = true;

                    eventX = x;
                }


                return true;
            }
        }


        if (action == MotionEvent.ACTION_MOVE)
        {
            if (scrollGesture)
            {
                // eventX - x below minus the threshold means the finger moved right, which goes
                // back a page; above the threshold means it moved left, which goes forward if a
                // later page exists. Example at density 3: down at 800, move to 400 gives 400 >
                // 336, so forward. Ending the scroll after a change makes one swipe move at most
                // one page.
                if ((eventX - x) < -scrollDistanceDensityScaled && which > 0)
                {
                    // The earlier page enters from the left: fraction 1 places it one width left
                    // while the old page stays in place.
                    whichPrime = which;
                    which -= 1;

                    whichSign = 1;
                    whichFraction = 1;

                    scrollAnimation();

                    scrollGesture = false;
                    scrollGestureId = -1;
                }
                else if ((eventX - x) > scrollDistanceDensityScaled)
                {
                    if (orientation != Configuration.ORIENTATION_PORTRAIT)
                    {
                        if (bitmapLand != null && which < bitmapLand.length - 1)
                        {
                            whichPrime = which;
                            which += 1;

                            whichSign = -1;
                            whichFraction = -1;

                            scrollAnimation();

                            scrollGesture = false;
                            scrollGestureId = -1;
                        }
                    }
                    else
                    {
                        if (bitmapPort != null && which < bitmapPort.length - 1)
                        {
                            whichPrime = which;
                            which += 1;

                            whichSign = -1;
                            whichFraction = -1;

                            scrollAnimation();

                            scrollGesture = false;
                            scrollGestureId = -1;
                        }
                    }
                }


                // Redraws even when no page changed.
                invalidate();
                return true;
            }
        }


        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP))
        {
            if (scrollGesture)
            {
                // Lifting the scroll pointer before the threshold ends the swipe with no page
                // change.
                scrollGesture = false;
                scrollGestureId = -1;

                invalidate();
            }
            else if (clickGesture)
            {
                // The release position must fall on the same marker as the touch-down; tapping the
                // current page's marker does nothing.
                if (markerRect.contains((int) x, (int) y))
                {
                    int item = ((int) x - markerRect.left) / (markerRect.bottom - markerRect.top);

                    if (item == clickGestureItem)
                    {
                        if (item != which)
                        {
                            whichPrime = which;
                            which = clickGestureItem;

                            // The direction follows the jump: a lower index slides in from the
                            // left with sign 1, and a higher one with sign -1.
                            whichSign = clickGestureItem < whichPrime ? 1 : -1;
                            whichFraction = 1;

                            scrollAnimation();
                        }
                    }
                }


                // The click state is dropped whether or not it changed the page.
                clickGesture = false;
                clickGestureId = -1;
                clickGestureItem = -1;

                invalidate();
            }


            return true;
        }


        return true;
    }



    /**
     * Fits the current page's bitmap into the view, keeping its aspect ratio and centring it, and
     * during a transition draws the previous page shifted beside it. It then draws one ring per
     * page along the bottom, filling the current marker and shrinking the previous one as the
     * transition ends. Finally it stores the strip of markers in markerRect for hit tests. The two
     * orientation branches differ only in which bitmap array they use.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        // Masking the top four bits keeps the size non-negative.
        int width = getWidth() & 0x0fffffff;
        int height = getHeight() & 0x0fffffff;

        int whichImageWidth;
        int whichImageHeight;



        if (orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            // With no pages, or which past the end, nothing is drawn and the marker hit area is
            // cleared, so any touch-down starts a scroll.
            if (bitmapLand == null || which >= bitmapLand.length)
            {
                markerRect.set(0, 0, 0, 0);

                return;
            }


            // shrink markers when they don't fit the width
            markerSizeDensityScaled = (int) (markerSize * screenDensityScale);
            markerDistanceDensityScaled = (int) (markerDistance * screenDensityScale);
            scrollDistanceDensityScaled = (int) (scrollDistance * screenDensityScale);

            // The row needs (n - 1) steps plus one marker. Example at density 3 with 20 pages: 19
            // * 96 + 48 = 1872 exceeds 1080, so the gap drops to 36 and the swipe threshold to
            // 252. 19 * 84 + 48 = 1644 still exceeds it, so the markers shrink to 36.
            if ((bitmapLand.length - 1) * (markerDistanceDensityScaled + markerSizeDensityScaled) + markerSizeDensityScaled > width)
            {
                markerDistanceDensityScaled = (int) (markerDistance * screenDensityScale * 0.75F);
                scrollDistanceDensityScaled = (int) (scrollDistance * screenDensityScale * 0.75F);

                if ((bitmapLand.length - 1) * (markerDistanceDensityScaled + markerSizeDensityScaled) + markerSizeDensityScaled > width)
                {
                    markerSizeDensityScaled = (int) (markerSize * screenDensityScale * 0.75F);
                }
            }


            if (bitmapLand[which] != null && !bitmapLand[which].isRecycled())
            {
                whichImageWidth = bitmapLand[which].getWidth();
                whichImageHeight = bitmapLand[which].getHeight();


                // Comparing cross products avoids float ratios. A bitmap relatively taller than
                // the view is fitted to the height and centred horizontally; otherwise it is
                // fitted to the width and centred vertically. Example: 1000 x 2000 in a 1080 x
                // 1920 view gives 1,920,000 < 2,160,000, so it is drawn at 960 x 1920 with left
                // edge 60.
                if (whichImageWidth * height < width * whichImageHeight)
                {
                    whichImageWidth = whichImageWidth * height / whichImageHeight;
                    whichImageHeight = height;


                    rect.set((width - whichImageWidth) / 2, 0, (width + whichImageWidth) / 2, whichImageHeight);
                }
                else
                {
                    whichImageHeight = width * whichImageHeight / whichImageWidth;
                    whichImageWidth = width;


                    rect.set(0, (height - whichImageHeight) / 2, whichImageWidth, (height + whichImageHeight) / 2);

                }



                canvas.save();

                // The clip is set before the translation, so it stays on the fitted area and cuts
                // off whatever part of the sliding page lies outside it.
                canvas.clipRect(rect);
                // Shifts the current page by -whichFraction widths: one width right when a forward
                // transition starts, reaching its place at 0.
                canvas.translate(-whichFraction * (rect.right - rect.left), 0);

                canvas.drawBitmap(bitmapLand[which], null, rect, bitmapFilterDither);

                // Needs setTitleTextView to have been called; the caption is set only when the
                // current bitmap exists and is not recycled.
                title.setText(String.format(titleString, annotation[which]));


                canvas.restore();
            }


            // The previous page is drawn only mid-transition. Its shift, (whichSign -
            // whichFraction) widths, runs from 0 to whichSign, so it leaves on the side opposite
            // the one the new page came from. Example going forward: fraction -0.5 gives a shift
            // of -0.5 widths.
            if (whichFraction != 0 && whichPrime < bitmapLand.length && bitmapLand[whichPrime] != null && !bitmapLand[whichPrime].isRecycled())
            {
                whichImageWidth = bitmapLand[whichPrime].getWidth();
                whichImageHeight = bitmapLand[whichPrime].getHeight();


                if (whichImageWidth * height < width * whichImageHeight)
                {
                    whichImageWidth = whichImageWidth * height / whichImageHeight;
                    whichImageHeight = height;


                    rect.set((width - whichImageWidth) / 2, 0, (width + whichImageWidth) / 2, whichImageHeight);
                }
                else
                {
                    whichImageHeight = width * whichImageHeight / whichImageWidth;
                    whichImageWidth = width;


                    rect.set(0, (height - whichImageHeight) / 2, whichImageWidth, (height + whichImageHeight) / 2);

                }


                canvas.save();

                canvas.clipRect(rect);
                canvas.translate((whichSign - whichFraction) * (rect.right - rect.left), 0);

                canvas.drawBitmap(bitmapLand[whichPrime], null, rect, bitmapFilterDither);

                canvas.restore();
            }


            // The selection dot's radius is 4 dp smaller than the ring's.
            int markerRadius = markerSizeDensityScaled / 2;
            int selectRadius = markerRadius - (int) (4 * screenDensityScale);

            for (int i = 0; i < bitmapLand.length; i++)
            {
                // Centres the row: the first centre sits at half the width left over after (n - 1)
                // steps, and each later one a step further. Example: width 1080, 5 pages, step 96
                // gives centres 348, 444, 540, 636 and 732, on a line half a step above the
                // bottom.
                int cx = (width - (bitmapLand.length - 1) * (markerSizeDensityScaled + markerDistanceDensityScaled)) / 2 + (markerSizeDensityScaled + markerDistanceDensityScaled) * i;
                int cy = height - (markerSizeDensityScaled + markerDistanceDensityScaled) / 2;

                canvas.drawCircle(cx, cy, markerRadius, backgroundFill);
                canvas.drawCircle(cx, cy, markerRadius, primaryPaintStroke);


                if (i == which)
                {
                    // The current dot grows from nothing to full size as |whichFraction| falls to
                    // 0, while the previous page's dot shrinks, so only one dot shows at rest.
                    canvas.drawCircle(cx, cy, selectRadius * (1 - Math.abs(whichFraction)), primaryPaintFill);
                }
                else if (i == whichPrime)
                {
                    canvas.drawCircle(cx, cy, selectRadius * Math.abs(whichFraction), primaryPaintFill);
                }
            }


            // The hit strip spans n full steps, reaching half a step beyond the outer centres on
            // each side and one step up from the bottom; onTouchEvent divides by its height to
            // find the marker.
            markerRect.set((width - (markerSizeDensityScaled + markerDistanceDensityScaled) * bitmapLand.length) / 2, height - (markerSizeDensityScaled + markerDistanceDensityScaled), (width + (markerSizeDensityScaled + markerDistanceDensityScaled)  * bitmapLand.length) / 2, height);
        }
        else
        {
            // Portrait branch: the same steps as the landscape one, using bitmapPort.
            if (bitmapPort == null || which >= bitmapPort.length)
            {
                markerRect.set(0, 0, 0, 0);

                return;
            }


            // shrink markers when they don't fit the width
            markerSizeDensityScaled = (int) (markerSize * screenDensityScale);
            markerDistanceDensityScaled = (int) (markerDistance * screenDensityScale);
            scrollDistanceDensityScaled = (int) (scrollDistance * screenDensityScale);

            if ((bitmapPort.length - 1) * (markerDistanceDensityScaled + markerSizeDensityScaled) + markerSizeDensityScaled > width)
            {
                markerDistanceDensityScaled = (int) (markerDistance * screenDensityScale * 0.75F);
                scrollDistanceDensityScaled = (int) (scrollDistance * screenDensityScale * 0.75F);

                if ((bitmapPort.length - 1) * (markerDistanceDensityScaled + markerSizeDensityScaled) + markerSizeDensityScaled > width)
                {
                    markerSizeDensityScaled = (int) (markerSize * screenDensityScale * 0.75F);
                }
            }


            if (bitmapPort[which] != null && !bitmapPort[which].isRecycled())
            {
                whichImageWidth = bitmapPort[which].getWidth();
                whichImageHeight = bitmapPort[which].getHeight();


                if (whichImageWidth * height < width * whichImageHeight)
                {
                    whichImageWidth = whichImageWidth * height / whichImageHeight;
                    whichImageHeight = height;


                    rect.set((width - whichImageWidth) / 2, 0, (width + whichImageWidth) / 2, whichImageHeight);
                }
                else
                {
                    whichImageHeight = width * whichImageHeight / whichImageWidth;
                    whichImageWidth = width;


                    rect.set(0, (height - whichImageHeight) / 2, whichImageWidth, (height + whichImageHeight) / 2);

                }


                canvas.save();

                canvas.clipRect(rect);
                canvas.translate(-whichFraction * (rect.right - rect.left), 0);

                canvas.drawBitmap(bitmapPort[which], null, rect, bitmapFilterDither);

                title.setText(String.format(titleString, annotation[which]));

                canvas.restore();
            }


            if (whichFraction != 0 && whichPrime < bitmapPort.length && bitmapPort[whichPrime] != null && !bitmapPort[whichPrime].isRecycled())
            {
                whichImageWidth = bitmapPort[whichPrime].getWidth();
                whichImageHeight = bitmapPort[whichPrime].getHeight();


                if (whichImageWidth * height < width * whichImageHeight)
                {
                    whichImageWidth = whichImageWidth * height / whichImageHeight;
                    whichImageHeight = height;


                    rect.set((width - whichImageWidth) / 2, 0, (width + whichImageWidth) / 2, whichImageHeight);
                }
                else
                {
                    whichImageHeight = width * whichImageHeight / whichImageWidth;
                    whichImageWidth = width;


                    rect.set(0, (height - whichImageHeight) / 2, whichImageWidth, (height + whichImageHeight) / 2);
                }


                canvas.save();

                canvas.clipRect(rect);
                canvas.translate((whichSign - whichFraction) * (rect.right - rect.left), 0);

                canvas.drawBitmap(bitmapPort[whichPrime], null, rect, bitmapFilterDither);

                canvas.restore();
            }


            int markerRadius = markerSizeDensityScaled / 2;
            int selectRadius = markerRadius - (int) (4 * screenDensityScale);

            for (int i = 0; i < bitmapPort.length; i++)
            {
                int cx = (width - (bitmapPort.length - 1) * (markerSizeDensityScaled + markerDistanceDensityScaled)) / 2 + (markerSizeDensityScaled + markerDistanceDensityScaled) * i;
                int cy = height - (markerSizeDensityScaled + markerDistanceDensityScaled) / 2;


                canvas.drawCircle(cx, cy, markerRadius, backgroundFill);
                canvas.drawCircle(cx, cy, markerRadius, primaryPaintStroke);

                if (i == which)
                {
                    canvas.drawCircle(cx, cy, selectRadius * (1 - Math.abs(whichFraction)), primaryPaintFill);
                }
                else if (i == whichPrime)
                {
                    canvas.drawCircle(cx, cy, selectRadius * Math.abs(whichFraction), primaryPaintFill);
                }
            }


            markerRect.set((width - (markerSizeDensityScaled + markerDistanceDensityScaled) * bitmapPort.length) / 2, height - (markerSizeDensityScaled + markerDistanceDensityScaled), (width + (markerSizeDensityScaled + markerDistanceDensityScaled)  * bitmapPort.length) / 2, height);
        }
    }
}
