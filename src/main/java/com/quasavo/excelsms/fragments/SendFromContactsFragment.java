/*
 * Runs a six-step workflow for sending a personalized SMS to chosen contacts: choose recipients,
 * edit the message, preview it, send it, save it to an .xls file, and schedule it. refreshItems
 * rebuilds each list row's checked and actived flags from fields that the worker threads and tasks
 * also write. CalculateMessagesThread counts SMS parts and estimates the send time. SendThread
 * sends to one recipient at a time through MessageService, and its waits are released by
 * ReceiveTask and DeliveryTask when sent and delivery broadcasts arrive. SaveThread writes
 * workbooks through xlsFunc. Worker code reaches the UI by posting what-codes to mHandler, and
 * send progress is kept in a states file and the database so onResume can restart an interrupted
 * run.
 */
package com.quasavo.excelsms.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.AccessSemaphore;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.BaseActivity;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.EditMessageActivity;
import com.quasavo.excelsms.EditScheduleActivity;
import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.MainListener;
import com.quasavo.excelsms.MainNewActivity;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RecipientObject;
import com.quasavo.excelsms.SMSDBHelper;
import com.quasavo.excelsms.SMSSendResultObject;
import com.quasavo.excelsms.SelectRecipientsActivity;
import com.quasavo.excelsms.SelectedRecipientsObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;
import com.quasavo.excelsms.sms_thunder.CheckLicenseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

/**
 * The two listener interfaces give outside callbacks into this fragment: onLicenseChanged rewrites
 * the lite-limit footer note, and the RewardAdListener methods close the loading dialog and raise
 * the success SMS limit. The license listener is registered at the end of onCreateView and
 * unregistered in onDestroyView, so those callbacks only arrive while the view exists.
 */
public class SendFromContactsFragment extends Fragment implements LicenseListener, RewardAdListener {
    public static final String TAG = "SendFromContactsFragment";
    private static final String ARG = "arg";
    /**
     * Task key used for this screen's rows in ExcelSMSDBHelper. saveStates deletes every row under
     * it before a send, ReceiveTask creates or updates one row per recipient index with group 0,
     * DeliveryTask updates that row, and restoreStates reads the rows back to rebuild
     * per-recipient results.
     */
    public static final long TASK_ID = -2;

    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @param arg value stored in the fragment arguments.
     * @return A new instance of fragment SendFromContactsFragment.
     */
    public static SendFromContactsFragment newInstance(String arg) {
        // The argument is wrapped in a Bundle and attached with setArguments, so it survives when
        // the framework recreates the fragment through the empty constructor.
        SendFromContactsFragment fragment = new SendFromContactsFragment();
        Bundle args = new Bundle();
        args.putString(ARG, arg);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments reflectively through this no-argument constructor, so all
     * setup happens in newInstance and the lifecycle methods rather than here.
     */
    public SendFromContactsFragment() {
        // Required empty public constructor
    }

    /**
     * Only limits what the progress dialog shows for each sent message, not what is sent; for
     * example a 450-character body is displayed as its first 400 characters followed by "...".
     */
    static final int MAX_TRIMMED_MESSAGE_BODY = 400;
    private View mHeaderView;
    private ListView mListView;

    /**
     * Built in the save dialog as "<name>_result.xls", for example "list_result.xls" for the name
     * "list", and written only when a send has completed.
     */
    private String mSendResultFileName;
    /**
     * Number of selected recipients that every loop in this class walks. It comes from the shared
     * selection in onActivityResult or from restoreStates, and is capped at
     * LITE_RECIPIENT_MAXCOUNT for the white-label lite app. Loops still check it against the key
     * array length because the cap can make it smaller than, and a restore can make it differ
     * from, the number of keys.
     */
    private int mRecipientsCount;
    /**
     * Set true by HANDLER_SENDSMS_END only when the run was not cancelled. SaveThread reads it to
     * decide whether to write the result workbook, and HANDLER_SAVERESULT_END reads it to decide
     * whether to toast that second file name.
     */
    private Boolean mIsSent;
    private Boolean mIsSaved;
    /**
     * These counters are written by CalculateMessagesThread, SendThread and every ReceiveTask
     * without locking. SendThread recounts them from the recipients' result codes once sending
     * ends, so the totals shown after a run come from that final pass.
     */
    private int mSentSucceed;
    private int mSentFail;
    /**
     * Total SMS parts still to send, as split by SmsManager.divideMessage, counting only
     * recipients whose result code is 0. Both limit checks and the header summary use it.
     */
    private int mMessagesCount;
    /**
     * Estimated send time in seconds, that is mMessagesCount times the configured seconds per
     * message, rounded up. exceedOutgoingLimit may raise it when it slows the pace down to the
     * hourly capacity.
     */
    private int mTotalElapsedSeconds;
    private Time lastTime;

    /**
     * onActivityResult matches each code to the activity started with it: code 1 returns from
     * SelectRecipientsActivity, code 2 from EditMessageActivity and code 3 from
     * EditScheduleActivity.
     */
    static final int REQUEST_EDIT_GROUP_MESSAGE = 1;
    static final int REQUEST_CHOOSE_GROUP_RECIPIENTS = 2;
    static final int REQUEST_EDIT_SCHEDULE = 3;

    /**
     * What-codes posted to mHandler by the worker threads. BEGIN, per-item and END codes for
     * calculating, sending and saving drive the progress dialog and list refresh, and
     * HANDLER_ERROR ends any of them with a toast.
     */
    static final int HANDLER_SENDSMS_BEGIN = 4;
    static final int HANDLER_SENDSMS = 5;
    static final int HANDLER_SENDSMS_END = 6;
    static final int HANDLER_SAVERESULT_BEGIN = 7;
    static final int HANDLER_SAVERESULT = 8;
    static final int HANDLER_SAVERESULT_END1 = 9;
    static final int HANDLER_SAVERESULT_END = 10;
    static final int HANDLER_CALCULATEMESSAGES_BEGIN = 11;
    static final int HANDLER_CALCULATEMESSAGES = 12;
    static final int HANDLER_CALCULATEMESSAGES_END = 13;
    static final int HANDLER_ERROR = 100;

    static final String KEY_IsSent = "KEY_IsSent";
    static final String KEY_SentSucceed = "KEY_SentSucceed";
    static final String KEY_SentFail = "KEY_SentFail";
    static final String KEY_RecipientsCount = "Key_RecipientsCount";
    static final String KEY_MessageBody = "Key_MessageBody";
    static final String KEY_FileName = "KEY_FileName";
    static final String KEY_FilePath = "KEY_FilePath";
    static final String KEY_IsSaved = "KEY_IsSaved";
    static final String KEY_SentUnsent = "KEY_SentUnsent";

    /**
     * Six row maps in fixed order that refreshItems addresses by index 0 to 5, so inserting a row
     * means renumbering every index there and in the click handler. The adapter binds title,
     * detail and checked, while actived is read only in getView to choose the text colour.
     */
    private List<Map<String, Object>> mMyData;
    private SimpleAdapter mAdapter;
    private TextView mNoteTextView;

    /**
     * mRowNo is reused as the calculate thread's progress counter, as the preview dialog's cursor
     * to the next recipient, and is reset by genExcelFile. mRowNum and mColNum hold the calculate
     * dialog's maximum and the workbook dimensions.
     */
    private int mRowNo;
    private int mRowNum;
    private int mColNum;
    private int mColNo;
    private String mFileName;
    private String mFilePath;
    private ProgressDialog mDialog;
    /**
     * Counts every recipient that SendThread reached, including ones already marked successful and
     * skipped, and is shown as the progress value of a dialog whose maximum is mRecipientsCount.
     */
    private int mSendNo = 0;
    /**
     * Snapshot of recipient keys taken when step 4 is tapped, or read back by restoreStates. The
     * contactNo extra carried by sent and delivery broadcasts is an index into this array, so it
     * must not change while a send is running.
     */
    private String[] mRecipientKeys;

    private IBinarySendMessage mSendService;
    private SendServiceConnection mSendServiceConnection;
    /**
     * Created by SendThread for each run. ReceiveTask reads its accounts when lowering the carrier
     * hourly limit, so the field is still read after the thread has moved on.
     */
    private MessageService messageService;
    private BroadcastReceiver mBroadcast;
    private BroadcastReceiver mDeliveryBroadcast;
    private String mCurrentMessageBody;
    /**
     * Handshake between SendThread and ReceiveTask: the thread clears it before each send and
     * waits, and a sent report for index mCurrentI sets it true again.
     */
    private Boolean mCanSendNext;
    /**
     * Set by the Cancel button of the calculate or send dialog, and when the activity is gone.
     * Loops test it between recipients, so a recipient already handed to the service still
     * finishes.
     */
    private Boolean mStopNow;
    private int mCurrentI;
    /**
     * False only while a SendThread run is in progress. Step 4 and onResume refuse to start a new
     * run until HANDLER_SENDSMS_END or HANDLER_ERROR sets it true again.
     */
    private Boolean mSendThreadEnd;
    /**
     * Milliseconds to pause per SMS part, from the speed preference; for example 2.5 seconds gives
     * (int)(2500 + 0.9) = 2500. exceedOutgoingLimit can raise it, and saveStates and the schedule
     * screen carry it on.
     */
    private int mSpeedPerMessage;
    private String[] mAppsCategory;
    private int mCurrentAppId;
    private XlsFuncJNI xlsFunc;

    /**
     * A Handler made with no arguments binds to the looper of the thread that builds the fragment,
     * so these cases run on that thread. That is why worker threads and AsyncTasks post what-codes
     * here instead of touching views themselves.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Ends any worker with a message: it turns keep-screen-on off, closes the progress
                // dialog and marks sending as finished, so step 4 can be tapped again after a busy
                // semaphore or a failed save.
                case HANDLER_ERROR:
                    if (getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null) {
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);
                    }
                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                    String info = (String) msg.obj;
                    Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                    mSendThreadEnd = true;
                    break;
                // The calculate dialog exists only for more than 30 recipients, so these progress
                // updates are dropped when mDialog is null.
                case HANDLER_CALCULATEMESSAGES_BEGIN:
                    if (mDialog != null) {
                        mDialog.setMax(msg.arg1);
                    }
                    break;
                case HANDLER_CALCULATEMESSAGES:
                    if (mDialog != null) {
                        mDialog.setProgress(msg.arg1);
                    }
                    break;
                // Calculation finished, so the header summary and the row details are redrawn with
                // the new part count and estimated time.
                case HANDLER_CALCULATEMESSAGES_END:
                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    refreshItems();
                    mAdapter.notifyDataSetChanged();
                    break;
                // Keeps the screen on for the whole run. HANDLER_SENDSMS_END and HANDLER_ERROR
                // turn it off again.
                case HANDLER_SENDSMS_BEGIN:
                    if (getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null) {
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(true);
                    }
                    break;
                // After a run the footer note is reformatted with the limit read again from
                // preferences, because ReceiveTask has updated the success count during the run.
                // Failures while doing this are swallowed so the dialog still closes.
                case HANDLER_SENDSMS_END:
                    if (getActivity() == null) {
                        break;
                    }
                    try {
                        String strNote1 = getString(R.string.note_lite_limit_click_here);
                        if (mNoteTextView != null) {
                            if (MyApp.is_whitelabel_app) {
                                mNoteTextView.setText(String.format(strNote1, MyApp.LITE_RECIPIENT_MAXCOUNT));
                            } else {
                                mNoteTextView.setText(String.format(strNote1, AppSharedPrefs.getTotalSMSLimit(getActivity())));
                            }
                        }
                        if (getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null) {
                            getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);
                        }
                    } catch (Exception ex) {

                    }
                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                    // A cancelled run is not marked as sent, so SaveThread writes no result
                    // workbook for it. showAd(1) then shows the ad that sendGroupMessages loaded.
                    if (!mStopNow) {
                        mIsSent = true;
                    }

                    refreshItems();
                    mAdapter.notifyDataSetChanged();
                    mSendThreadEnd = true;
                    showAd(1);
                    break;
                // Posted by notifySendResult: arg1 is the result code, arg2 the contact id used to
                // look up the full name, and obj a map with the mobile, body and errormessage
                // keys.
                case HANDLER_SENDSMS:

                    Map<String, Object> value = (Map<String, Object>) msg.obj;
                    String phoneNumber = (String) value.get("mobile");
                    String body = (String) value.get("body");

                    if (body.length() > MAX_TRIMMED_MESSAGE_BODY) {
                        body = body.substring(0, MAX_TRIMMED_MESSAGE_BODY) + "...";
                    }
                    String errorMessage = (String) value.get("errormessage");
                    if (errorMessage == null) {
                        errorMessage = "";
                    }
                    int resultCode = msg.arg1;
                    int contactId = msg.arg2;

                    String sendStatus = getSendResult(resultCode);
                    // Adds the numeric code to non-success statuses, for example "<blocked
                    // text>(98)". Success (-1) and code 0, whose status text is empty, get no
                    // suffix.
                    if (resultCode != -1 && sendStatus != null && sendStatus.length() > 0) {
                        sendStatus = sendStatus + "(" + resultCode + ")";
                    }
                    String text = String.format("%s %s\n%s\n%s", phoneNumber, RecipientObject.getFullName(getActivity(), contactId), body, sendStatus);
                    if (errorMessage.length() > 0) {
                        text = text + "\n" + errorMessage;
                    }
                    // While a progress dialog is up it shows the latest recipient and advances to
                    // mSendNo. With no dialog the list rows are redrawn instead.
                    if (mDialog != null) {
                        mDialog.setMessage(text);
                        int progress = mSendNo;
                        mDialog.setProgress(progress);
                    } else {
                        refreshItems();
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case HANDLER_SAVERESULT_BEGIN:
                    break;
                case HANDLER_SAVERESULT_END1:
                    info = (String) msg.obj;
                    Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                    break;
                // Marks the source file as saved, which unlocks step 6. The toast names the result
                // file, so it is shown only when a result file was also written.
                case HANDLER_SAVERESULT_END:
                    if (mIsSent) {
                        info = (String) msg.obj;
                        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                    }
                    mIsSaved = true;
                    refreshItems();
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Maps a recipient result code to display text: -1 (the value of Activity.RESULT_OK that sent
     * broadcasts report on success) is success, 98 and 99 are the blocked and duplicate codes that
     * SendThread assigns itself, 0 means not yet sent and gives an empty string, and any other
     * value counts as a failure.
     */
    String getSendResult(int resultCode) {
        String result;
        if (resultCode == -1) {
            result = getString(R.string.smsresult_success);
        } else if (resultCode == 98) {
            result = getString(R.string.smsresult_blocked);
        } else if (resultCode == 99) {
            result = getString(R.string.smsresult_duplicated);
        } else if (resultCode != 0) {
            result = getString(R.string.smsresult_fail);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * A progress dialog is built only above 30 recipients; for exactly 30 mDialog stays null and
     * the thread's progress messages are ignored. mStopNow is reset first so an earlier cancel
     * does not end the new count at once.
     */
    public void calMessagesCount() {
        mStopNow = false;
        if (mRecipientsCount <= 30) {
            mDialog = null;
        } else {

            mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setTitle(getString(R.string.calculating_messages));
            mDialog.setMessage("\n");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mStopNow = true;
                }
            });
            mDialog.show();
        }
        Thread thread = new CalculateMessagesThread();
        thread.start();
    }

