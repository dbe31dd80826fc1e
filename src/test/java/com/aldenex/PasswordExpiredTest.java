/*
 * Checks the expired-password flow. Logging in as an account created with the expired flag leads
 * to screen 10. There, each of three wrong entries brings its own error dialog, and a correct
 * entry changes the password, ends on screen 4 and leaves the new password in the app's client
 * data.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.aldenex.infra.logic.AppLogic;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PasswordExpiredTest extends AppTestCase
{
	@Test
	public void anExpiredPasswordIsChangedAndTheUserLoggedInWithTheNewOne() throws Exception
	{
		startServer("1.4.7").addAccount("bob", "old", true);
		startApp();
		// On Wi-Fi the app logs in again with the user's details (off it, by phone number).
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf((WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		logIn("bob", "old");
		waitForScreen((byte) 10);
		// Each row gives the old password, the new one and its repeat, followed by the dialog text
		// expected for them.
		String[][] wrongEntries = {
			{"wrong", "new", "new", "The old password is incorrect."},
			{"old", "", "", "Please fill in both new password fields."},
			{"old", "new", "other", "The new passwords do not match."},
		};
		for (String[] entry : wrongEntries)
		{
			fillAndSubmit(entry[0], entry[1], entry[2]);
			assertEquals(entry[3], waitForDialog());
			clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		}

		fillAndSubmit("old", "new", "new");
		waitForScreen((byte) 4);
		// The app must hold the new password, since it logged in again with it.
		assertEquals("new", AppLogic.s_client.getPassword());
	}
}
