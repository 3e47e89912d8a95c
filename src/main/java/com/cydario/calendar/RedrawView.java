/*
 * Draws another view from the same view hierarchy onto this view's canvas, clipped to a closed
 * polygonal path placed around this view's centre. The id of the source view comes from the
 * RedrawView styleable attributes. onSizeChanged rebuilds the path for each new size, and onDraw
 * finds the source view on first use, applies the clip and calls that view's draw.
 */
package com.cydario.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.IdRes;

@SuppressWarnings({"unused", "UnusedDeclaration"})
public class RedrawView extends View {
    private static final boolean log = false;
    @SuppressWarnings("SpellCheckingInspection")
    private static final String TAG = "Calendar";

    @IdRes
    private int viewId = -1;

    // Looked up by id from the root view on the first draw and cached from then on.
    private View view = null;

    private final Path clipPath = new Path();

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        final float cx = w / 2.0f;
        final float cy = h / 2.0f;

        // One vertex for each unit step of angle from 0 to 359, placed at (cos+1)*cx and
        // (sin+1)*cy, so each offset from the centre is the half-width and half-height scaled by
        // cos and sin.
        clipPath.rewind();
        clipPath.moveTo((FloatMath.cos(0.0f) + 1.0f) * cx, (FloatMath.sin(0.0f) + 1.0f) * cy);
        for (float angle = 0.0f; angle < 360.0f; angle += 1.0f) {
            clipPath.lineTo((FloatMath.cos(angle) + 1.0f) * cx, (FloatMath.sin(angle) + 1.0f) * cy);
        }
        clipPath.close();
    }

    public RedrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RedrawView);
        // Index 0 of the styleable holds the source view id, and -1 is used when it is absent.
        viewId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
        // A software layer is needed because Canvas.clipPath is not supported on
        // hardware-accelerated canvases before API 18.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public RedrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RedrawView, defStyle, 0);
        viewId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public RedrawView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressWarnings({"SuspiciousNameCombination"})
    @Override
    public void onDraw(Canvas canvas) {
        // Clearing the top four bits keeps both sizes non-negative.
        final int w = getWidth() & 0x0fffffff;
        final int h = getHeight() & 0x0fffffff;
        if (view == null && viewId != -1) {
            final View rootView = getRootView();
            if (rootView != null) {
                view = rootView.findViewById(viewId);
            }
        }
        if (view != null) {
            // save and restore keep the clip from affecting later drawing on the same canvas.
            canvas.save();
            // Fallback used when onSizeChanged has not filled the path. It builds a coarser path
            // whose vertices after the start lie at angles 1, 46, 91 and so on up to 316, which is
            // eight lineTo calls.
            if (clipPath.isEmpty()) {
                final float cx = w / 2.0f;
                final float cy = h / 2.0f;

                clipPath.rewind();
                clipPath.moveTo((FloatMath.cos(0.0f) + 1.0f) * cx, (FloatMath.sin(0.0f) + 1.0f) * cy);
                for (float angle = 1.0f; angle < 360.0f; angle += 45.0f) {
                    clipPath.lineTo((FloatMath.cos(angle) + 1.0f) * cx, (FloatMath.sin(angle) + 1.0f) * cy);
                }
                clipPath.close();
            }
            // If clipping throws, the source view is still drawn, but without a clip.
            try {
                canvas.clipPath(clipPath);
            }
            catch (Exception | Error e) {
                // ignored
            }
            view.draw(canvas);
            canvas.restore();
        }
    }

}
