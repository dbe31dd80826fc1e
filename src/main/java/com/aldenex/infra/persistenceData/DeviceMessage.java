/*
 * Converts one SMS message between a row of the device message store, read through a Cursor and
 * written as ContentValues, and a string-keyed Hashtable protocol form. The Cursor constructor
 * copies each column through populate and turns null text columns into the empty string. The
 * Object constructor reads the Hashtable through parseProtocolResponse. formatDeviceData builds
 * the Hashtable: it maps the numeric type to a folder name and the read flag to a status word, and
 * chooses From and To by folder, with the user's phone number on the other side. Dates travel as
 * local-time yyyy-MM-ddTHH:mm:ss strings and as epoch milliseconds.
 */
package com.aldenex.infra.persistenceData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.gui.AppGuiParams;
import com.aldenex.infra.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class DeviceMessage extends DeviceDataElement
{
	private int m_person; // the id from the contact list
	private int m_read;
	private int m_status;
	private int m_type;
	private long m_date;
	private String m_address = null;
	private String m_protocol = null;
	private String m_subject = null;
	private String m_body = null;
	private String m_serviceCenter = null;

	/**
	 * Indexed by the message type code. Indexes 0 and 4 are both "Other", so the reverse lookup in
	 * parseProtocolResponse, which stops at the first match, turns "Other" into type 0.
	 */
	private static String[] FOLDERS = {"Other", "Inbox", "SentItems", "Drafts", "Other", "Outbox"};
	private static String[] READ_STATES = {"Unknown", "Read", "Unread", "Sent", "UnSent"};
	/**
	 * Read once when the class loads; it may be null, and formatDeviceData replaces null with the
	 * empty string.
	 */
	private static String USER_PHONE_NUMBER = ((TelephonyManager)ActivityManager.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();

	public DeviceMessage(Cursor messagesCursor)
	{
		super();
		populate(messagesCursor, null);
	}

	public DeviceMessage(Object data)
	{
		// populate is not called here, so _id is not set from this data.
		parseProtocolResponse(data);
	}

	protected void parseProtocolResponse(Object data)
	{
		Hashtable<String, String> messageData = (Hashtable<String, String>) data;
		String emptyString = AppGuiParams.EMPTY_STRING;
		
		// A date string without 'T', with the wrong length or that fails to parse yields 0.
		m_date = DeviceMessage.dateToEpochMills(messageData.get("Date"));
		m_body = messageData.get("Body");
		String folder = messageData.get("Folder");
		// An unknown folder name leaves m_type at its default of 0.
		for(int pos = 0 ; pos < FOLDERS.length ; pos++)
		{
			if(FOLDERS[pos].equals(folder))
			{
				m_type = pos;
				break;
			}
		}
		String wasRead = messageData.get("Status");
		// Only the exact word "Unread" gives m_read 0; any other status, including "Sent", gives
		// 1.
		m_read = wasRead.equals(READ_STATES[2])? 0 : 1;
		// Inbox messages (type 1) store the sender; every other type stores the recipient, which
		// mirrors formatDeviceData.
		m_address = m_type == 1? messageData.get("From") : messageData.get("To");
		m_serviceCenter = messageData.get("SMSC");
		
		// Fields with no protocol key are reset to empty or zero.
		m_person = 0;
		m_subject = emptyString;
		m_protocol = emptyString;
		m_status = 0;
	}

	protected void populate(Cursor messagesCursor, ContentResolver unused)
	{
		Utils.debug("DeviceMessage.populate() - populating current SMS message's data.");
		_id = messagesCursor.getString(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames._ID));
		Utils.debug("DeviceMessage.populate() - message's ID: " + _id); 
		String emptyString = AppGuiParams.EMPTY_STRING;
		// The column is read into the field first, then null is replaced with the empty string;
		// the same pattern repeats for each text column.
		m_address = (m_address = messagesCursor.getString(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.ADDRESS))) == null? emptyString : m_address;
		Utils.debug("DeviceMessage.populate() - message's address: " + m_address);
		m_person = messagesCursor.getInt(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.PERSON));
		Utils.debug("DeviceMessage.populate() - message's person: " + m_person);
		m_date = messagesCursor.getLong(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.DATE));
		Utils.debug("DeviceMessage.populate() - message's date: " + m_date);
		m_protocol = (m_protocol = messagesCursor.getString(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.PROTOCOL))) == null? emptyString : m_protocol;
		Utils.debug("DeviceMessage.populate() - message's protocol: " + m_protocol);
		m_read = messagesCursor.getInt(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.READ));
		Utils.debug("DeviceMessage.populate() - message's read status: " + m_read);
		m_status = messagesCursor.getInt(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.STATUS));
		Utils.debug("DeviceMessage.populate() - message's status: " + m_status);
		m_type = messagesCursor.getInt(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.TYPE));
		Utils.debug("DeviceMessage.populate() - message's type: " + m_type);
		m_subject = (m_subject = messagesCursor.getString(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.SUBJECT))) == null? emptyString : m_subject;
		Utils.debug("DeviceMessage.populate() - message's subject: " + m_subject);
		m_body = (m_body = messagesCursor.getString(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.BODY))) == null? emptyString : m_body;
		Utils.debug("DeviceMessage.populate() - message's body: " + m_body);
		m_serviceCenter = (m_serviceCenter = messagesCursor.getString(messagesCursor.getColumnIndexOrThrow(DeviceMessagesTableColumnNames.SERVICE_CENTER))) == null? emptyString : m_serviceCenter;
		Utils.debug("DeviceMessage.populate() - message's service center: " + m_serviceCenter);
	}

	/**
	 * Column names shared by populate for reading and by getDeviceDataCV for writing.
	 */
	private static class DeviceMessagesTableColumnNames
	{
		private static String _ID = "_id";
		private static String ADDRESS = "address";
		private static String PERSON = "person";
		private static String DATE = "date";
		private static String PROTOCOL = "protocol";
		private static String READ = "read";
		private static String STATUS = "status";
		private static String TYPE = "type";
		private static String SUBJECT = "subject";
		private static String BODY = "body";
		private static String SERVICE_CENTER = "service_center";
	}

	/**
	 * Uses the default time zone, and months get +1 because Calendar months start at 0. For
	 * example, 0 ms in a UTC zone gives "1970-01-01T00:00:00".
	 */
	private String epochMillsToDate(long mills)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mills);
		return String.format("%04d-%02d-%02dT%02d:%02d:%02d",
		                     calendar.get(Calendar.YEAR),
		                     calendar.get(Calendar.MONTH) + 1,
		                     calendar.get(Calendar.DAY_OF_MONTH),
		                     calendar.get(Calendar.HOUR_OF_DAY),
		                     calendar.get(Calendar.MINUTE),
		                     calendar.get(Calendar.SECOND));
	}

	/**
	 * Separators are stripped first, so "2010-05-03T14:30:00" becomes "20100503T143000". With no
	 * 'Z', the part after 'T' must be exactly six digits (15 - 8 = 7 counting the 'T'), otherwise
	 * 0 is returned. The date and time digits are joined and parsed with the default zone. A
	 * trailing 'Z' is cut off without a length check and does not change the zone used.
	 */
	public static long dateToEpochMills(String value)
	{
		long l = 0;
		String s = value.replace(":", "").replace("-", "");
		int indexT = s.indexOf('T');
		if(indexT != -1)
		{
			int indexZ = s.indexOf('Z');
			if(indexZ == -1)
			{
				indexZ = s.length();
				if(indexZ - indexT != 7)
				{
					return l;
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String sdate = s.substring(0, indexT) + s.substring(indexT + 1, indexZ);
			try
			{
				Date date = sdf.parse(sdate);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				l = calendar.getTimeInMillis();
			}
			catch(ParseException e)
			{
				l = 0;
			}
		}
		return l;
	}

	public Object formatDeviceData()
	{
		Utils.debug("DeviceMessage.formatDeviceData() - formating SMS message's data to Hashtable...");
		Hashtable<String, String> messageData = new Hashtable<String, String>();

		messageData.put("Date", epochMillsToDate(m_date));
		messageData.put("Body", m_body);

		String messageFolder;

		// Type codes past the table are reported as "Other".
		if(m_type >= FOLDERS.length)
		{
			messageFolder = FOLDERS[0];
		}
		else
		{
			messageFolder = FOLDERS[m_type];
		}		
		messageData.put("Folder", messageFolder);

		if(USER_PHONE_NUMBER == null)
		{
			USER_PHONE_NUMBER = AppGuiParams.EMPTY_STRING;
		}
		switch(m_type)
		{
			// inbox
			case 1:
				// Inbox status follows the read flag: 1 gives "Read" and any other value gives
				// "Unread".
				messageData.put("Status", m_read == 1? READ_STATES[1] : READ_STATES[2]);
				messageData.put("From", m_address);
				messageData.put("To", USER_PHONE_NUMBER);
				break;

			// sent items
			case 2:
				messageData.put("Status", READ_STATES[3]);
				messageData.put("From", USER_PHONE_NUMBER);
				messageData.put("To", m_address);
				break;
				
			// drafts or outbox
			case 3:
			case 5:
				messageData.put("Status", READ_STATES[4]);
				messageData.put("From", USER_PHONE_NUMBER);
				messageData.put("To", m_address);
				break;

			// Types 0 and 4, and codes out of range, get "Unknown" and no From or To keys.
			default:
				messageData.put("Status", READ_STATES[0]);
				break;
		}

		// Only the Inbox folder is marked "Delivered"; all others are "Submited".
		messageData.put("Type", messageFolder.equals(FOLDERS[1])? "Delivered" : "Submited");
		messageData.put("SMSC", m_serviceCenter);
		messageData.put("Hash", AppGuiParams.EMPTY_STRING);
		Utils.debug("DeviceMessage.formatDeviceData() - formating SMS message's data to Hashtable completed successfully.");
		return messageData;
	}

	@Override
	public ContentValues getDeviceDataCV()
	{
		// _id is not included; only the message fields are written.
		ContentValues cv = new ContentValues();
		
		cv.put(DeviceMessagesTableColumnNames.ADDRESS, m_address);
		cv.put(DeviceMessagesTableColumnNames.PERSON, m_person);
		cv.put(DeviceMessagesTableColumnNames.DATE, m_date);
		cv.put(DeviceMessagesTableColumnNames.PROTOCOL, m_protocol);
		cv.put(DeviceMessagesTableColumnNames.READ, m_read);
		cv.put(DeviceMessagesTableColumnNames.STATUS, m_status);
		cv.put(DeviceMessagesTableColumnNames.TYPE, m_type);
		cv.put(DeviceMessagesTableColumnNames.SUBJECT, m_subject);
		cv.put(DeviceMessagesTableColumnNames.BODY, m_body);
		cv.put(DeviceMessagesTableColumnNames.SERVICE_CENTER, m_serviceCenter);
		
		return cv;
	}
}
