package com.aldenex.infra.persistenceData;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.aldenex.infra.data.SmsMessage;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages SMS messages.
 */

public class DeviceMessagesManager extends DeviceDataManager
{	
	// The instance of the messages manager.
	private static DeviceMessagesManager s_deviceMessagesManager = null;

	/**
	 * The constructor.
	 * @param p_context
	 */
	private DeviceMessagesManager(Context p_context)
	{
		// CONTENT_URI is set after the base constructor runs; every insert, update and delete URI
		// in this class is built from it.
		super(p_context);
		
		CONTENT_URI = Uri.parse("content://sms");
	}// End of the constructor.

	/**
	 * A singleton implementation for the messages manager.
	 */
	synchronized public static DeviceMessagesManager getInstance(Context p_context)
	{
		// Tells getAllDeviceData whether this call created the instance.
		boolean b_wasCreated = false;
		
		if (s_deviceMessagesManager == null)
		{
			b_wasCreated = true;
			s_deviceMessagesManager = new DeviceMessagesManager(p_context);
		}

		// Each call re-queries the device data, even when the instance already exists, so callers
		// get a cursor that reflects the current device state.
		s_deviceMessagesManager.m_data = s_deviceMessagesManager.getAllDeviceData(b_wasCreated);
		
		// The cursor is left on the first row so the current element can be read at once; on an
		// empty result moveToFirst returns false and that is ignored here.
		s_deviceMessagesManager.m_data.moveToFirst();
		
		return s_deviceMessagesManager;
	}// End of the function.

	/**
	 * get the current device message's ID.
	 */
	public String getCurrentDeviceDataID()
	{
		return String.valueOf(m_data.getInt(m_data.getColumnIndex(android.provider.BaseColumns._ID)));
	}// End of the function.

	/**
	 * This function gets the protocol representation of the current message.
	 */
	public Object getProtocolRepresentationForCurrentDeviceDataElement()
	{
		// Past the last row this returns null instead of reading from the cursor.
		return ((m_data.isAfterLast())? null : new DeviceMessage(m_data).formatDeviceData());
	}// End the function.
	
	// CURSOR NAVIGATION FUNCTIONS

	public boolean moveToFirst()
	{
		return m_data.moveToFirst();
	}// End of the function.

	public boolean moveToNext()
	{
		return m_data.moveToNext();
	}// End of the function.

	public boolean moveToPosition(int messagePosition)
	{
		return m_data.moveToPosition(messagePosition);
	}

	public boolean moveToLast()
	{
		return m_data.moveToLast();
	}

	// END OF THE CURSOR NAVIGATION FUNCTIONS

	/**
	 * The function adds a collection of SmsMessage objects to the device. each object contains
	 * the entry that needs to be inserted.
	 */
	public Vector<Object> addData(Vector<Object> messagesToAdd)
	{
		// Created lazily by addToUnandled, so null means every message was inserted.
		Vector<Object> unandledMessages = null;

		// Iterating from the last index down lets removeElementAt(pos) drop a failed entry without
		// shifting the entries still to be visited.
		int numberOfMessagesToAdd = messagesToAdd.size();

		/*
		 * If there is an exception during the message processing, we allow
		 * the synchronization to continue with the other pending messages.
		 */
		for (int pos=numberOfMessagesToAdd-1; pos>=0; pos--)
		{
			SmsMessage message = null;
			DeviceMessage deviceMessage = null;
			Uri newMessageUri = null;

			try
			{
				message = (SmsMessage)messagesToAdd.elementAt(pos);
				deviceMessage = new DeviceMessage(message.getData());
				ContentValues messageCV = deviceMessage.getDeviceDataCV();

				// A null result and a thrown error both leave newMessageUri null, so either case
				// moves the message to the unhandled list.
				newMessageUri = m_contentResolver.insert(CONTENT_URI, messageCV);
			}
			catch (Throwable e)
			{
				Utils.error("DeviceMessagesManager.addData() - failed to add message with server ID: " +
						message.m_serverId + " throws: ", e);
			}

			// On return messagesToAdd holds only the inserted messages, each carrying its new
			// device ID.
			if (newMessageUri == null)
			{
				unandledMessages = addToUnandled(message, unandledMessages);
				messagesToAdd.removeElementAt(pos);
			}
			else
			{
				String newMessageDeviceID = newMessageUri.getLastPathSegment();
				deviceMessage.setId(newMessageDeviceID);

				// We reuse the SmsMessage object to pass the new generated ID to the caller.
				message.m_id = newMessageDeviceID;

				Utils.debug("Message (" + message.m_id + ") was added!");
			}
		}

		return unandledMessages;
	}// End of the function.

