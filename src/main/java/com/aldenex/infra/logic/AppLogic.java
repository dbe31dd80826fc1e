package com.aldenex.infra.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.data.Client;
import com.aldenex.infra.data.Event;
import com.aldenex.infra.data.SmsMessage;
import com.aldenex.infra.gui.GuiManager;
import com.aldenex.infra.gui.SyncScreen;
import com.aldenex.infra.persistenceData.ApplicationContentProvider;
import com.aldenex.infra.repositories.contacts.Contact;
import com.aldenex.infra.repositories.contacts.ContactsRepository;
import com.aldenex.infra.utils.FileDownloadNetEvent;
import com.aldenex.infra.utils.Network;
import com.aldenex.infra.utils.Utils;
import com.aldenex.turkcellbackuprestore.R;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the application's actions on its own thread. Screens, menus and server answers ask for an
 * action with performAction; the actions are run one at a time, in the order they were asked for.
 */
public class AppLogic extends Thread
{
	private static AppLogic s_instance = null;

	/** The logged in user, or the stored one until a log-in. */
	public static Client s_client = null;
	/** Set when the application was started by the alarm, for an automatic back-up. */
	public static boolean s_isAutoSync = false;
	/** Set by cancelCurrentAction; a running sync action stops when it sees it. */
	public static boolean b_isActionCancelled = false;

	/** The data as it was at the last sync, keyed by device id. */
	public static Hashtable<String, Contact> s_lastSyncContacts = new Hashtable<String, Contact>();
	public static Hashtable<String, Event> s_lastSyncEvents = new Hashtable<String, Event>();
	public static Hashtable<String, SmsMessage> s_lastSyncMessages = new Hashtable<String, SmsMessage>();
	public static long s_contactsLastSyncTime = 0;
	public static long s_eventsLastSyncTime = 0;
	/** The number of contacts the server sends in a restore. */
	public static int s_added_contacts_amount = 0;

	public static Vector<String> s_notTransferedFiles = new Vector<String>();
	public static Hashtable<String, String> s_uploadedFilesPath = new Hashtable<String, String>();

	/** The actions waiting to be run, each an action code and its data. */
	private final Vector<Object[]> m_actions = new Vector<Object[]>();
	private boolean b_isRunning = true;
	/** The sync action (back up or restore) whose end the completion dialog reports. */
	private byte m_syncAction;
	private ActivityManager m_activityManager = ActivityManager.getInstance();
	private ContentResolver m_contentResolver = m_activityManager.getContentResolver();

	private AppLogic()
	{
	}

