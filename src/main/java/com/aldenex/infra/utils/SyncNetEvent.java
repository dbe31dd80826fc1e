package com.aldenex.infra.utils;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Responsible to sync data between the client and the server.
 *
 */
public abstract class SyncNetEvent extends NetEvent {

	/**
	 * This is the SYNC status data type that should be passed to the server.
	 */
	public String SYNC_DATA_TYPE = null;
	public String SYNC_SINGLE_DATA_TYPE = null;

	// Request xml data
	protected Element m_requestXml = null;

	// New data in this sync flow
	protected Vector<Object> m_newData = null;

	// Modified data in this sync flow
	protected Vector<Object> m_modifiedData = null;

	// Deleted data in this sync flow
	protected Vector<Object> m_deletedData = null;

	// Next data index to addNetEvent in this sync flow
	protected int m_nextDataIndex = 0;

	/**
	 * These counters start at zero, and no code in this class changes them, so any paging state
	 * must be kept up to date by subclasses.
	 */
	protected int m_numOfHandledCollectionsData = 0;
	protected int m_pageNumber;

	// refers to the URL querystring parameter of IsFirst.
	protected static final String IS_FIRST_QS = "&IsFirst=";
	// refers to the URL querystring parameter of IsLast.
	protected static final String IS_LAST_QS = "&IsLast=";

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * The constructor method.
	 * 
	 * @param url
	 *            The url of this service event.
	 */
	public SyncNetEvent(String url) {
		super(url, null, null);
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Retunrs a byte presentation of the sync data XML. The data preseneted in
	 * this binary data stream is depends on what part (chunk) of the data is going
	 * to be synced.
	 * 
	 * @return Byte array of the request xml object.
	 */
	protected byte[] parseRequest() {
		// Stays null if serialization fails, so callers of parseRequest must handle a null result.
		byte[] bs = null;
		Document doc = new Document();
		// m_requestXml becomes the single root of a new document, so it must be set before this is
		// called. A null element is caught below and yields null.
		doc.addChild(Node.ELEMENT, m_requestXml);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			KXmlSerializer xmlSer = new KXmlSerializer();
			xmlSer.setOutput(baos, null);

			doc.writeChildren(xmlSer);
			// The flush is needed: without it, buffered output may not have reached baos when
			// toByteArray is called.
			xmlSer.flush();

		} catch (Throwable t) {
			Utils.error("SyncNetEvent.parseRequest() failure !!!", t);
			return bs;
		}

		bs = baos.toByteArray();
		return bs;
	}

	public boolean isLastChunk() {
		// The last chunk is detected only by a substring search of the URL for "&IsLast=" followed
		// by Utils.TRUE_STR. The flag must be written into the URL in exactly that form, or this
		// returns false.
		return (m_url.indexOf(new StringBuffer(IS_LAST_QS).append(Utils.TRUE_STR).toString()) > -1);
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Retunrs the current page number of the requested data.
	 * 
	 * @return The current page number.
	 */
	public int getCurrentPageNumber() {
		return m_pageNumber;
	}

	//////////////////////////////////////////////////////////////////////////////
	public abstract void loadNextChunk();

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the last syncronization time between the server and the client in
	 * milliseconds.
	 * 
	 * @return The last syncronization time in milliseconds.
	 */
	public abstract long getLastSyncTime();

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the last syncronization time between the server and the client in
	 * milliseconds.
	 * 
	 * @param updateTime
	 *            The last syncronization time in milliseconds.
	 */
	public abstract void setLastSyncTime(long updateTime);

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the last synchronized data collection.
	 * 
	 * @return Hastable of the last synced data collection.
	 */
	public abstract Hashtable getLastSyncDataColletion();

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Extracts the response objects from the current data chunk XML document, and
	 * returns the extracted object.
	 * 
	 * @return A parsed response objects.
	 */
	public abstract Object getProtocolResponse(Element xmlResponse);

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Updates the last local changed data collection.
	 */
	public abstract void updateLastSyncData();

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the current logic action type that is initiated by this evet.
	 * 
	 * @return The current logic action type.
	 */
	public abstract byte getLogicActionType();

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Should returns the next logic action type that need to be initiated after
	 * this event is complete; If no next logic action exists, the
	 * EVENT_ACTION_TYPE_NO_ACTION is returned. <br>
	 * <b>Note :</b> If the next data chunk is importent, then this method returns
	 * the current logic action type as well to make sure that after data chunk
	 * syncing is complete, the next logic action type will be invoked.
	 * 
	 * @return The next action type of this event.
	 */
	public abstract byte getNextLogicActionType();

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Override it to handle the next chunk of the data.
	 * 
	 * @param currentPageNumber
	 * @param newData
	 * @param modifiedData
	 * @param deletedData
	 */
	public abstract void fetchNextDataChunkRequest(int currentPageNumber, Vector<Object> newData, Vector<Object> modifiedData,
			Vector<Object> deletedData);

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Kills this sync event and clean it from memory.
	 */
	@Override
	void kill() {
		// Killing never throws to the caller: anything thrown by NetEvent.kill is discarded.
		try {
			super.kill();
		} catch (Throwable e) {
			// Ignore kill exceptions
		}
	}

}
