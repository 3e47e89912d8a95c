/*
 * Runs a JavaScript snippet inside a hidden WebView and lets it fill a shared list of Day entries
 * for a given year, either as holidays or as birthdays. The constructor wraps the snippet in a
 * loop that first calls scriptStarted and then repeats while waitForEvaluation returns true; this
 * object is exposed to the script under the name Calendar. Each call to setUpAsHoliday or
 * setUpAsBirthday releases one pass of the loop with its year and mode, and during that pass the
 * script calls the date helpers and addHoliday or addBirthday. abortEvaluation or destroy ends the
 * loop. Methods called from Java must pass the key given at construction, while methods called
 * from the script check shortKey instead.
 */
package com.cydario.calendar;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.GregorianCalendar;
import java.util.List;

public class JavaScriptDay
{
    /**
     * Fixed token written into the wrapper script; the script-side methods ignore calls that carry
     * any other value.
     */
    private static final int shortKey = 28051971;
    @SuppressWarnings ("PointlessBooleanExpression")
    private static final boolean log = false;
    private static final String TAG = "Calendar";

    private enum DayMode
    {
        Holiday,
        Birthday
    }

    /**
     * Must match the key argument of each Java-side control method, otherwise the call does
     * nothing or returns false.
     */
    private final long key;
    /**
     * Shared with the caller, who reads the entries the script adds.
     */
    private final List<Day> dayList;
    private final GregorianCalendar gregorianCalendar;

    private WebView webView = null;
    private DayMode dayMode = DayMode.Holiday;

    /**
     * These flags are read by the script's thread while other threads set them. startEvaluation
     * releases one pass, evaluation is true while a pass runs, and abort ends the loop.
     */
    private volatile boolean startEvaluation = false;
    private boolean scriptStarted = false;
    private volatile boolean evaluation = false;
    private volatile boolean abort = false;
    private boolean destroyed = false;
    /**
     * The year every date helper uses; it is set by setUpAsHoliday or setUpAsBirthday before a
     * pass.
     */
    private int year = 2000;

    public JavaScriptDay(Context context, List<Day> dayList, long key, String javaScript)
    {
        super();

        this.dayList = dayList;
        this.key = key;

        gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setFirstDayOfWeek(CalendarPrefs.getFirstDayOfWeek(context));

        // Initialize web view
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Makes the @JavascriptInterface methods callable from both the wrapper and the snippet
        // under the name Calendar.
        webView.addJavascriptInterface(this, "Calendar");
        webView.loadUrl("about:blank");
        webView.clearCache(true);

        setWebViewJavaScript(javaScript);
    }

