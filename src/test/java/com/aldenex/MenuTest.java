package com.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.aldenex.infra.gui.Textfield;
import com.aldenex.stubs.BackupServer;
import com.aldenex.turkcellbackuprestore.R;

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
		startServer("1.4.7");
		startApp();
		logIn("alice", "secret");
		waitForScreen((byte) 4);

		clickMenu(R.string.screen_menu_help);
		waitForScreen((byte) 99);
		String helpFile = new Scanner(BackupServer.class.getResourceAsStream("help.txt"), "UTF-8").useDelimiter("\\A").next();
		assertEquals(helpFile, views(TextView.class).get(0).getText().toString());

		clickMenu(R.string.screen_menu_about);
		waitForScreen((byte) 100);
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
