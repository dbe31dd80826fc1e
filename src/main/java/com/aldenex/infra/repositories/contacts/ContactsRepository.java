package com.aldenex.infra.repositories.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.aldenex.infra.application.ApplicationManager;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Addresses.Email;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Addresses.Postal;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Im;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Nickname;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Note;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Organization;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Phone;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.StructuredName;
import com.aldenex.infra.repositories.contacts.ContactDataKinds.Website;
import com.aldenex.infra.utils.QuotedPrintable;
import com.aldenex.infra.utils.Utf8;
import com.aldenex.infra.utils.Utils;

import java.util.Vector;

/**
 * Keeps the device contacts: lists the raw contacts with their versions, and turns a raw
 * contact's data rows into a vCard 2.1 text and a vCard text into a new raw contact.
 * <p>
 * A vCard holds, in this order: N and FN, TEL, EMAIL, ORG and TITLE, ADR, NICKNAME, X-IM, NOTE and
 * URL, with CRLF line ends. A value that needs it is written as quoted-printable UTF-8, for
 * example "FN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=C3=96zt=C3=BCrk". N is
 * family;given;middle;prefix;suffix, ORG is company;department, ADR is
 * PO box;neighborhood;street;city;region;postcode;country, and X-IM is protocol:handle.
 */
public class ContactsRepository
{
	private static final String CLIENT_NL = "\r\n";

	/** The data kinds a vCard holds, in the order their lines are written. */
	private static final int NAME			= 0;
	private static final int PHONE			= 1;
	private static final int EMAIL			= 2;
	private static final int ORGANIZATION	= 3;
	private static final int POSTAL			= 4;
	private static final int NICKNAME		= 5;
	private static final int IM				= 6;
	private static final int NOTE			= 7;
	private static final int WEBSITE		= 8;

	/** For each kind: its mimetype, its vCard property, and the columns it takes. */
	private static final String[] MIMETYPES = {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
		CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE,
		CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
		CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE,
		CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE};
	private static final String[] PROPERTIES = {"N", "TEL", "EMAIL", "ORG", "ADR", "NICKNAME", "X-IM", "NOTE", "URL"};
	/** The column of a one-value kind. */
	private static final String[] VALUE_COLUMNS = {null, Phone.NUMBER, Email.DATA, null, null, Nickname.NAME,
		Im.DATA, Note.NOTE_TEXT, Website.URL};
	/** The columns of a kind whose value has ';'-separated parts. */
	private static final String[][] PART_COLUMNS = {
		{StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.PREFIX, StructuredName.SUFFIX},
		null, null,
		{Organization.COMPANY, Organization.DEPARTMENT},
		{Postal.POBOX, Postal.NEIGHBORHOOD, Postal.STREET, Postal.CITY, Postal.REGION, Postal.POSTCODE, Postal.COUNTRY},
		null, null, null, null};

	/**
	 * The type column of a kind, its type codes and the vCard parameters they are written as. A
	 * code not in the list is written as the last parameter, and a parameter not in the list is
	 * read as the last code.
	 */
	private static final String[] TYPE_COLUMNS = {null, Phone.TYPE, Email.TYPE, Organization.TYPE, Postal.TYPE,
		Nickname.TYPE, Im.TYPE, null, Website.TYPE};
	private static final int[][] TYPE_CODES = {null,
		{Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_OTHER},
		{Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER},
		{Organization.TYPE_WORK},
		{Postal.TYPE_HOME, Postal.TYPE_WORK, Postal.TYPE_OTHER},
		{Nickname.TYPE_DEFAULT},
		{Im.TYPE_HOME, Im.TYPE_WORK, Im.TYPE_OTHER},
		null,
		{Website.TYPE_HOMEPAGE, Website.TYPE_BLOG, Website.TYPE_PROFILE, Website.TYPE_HOME, Website.TYPE_WORK,
			Website.TYPE_FTP, Website.TYPE_OTHER}};
	private static final String[][] TYPE_PARAMS = {null,
		{"HOME", "CELL", "WORK", "WORK;FAX", "HOME;FAX", "VOICE"},
		{"INTERNET;HOME", "INTERNET;WORK", "INTERNET"},
		{""},
		{"HOME", "WORK", ""},
		{""},
		{"HOME", "WORK", ""},
		null,
		{"HOMEPAGE", "BLOG", "PROFILE", "HOME", "WORK", "FTP", ""}};

	/** The IM protocol names by their codes (0 AIM to 8 NetMeeting); other protocols are custom. */
	private static final String[] IM_PROTOCOLS = {"AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE-TALK", "ICQ",
		"JABBER", "NETMEETING"};

	private static ContactsRepository s_instance = null;

	/** The device contacts as last read, or null until they are read again. */
	private Vector<Object> m_contacts = null;

	private ContactsRepository()
	{
		new ContactObserver().start();
	}// End of the constructor.

