/*
 * Sets the launch alarm again from the time that ActivityManager.setAlarmForWakeup saved in
 * preferences, whenever this receiver gets a broadcast.
 */
package com.aldenex.infra.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.aldenex.infra.gui.AppGuiParams;
import com.aldenex.infra.utils.Utils;

public class AlarmSetterOnBoot extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		try {
			SharedPreferences settings = context.getSharedPreferences(AppGuiParams.APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE );
			// -1 means no launch time was ever saved; any other value, even one already past, is
			// scheduled again.
			long applicationLaunchingDate = settings.getLong(AppGuiParams.APPLICATION_LAUNCH_TIME_PREFERENCE, -1);
			if( applicationLaunchingDate != -1 )
				ActivityManager.setAlarmForWakeup(context, applicationLaunchingDate);
		} catch (Throwable e) {
			Utils.error("AlarmSetterOnBoot.onReceive() - an error has occurred - unable to re-set application wakeup alarm");
		}        
    }
}
