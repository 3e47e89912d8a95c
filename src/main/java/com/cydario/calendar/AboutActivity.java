/*
 * Shows the app's About page in a WebView. A background task reads the head, body, change-log and
 * tail HTML assets, joins them into one page, and swaps it in for a blank placeholder. A custom
 * action-bar view replaces the options menu; its find button swaps in a search bar whose text
 * drives the WebView's asynchronous find, with backward, forward and done buttons and a result
 * count fed by the find listener. Long-press and hover on those buttons show a positioned tooltip,
 * where a counter cancels stale show and hide callbacks. Links clicked in the page are
 * intercepted: known names open a browser or mail chooser, and any other name is stored in shared
 * preferences before the help screen opens.
 */
package com.cydario.calendar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * About (activity)
 */
@SuppressWarnings("unused")
public class AboutActivity extends AppCompatActivity {

	/**
	 * Read in onCreate; it selects the dark layouts, menus and icons, and turns the black text
	 * color rule in the loaded HTML into white.
	 */
	private boolean useDarkTheme = false;
	private int colorScheme = 0;
	/**
	 * Pixels per dp, set in onCreate; showTooltip multiplies its 16 dp margins and 24 dp top
	 * offset by it.
	 */
	private float screenDensityScale = 1.0f;

	private Toolbar toolbar = null;
	private ImageView findOnPageItem = null;
	private TextView tooltipTextView = null;
	private WebView webView = null;
	private ProgressBar progressBar = null;

	/**
	 * Page currently loaded or being built; written by ReadHTML and set to null when reading the
	 * assets fails.
	 */
	private String aboutString = null;
	/**
	 * Body asset name; onCreate replaces this default with a string resource before ReadHTML
	 * starts.
	 */
	private String aboutHTMLFilename = "about.html";

	private TextView searchDoneItem = null;
	private View searchSpaceItem = null;
	private EditText searchTextItem = null;
	private TextView searchResultItem = null;
	private ImageView  searchForwardItem = null;
	private ImageView searchBackwardItem = null;
	/**
	 * True while the search bar is in the action bar, so onConfigurationChanged touches the search
	 * views only once showSearchDialog has assigned them.
	 */
	private boolean customMenuItems = false;
	/**
	 * Bumped by every show or dismiss; each delayed tooltip callback acts only if the counter
	 * still equals the value it captured, so a newer tooltip or a dismissal cancels older pending
	 * callbacks.
	 */
	private long tooltipCounter = 0;

	/**
	 * When false, the compact search bar is used only on screens narrower than 400 dp.
	 */
	private static final boolean enforceSmallViewSearch = false;
	private static final String headHTMLFilename   = "head.html";
	private static final String tailHTMLFilename   = "tail.html";
	private static final String changeLogHTMLFilename = "changelog.html";
	/**
	 * Base URL for the assembled page, so relative resource and link names in it resolve under the
	 * app's drawable resources.
	 */
	private static final String baseURL            = "file:///android_res/drawable/";
	/**
	 * Placeholder page and base shown while the assets load: an empty div with a black text rule,
	 * so the dark-theme replacement applies to it as well.
	 */
	private static final String dummyBaseURL       = "file:///dummy/";
	private static final String dummyString        = "<div style=\"color:#000000\"></div>";

	private static final String URI_WEB       = "https://www.vendor.example/";
	private static final String URI_PRIVACY   = "https://www.vendor.example/privacy/";
	private static final String URI_AGREEMENT = "https://www.vendor.example/agreement/";
	private static final String URI_EMAIL     = "mailto:devel@vendor.example";

	private static final String appName = "Calendar";
	/**
	 * Link names in the page; AboutWebViewClient compares the last path segment of a clicked URL
	 * against them.
	 */
	private static final String LOCATION_WEB       = "view_web_site";
	private static final String LOCATION_PRIVACY   = "view_privacy";
	private static final String LOCATION_AGREEMENT = "view_agreement";
	private static final String LOCATION_EMAIL     = "send_email";

	// log configuration
	private static final String TAG = "Calendar";
	private static final boolean log = false;


	/**
	 * onPreExecute runs on the UI thread and shows the progress bar and placeholder,
	 * doInBackground reads and assembles the assets, and onPostExecute loads the result. On
	 * failure nothing is loaded, so the placeholder and progress bar stay.
	 */
	private class ReadHTML extends AsyncTask<Integer, Void, Boolean> {

		@Override
		public void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			aboutString = dummyString;
			if (useDarkTheme) aboutString = aboutString.replaceAll("color:#000000", "color:#FFFFFF");
			webView.loadDataWithBaseURL(dummyBaseURL, aboutString, "text/html", "UTF-8", null);
		}

