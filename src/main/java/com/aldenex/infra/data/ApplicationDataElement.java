/*
 * Base for stored data items sharing a local id, a server id reset to "0" on construction and a
 * memory type index; subclasses define the data form.
 */
package com.aldenex.infra.data;

public abstract class ApplicationDataElement 
{
	public String m_id = "0";
	public String m_serverId = null;
	public byte m_memTypeIndex = 0;
	protected byte[] m_data;
	
	public ApplicationDataElement(String id, byte memTypeIndex)
	{
		m_id = id;
		m_memTypeIndex = memTypeIndex;
		m_serverId = "0";
	}
	
	public abstract void setData(Object data);
	public abstract Object getData();
}
