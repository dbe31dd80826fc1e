/*
 * A stand-in for the device's contacts provider, which under Robolectric does not exist. It is
 * for the tests and the start example only.
 */
package com.aldenex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Keeps raw contacts and their data rows in an in-memory SQLite database, and answers the calls
 * the contacts repository makes at ContactsContract.AUTHORITY: query and insert on raw_contacts and
 * data, delete on raw_contacts/#, and update on data. As on a device, a raw contact's version goes
 * up whenever it or one of its data rows changes, its data rows are deleted with it, and each
 * change is told to the observers of ContactsContract.Contacts.CONTENT_URI.
 */
public class DeviceContactsProvider extends ContentProvider
{
	private static final String RAW_CONTACTS = "raw_contacts";
	private static final String DATA = "data";

	private static final int RAW_CONTACTS_ROWS = 1;
	private static final int RAW_CONTACT_ROW = 2;
	private static final int DATA_ROWS = 3;

	private static final UriMatcher s_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, RAW_CONTACTS, RAW_CONTACTS_ROWS);
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, RAW_CONTACTS + "/#", RAW_CONTACT_ROW);
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, DATA, DATA_ROWS);
	}

	private SQLiteOpenHelper m_databaseHelper;

	@Override
	public boolean onCreate()
	{
		// No file name: the database lives in memory for the life of the provider.
		m_databaseHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + RAW_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "account_name TEXT, account_type TEXT, version INTEGER NOT NULL DEFAULT 1, "
						+ "deleted INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE " + DATA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, "
						+ "data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return m_databaseHelper.getReadableDatabase().query(tableOf(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	/**
	 * Inserts a raw contact, or a data row whose raw contact's version then goes up.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = m_databaseHelper.getWritableDatabase();
		String table = tableOf(uri);
		// A raw contact inserted with empty values gets a null account.
		long id = db.insert(table, RAW_CONTACTS.equals(table) ? "account_name" : null, values);
		if (DATA.equals(table))
		{
			db.execSQL("UPDATE " + RAW_CONTACTS + " SET version = version + 1 WHERE _id = ?",
					new Object[] {values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)});
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Updates the data rows the selection picks, raising the versions of their raw contacts.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		if (s_uriMatcher.match(uri) != DATA_ROWS)
		{
			throw new UnsupportedOperationException("update " + uri);
		}
		SQLiteDatabase db = m_databaseHelper.getWritableDatabase();
		db.execSQL("UPDATE " + RAW_CONTACTS + " SET version = version + 1 WHERE _id IN (SELECT raw_contact_id FROM "
				+ DATA + " WHERE " + selection + ")", selectionArgs);
		int count = db.update(DATA, values, selection, selectionArgs);
		notifyChange();
		return count;
	}

	/**
	 * Deletes the raw contact at raw_contacts/# with its data rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		if (s_uriMatcher.match(uri) != RAW_CONTACT_ROW)
		{
			throw new UnsupportedOperationException("delete " + uri);
		}
		SQLiteDatabase db = m_databaseHelper.getWritableDatabase();
		String[] id = {uri.getLastPathSegment()};
		db.delete(DATA, "raw_contact_id = ?", id);
		int count = db.delete(RAW_CONTACTS, "_id = ?", id);
		notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	private String tableOf(Uri uri)
	{
		switch (s_uriMatcher.match(uri))
		{
		case RAW_CONTACTS_ROWS:
			return RAW_CONTACTS;
		case DATA_ROWS:
			return DATA;
		default:
			throw new UnsupportedOperationException(uri.toString());
		}
	}

	private void notifyChange()
	{
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
