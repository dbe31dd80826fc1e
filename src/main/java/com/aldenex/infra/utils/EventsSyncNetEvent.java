package com.aldenex.infra.utils;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.data.ApplicationDataElement;
import com.aldenex.infra.data.Event;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.logic.ProtocolLogic;
import com.aldenex.infra.persistenceData.DeviceDataManager;
import com.aldenex.infra.persistenceData.DeviceEventsManager;

import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * utility for sending request to server for restoring Events to device.
 */
public class EventsSyncNetEvent extends SyncNetEvent {
	
	/*
	 * Members
	 */
	private static byte s_currentActionType = 5;	
	/**
	 * Both action types are static, so every events sync reports the same pair. The contacts event
	 * instead receives them in its constructor.
	 */
	private static byte s_nextActionType = 3;
	
	/**
	 * Constructor of the class.
	 * 
	 * @param url
	 * 	 URL to send request to.
	 * @param newEvents
	 * 	 An array of new Events.
	 * @param modifiedEvents
	 *   An array of modified Events.
	 * @param deletedEvents
	 *   An array of deleted Events.
	 */
	public EventsSyncNetEvent(String url, Element requestXmlSkeleton, Vector newEvents, Vector modifiedEvents, Vector deletedEvents) {
		
		super(url);
		
		SYNC_DATA_TYPE = "Calendars";
		SYNC_SINGLE_DATA_TYPE = "Calendar";
		
		m_requestXml = requestXmlSkeleton;
		m_newData = newEvents;
		m_modifiedData = modifiedEvents;
		m_deletedData = deletedEvents;
		// This object is passed to handleRequest as additional data in fetchNextDataChunkRequest.
		m_additionalData = this;
		
		// This runs last because it reads the collections, the skeleton and m_url assigned above.
		// The first chunk is therefore ready at construction.
		loadNextChunk();
	}
	
	/**
	 * Builds the next request from up to EVENTS_PER_TX entries. New, modified and deleted events
	 * are taken in that order as one running sequence indexed by m_nextDataIndex. A collection
	 * that ends before the chunk is full falls through to the next branch, which keeps filling the
	 * same container.
	 */
	public void loadNextChunk() {
		
		int newCount = (m_newData == null) ? 
								0 : m_newData.size();
			
		int numOfEvents = newCount + 
							  ((m_modifiedData == null) ? 0 
			 					: m_modifiedData.size()) + 
					          ((m_deletedData == null) ? 0 
	 							: m_deletedData.size());
	
		StringBuffer sbUrl = new StringBuffer(m_url);
		// The previous IsFirst/IsLast pair is cut off so the flags appear only once. This relies
		// on them being the last part of the URL.
		int isFirstIndex = m_url.indexOf("&IsFirst=");
		
		if (isFirstIndex != -1) {
			sbUrl.setLength(isFirstIndex);
		}
		
		// Counts the entries not yet added. For example, 23 events at 10 per request with the
		// index at 20 leaves 3, so this request is the last.
		boolean isLast = (numOfEvents - m_nextDataIndex) 
							<= ActivityManager.APP_GUI_PARAMS.EVENTS_PER_TX;		
		
		m_url = sbUrl.append("&IsFirst=")
					.append((m_nextDataIndex == 0) ? Utils.TRUE_STR : Utils.FALSE_STR)
					.append("&IsLast=")
					.append(isLast ? Utils.TRUE_STR : Utils.FALSE_STR)
					.toString();
		
		// Add the next chunk of "new" events, if exists								
		if ((m_newData != null) && 
			(m_nextDataIndex < m_newData.size()) && 
			addEventsToChunk(m_nextDataIndex, m_newData, "new")) {
			
			m_dataToSend = parseRequest();
		}
		
		// Add the next chunk of "modify" events, if exists
		else if ((m_modifiedData != null) && 
				 (m_nextDataIndex < (m_numOfHandledCollectionsData + m_modifiedData.size())) && 
				 addEventsToChunk(m_nextDataIndex - m_numOfHandledCollectionsData, 
				 					m_modifiedData, "modify")) {
			
			m_dataToSend = parseRequest();
		}
		
		// Add the next chunk of "delete" events, if exists
		else if ((m_deletedData != null) && 
				 (m_nextDataIndex < (m_numOfHandledCollectionsData + m_deletedData.size())) && 
				 addEventsToChunk(m_nextDataIndex - m_numOfHandledCollectionsData, 
				 					m_deletedData, "delete")) {

			m_dataToSend = parseRequest();
		}
		
		// We are about to reach the end of the sync-transaction
		else if (isLast) {
			m_dataToSend = parseRequest();		
		}
	}
	
