/*
 * Wraps the platform progress dialog so that each setter, show, dismiss, cancel and lifecycle call
 * swallows any exception or error from the superclass. It also adjusts the dialog's built-in
 * views, looking them up by platform id names. The setters record the style, whether a message was
 * set and an optional animation in fields, and onStart reads them when the dialog is shown, so
 * they must be set before show. show also stamps the time when the style is spinner, and sleep
 * uses that stamp to keep a spinner on screen for at least half a second before the caller
 * dismisses it.
 */
package com.cydario.calendar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class Advancement extends ProgressDialog {
    private static final boolean log = false;
    private static final String TAG = "Calendar";

    /**
     * Local style codes passed to setProgressStyle; only STYLE_HORIZONTAL maps to the platform
     * horizontal style, and STYLE_NONE is shown as a spinner whose bar onStart then hides.
     */
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;
    public static final int STYLE_NONE = 2;

    /**
     * Fully qualified names of views inside the platform alert layout, resolved to ids with
     * getIdentifier in the constructor.
     */
    private static final String TOP_PANEL = "android:id/topPanel";
    private static final String CONTENT_PANEL = "android:id/contentPanel";
    private static final String CUSTOM_PANEL = "android:id/customPanel";
    private static final String PROGRESS_BAR = "android:id/progress";
    private static final String TITLE_DIVIDER = "android:id/titleDivider";
    private static final String SCROLL_VIEW = "android:id/scrollView";

    private final Context context;
    private final int topPanelId;
    private final int contentPanelId;
    private final int customPanelId;
    private final int progressBarId;
    private final int titleDividerId;
    private final int scrollViewId;
    /**
     * Pixels per density-independent pixel, used to convert the 9 dp padding adjustment in
     * onStart.
     */
    private final float screenDensityScale;

    /**
     * Defaults to spinner, so show stamps spinnerTimeStamp even if setProgressStyle is never
     * called.
     */
    private int style = STYLE_SPINNER;
    /**
     * Starts true and is cleared by either setMessage overload, even when the superclass call
     * fails or the message is empty; onStart centers the spinner only while it stays true.
     */
    private boolean noMessage = true;
    private Animation animation = null;
    /**
     * Uptime in milliseconds when show ran in spinner style, or 0 for other styles, which makes
     * sleep return at once.
     */
    private long spinnerTimeStamp = 0;

    /**
     * Minimum time in milliseconds a spinner stays visible when the caller uses sleep before
     * dismissing.
     */
    private static final long spinnerMinDuration = 500;

    public Advancement(Context context) {
        super(context, R.style.Dialog_Alert_Transparent);

        this.context = context;

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenDensityScale = metrics.density;
        // getIdentifier takes package and type from the fully qualified name, so both of those
        // arguments are null; a name that does not resolve yields 0, and each view looked up with
        // these ids is null-checked before use.
        topPanelId = resources.getIdentifier(TOP_PANEL, null, null);
        contentPanelId = resources.getIdentifier(CONTENT_PANEL, null, null);
        customPanelId = resources.getIdentifier(CUSTOM_PANEL, null, null);
        progressBarId = resources.getIdentifier(PROGRESS_BAR, null, null);
        titleDividerId = resources.getIdentifier(TITLE_DIVIDER, null, null);
        scrollViewId = resources.getIdentifier(SCROLL_VIEW, null, null);
    }

    @Override
    public void setProgressStyle(int style) {
        try {
            // Any style other than STYLE_HORIZONTAL, including STYLE_NONE, is handed to the
            // superclass as a spinner.
            super.setProgressStyle((style == STYLE_HORIZONTAL) ? ProgressDialog.STYLE_HORIZONTAL :
                    ProgressDialog.STYLE_SPINNER);
        }
        catch(Exception | Error error) {
            // do nothing
        }
        // Recorded even if the superclass call throws, since show and onStart branch on this local
        // value rather than the superclass style.
        this.style = style;
    }

    @Override
    public void setIndeterminateDrawable(Drawable d) {
        try {
            super.setIndeterminateDrawable(d);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    /**
     * Also stores an animation, which onStart starts on the progress bar only in spinner style.
     */
    public void setIndeterminateDrawable(Drawable d, Animation animation) {
        try {
            super.setIndeterminateDrawable(d);
        }
        catch(Exception | Error error) {
            // do nothing
        }
        this.animation = animation;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        try {
            super.setCancelable(cancelable);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        try {
            super.setCanceledOnTouchOutside(cancel);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    public void setTitle(int resId) {
        try {
            // Resolves the string through the context passed to the constructor.
            super.setTitle(context.getText(resId));
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            super.setTitle(title);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    public void setMessage(int resId) {
        try {
            super.setMessage(context.getText(resId));
        }
        catch(Exception | Error error) {
            // do nothing
        }
        noMessage = false;
    }

    @Override
    public void setMessage(CharSequence message) {
        try {
            super.setMessage(message);
        }
        catch(Exception | Error error) {
            // do nothing
        }
        noMessage = false;
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        try {
            super.setOnCancelListener(listener);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        try {
            super.setOnDismissListener(listener);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    @Override
    public void setMax(int max) {
        try {
            super.setMax(max);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    @Override
    public void setProgressNumberFormat(String format) {
        try {
            super.setProgressNumberFormat(format);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    @Override
    public void setProgress(int value) {
        try {
            super.setProgress(value);
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    @Override
    public void show() {
        try {
            super.show();
        }
        catch(Exception | Error error) {
            // do nothing
        }

        // record time so we only display the spinner for some minimum duration

        spinnerTimeStamp = (style == STYLE_SPINNER) ? SystemClock.uptimeMillis() : 0;
    }

    /**
     * Blocks the calling thread for whatever is left of spinnerMinDuration since show. For
     * example, shown at uptime 1000 and called at 1200 gives 500 - 200 = 300 ms of sleep, while a
     * call at 1700 gives -200 and returns at once. Non-spinner styles leave the stamp at 0, so
     * delay is -1 and nothing sleeps; an interrupt ends the sleep early.
     */
    public void sleep() {
        // if progress spinner is visible only for a short length of time, sleep remaining duration

        long delay = (spinnerTimeStamp > 0) ? (spinnerMinDuration - (SystemClock.uptimeMillis() -
                spinnerTimeStamp)) : -1;
        if(delay > 0) {
            try {
                Thread.sleep(delay);
            }
            catch(InterruptedException error) {
                // do nothing
            }
        }
    }

    /**
     * Before Lollipop the custom, content and top panels are hidden first, then the dialog is
     * dismissed. Lookups that find no view are skipped, and the two stages each swallow their own
     * failures, so the dismiss still runs if hiding fails.
     */
    public void dismiss() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                View customPanel = findViewById(customPanelId);
                if(customPanel != null) {
                    customPanel.setVisibility(View.GONE);
                }
                View contentPanel = findViewById(contentPanelId);
                if(contentPanel != null) {
                    contentPanel.setVisibility(View.GONE);
                }
                View topPanel = findViewById(topPanelId);
                if(topPanel != null) {
                    topPanel.setVisibility(View.GONE);
                }
            }
            catch(Exception | Error error) {
                // do nothing
            }
        }

        try {
            super.dismiss();
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    /**
     * Hides the same panels as dismiss before Lollipop, then calls the superclass cancel, each
     * stage swallowing its own failures.
     */
    public void cancel() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                View customPanel = findViewById(customPanelId);
                if(customPanel != null) {
                    customPanel.setVisibility(View.GONE);
                }
                View contentPanel = findViewById(contentPanelId);
                if(contentPanel != null) {
                    contentPanel.setVisibility(View.GONE);
                }
                View topPanel = findViewById(topPanelId);
                if(topPanel != null) {
                    topPanel.setVisibility(View.GONE);
                }
            }
            catch(Exception | Error error) {
                // do nothing
            }
        }

        try {
            super.cancel();
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }

    /**
     * Runs each time the dialog starts, after the superclass call, so the lookups here see the
     * dialog's inflated layout. Each adjustment has its own try, so one failing lookup does not
     * stop the rest.
     */
    public void onStart() {
        try {
            super.onStart();
        }
        catch(Exception | Error error) {
            // do nothing
        }

        // Before Lollipop, clears the icon and hides the divider under the title.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                setIcon(0);
            }
            catch(Exception | Error error) {
                // do nothing
            }
            try {
                View titleDivider = findViewById(titleDividerId);
                if(titleDivider != null) {
                    titleDivider.setVisibility(View.GONE);
                }
            }
            catch(Exception | Error error) {
                // do nothing
            }
        }

        // Branches on the local style recorded by setProgressStyle, which distinguishes STYLE_NONE
        // from a spinner.
        switch(style) {
            case STYLE_SPINNER: {

                // center progress spinner if no text message

                if(noMessage) {
                    try {
                        View progressBar = findViewById(progressBarId);
                        if (progressBar != null) {
                            // The cast assumes the bar's layout params are MarginLayoutParams; a
                            // ClassCastException is swallowed by the surrounding catch and the
                            // margins stay unchanged.
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                                    progressBar.getLayoutParams();

                            layoutParams.setMargins(0, 0, 0, 0);
                            progressBar.setLayoutParams(layoutParams);
                        }
                    }
                    catch (Exception | Error error) {
                        // do nothing
                    }
                }

                // rotate progress spinner with animation if one specified

                if(animation != null) {
                    try {
                        View progressBar = findViewById(progressBarId);
                        if (progressBar != null) {
                            // Started on every onStart, so showing the dialog again restarts the
                            // animation.
                            progressBar.startAnimation(animation);
                        }
                    }
                    catch (Exception | Error error) {
                        // do nothing
                    }
                }
                break;
            }
            case STYLE_HORIZONTAL: {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        View scrollView = findViewById(scrollViewId);
                        if (scrollView != null) {
                            // Shrinks the left padding of the message scroll view by 9 dp, clamped
                            // at zero: at density 2.0, a left padding of 24 px becomes 24 - 18 = 6
                            // px, while 10 px would become -8 and is clamped to 0.
                            int padding = scrollView.getPaddingLeft() - (int) (9 * screenDensityScale);
                            scrollView.setPadding(Math.max(padding, 0), scrollView.getPaddingTop(),
                                    scrollView.getPaddingRight(), scrollView.getPaddingBottom());
                        }
                    }
                    catch(Exception | Error error) {
                        // do nothing
                    }
                }
                break;
            }
            case STYLE_NONE: {
                try {
                    // The superclass shows STYLE_NONE as a spinner, so hiding the bar leaves only
                    // the title and message.
                    View progressBar = findViewById(progressBarId);
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                catch(Exception | Error error) {
                    // do nothing
                }
                break;
            }
        }
    }

    public void onStop() {
        try {
            super.onStop();
        }
        catch(Exception | Error error) {
            // do nothing
        }
    }
}
