/*
 * Checks state kept across launches. Client data and one synchronized-contact record stored
 * through the app's content provider before start must come back as filled log-in fields, a
 * last-sync map entry and the last sync time. Logging in as another user must then empty that map,
 * delete the stored records and switch the client data to the new user.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.aldenex.infra.gui.Textfield;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.persistenceData.ApplicationContentProvider.ClientData;
import com.aldenex.infra.persistenceData.ApplicationContentProvider.SynchronizedContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RememberedStateTest extends AppTestCase
{
	@Test
	public void theStoredUserIsLoadedAtStartAndAnotherUsersLogInResetsIt() throws Exception
	{
		// What an earlier launch stored.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues client = new ContentValues();
		client.put(ClientData.USERNAME, "alice");
		client.put(ClientData.PASSWORD, "secret");
		client.put(ClientData.LAST_CONTACTS_SYNC_TIME, 1234L);
		resolver.insert(ClientData.CONTENT_URI, client);
		ContentValues contact = new ContentValues();
		contact.put(SynchronizedContacts.DEVICE_ID, "7");
		contact.put(SynchronizedContacts.DATA, "3");
		// The DATA column is read back as the contact's version, so device id 7 maps to version 3
		// below.
		resolver.insert(SynchronizedContacts.CONTENT_URI, contact);

		// A second account besides alice, so the log-in below is a different user's.
		startServer("1.4.7").addAccount("carol", "pw", false);
		startApp();
		waitForScreen((byte) 2);
		assertEquals("alice", views(Textfield.class).get(0).getText().toString());
		assertEquals("secret", views(Textfield.class).get(1).getText().toString());
		assertEquals("3", AppLogic.s_lastSyncContacts.get("7").getVersion());
		assertEquals(1234L, AppLogic.s_contactsLastSyncTime);

		logIn("carol", "pw");
		waitForScreen((byte) 4);
		assertTrue(AppLogic.s_lastSyncContacts.isEmpty());
		assertEquals("carol", AppLogic.getInstance().getClientData().getUsername());
		// Queried straight from the provider, so an empty result shows the records left storage
		// and not only memory.
		Cursor stored = resolver.query(SynchronizedContacts.CONTENT_URI, null, null, null, null);
		assertEquals(0, stored.getCount());
		stored.close();
	}
}