	/**
	 * Appends entries from startIndex until the collection ends or the container holds
	 * EVENTS_PER_TX children, and returns true only when it is full. A full container from the
	 * previous request is emptied first. A partial one is kept for the next collection.
	 * EVENTS_PER_TX must be positive.
	 */
	private boolean addEventsToChunk(int startIndex, Vector events, String action) {

		int eventsPerChunk = ActivityManager.APP_GUI_PARAMS.EVENTS_PER_TX;
		
		// Expects the skeleton's first child's first child to be the container of calendar
		// entries.
		Element eventsEl = m_requestXml.getElement(0)
										 .getElement(0);
		
		if (eventsEl.getChildCount() == eventsPerChunk ) {
			
			// reset the content of the <Calendars /> element
			eventsEl.clear();
			
			// set back the name of the <Calendars /> element
			eventsEl.setName("Calendars");
		}
		
		Event event; Element eventEl;
		
		for (int i = startIndex ; (i < events.size()) && 
								 (eventsEl.getChildCount() != eventsPerChunk) ; i++) {
														
			event = (Event)events.elementAt(i);
			eventEl = createEventXmlElement(event, action);
			eventsEl.addChild(Element.ELEMENT, eventEl);
			
			m_nextDataIndex++;
			
			// The whole collection size is added once, when its last entry is taken, so later
			// offsets skip past that collection.
			if (i == (events.size() - 1)) {
				m_numOfHandledCollectionsData += events.size();
			}
		}
	
		return eventsEl.getChildCount() == eventsPerChunk;
	}
	
	/**
	 * updates the last sync collection (to local memory), with the new last sync.
	 */
	public void updateLastSyncEvents() {		
		// New events are put first, then modified ones are updated, then deleted ones are removed.
		// An id present in both the new and deleted collections therefore ends up absent.
		if (m_newData != null) {
			Event event;
			for (int i=0 ; i<m_newData.size() ; i++) {
				event = (Event)m_newData.elementAt(i);
				AppLogic.s_lastSyncEvents.put(event.m_id, event);
			}
		}
		
		// Every modified event must already be in s_lastSyncEvents. A missing id makes get return
		// null and the setData call throw.
		if (m_modifiedData != null) {
			Event event;
			for (int i=0 ; i<m_modifiedData.size() ; i++) {
				event = (Event)m_modifiedData.elementAt(i);
				
				// Use the id to locate the event in the local memory
				// and change information of that event
				AppLogic.s_lastSyncEvents.get(event.m_id).setData(event.getData());
			}
		}
		
		if (m_deletedData != null) {
			Event event;
			for (int i=0 ; i<m_deletedData.size() ; i++) {
				event = (Event)m_deletedData.elementAt(i);
				// Removing an id that is not present leaves the map unchanged.
				AppLogic.s_lastSyncEvents.remove(event.m_id);				
			}
		}
	}
	
