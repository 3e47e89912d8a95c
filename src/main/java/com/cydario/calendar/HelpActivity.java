/*
 * Shows the app's bundled help page in a WebView and adds a find-on-page bar to the toolbar.
 * onCreate sets up the views and starts ReadHTML, which first shows a placeholder page. In the
 * background it reads help.html and moon.js from assets, then rewrites the HTML: it points the
 * start anchor at a stored location, inlines some icons as base64 PNG data URIs, swaps colours and
 * icon names for the dark theme, and uncomments small-screen sections. It then loads the result
 * against the drawable resource base URL. The toolbar's custom view switches between a single find
 * button (showOptionsMenu) and a search bar (showSearchDialog/hideSearchDialog), and
 * customMenuItems records which one is installed. HelpWebViewClient catches page links, opening
 * the tutorial or copying the moon script to the clipboard.
 */
package com.cydario.calendar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.GregorianCalendar;

/**
 * Help screen activity: a WebView of the rewritten help page, a custom toolbar view for searching,
 * and tooltips on long-press or hover.
 */
@SuppressWarnings("deprecation")
public class HelpActivity extends AppCompatActivity {
    private static final String TAG               = "Calendar";
    private static final String appName           = "Calendar";
    private static final String helpHTMLFilename  = "help.html";
    private static final String moonJavaScriptFilename  = "moon.js";
    /**
     * Base URL for the final page load, so image names left in the HTML, such as
     * src=ic_menu_cloud_text.png, resolve to the app's drawable resources.
     */
    private static final String baseURL           = "file:///android_res/drawable/";
    /**
     * Base URL used only for the placeholder page that is shown while the real page loads.
     */
    private static final String dummyBaseURL      = "file:///dummy/";
    /**
     * Placeholder HTML loaded in onPreExecute; its black text colour is switched to white for the
     * dark theme.
     */
    private static final String dummyString       = "<div style=\"color:#000000\"></div>";
    /**
     * SharedPreferences key for an anchor name; when the stored value is non-empty it replaces
     * "#top" in the help HTML.
     */
    public  static final String       LOCATION               = "HelpActivity:location";
    private static final boolean      log                    = false;
    private static final boolean      enforceSmallViewSearch = false;
    private              boolean      useDarkTheme           = false;
    private              int          colorScheme            = 0;
    /**
     * Pixels per dp, read in onCreate; the tooltip margins and vertical offset are multiplied by
     * it.
     */
    private              float        screenDensityScale     = 1f;
    @Nullable private    Toolbar      toolbar                = null;
    @Nullable private    ImageView    findOnPageItem         = null;
    @Nullable private    TextView     tooltipTextView        = null;
    @Nullable private    WebView      webView                = null;
    @Nullable private    ProgressBar  progressBar            = null;
    @NonNull  private    String       location               = "";
    /**
     * The page HTML: the placeholder during loading, the rewritten help page on success, and null
     * after a failed read.
     */
    @Nullable private    String       helpString             = null;
    /**
     * Text of moon.js; it stays empty until the background read succeeds and is copied when the
     * "moon" link is tapped.
     */
    @NonNull  private    String       moonJavaScriptString   = "";
    @Nullable private    TextView     searchDoneItem         = null;
    @Nullable private    View         searchSpaceItem        = null;
    @Nullable private    EditText     searchTextItem         = null;
    @Nullable private    TextView     searchResultItem       = null;
    @Nullable private    ImageView    searchForwardItem      = null;
    @Nullable private    ImageView    searchBackwardItem     = null;
    /**
     * True while the search bar is the toolbar's custom view; onConfigurationChanged touches the
     * search views only in that state.
     */
    private              boolean      customMenuItems        = false;

    /**
     * Generation number for tooltips: every show or dismiss increments it, and delayed actions run
     * only if it is unchanged.
     */
    private long tooltipCounter = 0;