		@Override
		public Boolean doInBackground(Integer... param) {
			boolean success = false;
			AssetManager assets = getAssets();
			try {
				// One 1 KB buffer serves all four copy loops; each loop writes only the count
				// bytes just read, so bytes left over from an earlier read are never copied.
				byte[] buffer = new byte[1024];
				// read the head
				InputStream inHead = assets.open(headHTMLFilename);
				ByteArrayOutputStream outHead = new ByteArrayOutputStream();
				for (int count = inHead.read(buffer); count != -1; count = inHead.read(buffer)) outHead.write(buffer, 0, count);
				outHead.close();
				inHead.close();
				// read the tail
				InputStream inTail = assets.open(tailHTMLFilename);
				ByteArrayOutputStream outTail = new ByteArrayOutputStream();
				for (int count = inTail.read(buffer); count != -1; count = inTail.read(buffer)) outTail.write(buffer, 0, count);
				outTail.close();
				inTail.close();
				// convert the input streams to strings
				String headBody = outHead.toString();
				String tailBody = outTail.toString();
				// read the change log
				InputStream inChangeLog = assets.open(changeLogHTMLFilename);
				ByteArrayOutputStream outChangeLog = new ByteArrayOutputStream();
				for (int count = inChangeLog.read(buffer); count != -1; count = inChangeLog.read(buffer)) outChangeLog.write(buffer, 0, count);
				outChangeLog.close();
				inChangeLog.close();
				String changeLogBody = outChangeLog.toString();
				// read the About
				InputStream inBody = assets.open(aboutHTMLFilename);
				ByteArrayOutputStream outBody = new ByteArrayOutputStream();
				for (int count = inBody.read(buffer); count != -1; count = inBody.read(buffer)) outBody.write(buffer, 0, count);
				outBody.close();
				inBody.close();
				String body = outBody.toString("UTF-8");
				// assemble head, body, changelog and tail
				String pageHTML = headBody + body.replace("[TRIALVERSION]", "") + changeLogBody + tailBody;
				aboutString = pageHTML;
				// The pattern holds no regex metacharacters, so every literal occurrence of the
				// black color rule is swapped for white.
				if (useDarkTheme) aboutString = aboutString.replaceAll("color:#000000", "color:#FFFFFF");
			} catch (Exception ignore) {
				aboutString = null;
			} catch (Error ignore) {
				aboutString = null;
			}
			if (aboutString != null) success = true;
			return success;
		}