    /**
     * Runs off the main thread because personalizing and splitting every message can take a while
     * for long lists. It brackets the work with BEGIN and END messages so the dialog maximum is
     * set first and the list redraws last.
     */
    class CalculateMessagesThread extends Thread {

        /**
         * Recipients already marked successful (-1) or failed (any other nonzero code) are counted
         * but not re-measured. Only code 0 recipients are personalized and split, so a three-part
         * message adds 3 to mMessagesCount.
         */
        public void calMessagesCountInThread() {

            mMessagesCount = 0;
            mTotalElapsedSeconds = 0;
            mSentSucceed = 0;
            mSentFail = 0;
            mRowNo = 0;
            String[] keysRecipient = MyApp.getSelectedRecipients().getKeys();
            for (int mContactNo = 0; !mStopNow && mContactNo < mRecipientsCount; mContactNo++) {
                mRowNo++;
                Message msg = new Message();
                msg.what = HANDLER_CALCULATEMESSAGES;
                msg.arg1 = mRowNo;
                mHandler.sendMessage(msg);
                // Progress still advances for indexes past the key array, so the dialog reaches
                // its maximum even when mRecipientsCount exceeds the number of keys.
                if (mContactNo >= keysRecipient.length) {
                    continue;
                }
                RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(keysRecipient[mContactNo]);
                if (recipient == null)
                    continue;
                if (recipient.sendMessageResultCode == -1) {
                    mSentSucceed++;
                    continue;
                } else if (recipient.sendMessageResultCode != 0) {
                    mSentFail++;
                    continue;
                }
                String message = personalizedMessage(recipient);
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> smsBodies = smsManager.divideMessage(message);
                mMessagesCount += smsBodies.size();
            }

            // Adding 0.9 before truncating rounds any fraction of at least 0.1 upward; for example
            // 7 messages at 2.5 seconds gives 17.5 + 0.9 = 18.4, truncated to 18 seconds.
            double secondsPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(getActivity());
            mSpeedPerMessage = (int) (secondsPerMessage * 1000 + 0.9);
            mTotalElapsedSeconds = (int) ((double) mMessagesCount * secondsPerMessage + 0.9);
        }

        /**
         * mRowNum doubles as the calculate dialog maximum, and the END message is posted even
         * after a cancel so the dialog always closes.
         */
        public void run() {
            mRowNum = mRecipientsCount;
            Message msg = new Message();
            msg.what = HANDLER_CALCULATEMESSAGES_BEGIN;
            msg.arg1 = mRowNum;
            mHandler.sendMessage(msg);
            calMessagesCountInThread();
            Message msg1 = new Message();
            msg1.what = HANDLER_CALCULATEMESSAGES_END;
            mHandler.sendMessage(msg1);
        }
    }


    /**
     * Shown when the app cannot write SMS itself and no send plugin is installed, since no channel
     * would be available. The OK button only closes the dialog.
     */
    public void alertInstallPlugins() {
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        alert.setTitle(getString(R.string.title_send_message));
        alert.setMessage(getString(R.string.messages_download_plugins));
        alert.setPositiveButton(getString(R.string.ok), alertListener);
        alert.create().show();
    }

