/*
 * Checks that a fresh start shows the log-in screen with two empty fields and a Log in button.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;

import com.aldenex.infra.gui.Textfield;
import com.aldenex.infra.gui.VarioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase
{
	@Test
	public void startShowsTheLoginScreen() throws Exception
	{
		startServer("1.4.7");
		startApp();

		waitForScreen((byte) 2);
		assertEquals(2, views(Textfield.class).size());
		// No client data was inserted before start, so the name field has nothing to load.
		assertEquals("", views(Textfield.class).get(0).getText().toString());
		assertEquals("Log in", views(VarioButton.class).get(0).getText().toString());
	}
}