		@Override
		public void onPostExecute(Boolean success) {
			if (success) {
				// Loads the page against the real base URL instead of the placeholder base, so
				// relative names resolve; the progress bar is hidden only here.
				webView.loadDataWithBaseURL(baseURL, aboutString, "text/html", "UTF-8", null);
				webView.invalidate();
				progressBar.setVisibility(View.GONE);
			}
		}

	}


	/**
	 * Centers the tooltip on centerX, clamped to a 16 dp margin from both WebView edges, and
	 * places it 24 dp from the top. Example with density 2, WebView width 1080, tooltip width 200
	 * and centerX 1050: 1050 - 100 = 950, limited to 1080 - 200 - 32 = 848, then raised to at
	 * least 32, so x = 848. It appears after 500 ms and hides after 1.5 s or 4 s.
	 */
	private void showTooltip(int centerX, CharSequence text, boolean shortDelay) {
		if ((webView == null) || (tooltipTextView == null)) return;
		// Token captured by both callbacks; any later call here or to dismissTooltip changes the
		// counter and voids them.
		final long actionTooltipCounter = ++tooltipCounter;
		tooltipTextView.setText(text);
		tooltipTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tooltipTextView.setX(Math.max(Math.min(centerX - tooltipTextView.getMeasuredWidth() / 2, webView.getWidth() - tooltipTextView.getMeasuredWidth() - 16 * screenDensityScale), 16 * screenDensityScale));
		tooltipTextView.setY(24 * screenDensityScale);
		//
		tooltipTextView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tooltipCounter == actionTooltipCounter) tooltipTextView.setVisibility(View.VISIBLE);
			}
		}, 500L);
		tooltipTextView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tooltipCounter == actionTooltipCounter) tooltipTextView.setVisibility(View.GONE);
			}
		}, (shortDelay) ? 1500L : 4000L);
	}


	/**
	 * Bumping the counter stops pending show and hide callbacks from acting, and the tooltip is
	 * hidden at once.
	 */
	private void dismissTooltip() {
		if (tooltipTextView == null) return;
		++tooltipCounter;
		tooltipTextView.setVisibility(View.GONE);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the inflated views pick it up.
		useDarkTheme = CalendarPrefs.getUseDarkTheme(this);
		colorScheme = CalendarPrefs.getColorScheme(this);
		setTheme(Calendar.getTheme(useDarkTheme, colorScheme));
		// If the layout cannot be inflated, the cannot-inflate message is shown through Snack and
		// the activity finishes, returning before any findViewById runs against missing views.
		try {
			setContentView(R.layout.about_layout);
		} catch (InflateException ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
			return;
		} catch (Exception ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
			return;
		} catch (Error ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
			return;
		}

		if (CalendarPrefs.getKeepScreenOn(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		screenDensityScale = getResources().getDisplayMetrics().density;

		toolbar = findViewById(R.id.about_toolbar);
		setSupportActionBar(toolbar);
		// The navigation arrow closes with the same slide-left transition as the back key in
		// onKeyUp.
		toolbar.setNavigationIcon((useDarkTheme) ? R.drawable.ic_menu_arrow_back_dark : R.drawable.ic_menu_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
			}
		});

		webView = findViewById(R.id.about_webview);
		webView.setBackgroundColor(Calendar.getColor(this, (useDarkTheme) ? R.color.dark_background : R.color.light_background));
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new AboutWebViewClient());
		// The find listener needs API 16. The result shows min(active ordinal + 1, total) and the
		// total, so with no matches the ordinal 0 becomes min(1, 0) = 0 rather than 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.setFindListener(new WebView.FindListener() {
				@Override
				public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
					if (searchResultItem != null) searchResultItem.setText(getString(R.string.general_search_result, Math.min(activeMatchOrdinal + 1, numberOfMatches), numberOfMatches));
				}
			});
		}

		progressBar = findViewById(R.id.about_progress);
		tooltipTextView = findViewById(R.id.about_tooltip);

		// The body asset is named by a string resource, so the resources decide which body file is
		// read.
		aboutHTMLFilename = getString(R.string.calendar_about_html);
		// Started last, because onPreExecute uses webView and progressBar, which must already be
		// assigned.
		new ReadHTML().execute();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (webView == null) return;
		//
		if (customMenuItems) {
			if ((enforceSmallViewSearch) || (newConfig.screenWidthDp < 400)) {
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
		// Reread so the next inflation of the custom action-bar views uses the current scheme.
		colorScheme = CalendarPrefs.getColorScheme(this);
		if (CalendarPrefs.getKeepScreenOn(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * Needs the focused view's window token; it does nothing when no view has focus or the input
	 * service is missing.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			View focusView = getCurrentFocus();
			if (focusView != null) {
				IBinder windowToken = focusView.getWindowToken();
				if (windowToken != null) inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
			}
		}
	}


	// command interface for the search text item
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		// Every edit strips spans from the text and restarts a find over the whole query, then
		// returns focus to the field so typing continues.
		@Override
		public void afterTextChanged(Editable text) {
			// remove the spans from the editable
			EditableTools.removeSpans(text);

			if (webView != null) webView.findAllAsync(text.toString());
			searchTextItem.requestFocus();
		}

	};


	// command interface for the search menu items
	private View.OnClickListener searchMenuItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Done restores the options menu; backward and forward step through the WebView's
			// matches and return focus to the text field.
			switch (v.getId()) {
				case R.id.webviewsearch_done:
					hideSearchDialog();
					break;
				case R.id.webviewsearch_backward:
					if (webView != null) webView.findNext(false);
					searchTextItem.requestFocus();
					break;
				case R.id.webviewsearch_forward:
					if (webView != null) webView.findNext(true);
					searchTextItem.requestFocus();
					break;
			}
		}
	};


	// show tooltip View.OnLongClickListener
	private View.OnLongClickListener tooltipLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// Centers the tooltip on the view's on-screen x and uses its content description as
			// text with the long 4 s delay. Returning true consumes the long click.
			final int location[] = { 0, 0 };
			view.getLocationOnScreen(location);
			final int centerX = location[0] + view.getWidth() / 2;
			AboutActivity.this.showTooltip(centerX, view.getContentDescription(), false);
			return true;
		}
	};


	// show tooltip View.OnHoverListener
	private View.OnHoverListener tooltipHoverListener = new View.OnHoverListener() {
		@Override
		public boolean onHover(View view, MotionEvent event) {
			// Both hover enter and exit dismiss any tooltip, so leaving a view hides it at once;
			// enter then shows the short 1.5 s tooltip.
			if ((event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) || (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)) AboutActivity.this.dismissTooltip();
			if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) {
				final int location[] = { 0, 0 };
				view.getLocationOnScreen(location);
				final int centerX = location[0] + view.getWidth() / 2;
				AboutActivity.this.showTooltip(centerX, view.getContentDescription(), true);
			}
			return true;
		}
	};


	/**
	 * Sets the flag, drops the options view, and inflates the themed search bar into a new
	 * LinearLayout that fills the action bar, then wires its buttons. If inflation or lookup
	 * fails, the error message is shown and the activity finishes.
	 */
	private void showSearchDialog() {
		customMenuItems = true;
		hideOptionsMenu();
		try {
			ActionBar actionBar = getSupportActionBar();
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			LinearLayout customView = new LinearLayout(this);
			Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate((useDarkTheme) ? R.layout.webviewsearchmenu_darklayout : R.layout.webviewsearchmenu_layout, customView, true);
			actionBar.setCustomView(customView, layout);
			actionBar.setDisplayShowCustomEnabled(true);
			//
			View view = actionBar.getCustomView();
			searchDoneItem = view.findViewById(R.id.webviewsearch_done);
			searchDoneItem.setOnClickListener(searchMenuItemListener);
			searchDoneItem.setOnLongClickListener(tooltipLongClickListener);
			searchDoneItem.setOnHoverListener(tooltipHoverListener);
			searchSpaceItem = view.findViewById(R.id.webviewsearch_space);
			searchTextItem = view.findViewById(R.id.webviewsearch_text);
			// mutate() gives this field its own drawable state, so clearing the color filter does
			// not affect other views sharing the same background.
			searchTextItem.getBackground().mutate().clearColorFilter();
			searchTextItem.setHighlightColor(CalendarPrefs.getPrimaryAccentColor(this));
			searchTextItem.addTextChangedListener(searchWatcher);
			searchResultItem = view.findViewById(R.id.webviewsearch_result);
			// The count starts at zero until the first find result arrives.
			searchResultItem.setText(getString(R.string.general_search_result, 0, 0));
			searchBackwardItem = view.findViewById(R.id.webviewsearch_backward);
			searchBackwardItem.setOnClickListener(searchMenuItemListener);
			searchBackwardItem.setOnLongClickListener(tooltipLongClickListener);
			searchBackwardItem.setOnHoverListener(tooltipHoverListener);
			searchForwardItem = view.findViewById(R.id.webviewsearch_forward);
			searchForwardItem.setOnClickListener(searchMenuItemListener);
			searchForwardItem.setOnLongClickListener(tooltipLongClickListener);
			searchForwardItem.setOnHoverListener(tooltipHoverListener);
			//
			if ((enforceSmallViewSearch) || (getResources().getConfiguration().screenWidthDp < 400)) {
				searchDoneItem.setText("");
				searchSpaceItem.setVisibility(View.GONE);
				searchResultItem.setVisibility(View.GONE);
			}
		} catch (InflateException ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
		} catch (Exception ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
		} catch (Error ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
		}
	}


	/**
	 * Turns off the search custom view, clears the highlights, hides the keyboard and reinflates
	 * the options view; the flag is cleared last.
	 */
	private void hideSearchDialog() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayShowCustomEnabled(false);
		if (webView != null) webView.clearMatches();
		toolbar.setVisibility(View.VISIBLE);
		hideSoftKeyboard();
		showOptionsMenu();
		customMenuItems = false;
	}


	/**
	 * On API 16 and later the find button opens the custom search bar; older versions fall back to
	 * the WebView's own find dialog.
	 */
	private View.OnClickListener optionsMenuItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.about_find_on_page:
					if (webView == null) return;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						AboutActivity.this.showSearchDialog();
					} else {
						//noinspection deprecation
						webView.showFindDialog(null, true);
					}
					break;
			}
		}
	};


	/**
	 * Replaces the action bar's custom view with the themed menu layout and wires its find button.
	 * Called from onCreateOptionsMenu and again whenever hideSearchDialog closes the search bar.
	 */
	private void showOptionsMenu() {
		try {
			ActionBar actionBar = getSupportActionBar();
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			LinearLayout customView = new LinearLayout(this);
			Calendar.getLayoutInflater(this, useDarkTheme, colorScheme).inflate((useDarkTheme) ? R.layout.aboutmenu_darklayout : R.layout.aboutmenu_layout, customView, true);
			actionBar.setCustomView(customView, layout);
			actionBar.setDisplayShowCustomEnabled(true);
			findOnPageItem = actionBar.getCustomView().findViewById(R.id.about_find_on_page);
			findOnPageItem.setOnClickListener(optionsMenuItemListener);
			findOnPageItem.setOnLongClickListener(tooltipLongClickListener);
			findOnPageItem.setOnHoverListener(tooltipHoverListener);
		} catch (InflateException ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
		} catch (Exception ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
		} catch (Error ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
		}
	}


	/**
	 * Turns off the custom view but keeps the toolbar visible, so showSearchDialog can place its
	 * bar there.
	 */
	private void hideOptionsMenu() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayShowCustomEnabled(false);
		toolbar.setVisibility(View.VISIBLE);
	}


	/**
	 * Inflates the themed menu resource, then builds the custom options view. On failure it
	 * finishes and returns false, so no menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			getMenuInflater().inflate((useDarkTheme) ? R.menu.about_darkmenu : R.menu.about_menu, menu);
		} catch (InflateException ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
			return false;
		} catch (Exception ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
			return false;
		} catch (Error ignore) {
			try {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception | Error ignore1) {}
			finish();
			return false;
		}
		showOptionsMenu();
		return true;
	}


	/**
	 * Consumes the back key-down so the default back handling does not run, because onKeyUp
	 * handles it; before webView exists the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (webView == null) return false;
		//
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}


	/**
	 * Back finishes with the slide-left transition; other keys return false and keep their default
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (webView == null) return false;
		//
		if (keyCode != KeyEvent.KEYCODE_BACK) return false;
		finish();
		overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
		return true;
	}


	private class AboutWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps only the last path segment, so a link resolved against the base URL, such as
			// the drawable base plus view_privacy, yields view_privacy.
			int slashIndex = url.lastIndexOf(File.separator);
			String locationString = url;
			if (slashIndex != -1) locationString = locationString.substring(slashIndex + 1);
			if (locationString.equals(LOCATION_PRIVACY) || locationString.equals(LOCATION_AGREEMENT) || locationString.equals(LOCATION_WEB)) {
				Uri uri = null;
				if (locationString.equals(LOCATION_PRIVACY)) {
					uri = Uri.parse(URI_PRIVACY);
				} else if (locationString.equals(LOCATION_AGREEMENT)) {
					uri = Uri.parse(URI_AGREEMENT);
				} else {
					uri = Uri.parse(URI_WEB);
				}
				final Intent actionIntent = new Intent(Intent.ACTION_VIEW, uri);
				// Checks for a handler before opening the chooser; when none is found or starting
				// fails, an abort message is shown. Either way it returns true, so the WebView
				// never loads the link itself.
				if (getPackageManager().resolveActivity(actionIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(Intent.createChooser(actionIntent, getString(R.string.general_view_link_title)));
					} catch (ActivityNotFoundException ignore) {
						Snack.makeText(AboutActivity.this, R.string.general_view_link_abort_toast, Snack.Type.Error).show();
					} catch (Exception | Error ignore) {
						Snack.makeText(AboutActivity.this, R.string.general_view_link_abort_toast, Snack.Type.Error).show();
					}
				} else {
					Snack.makeText(AboutActivity.this, R.string.general_view_link_abort_toast, Snack.Type.Error).show();
				}
				return true;
			} else if (locationString.equals(LOCATION_EMAIL)) {
				Uri uri = Uri.parse(URI_EMAIL);
				final Intent actionIntent = new Intent(Intent.ACTION_SENDTO, uri);
				if (getPackageManager().resolveActivity(actionIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					try {
						startActivity(Intent.createChooser(actionIntent, getString(R.string.general_send_email_title)));
					} catch (ActivityNotFoundException ignore) {
						Snack.makeText(AboutActivity.this, R.string.general_send_email_abort_toast, Snack.Type.Error).show();
					} catch (Exception | Error ignore) {
						Snack.makeText(AboutActivity.this, R.string.general_send_email_abort_toast, Snack.Type.Error).show();
					}
				} else {
					Snack.makeText(AboutActivity.this, R.string.general_send_email_abort_toast, Snack.Type.Error).show();
				}
				return true;
			}
			// Any other segment is stored under HelpActivity:location in the preferences named
			// appName. commit() writes it synchronously before the help activity starts, which
			// then opens with a slide-right transition.
			SharedPreferences prefs = AboutActivity.this.getSharedPreferences(appName, Context.MODE_PRIVATE);
			prefs.edit().putString("HelpActivity:location", locationString).commit();
			try {
				AboutActivity.this.startActivity(new Intent(AboutActivity.this, HelpActivity.class));
			} catch (Exception | Error ignore) {
				Snack.makeText(AboutActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
			}
			AboutActivity.this.overridePendingTransition(R.anim.right_enter, R.anim.right_exit);
			return true;
		}
	}


}