    /**
     * Returns true after showing a dialog whenever sending or scheduling must not go ahead. It
     * checks in turn the lite quota, whether any channel exists, and whether the parts fit the
     * hourly capacity, slowing mSpeedPerMessage down to that capacity before giving up.
     */
    public boolean exceedOutgoingLimit() {
        // For the non-white-label lite build, more parts than the total SMS limit block the
        // action; for example 120 parts against a limit of 100 opens a dialog whose button starts
        // a reward video.
        if (!MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro && mMessagesCount > AppSharedPrefs.getTotalSMSLimit(getActivity())) {
            DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    loadRewardAD();
                }
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
            alert.setTitle(getString(R.string.title_send_message));
            alert.setMessage(String.format(getString(R.string.note_lite_limit_click_watch_video),
                    AppSharedPrefs.getTotalSMSLimit(getActivity())));
            alert.setPositiveButton(getString(R.string.watch_video), alertListener);
            alert.create().show();
            return true;
        }
        // An estimated time of zero means nothing remains to send, so no capacity check is needed.
        if (mTotalElapsedSeconds == 0) {
            return false;
        }
        int maxHourlyCount = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
        int totalApps = CommonUtil.getSendPluginsCount(getActivity());
        // The capacity used for pacing always counts one extra slot besides the plugins, while
        // totalApps includes the carrier only with write-SMS permission. For example a maximum of
        // 100 with 2 plugins gives 300 per hour and 12 seconds per message; with permission
        // totalApps becomes 3.
        int totalMaxPerHourMessage = maxHourlyCount * (totalApps + 1);
        if (MyApp.has_write_sms_permission) {
            totalApps++;
        } else {
            if (totalApps == 0) {
                alertInstallPlugins();
                return true;
            }
        }
        double secondsPerMessage = 3600.0 / totalMaxPerHourMessage;
        double secondsPerMessage1 = AppSharedPrefs.getSMSTransmissionSpeed(getActivity());
        mSpeedPerMessage = (int) (secondsPerMessage1 * 1000 + 0.9);
        mTotalElapsedSeconds = (int) ((double) mMessagesCount * secondsPerMessage1 + 0.9);
        // Passes when the whole run fits in one hour and stays under the hourly capacity, for
        // example 50 parts with 2 channels of 100 each.
        if (mTotalElapsedSeconds <= 3600L && mMessagesCount < maxHourlyCount * totalApps) {
            return false;
        }
        if (mTotalElapsedSeconds == 0) {
            return false;
        }
        // Integer rate in messages per hour; for example 500 parts taking 500 seconds gives 500 *
        // 3600 / 500 = 3600 per hour.
        long messagesPerHour = mMessagesCount * 3600 / mTotalElapsedSeconds;
        if (messagesPerHour <= maxHourlyCount * totalApps) {
            return false;
        }
        // If the configured speed is faster than the capacity allows, the pace is slowed to the
        // capacity rate and checked again. With 300 per hour the pace becomes 12000 ms, and 500
        // parts then take 6000 seconds, a rate of exactly 300, which passes.
        if (mSpeedPerMessage < 1000 * secondsPerMessage) {
            mSpeedPerMessage = (int) (1000 * secondsPerMessage + 0.9);
            mTotalElapsedSeconds = (int) ((double) mMessagesCount * secondsPerMessage + 0.9);
            refreshItems();
            mAdapter.notifyDataSetChanged();
            if (mTotalElapsedSeconds <= 3600L && mMessagesCount < maxHourlyCount * totalApps) {
                return false;
            }
            if (mTotalElapsedSeconds == 0) {
                return false;
            }
            messagesPerHour = mMessagesCount * 3600 / mTotalElapsedSeconds;
            if (messagesPerHour <= maxHourlyCount * totalApps) {
                return false;
            }
        }
        // Reached only when even the slowed pace exceeds the channels' hourly total. The dialog
        // reports that total and the OK button only closes it.
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        alert.setTitle(getString(R.string.title_send_message));
        alert.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check), maxHourlyCount * totalApps));
        alert.setPositiveButton(getString(R.string.ok), alertListener);
        alert.create().show();
        return true;
    }

    /**
     * More recipients than the foreground maximum from preferences are refused here with a dialog
     * suggesting a scheduled send; returns true when it refused.
     */
    public boolean exceedSendForwardLimit() {
        if (mRecipientsCount <= AppSharedPrefs.getSMSSendForegroundMaxCount(getActivity())) {
            return false;
        }
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        alert.setTitle(getString(R.string.title_send_message));
        alert.setMessage(String.format(getString(R.string.should_send_via_shedule)));
        alert.setPositiveButton(getString(R.string.ok), alertListener);
        alert.create().show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Each time the view is built it starts a new session: it empties the app-wide recipient
     * selection, resets the counters, loads the native library, creates the six workflow rows and
     * wires the header, footer and click handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_sendsms, container, false);
        mListView = (ListView) view.findViewById(R.id.listview);

        // Replaces any selection left in MyApp, so recipients chosen earlier are not reused;
        // onActivityResult and restoreStates are the only places that fill the selection again.
        MyApp.setSelectedRecipients(new SelectedRecipientsObject());
        mRecipientsCount = 0;

        MyApp.myLog("SendSMSFromContactsActivity onCreate()");
        mIsSent = false;
        mIsSaved = false;
        mSentSucceed = 0;
        mSentFail = 0;
        mSendThreadEnd = true;
        lastTime = new Time();

        // The native library has to be loaded before any XlsFuncJNI method is called, which is why
        // this comes before the workbook helper is created.
        System.loadLibrary("javaXlsFunc");
        xlsFunc = new XlsFuncJNI();

        mMyData = new ArrayList<>();
        Map<String, Object> map1 = new HashMap<>();
        map1.put("title", "1." + getString(R.string.title_choose_recipients));
        map1.put("checked", false);
        map1.put("actived", true);
        mMyData.add(map1);

        map1 = new HashMap<>();
        map1.put("title", "2." + getString(R.string.title_edit_message));
        map1.put("checked", false);
        map1.put("actived", false);
        mMyData.add(map1);

        map1 = new HashMap<>();
        map1.put("title", "3." + getString(R.string.title_preview_message));
        map1.put("detail", getString(R.string.detail_preview_message));
        map1.put("checked", false);
        map1.put("actived", false);
        mMyData.add(map1);

        map1 = new HashMap<>();
        map1.put("title", "4." + getString(R.string.title_send_message));
        map1.put("detail", getString(R.string.detail_send_message));
        map1.put("checked", false);
        map1.put("actived", false);
        mMyData.add(map1);

        map1 = new HashMap<>();
        map1.put("title", "5." + getString(R.string.title_save_message));
        map1.put("detail", getString(R.string.detail_save_message));
        map1.put("checked", false);
        map1.put("actived", false);
        mMyData.add(map1);

        map1 = new HashMap<>();
        map1.put("title", "6." + getString(R.string.title_schedule_message));
        map1.put("detail", getString(R.string.detail_schedule_message));
        map1.put("checked", false);
        map1.put("actived", false);
        mMyData.add(map1);

        // getView receives the adapter's own position, because the ListView offsets header rows
        // before calling in, so it indexes mMyData directly to choose between the normal and the
        // lighter text colour.
        mAdapter = new SimpleAdapter(getActivity(), mMyData, R.layout.action_listitem,
                new String[]{"title", "detail", "checked"},
                new int[]{R.id.actionitemtitle, R.id.actionitemdetail, R.id.actionitemcheckbox}) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView titleText = (TextView) view.findViewById(R.id.actionitemtitle);
                TextView detailText = (TextView) view.findViewById(R.id.actionitemdetail);
                Boolean actived = (Boolean) ((HashMap) mMyData.get(position)).get("actived");
                if (actived) {
                    titleText.setTextColor(getResources().getColor(R.color.text_primary));
                    detailText.setTextColor(getResources().getColor(R.color.text_primary));
                } else {
                    titleText.setTextColor(getResources().getColor(R.color.text_primary_light));
                    detailText.setTextColor(getResources().getColor(R.color.text_primary_light));
                }
                return view;
            }
        };
        mNoteTextView = null;
        // The lite footer shows the remaining-limit note. The field keeps a reference to it so
        // HANDLER_SENDSMS_END, onLicenseChanged and onADRewardClose can rewrite the text later.
        if (MyApp.isLite() && !MyApp.upgradedToPro) {
            ListView lv = mListView;
            LayoutInflater inflatero = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflatero.inflate(R.layout.footer_sendsms, null, false);
            TextView noteTextView = (TextView) footerView.findViewById(R.id.textNotes);
            String strNote1 = getString(R.string.note_lite_limit_click_here);
            if (MyApp.is_whitelabel_app) {
                noteTextView.setText(String.format(strNote1, MyApp.LITE_RECIPIENT_MAXCOUNT));
            } else {
                noteTextView.setText(String.format(strNote1, AppSharedPrefs.getTotalSMSLimit(getActivity())));
            }
            lv.addFooterView(footerView);
            mNoteTextView = noteTextView;
            mNoteTextView.setClickable(true);
            mNoteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the note have three outcomes: an already upgraded pro build only
                    // refreshes the text, the white-label app opens the license screen, and every
                    // other build starts a reward video.
                    if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
                        onLicenseChanged();
                    } else if (MyApp.is_whitelabel_app) {
                        Intent mIntent = new Intent().setClass(getActivity(), CheckLicenseActivity.class);
                        startActivity(mIntent);
                    } else {
                        loadRewardAD();
                    }
                }
            });
        }

        // The header holds the part count and estimated time that refreshItems writes. It is added
        // before setAdapter, which older platform versions require for header views.
        LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater1.inflate(R.layout.header_note, null, false);
        mListView.addHeaderView(mHeaderView);

        mListView.setAdapter(mAdapter);
        refreshItems();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list has a header view, so shift the position by one
                int pos = position - 1;
                // After the header shift, positions 0 to 5 match the six rows: recipients,
                // message, preview, send, save and schedule.
                if (pos == 0) {
                    selectRecipients(true);
                } else if (pos == 1) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EditMessageActivity.class);
                    startActivityForResult(intent, REQUEST_CHOOSE_GROUP_RECIPIENTS);
                } else if (pos == 2) {
                    // Preview needs at least one recipient and a non-empty body. The positive
                    // button walks through recipients one at a time without closing the dialog.
                    if (mRecipientsCount > 0 && MyApp.getMessageBody().length() > 0) {
                        final AlertDialog aDialog;
                        // create customed dialog
                        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        };
                        DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        };
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                        alert.setPositiveButton(getString(R.string.next), posListener);
                        alert.setNegativeButton(getString(R.string.cancel), negListener);

                        alert.setTitle(getString(R.string.title_preview_message));
                        alert.setMessage("\n\n\n");
                        aDialog = alert.create();

                        // The loop body runs once and then breaks, so it only fills in the first
                        // recipient before the dialog opens and leaves mRowNo pointing at the next
                        // one.
                        String[] keys = MyApp.getSelectedRecipients().getKeys();
                        mRowNo = 0;
                        for (; mRowNo < mRecipientsCount; ) {
                            RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(keys[mRowNo]);
                            String message = personalizedMessage(recipient);
                            if (recipient != null) {
                                SmsManager smsManager = SmsManager.getDefault();
                                ArrayList<String> smsBodies = smsManager.divideMessage(message);
                                String countText = String.format(getString(R.string.n_messages), smsBodies.size());
                                String result = getSendResult(recipient.sendMessageResultCode);
                                aDialog.setMessage((mRowNo + 1) + "/" + keys.length + ", " + countText + "\n" + recipient.mPhoneNumber + "\n" + message + "\n" + result);
                            }
                            mRowNo++;
                            break;
                        }
                        // The positive button's click handler is replaced after the dialog is
                        // shown, because the default handler would close the dialog. With 3
                        // recipients the dialog opens on 1/3, clicks show 2/3 and 3/3, and the
                        // fourth click closes it.
                        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {

                                Button button = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (mRowNo >= mRecipientsCount) {
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                aDialog.dismiss();
                                            }
                                            return;
                                        }
                                        RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(keys[mRowNo]);
                                        String message1 = personalizedMessage(recipient);
                                        if (recipient != null) {
                                            String result = getSendResult(recipient.sendMessageResultCode);
                                            SmsManager smsManager = SmsManager.getDefault();
                                            ArrayList<String> smsBodies = smsManager.divideMessage(message1);
                                            String countText = String.format(getString(R.string.n_messages), smsBodies.size());
                                            aDialog.setMessage((mRowNo + 1) + "/" + keys.length + ", " + countText + "\n" + recipient.mPhoneNumber + "\n" + message1 + "\n" + result);
                                        }
                                        mRowNo++;
                                    }
                                });
                            }
                        });
                        aDialog.show();
                    }
                } else if (pos == 3) {
                    // Sending starts only when no earlier run is still going, and only after both
                    // limit checks pass. The keys are snapshot here so broadcast indexes stay
                    // stable for the whole run.
                    if (mRecipientsCount > 0 && MyApp.getMessageBody().length() > 0 && mSendThreadEnd) {
                        if (exceedOutgoingLimit()) {
                            return;
                        }
                        if (exceedSendForwardLimit()) {
                            return;
                        }

                        mRecipientKeys = MyApp.getSelectedRecipients().getKeys();
                        sendGroupMessages(true);
                    }
                } else if (pos == 4) {
                    // get default message save folder and save
                    String defaultpath = AppSharedPrefs.getDefaultExportFolder(getActivity());
                    // The save target is always the default export folder, and the folder is
                    // stored in mFilePath for the later threads and the schedule screen.
                    final File mPathFile = new File(defaultpath);
                    mFilePath = mPathFile.getAbsolutePath();
                    DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    };
                    DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    };
                    LayoutInflater inflater22 = LayoutInflater.from(getActivity());
                    View dialogView = inflater22.inflate(R.layout.dialog_inputfilename, null);
                    TextView filePathTextView = (TextView) dialogView.findViewById(R.id.textFilePath);
                    filePathTextView.setText(mFilePath);
                    filePathTextView = (TextView) dialogView.findViewById(R.id.textFileExtension);
                    filePathTextView.setText(".xls");
                    EditText EditFileName = (EditText) dialogView.findViewById(R.id.EditFileName);

                    // Shows the last saved name without its extension; a name longer than 4
                    // characters loses its last four, so "list.xls" shows as "list".
                    if (mFileName != null && mFileName.length() > 4) {
                        EditFileName.setText(mFileName.substring(0, mFileName.length() - 4));
                    }
                    final CheckBox overwriteCheckbox = (CheckBox) dialogView.findViewById(R.id.overwriteCheckbox);
                    // handle key-pressed on EditTextView
                    EditFileName.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                            return false;
                        }
                    });
                    // handle text-changed event on EditTextView
                    EditFileName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    final AlertDialog aDialog;

                    // create customed dialog
                    if (mRecipientsCount > 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                        alert.setView(dialogView);
                        alert.setNegativeButton(getString(R.string.cancel), negListener);
                        alert.setPositiveButton(getString(R.string.confirm), posListener);
                        alert.setTitle(getString(R.string.input_filename_title));
                        aDialog = alert.create();
                        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {

                                Button button = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                // The confirm handler is replaced after the dialog is shown so
                                // invalid input keeps it open: a blank trimmed name does nothing,
                                // and an existing file without the overwrite box shows a toast.
                                // Otherwise "list" becomes list.xls and list_result.xls, and
                                // SaveThread starts.
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        String filename = EditFileName.getText().toString();
                                        filename = filename.trim();
                                        if (filename.length() == 0) {
                                            return;
                                        } else {
                                            File file = new File(mFilePath, filename + ".xls");
                                            if (!overwriteCheckbox.isChecked() && file.exists()) {
                                                String exitMessage = String.format(getActivity().getString(R.string.file_already_exist), filename + ".xls");
                                                Toast.makeText(getActivity(), exitMessage, Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                aDialog.dismiss();
                                            }
                                            mFileName = filename + ".xls";
                                            mSendResultFileName = String.format("%s_result.xls", filename);
                                            Thread thread = new SaveThread();
                                            thread.start();
                                        }
                                    }
                                });
                            }
                        });
                        aDialog.show();
                    }
                } else if (pos == 5) {
                    // Scheduling needs a saved workbook, because the schedule screen receives the
                    // folder, file name, recipient count and current pace. Ad type 3 is loaded
                    // here and shown only if scheduling returns RESULT_OK.
                    if (!mIsSaved) {
                        String info = getString(R.string.save_messages_first);
                        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (mRecipientsCount > 0) {
                        if (exceedOutgoingLimit()) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), EditScheduleActivity.class);
                        intent.putExtra("filepath", mFilePath);
                        intent.putExtra("sourcefilename", mFileName);
                        intent.putExtra("totalmessages", mRecipientsCount);
                        intent.putExtra("sendspeed", mSpeedPerMessage);
                        loadAd(3);
                        startActivityForResult(intent, REQUEST_EDIT_SCHEDULE);
                    }
                }
            }
        });
        // Pairs with the unregister call in onDestroyView, so license changes reach this fragment
        // only while its view exists.
        MainListener.getInstance().registLicenseListListener(this);
        return view;
    }

    /**
     * With true it asks for READ_CONTACTS through MainNewActivity and, once every permission is
     * granted, calls itself with false to open the recipient picker. Any denied permission only
     * shows a toast. The cast assumes the host is MainNewActivity.
     */
    private void selectRecipients(boolean needAskPermission) {
        if (needAskPermission) {
            final MainNewActivity mainActivity = (MainNewActivity) getActivity();
            List<String> androidPermissions = new ArrayList<String>();
            List<String> permissionNames = new ArrayList<String>();
            String permissionReason = getString(R.string.reason_message_select_recipient);
            androidPermissions.add("android.permission.READ_CONTACTS");
            permissionNames.add(getString(R.string.title_permission_read_contact));
            mainActivity.requestPermissions(androidPermissions, permissionNames, permissionReason, new BaseActivity.RequestPermissionCallBack() {
                @Override
                public void requestPermissionCompleted(List<String> successPermissions, List<String> failPermissions) {
                    if (failPermissions != null && failPermissions.size() > 0) {
                        Toast.makeText(mainActivity, getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                    } else {
                        selectRecipients(false);
                    }
                }
            });
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SelectRecipientsActivity.class);
            startActivityForResult(intent, REQUEST_EDIT_GROUP_MESSAGE);
        }
    }

    /**
     * Loads an interstitial only when the helper exists and ads of that type are enabled. Type 1
     * belongs to sending and type 3 to scheduling, and each is paired with a showAd call of the
     * same type.
     */
    public void loadAd(int adType) {
        if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled() && MyApp.adPresentHelper.InterstitialADEnabled(adType)) {
            MyApp.adPresentHelper.loadInterstitialAD(adType, getActivity());
        }
    }

    /**
     * Same checks as loadAd, so a type that was never loaded is not shown either.
     */
    public void showAd(int adType) {
        if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled() && MyApp.adPresentHelper.InterstitialADEnabled(adType)) {
            MyApp.adPresentHelper.showInterstitialAD(adType, getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * When no run is active and a states file can be read back, the list is rebuilt from it and
     * sending starts again. Recipients already marked -1 are skipped by SendThread, so only the
     * rest are sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (mSendThreadEnd) {
            if (restoreStates()) {
                refreshItems();
                mAdapter.notifyDataSetChanged();
                sendGroupMessages(true);
                return;
            }
        }
    }

    /**
     * Recomputes every row's flags and details from the current counts and message body, then
     * rewrites the header summary. It touches views, so it must run on the main thread, as it does
     * from mHandler and the lifecycle methods.
     */
    private void refreshItems() {
        Boolean hasMessageBody = MyApp.getMessageBody().length() > 0 ? true : false;
        // first item
        HashMap<String, Object> map = (HashMap<String, Object>) mMyData.get(0);
        if (mRecipientsCount > 0) {
            map.put("checked", true);
        } else {
            map.put("checked", false);
        }
        map.put("detail", String.format(getString(R.string.detail_choose_recipients), mRecipientsCount));
        // second item
        map = (HashMap<String, Object>) mMyData.get(1);
        // The message row is always active, so the message can be edited before any recipient is
        // chosen.
        if (true)
        {
            map.put("actived", true);
        } else {
            map.put("actived", false);
        }
        if (MyApp.getMessageBody().length() > 0) {
            map.put("checked", true);
        } else {
            map.put("checked", false);
        }
        map.put("detail", String.format(getString(R.string.detail_edit_message), MyApp.getMessageBody()));
        // third item
        map = (HashMap<String, Object>) mMyData.get(2);
        if (hasMessageBody)
        {
            map.put("actived", true);
            map.put("checked", true);
        } else {
            map.put("actived", false);
            map.put("checked", false);
        }
        // forth item
        map = (HashMap<String, Object>) mMyData.get(3);
        if (hasMessageBody)
        {
            map.put("actived", true);
        } else {
            map.put("actived", false);
        }

        // The send row is ticked once any result exists. Its detail shows succeeded, failed and
        // remaining; for example 10 recipients with 6 succeeded and 1 failed show 6, 1 and 3.
        if (mSentSucceed + mSentFail > 0) {
            map.put("checked", true);
        } else {
            map.put("checked", false);
        }

        if (mSentSucceed + mSentFail > 0) {
            map.put("detail", String.format(getString(R.string.sent_sms_result_message), mSentSucceed, mSentFail, mRecipientsCount - mSentSucceed - mSentFail));
        } else {
            map.put("detail", getString(R.string.detail_send_message));
        }

        // fifth item
        map = (HashMap<String, Object>) mMyData.get(4);
        // Saving needs recipients, while preview and scheduling are unlocked by a message body.
        if (mRecipientsCount > 0)
        {
            map.put("actived", true);
        } else {
            map.put("actived", false);
        }
        if (mIsSaved) {
            map.put("detail", String.format(getString(R.string.file_was_saved), mFileName));
        } else {
            map.put("detail", getString(R.string.detail_save_message));
        }
        if (mIsSaved) {
            map.put("checked", true);
        } else {
            map.put("checked", false);
        }

        // sixth item
        map = (HashMap<String, Object>) mMyData.get(5);
        if (hasMessageBody) {
            map.put("actived", true);
        } else {
            map.put("actived", false);
        }

        // This local variable is the header's text view, not the footer note kept in the field of
        // the same name.
        TextView mNoteTextView = (TextView) mHeaderView.findViewById(R.id.headerNote);
        mNoteTextView.setText(String.format(getString(R.string.messages_and_elapsedtime),
                mMessagesCount, CommonUtil.convertSecondsToHM(getActivity(), mTotalElapsedSeconds)));
    }

    /**
     * Builds other than the Google Play one first ask for READ_PHONE_STATE and SEND_SMS and
     * re-enter with false once both are granted. The Play build goes straight to the progress
     * dialog and SendThread.
     */
    void sendGroupMessages(boolean needAskPermission) {
        final MainNewActivity mainActivity = (MainNewActivity) getActivity();
        if (needAskPermission && !MyApp.is_google_play_version) {
            List<String> androidPermissions = new ArrayList<String>();
            List<String> permissionNames = new ArrayList<String>();
            String permissionReason = getString(R.string.reason_message_send_group_text);
            androidPermissions.add("android.permission.READ_PHONE_STATE");
            permissionNames.add(getString(R.string.title_permission_read_phone_state));
            androidPermissions.add("android.permission.SEND_SMS");
            permissionNames.add(getString(R.string.title_permission_send_sms));
            mainActivity.requestPermissions(androidPermissions, permissionNames, permissionReason, new BaseActivity.RequestPermissionCallBack() {
                @Override
                public void requestPermissionCompleted(List<String> successPermissions, List<String> failPermissions) {
                    if (failPermissions != null && failPermissions.size() > 0) {
                        Toast.makeText(mainActivity, getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                    } else {
                        sendGroupMessages(false);
                    }
                }
            });
            return;
        }

        mStopNow = false;
        mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getActivity().getString(R.string.sending_sms));
        mDialog.setMessage("\n\n\n");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum is the recipient count because HANDLER_SENDSMS sets progress from mSendNo,
        // which advances once per recipient, not per part.
        mDialog.setMax(mRecipientsCount);

        mDialog.setButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mStopNow = true;
            }
        });

        mDialog.show();

        // Cleared before the thread starts, so a second tap on step 4 while this run is starting
        // is ignored.
        mSendThreadEnd = false;
        Thread thread = new SendThread();
        thread.start();
        loadAd(1);
    }

    /**
     * Result codes from the picker and the editor are not checked; each return re-reads the shared
     * selection, restoring it from the database when it is empty, and then counts parts again.
     * Only a changed body resets the stored results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT_GROUP_MESSAGE) {
            SelectedRecipientsObject recipients = MyApp.getSelectedRecipients();
            if (recipients.getRecipientsCount() == 0) {
                recipients.restoreFromDatabase(getActivity());
            }
            mRecipientsCount = recipients.getRecipientsCount();
            if (MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro) {
                if (mRecipientsCount > MyApp.LITE_RECIPIENT_MAXCOUNT) {
                    mRecipientsCount = MyApp.LITE_RECIPIENT_MAXCOUNT;
                }
            }

            calMessagesCount();
        }
        // Editing the body resets every recipient's result code to the unsent state, so the next
        // run sends the new text to everyone, including those who succeeded before.
        if (requestCode == REQUEST_CHOOSE_GROUP_RECIPIENTS) {
            if (MyApp.getMessageBodyModified()) {
                MyApp.myLog("SendSMSFromContactsActivity message body modified");
                MyApp.myLog("message body is " + MyApp.getMessageBody());
                SelectedRecipientsObject recipients = MyApp.getSelectedRecipients();
                if (recipients.getRecipientsCount() == 0) {
                    recipients.restoreFromDatabase(getActivity());
                }
                mRecipientsCount = recipients.getRecipientsCount();
                if (MyApp.is_whitelabel_app && MyApp.isLite() && !MyApp.upgradedToPro) {
                    if (mRecipientsCount > MyApp.LITE_RECIPIENT_MAXCOUNT) {
                        mRecipientsCount = MyApp.LITE_RECIPIENT_MAXCOUNT;
                    }
                }
                MyApp.getSelectedRecipients().resetSendMessageResultCode();
                calMessagesCount();
            } else {
                MyApp.myLog("SendSMSFromContactsActivity message body is not modified");
            }
        }
        if (requestCode == REQUEST_EDIT_SCHEDULE) {
            if (resultCode == Activity.RESULT_OK) {
                showAd(3);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Replaces each recognized {tag} with the recipient's field, matching case-insensitively; for
     * example "Hi {FirstName}" becomes "Hi Ann". Contact details are loaded only when the body has
     * tags and are cleared afterwards. Tags outside this list are left in the text, and a null
     * field becomes an empty string.
     */
    public String personalizedMessage(RecipientObject recipient) {
        String message = MyApp.getMessageBody();

        String[] fields = CommonUtil.getAllTags(message);
        if (fields.length > 0) {
            recipient.getRecipientInfo(getActivity());
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase("fullname")) {
                // The pattern is built from the tag text as found, with (?i), so {FIRSTNAME} and
                // {firstname} are both replaced. Matcher.quoteReplacement keeps a $ or \ in a name
                // from being read as a group reference.
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mFullName;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }
            if (fields[i].equalsIgnoreCase("firstname")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mFirstName;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            if (fields[i].equalsIgnoreCase("middlename")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mMiddleName;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            if (fields[i].equalsIgnoreCase("lastname")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mLastName;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            if (fields[i].equalsIgnoreCase("prefix")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mPrefix;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            if (fields[i].equalsIgnoreCase("suffix")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mSuffix;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            if (fields[i].equalsIgnoreCase("nickname")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mNickName;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            // Uses the nickname unless it is empty, then falls back to the first name; the
            // export's NickOrFirstName column follows the same rule.
            if (fields[i].equalsIgnoreCase("nickorfirstname")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mNickName;
                if (replaceText.length() == 0)
                    replaceText = recipient.mFirstName;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            if (fields[i].equalsIgnoreCase("company")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mCompany;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }

            if (fields[i].equalsIgnoreCase("jobtitle")) {
                String searchText = "(?i)\\{" + fields[i] + "\\}";
                String replaceText = recipient.mJobTitle;
                if (replaceText == null)
                    replaceText = "";
                message = message.replaceAll(searchText, Matcher.quoteReplacement(replaceText));
            }
        }
        if (fields.length > 0) {
            recipient.clearRecipientInfo();
        }
        return message;
    }

    /**
     * Wraps one result into a HANDLER_SENDSMS message: the code goes in arg1 and the contact id in
     * arg2 so the handler can look up the name, and the text goes in a map because a Message has
     * only two int slots.
     */
    private void notifySendResult(int contactId, String phoneNumber, String message, int resultCode, String errorMessage) {
        Message msg = new Message();
        msg.what = HANDLER_SENDSMS;
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", phoneNumber);
        map.put("body", message);
        map.put("errormessage", errorMessage);
        msg.obj = map;
        msg.arg1 = resultCode;
        msg.arg2 = contactId;
        mHandler.sendMessage(msg);
    }

    /**
     * Sends to every selected recipient in turn while holding AccessSemaphore. It paces each send
     * by part count, waits for that recipient's sent report, then waits out late sent and delivery
     * reports, recounts the results and clears the states file.
     */
    class SendThread extends Thread {

        /**
         * Sleeps for the given time. An interrupt is only logged, so a wait can end early but the
         * caller carries on as if it had passed.
         */
        private int doSomeWork(int sleepMs) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * A recipient still at code 0 with no timestamp was handed to the service but has no sent
         * report yet; this count drives the 30-second waits after the loop.
         */
        private int getUnsentCount() {
            int unsentCount = 0;
            for (int i = 0; i < mRecipientsCount; i++) {
                if (i >= mRecipientKeys.length) {
                    continue;
                }
                RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[i]);
                if (recipient == null) {
                    continue;
                }
                if (recipient.sendMessageResultCode == 0 && recipient.sendTimeStamp == null) {
                    unsentCount++;
                }
            }
            return unsentCount;
        }

        /**
         * Counts recipients whose send succeeded but whose delivery code and timestamp are still
         * empty, that is reports still outstanding.
         */
        private int getUndeliveriedCount() {
            int undeliveriedCount = 0;
            for (int i = 0; i < mRecipientsCount; i++) {
                if (i >= mRecipientKeys.length) {
                    continue;
                }
                RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[i]);
                if (recipient == null) {
                    continue;
                }
                if (recipient.sendMessageResultCode == -1 && recipient.deliveryMessageResultCode == 0 && recipient.deliveryTimeStamp == null) {
                    undeliveriedCount++;
                }
            }
            return undeliveriedCount;
        }

        public void run() {
            // The sent receiver only reads the extras and getResultCode, then hands the work to a
            // ReceiveTask, so the database writes and counter updates run off the receiver.
            // contactNo indexes mRecipientKeys.
            mBroadcast = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    int mCurrentSmsNo = intent.getIntExtra("contactNo", 0);
                    int resultCode = this.getResultCode();
                    String errorMessage = intent.getStringExtra("errorMessage");
                    String phoneNumber = intent.getStringExtra("phoneNumber");
                    String messageBody = intent.getStringExtra("message");
                    int errorCode = 0;
                    try {
                        errorCode = intent.getExtras().getInt("errorCode");
                    } catch (Exception ex) {

                    }
                    new ReceiveTask(mCurrentSmsNo, resultCode, errorCode, errorMessage, phoneNumber, messageBody).execute();
                }

            };

            mDeliveryBroadcast = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    int mCurrentSmsNo = intent.getIntExtra("contactNo", 0);
                    int resultCode = this.getResultCode();
                    String errorMessage = intent.getStringExtra("errorMessage");
                    int errorCode = 0;
                    try {
                        errorCode = intent.getExtras().getInt("errorCode");
                    } catch (Exception ex) {

                    }
                    new DeliveryTask(mCurrentSmsNo, resultCode, errorCode, errorMessage).execute();
                }
            };

            // Sending and saving share one semaphore, so they never run at once. If it is busy the
            // thread posts HANDLER_ERROR, which also marks sending finished, and ends.
            AccessSemaphore semaphore = new AccessSemaphore();
            if (!semaphore.canAccess()) {
                Message errorMsg = new Message();
                errorMsg.what = HANDLER_ERROR;
                errorMsg.obj = getString(R.string.fail_wait_for_sending_sms);
                mHandler.sendMessage(errorMsg);
                return;
            }
            semaphore.beginAccess();
            Log.d(TAG, "begin Semaphore Access SendThread");

            Message msg = new Message();
            msg.what = HANDLER_SENDSMS_BEGIN;
            mHandler.sendMessage(msg);

            // The states file is written before anything is sent, so a killed process leaves a run
            // that onResume can restart; saveStates also removes the previous run's database rows.
            saveStates();
            ExcelSMSDBHelper smsDb = ExcelSMSDBHelper.Shared(getActivity());
            smsDb.deleteSMSTimeStampADayAgo();

            mAppsCategory = CommonUtil.getPluginAppsCategory(getActivity());
            int maxCountPerHour = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
            // heartBeat keeps the pace in force when the run starts; later changes to
            // mSpeedPerMessage do not affect this run.
            int heartBeat = mSpeedPerMessage;
            messageService = new MessageService(getActivity());
            messageService.setMessageSentBoardcast(mBroadcast);
            Boolean waitForDelivery = false;
            if (AppSharedPrefs.getSentSMSWaitForDelivery(getActivity())) {
                messageService.setMessageDeliveryBoardcast(mDeliveryBroadcast);
                waitForDelivery = true;
            }
            if (true) {
                Log.d(TAG, "Enable Carrier");
                // With write-SMS permission the carrier account "0" is the default. Each non-null
                // plugin category from index 1 gets its own account named by its index, all
                // sharing the same hourly maximum.
                if (MyApp.has_write_sms_permission) {
                    MessageServiceAccountCarrier account = new MessageServiceAccountCarrier(getActivity(), 0, "0", maxCountPerHour);
                    account.setDefault(true);
                    account.setReceiveDelivery(waitForDelivery);
                    messageService.addServiceAccount(account);
                }
                for (int i = 1; i < mAppsCategory.length; i++) {
                    if (mAppsCategory[i] == null && i != 0) {
                        continue;
                    }
                    MessageServiceAccountCarrier account = new MessageServiceAccountCarrier(getActivity(), 0, String.format(Locale.US, "%d", i), maxCountPerHour);
                    account.setCategory(mAppsCategory[i]);
                    account.setReceiveDelivery(waitForDelivery);
                    messageService.addServiceAccount(account);
                }
            }
            messageService.start();
            mCanSendNext = true;

            mSentSucceed = 0;
            mSentFail = 0;
            mSendNo = 0;

            // get sim info
            Boolean has_dualsim = false;
            List<SubscriptionInfo> subList = null;

            List<Integer> subIDList = new ArrayList<>();
            // Subscription ids are collected only for builds other than the Google Play one and
            // only with more than one active SIM; otherwise the slot preference is ignored and
            // sending uses slot 0.
            if (!MyApp.is_google_play_version) {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(getActivity());
                subList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subList != null && subList.size() > 1) {
                    has_dualsim = true;
                    for (int i = 0; i < subList.size(); i++) {
                        subIDList.add(subList.get(i).getSubscriptionId());
                    }
                }
            }

            // 0 = default slot, -1 = random slot, 1 or 2 = fixed slot
            int mSendBySimSlot = 0;
            if (has_dualsim) {

                // Any preference value other than the four recognized ones leaves the default
                // slot.
                String strSimSlot = AppSharedPrefs.getSimSlotOption(getActivity());
                if (strSimSlot.compareToIgnoreCase("default") == 0) {
                    mSendBySimSlot = 0;
                } else if (strSimSlot.compareToIgnoreCase("random") == 0) {
                    mSendBySimSlot = -1;
                } else if (strSimSlot.compareToIgnoreCase("1") == 0) {
                    mSendBySimSlot = 1;
                } else if (strSimSlot.compareToIgnoreCase("2") == 0) {
                    mSendBySimSlot = 2;
                }
            }
            Random mSlotRandom = new Random();
            // mContactNo advances on every path, including skips. The cancel flag is tested only
            // between recipients, so the one being sent is always finished.
            for (int mContactNo = 0; !mStopNow && mContactNo < mRecipientsCount; ) {
                if (getActivity() == null) {
                    mStopNow = true;
                    break;
                }

                if (mContactNo >= mRecipientKeys.length) {
                    mContactNo++;
                    continue;
                }

                RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[mContactNo]);
                if (recipient == null) {
                    mContactNo++;
                    continue;
                }
                // Counted before the success check, so progress includes recipients that a resumed
                // run skips.
                mSendNo++;

                // Recipients already successful, for example after a restore, are counted and
                // never sent again. Every other code, including earlier failures, is reset below
                // and retried.
                if (recipient.sendMessageResultCode == -1) {
                    mSentSucceed++;
                    mContactNo++;
                    continue;
                }
                recipient.sendMessageResultCode = 0;
                recipient.sendTimeStamp = null;

                String completeMessage = personalizedMessage(recipient);

                mCurrentMessageBody = completeMessage;

                // Slot 1 is a placeholder for the duplicate and blocked paths; a real send
                // overwrites it with the chosen slot, where 0 means the default.
                recipient.simSlot = 1;
                mCanSendNext = false;
                mCurrentI = mContactNo;
                Boolean fakeSuccess = false;
                Boolean duplicated = false;
                // A body already sent to this number (when the duplicate check is on) gets code
                // 99, and a do-not-contact number gets 98. Neither is sent or waited for, both
                // count as failures, and both are reported to the UI at once.
                if (AppSharedPrefs.getSentSMSCheckDuplicates(getActivity()) && smsDb.sentSMS_Exist(recipient.mPhoneNumber, completeMessage)) {
                    fakeSuccess = true;
                    duplicated = true;
                } else if (smsDb.isDNCNumber(recipient.mPhoneNumber)) {
                    fakeSuccess = true;
                }
                if (fakeSuccess) {
                    mCanSendNext = true;
                    recipient.sendMessageResultCode = duplicated ? 99 : 98;
                    recipient.sendResultMessage = duplicated ? "Duplicated" : "Blocked";
                    recipient.sendTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    mSentFail++;
                    notifySendResult(recipient.mContactId, recipient.mPhoneNumber, completeMessage, recipient.sendMessageResultCode, recipient.sendResultMessage);
                    mContactNo++;
                    continue;
                }

                int sendBySimSlot = 0;
                Map<String, Object> intentExtras = new HashMap<>();
                // Random mode picks slot 1 or 2 for each recipient, and a fixed setting always
                // uses its slot.
                if (mSendBySimSlot == -1) {
                    sendBySimSlot = mSlotRandom.nextInt(2) + 1;//1~2
                } else if (mSendBySimSlot > 0) {
                    sendBySimSlot = mSendBySimSlot;
                }
                recipient.simSlot = sendBySimSlot;
                intentExtras.put("contactNo", mContactNo);
                intentExtras.put("phoneNumber", recipient.mPhoneNumber);
                intentExtras.put("message", completeMessage);
                // The pre-decrement turns the 1-based slot into a list index and happens only for
                // slots above 0: slot 2 becomes index 1 and needs at least two subscriptions,
                // otherwise no subscription id is passed. recipient.simSlot keeps the 1-based
                // value.
                if (sendBySimSlot > 0 && subIDList.size() > --sendBySimSlot) {
                    intentExtras.put("simSubscriptionId", subIDList.get(sendBySimSlot));
                }
                // The account that handled the send is recorded on the recipient so ReceiveTask
                // can store it and compare it when adjusting the hourly limit.
                Boolean isOk = messageService.sendMessage(recipient.mPhoneNumber, completeMessage, intentExtras);
                MessageServiceAccount currentAccount = (MessageServiceAccount) messageService.getCurrentAccount();
                if (currentAccount != null) {
                    recipient.serviceType = String.format(Locale.US, "%d", currentAccount.getAccountType());
                    recipient.serviceAccount = currentAccount.getAccount();
                }
                // An immediate refusal is final for this recipient, so mCanSendNext is set to skip
                // the wait for a sent report that will not come.
                if (!isOk) {
                    mCanSendNext = true;
                    recipient.sendMessageResultCode = messageService.getLastErrorCode();
                    recipient.sendResultMessage = messageService.getLastError();
                    recipient.sendTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    mSentFail++;
                    notifySendResult(recipient.mContactId, recipient.mPhoneNumber, completeMessage, recipient.sendMessageResultCode, recipient.sendResultMessage);
                }
                // Pauses heartBeat milliseconds per part; for example 2000 ms and a three-part
                // message give a 6-second pause, and an empty split still pauses once.
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> smsBodies = smsManager.divideMessage(completeMessage);

                if (smsBodies != null && smsBodies.size() > 0) {
                    doSomeWork(heartBeat * smsBodies.size());
                } else {
                    doSomeWork(heartBeat);
                }

                // Then waits up to 120 one-second steps for ReceiveTask to report on this
                // recipient, and moves on either way once the time is up.
                int maxRetrivalTimes = 120;
                for (int j = 0; !mCanSendNext && j < maxRetrivalTimes; j++) {
                    doSomeWork(1000);
                }
                if (mCanSendNext) {
                    Log.d("ExcelSMS", "sendTextMessage contactId=" + mCurrentI + " finishes.");
                } else {
                    Log.d("ExcelSMS", "sendTextMessage contactId=" + mCurrentI + " does not finish.");
                }
                mContactNo++;
            }

            // After the loop the service is ended, and when not cancelled the thread waits in
            // 30-second steps, up to one step per missing sent report, for instance up to 90
            // seconds for 3, stopping early once none is missing.
            messageService.end();
            if (messageService.messageSentBoardcastIsRegistered()) {
                if (!mStopNow) {
                    int count = getUnsentCount();
                    if (count > 0) {
                        for (int i = 0; !mStopNow && i < count; i++) {
                            doSomeWork(30000);
                            if (0 == getUnsentCount()) {
                                break;
                            }
                        }
                    }
                }
                messageService.unregisterMessageSentBoardcast(getActivity());
            }
            // The delivery wait runs in two rounds of the same shape, so 2 outstanding reports can
            // hold the thread up to 4 times 30 seconds before the receiver is unregistered.
            if (getActivity() != null && messageService.messageDeliveryBoardcastIsRegistered()) {
                if (AppSharedPrefs.getSentSMSWaitForDelivery(getActivity()) && !mStopNow) {
                    int count = getUndeliveriedCount();
                    if (count > 0) {
                        for (int i = 0; !mStopNow && i < count; i++) {
                            doSomeWork(30000);
                            if (0 == getUndeliveriedCount()) {
                                break;
                            }
                        }
                    }
                    count = getUndeliveriedCount();
                    if (count > 0) {
                        for (int i = 0; !mStopNow && i < count; i++) {
                            doSomeWork(30000);
                            if (0 == getUndeliveriedCount()) {
                                break;
                            }
                        }
                    }
                }
                messageService.unregisterMessageDeliveryBoardcast(getActivity());
            }

            // The semaphore is released before the final recount, which only reads recipient
            // codes.
            semaphore.endAccess();
            Log.d(TAG, "end Semaphore Access SendThread");

            // The counters are rebuilt from the recipients' final codes, so concurrent ReceiveTask
            // updates during the run cannot leave them out of step with what is shown and saved.
            mSentSucceed = 0;
            mSentFail = 0;
            for (int mContactNo1 = 0; mContactNo1 < mRecipientsCount; ) {
                if (mContactNo1 >= mRecipientKeys.length) {
                    mContactNo1++;
                    continue;
                }
                RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[mContactNo1]);
                if (recipient == null) {
                    mContactNo1++;
                    continue;
                }
                if (recipient.sendMessageResultCode == -1) {
                    mSentSucceed++;
                } else if (recipient.sendMessageResultCode != 0) {
                    mSentFail++;
                }
                mContactNo1++;
            }
            // Removing the states file marks the run complete so onResume will not restart it; the
            // END message then closes the dialog and marks sending finished.
            clearStates();
            msg = new Message();
            msg.what = HANDLER_SENDSMS_END;
            mHandler.sendMessage(msg);

        }

    }

    /**
     * Writes the recipient list, and optionally the send results, as a workbook through the native
     * calls, under the same semaphore that SendThread holds.
     */
    class SaveThread extends Thread {
        /**
         * Each row is written as cells 0 to mColNum - 1 in order, so this fills the rest with
         * empty strings; for example starting at 11 with 18 columns fills cells 11 to 17.
         */
        public void appendEmptyColumns(int startCo, int colCount) {
            for (; startCo < colCount; startCo++) {
                xlsFunc.genExcelFileARowCell(mColNum, startCo, "unicode", "");
            }
        }

        /**
         * The sheet has three leading rows (message, "To", column titles) plus one per recipient,
         * and 11 columns, or 18 with results; for example 5 recipients with results give 8 by 18.
         * A nonzero code from genExcelFileBegin is returned before any cell is written.
         */
        public int genExcelFile(Boolean withResult) {
            mRowNum = 0;
            mColNum = 0;
            String[] keysRecipient = MyApp.getSelectedRecipients().getKeys();

            mRowNum += mRecipientsCount + 3;
            mColNum = 10 + 1; // 11 contact columns, the last one is the mobile number
            if (withResult) {
                mColNum += 7;
            }
            mRowNo = 0;
            int mRetCode;
            String destFile = "";
            File file;
            if (withResult) {
                file = new File(mFilePath, mSendResultFileName);
            } else {
                file = new File(mFilePath, mFileName);
            }
            destFile = file.getAbsolutePath();
            mRetCode = xlsFunc.genExcelFileBegin(destFile, mRowNum, mColNum);
            if (mRetCode != 0) {
                return mRetCode;
            }
            Boolean contactFirstName = true;
            // With last-name sort order, columns 1 and 3 swap both their titles and their values,
            // so the two always stay matched.
            if (AppSharedPrefs.getRecipientsSortOrder(getActivity()).compareToIgnoreCase("lastname") == 0) {
                contactFirstName = false;
            }
            // First row: the label "Message" and the raw body with its tags unreplaced.
            xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Message");
            String message = MyApp.getMessageBody();
            xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", message);
            appendEmptyColumns(2, mColNum);
            xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "To");
            appendEmptyColumns(1, mColNum);
            xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "FullName");
            String headerTitle = contactFirstName ? "FirstName" : "LastName";
            xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", headerTitle);
            xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", "MiddleName");
            headerTitle = contactFirstName ? "LastName" : "FirstName";
            xlsFunc.genExcelFileARowCell(mColNum, 3, "unicode", headerTitle);
            xlsFunc.genExcelFileARowCell(mColNum, 4, "unicode", "Prefix");
            xlsFunc.genExcelFileARowCell(mColNum, 5, "unicode", "Suffix");
            xlsFunc.genExcelFileARowCell(mColNum, 6, "unicode", "NickName");
            xlsFunc.genExcelFileARowCell(mColNum, 7, "unicode", "NickOrFirstName");
            xlsFunc.genExcelFileARowCell(mColNum, 8, "unicode", "Company");
            xlsFunc.genExcelFileARowCell(mColNum, 9, "unicode", "JobTitle");
            xlsFunc.genExcelFileARowCell(mColNum, 10, "unicode", "Mobile");
            if (withResult) {
                xlsFunc.genExcelFileARowCell(mColNum, 11, "unicode", "SIM");
                xlsFunc.genExcelFileARowCell(mColNum, 12, "unicode", "SendResult");
                xlsFunc.genExcelFileARowCell(mColNum, 13, "unicode", "ResultCode");
                xlsFunc.genExcelFileARowCell(mColNum, 14, "unicode", "ResultMessage");
                xlsFunc.genExcelFileARowCell(mColNum, 15, "unicode", "SendPlugin");
                xlsFunc.genExcelFileARowCell(mColNum, 16, "unicode", "SendTimeStamp");
                xlsFunc.genExcelFileARowCell(mColNum, 17, "unicode", "DeliveryResult");
                appendEmptyColumns(18, mColNum);
            } else {
                appendEmptyColumns(11, mColNum);
            }
            // Rows follow the key order of the shared selection, up to mRecipientsCount.
            for (int row = 0; row < mRecipientsCount; row++) {
                RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(keysRecipient[row]);
                recipient.getRecipientInfo(getActivity());
                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", recipient.mFullName);
                String firstName = recipient.mFirstName;
                headerTitle = contactFirstName ? recipient.mFirstName : recipient.mLastName;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", headerTitle);
                xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", recipient.mMiddleName);
                headerTitle = contactFirstName ? recipient.mLastName : recipient.mFirstName;
                xlsFunc.genExcelFileARowCell(mColNum, 3, "unicode", headerTitle);
                xlsFunc.genExcelFileARowCell(mColNum, 4, "unicode", recipient.mPrefix);
                xlsFunc.genExcelFileARowCell(mColNum, 5, "unicode", recipient.mSuffix);
                xlsFunc.genExcelFileARowCell(mColNum, 6, "unicode", recipient.mNickName);
                headerTitle = recipient.mNickName;
                if (headerTitle.length() == 0)
                    headerTitle = recipient.mFirstName;
                xlsFunc.genExcelFileARowCell(mColNum, 7, "unicode", headerTitle);
                xlsFunc.genExcelFileARowCell(mColNum, 8, "unicode", recipient.mCompany);
                xlsFunc.genExcelFileARowCell(mColNum, 9, "unicode", recipient.mJobTitle);
                xlsFunc.genExcelFileARowCell(mColNum, 10, "unicode", recipient.mPhoneNumber);

                if (withResult) {
                    int simslot = recipient.simSlot;
                    headerTitle = simslot == 0 ? "" : String.format(Locale.US, "%d", simslot);
                    xlsFunc.genExcelFileARowCell(mColNum, 11, "unicode", headerTitle);
                    int resultCode = recipient.sendMessageResultCode;

                    // SendResult reads OK for -1 and Unsent for 0, and every other code, including
                    // the blocked 98 and duplicate 99, reads Failed. The ResultCode column is
                    // blank for -1 and 0.
                    headerTitle = resultCode == -1 ? "OK" : (resultCode == 0 ? "Unsent" : "Failed");
                    xlsFunc.genExcelFileARowCell(mColNum, 12, "unicode", headerTitle);

                    headerTitle = (resultCode == -1 || resultCode == 0) ? "" : String.format(Locale.US, "%d", resultCode);
                    xlsFunc.genExcelFileARowCell(mColNum, 13, "unicode", headerTitle);
                    headerTitle = recipient.sendResultMessage;
                    if (headerTitle == null)
                        headerTitle = "";
                    xlsFunc.genExcelFileARowCell(mColNum, 14, "unicode", headerTitle);
                    headerTitle = recipient.serviceAccount;
                    if (headerTitle == null)
                        headerTitle = "";
                    xlsFunc.genExcelFileARowCell(mColNum, 15, "unicode", headerTitle);
                    headerTitle = recipient.sendTimeStamp;
                    if (headerTitle == null)
                        headerTitle = "";
                    xlsFunc.genExcelFileARowCell(mColNum, 16, "unicode", headerTitle);
                    // Delivery text is written only when the wait-for-delivery preference is on;
                    // otherwise the column stays empty.
                    resultCode = recipient.deliveryMessageResultCode;
                    headerTitle = resultCode == -1 ? "OK" : (resultCode == 0 ? "Undeliveried" : "Failed");
                    if (!AppSharedPrefs.getSentSMSWaitForDelivery(getActivity())) {
                        headerTitle = "";
                    }

                    xlsFunc.genExcelFileARowCell(mColNum, 17, "unicode", headerTitle);

                    appendEmptyColumns(18, mColNum);
                } else {
                    appendEmptyColumns(11, mColNum);
                }
                recipient.clearRecipientInfo();
            }
            xlsFunc.genExcelFileEnd();

            return 0;
        }

        /**
         * Always writes the plain list first. When a completed send exists it also writes the
         * result workbook, and any failure is reported through HANDLER_ERROR with the name of the
         * file that failed.
         */
        public void run() {
            AccessSemaphore semaphore = new AccessSemaphore();
            if (!semaphore.canAccess()) {
                Message errorMsg = new Message();
                errorMsg.what = HANDLER_ERROR;
                errorMsg.obj = getString(R.string.fail_wait_for_sending_sms);
                mHandler.sendMessage(errorMsg);
                return;
            }
            semaphore.beginAccess();
            Log.d(TAG, "begin Semaphore Access SaveThread");
            Message msg = new Message();
            msg.what = HANDLER_SAVERESULT_BEGIN;
            mHandler.sendMessage(msg);
            int mRetCode = genExcelFile(false);
            semaphore.endAccess();
            Log.d(TAG, "end Semaphore Access SaveThread");

            if (mRetCode != 0) {
                Message errorMsg = new Message();
                errorMsg.what = HANDLER_ERROR;
                errorMsg.obj = String.format(getString(R.string.gen_file_fail), mFileName);
                mHandler.sendMessage(errorMsg);
                return;
            }
            Message showMsg2 = new Message();
            showMsg2.what = HANDLER_SAVERESULT_END1;
            showMsg2.obj = String.format(getString(R.string.gen_file_succeed), mFileName);
            mHandler.sendMessage(showMsg2);

            // The second file is written outside the semaphore, which is released right after the
            // first file.
            if (mIsSent) {
                mRetCode = genExcelFile(true);
                if (mRetCode != 0) {
                    Message errorMsg = new Message();
                    errorMsg.what = HANDLER_ERROR;
                    errorMsg.obj = String.format(getString(R.string.gen_file_fail), mSendResultFileName);
                    mHandler.sendMessage(errorMsg);
                    return;
                }
            }
            Message showMsg = new Message();
            showMsg.what = HANDLER_SAVERESULT_END;
            showMsg.obj = String.format(getString(R.string.gen_file_succeed), mSendResultFileName);
            mHandler.sendMessage(showMsg);
        }

    }

    /**
     * Writes twelve objects to contactssms_states.dat in the export folder, in the exact order
     * restoreStates reads them, so a field added here must be added at the same position there.
     * Int fields are autoboxed, which is why the reader casts to Integer.
     */
    public void saveStates() {
        String defaultpath = AppSharedPrefs.getDefaultExportFolder(getActivity());
        final File filepath = new File(defaultpath, "contactssms_states.dat");
        // Any old file is deleted first, and a failure part-way deletes the partial file, so a
        // file is left only after a complete write.
        filepath.delete();

        SelectedRecipientsObject recipients = MyApp.getSelectedRecipients();
        String message = MyApp.getMessageBody();

        FileOutputStream stream;
        try {
            stream = new FileOutputStream(filepath);
            ObjectOutputStream out = new ObjectOutputStream(stream);

            out.writeObject(recipients);
            out.writeObject(mRecipientKeys);
            out.writeObject(message);
            out.writeObject(mSpeedPerMessage);
            out.writeObject(mFilePath);
            out.writeObject(mFileName);
            out.writeObject(mMessagesCount);
            out.writeObject(mIsSent);
            out.writeObject(mRecipientsCount);
            out.writeObject(mSentSucceed);
            out.writeObject(mSentFail);
            out.writeObject(mIsSaved);
            out.close();
            Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d(TAG, "mMessagesCount=" + mMessagesCount);
            Log.d(TAG, "mIsSent=" + mIsSent);
            Log.d(TAG, "mSentSucceed=" + mSentSucceed);
            Log.d(TAG, "mSentFail=" + mSentFail);
            Log.d(TAG, "mIsSaved=" + mIsSaved);
            Log.d(TAG, "save states to " + filepath.getAbsolutePath());

            // Clears this task's result rows so ReceiveTask starts a fresh record for the new run.
            ExcelSMSDBHelper smsDb = ExcelSMSDBHelper.Shared(getActivity());
            smsDb.deleteTask(TASK_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
            filepath.delete();
        }
    }

    /**
     * The export folder comes from preferences through the activity, so nothing is deleted once
     * the fragment is detached.
     */
    public void clearStates() {
        if (getActivity() == null) {
            return;
        }

        String defaultpath = AppSharedPrefs.getDefaultExportFolder(getActivity());
        final File filepath = new File(defaultpath, "contactssms_states.dat");
        filepath.delete();
    }

    /**
     * Static so callers can check for an unfinished run without an instance; it only tests that
     * the file exists, not that it can be read.
     */
    public static Boolean needRestoreStates(Context context) {
        String defaultpath = AppSharedPrefs.getDefaultExportFolder(context);
        final File filepath = new File(defaultpath, "contactssms_states.dat");
        if (!filepath.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Reads the fields in the order saveStates wrote them, then applies the database's
     * per-recipient results to the restored selection. It returns false on any read error or
     * missing selection or body, and only on success replaces the app-wide selection and message.
     */
    public Boolean restoreStates() {
        String defaultpath = AppSharedPrefs.getDefaultExportFolder(getActivity());
        final File filepath = new File(defaultpath, "contactssms_states.dat");
        if (!filepath.exists()) {
            return false;
        }

        SelectedRecipientsObject recipients = null;
        String message = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filepath);
            // The anonymous subclass checks each class named in the stream before it is loaded.
            ObjectInputStream in = new ObjectInputStream(stream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // The array prefix and trailing semicolon are stripped, so the check is made
                    // on the element type, e.g. "[Ljava.lang.String;" becomes "java.lang.String".
                    // One-letter results such as "I" from "[I" are primitive arrays and are let
                    // through by the length test. Any class outside java.lang, java.util or
                    // com.quasavo stops the read with InvalidClassException, which the catch below
                    // turns into a false return.
                    String elementName = name.replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
                    if (elementName.length() > 1
                            && !elementName.startsWith("java.lang.")
                            && !elementName.startsWith("java.util.")
                            && !elementName.startsWith("com.quasavo.")) {
                        throw new InvalidClassException(name, "Unexpected class in saved states");
                    }
                    return super.resolveClass(desc);
                }
            };

            recipients = (SelectedRecipientsObject) in.readObject();
            mRecipientKeys = (String[]) in.readObject();
            message = (String) in.readObject();
            mSpeedPerMessage = (Integer) in.readObject();
            mFilePath = (String) in.readObject();
            mFileName = (String) in.readObject();
            mMessagesCount = (Integer) in.readObject();
            mIsSent = (Boolean) in.readObject();
            mRecipientsCount = (Integer) in.readObject();
            mSentSucceed = (Integer) in.readObject();
            mSentFail = (Integer) in.readObject();
            mIsSaved = (Boolean) in.readObject();
            in.close();
            Log.d(TAG, "restore states ok, filename = " + mFileName);
            Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d(TAG, "mMessagesCount=" + mMessagesCount);
            Log.d(TAG, "mIsSent=" + mIsSent);
            Log.d(TAG, "mSentSucceed=" + mSentSucceed);
            Log.d(TAG, "mSentFail=" + mSentFail);
            Log.d(TAG, "mIsSaved=" + mIsSaved);

            // Each database row's mRowNo is an index into the restored keys; rows past the array
            // are skipped. Copying the result code back lets a restarted send skip recipients
            // already marked -1.
            ExcelSMSDBHelper smsDb = ExcelSMSDBHelper.Shared(getActivity());
            List<SMSSendResultObject> results = smsDb.fetchAllSendResults(TASK_ID);
            if (results != null) {
                for (int i = 0; i < results.size(); i++) {
                    SMSSendResultObject item = results.get(i);
                    int taskId = item.mGroupMessageNo;
                    int contactId = item.mRowNo;
                    if (mRecipientKeys == null || contactId >= mRecipientKeys.length) {
                        continue;
                    }
                    RecipientObject recipient = recipients.getRecipient(mRecipientKeys[contactId]);
                    recipient.serviceAccount = item.mServiceAccount;
                    recipient.serviceType = item.mServiceType;
                    recipient.sendMessageResultCode = item.mResult;
                    recipient.sendTimeStamp = item.mSendTimeStamp;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (recipients == null) {
            return false;
        }
        if (message == null) {
            return false;
        }
        MyApp.setSelectedRecipients(recipients);
        MyApp.setMessageBody(message);

        return true;
    }

    /**
     * Called through MainListener when the license changes. A pro upgrade empties the footer note,
     * and otherwise it is rewritten with the current limit. Without the lite footer there is
     * nothing to update.
     */
    @Override
    public void onLicenseChanged() {
        if (mNoteTextView == null) {
            return;
        }
        if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
            mNoteTextView.setText("");
        } else {
            String strNote1 = getString(R.string.note_lite_limit_click_here);
            if (MyApp.is_whitelabel_app) {
                mNoteTextView.setText(String.format(strNote1, MyApp.LITE_RECIPIENT_MAXCOUNT));
            } else {
                mNoteTextView.setText(String.format(strNote1, AppSharedPrefs.getTotalSMSLimit(getActivity())));
            }
        }
    }

    /**
     * Shows a spinner in mDialog, the same field the send and calculate dialogs use, then asks the
     * helper for reward ad slot 0. onADRewardLoaded and onADRewardFailed close the spinner.
     */
    private void loadRewardAD() {
        if (MyApp.adPresentHelper != null) {
            mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(getString(R.string.loading_reward_ad));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (getActivity() != null && !getActivity().isFinishing()) {
                mDialog.show();
                MyApp.adPresentHelper.loadRewardAD(0, getActivity(), this);
            }
        }
    }

    @Override
    public void onADRewardSuccess() {
        // Each completed reward video raises the stored success SMS limit by 200.
        AppSharedPrefs.setSuccessSMSLimit(getActivity(), AppSharedPrefs.getSuccessSMSLimit(getActivity()) + 200);
    }

    @Override
    public void onADRewardFailed() {
        if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        String strNote1 = getString(R.string.load_reward_video_failed);
        Toast.makeText(getActivity(), strNote1, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onADRewardLoaded() {
        if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * When the video closes, the note is reformatted so it shows any limit raised by the reward.
     */
    @Override
    public void onADRewardClose() {
        String strNote1 = getString(R.string.note_lite_limit_click_here);
        if (mNoteTextView != null) {
            if (MyApp.is_whitelabel_app) {
                mNoteTextView.setText(String.format(strNote1, MyApp.LITE_RECIPIENT_MAXCOUNT));
            } else {
                mNoteTextView.setText(String.format(strNote1, AppSharedPrefs.getTotalSMSLimit(getActivity())));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        MainListener.getInstance().unRegistLicenseListListener(this);
    }

    /**
     * Turns the bound binder into the IBinarySendMessage proxy through its Stub, and clears the
     * field when the service disconnects.
     */
    class SendServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSendService = IBinarySendMessage.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSendService = null;
        }
    }

    /**
     * Runs once per sent broadcast on an AsyncTask worker. It updates the counters, the
     * recipient's result and the database row, optionally saves to the sent box, may lower the
     * carrier hourly limit, and reports the result to the UI.
     */
    class ReceiveTask extends AsyncTask {
        private int mTaskContactId;
        private int mTaskResultCode;
        private int mTaskErrorCode;
        private String mTaskErrorMessage;
        private String mTaskPhoneNumber;
        private String mTaskMessageBody;

        public ReceiveTask(int contactId, int resultCode, int errorCode, String errorMessage, String phoneNumber, String messageBody) {
            mTaskContactId = contactId;
            mTaskErrorCode = errorCode;
            mTaskErrorMessage = errorMessage;
            mTaskResultCode = resultCode;
            mTaskPhoneNumber = phoneNumber;
            mTaskMessageBody = messageBody;
        }

        private int doSomeWork(int sleepMs) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // background task
            int contactId = mTaskContactId;
            int resultCode = mTaskResultCode;
            int errorCode = mTaskErrorCode;
            String errorMessage = mTaskErrorMessage;
            String phoneNumber = mTaskPhoneNumber;
            String messageBody = mTaskMessageBody;
            // contactNo from the broadcast indexes the key snapshot taken when the run started, so
            // indexes outside it are ignored.
            if (contactId >= mRecipientKeys.length) {
                return null;
            }
            RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[contactId]);
            if (recipient == null) {
                return null;
            }
            Log.d("ExcelSMS", "onReceive contactId=" + contactId + " resultCode=" + resultCode);
            ContentValues contentValues = new ContentValues();
            contentValues.put("address", phoneNumber);
            contentValues.put("body", messageBody);
            int simSlot = recipient.simSlot;
            final Boolean saveSMSInSentBox = AppSharedPrefs.getSaveSMSInSent(getActivity());
            // Counters change only when the code differs from the stored one, so a repeated report
            // is not counted twice. A recipient that had failed moves from failed to succeeded,
            // and every part of the body is added to the total success count; a two-part message
            // adds 2.
            if (resultCode == -1) {
                if (recipient != null && recipient.sendMessageResultCode != resultCode) {
                    if (recipient.sendMessageResultCode != 0) {
                        mSentFail--;
                    }

                    mSentSucceed++;
                    SmsManager smsManager = SmsManager.getDefault();
                    ArrayList<String> smsBodyList = smsManager.divideMessage(messageBody);
                    int totalMessages = smsBodyList.size();
                    AppSharedPrefs.setTotalSuccessSMS(getActivity(), AppSharedPrefs.getTotalSuccessSMS(getActivity()) + totalMessages);
                    if (saveSMSInSentBox) {
                        SMSDBHelper smsDb = SMSDBHelper.Shared(getActivity());
                        smsDb.saveSentSMS(phoneNumber, messageBody, simSlot, true);
                    }
                }
            } else {

                // A failure adds to mSentFail only when the recipient had no result yet, so a
                // failure report after an earlier failure changes no counter.
                if (recipient != null && recipient.sendMessageResultCode != resultCode) {
                    if (recipient.sendMessageResultCode == 0) {
                        mSentFail++;
                    }

                    if (saveSMSInSentBox) {
                        SMSDBHelper smsDb = SMSDBHelper.Shared(getActivity());
                        smsDb.saveSentSMS(phoneNumber, messageBody, simSlot, false);
                    }
                }
            }
            // Only the report for the recipient SendThread is waiting on releases it; late reports
            // for earlier recipients update their data but leave the current wait alone.
            if (mCurrentI == contactId) {
                mCanSendNext = true;
                Log.d("ExcelSMS", "mCanSendNext = true");
            }
            if (recipient != null) {
                recipient.sendMessageResultCode = resultCode;
                recipient.sendTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                // A message in the broadcast wins. Otherwise a generic failure with a nonzero
                // error code becomes "errorCode is N", and any other case is cleared to an empty
                // string.
                if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE && errorCode != 0) {
                    recipient.sendResultMessage = String.format("errorCode is %d", errorCode);
                }

                if (errorMessage != null && errorMessage.length() > 0) {
                    recipient.sendResultMessage = errorMessage;
                } else if (!(resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE && errorCode != 0)) {
                    recipient.sendResultMessage = "";
                }
            }
            // Updates the existing row for this recipient index, or creates one, so restoreStates
            // can rebuild results after an interrupted run.
            ExcelSMSDBHelper smsDb = ExcelSMSDBHelper.Shared(getActivity());
            List<SMSSendResultObject> results = smsDb.fetchSendResults(TASK_ID, 0, contactId);
            if (results != null && results.size() > 0) {
                SMSSendResultObject sendStatus = results.get(0);
                sendStatus.mResult = resultCode;
                sendStatus.mServiceAccount = recipient.serviceAccount;
                sendStatus.mServiceType = recipient.serviceType;
                sendStatus.mSendTimeStamp = recipient.sendTimeStamp;
                sendStatus.mResultMessage = recipient.sendResultMessage;
                smsDb.updateSendResult(sendStatus);
            } else {
                smsDb.createSendResult(TASK_ID, 0, contactId, resultCode, recipient.serviceType, recipient.serviceAccount, recipient.sendTimeStamp, recipient.sendResultMessage, recipient.simSlot);
            }
            // When the carrier account reports RESULT_ERROR_LIMIT_EXCEEDED, the new hourly limit
            // is the number sent in the last hour minus 2, never below 20: 35 sent gives 33 and 10
            // sent gives 20. It is stored and applied to every carrier account only when it is
            // lower than the current default.
            if (AppSharedPrefs.getAutoAdjustSMSOutgoingLimit(getActivity())) {
                if (recipient.serviceType != null && recipient.serviceAccount != null && messageService != null) {
                    // account type 0 is the carrier
                    if (String.format(Locale.US, "%d", 0).compareTo(recipient.serviceType) == 0) {
                        if (resultCode == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) {
                            int maxPerHour = 0;
                            List<MessageServiceAccount> accounts = messageService.getAllAccounts();
                            for (int i = 0; accounts != null && i < accounts.size(); i++) {
                                MessageServiceAccount account = accounts.get(i);
                                if (account.getAccountType() == 0 && account.getAccount().compareTo(recipient.serviceAccount) == 0) {
                                    int sentCount = account.getSMSOutgoingInHours(1);
                                    maxPerHour = sentCount - 2;
                                    if (maxPerHour < 20) {
                                        maxPerHour = 20;
                                    }
                                }
                            }
                            Log.d(TAG, "Exceed SMS Limit, Plugin " + recipient.serviceAccount + " outgoing " + maxPerHour);
                            if (maxPerHour < AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(getActivity())) {
                                Log.d(TAG, "Change Limit to " + maxPerHour);
                                AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(getActivity(), maxPerHour);
                                for (int i = 0; accounts != null && i < accounts.size(); i++) {
                                    MessageServiceAccount account = accounts.get(i);
                                    if (account.getAccountType() == 0) {
                                        MessageServiceAccountCarrier carrierAccount = (MessageServiceAccountCarrier) account;
                                        carrierAccount.setLimitPerHour(maxPerHour);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Successful sends are added to the sent-SMS record that SendThread checks when the
            // duplicate option is on.
            notifySendResult(recipient.mContactId, phoneNumber, messageBody, resultCode, recipient.sendResultMessage);
            if (resultCode == -1) {
                smsDb.sentSMS_Add(phoneNumber, messageBody);
            }
            return null;
        }
    }

    /**
     * Records a delivery report's code, timestamp and message on the recipient and updates its
     * existing database row. A recipient index with no sent row yet gets no row here.
     */
    class DeliveryTask extends AsyncTask {
        private int mTaskContactId;
        private int mTaskResultCode;
        private int mTaskErrorCode;
        private String mTaskErrorMessage;

        public DeliveryTask(int contactId, int resultCode, int errorCode, String errorMessage) {
            mTaskContactId = contactId;
            mTaskErrorCode = errorCode;
            mTaskErrorMessage = errorMessage;
            mTaskResultCode = resultCode;
        }

        private int doSomeWork(int sleepMs) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // background task
            int contactId = mTaskContactId;
            int resultCode = mTaskResultCode;
            String errorMessage = mTaskErrorMessage;

            // Indexes from the broadcast past the key snapshot are dropped, matching ReceiveTask.
            if (contactId >= mRecipientKeys.length) {
                return null;
            }
            RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[contactId]);
            Log.d("ExcelSMS", "onDeliveryReceive contactId=" + contactId + " resultCode=" + resultCode);
            if (recipient != null) {
                recipient.deliveryMessageResultCode = resultCode;
                recipient.deliveryTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                if (errorMessage != null && errorMessage.length() > 0) {
                    recipient.deliveryResultMessage = errorMessage;
                } else {
                    recipient.deliveryResultMessage = "";
                }
            }
            ExcelSMSDBHelper smsDb = ExcelSMSDBHelper.Shared(getActivity());
            List<SMSSendResultObject> results = smsDb.fetchSendResults(TASK_ID, 0, contactId);
            if (results != null && results.size() > 0) {
                SMSSendResultObject sendStatus = results.get(0);
                sendStatus.mDeliveryResult = resultCode;
                sendStatus.mDeliveryTimeStamp = recipient.deliveryTimeStamp;
                sendStatus.mDeliveryResultMessage = recipient.deliveryResultMessage;
                smsDb.updateDeliveryResult(sendStatus);
            }
            return null;
        }
    }

}
