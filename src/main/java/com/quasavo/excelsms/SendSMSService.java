/*
 * Runs the queued send job for one stored task. It loads recipients from the task's Excel or CSV
 * sheet, or from a serialized cache of an earlier parse, then sends each contact an SMS through
 * MessageService and, optionally, an email. Every result is recorded in the database, and a result
 * workbook is written next to the source file. onHandleWork starts a SendInBackGroundThread and
 * blocks on a latch. That thread runs a Looper, and its Handler takes numbered messages from
 * LoadThread, SendThread, SaveThread and the receipt tasks to drive each next step: load, send
 * (with at most one resend of failures), save, then finalise the task row and set reply or
 * recurrence alarms. The load, send and save steps share the thread's group list, counters and
 * row/column cursor fields.
 */
package com.quasavo.excelsms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;
import com.quasavo.excelsms.utils.AlarmUtil;
import com.quasavo.excelsms.utils.AppUtil;
import com.quasavo.keystore.SAKeyStore;
import com.quasavo.mail.SAMail;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.AuthenticationFailedException;

/**
 * A JobIntentService subclass. The work for each enqueued intent runs in onHandleWork on a
 * background thread, and the job ends when that method returns. That is why onHandleWork must stay
 * blocked until the worker thread reports that the whole run is finished.
 */
public class SendSMSService extends JobIntentService {
    /**
     * This id is passed to every enqueueWork call for this class. JobIntentService expects one
     * fixed job id for all work that belongs to the same service class.
     */
    public static final int JOB_ID = 1003;

    private int mCurrentAppId;
    /**
     * Plugin app categories from CommonUtil, indexed by account number. Each send pass adds one
     * plugin account for every non-null entry from index 1 upward, named by that index.
     */
    private String[] mAppsCategory;
    private SendServiceConnection mSendServiceConnection;
    /**
     * The remote send interface, set by SendServiceConnection when the bound service connects and
     * cleared when it disconnects. Each send pass also resets it to null before building its
     * message service.
     */
    private IBinarySendMessage mSendService;

