/*
 * Robolectric test of the about screen, opened from the navigation drawer through
 * HelpActivityTest's helpers. It first checks that the page in the WebView is built from the head
 * asset, the about text with the app name and version, the change log and the tail asset, without
 * the trial marker. It then feeds pseudo-resource links to the WebView's client and checks that
 * each one starts an activity: an intent that carries the web or mail intent in its EXTRA_INTENT
 * extra, or HelpActivity with the chosen section stored in the "Calendar" preferences. Finally the
 * action bar's find button must show a search field.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void drawerOpensAboutWithVersionChangeLogAndLinks() throws Exception {
        // Drawer item 2 must lead to AboutActivity; the returned intent is then used to build that
        // activity.
        Intent intent = HelpActivityTest.fromDrawer(2);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String page = HelpActivityTest.page(about, R.id.about_webview);
        assertTrue("head, about, change log, tail", page.startsWith(HelpActivityTest.asset("head.html"))
                && page.contains("<h1>Calendar</h1>") && page.contains(BuildConfig.VERSION_NAME)
                && page.contains("Version history") && page.endsWith(HelpActivityTest.asset("tail.html")));
        assertFalse(page.contains("[TRIALVERSION]"));

        WebView webView = about.findViewById(R.id.about_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both intents get a handler before the links are clicked, so that resolving the web and
        // mail intents finds an activity to start.
        handles(about, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/")));
        handles(about, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:devel@vendor.example")));
        client.shouldOverrideUrlLoading(webView, "file:///android_res/drawable/view_web_site");
        // Each getNextStartedActivity call takes the oldest started intent, so the web link must
        // be clicked and read before the mail link.
        Intent web = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.vendor.example/", web.getDataString());
        client.shouldOverrideUrlLoading(webView, "file:///android_res/drawable/send_email");
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:devel@vendor.example", mail.getDataString());

        // The time_line link opens help and stores the section name under HelpActivity.LOCATION,
        // which HelpActivity reads.
        client.shouldOverrideUrlLoading(webView, "file:///android_res/drawable/time_line");
        assertEquals(HelpActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertEquals("time_line", about.getSharedPreferences("Calendar", Context.MODE_PRIVATE).getString(HelpActivity.LOCATION, ""));

        about.getSupportActionBar().getCustomView().findViewById(R.id.about_find_on_page).performClick();
        assertNotNull("search bar", about.getSupportActionBar().getCustomView().findViewById(R.id.webviewsearch_text));
    }

    /** Installs an app that handles the intent, as a device with a browser and a mail app has. */
    private static void handles(Context context, Intent intent) {
        // The ResolveInfo describes the handler through an ActivityInfo with a package and a class
        // name.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
