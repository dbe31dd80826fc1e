/*
 * Wraps an outgoing kDOM document into a network event and turns the bytes of a reply back into a
 * document for ProtocolLogic. handleRequest only queues the event and returns its UID, not a
 * reply. handleResponse parses the reply bytes and passes the root element on, falling back to
 * handleError on any failure.
 */
package com.aldenex.infra.logic;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.utils.NetEvent;
import com.aldenex.infra.utils.Network;
import com.aldenex.infra.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

public class Gateway
{
	static String handleRequest(String queryString, Document doc, Object additionalData)
	{
		//---------------------------------------------------------
		// Write XML document to byte[]
		//---------------------------------------------------------
		byte[] data = null;
		// A null doc skips serialization, so the event carries null data and only the URL.
		if (doc != null) {
			try {
				KXmlSerializer xmlSer = new KXmlSerializer();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				xmlSer.setOutput(baos, null);
				doc.writeChildren(xmlSer);
				xmlSer.flush();
				data = baos.toByteArray();
			} catch (IOException e) {
				Utils.error("handleRequest() failure !!!", e);
				// Returning null instead of a UID means no event was queued.
				return null;
			}
		}
		
		//---------------------------------------------------------
		// Create task for handling the request
		// (And return the task's UID)
		//---------------------------------------------------------
		String url = queryString != null ? new StringBuffer(ActivityManager.APP_GUI_PARAMS.SERVER_ADDRESS).append(queryString).toString() : ActivityManager.APP_GUI_PARAMS.SERVER_ADDRESS;		
		
		// The URL is the server address with queryString appended, e.g. a queryString of "?a=1"
		// yields SERVER_ADDRESS followed by "?a=1"; a null queryString uses the address alone.
		NetEvent event = new NetEvent(url, data, additionalData);
		Network.enqueue(event);
		
		//Return the UID of the event
		return event.uid();
	}
	
	public static boolean handleResponse(byte[] data, Object additionalData)
	{
		boolean handleResponse= false;
		Element response = null;
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(new ByteArrayInputStream(data), null);
			
			Document doc = new Document();
			doc.parse(parser);
			response = doc.getRootElement();
			
			// The second argument is passed as null; the caller's additionalData travels through
			// unchanged.
			handleResponse = ProtocolLogic.getInstance().handleResponse(response, null, additionalData);
		} catch (Throwable t) {
			Utils.error("Gateway.handleResponse() error occured.", t);
			
			// Any Throwable, including a null data array or malformed XML, makes the result
			// whatever the error handler reports.
			handleResponse = handleError();
		}
		
		return handleResponse;
	}
	
	/**Use this method for displaying last error message*/
	public static boolean handleError() {
		return ProtocolLogic.getInstance().handleErrorResponse();
	}
}
