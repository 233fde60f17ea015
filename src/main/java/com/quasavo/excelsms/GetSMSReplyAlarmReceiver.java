/*
 * Receives the reply-check alarm broadcast and passes its intent unchanged to
 * GetSMSReplyService.enqueueWork, doing no other work itself.
 */
package com.quasavo.excelsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GetSMSReplyAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM = "com.quasavo.excelsms.service.getreply.ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GetSMSReplyAlarmReceive","onReceive");
        GetSMSReplyService.enqueueWork(context, intent);
    }
}
