package com.quasavo.excelsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;
import com.quasavo.keystore.SAKeyStore;
import com.quasavo.mail.SAMail;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

import javax.mail.AuthenticationFailedException;

public class SendSMSService extends JobIntentService {

    private int mCurrentAppId;
    private String[] mAppsCategory;
    private SendServiceConnection mSendServiceConnection;
    private IBinarySendMessage mSendService;

    /**
     * This state is shared by the send loop, the save thread and both receivers. The send loop
     * clears mCanSendNext before each attempt and waits for it to become true again.
     */
    class SendInBackGroundThread extends Thread {
        private Boolean mCanSendNext;
        private Boolean mStopNow;
        private BroadcastReceiver mBroadcast;
        private BroadcastReceiver mDeliveryBroadcast;
        private MessageService messageService;
        private int mSentSucceed;
        private int mSentFail;
        private String mSendResultFileName;
        private int mMinSpeed;
        private int mMaxSpeed;
        private Handler mHandler;
        private int mCurrentI;
        private int mCurrentJ;
        private String mMessageBody;
        private String mMessagePhoneNumber;
        private String mEmailBody;
        private long mTaskId;
        private ArrayList<RawGroupSMSObject> mGroupMessages;
        private ScheduleObject mTask;
        private String mIdentifier;

        /**
         * This posts code 7 before waiting for the semaphore. It then posts 100 with the failure
         * text when genSMSResult returns nonzero, or 9 with the success text otherwise.
         */
        class SaveThread extends Thread {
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

