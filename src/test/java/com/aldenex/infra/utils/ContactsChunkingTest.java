/*
 * Builds a ContactsSyncNetEvent from three new, one modified and two deleted contacts with
 * CONTACTS_PER_TX at 2. It checks that each loadNextChunk moves to the next pair and puts the
 * right first and last flags on the URL. assertChunk reads the deviceID and action attributes from
 * each chunk's body in order.
 */
package com.aldenex.infra.utils;

import static org.junit.Assert.assertEquals;

import com.aldenex.AppTestCase;
import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.repositories.contacts.Contact;
import com.aldenex.infra.repositories.contacts.ContactsRepository;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsChunkingTest extends AppTestCase
{
	@Test
	public void changesGoOutInChunksOfContactsPerTxWithTheirFirstAndLastFlags() throws Exception
	{
		startApp();
		ActivityManager.APP_GUI_PARAMS.CONTACTS_PER_TX = 2;
		Vector<Object> added = new Vector<Object>(), modified = new Vector<Object>(), deleted = new Vector<Object>();
		for (String name : new String[] {"A", "B", "C"})
			added.add(new Contact(ContactsRepository.getInstance().saveContact(vCard(name, "1")), "1"));
		modified.add(new Contact(ContactsRepository.getInstance().saveContact(vCard("D", "1")), "2"));
		// Deleted contacts are never saved, so their ids are set by hand.
		deleted.add(new Contact("90", "1"));
		deleted.add(new Contact("91", "1"));
		// The root, SyncRequest and Contacts elements form the skeleton the event sends with each
		// chunk's Contact entries.
		Element request = new Element().createElement(null, "Cellebrite");
		request.addChild(Node.ELEMENT, request.createElement(null, "SyncRequest"));
		request.getElement(0).addChild(Node.ELEMENT, request.createElement(null, "Contacts"));

		ContactsSyncNetEvent event = new ContactsSyncNetEvent("http://127.0.0.1/TwoWaySync/?a=b", request, added, modified, deleted, (byte) 28, (byte) 29);
		// Six changes in pairs give three chunks, taken in the order new, modified, deleted. This
		// puts the modified contact 4 in the second chunk with new contact 3.
		assertChunk(event, "&IsFirst=true&IsLast=false", "1 new", "2 new");
		event.loadNextChunk();
		assertChunk(event, "&IsFirst=false&IsLast=false", "3 new", "4 modify");
		event.loadNextChunk();
		assertChunk(event, "&IsFirst=false&IsLast=true", "90 delete", "91 delete");
	}

	private static void assertChunk(ContactsSyncNetEvent event, String flags, String... contacts) throws Exception
	{
		// The flags are appended with & after the query already in the URL.
		assertEquals("http://127.0.0.1/TwoWaySync/?a=b" + flags, event.m_url);
		assertEquals(flags.endsWith("true"), event.isLastChunk());
		// The pattern needs deviceID before action in each element; any other attribute order
		// would match no contacts.
		Matcher sent = Pattern.compile("deviceID=\"(\\d+)\" action=\"(\\w+)\"").matcher(new String(event.m_dataToSend, "UTF-8"));
		Vector<String> sentContacts = new Vector<String>();
		while (sent.find())
			sentContacts.add(sent.group(1) + " " + sent.group(2));
		assertEquals(Arrays.asList(contacts), sentContacts);
	}
}
