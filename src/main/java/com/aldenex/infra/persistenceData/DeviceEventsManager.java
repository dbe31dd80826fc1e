/*
 * Synchronizes calendar events between the device calendar content provider and the in-memory
 * snapshot of the last sync, AppLogic.s_lastSyncEvents. One shared instance holds a cursor,
 * m_data, over the device events. Each getInstance call replaces that cursor with the result of
 * getAllDeviceData and puts it on its first row. The cursor methods and per-row converters read
 * from that cursor. addData, modifyData and deleteData apply incoming changes through the content
 * resolver, update the snapshot for each success, and return the failures with their data cleared.
 * compareDeviceDataToLastSyncData walks the cursor against the snapshot to build new, modified and
 * deleted lists.
 */
package com.aldenex.infra.persistenceData;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.aldenex.infra.data.Event;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DeviceEventsManager extends DeviceDataManager
{
	static Uri ALARMS_CONTENT_URI = null;
	static Uri REMINDERS_CONTENT_URI = null;
	private static DeviceEventsManager s_deviceEventsManager = null;

	private DeviceEventsManager(Context context)
	{
		super(context);
		CONTENT_URI = Uri.parse("content://calendar/events");
		ALARMS_CONTENT_URI = Uri.parse("content://calendar/calendar_alerts");
		REMINDERS_CONTENT_URI = Uri.parse("content://calendar/reminders");
	}

	/**
	 * Synchronized so only one instance is built. b_wasCreated tells getAllDeviceData whether this
	 * call created the instance. Every call resets the cursor to its first row, so callers start
	 * from the beginning.
	 */
	public static synchronized DeviceEventsManager getInstance(Context context)
	{
		boolean b_wasCreated = false;
		if(s_deviceEventsManager == null)
		{
			b_wasCreated = true;
			s_deviceEventsManager = new DeviceEventsManager(context);
		}
		s_deviceEventsManager.m_data = s_deviceEventsManager.getAllDeviceData(b_wasCreated);
		s_deviceEventsManager.m_data.moveToFirst();
		
		return s_deviceEventsManager;
	}

	public String getCurrentDeviceDataID()
	{
		// The cursor must be on a valid row; the integer _id column is returned as its decimal
		// string.
		return String.valueOf(m_data.getInt(m_data.getColumnIndex("_id")));
	}

	public Object getProtocolRepresentationForCurrentDeviceDataElement()
	{
		// Returns null once the cursor has run past the last row. Otherwise the current row is
		// formatted through DeviceEvent and returned as bytes.
		if(m_data.isAfterLast())
			return null;

		return ((String)(new DeviceEvent(m_data)).formatDeviceData()).getBytes();//the calendar rep' of the current event
	}

	public boolean moveToFirst()
	{
		return m_data.moveToFirst();
	}

	public boolean moveToNext()
	{
		return m_data.moveToNext();
	}
	
	public boolean moveToPosition(int eventPosition)
	{
		return m_data.moveToPosition(eventPosition);
	}

	public boolean moveToLast()
	{
		return m_data.moveToLast();
	}

	public Vector<Object> addData(Vector<Object> events)
	{
		Vector<Object> unandledEvents = null;
		int numberOfEventsToAdd = events.size();
		// Iterates backwards so failed events can be removed from the vector in place.
		for(int pos = numberOfEventsToAdd - 1 ; pos >= 0 ; pos--)
		{
			Event eventData = null;
			// create CV
			DeviceEvent deviceEvent = null;
			Uri newEventUri = null;
			try
			{
				eventData = (Event) events.elementAt(pos);
				deviceEvent = new DeviceEvent(new String((byte[]) eventData.getData()));
				ContentValues eventCV = deviceEvent.getDeviceDataCV();

				// An exception in parsing, building or inserting leaves newEventUri null, so it is
				// handled the same as an insert that returns null.
				newEventUri = m_contentResolver.insert(CONTENT_URI, eventCV);
			}
			catch(Throwable e)
			{
				Utils.error("DeviceEventsManager.addData() - failed to add event with server ID: " + eventData.m_serverId + " throws: ", e);
			}
			// A failed event is moved to the unhandled list and removed from the input, so on
			// return the input vector holds only events that were added.
			if(newEventUri == null)
			{
				unandledEvents = addToUnandled(eventData, unandledEvents);
				events.removeElementAt(pos);
			}
			else
			{
				String newEventDeviceID = newEventUri.getLastPathSegment();
				deviceEvent.setId(newEventDeviceID);
				eventData.m_id = newEventDeviceID;

				// Set Reminders for the above new event. 
				ContentValues[] remindersCVS = deviceEvent.getRemindersCV();
				// Reminder insert results are not checked; only the event insert decides success.
				if(remindersCVS != null)
				{
					for(int reminderPos = 0 ; reminderPos < remindersCVS.length ; reminderPos++)
					{
						m_contentResolver.insert(REMINDERS_CONTENT_URI, remindersCVS[reminderPos]);
					}
				}		
				// The stored data is replaced with the device-formatted form, the same form
				// getProtocolRepresentationForCurrentDeviceDataElement produces, so the next
				// compare sees no change.
				eventData.setData(((String) deviceEvent.formatDeviceData()).getBytes());

				AppLogic.s_lastSyncEvents.put(eventData.m_id, eventData);
				Utils.debug("Event (" + eventData.m_id + ") was added!");
				String vCal = new String((byte[]) eventData.getData());
				Utils.info("Added event vCal data: " + vCal);


			}
		}
		return unandledEvents;
	}

	public Vector<Object> modifyData(Vector<Object> events)
	{
		Vector<Object> unandledEvents = null;
		int numberOfEventsToModify = events.size();
		// Iterates forward over events whose m_id already holds the device ID.
		for(int pos = 0 ; pos < numberOfEventsToModify ; pos++)
		{
			// create CV
			Event eventData = (Event) events.elementAt(pos);
			DeviceEvent deviceEvent = new DeviceEvent(new String((byte[]) eventData.getData()));
			deviceEvent.setId(eventData.m_id);
			ContentValues eventCV = deviceEvent.getDeviceDataCV();

			// update event
			Uri modifiedEventUri = Uri.withAppendedPath(CONTENT_URI, eventData.m_id);
			// Success requires exactly one updated row; any other count counts as a failure.
			if(m_contentResolver.update(modifiedEventUri, eventCV, null, null) != 1)
			{
				unandledEvents = addToUnandled(eventData, unandledEvents);
				events.removeElementAt(pos);
				// After a removal the later elements shift down. With three events and a failure
				// at pos 1, pos goes back to 0 and the count to 2, so the next pass reads the
				// element that moved into slot 1.
				pos--;
				numberOfEventsToModify--;
			}
			else
			{
				String modifiedEventVCal = (String) deviceEvent.formatDeviceData();
				eventData.setData(modifiedEventVCal.getBytes());
				
				AppLogic.s_lastSyncEvents.put(eventData.m_id, eventData);
				Utils.debug("Event (" + eventData.m_id + ") was added!");
				Utils.info("Added event vCal data: " + new String((byte[]) eventData.getData()));

			}
		}
		return unandledEvents;
	}

	public Vector<Object> deleteData(Hashtable<String, Object> events)
	{
		Vector<Object> unandledEvents = null;
		// Keys are device event IDs. The input table is not modified; failed entries are copied to
		// the returned list.
		Enumeration<String> eventsToDelete = events.keys();
		
		while(eventsToDelete.hasMoreElements())
		{
			String eventID = eventsToDelete.nextElement();
			Uri eventUri = Uri.withAppendedPath(CONTENT_URI, eventID);
			// Only a delete that removes exactly one row drops the event from the snapshot.
			if(m_contentResolver.delete(eventUri, null, null) != 1)
			{
				unandledEvents = addToUnandled(events.get(eventID), unandledEvents);
				Utils.error("DeviceEventsManager.deleteData(), failed to delete event (" + eventID + ")");
			}
			else
			{
				AppLogic.s_lastSyncEvents.remove(eventID);
				Utils.debug("Event (" + eventID + ") was deleted!");		
			}
					}
		return unandledEvents;
	}

	@Override
	protected Vector<Object> addToUnandled(Object object, Vector<Object> unhandledEvents)
	{
		// The list is created on first use, so callers must keep the returned reference. The
		// event's data is set to null on the caller's own object.
		if(unhandledEvents == null)
		{
			unhandledEvents = new Vector<Object>(1, 1);
		}
		Event event = (Event) object;
		event.setData(null);
		unhandledEvents.addElement(event);

		return unhandledEvents;
	}

	public Vector<Object> createMappedData(Vector<Object> addedEvents, Vector<Object> modifiedEvents)
	{
		return addedEvents;
		
	}
	
	/**
	 * Returns null if the action is cancelled mid-walk. Otherwise it returns three slots, new,
	 * modified and deleted, and each slot is null when empty.
	 */
	public Vector<Vector<Object>> compareDeviceDataToLastSyncData()
	{
		Vector<Object> newEvents = null;
		Vector<Object> modifiedEvents = null;
		Vector<Vector<Object>> events;
		Hashtable<String, String> deviceIds = new Hashtable<String, String>();

		if(moveToFirst())
		{
			int i = 0;
			do
			{
				if(AppLogic.b_isActionCancelled)
				{
					return null;
				}
				else
				{
					String deviceEventID = getCurrentDeviceDataID();
					// Every ID seen on the device is recorded so that deletions can be found after
					// the walk.
					deviceIds.put(deviceEventID, deviceEventID);

					Event memoryEvent = AppLogic.s_lastSyncEvents.get(deviceEventID);
					if(memoryEvent == null)
					{
						if(newEvents == null)
						{
							newEvents = new Vector<Object>(1, 1);
						}
						Event newEvent = new Event(deviceEventID, (byte)i);
						newEvent.setData(getProtocolRepresentationForCurrentDeviceDataElement());
						newEvents.addElement(newEvent);
					}
					else
					{
						byte[] deviceEventData = (byte[])getProtocolRepresentationForCurrentDeviceDataElement();
						// The snapshot and the device row are compared as whole formatted strings;
						// any difference marks the event as modified.
						if(!(new String((byte[])memoryEvent.getData()).equals(new String(deviceEventData))))
						{
							Event modifiedEvent = new Event(deviceEventID, (byte)i);
							modifiedEvent.setData(deviceEventData);
							// The server ID is carried over from the snapshot because the device
							// row has none.
							modifiedEvent.m_serverId = memoryEvent.m_serverId;
							if(modifiedEvents == null)
							{
								modifiedEvents = new Vector<Object>(1, 1);
							}
							modifiedEvents.addElement(modifiedEvent);					
						}
					}
				}
			}
			while(moveToNext());

			Vector<Object> deletedEvents = getDeletedDataSinceLastSync(deviceIds);
			events = new Vector<Vector<Object>>(3);
			events.add(newEvents);
			events.add(modifiedEvents);
			events.add(deletedEvents);

		}
		else
		{
			// If the cursor is empty, every event in the snapshot is reported as deleted.
			events = new Vector<Vector<Object>>(3);
			events.add(null);
			events.add(null);
			events.add(getDeletedDataSinceLastSync(deviceIds));
		}		
		return events;
	}

	protected Vector<Object> getDeletedDataSinceLastSync(Hashtable deviceIds)
	{
		Vector<Object> deletedEvents = null;
		Enumeration en = AppLogic.s_lastSyncEvents.elements();
		while(en.hasMoreElements())
		{
			// Looks up the snapshot entry by its m_id, which assumes the snapshot is keyed by that
			// same ID, as addData and modifyData store it. Returns null if nothing was deleted.
			String id = ((Event)en.nextElement()).m_id;
			if(!deviceIds.containsKey(id))
			{
				if(deletedEvents == null)
				{
					deletedEvents = new Vector<Object>();
				}
				deletedEvents.addElement(AppLogic.s_lastSyncEvents.get(id));
			}
		}	
		
		return deletedEvents;
	}
	public Object getAppDataElementForDeviceDataElement()
	{
		// Holds only the current row's ID; no data is attached.
		return new Event(getCurrentDeviceDataID(), (byte) 0);
	}
}
