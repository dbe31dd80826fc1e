package com.aldenex.infra.persistenceData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

public abstract class DeviceDataElement
{	
	//A table ID of the device data
	protected String _id = null;
	
	/****************************************************************//**
	 * Sets the id of the database's row which is associated with the element.
	 * @param id A new id of the row.
	 *********************************************************************/
	public void setId(String id) 
	{
		_id = id;
	}
	
	/****************************************************************//**
	 * Returns the id of the database's row which is associated with the element.
	 * @return On success returns the id; otherwise is undefined.
	 *********************************************************************/
	public int getId() 
	{
		return Integer.parseInt(_id);
	}
	
	/****************************************************************//**
	 * Parses a given protocol representation of a data element and populates the calling element with it.
	 * @param protocolRepresentation A set of the representation.
	 *********************************************************************/
	protected abstract void parseProtocolResponse(Object protocolRepresentation);
	
	/****************************************************************//**
	 * Formats the device data of the calling element to that required by the protocol  and returns it.
	 * @return On success returns the set of the data; otherwise null.
	 *********************************************************************/
	public abstract Object formatDeviceData();
	
	/****************************************************************//**
	 * Populates the calling element with the data of the current row of a given cursor.
	 * @param deviceDataCursor The cursor over the device data.
	 * @param contentResolver The resolver used for accessing further device data.
	 *********************************************************************/
	protected abstract void populate(Cursor deviceDataCursor, ContentResolver contentResolver);
	
	/****************************************************************//**
	 * Gets to a database's column name ({@link String}) a corresponding<br>
	 * value ({@link Object}) from a database of the device of the calling element.<br>
	 * @return The set of data mapping column name to values or null on failure.
	 **************************************************************************/
	public abstract ContentValues getDeviceDataCV();
}