    /**
     * A ServiceConnection that mirrors the binding state into mSendService. On connect the binder
     * is wrapped with the AIDL Stub.asInterface. On disconnect the field goes back to null, so a
     * null value always means there is no live connection.
     */
    class SendServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // For a binder from another process, asInterface returns a proxy that forwards calls.
            // For a local binder it returns the implementing object itself.
            mSendService = IBinarySendMessage.Stub.asInterface(service);
            Log.d("SendSMSService", "classname=" + name + " service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the process hosting the service goes away. Clearing the
            // field keeps a proxy to a dead process from being used later.
            mSendService = null;
            Log.d("SendSMSService", "classname=" + name + " service disconnected");
        }
    }

    /**
     * Queues the intent on this service under JOB_ID. The intent should carry the long extra
     * "taskid" and may carry the string extra "templatename"; onHandleWork reads both.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SendSMSService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra gives -1. If fetchTask finds no row for the id, runMe returns false and
        // the handler ends the job through message 100 without touching any task row.
        long taskId = intent.getLongExtra("taskid", -1);
        Log.d("SendSMSService", "onHandleWork taskid=" + taskId);

        // Blocks until the worker thread calls serviceDone, so the job stays alive while sending.
        final CountDownLatch doneSignal = new CountDownLatch(1);
        // The template name may be null, and runMe then skips the template lookup. The latch is
        // the only link back to this method; no result value is passed back.
        new SendInBackGroundThread(taskId, intent.getStringExtra("templatename"), doneSignal).start();
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("SendSMSService", "onHandleWork end");
    }

    /**
     * Worker thread that owns its own Looper, so every step of a send run is handled in order by
     * mHandler on this one thread.
     *
     * Worker thread that walks the message groups. mCurrentI and mCurrentJ hold the message and
     * contact in flight, and mCanSendNext is set once that item has reported a result.
     *
     * This state is shared by the send loop, the save thread and both receivers. The send loop
     * clears mCanSendNext before each attempt and waits for it to become true again.
     */
    class SendInBackGroundThread extends Thread {
        /**
         * The Handler bound to this thread's Looper. It is created in run() right after
         * Looper.prepare(), and every worker thread and receipt task posts its progress and
         * outcomes through it.
         */
        private Handler mHandler;
        /**
         * The file name, not the full path, of the generated result workbook. genSMSResult chooses
         * it, and both the success and failure messages of SaveThread quote it.
         */
        private String mSendResultFileName;
        /**
         * Counts the progress messages (what 5) handled in the current pass. Message 4 resets it
         * at the start of each SendThread.
         */
        private int mSendNo;
        /**
         * Failure and success counts for the current pass. The send loop, ReceiveTask and the
         * final recount in SendThread all change them. Messages 5 and 9 copy them into the task
         * row.
         */
        private int mSentFail;
        private int mSentSucceed;
        /**
         * Counts automatic resends of failed messages. Message 3 resets it to 0 after loading, and
         * message 6 increments it, which allows exactly one resend per run.
         */
        private int mRetrySendFailedTimes = 0;
        /**
         * Set false when LoadThread starts. The send loop sets it true when the stored task status
         * reads 9 or -2. The import loops, the send loops and the end-of-pass waits check it.
         */
        private Boolean mStopNow;
        /**
         * Whether message 5 posts a status-bar notice for each contact. Message 4 re-reads it from
         * preferences at the start of every send pass.
         */
        private Boolean mSendProgressNotification = true;
        /**
         * The task id taken from the intent. mTask is the row runMe loads for it; message 9 may
         * later give mTask the id of a newly created recurrence row.
         */
        private long mTaskId;
        private ScheduleObject mTask;
        /**
         * The groups parsed from the sheet or restored from the cache file. Each group holds its
         * own texts, defines, pre-messages, column headers and contacts. The group index i and
         * contact index j are the keys used for database send results and for the extras in sent
         * and delivered reports.
         */
        private ArrayList<RawGroupSMSObject> mGroupMessages;
        /**
         * A shared cursor over the sheet. mRowNum and mColNum are the bounds, and mRowNo and
         * mColNo are the current cell. The import helpers read and move these fields instead of
         * taking arguments, and genSMSResult reuses them to size its output, so two of these users
         * must never run at the same time.
         */
        private int mColNum;
        private int mColNo;
        private int mRowNo;
        private int mRowNum;
        /**
         * The native reader and writer for workbooks and CSV files. runMe creates it after loading
         * the javaXlsFunc library, and it is used from LoadThread and SaveThread.
         */
        private XlsFuncJNI xlsFunc;

        /**
         * The source file name, taken from the task name. It is joined with mFilePath, the folder
         * of the task's source path, both to open the sheet and to name the result file in the
         * same folder.
         */
        private String mImportFileName;
        private String mFilePath;

        /**
         * Subject and message of the template named in the intent. The workbook import uses them
         * when a group has no Subject row or no Message row. They stay null when no template title
         * matches.
         */
        private String mTemplateSubject;
        private String mTemplateMessage;
        private String mTemplateName;

        /**
         * Absolute path of the serialized group list. LoadThread reads it instead of parsing when
         * the file exists, and writes it after a fresh parse.
         */
        private String mGroupMessagesDataFilePath;

        /**
         * The send loop clears this before each attempt. An immediate failure sets it again, and
         * so does a ReceiveTask for the contact in flight. The loop polls it, up to a timeout, to
         * know when it may move on.
         */
        private Boolean mCanSendNext;
        /**
         * The receivers for sent and delivered reports, handed to MessageService. The delivery
         * receiver is only passed on when the wait-for-delivery preference is on.
         */
        private BroadcastReceiver mBroadcast;
        private BroadcastReceiver mDeliveryBroadcast;
        /**
         * A new instance is built for each send pass. It holds the carrier and plugin accounts and
         * sends each message through its current account. ReceiveTask reads its accounts to adjust
         * limits.
         */
        private MessageService messageService;
        /**
         * Delay bounds in milliseconds between sends, taken from the task. When min is not below
         * max, every delay is exactly min; otherwise a random value in [min, max).
         */
        private int mMinSpeed;
        private int mMaxSpeed;
        /**
         * Group and contact index of the message in flight. They are written together with
         * mCanSendNext under a lock on this thread object, so a late report for an earlier contact
         * cannot release the wait for the current one.
         */
        private int mCurrentI;
        private int mCurrentJ;
        /**
         * The resolved SMS text and number of the current contact. They are used for the duplicate
         * and do-not-send checks and for logging.
         */
        private String mMessageBody;
        private String mMessagePhoneNumber;
        /**
         * The resolved email body of the current contact. The mail for that contact is built from
         * this field.
         */
        private String mEmailBody;
        /**
         * A random id for this run, stored on the task row. The send loop leaves when the stored
         * id no longer matches, such as after a later run of this service has stored its own.
         */
        private String mIdentifier;

        /**
         * The latch that onHandleWork waits on. serviceDone counts it down.
         */
        CountDownLatch mDoneSignal;

        public SendInBackGroundThread(long taskId, String templateName, CountDownLatch doneSignal) {
            mTaskId = taskId;
            mTemplateName = templateName;
            mDoneSignal = doneSignal;
        }

        /**
         * Ends the job. Releasing the latch lets onHandleWork return. quitSafely lets
         * Looper.loop() in run() return once the messages already due have been handled, so the
         * thread finishes. The terminal handler branches 9, 10, 100/101 and 200 each call it.
         */
        void serviceDone() {
            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }
            if (mHandler != null) {
                mHandler.getLooper().quitSafely();
            }
        }

        /**
         * Sends an ordered broadcast with the action "ExcelSMSSendTask_Status", with no
         * permission, result receiver or initial data. It is sent after each status change so that
         * listeners can refresh what they show.
         */
        public void sendRefreshBoardcast() {
            Intent mIntent = new Intent();
            mIntent.setAction("ExcelSMSSendTask_Status");
            sendOrderedBroadcast(mIntent, null, null, null, -1, null, null);
        }

        /**
         * Builds the Handler on this thread's Looper, then runs runMe to load the task and start
         * LoadThread. Finally it blocks in Looper.loop() until serviceDone quits it, so this
         * thread outlives the loader, sender and saver threads it coordinates.
         */
        public void run() {
            // This must come before new Handler() below. The no-argument constructor binds to the
            // calling thread's Looper and throws if none has been prepared.
            Looper.prepare();

            Log.d("SendSMSService", "begin");
            // Every state change of the run goes through this handler. The task row, wake lock and
            // alarms are therefore only changed on this thread, one message at a time and in
            // posting order.
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    ExcelSMSDBHelper dbHelper;
                    switch (msg.what) {

                        // Loading finished. Contacts are counted over all groups, including those
                        // already done, and the total is stored if it changed. The resend counter
                        // is reset and the first SendThread started. Example: groups with 3 and 5
                        // contacts give a total of 8.
                        case 3: {
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            int total = 0;
                            for (int i = 0; i < mGroupMessages.size(); i++) {
                                for (int j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
                                    total++;
                                }
                            }
                            // The database is only written when the stored total differs from the
                            // count just made.
                            if (mTask.mTotalMessages != total){
                                mTask.mTotalMessages = total;
                                dbHelper.updateTaskStatus(mTask);
                            }
                            mRetrySendFailedTimes = 0;
                            new SendThread().start();
                            break;
                        }
                        // Posted by each SendThread as it starts. It re-reads the progress-notice
                        // preference and restarts the progress count before any result arrives.
                        case 4: {
                            mSendProgressNotification = AppSharedPrefs.getSendProgressNotification(SendSMSService.this.getApplicationContext());
                            mSendNo = 0;
                            break;
                        }
                        // Posted when a send pass ends without a later start date. With the resend
                        // preference on and no stop requested, failed items are reset and one more
                        // pass runs. Otherwise SaveThread writes the result file.
                        case 6: {

                            sendRefreshBoardcast();
                            if (AppSharedPrefs.getResendFailedMessages(getApplicationContext()) && !mStopNow){
                                int failCount = getFailedCount();
                                // mRetrySendFailedTimes starts at 0, so the first check makes it 1
                                // and resends. The next pass makes it 2 and falls through to
                                // saving, so there is only one resend per load.
                                if (failCount > 0 && ++mRetrySendFailedTimes < 2){
                                    Log.d("SendSMSService", "resend " + failCount + " failed messages");
                                    // resetFailedMessages puts every contact without a successful
                                    // main result back to resultCode 0, the only state the send
                                    // loop actually sends.
                                    resetFailedMessages();
                                    new SendThread().start();
                                    // This returns instead of breaking, so SaveThread is not
                                    // started while the resend pass is running.
                                    return;
                                }
                            }
                            new SaveThread().start();
                            break;
                        }
                        // Posted by SaveThread after the result file is written. It notifies,
                        // finalises the task row, sets a reply alarm and a recurrence alarm when
                        // they apply, and ends the job.
                        case 9: {

                            sendRefreshBoardcast();
                            // The notice is titled with the result file name; its text is the
                            // success message from SaveThread.
                            AppUtil.toastOnStatusBar(getApplicationContext(),
                                    mSendResultFileName, (String) msg.obj);

                            // Clears any earlier error so that the final task row carries no error
                            // text.
                            mTask.mErrorMessage = null;
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            // The status is read back from the database, so a stop (9) made
                            // elsewhere during sending is kept instead of being overwritten with
                            // 2.
                            int taskStatus = dbHelper.getTaskStatus(mTask.mTaskId);
                            // If the stored status is -2, the handler leaves here with nothing
                            // finalised; only the wake lock is released and serviceDone called.
                            if (taskStatus == -2){
                                WakeLocker.release();
                                serviceDone();
                                return;
                            }
                            // The heartbeat ends before the final status is written. The -2 branch
                            // above skips both.
                            dbHelper.endHeartBeat(mTask.mTaskId);
                            mTask.mSentFail = mSentFail;
                            mTask.mSentSucceed = mSentSucceed;
                            // A stored 9 is kept and any other value becomes 2. Reply and
                            // recurrence alarms below are only set for 2.
                            if (taskStatus == 9){
                                mTask.mStatus = 9;
                            }else{
                                mTask.mStatus = 2;
                            }
                            dbHelper.updateTaskStatus(mTask);
                            WakeLocker.release();

                            // 获取答复稍后进行
                            if (mTask.mStatus == 2 && mTask.mGetReplies){
                                // Reply collection starts mMinutesWaitForReply minutes from now.
                                // For example, 30 minutes gives now plus 1 800 000 ms, which is
                                // also stored on the task through updateTaskReply.
                                Date now = new Date();
                                mTask.mReplyStart = new Date(now.getTime() + (mTask.mMinutesWaitForReply * 60 * 1000));
                                dbHelper.updateTaskReply(mTask);

                                // set alarm to get reply
                                {
                                    // The alarm fires GetSMSReplyAlarmReceiver with the action,
                                    // the task id and, when it is known, the template name. The
                                    // task id is also used as the PendingIntent request code.
                                    AlarmManager taskManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent myIntent;
                                    myIntent = new Intent(SendSMSService.this, GetSMSReplyAlarmReceiver.class);
                                    myIntent.setAction("com.quasavo.excelsms.service.getreply.ALARM");
                                    myIntent.putExtra("taskid", mTask.mTaskId);

                                    // The template name is looked up again from the task name, so
                                    // the reply run can use the same template as the send.
                                    String templateName = ScheduleListActivity.getTemplateName(SendSMSService.this, mTask.mTaskName);
                                    if (templateName != null) {
                                        myIntent.putExtra("templatename", templateName);
                                    }
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(SendSMSService.this, (int) mTask.mTaskId, myIntent, PendingIntent.FLAG_IMMUTABLE);

                                    Calendar calendar = Calendar.getInstance();
                                    Calendar newDate = Calendar.getInstance();
                                    // The target is rebuilt from the deprecated Date field getters
                                    // down to the minute. Year needs +1900. Seconds and
                                    // milliseconds keep the values of the moment
                                    // Calendar.getInstance() ran.
                                    newDate.set(mTask.mReplyStart.getYear()+1900, mTask.mReplyStart.getMonth(), mTask.mReplyStart.getDate(), mTask.mReplyStart.getHours(), mTask.mReplyStart.getMinutes());
                                    long diff = newDate.getTimeInMillis() - calendar.getTimeInMillis();
                                    // A target less than a second ahead, including one already
                                    // past, is raised to 1000 ms. Example: a target 3 s ago gives
                                    // diff -3000, which becomes 1000, so the alarm fires one
                                    // second from now.
                                    if (diff < 1000) {
                                        diff = 1000; // start immediately
                                    }
                                    Log.d("ExcelSMS Get Reply", "start at " + newDate.getTime());
                                    // The alarm time is now plus diff, which is the target itself
                                    // whenever the target is at least a second ahead.
                                    calendar.add(Calendar.MILLISECOND, (int) diff);
                                    AlarmUtil.setAlarm(taskManager, calendar, pendingIntent);
                                }
                            }

                            // recurrence need reset trigger alarm
                            if (mTask.mStatus != 1 && mTask.mStatus == 2 && mTask.mFrequency != 0){
                                if (mTask.mEndDate == null){
                                    serviceDone();
                                    break;
                                }
                                // When getRecurrenceStartDateTime returns null, nothing is
                                // scheduled and the job ends here.
                                Date previousStartDay = mTask.getRecurrenceStartDateTime();
                                if (previousStartDay == null){
                                    serviceDone();
                                    break;
                                }
                                // The copy in mTask becomes the new row: status 0, the new start
                                // date and a fresh modified time. createTask returns the new id,
                                // which replaces mTask.mTaskId and keys the alarm below.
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
                                    // This alarm fires SendSMSAlarmReceiver with the new task id
                                    // and the template name. The new id is the request code.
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
                                    // The same minute-level rebuild as the reply alarm. A start
                                    // already past, or less than a second away, fires one second
                                    // from now.
                                    newDate.set(previousStartDay.getYear()+1900, previousStartDay.getMonth(), previousStartDay.getDate(), previousStartDay.getHours(), previousStartDay.getMinutes());
                                    long diff = newDate.getTimeInMillis() - calendar.getTimeInMillis();

                                    if (diff < 1000) {
                                        diff = 1000; // start send immediately
                                    }
                                    Log.d("ExcelSMS", "start at " + newDate.getTime());
                                    calendar.setTimeInMillis(calendar.getTimeInMillis() + diff);
                                    AlarmUtil.setAlarm(taskManager, calendar, pendingIntent);
                                }
                            }

                            // A final refresh after the new row and alarm exist, so listeners see
                            // the recurrence row too.
                            sendRefreshBoardcast();
                            serviceDone();
                            break;
                        }
                        // Posted by SendThread when the allowed sending hours are over. The task
                        // returns to status 0 with its start date and time set to the next allowed
                        // moment, an alarm is set, and the job ends. Remaining contacts keep
                        // resultCode 0, and the next run restores the saved results of the
                        // finished ones before sending.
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
                                // Here the whole Date is used, so its seconds are kept, unlike the
                                // minute-level rebuild in message 9.
                                newDate.setTime(startDate);
                                long diff = newDate.getTimeInMillis() - calendar.getTimeInMillis();

                                // A next start already reached, or under a second away, fires one
                                // second from now, as in the other alarms.
                                if (diff < 1000) {
                                    diff = 1000; // start send immediately
                                }
                                Log.d("ExcelSMS", "reschedule start at " + newDate.getTime());
                                calendar.add(Calendar.MILLISECOND, (int) diff);
                                AlarmUtil.setAlarm(taskManager, calendar, pendingIntent);
                            }

                            // The wake lock taken in runMe is released before the job ends, as in
                            // every other terminal branch except 200's duplicate check path, which
                            // releases it too.
                            WakeLocker.release();
                            serviceDone();
                            break;
                        }
                        // Posted once per contact result: by the send loop for outcomes known at
                        // once, and by ReceiveTask for reports. It sends a heartbeat and stores
                        // the running counters with status 1, or keeps 9. It can also show
                        // "done/total number result body".
                        case 5: {
                            sendRefreshBoardcast();

                            mSendNo += 1;
                            // sendedNum uses the counters at the time the message is handled, not
                            // when it was posted. Example: 4 succeeded and 1 failed out of 8 shows
                            // "5/8".
                            int sendedNum = mSentSucceed + mSentFail;
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            dbHelper.heartBeat(mTask.mTaskId);
                            int taskStatus = dbHelper.getTaskStatus(mTask.mTaskId);
                            // A stored 9 is kept, so a stop requested during sending is not
                            // overwritten by this progress update.
                            if (taskStatus == 9){
                                mTask.mStatus = 9;
                            }else {
                                mTask.mStatus = 1;
                            }
                            mTask.mSentSucceed = mSentSucceed;
                            mTask.mSentFail = mSentFail;
                            // Progress updates clear the task's error text each time.
                            mTask.mErrorMessage = "";
                            dbHelper.updateTaskStatus(mTask);

                            // The map holds "mobile" and "body". arg1 carries the result code,
                            // which getSendResult turns into a label.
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
                        // 100 comes from a failed runMe (no text) or a failed save (with text).
                        // 101 comes from importFailed with the error text. Both share one end
                        // path: record the error when there is text, end the heartbeat, release
                        // the wake lock, refresh and end the job.
                        case 100:
                        case 101: {
                            dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                            String errorMessage = (String) msg.obj;
                            // A null text, as when runMe could not load the task, leaves the task
                            // row untouched. mTask may itself be null then, which is why it is
                            // checked before endHeartBeat.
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
                        // Posted when another run owns the task. The job ends without changing the
                        // task row or its heartbeat, which stay with the owning run.
                        case 200:
                            WakeLocker.release();
                            serviceDone();
                            break;

                    }
                }
            };

            Log.d("SendSMSService", "begin run");
            // runMe returns false only when the task cannot be found. Otherwise loading continues
            // on LoadThread, which reports through the handler.
            Boolean runSuccess = runMe();
            Log.d("SendSMSService", "end run");
            if(!runSuccess){

                // No obj is set, so message 100 ends the job without writing an error to any task
                // row.
                Message msg = new Message();
                msg.what = 100;
                mHandler.sendMessage(msg);
            }

            // Handles messages until serviceDone calls quitSafely. Only then does run() and so
            // this thread return.
            Looper.loop();

        }

        /**
         * Loads the task and prepares the run, returning false when no task exists for mTaskId.
         * The order matters. The run id is stored before LoadThread starts, so the send loop's
         * ownership check has something to compare with. The heartbeat and wake lock started here
         * are released by the terminal handler branches.
         */
        public Boolean runMe() {
            // The native library must be loaded before XlsFuncJNI is used. Repeated calls with the
            // same name in one process are ignored by System.loadLibrary.
            System.loadLibrary("javaXlsFunc");
            xlsFunc = new XlsFuncJNI();

            ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(SendSMSService.this);
            mTask = db.fetchTask(mTaskId);
            if (mTask == null) {
                Log.d("SendSMSService", "taskId=" + mTaskId + " null task");
                return false;
            }
            // The task name is the file name that is opened. getParent below takes only the folder
            // from the stored source path.
            mImportFileName = mTask.mTaskName;
            mFilePath = new File(mTask.mSMSSourceFilePath).getParent();
            // The delays are read once per run, so a change to the task while sending takes effect
            // on the next run.
            mMinSpeed = mTask.mMinTransmissionSpeed;
            mMaxSpeed = mTask.mMaxTransmissionSpeed;

            // The template named by the alarm (an auto-SMS file <prefix>-<template>-<time>) gives the
            // subject and message where the sheet has none.
            if (mTemplateName != null) {
                // Every template is checked. When several titles match without regard to case, the
                // last one read wins.
                for (Long templateId : db.fetchAllTemplates()) {
                    SMSTemplateObject template = db.getTemplate(templateId);
                    if (template != null && mTemplateName.equalsIgnoreCase(template.mTitle)) {
                        mTemplateSubject = template.mSubject;
                        mTemplateMessage = template.mMessage;
                    }
                }
            }

            // SendThread stops when the stored id is no longer this run's.
            mIdentifier = UUID.randomUUID().toString();
            // Storing this id before any sending means a later run of this service overwrites it,
            // and this run's SendThread steps aside at its next contact.
            db.updateTaskSendServiceId(mTaskId, mIdentifier);
            db.startHeartBeat(mTaskId);
            // The wake lock is held from here until a terminal handler branch releases it.
            WakeLocker.acquire(SendSMSService.this);

            new LoadThread().start();
            return true;
        }

        /**
         * Maps a result code to a label: -1 (Activity.RESULT_OK) is success, 98 blocked, 99
         * duplicated, 0 gives an empty string, and any other code is failed. Example: 97, the "No
         * recipient" code, shows as failed.
         */
        String getSendResult(int resultCode) {
            String errorMessage = "";
            if (resultCode == -1)
                errorMessage = getString(R.string.smsresult_success);
            else if (resultCode == 98)
                errorMessage = getString(R.string.smsresult_blocked);
            else if (resultCode == 99)
                errorMessage = getString(R.string.smsresult_duplicated);
            else if (resultCode != 0)
                errorMessage = getString(R.string.smsresult_fail);
            return errorMessage;
        }

        /**
         * Counts what a resend pass would retry. Every contact whose main result is not -1,
         * including unsent 0, counts once. Every contact with a pre-message index whose
         * pre-message result is not -1 counts again. Example: a contact that failed with 2 and
         * whose pre-message also failed adds 2.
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
         * Returns each contact without a successful main result to resultCode 0 with no service,
         * account or send time, so the next SendThread sends it again. Pre-message fields are not
         * touched. A contact whose main message succeeded but whose pre-message failed is resent
         * anyway by the send loop's -1 branch.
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
            // After the in-memory reset, the task's stored failure count and error text are
            // cleared so progress starts again from the successes only.
            ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
            dbHelper.deleteFailedSendResult(mTaskId, -1);
            mTask.mSentFail = 0;
            mTask.mErrorMessage = "";
            dbHelper.updateTaskStatus(mTask);
        }

        /**
         * Counts contacts that were attempted (a send time is set) but still have result 0, which
         * are those waiting for a sent report. The end-of-pass wait polls this.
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
         * Counts contacts sent successfully that have neither a delivery result code nor a
         * delivery time. The end-of-pass wait for delivery reports polls this.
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
         * Returns false only when the preference for that weekday is off. Days use the Calendar
         * constants, Sunday 1 to Saturday 7.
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
        * Returns null when sending may go on now, either because time ranges are off or because
        * the current hour is inside a range on an allowed day. Otherwise it returns the next
        * start, on the hour. Example: stored starts 8 and 13 and ends 10 and 17 are compared as 9,
        * 14, 11 and 18. At 11:20 on an allowed day the result is 14:00 today; at 20:00 it is 9:00
        * tomorrow.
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
            // Each stored hour is raised by one before use, both for the comparisons and for the
            // hour of the returned start.
            int timeStart1 = AppSharedPrefs.getTimeRangeStart1(SendSMSService.this) + 1;
            int timeEnd1 = AppSharedPrefs.getTimeRangeEnd1(SendSMSService.this) + 1;
            int timeStart2 = AppSharedPrefs.getTimeRangeStart2(SendSMSService.this) + 1;
            int timeEnd2 = AppSharedPrefs.getTimeRangeEnd2(SendSMSService.this) + 1;

            int nextDay = 0;  // 0 - today
            if (dayCanSend(dayOfWeek)) {
                // A range covers its start hour up to, but not including, its end hour. && binds
                // tighter than ||, so the two ranges are tested separately.
                if (hourOfDay >= timeStart1 && hourOfDay < timeEnd1 || hourOfDay >= timeStart2 && hourOfDay < timeEnd2){
                    // current time is in an allowed range
                    return null;
                }
                // Before the first start, sending resumes today at range 1's start. Between the
                // two starts, today at range 2's start. After both starts, tomorrow at range 1's
                // start.
                if (hourOfDay < timeStart1){
                    nextDay = 0; // today
                }else if (hourOfDay < timeStart2){
                    timeStart1 = timeStart2;
                    nextDay = 0; // today
                }else {
                    nextDay = 1; // tomorrow
                }
            }
            else {
                // When today is not allowed, the loop steps forward one day at a time, at most 7,
                // until dayCanSend accepts one. nextDay ends as the number of days ahead, and the
                // start is range 1's. Example: on Saturday (7) with Sunday off and Monday on, day
                // 8 wraps to 1 (off) and day 9 to 2 (on), so nextDay is 2.
                int n = 0;
                boolean bCanSend = false;
                while (n < 7 && bCanSend == false) {
                    n++;
                    nextDay++;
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
            // Whole 24-hour steps are added from now, then the hour is pinned and minutes and
            // seconds are zeroed. Milliseconds keep their current value.
            calendar.add(Calendar.HOUR, 24 * nextDay);
            calendar.set(Calendar.HOUR_OF_DAY, timeStart1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            return calendar.getTime();
        }

        // ========================================================================
        // Import Groups
        // ========================================================================
        class LoadThread extends Thread {

            /**
             * Reports a fatal import error by posting 101 with the text. The handler stores it on
             * the task and ends the job. Callers return -1 afterwards, so LoadThread stops before
             * posting 3.
             */
            public void importFailed(String errTitle) {
                Message m = new Message();
                m.what = 101;
                m.obj = errTitle;
                mHandler.sendMessage(m);

            }

            /**
             * Turns a zero-based column index into letters for error messages. Indexes 0 to 25
             * give one letter: 0 gives "A" and 3 gives "D".
             */
            public String colNameInExcel(int nCol){
                int remainder = nCol % 26;
                int quotient = nCol / 26;
                String colName = quotient > 0 ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(quotient, quotient + 1) : "";
                colName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(remainder,remainder+1);
                return colName;
            }


            // The first non-blank cell in column A must hold one of these words:
            // 'Message', 'ShortMessage', 'Short Message'; column B holds the message
            public int importGroupSMSMessage(StringBuilder lpContentOut) {
                // Scans column A down from mRowNo, skipping rows whose read returns -1. The first
                // row it stops on must hold a Message keyword; column B of that row is then
                // appended and 1 returned, with mRowNo left on the keyword row. It returns 0 at
                // the end of the sheet, and -104 without reporting when column A holds other text;
                // mRowNo is left unchanged so the next parser can look at the same row. Any other
                // read code is reported and gives -1.
                int i = 0;
                mColNo = 0;

                while (mRowNo < mRowNum) {
                    // Each row is prepared by readExcelFileARowColNum before its column 0 is read.
                    // This pattern runs through all the workbook readers here.
                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        // Go to next row
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        // A -2 result leaves the scan with mRowNo still inside the sheet, so
                        // column B of that row is read below.
                        break;
                    } else if (i != 1) {
                        // The cell reference names the row from 1. i * -1 shows the negative code
                        // as a positive number, so -3 is shown as 3.
                        String s = colNameInExcel(mColNo) + (mRowNo + 1);
                        // The error text names the cell as column letters plus the row counted
                        // from 1, and the read code as a positive number.
                        importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                        return -1;
                    }

                    xlsFunc.getCellType();
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("Message") ||
                            sCurr.equalsIgnoreCase("Short Message") ||
                            sCurr.equalsIgnoreCase("ShortMessage")) {
                        break;
                    }

                    return -104;
                }

                if (mRowNo >= mRowNum) {
                    // End of the spreadsheet, no message
                    i = 0;
                    return i;
                }

                // Column B of the keyword row holds the message text.
                mColNo = 1;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                // Read codes 0 and 1 are both accepted for column B, so an empty text cell still
                // gives 1 with the trimmed cell value.
                if (i == 0 || i == 1) {
                    String sCurr = xlsFunc.getCellValue().trim();
                    lpContentOut.append(sCurr);
                    return 1;
                }

                String s = colNameInExcel(mColNo) + (mRowNo + 1);
                importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                i = -1;

                return i;
            }

            /**
             * The same scan as importGroupSMSMessage, for the EmailMessage, Email Message, Email
             * Body and EmailBody keywords. It returns -106 without reporting when column A holds
             * other text, again leaving mRowNo in place.
             */
            public int importGroupEmailMessage(StringBuilder lpContentOut) {
                int i = 0;
                mColNo = 0;

                while (mRowNo < mRowNum) {
                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        String s = colNameInExcel(mColNo) + (mRowNo + 1);
                        importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                        return -1;
                    }

                    xlsFunc.getCellType();
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("EmailMessage") || sCurr.equalsIgnoreCase
                            ("Email Message") || sCurr.equalsIgnoreCase("Email Body") ||
                            sCurr.equalsIgnoreCase("EmailBody")) {
                        break;
                    }

                    // The row is left for the caller, which moves on to the "To" check with the
                    // same row.
                    return -106;
                }

                if (mRowNo >= mRowNum) {
                    i = 0;
                    return i;
                }

                mColNo = 1;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 0 || i == 1) {
                    String sCurr = xlsFunc.getCellValue().trim();
                    lpContentOut.append(sCurr);
                    return 1;
                }

                String s = colNameInExcel(mColNo) + (mRowNo + 1);
                importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                i = -1;

                return i;
            }

            /**
             * Reads the cell at (mRowNo, mColNo). It returns 0 at the sheet's edge, on read codes
             * 0 and -2, or for blank text; 1 with the trimmed text appended; and -1 after
             * reporting an error. When the cell reads -1 it moves mRowNo down the same column to
             * the next row that does not, so callers that must stay on one row compare mRowNo
             * before and after the call.
             */
            public int importGroupSMSGetCurrentCell(StringBuilder lpContentOut) {
                int i = 0;

                // Being past the last row or column is not an error here; it gives 0, which
                // callers treat as an empty cell.
                if (mRowNo >= mRowNum)
                    return i;

                if (mColNo >= mColNum)
                    return i;

                if (mColNo == 0)
                    xlsFunc.readExcelFileARowColNum(mRowNo);

                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == -1) {
                    mRowNo++;
                    // The skip continues until a readable cell or the end of the sheet. At the
                    // end, i stays -1 and the method returns 0 with mRowNo equal to mRowNum.
                    for (; ; mRowNo++) {
                        if (mRowNo >= mRowNum)
                            break;

                        if (mColNo == 0)
                            xlsFunc.readExcelFileARowColNum(mRowNo);

                        i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                        if (i != -1)
                            break;
                    }
                }

                if (i == 0 || i == -2)
                    return 0;

                if (i == -1)
                    return 0;

                if (i != 1) {
                    String s = colNameInExcel(mColNo) + (mRowNo + 1);
                    importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                    i = -1;
                } else {
                    String cellValue = xlsFunc.getCellValue();
                    String sType = xlsFunc.getCellType();
                    // Cells typed "decimal" are reformatted with "%.0f", which rounds to a whole
                    // number so long numbers lose their fraction or exponent form. Example:
                    // "1.2345678901E10" becomes "12345678901" and "12.7" becomes "13". If the text
                    // cannot be parsed, it is kept as read.
                    if (sType.compareToIgnoreCase("decimal") == 0) {
                        try {
                            double dIn = new Double(cellValue);
                            cellValue = String.format(Locale.US, "%.0f", dIn);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String sCurr = cellValue.trim();
                    // A cell holding only spaces counts as empty (0), unlike the column-B read in
                    // importGroupSMSMessage.
                    if (sCurr.length() == 0)
                        return 0;

                    lpContentOut.append(sCurr);
                    i = 1;
                }

                return i;
            }

            /**
             * Checks that the cell at (mRowNo, mColNo), or the next readable row below it in that
             * column, equals lpStrInput ignoring case and surrounding spaces. It returns 0 on a
             * match. A missing cell, empty cell, other text or read error is reported through
             * importFailed and gives -1. The workbook import uses it for the "To" row.
             */
            public int importGroupSMSCurrentCellIs(String lpStrInput) {
                int i = 0;

                // Being past the edge is an error here, reported as an invalid file format at that
                // cell.
                if (mRowNo >= mRowNum || mColNo >= mColNum) {
                    String s = colNameInExcel(mColNo) + (mRowNo + 1);
                    importFailed(String.format(getString(R.string.error_invalid_fileformat), lpStrInput, s));
                    return -1;
                }

                if (mColNo == 0)
                    xlsFunc.readExcelFileARowColNum(mRowNo);

                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == -1) {
                    mRowNo++;
                    for (; ; mRowNo++) {
                        if (mRowNo >= mRowNum)
                            break;

                        if (mColNo == 0)
                            xlsFunc.readExcelFileARowColNum(mRowNo);

                        i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                        if (i != -1)
                            break;
                    }
                }

                // Empty or unreadable cells count as a wrong value, so the message says which
                // keyword was expected where.
                if (i == 0 || i == -2 || i == -1) {
                    String s = colNameInExcel(mColNo) + (mRowNo + 1);
                    importFailed(String.format(getString(R.string.error_value_should_be), lpStrInput, s));
                    return -1;
                }

                if (i != 1) {
                    String s = colNameInExcel(mColNo) + (mRowNo + 1);
                    importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                    i = -1;
                } else {
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();
                    if (sCurr.equalsIgnoreCase(lpStrInput)) {
                        i = 0;
                    } else {
                        String s = colNameInExcel(mColNo) + (mRowNo + 1);
                        importFailed(String.format(getString(R.string.error_value_should_be), lpStrInput, s));
                        i = -1;
                    }
                }

                return i;
            }

            /**
             * The same column-A scan for a "Subject" row. It returns 1 with the column B text, 0
             * at the end of the sheet, and -105 (unreported, row unchanged) when column A holds
             * other text.
             */
            public int importGroupSMSSubject(StringBuilder lpContentOut) {
                int i = 0;
                mColNo = 0;

                while (mRowNo < mRowNum) {
                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        String s = colNameInExcel(mColNo) + (mRowNo + 1);
                        importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                        return -1;
                    }

                    xlsFunc.getCellType();
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    // Only the exact word "Subject", ignoring case, starts this row; other text
                    // gives -105 below.
                    if (sCurr.equalsIgnoreCase("Subject")) {
                        break;
                    }

                    return -105;
                }

                if (mRowNo >= mRowNum) {
                    i = 0;
                    return i;
                }

                mColNo = 1;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                // As with the message row, an empty subject cell is accepted and gives 1.
                if (i == 0 || i == 1) {
                    String sCurr = xlsFunc.getCellValue().trim();
                    lpContentOut.append(sCurr);
                    return 1;
                }

                String s = colNameInExcel(mColNo) + (mRowNo + 1);
                importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                i = -1;

                return i;
            }

            /**
             * Reads an optional Define section: a "Define" row in column A, followed by rows with
             * a name in column B and a value in column C. It returns the pairs in order, or an
             * empty list when there is no section, and leaves mRowNo on the first row after the
             * section. This parser never calls importFailed; errors just end the section.
             */
            public ArrayList<LabelValueObject> importGroupSMSDefine() {
                ArrayList<LabelValueObject> ret = new ArrayList<>();

                mColNo = 0;
                while (mRowNo < mRowNum) {

                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        // A read error in column A ends the search quietly and returns what was
                        // found, which is nothing.
                        return ret;
                    }

                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("Define")) {
                        break;
                    }

                    // Other text in column A means there is no Define section here; mRowNo stays
                    // on that row for the next parser.
                    return ret;
                }

                if (mRowNo >= mRowNum) {
                    return ret;
                }

                String sName = "";
                // Steps past the Define row itself.
                mRowNo++;
                while(mRowNo < mRowNum) {
                    // The section ends when the row preparation does not return 1 or when the
                    // row's last column index is below 3.
                    int cellCount = xlsFunc.readExcelFileARowColNum(mRowNo);
                    if (cellCount != 1) {
                        break;
                    }

                    xlsFunc.getFirstCol();
                    int lastCol = xlsFunc.getLastCol();
                    if (lastCol < 3) {
                        break;
                    }

                    // A value in column A or D ends the section
                    mColNo = 0;
                    // Only rows with column A empty and column D empty belong to the section; read
                    // result 1 in either one ends it.
                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    mColNo = 3;
                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    // mColNum is narrowed to 3 so importGroupSMSGetCurrentCell reads only columns
                    // B and C. The header row later resets mColNum from the sheet.
                    mColNum = 3;
                    int fixedRow = mRowNo;
                    mColNo = 1;
                    while(mColNo < mColNum) {
                        StringBuilder lpContentOut = new StringBuilder();
                        i = importGroupSMSGetCurrentCell(lpContentOut);
                        // The cell reader moved down past skipped rows. Stepping back one makes
                        // the mRowNo++ below land on the row it found, so that row is examined
                        // next as a section row.
                        if (fixedRow != mRowNo) {
                            mRowNo--;
                            break;
                        }
                        if (i == 0) {
                            break;
                        } else if (i == 1) {
                            if (lpContentOut.length() == 0 && mColNo == 1) {
                                break;
                            }
                        } else {
                            break;
                        }

                        // Column B sets the name and column C adds one label/value pair, so each
                        // row gives at most one pair. An empty column C cell (reader result 0)
                        // ends the row without a pair.
                        if (mColNo == 1) {
                            sName = lpContentOut.toString();
                        } else {
                            LabelValueObject lvo = new LabelValueObject();
                            lvo.label = sName;
                            lvo.value = lpContentOut.toString();
                            ret.add(lvo);
                        }
                        mColNo++;
                    }
                    mRowNo++;
                }

                return ret;
            }

            /**
             * The same layout and rules as the Define parser, for a section headed "PreMessage".
             * Its pairs become the group's pre-message list.
             */
            public ArrayList<LabelValueObject> importGroupSMSPreMessage() {
                ArrayList<LabelValueObject> ret = new ArrayList<>();

                mColNo = 0;
                while (mRowNo < mRowNum) {

                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        return ret;
                    }

                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("PreMessage")) {
                        break;
                    }

                    return ret;
                }

                if (mRowNo >= mRowNum) {
                    return ret;
                }

                String sName = "";
                // Steps past the PreMessage row, as the Define parser does.
                mRowNo++;
                while(mRowNo < mRowNum) {
                    int cellCount = xlsFunc.readExcelFileARowColNum(mRowNo);
                    if (cellCount != 1) {
                        break;
                    }

                    xlsFunc.getFirstCol();
                    int lastCol = xlsFunc.getLastCol();
                    if (lastCol < 3) {
                        break;
                    }

                    // A value in column A or D ends the section
                    mColNo = 0;
                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    mColNo = 3;
                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    // As in the Define parser, the width is narrowed to columns B and C for this
                    // section.
                    mColNum = 3;
                    int fixedRow = mRowNo;
                    mColNo = 1;
                    while(mColNo < mColNum) {
                        StringBuilder lpContentOut = new StringBuilder();
                        i = importGroupSMSGetCurrentCell(lpContentOut);
                        if (fixedRow != mRowNo) {
                            mRowNo--;
                            break;
                        }
                        if (i == 0) {
                            break;
                        } else if (i == 1) {
                            if (lpContentOut.length() == 0 && mColNo == 1) {
                                break;
                            }
                        } else {
                            break;
                        }

                        if (mColNo == 1) {
                            sName = lpContentOut.toString();
                        } else {
                            LabelValueObject lvo = new LabelValueObject();
                            lvo.label = sName;
                            lvo.value = lpContentOut.toString();
                            ret.add(lvo);
                        }
                        mColNo++;
                    }
                    mRowNo++;
                }

                return ret;
            }


			/**
			 * Parses the whole workbook into mGroupMessages. Each group is read in this order:
			 * optional Define and PreMessage sections, an optional Subject, an optional Message
			 * with an optional EmailMessage and a required "To" row, a header row, then recipient
			 * rows until a Define, Message or EmailMessage keyword or the end. It returns 0 when
			 * at least one group with recipients was read. Every negative return follows an
			 * importFailed call.
			 */
			public int importRawGroupSMSBegin()
			{
				//Load the file
				File imported_file = new File(mFilePath, mImportFileName);
				// A non-zero result means the file could not be opened as a workbook, and the
				// error names the file.
				int ret = xlsFunc.readExcelFileBegin(SendSMSService.this, imported_file.getAbsolutePath());
				if (ret != 0)
				{
					importFailed(String.format(getString(R.string.error_not_97_2003_excel), mImportFileName));
					return -1;
				}

				xlsFunc.getFirstRow();
				mRowNum = xlsFunc.getLastRow();
				// A provisional width until each group's header row sets mColNum.
				mColNum = 8;

				// A sheet whose last row index is 0 is reported as empty.
				if (mRowNum == 0) {
					importFailed(String.format(getString(R.string.error_file_is_empty), mImportFileName));
					return -1;
				}

				// Report the total row count to the handler
				Message msgToUi = new Message();
				msgToUi.what = 1;
				msgToUi.arg1 = mRowNum;
				mHandler.sendMessage(msgToUi);

				mGroupMessages = new ArrayList<RawGroupSMSObject>();

				// The configured mobile column title, or "Mobile" when unset. The literal "Mobile"
				// is also accepted below.
				String mobileTitle = AppSharedPrefs.getMobileColumnTitle(SendSMSService.this);
				if (mobileTitle == null) mobileTitle = "Mobile";

				String emailaddressTitle = AppSharedPrefs.getEmailAddressColumnTitle(SendSMSService.this);
				if (emailaddressTitle == null) emailaddressTitle = "EmailAddress";

				int nRecipientCount = 0;

				// Kept across groups: a group without its own message reuses the last one read
				String rawMessage = "";
				String rawEmailMessage = "";

				ExcelSMSDBHelper dbh = ExcelSMSDBHelper.Shared(SendSMSService.this);
				// At the top of each pass mRowNo is on the next unread row, and each pass reads
				// one group.
				while (mRowNo < mRowNum && mStopNow == false)
				{
					// Report the current row to the handler
					Message msg = new Message();					
					msg.what = 2;
					msg.arg1 = mRowNo;
					mHandler.sendMessage(msg);
								
					mColNo = 0;

					String rawSubject = null;

					//Check Define is next row
					ArrayList<LabelValueObject> mainDefines = importGroupSMSDefine();
					if (mainDefines==null || mainDefines.isEmpty() == true) {
					}

					//Check PreMessage is next row
					ArrayList<LabelValueObject> preMessages = importGroupSMSPreMessage();
					if (preMessages==null || preMessages.isEmpty() == true) {
					}

					//Check The subject is in the next row
					StringBuilder subject = new StringBuilder();
					// Without a Subject row the template's subject is used, or "" when there is
					// none. A found row is consumed.
					ret = importGroupSMSSubject(subject);
					if (ret == 1) {
						//found
						rawSubject = subject.toString().trim();
						mRowNo++;
						mColNo = 0;
					}
					else {
						rawSubject = mTemplateSubject;
						if (rawSubject == null) rawSubject = "";
					}

					//Check the message is in the next row
					StringBuilder message = new StringBuilder();
					// Result 0 or -104 means there is no Message row here. The template message is
					// used when there is one; otherwise the previous group's text stays. The row
					// at mRowNo is then taken directly as the header row, with no "To" row.
					ret = importGroupSMSMessage(message);
					if (ret == 0 || ret == -104)
					{
						if (mTemplateMessage != null) {
							rawMessage = mTemplateMessage;
						}
					}
					else if (ret == 1)
					{
						rawMessage = message.toString().trim();
						mRowNo++;
						mColNo = 0;

						//Check the EmailMessage is in the next row
						StringBuilder emailMessage = new StringBuilder();
						// The email row is optional. When found its text replaces the carried-over
						// one and the row is consumed.
						ret = importGroupEmailMessage(emailMessage);
						if (ret == 0 || ret == -106)
						{
						}
						else
						{
							rawEmailMessage = emailMessage.toString().trim();
							mRowNo++;
							mColNo = 0;						
						}

						// After a Message row and an optional EmailMessage row, the next row must
						// say "To". Anything else stops the import.
						ret = importGroupSMSCurrentCellIs("To");
						if (ret != 0)
						{
							return ret;
						}

						// Steps past the "To" row to the header row.
						mRowNo++;
					}
					else
					{
						// Any other result from the message scan is -1, which has already been
						// reported.
						return ret;
					}

					//Check col count
					int column_count = xlsFunc.readExcelFileARowColNum(mRowNo);
					if (column_count != 1)
					{
						importFailed(String.format(getString(R.string.error_not_97_2003_excel_errorcode), mImportFileName, column_count));
						return -1;
					}


					//Check column headers
					xlsFunc.getFirstCol();
					// The header width comes from the sheet's last column index for this row, and
					// recipient rows are read to the same width.
					mColNum = xlsFunc.getLastCol();
					ArrayList<String> columnHeaders = new ArrayList<String>();
					for (mColNo = 0; mColNo < mColNum; ++mColNo)
					{
						StringBuilder coldata = new StringBuilder();
						int ret2 = importGroupSMSGetCurrentCell(coldata);
						// An empty header cell keeps its position as "", so header indexes stay
						// aligned with each row's fieldValues.
						if (ret2 == 0) {
							columnHeaders.add("");
						}
						else if (ret2 == 1)
						{
							String headername = coldata.toString();
							// ShortMessage becomes Message and the email spellings become
							// EmailMessage, so the send loop finds per-row text columns under one
							// name. The Message line only normalises case.
							if (headername.equalsIgnoreCase("ShortMessage")) headername = "Message";
							if (headername.equalsIgnoreCase("Message")) headername = "Message";

							if (headername.equalsIgnoreCase("EmailBody")) headername = "EmailMessage";
							if (headername.equalsIgnoreCase("Email Body")) headername = "EmailMessage";
							if (headername.equalsIgnoreCase("Email Message")) headername = "EmailMessage";

							columnHeaders.add(headername);
						}
						else
						{
							return ret2;
						}
					}

					if (columnHeaders.isEmpty() == true)
					{
						importFailed(String.format(getString(R.string.error_not_found_column_header), mRowNo));
						return -1;
					}

					// With email sending on, either a mobile column or an email column is enough.
					// Otherwise a mobile column is required.
					boolean sendEmailChecked = AppSharedPrefs.getEnableSendMail(SendSMSService.this);
					//Check that a Mobile and/or an EmailAddress column exists
					boolean bFoundMoble = false;
					boolean bFoundAddress = false;
					for (mColNo = 0; mColNo < mColNum; mColNo++) {
						String ret2 = columnHeaders.get(mColNo);
						if (ret2.equalsIgnoreCase("Mobile") == true || ret2.equalsIgnoreCase(mobileTitle) == true) {
							bFoundMoble = true;
						}
						if (ret2.equalsIgnoreCase("EmailAddress") == true || ret2.equalsIgnoreCase(emailaddressTitle) == true) {
							//Check a column to check if it is EmailAddress column or not
							bFoundAddress = true;
						}
					}

					if (sendEmailChecked == true) {
						if (bFoundMoble == false && bFoundAddress == false) {
							importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
							return -1;
						}
					}
					else {
						if (bFoundMoble == false) {
							importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
							return -1;
						}
					}

					//Build the recipients
					ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();

					// Steps past the header row to the first recipient row.
					mRowNo++;
					while (mRowNo < mRowNum)
					{		
						// A heartbeat on every recipient row keeps the task row marked alive
						// during long imports.
						dbh.heartBeat(mTask.mTaskId);

						Message msg1 = new Message();
						msg1.what = 2;
						msg1.arg1 = mRowNo;
						mHandler.sendMessage(msg1);

						mColNo = 0;
						StringBuilder coldata = new StringBuilder();
						// Column A is read first only to spot a keyword that ends the group. The
						// same cell is read again with the others below.
						int ret2 = importGroupSMSGetCurrentCell(coldata);
						if (ret2 == 0 || ret2 == 1)
						{

						}
						else
						{
							return ret2;
						}

						String value = coldata.toString();
						// A 0 result leaves the builder empty, so the value is treated as "".
						if (ret2 == 0) {
							value = "";
						}
						if (ret2 == 1 && (value.equalsIgnoreCase("Define") == true)) {
							//Next is Define
							break;
						}
						else if (ret2 == 1 && ((value.equalsIgnoreCase("Message") == true) ||  (value.equalsIgnoreCase("Short Message") == true) || (value.equalsIgnoreCase("ShortMessage") == true))) {
							//Next is Message section, no other rows
							break;
						}
						else if (ret2 == 1 && ((value.equalsIgnoreCase("EmailMessage") == true) ||  (value.equalsIgnoreCase("Email Message") == true) || (value.equalsIgnoreCase("Email Body") == true) || (value.equalsIgnoreCase("EmailBody") == true))){
							//Next is Email Message section, no other rows
							break;
						}

						// One trimmed value per header column. The same list object is shared by
						// every contact made from this row.
						ArrayList<String> fieldValues = new ArrayList<String>();

						//Collect the fields in the left columns
                		String mobiles = "";
                		String emailAddresses = "";
                    	int resultCode = 0;
						int deliveryResultCode = 0;
                    	String sendTimeStamp = null;
                    	String serviceAccount = null;

						int preResultCode = 0;
						String preSendTimeStamp = null;
						int preMessageIndex = 0;

                    	for (mColNo=0; mColNo < mColNum; mColNo++)
                    	{
    						StringBuilder coldata_value = new StringBuilder();
    						int ret_col = importGroupSMSGetCurrentCell(coldata_value);
    						if (ret_col == 0 || ret_col == 1)
    						{
    							
    						}
    						else
    						{
                    				return ret_col;
                    			}

    						String the_value = "";
    						if (ret_col == 0) the_value = "";
    						if (ret_col == 1) the_value = coldata_value.toString();
    						the_value = the_value.trim();

							String headerName = columnHeaders.get(mColNo);

    						// Several mobile or email columns in one row are joined with newlines.
    						// Mobiles become separate contacts below, while the joined email text
    						// goes to each of them and is split again at send time.
    						if (headerName.equalsIgnoreCase("Mobile") == true || headerName.equalsIgnoreCase(mobileTitle) == true) {
    							if (mobiles.length() == 0) mobiles = the_value;
    							else mobiles += "\n" + the_value;
    						}
    						if (headerName.equalsIgnoreCase("EmailAddress") == true || headerName.equalsIgnoreCase(emailaddressTitle) == true) {
    							if (emailAddresses.length() == 0) emailAddresses = the_value;
    							else emailAddresses += "\n" + the_value;
    						}

    						if (headerName.equalsIgnoreCase("Message") == true) {
								the_value = the_value.trim();
							}

    						// These are the columns that genSMSResult writes, so a result file
    						// read back keeps its earlier outcomes. SendResult "OK" gives -1 and
    						// "Failed" gives 1. A numeric ResultCode later in the row overrides
    						// it; for example "OK" followed by ResultCode "5" gives 5.
    						if (headerName.equalsIgnoreCase("SendResult") == true) {
								if (the_value.equalsIgnoreCase("OK") == true)
								{
									resultCode = -1;
								}
								else if (the_value.equalsIgnoreCase("Failed") == true)
								{
									resultCode = 1;
								}
							}

							// Only "OK" is recognised; anything else leaves 0.
							if (headerName.equalsIgnoreCase("DeliveryResult") == true) {
								if (the_value.equalsIgnoreCase("OK") == true)
								{
									deliveryResultCode = -1;
								}
							}

    						if (headerName.equalsIgnoreCase("ResultCode") == true) {
								if (the_value.length() > 0) {
									try
									{
										int iValue = Integer.parseInt(the_value);
										resultCode = iValue;
									}
									catch (NumberFormatException e)
									{}
								}
    						}

    						// The sending account written to a result file; it is cleared below
    						// unless the row already succeeded.
    						if (headerName.equalsIgnoreCase("SendPlugin") == true) {
								if (the_value.length() > 0) {
									serviceAccount = the_value;
								}
    						}

    						if (headerName.equalsIgnoreCase("SendTimeStamp") == true) {
								if (the_value.length() > 0) {
									sendTimeStamp = the_value;
								}
    						}

							if (headerName.equalsIgnoreCase("PreSendTimeStamp") == true) {
								if (the_value.length() > 0) {
									preSendTimeStamp = the_value;
								}
							}

							// This is the per-contact PreMessage column of a result file, the
							// index of the pre-message that was sent. A non-number is ignored.
							if (headerName.equalsIgnoreCase("PreMessage") == true) {
								if (the_value.length() > 0) {
									try
									{
										int iValue = Integer.parseInt(the_value);
										preMessageIndex = iValue;
									}
									catch (NumberFormatException e)
									{}
								}
							}

							// Pre-send results are kept as read, even for rows whose main result
							// is reset below.
							if (headerName.equalsIgnoreCase("PreSendResult") == true) {
								if (the_value.equalsIgnoreCase("OK") == true)
								{
									preResultCode = -1;
								}
								else if (the_value.equalsIgnoreCase("Failed") == true)
								{
									preResultCode = 1;
								}
							}

    						fieldValues.add(the_value);
                    	}

                    	if (mobiles == null) mobiles = "";
                    	if (emailAddresses == null) emailAddresses = "";

						// A row with neither a mobile nor an email is skipped and not counted.
						if (mobiles.length() == 0 && emailAddresses.length() == 0) {
							++mRowNo;
							continue;
						}

                    	// Example: mobiles "111\n222" give two contacts that share this row's
                    	// email text and field values.
                    	String[] resultMobiles = mobiles.split("[\n]");
                    	for (int i = 0; i < resultMobiles.length; ++i)
                    	{
							String mobile = resultMobiles[i];

							RawContactObject rawContact = new RawContactObject();
							rawContact.mobile = mobile;
							rawContact.emailaddress = emailAddresses;
							rawContact.fieldValues = fieldValues;
                            
                        	rawContact.resultCode = resultCode;
                            rawContact.serviceAccount = serviceAccount;
                            
                            rawContact.sendTimeStamp = sendTimeStamp;
							rawContact.deliveryResultCode = deliveryResultCode;
							rawContact.deliveryTimeStamp = null;

							rawContact.sendEmailResultCode = 0;
							rawContact.sendEmailResultMessage = "";

							rawContact.preResultCode = preResultCode;
							rawContact.preMessageIndex = preMessageIndex;
							rawContact.preSendTimeStamp = preSendTimeStamp;


                            // Only rows already sent successfully keep their send state
                            if (rawContact.resultCode != -1) {
								// A stored failure, whether 1 or a ResultCode, becomes 0 here, so
								// this run sends that row again.
								rawContact.resultCode = 0;
								rawContact.serviceType = null;
								rawContact.serviceAccount = null;
								rawContact.sendTimeStamp = null;
								rawContact.deliveryResultCode = 0;
								rawContact.deliveryTimeStamp = null;
                            }

                            rawContacts.add(rawContact);
							nRecipientCount++;
							// In the limited white-label lite build, import stops once the
							// recipient count reaches MyApp.LITE_RECIPIENT_MAXCOUNT. The same test
							// then leaves the row loop and the group loop, keeping the group read
							// so far.
							if (MyApp.is_whitelabel_app && MyApp.isLite() && MyApp.upgradedToPro == false && nRecipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
							{
								break;
							}
                    	}

						if (MyApp.is_whitelabel_app && MyApp.isLite() && MyApp.upgradedToPro == false && nRecipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
						{
							break;
						}

						mRowNo++;
                	}

					// A group with no recipients is dropped, but its message text still carries
					// over to later groups.
					if (rawContacts.size() != 0) {
						RawGroupSMSObject rawGroupSMS = new RawGroupSMSObject();
						rawGroupSMS.rawDefines = mainDefines;
						rawGroupSMS.rawPreMessages = preMessages;
						rawGroupSMS.rawMessage = rawMessage;
						rawGroupSMS.rawEmailMessage = rawEmailMessage;
						rawGroupSMS.rawSubject = rawSubject;
						rawGroupSMS.rawContacts = rawContacts;
						rawGroupSMS.columnHeaders = columnHeaders;

						mGroupMessages.add(rawGroupSMS);
						
						if (MyApp.is_whitelabel_app && MyApp.isLite() && MyApp.upgradedToPro == false && nRecipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
						{
							break;
						}
					}
				}

                // Not finding any group is reported as an error.
                if (mGroupMessages.size() == 0) {
                	importFailed(getString(R.string.error_not_found_message_recipient));
                	return -1;
                }

				return 0;
			}
			

            /**
             * Parses a CSV file with the same keywords, using a state machine that works line by
             * line. readCSVFileARow takes no row number, so each call consumes the next line, and
             * mRowNo only counts lines for bounds and progress. The subject and message texts
             * carry forward to later groups. The define and pre-message lists are the same objects
             * in every group.
             */
            public int importRawGroupSMSCSVBegin() {
                File file = new File(mFilePath, mImportFileName);
                int ret = xlsFunc.readCSVFileBegin(file.getAbsolutePath());

                if (ret != 0) {
                    importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
                    return -1;
                }

                // The line count from the reader bounds the loop; zero lines is reported as an
                // empty file.
                mRowNum = xlsFunc.getLastRow();
                if (mRowNum == 0) {
                    importFailed(String.format(getString(R.string.error_file_is_empty), mImportFileName));
                    return -1;
                }

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = mRowNum;
                mHandler.sendMessage(msg);

                mGroupMessages = new ArrayList<>();

                String mobileColTitle =  AppSharedPrefs.getMobileColumnTitle(SendSMSService.this);
                if (mobileColTitle == null) {
                    mobileColTitle = "Mobile";  //default value: "Mobile"
                }
                String emailAddressColTitle = AppSharedPrefs.getEmailAddressColumnTitle(SendSMSService.this);
                if (emailAddressColTitle == null) {
                    emailAddressColTitle = "EmailAddress";  //default value: "EmailAddress"
                }

                ArrayList<RawContactObject> rawContacts = null;
                String subject = "";
                ArrayList<LabelValueObject> lblDefines = new ArrayList<LabelValueObject>();
                ArrayList<LabelValueObject> preMessages = new ArrayList<LabelValueObject>();
                ArrayList<String> columnHeaders = null;

                Boolean inDefineLabel = false;
                Boolean inPreMessageLabel = false;
                Boolean inSubjectLabel = false;
                Boolean inMessageLabel = false;
                Boolean inEmailMessageLabel = false;
                int recipientCount = 0;
                String shortMessage = "";
                String emailMessage = "";
                while (mRowNo < mRowNum && !mStopNow) {
                    Message msg2 = new Message();
                    msg2.what = 2;
                    msg2.arg1 = mRowNo;
                    mHandler.sendMessage(msg2);

                    mColNo = 0;
                    int ret2 = xlsFunc.readCSVFileARow();
                    // A failed line read stops the import with the CSV error.
                    if (ret2 != 0) {
                        importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
                        return -1;
                    }
                    // mColNum is the width of the current line until a header line fixes it for
                    // the recipient lines.
                    mColNum = xlsFunc.readCSVFileColNum();
                    ArrayList<String> cells = new ArrayList<String>();
                    mColNo = 0;
                    while (mColNo < mColNum) {
                        String cellvalue = xlsFunc.readCSVFileACell(mColNo);
                        cells.add(cellvalue);
                        mColNo++;
                    }

                    // A line with no cells is skipped.
                    if(cells.size()==0)
                    {
                        mRowNo++;
                        continue;
                    }
                    // A "Define" line with at least three cells starts the section. Following
                    // lines give a name in cell B and a value in cell C until a line has fewer
                    // than three cells or text in cell A or D.
                    if(!inDefineLabel && mColNum>=3 && cells.get(0).equalsIgnoreCase("Define")) {
                        inDefineLabel = true;
                        mRowNo++;
                        continue;
                    }
                    else if (inDefineLabel && (mColNum<3 ||!cells.get(0).trim().isEmpty() || !xlsFunc.readCSVFileACell(3).trim().isEmpty())) {
                        inDefineLabel = false;
                    }
                    if (inDefineLabel) {
                        LabelValueObject lbl = new LabelValueObject();
                        // The label is trimmed and the value is kept as written.
                        lbl.label = cells.get(1).trim();
                        lbl.value = cells.get(2);
                        lblDefines.add(lbl);

                        mRowNo++;
                        continue;
                    }
                    // The PreMessage section follows the same rules as Define and fills the
                    // pre-message list.
                    if(!inPreMessageLabel && mColNum>=3 && cells.get(0).equalsIgnoreCase("PreMessage")) {
                        inPreMessageLabel = true;
                        mRowNo++;
                        continue;
                    }
                    else if (inPreMessageLabel && (mColNum<3 ||!cells.get(0).trim().isEmpty() || !xlsFunc.readCSVFileACell(3).trim().isEmpty())) {
                        inPreMessageLabel = false;
                    }
                    if (inPreMessageLabel) {
                        LabelValueObject lbl = new LabelValueObject();
                        lbl.label = cells.get(1).trim();
                        lbl.value = cells.get(2);
                        preMessages.add(lbl);

                        mRowNo++;
                        continue;
                    }

                    // Subject, Message and EmailMessage lines each take cell B of that one line.
                    // Their flags are set and cleared within the same pass.
                    if (mColNum >= 2 && cells.get(0).trim().equalsIgnoreCase("Subject")) {
                        inSubjectLabel = true;
                    }
                    if (inSubjectLabel) {
                        subject = cells.get(1).trim();
                        mRowNo++;
                        inSubjectLabel = false;
                        continue;
                    }

                    if (mColNum >= 2) {
                        String str = cells.get(0).trim();
                        if (str.equalsIgnoreCase("Message") || str.equalsIgnoreCase("Short Message") ||str.equalsIgnoreCase("ShortMessage")) {
                            inMessageLabel = true;
                        }
                    }
                    if (inMessageLabel) {
                        shortMessage = cells.get(1).trim();
                        mRowNo++;
                        inMessageLabel = false;
                        continue;
                    }

                    if (mColNum >= 2) {
                        String str = cells.get(0).trim();
                        if (str.equalsIgnoreCase("EmailMessage") || str.equalsIgnoreCase("Email Message") || str.equalsIgnoreCase("Email Body") || str.equalsIgnoreCase("EmailBody")) {
                            inEmailMessageLabel = true;
                        }
                    }
                    if (inEmailMessageLabel) {
                        emailMessage = cells.get(1).trim();
                        mRowNo++;
                        inEmailMessageLabel = false;
                        continue;
                    }

                    // The "To" line is skipped, and the next unmatched line is taken as the header
                    // row.
                    if (mColNum >= 2 && cells.get(0).trim().equalsIgnoreCase("To")) {
                        mRowNo++;
                        continue;
                    }

                    // Any line not matched above is the header row of a new group.
                    columnHeaders = new ArrayList<String>();
                    mColNo = 0;
                    while (mColNo < mColNum) {
                        String value = cells.get(mColNo);
                        if (value.equalsIgnoreCase("ShortMessage") || value.equalsIgnoreCase("Message")) {
                            value = "Message";
                        }
                        if( value.equalsIgnoreCase("Email Message") || value.equalsIgnoreCase("EmailBody") || value.equalsIgnoreCase("Email Body")) {
                            value = "EmailMessage";
                        }
                        columnHeaders.add(value);
                        mColNo++;
                    }
                    // Only a line with zero cells could reach this, and those are skipped above.
                    if (columnHeaders.isEmpty()) {
                        importFailed(String.format(getString(R.string.error_not_found_column_header), mRowNo));
                        return -1;
                    }

                    boolean enableSendMail = AppSharedPrefs.getEnableSendMail(SendSMSService.this);
                    mColNo = 0;
                    boolean hasMobileColumn = false;
                    boolean hasEmailAddressColumn = false;
                    while (mColNo < mColNum) {
                        String columnTitle = columnHeaders.get(mColNo);
                        if (columnTitle.equalsIgnoreCase("Mobile") || columnTitle.equalsIgnoreCase(mobileColTitle)) {
                            hasMobileColumn = true;
                        }
                        if (columnTitle.equalsIgnoreCase("EmailAddress") || columnTitle.equalsIgnoreCase(emailAddressColTitle)) {
                            hasEmailAddressColumn = true;
                        }
                        mColNo++;
                    }
                    // The same column rule as the workbook path: a mobile column or an email
                    // column when email is on, otherwise a mobile column.
                    if (enableSendMail) {
                        if (!hasMobileColumn && !hasEmailAddressColumn) {
                            importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
                            return -1;
                        }
                    }
                    else {
                        if (!hasMobileColumn) {
                            importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
                            return -1;
                        }
                    }
                    rawContacts = new ArrayList<RawContactObject>();
                    // A Message row met below belongs to the next group, so this group keeps the
                    // texts it started with.
                    String groupMessage = shortMessage;
                    String groupEmailMessage = emailMessage;
                    // Steps past the header line.
                    mRowNo++;

                    while (mRowNo < mRowNum && !mStopNow) {
                        Message msg3 = new Message();
                        msg3.what = 2;
                        msg3.arg1 = mRowNo;
                        mHandler.sendMessage(msg3);

                        // Recipient lines are read at the header's width, whatever their own
                        // width.
                        int ret3 = xlsFunc.readCSVFileARow();
                        if (ret3 != 0) {
                            importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
                            return -1;
                        }

                        ArrayList<String> cells2 = new ArrayList<String>();
                        mColNo = 0;
                        while (mColNo < mColNum) {
                            String cellvalue = xlsFunc.readCSVFileACell(mColNo);
                            cells2.add(cellvalue);
                            mColNo++;
                        }

                        mColNo = 0;
                        String cellStr = cells2.get(0).trim();
                        // A Define line here ends the group and opens a Define section for the
                        // next one. The line is consumed, so the outer loop starts with the first
                        // define row.
                        if (cellStr.equalsIgnoreCase("Define")) {
                            inDefineLabel = true;
                            inSubjectLabel = false;
                            inMessageLabel = false;
                            inEmailMessageLabel = false;
                            mRowNo++;
                            break;
                        }
                        // A Message or EmailMessage line ends the group and sets the text used by
                        // the next group.
                        if ((cellStr.equalsIgnoreCase("Message") || cellStr.equalsIgnoreCase("Short Message") || cellStr.equalsIgnoreCase("ShortMessage"))) {
                            inDefineLabel = false;
                            inSubjectLabel = false;
                            inMessageLabel = false;
                            inEmailMessageLabel = false;
                            if (mColNum >= 2) {
                                shortMessage = cells2.get(1).trim();
                            }
                            mRowNo++;
                            break;
                        }
                        if ((cellStr.equalsIgnoreCase("EmailMessage") || cellStr.equalsIgnoreCase("Email Message") || cellStr.equalsIgnoreCase("EmailBody") || cellStr.equalsIgnoreCase("Email Body"))) {
                            inDefineLabel = false;
                            inSubjectLabel = false;
                            inMessageLabel = false;
                            inEmailMessageLabel = false;
                            if (mColNum >= 2) {
                                emailMessage = cells2.get(1).trim();
                            }
                            mRowNo++;
                            break;
                        }
                        // The pre-message result columns are not read on this path. Their values
                        // stay only in fieldValues.
                        ArrayList<String> fieldValues = new ArrayList<>();
                        mColNo = 0;
                        String mobile = "";
                        String emailaddress = "";
                        int deliveryResult = 0;
                        int resultCode = 0;
                        String sendTimeStamp = null;
                        String serviceAccount = null;
                        while (mColNo < mColNum) {
                            // Values are trimmed before use, so every field value is trimmed.
                            String value = cells2.get(mColNo).trim();
                            String columnTitle = columnHeaders.get(mColNo);
                            if (columnTitle.equalsIgnoreCase("Mobile") || columnTitle.equalsIgnoreCase(mobileColTitle)) {
                                if (mobile.length() == 0) {
                                    mobile = value;
                                } else {
                                    mobile = mobile + "\n" + value;
                                }
                            }
                            if (columnTitle.equalsIgnoreCase("EmailAddress") || columnTitle.equalsIgnoreCase(emailAddressColTitle)) {
                                if (emailaddress.length() == 0) {
                                    emailaddress = value;
                                } else {
                                    emailaddress = emailaddress + "\n" + value;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("Message")) {
                                value = value.trim();
                            }
                            if(columnTitle.equalsIgnoreCase("SendResult")) {
                                if(value.equalsIgnoreCase("OK")) {
                                    resultCode = -1;
                                }
                                else if(value.equalsIgnoreCase("Failed")) {
                                    resultCode = 1;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("DeliveryResult")) {
                                if(value.equalsIgnoreCase("OK")) {
                                    deliveryResult = -1;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("ResultCode")) {
                                if(value.length() > 0) {
                                    try {
                                        resultCode = Integer.parseInt(value);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("SendPlugin")) {
                                if(value.length() > 0) {
                                    serviceAccount = value;
                                }
                            }
                            if(columnTitle.equalsIgnoreCase("SendTimeStamp")) {
                                if(value.length() > 0) {
                                    sendTimeStamp = value;
                                }
                            }

                            fieldValues.add(value);
                            mColNo++;
                        }

                        if (mobile == null) mobile = "";
                        if (emailaddress == null) emailaddress = "";
                        // A line with neither a mobile nor an email is skipped and not counted.
                        if (mobile.length() == 0 && emailaddress.length() == 0) {
                            mRowNo++;
                            continue;
                        }

                        // Each number becomes its own contact, as in the workbook path. Only rows
                        // that already succeeded keep their send state.
                        String[] mobileArray = mobile.split("[\n]");
                        for (String m : mobileArray) {
                            RawContactObject rawContact = new RawContactObject();
                            rawContact.mobile = m;
                            rawContact.emailaddress = emailaddress;
                            rawContact.fieldValues = fieldValues;
                            rawContact.resultCode = resultCode;
                            rawContact.serviceAccount = serviceAccount;
                            rawContact.sendTimeStamp = sendTimeStamp;
                            rawContact.deliveryResultCode = deliveryResult;
                            rawContact.deliveryTimeStamp = null;
                            rawContact.sendEmailResultCode = 0;
                            rawContact.sendEmailResultMessage = "";
                            if(rawContact.resultCode!=-1) {
                                rawContact.resultCode = 0;
                                rawContact.serviceType = null;
                                rawContact.serviceAccount = null;
                                rawContact.sendTimeStamp = null;
                                rawContact.deliveryResultCode = 0;
                                rawContact.deliveryTimeStamp = null;
                            }
                            rawContacts.add(rawContact);
                            recipientCount += 1;

                            // The lite recipient cap stops the number loop, the line loop and the
                            // group loop, as in the workbook path.
                            if(MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro && recipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                            {
                                break;
                            }
                        }

                        if(MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro && recipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        {
                            break;
                        }

                        mRowNo++;
                    }

                    // Each group takes the texts captured when its header line was read.
                    if(rawContacts.size() != 0) {
                        RawGroupSMSObject gsms = new RawGroupSMSObject();
                        gsms.rawDefines = lblDefines;
                        gsms.rawPreMessages = preMessages;
                        gsms.rawMessage = groupMessage;
                        gsms.rawEmailMessage = groupEmailMessage;
                        gsms.rawSubject = subject;
                        gsms.rawContacts = rawContacts;
                        gsms.columnHeaders = columnHeaders;
                        mGroupMessages.add(gsms);

                        if(MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro && recipientCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        {
                            break;
                        }
                    }
                }

                if(mGroupMessages.size() == 0) {
                    importFailed(getString(R.string.error_not_found_message_recipient));
                    return -1;
                }
                else {
                    return 0;
                }
            }

            @Override
            public void run()
            {
                // Clears the stop flag and rewinds the sheet cursor before any parsing.
                mStopNow = false;
                mRowNo = 0;

                Boolean loadedFromFile = false;

                // The cache path comes from the task. When the file exists, its group list is used
                // as is and the sheet is not parsed.
                File file = new File(mTask.getGroupMessagesDataFilePath());
                mGroupMessagesDataFilePath = file.getAbsolutePath();
                if(file.exists()) {
                    FileInputStream fcp = null;
                    ObjectInputStream ois = null;
                    try {
                        fcp = new FileInputStream(mGroupMessagesDataFilePath);
                        ois = new ObjectInputStream(fcp);
                        mGroupMessages = (ArrayList<RawGroupSMSObject>) ois.readObject();
                        ois.close();
                        // Any read failure leaves loadedFromFile false, so the sheet is parsed
                        // again.
                        loadedFromFile = true;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (ois != null) {
                                ois.close();
                            } else if (fcp != null) {
                                fcp.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(!loadedFromFile) {
                    // Parsing runs between beginAccess and endAccess, the same bracket the send
                    // and save threads use.
                    AccessSemaphore asemaphore = new AccessSemaphore();
                    asemaphore.beginAccess();
                    Log.d("SendSMSService", "begin Semaphore Access loadThread");

                    int ret = 0;
                    int extlen = mImportFileName.length();
                    // Names that end in ".csv" in any case, and are longer than the suffix alone,
                    // take the CSV path; all others are read as workbooks. Each reader session is
                    // ended whatever the parse result.
                    if (extlen > 4 && mImportFileName.substring(extlen - 4).equalsIgnoreCase(".csv")) {
                        ret = importRawGroupSMSCSVBegin();
                        xlsFunc.readCSVFileEnd();
                    } else {
                        ret = importRawGroupSMSBegin();
                        xlsFunc.readExcelFileEnd();
                    }
                    asemaphore.endAccess();
                    Log.d("SendSMSService", "end Semaphore Access loadThread");

                    // On failure importFailed has already posted 101, so the thread just returns
                    // and message 3 is never posted.
                    if (ret != 0) return;

                    FileOutputStream fcp;
                    ObjectOutputStream oos;
                    try {
                        // A failed write only loses the cache, and the next run parses the sheet
                        // again.
                        fcp = new FileOutputStream(mGroupMessagesDataFilePath);
                        oos = new ObjectOutputStream(fcp);
                        oos.writeObject(mGroupMessages);
                        oos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // For statuses 0, 1 and 9 the saved per-contact results from the database are laid
                // over the loaded groups by (group, row) index. A resumed run therefore skips
                // contacts already done. Entries out of range are ignored.
                if(mTask.mStatus == 0 || mTask.mStatus == 1 || mTask.mStatus == 9)
                {
                    ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(SendSMSService.this);
                    List<SMSSendResultObject> sendresultlist = dbhelper.fetchAllSendResults(mTask.mTaskId);
                    if(sendresultlist != null) {
                        for (int k = 0; k < sendresultlist.size(); k++) {
                            SMSSendResultObject sendresultobject = sendresultlist.get(k);
                            int groupMessageNo = sendresultobject.mGroupMessageNo;
                            int rowNo = sendresultobject.mRowNo;
                            if (groupMessageNo < mGroupMessages.size() && rowNo < mGroupMessages.get(groupMessageNo).rawContacts.size()) {
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).resultCode = sendresultobject.mResult;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).serviceType = sendresultobject.mServiceType;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).serviceAccount = sendresultobject.mServiceAccount;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendTimeStamp = sendresultobject.mSendTimeStamp;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendEmailResultCode = sendresultobject.mSendEmailResult;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).sendEmailResultMessage = sendresultobject.mSendEmailResultMessage;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).simSlot = sendresultobject.mSimSlot;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preMessageIndex = sendresultobject.mPreMessageIndex;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preResultCode = sendresultobject.mPreResult;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preSendTimeStamp = sendresultobject.mPreSendTimeStamp;
                                mGroupMessages.get(groupMessageNo).rawContacts.get(rowNo).preResultMessage = sendresultobject.mPreResultMessage;
                            }
                        }
                    }
                }

                // Posts 3 so the handler counts contacts and starts the first SendThread.
                Message msg4 = new Message();
                msg4.what = 3;
                mHandler.sendMessage(msg4);
            }
        }

        /**
         * Writes the result workbook from mGroupMessages and reports the outcome to the handler,
         * with a success or failure text naming the file.
         */
        class SaveThread extends Thread {
            // Builds the send-result spreadsheet: lays out the header columns, writes each group's defines,
            // pre-messages, subject, message and recipient rows, and fills in the send, pre-send and
            // delivery status of each contact.
            public int genSMSResult(){
                // Rows per group are its contacts plus 5 (the Subject, Message, EmailMessage, To
                // and header rows), plus one per define and pre-message pair and one heading row
                // for each non-empty section. Example: 10 contacts, 2 defines and no pre-messages
                // give 10 + 5 + 3 = 18 rows.
                mRowNum = 0;
                mColNum = 0;
                String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(SendSMSService.this);
                if(mobileColumnTitle == null)
                    mobileColumnTitle = "Mobile";
                boolean bSMSResultColumnExist = false;
                boolean bPreSMSResultColumnExist = false;
                boolean bDeliveryResultColumnExist = false;
                for(int i=0;i<mGroupMessages.size();i++){
                    mRowNum += mGroupMessages.get(i).rawContacts.size() + 5;
                    if(mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size()>0)
                        mRowNum += mGroupMessages.get(i).rawDefines.size() + 1;
                    if(mGroupMessages.get(i).rawPreMessages != null && mGroupMessages.get(i).rawPreMessages.size()>0)
                        mRowNum += mGroupMessages.get(i).rawPreMessages.size() + 1;
                    String columnHeader;
                    for(int j=0;j<mGroupMessages.get(i).columnHeaders.size();j++){
                        columnHeader = mGroupMessages.get(i).columnHeaders.get(j);
                        if(columnHeader.equalsIgnoreCase("SendResult"))
                            bSMSResultColumnExist = true;
                        if(columnHeader.equalsIgnoreCase("DeliveryResult"))
                            bDeliveryResultColumnExist = true;
                        if(columnHeader.equalsIgnoreCase("PreSendResult"))
                            bPreSMSResultColumnExist = true;
                    }
                    // mColNum becomes the widest group's header count before result columns are
                    // added.
                    if(mGroupMessages.get(i).columnHeaders.size() > mColNum)
                        mColNum = mGroupMessages.get(i).columnHeaders.size();
                }
                // When no group has a SendResult column, 9 result columns are appended to every
                // group's header list, which changes mGroupMessages in place. In the same way 4
                // pre-send columns and 1 delivery column are added when missing. Example: a widest
                // header of 6 with none present gives 6 + 9 + 4 + 1 = 20 columns.
                if(!bSMSResultColumnExist) {
                    mColNum += 9;
                    for (int i = 0; i < mGroupMessages.size(); i++) {
                        mGroupMessages.get(i).columnHeaders.add("SIM");
                        mGroupMessages.get(i).columnHeaders.add("PreMessage");
                        mGroupMessages.get(i).columnHeaders.add("SendResult");
                        mGroupMessages.get(i).columnHeaders.add("ResultCode");
                        mGroupMessages.get(i).columnHeaders.add("ResultMessage");
                        mGroupMessages.get(i).columnHeaders.add("SendPlugin");
                        mGroupMessages.get(i).columnHeaders.add("SendTimeStamp");
                        mGroupMessages.get(i).columnHeaders.add("SendEmailResult");
                        mGroupMessages.get(i).columnHeaders.add("SendEmailResultMessage");
                    }
                }
                if(!bPreSMSResultColumnExist){
                    mColNum += 4;
                    for (int i = 0; i < mGroupMessages.size(); i++) {
                        mGroupMessages.get(i).columnHeaders.add("PreSendResult");
                        mGroupMessages.get(i).columnHeaders.add("PreResultCode");
                        mGroupMessages.get(i).columnHeaders.add("PreResultMessage");
                        mGroupMessages.get(i).columnHeaders.add("PreSendTimeStamp");
                    }
                }
                if(!bDeliveryResultColumnExist){
                    mColNum += 1;
                    for (int i = 0; i < mGroupMessages.size(); i++) {
                        mGroupMessages.get(i).columnHeaders.add("DeliveryResult");
                    }
                }
                mRowNo = 0;
                // The last four characters are replaced: "list.xls" becomes "list_result.xls",
                // then "list_1_result.xls", "list_2_result.xls" and so on while those names are
                // taken.
                mSendResultFileName = mImportFileName.substring(0, mImportFileName.length()-4);
                mSendResultFileName += "_result.xls";

                int nCount = 0;
                File sendsmsfile;
                while(true){
                    sendsmsfile = new File(mFilePath, mSendResultFileName);
                    if(!sendsmsfile.exists())
                        break;
                    nCount++;
                    mSendResultFileName = mImportFileName.substring(0, mImportFileName.length()-4);
                    mSendResultFileName += "_" + nCount + "_result.xls";
                }
                // The full path is stored on the task, which message 9 writes to the database.
                mTask.mSMSResultFilePath = sendsmsfile.getAbsolutePath();

                // A non-zero return means the output could not be started, and run() then posts
                // 100.
                int retVal = xlsFunc.genExcelFileBegin(mTask.mSMSResultFilePath, mRowNum, mColNum);
                if(retVal != 0){
                    return retVal;
                }

                int nContactIndex=0;
                String columnHeader;
                for(int i=0;i<mGroupMessages.size();i++){
                    if(mGroupMessages.get(i).rawDefines != null && mGroupMessages.get(i).rawDefines.size()>0){
                        // Every row is written cell by cell across all mColNum columns and padded
                        // with "", so all rows have the same width.
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Define");
                        for(int col=1;col<mColNum;col++){
                            xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                        }
                        for(int j=0;j<mGroupMessages.get(i).rawDefines.size();j++){
                            xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");

                            String label = mGroupMessages.get(i).rawDefines.get(j).label;
                            xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", label);

                            String value = mGroupMessages.get(i).rawDefines.get(j).value;
                            xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", value);

                            for(int col=3;col<mColNum;col++){
                                xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                            }
                        }
                    }
                    if(mGroupMessages.get(i).rawPreMessages != null && mGroupMessages.get(i).rawPreMessages.size()>0){
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "PreMessage");
                        for(int col=1;col<mColNum;col++){
                            xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                        }
                        for(int j=0;j<mGroupMessages.get(i).rawPreMessages.size();j++){
                            xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");

                            String label = mGroupMessages.get(i).rawPreMessages.get(j).label;
                            xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", label);

                            String value = mGroupMessages.get(i).rawPreMessages.get(j).value;
                            xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", value);

                            for(int col=3;col<mColNum;col++){
                                xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                            }
                        }
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Subject");
                    String subject = mGroupMessages.get(i).rawSubject;
                    xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", subject);
                    for(int col=2;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Message");
                    String message = mGroupMessages.get(i).rawMessage;
                    xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", message);
                    for(int col=2;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "EmailMessage");
                    message = mGroupMessages.get(i).rawEmailMessage;
                    // A blank email text is written as the SMS text, matching what the send loop
                    // used.
                    if(message.trim().length() == 0)
                        message = mGroupMessages.get(i).rawMessage;
                    xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", message);
                    for(int col=2;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "To");
                    for(int col=1;col<mColNum;col++){
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", "");
                    }
                    int col;
                    // The group's own headers, including any appended result columns, form the
                    // header row; a narrower group is padded to mColNum.
                    for(col=0;col<mGroupMessages.get(i).columnHeaders.size();col++){
                        String value = mGroupMessages.get(i).columnHeaders.get(col);
                        xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", value);
                    }
                    for(int colno=col;colno<mColNum;colno++){
                        xlsFunc.genExcelFileARowCell(mColNum, colno, "unicode", "");
                    }
                    // One row per contact. Result columns are filled from the contact and the
                    // others from its field values.
                    for(int j=0;j<mGroupMessages.get(i).rawContacts.size();j++){
                        for(col=0;col<mGroupMessages.get(i).columnHeaders.size();col++){
                            columnHeader = mGroupMessages.get(i).columnHeaders.get(col);
                            String value = "";
                            // The SIM and PreMessage columns print only non-zero numbers.
                            if(columnHeader.equalsIgnoreCase("SIM")){
                                int slotnum = mGroupMessages.get(i).rawContacts.get(j).simSlot;
                                if(slotnum != 0)
                                    value = String.format(Locale.US, "%d", slotnum);
                            } else if(columnHeader.equalsIgnoreCase("PreMessage")) {
                                int slotnum = mGroupMessages.get(i).rawContacts.get(j).preMessageIndex;
                                if(slotnum != 0)
                                    value = String.format(Locale.US, "%d", slotnum);
                            } else if(columnHeader.equalsIgnoreCase("SendResult")) {
                                value = "Failed";
                                int result = mGroupMessages.get(i).rawContacts.get(j).resultCode;
                                if(result == -1)
                                    value = "OK";
                                else if (result == 0)
                                    value = "Unsent";
                            } else if(columnHeader.equalsIgnoreCase("ResultCode")) {
                                value = "";
                                int result = mGroupMessages.get(i).rawContacts.get(j).resultCode;
                                if(result != -1 && result != 0)
                                    value = String.format(Locale.US, "%d", result);
                            } else if(columnHeader.equalsIgnoreCase("ResultMessage")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).resultMessage;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("PreSendResult")) {
                                int result = mGroupMessages.get(i).rawContacts.get(j).preResultCode;
                                if(result == -1)
                                    value = "OK";
                                else if (result == 0)
                                    value = "Unsent";
                                else
                                    value = "Failed";
                            } else if(columnHeader.equalsIgnoreCase("PreResultCode")) {
                                value = "";
                                int result = mGroupMessages.get(i).rawContacts.get(j).preResultCode;
                                if(result != -1 && result != 0)
                                    value = String.format(Locale.US, "%d", result);
                            } else if(columnHeader.equalsIgnoreCase("PreResultMessage")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).preResultMessage;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("PreSendTimeStamp")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).preSendTimeStamp;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendPlugin")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).serviceAccount;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendTimeStamp")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp;
                                if(value == null) value = "";
                            } else if(columnHeader.equalsIgnoreCase("DeliveryResult")) {
                                value = "Failed";
                                int deliveryresult = mGroupMessages.get(i).rawContacts.get(j).deliveryResultCode;
                                if(deliveryresult == -1)
                                    value = "OK";
                                else if (deliveryresult == 0)
                                    value = "Undeliveried";
                                boolean bSMSWaitDelivery = AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSService.this);
                                if(!bSMSWaitDelivery)
                                    value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendEmailResult")) {
                                int emailresult = mGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode;
                                if(emailresult == -1)
                                    value = "OK";
                                else if (emailresult == 0)
                                    value = "Unsent";
                                else{
                                    value = String.format(Locale.US, "Failed(%d)", emailresult);
                                }
                                String email = mGroupMessages.get(i).rawContacts.get(j).emailaddress;
                                if(email == null)
                                    email = "";
                                if(email.length() == 0 )
                                    value = "";
                            } else if(columnHeader.equalsIgnoreCase("SendEmailResultMessage")) {
                                value = mGroupMessages.get(i).rawContacts.get(j).sendEmailResultMessage;
                                if(value == null) value = "";

                            } else if(columnHeader.equalsIgnoreCase(mobileColumnTitle)) {
                                value = mGroupMessages.get(i).rawContacts.get(j).mobile;
                                if(value == null) value = "";
                            } else{
                                // Other headers index fieldValues by column position; every
                                // appended result header has a branch above.
                                value = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(col);
                            }
                            xlsFunc.genExcelFileARowCell(mColNum, col, "unicode", value);
                        }
                        for(int colno=col;colno<mColNum;colno++){
                            xlsFunc.genExcelFileARowCell(mColNum, colno, "unicode", "");
                        }
                        // Posts one message per written contact, with the running contact index in
                        // arg1.
                        Message msg = new Message();
                        msg.what = 8;
                        msg.arg1 = nContactIndex;
                        mHandler.sendMessage(msg);
                        nContactIndex++;
                    }
                }

                // Closes the workbook; the method then returns 0.
                xlsFunc.genExcelFileEnd();
                return 0;
            }

            /**
             * Writes empty cells in columns nBeginIndex up to, but not including, nEndIndex of the
             * current row.
             */
            public void appendEmptyColumns(int nBeginIndex, int nEndIndex){
                for(int i=nBeginIndex;i<nEndIndex;i++){
                    xlsFunc.genExcelFileARowCell(mColNum, i, "unicode", "");
                }
            }

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 7;
                mHandler.sendMessage(msg);
                AccessSemaphore semaphore = new AccessSemaphore();
                semaphore.beginAccess();
                Log.d("SendSMSService", "begin Semaphore Access saveThread");
                int ret = genSMSResult();
                semaphore.endAccess();
                Log.d("SendSMSService", "end Semaphore Access saveThread");
                if (ret != 0) {
                    Message message = new Message();
                    message.what = 100;
                    message.obj = String.format(getString(R.string.gen_file_fail), mSendResultFileName);
                    mHandler.sendMessage(message);
                }
                else {
                    Message message = new Message();
                    message.what = 9;
                    message.obj = String.format(getString(R.string.gen_file_succeed), mSendResultFileName);
                    mHandler.sendMessage(message);
                }
            }
        }

        /**
         * One pass over all groups and contacts. It sends each pending contact's pre-message and
         * SMS, plus an email when configured, then waits for late reports. It finally posts 200,
         * 10 or 6 to the handler depending on ownership and the allowed sending hours.
         */
        class SendThread extends Thread {
            /**
             * Sleeps on the calling thread. An interrupt ends the sleep early and is only printed.
             */
            private int doSomeWork(int time) {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return 0;
            }

            /**
             * Posts 5 with the number, text and result code for outcomes known at once, without
             * waiting for a report.
             */
            private void notifySendResult(String mobile, String message, int error)
            {
                Message msg = new Message();
                msg.what = 5;
                Map<String, String> obj = new HashMap<>();
                obj.put("mobile", mobile);
                obj.put("body", message);
                msg.obj = obj;
                msg.arg1 = error;
                mHandler.sendMessage(msg);
            }

            @Override
            public void run() {
                // The sent-report receiver. It takes the group and contact index the message was
                // sent with, and drops reports with indexes outside mGroupMessages or without a
                // message text. It then hands the broadcast result code (-1 is Activity.RESULT_OK)
                // to a ReceiveTask, moving the work off the main thread.
                mBroadcast = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Missing index extras default to 0, so they point at the first contact of
                        // the first group.
                        int messageNo = intent.getIntExtra("messageNo", 0);
                        int i = messageNo;
                        int contactNo = intent.getIntExtra("contactNo", 0);
                        int j = contactNo;
                        String errorMessage = intent.getStringExtra("errorMessage");
                        int resultCode = getResultCode();
                        if (i < 0 || i >= mGroupMessages.size() || j < 0 || j >= mGroupMessages.get(i).rawContacts.size()) {
                            return;
                        }
                        String mobile = mGroupMessages.get(i).rawContacts.get(j).mobile;
                        String message = intent.getStringExtra("message");
                        int resultId = 0;
                        try {
                            // "errorCode" is read from the extras when present; an exception, such
                            // as missing extras, leaves 0.
                            resultId = intent.getExtras().getInt("errorCode");
                        }
                        catch (Exception ex) {

                        }
                        // ReceiveTask needs the text to tell a pre-message report from a
                        // main-message report, so reports without it are ignored.
                        if( TextUtils.isEmpty(message)) {
                            return;
                        }
                        new ReceiveTask(i, j, resultCode, resultId, errorMessage, mobile, message).execute();
                    }
                };

                // The delivery-report receiver. It applies the same index checks, then a
                // DeliveryTask records the result.
                mDeliveryBroadcast = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int messageNo = intent.getIntExtra("messageNo", 0);
                        int i = messageNo;
                        int contactNo = intent.getIntExtra("contactNo", 0);
                        int j = contactNo;
                        int resultCode = getResultCode();
                        String errorMessage = intent.getStringExtra("errorMessage");
                        if (i < 0 || i >= mGroupMessages.size() || j < 0 || j >= mGroupMessages.get(i).rawContacts.size()) {
                            return;
                        }
                        int errorCode = 0;
                        try {
                            errorCode = intent.getExtras().getInt("errorCode");
                        }
                        catch (Exception e) {}

                        new DeliveryTask(i, j, resultCode, errorCode, errorMessage).execute();
                    }
                };

                // The whole pass, including the waits for late reports, runs between beginAccess
                // and endAccess.
                AccessSemaphore semaphore = new AccessSemaphore();
                semaphore.beginAccess();
                Log.d("SendSMSService", "begin Semaphore Access sendThread");
                Message msg1 = new Message();
                msg1.what = 4;
                // Posted first so the handler resets its progress count before any result arrives.
                mHandler.sendMessage(msg1);
                ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(SendSMSService.this);
                db.deleteSMSTimeStampADayAgo();
                mAppsCategory = CommonUtil.getPluginAppsCategory(SendSMSService.this);
                mCurrentAppId = 0;
                // The per-account cap passed to each carrier account created below.
                int maxCount = CommonUtil.getSMSOutgoingCheckMaxCount(SendSMSService.this);
                mSendServiceConnection = null;
                mSendService = null;
                messageService = new MessageService(SendSMSService.this);
                messageService.setMessageSentBoardcast(mBroadcast);
                Boolean enableReceiveDelivery = false;
                if (AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSService.this)) {
                    messageService.setMessageDeliveryBoardcast(mDeliveryBroadcast);
                    enableReceiveDelivery = true;
                }
                boolean enableCarrier = true;
                if (enableCarrier) {
                    Log.d("SendSMSService", "Enable Carrier");
                    // The default account "0" is only added when the app holds the write-SMS
                    // permission flag. Plugin accounts "1", "2" and so on are added for each
                    // non-null category after index 0.
                    if (MyApp.has_write_sms_permission) {
                        MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(SendSMSService.this, 0, "0", maxCount);
                        carrier.setDefault(true);
                        carrier.setReceiveDelivery(enableReceiveDelivery);
                        messageService.addServiceAccount(carrier);
                    }
                    int idx = 1;
                    for (; idx < mAppsCategory.length; idx++) {
                        if (mAppsCategory[idx] != null || idx == 0) {
                            MessageServiceAccountCarrier pluginApp = new MessageServiceAccountCarrier(SendSMSService.this, 0, String.format(Locale.US, "%d", idx), maxCount);
                            pluginApp.setCategory(mAppsCategory[idx]);
                            pluginApp.setReceiveDelivery(enableReceiveDelivery);
                            messageService.addServiceAccount(pluginApp);
                        }
                    }
                }
                messageService.start();
                Boolean sentSMS, sentEmail;
                sentSMS = false;
                // True before the first contact; each attempt clears it.
                mCanSendNext = true;
                mSentFail = 0;
                mSentSucceed = 0;
                // Used to decrypt the stored mail password for each email.
                SAKeyStore keyStore = new SAKeyStore();
                Boolean enableSendMail = AppSharedPrefs.getEnableSendMail(SendSMSService.this);
                Boolean canUseMultiSIM = false;
                List<Integer> simSubscriptionIds = new ArrayList<Integer>();
                // Multi-SIM use needs a non-Play build, the phone-state permission (0 is
                // PERMISSION_GRANTED) and more than one active subscription. The ids are kept in
                // the order the subscription list gives them, for the slot lookup below.
                if (!MyApp.is_google_play_version && checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(SendSMSService.this);
                    List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (infoList != null && infoList.size() > 1) {
                        canUseMultiSIM = true;
                        for (int i = 0; i < infoList.size(); i++){
                            simSubscriptionIds.add(infoList.get(i).getSubscriptionId());
                        }
                    }
                }
                // 0 = default SIM, -1 = random SIM per message, 1 or 2 = fixed slot
                int simSlot = 0;
                String simSlotOption = "default";
                if (!MyApp.is_google_play_version && canUseMultiSIM) {
                    // Preference values other than default, random, 1 and 2 leave simSlot at 0.
                    simSlotOption = AppSharedPrefs.getSimSlotOption(SendSMSService.this);
                    if (simSlotOption.compareToIgnoreCase("default") == 0) {
                        simSlot = 0;
                    } else if (simSlotOption.compareToIgnoreCase("random") == 0) {
                        simSlot = -1;
                    } else if (simSlotOption.compareToIgnoreCase("1") == 0) {
                        simSlot = 1;
                    } else if (simSlotOption.compareToIgnoreCase("2") == 0) {
                        simSlot = 2;
                    }
                }
                Random r = new Random();
                String messageBody, emailBody, subject;
                int i = 0;
                int j = 0;
                Date nextSendDate = null;
                Boolean multiWay = false;
                // The group loop stops when a later start date is set, a stop is requested, or
                // another run owns the task. i keeps its value after the loop for the end log.
                for (; nextSendDate == null && !mStopNow && !multiWay && i < mGroupMessages.size(); i++)
                {
                    // The group's pre-message list is prepared before its contacts are processed.
                    mGroupMessages.get(i).loadPreMessages();
                    for (j = 0; nextSendDate == null && !mStopNow && j < mGroupMessages.get(i).rawContacts.size(); j++) {
                        // Contacts already sent (-1) count as successes. They are skipped unless
                        // they have a pre-message index whose result is not -1, in which case only
                        // the pre-message is sent again. Contacts with any other non-zero code
                        // count as failures and are skipped; only 0 is actually sent.
                        if(mGroupMessages.get(i).rawContacts.get(j).resultCode == -1){
                            mSentSucceed ++;
                            if (mGroupMessages.get(i).rawContacts.get(j).preMessageIndex == 0 ||
                                    (mGroupMessages.get(i).rawContacts.get(j).preMessageIndex > 0 &&
                                            mGroupMessages.get(i).rawContacts.get(j).preResultCode == -1)) {
                                continue;
                            }
                        }
                        else if (mGroupMessages.get(i).rawContacts.get(j).resultCode != 0) {
                            mSentFail ++;
                            continue;
                        }
                        // another service instance has taken over this task
                        String taskSendServiceId = db.getTaskSendServiceId(mTask.mTaskId);
                        if (taskSendServiceId != null && mIdentifier != null && taskSendServiceId.compareTo(mIdentifier) == 0) {
                            multiWay = false;
                        }
                        else {
                            multiWay = true;
                        }
                        if (multiWay) {
                            Log.d("SendSMSService", "Duplicated SendSMSService, exit.");
                            break;
                        }
                        int taskStatus = db.getTaskStatus(mTask.mTaskId);
                        // Status 9 or -2 stops the pass. mStopNow ends both loops at their next
                        // check and skips the end-of-pass waits.
                        if ( taskStatus == 9 || taskStatus == -2) {
                            Log.d("SendSMSService", "Task stoped or deleted, exit.");
                            mStopNow = true;
                            continue;
                        }
                        // A non-null date ends both loops, and the pass later posts 10 to
                        // reschedule.
                        nextSendDate = nextDatetoSend();
                        if (nextSendDate != null) {
                            Log.d("SendSMSService", "nextSendDate is not null, exit");
                            continue;
                        }
                        String preMessage = "";
                        int preMessageIndex = 0;
                        // The group's triggered pre-message is used when enabled. A contact that
                        // already has an index keeps that one, so a resend repeats the same text.
                        if (mGroupMessages.get(i).preMessageEnabled()) {
                            preMessageIndex = mGroupMessages.get(i).preMessageTriggeredIndex();
                            preMessage = mGroupMessages.get(i).getPreMessageWithIndex(preMessageIndex);
                        }
                        if (mGroupMessages.get(i).rawContacts.get(j).preMessageIndex > 0) {
                            preMessageIndex = mGroupMessages.get(i).rawContacts.get(j).preMessageIndex;
                            preMessage = mGroupMessages.get(i).getPreMessageWithIndex(preMessageIndex);
                        }
                        String finalPreMessage = new String(preMessage);

                        String rawMessageFromSheet = "";
                        String rawEmailMessageFromSheet = "";
                        // Per-row Message and EmailMessage columns override the group texts when
                        // they are not empty.
                        for (int ii = 0; ii < mGroupMessages.get(i).columnHeaders.size(); ii++) {
                            String header = mGroupMessages.get(i).columnHeaders.get(ii);
                            if (header.equalsIgnoreCase("Message")) {
                                rawMessageFromSheet = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(ii);
                            }
                            if (header.equalsIgnoreCase("EmailMessage")) {
                                rawEmailMessageFromSheet = mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(ii);
                            }
                        }
                        if (rawMessageFromSheet.length() > 0) {
                            messageBody = new String(rawMessageFromSheet);
                        }
                        else {
                            messageBody = new String(mGroupMessages.get(i).rawMessage);
                        }
                        // Tags are collected from the SMS and pre-message text together. Each tag
                        // is replaced, ignoring case, first by a define with a matching label and
                        // then by a column with a matching header, both compared with spaces
                        // ignored. Pattern.quote and Matcher.quoteReplacement keep regex
                        // characters and "$" literal. Example: "Hi {Name}" with a Name column
                        // holding "Ann" gives "Hi Ann".
                        String[] tags = CommonUtil.getAllTags(messageBody + " " + finalPreMessage);
                        for (int k = 0; k < tags.length; k++) {
                            if (mGroupMessages.get(i).rawDefines.size() > 0) {
                                for (int l = 0; l < mGroupMessages.get(i).rawDefines.size(); l++) {
                                    if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(l).label, tags[k]) == 0) {
                                        messageBody = messageBody.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                        finalPreMessage = finalPreMessage.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                    }
                                }
                            }
                            for (int l = 0; l < mGroupMessages.get(i).columnHeaders.size(); l++) {
                                if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(l), tags[k]) == 0) {
                                    messageBody = messageBody.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
                                    finalPreMessage = finalPreMessage.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
                                }
                            }
                        }
                        mMessageBody = messageBody;
                        if (rawEmailMessageFromSheet.length() > 0) {
                            emailBody = new String(rawEmailMessageFromSheet);
                        }
                        else {
                            emailBody = new String(mGroupMessages.get(i).rawEmailMessage);
                        }
                        // A blank email text falls back to the resolved SMS text. Otherwise its
                        // own tags are resolved in the same way.
                        if (emailBody.trim().length() == 0) {
                            emailBody = messageBody;
                        }
                        else {
                            tags = CommonUtil.getAllTags(emailBody);
                            for (int k = 0; k < tags.length; k++) {
                                if (mGroupMessages.get(i).rawDefines.size() > 0) {
                                    for (int l = 0; l < mGroupMessages.get(i).rawDefines.size(); l++) {
                                        if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(l).label, tags[k]) == 0) {
                                            emailBody = emailBody.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                        }
                                    }
                                }
                                for (int l = 0; l < mGroupMessages.get(i).columnHeaders.size(); l++) {
                                    if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(l), tags[k]) == 0) {
                                        emailBody = emailBody.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
                                    }
                                }
                            }
                        }
                        mEmailBody = emailBody;
                        // Subject tags are replaced using the last tag list built: the email tags
                        // when the email text was not blank, else the SMS and pre-message tags. An
                        // empty subject becomes "New message".
                        subject = mGroupMessages.get(i).rawSubject;
                        if (subject == null || subject.length() == 0) {
                            subject = "New message";
                        }
                        else {
                            subject = new String(subject);
                            for (int k = 0; k < tags.length; k++) {
                                if (mGroupMessages.get(i).rawDefines.size() > 0) {
                                    for (int l = 0; l < mGroupMessages.get(i).rawDefines.size(); l++) {
                                        if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(l).label, tags[k]) == 0) {
                                            subject = subject.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                        }
                                    }
                                }
                                for (int l = 0; l < mGroupMessages.get(i).columnHeaders.size(); l++) {
                                    if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(l), tags[k]) == 0) {
                                        subject = subject.replaceAll("(?i)\\{" + Pattern.quote(tags[k]) + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
                                    }
                                }
                            }
                        }

                        mMessagePhoneNumber = mGroupMessages.get(i).rawContacts.get(j).mobile;
                        // Slot 1 is recorded until a real slot is chosen below. Results recorded
                        // before that, such as duplicate, quota or blocked, carry 1.
                        mGroupMessages.get(i).rawContacts.get(j).simSlot = 1;
                        sentSMS = false;
                        // The indexes and the flag are set together under the same lock
                        // ReceiveTask uses, so each report is matched against the contact
                        // currently in flight.
                        synchronized (SendInBackGroundThread.this) {
                            mCurrentI = i;
                            mCurrentJ = j;
                            mCanSendNext = false;
                        }
                        Log.d("SendSMSService", "message=" + mMessageBody);
                        Log.d("SendSMSService", "mobile=" + mMessagePhoneNumber);
                        Log.d("SendSMSService", "MyApp.upgradedToPro=" + MyApp.upgradedToPro);
                        if (mMessagePhoneNumber != null && mMessagePhoneNumber.length() > 0) {
                            // Skipped contacts get an immediate result: 99 when the duplicate
                            // check is on and this number already got this exact text; 96 in the
                            // limited build with no quota left; 98 when isDNCNumber accepts the
                            // number. Each records a result row, counts a failure, posts 5 and
                            // moves on without sending email.
                            if (mGroupMessages.get(i).rawContacts.get(j).resultCode != -1 && AppSharedPrefs.getSentSMSCheckDuplicates(SendSMSService.this) && db.sentSMS_Exist(mMessagePhoneNumber, mMessageBody)) {
                                mCanSendNext = true;
                                mGroupMessages.get(i).rawContacts.get(j).resultCode = 99;
                                mGroupMessages.get(i).rawContacts.get(j).resultMessage = "Duplicated";
                                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                                mSentFail++;

                                db.createSendResult(mTaskId,
                                        i,
                                        j,
                                        mGroupMessages.get(i).rawContacts.get(j).resultCode,
                                        mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                        mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
                                        null,
                                        mGroupMessages.get(i).rawContacts.get(j).resultMessage,
                                        mGroupMessages.get(i).rawContacts.get(j).simSlot);
                                notifySendResult(mGroupMessages.get(i).rawContacts.get(j).mobile, messageBody, mGroupMessages.get(i).rawContacts.get(j).resultCode);
                                Log.d("SendSMSService", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + mGroupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + mGroupMessages.get(i).rawContacts.get(j).resultMessage);
                                continue;
                            }
                            else if (MyApp.isLite() && !MyApp.upgradedToPro && AppSharedPrefs.getTotalSMSLimit(SendSMSService.this) == 0) {
                                mCanSendNext = true;
                                mGroupMessages.get(i).rawContacts.get(j).resultCode = 96;
                                mGroupMessages.get(i).rawContacts.get(j).resultMessage = "No quota";
                                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                                mSentFail++;

                                db.createSendResult(mTaskId,
                                        i,
                                        j,
                                        mGroupMessages.get(i).rawContacts.get(j).resultCode,
                                        mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                        mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
                                        null,
                                        mGroupMessages.get(i).rawContacts.get(j).resultMessage,
                                        mGroupMessages.get(i).rawContacts.get(j).simSlot);
                                notifySendResult(mGroupMessages.get(i).rawContacts.get(j).mobile, messageBody, mGroupMessages.get(i).rawContacts.get(j).resultCode);
                                Log.d("SendSMSService", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + mGroupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + mGroupMessages.get(i).rawContacts.get(j).resultMessage);
                                continue;
                            }
                            else if (db.isDNCNumber(mMessagePhoneNumber)) {
                                mCanSendNext = true;
                                mGroupMessages.get(i).rawContacts.get(j).resultCode = 98;
                                mGroupMessages.get(i).rawContacts.get(j).resultMessage = "Blocked";
                                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                                mSentFail++;

                                db.createSendResult(mTaskId,
                                        i,
                                        j,
                                        mGroupMessages.get(i).rawContacts.get(j).resultCode,
                                        mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                        mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
                                        null,
                                        mGroupMessages.get(i).rawContacts.get(j).resultMessage,
                                        mGroupMessages.get(i).rawContacts.get(j).simSlot);
                                notifySendResult(mGroupMessages.get(i).rawContacts.get(j).mobile, messageBody, mGroupMessages.get(i).rawContacts.get(j).resultCode);
                                Log.d("SendSMSService", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + mGroupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + mGroupMessages.get(i).rawContacts.get(j).resultMessage);
                                continue;
                            }
                            else {
                                // simSlot -1 picks 1 or 2 at random for each message, 1 or 2 fixes
                                // the slot, and 0 keeps slot 1. The subscription id is only added
                                // when that many SIMs were found.
                                int simCardSlot = 1;
                                if (simSlot == -1) {
                                    simCardSlot = r.nextInt(2)+1;
                                }
                                else if (simSlot > 0) {
                                    simCardSlot = simSlot;
                                }
                                mGroupMessages.get(i).rawContacts.get(j).simSlot = simCardSlot;
                                Map<String, Object> obj = new HashMap<>();
                                obj.put("messageNo", i);
                                obj.put("contactNo", j);
                                obj.put("message", messageBody);
                                if (simCardSlot > 0 && simSubscriptionIds.size() > simCardSlot-1) {
                                    obj.put("simSubscriptionId", simSubscriptionIds.get(simCardSlot-1));
                                }
                                // The pre-message text and index are cleared first, so
                                // ReceiveTask's text comparison only matches a pre-message sent
                                // for this attempt.
                                mGroupMessages.get(i).rawContacts.get(j).preMessage = "";
                                mGroupMessages.get(i).rawContacts.get(j).preMessageIndex = 0;
                                boolean preSent = true;
                                if (finalPreMessage != null && finalPreMessage.length() > 0) {
                                    mGroupMessages.get(i).rawContacts.get(j).preMessageIndex = preMessageIndex;
                                    mGroupMessages.get(i).rawContacts.get(j).preMessage = finalPreMessage;
                                    Map<String, Object> preObj = new HashMap<>();
                                    preObj.put("messageNo", i);
                                    preObj.put("contactNo", j);
                                    preObj.put("message", finalPreMessage);
                                    if (simCardSlot > 0 && simSubscriptionIds.size() > simCardSlot-1) {
                                        preObj.put("simSubscriptionId", simSubscriptionIds.get(simCardSlot-1));
                                    }
                                    // The pre-message is sent before the main message, with the
                                    // same contact indexes in its extras.
                                    preSent = messageService.sendMessage(
                                            mMessagePhoneNumber,
                                            finalPreMessage,
                                            preObj,
                                            false);
                                    // The account that sent it is stored on the contact and in the
                                    // send result row.
                                    MessageServiceAccount account = messageService.getCurrentAccount();
                                    if (account != null) {
                                        mGroupMessages.get(i).rawContacts.get(j).serviceType = String.format(Locale.US, "%d", account.getAccountType());
                                        mGroupMessages.get(i).rawContacts.get(j).serviceAccount = account.getAccount();
                                        db.updateSendResultService(
                                                mTaskId,
                                                i,
                                                j,
                                                mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                                mGroupMessages.get(i).rawContacts.get(j).serviceAccount);
                                    }
                                    // A failed send call records the pre-message failure at once
                                    // and lets the main message follow without waiting.
                                    if (preSent == false) {
                                        mCanSendNext = true;
                                        mGroupMessages.get(i).rawContacts.get(j).preResultCode = messageService.getLastErrorCode();
                                        mGroupMessages.get(i).rawContacts.get(j).preResultMessage = messageService.getLastError();
                                        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                        mGroupMessages.get(i).rawContacts.get(j).preSendTimeStamp = timeStamp;
                                        Log.d("SendSMSService", "send PreMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + mGroupMessages.get(i).rawContacts.get(j).preResultCode + " errorMessage=" + mGroupMessages.get(i).rawContacts.get(j).preResultMessage);
                                    }
                                    else {
                                        Log.d("SendSMSService", "send PreMessage ok, messageNo=" + i + ",contactNo=" + j);
                                    }
                                    // The delay before the main message is a random value in [min,
                                    // max) ms, or min when min >= max, times the number of SMS
                                    // parts. Example: min 3000, max 5000 and 2 parts give between
                                    // 6000 and 9998 ms. Only whole seconds are slept, with a
                                    // heartbeat every 30.
                                    int waitTimeToSendNext = 0;
                                    if (mMinSpeed >= mMaxSpeed) {
                                        waitTimeToSendNext = mMinSpeed;
                                    }
                                    else {
                                        waitTimeToSendNext = r.nextInt(mMaxSpeed - mMinSpeed) + mMinSpeed;
                                    }
                                    SmsManager smsManager = SmsManager.getDefault();
                                    ArrayList<String> parts = smsManager.divideMessage(finalPreMessage);
                                    if (parts != null && parts.size() > 0) {
                                        waitTimeToSendNext = waitTimeToSendNext * parts.size();
                                    }
                                    if (!preSent) {
                                        waitTimeToSendNext = 0;
                                    }
                                    Log.d("SendSMSService", "premessage begin wait " + waitTimeToSendNext + "ms");
                                    int ii = 0;
                                    for (; ii < waitTimeToSendNext / 1000; ii++) {
                                        doSomeWork(1000);
                                        if((ii+1)%30 == 0 ) {
                                            db.heartBeat(mTask.mTaskId);
                                        }
                                    }
                                    Log.d("SendSMSService", "premessage end wait " + waitTimeToSendNext + "ms");
                                    ii = 0;
                                    // Then up to 60 more seconds are spent waiting for the
                                    // pre-message report.
                                    for (; mCanSendNext == false && ii < 60; ii++) {
                                        doSomeWork(1000);
                                        if ((ii+1)%30 == 0) {
                                            db.heartBeat(mTask.mTaskId);
                                        }
                                    }
                                    if (mCanSendNext == false) {
                                        Log.d("SendSMSService", "wait for premessage send result timeout");
                                    }
                                    // The flag is cleared again for the main message.
                                    mCanSendNext = false;
                                }
                                // For a contact whose main message already succeeded, only the
                                // pre-message was needed.
                                if (mGroupMessages.get(i).rawContacts.get(j).resultCode == -1) {
                                    continue;
                                }
                                else {
                                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                    mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                                    // An empty SMS text counts as sent without sending anything,
                                    // so rows that only need an email succeed on the SMS side.
                                    if (TextUtils.isEmpty(messageBody.trim())) {
                                        sentSMS = true;
                                        mCanSendNext = true;
                                        mGroupMessages.get(i).rawContacts.get(j).resultCode = -1;
                                        mGroupMessages.get(i).rawContacts.get(j).resultMessage = "";
                                        mSentSucceed++;
                                        db.createSendResult(mTaskId,
                                            i,
                                            j,
                                            mGroupMessages.get(i).rawContacts.get(j).resultCode,
                                            mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                            mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
                                            null,
                                            mGroupMessages.get(i).rawContacts.get(j).resultMessage,
                                            mGroupMessages.get(i).rawContacts.get(j).simSlot,
                                            mGroupMessages.get(i).rawContacts.get(j).preMessageIndex,
                                            mGroupMessages.get(i).rawContacts.get(j).preResultCode,
                                            mGroupMessages.get(i).rawContacts.get(j).preSendTimeStamp,
                                            mGroupMessages.get(i).rawContacts.get(j).preResultMessage);
                                        Log.d("SendSMSService", "sendMessage ok, messageNo=" + i + ",contactNo=" + j + " resultCode=" + mGroupMessages.get(i).rawContacts.get(j).resultCode + " message is empty");
                                    }
                                    else {
                                        // A true result counts nothing yet. ReceiveTask counts the
                                        // outcome when the sent report arrives.
                                        boolean sent = messageService.sendMessage(
                                                mMessagePhoneNumber,
                                                messageBody,
                                                obj);
                                        MessageServiceAccount account = messageService.getCurrentAccount();
                                        if (account != null) {
                                            mGroupMessages.get(i).rawContacts.get(j).serviceType = String.format(Locale.US, "%d", account.getAccountType());
                                            mGroupMessages.get(i).rawContacts.get(j).serviceAccount = account.getAccount();
                                            db.updateSendResultService(
                                                    mTaskId,
                                                    i,
                                                    j,
                                                    mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                                    mGroupMessages.get(i).rawContacts.get(j).serviceAccount);
                                        }
                                        // A false result is recorded at once with the service's
                                        // last error code and text, counted as a failure and
                                        // reported.
                                        if (sent == false) {
                                            mCanSendNext = true;
                                            mGroupMessages.get(i).rawContacts.get(j).resultCode = messageService.getLastErrorCode();
                                            mGroupMessages.get(i).rawContacts.get(j).resultMessage = messageService.getLastError();
                                            timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                            mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                                            mSentFail++;
                                            db.createSendResult(mTaskId,
                                                    i,
                                                    j,
                                                    mGroupMessages.get(i).rawContacts.get(j).resultCode,
                                                    mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                                    mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
                                                    null,
                                                    mGroupMessages.get(i).rawContacts.get(j).resultMessage,
                                                    mGroupMessages.get(i).rawContacts.get(j).simSlot,
                                                    mGroupMessages.get(i).rawContacts.get(j).preMessageIndex,
                                                    mGroupMessages.get(i).rawContacts.get(j).preResultCode,
                                                    mGroupMessages.get(i).rawContacts.get(j).preSendTimeStamp,
                                                    mGroupMessages.get(i).rawContacts.get(j).preResultMessage);
                                            notifySendResult(mGroupMessages.get(i).rawContacts.get(j).mobile, messageBody, mGroupMessages.get(i).rawContacts.get(j).resultCode);
                                            Log.d("SendSMSService", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + mGroupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + mGroupMessages.get(i).rawContacts.get(j).resultMessage);
                                        } else {
                                            Log.d("SendSMSService", "sendMessage ok, messageNo=" + i + ",contactNo=" + j);
                                        }
                                        // an SMS attempt was made, whether it succeeded or not
                                        sentSMS = true;
                                    }
                                }
                            }
                        }
                        else {
                            // With no number nothing is sent and there is no wait; the email step
                            // below may still handle the contact.
                            sentSMS = false;
                            mCanSendNext = true;
                        }
                        String emailAddress = mGroupMessages.get(i).rawContacts.get(j).emailaddress;
                        if (emailAddress == null) {
                            emailAddress = "";
                        }
                        emailAddress = emailAddress.trim();
                        // A non-zero email result means an earlier attempt exists, so it is
                        // neither repeated nor treated as missing.
                        sentEmail = mGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0;
                        // Email is tried once per contact when there is an address and email
                        // sending is on. nError ends as -1 on success, 1 for missing credentials
                        // or host, 2 when the password cannot be decrypted, 3 when send() returns
                        // false, 4 on a rejected login, and 5 on any other exception.
                        if (mGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode == 0 && emailAddress.length() > 0 && enableSendMail) {
                            String error = "";
                            int nError = 0;
                            String mailusername = AppSharedPrefs.getMailAccountUserName(SendSMSService.this);
                            String mailpwd = AppSharedPrefs.getMailAccountPassword(SendSMSService.this);
                            String unsecretMailPwd = "";
                            if (mailusername.length() == 0 || mailpwd.length() == 0) {
                                nError = 1;
                                error = "Empty username or password";
                            }
                            else {
                                try {
                                    String decreptedString = keyStore.decryptString("key_mailpassword", mailpwd, SendSMSService.this);
                                    unsecretMailPwd = decreptedString;
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    nError = 2;
                                    error = "Failed to decrypt password";
                                }
                            }
                            if (nError == 0) {
                                SAMail sendmail = new SAMail(mailusername, unsecretMailPwd);
                                int emailAccountType = AppSharedPrefs.getMailAccountType(SendSMSService.this);
                                // Account type 0 keeps SAMail's own host settings, and types 1 and
                                // 2 use fixed hosts. Any other type needs a host and a non-zero
                                // port from preferences.
                                if (emailAccountType == 0) {
                                    sendmail.setFrom(mailusername);
                                }
                                else if (emailAccountType == 1) {
                                    // outlook
                                    sendmail.setHost("smtp-mail.outlook.com");
                                    sendmail.setPort("587");
                                    sendmail.setFrom(mailusername);
                                    sendmail.setEnableSSL(false);
                                }
                                else if (emailAccountType == 2) {
                                    sendmail.setHost("smtp.sendgrid.net");
                                    String sendgridUserName = AppSharedPrefs.getMailAccountMailAddress(SendSMSService.this);
                                    if (sendgridUserName == null) {
                                        sendgridUserName = mailusername;
                                    }
                                    sendmail.setFrom(sendgridUserName);
                                }
                                else {
                                    String emailAccountHostName = AppSharedPrefs.getMailAccountHostName(SendSMSService.this);
                                    int emailAccountPort = AppSharedPrefs.getMailAccountPort(SendSMSService.this);
                                    String emailAccountMailAddress = AppSharedPrefs.getMailAccountMailAddress(SendSMSService.this);
                                    if (emailAccountMailAddress == null) {
                                        emailAccountMailAddress = mailusername;
                                    }
                                    Boolean mailSSL = AppSharedPrefs.getMailAccountEnableSSL(SendSMSService.this);
                                    Boolean mailTLS = AppSharedPrefs.getMailAccountEnableTLS(SendSMSService.this);
                                    if (emailAccountHostName != null && emailAccountHostName.length() != 0 && emailAccountPort != 0) {
                                        sendmail.setHost(emailAccountHostName);
                                        sendmail.setPort(String.format(Locale.US, "%d", emailAccountPort));
                                        sendmail.setFrom(emailAccountMailAddress);
                                        sendmail.setEnableSSL(mailSSL);
                                        sendmail.setEnableTLS(mailTLS);
                                    }
                                    else {
                                        nError = 1;
                                        error = "Empty hostname or port";
                                    }
                                }
                                if ( nError == 0 ) {
                                    // Several addresses from the row, joined with newlines, all go
                                    // to one mail.
                                    String[] addresses = emailAddress.split("[\n]");
                                    sendmail.setTo(addresses);
                                    sendmail.setSubject(subject);
                                    sendmail.setBody(mEmailBody);
                                    // Preset to 4 so a rejected login, whose catch leaves it
                                    // unchanged, reports 4.
                                    nError = 4;
                                    try {
                                        boolean sentok = sendmail.send();
                                        if (sentok)
                                            nError = -1;
                                        else {
                                            nError = 3;
                                            error = "Failed to send email";
                                        }
                                    }
                                    catch (AuthenticationFailedException authExcept) {
                                        error = "Username and password are not accepted.";
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("SendSMSService", "e.getLocalizedMessage() = " + e.getLocalizedMessage());
                                        nError = 5;
                                        error = e.getLocalizedMessage();
                                    }
                                }
                            }
                            mGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode = nError;
                            mGroupMessages.get(i).rawContacts.get(j).sendEmailResultMessage = error;
                            // When a send result row exists the email result is added to it.
                            // Otherwise an email-only row is created with its own time stamp.
                            List<SMSSendResultObject> smsSendResultObjectList = db.fetchSendResults(mTaskId, i, j);
                            if (smsSendResultObjectList != null && smsSendResultObjectList.size() > 0) {
                                db.updateSendEmailResult(mTaskId, i, j, nError, error);
                            }
                            else {
                                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                                db.createSendEmailResult(mTaskId, i, j, nError, error, timeStamp);
                            }
                            sentEmail = true;
                        }
                        // With neither an SMS attempt nor an email, the contact is recorded as 97
                        // "No recipient" and counted as a failure.
                        if (!sentSMS && !sentEmail) {
                            mGroupMessages.get(i).rawContacts.get(j).resultCode = 97;
                            mGroupMessages.get(i).rawContacts.get(j).resultMessage = "No recipient";
                            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                            mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                            mSentFail++;
                            db.createSendResult(mTaskId,
                                i,
                                j,
                                mGroupMessages.get(i).rawContacts.get(j).resultCode,
                                mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
                                null,
                                mGroupMessages.get(i).rawContacts.get(j).resultMessage,
                                mGroupMessages.get(i).rawContacts.get(j).simSlot);
                            notifySendResult(mGroupMessages.get(i).rawContacts.get(j).mobile, messageBody, mGroupMessages.get(i).rawContacts.get(j).resultCode);
                            continue;
                        }
                        else if (sentSMS) {
                            // The wait after an SMS is the same random delay times parts as for
                            // the pre-message, or zero for an empty text, followed by up to 120 s
                            // for the report. A timeout only logs: the contact keeps resultCode 0,
                            // and the end-of-pass wait gives its report more time.
                            int speed = 0;
                            if (mMinSpeed >= mMaxSpeed) {
                                speed = mMinSpeed;
                            }
                            else {
                                speed = r.nextInt(mMaxSpeed - mMinSpeed) + mMinSpeed;
                            }
                            SmsManager smsManager = SmsManager.getDefault();
                            ArrayList<String> parts = smsManager.divideMessage(messageBody);
                            if (parts != null && parts.size() > 0) {
                                speed = speed * parts.size();
                            }
                            if (TextUtils.isEmpty(messageBody.trim())) {
                                speed = 0;
                            }
                            Log.d("SendSMSService", "begin wait " + speed + "ms");
                            int ii = 0;
                            for (; ii < speed / 1000; ii++) {
                                doSomeWork(1000);
                                if((ii+1)%30 == 0 ) {
                                    db.heartBeat(mTask.mTaskId);
                                }
                            }
                            Log.d("SendSMSService", "end wait " + speed + "ms, canSendNext=" + String.valueOf(mCanSendNext));
                            ii = 0;
                            for (; mCanSendNext == false && ii < 120; ii++) {
                                doSomeWork(1000);
                                if ((ii+1)%30 == 0) {
                                    db.heartBeat(mTask.mTaskId);
                                }
                            }
                            if (mCanSendNext == false) {
                                Log.d("SendSMSService", "wait for send result timeout");
                            }
                            Log.d("SendSMSService", "end j=" + j);
                        }
                        // A heartbeat after every contact keeps the task row marked alive.
                        db.heartBeat(mTask.mTaskId);
                    }
                }
                Log.d("SendSMSService", "end i=" + i + ",j=" + j);
                messageService.end();
                if (messageService.messageSentBoardcastIsRegistered()) {
                    // With a later start date the pass waits 10 × 30 s for outstanding sent
                    // reports. After a stop it does not wait. Otherwise it waits in 30 s steps
                    // while contacts are still unsent: at least 10 steps, or one per unsent
                    // contact when there are more, leaving early once none remain. Example: 3
                    // unsent give up to 300 s, and 25 give up to 750 s.
                    if (nextSendDate != null) {
                        int ii = 0;
                        for (; ii < 10; ii++) {
                            doSomeWork(30000);
                            db.heartBeat(mTask.mTaskId);
                        }
                    }
                    else if (mStopNow) {

                    }
                    else {
                        int unsentCount = getUnsentCount();
                        int ii = 0;
                        if (unsentCount > 0) {
                            Log.d("SendSMSService", "unsentCount = " + unsentCount);
                            if (unsentCount <= 10) {
                                unsentCount = 10;
                            }
                            Log.d("SendSMSService", "begin wait " + unsentCount * 30 + "s");
                            for (; !mStopNow && ii < unsentCount; ii++) {
                                doSomeWork(30000);
                                db.heartBeat(mTask.mTaskId);
                                if (getUnsentCount() == 0) {
                                    break;
                                }
                            }
                            Log.d("SendSMSService", "end wait " + unsentCount * 30 + "s");
                        }
                    }
                    messageService.unregisterMessageSentBoardcast(SendSMSService.this);
                }
                if (messageService.messageDeliveryBoardcastIsRegistered()) {
                    // For delivery reports it waits 20 × 30 s after a reschedule. Otherwise it
                    // waits one 30 s step per undelivered contact and then, if some remain, one 60
                    // s step per remaining contact, each leaving early when all reports have
                    // arrived.
                    if (AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSService.this)) {
                        if (nextSendDate != null) {
                            int ii = 0;
                            for (; ii < 20; ii++) {
                                doSomeWork(30000);
                                db.heartBeat(mTask.mTaskId);
                            }
                        }
                        else if (mStopNow) {

                        }
                        else {
                            int unDeliveriedCount = getUndeliveriedCount();
                            int ii = 0;
                            if (unDeliveriedCount > 0) {
                                Log.d("SendSMSService", "unUndeliveriedCount = " + unDeliveriedCount);
                                Log.d("SendSMSService", "begin wait " + unDeliveriedCount * 30 + "s");
                                for (; !mStopNow && ii < unDeliveriedCount; ii++) {
                                    doSomeWork(30000);
                                    db.heartBeat(mTask.mTaskId);
                                    if (getUndeliveriedCount() == 0) {
                                        break;
                                    }
                                }
                                Log.d("SendSMSService", "end wait " + unDeliveriedCount * 30 + "s");
                            }
                            ii = 0;
                            unDeliveriedCount = getUndeliveriedCount();
                            if (unDeliveriedCount > 0) {
                                Log.d("SendSMSService", "unUndeliveriedCount = " + unDeliveriedCount);
                                Log.d("SendSMSService", "begin wait " + unDeliveriedCount * 30 + "s");
                                for (; !mStopNow && ii < unDeliveriedCount; ii++) {
                                    doSomeWork(30000);
                                    db.heartBeat(mTask.mTaskId);
                                    doSomeWork(30000);
                                    db.heartBeat(mTask.mTaskId);
                                    if (getUndeliveriedCount() == 0) {
                                        break;
                                    }
                                }
                                Log.d("SendSMSService", "end wait " + unDeliveriedCount * 30 + "s");
                            }
                        }
                    }
                    messageService.unregisterMessageDeliveryBoardcast(SendSMSService.this);
                }
                semaphore.endAccess();
                Log.d("SendSMSService", "end Semaphore Access sendThread");
                // Another run owns the task, so 200 ends this job without finishing the task.
                if (multiWay) {
                    Message msg = new Message();
                    msg.what = 200;
                    mHandler.sendMessage(msg);
                }
                else {
                    // A final 30 s pause lets late reports land. The counters are then rebuilt
                    // from the contacts: -1 is a success, any other non-zero code a failure, and 0
                    // is not counted.
                    doSomeWork(30000);
                    db.heartBeat(mTask.mTaskId);
                    mSentFail = 0;
                    mSentSucceed = 0;
                    for (i = 0; i < mGroupMessages.size(); i++) {
                        for (j = 0; j < mGroupMessages.get(i).rawContacts.size(); j++) {
                            if (mGroupMessages.get(i).rawContacts.get(j).resultCode == -1) {
                                mSentSucceed++;
                            } else if (mGroupMessages.get(i).rawContacts.get(j).resultCode != 0) {
                                mSentFail++;
                            }
                        }
                    }
                    // 10 reschedules the task for the next allowed time; 6 decides between a
                    // resend and saving the results.
                    if (nextSendDate != null) {
                        Message msg = new Message();
                        msg.what = 10;
                        msg.obj = nextSendDate;
                        mHandler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.what = 6;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } //SendThread

        /**
         * Records one delivery report on its contact and, when a send result row exists for that
         * contact, in the database. It runs on the AsyncTask background thread.
         */
        class DeliveryTask extends AsyncTask {

            private int mTaskI;
            private int mTaskJ;
            private int mTaskErrorCode;
            private String mTaskErrorMessage;
            private int mTaskResultCode;

            public DeliveryTask(int taskI, int taskJ, int resultCode, int errorCode,
                                String errorMessage) {
                mTaskI = taskI;
                mTaskJ = taskJ;
                mTaskErrorCode = errorCode;
                mTaskErrorMessage = errorMessage;
                mTaskResultCode = resultCode;
            }

            private int doSomeWork(int millis) {


                int result = 0;

                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                int i = mTaskI;
                int j = mTaskJ;
                int resultCode = mTaskResultCode;
                String errorMessage = mTaskErrorMessage;

                // The broadcast result code is stored as is. The result file shows -1 as OK and 0
                // as undelivered.
                mGroupMessages.get(i).rawContacts.get(j).deliveryResultCode =
                        resultCode;
                Log.d("ExcelSMS",
                        "onDeliveryReceive messageNo=" + i +
                                ",contactNo=" + j + " resultCode=" + resultCode);
                String timeStamp = new SimpleDateFormat("yyyy" +
                        "-MM-dd HH:mm:ss")
                        .format(new Date());
                mGroupMessages.get(i).rawContacts.get
                        (j).deliveryTimeStamp = timeStamp;
                mGroupMessages.get(i).rawContacts.get
                        (j).deliveryResultMessage = "";

                // A non-empty error text from the report replaces the "" set above.
                if (errorMessage != null && errorMessage.length() > 0) {
                    mGroupMessages.get(i).rawContacts.get
                            (j).deliveryResultMessage = errorMessage;
                }

                ExcelSMSDBHelper db = ExcelSMSDBHelper
                        .Shared(SendSMSService.this);
                List<SMSSendResultObject> sendResultObjectList =
                        db.fetchSendResults(mTaskId, i, j);
                // Only the first row for (task, group, contact) is updated; when there is no row
                // nothing is written.
                if (sendResultObjectList != null && sendResultObjectList
                        .size() > 0) {
                    SMSSendResultObject sendResultObject =
                            sendResultObjectList.get(0);
                    sendResultObject.mDeliveryResult = resultCode;
                    sendResultObject.mDeliveryTimeStamp = timeStamp;
                    sendResultObject.mDeliveryResultMessage =
                            mGroupMessages.get(i).rawContacts.get
                                    (j).deliveryResultMessage;
                    db.updateDeliveryResult(sendResultObject);
                }

                return null;
            }
        }

        /**
         * Handles one sent report. It decides whether the report belongs to the pre-message or the
         * main message, and updates the counters and the app's running success total. It records
         * text, time and result on the contact and in the database, may lower the outgoing limit,
         * releases the send loop's wait and posts 5.
         */
        class ReceiveTask extends AsyncTask {

            private int mTaskI;
            private int mTaskJ;
            private int mTaskErrorCode;
            private String mTaskErrorMessage;
            private int mTaskResultCode;
            private String mTaskPhoneNumber;
            private String mTaskMessageBody;

            public ReceiveTask(int taskI, int taskJ, int resultCode,
                               int errorCode,
                               String errorMessage, String phone, String message) {
                mTaskI = taskI;
                mTaskJ = taskJ;
                mTaskErrorCode = errorCode;
                mTaskErrorMessage = errorMessage;
                mTaskResultCode = resultCode;
                mTaskPhoneNumber = phone;
                mTaskMessageBody = message;
            }

            private int doSomeWork(int millis) {
                int result = 0;

                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return result;
            }

            /**
             * Posts 5 with the number, text and result code, as SendThread's version does.
             */
            private void notifySendResult(String phoneNumber, String message
                    , int resultCode) {
                Message msg = new Message();
                msg.what = 5;
                Map<String, String> smsInfo = new HashMap<String, String>();
                smsInfo.put("mobile", phoneNumber);
                smsInfo.put("body", message);
                msg.obj = smsInfo;
                msg.arg1 = resultCode;
                mHandler.sendMessage(msg);
            }


            @Override
            protected Object doInBackground(Object[] objects) {

                int i = mTaskI;
                int j = mTaskJ;
                int resultCode = mTaskResultCode;
                int errorCode = mTaskErrorCode;
                String phoneNumber = mTaskPhoneNumber;
                String message = mTaskMessageBody;
                String errorMessage = mTaskErrorMessage;

                Log.d("ExcelSMS",
                        "onReceive messageNo=" + i +
                                ",contactNo=" + j + " resultCode="
                                + resultCode + " errorMessage=" + errorMessage);
                Log.d("ExcelSMS",
                        "onReceive originalResult=" +
                                mGroupMessages.get(i).rawContacts.get(j)
                                        .resultCode);

                // The slot recorded at send time, passed on when the message is saved as sent.
                int simSlot =
                        mGroupMessages.get(i).rawContacts.get(j).simSlot;
                Boolean saveInSent = AppSharedPrefs.getSaveSMSInSent
                        (SendSMSService.this);
                ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared
                        (SendSMSService.this);


                // A report counts as the pre-message's when its text equals the stored pre-message
                // text. When the pre-message and main texts are identical, every report for that
                // contact is taken as a pre-message report.
                Boolean isPreMessage = false;
                if (mGroupMessages.get(i).rawContacts.get(j)
                        .preMessage != null) {

                    if (mGroupMessages.get(i).rawContacts.get(j)
                            .preMessage.compareTo(message) == 0) {
                        Log.d("ExcelSMS", "onReceive preMessage");
                        isPreMessage = true;
                    }
                }

                // On success, counters and the success total (by SMS parts) only change when the
                // stored code is not already -1, so a repeated report is not counted twice. A main
                // message that had been counted as failed moves from fail to success. Example: a
                // stored resultCode of 1 gives mSentFail - 1 and mSentSucceed + 1.
                if (resultCode == Activity.RESULT_OK) {
                    if (isPreMessage) {
                        if (mGroupMessages.get(i).rawContacts.get
                                (j).preResultCode != resultCode) {

                            SmsManager smsManager = SmsManager.getDefault();
                            ArrayList<String> parts = smsManager
                                    .divideMessage(message);
                            AppSharedPrefs.setTotalSuccessSMS
                                    (SendSMSService.this,
                                            AppSharedPrefs.getTotalSuccessSMS
                                                    (SendSMSService.this)
                                                    + parts.size());

                            // When "save in sent" is on, the number and text are stored through
                            // SMSDBHelper with the flag true; failures below store false.
                            if (saveInSent) {
                                SMSDBHelper.Shared(SendSMSService.this)
                                        .saveSentSMS(mTaskPhoneNumber,
                                                mTaskMessageBody, simSlot,
                                                true);
                            }
                        }
                    } else {
                        if (mGroupMessages.get(i).rawContacts.get
                                (j).resultCode != resultCode) {
                            if (mGroupMessages.get(i).rawContacts.get
                                    (j).resultCode != 0) {
                                mSentFail--;
                            }
                            mSentSucceed++;

                            SmsManager smsManager = SmsManager.getDefault();
                            ArrayList<String> parts = smsManager
                                    .divideMessage(message);
                            AppSharedPrefs.setTotalSuccessSMS
                                    (SendSMSService.this,
                                            AppSharedPrefs.getTotalSuccessSMS
                                                    (SendSMSService.this)
                                                    + parts.size());

                            if (saveInSent) {
                                SMSDBHelper.Shared(SendSMSService.this)
                                        .saveSentSMS(mTaskPhoneNumber,
                                                mTaskMessageBody, simSlot,
                                                true);
                            }
                        }
                    }
                } else {
                    if (isPreMessage) {
                        if (mGroupMessages.get(i).rawContacts.get
                                (j).preResultCode != resultCode) {
                            if (saveInSent) {
                                SMSDBHelper.Shared(SendSMSService.this)
                                        .saveSentSMS(mTaskPhoneNumber,
                                                mTaskMessageBody, simSlot,
                                                false);
                            }
                        }
                    } else {
                        // On failure, a pending contact (0) counts as a new failure. One that
                        // already had a different code is not counted again.
                        if (mGroupMessages.get(i).rawContacts.get
                                (j).resultCode != resultCode) {
                            if (mGroupMessages.get(i).rawContacts.get
                                    (j).resultCode == 0) {
                                mSentFail++;
                            }
                            if (saveInSent) {
                                SMSDBHelper.Shared(SendSMSService.this)
                                        .saveSentSMS(mTaskPhoneNumber,
                                                mTaskMessageBody, simSlot,
                                                false);
                            }
                        }
                    }
                }

                // The send loop is released only when this report is for the contact in flight.
                // Reports for earlier contacts just update those contacts' rows.
                synchronized (SendInBackGroundThread.this) {
                    if (mCurrentI == i && mCurrentJ == j) {
                        mCanSendNext = true;
                    }
                }

                // The new code is stored only after the counter checks above, which compare
                // against the previous value. Storing it earlier would make every report look like
                // a repeat.
                if (isPreMessage) {
                    mGroupMessages.get(i).rawContacts.get(j).preResultCode =
                            resultCode;
                } else {
                    mGroupMessages.get(i).rawContacts.get(j).resultCode =
                            resultCode;
                    Log.d("ExcelSMS", "sendSuccess=" + mSentSucceed +
                            ",sendFail=" + mSentFail);
                }

                // The report's arrival time becomes the send time, and the result text is cleared
                // before any error text is set below.
                String timeStamp = new SimpleDateFormat("yyyy" +
                        "-MM-dd HH:mm:ss")
                        .format(new Date());
                if (isPreMessage) {
                    mGroupMessages.get(i).rawContacts.get(j).preSendTimeStamp =
                            timeStamp;
                    mGroupMessages.get(i).rawContacts.get(j).preResultMessage = "";
                } else {
                    mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp =
                            timeStamp;
                    mGroupMessages.get(i).rawContacts.get(j).resultMessage = "";
                }

                // Result code 1 with a non-zero errorCode stores "errorCode is N". A non-empty
                // errorMessage from the intent then replaces it.
                if (resultCode == 1 && errorCode != 0) {
                    if (isPreMessage) {
                        mGroupMessages.get(i).rawContacts.get(j).preResultMessage =
                                String.format(Locale.US, "errorCode is %d",
                                        errorCode);
                    } else {
                        mGroupMessages.get(i).rawContacts.get(j).resultMessage =
                                String.format(Locale.US, "errorCode is %d",
                                        errorCode);
                    }
                }
                if (errorMessage != null && errorMessage.length() > 0) {
                    if (isPreMessage) {
                        mGroupMessages.get(i).rawContacts.get(j).preResultMessage
                                = errorMessage;
                    } else {
                        mGroupMessages.get(i).rawContacts.get(j).resultMessage =
                                errorMessage;
                    }
                }

                // Pre-message results only update an existing row. Main results update the first
                // row, or create one with the full pre-message state when there is none.
                if (isPreMessage) {
                    List<SMSSendResultObject> sendResultObjectList = db
                            .fetchSendResults(mTaskId, i, j);
                    if (sendResultObjectList != null && sendResultObjectList
                            .size() > 0) {
                        SMSSendResultObject sendResultObject =
                                sendResultObjectList.get(0);
                        sendResultObject.mPreMessageIndex =
                                mGroupMessages.get(i).rawContacts.get
                                        (j).preMessageIndex;
                        sendResultObject.mPreResult =
                                mGroupMessages.get(i).rawContacts.get
                                        (j).preResultCode;
                        sendResultObject.mPreSendTimeStamp =
                                mGroupMessages.get(i).rawContacts.get
                                        (j).preSendTimeStamp;
                        sendResultObject.mPreResultMessage =
                                mGroupMessages.get(i).rawContacts.get
                                        (j).preResultMessage;
                        db.updatePreSendResult(sendResultObject);
                    }
                } else {
                    List<SMSSendResultObject> sendResultObjectList = db
                            .fetchSendResults(mTaskId, i, j);
                    if (sendResultObjectList != null && sendResultObjectList
                            .size() > 0) {
                        SMSSendResultObject sendResultObject =
                                sendResultObjectList.get(0);
                        // The stored account and type come from the contact, as set when the
                        // message was sent.
                        sendResultObject.mResult = resultCode;
                        sendResultObject.mServiceAccount = mGroupMessages
                                .get(i).rawContacts.get(j).serviceAccount;
                        sendResultObject.mServiceType = mGroupMessages.get
                                (i).rawContacts.get(j).serviceType;
                        sendResultObject.mSendTimeStamp = timeStamp;
                        sendResultObject.mResultMessage = mGroupMessages.get
                                (i).rawContacts.get(j).resultMessage;
                        db.updateSendResult(sendResultObject);
                    } else {
                        db.createSendResult(mTaskId, i, j,
                                resultCode,
                                mGroupMessages.get(i).rawContacts.get(j).serviceType,
                                mGroupMessages.get(i).rawContacts.get(j).serviceAccount,
                                timeStamp,
                                mGroupMessages.get(i).rawContacts.get(j).resultMessage,
                                mGroupMessages.get(i).rawContacts.get(j).simSlot,
                                mGroupMessages.get(i).rawContacts.get(j).preMessageIndex,
                                mGroupMessages.get(i).rawContacts.get(j).preResultCode,
                                mGroupMessages.get(i).rawContacts.get(j).preSendTimeStamp,
                                mGroupMessages.get(i).rawContacts.get(j).preResultMessage
                        );
                    }
                }

                // lower the outgoing limit when a carrier account reports the limit was exceeded
                if (AppSharedPrefs.getAutoAdjustSMSOutgoingLimit(SendSMSService.this)) {
                    // This only applies to account type 0 and result code 5, with the auto-adjust
                    // preference on. The new limit is that account's messages in the last hour
                    // minus 2, and at least 20. It is saved and applied to every type-0 account
                    // only when it is below the current default. Example: 50 in the last hour
                    // gives 48; 12 gives 10, which is raised to 20.
                    if (mGroupMessages.get(i).rawContacts.get
                            (j).serviceType != null &&
                            mGroupMessages.get(i).rawContacts.get
                                    (j).serviceAccount != null) {
                        if (messageService != null &&
                                String.format(Locale.US, "%d", 0)
                                        .compareTo(mGroupMessages.get
                                                (i).rawContacts.get
                                                (j).serviceType) == 0) {
                            if (resultCode == 5) {
                                List<MessageServiceAccount> accounts = messageService.getAllAccounts();
                                int outgoingLimit = 0;
                                for (int a = 0; accounts != null && a < accounts.size(); a++) {
                                    MessageServiceAccount account = accounts.get(a);
                                    if (account.getAccountType() == 0) {
                                        if (account.getAccount().compareTo(mGroupMessages.get
                                                (i).rawContacts.get
                                                (j).serviceAccount) == 0) {
                                           outgoingLimit = account.getSMSOutgoingInHours(1) - 2;
                                           if (outgoingLimit < 20) {
                                               outgoingLimit = 20;
                                           }
                                        }
                                    }
                                }
                                Log.d("SendSMSService", "Exceed SMS Limit, Plugin " + mGroupMessages.get
                                        (i).rawContacts.get
                                        (j).serviceAccount + " outgoing " + outgoingLimit);
                                if (outgoingLimit < AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(SendSMSService.this)) {
                                    Log.d("SendSMSService", "Change Limit to " + outgoingLimit);
                                    AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(SendSMSService.this, outgoingLimit);
                                    for (int a = 0; accounts != null && a < accounts.size(); a++) {
                                        MessageServiceAccount account = accounts.get(a);
                                        if (account.getAccountType() == 0) {
                                            ((MessageServiceAccountCarrier)account).setLimitPerHour(outgoingLimit);
                                        }
                                    }
                                }

                            }
                        }

                    }
                }


                // Both branches post the same progress message.
                if (isPreMessage) {
                    notifySendResult(phoneNumber, message, resultCode);
                } else {
                    notifySendResult(phoneNumber, message, resultCode);
                }

                // Successful reports add the number and text through sentSMS_Add. The send loop's
                // duplicate check calls sentSMS_Exist with the same pair.
                if (resultCode == Activity.RESULT_OK) {
                    db.sentSMS_Add(mTaskPhoneNumber, mTaskMessageBody);
                }

                return null;
            }
        }



    }

}
