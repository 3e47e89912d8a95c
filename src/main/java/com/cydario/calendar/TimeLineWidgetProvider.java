package com.cydario.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Base provider for the time line widgets. The extras it puts on the service intent come from
 * getDuration, getDefaultDrawable and getLayout, so a subclass that overrides them changes what
 * every widget instance shows.
 */
public class TimeLineWidgetProvider extends AppWidgetProvider  {

	public static final String ACTION_FORCE_WIDGET_UPDATE = "com.cydario.calendar.action.FORCE_WIDGET_UPDATE";

	public static final String URI_CALENDAR_WIDGET = "calendar://widget/id/";


	/**
	 * Flattened "package/class" names that ComponentName.unflattenFromString parses. Each one
	 * makes the force update broadcast explicit, so it reaches exactly one provider.
	 */
	public static final String COMPONENT_FORCE_WIDGET_UPDATE_DAY = "com.cydario.calendar/com.cydario.calendar.TimeLineDayWidgetProvider";
	public static final String COMPONENT_FORCE_WIDGET_UPDATE_WEEK = "com.cydario.calendar/com.cydario.calendar.TimeLineWeekWidgetProvider";
	public static final String COMPONENT_FORCE_WIDGET_UPDATE_MONTH = "com.cydario.calendar/com.cydario.calendar.TimeLineMonthWidgetProvider";
	public static final String COMPONENT_FORCE_WIDGET_UPDATE_EVENTS = "com.cydario.calendar/com.cydario.calendar.TimeLineEventsWidgetProvider";
	public static final String COMPONENT_FORCE_WIDGET_UPDATE_TASKS = "com.cydario.calendar/com.cydario.calendar.TimeLineTasksWidgetProvider";

	private static final boolean log = false;
	private static final String TAG = "Calendar";
	
