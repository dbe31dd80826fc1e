/*
 * Holds one SMS record as public string fields and converts it to and from a Hashtable keyed by
 * fixed names such as "From", "Body" and "Hash".
 */
package com.aldenex.infra.data;

import com.aldenex.infra.gui.AppGuiParams;

import java.util.Hashtable;

public class SmsMessage extends ApplicationDataElement 
{
	public String m_from = null; 
	public String m_to = null;
	public String m_date = null;
	public String m_body = null;
	public String m_folder = null;
	public String m_status = null;
	public String m_type = null;
	public String m_smsc = null;
	public String m_hash = null;
	
	public SmsMessage(String id, byte memTypeIndex) 
	{
		super(id, memTypeIndex);		
	}

	public void setData(Object data) 
	{
		// Each missing key falls back to AppGuiParams.EMPTY_STRING; the Hashtable's values are
		// cast to String, so a value of another type throws ClassCastException.
		Hashtable smsMsgData = (Hashtable)data;
		String emptyStr = AppGuiParams.EMPTY_STRING;
		m_from = (String)smsMsgData.get("From"); m_from = m_from!=null?m_from:emptyStr;
		m_to = (String)smsMsgData.get("To"); m_to = m_to!=null?m_to:emptyStr;
		m_date = (String)smsMsgData.get("Date"); m_date = m_date!=null?m_date:emptyStr;
		m_body = (String)smsMsgData.get("Body"); m_body = m_body!=null?m_body:emptyStr;
		m_folder = (String)smsMsgData.get("Folder"); m_folder = m_folder!=null?m_folder:emptyStr;
		m_status = (String)smsMsgData.get("Status"); m_status = m_status!=null?m_status:emptyStr;
		m_type = (String)smsMsgData.get("Type"); m_type = m_type!=null?m_type:emptyStr;
		m_smsc = (String)smsMsgData.get("SMSC"); m_smsc = m_smsc!=null?m_smsc:emptyStr;
		m_hash = (String)smsMsgData.get("Hash"); m_hash = m_hash!=null?m_hash:emptyStr;
	}

	public Object getData() 
	{
		// Hashtable rejects null values, so calling this while a field is still null, as it is
		// before setData, throws NullPointerException.
		Hashtable smsMsgData = new Hashtable(); 		
		smsMsgData.put("From", m_from);
		smsMsgData.put("To", m_to);
		smsMsgData.put("Date", m_date);
		smsMsgData.put("Body", m_body);
		smsMsgData.put("Folder", m_folder);
		smsMsgData.put("Status", m_status);
		smsMsgData.put("Type", m_type);
		smsMsgData.put("SMSC", m_smsc);
		smsMsgData.put("Hash", m_hash);		
		return smsMsgData;
	}	
}
