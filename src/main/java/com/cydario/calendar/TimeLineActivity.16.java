package com.cydario.calendar;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;

public class TimeLineActivity
  extends AppCompatActivity
  {
	boolean
		useDarkTheme = false;
	int
		colorScheme = 0;
  float
  	screenDensityScale = 1f;
  private float
  	listItemHeightSmall = 48;

  Advancement advancement;

  Snackbar snackbarShown;
  AlertDialog
  	alertDialogShown,
  	alertDialogShownPrime;
  private View dialogViewShown;
  private int
	  dialogShownWidthLandscape,
  	dialogShownWidthPortrait;
  private boolean dialogViewChanged;
  private OnDialogViewCanceled onDialogViewCanceledListener;
  PopupWindow popupWindowShown;

  private final ArrayList<TextFullHistoryInteger> notificationList;
  private ListView notificationListView;
  private final ArrayList<Attendee> attendeeList;
  private ListView attendeeListView;
  private final ArrayList<Attachment> attachmentList;
	private ListView attachmentListView;

	private Event clipboardEvent;

  TimeLineView timeLineView;
  private float
  	imageButtonVerticalOffsetFullScreen,
  	imageButtonVerticalOffsetWindow,
  	imageButtonVerticalOffset;
  private SnackbarBehavior imageButtonSnackbarBehavior;
  private RelativeLayout imageButtonRelativeLayout;
  private LinearLayout dialogRoot;
  private boolean imageButtonsShown;

  private TextView searchDoneItem;
  private View searchSpaceItem;
  private TextView searchResultItem;
  private boolean
  	customMenuItems;

  private boolean
  	writeSettingsOnPause,
  	writeLayersOnPause;

  private final BroadcastReceiver
  	broadcastReceiver;

  @Override
  public void onPause()
    {
    // The receiver may not be registered at this point; any failure to unregister is ignored so
    // that pause always finishes.
    try
      { unregisterReceiver(broadcastReceiver); }
    catch (Exception e)
      { }
    catch (Error e)
      { }

    super.onPause();

  	if ( writeSettingsOnPause )
	    {
	    // commit() writes synchronously so the saved position is on disk before the widget update
	    // below reads it. The event selection keys are reset to -1 or empty, so no event is
	    // reselected on the next start.
	    getSharedPreferences("Calendar", MODE_PRIVATE)
		    .edit()
         .putLong("TimeLineActivity:offsetTime", timeLineView.getTimeOffset())
         .putLong("TimeLineActivity:offsetEventTask", timeLineView.getEventTaskOffset())
         .putLong("TimeLineActivity:offsetTask", timeLineView.getTaskOffset())
         .putFloat("TimeLineActivity:zoomTime", timeLineView.getTimeZoom())
         .putBoolean("TimeLineActivity:scrolledAndZoomedToToday", timeLineView.isScrolledAndZoomedToToday())
         .putLong("TimeLineActivity:eventTaskId", -1)
         .putString("TimeLineActivity:eventTaskUUID", "")
         .putInt("TimeLineActivity:eventRecurrence", -1)
		    .commit();
	
	    if ( writeLayersOnPause )
	    	{
	      Layer.writeLayerList(this, timeLineView.getActiveLayerList(), true, true);
	      Layer.writeLayerList(this, timeLineView.getPassiveLayerList(), false, true);
	    	}
	    // Skipping the layer write applies to one pause only; the flag turns itself back on.
	    writeLayersOnPause = true;
	
	    // Without a clipboard event the stored copy is deleted, so the saved clipboard always
	    // matches memory.
	    if ( clipboardEvent != null )
		    clipboardEvent.writeClipboardEvent(this);
	    else
		    Event.deleteClipboardEvent(this);
	    }

    TimeLineWidgetProvider.forceWidgetUpdate(this);

    // The dialog view is taken out of the overlay or alert dialog but dialogViewShown is kept, so
    // the dialog can be shown again when the activity resumes.
    if ( dialogViewShown != null )
	    {
	    if ( dialogRoot.getChildCount() > 0 )
		    {
		    dialogRoot.setVisibility(View.GONE);
		    try
			    { dialogRoot.removeAllViews(); }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
		    timeLineView.setEnabled(true);
		    }

	    if ( alertDialogShown != null )
	    	{
		    try
			    {
			    // The view has to be detached from the alert dialog's container before dismissing,
			    // so that it can be attached to a new parent later.
			    ViewParent parent = dialogViewShown.getParent();
			    if ( parent instanceof FrameLayout )
				    ((FrameLayout) parent).removeAllViews();
			    else if ( parent instanceof LinearLayout )
				    ((LinearLayout) parent).removeAllViews();
			    else if ( parent instanceof RelativeLayout )
				    ((RelativeLayout) parent).removeAllViews();
			    }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
		    try
			    { alertDialogShown.dismiss(); }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
		    alertDialogShown = null;
		    timeLineView.setEnabled(true);
	    	}
	    }

    if ( snackbarShown != null )
      {
      try
        {
        if ( snackbarShown.isShownOrQueued() )
          snackbarShown.dismiss();
        }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      snackbarShown = null;
      }

    if ( alertDialogShown != null )
      {
      try
        { alertDialogShown.dismiss(); }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      alertDialogShown = null;
      }

    if ( alertDialogShownPrime != null )
      {
      try
        { alertDialogShownPrime.dismiss(); }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      alertDialogShownPrime = null;
      }

    if ( advancement != null )
      {
      advancement.dismiss();
      advancement = null;
      }

    if ( popupWindowShown != null )
      {
      try
        { popupWindowShown.dismiss(); }
      catch (Exception e)
        { }
      catch (Error e)
        { }
      popupWindowShown = null;
      }

    timeLineView.pause();

    // The view is destroyed only when the activity is really finishing, not on every pause.
    if ( isFinishing() )
      timeLineView.destroy();
    }

  @Override
	public void onConfigurationChanged(Configuration newConfiguration)
    {
    super.onConfigurationChanged(newConfiguration);

		if ( timeLineView == null )
  		return;

		// Gestures in progress are cancelled because the view's size may change and their
		// coordinates would become invalid.
		timeLineView.cancelAllGestures();

		imageButtonVerticalOffset =
			Calendar.isMultiWindow(this)?imageButtonVerticalOffsetWindow:imageButtonVerticalOffsetFullScreen;
		if ( imageButtonSnackbarBehavior != null )
			imageButtonSnackbarBehavior.setVerticalOffset((int) (imageButtonVerticalOffset * screenDensityScale));
  	// While waiting for an event selection, the view is only redrawn after a delay of 1000 ms; the
  	// buttons are left as they are.
  	if ( timeLineView.isAwaitingEventSelection() )
			timeLineView.postDelayed(
				new Runnable()
					{
					public void run()
						{ timeLineView.invalidate(); }
					},
				1000
				);
		else
			{
			if ( (!imageButtonsShown) &&  (dialogViewShown == null))
				showSearchAndSyncIcon();
   		if ( (!customMenuItems) &&  (dialogViewShown == null) )
      	{
      	// The buttons sit 86dp from the bottom-right corner, plus the vertical offset for full
      	// screen or multi-window mode. The content description "visible" records that they are
      	// placed.
      	imageButtonRelativeLayout.setX(timeLineView.getWidth() - 86*screenDensityScale);
      	imageButtonRelativeLayout.setY(timeLineView.getHeight() - (imageButtonVerticalOffset + 86)*screenDensityScale);
      	imageButtonRelativeLayout.setContentDescription("visible");
				}
			}
		if ( customMenuItems )
    	{
			// The search is shown again after 1000 ms, which lets the new layout settle first.
			timeLineView.postDelayed(
				new Runnable()
					{
					public void run()
						{ timeLineView.searchNext(0); }
					},
				1000
				);

	    // On screens narrower than 400dp the Done label and the result count are hidden to save
	    // space.
	    if ( newConfiguration.screenWidthDp < 400 )
    		{
		    searchDoneItem.setText("");
		    searchSpaceItem.setVisibility(View.GONE);
		    searchResultItem.setVisibility(View.GONE);
    		}
    	else
    		{
		    searchDoneItem.setText(R.string.general_search_done_allcaps);
		    searchSpaceItem.setVisibility(View.VISIBLE);
		    searchResultItem.setVisibility(View.VISIBLE);
    		}
    	}

    if ( dialogViewShown != null )
    	{
    	// true if the dialog view fits on screen and can be shown as an alert dialog
    	boolean dialogViewFitsScreen;
	    dialogViewShown.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The dialog stays an in-window overlay unless it fits as a popup: the wider of its
	    // measured width and the remembered width for the new orientation must be at most 75% of
	    // the screen width, and its height at most 90% of the screen height. Example: 400dp wide
	    // at density 2 gives a 600px width limit.
	    if (
	    	Math.max(
	    		dialogViewShown.getMeasuredWidth(),
	    		newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT?dialogShownWidthPortrait:dialogShownWidthLandscape
	    		) <= (int) (0.75f * newConfiguration.screenWidthDp*screenDensityScale)
	    		&&
	    	dialogViewShown.getMeasuredHeight() <= (int) (0.9f * newConfiguration.screenHeightDp*screenDensityScale)
	    	)
	    	dialogViewFitsScreen = true;
	    else
	      dialogViewFitsScreen = false;
	    // The dialog no longer fits, so it moves from the alert dialog into the in-window overlay;
	    // it must leave its old parent first, because a view can only have one parent at a time.
	    if ( (alertDialogShown != null) &&  (!dialogViewFitsScreen) )
		    {
		    try
			    {
			    ViewParent parent = dialogViewShown.getParent();
			    if ( parent instanceof FrameLayout )
				    ((FrameLayout) parent).removeAllViews();
			    else if ( parent instanceof LinearLayout )
				    ((LinearLayout) parent).removeAllViews();
			    else if ( parent instanceof RelativeLayout )
				    ((RelativeLayout) parent).removeAllViews();
			    }
		    catch (Exception e)
			    { }
		    catch (Error e)
			    { }
        try
          { alertDialogShown.dismiss(); }
        catch (Exception e)
          { }
		    catch (Error e)
			    { }
		    alertDialogShown = null;

		    timeLineView.setEnabled(true);

		    if ( notificationListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
			    // In the overlay the lists show up to 10 rows; with listItemHeightSmall 48 and 4
			    // notifications the height is 192, and 0.5 is added so the cast rounds instead of
			    // truncating.
			    layoutParams.height = (int) (listItemHeightSmall * Math.min(notificationList.size(), 10) + 0.5f);
			    notificationListView.setLayoutParams(layoutParams);
		    	}

		    if ( attendeeListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attendeeList.size(), 10) + 0.5f);
			    attendeeListView.setLayoutParams(layoutParams);
		    	}

		    if ( attachmentListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attachmentList.size(), 10) + 0.5f);
			    attachmentListView.setLayoutParams(layoutParams);
		    	}

        try
          {
			    dialogRoot.addView(dialogViewShown);
			    dialogRoot.setVisibility(View.VISIBLE);
			    timeLineView.setEnabled(false);

			    }
        catch (Exception e)
          {
	        dialogRoot.setVisibility(View.GONE);
	        try
		        { dialogRoot.removeAllViews(); }
	        catch (Exception e1)
		        { }
	        catch (Error e2)
		        { }
	        timeLineView.setEnabled(true);
        	dialogRoot.invalidate();
	        showSearchAndSyncIcon();
					showImageButtonAnimation();
	        dialogViewShown = null;
	    	  dialogShownWidthPortrait =
		    	  dialogShownWidthLandscape = 0;
	    	  dialogViewChanged = false;
	    	  onDialogViewCanceledListener = null;
          }
	      catch (Error e)
		      {
		      dialogRoot.setVisibility(View.GONE);
		      try
			      { dialogRoot.removeAllViews(); }
		      catch (Exception e1)
			      { }
		      catch (Error e2)
			      { }
		      timeLineView.setEnabled(true);
		      dialogRoot.invalidate();
		      showSearchAndSyncIcon();
		      showImageButtonAnimation();
		      dialogViewShown = null;
		      dialogShownWidthPortrait =
		      	dialogShownWidthLandscape = 0;
		      dialogViewChanged = false;
		      onDialogViewCanceledListener = null;
		      }
        dialogRoot.invalidate();
		    }
    	else if ( (dialogRoot.getChildCount() > 0) &&  (dialogViewFitsScreen) )
    		{
    		dialogRoot.setVisibility(View.GONE);
        try
          { dialogRoot.removeAllViews(); }
        catch (Exception e)
          { }
		    catch (Error e)
			    { }
    		timeLineView.setEnabled(true);
    		dialogRoot.invalidate();

		    if ( notificationListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = notificationListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall * Math.min(notificationList.size(), 3) + 0.5f);
			    notificationListView.setLayoutParams(layoutParams);
		    	}

		    if ( attendeeListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attendeeListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attendeeList.size(), 3) + 0.5f);
			    attendeeListView.setLayoutParams(layoutParams);
		    	}

		    if ( attachmentListView != null )
		    	{
			    ViewGroup.LayoutParams layoutParams = attachmentListView.getLayoutParams();
			    layoutParams.height = (int) (listItemHeightSmall* Math.min(attachmentList.size(), 3) + 0.5f);
			    attachmentListView.setLayoutParams(layoutParams);
		    	}

    		final AlertDialog alertDialog = new AlertDialog.Builder(this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme)).create();
        try
          {
	        alertDialog.setView(dialogViewShown);
	        // The dialog cannot be cancelled by the system; Back is handled by the key listener
	        // below, so cancelling always goes through cancelDialogView.
	        alertDialog.setCancelable(false);
	        alertDialog.setOnKeyListener(
		        new DialogInterface.OnKeyListener()
			        {
			        @Override
			        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
				        {
				        int action = event.getAction();
				        // Back is consumed on key down and acted on only on key up, so a single
				        // press cancels once; any action other than down or up is passed on.
				        if ( action == KeyEvent.ACTION_DOWN )
				          {
	                if ( keyCode ==  KeyEvent.KEYCODE_BACK )
					          return true;
	                }
				        else if ( action != KeyEvent.ACTION_UP )
					        return false;

			          if ( keyCode ==  KeyEvent.KEYCODE_BACK )
				          {
				        	if ( dialogViewShown != null )
					          cancelDialogView();
					      	return true;
				          }
			          return false;
				        }
			        });
	        // The dialog is stored before show() so that a configuration change or pause during
	        // showing can still find and dismiss it.
	        alertDialogShown = alertDialog;
          try
	          {
	          alertDialog.show();
	          }
	        catch (Exception e)
	          {
	          showSearchAndSyncIcon();
	          showImageButtonAnimation();
	          dialogViewShown = null;
	    	    dialogShownWidthPortrait =
		    	    dialogShownWidthLandscape = 0;
	      	  dialogViewChanged = false;
	      	  onDialogViewCanceledListener = null;
	          }
	        catch (Error e)
	          {
	          showSearchAndSyncIcon();
	          showImageButtonAnimation();
	          dialogViewShown = null;
	    	    dialogShownWidthPortrait =
		    	    dialogShownWidthLandscape = 0;
	      	  dialogViewChanged = false;
	      	  onDialogViewCanceledListener = null;
	          }
          }
        catch (Exception e)
	        {
	        showSearchAndSyncIcon();
	        showImageButtonAnimation();
	        dialogViewShown = null;
	    	  dialogShownWidthPortrait =
		    	  dialogShownWidthLandscape = 0;
	      	dialogViewChanged = false;
	      	onDialogViewCanceledListener = null;
	        }
	      catch (Error e)
		      {
		      showSearchAndSyncIcon();
		      showImageButtonAnimation();
		      dialogViewShown = null;
		  	  dialogShownWidthPortrait =
		  		  dialogShownWidthLandscape = 0;
		    	dialogViewChanged = false;
		    	onDialogViewCanceledListener = null;
		      }
		    }
	    }

	  // A secondary dialog or popup opened for the old layout is dismissed rather than moved to
	  // the new layout.
	  if ( alertDialogShownPrime != null )
	    {
	    try
	      { alertDialogShownPrime.dismiss(); }
	    catch (Exception e)
	      { }
		  catch (Error e)
			  { }
	    alertDialogShownPrime = null;
	    }

	  if ( popupWindowShown != null )
	    {
	    try
	      { popupWindowShown.dismiss(); }
	    catch (Exception e)
	      { }
	    catch (Error e)
		    { }
	    popupWindowShown = null;
	    }
    }

}