        class SendThread extends Thread {
            /**
             * An interrupt only cuts the current sleep short. The callers' loops keep going,
             * because the exception is caught here and 0 is always returned.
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
             * This posts message code 5 with the mobile and body in a map and the result code in
             * arg1.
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
                // The sent receiver reads the group and contact indexes from the intent and hands
                // the outcome to ReceiveTask.
                mBroadcast = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int messageNo = intent.getIntExtra("messageNo", 0);
                        int i = messageNo;
                        int contactNo = intent.getIntExtra("contactNo", 0);
                        int j = contactNo;
                        String errorMessage = intent.getStringExtra("errorMessage");
                        int resultCode = getResultCode();
                        // A missing index extra defaults to 0, which passes this check whenever
                        // the first group has a contact. Out-of-range pairs are dropped without
                        // any result.
                        if (i < 0 || i >= mGroupMessages.size() || j < 0 || j >= mGroupMessages.get(i).rawContacts.size()) {
                            return;
                        }
                        String mobile = mGroupMessages.get(i).rawContacts.get(j).mobile;
                        String message = intent.getStringExtra("message");
                        int resultId = 0;
                        try {
                            // getExtras() returns null for an intent without extras. The catch
                            // then leaves the code at 0.
                            resultId = intent.getExtras().getInt("errorCode");
                        }
                        catch (Exception ex) {

                        }
                        // Sent callbacks that carry no message text are ignored, so no result is
                        // recorded for them here.
                        if( TextUtils.isEmpty(message)) {
                            return;
                        }
                        new ReceiveTask(i, j, resultCode, resultId, errorMessage, mobile, message).execute();
                    }
                };

                // The delivery receiver is only attached when waiting for delivery is enabled.
                // Unlike the sent receiver, it does not require a message extra.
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

                // The semaphore is taken before any setup so two send runs do not overlap.
                AccessSemaphore semaphore = new AccessSemaphore();
                semaphore.beginAccess();
                Log.d("SendSMSService", "begin Semaphore Access sendThread");
                Message msg1 = new Message();
                msg1.what = 4;
                mHandler.sendMessage(msg1);
                ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(SendSMSService.this);
                db.deleteSMSTimeStampADayAgo();
                mAppsCategory = CommonUtil.getPluginAppsCategory(SendSMSService.this);
                mCurrentAppId = 0;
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
                    if (MyApp.has_write_sms_permission) {
                        // The built-in account with id "0" is added only when SMS write permission
                        // is held.
                        MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(SendSMSService.this, 0, "0", maxCount);
                        carrier.setDefault(true);
                        carrier.setReceiveDelivery(enableReceiveDelivery);
                        messageService.addServiceAccount(carrier);
                    }
                    int idx = 1;
                    for (; idx < mAppsCategory.length; idx++) {
                        if (mAppsCategory[idx] != null || idx == 0) {
                            // Plugin accounts use ids from "1" up, matching their index in
                            // mAppsCategory, and null entries are skipped. Locale.US keeps the
                            // digits ASCII on every device locale.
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
                // Success counts include contacts already sent on earlier passes, because those
                // are counted in the loop before being skipped.
                mCanSendNext = true;
                mSentFail = 0;
                mSentSucceed = 0;
                SAKeyStore keyStore = new SAKeyStore();
                Boolean enableSendMail = AppSharedPrefs.getEnableSendMail(SendSMSService.this);
                Boolean canUseMultiSIM = false;
                List<Integer> simSubscriptionIds = new ArrayList<Integer>();
                // Multiple SIMs are considered only outside the Google Play build, with
                // READ_PHONE_STATE granted (0 is PERMISSION_GRANTED), and with more than one
                // active subscription. Subscription ids are stored in list order, so index 0
                // serves slot 1.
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
                // Any unrecognised option string leaves simSlot at 0.
                if (!MyApp.is_google_play_version && canUseMultiSIM) {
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
                // The loop ends on a pending send date, a stop request, a takeover by another
                // instance, or the end of the groups.
                for (; nextSendDate == null && !mStopNow && !multiWay && i < mGroupMessages.size(); i++)
                {
                    mGroupMessages.get(i).loadPreMessages();
                    for (j = 0; nextSendDate == null && !mStopNow && j < mGroupMessages.get(i).rawContacts.size(); j++) {
                        // A result of -1 counts as sent. Such a contact still falls through when
                        // it has a stored pre-message whose own result is not -1, so that only the
                        // pre-message is sent again (see the -1 check after the pre-message
                        // block).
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
                        // Ownership is checked before every contact. A null identifier on either
                        // side counts as taken over, so this thread stops and later posts message
                        // code 200 without recounting.
                        if (taskSendServiceId != null && mIdentifier != null && taskSendServiceId.compareTo(mIdentifier) == 0) {
                            multiWay = false;
                        }
                        else {
                            multiWay = true;
                        }
                        if (multiWay) {
                            Log.d("SendSMSService", "Duplicated SendSMSService, exit.");
                            // The break leaves only the inner loop. The outer loop still
                            // increments i before its multiWay check stops it, so the closing log
                            // line shows i one past the group in hand.
                            break;
                        }
                        int taskStatus = db.getTaskStatus(mTask.mTaskId);
                        if ( taskStatus == 9 || taskStatus == -2) {
                            Log.d("SendSMSService", "Task stoped or deleted, exit.");
                            mStopNow = true;
                            // Setting mStopNow and continuing ends both loops, because each loop
                            // checks mStopNow in its condition. The contact in hand is not sent
                            // and its result stays as it was.
                            continue;
                        }
                        nextSendDate = nextDatetoSend();
                        if (nextSendDate != null) {
                            Log.d("SendSMSService", "nextSendDate is not null, exit");
                            // This continue ends both loops through their nextSendDate == null
                            // checks. The current contact is left untouched so it goes first when
                            // sending resumes at that date.
                            continue;
                        }
                        String preMessage = "";
                        int preMessageIndex = 0;
                        // The group's triggered pre-message is the default. A contact's stored
                        // index from an earlier pass overrides it, so a retry resends the same
                        // pre-message.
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
                        // Per-row "Message" and "EmailMessage" columns replace the group text when
                        // non-empty. Header matching ignores case, and if a header repeats, the
                        // last column wins. fieldValues must be at least as long as columnHeaders.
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
                        // Tags are gathered from the body and the pre-message together so both get
                        // the same substitution. Defines are replaced before column values, so a
                        // tag that matches both a define label and a header takes the define
                        // value, because its placeholder is gone by the time columns are tried.
                        String[] tags = CommonUtil.getAllTags(messageBody + " " + finalPreMessage);
                        for (int k = 0; k < tags.length; k++) {
                            if (mGroupMessages.get(i).rawDefines.size() > 0) {
                                for (int l = 0; l < mGroupMessages.get(i).rawDefines.size(); l++) {
                                    if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(l).label, tags[k]) == 0) {
                                        // The label match ignores spaces, but the pattern uses the
                                        // tag exactly as it appears in the text, with case
                                        // ignored. quoteReplacement keeps "$" and "\" in values
                                        // literal, so a value of "$5" is inserted as typed instead
                                        // of being read as a group reference.
                                        messageBody = messageBody.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                        finalPreMessage = finalPreMessage.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                    }
                                }
                            }
                            for (int l = 0; l < mGroupMessages.get(i).columnHeaders.size(); l++) {
                                if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(l), tags[k]) == 0) {
                                    messageBody = messageBody.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
                                    finalPreMessage = finalPreMessage.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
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
                        // A blank email body falls back to the SMS body after its tags are already
                        // replaced.
                        if (emailBody.trim().length() == 0) {
                            emailBody = messageBody;
                        }
                        else {
                            // From here, tags holds the email body's tags in place of the SMS
                            // tags.
                            tags = CommonUtil.getAllTags(emailBody);
                            for (int k = 0; k < tags.length; k++) {
                                if (mGroupMessages.get(i).rawDefines.size() > 0) {
                                    for (int l = 0; l < mGroupMessages.get(i).rawDefines.size(); l++) {
                                        if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(l).label, tags[k]) == 0) {
                                            emailBody = emailBody.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                        }
                                    }
                                }
                                for (int l = 0; l < mGroupMessages.get(i).columnHeaders.size(); l++) {
                                    if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(l), tags[k]) == 0) {
                                        emailBody = emailBody.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
                                    }
                                }
                            }
                        }
                        mEmailBody = emailBody;
                        subject = mGroupMessages.get(i).rawSubject;
                        // A null or empty subject becomes "New message".
                        if (subject == null || subject.length() == 0) {
                            subject = "New message";
                        }
                        else {
                            subject = new String(subject);
                            for (int k = 0; k < tags.length; k++) {
                                if (mGroupMessages.get(i).rawDefines.size() > 0) {
                                    for (int l = 0; l < mGroupMessages.get(i).rawDefines.size(); l++) {
                                        if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).rawDefines.get(l).label, tags[k]) == 0) {
                                            subject = subject.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawDefines.get(l).value));
                                        }
                                    }
                                }
                                for (int l = 0; l < mGroupMessages.get(i).columnHeaders.size(); l++) {
                                    if (CommonUtil.spaceInsensitiveCompare(mGroupMessages.get(i).columnHeaders.get(l), tags[k]) == 0) {
                                        subject = subject.replaceAll("(?i)\\{" + tags[k] + "\\}", Matcher.quoteReplacement(mGroupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
                                    }
                                }
                            }
                        }

                        mMessagePhoneNumber = mGroupMessages.get(i).rawContacts.get(j).mobile;
                        // The slot is preset to 1 so result rows written before a SIM is chosen
                        // (duplicate, quota, blocked, no recipient) carry slot 1.
                        mGroupMessages.get(i).rawContacts.get(j).simSlot = 1;
                        sentSMS = false;
                        // The flag is cleared before each attempt. Every local failure path sets
                        // it back to true so the later wait does not poll for a callback that will
                        // not come.
                        mCanSendNext = false;
                        mCurrentI = i;
                        mCurrentJ = j;
                        Log.d("SendSMSService", "message=" + mMessageBody);
                        Log.d("SendSMSService", "mobile=" + mMessagePhoneNumber);
                        Log.d("SendSMSService", "MyApp.upgradedToPro=" + MyApp.upgradedToPro);
                        if (mMessagePhoneNumber != null && mMessagePhoneNumber.length() > 0) {
                            // Skip checks run in order: duplicate, quota, blocked number. The
                            // duplicate check applies only when the preference is on and the
                            // contact has not already succeeded. Each skip writes a result row,
                            // notifies, and continues without waiting and without sending email.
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
                                int simCardSlot = 1;
                                if (simSlot == -1) {
                                    // nextInt(2) + 1 picks slot 1 or 2 for each message,
                                    // independently of earlier picks.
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
                                // A slot maps to a subscription id only when the list holds that
                                // many entries: slot 2 uses index 1. The list is filled only when
                                // more than one SIM is active, so with one SIM no id is ever
                                // attached.
                                if (simCardSlot > 0 && simSubscriptionIds.size() > simCardSlot-1) {
                                    obj.put("simSubscriptionId", simSubscriptionIds.get(simCardSlot-1));
                                }
                                // Pre-message fields are reset first and set only when a non-empty
                                // pre-message is sent. An old index therefore does not survive a
                                // pass that had none.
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
                                    preSent = messageService.sendMessage(
                                            mMessagePhoneNumber,
                                            finalPreMessage,
                                            preObj,
                                            false);
                                    // The account is recorded right after the attempt, whatever
                                    // the outcome, so the result row names the service actually
                                    // used.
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
                                    // A failed pre-message is only recorded in the pre fields. The
                                    // main message is still sent, and the delay before it drops to
                                    // 0.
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
                                    // The delay is drawn from [mMinSpeed, mMaxSpeed) in ms, or is
                                    // exactly mMinSpeed when min is not below max. It is then
                                    // scaled by the part count. Example: min 2000, max 5000 and
                                    // three parts give 6000 to 14997 ms.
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
                                    // The wait runs in whole one-second sleeps, so the remainder
                                    // below 1000 ms is dropped: 14997 ms waits 14 s. A heartbeat
                                    // is written every 30 sleeps so the task is not seen as idle.
                                    for (; ii < waitTimeToSendNext / 1000; ii++) {
                                        doSomeWork(1000);
                                        if((ii+1)%30 == 0 ) {
                                            db.heartBeat(mTask.mTaskId);
                                        }
                                    }
                                    Log.d("SendSMSService", "premessage end wait " + waitTimeToSendNext + "ms");
                                    ii = 0;
                                    // After the fixed delay, this polls up to 60 s for the
                                    // pre-message result to set mCanSendNext. The flag is then
                                    // cleared regardless, so the main message starts with its own
                                    // wait.
                                    for (; mCanSendNext == false && ii < 60; ii++) {
                                        doSomeWork(1000);
                                        if ((ii+1)%30 == 0) {
                                            db.heartBeat(mTask.mTaskId);
                                        }
                                    }
                                    if (mCanSendNext == false) {
                                        Log.d("SendSMSService", "wait for premessage send result timeout");
                                    }
                                    mCanSendNext = false;
                                }
                                // The contact already succeeded on an earlier pass and only its
                                // pre-message was due. Continuing here skips the main message, the
                                // email step and the per-contact wait.
                                if (mGroupMessages.get(i).rawContacts.get(j).resultCode == -1) {
                                    continue;
                                }
                                else {
                                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                    mGroupMessages.get(i).rawContacts.get(j).sendTimeStamp = timeStamp;
                                    // A blank main message counts as success without sending
                                    // anything. It is recorded as -1 and the later delay is
                                    // zeroed.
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
                                        // Only local failures are written here. A successful send
                                        // gets no result row at this point.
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
                            // Without a mobile, the contact can still be reached by email. If
                            // neither is attempted, it is marked "No recipient" below.
                            sentSMS = false;
                            mCanSendNext = true;
                        }
                        String emailAddress = mGroupMessages.get(i).rawContacts.get(j).emailaddress;
                        if (emailAddress == null) {
                            emailAddress = "";
                        }
                        emailAddress = emailAddress.trim();
                        // A nonzero email code means an email was already attempted on an earlier
                        // pass. That attempt counts as contact, so a row with no mobile is not
                        // marked "No recipient", and email is retried only while the code is 0.
                        sentEmail = mGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0;
                        if (mGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode == 0 && emailAddress.length() > 0 && enableSendMail) {
                            String error = "";
                            int nError = 0;
                            // Mail settings are read again for every contact, so changes made
                            // during a run apply to the next contact.
                            String mailusername = AppSharedPrefs.getMailAccountUserName(SendSMSService.this);
                            String mailpwd = AppSharedPrefs.getMailAccountPassword(SendSMSService.this);
                            String unsecretMailPwd = "";
                            if (mailusername.length() == 0 || mailpwd.length() == 0) {
                                nError = 1;
                                error = "Empty username or password";
                            }
                            else {
                                try {
                                    // Any exception while decrypting the stored password gives
                                    // code 2 and no send is attempted.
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
                                    // A custom account needs both a host and a nonzero port,
                                    // otherwise code 1 is recorded.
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
                                    // Only newlines separate addresses. The string was trimmed
                                    // above, so a trailing newline does not add an empty address.
                                    String[] addresses = emailAddress.split("[\n]");
                                    sendmail.setTo(addresses);
                                    sendmail.setSubject(subject);
                                    sendmail.setBody(mEmailBody);
                                    // The preset of 4 is the code left behind when the server
                                    // rejects the login, since the AuthenticationFailedException
                                    // branch sets only the text. The other codes are: 1 missing
                                    // credentials or host, 2 decrypt failure, 3 send returned
                                    // false, 5 any other exception, -1 sent.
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
                            // An existing row for this task, group and contact gets the email
                            // result added. Otherwise an email-only row is created with a fresh
                            // timestamp.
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
                        // Continuing skips the wait and the heartbeat below, so the next contact
                        // starts at once.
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
                            // The wait follows only an SMS attempt. Email-only contacts go
                            // straight on after the heartbeat.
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
                            // A blank body sent nothing, so no spacing is needed.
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
                            // This polls up to 120 s for mCanSendNext to turn true after an SMS
                            // attempt. Paths that failed locally have already set it, so they skip
                            // the poll.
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
                        // A heartbeat is written after each contact that reaches the end of the
                        // loop body.
                        db.heartBeat(mTask.mTaskId);
                    }
                }
                Log.d("SendSMSService", "end i=" + i + ",j=" + j);
                messageService.end();
                if (messageService.messageSentBoardcastIsRegistered()) {
                    // When paused for a later send date, this waits a fixed 10 rounds of 30 s (5
                    // minutes) for late sent callbacks before unregistering. When stopped, it
                    // unregisters at once.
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
                        // While send callbacks are still expected, the receiver stays registered.
                        // The wait runs for max(unsent, 10) rounds of 30 s and ends early once
                        // nothing is unsent. Example: 3 unsent wait up to 300 s, 25 unsent up to
                        // 750 s.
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
                    if (AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSService.this)) {
                        // When paused for a later send date, this waits a fixed 20 rounds of 30 s
                        // (10 minutes) for late delivery reports.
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
                            // Second delivery phase: the count is taken again and each round
                            // sleeps twice, 60 s in all, with no floor of 10. Example: 4 still
                            // undelivered wait up to 240 s more.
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
                // The semaphore covers the whole run, including the trailing callback waits, and
                // is released before the final status message.
                semaphore.endAccess();
                Log.d("SendSMSService", "end Semaphore Access sendThread");
                if (multiWay) {
                    Message msg = new Message();
                    msg.what = 200;
                    mHandler.sendMessage(msg);
                }
                else {
                    // A final 30 s lets late callbacks update the records. The counts are then
                    // rebuilt from every contact: -1 is a success, other nonzero values are
                    // failures, and 0 is not counted.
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
                    // A pending send date posts code 10 with that date. Otherwise code 6 marks the
                    // run finished.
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
    }


}