	/**
	 * Returns the single instance, creating and starting its thread on the first call.
	 */
	public static synchronized AppLogic getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new AppLogic();
			s_instance.start();
		}
		return s_instance;
	}

	/**
	 * Queues an action for the logic thread.
	 * 
	 * @param actionType - The action code.
	 * @param data - The action's data, or null.
	 */
	public void performAction(byte actionType, Object data)
	{
		synchronized (m_actions)
		{
			m_actions.addElement(new Object[] {Byte.valueOf(actionType), data});
			m_actions.notify();
		}
	}

	/**
	 * Ends the logic thread once the running action is over; queued actions are dropped.
	 */
	public void stopThread()
	{
		synchronized (m_actions)
		{
			b_isRunning = false;
			m_actions.notify();
		}
	}

	/**
	 * Stops the running sync action.
	 */
	public void cancelCurrentAction()
	{
		b_isActionCancelled = true;
	}

	/**
	 * Sends a message to the current screen and waits until the screen has handled it. The message
	 * is sent inside the lock, so the screen's notify can't come before the wait.
	 */
	public static void sendAndWait(Message message)
	{
		synchronized (message)
		{
			ActivityManager.getInstance().m_updateScreenHandler.sendMessage(message);
			try
			{
				message.wait();
			}
			catch (InterruptedException e)
			{
				Utils.error("AppLogic.sendAndWait() - interrupted while waiting for the screen.", e);
			}
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			Object[] action;
			synchronized (m_actions)
			{
				while (b_isRunning && m_actions.isEmpty())
				{
					try
					{
						m_actions.wait();
					}
					catch (InterruptedException ignore) {}
				}
				if (!b_isRunning)
				{
					return;
				}
				action = m_actions.remove(0);
			}

			try
			{
				runAction(((Byte) action[0]).byteValue(), action[1]);
			}
			catch (Throwable t)
			{
				Utils.error("AppLogic.run() - action " + action[0] + " failed, ", t);
			}
		}
	}

	private void runAction(byte actionType, Object data)
	{
		Utils.debug("AppLogic.runAction(" + actionType + ")");
		switch (actionType)
		{
			case 1: // Application start
				if (m_activityManager.doesDatabaseExist())
				{
					loadAppData();
				}
				if (s_isAutoSync && s_client != null)
				{
					GuiManager.displayGauge(m_activityManager.getString(R.string.dialog_msg_please_wait));
					ActivityManager.PROTOCOL_LOGIC.loginRequest(s_client.getUsername(), s_client.getPassword());
				}
				else
				{
					GuiManager.displayScreen(GuiManager.SCREENS.LOGIN);
				}
				break;
			case 17: // Help (the gauge is already shown)
				Network.enqueue(new FileDownloadNetEvent(ActivityManager.APP_GUI_PARAMS.HELP_FILE_ADDRESS));
				break;
			case 18: // Check for update
				ActivityManager.PROTOCOL_LOGIC.checkForUpdateRequest();
				break;
			case 19: // The phone number could not identify the user
				if (Boolean.TRUE.equals(data))
				{
					GuiManager.displayDialog(m_activityManager.getString(R.string.dialog_identificationFailed),
							m_activityManager.getString(R.string.dialog_MSISDNerror),
							m_activityManager.getString(R.string.dialog_Ok), GuiManager.SCREENS.LOGIN, null);
				}
				else
				{
					GuiManager.displayScreen(GuiManager.SCREENS.LOGIN);
				}
				break;
			case 20: // Logged in
				GuiManager.displayScreen(GuiManager.SCREENS.HOME);
				ActivityManager.setAlarmForWakeup(m_activityManager,
						System.currentTimeMillis() + ActivityManager.APP_GUI_PARAMS.TIME_FOR_AUTO_LAUNCH);
				if (s_isAutoSync)
				{
					s_isAutoSync = false;
					if (ActivityManager.APP_GUI_PARAMS.IS_AUTO_SYNC_AT_AUTO_LAUNCH)
					{
						performAction((byte) 21, null);
					}
				}
				break;
			case 21: // Back up the contacts
				backupContacts();
				break;
			case 23: // Restore the contacts
				restoreContacts();
				break;
			case 27: // The password has expired
				GuiManager.displayScreen(GuiManager.SCREENS.PASSWORD_EXPIRED_SCREEN, s_client);
				break;
			case 29: // End of a two-way sync
			case 30: // End of a slow sync
				String message;
				if (m_syncAction == 23)
				{
					message = m_activityManager.getString(R.string.restore_completed_successfully) + "\n" +
							m_activityManager.getString(R.string.records_has_been_added, s_added_contacts_amount);
				}
				else
				{
					message = m_activityManager.getString(R.string.backup_completed_successfully);
				}
				// ProtocolLogic stores the data as it asks for this action.
				GuiManager.displayDialog(null, message, m_activityManager.getString(R.string.dialog_Ok),
						GuiManager.SCREENS.HOME, null);
				break;
			default:
				Utils.error("AppLogic.runAction() - unknown action " + actionType);
				break;
		}
	}

	/**
	 * Shows the sync screen for a new sync action: nothing is cancelled yet, and a connection
	 * killed before has nothing left to drop.
	 */
	private void startSync(byte syncAction)
	{
		m_syncAction = syncAction;
		b_isActionCancelled = false;
		Network.resetConnectionKill();
		GuiManager.displayScreen(GuiManager.SCREENS.SYNC);
	}

	/**
	 * Sends the device contacts to the server: all of them when there is no last-sync data, else
	 * the ones added, changed and deleted since the last sync.
	 */
	private void backupContacts()
	{
		startSync((byte) 21);
		sendAndWait(SyncScreen.obtainMessage(SyncScreen.SyncStateChange.COLLECTING_CONTACTS, -1, -1));
		Vector<Object> deviceContacts = ContactsRepository.getInstance().getContacts();
		sendAndWait(SyncScreen.obtainCollectingProgressMessage(deviceContacts.size(), -1));

		Vector<Object> newContacts = new Vector<Object>();
		Vector<Object> modifiedContacts = new Vector<Object>();
		Vector<Object> deletedContacts = new Vector<Object>();
		Hashtable<String, Contact> deviceContactsById = new Hashtable<String, Contact>();
		for (int i = 0; i < deviceContacts.size(); i++)
		{
			if (b_isActionCancelled)
			{
				return;
			}
			Contact contact = (Contact) deviceContacts.elementAt(i);
			deviceContactsById.put(contact.getId(), contact);
			Contact lastSyncContact = s_lastSyncContacts.get(contact.getId());
			if (lastSyncContact == null)
			{
				newContacts.addElement(contact);
			}
			else if (!lastSyncContact.getVersion().equals(contact.getVersion()))
			{
				modifiedContacts.addElement(contact);
			}
			sendAndWait(SyncScreen.obtainCollectingProgressMessage(-1, 1));
		}
		Enumeration<Contact> lastSyncContacts = s_lastSyncContacts.elements();
		while (lastSyncContacts.hasMoreElements())
		{
			Contact lastSyncContact = lastSyncContacts.nextElement();
			if (!deviceContactsById.containsKey(lastSyncContact.getId()))
			{
				deletedContacts.addElement(lastSyncContact);
			}
		}
		if (b_isActionCancelled)
		{
			return;
		}

		if (s_lastSyncContacts.isEmpty())
		{
			sendAndWait(SyncScreen.obtainMessage(SyncScreen.SyncStateChange.BACKUP_CONTACTS, deviceContacts.size(), 0));
			ActivityManager.PROTOCOL_LOGIC.contactsSlowSyncRequest(deviceContacts, ProtocolLogic.XML_CONST.SYNC_DIRECTION_FROM_CLIENT);
		}
		else
		{
			sendAndWait(SyncScreen.obtainMessage(SyncScreen.SyncStateChange.BACKUP_CONTACTS,
					newContacts.size() + modifiedContacts.size() + deletedContacts.size(), 0));
			ActivityManager.PROTOCOL_LOGIC.contactsTwoWaySyncRequest(newContacts, modifiedContacts, deletedContacts, true);
		}
	}

	/**
	 * Replaces the device contacts with the ones the server keeps: the device contacts are deleted,
	 * then the server's are fetched page by page and saved (by ProtocolLogic).
	 */
	private void restoreContacts()
	{
		startSync((byte) 23);
		s_added_contacts_amount = 0;
		Vector<Object> deviceContacts = ContactsRepository.getInstance().getContacts();
		sendAndWait(SyncScreen.obtainMessage(SyncScreen.SyncStateChange.DELETING_CONTACTS, deviceContacts.size(), 0));
		for (int i = 0; i < deviceContacts.size(); i++)
		{
			if (b_isActionCancelled)
			{
				return;
			}
			ContactsRepository.getInstance().deleteContact(((Contact) deviceContacts.elementAt(i)).getId());
			sendAndWait(SyncScreen.obtainDeletingProgressMessage(-1, 1));
		}
		s_lastSyncContacts.clear();
		s_contactsLastSyncTime = 0;
		if (b_isActionCancelled)
		{
			return;
		}
		ActivityManager.PROTOCOL_LOGIC.contactsSlowSyncRequest(new Vector<Object>(), ProtocolLogic.XML_CONST.SYNC_DIRECTION_FROM_SERVER);
	}

	/**
	 * Returns the stored client, or null when none is stored.
	 */
	public Client getClientData()
	{
		Client client = null;
		Cursor cursor = m_contentResolver.query(ApplicationContentProvider.ClientData.CONTENT_URI, null, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				client = new Client(cursor.getString(cursor.getColumnIndexOrThrow(ApplicationContentProvider.ClientData.USERNAME)),
						cursor.getString(cursor.getColumnIndexOrThrow(ApplicationContentProvider.ClientData.PASSWORD)));
			}
		}
		finally
		{
			cursor.close();
		}
		return client;
	}

	/**
	 * Stores s_client as the application's client.
	 */
	public synchronized void setClientData()
	{
		ContentValues values = new ContentValues();
		values.put(ApplicationContentProvider.ClientData.USERNAME, s_client.getUsername());
		values.put(ApplicationContentProvider.ClientData.PASSWORD, s_client.getPassword());
		if (m_contentResolver.update(ApplicationContentProvider.ClientData.CONTENT_URI, values, null, null) == 0)
		{
			m_contentResolver.insert(ApplicationContentProvider.ClientData.CONTENT_URI, values);
		}
	}

	/**
	 * Empties the stored data and the last-sync data in memory; done when another user logs in.
	 */
	public synchronized void resetAppData()
	{
		m_contentResolver.delete(ApplicationContentProvider.ClientData.CONTENT_URI, null, null);
		m_contentResolver.delete(ApplicationContentProvider.SynchronizedContacts.CONTENT_URI, null, null);
		m_contentResolver.delete(ApplicationContentProvider.SynchronizedEvents.CONTENT_URI, null, null);
		m_contentResolver.delete(ApplicationContentProvider.SynchronizedMessages.CONTENT_URI, null, null);
		m_contentResolver.delete(ApplicationContentProvider.UploadedFiles.CONTENT_URI, null, null);
		s_lastSyncContacts.clear();
		s_lastSyncEvents.clear();
		s_lastSyncMessages.clear();
		s_uploadedFilesPath.clear();
		s_contactsLastSyncTime = 0;
		s_eventsLastSyncTime = 0;
	}

	/**
	 * Stores the sync times and the contacts as they were at the last sync.
	 */
	public synchronized void storeAppData()
	{
		ContentValues values = new ContentValues();
		values.put(ApplicationContentProvider.ClientData.LAST_CONTACTS_SYNC_TIME, s_contactsLastSyncTime);
		values.put(ApplicationContentProvider.ClientData.LAST_EVENTS_SYNC_TIME, s_eventsLastSyncTime);
		m_contentResolver.update(ApplicationContentProvider.ClientData.CONTENT_URI, values, null, null);

		m_contentResolver.delete(ApplicationContentProvider.SynchronizedContacts.CONTENT_URI, null, null);
		Enumeration<Contact> contacts = s_lastSyncContacts.elements();
		while (contacts.hasMoreElements())
		{
			Contact contact = contacts.nextElement();
			values = new ContentValues();
			values.put(ApplicationContentProvider.SynchronizedContacts.DEVICE_ID, contact.getId());
			values.put(ApplicationContentProvider.SynchronizedContacts.DATA, contact.getVersion());
			m_contentResolver.insert(ApplicationContentProvider.SynchronizedContacts.CONTENT_URI, values);
		}
	}

	/**
	 * Loads the stored client, sync times and last-sync contacts.
	 */
	private void loadAppData()
	{
		s_client = getClientData();
		Cursor cursor = m_contentResolver.query(ApplicationContentProvider.ClientData.CONTENT_URI, null, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				s_contactsLastSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(ApplicationContentProvider.ClientData.LAST_CONTACTS_SYNC_TIME));
				s_eventsLastSyncTime = cursor.getLong(cursor.getColumnIndexOrThrow(ApplicationContentProvider.ClientData.LAST_EVENTS_SYNC_TIME));
			}
		}
		finally
		{
			cursor.close();
		}

		cursor = m_contentResolver.query(ApplicationContentProvider.SynchronizedContacts.CONTENT_URI, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				String id = cursor.getString(cursor.getColumnIndexOrThrow(ApplicationContentProvider.SynchronizedContacts.DEVICE_ID));
				s_lastSyncContacts.put(id, new Contact(id, cursor.getString(cursor.getColumnIndexOrThrow(ApplicationContentProvider.SynchronizedContacts.DATA))));
			}
		}
		finally
		{
			cursor.close();
		}
	}
}