	/**
	 * The function modifies a collection of previously added messages to the device.
	 * each object in the collection has an unique device messsage ID.
	 */
	public Vector<Object> modifyData(Vector<Object> messagesToModify)
	{
		Vector<Object> unandledMessages = null;

		SmsMessage message = null;
		DeviceMessage deviceMessage = null;
		Uri modifiedMessageUri = null;

		int numberOfMessagesToModify = messagesToModify.size();

		for (int pos=0; pos<numberOfMessagesToModify; pos++)
		{
			message = (SmsMessage)messagesToModify.elementAt(pos);

			deviceMessage = new DeviceMessage(message.getData());

			// The old id of the message that was handled.
			deviceMessage.setId(message.m_id);

			ContentValues messageCV = deviceMessage.getDeviceDataCV();
			modifiedMessageUri = Uri.withAppendedPath(CONTENT_URI, message.m_id);

			int messagesModified = m_contentResolver.update(modifiedMessageUri, messageCV, null, null);

			// Anything other than exactly one updated row is a failure, including zero when the ID
			// is no longer on the device.
			if (messagesModified != 1)
			{
				unandledMessages = addToUnandled(message, unandledMessages);
				messagesToModify.removeElementAt(pos);

				// The following elements moved back by one.
				pos--;
				numberOfMessagesToModify--;
			}
			else
			{
				// The cached copy is set to the device-formatted data, so the next comparison runs
				// against what the device now holds.
				Object modifiedMessageData = deviceMessage.formatDeviceData();
				message.setData(modifiedMessageData);

				// Keep the modified message as the last synced state.
				AppLogic.s_lastSyncMessages.put(message.m_id, message);

				Utils.debug("Message (" + message.m_id + ") was added!");
			}
		}

		return unandledMessages;
	}// End of the function.

	/**
	 * The function deletes messages from the device using it message ID.
	 * each object in the hash table has an unique message ID as the key.
	 */
	public Vector<Object> deleteData(Hashtable<String, Object> messagesToDelete)
	{
		Vector<Object>			unandledMessages = null;

		// Keys are device message IDs; the values are the SmsMessage objects that are reported
		// back when a delete fails.
		Enumeration<String>	messagesToDeleteIDs = messagesToDelete.keys();

		while(messagesToDeleteIDs.hasMoreElements())
		{
			String messageID = messagesToDeleteIDs.nextElement();

			Uri messageUri = Uri.withAppendedPath(CONTENT_URI, messageID);

			int messagesDeleted = m_contentResolver.delete(messageUri, null, null);

			// Anything other than exactly one deleted row is a failure.
			if (messagesDeleted != 1)
			{
				unandledMessages = addToUnandled(messagesToDelete.get(messageID), unandledMessages);
				Utils.error("DeviceMessagesManager.deleteData(), failed to delete message (" + messageID + ")");
			}
			else
			{
				// Only a deleted message is dropped from the last-sync table; one still on the
				// device stays there, so it is not taken for a new one.
				AppLogic.s_lastSyncMessages.remove(messageID);

				Utils.debug("Message (" + messageID + ") was deleted!");
			}
		}

		return unandledMessages;
	}// End of the function.

	/**
	 * adjust the unhandledMessages with the message that couldn't be handled.
	 */
	protected Vector<Object> addToUnandled(Object object, Vector<Object> unhandledMessages)
	{
		// Returns a new vector on the first failure; the caller must keep the returned reference.
		if (unhandledMessages == null)
			unhandledMessages = new Vector<Object>(1, 1);

		SmsMessage message = (SmsMessage)object;
		// Only the message identity is reported back, with its payload cleared; object must be an
		// SmsMessage.
		message.setData(null);

		unhandledMessages.addElement(message);

		return unhandledMessages;
	}// End of the function.

	/**
	 * This function returns the added data unchanged.
	 */
	public Vector<Object> createMappedData(Vector<Object> addedData, Vector<Object> modifiedData)
	{
		return addedData;
	}// End of the function.

