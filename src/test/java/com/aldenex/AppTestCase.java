package com.aldenex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.gui.Screen;
import com.aldenex.infra.gui.Textfield;
import com.aldenex.infra.gui.VarioButton;
import com.aldenex.infra.repositories.contacts.Contact;
import com.aldenex.infra.repositories.contacts.ContactsRepository;
import com.aldenex.stubs.BackupServer;
import com.aldenex.stubs.DeviceContactsProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher does, against the stand-ins in stubs/, and drives it as a user
 * would. The app keeps its state in statics, so each test class starts it once.
 */
public abstract class AppTestCase
{
	protected BackupServer m_server;
	protected ActivityManager m_activity;
	private AlertDialog m_lastDialog;

	protected BackupServer startServer(String version) throws Exception
	{
		m_server = new BackupServer(version).addAccount("alice", "secret", false).start();
		return m_server;
	}

	/** The device's own contacts provider, which the host has and Robolectric has not. */
	@Before
	public void installDeviceContacts()
	{
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
	}

	protected void startApp()
	{
		m_activity = Robolectric.buildActivity(ActivityManager.class).setup().get();
	}

	@After
	public void stopServer()
	{
		if (m_server != null)
			m_server.stop();
	}

	/** Runs the main looper, while the app's own threads work, until the condition holds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	protected Screen waitForScreen(final byte screenType) throws Exception
	{
		waitFor("screen " + screenType, () -> m_activity.getCurrentScreen() != null
				&& m_activity.getCurrentScreen().getScreenType() == screenType);
		return m_activity.getCurrentScreen();
	}

	/** The views of a type on the current screen, in layout order. */
	protected <T extends View> List<T> views(Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		collect(m_activity.getCurrentScreen().m_mainLayout, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found)
	{
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	/** Fills the fields of the current screen in order and clicks its button. */
	protected void fillAndSubmit(String... texts)
	{
		List<Textfield> fields = views(Textfield.class);
		for (int i = 0; i < texts.length; i++)
			fields.get(i).setText(texts[i]);
		views(VarioButton.class).get(0).performClick();
	}

	protected void logIn(String username, String password) throws Exception
	{
		waitForScreen((byte) 2);
		fillAndSubmit(username, password);
	}

	/** Waits for a dialog that was not shown before and returns its text. */
	protected String waitForDialog() throws Exception
	{
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != m_lastDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		m_lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		// GuiManager's dialogs show their text in a view of id 0.
		TextView text = (TextView) m_lastDialog.findViewById(0);
		return String.valueOf(text != null ? text.getText() : shadowOf(m_lastDialog).getMessage());
	}

	protected void clickDialogButton(int whichButton)
	{
		m_lastDialog.getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the options menu of the current screen and clicks the item with the given title. */
	protected void clickMenu(int titleId)
	{
		RoboMenu menu = new RoboMenu(m_activity);
		m_activity.onPrepareOptionsMenu(menu);
		String title = m_activity.getString(titleId);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
			{
				((org.robolectric.fakes.RoboMenuItem) menu.getItem(i)).click();
				return;
			}
		fail("no menu item " + title);
	}

	protected void pressBack()
	{
		m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Reads a request's head from a server socket of the test's own and sends the given answer. */
	protected static void answer(Socket request, String response) throws IOException
	{
		InputStream in = request.getInputStream();
		for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) != -1; )
			last = (last << 8) | b;
		request.getOutputStream().write(response.getBytes("ISO-8859-1"));
		request.close();
	}

	protected static String vCard(String name, String phone)
	{
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + name + "\r\nTEL;CELL:" + phone + "\r\nEND:VCARD\r\n";
	}

	/** The device contacts as the server keeps them: vCards by device id, read back from XML. */
	protected static Map<String, String> deviceContacts()
	{
		Map<String, String> contacts = new HashMap<String, String>();
		for (Object contact : ContactsRepository.getInstance().getContacts())
		{
			String id = ((Contact) contact).getId();
			contacts.put(id, ContactsRepository.getInstance().getContactVCard(id).replace("\r\n", "\n"));
		}
		return contacts;
	}
}
