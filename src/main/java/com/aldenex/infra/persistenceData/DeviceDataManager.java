package com.aldenex.infra.persistenceData;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The abstract class for implementing a manager for device data which are<br>
 *  represented by the {@link DeviceDataElement}.
 */
public abstract class DeviceDataManager
{
	protected ContentResolver m_contentResolver = null;	
	
	// A resource which the manager manages
	protected Cursor m_data = null;
	
	//Flags which indicate if the cursor of the manager is deactivated or recycled
	protected boolean b_isDeactivated = false;
	protected boolean b_isRecycled = false;
	
	//The Uri of the database table that is responsible for the managed data
	protected Uri CONTENT_URI = null;
		
	/****************************************************************//**
	 * Creates a manager for the data of given Context.
	 * @param context A given Context.
	 **************************************************************************/
	public DeviceDataManager(Context context)
	{
		m_contentResolver = context.getContentResolver();
	}
	
	//================================================== Data manipulation functions:
	
	/****************************************************************//**
	 * Adds the data according to a mapping to the existing data.
	 * @param mappingData The data according to which the data should be added
	 * @return If the operation succeeded new data will be returned, null otherwise
	 **************************************************************************/
	public abstract Vector<Object> addData(Vector<Object> mappingData);

	/****************************************************************//**
	 * Modifies the data according to a mapping to the existing data.
	 * @param mappingData The data according to which the data should be modified
	 * @return If the operation succeeded new data will be returned, null otherwise
	 **************************************************************************/
	public abstract Vector<Object> modifyData(Vector<Object> mappingData);
	
	/****************************************************************//**
	 * Deletes certain data from the mapping according to a given
	 * set of data we received to be deleted
	 * @param dataToDelete The data to delete from the mapping
	 * @return On success returns the data which is excessed in the 2nd Vector; NULL on failure.
	 **************************************************************************/
	public abstract Vector<Object> deleteData(Hashtable<String, Object> dataToDelete);
	
	//=================================================
	/****************************************************************//**
	 * Compares this Manager's data to the last synchronized data and retrieves
	 * 3 outputs:<br>
	 * The first output is the data that has been updated or added in the DB of 
	 * this manger, such that we must send this data to the server.<br>
	 * The second output is all the data that we must delete from the server.<br>
	 * The third one is data that must be set as the the synced data, because it
	 * appeared on the server but not in the CelleSync DB.
	 * @return A vector containing 3 vectors for the 3 outputs, if No data is 
	 * returned by one then the appropriate spot in the vector is null.
	 *********************************************************************/
	public abstract Vector<Vector<Object>> compareDeviceDataToLastSyncData();
	
	//===================================================
	
	//================================================== Create a mapping between last synced data and the accepted data from the server : 
	/****************************************************************//**
	 * Creates a mapping between update data and data that was received from the server.
	 * @param updatedValues The data which will be used as the final 
	 * @param serverData The data from the server which the mapping is based on
	 * @return If the operation succeeded the mapping data is returned, null if an error occurred
	 **************************************************************************/
	public abstract Vector<Object> createMappedData(Vector<Object> updatedValues, Vector<Object> serverData);
	
	//==================================================
	
	//================================================== Manipulate the sync manager's data : 
	/****************************************************************//**
	 * <u><b>Compares</b></u> the sync cursor to a given set of 
	 * data according to which the sync was done to return a  subset of the<br> 
	 * last synchronized data which <u><b>wasn't</b></u>	in the set.
	 * @param dataToCompare The given data.
	 * @return Data which was found in sync data but <u><b>wasn't</b></u> in the set;<br>
	 * 			an empty  set if all the date is in the syncSet;<br>
	 *			null on failure.
	 **************************************************************************/
	protected abstract Vector<Object> getDeletedDataSinceLastSync(Hashtable dataToCompare);
	
