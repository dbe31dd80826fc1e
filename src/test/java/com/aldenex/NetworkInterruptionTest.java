/*
 * Covers three network failures: no server listening, a server that takes the request and never
 * answers, and a request whose first try gets a server error. Pressing back on the wait screen
 * must return to log-in without a later dialog once the dropped request ends. After a request that
 * used up its tries, the next log-in gets fresh tries and succeeds when the server comes up
 * between two of them.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.aldenex.stubs.BackupServer;
import com.aldenex.turkcellbackuprestore.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkInterruptionTest extends AppTestCase
{
	@Test
	public void anUnreachableServerAndACancelledRequestLeadBackToTheLoginScreen() throws Exception
	{
		// No server has been started, so nothing listens on the port.
		startApp();
		logIn("alice", "secret");
		assertEquals("The server cannot be reached. Please check your connection and try again.", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		waitForScreen((byte) 2);

		// A server that takes the request and never answers: back on the wait gauge drops it.
		AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		try (ServerSocket silentServer = new ServerSocket(BackupServer.PORT, 1, InetAddress.getByName("127.0.0.1")))
		{
			logIn("alice", "secret");
			// Blocks until the app's request arrives, so screen 101 below is the wait screen for
			// this very request.
			Socket request = silentServer.accept();
			waitForScreen((byte) 101);
			pressBack();
			waitForScreen((byte) 2);
			// Closing the dropped request makes the app's read fail late; the sleep gives that
			// failure time to surface, and the dialog check proves it showed nothing new.
			request.close();
		}
		Thread.sleep(500);
		waitForScreen((byte) 2);
		assertEquals(lastDialog, ShadowAlertDialog.getLatestAlertDialog());

		// The next request goes out as usual.
		startServer("1.4.7");
		logIn("alice", "secret");
		waitForScreen((byte) 4);

		// After a request that failed on all its tries, the next one has its own tries again.
		m_server.stop();
		// User details leads back to the log-in screen, type 2, where logIn expects to start.
		clickMenu(R.string.screen_menu_user_details);
		logIn("alice", "secret");
		assertEquals("The server cannot be reached. Please check your connection and try again.", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		try (ServerSocket failingServer = new ServerSocket(BackupServer.PORT, 1, InetAddress.getByName("127.0.0.1")))
		{
			logIn("alice", "secret");
			Socket request = failingServer.accept();
			// Freed right after the first connection so the real server can bind the port before
			// the app retries.
			failingServer.close();
			startServer("1.4.7");
			// The 500 answer fails the first try; the retry reaches the real server, so the log-in
			// ends on screen 4.
			answer(request, "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
		}
		waitForScreen((byte) 4);
	}
}
