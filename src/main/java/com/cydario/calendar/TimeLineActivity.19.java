package com.cydario.calendar;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimeLineActivity extends AppCompatActivity
{/*timelineactivity*/

    private static final String[] readWriteCalendarPermission =
            new String[]{ Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };

    boolean useDarkTheme = false;
    int colorScheme = 0;

    private Toolbar toolbar;

    TimeLineView timeLineView;

    private ImageView findInCalendarItem;

    private ImageView syncLayersItem;
    private ImageView nextEventItem;
    private ImageView todayItem;

    private boolean imageButtonsShown;
    private boolean pasteImageButtonShown;

    private boolean customMenuItems;
    private boolean writeSettingsOnPause;

    Snackbar snackbarShown;

    private boolean writeLayersOnPause;

    AlertDialog alertDialogShown;

    private View dialogViewShown;

    enum SyncStatus { Enabled, Synchronizing, Problem, Disabled }

    SyncStatus syncStatus;

    Advancement advancement;

    private void showOptionsMenu()
    { /*showoptionsmenu*/
        View.OnClickListener onClickListener = new View.OnClickListener()
        {/*onclicklistener*/

            @Override
            public void onClick( View view )
            {/*onclick*/
                switch( view.getId() )
                {
                    case R.id.timeline_find_in_calendar:
                        timeLineView.cancelAllGestures();

                        // A failure while dismissing is ignored, and the reference is cleared
                        // either way.
                        if (snackbarShown != null)
                        {
                            try
                            {
                                if( snackbarShown.isShownOrQueued() )
                                    snackbarShown.dismiss();
                            }
                            catch( Exception | Error e )
                            {
                                  // Don't take any action
                            }
                            snackbarShown = null;
                        }

                        showSearchDialog();

                        break;

                    case R.id.timeline_sync_layers:
                        timeLineView.cancelAllGestures();

                        if (snackbarShown != null)
                        {
                            try
                            {
                                if( snackbarShown.isShownOrQueued() )
                                    snackbarShown.dismiss();
                            }
                            catch( Exception | Error e )
                            {
                                  // Don't take any action
                            }
                            snackbarShown = null;
                        }

                        switch( syncStatus )
                        {
                            case Enabled:

                                // A sync or a save-and-finish is already running while advancement
                                // is set, so a second tap does nothing.
                                if( advancement == null )
                                {
                                    final List<Layer> layerActiveList = timeLineView.getActiveLayerList();
                                    final List<Layer> layerPassiveList = timeLineView.getPassiveLayerList();

                                    // Synchronize active and passive layers alike
                                    Set<Long> calendarIdSet = new HashSet<>();
                                    calendarIdSet.addAll(Layer.getIdSet(layerActiveList));
                                    calendarIdSet.addAll(Layer.getIdSet(layerPassiveList));
                                    if( calendarIdSet.size() > 0 )
                                    {/*synchronize*/
                                        advancement = new Advancement( TimeLineActivity.this );
                                        advancement.setProgressStyle( 0 );

                                        // The sync icon on the progress dialog turns with the
                                        // rotate animation while the layers synchronize.
                                        Drawable drawable = Calendar.getDrawable( TimeLineActivity.this, R.drawable.ic_menu_sync45_dark );

                                        Animation animation = AnimationUtils.loadAnimation( TimeLineActivity.this, R.anim.rotate);

                                        advancement.setIndeterminateDrawable(drawable, animation);
                                        advancement.setCancelable( false );
                                        advancement.show();

                                        syncStatus = SyncStatus.Synchronizing;
                                        setSyncIcon();

                                        // The task works on deep copies so the view keeps its
                                        // current layers until every layer has synchronized; on
                                        // failure the copies are dropped and the old layers stay
                                        // in place.
                                        class Synchronize extends AsyncTask<Integer, Void, Boolean>
                                        {
                                            final ArrayList<Layer> layerActiveListClone;
                                            final ArrayList<Layer> layerPassiveListClone;

                                            Synchronize()
                                            {
                                                layerActiveListClone = new ArrayList<>();
                                                layerPassiveListClone = new ArrayList<>();
                                            }

                                            @Override
                                            public Boolean doInBackground(Integer... params)
                                            {
                                                // The lists are copied here, in the background, and
                                                // the copies are built before any layer
                                                // synchronizes.
                                                for( Layer layer : layerActiveList )
                                                    layerActiveListClone.add(layer.cloneRecursively());
                                                for( Layer layer : layerPassiveList )
                                                    layerPassiveListClone.add(layer.cloneRecursively());

                                                // The loops stop at the first layer that fails, so
                                                // later layers, passive ones included, are not
                                                // synchronized after a failure.
                                                boolean synchronizeSucceeded = true;
                                                for( Layer layer : layerActiveListClone )
                                                {
                                                    if( !synchronizeSucceeded )
                                                        break;
                                                    synchronizeSucceeded &= layer.synchronize(TimeLineActivity.this);
                                                }
                                                for( Layer layer : layerPassiveListClone )
                                                {
                                                    if( !synchronizeSucceeded )
                                                        break;
                                                    synchronizeSucceeded &= layer.synchronize(TimeLineActivity.this);
                                                }

                                                // This step runs only after a full success; a failed
                                                // run goes straight to onPostExecute.
                                                if( synchronizeSucceeded && advancement != null )
                                                    advancement.sleep();

                                                return synchronizeSucceeded;
                                            }/*doinbackground*/

                                            @Override
                                            public void onPostExecute( Boolean result )
                                            {
                                                if( advancement != null )
                                                    advancement.dismiss();
                                                // Clearing advancement lets the sync button and the
                                                // back key start new work, since both check for
                                                // advancement being null.
                                                advancement = null;

                                                if( result )
                                                {
                                                    // The copies replace the view's layers only when
                                                    // every layer synchronized.
                                                    timeLineView.setLayers( layerActiveListClone, layerPassiveListClone );
                                                    syncStatus = SyncStatus.Enabled;
                                                }
                                                else
                                                    syncStatus = SyncStatus.Problem;

                                                setSyncIcon();
                                            }/*onpostexecute*/
                                        }/*synchronize*/

                                        new Synchronize().execute();
                                    }/*synchronize*/
                                    else
                                    {
                                        int[] locationOnScreen = new int[]{ 0, 0 };
                                        view.getLocationOnScreen( locationOnScreen );

                                        // The tooltip is centred on the tapped icon. For example,
                                        // an icon at x = 100 with width 48 gives 100 + 24 = 124.
                                        showTooltip( locationOnScreen[ 0 ] + view.getWidth() / 2, getString( R.string.general_no_synchronized_layers ), false );
                                    }
                                }/*advancement == null*/
                                break;

                            case Problem:
                                int[] locationOnScreen = new int[]{ 0, 0 };
                                view.getLocationOnScreen( locationOnScreen );

                                showTooltip( locationOnScreen[ 0 ] + view.getWidth() / 2, getString( R.string.general_sync_layers_problem_short_label ), false );

                                // The state goes back to Enabled after the problem is shown once,
                                // so the next tap starts a new sync.
                                syncStatus = SyncStatus.Enabled;
                                setSyncIcon();

                                break;

                            case Disabled:

                                timeLineView.clearScrolledAndZoomedToToday();

                                SharedPreferences sharedPreferences = getSharedPreferences("Calendar", Context.MODE_PRIVATE);
                                // commit() writes the time synchronously, so it is stored before
                                // the permission request begins.
                                sharedPreferences.edit().putLong("TimeLineActivity:readWriteCalendarPermission", System.currentTimeMillis()).commit();

                                // Request the permissions directly unless a rationale should be shown first
                                if( !ActivityCompat.shouldShowRequestPermissionRationale( TimeLineActivity.this, Manifest.permission.READ_CALENDAR ) &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale( TimeLineActivity.this, Manifest.permission.WRITE_CALENDAR ) )
                                {/*request permission*/
                                    // Request code 0 is used for the calendar permissions both
                                    // here and after the rationale dialog.
                                    ActivityCompat.requestPermissions( TimeLineActivity.this, readWriteCalendarPermission, 0 );
                                }/*request permission*/
                                else
                                {/*explain why permission is needed*/
                                    AlertDialog.Builder builder = new AlertDialog.Builder( TimeLineActivity.this, Calendar.getAlertDialogTheme( useDarkTheme, colorScheme ) );

                                    builder.setMessage(R.string.calendar_read_write_calendar_message)
                                            .setCancelable( false )
                                            .setPositiveButton( R.string.general_OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // The dialog is closing, so the reference is dropped
                                            // before the request is made.
                                            alertDialogShown = null;
                                            ActivityCompat.requestPermissions( TimeLineActivity.this, readWriteCalendarPermission, 0 );
                                        }
                                    } );

                                    AlertDialog alert = builder.create();
                                    alert.setTitle( getString(R.string.calendar_permission_title) );

                                    // The dialog is stored before show(), and a failing show() is
                                    // ignored.
                                    alertDialogShown = alert;
                                    try
                                    {
                                        alert.show();
                                    }
                                    catch( Exception | Error e )
                                    {
                                          // Don't take any action
                                    }
                                }/*explain why permission is needed*/

                                break;
                        }/*switch*/

                        break;

                    case R.id.timeline_next_event:
                        timeLineView.cancelAllGestures();

                        // A pending event paste is cancelled before the view moves to the next
                        // event, and the normal buttons are restored.
                        if( timeLineView.isAwaitingEventSelection() )
                        {/*cancel event pasting process*/
                            timeLineView.cancelAwaitEventSelection();

                            if (snackbarShown != null)
                            {
                                try
                                {
                                    if( snackbarShown.isShownOrQueued() )
                                        snackbarShown.dismiss();
                                }
                                catch( Exception | Error e )
                                {
                                      // Don't take any action
                                }
                                snackbarShown = null;
                            }

                            if( pasteImageButtonShown )
                                hidePasteEventImageButtonAnimation();

                            showImageButtonAnimation();

                            showSearchAndSyncIcon();
                        }/*cancel event pasting process*/

                        // The current time is read once and passed as the start of the search.
                        long now = System.currentTimeMillis();

                        // Only active layers are searched, for events after the current time.
                        Layer.NextEvent nextEvent = Layer.getNextEvent( timeLineView.getActiveLayerList(), now, true );
                        if( nextEvent != null )
                            timeLineView.scrollAndZoomToEvent( nextEvent.event, nextEvent.recurrence );
                        else
                        {
                            int[] locationOnScreen = new int[]{ 0, 0 };
                            view.getLocationOnScreen( locationOnScreen );

                            showTooltip( locationOnScreen[ 0 ] + view.getWidth() / 2, getString( R.string.general_no_future_events ), false );
                        }

                        break;

                    case R.id.timeline_today:
                        timeLineView.cancelAllGestures();

                        timeLineView.scrollAndZoomToToday();

                        break;

                    default:
                        break;
                }
            }/*onclick*/
        };/*onclicklistener*/

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
        {/*onlongclicklistener*/
            @Override
            public boolean onLongClick( View view )
            {
                int[] locationOnScreen = new int[]{0, 0};
                view.getLocationOnScreen(locationOnScreen);

                // A long click shows the icon's content description as a tooltip and consumes the
                // click.
                showTooltip(locationOnScreen[0] + view.getWidth() / 2, view.getContentDescription(), false);

                return true;
            }/*onlongclick*/
        };/*onlongclicklistener*/

        View.OnHoverListener onHoverListener = new View.OnHoverListener()
        {/*onhoverlistener*/

            @Override
            public boolean onHover( View view, MotionEvent event )
            {/*onhover*/
                // Both entering and leaving dismiss the old tooltip; entering then shows a new one
                // for this view.
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
                    dismissTooltip();

                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER)
                {
                    int[] locationOnScreen = new int[]{0, 0};
                    view.getLocationOnScreen(locationOnScreen);

                    showTooltip(locationOnScreen[0] + view.getWidth() / 2, view.getContentDescription(), true);
                }
                return true;
            }/*onhover*/
        };/*onhoverlistener*/

        // Any failure to build the custom bar, whether an InflateException, another Exception or
        // an Error, shows the same message and finishes the activity.
        try
        {
            ActionBar actionBar = getSupportActionBar();
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            LinearLayout linearLayout = new LinearLayout(this);

            LayoutInflater layoutInflater = Calendar.getLayoutInflater( this, useDarkTheme, colorScheme );

            View view = layoutInflater.inflate(useDarkTheme ? R.layout.timelinemenu_darklayout : R.layout.timelinemenu_layout, linearLayout, true);

            actionBar.setCustomView( linearLayout, layoutParams );
            actionBar.setDisplayShowCustomEnabled( true );

            // The views are looked up in the custom view the action bar holds, not in the inflated
            // result.
            view = actionBar.getCustomView();

            findInCalendarItem = view.findViewById( R.id.timeline_find_in_calendar );
            findInCalendarItem.setOnClickListener( onClickListener );
            findInCalendarItem.setOnLongClickListener( onLongClickListener );
            findInCalendarItem.setOnHoverListener( onHoverListener );

            syncLayersItem = view.findViewById( R.id.timeline_sync_layers );
            syncLayersItem.setOnClickListener( onClickListener );
            syncLayersItem.setOnLongClickListener( onLongClickListener );
            syncLayersItem.setOnHoverListener( onHoverListener );
            // The sync icon is set as soon as its view exists, so it matches syncStatus from the
            // start.
            setSyncIcon();

            nextEventItem = view.findViewById( R.id.timeline_next_event );
            nextEventItem.setOnClickListener( onClickListener );
            nextEventItem.setOnLongClickListener( onLongClickListener );
            nextEventItem.setOnHoverListener( onHoverListener );

            todayItem = view.findViewById( R.id.timeline_today );
            todayItem.setOnClickListener( onClickListener );
            todayItem.setOnLongClickListener( onLongClickListener );
            todayItem.setOnHoverListener( onHoverListener );
            setTodayIcon();
        }/*try*/
        catch( InflateException e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                  // Don't take any action
            }

            finish();
        }
        catch( Exception e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            finish();
        }
        catch( Error e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            finish();
        }
    }/*showoptionsmenu*/

    private void hideOptionsMenu()
    {/*hideoptionsmenu*/
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
            actionBar.setDisplayShowCustomEnabled( false );

        // The toolbar is shown again after the custom bar is hidden.
        toolbar.setVisibility( View.VISIBLE );
    }/*hideoptionsmenu*/

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {/*oncreateoptionsmenu*/
        super.onCreateOptionsMenu( menu );

        try
        {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate( (useDarkTheme ? R.menu.timeline_darkmenu : R.menu.timeline_menu), menu );
        }/*try*/
        catch( InflateException e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            // Don't write the settings when finishing
            writeSettingsOnPause = false;

            finish();

            return false;
        }/*catch*/
        catch( Exception e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            // Don't write the settings when finishing
            writeSettingsOnPause = false;

            finish();

            return false;
        }
        catch( Error e )
        {
            try
            {
                Snack.makeText(this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
            }
            catch( Exception | Error ex )
            {
                // Don't take any action
            }

            // Don't write the settings when finishing
            writeSettingsOnPause = false;

            finish();

            return false;
        }/*catch*/

        // The custom icons are built only after the menu inflated.
        showOptionsMenu();

        return true;
    }/*oncreateoptionsmenu*/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys are not handled until the view exists.
        if( timeLineView == null )
            return false;

        switch( keyCode )
        {
            // Back is consumed on key down so the platform does not finish the activity itself;
            // onKeyUp does the handling.
            case KeyEvent.KEYCODE_BACK:
                return true;

            default:
                return timeLineView.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {/*onkeyup*/
        if( timeLineView == null )
            return false;

        switch (keyCode)
        {
            // Back first closes an open dialog view, then cancels a pending event selection, and
            // only then saves the layers and finishes.
            case KeyEvent.KEYCODE_BACK:
                if( dialogViewShown != null )
                    cancelDialogView();

                else if( timeLineView.isAwaitingEventSelection() )
                {
                    timeLineView.cancelAwaitEventSelection();

                    if (snackbarShown != null)
                    {
                        try
                        {
                            if( snackbarShown.isShownOrQueued() )
                                snackbarShown.dismiss();
                        }
                        catch( Exception | Error e )
                        {
                            // Don't take any action
                        }
                        snackbarShown = null;
                    }

                    if( pasteImageButtonShown )
                        hidePasteEventImageButtonAnimation();

                    showImageButtonAnimation();

                    showSearchAndSyncIcon();
                }/*cancelawaiteventselection*/

                else if( advancement == null )
                {
                    try
                    {
                        advancement = new Advancement( TimeLineActivity.this );
                        advancement.setProgressStyle( 0 );
                        advancement.setCancelable( false );
                        advancement.show();

                        class SaveLayersAndFinish extends AsyncTask<Integer, Void, Boolean>
                        {
                            boolean errorWhileWritingActive;
                            boolean errorWhileWritingPassive;

                            SaveLayersAndFinish()
                            {
                                errorWhileWritingActive = false;
                                errorWhileWritingPassive = false;
                            }

                            @Override
                            public Boolean doInBackground(Integer... params)
                            {
                                // Both lists are written even if the first write fails, and each
                                // failure gets its own error message.
                                errorWhileWritingActive |= !Layer.writeLayerList( TimeLineActivity.this, timeLineView.getActiveLayerList(), true, false );
                                errorWhileWritingPassive |= !Layer.writeLayerList( TimeLineActivity.this, timeLineView.getPassiveLayerList(), false, false );

                                return !errorWhileWritingActive && !errorWhileWritingPassive;
                            }/*doinbackground*/

                            @Override
                            public void onPostExecute( Boolean result )
                            {
                                if( errorWhileWritingActive )
                                    Snack.makeText(TimeLineActivity.this,
                                            getString(R.string.general_cannot_write_file_toast, "active.xml"),
                                            Snack.Type.Error).show();
                                if( errorWhileWritingPassive )
                                    Snack.makeText(TimeLineActivity.this,
                                            getString(R.string.general_cannot_write_file_toast, "passive.xml"),
                                            Snack.Type.Error).show();

                                if( advancement != null )
                                    advancement.dismiss();
                                advancement = null;

                                // The layers were just written, so the flag is cleared before
                                // finish() and they are not written again on pause.
                                writeLayersOnPause = false;

                                finish();
                            }/*onpostexecute*/
                        }/*saveandfinish*/

                        new SaveLayersAndFinish().execute();
                    }
                    catch( Exception | Error e )
                    {
                        // Don't take any action
                    }
                }/*not awaiting finish*/

                break;

            default:
                return timeLineView.onKeyUp(keyCode, event);
        }

        return true;
    }/*onkeyup*/

    /**
     * This drawer toggle can hold one action and runs it when the drawer next comes to rest.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle
    {
        private Runnable runnable = null;

        /**
         * Creates a new instance of the ActionBarDrawerToggle
         *
         * @param activity           The Activity hosting the drawer
         * @param drawerLayout       The DrawerLayout to link to the given Activity's ActionBar
         * @param toolbar            The Toolbar to use if you have an independent Toolbar
         * @param openDrawerContentDescRes A String resource to describe the "open drawer" action for accessibility
         * @param closeDrawerContentDescRes   A String resource to describe the "close drawer" action for accessibility
         */
        public SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes)
        {
            super( activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes );
        }

        /**
         * Only one action is kept; a later call replaces an earlier one that has not run yet.
         */
        public void runWhenIdle(Runnable runnable)
        {
            this.runnable = runnable;
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {/*onDrawerClosed*/
            super.onDrawerClosed(drawerView);
            invalidateOptionsMenu();
            syncState();

            // Opening or closing the drawer stops gestures, closes the search dialog when custom
            // items are shown and cancels a pending event paste.
            timeLineView.cancelAllGestures();

            if( customMenuItems )
                TimeLineActivity.this.hideSearchDialog();

            if( timeLineView.isAwaitingEventSelection() )
            {/*cancel event pasting process*/
                timeLineView.cancelAwaitEventSelection();

                if (snackbarShown != null)
                {
                    try
                    {
                        if( snackbarShown.isShownOrQueued() )
                            snackbarShown.dismiss();
                    }
                    catch( Exception | Error e )
                    {
                        // Don't take any action
                    }
                    snackbarShown = null;
                }

                if( pasteImageButtonShown )
                    hidePasteEventImageButtonAnimation();

                // The normal buttons come back 2000 ms later instead of at once.
                timeLineView.postDelayed( new Runnable()
                {/*run*/
                    @Override
                    public void run()
                    {
                        showImageButtonAnimation();
                    }
                }/*run*/, 2000 );
            }/*cancel event pasting process*/

            if( imageButtonsShown )
                hideLayerEventTaskImageButtonsAnimation();

            showSearchAndSyncIcon();

            TimeLineActivity.this.dismissTooltip();
        }/*onDrawerClosed*/

        @Override
        public void onDrawerOpened(View drawerView)
        {/*onDrawerOpened*/
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
            syncState();

            timeLineView.cancelAllGestures();

            if( customMenuItems )
                TimeLineActivity.this.hideSearchDialog();

            if( timeLineView.isAwaitingEventSelection() )
            {/*cancel event pasting process*/
                timeLineView.cancelAwaitEventSelection();

                if (snackbarShown != null)
                {
                    try
                    {
                        if( snackbarShown.isShownOrQueued() )
                            snackbarShown.dismiss();
                    }
                    catch( Exception | Error e )
                    {
                        // Don't take any action
                    }
                    snackbarShown = null;
                }

                if( pasteImageButtonShown )
                    hidePasteEventImageButtonAnimation();

                timeLineView.postDelayed( new Runnable()
                {/*run*/
                    @Override
                    public void run()
                    {
                        showImageButtonAnimation();
                    }
                }/*run*/, 2000 );
            }/*cancel event pasting process*/

            if( imageButtonsShown )
                hideLayerEventTaskImageButtonsAnimation();

            showSearchAndSyncIcon();

            TimeLineActivity.this.dismissTooltip();
        }/*onDrawerOpened*/

        @Override
        public void onDrawerStateChanged(int newState)
        {
            super.onDrawerStateChanged(newState);

            switch( newState )
            {
                case DrawerLayout.STATE_IDLE:

                    if( runnable != null )
                    {
                        // The action runs once and is then cleared, so later idle states do not
                        // repeat it.
                        runnable.run();
                        runnable = null;
                    }

                    break;
            }
        }
    }/*smoothactionbardrawertoggle*/

}/*timelineactivity*/
