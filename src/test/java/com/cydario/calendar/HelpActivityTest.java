/*
 * Tests the help page reached from the time line's drawer, and the text and icon colours of the
 * help and about pages under the dark theme. The static helpers are also used by other tests in
 * the package. fromDrawer opens the drawer, taps an item and returns the intent it starts. page
 * polls until the HTML built in the background has been handed to loadDataWithBaseURL, then
 * returns it. asset reads a bundled asset as one string.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void drawerOpensHelpAtTimeLineWithImagesTutorialMoonAndSearch() throws Exception {
        // Drawer item 1 must start HelpActivity. The same intent then builds the activity, so it
        // opens where the drawer asked.
        Intent intent = fromDrawer(1);
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView webView = help.findViewById(R.id.help_webview);
        String page = page(help, R.id.help_webview);
        // The fragment target in the page decides which section it scrolls to: time_line and not
        // top.
        assertTrue("opens at the time line section", page.contains("\"#time_line\"") && !page.contains("\"#top\""));
        // The three toolbar icons named here must be embedded as base64 data URIs.
        // ic_menu_help.png stays a plain file name that resolves against the drawable base URL.
        assertTrue("icons inlined", page.contains("src='data:image/png;base64,") && !page.contains("src=ic_menu_today.png")
                && !page.contains("src=ic_menu_sync.png") && !page.contains("src=ic_menu_sync_text.png"));
        assertTrue(page.contains("src=ic_menu_help.png") && page.contains("color:#000000"));
        // On the default test screen the comment markers around the small-screen notes are
        // removed, so those notes become visible.
        assertFalse("small screen notes shown", page.contains("<!--smallscreen"));

        ShadowWebView shadow = shadowOf(webView);
        // The page's WebViewClient intercepts links to these file URLs under the drawable folder.
        // The tutorial link starts TutorialActivity, and the moon link copies the moon.js asset to
        // the clipboard.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_res/drawable/tutorial");
        assertEquals(TutorialActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_res/drawable/moon");
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(asset("moon.js"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The find button in the custom action bar view brings up a search text field.
        help.getSupportActionBar().getCustomView().findViewById(R.id.help_find_on_page).performClick();
        assertNotNull("search bar", help.getSupportActionBar().getCustomView().findViewById(R.id.webviewsearch_text));
    }

    @Test
    public void darkThemeTurnsTextWhiteAndIconsDark() throws Exception {
        // commit writes the preference synchronously, so it is stored before either activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_dark_theme", true).commit();
        String help = page(Robolectric.buildActivity(HelpActivity.class).setup().get(), R.id.help_webview);
        // Under the dark theme, white text and the _dark icon variants replace the default black
        // text and plain icons.
        assertTrue(help.contains("color:#FFFFFF") && !help.contains("color:#000000"));
        assertTrue(help.contains("src=ic_menu_help_dark.png") && !help.contains("src=ic_menu_help.png"));
        String about = page(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.about_webview);
        assertTrue(about.contains("color:#FFFFFF") && !about.contains("color:#000000"));
    }

    /** Starts the time line and taps the given item of its drawer; returns the intent it starts. */
    static Intent fromDrawer(int position) {
        // External storage must report mounted for the layer files to be written and read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartApp.writeLayers(RuntimeEnvironment.getApplication());
        TimeLineActivity timeLine = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        StartApp.idle();
        DrawerLayout drawer = timeLine.findViewById(R.id.timeline_drawerlayout);
        drawer.openDrawer(Gravity.START, false);
        ListView list = timeLine.findViewById(R.id.timeline_drawer);
        // The child view at the position is clicked, with the position passed as both position and
        // id.
        list.performItemClick(list.getChildAt(position), position, position);
        // the drawer closes frame by frame; its action starts once it is idle
        for (int i = 0; i < 100 && drawer.isDrawerVisible(Gravity.START); i++) {
            // idleFor advances the paused main looper clock, and computeScroll moves the drawer's
            // slide one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        StartApp.idle();
        // Returns null if the tap started nothing.
        return shadowOf(timeLine).getNextStartedActivity();
    }

    /** Waits for the page that the activity builds in the background and returns its HTML. */
    static String page(Activity activity, int webViewId) throws Exception {
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(webViewId));
        // The page counts as ready only once data has been loaded with the drawable base URL. Each
        // of up to 500 passes sleeps 10 ms of real time for the background work, then runs
        // whatever it posted to the main looper.
        for (int i = 0; i < 500 && !"file:///android_res/drawable/".equals(webView.getLastLoadDataWithBaseURL().baseUrl); i++) {
            Thread.sleep(10);
            StartApp.idle();
        }
        assertEquals("file:///android_res/drawable/", webView.getLastLoadDataWithBaseURL().baseUrl);
        // The progress view must be hidden by then; which id to check depends on whether the
        // activity is the help page or the about page.
        assertEquals(View.GONE, activity.findViewById(activity instanceof HelpActivity ? R.id.help_progress : R.id.about_progress).getVisibility());
        return webView.getLastLoadDataWithBaseURL().data;
    }

    static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
