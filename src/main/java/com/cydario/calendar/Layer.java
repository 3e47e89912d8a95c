package com.cydario.calendar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Layer
{
	// log
	
	private static final String TAG = "Calendar";	// debug
	/**
	 * The log flag and TAG are not referenced.
	 */
	private static final boolean log = false;		// debug
	
	// XML filenames
	
	public static final String activeXMLFilename = "active.xml";
	public static final String passiveXMLFilename = "passive.xml";
	private static final String activeTemporaryXMLFilename = "active%d.xml";
	private static final String passiveTemporaryXMLFilename = "passive%d.xml";
	private static final String activeBackupXMLFilename = "active-%d.xml";
	private static final String passiveBackupXMLFilename = "passive-%d.xml";
	
	// global
	
	public static final long invalidId = Long.MAX_VALUE;
	
	/**
	 * Static class for passing back the next event data.
	 */
	
	public static class NextEvent
	{
		public Event event;
		public int recurrence;
		public long startTimeMillis;
		public long endTimeMillis;
		
		public NextEvent(Event event, int recurrence, long startTimeMillis, long endTimeMillis)
		{
			this.event = event;
			this.recurrence = recurrence;
			this.startTimeMillis = startTimeMillis;
			this.endTimeMillis = endTimeMillis;
		}
	}
	
	// local
	
	private long id;
	private UUID uuid;
	private String name;
	private int color;
	private final ArrayList<Event> eventList = new ArrayList<>();
	private final ArrayList<Event> invisibleEventList = new ArrayList<>();
	private final ArrayList<Event> visibleEventList = new ArrayList<>();
	private final HashSet<Long> deletedEventIdSet = new HashSet<>();
	private final ArrayList<Task> taskList = new ArrayList<>();
	private final HashSet<Long> deletedTaskIdSet = new HashSet<>();
	
	public Layer(int color)
	{
		this.id = invalidId;
		this.uuid = UUID.randomUUID();
		this.name = "";
		this.color = color;
	}
	
	// constructor for new instance
	
	public Layer(long id, UUID uuid, String name, int color)
	{
		this.id = id;
		this.uuid = uuid;
		this.name = name;
		this.color = color;
	}
	
	// constructor for cloning an existing instance
	
	public Layer(long id, UUID uuid, String name, int color, List<Event> eventList, List<Event> invisibleEventList,
			List<Event> visibleEventList, Set<Long> deletedEventIdSet, List<Task> taskList, Set<Long> deletedTaskIdSet)
	{
		this.id = id;
		this.uuid = uuid;
		this.name = name;
		this.color = color;
		if (eventList != null)
			this.eventList.addAll(eventList);
		if (invisibleEventList != null)
			this.invisibleEventList.addAll(invisibleEventList);
		if (visibleEventList != null)
			this.visibleEventList.addAll(visibleEventList);
		if (deletedEventIdSet != null)
			this.deletedEventIdSet.addAll(deletedEventIdSet);
		if (taskList != null)
			this.taskList.addAll(taskList);
		if (deletedTaskIdSet != null)
			this.deletedTaskIdSet.addAll(deletedTaskIdSet);
	}
	
	/**
	 * A shallow copy: the collections are new, but the Event and Task objects in them are shared.
	 */
	@Override
	public Layer clone()
	{
		return new Layer(id, uuid, name, color, eventList, invisibleEventList, visibleEventList, deletedEventIdSet,
				taskList, deletedTaskIdSet);
	}
	
	public void clone(Layer layer)
	{
		this.id = layer.getId();
		this.uuid = layer.getUUID();
		this.name = layer.getName();
		this.color = layer.getColor();
		this.eventList.clear();
		this.eventList.addAll(layer.getEventList());
		this.invisibleEventList.clear();
		this.invisibleEventList.addAll(layer.getInvisibleEventList());
		this.visibleEventList.clear();
		this.visibleEventList.addAll(layer.getVisibleEventList());
		this.deletedEventIdSet.clear();
		this.deletedEventIdSet.addAll(layer.getDeletedEventIdSet());
		this.taskList.clear();
		this.taskList.addAll(layer.getTaskList());
		this.deletedTaskIdSet.clear();
		this.deletedTaskIdSet.addAll(layer.getDeletedTaskIdSet());
	}
	
	public Layer cloneRecursively()
	{
		// The deleted id sets are copied directly, but each Event and Task is cloned and pointed
		// at the new Layer so that the copy shares no entries with this one.
		Layer newLayer = new Layer(this.id, this.uuid, this.name, this.color, null, null, null,
					this.deletedEventIdSet, null, this.deletedTaskIdSet);
		ArrayList<Event> newEventList = new ArrayList<>();
		for (Event event : getEventList())
		{
			Event newEvent = event.clone();
			newEvent.setLayer(newLayer);
			newEventList.add(newEvent);
		}
		newLayer.setEventList(newEventList);
		ArrayList<Task> newTaskList = new ArrayList<>();
		for (Task task : getTaskList())
		{
			Task newTask = task.clone();
			newTask.setLayer(newLayer);
			newTaskList.add(newTask);
		}
		newLayer.setTaskList(newTaskList);
		return newLayer;
	}
	
	public void setId(long id)
		{ this.id = id; }
	
	public long getId()
		{ return id; }
	
	public void setUUID(UUID uuid)
		{ this.uuid = uuid; }
	
	public UUID getUUID()
		{ return uuid; }
	
	public void setName(String name)
		{ this.name = name; }
	
	public String getName()
		{ return this.name; }
	
	public void setColor(int color)
		{ this.color = color; }
	
	public int getColor()
		{ return this.color; }
	
	/**
	 * Every event is put back in the invisible list and the visible list is emptied, so
	 * updateVisibleEventList must run again.
	 */
	public void setEventList(List<Event> eventList)
	{
		this.eventList.clear();
		this.invisibleEventList.clear();
		this.visibleEventList.clear();
		if (eventList != null)
		{
			this.eventList.addAll(eventList);
			invisibleEventList.addAll(eventList);
		}
	}
	
	/**
	 * New events start invisible until updateVisibleEventList moves them. For a synced layer,
	 * adding back an entry with a previously deleted id takes it out of the pending-delete set.
	 */
	public void addEvent(Event event)
	{
		eventList.add(event);
		invisibleEventList.add(event);
		if (this.id != invalidId)
		{
			long eventId = event.getId();
			if ((eventId != invalidId) && deletedEventIdSet.contains(eventId))
				deletedEventIdSet.remove(eventId);
		}
	}
	
	public void removeEvent(Event event)
	{
		eventList.remove(event);
		invisibleEventList.remove(event);
		visibleEventList.remove(event);
		// Deletions are recorded only when both the layer and the event have external ids; a
		// never-synced entry just disappears.
		if (this.id != invalidId)
		{
			long eventId = event.getId();
			if (eventId != invalidId)
				deletedEventIdSet.add(eventId);
		}
	}
	
	/**
	 * Move this Event to the front of every list that contains it.
	 *
	 * @param event
	 */
	
	public void reorderEvent(Event event)
	{
		if (eventList.contains(event))
		{
			eventList.remove(event);
			eventList.add(0, event);
		}
		if (invisibleEventList.contains(event))
		{
			invisibleEventList.remove(event);
			invisibleEventList.add(0, event);
		}
		if (visibleEventList.contains(event))
		{
			visibleEventList.remove(event);
			visibleEventList.add(0, event);
		}
	}
	
	public List<Event> getEventList()
		{ return eventList; }
	
	private List<Event> getInvisibleEventList()
		{ return invisibleEventList; }
	
	public List<Event> getVisibleEventList()
		{ return visibleEventList; }
	
	/**
	 * Returns a list of all unmodified Events, but does not include new Events.
	 *
	 * @return
	 */
	
	private List<Event> getUnmodifiedEventList()
	{
		ArrayList<Event> unmodifiedEventList = new ArrayList<>();
		for (Event event : eventList)
		{
			if ((event.getId() != invalidId) && !event.getModified())
				unmodifiedEventList.add(event);
		}
		return unmodifiedEventList;
	}
	
	/**
	 * Returns a list of all modified Events, but does not include new Events.
	 *
	 * @return
	 */
	
	private List<Event> getModifiedEventList()
	{
		ArrayList<Event> modifiedEventList = new ArrayList<>();
		for (Event event : eventList)
		{
			if ((event.getId() != invalidId) && event.getModified())
				modifiedEventList.add(event);
		}
		return modifiedEventList;
	}
	
	/**
	 * Returns the number of modified Events, but does not include new Events.
	 *
	 * @return
	 */
	
	private int getNumberOfModifiedEvents()
	{
		int numberOfModifiedEvents = 0;
		for (Event event : eventList)
		{
			if ((event.getId() != invalidId) && event.getModified())
				numberOfModifiedEvents++;
		}
		return numberOfModifiedEvents;
	}
	
	/**
	 * Returns a list of all new Events.
	 *
	 * @return
	 */
	
	private List<Event> getNewEventList()
	{
		ArrayList<Event> newEventList = new ArrayList<>();
		for (Event event : eventList)
		{
			if (event.getId() == invalidId)
				newEventList.add(event);
		}
		return newEventList;
	}
	
	/**
	 * Returns the number of new Events.
	 *
	 * @return
	 */
	
	private int getNumberOfNewEvents()
	{
		int numberOfNewEvents = 0;
		for (Event event : eventList)
		{
			if (event.getId() == invalidId)
				numberOfNewEvents++;
		}
		return numberOfNewEvents;
	}
	
	private void setDeletedEventIdSet(Set<Long> deletedEventIdSet)
	{
		this.deletedEventIdSet.clear();
		if (deletedEventIdSet != null)
			this.deletedEventIdSet.addAll(deletedEventIdSet);
	}
	
	private Set<Long> getDeletedEventIdSet()
		{ return deletedEventIdSet; }
	
	public int getNumberOfDeletedEvents()
		{ return deletedEventIdSet.size(); }
	
	public int getNumberOfEvents()
		{ return eventList.size(); }
	
	public void updateVisibleEventList(long timeMillis)
	{
		if (invisibleEventList.size() > 0)
		{
			ArrayList<Event> events = new ArrayList<>(invisibleEventList);
			for (Event event : events)
			{
				// get end time
				
				long endTimeMillis;
				if (event.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once)
					endTimeMillis = event.getEndTimeMillis();
				else
				{
					// A max recurrence of -1 means the series never ends, so it is treated as
					// ending at Long.MAX_VALUE and always becomes visible.
					if (event.getMaxRecurrence() == Event.MaxRecurrence.Endless)
						endTimeMillis = Long.MAX_VALUE;
					else
					{
						Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getStartAndEndTimeMillis(
								event.getMaxRecurrence());
						endTimeMillis = startAndEndTimeMillis.endTimeMillis;
					}
				}
				
				// make visible
				
				if (endTimeMillis > timeMillis)
				{
					invisibleEventList.remove(event);
					visibleEventList.add(event);
				}
			}
			// Sort by start time ascending; on equal starts, the one that ends later comes first.
			Collections.sort(visibleEventList, new Comparator<Event>() {
				@Override
				public int compare(Event event1, Event event2)
				{
					long startTimeMillis1 = event1.getStartTimeMillis();
					long startTimeMillis2 = event2.getStartTimeMillis();
					long endTimeMillis1 = event1.getEndTimeMillis();
					long endTimeMillis2 = event2.getEndTimeMillis();
					if (startTimeMillis1 < startTimeMillis2)
						return -1;
					if (startTimeMillis1 > startTimeMillis2)
						return 1;
					if (endTimeMillis1 < endTimeMillis2)
						return 1;
					if (endTimeMillis1 > endTimeMillis2)
						return -1;
					return 0;
				}
			});
		}
	}
	
	/**
	 * Get the next scheduled Event and its time. If 'skipCurrent' is set to true, an occurrence that has
	 * already started at 'timeMillis' is skipped and the following one is used instead.
	 *
	 * @param timeMillis
	 * @param skipCurrent
	 * @return
	 */
	
	public NextEvent getNextEvent(long timeMillis, boolean skipCurrent)
	{
		// search for next Event
		
		NextEvent nextEvent = new NextEvent(null, 0, Long.MAX_VALUE, Long.MAX_VALUE);
		for (Event event : eventList)
		{
			Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(timeMillis, true);
			// When skipCurrent is set and the first occurrence has already started, look again
			// from one millisecond after its end to reach the following occurrence.
			if (skipCurrent && (startAndEndTimeMillis != null) && (startAndEndTimeMillis.startTimeMillis <= timeMillis))
				startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(startAndEndTimeMillis.endTimeMillis + 1L,
						true);
			// Keep the occurrence with the earliest start that still ends after timeMillis. Ties
			// keep the event found first.
			if ((startAndEndTimeMillis != null) && (startAndEndTimeMillis.endTimeMillis > timeMillis) &&
					(startAndEndTimeMillis.startTimeMillis < nextEvent.startTimeMillis))
			{
				nextEvent.event = event;
				nextEvent.recurrence = startAndEndTimeMillis.recurrence;
				nextEvent.startTimeMillis = startAndEndTimeMillis.startTimeMillis;
				nextEvent.endTimeMillis = startAndEndTimeMillis.endTimeMillis;
			}
		}
		
		// return
		
		return nextEvent.event == null ? null : nextEvent;
	}
	
	/**
	 * Get a list of Events and their next recurrences after 'timeMillis1'. 'skipCurrent' controls whether
	 * occurrences that are currently active are skipped. For each recurring Event at most 'maxEntries'
	 * recurrences are added, each one determined starting from the previous one.
	 *
	 * @param timeMillis1
	 * @param skipCurrent
	 * @param maxEntries
	 * @return
	 */
	
	public List<NextEvent> getNextEventList(long timeMillis1, boolean skipCurrent, int maxEntries)
	{
		// search for next Events
		
		int maxRecurrence = 0;
		ArrayList<NextEvent> nextEventList = new ArrayList<NextEvent>();
		for (Event event : eventList)
		{
			if (event.getRecurrenceFrequency() == Event.Recurrence.Frequency.Once)
			{
				// we skip this Event if it has already ended, or if it is currently active and 'skipCurrent' is set
				
				if ((event.getStartTimeMillis() <= timeMillis1) && (skipCurrent || (event.getEndTimeMillis() <= timeMillis1)))
					continue;
				
				// add the Event to the list
				
				NextEvent nextEvent = new NextEvent(event, 0, event.getStartTimeMillis(), event.getEndTimeMillis());
				nextEventList.add(nextEvent);
			}
			else
			{
				// we retrieve the first start and end time after 'timeMillis1'. If 'skipCurrent' is set the
				// first recurrence may be current, thus we have to skip it and get the next one
				
				Event.StartAndEndTimeMillis startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(timeMillis1, true);
				if (skipCurrent && (startAndEndTimeMillis != null) && (startAndEndTimeMillis.startTimeMillis <= timeMillis1))
					startAndEndTimeMillis = event.getFirstStartAndEndTimeMillis(startAndEndTimeMillis.endTimeMillis + 1L,
							true);
				
				// if the previous recurrence is not disabled and still ends after 'timeMillis1',
				// we use it as the first one for the list
				
				if ((startAndEndTimeMillis != null) && (startAndEndTimeMillis.endTimeMillis > timeMillis1))
				{
					Event.StartAndEndTimeMillis previousStartAndEndTimeMillis;
					
					// maxRecurrence of -1 means unlimited; otherwise it is the last valid
					// recurrence index.
					maxRecurrence = event.getMaxRecurrence();
					Set<Integer> disabledRecurrenceSet = event.getDisabledRecurrenceSet();
					// Step back one recurrence if that earlier, enabled occurrence still ends
					// after timeMillis1, so an occurrence still in progress is listed first.
					if ((startAndEndTimeMillis.recurrence > 0) && !disabledRecurrenceSet.contains(startAndEndTimeMillis.recurrence - 1) &&
							((previousStartAndEndTimeMillis = event.getStartAndEndTimeMillis(startAndEndTimeMillis.recurrence - 1)).
								endTimeMillis > timeMillis1))
						startAndEndTimeMillis = previousStartAndEndTimeMillis;
					
					// add the first start and end time to the list
					
					NextEvent nextEvent = new NextEvent(event, startAndEndTimeMillis.recurrence,
							startAndEndTimeMillis.startTimeMillis, startAndEndTimeMillis.endTimeMillis);
					nextEventList.add(nextEvent);
					
					// determine the other start and end times until we have reached 'maxEntries' or the max recurrence
					
					int i = 1;
					while ((maxRecurrence == Event.MaxRecurrence.Endless) || (startAndEndTimeMillis.recurrence < maxRecurrence))
					{
						// i counts entries already added for this event, so at most maxEntries
						// occurrences are produced; maxEntries of 1 or less yields only the first.
						if (i++ >= maxEntries)
							break;
						startAndEndTimeMillis = event.getStartAndEndTimeMillis(startAndEndTimeMillis.recurrence + 1);
						// Skip disabled recurrences without going past maxRecurrence. The check
						// after the loop stops a disabled last recurrence from being added.
						while (disabledRecurrenceSet.contains(startAndEndTimeMillis.recurrence) && ((maxRecurrence == Event.MaxRecurrence.Endless) ||
								(startAndEndTimeMillis.recurrence < maxRecurrence)))
						{
							startAndEndTimeMillis = event.getStartAndEndTimeMillis(startAndEndTimeMillis.recurrence + 1);
						}
						if (!disabledRecurrenceSet.contains(startAndEndTimeMillis.recurrence) && ((maxRecurrence == Event.MaxRecurrence.Endless) ||
								(startAndEndTimeMillis.recurrence <= maxRecurrence)))
						{
							NextEvent layerNextEvent = new NextEvent(event, startAndEndTimeMillis.recurrence,
									startAndEndTimeMillis.startTimeMillis, startAndEndTimeMillis.endTimeMillis);
							nextEventList.add(layerNextEvent);
						}
					}
				}
			}
		}
		
		// return
		
		return nextEventList;
	}
	
	public void setTaskList(List<Task> taskList)
	{
		this.taskList.clear();
		if (taskList != null)
			this.taskList.addAll(taskList);
	}
	
	public void addTask(Task task)
	{
		// Tasks are added at the front, so the newest task comes first.
		taskList.add(0, task);
		if (this.id != invalidId)
		{
			long taskId = task.getId();
			if ((taskId != invalidId) && deletedTaskIdSet.contains(taskId))
				deletedTaskIdSet.remove(taskId);
		}
	}
	
	/**
	 * This overload does not update deletedTaskIdSet, unlike addTask(Task).
	 */
	public void addTask(int position, Task task)
	{
		taskList.add(position, task);
	}
	
	public void removeTask(Task task)
	{
		taskList.remove(task);
		if (this.id != invalidId)
		{
			long taskId = task.getId();
			if (taskId != invalidId)
				deletedTaskIdSet.add(taskId);
		}
	}
	
	public List<Task> getTaskList()
		{ return taskList; }
	
	public int getIndexOfTask(Task task)
		{ return taskList.indexOf(task); }
	
	/**
	 * Returns a list of all unmodified Tasks, but does not include new Tasks.
	 *
	 * @return
	 */
	
	private List<Task> getUnmodifiedTaskList()
	{
		ArrayList<Task> unmodifiedTaskList = new ArrayList<>();
		for (Task task : taskList)
		{
			if ((task.getId() != invalidId) && !task.getModified())
				unmodifiedTaskList.add(task);
		}
		return unmodifiedTaskList;
	}
	
	/**
	 * Returns a list of all modified Tasks, but does not include new Tasks.
	 *
	 * @return
	 */
	
	private List<Task> getModifiedTaskList()
	{
		ArrayList<Task> modifiedTaskList = new ArrayList<>();
		for (Task task : taskList)
		{
			if ((task.getId() != invalidId) && task.getModified())
				modifiedTaskList.add(task);
		}
		return modifiedTaskList;
	}
	
	/**
	 * Returns the number of modified Tasks, but does not include new Tasks.
	 *
	 * @return
	 */
	
	private int getNumberOfModifiedTasks()
	{
		int numberOfModifiedTasks = 0;
		for (Task task : taskList)
		{
			if ((task.getId() != invalidId) && task.getModified())
				numberOfModifiedTasks++;
		}
		return numberOfModifiedTasks;
	}
	
	/**
	 * Returns a list of all new Tasks.
	 *
	 * @return
	 */
	
	private List<Task> getNewTaskList()
	{
		ArrayList<Task> newTaskList = new ArrayList<>();
		for (Task task : taskList)
		{
			if (task.getId() == invalidId)
				newTaskList.add(task);
		}
		return newTaskList;
	}
	
	/**
	 * Returns the number of new Tasks.
	 *
	 * @return
	 */
	
	private int getNumberOfNewTasks()
	{
		int numberOfNewTasks = 0;
		for (Task task : taskList)
		{
			if (task.getId() == invalidId)
				numberOfNewTasks++;
		}
		return numberOfNewTasks;
	}
	
	private void setDeletedTaskIdSet(Set<Long> deletedTaskIdSet)
	{
		this.deletedTaskIdSet.clear();
		if (deletedTaskIdSet != null)
			this.deletedTaskIdSet.addAll(deletedTaskIdSet);
	}
	
	private Set<Long> getDeletedTaskIdSet()
		{ return deletedTaskIdSet; }
	
	public int getNumberOfDeletedTasks()
		{ return deletedTaskIdSet.size(); }
	
	public int getNumberOfTasks()
		{ return taskList.size(); }
	
	/**
	 * An unsynced layer is deletable only when empty; a synced one only when nothing is waiting to
	 * be pushed: no deletions, changes or new entries.
	 */
	public boolean isDeletable()
	{
		if (this.id == invalidId)  // if not synced with external calendar
			return (eventList.size() == 0) && (taskList.size() == 0);
		else
		{
			return ((deletedEventIdSet.size() == 0) && (getNumberOfModifiedEvents() == 0) &&
					(getNumberOfNewEvents() == 0) && (deletedTaskIdSet.size() == 0) &&
					(getNumberOfModifiedTasks() == 0) && (getNumberOfNewTasks() == 0));
		}
	}
	
	public static Set<Long> getIdSet(List<Layer> layerList)
	{
		long id;
		HashSet<Long> layerIdSet = new HashSet<>();
		for (Layer layer : layerList)
		{
			id = layer.getId();
			if (id != invalidId)
				layerIdSet.add(id);
		}
		return layerIdSet;
	}
	
	/**
	 * Synchronize this Layer with its external calendar.
	 *
	 * @param context
	 * @return
	 */
	
	public boolean synchronize(Context context)
	{
		// exit if this section has no calendar
		
		if (this.id == invalidId)
			return true;
		
		// clear lists
		
		this.invisibleEventList.clear();
		this.visibleEventList.clear();
		
		// try syncing this layer...
		
		try
		{
			// get set of external event ids for this layer
			
			Set<Long> externalEventIdSet = ExternalEvent.getExternalEventIdSet(context, this.id);
			
			// obtain various lists
			
			List<Event> unmodifiedEventList = getUnmodifiedEventList();
			List<Event> modifiedEventList = getModifiedEventList();
			List<Event> newEventList = getNewEventList();
			List<Task> unmodifiedTaskList = getUnmodifiedTaskList();
			List<Task> modifiedTaskList = getModifiedTaskList();
			List<Task> newTaskList = getNewTaskList();
			
			// remove unmodified Events and Tasks that the external calendar no longer contains
			
			for (Event event : unmodifiedEventList)
			{
				// Only unmodified entries whose id is missing externally are dropped here;
				// modified entries with a missing id are inserted again further down rather than
				// lost.
				if (!externalEventIdSet.contains(event.getId()))
					eventList.remove(event);
			}
			for (Task task : unmodifiedTaskList)
			{
				if (!externalEventIdSet.contains(task.getId()))
					taskList.remove(task);
			}
			
			// delete Events and Tasks that have been marked as deleted
			
			for (long id : new HashSet<>(deletedEventIdSet))
			{
				if (externalEventIdSet.contains(id))
				{
					if (ExternalEvent.delete(context, id))
					{
						// Each id handled here is removed from externalEventIdSet, so whatever is
						// left at the end counts as new in the external calendar.
						externalEventIdSet.remove(id);
						deletedEventIdSet.remove(id);
					}
					else
						throw new Exception();  // unable to delete
				}
				else
					deletedEventIdSet.remove(id);  // already deleted in external calendar
			}
			for (long id : new HashSet<>(deletedTaskIdSet))
			{
				if (externalEventIdSet.contains(id))
				{
					if (ExternalEvent.delete(context, id))
					{
						externalEventIdSet.remove(id);
						deletedTaskIdSet.remove(id);
					}
					else
						throw new Exception();  // unable to delete
				}
				else
					deletedTaskIdSet.remove(id);  // already deleted in external calendar
			}
			
			// update modified Events and Tasks in external calendar, or insert them again if they no longer exist there
			
			for (Event event : modifiedEventList)
			{
				if (externalEventIdSet.contains(event.getId()))
				{
					// A failed update or insert throws, which makes synchronize return false with
					// the local lists only partly reconciled.
					ExternalEvent externalEvent = new ExternalEvent(event, CalendarPrefs.getFirstDayOfWeek(context));
					if (externalEvent.update(context))
					{
						externalEventIdSet.remove(event.getId());
						event.setModified(false);
					}
					else
						throw new Exception();  // unable to update
				}
				else
				{
					// The external record is gone, so the id is reset to invalidId before
					// inserting and replaced with the id the external calendar assigns.
					event.setId(invalidId);
					ExternalEvent externalEvent = new ExternalEvent(event, CalendarPrefs.getFirstDayOfWeek(context));
					if (externalEvent.insert(context, this.id))
					{
						event.setId(externalEvent.id);
						event.setModified(false);
					}
					else
						throw new Exception();  // unable to insert
				}
			}
			for (Task task : modifiedTaskList)
			{
				if (externalEventIdSet.contains(task.getId()))
				{
					ExternalEvent externalEvent = new ExternalEvent(task);
					if (externalEvent.update(context))
					{
						externalEventIdSet.remove(task.getId());
						task.setModified(false);
					}
					else
						throw new Exception();  // unable to update
				}
				else
				{
					task.setId(invalidId);
					ExternalEvent externalEvent = new ExternalEvent(task);
					if (externalEvent.insert(context, this.id))
					{
						task.setId(externalEvent.id);
						task.setModified(false);
					}
					else
						throw new Exception();  // unable to insert
				}
			}
			
			// add new Events to external calendar
			
			for (Event event : newEventList)
			{
				ExternalEvent externalEvent = new ExternalEvent(event, CalendarPrefs.getFirstDayOfWeek(context));
				if (externalEvent.insert(context, this.id))
					event.setId(externalEvent.id);
				else
					throw new Exception();  // unable to insert
			}
			
			// add new Tasks to external calendar
			
			for (Task task : newTaskList)
			{
				ExternalEvent externalEvent = new ExternalEvent(task);
				if (externalEvent.insert(context, this.id))
					task.setId(externalEvent.id);
				else
					throw new Exception();  // unable to insert
			}
			
			// for the remaining unmodified Events, update the content
			
			for (Event event : unmodifiedEventList)
			{
				long eventId = event.getId();
				// Entries pulled from the external calendar get a new object, but the local UUID
				// and attachment list are carried over onto it.
				if (externalEventIdSet.contains(event.getId()))
				{
					ExternalEvent externalEvent = ExternalEvent.getExternalEvent(context, eventId);
					if (externalEvent != null)
					{
						Event newEvent = externalEvent.getEvent(this, CalendarPrefs.getFirstDayOfWeek(context));
						if (newEvent != null)
						{
							newEvent.setUUID(event.getUUID());
							newEvent.setAttachmentList(event.getAttachmentList());
							eventList.remove(event);
							eventList.add(newEvent);
							externalEventIdSet.remove(eventId);
						}
						else
							throw new Exception();  // unable to fetch
					}
					else
						throw new Exception();  // unable to fetch
				}
			}
			
			// for the remaining unmodified Tasks, update the content
			
			for (Task task : unmodifiedTaskList)
			{
				long taskId = task.getId();
				if (externalEventIdSet.contains(task.getId()))
				{
					ExternalEvent externalEvent = ExternalEvent.getExternalEvent(context, taskId);
					if (externalEvent != null)
					{
						Task newTask = externalEvent.getTask(this);
						if (newTask != null)
						{
							newTask.setUUID(task.getUUID());
							newTask.setAttachmentList(task.getAttachmentList());
							// Replace the task at the same index so the task order stays the same.
							int i = taskList.indexOf(task);
							taskList.remove(task);
							taskList.add(i, newTask);
							externalEventIdSet.remove(taskId);
						}
						else
							throw new Exception();  // unable to fetch
					}
					else
						throw new Exception();  // unable to fetch
				}
			}
			
			// add new Events and Tasks that have been added to the external calendar
			
			for (long id : externalEventIdSet)
			{
				ExternalEvent externalEvent = ExternalEvent.getExternalEvent(context, id);
				if (externalEvent != null)
				{
					if (externalEvent.isEvent())
					{
						Event newEvent = externalEvent.getEvent(this, CalendarPrefs.getFirstDayOfWeek(context));
						if (newEvent != null)
							eventList.add(newEvent);
						else
							throw new Exception();  // unable to fetch
					}
					else
					{
						Task newTask = externalEvent.getTask(this);
						// Tasks are added at the front, just like addTask.
						if (newTask != null)
							taskList.add(0, newTask);
						else
							throw new Exception();  // unable to fetch
					}
				}
				else
					throw new Exception();  // unable to fetch
			}
			
			// sort Event list by start and end time
			
			Collections.sort(eventList, new Comparator<Event>() {
				@Override
				public int compare(Event event1, Event event2)
				{
					long startTimeMillis1 = event1.getStartTimeMillis();
					long startTimeMillis2 = event2.getStartTimeMillis();
					long endTimeMillis1 = event1.getEndTimeMillis();
					long endTimeMillis2 = event2.getEndTimeMillis();
					if (startTimeMillis1 < startTimeMillis2)
						return -1;
					if (startTimeMillis1 > startTimeMillis2)
						return 1;
					if (endTimeMillis1 < endTimeMillis2)
						return 1;
					if (endTimeMillis1 > endTimeMillis2)
						return -1;
					return 0;
				}
			});
			
			// fill array list for invisible Events
			
			invisibleEventList.addAll(eventList);
			
			// sync successful
			
			return true;
		}
		catch (Exception | Error e)
		{
			// sync not successful
			
			return false;
		}
	}
	
	/**
	 * Get the next scheduled Event and its time among a list of Layers.
	 *
	 * @param layerList
	 * @param timeMillis
	 * @param skipCurrent
	 * @return
	 */
	
	public static NextEvent getNextEvent(List<Layer> layerList, long timeMillis, boolean skipCurrent)
	{
		// search for next Event
		
		NextEvent nextEvent = null;
		for (Layer layer : layerList)
		{
			NextEvent layerNextEvent = layer.getNextEvent(timeMillis, skipCurrent);
			if ((layerNextEvent != null) && ((nextEvent == null) || (layerNextEvent.startTimeMillis < nextEvent.startTimeMillis)))
				nextEvent = layerNextEvent;
		}
		
		// return
		
		return nextEvent;
	}
	
	/**
	 * Read the layer list from the local XML file.
	 *
	 * @param context
	 * @param active
	 * @param provideFeedback
	 * @return the layers, or null when the file cannot be read whole
	 */
	
	public static ArrayList<Layer> readLayerList(Context context, boolean active, boolean provideFeedback)
	{
		// set filename
		
		String xmlFilename = active ? activeXMLFilename : passiveXMLFilename;
		
		// initialize
		
		ArrayList<Layer> layerList = new ArrayList<>();
		
		// read only if the file exists
		
		File xmlFile = ExternalStorage.getFile(context, xmlFilename);
		if ((xmlFile != null) && xmlFile.exists())
		{
			// try reading file
			
			BufferedReader reader = null;
			try
			{
				// open file for reading
				
				reader = new BufferedReader(new FileReader(xmlFile), 1048576);  // 1048576 = 1Mb
				
				// search for calendar start tag (ignore other lines)
				
				String line = reader.readLine();
				// Lines before "<calendar>" are skipped, which covers the XML header and comment
				// line writeLayerList puts out.
				while ((line != null) && !line.equals("<calendar>"))
					line = reader.readLine();
				
				// verify start tag is valid (should be always valid at this point)
				
				if ((line == null) || !StringTools.verifyStartTag(line, "calendar"))
					throw new Error();
				
				// read layer sections
				
				line = reader.readLine();
				// The format is strictly line-based and ordered: id, uuid, name, color, events,
				// deleted event ids, tasks, deleted task ids, end tag. Any deviation throws and
				// the loop ends.
				while ((line != null) && line.equals("<layer>"))
				{
					// create new array lists for events and tasks
					
					ArrayList<Event> eventList = new ArrayList<>();
					HashSet<Long> deletedEventIdSet = new HashSet<>();
					ArrayList<Task> taskList = new ArrayList<>();
					HashSet<Long> deletedTaskIdSet = new HashSet<>();
					
					// read id and verify it is a valid tag
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "id"))
						throw new Error();
					long id = Long.parseLong(StringTools.removeTag(line, "id"));
					
					// read uuid and verify it is a valid tag
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "uuid"))
						throw new Error();
					UUID uuid = UUID.fromString(StringTools.removeTag(line, "uuid"));
					
					// read Layer name and verify it is a valid tag
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "name"))
						throw new Error();
					String name = StringTools.removeTag(line, "name");
					
					// read Layer color an verify it is a valid tag
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "color"))
						throw new Error();
					int color = Integer.parseInt(StringTools.removeTag(line, "color"));
					
					// create Layer instance
					
					Layer layer = new Layer(id, uuid, name, color);
					
					// read event sections
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "events"))
						throw new Error();
					int numberOfEvents = Integer.parseInt(StringTools.removeTag(line, "events"));
					for (int i = 0; i < numberOfEvents; i++)
						eventList.add(Event.readFromFile(layer, reader));
					
					// read deleted event ids
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "deletedeventids"))
						throw new Error();
					int numberOfDeletedEventIds = Integer.parseInt(
							StringTools.removeTag(line, "deletedeventids"));
					for (int i = 0; i < numberOfDeletedEventIds; i++)
					{
						line = reader.readLine();
						if ((line == null) || !StringTools.verifyTag(line, "deletedeventid"))
							throw new Error();
						deletedEventIdSet.add(Long.parseLong(
								StringTools.removeTag(line, "deletedeventid")));
					}
					
					// sort event array list in ascending order by date and time
					
					Collections.sort(eventList, new Comparator<Event>() {
						@Override
						public int compare(Event event1, Event event2)
						{
							long startTimeMillis1 = event1.getStartTimeMillis();
							long startTimeMillis2 = event2.getStartTimeMillis();
							long endTimeMillis1 = event1.getEndTimeMillis();
							long endTimeMillis2 = event2.getEndTimeMillis();
							if (startTimeMillis1 < startTimeMillis2)
								return -1;
							if (startTimeMillis1 > startTimeMillis2)
								return 1;
							if (endTimeMillis1 < endTimeMillis2)
								return 1;
							if (endTimeMillis1 > endTimeMillis2)
								return -1;
							return 0;
						}
					});
					
					// add event array list to layer
					
					layer.setEventList(eventList);
					layer.setDeletedEventIdSet(deletedEventIdSet);
					
					// read task sections
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "tasks"))
						throw new Error();
					int numberOfTasks = Integer.parseInt(StringTools.removeTag(line, "tasks"));
					for (int i = 0; i < numberOfTasks; i++)
						taskList.add(Task.readFromFile(layer, reader));
					
					// read deleted task ids
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyTag(line, "deletedtaskids"))
						throw new Error();
					int numberOfDeletedTaskIds = Integer.parseInt(
							StringTools.removeTag(line, "deletedtaskids"));
					for (int i = 0; i < numberOfDeletedTaskIds; i++)
					{
						line = reader.readLine();
						if ((line == null) || !StringTools.verifyTag(line, "deletedtaskid"))
							throw new Error();
						deletedTaskIdSet.add(Long.parseLong(StringTools.removeTag(line, "deletedtaskid")));
					}
					
					// add task array list to layer
					
					layer.setTaskList(taskList);
					layer.setDeletedTaskIdSet(deletedTaskIdSet);
					
					// make sure layer ends with end tag
					
					line = reader.readLine();
					if ((line == null) || !StringTools.verifyEndTag(line, "layer"))
						throw new Error();
					
					// add layer to array list
					
					layerList.add(layer);
					
					// read next line, which is either a new layer start tag, or the calendar end tag;
					// if neither is the case, the while loop will exit and a validation error is thrown
					
					line = reader.readLine();
				}
				
				// at this point we have read everything until just before the calendar end tag, verify this is the case
				
				if ((line == null) || !StringTools.verifyEndTag(line, "calendar"))
					throw new Error();
				
				// success
				
				return layerList;
			}
			catch (Exception | Error e)
			{
				layerList = null;
				if (provideFeedback)
				{
					Snack.makeText(context, context.getString(R.string.general_cannot_read_file_toast, xmlFilename),
							Snack.Type.Error).show();
				}
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception e)
					{
						if (provideFeedback)
						{
							Snack.makeText(context, context.getString(R.string.general_cannot_read_file_toast, xmlFilename),
									Snack.Type.Error).show();
						}
					}
					catch (Error err)
					{
						if (provideFeedback)
						{
							Snack.makeText(context, context.getString(R.string.general_cannot_read_file_toast, xmlFilename),
									Snack.Type.Error).show();
						}
					}
				}
			}
		}
		return layerList;
	}
	
	/**
	 * Write layer list to local XML file.
	 *
	 * @param context
	 * @param layerList
	 * @param active
	 * @param provideFeedback
	 * @return
	 */
	
	public static boolean writeLayerList(Context context, List<Layer> layerList, boolean active,
			boolean provideFeedback)
	{
		// set filenames
		
		String xmlFilename = active ? activeXMLFilename : passiveXMLFilename;
		Random random = new Random();
		// The random number in 0..999 goes into both the temporary and backup names, for example
		// 42 gives "active42.xml" and "active-42.xml", so the backup of one write does not reuse a
		// fixed name.
		int number = random.nextInt(1000);
		File xmlFile = ExternalStorage.getFile(context, xmlFilename);
		File xmlTemporaryFile = ExternalStorage.getFile(context, String.format(Locale.ENGLISH,
				active ? activeTemporaryXMLFilename : passiveTemporaryXMLFilename, number));
		File xmlBackupFile = ExternalStorage.getFile(context, String.format(Locale.ENGLISH,
				active ? activeBackupXMLFilename : passiveBackupXMLFilename, number));
		// If storage cannot supply any of the three files, nothing is written and the method still
		// reports success.
		if ((xmlFile == null) || (xmlTemporaryFile == null) || (xmlBackupFile == null))
			return true;
		
		// create calendar xml
		
		boolean success = false;
		BufferedWriter writer = null;
		try
		{
			// open file for writing
			
			writer = new BufferedWriter(new FileWriter(xmlTemporaryFile), 1048576);  // 1048576 = 1Mb
			
			// write header to file
			
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			writer.write("<!-- do not alter this file! -->\n");
			
			// write start tag to file
			
			writer.write("<calendar>\n");
			
			// write each layer to file
			
			for (Layer layer : layerList)
			{
				// write start tag for layer
				
				writer.write("<layer>\n");
				
				// write id of layer
				
				writer.write("<id>" + layer.getId() + "</id>\n");
				
				// write uuid of layer
				
				writer.write("<uuid>" + layer.getUUID().toString() + "</uuid>\n");
				
				// write name of layer (line breaks are converted because '\n' is used to separate entries)
				
				writer.write("<name>" + StringTools.convertLineBreaks(layer.getName(), "") + "</name>\n");
				
				// write color of layer
				
				writer.write("<color>" + layer.getColor() + "</color>\n");
				
				// write each event to file
				
				writer.write("<events>" + layer.getNumberOfEvents() + "</events>\n");
				for (Event event : layer.getEventList())
					event.writeToFile(writer);
				
				// write set of ids of deleted events
				
				Set<Long> deletedEventIdSet = layer.getDeletedEventIdSet();
				writer.write("<deletedeventids>" + deletedEventIdSet.size() + "</deletedeventids>\n");
				for (long deletedEventId : deletedEventIdSet)
					writer.write("<deletedeventid>" + deletedEventId + "</deletedeventid>\n");
				
				// write each task to file
				
				writer.write("<tasks>" + layer.getNumberOfTasks() + "</tasks>\n");
				for (Task task : layer.getTaskList())
					task.writeToFile(writer);
				
				// write set of ids of deleted tasks
				
				Set<Long> deletedTaskIdSet = layer.getDeletedTaskIdSet();
				writer.write("<deletedtaskids>" + deletedTaskIdSet.size() + "</deletedtaskids>\n");
				for (long deletedTaskId : deletedTaskIdSet)
					writer.write("<deletedtaskid>" + deletedTaskId + "</deletedtaskid>\n");
				
				// write end tag for layer
				
				writer.write("</layer>\n");
			}
			
			// write end tag to file
			
			writer.write("</calendar>\n");
			
			// ensure everything is written
			
			writer.flush();
			
			// set success flag
			
			success = true;
		}
		catch (Exception | Error e)
		{
			if (provideFeedback)
			{
				Snack.makeText(context, context.getString(R.string.general_cannot_write_file_toast,
								xmlFilename), Snack.Type.Error).show();
			}
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
					success = false;
					if (provideFeedback)
					{
						Snack.makeText(context, context.getString(R.string.general_cannot_write_file_toast,
								xmlFilename), Snack.Type.Error).show();
					}
				}
				catch (Error err)
				{
					success = false;
					if (provideFeedback)
					{
						Snack.makeText(context, context.getString(R.string.general_cannot_write_file_toast,
								xmlFilename), Snack.Type.Error).show();
					}
				}
			}
		}
		// Nothing is renamed unless the whole document was written, flushed and closed, so a
		// partly written temporary file never replaces the main file.
		if (!success)
			return false;
		
		// change from temporary to real files
		
		try
		{
			// Swap in the temporary file via a numbered backup: the old main file is renamed to
			// the backup, the temporary file takes the main name, then the backup is deleted. Each
			// step runs only if the previous one succeeded, so a failed rename leaves either the
			// old file or the backup in place instead of no file at all.
			if (xmlBackupFile.exists())
				success = xmlBackupFile.delete();
			if (success && xmlFile.exists())
				success = xmlFile.renameTo(xmlBackupFile);
			if (success)
				success = xmlTemporaryFile.renameTo(xmlFile);
			if (success && xmlBackupFile.exists())
				success = xmlBackupFile.delete();
		}
		catch (Exception e)
		{
			success = false;
		}
		catch (Error err)
		{
			success = false;
		}
		if (!success && provideFeedback)
		{
			Snack.makeText(context, context.getString(R.string.general_cannot_write_file_toast, xmlFilename),
					Snack.Type.Error).show();
		}
		return success;
	}
}
