package com.aldenex.infra.repositories.contacts;

/**
 * One device contact as the sync sees it: the raw contact's id and its version, which the device
 * raises whenever the raw contact or one of its data rows changes, so a version that differs from
 * the one of the last sync tells a changed contact.
 */
public class Contact
{
	private String m_id;
	private String m_version;

	public Contact(String id, String version)
	{
		m_id = id;
		m_version = version;
	}// End of the constructor.

	/**
	 * The raw contact's _ID as a string.
	 */
	public String getId()
	{
		return m_id;
	}// End of the function.

	/**
	 * The raw contact's VERSION as a string.
	 */
	public String getVersion()
	{
		return m_version;
	}// End of the function.
}