	/**
	 * Sends ACTION_FORCE_WIDGET_UPDATE to each of the five providers in its own try block. A
	 * failure for one provider then never stops the broadcasts to the rest.
	 */
	public static void forceWidgetUpdate(Context context) {
		try {
			// send force update intent to the day widget providers
			Intent intent = new Intent(ACTION_FORCE_WIDGET_UPDATE);
			// If unflattenFromString returns null, the intent has no component and the broadcast
			// is sent unaddressed.
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT_FORCE_WIDGET_UPDATE_DAY));
			context.sendBroadcast(intent);
		} catch (Exception e) {
		} catch (Error e) {
		}
		try {
			// send force update intent to the week providers
			Intent intent = new Intent(ACTION_FORCE_WIDGET_UPDATE);
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT_FORCE_WIDGET_UPDATE_WEEK));
			context.sendBroadcast(intent);
		} catch (Exception e) {
		} catch (Error e) {
		}
		try {
			// send force update intent to the month widget providers
			Intent intent = new Intent(ACTION_FORCE_WIDGET_UPDATE);
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT_FORCE_WIDGET_UPDATE_MONTH));
			context.sendBroadcast(intent);
		} catch (Exception e) {
		} catch (Error e) {
		}
		try {
			// send force update intent to the events widget providers
			Intent intent = new Intent(ACTION_FORCE_WIDGET_UPDATE);
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT_FORCE_WIDGET_UPDATE_EVENTS));
			context.sendBroadcast(intent);
		} catch (Exception e) {
		} catch (Error e) {
		}
		try {
			// send force update intent to the tasks widget providers
			Intent intent = new Intent(ACTION_FORCE_WIDGET_UPDATE);
			intent.setComponent(ComponentName.unflattenFromString(COMPONENT_FORCE_WIDGET_UPDATE_TASKS));
			context.sendBroadcast(intent);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	try {
    		Configuration configuration = context.getResources().getConfiguration();
    		
        for (int appWidgetId : appWidgetIds) {
            RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.timelinewidget_layout);

            // Set up the intent that starts the TimeLineWidgetService, which will
            // provide the views for this collection.
            final Intent intent = new Intent(context, TimeLineWidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The service gets these values only through the intent, so this extra set must match
            // what onReceive and onAppWidgetOptionsChanged put on theirs.
            intent.putExtra("DURATION", getDuration());
            intent.putExtra("DEFAULT_DRAWABLE", getDefaultDrawable());
            intent.putExtra("LAYOUT", getLayout());
            // Widget options exist only from Jelly Bean on. Earlier versions fall back to the
            // whole screen size in dp.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            	Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
	            // In landscape the widget is wide and short, so the max width is paired with the
	            // min height. In portrait, min width is paired with max height.
	            if(configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
	            	int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
	            	int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	                intent.putExtra("WIDTH", width);
	                intent.putExtra("HEIGHT", height);
	            } else { // portrait
	            	int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	            	int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
	                intent.putExtra("WIDTH", width);
	                intent.putExtra("HEIGHT", height);
	            }
            } else {
	            intent.putExtra("WIDTH", configuration.screenWidthDp);
	            intent.putExtra("HEIGHT", configuration.screenHeightDp);            	
            }

            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Binds the list to TimeLineWidgetService, which builds its factory from this intent.
            rView.setRemoteAdapter(R.id.timelinewidget_listview, intent);

            // Set up the pending intent template that will hold the common characteristics of the
            // collection item click intents.
            final Intent appIntent = new Intent(Intent.ACTION_MAIN);
            // Tapping a list item opens the Calendar activity, as the fill-in intents from the
            // factory are merged into this template.
            appIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appIntent.setData(Uri.withAppendedPath(Uri.parse(URI_CALENDAR_WIDGET), String.valueOf(appWidgetId)));            
            appIntent.putExtra("DURATION", getDuration());
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_MUTABLE is only set from S on, where it exists, so the fill-in intents can be merged.
            PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            rView.setPendingIntentTemplate(R.id.timelinewidget_listview, appPendingIntent);

            // updateAppWidget replaces the whole RemoteViews for this id, so the adapter and the
            // template must both be set before this call.
            appWidgetManager.updateAppWidget(appWidgetId, rView);
        }
        // Makes each list ask its factory for data again. Otherwise a widget whose adapter intent
        // did not change would keep its old rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.timelinewidget_listview);        	
    	} catch (Exception e) {
    	} catch (Error e) {
    	}    	
    }

	/**
	 * Runs when the user resizes the widget. It reads the new size from the manager rather than
	 * from newOptions, and does not check the SDK level, as this callback only exists from Jelly
	 * Bean on.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    	try {
    		Configuration configuration = context.getResources().getConfiguration();

        // Get the layout for the App Widget
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.timelinewidget_layout);

        // Set up the intent that starts the TimeLineWidgetService, which will
        // provide the views for this collection.
        final Intent intent = new Intent(context, TimeLineWidgetService.class);
        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("DURATION", getDuration());
        intent.putExtra("DEFAULT_DRAWABLE", getDefaultDrawable());
        intent.putExtra("LAYOUT", getLayout());
	    // options is the current bundle for the id, so it should already hold the sizes given in
	    // newOptions.
	    Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
	    if(configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
	    	int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
	    	int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	        intent.putExtra("WIDTH", width);
	        intent.putExtra("HEIGHT", height);
	    } else { // portrait
	    	int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	    	int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
	        intent.putExtra("WIDTH", width);
	        intent.putExtra("HEIGHT", height);
	    }

        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        rView.setRemoteAdapter(R.id.timelinewidget_listview, intent);

        // Set up the pending intent template that will hold the common characteristics of the
        // collection item click intents.
        final Intent appIntent = new Intent(Intent.ACTION_MAIN);
        appIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        appIntent.setData(Uri.withAppendedPath(Uri.parse(URI_CALENDAR_WIDGET), String.valueOf(appWidgetId)));
        appIntent.putExtra("DURATION", getDuration());
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        rView.setPendingIntentTemplate(R.id.timelinewidget_listview, appPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, rView);
        // Refreshes only the resized widget, not all of them.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.timelinewidget_listview);        	
    	} catch (Exception e) {
    	} catch (Error e) {
    	}    	
	}

    /**
     * super.onReceive is called first, so the standard widget actions still reach onUpdate and the
     * other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if(intent != null) {
	    	try {
	        	String action = intent.getAction();
	        	// A force update rebuilds every instance of the concrete subclass that received
	        	// the broadcast, since getClass() is the runtime provider class.
	        	if(action != null && action.equals(ACTION_FORCE_WIDGET_UPDATE)) { 
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					if(appWidgetManager != null) {
	        			// With no widgets placed, ids is empty and the loop and the notify call do
	        			// nothing.
	        			int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
	        			
	        		    Configuration configuration = context.getResources().getConfiguration();
	
	    		        for (int appWidgetId : ids) {
	    		        	RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.timelinewidget_layout);
				
	    		            // Set up the intent that starts the TimeLineWidgetService, which will
	    		            // provide the views for this collection.
				
	    		            final Intent serviceIntent = new Intent(context, TimeLineWidgetService.class);
	    		            // Add the app widget ID to the intent extras.
	    		            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    		            serviceIntent.putExtra("DURATION", getDuration());
	    		            serviceIntent.putExtra("DEFAULT_DRAWABLE", getDefaultDrawable());
	    		            serviceIntent.putExtra("LAYOUT", getLayout());
		    	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    		            	Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		    		            if(configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
		    		            	int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		    		            	int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		    		                serviceIntent.putExtra("WIDTH", width);
		    		                serviceIntent.putExtra("HEIGHT", height);
		    		            } else { // portrait
		    		            	int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		    		            	int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		    		                serviceIntent.putExtra("WIDTH", width);
		    		                serviceIntent.putExtra("HEIGHT", height);
		    		            }
	    	            	} else {
	    	            		serviceIntent.putExtra("WIDTH", configuration.screenWidthDp);
	    	            		serviceIntent.putExtra("HEIGHT", configuration.screenHeightDp);	    	            		
	    	            	}
				
	    		            // When intents are compared, the extras are ignored, so we need to embed the extras
	    		            // into the data so that the extras will not be ignored.
	    		            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
				
	    		            rView.setRemoteAdapter(R.id.timelinewidget_listview, serviceIntent);
				
	    		            // Set up the pending intent template that will hold the common characteristics of the
	    		            // collection item click intents.
	    		            final Intent appIntent = new Intent(Intent.ACTION_MAIN);
	    		            appIntent.setComponent(ComponentName.unflattenFromString("com.cydario.calendar/com.cydario.calendar.Calendar"));
	    		            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    		            appIntent.setData(Uri.withAppendedPath(Uri.parse(URI_CALENDAR_WIDGET), String.valueOf(appWidgetId)));
	    		            appIntent.putExtra("DURATION", getDuration());
	    		            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		            PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
	    		            rView.setPendingIntentTemplate(R.id.timelinewidget_listview, appPendingIntent);
				
	    		            appWidgetManager.updateAppWidget(appWidgetId, rView);
	    		        }
	    		        // Same rebuild as in onUpdate, then one notify call for all ids.
	    		        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.timelinewidget_listview);        	
					}
	        	}
	    	} catch (Exception e) {
	    	} catch (Error e) {
			}
        }
    }

	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
      	super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
		super.onDisabled(context);
    }

    public int getDefaultDrawable() {
    	return R.drawable.widget_square1;
    }
    
    public long getDuration() {
    	// Zero here. Subclasses are expected to return their own span.
    	return 0;
    };
    
    public int getLayout() {
    	return R.layout.timelinedaywidget_layout;
    };
    
}