	/**
	 * this method is called to find all added, modified and deleted messages since the last sync.
	 * It returns a vector holding the added, modified and deleted messages, in this order.
	 */
	public Vector<Vector<Object>> compareDeviceDataToLastSyncData()
	{
		// The result always has three entries, in the order added, modified, deleted, and any of
		// them may be null when empty.
		Vector<Object>	addedMessages = null;
		Vector<Object>	modifiedMessages = null;
		Hashtable<String, String> deviceIds = new Hashtable<String, String>();
		Object			deviceMessageData = null;

		Vector<Vector<Object>>	messages;

		// With no messages on the device, deviceIds stays empty, so every message of the last sync
		// is reported as deleted.
		if (moveToFirst() == false)
		{
			messages = new Vector<Vector<Object>>(3);
			messages.add(addedMessages);
			messages.add(modifiedMessages);
			messages.add(getDeletedDataSinceLastSync(deviceIds));

			return messages;//no Data
		}

		int i = 0;

		do
		{
			// On cancellation this returns null instead of the three-entry vector.
			if (AppLogic.b_isActionCancelled)
				return null;

			String deviceMessageID = getCurrentDeviceDataID();

			// IDs seen on the device are collected for deletion detection after the loop.
			deviceIds.put(deviceMessageID, deviceMessageID);

			SmsMessage memoryMessage = AppLogic.s_lastSyncMessages.get(deviceMessageID);

			if (memoryMessage == null)
			{
				if (addedMessages == null)
					addedMessages = new Vector<Object>(1, 1);

				SmsMessage newMessage = new SmsMessage(deviceMessageID, (byte)i);

				newMessage.setData(getProtocolRepresentationForCurrentDeviceDataElement());

				addedMessages.addElement(newMessage);
			}
			else
			{
				deviceMessageData = getProtocolRepresentationForCurrentDeviceDataElement();
				// Both representations are treated as Hashtables of string fields.
				if (wasDeviceMessageModified((Hashtable)deviceMessageData, (Hashtable)memoryMessage.getData()))
				{
					// Create the message again and add it the the updates vector.
					SmsMessage modifiedMessage = new SmsMessage(deviceMessageID, (byte)i);
					// The server ID is carried over from the cached message so the modification
					// can be matched to its server entry.
					modifiedMessage.m_serverId = memoryMessage.m_serverId;

					modifiedMessage.setData(deviceMessageData);

					if (modifiedMessages == null)
						modifiedMessages = new Vector<Object>(1, 1);

					modifiedMessages.addElement(modifiedMessage);
				}
			}
		} while (moveToNext() == true);

		Vector<Object> deletedMessages = getDeletedDataSinceLastSync(deviceIds);

		messages = new Vector<Vector<Object>>(3);
		messages.add(addedMessages);
		messages.add(modifiedMessages);
		messages.add(deletedMessages);

		return messages;
	}// End of the function.

	/**
	 * The function checks whether the message was modified. It compares
	 * the values of both hash tables field by field.
	 */
	@SuppressWarnings("unchecked")
	private boolean wasDeviceMessageModified(Hashtable<String, String> deviceMessageData, Hashtable<String, String> applicationMessageData)
	{
		// Values are paired by their field name; a field added or removed is a change too.
		boolean b_wasModified = deviceMessageData.size() != applicationMessageData.size();

		Enumeration<String> deviceMessageEnum = deviceMessageData.keys();

		while (!b_wasModified && deviceMessageEnum.hasMoreElements())
		{
			String field = deviceMessageEnum.nextElement();
			String deviceMessageField = deviceMessageData.get(field);
			String applicationMessageField = applicationMessageData.get(field);

			if (!deviceMessageField.equals(applicationMessageField))
			{
				b_wasModified = true;
				break;
			}
		}

		return b_wasModified;
	}// End of the function.

	/**
	 * This function gets all messages of the last sync that are no longer on the device.
	 */
	protected Vector<Object> getDeletedDataSinceLastSync(Hashtable deviceIds)
	{
		Vector<Object> deletedMessages = null;

		// A cached message counts as deleted when its ID was not seen on the device; returns null
		// when there are none.
		Enumeration<SmsMessage> en = AppLogic.s_lastSyncMessages.elements();

		while(en.hasMoreElements())
		{
			String id = en.nextElement().m_id;

			if (deviceIds.containsKey(id) == false)
			{
				if (deletedMessages == null)
					deletedMessages = new Vector<Object>();

				deletedMessages.addElement(AppLogic.s_lastSyncMessages.get(id));
			}
		}

		return deletedMessages;
	}// End of the function.

	/**
	 * This function returns the 'AppDataElement' for the current device data element.
	 */
	public Object getAppDataElementForDeviceDataElement()
	{
		// Carries only the current row's ID, with memory type index 0.
		return new SmsMessage(getCurrentDeviceDataID(), (byte)0);
	}// End the function.
}
