/*
 * Receives the alarm broadcast and passes its intent unchanged to SendSMSService.enqueueWork, so
 * the sending work runs in that service rather than in onReceive.
 */
package com.quasavo.excelsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SendSMSAlarmReceiver extends BroadcastReceiver{
	public static final String ACTION_ALARM = "com.quasavo.excelsms.service.sendsms.ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("SendSMSAlarmReceiver", "onReceive");
		
		// forward to SendSMSService
		SendSMSService.enqueueWork(context, intent);
	}

}
