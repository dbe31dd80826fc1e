/*
 * Checks that a restore replaces the device's contacts with the server's. The server's five vCards
 * come two per page, the one device-only contact is gone afterwards, and the device holds exactly
 * the five server contacts, compared as sorted vCard text.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.repositories.contacts.ContactsRepository;
import com.aldenex.turkcellbackuprestore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest extends AppTestCase
{
	@Test
	public void aRestoreReplacesTheDeviceContactsWithTheServers() throws Exception
	{
		startServer("1.4.7");
		List<String> serverVCards = new ArrayList<String>();
		Map<String, String> serverContacts = m_server.contacts("alice");
		for (int i = 1; i <= 5; i++)
		{
			// Contact1 to Contact5 already sort in insertion order, so this list needs no sorting
			// to match the sorted device list.
			serverVCards.add(vCard("Contact" + i, "50" + i));
			serverContacts.put("s" + i, serverVCards.get(i - 1));
		}
		startApp();
		// Two contacts a page, so that the server's five come in three.
		ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX = 2;
		// A device-only contact that must be missing after the restore.
		ContactsRepository.getInstance().saveContact(vCard("Phone", "111"));
		logIn("alice", "secret");
		waitForScreen((byte) 4);

		m_activity.getCurrentScreen().m_mainLayout.findViewById(R.id.restoreButton).performClick();
		assertEquals("Your contacts have been restored.\n5 contacts have been added.", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		waitForScreen((byte) 4);

		List<String> deviceVCards = new ArrayList<String>(deviceContacts().values());
		Collections.sort(deviceVCards);
		// The server vCards keep CRLF line ends while deviceContacts turns them into LF, hence the
		// replace before comparing.
		assertEquals(serverVCards.toString().replace("\r\n", "\n"), deviceVCards.toString());
	}
}
