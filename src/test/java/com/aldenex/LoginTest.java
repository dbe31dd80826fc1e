/*
 * Checks log-in. An empty password brings a fill-in dialog, a wrong password brings the server's
 * rejection, and the right password reaches screen 4 with the user name stored in the client data.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.aldenex.infra.logic.AppLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase
{
	@Test
	public void logInChecksTheFieldsAndTheServersAnswer() throws Exception
	{
		startServer("1.4.7");
		startApp();

		logIn("alice", "");
		assertEquals("Please enter your user name and password.", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		// Asserted at once rather than waited for, since the empty-field check must leave the
		// log-in screen in place.
		assertEquals(2, m_activity.getCurrentScreen().getScreenType());

		logIn("alice", "wrong");
		assertEquals("Wrong user name or password.", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		waitForScreen((byte) 2);

		logIn("alice", "secret");
		waitForScreen((byte) 4);
		assertEquals("alice", AppLogic.getInstance().getClientData().getUsername());
	}
}
