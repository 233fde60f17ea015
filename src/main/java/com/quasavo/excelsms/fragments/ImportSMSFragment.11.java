package com.quasavo.excelsms.fragments;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import com.quasavo.excelsms.AccessSemaphore;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.SMSDBHelper;
import com.quasavo.excelsms.SMSSendResultObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener
{
    public static final String TAG = ImportSMSFragment.class.getSimpleName();
    private String mSendResultFileName;
    private String mFileName;
    private int mSentSucceed;
    private int mSentFail;
    private int mCurrentI;
    private int mCurrentJ;
    private Boolean mCanSendNext;
    private Boolean mSaveSource;

    private MessageService messageService = null;

    /**
     * Generates the result file on a worker thread and reports to mHandler: 7 when generation
     * starts, 9 with the file name on success, and 100 with error text on failure or when the
     * semaphore is busy.
     */
    class SaveThread extends Thread
    {
        public SaveThread(){
        }
        public void run()
        {
            AccessSemaphore sem = new AccessSemaphore();
            // If the semaphore is already held, nothing is generated. beginAccess is never called
            // on this path, so no endAccess is owed.
            if (!sem.canAccess()) {
                Message message = new Message();
                message.what = 100; // show error text
                message.obj = getString(R.string.fail_wait_for_sending_sms);
                mHandler.sendMessage(message);
                return;
            }
            sem.beginAccess();
            Log.d(TAG, "begin Semaphore Access SaveThread");

            Message message = new Message();
            message.what = 7; // begin generating result file
            mHandler.sendMessage(message);

            int result = genSMSResult();
            // The semaphore is released before the outcome message is posted.
            sem.endAccess();

            Log.d(TAG, "end Semaphore Access SaveThread");

            if (result != 0) { // Fail
                message = new Message();
                message.what = 100; // show error text
                String internalFile = "";
                String fmtFailedFileGenerate = getString(R.string.gen_file_fail);
                // When mSaveSource is false, the message names the separate result file; when it
                // is true, it names the source file.
                if (!mSaveSource) {
                    internalFile = String.format(fmtFailedFileGenerate, mSendResultFileName);
                } else {
                    internalFile = String.format(fmtFailedFileGenerate, mFileName);
                }
                message.obj = internalFile;
                mHandler.sendMessage(message);
                return;
            }
            message = new Message();
            message.what = 9; // result file generated
            String internalFile = "";
            String fmtFileGenerate = getString(R.string.gen_file_succeed);
            if (!mSaveSource) {
                internalFile = String.format(fmtFileGenerate, mSendResultFileName);
            } else {
                internalFile = String.format(fmtFileGenerate, mFileName);
            }
            message.obj = internalFile;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Applies one delivery report to the in-memory contact and its stored send result. It runs off
     * the UI thread.
     */
    class DeliveryTask extends AsyncTask<Object, Void, Object>
    {
        private int mTaskI;
        private int mTaskJ;
        private int mTaskResultCode;
        private String mTaskErrorMessage;
        private int mTaskErrorCode;

        public DeliveryTask(int messageNo, int contactNo, int resultCode, int errorCode, String errorMessage) {
            mTaskI = messageNo;
            mTaskJ = contactNo;
            mTaskErrorCode = errorCode;
            mTaskErrorMessage = errorMessage;
            mTaskResultCode = resultCode;
        }

        private int doSomeWork(int timeMilliSeconds) {
            try {
                Thread.sleep(timeMilliSeconds);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object... params) {
            int messageNo = mTaskI;
            int contactNo = mTaskJ;
            int resultCode = mTaskResultCode;
            String errorMessage = mTaskErrorMessage;
            ArrayList<RawGroupSMSObject> rawGroupSMSList = MyApp.getGroupMessages();

            rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryResultCode = resultCode;
            Log.d("ExcelSMS", "onDeliveryReceive messageNo=" + messageNo + ",contactNo=" + contactNo + " resultCode=" + resultCode);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String statusTimeStamp = df.format(new Date());
            rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryTimeStamp = statusTimeStamp;
            // The message is cleared first, so a null or empty errorMessage leaves no text from an
            // earlier report.
            rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryResultMessage = "";
            if (errorMessage != null && errorMessage.length() > 0) {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryResultMessage = errorMessage;
            }

            ExcelSMSDBHelper smsHelper = ExcelSMSDBHelper.Shared(getActivity());
            List<SMSSendResultObject> results = smsHelper.fetchSendResults(-1L, messageNo, contactNo);
            // Unlike ReceiveTask, this creates no row when none exists. The delivery result then
            // lives only in memory.
            if (results != null && results.size() > 0) {
                SMSSendResultObject sendResult = results.get(0);
                sendResult.mDeliveryResult = resultCode;
                sendResult.mDeliveryTimeStamp = statusTimeStamp;
                sendResult.mDeliveryResultMessage = rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryResultMessage;
                smsHelper.updateDeliveryResult(sendResult);
            }
            return null;
        } // doInBackground

    }


    /**
     * Applies one send-status report to the in-memory contact, the success and failure counters,
     * the stored send result and the hourly limits. It runs off the UI thread and may see several
     * reports for the same contact.
     */
    class ReceiveTask extends AsyncTask<Object, Void, Object>
    {
        private int mTaskI;
        private int mTaskJ;
        private int mTaskResultCode;
        private String mTaskErrorMessage;
        private int mTaskErrorCode;
        private String mTaskPhoneNumber;
        private String mTaskMessageBody;

        public ReceiveTask(int messageNo, int contactNo, int resultCode, int errorCode, String errorMessage, String phoneNumber, String messageBody) {
            mTaskI = messageNo;
            mTaskJ = contactNo;
            mTaskErrorCode = errorCode;
            mTaskErrorMessage = errorMessage;
            mTaskResultCode = resultCode;
            mTaskPhoneNumber = phoneNumber;
            mTaskMessageBody = messageBody;
        }

        private int doSomeWork(int timeMilliSeconds) {
            try {
                Thread.sleep(timeMilliSeconds);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object... params) {
            int messageNo = mTaskI;
            int contactNo = mTaskJ;
            int resultCode = mTaskResultCode;
            int errorCode = mTaskErrorCode;
            String errorMessage = mTaskErrorMessage;
            String phoneNumber = mTaskPhoneNumber;
            String messageBody = mTaskMessageBody;
            ArrayList<RawGroupSMSObject> rawGroupSMSList = MyApp.getGroupMessages();
            Log.d("ExcelSMS", "onReceive messageNo=" + messageNo + ",contactNo=" + contactNo + " resultCode=" + resultCode);
            Log.d("ExcelSMS", "onReceive originalResult=" + rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode);
            int simSlot = rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).simSlot;
            Boolean addToSMSInOut = AppSharedPrefs.getSaveSMSInSent(getActivity());
            boolean isPreMessage = false;
            // A report belongs to the pre-message when its body exactly equals preMessage. Such
            // reports update only the pre* fields and never touch the counters, the stored send
            // results or notifySendResult. If preMessage and the main body are identical, the main
            // report is classified this way too.
            if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preMessage != null && rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preMessage.compareTo(messageBody) == 0) {
                isPreMessage = true;
                Log.d("ExcelSMS", "onReceive preMessage");
            }

            // -1 is the only success code. Every other value, including the SmsManager error
            // codes, is handled as a failure.
            if (resultCode != -1) { // Fail
                if (isPreMessage) {
                    if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultCode != resultCode && addToSMSInOut) {
                        SMSDBHelper.Shared(getActivity()).saveSentSMS(phoneNumber, messageBody, simSlot, false);
                    }
                } else {
                    // A failure is counted only when the contact had no earlier result (0). A
                    // second failure report with a different code changes no counter, so each
                    // contact adds to mSentFail at most once.
                    if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode != resultCode) {
                        if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode == 0) {
                            mSentFail++;
                        }
                        if (addToSMSInOut) {
                            SMSDBHelper.Shared(getActivity()).saveSentSMS(phoneNumber, messageBody, simSlot, false);
                        }
                    }
                }
            } else { // success
                if (isPreMessage) {
                    if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultCode != resultCode ) {
                        // This counts parts, not messages: a body that divideMessage splits into 3
                        // parts adds 3 to the running total.
                        int smsSentCount = SmsManager.getDefault().divideMessage(messageBody).size();
                        int totalSuccessSent = AppSharedPrefs.getTotalSuccessSMS(getActivity());
                        AppSharedPrefs.setTotalSuccessSMS(getActivity(), totalSuccessSent + smsSentCount);
                        if (addToSMSInOut) {
                            SMSDBHelper.Shared(getActivity()).saveSentSMS(phoneNumber, messageBody, simSlot, true);
                        }
                    }
                } else {
                    if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode != resultCode) {
                        // A success after a counted failure moves the contact from mSentFail to
                        // mSentSucceed. A repeat of the same success is skipped by the check
                        // above, so each contact adds to mSentSucceed at most once.
                        if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode != 0) {
                            mSentFail--;
                        }
                        mSentSucceed++;

                        int smsSentCount = SmsManager.getDefault().divideMessage(messageBody).size();
                        int totalSuccessSent = AppSharedPrefs.getTotalSuccessSMS(getActivity());
                        AppSharedPrefs.setTotalSuccessSMS(getActivity(), totalSuccessSent + smsSentCount);
                        if (addToSMSInOut) {
                            SMSDBHelper.Shared(getActivity()).saveSentSMS(phoneNumber, messageBody, simSlot, true);
                        }
                    }
                }
            }

            // Only the report for the contact currently being sent releases the next send. Late
            // reports for earlier contacts update their own results but leave mCanSendNext alone.
            if (mCurrentI == messageNo && mCurrentJ == contactNo) {
                mCanSendNext = true;
            }

            // The stored code is overwritten only after the comparisons above, which need the
            // previous value. Moving this earlier would make every report look like a repeat and
            // leave the counters unchanged.
            if (isPreMessage) {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultCode = resultCode;
            } else {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode = resultCode;
            }
            Log.d("ExcelSMS", "sendSuccess=" + mSentSucceed + ",sendFail=" + mSentFail);

            // The timestamp is local time on a 24-hour clock. The same value goes to the in-memory
            // contact and the stored row.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String statusTimeStamp = df.format(new Date());
            if (isPreMessage) {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preSendTimeStamp = statusTimeStamp;
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultMessage = "";
            } else {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).sendTimeStamp = statusTimeStamp;
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage = "";
            }

            if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE && errorCode != 0) {
                if (isPreMessage) {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultMessage = String.format(Locale.US, "errorCode is %d", errorCode);
                } else {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage = String.format(Locale.US, "errorCode is %d", errorCode);
                }
            }
            // A non-empty errorMessage replaces the "errorCode is N" text set just above.
            if (errorMessage != null && errorMessage.length() > 0) {
                if (isPreMessage) {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultMessage = errorMessage;
                } else {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage = errorMessage;
                }
            }

            ExcelSMSDBHelper smsHelper = ExcelSMSDBHelper.Shared(getActivity());
            if (!isPreMessage) {
                // Only the main message's result is persisted. The first stored row for this
                // message and contact is updated, or a row is created when none exists.
                List<SMSSendResultObject> results = smsHelper.fetchSendResults(-1L, messageNo, contactNo);
                if (results != null && results.size() > 0) {
                    SMSSendResultObject sendResult = results.get(0);
                    sendResult.mResult = resultCode;
                    sendResult.mServiceAccount = rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount;
                    sendResult.mServiceType = rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceType;
                    sendResult.mSendTimeStamp = statusTimeStamp;
                    sendResult.mResultMessage = rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage;
                    smsHelper.updateSendResult(sendResult);
                } else {
                    smsHelper.createSendResult(-1L, messageNo, contactNo, resultCode, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceType, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount, statusTimeStamp, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).simSlot);
                }
            }

            // When a carrier account hits the outgoing limit, lower the default limit for all carrier accounts.
            if (AppSharedPrefs.getAutoAdjustSMSOutgoingLimit(getActivity()) && rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceType != null
                    && rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount != null
                    && messageService != null
                    && String.format(Locale.US, "%d", 0).compareTo(rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceType) == 0  && resultCode == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) {
                // serviceType is stored as text, so the "0" matched above corresponds to account
                // type 0 here.
                List<MessageServiceAccount> accountList = messageService.getAllAccounts();
                int defaultSendLimit = 0;
                for (int i = 0; accountList != null && i < accountList.size(); i++) {
                    MessageServiceAccount thisAccount = accountList.get(i);
                    if (thisAccount.getAccountType() == 0  &&  (thisAccount.getAccount().compareTo(rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount) == 0) ) {
                        // The new limit is the account's sends in the last hour minus 2, floored
                        // at 20. For example, 30 sent gives 28 and 15 sent gives 20.
                        defaultSendLimit = thisAccount.getSMSOutgoingInHours(1) - 2;
                        if (defaultSendLimit < 20) {
                            defaultSendLimit = 20;
                        }
                    }
                }
                Log.d(TAG, "Exceed SMS Limit, Plugin " + rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount + " outgoing " + defaultSendLimit);
                // The shared default is only lowered here, never raised. When it drops, every type
                // 0 account gets the same hourly limit.
                if (defaultSendLimit < AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(getActivity())) {
                    Log.d(TAG, "Change Limit to " + defaultSendLimit);
                    AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(getActivity(), defaultSendLimit);
                    for (int i = 0; accountList != null && i < accountList.size(); i++) {
                        MessageServiceAccount thisAccount = accountList.get(i);
                        // Type 0 accounts are cast to MessageServiceAccountCarrier. Any other
                        // class reporting type 0 would throw ClassCastException.
                        if (thisAccount.getAccountType() == 0) {
                            ((MessageServiceAccountCarrier)thisAccount).setLimitPerHour(defaultSendLimit);
                        }
                    }
                }
            }


            if (!isPreMessage) {
                notifySendResult(phoneNumber, messageBody, resultCode, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage);
            }

            // This runs for successful pre-message reports as well as main-message ones.
            if (resultCode == -1) {
                smsHelper.sentSMS_Add(phoneNumber, messageBody);
            }

            return null;
        }

    }


}
