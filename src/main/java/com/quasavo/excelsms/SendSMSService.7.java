package com.quasavo.excelsms;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Job service that sends the grouped SMS messages and records each send and delivery result in
 * memory and in the database.
 */
public class SendSMSService extends JobIntentService {

    /**
     * Worker thread that walks the message groups. mCurrentI and mCurrentJ hold the message and
     * contact in flight, and mCanSendNext is set once that item has reported a result.
     */
    class SendInBackGroundThread extends Thread {

        private Handler mHandler;

        private ArrayList<RawGroupSMSObject> mGroupMessages;

        private Boolean mCanSendNext;
        private int mCurrentI;
        private int mCurrentJ;
        private long mTaskId;

        private int mSentSucceed;
        private int mSentFail;


        private MessageService messageService;

        /**
         * Applies one delivery report for message i and contact j, outside the thread that
         * received it.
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

                mGroupMessages.get(i).rawContacts.get(j).deliveryResultCode =
                        resultCode;
                Log.d("ExcelSMS",
                        "onDeliveryReceive messageNo=" + i +
                                ",contactNo=" + j + " resultCode=" + resultCode);
                // A new SimpleDateFormat is built on each call instead of being shared, because
                // that class is not thread-safe. It uses the device's default locale and time
                // zone.
                String timeStamp = new SimpleDateFormat("yyyy" +
                        "-MM-dd HH:mm:ss")
                        .format(new Date());
                mGroupMessages.get(i).rawContacts.get
                        (j).deliveryTimeStamp = timeStamp;
                // The message is cleared first so that text from an earlier report does not
                // survive a report that has none.
                mGroupMessages.get(i).rawContacts.get
                        (j).deliveryResultMessage = "";

                if (errorMessage != null && errorMessage.length() > 0) {
                    mGroupMessages.get(i).rawContacts.get
                            (j).deliveryResultMessage = errorMessage;
                }

                ExcelSMSDBHelper db = ExcelSMSDBHelper
                        .Shared(SendSMSService.this);
                // Only the first stored row for this task, message and contact is updated. If no
                // row exists, the delivery result is kept in memory only.
                List<SMSSendResultObject> sendResultObjectList =
                        db.fetchSendResults(mTaskId, i, j);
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
         * Applies one send result for message i and contact j. It updates the counters, the sent
         * folder, the stored result row and possibly the outgoing limit, then reports back to
         * mHandler.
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

            private void notifySendResult(String phoneNumber, String message
                    , int resultCode) {
                // what=5 marks a per-contact send result. arg1 holds the result code, and obj is a
                // map with the keys "mobile" and "body".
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

                int simSlot =
                        mGroupMessages.get(i).rawContacts.get(j).simSlot;
                Boolean saveInSent = AppSharedPrefs.getSaveSMSInSent
                        (SendSMSService.this);
                ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared
                        (SendSMSService.this);


                // A pre-message and the main message go to the same contact and share the indices
                // i and j. The callback tells them apart only by comparing the message text with
                // preMessage, so a pre-message with the same text as the main body makes every
                // callback count as the pre-message.
                Boolean isPreMessage = false;
                if (mGroupMessages.get(i).rawContacts.get(j)
                        .preMessage != null) {

                    if (mGroupMessages.get(i).rawContacts.get(j)
                            .preMessage.compareTo(message) == 0) {
                        Log.d("ExcelSMS", "onReceive preMessage");
                        isPreMessage = true;
                    }
                }

                // Activity.RESULT_OK is -1, so it never collides with 0, which the checks below
                // treat as "no result recorded yet" for this contact.
                if (resultCode == Activity.RESULT_OK) {
                    // Pre-message results never touch mSentSucceed or mSentFail. They only add to
                    // the lifetime success total and to the sent folder.
                    if (isPreMessage) {
                        if (mGroupMessages.get(i).rawContacts.get
                                (j).preResultCode != resultCode) {

                            SmsManager smsManager = SmsManager.getDefault();
                            // The lifetime total counts SMS parts rather than messages. A body
                            // that divideMessage splits into 3 parts adds 3.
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
                    } else {
                        // Counters move only when the stored code changes, so a repeated callback
                        // with the same code is not counted twice.
                        if (mGroupMessages.get(i).rawContacts.get
                                (j).resultCode != resultCode) {
                            // A non-zero stored code that differs from RESULT_OK was already
                            // counted as a failure, so that failure is moved over to the success
                            // count.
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
                        // The failure count rises only from the unreported state (0). A second
                        // failure code, or a failure after a success, leaves both counters
                        // unchanged.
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

                // Only a callback for the item currently in flight lets the sender move on. A late
                // callback for an earlier item must not release the next send. A pre-message
                // callback for the current item also releases it.
                if (mCurrentI == i && mCurrentJ == j) {
                    mCanSendNext = true;
                }

                // The new code is stored only after the comparisons above, because they need the
                // previously recorded code.
                if (isPreMessage) {
                    mGroupMessages.get(i).rawContacts.get(j).preResultCode =
                            resultCode;
                } else {
                    mGroupMessages.get(i).rawContacts.get(j).resultCode =
                            resultCode;
                    Log.d("ExcelSMS", "sendSuccess=" + mSentSucceed +
                            ",sendFail=" + mSentFail);
                }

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

                // The errorMessage check below runs after this one, so a non-empty errorMessage
                // replaces the "errorCode is N" text.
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

                // A pre-message result only updates an existing row. A row is created only from a
                // main-message result, and that row carries whatever pre-message fields are held
                // in memory at the time.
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
                    if (mGroupMessages.get(i).rawContacts.get
                            (j).serviceType != null &&
                            mGroupMessages.get(i).rawContacts.get
                                    (j).serviceAccount != null) {
                        // serviceType is stored as text, so "0" is formatted with Locale.US to get
                        // an ASCII digit for the comparison.
                        if (messageService != null &&
                                String.format(Locale.US, "%d", 0)
                                        .compareTo(mGroupMessages.get
                                                (i).rawContacts.get
                                                (j).serviceType) == 0) {
                            // Result code 5 is the case the comment above calls the outgoing limit
                            // being exceeded. The new limit is based on how many messages the
                            // matching account sent in the last hour.
                            if (resultCode == 5) {
                                List<MessageServiceAccount> accounts = messageService.getAllAccounts();
                                int outgoingLimit = 0;
                                for (int a = 0; accounts != null && a < accounts.size(); a++) {
                                    MessageServiceAccount account = accounts.get(a);
                                    if (account.getAccountType() == 0) {
                                        if (account.getAccount().compareTo(mGroupMessages.get
                                                (i).rawContacts.get
                                                (j).serviceAccount) == 0) {
                                           // The limit is two fewer than the sends in the last
                                           // hour, with a floor of 20. For example, 50 sends gives
                                           // 48, and 15 sends gives 20.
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
                                // The shared default is only ever lowered here, never raised.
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


                if (isPreMessage) {
                    notifySendResult(phoneNumber, message, resultCode);
                } else {
                    notifySendResult(phoneNumber, message, resultCode);
                }

                // This records every successful send, including pre-messages.
                if (resultCode == Activity.RESULT_OK) {
                    db.sentSMS_Add(mTaskPhoneNumber, mTaskMessageBody);
                }

                return null;
            }
        }

    }

}
