/*
 * Serves as the launch activity: onCreate picks the theme from CalendarPrefs, checks that external
 * storage and the app directory can be used, records the install source and the first start, and
 * turns calling-intent extras into TimeLineActivity keys in the shared preferences. It then holds
 * the splash screen for at least 500 ms and either builds the agreement layout or moves on to the
 * tutorial or the time line, finishing itself in both cases. The fields useDarkTheme and
 * colorScheme are filled first and read by every dialog built later. alertDialogShown links the
 * dialogs to onPause and onResume so a pending dialog comes back after the activity returns. The
 * public static helpers map a dark flag and a color scheme to styles, wrap contexts and inflaters
 * in those styles, and pick the API-level-specific way to load colors and drawables.
 */
package com.cydario.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class Calendar extends AppCompatActivity
{

    /**
     * TAG is also the name of the private shared-preferences file every flag here lives in, and it
     * is reused as globalTAG and appName, so changing it makes every stored key start over in a
     * new, empty file.
     */
    private static final String TAG = "Calendar";

    /**
     * Read from CalendarPrefs in onCreate and read again after trial preferences are copied; every
     * theme lookup and dialog in this activity uses these two fields, so they must be set before
     * agreementDialog, trialDialog or errorDialog runs.
     */
    private boolean useDarkTheme = false;
    /**
     * Values 0 to 3 select the blue, pink, purple and green styles in getTheme and
     * getAlertDialogTheme; any other value falls through to the plain default style.
     */
    private int colorScheme = 0;

    /**
     * Constant true, so agreementDialog always pads the inflated agreement view through
     * setFullScreenPadding.
     */
    private static final boolean agreementDialogFullScreen = true;

    /**
     * Converts 16 dp to whole pixels with the given density and puts it on all four sides, e.g.
     * density 2.0 gives 32 px and density 1.5 gives 24 px; the int cast truncates any fraction,
     * and a failing call leaves the view's padding as it was.
     */
    public static void setFullScreenPadding(View view, float density)
    {
        int padding = (int)(16f * density);
        try
        {
            view.setPadding(padding, padding, padding, padding);
        }
        catch (Exception | Error e)
        {
            // ignore un-catchable Exceptions and Errors
        }
    }


    /**
     * Overload for the framework builder: the style goes onto the builder's context, not onto the
     * builder, so the builder and anything else using that context see it; if anything throws, the
     * builder keeps its default theme.
     */
    public static void setAlertDialogBuilderTheme(@NonNull android.app.AlertDialog.Builder builder,
                                                  boolean useDarkTheme,
                                                  int colorScheme)
    {
        // apply app theme for dialog

        try
        {
            Context context = builder.getContext();
            context.setTheme(getAlertDialogTheme(useDarkTheme, colorScheme));
        }
        catch (Exception | Error e)
        {
            // ignore un-catchable Exceptions and Errors
        }

    }

    /**
     * Same as the framework overload, but for the AppCompat builder used by the dialogs in this
     * activity.
     */
    public static void setAlertDialogBuilderTheme(@NonNull AlertDialog.Builder builder,
                                                boolean useDarkTheme,
                                                int colorScheme)
    {
        // apply app theme for dialog

        try
        {
            Context context = builder.getContext();
            context.setTheme(getAlertDialogTheme(useDarkTheme, colorScheme));
        }
        catch (Exception | Error e)
        {
            // ignore un-catchable Exceptions and Errors
        }

    }
    /**
     * From API 23 the context version resolves the color against the context's theme; on older
     * releases the Resources call resolves it without a theme.
     */
    public static int getColor(@NonNull Context context, @ColorRes int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return context.getColor(color);
        }
        else
        {
            return context.getResources().getColor(color);
        }
    }

    /**
     * From API 21 Context.getDrawable applies the context's theme; older releases fall back to the
     * Resources call, which takes no theme.
     */
    @SuppressWarnings("RedundantSuppression")
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int drawable)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return context.getDrawable(drawable);
        }
        else
        {
            //noinspection deprecation
            return context.getResources().getDrawable(drawable);
        }
    }

    /**
     * The inflater is fetched from a ContextThemeWrapper rather than from the given context, so
     * views it inflates pick up the app style chosen by getTheme whatever theme the caller's
     * context has.
     */
    @NonNull
    public static LayoutInflater getLayoutInflater(@NonNull Context context,
                                                   boolean useDarkTheme,
                                                   int colorScheme)
    {
        return (LayoutInflater)(new ContextThemeWrapper(context, getTheme(useDarkTheme, colorScheme))).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Same wrapping as getLayoutInflater, so layouts inflated off the main thread get the same app
     * style.
     */
    @NonNull
    public static AsyncLayoutInflater getAsyncLayoutInflater(@NonNull Context context,
                                                             boolean useDarkTheme,
                                                             int colorScheme)
    {
        return new AsyncLayoutInflater(new ContextThemeWrapper(context, getTheme(useDarkTheme, colorScheme)));
    }

    /**
     * Returns true only below API 21 and only when one of the two permission XML paths exists; on
     * API 21 and above it is always false, and any exception while probing the files also yields
     * false.
     */
    public static boolean isSamsungWithMultiWindowButton()
    {
        boolean isSamsungWithMultiWindowButton = false;

        try
        {
            File multiWindowFile = new File("/etc/permissions/com.sec.android.app.multiwindow.xml");
            File multiWindowFile2 = new File("/system/etc/permissions/com.sec.android.app.multiwindow.xml");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                    isSamsungWithMultiWindowButton = multiWindowFile.exists() || multiWindowFile2.exists();
            }
        }
        catch (Exception | Error e)
        {
            // ignore un-catchable Exceptions and Errors
        }

        return isSamsungWithMultiWindowButton;
    }

    /**
     * Counts the activity as windowed only when both width and height in the window's layout
     * params differ from MATCH_PARENT; a null window, or one with only one dimension set, counts
     * as full screen.
     */
    public static boolean isMultiWindow(@NonNull Activity activity)
    {
        final Window window = activity.getWindow();
        final int windowWidth = window != null ? window.getAttributes().width : WindowManager.LayoutParams.MATCH_PARENT;
        final int windowHeight = window != null ? window.getAttributes().height : WindowManager.LayoutParams.MATCH_PARENT;

        return windowWidth != WindowManager.LayoutParams.MATCH_PARENT && windowHeight != WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * CLEAR_TOP removes activities above an existing tutorial instance; finish runs even after a
     * failed start, so this launch activity never stays on the back stack, and the user only sees
     * the error snack.
     */
    private void startTutorial()
    {
        Intent tutorialIntent = new Intent(this, TutorialActivity.class);
        tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try
        {
            startActivity(tutorialIntent);
        }
        catch (Exception | Error e)
        {
            Snack.makeText(this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
        }
        finish();
    }

    /**
     * Same pattern as startTutorial but for the time line, which is the normal destination once
     * the agreement and tutorial flags are both set.
     */
    private void startTimeLine()
    {
        Intent timeLineIntent = new Intent(this, TimeLineActivity.class);
        timeLineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try
        {
            startActivity(timeLineIntent);
        }
        catch (Exception | Error e)
        {
            Snack.makeText(this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
        }
        finish();
    }




    /**
     * Holds whichever AlertDialog trialDialog or errorDialog last showed; onPause dismisses it,
     * onResume shows it again, and each dialog button clears it before leaving, so a non-null
     * value means a dialog still awaits an answer.
     */
    private AlertDialog alertDialogShown = null;
    private AlertDialog agreementAlertDialogShown = null;

    /**
     * Installer package names compared in onCreate against the name PackageManager reports; each
     * match stores the matching INSTALLER_ value below.
     */
    public static final String ACTION_GOOGLE = "com.android.vending";
    public static final String ACTION_AMAZON = "com.amazon.venezia";
    public static final String ACTION_SAHARA = "com.wmode.sahara.appstore";

    public static final String INSTALLER_GOOGLE = "Google";
    public static final String INSTALLER_AMAZON = "Amazon";
    public static final String INSTALLER_SAHARA = "Sahara";
    /**
     * Stored when no installer name is reported, when it matches none of the three names, or when
     * the lookup throws.
     */
    public static final String INSTALLER_UNKNOWN = "UNKNOWN";

    public static final String COMPONENT = "com.cydario.calendar/com.cydario.calendar.Calendar";

    /**
     * Keys in the TAG preferences file: AGREEMENT is set true by the agree button, TUTORIAL
     * decides between tutorial and time line, FIRST_START_TIME is a wall-clock ms value with 0
     * meaning no start yet, TRIAL_DIALOG is when the trial dialog last showed, and INSTALLER is
     * the stored source.
     */
    public static final String AGREEMENT = "Calendar:agreement";
    public static final String TUTORIAL = "Calendar:tutorial";
    public static final String FIRST_START_TIME = "Calendar:firstStartTime";
    public static final String TRIAL_DIALOG = "Calendar:trialDialog";
    public static final String INSTALLER = "Calendar:installer";


    /**
     * Measured with SystemClock.uptimeMillis from just after super.onCreate, so changes to the
     * wall clock do not shorten or stretch the wait.
     */
    private static final long splashScreenMinDuration = 500; // milliseconds
    private static final boolean log = false;

    public static final String globalTAG = TAG;

    public static final boolean trialVersion = false;
    /**
     * 14 × 86,400,000 = 1,209,600,000 ms plus 300,000 ms gives 1,209,900,000 ms, compared in
     * trialDialog with CalendarTrial.getUsageTime.
     */
    public static final long trialPeriod = 14L * 24L * 60L * 60L * 1000L + 5L * 60L * 1000L; // 14 days plus 5 minutes in ms

    public static final String appName = TAG;
    public static final String URI_MARKET_CALENDAR = "market://details?id=com.cydario.calendar";
    public static final String URI_AMZN_CALENDAR = "amzn://apps/android?p=com.cydario.calendar";

    public static final String seedUUIDString = "91119bf4-354a-092c-45a7-10f3093d7342\n" +
                                                "ea4c3737-7859-6083-a8f9-5beaadafdfa1\n" +
                                                "aca13af9-fab7-22c0-b950-072a8feab7ba\n" +
                                                "51c831fb-a662-794b-d4cb-7bcaf103ba49";


    /**
     * Intent extras read in onCreate: a DURATION above 0 selects the time-slot path; otherwise ID,
     * UUID and RECURRENCE name one item to open in TimeLineActivity.
     */
    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_DURATION = "DURATION";
    public static final String EXTRA_RECURRENCE = "RECURRENCE";




    /**
     * The steps must run in this order: the theme is set before any dialog can appear, the storage
     * checks return early before anything is written to preferences, and the routing at the end
     * comes after the intent has been turned into TimeLineActivity keys that the next activity
     * reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken before any file or preference work, so the splash wait below subtracts the time
        // that work used.
        long splashScreenStartTime = SystemClock.uptimeMillis();


        // define theme

        useDarkTheme = CalendarPrefs.getUseDarkTheme(this);
        // Only the dark case calls setTheme here; in the light case the activity keeps the theme
        // it was started with while the splash shows.
        if (useDarkTheme)
        {
            setTheme(R.style.Theme_Dark_Logo);      // for splash screen
        }
        colorScheme = CalendarPrefs.getColorScheme(this);


        // check if external storage is available

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // errorDialog's OK button finishes the activity; the return skips all later steps, so
            // nothing is written to preferences and no activity is started.
            errorDialog();
            return;
        }


        // get app directory

        File appDir = ExternalStorage.getAppDirectory(this);

        // create app directory if necessary

        if (appDir != null && !appDir.exists())
        {
            // The mkdirs result is ignored; the check below finds a failure instead.
            appDir.mkdirs();
        }


        // check access to app directory

        if ((appDir == null) || (appDir.list() == null))
        {
            // File.list returns null when the path is not a directory or cannot be read, so this
            // one test catches a failed mkdirs and a directory without access alike.
            errorDialog();
            return;
        }


        // find out installation source

        String installationSource = INSTALLER_UNKNOWN;

        // The whole lookup sits in one try, so a NameNotFoundException or any other failure leaves
        // installationSource at INSTALLER_UNKNOWN.
        PackageManager packageManager = getPackageManager();
        try
        {
            String installerPackageName;

            // API 30 added getInstallSourceInfo and deprecated getInstallerPackageName, so the
            // older call is used only below R.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                installerPackageName = packageManager.getInstallSourceInfo(getPackageName()).getInstallingPackageName();    // since API30
            }
            else
            {
                //noinspection deprecation
                installerPackageName = packageManager.getInstallerPackageName(getPackageName());
            }

            // The reported name is null when no installing package is recorded for this app, in
            // which case the source stays UNKNOWN.
            if (installerPackageName != null)
            {
                if (installerPackageName.equals(ACTION_GOOGLE))
                {
                    installationSource = INSTALLER_GOOGLE;
                }
                else
                if (installerPackageName.equals(ACTION_AMAZON))
                {
                    installationSource = INSTALLER_AMAZON;
                }
                else
                if (installerPackageName.equals(ACTION_SAHARA))
                {
                    installationSource = INSTALLER_SAHARA;
                }
            }
        }
        catch (Exception | Error ignored)
        {

        }

        // Written on every launch with a synchronous commit, so the stored value always reflects
        // the current install rather than the first one.
        getSharedPreferences(Calendar.TAG, MODE_PRIVATE).edit().putString(Calendar.INSTALLER, installationSource).commit();


        // check if this is the first start of the app

        if (getSharedPreferences(Calendar.TAG, MODE_PRIVATE).getLong(Calendar.FIRST_START_TIME, 0) == 0L)
        {
            // if yes, save time and copy files of the trial version if available

            getSharedPreferences(Calendar.TAG, MODE_PRIVATE).edit().putLong(Calendar.FIRST_START_TIME, System.currentTimeMillis()).commit();

            // Runs only on the very first start because FIRST_START_TIME was committed just
            // before; if this copy is interrupted, the next launch sees a nonzero time and does
            // not copy again.
            if (CalendarTrial.isAvailable(this))
            {
                CalendarTrial.copyFiles(this);
                CalendarTrial.copyPreferences(this);

                // redefine theme
                useDarkTheme = CalendarPrefs.getUseDarkTheme(this);
                // The copied preferences may hold a different dark flag or color scheme, so both
                // fields are read again and the splash theme is reapplied.
                if (useDarkTheme)
                {
                    setTheme(R.style.Theme_Dark_Logo);  // for splash screen
                }
                colorScheme = CalendarPrefs.getColorScheme(this);
            }

        }


        // read and process calling intent
        // prepare TimeLineActivity to show a time slot or the specified task

        long duration = 0;
        // getIntent is null-checked so a start with no intent skips straight to the splash wait
        // and routing.
        Intent callingIntent = getIntent();
        if (callingIntent != null)
        {
            // check if a duration is given

            duration = callingIntent.getLongExtra(EXTRA_DURATION, 0);
            // Only a positive duration takes the time-slot path; 0, the default for a missing
            // extra, or a negative value falls to the item path.
            if (duration > 0)
            {
                // if yes, request is a time slot

                Configuration configuration = getResources().getConfiguration();
                // screenHeightDp is 0 when the height is undefined; then nothing is written and
                // the time line keeps its stored position, which also avoids a negative zoom from
                // the subtraction of 56.
                if (configuration.screenHeightDp > 0)
                {
                    // and set current time to upper area of view

                    final float scaleFactor = 0.75f;

                    // Example for a one-hour slot (3,600,000 ms) on a 656 dp screen: offsetTime is
                    // now minus 180,000 ms (5 %), zoomTime is (656 − 56) / 400 / 3,600,000 ×
                    // 86,400,000 = 36, offsetEventTask is 192 or 144 with the small-screen scale,
                    // and the item id, uuid and recurrence are overwritten so no earlier item
                    // request remains.
                    getSharedPreferences(TAG, MODE_PRIVATE).edit()
                                                                            .putLong("TimeLineActivity:offsetTime", System.currentTimeMillis() - (long)(duration * 0.05f))
                                                                            .putLong("TimeLineActivity:offsetEventTask", (long)(192.0f * (CalendarPrefs.getAdjustToSmallScreen(this) ? scaleFactor : 1.0f)))
                                                                            .putLong("TimeLineActivity:offsetTask", 0L)
                                                                            .putFloat("TimeLineActivity:zoomTime", (configuration.screenHeightDp - 56) / 400.0f / duration * 86400000.0f)
                                                                            .putBoolean("TimeLineActivity:scrolledAndZoomedToToday", false)
                                                                            .putLong("TimeLineActivity:eventTaskId", -1)
                                                                            .putString("TimeLineActivity:eventTaskUUID", "")
                                                                            .putInt("TimeLineActivity:eventRecurrence", -1)
                                                            .commit();
                }
            }
            else
            {
                // or the intent is a request to open a task with the specified id (and uuid)

                Bundle extras = callingIntent.getExtras();
                if (extras != null)
                {
                    // Each extra falls back to -1 or null when absent; Bundle.getInt returns 0
                    // when the key holds a value of another type, so a mistyped recurrence becomes
                    // 0, not -1.
                    long id = extras.containsKey(EXTRA_ID) ? extras.getLong(EXTRA_ID, -1) : -1;
                    String uuid = extras.containsKey(EXTRA_UUID) ? extras.getString(EXTRA_UUID) : null;
                    int recurrence =  extras.containsKey(EXTRA_RECURRENCE) ? extras.getInt(EXTRA_RECURRENCE) : -1 ;

                    // Both id and uuid are required, recurrence is optional; only the item keys
                    // and the today flag change, so the time line keeps its last offsets and zoom.
                    if (id != -1 && uuid != null)
                    {
                        getSharedPreferences(TAG, MODE_PRIVATE).edit()
                                                                                .putBoolean("TimeLineActivity:scrolledAndZoomedToToday", false)
                                                                                .putLong("TimeLineActivity:eventTaskId", id)
                                                                                .putString("TimeLineActivity:eventTaskUUID", uuid)
                                                                                .putInt("TimeLineActivity:eventRecurrence", recurrence)
                                                                .commit();
                    }
                }
            }
        }


        // keep splash screen visible for a minimum amount of time

        final long soFarSpend = SystemClock.uptimeMillis() - splashScreenStartTime;

        // Right after boot splashScreenStartTime is above 0, so the wait is 500 ms minus the time
        // spent, e.g. 120 ms spent gives a 380 ms sleep, and 500 ms or more gives no sleep;
        // Thread.sleep blocks the thread running onCreate for that long.
        long timeToWait = (splashScreenStartTime > 0) ? splashScreenMinDuration - soFarSpend : -1;

        if (timeToWait > 0)
        {
            try
            {
                Thread.sleep(timeToWait);
            }
            catch (InterruptedException ignored)
            {

            }
        }


        // Routing: without the agreement flag the agreement layout is built and waits for the
        // button; with it, the TUTORIAL flag picks the time line or the tutorial, and both finish
        // this activity.
        if (getSharedPreferences(TAG, MODE_PRIVATE).getBoolean(AGREEMENT, false))
        {
            if (getSharedPreferences(TAG, MODE_PRIVATE).getBoolean(TUTORIAL, false))
            {
                startTimeLine();
            }
            else
            {
                startTutorial();
            }
        }
        else
        {
            agreementDialog();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Dismissing the dialog avoids leaking a window when the activity goes to the background.
        // The field is kept so that onResume can show the dialog again.
        if (alertDialogShown != null)
        {
            try
            {
                alertDialogShown.dismiss();
            }
            catch (Exception | Error e)
            {
                // ignore un-catchable Exceptions and Errors
            }
        }
    }


    /**
     * Rebuilds the agreement layout under the new configuration only while
     * agreementAlertDialogShown is non-null; agreementDialog replaces the whole content view, so
     * nothing of the old layout is kept.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfiguration)
    {
        super.onConfigurationChanged(newConfiguration);

        if (agreementAlertDialogShown != null)
        {
            try
            {
                agreementAlertDialogShown.dismiss();
            }
            catch (Exception | Error e)
            {
                // ignore un-catchable Exceptions and Errors
            }
            agreementAlertDialogShown = null;
            agreementDialog();
        }
    }


    /**
     * A pending dialog takes priority: it is shown again and the return skips the agreement check,
     * so no agreement layout is drawn behind an error or trial dialog.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (alertDialogShown != null)
        {
            try
            {
                alertDialogShown.show();
            }
            catch (Exception | Error e)
            {
                // ignore un-catchable Exceptions and Errors
            }
            return;
        }

        // onResume follows onCreate, so on a first launch the agreement layout is built in
        // onCreate and again here; each call replaces the content view with a fresh one.
        if (!getSharedPreferences(TAG, MODE_PRIVATE).getBoolean(AGREEMENT, false))
        {
            agreementDialog();
        }
    }



    /**
     * setTheme comes before setContentView so the inflated layout uses the chosen style; the three
     * catch blocks behave the same, showing a snack and finishing, so the user never sees a
     * half-built agreement screen.
     */
    private void agreementDialog()
    {
        setTheme(getTheme(useDarkTheme, colorScheme));

        try
        {
            setContentView(R.layout.dialogonebutton_layout);
        }
        catch (InflateException e)
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (Exception | Error e1)
            {
                // ignore un-catchable Exceptions and Errors
            }
            finish();
            return;
        }
        catch (Exception e)
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (Exception | Error e1)
            {
                // ignore un-catchable Exceptions and Errors
            }
            finish();
            return;
        }
        catch (Error e)
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (Exception | Error e1)
            {
                // ignore un-catchable Exceptions and Errors
            }
            finish();
            return;
        }

        // These views come from the generic one-button dialog layout; title and button text are
        // set here, and the agreement text is added into dialogonebutton_main below.
        final TextView dialogTitle = findViewById(R.id.dialogonebutton_title);
        dialogTitle.setText(R.string.calendar_agreement_title);

        final TextView button = findViewById(R.id.dialogonebutton_button);
        button.setText(R.string.general_agree);
        // The agreement flag is committed before leaving, so the next launch skips this screen;
        // the TUTORIAL flag then chooses the destination, and both paths finish the activity.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // save that user has seen and agreed to the agreement

                getSharedPreferences(TAG, MODE_PRIVATE).edit().putBoolean(AGREEMENT, true).commit();

                if (getSharedPreferences(TAG, MODE_PRIVATE).getBoolean(TUTORIAL, false))
                {
                    startTimeLine();
                }
                else
                {
                    startTutorial();
                }
            }
        });

        final LinearLayout mainLayout = findViewById(R.id.dialogonebutton_main);

        // The spacer is adjusted only where isSamsungWithMultiWindowButton is true; the layout
        // listener recomputes it on every layout change, so resizing the window shows or hides it
        // again.
        if (isSamsungWithMultiWindowButton()) // with middle window button
        {
            final View spacer = findViewById(R.id.dialogonebutton_spacer);
            spacer.setVisibility(isMultiWindow(this) ? View.GONE : View.VISIBLE);
            mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View view,int left,int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    spacer.setVisibility(isMultiWindow(Calendar.this) ? View.GONE : View.VISIBLE);
                }
            });
        }

        try
        {
            // The inflater comes from the activity, whose theme was set above; inflating with a
            // null parent drops the root's layout_ attributes, so mainLayout.addView gives it
            // default layout params.
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View agreementBaseView = inflater.inflate(R.layout.agreement_layout, null);

            if (agreementDialogFullScreen)
            {
                setFullScreenPadding(agreementBaseView, getResources().getDisplayMetrics().density);
            }

            mainLayout.addView(agreementBaseView);

            // fill web view with head.html, agreement.html and tail.html

            fillAgreementDialog(agreementBaseView);
        }
        catch (InflateException e)
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (Exception | Error e1)
            {
                // ignore un-catchable Exceptions and Errors
            }
        }
        catch (Exception | Error e)
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch (Exception | Error e1)
            {
                // ignore un-catchable Exceptions and Errors
            }
        }
    }

    /**
     * Shows a placeholder and a progress bar at once, then reads head.html, agreement.html and
     * tail.html from assets off the main thread and loads their concatenation into the web view;
     * in dark mode every black color declaration is turned white.
     */
    private void fillAgreementDialog(View baseView)
    {
        WebView webView = baseView.findViewById(R.id.agreement_webview);
        webView.setBackgroundColor(getColor(this, useDarkTheme ? R.color.dark_background : R.color.light_background));

        ProgressBar progressBar = baseView.findViewById(R.id.agreement_progress);

        // A local class, so it captures webView, progressBar and the enclosing activity;
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread.
        class ReadHTML extends AsyncTask<Integer, Void, Boolean>
        {
            private String agreementString = null;

            /**
             * Placeholder wrapper loaded before the assets arrive; the locals with the same names
             * in doInBackground shadow these two.
             */
            private static final String tailString = "</div>";
            private static final String headString = "<div style=\"color:#000000\">";

            private static final String dummyBaseURL = "file:///dummy/";


            @Override
            public void onPreExecute()
            {
                // show progress while the agreement is read

                progressBar.setVisibility(View.VISIBLE);

                // display empty

                if (useDarkTheme)
                {
                    // replaceAll takes a regex, but this pattern has no special characters, so
                    // every literal black color in the string becomes white.
                    String htmlAgreementString = (headString + tailString).replaceAll("color:#000000", "color:#FFFFFF");
                    webView.loadDataWithBaseURL(dummyBaseURL, htmlAgreementString, "text/html", "UTF-8", null);
                }
                else
                {
                    webView.loadDataWithBaseURL(dummyBaseURL, headString + tailString, "text/html", "UTF-8", null);
                }
            }

            /**
             * Each asset is copied in 1024-byte chunks until read returns -1, and
             * ByteArrayOutputStream.toString decodes with the platform default charset; any
             * failure leaves agreementString null, so the task reports false.
             */
            @Override
            public Boolean doInBackground(Integer... params)
            {
                // read and return false or true depending from result
                AssetManager assets = getAssets();
                try
                {
                    InputStream inputStream;
                    ByteArrayOutputStream outputStream;
                    byte[] buffer = new byte[1024];
                    int length;

                    inputStream = assets.open("head.html");
                    outputStream = new ByteArrayOutputStream();
                    length = inputStream.read(buffer);
                    while (length!=-1)
                    {
                        outputStream.write(buffer, 0, length);
                        length = inputStream.read(buffer);
                    }
                    outputStream.close();
                    inputStream.close();
                    String headString = outputStream.toString();

                    inputStream = assets.open("tail.html");
                    outputStream = new ByteArrayOutputStream();
                    length = inputStream.read(buffer);
                    while (length!=-1)
                    {
                        outputStream.write(buffer, 0, length);
                        length = inputStream.read(buffer);
                    }
                    outputStream.close();
                    inputStream.close();
                    String tailString = outputStream.toString();

                    inputStream = assets.open("agreement.html");
                    outputStream = new ByteArrayOutputStream();
                    length = inputStream.read(buffer);
                    while (length!=-1)
                    {
                        outputStream.write(buffer, 0, length);
                        length = inputStream.read(buffer);
                    }
                    outputStream.close();
                    inputStream.close();
                    String bodyString = outputStream.toString();

                    // Assigned only after all three assets have been read, so a failure partway
                    // leaves the field null instead of holding part of the text.
                    agreementString = headString + bodyString + tailString;
                }
                catch (Exception | Error e)
                {
                    // ignore un-catchable Exceptions and Errors
                }

                return (agreementString != null);
            }

            @Override
            public void onPostExecute(Boolean result)
            {
                // On false nothing changes: the placeholder stays in the web view and the progress
                // bar stays visible.
                if (result)
                {
                    // update the UI

                    if (useDarkTheme)
                    {
                        String htmlAgreementString = agreementString.replaceAll("color:#000000", "color:#FFFFFF");
                        webView.loadDataWithBaseURL("file:///android_res/drawable/", htmlAgreementString, "text/html", "UTF-8", null);
                    }
                    else
                    {
                        webView.loadDataWithBaseURL("file:///android_res/drawable/", agreementString, "text/html", "UTF-8", null);
                    }

                    webView.invalidate();
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        new ReadHTML().execute();
    }


    /**
     * Within trialPeriod the dialog shows at most once per 18 h (64,800,000 ms since TRIAL_DIALOG)
     * and its OK leads to the time line, while other calls go straight there; past the period a
     * non-cancelable dialog is shown whose only button finishes the activity.
     */
    private void trialDialog()
    {
        long usageTime = CalendarTrial.getUsageTime(this);

        if (usageTime < trialPeriod)
        {
            // last shown trial dialog

            if ((System.currentTimeMillis() - getSharedPreferences(TAG, MODE_PRIVATE).getLong(TRIAL_DIALOG, 0L)) > 18L * 60L * 60L * 1000L) // min shown after 18 h
            {
                // save time

                getSharedPreferences(TAG, MODE_PRIVATE).edit().putLong(TRIAL_DIALOG, System.currentTimeMillis()).commit();

                // Trial version, still able to use

                AlertDialog.Builder builder = new AlertDialog.Builder(this, getAlertDialogTheme(useDarkTheme, colorScheme));
                // setCancelable(false) leaves the button as the only way out, so alertDialogShown
                // is always cleared by its handler rather than by a back press.
                builder.setCancelable(false)
                        .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, @SuppressWarnings("unused")  int id)
                            {
                                alertDialogShown = null;
                                startTimeLine();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(getString(R.string.calendar_trialversion_title));
                String remainString;

                // Picks the largest whole unit: 200,000,000 ms left gives 2 days, 5,000,000 ms
                // gives 0 days and 1 hour, 120,000 ms gives 2 minutes, and under 60,000 ms shows 0
                // minutes.
                long remain = trialPeriod - usageTime;
                int remainDays = (int)(remain / (24L * 60L * 60L * 1000L));
                if (remainDays > 0)
                {
                    remainString = getResources().getQuantityString(R.plurals.general_day, remainDays, remainDays);
                }
                else
                {
                    int remainHours = (int)(remain / (60L * 60L * 1000L));
                    if (remainHours > 0)
                    {
                        remainString = getResources().getQuantityString(R.plurals.general_hour, remainHours, remainHours);
                    }
                    else
                    {
                        int remainMinutes = (int)(remain / (60L * 1000L));
                        remainString = getResources().getQuantityString(R.plurals.general_minute, remainMinutes, remainMinutes);
                    }
                }
                alertDialog.setMessage(getString(R.string.calendar_trialversion_message1, remainString));
                alertDialog.setIcon(useDarkTheme ? R.drawable.ic_menu_warning_dark : R.drawable.ic_menu_warning_text);
                // Stored before show, so onPause and onResume can still dismiss and re-show the
                // dialog even if show throws here.
                alertDialogShown = alertDialog;
                try
                {
                    alertDialog.show();
                }
                catch (Exception | Error e)
                {
                    // ignore un-catchable Exceptions and Errors
                }
            }
            else
            {
                startTimeLine();
            }
        }
        else
        {
            // Trial version no longer usable

            AlertDialog.Builder builder = new AlertDialog.Builder(this, getAlertDialogTheme(useDarkTheme, colorScheme));
            builder.setCancelable(false)
                    .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id)
                        {
                            alertDialogShown = null;
                            finish();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getString(R.string.calendar_trialversion_title));
            alertDialog.setMessage(getString(R.string.calendar_trialversion_message2));
            alertDialog.setIcon(useDarkTheme ? R.drawable.ic_menu_error_dark : R.drawable.ic_menu_error_text);
            // Same as the in-period dialog: the field is set before show so the dialog survives
            // pausing and resuming until Cancel clears it.
            alertDialogShown = alertDialog;
            try
            {
                alertDialog.show();
            }
            catch (Exception | Error e)
            {
                // ignore un-catchable Exceptions and Errors
            }
        }
    }

    /**
     * Shown when external storage is not mounted or the app directory cannot be listed; it cannot
     * be cancelled, and OK clears alertDialogShown and finishes the activity.
     */
    private void errorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getAlertDialogTheme(useDarkTheme, colorScheme));
        builder.setCancelable(false)
                .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused")  int id)
                    {
                        alertDialogShown = null;
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(getString(R.string.calendar_abort_cannot_access_appdir_title));
        alertDialog.setMessage(getString(R.string.calendar_abort_cannot_access_appdir_message));
        alertDialog.setIcon(useDarkTheme ? R.drawable.ic_menu_error_dark : R.drawable.ic_menu_error_text);
        alertDialogShown = alertDialog;
        try
        {
            alertDialog.show();
        }
        catch (Exception | Error e)
        {
            // ignore un-catchable Exceptions and Errors
        }
    }



    /**
     * Example: (true, 2) gives the dark purple dialog style, (false, 7) gives the plain light one;
     * it is used with the builders here and by setAlertDialogBuilderTheme.
     */
    public static int getAlertDialogTheme(boolean darkTheme, int colorScheme)
    {
        int theme;
        switch (colorScheme)
        {
            case 0 : theme = darkTheme ? R.style.Theme_Material_AlertDialog_Dark_Blue:         R.style.Theme_Material_AlertDialog_Light_Blue; break;
            case 1 : theme = darkTheme ? R.style.Theme_Material_AlertDialog_Dark_Pink:         R.style.Theme_Material_AlertDialog_Light_Pink; break;
            case 2 : theme = darkTheme ? R.style.Theme_Material_AlertDialog_Dark_Purple:       R.style.Theme_Material_AlertDialog_Light_Purple; break;
            case 3 : theme = darkTheme ? R.style.Theme_Material_AlertDialog_Dark_Green:        R.style.Theme_Material_AlertDialog_Light_Green; break;
            default: theme = darkTheme ? R.style.Theme_Material_AlertDialog_Dark:               R.style.Theme_Material_AlertDialog_Light; break;
        }
        return theme;
    }

    /**
     * Same mapping as getAlertDialogTheme but to full activity styles; agreementDialog and both
     * inflater helpers use it, so a new color scheme needs a case in both methods.
     */
    public static int getTheme(boolean darkTheme, int colorScheme)
    {
        int theme;
        switch (colorScheme)
        {
            case 0 : theme = darkTheme ? R.style.Theme_Material_Dark_Blue:        R.style.Theme_Material_Light_Blue; break;
            case 1 : theme = darkTheme ? R.style.Theme_Material_Dark_Pink:        R.style.Theme_Material_Light_Pink; break;
            case 2 : theme = darkTheme ? R.style.Theme_Material_Dark_Purple:      R.style.Theme_Material_Light_Purple; break;
            case 3 : theme = darkTheme ? R.style.Theme_Material_Dark_Green:       R.style.Theme_Material_Light_Green; break;
            default: theme = darkTheme ? R.style.Theme_Material_Dark:             R.style.Theme_Material_Light; break;
        }
        return theme;
    }
}
