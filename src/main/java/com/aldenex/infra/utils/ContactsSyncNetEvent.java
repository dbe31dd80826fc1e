package com.aldenex.infra.utils;

import android.os.Message;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.gui.SyncScreen;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.logic.ProtocolLogic;
import com.aldenex.infra.repositories.contacts.Contact;
import com.aldenex.infra.repositories.contacts.ContactsRepository;

import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * used for getting contacts information from server using http request.
 */
public class ContactsSyncNetEvent extends SyncNetEvent {

	/*
	 * Members
	 */
	private byte m_currentActionType;	
	private byte m_nextActionType;
	
	/**
	 * Constructor of the class.
	 * @param url
	 * 	 URL to send request to.
	 * @param newContacts
	 * 	 An array of new contacts.
	 * @param modifiedContacts
	 *   An array of modified contacts.
	 * @param deletedContacts
	 *   An array of deleted contacts.
	 */
	public ContactsSyncNetEvent(String url, Element requestXmlSkeleton, 
								Vector newContacts, 
								Vector modifiedContacts,
								Vector deletedContacts, 
								byte currentAction, 
								byte nextAction) {
		
		super(url);	
					
		m_currentActionType = currentAction;
		m_nextActionType = nextAction;
		
		SYNC_DATA_TYPE = "Contacts";
		SYNC_SINGLE_DATA_TYPE = "Contact";

		m_requestXml = requestXmlSkeleton;
		m_newData = newContacts;
		m_modifiedData = modifiedContacts;
		m_deletedData = deletedContacts;
		// This object is passed to handleRequest as additional data in fetchNextDataChunkRequest.
		m_additionalData = this;
		
		// This runs last because it reads the collections, the skeleton and m_url assigned above.
		// The first chunk is therefore ready as soon as the object is constructed.
		loadNextChunk();
	}
	
