/*
 * Receives the auto-SMS alarm broadcast and hands its intent, with any taskid extra, to
 * AutoSMSService as queued background work.
 */
package com.quasavo.excelsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AutoSMSAlarmReceiver extends BroadcastReceiver {

	/**
	 * AutoSMSService.startNextTask sets this action on the intent of each next sync alarm.
	 */
	public static final String ACTION_ALARM = "com.quasavo.excelsms.service.autosms.ALARM"; 
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AutoSMSAlarmReceiver", "onReceive");
		AutoSMSService.enqueueWork(context, intent);
	}
}
