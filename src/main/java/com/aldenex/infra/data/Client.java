/*
 * Holds a username and password, stored as given by the constructor and never changed afterwards,
 * since no setters exist.
 */
package com.aldenex.infra.data;

/**
 * The user's log-in details.
 */
public class Client
{
	private String m_username = null;
	private String m_password = null;

	public Client(String username, String password)
	{
		m_username = username;
		m_password = password;
	}

	public String getUsername()
	{
		return m_username;
	}

	public String getPassword()
	{
		return m_password;
	}
}