    /**
     * Centres the tooltip horizontally on absoluteX and clamps it between 16dp from the left and
     * 16dp from the right edge of the WebView. Example with density 2, WebView width 1080 and
     * tooltip width 200, at absoluteX 1050: 1050-100=950, capped at 1080-200-32=848, and 848 is
     * above the 32 floor, so x is 848. The tooltip appears after 500 ms and hides 1500 or 4000 ms
     * after the call.
     */
    private void showTooltip(final int absoluteX, @NonNull final CharSequence tooltipText,
            final boolean shortTime) {
        if (webView == null) {
            return;
        }
        if (tooltipTextView == null) {
            return;
        }
        // Capturing the new count makes the runnables of any earlier tooltip stale, so an old hide
        // cannot close this tooltip early.
        tooltipCounter += 1;
        final long actionTooltipCounter = tooltipCounter;
        tooltipTextView.setText(tooltipText);
        // The tooltip is measured before it is shown so its width is known for the clamping below.
        tooltipTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        tooltipTextView.setX(Math.max(Math.min(absoluteX - tooltipTextView.getMeasuredWidth() / 2,
                webView.getWidth() - tooltipTextView.getMeasuredWidth() - 16F * screenDensityScale),
                16F * screenDensityScale));
        // Fixed vertical position of 24dp, independent of where the triggering view is.
        tooltipTextView.setY(24F * screenDensityScale);
        tooltipTextView.postDelayed(new Runnable() {
            public void run() {
                // Skipped when another showTooltip or dismissTooltip ran during the 500 ms delay.
                if (tooltipCounter == actionTooltipCounter) {
                    tooltipTextView.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
        tooltipTextView.postDelayed(new Runnable() {
            public void run() {
                // The hide delay is counted from the call, not from when the tooltip appears, so a
                // short tooltip is visible for about one second.
                if (tooltipCounter == actionTooltipCounter) {
                    tooltipTextView.setVisibility(View.GONE);
                }
            }
        }, (shortTime ? 1500 : 4000));
    }

    /**
     * Hides the tooltip at once; incrementing the counter also cancels any show or hide still
     * pending from showTooltip.
     */
    private void dismissTooltip() {
        if (tooltipTextView == null) {
            return;
        }
        tooltipCounter += 1;
        tooltipTextView.setVisibility(View.GONE);
    }

    /**
     * Sets the theme before inflating the layout so the views pick it up. If inflation fails in
     * any way, it shows an error snack and finishes. Otherwise it wires the toolbar, the WebView
     * and its find listener, then starts ReadHTML.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useDarkTheme = CalendarPrefs.getUseDarkTheme(this);
        colorScheme = CalendarPrefs.getColorScheme(this);
        setTheme(Calendar.getTheme(useDarkTheme, colorScheme));
        try {
            // Each failure branch below returns right after finish(), so the later setup never
            // runs on views that were never inflated.
            setContentView(R.layout.help_layout);
        } catch(@NonNull final InflateException exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
            return;
        } catch(@NonNull final Exception exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
            return;
        } catch(@NonNull final Error exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
            return;
        }

        // The flag is only added here and in onResume, never cleared.
        if(CalendarPrefs.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenDensityScale = displayMetrics.density;

        toolbar = findViewById(R.id.help_toolbar);
        setSupportActionBar(toolbar);

        // The navigation arrow closes the activity with the same left animation that the back key
        // uses in onKeyUp.
        toolbar.setNavigationIcon(useDarkTheme ? R.drawable.ic_menu_arrow_back_dark
                : R.drawable.ic_menu_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
                overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
            }
        });

        // The help content is English; other locales get a notice, which onPause cancels.
        if(!getString(R.string.calendar_language).equals("en_US")) {
            Snack.makeText(this, R.string.help_english_only_toast, Snack.Type.Custom).show();
        }

        // Load settings from preferences
        final SharedPreferences preferences = getSharedPreferences(
                appName, Context.MODE_PRIVATE);
        // Read before ReadHTML starts, because doInBackground uses it to choose the starting
        // anchor.
        location = preferences.getString(LOCATION, "");

        // WebView
        webView =  findViewById(R.id.help_webview);
        webView.setBackgroundColor(Calendar.getColor(this, useDarkTheme ?
                R.color.dark_background : R.color.light_background));
        final WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // JavaScript is enabled for the help page.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new HelpWebViewClient());
        // The find listener and the in-toolbar search bar need API 16; older versions use the
        // WebView's own find dialog (see showOptionsMenu).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.setFindListener(new WebView.FindListener() {
                @Override
                public void onFindResultReceived(final int activeMatchOrdinal,
                        final int numberOfMatches, final boolean isDoneCounting) {
                    if(searchResultItem == null) {
                        return;
                    }
                    // activeMatchOrdinal is zero-based, so one is added for display; the min()
                    // keeps a search with no hits at "0 of 0" instead of "1 of 0".
                    searchResultItem.setText(getString(R.string.general_search_result,
                            Math.min(activeMatchOrdinal + 1, numberOfMatches), numberOfMatches));
                }
            });
        }

        progressBar = findViewById(R.id.help_progress);

        tooltipTextView = findViewById(R.id.help_tooltip);

        // onPreExecute runs at once on this thread and uses webView and progressBar, so both must
        // be set before this line.
        new ReadHTML().execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        /* Hide the English-only snack */
        Snack.cancel(R.string.help_english_only_toast);
    }

    /**
     * Re-applies the narrow-width layout of the search bar when a configuration change reaches
     * this method; it returns early if setup in onCreate failed.
     */
    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(webView == null) {
            return;
        }

        if(customMenuItems) {
            // Below 400dp the done label is emptied and the spacer and result count are hidden,
            // matching the check in showSearchDialog.
            if(newConfig.screenWidthDp < 400) {
                searchDoneItem.setText("");
                searchSpaceItem.setVisibility(View.GONE);
                searchResultItem.setVisibility(View.GONE);
            } else {
                searchDoneItem.setText(R.string.general_search_done_allcaps);
                searchSpaceItem.setVisibility(View.VISIBLE);
                searchResultItem.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // colorScheme is re-read so that later custom toolbar views are inflated with the current
        // scheme.
        colorScheme = CalendarPrefs.getColorScheme(this);
        if(CalendarPrefs.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Closes the soft keyboard using the window token of the focused view; nothing happens if no
     * view has focus.
     */
    private void hideSoftKeyboard() {
        @Nullable final InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            View view = getCurrentFocus();
            if(view != null) {
                final IBinder windowToken = view.getWindowToken();
                if(windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        }
    }

    /**
     * Replaces the toolbar's find button with the search bar: a text field that searches as you
     * type, a result count, forward and backward buttons, and a done button that calls
     * hideSearchDialog. If building the bar fails, the activity finishes.
     */
    private void showSearchDialog() {
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
                // Do nothing
            }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                // Do nothing
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // Spans are stripped from the typed text before it is used as the search needle.
                EditableTools.removeSpans(s);
                final String needle = s.toString();
                if(webView != null) {
                    // Results arrive asynchronously in the FindListener set in onCreate, which
                    // updates the "x of y" count.
                    webView.findAllAsync(needle);
                }
                // Focus returns to the text field so typing can continue after each search and
                // after each forward or back tap.
                searchTextItem.requestFocus();
            }
        };
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch(v.getId()) {
                    case R.id.webviewsearch_done:
                        hideSearchDialog();
                        break;
                    case R.id.webviewsearch_forward:
                        if(webView != null) {
                            // findNext(true) moves to the next match and findNext(false) to the
                            // previous one; the FindListener updates the count.
                            webView.findNext(true);
                        }
                        searchTextItem.requestFocus();
                        break;
                    case R.id.webviewsearch_backward:
                        if(webView != null) {
                            webView.findNext(false);
                        }
                        searchTextItem.requestFocus();
                        break;
                }
            }
        };
        // A long press shows the view's content description as a tooltip centred on the view,
        // using the longer 4000 ms timeout.
        final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final int[] xy = { 0, 0 };
                v.getLocationOnScreen(xy);
                showTooltip(xy[0] + (v.getWidth() / 2), v.getContentDescription(), false);
                return true;
            }
        };
        // Hovering in or out clears any current tooltip, and entering shows a new one with the
        // short timeout.
        final View.OnHoverListener onHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(final View v, final MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ||
                        event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                    dismissTooltip();
                }
                if(event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                    final int[] xy = { 0, 0 };
                    v.getLocationOnScreen(xy);
                    showTooltip(xy[0] + (v.getWidth() / 2), v.getContentDescription(), true);
                }
                return true;
            }
        };

        // Set before the views exist; if building the bar fails, the activity finishes anyway.
        customMenuItems = true;

        // Turns off the current custom view (the find button) before the search layout replaces
        // it.
        hideOptionsMenu();

        try {
            final ActionBar supportActionBar = getSupportActionBar();

            final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
            final LinearLayout linearLayout = new LinearLayout(this);
            // The layout is inflated into a new LinearLayout, which fills the action bar as its
            // custom view.
            Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(useDarkTheme ?
                    R.layout.webviewsearchmenu_darklayout : R.layout.webviewsearchmenu_layout,
                    linearLayout, true);
            supportActionBar.setCustomView(linearLayout, layoutParams);
            supportActionBar.setDisplayShowCustomEnabled(true);

            final View view = supportActionBar.getCustomView();

            searchDoneItem = view.findViewById(R.id.webviewsearch_done);
            searchDoneItem.setOnClickListener(onClickListener);
            searchDoneItem.setOnLongClickListener(onLongClickListener);
            searchDoneItem.setOnHoverListener(onHoverListener);
            searchSpaceItem = view.findViewById(R.id.webviewsearch_space);

            searchTextItem = view.findViewById(R.id.webviewsearch_text);
            // The field background's colour filter is cleared on a mutated copy, so the change
            // does not reach other views sharing that drawable.
            searchTextItem.getBackground().mutate().clearColorFilter();
            searchTextItem.setHighlightColor(CalendarPrefs.getPrimaryAccentColor(this));
            searchTextItem.addTextChangedListener(textWatcher);

            searchResultItem = view.findViewById(R.id.webviewsearch_result);
            // Starts the count at "0 of 0" until the first search result arrives.
            searchResultItem.setText(getString(R.string.general_search_result, 0, 0));

            searchBackwardItem = view.findViewById(R.id.webviewsearch_backward);
            searchBackwardItem.setOnClickListener(onClickListener);
            searchBackwardItem.setOnLongClickListener(onLongClickListener);
            searchBackwardItem.setOnHoverListener(onHoverListener);
            searchForwardItem = view.findViewById(R.id.webviewsearch_forward);
            searchForwardItem.setOnClickListener(onClickListener);
            searchForwardItem.setOnLongClickListener(onLongClickListener);
            searchForwardItem.setOnHoverListener(onHoverListener);

            final Configuration configuration = getResources().getConfiguration();
            // Same narrow-width rule as onConfigurationChanged, applied once when the bar is first
            // built.
            if(configuration.screenWidthDp < 400) {
                searchDoneItem.setText("");
                searchSpaceItem.setVisibility(View.GONE);
                searchResultItem.setVisibility(View.GONE);
            }
        } catch(@NonNull final InflateException exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
        } catch(@NonNull final Exception exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
        } catch(@NonNull final Error exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
        }
    }

    /**
     * Removes the search bar, clears match highlights and the keyboard, and reinstalls the find
     * button. Resetting customMenuItems stops onConfigurationChanged from touching the search
     * views afterwards.
     */
    private void hideSearchDialog() {
        final ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayShowCustomEnabled(false);
        }

        if(webView != null) {
            webView.clearMatches();
        }

        toolbar.setVisibility(View.VISIBLE);

        hideSoftKeyboard();
        showOptionsMenu();

        customMenuItems = false;
    }

    /**
     * Installs the toolbar's find-on-page button as the custom view, with the same tooltip
     * behaviour as the search buttons. It is called from onCreateOptionsMenu and when search ends.
     * If inflation fails, the activity finishes.
     */
    private void showOptionsMenu() {
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch(v.getId()) {
                    case R.id.help_find_on_page:
                        if(webView != null) {
                            // On API 16+ the toolbar search bar is used; older versions fall back
                            // to the WebView's built-in find dialog.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                showSearchDialog();
                            } else {
                                webView.showFindDialog(null, true);
                            }
                        }
                        break;
                }
            }
        };
        final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final int[] xy = { 0, 0 };
                v.getLocationOnScreen(xy);
                showTooltip(xy[0] + (v.getWidth() / 2), v.getContentDescription(), false);
                return true;
            }
        };
        final View.OnHoverListener onHoverListener = new View.OnHoverListener() {
            @Override
            public boolean onHover(final View v, final MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ||
                        event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                    dismissTooltip();
                }
                if(event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
                    final int[] xy = { 0, 0 };
                    v.getLocationOnScreen(xy);
                    showTooltip(xy[0] + (v.getWidth() / 2), v.getContentDescription(), true);
                }
                return true;
            }
        };

        try {
            final ActionBar supportActionBar = getSupportActionBar();

            final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
            final LinearLayout linearLayout = new LinearLayout(this);
            Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate(useDarkTheme ?
                    R.layout.helpmenu_darklayout : R.layout.helpmenu_layout, linearLayout, true);
            supportActionBar.setCustomView(linearLayout, layoutParams);
            supportActionBar.setDisplayShowCustomEnabled(true);

            final View view = supportActionBar.getCustomView();

            findOnPageItem = view.findViewById(R.id.help_find_on_page);
            findOnPageItem.setOnClickListener(onClickListener);
            findOnPageItem.setOnLongClickListener(onLongClickListener);
            findOnPageItem.setOnHoverListener(onHoverListener);
        } catch(@NonNull final InflateException exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
        } catch(@NonNull final Exception exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
        } catch(@NonNull final Error exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
        }
    }

    /**
     * Turns off the custom view before showSearchDialog installs its own.
     */
    private void hideOptionsMenu() {
        final ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayShowCustomEnabled(false);
        }

        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the XML menu and then installs the custom find button. On any failure it shows an
     * error snack, finishes, and returns false so no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        super.onCreateOptionsMenu(menu);

        try {
            final MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(useDarkTheme ?
                    R.menu.help_darkmenu : R.menu.help_menu, menu);
        } catch(@NonNull final InflateException exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
            return false;
        } catch(@NonNull final Exception exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
            return false;
        } catch(@NonNull final Error exception) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error)
                        .show();
            } catch(@NonNull final Exception | Error exception0) {
                // Fail silently
            }
            finish();
            return false;
        }

        showOptionsMenu();

        return true;
    }

    /**
     * Back is consumed on key down and acted on in onKeyUp; the menu key and every other key are
     * reported as unhandled. All keys go unhandled if the WebView was never set up.
     */
    @Override
    public boolean onKeyDown(final int keyCode, @NonNull final KeyEvent event) {
        if(webView == null) {
            return false;
        }
        switch(keyCode) {
        case KeyEvent.KEYCODE_MENU:
            return false;
        case KeyEvent.KEYCODE_BACK:
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, @NonNull final KeyEvent event) {
        if(webView == null) {
            return false;
        }
        switch(keyCode) {
        case KeyEvent.KEYCODE_MENU:
            return false;
        case KeyEvent.KEYCODE_BACK:
            // Closes with the same left animation as the toolbar arrow, instead of going back
            // through the WebView's history.
            finish();
            overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
            return true;
        default:
            return false;
        }
    }

    /**
     * Loads the help page in three phases. On the UI thread it shows the progress bar and a
     * placeholder; in the background it reads and rewrites the assets; back on the UI thread it
     * loads the result.
     */
    private class ReadHTML extends AsyncTask<Integer, Void, Boolean> {
        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);

            // The placeholder gives the WebView a page with the theme's text colour before the
            // real page is ready.
            helpString = dummyString;
            if(useDarkTheme) {
                helpString = helpString.replaceAll("color:#000000", "color:#FFFFFF");
            }
            webView.loadDataWithBaseURL(dummyBaseURL, helpString, "text/html", "UTF-8", null);
        }

        @Override
        public Boolean doInBackground(@Nullable final Integer... params) {
            Drawable drawable;
            int resourceID;

            final AssetManager assetManager = getAssets();

            try {
                InputStream inputStream;

                /* Read text */
                final byte[] buffer = new byte[1024];
                inputStream = assetManager.open(helpHTMLFilename);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the asset in 1024-byte chunks until read() returns -1; toString then
                // decodes the bytes with the platform's default charset.
                for(int size = inputStream.read(buffer); size != -1; size = inputStream.read(buffer)) {
                    baos.write(buffer, 0, size);
                }
                baos.close();
                inputStream.close();
                helpString = baos.toString();

                /* Scroll to location */
                if(!location.isEmpty()) {
                    // Only the quoted value "#top" is replaced. For example, location "sync" turns
                    // every "#top" attribute value into "#sync".
                    helpString = helpString.replace("\"#top\"", "\"#" + location + "\"");
                }

                /* Read Moon JavaScript */
                inputStream = assetManager.open(moonJavaScriptFilename);
                final ByteArrayOutputStream moonJavaScriptByteArrayOutputStream =
                        new ByteArrayOutputStream();
                for(int size = inputStream.read(buffer); size != -1; size = inputStream.read(buffer)) {
                    moonJavaScriptByteArrayOutputStream.write(buffer, 0, size);
                }
                moonJavaScriptByteArrayOutputStream.close();
                inputStream.close();
                // Kept in a field for the "moon" link handler in HelpWebViewClient.
                moonJavaScriptString = moonJavaScriptByteArrayOutputStream.toString();

                /* Sync (text icon) */
                resourceID = useDarkTheme ? R.drawable.ic_menu_sync45_dark
                        : R.drawable.ic_menu_sync45_text;
                // Draws the icon at its intrinsic size into a transparent bitmap, encodes it as
                // PNG, and inlines it as a data URI in place of the unquoted src name. If memory
                // runs out, the original name stays and resolves through baseURL.
                try {
                    drawable = Calendar.getDrawable(HelpActivity.this, resourceID);

                    final int width = drawable.getIntrinsicWidth();
                    final int height = drawable.getIntrinsicHeight();

                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(canvas);

                    final ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, aByteArrayOutputStream);
                    final String dataString = "data:image/png;base64," + Base64.encodeToString(
                            aByteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    // The text variant and the plain sync icon below use the same dark drawable in
                    // the dark theme.
                    helpString = helpString.replace("src=ic_menu_sync_text.png",
                            "src='" + dataString + "'");
                } catch(@NonNull final OutOfMemoryError error) {
                    // Do nothing
                }

                /* Sync */
                resourceID = useDarkTheme ? R.drawable.ic_menu_sync45_dark
                        : R.drawable.ic_menu_sync45;
                try {
                    drawable = Calendar.getDrawable(HelpActivity.this, resourceID);

                    final int width = drawable.getIntrinsicWidth();
                    final int height = drawable.getIntrinsicHeight();

                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(canvas);

                    final ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, aByteArrayOutputStream);
                    final String dataString = "data:image/png;base64," + Base64.encodeToString(
                            aByteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    helpString = helpString.replace("src=ic_menu_sync.png",
                            "src='" + dataString + "'");
                } catch(@NonNull final OutOfMemoryError error) {
                    // Do nothing
                }

                /* Today */
                resourceID = useDarkTheme ? R.drawable.ic_menu_today_dark
                        : R.drawable.ic_menu_today;
                // Like the sync icons, but today's day of the month is painted over the calendar
                // icon so the help shows the current date.
                try {
                    drawable = Calendar.getDrawable(HelpActivity.this, resourceID);

                    final int width = drawable.getIntrinsicWidth();
                    final int height = drawable.getIntrinsicHeight();

                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                    // Text size is 40% of the icon height and the baseline sits at 65% of it. For
                    // a 48x48 icon with "12" measuring 20px, the size is 19.2, x is 0.5*(48-20)=14
                    // and y is 31.2.
                    paint.setTextSize(height * 0.4F);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(canvas);
                    paint.setColor(Calendar.getColor(HelpActivity.this, useDarkTheme
                            ? R.color.dark_icon : R.color.light_icon));
                    final String day = Integer.toString(new GregorianCalendar().get(
                            GregorianCalendar.DATE));
                    canvas.drawText(day, 0.5F * (width - paint.measureText(day)), 0.65F * height,
                            paint);

                    final ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, aByteArrayOutputStream);
                    final String dataString = "data:image/png;base64," + Base64.encodeToString(
                            aByteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    helpString = helpString.replace("src=ic_menu_today.png",
                            "src='" + dataString + "'");
                } catch(@NonNull final OutOfMemoryError error) {
                    // Do nothing
                }

                // Dark theme rewrites, whose order matters. Black text becomes white. Each icon
                // name still left as src=ic_menu_NAME.png gets a _dark suffix; inlined icons no
                // longer match because their src is quoted. Then _text_dark collapses to _dark.
                // For example, ic_menu_storage_text.png becomes ic_menu_storage_text_dark.png,
                // then ic_menu_storage_dark.png, and the mapping below turns it back into
                // ic_menu_storage_text.png.
                if(useDarkTheme) {
                    helpString = helpString.replaceAll("color:#000000", "color:#FFFFFF");
                    helpString = helpString.replaceAll("src=ic_menu_([a-z_]+)\\.png",
                            "src=ic_menu_$1_dark.png");
                    helpString = helpString.replaceAll("_text_dark\\.png", "_dark.png");
                    // An inline style of exactly color:#000000 was turned white above and is set
                    // back to black here, so those elements stay black in the dark theme.
                    helpString = helpString.replace("style=\"color:#FFFFFF\"",
                            "style=\"color:#000000\"");
                    helpString = helpString.replace("ic_menu_storage_dark.png",
                            "ic_menu_storage_text.png");
                    helpString = helpString.replace("ic_menu_cloud_dark.png",
                            "ic_menu_cloud_text.png");
                    helpString = helpString.replace("ic_menu_arrow_back_dark.png",
                            "ic_menu_arrow_back_text.png");
                    helpString = helpString.replace("ic_menu_arrow_forward_dark.png",
                            "ic_menu_arrow_forward_text.png");
                }

                /* Small screen enhancement */
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Pixel diagonal divided by 160 times density, which gives roughly inches. For
                // example, 1080x1920 at density 3: about 2203/480, or 4.6 inches, which is under
                // 7.
                final float diagonalInches = FloatMath.hypot(metrics.widthPixels, metrics.heightPixels) /
                        (DisplayMetrics.DENSITY_DEFAULT * metrics.density);
                if(diagonalInches < 7F) {
                    // Removing the comment markers makes the sections wrapped in <!--smallscreen
                    // ... smallscreen--> part of the page on small screens.
                    helpString = helpString.replaceAll("<!--smallscreen", "");
                    helpString = helpString.replaceAll("smallscreen-->", "");
                }
            } catch(@NonNull final Exception exception) {
                helpString = null;
            } catch(@NonNull final Error error ) {
                helpString = null;
            }

            return helpString != null;
        }

        /**
         * Runs on the UI thread. On success it swaps in the real page with baseURL so the
         * remaining relative icon names load from drawable resources. On failure the progress bar
         * stays visible.
         */
        @Override
        public void onPostExecute(final Boolean result) {
            if (result) {
                webView.loadDataWithBaseURL(baseURL, helpString, "text/html", "UTF-8", null);
                webView.invalidate();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles every link tapped in the help page, matching on the text after the last "/" only.
     */
    private class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            final int pos = url.lastIndexOf(File.separator);
            if (pos != -1) {
                url = url.substring(pos + 1);
            }

            // Opens the tutorial with a right-slide animation; if the activity cannot start, an
            // error snack is shown, but the animation call still runs.
            if (url.equals("tutorial")) {
                try {
                    startActivity(new Intent(HelpActivity.this, TutorialActivity.class));
                } catch(@NonNull final Exception | Error exception) {
                    Snack.makeText(HelpActivity.this, R.string.general_cannot_start_activity_toast,
                            Snack.Type.Error).show();
                }
                overridePendingTransition(R.anim.right_enter, R.anim.right_exit);
            } else if(url.equals("moon")) {
                try {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText(moonJavaScriptFilename,
                                    moonJavaScriptString));
                    final Snackbar snackbar = Snackbar.make(webView,
                            getString(R.string.help_copy_code_hint), Snackbar.LENGTH_LONG);
                    final View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(Calendar.getColor(HelpActivity.this,
                            useDarkTheme ? R.color.dark_dialog : R.color.light_background));
                    final TextView snackBarTextView =
                            snackBarView.findViewById(R.id.snackbar_text);
                    snackBarTextView.setTextColor(Calendar.getColor(HelpActivity.this,
                            useDarkTheme ? R.color.dark_primary_text : R.color.light_primary_text));
                    snackbar.show();
                } catch(@NonNull final Exception | Error exception) {
                    // Fail silently
                }
            }

            // Returning true for every URL means the WebView never navigates away from the help
            // page by itself; links other than "tutorial" and "moon" do nothing.
            return true;
        }
    }
}
