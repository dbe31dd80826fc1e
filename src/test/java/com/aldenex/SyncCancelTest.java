/*
 * Checks that pressing back during a contacts back-up stops it: the server keeps none of the six
 * contacts, the app stays on screen 4, and a later back-up stores all six.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.repositories.contacts.ContactsRepository;
import com.aldenex.turkcellbackuprestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncCancelTest extends AppTestCase
{
	@Test
	public void backOnTheSyncScreenStopsTheSyncAndReturnsHome() throws Exception
	{
		startServer("1.4.7");
		startApp();
		// Three requests for six contacts; a sync waits for the screen between them.
		ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX = 2;
		for (int i = 1; i <= 6; i++)
			ContactsRepository.getInstance().saveContact(vCard("Contact" + i, "10" + i));
		logIn("alice", "secret");
		waitForScreen((byte) 4);

		m_activity.getCurrentScreen().m_mainLayout.findViewById(R.id.backupButton).performClick();
		// Screen 3 must be showing before back is pressed, so that the press lands while the sync
		// is running.
		waitForScreen((byte) 3);
		pressBack();
		waitForScreen((byte) 4);
		// The pause gives any request still in flight time to finish. Checking screen 4 again
		// shows that no late step of the stopped sync moved the app off it.
		Thread.sleep(500);
		waitForScreen((byte) 4);
		assertTrue(m_server.contacts("alice").isEmpty());

		// A new back-up runs as usual.
		m_activity.getCurrentScreen().m_mainLayout.findViewById(R.id.backupButton).performClick();
		assertEquals("Your contacts have been backed up.", waitForDialog());
		assertEquals(6, m_server.contacts("alice").size());
	}
}