	/****************************************************************//**
	 * Adds data to an existing vector.
	 * @param newData The data to be added.
	 * @param oldData The existing vector.
	 * @return On success returns the "augmented" vector; otherwise null.
	 *********************************************************************/
	protected abstract Vector<Object> addToUnandled(Object newData, Vector<Object> oldData);
	//==================================================
	
	/****************************************************************//**
	 * Refreshes and returns the cursor of the device's data which is maintained by the manager.
	 * @return A Cursor of the data or null on failure (or cursor's refresh operation).
	 *********************************************************************/
	protected Cursor getAllDeviceData(boolean getLatestVersion)
	{
		Cursor  dataCursor = null;
		if(getLatestVersion || b_isRecycled)
		{
			b_isDeactivated = false;
			b_isRecycled = false;
			dataCursor = m_contentResolver.query(CONTENT_URI, null, null, null, null);
		}
		else if(b_isDeactivated)
		{
			if(m_data.requery())
			{
				b_isDeactivated = false;
				dataCursor = m_data;
			}
		}
		else
		{
			dataCursor = m_data;
		}
		
		return dataCursor;
	}
	
	//================================================== Navigation in data functions:
	/****************************************************************//**
	 * Moves the cursor of the data's mobile unit to the first row.
	 * @return On success returns true; otherwise false.
	 **************************************************************************/
	public boolean moveToFirst()
	{
		return m_data.moveToFirst();
	}
	
	/****************************************************************//**
	 * Moves the cursor of the data's mobile unit to the next row.
	 * @return On success returns true; otherwise false.
	 **************************************************************************/
	public boolean moveToNext()
	{
		return m_data.moveToNext();
	}
	
	/****************************************************************//**
	 * Moves the cursor of the data's mobile unit to the last row.
	 * @return On success returns true; otherwise false.
	 **************************************************************************/
	public boolean moveToLast()
	{
		return m_data.moveToLast();
	}
	
	/****************************************************************//**
	 * Moves the cursor of the data's mobile unit to the given number of row.
	 * @param locationIndex The index of the the row to change to.<br>
	 * Please look at the android support documentation.
	 * @return On success returns true; otherwise false.
	 **************************************************************************/
	public boolean moveToPosition(int locationIndex)
	{
		return m_data.moveToPosition(locationIndex);
	}	
	
	/****************************************************************//**
	 * Deactivates the cursor of the manager... (see support)
	 *********************************************************************/
	public void deactivate()
	{
		m_data.deactivate();
		b_isDeactivated = true;
	}
	
	/****************************************************************//**
	 * Requeries the database to refresh the cursor...(see support)
	 *********************************************************************/
	public void requery()
	{
		m_data.requery();
	}
	
	/****************************************************************//**
	 * Frees all the data which has been allocated by the manager...(see support)
	 *********************************************************************/
	public void recycle()
	{
		if(m_data != null)
		{
			m_data.close();
		}
		b_isRecycled = true;
	}
	//==================================================
	
	//================================================== Getters :
	/****************************************************************//**
	 * Returns the current (deviceDataFormat) data row's ID
	 * @return 	On success the id is returned;<br>
	 * 			Null if for some reason the ID wasn't received
	 **************************************************************************/
	public abstract String getCurrentDeviceDataID();
	
	/****************************************************************//**
	 * Returns the current (deviceDataFormat) data row as a DeviceDataElement.<br>
	 * The DeviceDataElement is not supposed to be expanded by this method, as<br> 
	 * a result when returned it will not have all the required feilds
	 * @return 	The data with as much updated fields as possible<br>
	 *			Null if for some reason some values couldn't be acquierd.
	 **************************************************************************/
	public abstract Object getProtocolRepresentationForCurrentDeviceDataElement();
	
	/****************************************************************//**
	 * Returns the application data element which corresponds to the
	 * current device data element.
	 * @return The element on success;<br>
	 * Null if for some reason it couldn't be acquired
	 **************************************************************************/
	public abstract Object getAppDataElementForDeviceDataElement();
	//==================================================
}