	/**
	 * updates the last sync collection (to the device), with the new last sync.
	 */
	public void updateLastSyncData() {		
		// Applies the same updates as updateLastSyncEvents, in the same order and with the same
		// requirement that modified ids already exist.
		if (m_newData != null) {
			Event event;
			for (int i=0 ; i<m_newData.size() ; i++) {
				event = (Event)m_newData.elementAt(i);
				AppLogic.s_lastSyncEvents.put(event.m_id, event);
			}
		}
		
		if (m_modifiedData != null) {
			Event event;
			for (int i=0 ; i<m_modifiedData.size() ; i++) {
				event = (Event)m_modifiedData.elementAt(i);
				
				// Use the id to locate the event in the local memory
				// and change information of that event
				AppLogic.s_lastSyncEvents.get(event.m_id).setData(event.getData());
			}
		}
		
		if (m_deletedData != null) {
			Event event;
			for (int i=0 ; i<m_deletedData.size() ; i++) {
				event = (Event)m_deletedData.elementAt(i);
				AppLogic.s_lastSyncEvents.remove(event.m_id);
			}
		}
	}
	
	public void fetchNextDataChunkRequest(int pageNumber, Vector<Object> mappedData, Vector<Object> unhandledAddedData, Vector<Object> unhandledDeletedData) {
		
		// A disabled event sends nothing.
		if (b_isDisabled) return;
		
		Utils.debug(new StringBuilder(pageNumber > 0 ? "fetchNextEventsChunkRequest(), page-number (" + pageNumber + "), " : "finalizeSyncRequest(), ")
				.append("num of mapped (").append(mappedData != null ? mappedData.size() : 0).append("), ")
				.append("num of unhandled added (").append(unhandledAddedData != null ? unhandledAddedData.size() : 0).append("), ")
				.append("num of unhandled deleted (").append(unhandledDeletedData != null ? unhandledDeletedData.size() : 0).append(")").toString());
		
		// A positive page number fetches that page. Zero or less finalizes the sync and leaves out
		// PageNumber.
		StringBuffer sbQueryString = new StringBuffer(pageNumber > 0 ? "FetchContentPage/" : "FinalizeSync/")
		    .append("?").append("Imei=").append(ActivityManager.APP_GUI_PARAMS.IMEI).append("&")
		    .append("AuthCode=").append(ProtocolLogic.s_authCode).append("&")
		    .append("Platform=Android").append("&")
		    .append("ContentType=Calendar");
		
		if (pageNumber > 0) {
			sbQueryString.append("&").append("PageNumber=").append(pageNumber);
		}
		
		String queryString = sbQueryString.toString();
		
		Element reqEl = new Element();
		reqEl.setName("Cellebrite");
		
		Element syncEl = new Element();
		syncEl.setName("SyncRequest");
				
		// Add the <SyncRequest />  element
		reqEl.addChild(Node.ELEMENT, syncEl);
		
		Element eventsEl = new Element();
		eventsEl.setName("Calendars");
		syncEl.addChild(Node.ELEMENT, eventsEl);
		
		// Mapped entries go out with action map. Unhandled added and deleted entries both go out
		// as logFailure.
		int i, size;
		Event event; Element eventEl;
		
		// Add the unhandled "mapped" events, if exists
		if (mappedData != null) {
			size = mappedData.size();
			for (i=0 ; i< size ; i++) {
				event = (Event) mappedData.elementAt(i);			
				eventEl = createEventXmlElement(event, "map");
				eventsEl.addChild(Node.ELEMENT, eventEl);
			}
		}
		
		// Add the unhandled "added" events, if exists
		if (unhandledAddedData != null) {
			size = unhandledAddedData.size();
			for (i=0 ; i< size ; i++) {
				event = (Event) unhandledAddedData.elementAt(i);			
				eventEl = createEventXmlElement(event, "logFailure");
				eventsEl.addChild(Node.ELEMENT, eventEl);
			}
		}
		
		// Add the unhandled "deleted" events, if exists
		if (unhandledDeletedData != null) {
			size = unhandledDeletedData.size();
			for (i=0 ; i< size ; i++) {
				event = (Event) unhandledDeletedData.elementAt(i);			
				eventEl = createEventXmlElement(event, "logFailure");
				eventsEl.addChild(Node.ELEMENT, eventEl);
			}
		}
		
		m_pageNumber = pageNumber;
		ProtocolLogic.getInstance().handleRequest(queryString, reqEl, m_additionalData);
	}
	