	/**
	 * Builds the next request from up to CONTACTS_PER_TX entries. New, modified and deleted
	 * contacts are taken in that order as one running sequence indexed by m_nextDataIndex. If a
	 * collection runs out before the chunk is full, the next branch keeps filling the same
	 * container.
	 */
	public void loadNextChunk() {
		
		int newCount = (m_newData == null) ? 
								0 : m_newData.size();
			
		int numOfContacts = newCount + 
							  ((m_modifiedData == null) ? 0 
			 					: m_modifiedData.size()) + 
					          ((m_deletedData == null) ? 0 
	 							: m_deletedData.size());
	
		StringBuffer sbUrl = new StringBuffer(m_url);
		// Any IsFirst/IsLast pair left from the previous chunk is cut off, so the flags appear
		// only once. This relies on them being the last part of the URL.
		int isFirstIndex = m_url.indexOf("&IsFirst=");
		
		if (isFirstIndex != -1) {
			sbUrl.setLength(isFirstIndex);
		}
		
		// Counts the entries not yet added. For example, 25 contacts at 10 per request with the
		// index at 20 leaves 5, so this request is the last. IsFirst is true only before any entry
		// has been added.
		boolean isLast = (numOfContacts - m_nextDataIndex) 
							<= ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX;		
		
		m_url = sbUrl.append("&IsFirst=")
					.append((m_nextDataIndex == 0) ? Utils.TRUE_STR : Utils.FALSE_STR)
					.append("&IsLast=")
					.append(isLast ? Utils.TRUE_STR : Utils.FALSE_STR)
					.toString();
		
		// Add the next chunk of "new" contacts, if exists								
		if ((m_newData != null) && 
			(m_nextDataIndex < m_newData.size()) && 
			addContactsToChunk(m_nextDataIndex, m_newData, "new")) {
			
			m_dataToSend = parseRequest();
		}
		
		// Add the next chunk of "modify" contacts, if exists
		else if ((m_modifiedData != null) && 
				 (m_nextDataIndex < (newCount + m_modifiedData.size())) && 
				 addContactsToChunk(m_nextDataIndex - m_numOfHandledCollectionsData, 
				 					m_modifiedData, "modify")) {
			
			m_dataToSend = parseRequest();
		}
		
		// Add the next chunk of "delete" contacts, if exists
		else if ((m_deletedData != null) && 
				 (m_nextDataIndex < numOfContacts) && 
				 addContactsToChunk(m_nextDataIndex - m_numOfHandledCollectionsData, 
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
	 * CONTACTS_PER_TX children, and returns true only when it is full. A full container left by
	 * the previous request is emptied first. A partial one is kept so the next collection can top
	 * it up. CONTACTS_PER_TX must be positive.
	 */
	private boolean addContactsToChunk(int startIndex, Vector contacts, String action) {

		int contactsPerChunk = ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX;
		
		// Expects the skeleton's first child's first child to be the container of contact entries.
		Element contactsEl = m_requestXml.getElement(0)
										 .getElement(0);
		
		if (contactsEl.getChildCount() == contactsPerChunk ) {
			
			// reset the content of the <contacts /> element
			contactsEl.clear();
			
			// set back the name of the <contacts /> element
			contactsEl.setName("Contacts");
		}
		
		Contact contact; Element contactEl;
		
		for (int i = startIndex ; (i < contacts.size()) && 
								 (contactsEl.getChildCount() != contactsPerChunk) ; i++) {
														
			contact = (Contact)contacts.elementAt(i);
			contactEl = createContactXmlElement(contact, action);
			contactsEl.addChild(Element.ELEMENT, contactEl);
			
			m_nextDataIndex++;
			
			// The whole collection size is added once, when its last entry is taken, so later
			// offsets skip past that collection.
			if (i == (contacts.size() - 1)) {
				m_numOfHandledCollectionsData += contacts.size();
			}
		}
	
		return contactsEl.getChildCount() == contactsPerChunk;
	}
	
	
	/**
	 * updates the last sync collection (to the device), with the new last sync.
	 */
	public void updateLastSyncData() {		
		int numOfContacts = ((m_newData != null) ?    m_newData.size() : 0) + 
                             ((m_modifiedData != null) ?  m_modifiedData.size() : 0) + 
					         ((m_deletedData != null) ?  m_deletedData.size() : 0);
		
		int contactsPerChunk = ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX;
		// Size of the final chunk: 25 contacts at 10 per request gives 5, 20 gives 10 rather than
		// 0, and no contacts gives 0.
		int reminder = numOfContacts % contactsPerChunk;
		
		
		if ((reminder == 0) && (numOfContacts > 0)) {
			reminder = contactsPerChunk;
		}
		
		// report the restore progress to the SyncScreen and wait for it
        Message message = SyncScreen.obtainRestoreProgressMessage(-1, reminder);
        AppLogic.sendAndWait(message);
		
		// New and modified contacts are recorded as they were sent, keyed by device id; deleted
		// contacts are removed.
		if (m_newData != null) {
			Contact contact;
			for (int i=0 ; i<m_newData.size() ; i++) {
				contact = (Contact)m_newData.elementAt(i);
				AppLogic.s_lastSyncContacts.put(contact.getId(), contact);
			}
		}
		if (m_modifiedData != null) {
			for (int i=0 ; i<m_modifiedData.size() ; i++) {
				Contact contact = (Contact)m_modifiedData.elementAt(i);
				AppLogic.s_lastSyncContacts.put(contact.getId(), contact);
			}
		}
		if (m_deletedData != null) {
			for (int i=0 ; i<m_deletedData.size() ; i++) {
				AppLogic.s_lastSyncContacts.remove(((Contact)m_deletedData.elementAt(i)).getId());
			}
		}
	}
	
	
	public void fetchNextDataChunkRequest(int pageNumber, Vector<Object> mappedData, Vector<Object> unhandledAddedData, Vector<Object> unhandledDeletedData) {
		
		// A disabled event sends nothing.
		if (b_isDisabled) return;
		
		Utils.debug(new StringBuilder(pageNumber > 0 ? "fetchNextContactsChunkRequest(), page-number (" + pageNumber + "), " : "finalizeSyncRequest(), ")
				.append("num of mapped (").append(mappedData != null ? mappedData.size() : 0).append("), ")
				.append("num of unhandled added (").append(unhandledAddedData != null ? unhandledAddedData.size() : 0).append("), ")
				.append("num of unhandled deleted (").append(unhandledDeletedData != null ? unhandledDeletedData.size() : 0).append(")").toString());
		
		// A positive page number fetches that page. Zero or less finalizes the sync and leaves out
		// PageNumber.
		StringBuffer sbQueryString = new StringBuffer(pageNumber > 0 ? "FetchContentPage/" : "FinalizeSync/")
		    .append("?").append("Imei=").append(ActivityManager.APP_GUI_PARAMS.IMEI).append("&")
		    .append("AuthCode=").append(ProtocolLogic.s_authCode).append("&")
		    .append("Platform=Android").append("&")
		    .append("Type=vCard").append("&")
		    .append("ContentType=Contacts");
		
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
		
		Element contactsEl = new Element();
		contactsEl.setName("Contacts");
		syncEl.addChild(Node.ELEMENT, contactsEl);
		
		// Mapped entries go out with action map. Unhandled added and deleted entries both go out
		// as logFailure.
		int i, size;
		Contact contact; Element contactEl;
		
		// Add the unhandled "mapped" contacts, if exists
		if (mappedData != null) {
			size = mappedData.size();
			for (i=0 ; i< size ; i++) {
				contact = (Contact) mappedData.elementAt(i);			
				contactEl = createContactXmlElement(contact, "map");
				contactsEl.addChild(Node.ELEMENT, contactEl);
			}
		}
		
		// Add the unhandled "added" contacts, if exists
		if (unhandledAddedData != null) {
			size = unhandledAddedData.size();
			for (i=0 ; i< size ; i++) {
				contact = (Contact) unhandledAddedData.elementAt(i);			
				contactEl = createContactXmlElement(contact, "logFailure");
				contactsEl.addChild(Node.ELEMENT, contactEl);
			}
		}
		
		// Add the unhandled "deleted" contacts, if exists
		if (unhandledDeletedData != null) {
			size = unhandledDeletedData.size();
			for (i=0 ; i< size ; i++) {
				contact = (Contact) unhandledDeletedData.elementAt(i);			
				contactEl = createContactXmlElement(contact, "logFailure");
				contactsEl.addChild(Node.ELEMENT, contactEl);
			}
		}
				
		m_pageNumber = pageNumber;
		// The transaction type of the current uid is read before sending and attached to the new
		// request id. The follow-up request therefore continues the same kind of transaction.
		ProtocolLogic.TransactionTypes type = ProtocolLogic.getInstance().getTransactionType(m_uid);
		String id = ProtocolLogic.getInstance().handleRequest(queryString, reqEl, m_additionalData);
		ProtocolLogic.getInstance().setTransaction(id, type);
		
	}
	
	/**
	 * create an XML element which represent the contact.
	 * 
	 * @param contact
	 * 	 The contact itself.
	 * @param action
	 *   The operation performed to contact (new, modify, delete...).	
	 * @return
	 */
	public Element createContactXmlElement(Contact contact, String action) {
		
		Element contactEl = new Element();
		contactEl.setName("Contact");
		
		//create attributes of contact element
		contactEl.setAttribute(null, "deviceID", contact.getId());
		contactEl.setAttribute(null, "action", action);
		// Contacts always report memory type 0.
		contactEl.setAttribute(null, "memoryType", "0");
		
		// Only new and modified entries carry a vCard body, matched case-insensitively. Delete,
		// map and logFailure entries send attributes only.
		if (Utils.equalsIgnoreCase(action, "new") || 
			Utils.equalsIgnoreCase(action, "modify")) {
		
			// Add the contact's vCard as a CDATA section			 
			contactEl.addChild(Node.CDSECT,
							   ContactsRepository.getInstance().getContactVCard(contact.getId()));			
		}
		
		return contactEl;		
	}
	
	/**
	 * create the contact from XML element.
	 * 
	 * @param singleDataEl
	 *   contains the xml data describing the contact.
	 * @param memType
	 *   memory type of contact.
	 * 
	 * @return
	 *   returns the ID (String) of the created contact.
	 * 
	 */
	public String createContactFromElement(Element singleDataEl, String memType) {	
		//create a contact from VCARD that in the element ,and return a NEW ID	
		
		return ContactsRepository.getInstance().saveContact(singleDataEl.getChild(0).toString());
	}
	
	/**
	 * extract the required vCard data from the protocol response element.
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
	 * set the time of last contacts sync.
	 * 
	 * @param lastSyncTime
	 * 	 time of last contact sync.
	 * 
	 * @see com.aldenex.infra.utils.SyncNetEvent#setLastSyncTime(long)
	 */
	public void setLastSyncTime(long lastSyncTime) {
		AppLogic.s_contactsLastSyncTime = lastSyncTime;
	}
	
	/**
	 * @see com.aldenex.infra.utils.SyncNetEvent#getLastSyncTime()
	 */
	public long getLastSyncTime() {
		return AppLogic.s_contactsLastSyncTime;
	}
	
	/**
	 * @see com.aldenex.infra.utils.SyncNetEvent#getLogicActionType()
	 */
	public byte getLogicActionType() {
		return m_currentActionType;
	}
	
	/**
	 * @see com.aldenex.infra.utils.SyncNetEvent#getNextLogicActionType()
	 */
	public byte getNextLogicActionType() {
		return m_nextActionType;
	}	
	
	/**
	 * get the last synced contacts from Logic layer.
	 * 
	 * @see com.aldenex.infra.utils.SyncNetEvent#getLastSyncDataColletion()
	 */
	public Hashtable getLastSyncDataColletion() {
		return AppLogic.s_lastSyncContacts;
	}	
}
