/*
 * Receives the alarm set by ActivityManager.setAlarmForWakeup and starts ActivityManager, flagged
 * for automatic sync, only when no activity instance is live.
 */
package com.aldenex.infra.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aldenex.infra.logic.AppLogic;

public class ApplicationLauncherByAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if( ActivityManager.s_instance == null )
			{
				Intent toPassIntent = new Intent(ActivityManager.class.getName());
				// Needed because the start comes from a receiver's context rather than an
				// activity.
				toPassIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppLogic.s_isAutoSync = true;
				context.startActivity(toPassIntent);
			}
		}catch (Throwable ignore) {}
	}
}
