package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.JobIntentService;
import com.quasavo.excelsms.utils.AlarmUtil;
import com.quasavo.excelsms.utils.AppUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class SendSMSService extends JobIntentService {

    /**
     * Worker thread that owns its own Looper, so every step of a send run is handled in order by
     * mHandler on this one thread.
     */
    class SendInBackGroundThread extends Thread {
        private Handler mHandler;
        private String mSendResultFileName;
        private int mSendNo;
        private int mSentFail;
        private int mSentSucceed;
        /**
         * Counts resend passes for failed messages. It is reset to 0 each time sending starts in
         * case 3.
         */
        private int mRetrySendFailedTimes = 0;
        private Boolean mStopNow;
        private Boolean mSendProgressNotification = true;
        private long mTaskId;
        private ScheduleObject mTask;
        private ArrayList<RawGroupSMSObject> mGroupMessages;

        public void run() {
            // Must come before the Handler is built, because the no-argument Handler binds to this
            // thread's Looper.
            Looper.prepare();

            Log.d("SendSMSService", "begin");
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    ExcelSMSDBHelper dbHelper;
                    switch (msg.what) {

                        // Start sending: count every contact in every group as one message. For
                        // example, groups of 3 and 5 contacts give 8.
                        case 3: {
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            int total = 0;
                            for (int i = 0; i < mGroupMessages.size(); i++) {
                                for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
                                    total++;
                                }
                            }
                            // The task row is written only when the stored total differs.
                            if (mTask.mTotalMessages != total){
                                mTask.mTotalMessages = total;
                                dbHelper.updateTaskStatus(mTask);
                            }
                            mRetrySendFailedTimes = 0;
                            new SendThread().start();
                            break;
                        }
                        // Read the progress notification preference once per run, so it is not
                        // read again for every message.
                        case 4: {
                            mSendProgressNotification = AppSharedPrefs.getSendProgressNotification(SendSMSService.this.getApplicationContext());
                            mSendNo = 0;
                            break;
                        }
                        // A send pass has finished. Failed messages may be resent before the
                        // results are saved.
                        case 6: {

                            sendRefreshBoardcast();
                            if (AppSharedPrefs.getResendFailedMessages(getApplicationContext()) && !mStopNow){
                                int failCount = getFailedCount();
                                // The pre-increment allows one resend pass only: the first pass
                                // gives 1 < 2, and the next gives 2 and falls through to saving.
                                if (failCount > 0 && ++mRetrySendFailedTimes < 2){
                                    Log.d("SendSMSService", "resend " + failCount + " failed messages");
                                    resetFailedMessages();
                                    new SendThread().start();
                                    return;
                                }
                            }
                            new SaveThread().start();
                            break;
                        }
                        // Results are saved. This step finalises the task, schedules reply
                        // collection and the next recurrence, then ends the service.
                        case 9: {

                            sendRefreshBoardcast();
                            AppUtil.toastOnStatusBar(getApplicationContext(),
                                    mSendResultFileName, (String) msg.obj);

                            mTask.mErrorMessage = null;
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            int taskStatus = dbHelper.getTaskStatus(mTask.mTaskId);
                            // If the stored status is -2, the handler leaves here with nothing
                            // finalised and serviceDone not called.
                            if (taskStatus == -2){
                                return;
                            }
                            dbHelper.endHeartBeat(mTask.mTaskId);
                            mTask.mSentFail = mSentFail;
                            mTask.mSentSucceed = mSentSucceed;
                            // Status 9, read back from the database, is kept. Any other status
                            // becomes 2.
                            if (taskStatus == 9){
                                mTask.mStatus = 9;
                            }else{
                                mTask.mStatus = 2;
                            }
                            dbHelper.updateTaskStatus(mTask);
                            WakeLocker.release();

                            // 获取答复稍后进行
                            if (mTask.mStatus == 2 && mTask.mGetReplies){
                                Date now = new Date();
                                // Minutes are converted to milliseconds. For example, 30 minutes
                                // is 1,800,000 ms after now.
                                mTask.mReplyStart = new Date(now.getTime() + (mTask.mMinutesWaitForReply * 60 * 1000));
                                dbHelper.updateTaskReply(mTask);

                                // set alarm to get reply
                                {
                                    AlarmManager taskManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent myIntent;
                                    myIntent = new Intent(SendSMSService.this, GetSMSReplyAlarmReceiver.class);
                                    myIntent.setAction("com.quasavo.excelsms.service.getreply.ALARM");
                                    myIntent.putExtra("taskid", mTask.mTaskId);

                                    String templateName = ScheduleListActivity.getTemplateName(SendSMSService.this, mTask.mTaskName);
                                    if (templateName != null) {
                                        myIntent.putExtra("templatename", templateName);
                                    }
                                    // The request code is the task id cast to int, so each task id
                                    // maps to a single reply-alarm PendingIntent.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(SendSMSService.this, (int) mTask.mTaskId, myIntent, PendingIntent.FLAG_IMMUTABLE);

                                    Calendar calendar = Calendar.getInstance();
                                    Calendar newDate = Calendar.getInstance();
                                    // Only the date, hour and minute are set. Seconds and
                                    // milliseconds stay as they are in the current time.
                                    newDate.set(mTask.mReplyStart.getYear()+1900, mTask.mReplyStart.getMonth(), mTask.mReplyStart.getDate(), mTask.mReplyStart.getHours(), mTask.mReplyStart.getMinutes());
                                    long diff = newDate.getTimeInMillis() - calendar.getTimeInMillis();
                                    // Times already past, or less than one second away, are moved
                                    // to one second from now.
                                    if (diff < 1000) {
                                        diff = 1000; // start immediately
                                    }
                                    Log.d("ExcelSMS Get Reply", "start at " + newDate.getTime());
                                    calendar.add(Calendar.MILLISECOND, (int) diff);
                                    AlarmUtil.setAlarm(taskManager, calendar, pendingIntent);
                                }
                            }

                            // recurrence need reset trigger alarm
                            if (mTask.mStatus != 1 && mTask.mStatus == 2 && mTask.mFrequency != 0){
                                // Only tasks finished with status 2 and a non-zero frequency reach
                                // this point. Without an end date or a next start date, no
                                // follow-up task is created.
                                if (mTask.mEndDate == null){
                                    break;
                                }
                                Date previousStartDay = mTask.getRecurrenceStartDateTime();
                                if (previousStartDay == null){
                                    break;
                                }
                                // The next run is stored as a new task row with status 0. mTaskId
                                // is replaced by the new row's id, so the alarm below targets that
                                // row.
                                mTask.mStartDate = previousStartDay;
                                mTask.mStatus = 0;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mTask.mModified = new Date();
                                mTask.mTaskId = dbHelper.createTask(mTask);

                                sendRefreshBoardcast();

                                // set next run
                                {
                                    AlarmManager taskManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent builds = new Intent(SendSMSService.this, SendSMSAlarmReceiver.class);
                                    builds.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
                                    builds.putExtra("taskid", mTask.mTaskId);
                                    String templateName = ScheduleListActivity.getTemplateName(SendSMSService.this, mTask.mTaskName);
                                    if (templateName != null) {
                                        builds.putExtra("templatename", templateName);
                                    }

                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(SendSMSService.this, (int) mTask.mTaskId, builds, PendingIntent.FLAG_IMMUTABLE);

                                    Calendar calendar = Calendar.getInstance();
                                    Calendar newDate = Calendar.getInstance();
                                    newDate.set(previousStartDay.getYear()+1900, previousStartDay.getMonth(), previousStartDay.getDate(), previousStartDay.getHours(), previousStartDay.getMinutes());
                                    long diff = newDate.getTimeInMillis() - calendar.getTimeInMillis();

                                    if (diff < 1000) {
                                        diff = 1000; // start send immediately
                                    }
                                    Log.d("ExcelSMS", "start at " + newDate.getTime());
                                    calendar.add(Calendar.MILLISECOND, (int) diff);
                                    AlarmUtil.setAlarm(taskManager, calendar, pendingIntent);
                                }
                            }

                            sendRefreshBoardcast();
                            serviceDone();
                            break;
                        }
                        // Reschedule: msg.obj must be the Date for the new start. The same row is
                        // reset to status 0 and re-armed.
                        case 10: {
                            Date startDate = (Date) msg.obj;
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            mTask.mStartDate = startDate;
                            mTask.mStartTime = startDate;
                            mTask.mStatus = 0;
                            mTask.mModified = new Date();
                            dbHelper.updateTaskStatus(mTask);
                            sendRefreshBoardcast();

                            // reschedule the send
                            {
                                AlarmManager taskManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                Intent builds = new Intent(SendSMSService.this, SendSMSAlarmReceiver.class);
                                builds.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
                                builds.putExtra("taskid", mTask.mTaskId);
                                String templateName = ScheduleListActivity.getTemplateName(SendSMSService.this, mTask.mTaskName);
                                if (templateName != null) {
                                    builds.putExtra("templatename", templateName);
                                }

                                PendingIntent pendingIntent = PendingIntent.getBroadcast(SendSMSService.this, (int) mTask.mTaskId, builds, PendingIntent.FLAG_IMMUTABLE);

                                Calendar calendar = Calendar.getInstance();
                                Calendar newDate = Calendar.getInstance();
                                // setTime keeps the full start time, unlike the minute-level set
                                // used for the other alarms.
                                newDate.setTime(startDate);
                                long diff = newDate.getTimeInMillis() - calendar.getTimeInMillis();

                                if (diff < 1000) {
                                    diff = 1000; // start send immediately
                                }
                                Log.d("ExcelSMS", "reschedule start at " + newDate.getTime());
                                calendar.add(Calendar.MILLISECOND, (int) diff);
                                AlarmUtil.setAlarm(taskManager, calendar, pendingIntent);
                            }

                            serviceDone();
                            break;
                        }
                        // Sent after each message. It refreshes the heartbeat and the counts, and
                        // shows progress.
                        case 5: {
                            sendRefreshBoardcast();

                            mSendNo += 1;
                            // The counts are read when this message is handled, so the shown
                            // number is however many had completed by then.
                            int sendedNum = mSentSucceed + mSentFail;
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            dbHelper.heartBeat(mTask.mTaskId);
                            // A stored status of 9 is kept while sending. Otherwise the task is
                            // marked running (1).
                            int taskStatus = dbHelper.getTaskStatus(mTask.mTaskId);
                            if (taskStatus == 9){
                                mTask.mStatus = 9;
                            }else {
                                mTask.mStatus = 1;
                            }
                            mTask.mSentSucceed = mSentSucceed;
                            mTask.mSentFail = mSentFail;
                            mTask.mErrorMessage = "";
                            dbHelper.updateTaskStatus(mTask);

                            // msg.obj must be a Map with String values under "mobile" and "body".
                            // arg1 carries the send result code.
                            Map<String, Object> dict = (Map<String, Object>) msg.obj;
                            String mobileNo = (String) dict.get("mobile");
                            String body = (String) dict.get("body");
                            int resultCode = msg.arg1;
                            String sendResult = getSendResult(resultCode);
                            if (mSendProgressNotification){
                                AppUtil.toastOnStatusBar(getApplicationContext(), mTask.mTaskName, sendedNum + "/" + mTask.mTotalMessages + " " + mobileNo + " " + sendResult + " " + body);
                            }

                            break;
                        }
                        // Error exit. The task is marked -1 with the message only when msg.obj
                        // holds text. The run failure posted from run() carries no text.
                        case 100:
                        case 101: {
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            String errorMessage = (String) msg.obj;
                            if (errorMessage != null) {
                                AppUtil.toastOnStatusBar(getApplicationContext(),
                                        getString(R.string.title_error_message), errorMessage);
                                mTask.mErrorMessage = errorMessage;
                                mTask.mStatus = -1;
                                dbHelper.updateTaskStatus(mTask);
                            }
                            if (mTask != null) {
                                dbHelper.endHeartBeat(mTask.mTaskId);
                            }
                            WakeLocker.release();
                            sendRefreshBoardcast();
                            serviceDone();
                            break;
                        }
                        // Ends the service after releasing the wake lock, with no change to the
                        // task row.
                        case 200:
                            WakeLocker.release();
                            serviceDone();
                            break;

                    }
                }
            };

            Log.d("SendSMSService", "begin run");
            Boolean runSuccess = runMe();
            Log.d("SendSMSService", "end run");
            // When runMe fails, case 100 is queued. Looper.loop below then processes it and any
            // other queued messages.
            if(!runSuccess){

                Message msg = new Message();
                msg.what = 100;
                mHandler.sendMessage(msg);
            }

            Looper.loop();

        }

        /**
         * A resultCode of -1 counts as sent. Any other value, including 0, counts as failed. A
         * contact with preMessageIndex > 0 can add a second count from preResultCode.
         */
        private int getFailedCount(){
            int count = 0;
            for (int i = 0; i< mGroupMessages.size(); i++){
                for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++){
                    if (mGroupMessages.get(i).rawContacts.get(j).resultCode != -1){
                        count++;
                    }
                    if (mGroupMessages.get(i).rawContacts.get(j).preMessageIndex > 0){
                        if (mGroupMessages.get(i).rawContacts.get(j).preResultCode != -1){
                            count++;
                        }
                    }
                }
            }
            return count;
        }

        /**
         * Clears per-contact send state so the next SendThread pass resends these contacts.
         * preResultCode is not reset here.
         */
        private void resetFailedMessages(){
            for (int i = 0; i < mGroupMessages.size(); i++) {
                for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
                    // reset all failed messages
                    if (mGroupMessages.get(i).rawContacts.get(j).resultCode != -1){
                        mGroupMessages.get(i).rawContacts.get(j).resultCode = 0;
                        mGroupMessages.get(i).rawContacts.get(j).serviceType = null;
                        mGroupMessages.get(i).rawContacts.get(j).serviceAccount = null;
                        mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = null;
                    }
                }
            }
            ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
            // The task's fail count is zeroed to match the removal of stored failed results.
            dbHelper.deleteFailedSendResult(mTaskId, -1);
            mTask.mSentFail = 0;
            mTask.mErrorMessage = "";
            dbHelper.updateTaskStatus(mTask);
        }

        /**
         * Counts messages that have a send timestamp but still a resultCode of 0, meaning no
         * result has arrived yet.
         */
        private int getUnsentCount(){
            int count = 0;
            for (int i = 0; i< mGroupMessages.size(); i++){
                for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++){
                    if (mGroupMessages.get(i).rawContacts.get(j).resultCode == 0 && mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp != null){
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Counts messages sent successfully (-1) that have neither a delivery code nor a delivery
         * timestamp.
         */
        private int getUndeliveriedCount(){
            int count = 0;
            for (int i = 0; i< mGroupMessages.size(); i++){
                for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++){
                    if (mGroupMessages.get(i).rawContacts.get(j).resultCode == -1){
                        if (mGroupMessages.get(i).rawContacts.get(j).deliveryResultCode == 0 && mGroupMessages.get(i).rawContacts.get(j).deliveryTimeStamp == null){
                            count++;
                        }
                    }
                }
            }
            return count;
        }

        /**
         * Takes a Calendar.DAY_OF_WEEK value (Sunday 1 to Saturday 7). It returns false only when
         * that day is switched off in the preferences.
         */
        private boolean dayCanSend(int dayOfWeek){
           if (!AppSharedPrefs.getEnableSendSMSMonday(SendSMSService.this) && dayOfWeek == Calendar.MONDAY){
               return false;
           }
           else if (!AppSharedPrefs.getEnableSendSMSTuesday(SendSMSService.this) && dayOfWeek == Calendar.TUESDAY){
               return false;
           }
           else if (!AppSharedPrefs.getEnableSendSMSWednesday(SendSMSService.this) && dayOfWeek == Calendar.WEDNESDAY){
               return false;
           }
           else if (!AppSharedPrefs.getEnableSendSMSThursday(SendSMSService.this) && dayOfWeek == Calendar.THURSDAY){
               return false;
           }
           else if (!AppSharedPrefs.getEnableSendSMSFriday(SendSMSService.this) && dayOfWeek == Calendar.FRIDAY){
               return false;
           }
           else if (!AppSharedPrefs.getEnableSendSMSSaturday(SendSMSService.this) && dayOfWeek == Calendar.SATURDAY){
               return false;
           }
           else if (!AppSharedPrefs.getEnableSendSMSSunday(SendSMSService.this) && dayOfWeek == Calendar.SUNDAY){
               return false;
           }
           return true;
       }

       /**
        * Returns null when time ranges are off or the current hour is allowed. Otherwise it
        * returns the start of the next allowed range.
        */
       private Date nextDatetoSend(){
            // current day is allowed, timespan is not in range
            // any day is not allowed
            if (!AppSharedPrefs.getEnableSendSMSTimeRange(SendSMSService.this)) {
                return null;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);  // sunday = 1 ~ saturday = 7
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);  // 0 - 23
            // The stored values are shifted by one to get hours. For example, stored 7..11 and
            // 12..17 become hour ranges 8..12 and 13..18.
            int timeStart1 = AppSharedPrefs.getTimeRangeStart1(SendSMSService.this) + 1;
            int timeEnd1 = AppSharedPrefs.getTimeRangeEnd1(SendSMSService.this) + 1;
            int timeStart2 = AppSharedPrefs.getTimeRangeStart2(SendSMSService.this) + 1;
            int timeEnd2 = AppSharedPrefs.getTimeRangeEnd2(SendSMSService.this) + 1;

            int nextDay = 0;  // 0 - today
            if (dayCanSend(dayOfWeek)) {
                // Starts are inclusive and ends exclusive. With the ranges above, 10:30 is allowed
                // and 12:15 is not.
                if (hourOfDay >= timeStart1 && hourOfDay < timeEnd1 || hourOfDay >= timeStart2 && hourOfDay < timeEnd2){
                    // current time is in an allowed range
                    return null;
                }
                // At 12:15 with the ranges above, the start of range 2 gives today at 13:00. At
                // 19:00 the result is tomorrow at 08:00.
                if (hourOfDay < timeStart1){
                    nextDay = 0; // today
                }else if (hourOfDay < timeStart2){
                    // Reuses timeStart1 so the hour set below is the start of range 2.
                    timeStart1 = timeStart2;
                    nextDay = 0; // today
                }else {
                    nextDay = 1; // tomorrow
                }
            }
            else {
                // Checks up to seven following days for one that is enabled. If none is enabled,
                // nextDay ends at 7.
                int n = 0;
                boolean bCanSend = false;
                while (n < 7 && bCanSend == false) {
                    n++;
                    nextDay++;
                    // Wraps past Saturday. For example, Friday (6) plus 2 gives 8, and subtracting
                    // 7 gives Sunday (1).
                    int day = dayOfWeek + nextDay;
                    if (day > 7){
                        // 8th day will be Sunday
                        day -= 7;
                        bCanSend = dayCanSend(day);
                    }else {
                        bCanSend = dayCanSend(day);
                    }

                }

            }
            calendar = Calendar.getInstance();
            // Adds whole days as hours, then sets the hour to the chosen start. Minutes and
            // seconds become 0.
            calendar.add(Calendar.HOUR, 24 * nextDay);
            calendar.set(Calendar.HOUR_OF_DAY, timeStart1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            return calendar.getTime();
        }

        class LoadThread extends Thread {

            /**
             * Queues the error exit (101) with errTitle as the message shown and stored on the
             * task.
             */
            public void importFailed(String errTitle) {
                Message m = new Message();
                m.what = 101;
                m.obj = errTitle;
                mHandler.sendMessage(m);

            }

            /**
             * nCol is zero-based: 0 gives "A" and 25 gives "Z". The quotient indexes the same
             * alphabet, so nCol must stay below 676.
             */
            public String colNameInExcel(int nCol){
                int remainder = nCol % 26;
                int quotient = nCol / 26;
                String colName = quotient > 0 ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(quotient, quotient + 1) : "";
                colName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(remainder,remainder+1);
                return colName;
            }


        }



    }

}
