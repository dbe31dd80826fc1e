/*
 * Walks the options menu. While logged out, help fails against a server that cuts the help file
 * short. After log-in, help shows the server's help.txt word for word and about shows the server's
 * version. User details returns to the log-in screen with the name and password filled in, and
 * confirming exit finishes the activity.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.aldenex.infra.gui.Textfield;
import com.aldenex.stubs.BackupServer;
import com.aldenex.turkcellbackuprestore.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestCase
{
	@Test
	public void helpAboutUserDetailsAndExit() throws Exception
	{
		startApp();
		waitForScreen((byte) 2);
		// A help file cut off before its length fails as an unreachable server does.
		try (ServerSocket cuttingServer = new ServerSocket(BackupServer.PORT, 3, InetAddress.getByName("127.0.0.1")))
		{
			// Answers each connection with a header promising 100 bytes but only the four bytes of
			// Help, then closes; accept throws once the try block closes the socket, which ends
			// this thread.
			new Thread(() -> {
				try
				{
					while (true)
						answer(cuttingServer.accept(), "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n"
								+ "Content-Length: 100\r\nConnection: close\r\n\r\nHelp");
				}
				catch (IOException closed)
				{
				}
			}).start();
			clickMenu(R.string.screen_menu_help);
			assertEquals("The server cannot be reached. Please check your connection and try again.", waitForDialog());
			clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		}

		// Started only after the cutting server's socket is closed, as both bind
		// BackupServer.PORT.
		startServer("1.4.7");
		logIn("alice", "secret");
		waitForScreen((byte) 4);

		clickMenu(R.string.screen_menu_help);
		waitForScreen((byte) 99);
		// The \A delimiter makes next() return the whole stream as one token.
		String helpFile = new Scanner(BackupServer.class.getResourceAsStream("help.txt"), "UTF-8").useDelimiter("\\A").next();
		assertEquals(helpFile, views(TextView.class).get(0).getText().toString());

		clickMenu(R.string.screen_menu_about);
		waitForScreen((byte) 100);
		// The version shown is the one the test server was started with.
		assertEquals("Version 1.4.7", views(TextView.class).get(0).getText().toString());

		clickMenu(R.string.screen_menu_user_details);
		waitForScreen((byte) 2);
		assertEquals("alice", views(Textfield.class).get(0).getText().toString());
		assertEquals("secret", views(Textfield.class).get(1).getText().toString());

		clickMenu(R.string.screen_menu_exit);
		assertEquals("Do you want to exit?", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(m_activity.isFinishing());
	}
}
