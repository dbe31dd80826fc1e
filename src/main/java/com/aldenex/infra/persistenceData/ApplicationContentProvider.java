package com.aldenex.infra.persistenceData;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.aldenex.infra.utils.Utils;

public class ApplicationContentProvider extends ContentProvider
{
	private static final String AUTHORITY = "com.aldenex.infra.persistencedata";
	
	// A context of the application
	public static Context m_context = null;
	
	// A helper to the application provider
	private ContentResolver m_contentResolver = null;
	
	// The database of the application
	private SQLiteDatabase m_applicationDatabase = null;
	
	//Create a UriMatcher to distinguish between Uri's of different types 
	//	or uri's of the same type with different extensions
	private static UriMatcher m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);	
	

	
	//The lines below add different types of uri's to be recognized
	//	The uri may be pointing to a table or to a certain row in a table
	//============================================================================================
	static
	{
		m_uriMatcher.addURI(AUTHORITY, ClientData.TABLE_NAME, ClientData.ID);			
		m_uriMatcher.addURI(AUTHORITY, ClientData.TABLE_NAME + "/#", ClientData.CERTAIN_ROW_ID);
		
		m_uriMatcher.addURI(AUTHORITY, SynchronizedContacts.TABLE_NAME, SynchronizedContacts.ID);			
		m_uriMatcher.addURI(AUTHORITY, SynchronizedContacts.TABLE_NAME + "/#", SynchronizedContacts.CERTAIN_ROW_ID);
		
		m_uriMatcher.addURI(AUTHORITY, SynchronizedEvents.TABLE_NAME, SynchronizedEvents.ID);			
		m_uriMatcher.addURI(AUTHORITY, SynchronizedEvents.TABLE_NAME + "/#", SynchronizedEvents.CERTAIN_ROW_ID);
		
		m_uriMatcher.addURI(AUTHORITY, SynchronizedMessages.TABLE_NAME, SynchronizedMessages.ID);			
		m_uriMatcher.addURI(AUTHORITY, SynchronizedMessages.TABLE_NAME + "/#", SynchronizedMessages.CERTAIN_ROW_ID);
		
		m_uriMatcher.addURI(AUTHORITY, UploadedFiles.TABLE_NAME, UploadedFiles.ID);			
		m_uriMatcher.addURI(AUTHORITY, UploadedFiles.TABLE_NAME + "/#", UploadedFiles.CERTAIN_ROW_ID);
	}
	//============================================================================================
	

	/****************************************************************//**
	 * Opens the database of the application.<br>
	 * If the required database does not exist it will be created.
	 *************************************************************************/
	@Override
	public boolean onCreate()
	{
		boolean created = false;
		m_context = this.getContext();
		m_contentResolver = m_context.getContentResolver();
		DatabaseHelper databaseHelper = new DatabaseHelper(m_context);
		
		try
		{
			m_applicationDatabase = databaseHelper.getWritableDatabase();
			if(m_applicationDatabase != null)
			{
				created = true;
			}
		}
		catch(SQLiteException sqlEx)
		{
			created = false;
		}
		
		return created;
	}
	
	/****************************************************************//**
	 * MIME types are not supported by this provider.
	 * @param uri The uri of the required table.
	 * @return Always null.
	 *************************************************************************/
	@Override
	public String getType(Uri uri)
	{
		return null;
	}
	
	/****************************************************************//**
	 * Updates values in the ClientData table.
	 * @param uri The uri of the required table.
	 * @param newData A set of new values for the table's fields.
	 * @param where ignored.
	 * @param whereArgs ignored.
	 * @return The number of rows updated.
	 *************************************************************************/
	@Override
	public int update(Uri uri, ContentValues newData, String where, String[] whereArgs) 
	{
		int numberOfRowsUpdated = 0;
		
		try
		{
			m_applicationDatabase.beginTransaction();
			
			String TABLE_NAME = null;
			
			//Get the number of the required table
			int tableToUseID = m_uriMatcher.match(uri);
			
			//Check which table should be used
			switch(tableToUseID)
			{
				case ClientData.ID:
					TABLE_NAME = ClientData.TABLE_NAME;
					numberOfRowsUpdated = m_applicationDatabase.update(TABLE_NAME, newData, null, null);
					break;
				case ClientData.CERTAIN_ROW_ID:
					TABLE_NAME = ClientData.TABLE_NAME;
					numberOfRowsUpdated = m_applicationDatabase.update(TABLE_NAME, newData, null, null);
					break;
			}
			
			if(numberOfRowsUpdated > 0)
			{
				m_contentResolver.notifyChange(uri, null);
				m_applicationDatabase.setTransactionSuccessful();
			}
		}
		catch(Throwable t) 
		{
			Utils.error("ApplicationContentProvider.update() - Updating data failed", t);			
			throw t;
		}
		finally
		{
			m_applicationDatabase.endTransaction();
		}
		
		return numberOfRowsUpdated;
	}	
	
	/****************************************************************//**
	 * Quaeries the database for information and returns a cursor over<br>
	 * the result set.
	 * @param uri The uri of the required table.
	 * @param columnNames A list of which columns to return.<br>
	 *			 If null is provided return all columns.
	 * @param where A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself.)
	 * @param whereArgs The arguments of the filter.
	 * @param sortBy The order of the rows.
	 * @return A cursor over the result set.
	 *************************************************************************/
	@Override
	public Cursor query(Uri uri, String[] columnNames, String where, 
						String[] whereArgs, String sortBy)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		Cursor queryResults = null;
		String TABLE_NAME = null;
		
		//Get the number of the required table
		int tableToUseID = m_uriMatcher.match(uri);
		
		//Check which table should be used
		switch(tableToUseID)
		{
			case ClientData.ID:
			case ClientData.CERTAIN_ROW_ID:
				TABLE_NAME = ClientData.TABLE_NAME;
				queryBuilder.setTables(TABLE_NAME);
				break;
			case SynchronizedContacts.ID:
			case SynchronizedContacts.CERTAIN_ROW_ID:
				TABLE_NAME = SynchronizedContacts.TABLE_NAME;
				queryBuilder.setTables(TABLE_NAME);
				break;
			case SynchronizedEvents.ID:
			case SynchronizedEvents.CERTAIN_ROW_ID:
				TABLE_NAME = SynchronizedEvents.TABLE_NAME;
				queryBuilder.setTables(TABLE_NAME);
				break;
			case SynchronizedMessages.ID:
			case SynchronizedMessages.CERTAIN_ROW_ID:
				TABLE_NAME = SynchronizedMessages.TABLE_NAME;
				queryBuilder.setTables(TABLE_NAME);
				break;
			case UploadedFiles.ID:
			case UploadedFiles.CERTAIN_ROW_ID:
				TABLE_NAME = UploadedFiles.TABLE_NAME;
				queryBuilder.setTables(TABLE_NAME);
				break;
		}

		//A uri of a certain row keeps the query to that row
		if(uri.getPathSegments().size() > 1)
		{
			where = DatabaseUtils.concatenateWhere(where, BaseColumns._ID + " = ?");
			whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] {uri.getLastPathSegment()});
		}

		queryResults = queryBuilder.query(m_applicationDatabase, columnNames, where, 
												whereArgs, null, null, sortBy);
		
		return queryResults;
	}		
	
	/****************************************************************//**
	 * Inserts values in the database and returns the uri of the new row.
	 * @param uri The uri of the required table.
	 * @param contentValues A set of values for the table's fields.
	 * @return The uri of the new row on success; null otherwise.
	 *************************************************************************/
	@Override
	public Uri insert(Uri uri, ContentValues contentValues)
	{
		Uri newRowUri = null;
		
		try
		{
			m_applicationDatabase.beginTransaction();
			
			long rowID = 0;
			String TABLE_NAME = null;
			
			//Get the number of the required table
			int tableToUseID = m_uriMatcher.match(uri);
			
			//Check which table should be used
			switch(tableToUseID)
			{
				case ClientData.ID:
					TABLE_NAME = ClientData.TABLE_NAME;
					rowID = m_applicationDatabase.insert(TABLE_NAME, null, contentValues);
					break;
				case SynchronizedContacts.ID:
					TABLE_NAME = SynchronizedContacts.TABLE_NAME;
					rowID = m_applicationDatabase.insert(TABLE_NAME, null, contentValues);
					break;
				case SynchronizedEvents.ID:
					TABLE_NAME = SynchronizedEvents.TABLE_NAME;
					rowID = m_applicationDatabase.insert(TABLE_NAME, null, contentValues);
					break;
				case SynchronizedMessages.ID:
					TABLE_NAME = SynchronizedMessages.TABLE_NAME;
					rowID = m_applicationDatabase.insert(TABLE_NAME, null, contentValues);
					break;
				case UploadedFiles.ID:
					TABLE_NAME = UploadedFiles.TABLE_NAME;
					rowID = m_applicationDatabase.insert(TABLE_NAME, null, contentValues);
					break;							
			}
			
			//If the value is bigger than 0 it means that the insertion succeeded
			if(rowID > 0)
			{	
				//Create a Uri for the newly inserted row
				newRowUri = ContentUris.withAppendedId(uri, rowID);
				
				m_contentResolver.notifyChange(newRowUri, null);
				m_applicationDatabase.setTransactionSuccessful();
			}
		}
		finally 
		{
			m_applicationDatabase.endTransaction();
		}
		
		return newRowUri;
	}
	
	/****************************************************************//**
	 * Deletes information from the database and returns the number of items deleted.
	 * @param uri The uri of the required table.
	 * @param where A filter declaring which rows to delete; null deletes all rows.
	 * @param whereArgs The arguments of the filter.
	 * @return number of items deleted
	 *************************************************************************/
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) 
	{
		String TABLE_NAME = null;
		
		//Get the number of the required table
		int tableToUseID = m_uriMatcher.match(uri);
		
		//Check which table should be used
		switch(tableToUseID)
		{
			case ClientData.ID:
			case ClientData.CERTAIN_ROW_ID:
				TABLE_NAME = ClientData.TABLE_NAME;
				break;
			case SynchronizedContacts.ID:
			case SynchronizedContacts.CERTAIN_ROW_ID:
				TABLE_NAME = SynchronizedContacts.TABLE_NAME;
				break;
			case SynchronizedEvents.ID:
			case SynchronizedEvents.CERTAIN_ROW_ID:
				TABLE_NAME = SynchronizedEvents.TABLE_NAME;
				break;
			case SynchronizedMessages.ID:
			case SynchronizedMessages.CERTAIN_ROW_ID:
				TABLE_NAME = SynchronizedMessages.TABLE_NAME;
				break;
			case UploadedFiles.ID:
			case UploadedFiles.CERTAIN_ROW_ID:
				TABLE_NAME = UploadedFiles.TABLE_NAME;
				break;		
			default:
				//An unknown uri has no rows to delete
				return 0;
		}
		
		//A uri of a certain row deletes that row only
		if(uri.getPathSegments().size() > 1)
		{
			where = DatabaseUtils.concatenateWhere(where, BaseColumns._ID + " = ?");
			whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] {uri.getLastPathSegment()});
		}
		
		//If there is no selection then delete all the data
		if(where == null)
		{
			where = "1";
		}
		return m_applicationDatabase.delete(TABLE_NAME, where, whereArgs);
	}
	
	/****************************************************************//**
	 * If the database does not exist, this is where it will be created.
	 *************************************************************************/
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "CelleSyncDB";
		
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			database.execSQL(ClientData.CREATE_TABLE_QUERY);		
			database.execSQL(SynchronizedContacts.CREATE_TABLE_QUERY);		
			database.execSQL(SynchronizedEvents.CREATE_TABLE_QUERY);		
			database.execSQL(SynchronizedMessages.CREATE_TABLE_QUERY);	
			database.execSQL(UploadedFiles.CREATE_TABLE_QUERY);	
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
		{
			
			sqlitedatabase.execSQL(new StringBuffer("DROP TABLE IF EXISTS ").append(ClientData.TABLE_NAME).toString());
			sqlitedatabase.execSQL(new StringBuffer("DROP TABLE IF EXISTS ").append(SynchronizedContacts.TABLE_NAME).toString());
			sqlitedatabase.execSQL(new StringBuffer("DROP TABLE IF EXISTS ").append(SynchronizedEvents.TABLE_NAME).toString());
			sqlitedatabase.execSQL(new StringBuffer("DROP TABLE IF EXISTS ").append(SynchronizedMessages.TABLE_NAME).toString());
			sqlitedatabase.execSQL(new StringBuffer("DROP TABLE IF EXISTS ").append(UploadedFiles.TABLE_NAME).toString());
			
			onCreate(sqlitedatabase);
		}
	}
	/****************************************************************//**
	 * The representation of the ClientData table in the database
	 *************************************************************************/
	public static final class ClientData implements BaseColumns
	{
		//The column names of the table
		public static final String USERNAME = "USERNAME";
		public static final String PASSWORD = "PASSWORD";
		public static final String LAST_CONTACTS_SYNC_TIME = "LAST_CONTACTS_SYNC_TIME";
		public static final String LAST_EVENTS_SYNC_TIME = "LAST_EVENTS_SYNC_TIME";
		public static final String LAST_MESSAGES_SYNC_TIME = "LAST_MESSAGES_SYNC_TIME";
		
		//=========================================================================================
		//table parameters:
		
		/**
		 * The content uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ClientData.TABLE_NAME);
		
		/**
		 * The name of the table
		 */
		final static String TABLE_NAME = "ClientData";
		
		/**
		 * Following static final ints represent an Uri type
		 */
		static final int ID = 1;
		static final int CERTAIN_ROW_ID = 2;
		
		/**
		 * A query to create the table
		 */
		final static String CREATE_TABLE_QUERY = new StringBuffer("CREATE TABLE ").
						append(TABLE_NAME).append("(").append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").
						append(USERNAME).append(" VARCHAR(20), ").append(PASSWORD).append(" VARCHAR(20), ").
						append(LAST_CONTACTS_SYNC_TIME).append(" LONG, ").append(LAST_EVENTS_SYNC_TIME).append(" LONG, ").
						append(LAST_MESSAGES_SYNC_TIME).append(" LONG);").toString();
	}
	
	/****************************************************************//**
	 * The representation of the SynchronizedContacts table in the database
	 *************************************************************************/
	public static final class SynchronizedContacts implements BaseColumns
	{
		//The column names of the table
		public static final String DEVICE_ID = "DEVICE_ID";
		public static final String MEMORY_TYPE_INDEX = "MEMORY_TYPE_INDEX";
		public static final String SERVER_ID = "SERVER_ID";
		public static final String DATA = "DATA";
		
		//=========================================================================================
		//table parameters:
		
		/**
		 * The content uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SynchronizedContacts.TABLE_NAME);
		
		/**
		 * The name of the table
		 */
		final static String TABLE_NAME = "SynchronizedContacts";
		
		/**
		 * Following static final ints represent an Uri type
		 */
		static final int ID = 3;
		static final int CERTAIN_ROW_ID = 4;
		
		/**
		 * A query to create the table
		 */
		final static String CREATE_TABLE_QUERY = new StringBuffer("CREATE TABLE ").
						append(TABLE_NAME).append("(").append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").
						append(DEVICE_ID).append(" INTEGER, ").append(MEMORY_TYPE_INDEX).append(" INTEGER, ").
						append(SERVER_ID).append(" INTEGER, ").append(DATA).append(" TEXT);").toString();
	}
	
	/****************************************************************//**
	 * The representation of the UploadedFiles table in the database
	 *************************************************************************/
	public static final class UploadedFiles implements BaseColumns
	{
		//The column names of the table
		public static final String UPLOADED_FILE_PATH = "UPLOADED_FILE_PATH";

		//=========================================================================================
		//table parameters:
		
		/**
		 * The content uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + UploadedFiles.TABLE_NAME);
		
		/**
		 * The name of the table
		 */
		final static String TABLE_NAME = "UploadedFiles";
		
		/**
		 * Following static final ints represent an Uri type
		 */
		static final int ID = 9;
		static final int CERTAIN_ROW_ID = 10;
		
		/**
		 * A query to create the table
		 */
		final static String CREATE_TABLE_QUERY = new StringBuffer("CREATE TABLE ").
						append(TABLE_NAME).append("(").append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").
						append(UPLOADED_FILE_PATH).append(" TEXT);").toString();
	}

	/****************************************************************//**
	 * The representation of the SynchronizedEvents table in the database
	 *************************************************************************/
	public static final class SynchronizedEvents implements BaseColumns
	{
		//The column names of the table
		public static final String DEVICE_ID = "DEVICE_ID";
		public static final String MEMORY_TYPE_INDEX = "MEMORY_TYPE_INDEX";
		public static final String SERVER_ID = "SERVER_ID";
		public static final String DATA = "DATA";
		
		//=========================================================================================
		//table parameters:
		
		/**
		 * The content uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SynchronizedEvents.TABLE_NAME);
		
		/**
		 * The name of the table
		 */
		final static String TABLE_NAME = "SynchronizedEvents";
		
		/**
		 * Following static final ints represent an Uri type
		 */
		static final int ID = 5;
		static final int CERTAIN_ROW_ID = 6;
		
		/**
		 * A query to create the table
		 */
		final static String CREATE_TABLE_QUERY = new StringBuffer("CREATE TABLE ").
						append(TABLE_NAME).append("(").append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").
						append(DEVICE_ID).append(" INTEGER, ").append(MEMORY_TYPE_INDEX).append(" INTEGER, ").
						append(SERVER_ID).append(" INTEGER, ").append(DATA).append(" TEXT);").toString();
	}
	
	/****************************************************************//**
	 * The representation of the SynchronizedMessages table in the database
	 *************************************************************************/
	public static final class SynchronizedMessages implements BaseColumns
	{
		//The column names of the table
		public static final String DEVICE_ID = "DEVICE_ID";
		public static final String MEMORY_TYPE_INDEX = "MEMORY_TYPE_INDEX";
		public static final String SERVER_ID = "SERVER_ID";
		public static final String FROM = "FROM_FIELD";
		public static final String TO = "TO_FIELD";
		public static final String DATE = "DATE_FIELD";
		public static final String BODY = "BODY_FIELD";
		public static final String FOLDER = "FOLDER_FIELD";
		public static final String STATUS = "STATUS_FIELD";
		public static final String TYPE = "TYPE_FIELD";
		public static final String SMSC = "SMSC_FIELD";
		public static final String HASH = "HASH_FIELD";
		
		//=========================================================================================
		//table parameters:
		
		/**
		 * The content uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SynchronizedMessages.TABLE_NAME);
		
		/**
		 * The name of the table
		 */
		final static String TABLE_NAME = "SynchronizedMessages";
		
		/**
		 * Following static final ints represent an Uri type
		 */
		static final int ID =7 ;
		static final int CERTAIN_ROW_ID = 8;
		
		/**
		 * A query to create the table
		 */
		final static String CREATE_TABLE_QUERY = new StringBuffer("CREATE TABLE ").
						append(TABLE_NAME).append("(").append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").
						append(DEVICE_ID).append(" INTEGER, ").append(MEMORY_TYPE_INDEX).append(" INTEGER, ").
						append(SERVER_ID).append(" INTEGER, ").append(FROM).append(" TEXT, ").
						append(TO).append(" TEXT, ").append(DATE).append(" TEXT, ").
						append(BODY).append(" TEXT, ").append(FOLDER).append(" TEXT, ").
						append(STATUS).append(" TEXT, ").append(TYPE).append(" TEXT, ").
						append(SMSC).append(" TEXT, ").append(HASH).append(" TEXT);").toString();
	}
	
}