	/**
	 * returns the Data Manager that represents the type of data we are sending.
	 * 
	 * @return
	 * 	 The data manager.
	 */
	public DeviceDataManager getDataManager() {
		return DeviceEventsManager.getInstance(ActivityManager.getInstance());
	}
	
	/**
	 * create an XML element which represent the event.
	 * 
	 * @param event
	 * 	 The event itself.
	 * @param action
	 *   The operation performed to event (new, modify, delete...).	
	 * 
	 * @return
	 */
	public Element createEventXmlElement(Event event, String action) {
		
		Element eventEl = new Element();
		eventEl.setName("Calendar");
		
		//create attributes of event element
		eventEl.setAttribute(null, "deviceID", event.m_id);
		eventEl.setAttribute(null, "serverID", event.m_serverId);
		eventEl.setAttribute(null, "action", action);
		// m_memTypeIndex must be a valid index into MEM_TYPES.
		eventEl.setAttribute(null, "memoryType", ActivityManager.APP_GUI_PARAMS.MEM_TYPES[event.m_memTypeIndex]);
		
		// Only new and modified entries carry a body, matched case-insensitively. For these,
		// getData must return a byte array, which is decoded with the platform default charset.
		if (Utils.equalsIgnoreCase(action, "new") || 
			Utils.equalsIgnoreCase(action, "modify")) {
		
			// Add the event data as a CDATA section			 
			eventEl.addChild(Node.CDSECT,
							   new String((byte[])event.getData()));			
		}
		
		return eventEl;		
	}
	
	/*
	 * Creates an event for the given element; memory type index is 0 for the
	 * first memory type and 1 otherwise.
	 */
	public ApplicationDataElement createDataElementForEvent(Element singleDataEl, String memType) {
		
		/*
		 * Return a new event element according to the received parameters.
		 */
		return new Event(singleDataEl.getAttributeValue(null, "deviceID"),
					     Utils.equalsIgnoreCase(ActivityManager.APP_GUI_PARAMS.MEM_TYPES[0], memType) ? 
					    		 (byte) 0 : (byte) 1);		
	}
	
	/**
	 * extract the required data from the protocol response element.
	 * 
	 * @param protocolResponseElement
	 *   element which contains the data.
	 * 
	 * @return 
	 * 	returns the data as Object.
	 */
	public Object getProtocolResponse(Element protocolResponseElement) {
	
		// The payload is the last child, so the element needs at least one child and that child
		// must be text. The bytes use the platform default charset.
		return protocolResponseElement.getText(protocolResponseElement.getChildCount()-1).getBytes();
	}
		
	/**
	 * set the time of last events sync.
	 * 
	 * @param lastSyncTime
	 * 	 time of last events sync.
	 * 
	 * @see com.aldenex.infra.utils.SyncNetEvent#setLastSyncTime(long)
	 */
	public void setLastSyncTime(long lastSyncTime) {
		AppLogic.s_eventsLastSyncTime = lastSyncTime;
	}
	
	/**
	 * @see com.aldenex.infra.utils.SyncNetEvent#getLastSyncTime()
	 */
	public long getLastSyncTime() {
		return AppLogic.s_eventsLastSyncTime;
	}
	
	/**
	 * @see com.aldenex.infra.utils.SyncNetEvent#getLogicActionType()
	 */
	public byte getLogicActionType() {
		return s_currentActionType;
	}
	
	/**
	 * @see com.aldenex.infra.utils.SyncNetEvent#getNextLogicActionType()
	 */
	public byte getNextLogicActionType() {
		return s_nextActionType;
	}	
	
	/**
	 * get the last synced events from Logic layer.
	 * 
	 * @see com.aldenex.infra.utils.SyncNetEvent#getLastSyncDataColletion()
	 */
	public Hashtable getLastSyncDataColletion() {
		return AppLogic.s_lastSyncEvents;
	}	
}