    private void setWebViewJavaScript(String strJavaScript)
    {
        // On any failure here scriptStarted stays false, which the caller can detect through
        // hasScriptStarted.
        try
        {
            // From KitKat on, the script runs through evaluateJavascript after an empty page is
            // loaded; on older versions it is embedded in a script tag of the loaded page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                final String strHTML = "";
                // The snippet becomes the loop body, so it runs once per released pass; for
                // example, two setUpAsHoliday calls run it twice, each time with its own year.
                final String strJS = "Calendar.scriptStarted(" + shortKey + ");" +
                        "while (Calendar.waitForEvaluation(" + shortKey + ")) {" +
                        strJavaScript +
                        "}";

                webView.loadData(strHTML, "text/html; charset=UTF-8", null);
                webView.evaluateJavascript(strJS, null);
            }
            else
            {
                String strHTML = "<script type=\"text/javascript\">Calendar.scriptStarted(" + shortKey + ");" +
                        "while (Calendar.waitForEvaluation(" + shortKey + ")) {" +
                        strJavaScript +
                        "}" +
                        "</script>";

                webView.loadData(strHTML, "text/html; charset=UTF-8", null);
            }
        }
        catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignore)
        {
        }
    }

    public synchronized boolean hasScriptStarted(long key)
    {
        return (key == this.key) && scriptStarted;
    }

    public synchronized void abortEvaluation(long key)
    {
        if (key == this.key)
            abort = true;
    }

    public synchronized boolean isAborted(long key)
    {
        return (key == this.key) && abort;
    }

    /**
     * Sets evaluation from the Java side; waitForEvaluation clears it when the script returns to
     * the head of the loop.
     */
    public synchronized void evaluation(long key)
    {
        if (key == this.key)
            evaluation = true;
    }

    /**
     * Stays true from the start of a pass until the script calls waitForEvaluation again, so
     * polling it shows when a pass has finished.
     */
    public synchronized boolean isEvaluating(long key)
    {
        return (key == this.key) && evaluation;
    }

    /**
     * Sets the flag without taking the lock, so it can be called while another thread holds it,
     * for example during the sleep in destroy.
     */
    public void markUnsynchronizedAsDestroyed(long key)
    {
        if (key == this.key)
        {
            // Only marks as destroyed, the web view is left untouched.
            destroyed = true;
        }
    }

    /**
     * Sets abort, then sleeps 200 ms so the script thread, which polls every 10 ms in
     * waitForEvaluation, can see the flag and leave its loop before the WebView is destroyed. The
     * lock is held the whole time.
     */
    public synchronized void destroy(long key)
    {
        if (key == this.key)
        {
            // Abort any running script
            abort = true;

            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException ignore)
            {
            }

            if (webView != null)
            {
                try
                {
                    webView.getSettings().setJavaScriptEnabled(false);
                    webView.destroy();
                }
                catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignore)
                {
                }
                // Nulling the field makes a second destroy skip this block.
                webView = null;
            }

            destroyed = true;
        }
    }

    /**
     * Same as destroy(long), but waits the time the caller passes instead of 200 ms.
     */
    public synchronized void destroy(long key, long timeMillis)
    {
        if (key == this.key)
        {
            // Abort any running script
            abort = true;

            try
            {
                Thread.sleep(timeMillis);
            }
            catch (InterruptedException ignore)
            {
            }

            if (webView != null)
            {
                try
                {
                    webView.getSettings().setJavaScriptEnabled(false);
                    webView.destroy();
                }
                catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignore)
                {
                }
                webView = null;
            }

            destroyed = true;
        }
    }

    public synchronized boolean isDestroyed(long key)
    {
        return (key == this.key) && destroyed;
    }

    public synchronized void setUpAsHoliday(long key, int year)
    {
        if (key == this.key)
        {
            // Year and mode are stored before startEvaluation because the script thread begins the
            // pass as soon as it sees that flag.
            this.dayMode = DayMode.Holiday;
            this.year = year;
            startEvaluation = true;
        }
    }

    public synchronized void setUpAsBirthday(long key, int year)
    {
        if (key == this.key)
        {
            this.dayMode = DayMode.Birthday;
            this.year = year;
            startEvaluation = true;
        }
    }

    /**
     * The wrapper calls this once before its loop, so hasScriptStarted shows that the page
     * actually ran.
     */
    @JavascriptInterface
    public void scriptStarted(int lKey)
    {
        if (lKey == shortKey)
            scriptStarted = true;
    }

    /**
     * Runs on the script's thread and blocks it, polling every 10 ms, until a pass is released or
     * abort is set. Returning true runs the snippet once more; returning false ends the loop.
     */
    @JavascriptInterface
    public boolean waitForEvaluation(int lKey)
    {
        if (lKey == shortKey)
        {
            evaluation = false;
            while (!startEvaluation && !abort)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ignore)
                {
                }
            }
            boolean aborted;
            // Clearing startEvaluation makes each release run exactly one pass, and evaluation is
            // set only when the pass will actually run.
            synchronized (this)
            {
                startEvaluation = false;
                // Read the abort flag once so that the result is consistent
                aborted = abort;
                if (!aborted)
                    evaluation = true;
            }

            return !aborted;
        }
        else
        {
            return false;
        }
    }

    @JavascriptInterface
    public int getYear()
    {
        return year;
    }

    /**
     * month is 1-based as the script passes it and is converted to Calendar's 0-based month; the
     * result runs from 1 for Sunday to 7 for Saturday.
     */
    @JavascriptInterface
    public int getWeekday(int month, int day)
    {
        gregorianCalendar.clear();
        gregorianCalendar.set(year, month - 1, day);
        return gregorianCalendar.get(java.util.Calendar.DAY_OF_WEEK);
    }

    /**
     * For example, in year 2000 month 3, day 1 gives 61, because January adds 31 days and the leap
     * February adds 29.
     */
    @JavascriptInterface
    public int getDayOfYear(int month, int day)
    {
        gregorianCalendar.clear();
        gregorianCalendar.set(year, month - 1, day);
        return gregorianCalendar.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /**
     * Reverse of getDayOfYear with a 1-based result: in 2000, dayInYear 60 gives month 2, and
     * getDay gives day 29.
     */
    @JavascriptInterface
    public int getMonth(int dayInYear)
    {
        // clear() also resets the year, so the requested year is set again for leap years.
        gregorianCalendar.clear();
        gregorianCalendar.set(java.util.Calendar.YEAR, year);
        gregorianCalendar.set(java.util.Calendar.DAY_OF_YEAR, dayInYear);
        return gregorianCalendar.get(java.util.Calendar.MONTH) + 1;
    }

    @JavascriptInterface
    public int getDay(int dayInYear)
    {
        gregorianCalendar.clear();
        gregorianCalendar.set(java.util.Calendar.YEAR, year);
        gregorianCalendar.set(java.util.Calendar.DAY_OF_YEAR, dayInYear);
        return gregorianCalendar.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * A holiday added during a birthday pass sets abort, which skips this add and every later one
     * and makes the next waitForEvaluation end the loop.
     */
    @JavascriptInterface
    public void addHoliday(int month, int day, String name, boolean isHoliday)
    {
        if (dayMode == DayMode.Birthday)
            abort = true;

        if (!abort)
        {
            try
            {
                // Day receives a 0-based month; exceptions from building or adding it are
                // swallowed, so the script keeps running.
                Day newDay = new Day(month - 1, day, name, isHoliday);
                dayList.add(newDay);
            }
            catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignore)
            {
            }
        }
    }

    /**
     * Mirror of addHoliday: a birthday added during a holiday pass aborts the run.
     */
    @JavascriptInterface
    public void addBirthday(int month, int day, String name)
    {
        if (dayMode == DayMode.Holiday)
            abort = true;

        if (!abort)
        {
            try
            {
                Day newDay = new Day(month - 1, day, name);
                dayList.add(newDay);
            }
            catch (@SuppressWarnings ("CatchMayIgnoreException") Exception | Error ignore)
            {
            }
        }
    }

}