	public static synchronized ContactsRepository getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new ContactsRepository();
		}
		return s_instance;
	}// End of the function.

	/**
	 * Returns the device contacts, one Contact for each raw contact not marked deleted. They are
	 * read from the device once and kept until onChangeInContacts drops them.
	 */
	public synchronized Vector<Object> getContacts()
	{
		if (m_contacts == null)
		{
			m_contacts = new Vector<Object>();
			Cursor cursor = getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] {RawContacts._ID, RawContacts.VERSION}, RawContacts.DELETED + "=0", null, null);
			while (cursor.moveToNext())
			{
				m_contacts.addElement(new Contact(cursor.getString(0), cursor.getString(1)));
			}
			cursor.close();
			Utils.debug("ContactsRepository.getContacts() - " + m_contacts.size() + " contacts.");
		}
		return m_contacts;
	}// End of the function.

	/**
	 * Returns the raw contact as a vCard 2.1 text; data kinds a vCard does not hold are left out.
	 */
	public String getContactVCard(String id)
	{
		StringBuffer[] lines = new StringBuffer[MIMETYPES.length];
		for (int kind = 0; kind < lines.length; kind++)
		{
			lines[kind] = new StringBuffer();
		}
		Cursor cursor = getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
				new String[] {id}, Data._ID);
		while (cursor.moveToNext())
		{
			int kind = indexOf(MIMETYPES, cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE)));
			if (kind >= 0)
			{
				appendDataRow(lines[kind], kind, cursor);
			}
		}
		cursor.close();

		StringBuffer vCard = new StringBuffer();
		vCard.append("BEGIN:VCARD").append(CLIENT_NL).append("VERSION:2.1").append(CLIENT_NL);
		for (int kind = 0; kind < lines.length; kind++)
		{
			vCard.append(lines[kind]);
		}
		vCard.append("END:VCARD").append(CLIENT_NL);
		return vCard.toString();
	}// End of the function.

	/**
	 * Inserts a raw contact with the data rows the vCard gives, and returns its id.
	 */
	public String saveContact(String vCard)
	{
		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_NAME);
		values.putNull(RawContacts.ACCOUNT_TYPE);
		long id = ContentUris.parseId(contentResolver.insert(RawContacts.CONTENT_URI, values));

		Vector<ContentValues> rows = parseVCard(vCard);
		for (int i = 0; i < rows.size(); i++)
		{
			values = rows.elementAt(i);
			values.put(Data.RAW_CONTACT_ID, id);
			contentResolver.insert(Data.CONTENT_URI, values);
		}
		onChangeInContacts();
		Utils.debug("ContactsRepository.saveContact() - saved contact " + id + " with " + rows.size() + " data rows.");
		return String.valueOf(id);
	}// End of the function.

	/**
	 * Deletes the raw contact.
	 */
	public void deleteContact(String id)
	{
		getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(id)), null, null);
		onChangeInContacts();
		Utils.debug("ContactsRepository.deleteContact() - deleted contact " + id);
	}// End of the function.

	/**
	 * Drops the contacts kept, so the next getContacts reads them from the device again. The
	 * ContactObserver calls it when the device contacts change, and the repository when it
	 * changes them itself.
	 */
	public synchronized void onChangeInContacts()
	{
		m_contacts = null;
	}// End of the function.

	private ContentResolver getContentResolver()
	{
		return ApplicationManager.getInstance().getContentResolver();
	}// End of the function.

	/**
	 * Writes the vCard lines of one data row: N and FN for a name, ORG and TITLE for an
	 * organization, one line for the other kinds.
	 */
	private void appendDataRow(StringBuffer out, int kind, Cursor cursor)
	{
		String name = PROPERTIES[kind];
		if (TYPE_COLUMNS[kind] != null)
		{
			String param = TYPE_PARAMS[kind][TYPE_PARAMS[kind].length - 1];
			String type = getValue(cursor, TYPE_COLUMNS[kind]);
			for (int i = 0; i < TYPE_CODES[kind].length; i++)
			{
				if (String.valueOf(TYPE_CODES[kind][i]).equals(type))
				{
					param = TYPE_PARAMS[kind][i];
				}
			}
			name = (param.length() > 0) ? (name + ";" + param) : name;
		}

		String value;
		if (PART_COLUMNS[kind] != null)
		{
			// Empty parts at the end are left out, so "Family;Given;;;" is written "Family;Given".
			StringBuffer parts = new StringBuffer();
			int end = 0;
			for (int i = 0; i < PART_COLUMNS[kind].length; i++)
			{
				String part = getValue(cursor, PART_COLUMNS[kind][i]);
				parts.append((i > 0) ? ";" : "");
				if (part != null)
				{
					end = parts.append(part).length();
				}
			}
			value = (end > 0) ? parts.substring(0, end) : null;
		}
		else
		{
			value = getValue(cursor, VALUE_COLUMNS[kind]);
		}
		if (kind == IM && value != null)
		{
			String protocol = getValue(cursor, Im.PROTOCOL);
			int code = (protocol == null) ? CommonDataKinds.Im.PROTOCOL_CUSTOM : Integer.parseInt(protocol);
			protocol = (code >= 0 && code < IM_PROTOCOLS.length) ? IM_PROTOCOLS[code] : getValue(cursor, Im.CUSTOM_PROTOCOL);
			value = ((protocol == null) ? "" : protocol) + ":" + value;
		}

		appendEncodedField(out, name, value);
		if (kind == NAME)
		{
			appendEncodedField(out, "FN", getValue(cursor, StructuredName.DISPLAY_NAME));
		}
		else if (kind == ORGANIZATION)
		{
			appendEncodedField(out, "TITLE", getValue(cursor, Organization.TITLE));
		}
	}// End of the function.

	/**
	 * Writes "NAME:value", or "NAME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:encoded" when the
	 * value has characters that need encoding; a null value writes nothing.
	 */
	private void appendEncodedField(StringBuffer out, String name, String val)
	{
		if (val != null)
		{
			out.append(name);
			if (QuotedPrintable.isRequireEncode(val))
			{
				val = QuotedPrintable.encode(Utf8.encode(val));
				out.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
			}
			else
			{
				out.append(":");
			}
			out.append(val).append(CLIENT_NL);
		}
	}// End of the function.

	/**
	 * Reads the data rows of a vCard; lines may end in "\r\n" or "\n". N and FN fill one name
	 * row, ORG and TITLE one organization row, and every other known line makes a row of its own.
	 */
	private Vector<ContentValues> parseVCard(String vCard)
	{
		Vector<ContentValues> rows = new Vector<ContentValues>();
		ContentValues[] singleRows = new ContentValues[MIMETYPES.length];
		String[] lines = vCard.replace("\r\n", "\n").split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon < 0)
			{
				continue;
			}
			String[] params = lines[i].substring(0, colon).split(";");
			String value = lines[i].substring(colon + 1);

			// The parameters other than the encoding and the charset are the type, e.g. "WORK;FAX".
			String type = "";
			boolean isQuotedPrintable = false;
			boolean isUtf8 = false;
			for (int p = 1; p < params.length; p++)
			{
				if ("ENCODING=QUOTED-PRINTABLE".equals(params[p]))
				{
					isQuotedPrintable = true;
				}
				else if ("CHARSET=UTF-8".equals(params[p]))
				{
					isUtf8 = true;
				}
				else
				{
					type = (type.length() > 0) ? (type + ";" + params[p]) : params[p];
				}
			}
			if (isQuotedPrintable)
			{
				// A line ending in '=' is a soft line break: the value goes on in the next line.
				while (value.endsWith("=") && i + 1 < lines.length)
				{
					value = value.substring(0, value.length() - 1) + lines[++i];
				}
				value = QuotedPrintable.decode(value);
				value = isUtf8 ? Utf8.decode(value) : value;
			}

			String name = params[0];
			int kind = "FN".equals(name) ? NAME : ("TITLE".equals(name) ? ORGANIZATION : indexOf(PROPERTIES, name));
			if (kind < 0)
			{
				continue; // BEGIN, VERSION, END and properties not kept
			}
			ContentValues row = singleRows[kind];
			if (row == null)
			{
				row = new ContentValues();
				row.put(Data.MIMETYPE, MIMETYPES[kind]);
				if (TYPE_COLUMNS[kind] != null)
				{
					int code = TYPE_CODES[kind][TYPE_CODES[kind].length - 1];
					for (int t = 0; t < TYPE_PARAMS[kind].length; t++)
					{
						code = TYPE_PARAMS[kind][t].equals(type) ? TYPE_CODES[kind][t] : code;
					}
					row.put(TYPE_COLUMNS[kind], code);
				}
				rows.addElement(row);
				singleRows[kind] = (kind == NAME || kind == ORGANIZATION) ? row : null;
			}

			if ("FN".equals(name))
			{
				row.put(StructuredName.DISPLAY_NAME, value);
			}
			else if ("TITLE".equals(name))
			{
				row.put(Organization.TITLE, value);
			}
			else if (PART_COLUMNS[kind] != null)
			{
				String[] parts = value.split(";", -1);
				for (int p = 0; p < parts.length && p < PART_COLUMNS[kind].length; p++)
				{
					if (parts[p].length() > 0)
					{
						row.put(PART_COLUMNS[kind][p], parts[p]);
					}
				}
			}
			else
			{
				if (kind == IM)
				{
					// "protocol:handle"; a protocol not in IM_PROTOCOLS is kept as a custom one.
					int protocolEnd = value.indexOf(':');
					String protocol = value.substring(0, Math.max(protocolEnd, 0));
					int code = indexOf(IM_PROTOCOLS, protocol);
					row.put(Im.PROTOCOL, (code >= 0) ? code : CommonDataKinds.Im.PROTOCOL_CUSTOM);
					if (code < 0)
					{
						row.put(Im.CUSTOM_PROTOCOL, protocol);
					}
					value = value.substring(protocolEnd + 1);
				}
				row.put(VALUE_COLUMNS[kind], value);
			}
		}
		return rows;
	}// End of the function.

	/**
	 * Returns the column's value, or null when it is null or empty.
	 */
	private static String getValue(Cursor cursor, String column)
	{
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		return (value == null || value.length() == 0) ? null : value;
	}// End of the function.

	private static int indexOf(String[] array, String value)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i].equals(value))
			{
				return i;
			}
		}
		return -1;
	}// End of the function.
}
