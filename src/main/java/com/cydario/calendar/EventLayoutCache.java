/*
 * Keeps a fixed number of pre-inflated event layouts and reuses them, keyed by event, recurrence
 * mode and content reduction. Slots are inflated asynchronously in index order, and each finished
 * inflation stores the root LinearLayout and its child fields and sections in parallel arrays at
 * that slot. add reuses a slot holding the same key, or else evicts the inflated slot with the
 * oldest timestamp; it fills that slot's views from the event, measures them at the given width
 * and records the key. get returns a keyed layout and refreshes its timestamp, and remove clears
 * every key for an event. The public methods are synchronized on the instance, and add, remove and
 * get return null or do nothing when the arrays could not be allocated.
 */
package com.cydario.calendar;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EventLayoutCache
{
	@SuppressWarnings("unused")
	private static final String TAG = "Calendar";
    @SuppressWarnings("unused")
	private static final boolean log = false;
    
    private final AsyncLayoutInflater asyncInflater;
    private final int resource;
    private final int size;
    private final ViewGroup.LayoutParams layoutParams;
    
    // storage arrays
    
    private Event[] events;
    private Recurrence[] recurrences;
    /**
     * Integer.MAX_VALUE means full content and is the key used by the add and get overloads that
     * take no reduction argument.
     */
    private int[] reductions; // content reduction
    /**
     * Holds the uptime of the last add or get; it is 0 for empty slots, so empty slots are evicted
     * before any used one.
     */
    private long[] timeStamps; // timestamps for prioritizing oldest entries
    /**
     * Counts slots whose inflation was requested, not completed, and is also the index the next
     * request takes; a counted slot may still have a null root.
     */
    private int inflated; // amount of inflated views
    private LinearLayout[] mainLinearLayouts;
    private EditText[] nameEditTexts;
    private EditText[] locationEditTexts;
    private LinearLayout[] locationLinearLayouts;
    private EditText[] attendeesEditTexts;
    private LinearLayout[] attendeesLinearLayouts;
    private EditText[] descriptionEditTexts;
    private LinearLayout[] descriptionLinearLayouts;
    private EditText[] attachmentEditTexts;
    private LinearLayout[] attachmentLinearLayouts;
    
    // methods
    
    private void inflate()
    {
    	// Reserves the slot index before the asynchronous request, so each callback writes only
    	// into its own slot, whatever order the callbacks arrive in.
    	final int entry = inflated++;
    	
    	asyncInflater.inflate(resource, null, new AsyncLayoutInflater.OnInflateFinishedListener()
    		{
    			@Override
    			public void onInflateFinished(View view, int resid, ViewGroup parent)
    			{
    				try
    				{
    					// Uses the constructor's width with WRAP_CONTENT height.
    					view.setLayoutParams(layoutParams);
        
    					nameEditTexts[entry] = view.findViewById(R.id.event2_name);
    					locationEditTexts[entry] = view.findViewById(R.id.event2_location);
    					locationLinearLayouts[entry] = view.findViewById(R.id.event2_location_layout);
    					attendeesEditTexts[entry] = view.findViewById(R.id.event2_attendees);
    					attendeesLinearLayouts[entry] = view.findViewById(R.id.event2_attendees_layout);
    					descriptionEditTexts[entry] = view.findViewById(R.id.event2_description);
    					descriptionLinearLayouts[entry] = view.findViewById(R.id.event2_description_layout);
    					attachmentEditTexts[entry] = view.findViewById(R.id.event2_attachment);
    					attachmentLinearLayouts[entry] = view.findViewById(R.id.event2_attachment_layout);
    					// The root is assigned last, so a non-null root means every child lookup
    					// above completed; add only evicts slots whose root is non-null.
    					mainLinearLayouts[entry] = (LinearLayout)view;
    				}
    				catch (Exception | Error e)
    				{
    					// A failed inflation leaves this slot's root null, so the eviction scan
    					// skips it; because inflated already counts the slot, it is not requested
    					// again.
    					mainLinearLayouts[entry] = null;
    				}
    			}
    		}
    	);
    }
    
    public EventLayoutCache
    (
    	AsyncLayoutInflater asyncInflater,
    	int resource, int width, int size, int minimumReady
    )
    {
    	this.asyncInflater = asyncInflater;
    	this.inflated = 0;
    	this.resource = resource;
        this.size = size;
        layoutParams = new ViewGroup.LayoutParams
			(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Allocation failures such as a negative size (NegativeArraySizeException) or
        // OutOfMemoryError land in the catch below.
        try
        {
        	mainLinearLayouts = new LinearLayout[size];
        	nameEditTexts = new EditText[size];
        	locationEditTexts = new EditText[size];
        	locationLinearLayouts = new LinearLayout[size];
        	attendeesEditTexts = new EditText[size];
        	attendeesLinearLayouts = new LinearLayout[size];
        	descriptionEditTexts = new EditText[size];
        	descriptionLinearLayouts = new LinearLayout[size];
        	attachmentEditTexts = new EditText[size];
        	attachmentLinearLayouts = new LinearLayout[size];
        	
        	events = new Event[size];
        	recurrences = new Recurrence[size];
        	reductions = new int[size];
        	timeStamps = new long[size];
        	
        	for (int a = 0; a < size; a++)
        	{
        		// empty
        		
        		events[a] = null;
        		// This is the empty-slot key: a null event, Original, Integer.MAX_VALUE and
        		// timestamp 0.
        		recurrences[a] = Recurrence.Original;
        		reductions[a] = Integer.MAX_VALUE;
        		timeStamps[a] = 0L;
        		
        		mainLinearLayouts[a] = null;
        		nameEditTexts[a] = null;
        		locationEditTexts[a] = null;
        		locationLinearLayouts[a] = null;
        		attendeesEditTexts[a] = null;
        		attendeesLinearLayouts[a] = null;
        		descriptionEditTexts[a] = null;
        		descriptionLinearLayouts[a] = null;
        		attachmentEditTexts[a] = null;
        		attachmentLinearLayouts[a] = null;
        	}
        }
        catch (Exception | Error e)
        {
        	// A null events array is the flag that add, remove and get test before doing anything.
        	events = null;
        	recurrences = null;
        	reductions = null;
        	timeStamps = null;

        	mainLinearLayouts = null;
        	nameEditTexts = null;
        	locationEditTexts = null;
        	locationLinearLayouts = null;
        	attendeesEditTexts = null;
        	attendeesLinearLayouts = null;
        	descriptionEditTexts = null;
        	descriptionLinearLayouts = null;
        	attachmentEditTexts = null;
        	attachmentLinearLayouts = null;
        }
        
        if (events != null)
        {
        	// Starts minimumReady inflations at once; more are started later by inflate(int) or by
        	// add.
        	for (int a = 0; a < minimumReady; a++) inflate();
        }
    }
    
    public synchronized void inflate(int minimumReady)
    {
    	// The post-increment allows at most minimumReady calls. For example, with size 10,
    	// inflated 9 and minimumReady 3, only one call is made, because inflated reaches size.
    	int a = 0;
    	while (inflated < size && a++ < minimumReady) inflate();
    }
    
    public synchronized boolean fullyInflated()
    {
    	// True once every slot has been requested, even if some callbacks have not yet run.
    	return (inflated == size);
    }
    
    public synchronized LinearLayout add
    (
    	Event event, Recurrence recurrence,
    	int imageSpan, int width, int backgroundColor, boolean skipInflate
    )
    {
    	if (events == null) return null;
    	
    	// Each add grows the pool by one pending inflation until size is reached; the new view
    	// cannot serve this call, because it arrives asynchronously.
    	if (!skipInflate && inflated < size) inflate();
    	
    	// replace view with same criteria or oldest view
    	
    	int index = -1;
    	
    	// Takes the first slot whose key matches with full content.
    	for (int a = 0; index == -1 && a < size; a++)
    		if(events[a] != null && events[a].equals(event) && this.recurrences[a] == recurrence && reductions[a] == Integer.MAX_VALUE) index = a;
    	
    	// A matching key whose root is null is cleared and handled as a miss.
    	if (index != -1 && mainLinearLayouts[index] == null) // invalid (incompletely inflated) layout for this combination
    	{
    		// forget it
    		
    		events[index] = null;
    		this.recurrences[index] = Recurrence.Original;
    		reductions[index] = Integer.MAX_VALUE;
    		timeStamps[index] = 0L;
    		
    		index = -1;
    	}
    	
    	if (index == -1)
    	{
    		// The scan starts at Long.MAX_VALUE and uses a strict less-than, so it takes the
    		// smallest timestamp among inflated slots and, on a tie, the lowest index. Example:
    		// timestamps [0, 500, 200] with slot 0 not yet inflated select slot 2.
    		long timeStamp = Long.MAX_VALUE;
    		
    		for (int a = 0; a < size; a++)
    		{
    			if (timeStamps[a] < timeStamp && mainLinearLayouts[a] != null)
    			{
    				index = a;
    				timeStamp = timeStamps[a];
    			}
    		}
    	}
    	
    	// Null means no slot has finished inflating yet.
    	if (index == -1) return null;
    	
    	// prepare view
    	
    	events[index] = null;
    	this.recurrences[index] = Recurrence.Original;
    	reductions[index] = Integer.MAX_VALUE;
    	timeStamps[index] = 0L;
    	
    	LinearLayout linearLayout;
    	
    	try
    	{
    		// set event data
			
			String eventName = event.getName();
			// Each emptiness flag decides whether its field or section is shown.
			boolean eventNameEmpty = StringTools.isEmpty(eventName);
			
			String eventLocation = event.getLocation();
			boolean eventLocationEmpty = StringTools.isEmpty(eventLocation);
			
			String eventAttendees = event.getAttendeeString();
			boolean eventAttendeesEmpty = StringTools.isEmpty(eventAttendees);
			
			String eventDescription = event.getDescription();
			boolean eventDescriptionEmpty = StringTools.isEmpty(eventDescription);
			
			String eventAttachments = event.getAttachmentString();
			boolean eventAttachmentsEmpty = StringTools.isEmpty(eventAttachments);
    	
    		mainLinearLayouts[index].setBackgroundColor(backgroundColor);
    		
    		nameEditTexts[index].setText(eventName);
    		// imageSpan is a drawable resource id placed at the end (right) of the name field; 0
    		// means no drawable.
    		nameEditTexts[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, imageSpan, 0);
    		// For the name, the EditText itself is hidden; for the other fields, their enclosing
    		// section layout is hidden.
    		nameEditTexts[index].setVisibility(eventNameEmpty ? View.GONE : View.VISIBLE);
    		
    		locationEditTexts[index].setText(eventLocation);
    		locationLinearLayouts[index].setVisibility(eventLocationEmpty ? View.GONE : View.VISIBLE);
    		
    		attendeesEditTexts[index].setText(eventAttendees);
    		attendeesLinearLayouts[index].setVisibility(eventAttendeesEmpty ? View.GONE : View.VISIBLE);
    		
    		descriptionEditTexts[index].setText(eventDescription);
    		descriptionLinearLayouts[index].setVisibility(eventDescriptionEmpty ? View.GONE : View.VISIBLE);
    		
    		attachmentEditTexts[index].setText(eventAttachments);
    		attachmentLinearLayouts[index].setVisibility(eventAttachmentsEmpty ? View.GONE : View.VISIBLE);
    		
    		// Measures at the exact width with unspecified height, so the layout reports its
    		// natural content height and the returned view already holds its measured size.
    		mainLinearLayouts[index].measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    		
    		events[index] = event;
    		this.recurrences[index] = recurrence;
    		reductions[index] = Integer.MAX_VALUE;
    		// The fresh timestamp makes this slot the last one to be evicted.
    		timeStamps[index] = SystemClock.uptimeMillis();
    		
    		linearLayout = mainLinearLayouts[index];
    	}
    	catch (Exception | Error e)
    	{
    		// On failure the slot's key stays cleared, so the slot is reused first by the next
    		// eviction.
    		linearLayout = null;
    	}
    	
    	return linearLayout;
    }

    public synchronized LinearLayout add
    (
    	Event event, Recurrence recurrence, int reduction,
    	int imageSpan, int width, int backgroundColor, boolean skipInflate
    )
    {
    	if (events == null) return null;
    	
    	if (!skipInflate && inflated < size) inflate();
    	
        // replace view with same criteria or oldest view
    	
    	int index = -1;
    	
    	for (int a = 0; index == -1 && a < size; a++)
    		if (events[a] != null && events[a].equals(event) && this.recurrences[a] == recurrence && reductions[a] == reduction) index = a;
    	
    	if (index != -1 && mainLinearLayouts[index] == null) // invalid (incompletely inflated) layout for this combination
    	{
    		// forget it
    		
    		events[index] = null;
    		this.recurrences[index] = Recurrence.Original;
    		reductions[index] = Integer.MAX_VALUE;
    		timeStamps[index] = 0L;
    		
    		index = -1;
    	}
    	
    	if (index == -1)
    	{
    		long timeStamp = Long.MAX_VALUE;
    		
    		for (int a = 0; a < size; a++)
    		{
    			if (timeStamps[a] < timeStamp && mainLinearLayouts[a] != null)
    			{
    				index = a;
    				timeStamp = timeStamps[a];
    			}
    		}
    	}
    	
    	if (index == -1) return null;
    	
    	// prepare view
    	
    	events[index] = null;
    	this.recurrences[index] = Recurrence.Original;
    	reductions[index] = Integer.MAX_VALUE;
    	timeStamps[index] = 0L;
    	
    	LinearLayout linearLayout;
    	
    	try
    	{
    		// set event data
			
			String eventName = (reduction > 0 ? event.getName() : "");
			boolean eventNameEmpty = StringTools.isEmpty(eventName);
			
			String eventLocation = (reduction > 1 ? event.getLocation() : "");
			boolean eventLocationEmpty = StringTools.isEmpty(eventLocation);
			
			String eventAttendees = (reduction > 2 ? event.getAttendeeString() : "");
			boolean eventAttendeesEmpty = StringTools.isEmpty(eventAttendees);
			
			String eventDescription = (reduction > 3 ? event.getDescription() : "");
			boolean eventDescriptionEmpty = StringTools.isEmpty(eventDescription);
			
			String eventAttachments = (reduction > 4 ? event.getAttachmentString() : "");
			boolean eventAttachmentsEmpty = StringTools.isEmpty(eventAttachments);
	    	
	    	mainLinearLayouts[index].setBackgroundColor(backgroundColor);
	    	
	    	nameEditTexts[index].setText(eventName);
	    	// At reduction 0 the name's drawable is dropped as well.
	    	nameEditTexts[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, (reduction > 0 ? imageSpan : 0), 0);
	    	nameEditTexts[index].setVisibility(eventNameEmpty ? View.GONE : View.VISIBLE);
	    	
	    	locationEditTexts[index].setText(eventLocation);
	    	locationLinearLayouts[index].setVisibility(eventLocationEmpty ? View.GONE : View.VISIBLE);
	    	
	    	attendeesEditTexts[index].setText(eventAttendees);
	    	attendeesLinearLayouts[index].setVisibility(eventAttendeesEmpty ? View.GONE : View.VISIBLE);
	    	
	    	descriptionEditTexts[index].setText(eventDescription);
	    	descriptionLinearLayouts[index].setVisibility(eventDescriptionEmpty ? View.GONE : View.VISIBLE);
	    	
	    	attachmentEditTexts[index].setText(eventAttachments);
	    	attachmentLinearLayouts[index].setVisibility(eventAttachmentsEmpty ? View.GONE : View.VISIBLE);
	    	
    		mainLinearLayouts[index].measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    	
	    	events[index] = event;
	    	this.recurrences[index] = recurrence;
	    	reductions[index] = reduction;
	    	timeStamps[index] = SystemClock.uptimeMillis();
	    	
	    	linearLayout = mainLinearLayouts[index];
    	}
    	catch (Exception | Error e)
    	{
    		linearLayout = null;
    	}
    	
    	return linearLayout;
    }
    
    /**
     * Clears every slot keyed to this event, whatever its recurrence or reduction; the views stay
     * inflated, and with timestamp 0 these slots are chosen first by the next eviction.
     */
    public synchronized void remove(Event event)
    {
    	if (events == null) return;
    	
		for (int a = 0; a < size; a++)
		{
			if (events[a] != null && events[a].equals(event))
			{
				events[a] = null;
	    		this.recurrences[a] = Recurrence.Original;
	    		reductions[a] = Integer.MAX_VALUE;
	    		timeStamps[a] = 0L;
			}
		}
    }
    
    public synchronized LinearLayout get(Event event, Recurrence recurrence)
    {
    	if (events == null) return null;
    	
    	int index = -1;
    	
    	for (int a = 0; index == -1 && a < size; a++)
    		if (events[a] != null && events[a].equals(event) && this.recurrences[a] == recurrence && reductions[a] == Integer.MAX_VALUE) index = a;
    	
    	if (index != -1)
    	{
    		// Refreshes the timestamp so a hit moves this slot to the back of the eviction order;
    		// the layout is returned as last measured.
    		timeStamps[index] = SystemClock.uptimeMillis();
    		
    		return mainLinearLayouts[index];
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public synchronized LinearLayout get(Event event, Recurrence recurrence, int reduction)
    {
    	if (events == null) return null;
    	
    	int index = -1;
    	
    	for (int a = 0; index == -1 && a < size; a++)
    		if (events[a] != null && events[a].equals(event) && this.recurrences[a] == recurrence && reductions[a] == reduction) index = a;
    	
    	if (index != -1)
    	{
    		timeStamps[index] = SystemClock.uptimeMillis();
    		
    		return mainLinearLayouts[index];
    	}
    	else
    	{
    		return null;
    	}
    }
    
    // types
    
    public enum Recurrence { Original, Enabled, Disabled }
}
