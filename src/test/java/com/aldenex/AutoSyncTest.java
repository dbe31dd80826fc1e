/*
 * Checks that an app started with the automatic-sync flag set, and with credentials already
 * stored, logs in and backs up the device contacts without user input. It passes when the
 * backed-up dialog appears and the server holds the same vCards as the device.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.persistenceData.ApplicationContentProvider.ClientData;
import com.aldenex.infra.repositories.contacts.ContactsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest extends AppTestCase
{
	@Test
	public void anAutomaticStartLogsInAndBacksUpByItself() throws Exception
	{
		ContentValues client = new ContentValues();
		client.put(ClientData.USERNAME, "alice");
		client.put(ClientData.PASSWORD, "secret");
		// Stores the credentials through the app's own content provider, as an earlier launch
		// would have, since nobody fills the log-in fields here.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ClientData.CONTENT_URI, client);
		startServer("1.4.7");
		// As ApplicationLauncherByAlarm starts the app.
		AppLogic.s_isAutoSync = true;
		ContactsRepository.getInstance().saveContact(vCard("Ash", "111"));
		ContactsRepository.getInstance().saveContact(vCard("Birch", "222"));
		startApp();

		assertEquals("Your contacts have been backed up.", waitForDialog());
		assertEquals(deviceContacts(), m_server.contacts("alice"));
	}
}
