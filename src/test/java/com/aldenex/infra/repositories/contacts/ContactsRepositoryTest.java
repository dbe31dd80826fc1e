/*
 * Drives ContactsRepository against DeviceContactsProvider, an in-memory SQLite provider
 * registered at the contacts authority. A vCard saved and read back must match exactly. Edits made
 * straight through the resolver must reach the repository and raise the contact's version.
 * Deleting one contact must leave the other. The find helper looks a contact up in getContacts()
 * by id and returns null when it is absent.
 */
package com.aldenex.infra.repositories.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.aldenex.infra.application.ApplicationManager;
import com.aldenex.stubs.DeviceContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ContactsRepositoryTest
{
	/** A contact with every kind the vCard holds, as the repository writes it. */
	private static final String VCARD = "BEGIN:VCARD\r\n"
			+ "VERSION:2.1\r\n"
			+ "N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=C3=96zt=C3=BCrk;=C5=9E=C3=BCkr=C3=BC\r\n"
			+ "FN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=C5=9E=C3=BCkr=C3=BC=20=C3=96zt=C3=BCrk\r\n"
			+ "TEL;CELL:+905321234567\r\n"
			+ "TEL;WORK;FAX;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:+90=20212=20555=2000=2000\r\n"
			+ "EMAIL;INTERNET;WORK:sukru@aldenex.com.tr\r\n"
			+ "ORG;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Aldenex=20Yaz=C4=B1l=C4=B1m;Ar-Ge\r\n"
			+ "TITLE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Yaz=C4=B1l=C4=B1m=20M=C3=BChendisi\r\n"
			+ "ADR;HOME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:;;Ba=C4=9Fdat=20Cad.=2012;=C4=B0stanbul;;34728;T=C3=BCrkiye\r\n"
			+ "NICKNAME;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=C5=9E=C3=BCkr=C3=BC=20Bey\r\n"
			+ "X-IM;HOME:JABBER:sukru@jabber.org\r\n"
			+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Do=C4=9Fum=20g=C3=BCn=C3=BC=201=20Mart=0AAk=C5=9Fam=20aran=C4=B1r\r\n"
			+ "URL;WORK:http://www.aldenex.com.tr\r\n"
			+ "END:VCARD\r\n";

	@Test
	public void keepsTheDeviceContacts() throws Exception
	{
		// Registering at ContactsContract.AUTHORITY routes the resolver calls the repository makes
		// to the in-memory tables.
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = ApplicationManager.getInstance().getContentResolver();
		ContactsRepository repository = ContactsRepository.getInstance();

		// a saved contact gives back the same vCard, also when it came with LF line ends and a soft line break
		String id = repository.saveContact(VCARD);
		assertEquals(VCARD, repository.getContactVCard(id));
		String lfId = repository.saveContact(VCARD.replace("\r\n", "\n").replace("=C3=BCrk;", "=C3=\n=BCrk;"));
		// Both saves must read back as the CRLF text of VCARD, so the LF ends and the split escape
		// do not survive a save and read.
		assertEquals(VCARD, repository.getContactVCard(lfId));
		// The version is taken before the edit so that the later assertNotEquals can show the edit
		// raised it.
		String version = find(repository, id).getVersion();

		// a change on the device (a phone number edited, a contact added) reaches the repository
		ContentValues number = new ContentValues();
		number.put(CommonDataKinds.Phone.NUMBER, "+905329876543");
		// The id from saveContact is used as a raw contact id. The selection picks that contact's
		// phone row, and the provider raises the raw contact's version before updating and then
		// notifies observers of the contacts URI.
		resolver.update(ContactsContract.Data.CONTENT_URI, number, ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?", new String[] {id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
		ContentValues account = new ContentValues();
		// A lone null account name gives a raw contact with no account and no data rows.
		account.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		String addedId = String.valueOf(ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, account)));
		// The new raw contact reaches the repository asynchronously. The test therefore polls up
		// to 50 times, 100 ms apart (about 5 s), idling the main looper each time so queued work
		// runs.
		for (int i = 0; i < 50 && find(repository, addedId) == null; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(find(repository, addedId));

		// the edited contact counts as changed
		assertNotEquals(version, find(repository, id).getVersion());

		// a deleted contact is gone
		repository.deleteContact(id);
		assertNull(find(repository, id));
		// The LF-saved copy is a separate raw contact, so it must survive the deletion.
		assertNotNull(find(repository, lfId));
	}

	private static Contact find(ContactsRepository repository, String id)
	{
		// A linear scan that casts each element to Contact, so getContacts() must hold only
		// Contact objects.
		Vector<Object> contacts = repository.getContacts();
		for (int i = 0; i < contacts.size(); i++)
		{
			if (((Contact) contacts.elementAt(i)).getId().equals(id))
			{
				return (Contact) contacts.elementAt(i);
			}
		}
		return null;
	}
}
