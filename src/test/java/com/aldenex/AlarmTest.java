/*
 * Checks that logging in schedules an alarm thirty days ahead and saves its trigger time in the
 * app's preferences. It also checks that, after the user exits, firing the alarm starts the app in
 * automatic-sync mode, and that a boot broadcast sets the saved alarm again. It runs the app
 * against the test backup server under Robolectric, whose alarm shadow exposes what was scheduled.
 */
package com.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.aldenex.infra.gui.AppGuiParams;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.turkcellbackuprestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends AppTestCase
{
	@Test
	public void aLogInSchedulesTheNextLaunchWhichTheAlarmAndABootStart() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		startServer("1.4.7");
		startApp();
		// Taken before the log-in, so it bounds the alarm time from below; the current time read
		// after the save bounds it from above.
		long loggedInAt = System.currentTimeMillis();
		logIn("alice", "secret");
		waitForScreen((byte) 4);
		// The app's own thread sets the alarm and then saves its time, after the home screen shows.
		SharedPreferences preferences = application.getSharedPreferences(AppGuiParams.APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
		waitFor("the launch time saved", () -> preferences.getLong(AppGuiParams.APPLICATION_LAUNCH_TIME_PREFERENCE, -1) != -1);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// Thirty days of 86400000 ms, 2592000000 ms; the L keeps the product a long, since the
		// same product in int arithmetic would overflow past 2147483647.
		long thirtyDays = 30 * 86400000L;
		assertTrue(alarm.getTriggerAtMs() >= loggedInAt + thirtyDays && alarm.getTriggerAtMs() <= System.currentTimeMillis() + thirtyDays);
		// The saved launch time must match the alarm itself, because the boot step below expects
		// that same trigger time to come back.
		assertEquals(alarm.getTriggerAtMs(), preferences.getLong(AppGuiParams.APPLICATION_LAUNCH_TIME_PREFERENCE, -1));

		// The alarm fires once the app has been left: it starts the app for an automatic sync.
		clickMenu(R.string.screen_menu_exit);
		// Exit asks for confirmation first, and the positive button confirms it.
		waitForDialog();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The shadow records alarms but never fires them, so the test sends the alarm's pending
		// intent by hand.
		alarm.operation.send();
		waitFor("the app's start", () -> shadowOf(application).peekNextStartedActivity() != null);
		assertEquals("com.aldenex.infra.application.ActivityManager", shadowOf(application).getNextStartedActivity().getAction());
		assertTrue(AppLogic.s_isAutoSync);

		// Alarms are lost on reboot: the boot broadcast sets the saved one again.
		alarms.cancel(alarm.operation);
		// Cancelling first empties the shadow's schedule, so any alarm found next can only have
		// been set in answer to this broadcast.
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("the alarm set again", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals(alarm.getTriggerAtMs(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
	}
}
