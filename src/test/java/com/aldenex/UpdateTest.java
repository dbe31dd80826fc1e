/*
 * Runs check-for-update twice. The first time, the server's current version matches the app's and
 * the dialog shows the server's text. After a restart with 1.5.0 the server answers with a link
 * instead, which the app opens with a view intent.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.aldenex.turkcellbackuprestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestCase
{
	@Test
	public void checkForUpdateShowsTheServersTextOrOpensItsLink() throws Exception
	{
		startServer("1.4.7");
		startApp();
		logIn("alice", "secret");
		waitForScreen((byte) 4);
		clickMenu(R.string.screen_menu_update);
		assertEquals("Your version is up to date.", waitForDialog());
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

		// The new server holds no sessions from the old one, so the test logs in again to get an
		// auth code it will accept.
		m_server.stop();
		startServer("1.5.0");
		clickMenu(R.string.screen_menu_user_details);
		logIn("alice", "secret");
		waitForScreen((byte) 4);
		clickMenu(R.string.screen_menu_update);
		waitFor("the browser", () -> shadowOf(m_activity).peekNextStartedActivity() != null);
		Intent browser = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18731/Download/app.apk", browser.getDataString());
	}
}
