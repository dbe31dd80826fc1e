/*
 * Data element whose payload is a raw byte array; setData casts, so any other type throws
 * ClassCastException.
 */
package com.aldenex.infra.data;

public class Event extends ApplicationDataElement {

	public Event(String id, byte memTypeIndex) {
		super(id, memTypeIndex);
	}

	public void setData(Object data) {
		m_data = (byte[])data;		
	}

	public Object getData() {
		return m_data;
	}

}
