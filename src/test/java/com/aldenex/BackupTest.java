/*
 * Checks incremental backup. A first backup sends every device contact, at most two per request,
 * and a second sends only what was added or changed since then, while the deleted contact also
 * leaves the server. To see what the second backup sent, the test overwrites the server's copy of
 * an untouched contact, and that text must survive. Afterwards the app's last-sync map must hold
 * every current contact at its current version.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.application.ApplicationManager;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.repositories.contacts.Contact;
import com.aldenex.infra.repositories.contacts.ContactsRepository;
import com.aldenex.turkcellbackuprestore.R;

import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends AppTestCase
{
	@Test
	public void aBackupSendsAllContactsAndTheNextOneJustTheChanges() throws Exception
	{
		startServer("1.4.7");
		startApp();
		// Two contacts a request, so that a back-up takes more than one.
		ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX = 2;
		ContactsRepository repository = ContactsRepository.getInstance();
		// saveContact returns the device id under which both the device and the server key the
		// contact, so these ids pick out the same contact on both sides.
		String changed = repository.saveContact(vCard("Ash", "111"));
		String kept = repository.saveContact(vCard("Birch", "222"));
		String deleted = repository.saveContact(vCard("Cedar", "333"));
		logIn("alice", "secret");
		waitForScreen((byte) 4);

		backUp();
		assertEquals(deviceContacts(), m_server.contacts("alice"));

		// If the next backup resent this unchanged contact, this text would be replaced and the
		// final comparison would fail.
		m_server.contacts("alice").put(kept, "as the server kept it");
		ContentValues number = new ContentValues();
		number.put(CommonDataKinds.Phone.NUMBER, "999");
		// Changes the first contact's phone number directly in the contacts provider, as another
		// app would, so the app meets a change it did not make itself.
		ApplicationManager.getInstance().getContentResolver().update(ContactsContract.Data.CONTENT_URI, number,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] {changed, CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
		// One contact added and one deleted, so the second backup carries all three kinds of
		// change.
		repository.saveContact(vCard("Dogwood", "444"));
		repository.deleteContact(deleted);
		backUp();

		Map<String, String> expected = deviceContacts();
		expected.put(kept, "as the server kept it"); // unchanged, so not sent again
		assertEquals(expected, m_server.contacts("alice"));
		// What was sent is now the last-sync data, so a next back-up would send nothing.
		Vector<Object> contacts = repository.getContacts();
		// Equal sizes plus a matching version for every device contact mean the map holds exactly
		// the current contacts.
		assertEquals(contacts.size(), AppLogic.s_lastSyncContacts.size());
		for (Object contact : contacts)
			assertEquals(((Contact) contact).getVersion(), AppLogic.s_lastSyncContacts.get(((Contact) contact).getId()).getVersion());
	}

	/**
	 * Clicks the home screen's backup button, checks the success text, dismisses the dialog with
	 * the negative button and waits for screen 4, so each call ends in the same state it started
	 * from.
	 */
	private void backUp() throws Exception
	{
		m_activity.getCurrentScreen().m_mainLayout.findViewById(R.id.backupButton).performClick();
		assertEquals("Your contacts have been backed up.", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		waitForScreen((byte) 4);
	}
}
