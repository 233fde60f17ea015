package com.quasavo.excelsms.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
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
import com.quasavo.excelsms.ChooseGroupRecipientsActivity;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.EditAutoSMSActivity;
import com.quasavo.excelsms.EditGroupMessagesActivity;
import com.quasavo.excelsms.EditScheduleActivity;
import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.LabelValueObject;
import com.quasavo.excelsms.MainListener;
import com.quasavo.excelsms.MainNewActivity;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RawContactObject;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.SMSDBHelper;
import com.quasavo.excelsms.SMSSendResultObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;
import com.quasavo.excelsms.sms_thunder.CheckLicenseActivity;
import com.quasavo.excelsms.utils.FileUtil;
import com.quasavo.keystore.SAKeyStore;
import com.quasavo.mail.SAMail;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

import javax.mail.AuthenticationFailedException;

/**
 * Fragment that walks the user through group SMS from a spreadsheet: import, edit messages, choose
 * recipients, preview, send, save results, schedule and, where allowed, auto SMS.
 * Fragment that imports group messages and their recipients from an Excel sheet, and also serves
 * as license and reward-ad listener.
 */
public class ImportSMSFragment extends Fragment implements
    LicenseListener, RewardAdListener {

    /**
     * Log tag for this fragment; the nested web server declares its own tag and shadows this one
     * inside its class.
     */
    public static final String TAG = "ImportSMSFragment";

    /**
     * Same value as the task id -1 that saveStates, restoreStates, DeliveryTask and ReceiveTask
     * pass literally to ExcelSMSDBHelper for results of a foreground send.
     */
    public static final long TASK_ID = -1L;

    /**
     * Message.what codes posted to mHandler by the worker threads. Each BEGIN, step and END triple
     * drives one ProgressDialog: BEGIN sets its maximum from arg1, the step moves its progress,
     * END dismisses it and redraws the list.
     */
    static final int HANDLER_LOADSMS_BEGIN = 1;
    static final int HANDLER_LOADSMS = 2;
    static final int HANDLER_LOADSMS_END = 3;
    static final int HANDLER_SENDSMS_BEGIN = 4;
    static final int HANDLER_SENDSMS = 5;
    static final int HANDLER_SENDSMS_END = 6;
    static final int HANDLER_SAVERESULT_BEGIN = 7;
    static final int HANDLER_SAVERESULT = 8;
    static final int HANDLER_SAVERESULT_END = 9;
    static final int HANDLER_CALCULATEMESSAGES_BEGIN = 10;
    static final int HANDLER_CALCULATEMESSAGES = 11;
    static final int HANDLER_CALCULATEMESSAGES_END = 12;
    /**
     * Posted by MyHTTPD.serve once per uploaded file it saved, with the file's absolute path in
     * obj; the handler imports that file and stops the server.
     */
    static final int HANDLER_WIFI_UPLOAD_FILE = 15;
    /**
     * Error report from any worker with the text in obj; besides showing it, the handler sets
     * mSendThreadEnd and clears mSaving, so a failed send or save can be started again.
     */
    static final int HANDLER_ERROR = 100;

    public static int SMS_RESULT_ERROR_SEND_EXCEPTION = 101;
    public static int SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION = 102;

    /**
     * The same numbers are returned literally by importGroupSMSMessage, importGroupSMSSubject and
     * importGroupEmailMessage when the first non-empty cell of column A is not the label they look
     * for.
     */
    private static final int IMPORTERROR_INVALID_TEXTMESSAGE = -104;
    private static final int IMPORTERROR_INVALID_SUBJECT = -105;
    private static final int IMPORTERROR_INVALID_EMAILMESSAGE = -106;

    /**
     * Values match the integers that selectSource stores under the "option" key of its three list
     * rows and compares against when Next is pressed.
     */
    static final int OPTION_IMPORT_FROM_LOCALFILE = 1;
    static final int OPTION_IMPORT_FROM_SDCARD = 2;
    static final int OPTION_IMPORT_FROM_WIFI = 3;

    /**
     * onItemClick and onActivityResult use the literal numbers 1001 to 1005, so these constants
     * and those literals must stay equal for results to be routed to the right branch.
     */
    static final int REQUEST_EDIT_GROUP_MESSAGE = 1001;
    static final int REQUEST_CHOOSE_GROUP_RECIPIENTS = 1002;
    static final int REQUEST_EDIT_SCHEDULE = 1003;
    static final int REQUEST_EDIT_AUTOSMS = 1004;
    static final int REQUEST_CHOOSE_LOCAL_FILE = 1005;

    /**
     * Bundle key under which newInstance stores its single string argument.
     */
    private static final String ARG = "arg";

    /**
     * Port of the upload server; MyHTTPD's constructor and both places that build the address
     * shown to the user use the literal 8081, so all of them must agree.
     */
    private static final int PORT = 8081;

    /**
     * Longest body shown in the send progress dialog; a 500-character body is shown as its first
     * 400 characters followed by "...".
     */
    static final int MAX_TRIMMED_MESSAGE_BODY = 400;

    /**
     * Bounds of the current scan: rows and columns of the sheet or CSV while importing, the
     * selected recipient count while counting messages, and the size of the workbook while saving.
     */
    private int mColNum;
    private int mRowNum;

    /**
     * Group and contact indices of the SMS the send loop is currently waiting on; ReceiveTask
     * compares a broadcast's indices with these before setting mCanSendNext.
     */
    private int mCurrentI;
    private int mCurrentJ;

    /**
     * Total SMS parts after splitting every selected, not yet succeeded message that has a mobile
     * number; filled by CalculateMessagesThread and shown in the header and checked by
     * exceedOutgoingLimit.
     */
    private int mMessagesCount;
    private int mCurrentAppId;

    /**
     * mSendNo counts selected contacts the send loop has reached and is what the send dialog shows
     * as progress. mRowNo and mColNo are the import parsers' cursor, and mRowNo is also reused as
     * the preview position and the message-count progress.
     */
    private int mSendNo;
    private int mRowNo;
    private int mColNo;

    /**
     * Estimated seconds for the whole send, computed as mMessagesCount times the configured
     * seconds per message plus 0.9 and truncated; 10 parts at 2.05 s gives (int)21.4 = 21.
     */
    private int mTotalElapsedSeconds;

    private View mHeaderView;
    private TextView mNoteTextView;
    private ListView mListView;
    private SimpleAdapter mAdapter;
    private AlertDialog wifiAlertDialog;

    private XlsFuncJNI xlsFunc;

    private Time lastTime;

    /**
     * When true, the end of a source save opens EditScheduleActivity for the saved file instead of
     * adopting it as the imported file.
     */
    private boolean mStartScheduleAfterSave;

    /**
     * Binder proxy filled by SendServiceConnection and cleared again when that service
     * disconnects; SendThread resets it to null before sending.
     */
    private IBinarySendMessage mSendService;
    private SendServiceConnection mSendServiceConnection;
    private MessageService messageService;

    private String mFilePath; //working directory for importing/exporting/saving
    /**
     * Bare file name, without folder, of the workbook being worked on; refreshItems treats a
     * non-empty name as a loaded source, and it starts as "" when the view is created.
     */
    private String mImportFileName;
    /**
     * Set when SendThread finishes; it enables the save-result row.
     */
    private Boolean mIsSent;
    /**
     * Target name inside mFilePath for a source save made by SaveThread when mSaveSource is true.
     */
    private String mFileName;
    /**
     * Set once a result workbook was written; the save-result row then shows that file name and
     * its check mark.
     */
    private Boolean mIsSaved;
    /**
     * True while a result save runs, so tapping the save-result row again does not start a second
     * SaveThread; cleared by the save end or error message.
     */
    private Boolean mSaving;
    /**
     * When true SaveThread writes every contact, when false only the selected ones.
     */
    private Boolean mSaveAll;
    /**
     * True writes the message template with the result columns left empty (to mFileName); false
     * writes a result workbook with result columns appended (to mSendResultFileName).
     */
    private Boolean mSaveSource;
    /**
     * False while SendThread runs; it blocks a second send from the list and keeps onResume from
     * restoring saved state into a running send.
     */
    private Boolean mSendThreadEnd;
    /**
     * Cancel flag set by the progress dialogs' Cancel buttons and polled by the load, count and
     * send loops.
     */
    private Boolean mStopNow;
    /**
     * Set when the result for the contact the send loop waits on has arrived, or when no SMS
     * result is to be awaited; the loop polls it before moving on.
     */
    private Boolean mCanSendNext;

    /**
     * Parts returned by SmsManager.divideMessage for the previewed body; only its size is shown.
     */
    private ArrayList<String> mDivideMessageBodies;
    private String mMessageBody;
    private String mMessageRecipientNumber; // include both mobile number and email address
    private String mMessagePhoneNumber;

    /**
     * Delay in milliseconds the send loop sleeps per SMS part, from the configured seconds times
     * 1000 plus 0.9, truncated; 2.5 s gives 2500.
     */
    private int mSpeedPerMessage;
    /**
     * Both counts come from calRecipientsCount: every contact in all groups, and those not marked
     * unselected.
     */
    private int mRecipientsSelectedCount;
    private int mRecipientsCount;
    /**
     * Backing rows of the step list, each a map with title, detail, checked and actived keys.
     * refreshItems and onItemClick address rows by their index, so the order they are added in
     * must not change.
     */
    private List<Map<String, Object>> mMyData;

    //broadcast BroadcastReceiver
    private BroadcastReceiver mBroadcast;
    /**
     * Receivers for sent and delivery reports, created by SendThread and handed to MessageService.
     */
    private BroadcastReceiver mDeliveryBroadcast;

    private String[] mAppsCategory;

    /**
     * The single progress dialog in use for loading, counting, sending or loading a reward ad; the
     * handler checks it for null because calMessagesCount leaves it null for fewer than 20
     * recipients.
     */
    private ProgressDialog mDialog;

    private String mSubject; // include both mobile template message and email template subject
    private String mEmailBody;

    /**
     * Counts of the current send shown in the send row; SendThread and ReceiveTask change them
     * while sending and SendThread recounts them from stored codes when it ends.
     */
    private int mSentSucceed;
    private int mSentFail;

    /**
     * Upload server while the WiFi import dialog is open, null otherwise.
     */
    private MyHTTPD wifiServer;
    /**
     * Name of the result workbook; it becomes the original name with "_result.xls" when the user
     * saves results.
     */
    private String mSendResultFileName;
    /**
     * Result text of the previewed contact, built by getMessage from its SMS and email codes.
     */
    private String mSendResult;
    //region class defines

    class SendServiceConnection implements ServiceConnection {
        /**
         * Keeps mSendService in step with the bound service's lifecycle.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Wraps the raw binder in the AIDL proxy so calls go through IBinarySendMessage.
            mSendService = IBinarySendMessage.Stub.asInterface(service);
            Log.d("ImportSMSActivity", "classname=" + name + " service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection leaves no proxy, so later code sees null instead of a dead binder.
            mSendService = null;
            Log.d("ImportSMSActivity", "classname=" + name + " service disconnected");
        }
    }

    //endregion class

    //region Handler

    Handler mHandler = new Handler() {

        // Runs on the looper of the thread that constructed the fragment; every worker report
        // comes through here, so dialogs and the list are touched only on that thread.
        @Override
        public void handleMessage(Message msg) {
            // Reports that arrive after the activity has gone are dropped, so no dialog is shown
            // on a finishing activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            String s = null;
            switch (msg.what) {
                case HANDLER_LOADSMS_BEGIN:
                    // Keeps the screen on through the focused view while work runs; when no view
                    // has focus the flag is not set.
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(true);

                    // arg1 carries the total row count the load will walk through.
                    if (mDialog != null) {
                        mDialog.setMax(msg.arg1);
                    }
                    break;
                case HANDLER_LOADSMS:
                    if (mDialog != null) {
                        mDialog.setProgress(msg.arg1);
                    }
                    break;
                // Load finished: the freshly loaded data matches the file, so the modified flag is
                // cleared. Recipients are counted first because calMessagesCount uses the selected
                // count to decide on its dialog and as its progress maximum.
                case HANDLER_LOADSMS_END:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);

                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    // Cleared so the next worker creates its own dialog and the null checks above
                    // treat the old one as gone.
                    mDialog = null;

                    MyApp.setGroupMessagesModified(false);

                    // The list redrawn right after still shows the previous message count until
                    // HANDLER_CALCULATEMESSAGES_END redraws it.
                    calRecipientsCount();
                    calMessagesCount();

                    refreshItems();
                    mAdapter.notifyDataSetChanged();
                    break;

                case HANDLER_SENDSMS_BEGIN:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(true);

                    if (mDialog != null) {
                        mDialog.setMax(msg.arg1);
                    }
                    break;
                // One send result: obj is the map built by notifySendResult and arg1 the result
                // code.
                case HANDLER_SENDSMS:
                    String body;
                    // Keys mobile, body and errormessage match those notifySendResult puts;
                    // errormessage may be null and becomes "".
                    Map<String, String> toPhones = (Map<String, String>) msg.obj;
                    String phone = toPhones.get("mobile");
                    body = toPhones.get("body");
                    if (body.length() > MAX_TRIMMED_MESSAGE_BODY) {
                        body = body.substring(0, MAX_TRIMMED_MESSAGE_BODY) + "...";
                    }
                    String errMessage = toPhones.get("errormessage");
                    if (errMessage == null) {
                        errMessage = "";
                    }

                    // Code -1 means success and gets no suffix; other non-zero codes get theirs,
                    // so a blocked number shows the blocked text followed by "(98)". Code 0 maps
                    // to an empty text and gets nothing.
                    int sendresult = msg.arg1;
                    String resultString = getSendResult(sendresult);
                    if (resultString != null && resultString.length() > 0) {
                        if (sendresult != -1) {
                            resultString += "(" + sendresult + ")";
                        }
                    }
                    // With a dialog the text is replaced in place; without one the list is redrawn
                    // so the send row shows the new counts.
                    if (mDialog != null) {
                        if (errMessage.length() > 0) {
                            mDialog.setMessage(phone + "\n" + body + "\n" + resultString + "\n" + errMessage);
                        } else {
                            mDialog.setMessage(phone + "\n" + body + "\n" + resultString);
                        }

                        // Progress comes from mSendNo, which counts every selected contact
                        // reached, not from the message's arg1.
                        mDialog.setProgress(mSendNo);
                    } else {
                        refreshItems();
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                // Send finished. The lite footer note is rewritten with the current limit, the
                // dialog closed, the save row enabled through mIsSent and sending allowed again
                // through mSendThreadEnd.
                case HANDLER_SENDSMS_END:
                    if (getActivity() == null) {
                        break;
                    }
                    try {
                        String noteString = getString(R.string.note_lite_limit_click_here);
                        if (mNoteTextView != null) {
                            if (MyApp.is_whitelabel_app) {
                                mNoteTextView.setText(
                                        String.format(noteString, MyApp.LITE_RECIPIENT_MAXCOUNT));
                            } else {
                                int append = AppSharedPrefs.getTotalSMSLimit(getActivity());
                                mNoteTextView.setText(String.format(
                                        noteString, append));
                            }
                        }

                        if (getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                            getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);

                        if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            mDialog.dismiss();
                        }
                        mDialog = null;

                        mIsSent = true;
                        refreshItems();
                        mAdapter.notifyDataSetChanged();

                        mSendThreadEnd = true;

                        // Shows the interstitial for position 0 that sendGroupMessages asked to
                        // load when the send started.
                        showAd(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;
                case HANDLER_SAVERESULT_BEGIN:
                    break;
                case HANDLER_SAVERESULT:
                    break;
                // obj is the text built by SaveThread for the toast.
                case HANDLER_SAVERESULT_END:
                    s = (String) msg.obj;
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();

                    // A result save marks the result as saved. A source save either opens
                    // scheduling for the new file or, as from the save dialog, makes the saved
                    // file the imported one and clears the modified flag.
                    if (!mSaveSource) {
                        mIsSaved = true;
                    } else {
                        if (mStartScheduleAfterSave) {
                            // Scheduling gets the folder, the new file name, the selected count
                            // and the delay in milliseconds.
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), EditScheduleActivity.class);
                            intent.putExtra("filepath", mFilePath);
                            intent.putExtra("sourcefilename", mFileName);
                            intent.putExtra("totalmessages", mRecipientsSelectedCount);
                            intent.putExtra("sendspeed", mSpeedPerMessage);
                            startActivity(intent);
                        } else {
                            MyApp.setGroupMessagesModified(false);
                            mImportFileName = mFileName;
                        }
                    }

                    refreshItems();
                    mAdapter.notifyDataSetChanged();
                    // Cleared last so the save-result row can be used again.
                    mSaving = false;
                    break;
                case HANDLER_CALCULATEMESSAGES_BEGIN:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(true);

                    if (mDialog != null) {
                        mDialog.setMax(msg.arg1);
                    }
                    break;
                case HANDLER_CALCULATEMESSAGES:
                    if (mDialog != null) {
                        mDialog.setProgress(msg.arg1);
                    }
                    break;
                // Counting finished; the header now shows the new message count and time estimate.
                case HANDLER_CALCULATEMESSAGES_END:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);

                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;

                    refreshItems();
                    mAdapter.notifyDataSetChanged();

                    // A load clears the modified flag before counting starts, so this prompt only
                    // appears when the messages were edited, as after EditGroupMessagesActivity.
                    if (MyApp.getGroupMessagesModified()) {
                        promptSaveGroupMessages();
                    }
                    break;
                // Closes whatever progress dialog a worker had open and shows its error text for a
                // long time.
                case HANDLER_ERROR:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);

                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;

                    errMessage = (String) msg.obj;
                    Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();

                    mSendThreadEnd = true;
                    mSaving = false;
                    break;
                // obj is the absolute path MyHTTPD saved the upload to; the folder becomes
                // mFilePath and the last path segment the import name.
                case HANDLER_WIFI_UPLOAD_FILE:
                    errMessage = (String) msg.obj;
                    File src = new File(errMessage);
                    mFilePath = src.getParent();
                    // Splitting on "/" and taking the last piece gives the bare name;
                    // "/sd/export/list.xls" yields "list.xls".
                    String[] temp = errMessage.split("[/]");
                    mImportFileName = temp[temp.length - 1];
                    mIsSent = false;
                    mSentSucceed = 0;
                    mSentFail = 0;
                    refreshItems();
                    mAdapter.notifyDataSetChanged();
                    // Counters are reset before loading so the send row does not show results of
                    // the previous file.
                    loadGroupMessages();

                    // The server is stopped after a file is taken, so only one upload session runs
                    // per WiFi dialog.
                    if (wifiServer != null) {
                        wifiServer.stop();
                        wifiServer = null;
                    }

                    if (wifiAlertDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        wifiAlertDialog.dismiss();
                        wifiAlertDialog = null;
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Creates the fragment with its single string argument in the arguments bundle.
     */
    public static ImportSMSFragment newInstance(String param1) {
        ImportSMSFragment fragment = new ImportSMSFragment();
        Bundle args = new Bundle();
        args.putString(ARG, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the state MyApp keeps for the workflow from the saved bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyApp", "ImportSMSFragment onCreate");
        MyApp.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the bundle to MyApp first so its state is written before the framework saves the
     * fragment's own.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("MyApp", "ImportSMSFragment onSaveInstanceState");
        MyApp.onSaveInstanceState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }
    //endregion

    FilenameFilter importFileFilter = new FilenameFilter() {

        // Decides which entries the folder browser shows.
        @Override
        public boolean accept(File dir, String filename) {
            // Hidden names starting with "." and names starting with "LOST" are never listed.
            if (filename.startsWith(".")) {
                return false;
            }
            if (filename.startsWith("LOST"))
                return false;
            if (filename.startsWith(".."))
                return false;

            // At the root the path already ends in "/", so the name is appended without a second
            // separator.
            File tmpFile;
            if (dir.getAbsolutePath().equals("/")) {
                tmpFile = new File(dir.getAbsolutePath() + filename);
            } else {
                tmpFile = new File(dir.getAbsolutePath() + "/" + filename);
            }

            // Directories are listed only when readable and writable; files only when the name
            // ends in .xls, .xlsx or .csv, matched case sensitively.
            if (tmpFile.isDirectory() && tmpFile.canRead() && tmpFile.canWrite()) {
                return true;
            } else
                return (filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".csv"));
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the step list; the header note is added above it and, for lite builds, a limit
        // note below it.
        View rootView = inflater.inflate(R.layout.activity_importsms, container, false);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Position 0 of the ListView is the header view, so subtracting one makes 0 the
                // first step row.
                arg2 = arg2 -1;//Add a HeaderView
                if (arg2 == 0) {//导入数据
                    selectSource();
                } else if (arg2 == 1) {//编辑短信内容
                    // Editing needs a loaded file with at least one recipient.
                    if (mRecipientsCount > 0) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(),
                                EditGroupMessagesActivity.class);
                        startActivityForResult(intent, 1001);
                    }
                } else if (arg2 == 2) {//选择要发送的号码
                    if (mRecipientsCount > 0) {
                        // Cleared before opening the chooser so the 1002 result only recounts when
                        // the chooser changed a selection.
                        MyApp.setSelectedFlagModified(false);

                        Intent intent = new Intent();
                        intent.setClass(getActivity(),
                                ChooseGroupRecipientsActivity.class);
                        startActivityForResult(intent, 1002);
                    }
                } else if (arg2 == 3) {//预览短信内容
                    // Preview shows one selected recipient at a time, fully filled in, and needs
                    // at least one selected recipient.
                    if (mRecipientsSelectedCount > 0) {
                        // Both listeners do nothing; the positive button's click handler is
                        // replaced in onShow so pressing Next does not close the dialog.
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };

                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };

                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(getActivity(),
                                        R.style.DialogTheme));
                        builder.setPositiveButton(getString(R.string.next),
                                okListener);
                        builder.setNegativeButton(getString(R.string.cancel),
                                cancelListener);
                        builder.setTitle(getString(R.string.title_preview_message));
                        builder.setMessage("\n\n\n");

                        final AlertDialog aDialog = builder.create();

                        // The first recipient is rendered before the dialog is shown; afterwards
                        // mRowNo points at the next one. The counter is the same field the import
                        // cursor uses.
                        mRowNo = 0;
                        if (getMessage(mRowNo)) {
                            String temp = String.format(
                                    getString(R.string.n_messages),
                                    mDivideMessageBodies.size());
                            // The subject line is included only when the group has a subject after
                            // tags were filled in.
                            if (mSubject.length() > 0) {
                                aDialog.setMessage((mRowNo + 1) + "/"
                                        + mRecipientsSelectedCount + ", " + temp
                                        + "\n" + mMessageRecipientNumber + "\n"
                                        + mSubject + "\n" + mMessageBody + "\n"
                                        + mSendResult);
                            } else {
                                aDialog.setMessage((mRowNo + 1) + "/"
                                        + mRecipientsSelectedCount + ", " + temp
                                        + "\n" + mMessageRecipientNumber + "\n"
                                        + mMessageBody + "\n" + mSendResult);
                            }
                            mRowNo++;
                        }

                        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {

                                // Overriding the button's own click listener is what keeps the
                                // AlertDialog open between clicks.
                                Button button = aDialog
                                        .getButton(AlertDialog.BUTTON_POSITIVE);
                                // Keep the dialog open and show the next message on each "next" click
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        // getMessage returns false once the index passes the last
                                        // selected recipient, which closes the preview.
                                        if (!getMessage(mRowNo)) {
                                            aDialog.dismiss();
                                        } else {
                                            String temp = String.format(
                                                    getString(R.string.n_messages),
                                                    mDivideMessageBodies.size());
                                            if (mSubject.length() > 0) {
                                                aDialog.setMessage((mRowNo + 1)
                                                        + "/"
                                                        + mRecipientsSelectedCount
                                                        + ", " + temp + "\n"
                                                        + mMessageRecipientNumber
                                                        + "\n" + mSubject + "\n"
                                                        + mMessageBody + "\n"
                                                        + mSendResult);
                                            } else {
                                                aDialog.setMessage((mRowNo + 1)
                                                        + "/"
                                                        + mRecipientsSelectedCount
                                                        + ", " + temp + "\n"
                                                        + mMessageRecipientNumber
                                                        + "\n" + mMessageBody
                                                        + "\n" + mSendResult);
                                            }

                                            mRowNo++;
                                        }
                                    }
                                });
                            }
                        });

                        aDialog.show();

                    }
                } else if (arg2 == 4) {//发送短信
                    // Sending needs selected recipients and no send already running.
                    if (mRecipientsSelectedCount > 0 && mSendThreadEnd) {

                        // Both checks show their own dialog and return true to stop the send.
                        if (exceedSendForwardLimit())
                            return;

                        if (exceedOutgoingLimit())
                            return;

                        sendGroupMessages(true);
                    }
                } else if (arg2 == 5) {//保存发送结果
                    // Result save needs a finished send and no save running; the length check
                    // makes room to strip a four-character extension.
                    if (mIsSent && !mSaving) {
                        int len = mImportFileName.length();
                        if (len > 4) {
                            mSaving = true;
                            // A name already containing "_result" is reused, so its file is
                            // overwritten. Otherwise the last four characters are replaced,
                            // turning "list.xls" into "list_result.xls".
                            if (mImportFileName.contains("_result")) {
                                mSendResultFileName = mImportFileName;
                            } else {
                                mSendResultFileName = mImportFileName.substring(
                                        0, len - 4) + "_result.xls";
                            }
                            // Result mode with only selected contacts and no scheduling
                            // afterwards.
                            mSaveSource = false;
                            mSaveAll = false;
                            mStartScheduleAfterSave = false;
                            new SaveThread().start();
                        }
                    }
                } else if (arg2 == 6) {//自动发送设置
                    // Unsaved edits must be written first; OK opens the file name dialog and the
                    // schedule step is left for the user to tap again.
                    if (MyApp.getGroupMessagesModified()) {
                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };

                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveGroupMessages();
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(getActivity(),
                                        R.style.DialogTheme));
                        builder.setTitle(getString(R.string.title_schedule_message));
                        builder.setMessage(getString(R.string.groupmessages_save_first));
                        builder.setPositiveButton(getString(R.string.ok),
                                okListener);
                        builder.setNegativeButton(getString(R.string.cancel),
                                cancelListener);

                        builder.create().show();
                        return;
                    }

                    // Scheduling needs recipients and a passing outgoing check, which may also
                    // slow mSpeedPerMessage to fit the hourly limit.
                    if (mRecipientsCount > 0 && !exceedOutgoingLimit()) {
                        // With only part selected, the selected rows are first saved to a separate
                        // file and the save end handler opens scheduling for it.
                        if (mRecipientsCount != mRecipientsSelectedCount) {
                            String partFileName = mImportFileName.substring(0,
                                    mImportFileName.length() - 4) + "_part.xls";
                            File partFile = new File(mFilePath, partFileName);
                            int i = 0;
                            // Finds a free name: "list.xls" gives "list_part.xls", then
                            // "list_1_part.xls", "list_2_part.xls" and so on.
                            while (partFile.exists()) {
                                i++;
                                partFileName = mImportFileName.substring(0,
                                        mImportFileName.length() - 4)
                                        + "_" + i + "_part.xls";
                                partFile = new File(mFilePath, partFileName);
                            }

                            mFileName = partFileName;
                            mSaveSource = true;
                            // Only selected rows go into the part file.
                            mSaveAll = false;
                            mStartScheduleAfterSave = true;
                            new SaveThread().start();
                        } else {
                            // With everything selected the imported file is scheduled directly.
                            Intent intent = new Intent();
                            intent.setClass(getActivity(),
                                    EditScheduleActivity.class);
                            intent.putExtra("filepath", mFilePath);
                            intent.putExtra("sourcefilename",
                                    mImportFileName);
                            intent.putExtra("totalmessages",
                                    mRecipientsCount);
                            intent.putExtra("sendspeed", mSpeedPerMessage);
                            startActivityForResult(intent,
                                    1003);
                            // Preloads the position 2 interstitial shown when the schedule editor
                            // returns RESULT_OK.
                            loadAd(2);
                        }
                    }
                } else if (arg2 == 7) {
                    // The auto SMS row exists only when CommonUtil.dontAllowAutoSMS is false,
                    // which is what makes this index reachable.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EditAutoSMSActivity.class);
                    startActivityForResult(intent, 1004);
                }
            }

        });

        // Loads the native library behind XlsFuncJNI before the instance is created; every Excel
        // and CSV read and write in this fragment goes through xlsFunc.
        System.loadLibrary("javaXlsFunc");
        xlsFunc = new XlsFuncJNI();

        // Every view creation starts the workflow over: no file, no results, empty shared group
        // list, no send running.
        mIsSent = false;
        mIsSaved = false;
        mSaving = false;

        mImportFileName = "";
        mSendResultFileName = "";
        mSentSucceed = 0;
        mSentFail = 0;

        ArrayList<RawGroupSMSObject> groupMessages = new ArrayList<RawGroupSMSObject>();
        MyApp.setGroupMessages(groupMessages);

        mStopNow = false;
        mRecipientsCount = 0;

        mSaveSource = false;
        mSaveAll = true;
        mSendThreadEnd = true;

        lastTime = new Time();

        // Rows are added in step order; index 0 is import, 1 edit, 2 recipients, 3 preview, 4
        // send, 5 save result, 6 schedule and 7 auto SMS.
        mMyData = new ArrayList<Map<String, Object>>();

        // 第一项
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("title", "1." + getString(R.string.title_choose_import_file));
        map.put("detail", getString(R.string.detail_choose_import_file));
        map.put("checked", false);
        map.put("actived", true);
        mMyData.add(map);
        // 第二项
        map = new HashMap<String, Object>();
        map.put("title", "2." + getString(R.string.title_edit_groupmessage));
        map.put("detail", getString(R.string.detail_edit_groupmessage));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第三项
        map = new HashMap<String, Object>();
        map.put("title", "3." + getString(R.string.title_choose_recipients));
        map.put("detail", "");
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第四项
        map = new HashMap<String, Object>();
        map.put("title", "4." + getString(R.string.title_preview_message));
        map.put("detail", getString(R.string.detail_preview_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第五项
        map = new HashMap<String, Object>();
        map.put("title", "5." + getString(R.string.title_send_message));
        map.put("detail", getString(R.string.detail_send_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第六项
        map = new HashMap<String, Object>();
        map.put("title", "6."
                + getString(R.string.title_save_result_message));
        map.put("detail", getString(R.string.detail_save_result_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);
        // 第七项
        map = new HashMap<String, Object>();
        map.put("title", "7." + getString(R.string.title_schedule_message));
        map.put("detail", getString(R.string.detail_schedule_message));
        map.put("checked", false);
        map.put("actived", false);
        mMyData.add(map);

        // The auto SMS row is clickable from the start and its checkbox follows the stored
        // preference.
        if (!CommonUtil.dontAllowAutoSMS) {
            // 第八项
            map = new HashMap<String, Object>();
            map.put("title", getString(R.string.title_enable_auto_sms));
            map.put("detail", getString(R.string.detail_enable_auto_sms));
            map.put("checked", AppSharedPrefs.getAutoSMSEnabled(getActivity()));
            map.put("actived", true);
            mMyData.add(map);
        }

        // 在此使用自定义的扩展的SimpleAdapter
        mAdapter = new SimpleAdapter(getActivity(), mMyData,
                R.layout.action_listitem, new String[] { "title", "detail",
                "checked" }, new int[] { R.id.actionitemtitle,
                R.id.actionitemdetail, R.id.actionitemcheckbox }) {

            // SimpleAdapter binds title and detail text and the checked Boolean to the checkbox;
            // the override only greys out rows whose actived flag is false.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textViewTitle = (TextView) view
                        .findViewById(R.id.actionitemtitle);
                TextView textViewDetail = (TextView) view
                        .findViewById(R.id.actionitemdetail);
                Map<String, Object> item = mMyData.get(position);
                if ((Boolean) item.get("actived")) {
                    textViewTitle.setTextColor(getResources().getColor(
                            R.color.text_primary));
                    textViewDetail.setTextColor(getResources().getColor(
                            R.color.text_primary));
                } else {
                    textViewTitle.setTextColor(getResources().getColor(
                            R.color.text_primary_light));
                    textViewDetail.setTextColor(getResources().getColor(
                            R.color.text_primary_light));
                }

                return view;
            }
        };

        // Stays null for full builds; the handler, onLicenseChanged and onADRewardClose check it
        // before writing the note.
        mNoteTextView = null;
        // The footer note is added only for lite builds not upgraded to pro.
        if (MyApp.isLite() && !MyApp.upgradedToPro) {
            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater2.inflate(R.layout.footer_sendsms, null, false);

            mNoteTextView = (TextView) footerView.findViewById(R.id.textNotes);
            String noteContent = getString(R.string.note_lite_limit_click_here);
            if (MyApp.is_whitelabel_app) {
                mNoteTextView.setText(String.format(noteContent, MyApp.LITE_RECIPIENT_MAXCOUNT));
            } else {
                mNoteTextView.setText(String.format(noteContent, AppSharedPrefs.getTotalSMSLimit(getActivity())));
            }
            mListView.addFooterView(footerView);

            mNoteTextView.setClickable(true);
            mNoteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the note refreshes it when pro is already unlocked, opens the
                    // license check for white-label builds, and otherwise offers a reward video.
                    if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
                        onLicenseChanged();
                    } else if (MyApp.is_whitelabel_app) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), CheckLicenseActivity.class);
                        startActivity(intent);
                    } else {
                        loadRewardAD();
                    }
                }
            });
        }

        // The header is added before setAdapter, which older Android releases require for ListView
        // headers.
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater2.inflate(R.layout.header_note, null, false);
        mListView.addHeaderView(mHeaderView);

        mListView.setAdapter(mAdapter);

        // A new view starts with unmodified messages, so no save prompt appears until something is
        // edited.
        MyApp.setGroupMessagesModified(false);

        refreshItems();

        // Registered so license changes update the note; onDestroyView unregisters.
        MainListener.getInstance().registLicenseListListener(this);

        return rootView;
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
     * Counts from the shared group list: every contact, the selected ones, and those whose
     * resultCode is RESULT_OK (-1) as succeeded, selected or not. mSentFail is left as it is.
     */
    public void calRecipientsCount() {
        mRecipientsCount = 0;
        mRecipientsSelectedCount = 0;
        mSentSucceed = 0;
        List<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
        for (int i = 0; i < groupMessages.size(); i++) {
            for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
                mRecipientsCount++;
                if (!groupMessages.get(i).rawContacts.get(j).unselected) {
                    mRecipientsSelectedCount++;
                }
                // A file saved with a SendResult of "OK" loads with resultCode -1, so its contacts
                // already count as succeeded.
                if (groupMessages.get(i).rawContacts.get(j).resultCode == Activity.RESULT_OK) {
                    mSentSucceed++;
                }
            }
        }
    }

    /**
     * Resets the cancel flag and starts CalculateMessagesThread; mRecipientsSelectedCount must be
     * current, so calRecipientsCount runs first.
     */
    public void calMessagesCount()
    {
        mStopNow = false;
        // Fewer than 20 selected recipients count quickly enough that no progress dialog is shown.
        if (mRecipientsSelectedCount < 20)
        {
            mDialog = null;
        }
        else
        {
            mDialog = new ProgressDialog(new ContextThemeWrapper(
                    getActivity(),
                    R.style.DialogTheme));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setTitle(getActivity().getString(R.string.calculating_messages));
            mDialog.setMessage("\n");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setButton(
                    getActivity().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            mStopNow = true;
                        }
                    });
            if (getActivity()!=null && !getActivity().isFinishing()) mDialog.show();
        }

        // The thread starts in both cases; the handler's null checks cover the case without a
        // dialog.
        new CalculateMessagesThread().start();
    }

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// A state file left by an unfinished send is restored and the send continues, asking for
		// permissions again; contacts already marked successful are skipped by SendThread. With a
		// send running the restore is not tried.
		if (mSendThreadEnd && restoreStates()) {
			refreshItems();
			mAdapter.notifyDataSetChanged();
			sendGroupMessages(true);
		} else {// not from save selected activity, import from intent
				// importedFilePath
			final String importedFilePath = getActivity().getIntent()
					.getStringExtra("importedFilePath");
			// Otherwise the activity may have been started with a file path to import.
			if (importedFilePath != null) {
				try {
					// The extra is removed first so a later resume does not import the same file
					// again.
					getActivity().getIntent().removeExtra("importedFilePath");

					String exportFolder = AppSharedPrefs
							.getDefaultExportFolder(getActivity());
					File folder = new File(exportFolder);
					File importedFile = new File(importedFilePath);
					InputStream fileIs = new FileInputStream(importedFile);

					// The last path segment is the name; it is made unique inside the export
					// folder before the copy so an existing file is not replaced.
					String[] temp = importedFilePath.split("[/]");
					mFilePath = folder.getAbsolutePath();
					mImportFileName = temp[temp.length - 1];
					mImportFileName = CommonUtil.ununsedFileNameInPath(
							mImportFileName, new File(mFilePath));
					File outputFile = new File(mFilePath, mImportFileName);
					// copyStream closes both streams, also when a read or write fails.
					CommonUtil.copyStream(fileIs, outputFile.getAbsolutePath());

					refreshItems();
					mAdapter.notifyDataSetChanged();
					loadGroupMessages();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks the ad helper to load the interstitial for a position, only when ads and that position
	 * are enabled; position 0 is used around sending and 2 around scheduling.
	 */
	public void loadAd(int position) {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(position)) {
				MyApp.adPresentHelper.loadInterstitialAD(position, getActivity());
			}
		}
	}

	
	/**
	 * Shows the interstitial for a position under the same checks as loadAd.
	 */
	public void showAd(int position) {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(position)) {
				MyApp.adPresentHelper.showInterstitialAD(position, getActivity());
			}
		}
	}

	/**
	 * Recomputes every step row's checked, actived and detail values from the fields and redraws
	 * the header; callers follow it with notifyDataSetChanged.
	 */
	private void refreshItems() {
		Boolean hasSourcefile = false;
		// A non-empty import name is what makes the edit, recipient, preview, send and schedule
		// rows active.
		hasSourcefile = (mImportFileName.length() > 0) ?  true : false;
		Boolean isSent = (mIsSent) ? true : false;
		
		// The cast holds because onCreateView put HashMap instances into mMyData.
		HashMap<String, Object> item = (HashMap<String, Object>) mMyData.get(0);
		if (mImportFileName.length() > 0) {
			item.put("checked", true);

			String strRecipients = String.format(
					getString(R.string.n_recipients), mRecipientsCount);
			String detail = String.format("%s", mImportFileName) 
					+ ", " + strRecipients;
			item.put("detail", detail);
		} else {
			item.put("checked", false);
			item.put("detail", getString(R.string.detail_choose_import_file));
		}
		
		item = (HashMap<String, Object>) mMyData.get(1);
		if (hasSourcefile) {
			item.put("actived", true);
			item.put("checked", true);
		} else {
			item.put("actived", false);
			item.put("checked", false);
		}
		
		item = (HashMap<String, Object>) mMyData.get(2);
		if (hasSourcefile) {
			item.put("actived", true);
			item.put("checked", true);
			// With a file loaded the detail reads selected over total, as "12/40".
			item.put("detail", String.format("%d/%d",
					mRecipientsSelectedCount, mRecipientsCount));
		} else {
			item.put("actived", false);
			item.put("checked", false);
			item.put("detail", String.format(
					getString(R.string.detail_choose_recipients),
					mRecipientsSelectedCount));
		}

		item = (HashMap<String, Object>) mMyData.get(3);
		if (hasSourcefile) {
			item.put("actived", true);
			item.put("checked", true);
		} else {
			item.put("actived", false);
			item.put("checked", false);
		}
		
		item = (HashMap<String, Object>) mMyData.get(4);
		if (hasSourcefile) {
			item.put("actived", true);
		} else {
			item.put("actived", false);
		}
		// The send row is checked once any result exists; its detail shows succeeded, failed and
		// the rest of the selected count, so 10 selected with 6 succeeded and 1 failed shows 3
		// remaining.
		if (mSentSucceed + mSentFail > 0) {
			item.put("checked", true);
		} else {
			item.put("checked", false);
		}
		if (mSentSucceed + mSentFail > 0) {
			item.put("detail", String.format(
					getString(R.string.sent_sms_result_message), mSentSucceed, 
					mSentFail, 
					mRecipientsSelectedCount - mSentSucceed - mSentFail));
		} else {
			item.put("detail", getString(R.string.detail_send_message));
		}

		item = (HashMap<String, Object>) mMyData.get(5);
		// Saving results is possible only after a send finished.
		if (isSent) {
			item.put("actived", true);
		} else {
			item.put("actived", false);
		}
		if (mIsSaved) {
			item.put("detail", String.format(
					getString(R.string.file_was_saved), mSendResultFileName));
		} else {
			item.put("detail",
					getString(R.string.detail_save_result_message));
		}
		if (mIsSaved) {
			item.put("checked", true);
		} else {
			item.put("checked", false);
		}
		
		item = (HashMap<String, Object>) mMyData.get(6);
		if (hasSourcefile) {
			item.put("actived", true);
		} else {
			item.put("actived", false);
		}
		
		// The auto SMS checkbox is reread because EditAutoSMSActivity can change the preference.
		if (!CommonUtil.dontAllowAutoSMS) {
			item = (HashMap<String, Object>) mMyData.get(7);
			item.put("checked", AppSharedPrefs.getAutoSMSEnabled(getActivity()));
		}

		// The header shows the part count and the estimated time, formatted by convertSecondsToHM.
		TextView t = (TextView) mHeaderView.findViewById(R.id.headerNote);
		String text1 = getString(R.string.messages_and_elapsedtime);
		String timer = CommonUtil.convertSecondsToHM(getActivity(), mTotalElapsedSeconds);
		t.setText(String.format(text1, mMessagesCount, timer));
	}

	/**
	 * Offers the three import sources as a single-choice list with checkboxes; the SD card entry
	 * is checked first.
	 */
	public void selectSource() {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

		ListView lv = new ListView(getActivity());

		// Each row carries its option number under "option", which the Next button reads back.
		final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

		Map<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("title", getString(R.string.importfrom_sdcard));
		itemMap.put("detail", "");
		itemMap.put("option", 2); // import from SD card
		itemMap.put("checked", false);
		myData.add(itemMap);

		itemMap = new HashMap<String, Object>();
		itemMap.put("title", getString(R.string.importfrom_local_file));
		itemMap.put("detail", "");
		itemMap.put("option", 1); // import from a local file
		itemMap.put("checked", false);
		myData.add(itemMap);

		itemMap = new HashMap<String, Object>();
		itemMap.put("title", getString(R.string.importfrom_wifi));
		itemMap.put("detail", "");
		itemMap.put("option", 3); // import over WiFi
		itemMap.put("checked", false);
		myData.add(itemMap);
		
		myData.get(0).put("checked", true);

		// Binds title and the checked flag; the flag drives the row checkbox.
		final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				myData, R.layout.single_listitem_checkbox, new String[] {
						"title", "checked" }, new int[] {
						R.id.itemtitle, R.id.itemcheckbox });
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Unchecks all rows and checks the tapped one, so exactly one stays selected.
				for (int i = 0; i < myData.size(); i++) {
					myData.get(i).put("checked", false);
				}
				myData.get(position).put("checked", true);
				adapter.notifyDataSetChanged();
			}
		});

		aDialog.setView(lv);

		aDialog.setTitle(getString(R.string.select_importfrom));
		aDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		aDialog.setPositiveButton(R.string.next,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		// Cancel only closes; the dialog cannot be dismissed by Back or an outside tap.
		final AlertDialog theAlertDialog = aDialog.create();

		theAlertDialog.setCancelable(false);
		theAlertDialog.setCanceledOnTouchOutside(false);
		
		// Next's listener is replaced after showing so the choice is read from myData before the
		// dialog closes.
		theAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				(theAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The first checked row wins; since exactly one is checked, source
								// ends as 1, 2 or 3.
								int source = 0;
								for (int i = 0; i < myData.size(); i++) {
									HashMap<String, Object> item = (HashMap<String, Object>) myData
											.get(i);

									Boolean checked = (Boolean) item
											.get("checked");
									if (checked) {
										source = (Integer) item
												.get("option");
										break;
									}
								}
								if (source == 1) {//select local file
									// The picker allows any application type; the type check
									// happens in onActivityResult for request 1005.
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
						            intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("application/*");
						            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivityForResult(intent, 1005);
								} else if (source == 2) {//select sdcard file
									// The folder browser starts in the configured export folder.
									String exportFolder = AppSharedPrefs
											.getDefaultExportFolder(getActivity());
									File folder = new File(exportFolder);
									selectFilesFromSD(folder);
								} else if (source == 3) {//import over WiFi
									selectSourceWiFi();
								}
								
								// The chooser closes after the chosen path has opened its own
								// screen or dialog.
								if (getActivity() != null && !getActivity().isFinishing()) {
									theAlertDialog.dismiss();
								}
							}
						});
			}
		});

		theAlertDialog.show();
	}

	/**
	 * Starts the upload server and shows its address; it requires a connected WiFi network.
	 */
	private void selectSourceWiFi() {
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// With no connected WiFi a toast is shown and no server is started.
		if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.isConnected()) {
			try {
				// A start failure, such as the port being in use, leaves wifiServer null and shows
				// the exception text.
				wifiServer = new MyHTTPD();
				wifiServer.start();
			} catch (IOException e) {
				e.printStackTrace();
				wifiServer = null;
				Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String msg = getString(R.string.wifi_no_wifi);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            return;
		}
		// The server is known to be running here, because every failure above returns before the
		// dialog is built.
		final DialogInterface.OnClickListener stopWifiListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				wifiServer.stop();
				selectSource();
			}
		};
		wifiAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme)).create();
		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		String ipString = String.format(
				"http://%d.%d.%d.%d:%d", 
				(ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff),
                8081);
		String msg = String.format("%s\n%s", ipString, getString(R.string.wifi_enter_address));
		wifiAlertDialog.setMessage(msg);
		wifiAlertDialog.setButton(getString(R.string.wifi_stop), stopWifiListener);
		wifiAlertDialog.setTitle(getString(R.string.title_importsms));
		// Only the Stop button or a finished upload closes the dialog.
		wifiAlertDialog.setCancelable(false);
		wifiAlertDialog.setCanceledOnTouchOutside(false);
		wifiAlertDialog.show();
	}

	/**
	 * Asks whether to save edited messages; Yes opens the file name dialog, No leaves them
	 * unsaved.
	 */
	protected void promptSaveGroupMessages() {

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		DialogInterface.OnClickListener ShareListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveGroupMessages();
			}
		};

		AlertDialog.Builder aDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
		aDialog.setTitle(getString(R.string.title_save_message));
		aDialog.setMessage(getString(R.string.groupmessages_save_ornot));
		aDialog.setPositiveButton(getString(R.string.yes), ShareListener);
		aDialog.setNegativeButton(getString(R.string.no), cancelListener);
		AlertDialog alert = aDialog.create();

		alert.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Routes results by request code; the numbers match those used with startActivityForResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Counts and the header are recomputed only when the editor changed messages, since the
		// count runs on a worker thread.
		if (requestCode == 1001) {
			if (MyApp.getGroupMessagesModified()) {
				calRecipientsCount();
				calMessagesCount();
				refreshItems();
				mAdapter.notifyDataSetChanged();
			}

		} else if (requestCode == 1002) {
			// Same for the recipient chooser, which reports through the selected-flag-modified
			// flag.
			if (MyApp.getSelectedFlagModified()) {
				calRecipientsCount();
				calMessagesCount();
				refreshItems();
				mAdapter.notifyDataSetChanged();
			}

		} else if (requestCode == 1003) {
			// The schedule editor returning RESULT_OK shows the ad loaded before it was opened.
			if (resultCode == Activity.RESULT_OK) {
				showAd(2);
			}

		} else if (requestCode == 1004) {
			
			// The auto SMS screen may have switched the preference, so the list is redrawn.
			refreshItems();
			mAdapter.notifyDataSetChanged();
			
		} else if (requestCode == 1005) {// select local file
			// A cancelled picker, missing data or a missing URI leaves the current import
			// unchanged.
			if (resultCode != Activity.RESULT_OK)
				return;
			
			if (data == null)
				return;
			
			Uri uri = data.getData();
			if (uri == null)
				return;
			// getType can throw or return null for some providers; either way the file is refused
			// below.
			String mimeType = null;
			try {
				mimeType = getActivity().getContentResolver().getType(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The MIME type must match the one MimeTypeMap gives for xls, xlsx or csv; the
			// extension found is used only for the fallback name.
			String extension = "csv";
			if (mimeType == null) {				
				String selectFileMsg = getString(R.string.select_excel_file_for_import);
				Toast.makeText(getActivity(), selectFileMsg, Toast.LENGTH_SHORT).show();
				return;
			} else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"))) {
				extension = "xls";
			} else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension("xlsx"))) {
				extension = "xlsx";
			} else if (mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension("csv"))) {
				extension = "csv";
			} else {
				String selectFileMsg = getString(R.string.select_excel_file_for_import);
				Toast.makeText(getActivity(), selectFileMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			
			//copy the file into the export folder
			String fileName = FileUtil.getFileNameFromUri(this.getActivity(), uri);
			// getName keeps only the last path segment, so the copy lands directly in the export
			// folder.
			if (fileName != null)
				fileName = new File(fileName).getName();
			// An empty, "." or ".." name becomes "Untitled." plus the detected extension, such as
			// "Untitled.xlsx".
			if (fileName == null || fileName.length() == 0
					|| fileName.equals(".") || fileName.equals(".."))
				fileName = "Untitled." + extension;
			String exportFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
			File folder = new File(exportFolder);
			File file = new File(folder, fileName);
			// An existing file of the same name is kept and the copy gets an unused name.
			if (file.exists()) {
				fileName = CommonUtil.ununsedFileNameInPath(fileName, folder);
				file = new File(folder, fileName);	
			}
			// A failed copy is reported as missing permission and the import stops.
			boolean success = FileUtil.copyFileUriToLocal(getActivity(), uri, file.getAbsolutePath());
			if (!success) {
				String selectFileMsg = getString(R.string.no_permission_to_access_file);
				Toast.makeText(getActivity(), selectFileMsg, Toast.LENGTH_SHORT).show();
				return;
			}

			// Counters are reset before loading the copied file.
			mIsSent = false;
			mSentSucceed = 0;
			mSentFail = 0;
			mImportFileName = fileName;
			mFilePath = folder.getAbsolutePath();
			
			refreshItems();
			mAdapter.notifyDataSetChanged();
			loadGroupMessages();
		}
	}

	/**
	 * Saves the current groups as an .xls in the export folder under a name the user types;
	 * mFilePath is switched to that folder first.
	 */
	void saveGroupMessages() {

		String exportFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
		File folder = new File(exportFolder);
		mFilePath = folder.getAbsolutePath();

		View inputFileView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_inputfilename, null);
		TextView textFilePath = (TextView) inputFileView
				.findViewById(R.id.textFilePath);
		textFilePath.setText(mFilePath);
		TextView textFileExtension =(TextView) inputFileView.findViewById(R.id.textFileExtension);
		textFileExtension.setText(".xls");
		final EditText editFileName = (EditText) inputFileView
				.findViewById(R.id.EditFileName);
		// The name is prefilled with the import name minus its last four characters, so "list.xls"
		// shows "list".
		if (mImportFileName != null && mImportFileName.length() > 4) {
			editFileName.setText(mImportFileName.substring(0,
					mImportFileName.length() - 4));
		}
		final CheckBox overwriteCheckbox = (CheckBox) inputFileView
				.findViewById(R.id.overwriteCheckbox);

		// Returning false passes every key on to the EditText's normal handling.
		editFileName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		editFileName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		DialogInterface.OnClickListener confirmButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		AlertDialog.Builder aDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
		aDialog.setView(inputFileView);
		aDialog.setNegativeButton(getString(R.string.cancel),
				cancelButtonListener);
		aDialog.setPositiveButton(getString(R.string.confirm),
				confirmButtonListener);
		aDialog.setTitle(getString(R.string.input_filename_title));
		final AlertDialog alert = aDialog.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				(alert.getButton(AlertDialog.BUTTON_POSITIVE))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Surrounding spaces are dropped; an empty name keeps the dialog
								// open and nothing is saved.
								String newfileName = editFileName.getText()
										.toString();
								newfileName = newfileName.trim();

								if (newfileName.length() == 0)
									return;

								File f = new File(mFilePath, newfileName
										+ ".xls");

								// Without the overwrite box an existing file is refused with a
								// toast and the dialog stays open.
								if (overwriteCheckbox.isChecked() == false) {
									if (f.exists()) {
										String prompt = String
												.format(getString(R.string.file_already_exist),
														newfileName + ".xls");
										Toast.makeText(getActivity(), prompt,
												Toast.LENGTH_LONG).show();
										return;
									}
								}

								if (getActivity() != null && !getActivity().isFinishing()) {
									alert.dismiss();
								}

								// Source mode with all rows and no scheduling; the save end
								// handler then makes this file the imported one.
								mFileName = newfileName + ".xls";
								mSaveSource = true;
								mSaveAll = true;
								mStartScheduleAfterSave = false;
								SaveThread saveThread = new SaveThread();
								saveThread.start();
							}
						});
			}
		});

		alert.show();
	}

    /**
     * Maps a contact's SMS result code to text: -1 success, 98 blocked, 99 duplicate, 0 empty (not
     * sent), anything else failed, so 97 "No recipient" shows as failed.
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
     * Same for email codes, which have no blocked or duplicate cases.
     */
    String getSendMailResult(int resultCode) {
        String errorMessage = "";
        if (resultCode == -1)
            errorMessage = getString(R.string.smsresult_success);
        else if (resultCode != 0)
            errorMessage = getString(R.string.smsresult_fail);
        return errorMessage;
    }

    /**
     * get message info from rawGroupMessages, pick one phone number, mesage body
     * rawMessage, resultText
     *
     * @param rowId
     */
    Boolean getMessage(int rowId) {
        // Finds the rowId-th selected contact across groups in group order, fills its message,
        // subject, recipient text and result text into the fields, and returns false when rowId
        // passes the last selected contact.
        ArrayList<RawGroupSMSObject> _rawGroupMessages = MyApp.getGroupMessages();

        // index counts only selected contacts; if group 0 has three contacts and the second is
        // unselected, rowId 1 is group 0's third contact.
        int index = 0;
        for (int i = 0; i < _rawGroupMessages.size(); i++)
            for (int j = 0; j < _rawGroupMessages.get(i).rawContacts.size(); j++) {
                if (_rawGroupMessages.get(i).rawContacts.get(j).unselected)
                    continue;

                if (index == rowId) {
                    String strMessage = "";
                    // A per-row Message column overrides the group template when its cell is
                    // non-empty.
                    for (int k = 0; k < _rawGroupMessages.get(i).columnHeaders.size(); k++) {
                        String header = _rawGroupMessages.get(i).columnHeaders.get(k);
                        if (header.equalsIgnoreCase("Message"))
                            strMessage = _rawGroupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                    }

                    if (strMessage.length() > 0)
                        strMessage = new String(strMessage);
                    else
                        strMessage = new String(_rawGroupMessages.get(i).rawMessage);

                    // replace tag placeholder with text
                    String tagsInTemplate[] = CommonUtil.getAllTags(strMessage);
                    // Each tag is replaced first from the group's Define entries, then from the
                    // contact's column of the same name, with names compared ignoring spaces.
                    for (int k = 0; k < tagsInTemplate.length; k++) {
                        // replace predefined field, example date, time, location ...
                        if (_rawGroupMessages.get(i).rawDefines.size() > 0) {
                            for (int m = 0; m < _rawGroupMessages.get(i).rawDefines.size(); m++) {
                                String defineFieldLabel = _rawGroupMessages.get(i).rawDefines.get(m).label;
                                if (CommonUtil.spaceInsensitiveCompare(defineFieldLabel, tagsInTemplate[k]) == 0) {
                                    // The pattern is case-insensitive and quoteReplacement makes
                                    // "$" and "\" in values literal, so "{name}" and "{NAME}" are
                                    // both replaced.
                                    strMessage = strMessage.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                            Matcher.quoteReplacement(_rawGroupMessages.get(i).rawDefines.get(m).value));
                                }
                            }
                        }

                        // replace tag in message
                        for (int m = 0; m < _rawGroupMessages.get(i).columnHeaders.size(); m++) {
                            if (CommonUtil.spaceInsensitiveCompare(_rawGroupMessages.get(i).columnHeaders.get(m), tagsInTemplate[k]) == 0) {
                                String tagValue = _rawGroupMessages.get(i).rawContacts.get(j).fieldValues.get(m);
                                strMessage = strMessage.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                        Matcher.quoteReplacement(tagValue));
                            }
                        }
                    }

                    mMessageBody = strMessage;

                    // subject
                    String subjectStr = _rawGroupMessages.get(i).rawSubject;
                    // The subject is filled using the tag list taken from the message body.
                    if (subjectStr == null || subjectStr.length() == 0)
                        mSubject = "";
                    else {
                        subjectStr = new String(subjectStr);
                        // replace tag placeholder with text
                        for (int k = 0; k < tagsInTemplate.length; k++) {
                            // replace predefined field, example date, time, location ...
                            if (_rawGroupMessages.get(i).rawDefines.size() > 0) {
                                for (int m = 0; m < _rawGroupMessages.get(i).rawDefines.size(); m++) {
                                    String defineFieldLabel = _rawGroupMessages.get(i).rawDefines.get(m).label;
                                    if (CommonUtil.spaceInsensitiveCompare(defineFieldLabel, tagsInTemplate[k]) == 0) {
                                        subjectStr = subjectStr.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                                Matcher.quoteReplacement(_rawGroupMessages.get(i).rawDefines.get(m).value));
                                    }
                                }
                            }

                            // replace tag in message
                            for (int m = 0; m < _rawGroupMessages.get(i).columnHeaders.size(); m++) {
                                if (CommonUtil.spaceInsensitiveCompare(_rawGroupMessages.get(i).columnHeaders.get(m), tagsInTemplate[k]) == 0) {
                                    String tagValue = _rawGroupMessages.get(i).rawContacts.get(j).fieldValues.get(m);
                                    subjectStr = subjectStr.replaceAll("(?i)\\{" + tagsInTemplate[k] + "\\}",
                                            Matcher.quoteReplacement(tagValue));
                                }
                            }
                        }
                        mSubject = subjectStr;
                    }

                    // The part count from divideMessage is what the preview shows as "n messages".
                    SmsManager smsManager = SmsManager.getDefault();
                    mDivideMessageBodies = smsManager.divideMessage(mMessageBody);

                    mMessagePhoneNumber = _rawGroupMessages.get(i).rawContacts.get(j).mobile;
                    mMessageRecipientNumber = mMessagePhoneNumber;

                    // With email enabled the recipient text is the email alone when there is no
                    // mobile, or "mobile , email" when both exist.
                    boolean enableSendMail = AppSharedPrefs.getEnableSendMail(getActivity());
                    String emailAddress = _rawGroupMessages.get(i).rawContacts.get(j).emailaddress;
                    if (emailAddress == null) emailAddress = "";

                    // mobile number and email address
                    if (enableSendMail) {
                        if (mMessagePhoneNumber == null)
                            mMessagePhoneNumber = "";
                        if (mMessagePhoneNumber.length() == 0)
                            mMessageRecipientNumber = emailAddress;
                        else
                            if (emailAddress.length() > 0)
                                mMessageRecipientNumber =  mMessagePhoneNumber + " , " + emailAddress;
                    }

                    // resultText
                    int resultCode = _rawGroupMessages.get(i).rawContacts.get(j).resultCode;
                    // The result text combines the SMS and email results the same way: email-only
                    // contacts show the email result, and contacts with both show "sms result ,
                    // email result".
                    mSendResult = getSendResult(resultCode);

                    if (enableSendMail) {
                        if (mMessagePhoneNumber.length() == 0)
                            mSendResult = getSendMailResult(_rawGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode);
                        else if (emailAddress.length() > 0) {
                            String sendEmailResult = getSendMailResult(_rawGroupMessages.get(i).rawContacts.get(j).sendEmailResultCode);
                            if (sendEmailResult != null && sendEmailResult.length() > 0)
                                mSendResult = mSendResult + " , " + sendEmailResult;
                        }
                    }
                    return true;
                }
                index++;
            }
        // Reached when fewer than rowId + 1 contacts are selected.
        return false;
    }

    /**
     * Shows one folder as a list and reopens itself for subfolders or the parent, until a file is
     * picked or Cancel is pressed.
     */
    public void selectFilesFromSD(final File dir) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

        ListView lv = new ListView(getActivity());

        final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        // listFiles applies importFileFilter and returns null when the folder cannot be read,
        // which leaves only the ".." entry.
        final File[] list = dir.listFiles(importFileFilter);
        if ( list != null ) {
            // Sort
            Arrays.sort(list, new Comparator<File>() {
                // Files come before folders; files are ordered newest first by modification time,
                // folders by name ignoring case.
                @Override
                public int compare(final File object1, final File object2) {
                    if ( object1.isDirectory() && object2.isDirectory() )
                        return object1.getName().compareToIgnoreCase(object2.getName());
                    else if ( object1.isDirectory() && !object2.isDirectory() )
                        return 1;
                    else if ( !object1.isDirectory() && object2.isDirectory() )
                        return -1;
                    else {
                        return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
                    }
                }
            });
        }

        // A ".." entry is added at the top when the folder is not the root and its parent is
        // readable.
        if ( !dir.getAbsolutePath().equals("/") ) {
            if ( dir.getParentFile().canRead() ) {
                // Add parent directory for navigation
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("title", "..");
                item.put("detail", getString(R.string.parent_path));
                item.put("size", "");
                item.put("checked", false);
                myData.add(item);
            }
        }

        if ( list != null )
            for ( File file : list ) {
                Map<String, Object> item = new HashMap<String, Object>();
                Date fileTime = new Date(file.lastModified());
                if ( file.isDirectory() ) {
                    item.put("title", String.format("[%s]", file.getName()));
                } else {
                    item.put("title", file.getName());
                }
                item.put("detail", fileTime.toLocaleString());
                if ( file.isDirectory() ) {
                    item.put("size", "");
                } else {
                    // Size is the length divided by 1000 as given to storage2String; folders show
                    // no size.
                    item.put("size", CommonUtil.storage2String(file.length() / 1000));
                }
                item.put("checked", false);
                myData.add(item);
            }

        lv.setAdapter(new SimpleAdapter(getActivity(), myData, R.layout.fileitem, new String[]{"title", "detail", "checked", "size"}, new int[]{R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize}));
        dialogBuilder.setView(lv);
        dialogBuilder.setTitle(dir.getAbsolutePath());
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        final Dialog aDialog = dialogBuilder.create();
        // The dialog closes only through Cancel or a selection.
        aDialog.setCancelable(false);
        aDialog.setCanceledOnTouchOutside(false);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int which, final long id) {
                // Positions index myData, which may start with the ".." entry and otherwise
                // follows the sorted file array.
                final HashMap<String, Object> o = (HashMap<String, Object>)  myData.get(which);
                // click .. means go up
                if (which == 0 && o.get("title").equals("..")) {
                    File aFile = dir.getParentFile();
                    aDialog.dismiss();
                    selectFilesFromSD(aFile);
                    return;
                }

                // -1 for the ".." entry at the top
                if ( !dir.getAbsolutePath().equals("/") ) {
                    // When a ".." entry is present, the position is shifted down by one so it
                    // indexes the file array.
                    final HashMap<String, Object> o0 = (HashMap<String, Object>)  myData.get(0);
                    if ( o0.get("title").equals("..") )
                        which = which - 1;
                }

                //Now checking if list is not null and if this is a directory.
                if ( list != null && list[which].isDirectory() ) {  //if its a directory
                    // Folders reopen the browser for themselves; the current dialog is dismissed
                    // first.
                    File newFile = list[which];
                    aDialog.dismiss();
                    selectFilesFromSD(newFile);
                    return;
                }


                // A file was picked: its title (unbracketed for files) becomes the import name and
                // its folder the working path, then loading starts.
                mIsSent = false;
                mSentSucceed = 0;
                mSentFail = 0;
                mImportFileName = (String) o.get("title");
                mFilePath = dir.getAbsolutePath();

                refreshItems();
                mAdapter.notifyDataSetChanged();
                loadGroupMessages();

                // Dismissed after loadGroupMessages has shown its own progress dialog.
                aDialog.dismiss(); // dismiss the alert dialog after loading the file
            }

        });
        aDialog.show();
    }

    /**
     * Shows a cancellable progress dialog and parses the chosen file on LoadThread.
     */
    public void loadGroupMessages() {
        mStopNow = false;

        mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getActivity().getString(R.string.loading_sms));
        mDialog.setMessage("\n");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancel only sets mStopNow; the load loops check it and stop at the next group or row.
        mDialog.setButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStopNow = true;
            }

        });
        mDialog.show();

        // LoadThread sends HANDLER_LOADSMS_BEGIN with the row count, which sets this dialog's
        // maximum.
        LoadThread thread = new LoadThread();
        thread.start();
    }

    /**
     * Tells the user that sending needs plugins, used when no send channel exists.
     */
    public void alertInstallPlugins(){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        builder.setTitle(getString(R.string.title_send_message));
        builder.setMessage(getString(R.string.messages_download_plugins));
        builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns true after showing a dialog when the send or schedule should not go ahead. It may
     * also slow mSpeedPerMessage so that the hourly limit is met.
     */
    public boolean exceedOutgoingLimit() {
        // Lite builds that are neither white-label nor upgraded are blocked when the part count
        // exceeds the stored limit, and are offered a reward video that raises it.
        if (!MyApp.is_whitelabel_app){
            if (MyApp.isLite() && !MyApp.upgradedToPro) {
                if (mMessagesCount > AppSharedPrefs.getTotalSMSLimit(getActivity())) {
                    // ask user to watch reward video ad to open more capacity temporary
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            loadRewardAD();
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                    builder.setTitle(getString(R.string.title_send_message));
                    builder.setMessage(String.format(getString(R.string.note_lite_limit_click_watch_video), AppSharedPrefs.getTotalSMSLimit(getActivity())));
                    builder.setPositiveButton(getString(R.string.watch_video), dialogClickListener);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return true;
                }
            }
        }

        // Zero means no time was estimated, as when nothing is left to send, so there is nothing
        // to limit.
        if (mTotalElapsedSeconds == 0)
            return false;

        // SMS Outgoing Check
        int pkgPendingCount = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
        // With write SMS permission the carrier counts as one more channel; without it and without
        // plugins the user is told to install plugins.
        int pluginsCount = CommonUtil.getSendPluginsCount(getActivity());
        if (MyApp.has_write_sms_permission)
            pluginsCount++;
        else
        if (pluginsCount == 0) {
            alertInstallPlugins();
            return true;
        }
        // Hourly capacity is the per-channel count times the number of channels; 100 per channel
        // on 2 channels gives 200 per hour, or at least 18 seconds per message.
        int maxMessages = pkgPendingCount * pluginsCount; // max messages can handle in 1 hours

        // force adjust sms sending spead
        double minSecondsPerMessage = 3600.0 / maxMessages;
        // The configured seconds per message are read again, so a changed setting replaces the
        // values CalculateMessagesThread stored.
        double speedToSendMessage = AppSharedPrefs.getSMSTransmissionSpeed(getActivity());
        // 300 parts at 2.0 s give mSpeedPerMessage 2000 ms and mTotalElapsedSeconds 600.
        mSpeedPerMessage = (int)(speedToSendMessage * 1000 + 0.9);
        mTotalElapsedSeconds = (int)(mMessagesCount * speedToSendMessage + 0.9);
        if (mTotalElapsedSeconds == 0)
            mTotalElapsedSeconds = 1;

        // Only sends longer than an hour or at least as large as the capacity are checked further.
        if (mTotalElapsedSeconds > 3600 || mMessagesCount >= maxMessages) {
            if (mTotalElapsedSeconds != 0) {
                // With 300 parts in 600 s the rate is 300 * 3600 / 600 = 1800 per hour, above 200,
                // so the pace is considered.
                if (mMessagesCount * 3600 / mTotalElapsedSeconds > maxMessages) {
                    // The pace is slowed to the minimum delay only when the current delay is
                    // shorter. Otherwise the alert in the else branch is shown.
                    if (mSpeedPerMessage < minSecondsPerMessage * 1000) {
                        // reset speed
                        mSpeedPerMessage = (int)(minSecondsPerMessage * 1000 + 0.9);
                        // Continuing the example, the delay becomes 18000 ms and the estimate 5400
                        // s; the rate 300 * 3600 / 5400 = 200 is not above 200, so the send is
                        // allowed at the slower pace.
                        mTotalElapsedSeconds = (int)(mMessagesCount * minSecondsPerMessage + 0.9);
                        refreshItems();
                        mAdapter.notifyDataSetChanged();

                        // Rounding can leave the rate above capacity, in which case the limit
                        // dialog is still shown.
                        if (mTotalElapsedSeconds > 3600 || mMessagesCount >= maxMessages) {
                            if (mTotalElapsedSeconds == 0) {
                            } else
                            if (mMessagesCount * 3600 / mTotalElapsedSeconds > maxMessages) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                                builder.setTitle(getString(R.string.title_send_message));
                                builder.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check), maxMessages));
                                builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                return true;
                            }
                        }
                    } else {
                        // The configured delay is already at or above the minimum and the rate is
                        // still too high, so the send is refused.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                        builder.setTitle(getString(R.string.title_send_message));
                        builder.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check), maxMessages));
                        builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true, after advising scheduled sending, when more recipients are selected than the
     * foreground limit allows.
     */
    public boolean exceedSendForwardLimit() {
        int maxMessages = AppSharedPrefs.getSMSSendForegroundMaxCount(getActivity());
        if (mRecipientsSelectedCount <= maxMessages)
            return false;

        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
            builder.setTitle(getString(R.string.title_send_message));
            builder.setMessage(String.format(getString(R.string.should_send_via_shedule)));
            builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return true;
    }


    /**
     * Asks for phone state and SMS permissions where needed, then shows the send dialog and starts
     * SendThread.
     */
    public void sendGroupMessages(boolean checkPermission) {
        // The cast requires the host activity to be MainNewActivity, which provides the permission
        // helper.
        final MainNewActivity mainActivity = (MainNewActivity)getActivity();

        // dangerous permissions, check them here
        if (checkPermission && !MyApp.is_google_play_version) {
            // Google Play builds skip this request; other builds ask once and call back with
            // checkPermission false, so the request is not repeated.
            List<String> permissions = new ArrayList<>();
            List<String> permissionNames = new ArrayList<>();
            String explainReason = getString(R.string.reason_message_send_group_text);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissionNames.add(getString(R.string.title_permission_read_phone_state));
            permissions.add(Manifest.permission.SEND_SMS);
            permissionNames.add(getString(R.string.title_permission_send_sms));

            // Any denied permission stops the send with a toast; only when all are granted does
            // sending begin.
            mainActivity.requestPermissions(permissions, permissionNames, explainReason, new BaseActivity.RequestPermissionCallBack() {
                @Override
                public void requestPermissionCompleted(List<String> permissionsGranted, List<String> permissionsDenied) {
                    if (permissionsDenied != null && permissionsDenied.size() > 0)
                        Toast.makeText(mainActivity, getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
                    else
                        sendGroupMessages(false);
                }
            });
            return;
        }

        // Cleared so a previous cancel does not stop the new send at once.
        mStopNow = false;

        mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getActivity().getString(R.string.sending_sms));
        mDialog.setMessage("\n\n\n");
        // The maximum is the selected count, matching the mSendNo progress the handler shows.
        mDialog.setMax(mRecipientsSelectedCount);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStopNow = true;
            }

        });

        mDialog.show();

        // Set before the thread starts so the list and onResume cannot start a second send
        // meanwhile.
        mSendThreadEnd = false;
        SendThread sendThread = new SendThread();
        sendThread.start();

        // Preloads the interstitial that HANDLER_SENDSMS_END shows.
        loadAd(0);
    }

    /**
     * Posts one result to mHandler from any thread; the handler shows it in the send dialog.
     */
    private void notifySendResult(String phoneNumber, String message, int resultCode, String resultMessage) {
        Message resultMsg = new Message();
        // send result message
        resultMsg.what = HANDLER_SENDSMS;

        // All values put here are Strings, which the handler reads back as Map<String, String>;
        // resultMessage may be null and the handler turns that into "".
        HashMap<String, Object> callBackData = new HashMap<String, Object>();
        callBackData.put("mobile", phoneNumber);
        callBackData.put("body", message);
        callBackData.put("errormessage", resultMessage);
        resultMsg.obj = callBackData;

        // The code travels in arg1, where the handler turns it into text and appends it unless it
        // is -1.
        resultMsg.arg1 = resultCode;
        mHandler.sendMessage(resultMsg);
    }

    /**
     * NanoHTTPD server for the WiFi import: any path returns an upload form, and "/upload" stores
     * the posted files in the export folder and hands each one to mHandler.
     */
    private class MyHTTPD extends NanoHTTPD {
        private static final String TAG = "MyHTTPD";

        /**
         * Listens on 8081, the port shown in the WiFi dialog.
         */
        public MyHTTPD() throws IOException {
            super(8081);
        }

        /**
         * Runs on the server's own threads, so results reach the UI only through mHandler.
         */
        @Override
        public Response serve(IHTTPSession session) {
            Collections.unmodifiableMap(session.getHeaders());
            // Only the URI path decides which page is returned.
            String uri = session.getUri();
            Log.d(TAG, "uri=" + uri);
            // Home page URL built from the device's Wi-Fi IP address
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The home link uses the same little-endian address conversion as the WiFi dialog.
            int ipAddr = wifiManager.getConnectionInfo().getIpAddress();
            String ipAddrFormat = "http://%d.%d.%d.%d:%d";
            String homeLink = String.format(ipAddrFormat, ipAddr & 0xFF, (ipAddr >> 8) & 0xFF, (ipAddr >> 16) & 0xFF, (ipAddr >> 24) & 0xFF, 8081);
            // The form posts multipart data to "upload", which arrives here as "/upload".
            if (uri.equalsIgnoreCase("/upload")) {
                String fsFileName;
                String origFileName;
                Boolean saved = false;
                Map<String, String> files = new HashMap<String, String>();
                try {
                    // parseBody fills files with a temporary path per form field, while getParms
                    // gives that field's original file name.
                    session.parseBody(files);
                    for (String parm : files.keySet()) {
                        origFileName = session.getParms().get(parm);
                        fsFileName = files.get(parm);
                        Log.d(TAG, "origFileName=" + origFileName);
                        Log.d(TAG, "fsFileName=" + fsFileName);
                        String shared_folder = AppSharedPrefs.getDefaultExportFolder(getActivity());
                        File dir = new File(shared_folder);
                        // The free name is chosen before the path check, so the check applies to
                        // the name the file will really get.
                        String unusedName = CommonUtil.ununsedFileNameInPath(origFileName, dir);
                        File newFile = new File(dir, unusedName);
                        // The send states files live in this folder, so no upload may take their names.
                        if (!isInsideFolder(dir, newFile) || unusedName.endsWith("_states.dat")) {
                            Log.d(TAG, "rejected file name " + origFileName);
                            continue;
                        }
                        // Any file left at the chosen path is removed before copying.
                        newFile.delete();
                        // Each saved file posts its own message, and the handler imports it.
                        if (CommonUtil.copyFile(fsFileName, newFile.getAbsolutePath())) {
                            saved = true;
                            Message m = new Message();
                            m.what = HANDLER_WIFI_UPLOAD_FILE;
                            m.obj = newFile.getAbsolutePath();
                            mHandler.sendMessage(m);

                        }
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (ResponseException re) {
                    re.printStackTrace();
                }
                // The page reports success when at least one file was saved, otherwise it asks for
                // a valid file name and links home.
                if (saved == true) {
                    String uploadOk = String.format(getString(R.string.wifi_upload_ok), Build.MODEL);
                    homeLink = String.format("<A href=\"%s\">Home</A>", homeLink);
                    String html = "<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Contacts</title></head><body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:blue\">" + uploadOk + "</td>" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:black\">" + homeLink + "</td></table></body></html>";
                    // NanoHTTPD's single-argument Response is an HTML page with status OK.
                    return new Response(html);
                } else {
                    String invalidName = getString(R.string.wifi_upload_invalid_filename);
                    String retry = getString(R.string.wifi_upload_retry);
                    retry = String.format(retry, homeLink);
                    String html = "<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Contacts</title></head><body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:red\">" + invalidName + "</td>" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" + retry + "</td></table></body></html>";
                    return new Response(html);
                }
            } else {
                // Any other path gets the upload form.
                String note = getString(R.string.wifi_upload_note);
                String form = "<input type='file' name='file' size=40> <br> <br> <input type='submit' name='Submit' value='%s'>";
                form = String.format(form, getString(R.string.tab_import));
                String html = "<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Contacts</title></head><body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" + note + "</td>" +
                        "<tr><td align=\"center\"><form name='form' method='post' action='upload' enctype='multipart/form-data'>" + form + "</td></table></body></html>";
                return new Response(html);
            }
        }

        /**
         * Compares canonical paths, so ".." segments and links are resolved first.
         */
        private boolean isInsideFolder(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling like "/data/export2/a.xls" from matching the
            // folder "/data/export".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }

        private Response createResponse(Response.Status status, String mimeType, String message) {
            Response res = new Response(status, mimeType, message);
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        }
    }

    /**
     * Worker thread for the import; progress goes to the UI through mHandler, with what=1 carrying
     * the total row count and what=2 the current row.
     * Reads the chosen file on a worker thread and reports progress through mHandler.
     * These parsers share the fragment's mRowNo/mColNo cursor and leave it where they stopped, so
     * the order in which they are called matters.
     */
    class LoadThread extends Thread {
        /**
         * Posts the error text to mHandler; callers then return a non-zero code so run skips the
         * completion message.
         */
        public void importFailed(String message) {
            Message m = new Message();
            m.what = HANDLER_ERROR;
            m.obj = message;
            mHandler.sendMessage(m);
        }

        // converts a 0-based column index to its Excel column letters
        public String colNameInExcel(int col) {
            // Column 0 gives "A", 25 gives "Z", 26 gives "AA" and 27 gives "AB"; the two-letter
            // form covers columns up to "ZZ" (701).
            String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String umen = "";
            int no1 = col % 26;
            int no10 = col / 26;

            if (no10 > 0)
                umen = s.substring(no10 - 1, no10);
            umen += s.substring(no1, no1 + 1);

            return umen;
        }

        // return 0 : no data, return -1 : failed, return 1 : value read
        // successfully
        public int importGroupSMSGetCurrentCell(StringBuilder cellValue) {

            // Reads the cell at mRowNo and mColNo into cellValue and returns 1 for a value, 0 for
            // no data or a blank value, and -1 after reporting an error.
            String value;
            int ret;
            String sType;

            // Past either bound there is nothing to read.
            if (mRowNo >= mRowNum || mColNo >= mColNum) {
                return 0;
            }

            // The row is read with readExcelFileARowColNum whenever the cursor is at column 0,
            // before its cells are accessed.
            if (mColNo == 0) {
                xlsFunc.readExcelFileARowColNum(mRowNo);
            }

            // Code 1 means a value, -1 an empty cell, 0 and -2 no data; other codes are errors.
            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
            if (ret == -1) { // EMPTY
                for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
                    if (mColNo == 0) {
                        xlsFunc.readExcelFileARowColNum(mRowNo);
                    }
                    ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (ret == -1) { // EMPTY
                        continue;
                    }

                    break;
                }
            }

            // An empty cell makes the loop above move mRowNo down the same column until a
            // non-empty cell or the end; callers compare mRowNo to notice that move.
            if (ret == 0 || ret == -2 || ret == -1)
                return 0;

            if (ret == 1) {
                value = xlsFunc.getCellValue();
                sType = xlsFunc.getCellType();
                // Decimal cells are printed without decimals in US format, so 12345678901.0
                // becomes "12345678901" and 1.2E10 becomes "12000000000".
                if (sType.compareToIgnoreCase("decimal") == 0) {
                    try {
                        double dd = new Double(value).doubleValue();
                        value = String.format(Locale.US, "%.0f", dd);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                // Surrounding spaces are dropped, and a cell of only spaces counts as no data.
                value = value.trim();
                if (value.length() == 0)
                    return 0;

                cellValue.append(value);
                return 1;
            }

            // The error names the cell in spreadsheet form, such as "C5" for column 2, row index
            // 4; the code is shown as a positive number.
            String cell = colNameInExcel(mColNo) + (mRowNo + 1);

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 0 : cell matches the value, return -1 : failed
        public int importGroupSMSCurrentCellIs(String value) {

            // Checks that the next non-empty cell down the current column equals value, ignoring
            // case and surrounding spaces; returns 0 on a match and -1 after reporting the
            // expected value and cell.
            int ret;
            String sType;

            // Running past the sheet is reported as an invalid format at the cursor cell.
            if (mRowNo >= mRowNum || mColNo >= mColNum) {
                String cell = colNameInExcel(mColNo) + (mRowNo + 1);
                importFailed(String.format(getString(R.string.error_invalid_fileformat), value, cell));
                return -1;
            }

            if (mColNo == 0) {
                xlsFunc.readExcelFileARowColNum(mRowNo);
            }

            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
            if (ret == -1) { // EMPTY
                for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
                    if (mColNo == 0) {
                        xlsFunc.readExcelFileARowColNum(mRowNo);
                    }
                    ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (ret == -1) { // EMPTY
                        continue;
                    }

                    break;
                }
            }

            // No data or only empty cells to the end is reported as the value missing there.
            if (ret == 0 || ret == -2 || ret == -1) {
                String cell = colNameInExcel(mColNo) + (mRowNo + 1);
                importFailed(String.format(getString(R.string.error_value_should_be), value, cell));
                return -1;
            }

            // Only the value is compared; the cell type is not consulted.
            if (ret == 1) {
                sType = xlsFunc.getCellValue().trim();
                if (sType.equalsIgnoreCase(value) == true)
                    return 0;

                String cell = colNameInExcel(mColNo) + (mRowNo + 1);
                importFailed(String.format(getString(R.string.error_value_should_be), value, cell));
                return -1;
            }

            String cell = colNameInExcel(mColNo) + (mRowNo + 1);

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 1 : subject read, return 0 : no more rows, return -1 : failed,
        // return -105: not found 'subject'
        public int importGroupSMSSubject(StringBuilder cellValue) {
            // Finds the first non-empty cell in column A from mRowNo; if it reads "Subject" the
            // value in column B goes into cellValue and 1 is returned, with mRowNo left on that
            // row.
            int ret;
            String sType;
            String value;

            // These marker searches all look in column A.
            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                // Empty rows are skipped by advancing mRowNo.
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                // Code -2 ends the search, which then reports no more rows only if mRowNo reached
                // the end.
                if (ret == -2)
                    break;

                if (ret == 1) {
                    sType = xlsFunc.getCellType();
                    value = xlsFunc.getCellValue().trim();

                    // Any other label returns -105 with mRowNo still on that row, so the next
                    // parser starts from it.
                    if (value.equalsIgnoreCase("Subject") == false)
                        return -105;

                    break;
                }

                String cell = colNameInExcel(mColNo) + (mRowNo + 1);

                importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
                return -1;
            }

            // Every row was empty, so there is no subject.
            if (mRowNo >= mRowNum)
                return 0;

            // Column B holds the subject text; code 0 is also accepted and appends whatever
            // getCellValue returns.
            mColNo = 1;
            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);

            // The caller moves mRowNo past the subject row.
            if (ret == 0 || ret == 1) {
                value = xlsFunc.getCellValue().trim();
                cellValue.append(value);
                return 1;
            }

            String cell = colNameInExcel(mColNo) + (mRowNo + 1);

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 1 : message read, return 0 : no more rows, return -1 : failed,
        // return -104: not found 'shortmessage'
        public int importGroupSMSMessage(StringBuilder cellValue) {
            // Same search as the subject, but the label in column A must be "Message", "Short
            // Message" or "ShortMessage"; a different label returns -104 with mRowNo on that row.
            int ret;
            String sType;
            String value;

            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    sType = xlsFunc.getCellType();
                    value = xlsFunc.getCellValue().trim();

                    // Matching ignores case, so "MESSAGE" is also accepted.
                    if (value.equalsIgnoreCase("Message") == false
                            && value.equalsIgnoreCase("Short Message") == false
                            && value.equalsIgnoreCase("ShortMessage") == false)
                        return -104;

                    break;
                }

                String cell = colNameInExcel(mColNo) + (mRowNo + 1);

                importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
                return -1;
            }

            if (mRowNo >= mRowNum)
                return 0;

            mColNo = 1;
            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);

            if (ret == 0 || ret == 1) {
                value = xlsFunc.getCellValue().trim();
                cellValue.append(value);
                return 1;
            }

            String cell = colNameInExcel(mColNo) + (mRowNo + 1);

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 1 : email message read, return 0 : no more rows, return -1 : failed,
        // return -106: not found 'emailmessage'
        public int importGroupEmailMessage(StringBuilder cellValue) {
            // Same search for the email body; "EmailMessage", "Email Message", "Email Body" and
            // "EmailBody" are accepted, and another label returns -106.
            int ret;
            String sType;
            String value;

            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    sType = xlsFunc.getCellType();
                    value = xlsFunc.getCellValue().trim();

                    // The label alone is checked; the text is read from column B below.
                    if (value.equalsIgnoreCase("EmailMessage") == false
                            && value.equalsIgnoreCase("Email Message") == false
                            && value.equalsIgnoreCase("Email Body") == false
                            && value.equalsIgnoreCase("EmailBody") == false)
                        return -106;

                    break;
                }

                String cell = colNameInExcel(mColNo) + (mRowNo + 1);

                importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
                return -1;
            }

            if (mRowNo >= mRowNum)
                return 0;

            mColNo = 1;
            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);

            if (ret == 0 || ret == 1) {
                value = xlsFunc.getCellValue().trim();
                cellValue.append(value);
                return 1;
            }

            String cell = colNameInExcel(mColNo) + (mRowNo + 1);

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        public ArrayList<LabelValueObject> importGroupSMSDefine() {

            // Reads an optional Define block: a "Define" marker in column A, then rows that give a
            // label in column B and a value in column C. The list is returned empty when no marker
            // starts here.
            ArrayList<LabelValueObject> arr = new ArrayList<LabelValueObject>();
            int ret;
            String value;
            StringBuilder sb;
            int i;
            String sLabel;
            LabelValueObject o;
            int row0;

            // The marker search uses column A and skips empty rows.
            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    value = xlsFunc.getCellValue().trim();

                    // Any other first label means there is no Define block, and mRowNo stays on
                    // that row for the next parser.
                    if (value.equalsIgnoreCase("Define") == true)
                        break;

                    return arr;
                }

                return arr;
            }

            // A sheet that ends in empty rows has no Define block.
            if (mRowNo >= mRowNum)
                return arr;

            // The entries start on the row after the marker.
            mRowNo++;
            for (; mRowNo < mRowNum; mRowNo++) {
                // A row that cannot be read ends the block.
                i = xlsFunc.readExcelFileARowColNum(mRowNo);
                if (i != 1)
                    return arr;

                xlsFunc.getFirstCol();
                int last = xlsFunc.getLastCol();

                // Entry rows need a last column of at least 3, covering columns A to C.
                if (last < 3)
                    return arr;

                mColNo = 0;
                // A value in column A, like the next marker, ends the block with mRowNo on that
                // row.
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                // A value in column D also ends the block, so header rows with four or more filled
                // columns are not taken as entries.
                mColNo = 3;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                // row0 notes the entry row so the cell reader's skip over empty cells can be
                // detected.
                row0 = mRowNo;
                // mColNum is narrowed to 3 so only columns B and C are read;
                // importRawGroupSMSBegin sets it again from the header row.
                mColNum = 3;
                sLabel = "";
                mColNo = 1;
                do {
                    sb = new StringBuilder();
                    ret = importGroupSMSGetCurrentCell(sb);
                    // When the reader moved past empty cells to a later row, mRowNo is stepped
                    // back one so the outer loop's increment lands on the row where the skip
                    // stopped.
                    if (row0 != mRowNo) {
                        mRowNo--;
                        break;
                    }

                    if (ret == 0)
                        break;

                    if (ret != 1)
                        break;

                    // An empty label in column B ends this row without an entry.
                    if (sb.length() == 0 && mColNo == 1)
                        break;

                    // Column B gives the label and column C the value; with rows B2 "city", C2
                    // "Paris" the result holds one entry city=Paris.
                    if (mColNo == 1)
                        sLabel = sb.toString();
                    else {
                        o = new LabelValueObject();
                        o.label = sLabel;
                        o.value = sb.toString();
                        arr.add(o);
                    }

                    mColNo++;
                } while (mColNo < mColNum);
            }

            return arr;
        }

        public ArrayList<LabelValueObject> importGroupSMSPreMessage() {

            // Reads an optional PreMessage block in the same layout as Define: a "PreMessage"
            // marker in column A, then label and value pairs in columns B and C.
            ArrayList<LabelValueObject> arr = new ArrayList<LabelValueObject>();
            int ret;
            String value;
            StringBuilder sb;
            int i;
            String sLabel;
            LabelValueObject o;
            int row0;

            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    value = xlsFunc.getCellValue().trim();

                    // Any other first label means no PreMessage block here, with mRowNo left on
                    // that row.
                    if (value.equalsIgnoreCase("PreMessage") == true)
                        break;

                    return arr;
                }

                return arr;
            }

            if (mRowNo >= mRowNum)
                return arr;

            mRowNo++;
            for (; mRowNo < mRowNum; mRowNo++) {
                i = xlsFunc.readExcelFileARowColNum(mRowNo);
                if (i != 1)
                    return arr;

                xlsFunc.getFirstCol();
                int last = xlsFunc.getLastCol();

                if (last < 3)
                    return arr;

                mColNo = 0;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                mColNo = 3;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                row0 = mRowNo;
                // Narrows the scan to columns B and C for the entry rows, as the Define reader
                // does.
                mColNum = 3;
                sLabel = "";
                mColNo = 1;
                do {
                    sb = new StringBuilder();
                    ret = importGroupSMSGetCurrentCell(sb);
                    // Steps back after a skip over empty cells, as in importGroupSMSDefine.
                    if (row0 != mRowNo) {
                        mRowNo--;
                        break;
                    }
                    if (ret == 0)
                        break;

                    if (ret != 1)
                        break;

                    if (sb.length() == 0 && mColNo == 1)
                        break;

                    if (mColNo == 1)
                        sLabel = sb.toString();
                    else {
                        o = new LabelValueObject();
                        o.label = sLabel;
                        o.value = sb.toString();
                        arr.add(o);
                    }

                    mColNo++;
                } while (mColNo < mColNum);
            }

            return arr;
        }

        public int importRawGroupSMSBegin() {
            // Parses the workbook into groups. Each group has an optional Define block, optional
            // PreMessage block and optional Subject, then a Message row, an optional EmailMessage
            // row and a "To" row, followed by a header row and contact rows until the next marker.
            // It returns 0 on success or a non-zero code after reporting.
            File fileToBeImport = new File(mFilePath, mImportFileName);
            if (xlsFunc.readExcelFileBegin(
                    getActivity(), fileToBeImport.getAbsolutePath()) != 0) {
                String message = String.format(
                        getString(R.string.error_not_97_2003_excel),
                        mImportFileName);
                importFailed(message);
                return -1;
            }
            xlsFunc.getFirstRow();
            int lastRowNo = xlsFunc.getLastRow();
            mRowNum = lastRowNo;
            // Eight columns bound the marker searches until a header row sets the real width.
            mColNum = 8;
            // A last row of 0 means the sheet has no rows.
            if (mRowNum == 0) {
                String message2 = String.format(
                        getString(R.string.error_file_is_empty),
                        mImportFileName);
                importFailed(message2);
                return -1;
            }
            // The row count becomes the dialog's maximum.
            Message msg = new Message();
            msg.what = HANDLER_LOADSMS_BEGIN;
            msg.arg1 = mRowNum;
            mHandler.sendMessage(msg);
            ArrayList<RawGroupSMSObject> rawGroups = new ArrayList<RawGroupSMSObject>();
            // Mobile and email columns are recognised by the default titles and by the titles
            // configured in the preferences.
            String Mobile_str = "Mobile";
            String mobile_orig_value = AppSharedPrefs
                    .getMobileColumnTitle(getActivity());
            if (mobile_orig_value != null)
                Mobile_str = mobile_orig_value;
            String EmailAddress_str = "EmailAddress";
            String emailaddress_orig_value = AppSharedPrefs
                    .getEmailAddressColumnTitle(getActivity());
            if (emailaddress_orig_value != null)
                EmailAddress_str = emailaddress_orig_value;
            // The message and email texts are declared outside the loop, so a group without its
            // own Message row keeps the previous group's texts; the subject is reset for each
            // group.
            String rawMessage = "";
            String rawEmailMessage = "";
            String rawSubject = "";
            int rawContactCount = 0;
            // Each pass reads one group; cancelling keeps the groups read so far.
            while (mRowNo < mRowNum && mStopNow == false) {
                Message msg2 = new Message();
                msg2.what = HANDLER_LOADSMS;
                msg2.arg1 = mRowNo;
                mHandler.sendMessage(msg2);

                // The block parsers run in sheet order: Define, PreMessage, Subject, Message,
                // EmailMessage; each leaves mRowNo where the next one starts.
                mColNo = 0;
                ArrayList<LabelValueObject> rawDefines = importGroupSMSDefine();
                if (rawDefines != null) {
                    rawDefines.isEmpty();
                }
                ArrayList<LabelValueObject> rawPreMessages = importGroupSMSPreMessage();
                if (rawPreMessages != null) {
                    rawPreMessages.isEmpty();
                }
                // The subject is reset per group because not every group has one.
                rawSubject = "";
                StringBuilder subjectBuilder = new StringBuilder();
                int import_subject_ret = importGroupSMSSubject(subjectBuilder);
                if (import_subject_ret == 1) {
                    rawSubject = subjectBuilder.toString().trim();
                    // A found subject is on the current row, so the cursor moves to the next.
                    mRowNo += 1;
                    mColNo = 0;
                }

                StringBuilder messageBuilder = new StringBuilder();
                // No message row (0 or -104) skips the email and "To" rows, and the header is read
                // at the current row.
                int import_sms_ret = importGroupSMSMessage(messageBuilder);
                // a message block is followed by an optional email message and a "To" row
                if (import_sms_ret != 0 && import_sms_ret != -104) {
                    // Any other non-1 code is an error already reported.
                    if (import_sms_ret != 1)
                        return import_sms_ret;
                    rawMessage = messageBuilder.toString().trim();
                    mRowNo += 1;
                    mColNo = 0;

                    StringBuilder emailMessageBuilder = new StringBuilder();
                    int import_email_ret = importGroupEmailMessage(emailMessageBuilder);
                    // The email row is optional; when missing the cursor stays for the "To" check.
                    if (import_email_ret != 0 && import_email_ret != -106) {
                        rawEmailMessage = emailMessageBuilder.toString().trim();
                        mRowNo += 1;
                        mColNo = 0;
                    }

                    // A "To" row must follow the message rows; without it the import fails with
                    // the expected value and cell.
                    int kk = importGroupSMSCurrentCellIs("To");
                    if (kk != 0)
                        return kk;
                    mRowNo += 1;
                }

                // The header row must be readable; its last column becomes the group's width.
                int returecode = xlsFunc
                        .readExcelFileARowColNum(mRowNo);
                if (returecode != 1) {
                    String message2 = String.format(
                            getString(R.string.error_not_97_2003_excel),
                            mImportFileName);
                    importFailed(message2);
                    return -1;
                }
                xlsFunc.getFirstCol();
                int lastColNo = xlsFunc.getLastCol();
                Log.d("ExcelSMS", "row=" + mRowNo + " lastColNo="
                        + lastColNo);
                // mColNum now bounds the header and contact reads of this group.
                mColNum = lastColNo;
                ArrayList<String> columnHeaders = new ArrayList<String>();
                mColNo = 0;
                // Each header cell keeps its column position; empty cells become "" so indexes
                // line up with the data cells.
                while (mColNo < mColNum) {
                    StringBuilder cellBuilder2 = new StringBuilder();
                    int import_cell_ret = importGroupSMSGetCurrentCell(cellBuilder2);
                    if (import_cell_ret == 0) {
                        columnHeaders.add("");
                    } else if (import_cell_ret == 1) {
                        String cellValue = cellBuilder2.toString();
                        // Alias titles are stored under one name, "Message" or "EmailMessage",
                        // which the rest of the code looks for.
                        if (cellValue.equalsIgnoreCase("ShortMessage")
                                || cellValue.equalsIgnoreCase("Message"))
                            cellValue = "Message";
                        if (cellValue.equalsIgnoreCase("Email Message")
                                || cellValue.equalsIgnoreCase("EmailBody")
                                || cellValue.equalsIgnoreCase("Email Body"))
                            cellValue = "EmailMessage";
                        columnHeaders.add(cellValue);
                    } else
                        return import_cell_ret;

                    mColNo += 1;
                }
                // An empty header list means the row had no columns.
                if (columnHeaders.isEmpty()) {
                    String errorMessage = String
                            .format(getString(R.string.error_not_found_column_header),
                                    mRowNo);
                    importFailed(errorMessage);
                    return -1;
                }

                // With email enabled either a mobile or an email column is enough; otherwise a
                // mobile column is required.
                boolean enableSendMail = AppSharedPrefs
                        .getEnableSendMail(getActivity());
                Boolean found_mobileColumn = false;
                Boolean found_emailaddressColumn = false;
                mColNo = 0;
                while (mColNo < mColNum) {
                    String cellValue = columnHeaders.get(mColNo);
                    if (cellValue.equalsIgnoreCase("Mobile")
                            || cellValue.equalsIgnoreCase(Mobile_str))
                        found_mobileColumn = true;
                    if (cellValue.equalsIgnoreCase("EmailAddress")
                            || cellValue
                            .equalsIgnoreCase(EmailAddress_str))
                        found_emailaddressColumn = true;
                    mColNo += 1;
                }
                if (enableSendMail) {
                    if (found_mobileColumn == false
                            && found_emailaddressColumn == false) {
                        String errorMessage = String
                                .format(getString(R.string.error_not_found_mobile_and_emailaddress),
                                        mRowNo);
                        importFailed(errorMessage);
                        return -1;
                    }
                } else {
                    if (found_mobileColumn == false) {
                        String errorMessage = String
                                .format(getString(R.string.error_not_found_mobile),
                                        mRowNo);
                        importFailed(errorMessage);
                        return -1;
                    }
                }

                ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();
                // Contact rows start right after the header.
                mRowNo += 1;
                while (mRowNo < mRowNum) {
                    Message msg3 = new Message();
                    msg3.what = HANDLER_LOADSMS;
                    msg3.arg1 = mRowNo;
                    mHandler.sendMessage(msg3);

                    // The first cell is checked for a marker that begins the next group.
                    mColNo = 0;
                    StringBuilder cellBuilder2 = new StringBuilder();
                    int import_cell_ret = importGroupSMSGetCurrentCell(cellBuilder2);
                    if (import_cell_ret != 0 && import_cell_ret != 1)
                        return import_cell_ret;
                    String cellValue = cellBuilder2.toString();
                    // Only Define, Message or EmailMessage labels in column A end the contact
                    // rows.
                    if ((import_cell_ret == 1
                            && cellValue.equalsIgnoreCase("Define"))
                            || (import_cell_ret == 1 && (cellValue
                            .equalsIgnoreCase("Message")
                            || cellValue
                            .equalsIgnoreCase("Short Message") || cellValue
                            .equalsIgnoreCase("ShortMessage")))
                            || (import_cell_ret == 1 && (cellValue
                            .equalsIgnoreCase("EmailMessage")
                            || cellValue
                            .equalsIgnoreCase("Email Message")
                            || cellValue
                            .equalsIgnoreCase("Email Body") || cellValue
                            .equalsIgnoreCase("EmailBody"))))
                        break;

                    // Every cell is kept in fieldValues for tag filling and saving; the named
                    // columns are also read into their own fields.
                    ArrayList<String> fieldValues = new ArrayList<String>();
                    mColNo = 0;
                    String MobileText = "";
                    String EmailAddressText = "";
                    int resultCode = 0;
                    int deliveryResultCode = 0;
                    int preResultCode = 0;
                    String preMessage = "";
                    while (mColNo < mColNum) {
                        StringBuilder cellBuilder = new StringBuilder();
                        import_cell_ret = importGroupSMSGetCurrentCell(cellBuilder);
                        if (import_cell_ret != 0 && import_cell_ret != 1)
                            return import_cell_ret;
                        cellValue = "";
                        if (import_cell_ret == 1)
                            cellValue = cellBuilder.toString();
                        cellValue = cellValue.trim();
                        String name = columnHeaders.get(mColNo);
                        // Several Mobile columns are joined with newlines and later split, so each
                        // number becomes its own contact with the same row values.
                        if (name.equalsIgnoreCase("Mobile")
                                || name.equalsIgnoreCase(Mobile_str)) {
                            if (MobileText.length() == 0)
                                MobileText = cellValue;
                            else
                                MobileText = MobileText + "\n"
                                        + cellValue;
                        }
                        if (name.equalsIgnoreCase("EmailAddress")
                                || name.equalsIgnoreCase(EmailAddress_str)) {
                            if (EmailAddressText.length() == 0)
                                EmailAddressText = cellValue;
                            else
                                EmailAddressText = EmailAddressText
                                        + "\n" + cellValue;
                        }

                        if (name.equalsIgnoreCase("Message")) {
                            cellValue.trim();
                        }
                        // "OK" loads as -1 and "Failed" as 1; anything else stays 0, so
                        // reimporting a result file skips the numbers that already succeeded.
                        if (name.equalsIgnoreCase("SendResult")) {
                            if (cellValue.equalsIgnoreCase("OK"))
                                resultCode = -1;
                            else if (cellValue.equalsIgnoreCase("Failed"))
                                resultCode = 1;
                        }
                        if (name.equalsIgnoreCase("DeliveryResult")
                                && cellValue.equalsIgnoreCase("OK")) {
                            deliveryResultCode = -1;
                        }
                        // The PreMessage column holds the pre-message text kept with the contact.
                        if (name.equalsIgnoreCase("PreMessage")) {
                            preMessage = cellValue.trim();
                        }
                        if (name.equalsIgnoreCase("PreSendResult")) {
                            if (cellValue.equalsIgnoreCase("OK"))
                                preResultCode = -1;
                            else if (cellValue.equalsIgnoreCase("Failed"))
                                preResultCode = 1;
                        }

                        fieldValues.add(cellValue);
                        mColNo += 1;
                    }
                    if (MobileText == null)
                        MobileText = "";
                    if (EmailAddressText == null)
                        EmailAddressText = "";

                    // Rows with neither a mobile nor an email are skipped.
                    if (MobileText.length() == 0
                            && EmailAddressText.length() == 0) {
                        mRowNo += 1;
                        continue;
                    }
                    // Splitting an empty mobile text gives one empty entry, so an email-only row
                    // still becomes one contact.
                    String Mobiles[] = MobileText.split("[\n]");
                    for (String MSISDN : Mobiles) {
                        RawContactObject rawContact = new RawContactObject();
                        rawContact.mobile = MSISDN;
                        rawContact.emailaddress = EmailAddressText;
                        rawContact.fieldValues = fieldValues;
                        rawContact.resultCode = resultCode;
                        rawContact.deliveryResultCode = deliveryResultCode;
                        rawContact.deliveryTimeStamp = null;
                        rawContact.sendEmailResultCode = 0;
                        rawContact.sendEmailResultMessage = "";
                        rawContact.preResultCode = preResultCode;
                        rawContact.preMessage = preMessage;
                        rawContacts.add(rawContact);
                        rawContactCount++;
                        // Lite white-label builds stop at LITE_RECIPIENT_MAXCOUNT contacts in
                        // total; the same check ends the row, group and sheet loops in turn.
                        if (MyApp.is_whitelabel_app
                                && MyApp.isLite()
                                && MyApp.upgradedToPro != true
                                && rawContactCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                            break;
                    }
                    if (MyApp.is_whitelabel_app
                            && MyApp.isLite()
                            && MyApp.upgradedToPro != true
                            && rawContactCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        break;

                    mRowNo += 1;
                }
                // Groups without contacts are dropped.
                if (rawContacts.size() != 0) {
                    RawGroupSMSObject rawGroup = new RawGroupSMSObject();
                    rawGroup.rawDefines = rawDefines;
                    rawGroup.rawPreMessages = rawPreMessages;
                    rawGroup.rawMessage = rawMessage;
                    rawGroup.rawEmailMessage = rawEmailMessage;
                    rawGroup.rawSubject = rawSubject;
                    rawGroup.rawContacts = rawContacts;
                    rawGroup.columnHeaders = columnHeaders;
                    rawGroups.add(rawGroup);
                    if (MyApp.is_whitelabel_app
                            && MyApp.isLite()
                            && MyApp.upgradedToPro != true
                            && rawContactCount >= MyApp.LITE_RECIPIENT_MAXCOUNT)
                        break;

                }
            }
            // The list is stored even when empty, replacing any earlier import, and an empty
            // result is then reported as an error.
            MyApp.setGroupMessages(rawGroups);
            if (rawGroups.size() == 0) {
                String error_message = getString(R.string.error_not_found_message_recipient);
                importFailed(error_message);
                return -1;
            }

            return 0;
        }
    	
	    public int importRawGroupSMSCSVBegin() {
    		int i, k; 
    		ArrayList<RawGroupSMSObject> smsArray;
    		ArrayList<LabelValueObject> rawDefines, rawPreMessages;
    		Boolean containsDefine, containsPreMessage, containsSubject;
    		Boolean containsMessage, containsEmailMessage;
    		String rawSubject, rawMessage, rawEmailMessage;
    		ArrayList<String> columnHeaders;
    		RawGroupSMSObject rawGroupSMS;
    		
    		// Parses a CSV row by row in the same block layout as the workbook. Rows can only be
    		// read in order, so mRowNo is just a counter and is advanced for every row consumed.
    		smsArray = new ArrayList<RawGroupSMSObject>();
    		rawDefines = new ArrayList<LabelValueObject>();
    		rawPreMessages = new ArrayList<LabelValueObject>();
    		containsDefine = false;
    		containsPreMessage = false;
    		containsSubject = false;
    		containsMessage = false;
    		containsEmailMessage = false;
    		rawSubject = "";
    		rawMessage = "";
    		rawEmailMessage = "";
    		
    		// The CSV is read from the working folder under the import name.
    		File csvFile = new File(mFilePath, mImportFileName);

        	// A non-zero code means the file could not be read as CSV.
        	if (xlsFunc.readCSVFileBegin(csvFile.getAbsolutePath()) != 0) {
        		importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
        		return -1;
        	}
        	// getLastRow gives the row count, which also sets the dialog maximum.
        	mRowNum = xlsFunc.getLastRow();
            if (mRowNum == 0) {
        		importFailed(String.format(getString(R.string.error_file_is_empty), mImportFileName));
        		return -1;
            }
            // report the total row count
        	Message msg = new Message();
			msg.what = HANDLER_LOADSMS_BEGIN;
			msg.arg1 = mRowNum;
			mHandler.sendMessage(msg);
			
        	// Mobile and email columns are matched by both the defaults and the configured titles.
        	String tabMobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(getActivity());
        	if (tabMobileColumnTitle == null) {
        		tabMobileColumnTitle = "Mobile";
        	}
        	String tabEmailaddressColumnTitle = AppSharedPrefs.getEmailAddressColumnTitle(getActivity());
        	if (tabEmailaddressColumnTitle == null) {
        		tabEmailaddressColumnTitle = "EmailAddress";
        	}
        	
	        // Each pass reads one row and classifies it as a marker, a block entry or a header
	        // row.
	        while (mRowNo < mRowNum && mStopNow == false) {
	        	// report progress
	        	msg = new Message();
    			msg.what = HANDLER_LOADSMS;
    			msg.arg1 = mRowNo;
    			mHandler.sendMessage(msg);
	        	
	        	mColNo = 0;
	        	// A failed row read ends the import with an error.
	        	i = xlsFunc.readCSVFileARow();
	        	if (i != 0) {
	        		importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
	        		return -1;
	        	}
	        	// The cell count of this row bounds the reads below.
	        	mColNum = xlsFunc.readCSVFileColNum();
	    		ArrayList<String> rowValues = new ArrayList<String>();
	    		mColNo = 0;
	    		while (mColNo < mColNum) {
	    			rowValues.add(xlsFunc.readCSVFileACell(mColNo));
	    			mColNo++;
	    		}
	        	// A row without cells is skipped.
	        	if (rowValues.size() == 0) {
	    			mRowNo ++;
	        		continue;
	        	}
	        	// A "Define" marker needs at least three columns; the rows that follow are entries
	        	// until one has fewer columns or a value in column A or D.
	        	if (!containsDefine && mColNum >= 3 && 
	        			rowValues.get(0).equalsIgnoreCase("Define")) {
	        		containsDefine = true;
	    			mRowNo ++;
	        		continue;
	        	} else if (containsDefine && 
	        			(mColNum < 3 || !rowValues.get(0).trim().isEmpty() || !xlsFunc.readCSVFileACell(3).trim().isEmpty())) {
	        		// The block ended, so this row is classified again by the checks below.
	        		containsDefine = false;
	        	}
	        	// Entry rows give a label in column B and a value in column C.
	        	if (containsDefine) {
	        		LabelValueObject lvo = new LabelValueObject();
	        		lvo.label = rowValues.get(1).trim();
	        		lvo.value = rowValues.get(2);
	        		rawDefines.add(lvo);
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	// PreMessage blocks follow the same rules as Define.
	        	if (!containsPreMessage && mColNum >= 3 && 
	        			rowValues.get(0).equalsIgnoreCase("PreMessage")) {
	        		containsPreMessage = true;
	    			mRowNo ++;
	        		continue;
	        	} else if (containsPreMessage && 
	        			(mColNum < 3 || !rowValues.get(0).trim().isEmpty() || !xlsFunc.readCSVFileACell(3).trim().isEmpty())) {
	        		containsPreMessage = false;
	        	}
	        	if (containsPreMessage) {
	        		LabelValueObject lvo = new LabelValueObject();
	        		lvo.label = rowValues.get(1).trim();
	        		lvo.value = rowValues.get(2);
	        		rawPreMessages.add(lvo);
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	// A "Subject" row sets the subject from column B and is consumed.
	        	if (mColNum >= 2 && rowValues.get(0).trim().equalsIgnoreCase("Subject")) {
	        		containsSubject = true;
	        	}
	        	if (containsSubject) {
	        		rawSubject = rowValues.get(1).trim();
	        		containsSubject = false;
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	// A Message row sets the SMS text from column B; an EmailMessage row sets the
	        	// email text.
	        	if (mColNum >= 2) {
	        		String key = rowValues.get(0).trim();
	        		if (key.equalsIgnoreCase("Message") || 
	        				key.equalsIgnoreCase("Short Message") || 
	        				key.equalsIgnoreCase("ShortMessage")) {
	        			containsMessage = true;
	        		}
	        	}
	        	// A Message row is taken before any email check, so one row is never both.
	        	if (containsMessage) {
	        		rawMessage = rowValues.get(1).trim();
	        		containsMessage = false;
	    			mRowNo ++;
	        		continue;
	        	} else if (mColNum >= 2) {
	        		String key = rowValues.get(0).trim();
	        		if (key.equalsIgnoreCase("EmailMessage") || 
	        				key.equalsIgnoreCase("Email Message") ||
	        				key.equalsIgnoreCase("Email Body") ||
	        				key.equalsIgnoreCase("EmailBody")) {
	        			containsEmailMessage = true;
	        		}
	        	}
	        	if (containsEmailMessage) {
	        		rawEmailMessage = rowValues.get(1).trim();
	        		containsEmailMessage = false;
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	        	// The "To" row is skipped; the row after it is the header.
	        	if (mColNum >= 2 && rowValues.get(0).trim().equalsIgnoreCase("To")) {
	    			mRowNo ++;
	        		continue;
	        	}
	        	
	    		// Any other row is a header; aliases are stored as "Message" or "EmailMessage".
	    		columnHeaders = new ArrayList<String>();
	        	mColNo = 0;
	        	while (mColNo < mColNum) {
	        		String header = rowValues.get(mColNo);
	        		if (header.equalsIgnoreCase("ShortMessage") || header.equalsIgnoreCase("Message")) {
	        			header = "Message";
	        		}
	        		if (header.equalsIgnoreCase("Email Message") || 
	        				header.equalsIgnoreCase("EmailBody") ||
	        				header.equalsIgnoreCase("Email Body")) {
	        			header = "EmailMessage";
	        		}
	        		columnHeaders.add(header);
	    			mColNo ++;
	        	}
	        	if (columnHeaders.isEmpty()) {
		    		importFailed(String.format(getString(R.string.error_not_found_column_header), mRowNo));
	    			return -1;
	        	}
    			// The same column rules as the workbook: mobile or email with email enabled,
    			// mobile otherwise.
    			boolean containsMobile = false;
				boolean containsEmailaddress = false;
    			boolean enableSendMail = AppSharedPrefs.getEnableSendMail(getActivity());
	        	mColNo = 0;
	        	while (mColNo < mColNum) {
	        		String header = columnHeaders.get(mColNo);
		    		if (header.equalsIgnoreCase("Mobile") || 
		    				header.equalsIgnoreCase(tabMobileColumnTitle)) {
	        			containsMobile = true;
	        		}
		    		if (header.equalsIgnoreCase("EmailAddress") || 
		    				header.equalsIgnoreCase(tabEmailaddressColumnTitle)) {
	        			containsEmailaddress = true;
	        		}
		    		mColNo ++;
	        	}
	        	// A missing required column fails the import at this row.
	        	if (enableSendMail) {
	        		if (!containsMobile && !containsEmailaddress) {
			    		importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
		    			return -1;
	        		}
	        	} else {
	        		if (!containsMobile) {
			    		importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
		    			return -1;
	        		}
	        	}
	    		// Contacts of this group are collected until a marker row or the end.
	    		ArrayList<RawContactObject> contacts = new ArrayList<RawContactObject>();
	    		// A Message row met below belongs to the next group, so this group keeps the
	    		// texts it started with.
	    		String groupMessage = rawMessage;
	    		// The email text is captured with the message for the same reason.
	    		String groupEmailMessage = rawEmailMessage;
    			// The first contact row follows the header.
    			mRowNo ++;
	        	// Only as many cells as the header has are read from each contact row.
	        	while (mRowNo < mRowNum && mStopNow == false) {
	    			msg = new Message();
	    			msg.what = HANDLER_LOADSMS;
	    			msg.arg1 = mRowNo;
	    			mHandler.sendMessage(msg);
	    			
	            	// Rows are read strictly in order, so the marker rows below are consumed here
	            	// and never seen by the outer loop.
	            	i = xlsFunc.readCSVFileARow();
		        	if (i != 0) {
		        		importFailed(String.format(getString(R.string.error_not_csv), mImportFileName));
		        		return -1;
		        	}
	            	rowValues = new ArrayList<String>();
		    		mColNo = 0;
	        		while (mColNo < mColNum) {
	    	    		rowValues.add(xlsFunc.readCSVFileACell(mColNo));
	    	    		mColNo++;
	        		}
	        		mColNo = 0;
	        		// Column A decides whether the row starts a new block.
	        		String value = rowValues.get(0).trim();
	            	// A Define marker starts the next group's Define block, which the outer loop
	            	// then reads.
	            	if (value.equalsIgnoreCase("Define")) {
	            		containsDefine = true;
	            		containsPreMessage = false;
	            		containsSubject = false;
            			containsMessage = false;
	            		containsEmailMessage = false;
	            		mRowNo ++;
	            		break;
	            	}
	            	// A Message row changes the text used by the following group and ends this
	            	// group's contacts.
	            	if (value.equalsIgnoreCase("Message") || 
	            			value.equalsIgnoreCase("Short Message") || 
	            			value.equalsIgnoreCase("ShortMessage")) {
	            		containsDefine = false;
	            		containsPreMessage = false;
	            		containsSubject = false;
	        			containsMessage = false;
	            		containsEmailMessage = false;
	            		// The text is read only when the row has a second cell.
	            		if (xlsFunc.readCSVFileColNum() >= 2) {
	            			rawMessage = xlsFunc.readCSVFileACell(1).trim();
	            		}
	            		mRowNo ++;
	            		break;
	            	}
	            	if (value.equalsIgnoreCase("EmailMessage") || 
	            			value.equalsIgnoreCase("Email Message") ||
	            			value.equalsIgnoreCase("Email Body") ||
	            			value.equalsIgnoreCase("EmailBody")) {
	            		containsDefine = false;
	            		containsPreMessage = false;
	            		containsSubject = false;
	        			containsMessage = false;
	            		containsEmailMessage = false;
	            		if (xlsFunc.readCSVFileColNum() >= 2) {
	            			rawEmailMessage = xlsFunc.readCSVFileACell(1).trim();
	            		}
	            		mRowNo ++;
	            		break;
	            	}
		    		// Named columns are read as in the workbook: joined mobiles and emails,
		    		// SendResult "OK" to -1 and "Failed" to 1, DeliveryResult "OK" to -1.
		    		ArrayList<String> columnValues = new ArrayList<String>();
	        		String mobile = "";
	        		String emailaddress = "";
	        		String message = "";
	        		int resultCode = 0;
	        		int deliveryResultCode = 0;
	        		mColNo = 0;
	        		while (mColNo < mColNum) {
	        			String cell = rowValues.get(mColNo).trim();
	        			String header = columnHeaders.get(mColNo);
	        			if (header.equalsIgnoreCase("Mobile") || 
	        					header.equalsIgnoreCase(tabMobileColumnTitle)) {
	        				if (mobile.length() == 0) {
	        					mobile = cell; 
	        				} else {
	        					mobile += "\n" + cell;
	        				}
	        			}
	        			if (header.equalsIgnoreCase("EmailAddress") || 
	        					header.equalsIgnoreCase(tabEmailaddressColumnTitle)) {
	        				if (emailaddress.length() == 0) {
	        					emailaddress = cell; 
	        				} else {
	        					emailaddress += "\n" + cell;
	        				}
	        			} 
	        			if (header.equalsIgnoreCase("Message")) {
	        				message = cell.trim();
	        			}
	        			if (header.equalsIgnoreCase("SendResult")) {
	        				if (cell.equalsIgnoreCase("OK")) {
	        					resultCode = -1;
	        				} else if (cell.equalsIgnoreCase("Failed")) {
	        					resultCode = 1;
	        				}
	        			}
	        			if (header.equalsIgnoreCase("DeliveryResult")) {
	        				if (cell.equalsIgnoreCase("OK")) {
	        					deliveryResultCode = -1;
	        				}
	        			}
	        			
	    				columnValues.add(cell);
	        			mColNo++;
	        		}
	        		if (mobile == null) mobile = "";
	        		if (emailaddress == null) emailaddress = "";
	        		if (mobile.length() == 0 && emailaddress.length() == 0) {
		    			mRowNo ++;
	        			continue;
	        		}
	        		// Each number becomes its own contact sharing the row values; an empty mobile
	        		// with an email still gives one contact.
	        		String[] mobileArray = mobile.split("[\n]");
	        		for (k = 0; k < mobileArray.length; k++) {
	        			mobile = mobileArray[k];
	            		RawContactObject contact = new RawContactObject();
	            		contact.mobile = mobile;
	            		contact.emailaddress = emailaddress;
	            		contact.fieldValues = columnValues;
		    			contact.resultCode = resultCode;
		    			contact.deliveryResultCode = deliveryResultCode;
		    			contact.deliveryTimeStamp = null;
		    			contact.sendEmailResultCode = 0;
		    			contact.sendEmailResultMessage = "";
	            		contacts.add(contact);
	        		}
	    			mRowNo ++;
	        	}
	        	// A header without contacts adds no group, and the scan goes on with the next row.
	        	if (contacts.size() == 0) {
	        		continue;
	        	}
        		// The group takes the texts captured when its header was read.
        		rawGroupSMS = new RawGroupSMSObject();
        		rawGroupSMS.rawDefines = rawDefines;
        		rawGroupSMS.rawPreMessages = rawPreMessages;
        		rawGroupSMS.rawMessage = groupMessage;
        		rawGroupSMS.rawEmailMessage = groupEmailMessage;
        		rawGroupSMS.rawSubject = rawSubject;
        		rawGroupSMS.rawContacts = contacts;
        		rawGroupSMS.columnHeaders = columnHeaders;
        		smsArray.add(rawGroupSMS);
            }
	        // Stored even when empty, replacing any earlier import; an empty result is reported as
	        // an error.
	        MyApp.setGroupMessages(smsArray);

	        if (smsArray.size() == 0) {
	    		importFailed(getString(R.string.error_not_found_message_recipient));
    			return -1;
	        }
	        
	        return 0;
    	}
	    
        /**
         * Picks the reader by file name, parses the file, closes the reader and posts completion
         * on success.
         */
        @Override
        public void run() {

			// Each load starts uncancelled at the first row.
			mStopNow = false;
			
			mRowNo = 0;
			
			int i;
			
    		// Names ending in ".csv" in any case go to the CSV reader; everything else goes to the
    		// workbook reader.
    		int length = mImportFileName.length();
    		if (length > 4 && mImportFileName.substring(length - 4).equalsIgnoreCase(".csv")) {
    			
    			i = importRawGroupSMSCSVBegin();

				// The reader is closed whether or not parsing succeeded.
				xlsFunc.readCSVFileEnd();

    			if (i != 0) {
    	            return;
    			}
    			
    		} else {
    			
    			i = importRawGroupSMSBegin();

   				xlsFunc.readExcelFileEnd();

    			if (i != 0) {
		            return;
    			}
    		}

            // report completion
            Message msg = new Message();
            // Posted only on success; failures were already reported through importFailed.
            msg.what = HANDLER_LOADSMS_END;
            mHandler.sendMessage(msg);
    	}
    }

    /**
     * Counts SMS parts and estimates send time on a worker thread, with progress through mHandler.
     */
    class CalculateMessagesThread extends Thread {
        /**
         * Fills each selected contact's message the same way SendThread does and adds up the parts
         * from divideMessage.
         */
        public void calMessagesCount() {
            // Totals restart at zero; mRowNo here counts contacts for the progress bar.
            mMessagesCount = 0;
            mTotalElapsedSeconds = 0;
            mRowNo = 0;
            // The group's template tags are found once per group and reused when a contact has no
            // own message.
            ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
            for (int i = 0; i < groupMessages.size(); i++) {
                String[] all_tags = CommonUtil.getAllTags(groupMessages.get(i).rawMessage);
                for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
                    // Contacts already sent, unselected or without a mobile add nothing, so
                    // email-only contacts are not counted.
                    if (groupMessages.get(i).rawContacts.get(j).resultCode == -1)
                        continue;
                    if (groupMessages.get(i).rawContacts.get(j).unselected == true)
                        continue;
                    String mobile = groupMessages.get(i).rawContacts.get(j).mobile;
                    if (mobile == null || mobile.length() == 0)
                        continue;
                    // Cancelling stops the count for the current group's remaining contacts.
                    if (mStopNow) break;
                    mRowNo++;
                    Message m = new Message();
                    m.what = HANDLER_CALCULATEMESSAGES;
                    m.arg1 = mRowNo;
                    mHandler.sendMessage(m);
                    String msg_content = "";
                    // A per-row Message cell overrides the group template, and its own tags are
                    // used.
                    for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
                        if (groupMessages.get(i).columnHeaders.get(k).equalsIgnoreCase("Message")) {
                            msg_content = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                        }
                    }
                    String[] msg_tags;
                    if (msg_content.length() > 0) {
                        msg_tags = CommonUtil.getAllTags(msg_content);
                    } else {
                        msg_tags = all_tags;
                        msg_content = groupMessages.get(i).rawMessage;
                    }
                    // Tags are filled first from Define entries, then from the contact's columns,
                    // as in sending.
                    String content = msg_content;
                    for (int k = 0; k < msg_tags.length; k++) {
                        if (groupMessages.get(i).rawDefines.size() > 0) {
                            for (int n = 0; n < groupMessages.get(i).rawDefines.size(); n++) {
                                if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(n).label, msg_tags[k]) == 0) {
                                    content = content.replaceAll("(?i)\\{" + msg_tags[k] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(n).value));
                                }
                            }
                        }
                        for (int n = 0; n < groupMessages.get(i).columnHeaders.size(); n++) {
                            if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(n), msg_tags[k]) == 0) {
                                content = content.replaceAll("(?i)\\{" + msg_tags[k] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(n)));
                            }
                        }
                    }
                    // Long or Unicode texts split into several parts, and each part counts.
                    ArrayList<String> divMsgs = SmsManager.getDefault().divideMessage(content);
                    mMessagesCount += divMsgs.size();
                }
            }
            // 120 parts at 1.5 s give mSpeedPerMessage 1500 ms and an estimate of 180 s.
            double sms_speed = AppSharedPrefs.getSMSTransmissionSpeed(getActivity());
            mSpeedPerMessage = (int) (1000 * sms_speed + 0.9);
            mTotalElapsedSeconds = (int) (mMessagesCount * sms_speed + 0.9);
        }

        /**
         * Posts BEGIN with the selected count, counts, then posts END so the handler redraws and
         * may prompt for saving.
         */
        @Override
        public void run() {

            // mRowNum is reused as the progress maximum; this runs after LoadThread has finished,
            // since HANDLER_LOADSMS_END starts it.
            mRowNum = mRecipientsSelectedCount;
            Message m = new Message();
            m.what = HANDLER_CALCULATEMESSAGES_BEGIN;
            m.arg1 = mRowNum;
            mHandler.sendMessage(m);
            calMessagesCount();
            m = new Message();
            m.what = HANDLER_CALCULATEMESSAGES_END;
            mHandler.sendMessage(m);
        }
    }

    /**
     * Writes the groups and workflow counters to importsms_states.dat in the export folder so an
     * interrupted send can resume.
     */
    public void saveStates() {
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
        // The file name ends in "_states.dat", which MyHTTPD refuses for uploads.
        File file = new File(defaultFolder, "importsms_states.dat");
        // Any older state file is removed first.
        file.delete();

        ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
        try {
            // restoreStates reads the objects back in exactly this order; adding or reordering
            // fields must change both.
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The group list is written as one serialized object.
            oos.writeObject(groupMessages);
            oos.writeObject(mSpeedPerMessage);
            oos.writeObject(mFilePath);
            oos.writeObject(mImportFileName);
            oos.writeObject(mMessagesCount);
            oos.writeObject(mTotalElapsedSeconds);
            oos.writeObject(mIsSent.booleanValue());
            oos.writeObject(mRecipientsCount);
            oos.writeObject(mRecipientsSelectedCount);
            oos.writeObject(mSentSucceed);
            oos.writeObject(mSentFail);
            oos.writeObject(mIsSaved.booleanValue());
            oos.close();
            Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d(TAG, "mMessagesCount=" + mMessagesCount);
            Log.d(TAG, "mIsSent=" + mIsSent);
            Log.d(TAG, "mSentSucceed=" + mSentSucceed);
            Log.d(TAG, "mSentFail=" + mSentFail);
            Log.d(TAG, "mIsSaved="+mIsSaved);
            Log.d(TAG, "save states to " + file.getAbsolutePath());
            // Stored results of task -1 are deleted so only results of this send are restored
            // later.
            ExcelSMSDBHelper.Shared(getActivity()).deleteTask(-1);
        } catch (Exception e) {
            // A failed write removes the partial file so needRestoreStates and restoreStates do
            // not see it.
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Deletes the state file; the activity check covers calls from the send thread after the
     * fragment was detached.
     */
    public void clearStates() {
    	if(getActivity()==null) return;
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
        File file = new File(defaultFolder, "importsms_states.dat");
        file.delete();
    }

    /**
     * True only when the state file exists; its contents are not read.
     */
    public static Boolean needRestoreStates(Context context) {
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(context);
        File file = new File(defaultFolder, "importsms_states.dat");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads importsms_states.dat back into the fields and the shared list, then applies results
     * recorded during the interrupted send.
     */
    @SuppressWarnings("unchecked")
    public Boolean restoreStates() {

        Boolean result = false;
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
        File file = new File(defaultFolder, "importsms_states.dat");
        // Without the file there is nothing to restore and false is returned.
        if (file.exists() == false) return result;

        ArrayList<RawGroupSMSObject> groupMessages = new ArrayList<RawGroupSMSObject>();

        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Objects are read in the order saveStates wrote them; the casts fail if that
                // order differs.
                groupMessages = (ArrayList<RawGroupSMSObject>) ois.readObject();
                mSpeedPerMessage = (Integer) ois.readObject();
                mFilePath = (String) ois.readObject();
                mImportFileName = (String) ois.readObject();
                mMessagesCount = (Integer) ois.readObject();
                mTotalElapsedSeconds = (Integer) ois.readObject();
                mIsSent = (Boolean) ois.readObject();
                mRecipientsCount = (Integer) ois.readObject();
                mRecipientsSelectedCount = (Integer) ois.readObject();
                mSentSucceed = (Integer) ois.readObject();
                mSentFail = (Integer) ois.readObject();
                mIsSaved = (Boolean) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
            Log.d(TAG, "restore states ok, import filename = " + mImportFileName);
            Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d(TAG, "mMessagesCount=" + mMessagesCount);
            Log.d(TAG, "mIsSent=" + mIsSent);
            Log.d(TAG, "mSentSucceed=" + mSentSucceed);
            Log.d(TAG, "mSentFail=" + mSentFail);
            Log.d(TAG,"mIsSaved="+mIsSaved);
            // Each stored result gives a group number, a row number and the code, channel and time
            // recorded by ReceiveTask.
            List<SMSSendResultObject> resutls = ExcelSMSDBHelper.Shared(getActivity()).fetchAllSendResults(-1);
            if (resutls != null) {
                for (int i = 0; i < resutls.size(); i++) {
                    SMSSendResultObject rowResult = resutls.get(i);
                    int groupNo = rowResult.mGroupMessageNo;
                    int rowNo = rowResult.mRowNo;
                    // Results whose indices fall outside the restored list are ignored.
                    if (groupNo >= groupMessages.size())
                        continue;
                    if (rowNo >= groupMessages.get(groupNo).rawContacts.size())
                        continue;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).resultCode = rowResult.mResult;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).serviceType = rowResult.mServiceType;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).serviceAccount = rowResult.mServiceAccount;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).sendTimeStamp = rowResult.mSendTimeStamp;
                }
            }
            // true is returned only after the whole file was read and the list installed.
            if (groupMessages != null) {
                MyApp.setGroupMessages(groupMessages);
                result = true;
            }
        } catch (Exception e) {
            // Any read or cast failure leaves the shared list unchanged and returns false.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Clears the lite note once pro is unlocked, otherwise writes it with the current limit.
     */
    @Override
    public void onLicenseChanged() {
        if(mNoteTextView==null) return;
        // The note stays when pro is unlocked by a license but hasUpgradedToProFeature is false.
        if(MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro){
            mNoteTextView.setText("");
        }else{
            String note = getString(R.string.note_lite_limit_click_here);
            if (MyApp.is_whitelabel_app) {
				mNoteTextView.setText(String.format(note, MyApp.LITE_RECIPIENT_MAXCOUNT));
			} else {
				mNoteTextView.setText(String.format(note, AppSharedPrefs.getTotalSMSLimit(getActivity())));
			}
        }
    }

    /**
     * Shows a spinner and asks the ad helper for a reward video with this fragment as listener.
     */
    private void loadRewardAD() {
        // Without an ad helper nothing is loaded.
        if(MyApp.adPresentHelper==null) return;
        mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getString(R.string.loading_reward_ad));
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The spinner is shown and the ad requested only while the activity is alive;
        // onADRewardLoaded or onADRewardFailed closes it.
        if(getActivity()!=null && !getActivity().isFinishing()) {
            mDialog.show();
            MyApp.adPresentHelper.loadRewardAD(0,getActivity(),this);
        }
    }
    /**
     * Adds 200 to the stored success SMS limit after a watched video; a stored 500 becomes 700.
     */
    @Override
	public void onADRewardSuccess() {
		int success_smslimit = AppSharedPrefs.getSuccessSMSLimit(getActivity());
		success_smslimit += 200;
		AppSharedPrefs.setSuccessSMSLimit(getActivity(), success_smslimit);
	}
    /**
     * Closes the spinner and tells the user the video could not be loaded.
     */
    @Override
	public void onADRewardFailed() {
    	if(mDialog!=null && getActivity()!=null && !getActivity().isFinishing()) mDialog.dismiss();
		mDialog=null;
        String str = getString(R.string.load_reward_video_failed);
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The video is ready, so the spinner closes.
	 */
	@Override
	public void onADRewardLoaded() {
		if(mDialog!=null && getActivity()!=null && !getActivity().isFinishing()) mDialog.dismiss();
		mDialog=null;
	}
	/**
	 * Rewrites the lite note with the limit, which may have risen after the reward.
	 */
	@Override
	public void onADRewardClose() {
		String note = getString(R.string.note_lite_limit_click_here);
		if(mNoteTextView!=null) {
            if(MyApp.is_whitelabel_app){
                mNoteTextView.setText(String.format(note, MyApp.LITE_RECIPIENT_MAXCOUNT));
            }else{
                mNoteTextView.setText(String.format(note, AppSharedPrefs.getTotalSMSLimit(getActivity())));
            }
		}
	}
    /**
     * Ends the license registration made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        MainListener.getInstance().unRegistLicenseListListener(this);
    }

    /**
     * Sends the selected messages one at a time through MessageService, pacing them and waiting
     * for results, then waits for outstanding reports before recounting and posting
     * HANDLER_SENDSMS_END.
     */
    class SendThread extends Thread {

    			/**
    			 * Sleeps for the given milliseconds; an interrupt is logged and ends the sleep
    			 * early.
    			 */
    			private int doSomeWork(int l) {
    				try {
    					sleep(l);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    				return 0;
    			}
    			
    			private int getNeedToSendCount() {
    				int count = 0;
    				ArrayList<RawGroupSMSObject> smsArray = MyApp.getGroupMessages();
    				for (int i = 0; i < smsArray.size(); i++) {
    					for (int j = 0; j < smsArray.get(i).rawContacts.size(); j++) {
       						if (smsArray.get(i).rawContacts.get(j).resultCode == -1) continue;
    						if (smsArray.get(i).rawContacts.get(j).unselected) continue;
    						count++;
    					}
    				}
    				return count;
    			}

    			/**
    			 * Selected contacts whose result has not arrived: code 0 and no send time.
    			 * Failures and results set a time, so these are the SMS still awaiting a sent
    			 * report.
    			 */
    			private int getUnsentCount() {
    				int count = 0;
    				ArrayList<RawGroupSMSObject> smsArray = MyApp.getGroupMessages();
    				for (int i = 0; i < smsArray.size(); i++) {
    					for (int j = 0; j < smsArray.get(i).rawContacts.size(); j++) {
       						if (smsArray.get(i).rawContacts.get(j).resultCode != 0) continue;
    						if (smsArray.get(i).rawContacts.get(j).sendTimeStamp != null) continue;
    						if (smsArray.get(i).rawContacts.get(j).unselected) continue;
    						count++;
    					}
    				}
    				return count;
    			}

    			/**
    			 * Contacts sent successfully with no delivery code or delivery time yet.
    			 */
    			private int getUndeliveriedCount() {
    				int count = 0;
    				ArrayList<RawGroupSMSObject> smsArray = MyApp.getGroupMessages();
    				for (int i = 0; i < smsArray.size(); i++) {
    					for (int j = 0; j < smsArray.get(i).rawContacts.size(); j++) {
       						if (smsArray.get(i).rawContacts.get(j).resultCode != -1) continue;
       						if (smsArray.get(i).rawContacts.get(j).deliveryResultCode != 0) continue;
    						if (smsArray.get(i).rawContacts.get(j).deliveryTimeStamp != null) continue;
    						count++;
    					}
    				}
    				return count;
    			}

		@Override
		public void run() {
			// Sent-report receiver. The broadcast carries the group and contact numbers put in the
			// send settings, and getResultCode gives the outcome.
			mBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					int i = intent.getIntExtra("messageNo", 0);
					int j = intent.getIntExtra("contactNo", 0);
					// For SMS reports, -1 is Activity.RESULT_OK, the success value used throughout
					// this fragment.
					int resultCode = getResultCode();
					ArrayList<RawGroupSMSObject> messages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");
					// A report whose indices no longer fit the current list is ignored.
					if(i < 0 || i >= messages.size() || j < 0 || j >= messages.get(i).rawContacts.size())
						return;
					String phone_number = messages.get(i).rawContacts.get(j).mobile;
					String messageBody = intent.getStringExtra("message");
					int errorCode = 0;
					// getExtras may be null or hold no code; the exception is swallowed and the
					// code stays 0.
					try {
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch(Exception e){
					}
					// The work moves to an AsyncTask so the database and preference updates run
					// off the receiver's thread.
					new ReceiveTask(i,j,resultCode,errorCode,errorMessage,phone_number, messageBody).execute();
				}
			};

			// Delivery-report receiver with the same index checks, handing each report to
			// DeliveryTask.
			mDeliveryBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int i = intent.getIntExtra("messageNo", 0);
					int j = intent.getIntExtra("contactNo", 0);
					int resultCode = getResultCode();
					final ArrayList<RawGroupSMSObject> messages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");
					if(i < 0 || i >= messages.size() || j < 0 || j >= messages.get(i).rawContacts.size())
						return;
					int errorCode = 0;
					try {
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch(Exception e){
					}
					new DeliveryTask(i, j, resultCode, errorCode, errorMessage).execute();
				}
			};

			// Only one send or save may run at once; when the semaphore is busy the error message
			// clears the flags and nothing is sent.
			AccessSemaphore semaphore = new AccessSemaphore();
			if(!semaphore.canAccess())
			{
				Message msg = new Message();
				msg.what = HANDLER_ERROR;
				msg.obj = getString(R.string.fail_wait_for_sending_sms);
				mHandler.sendMessage(msg);
				return;
			}
			else {
				semaphore.beginAccess();
				Log.d(TAG,"begin Semaphore Access SendThread");
			}

			// The send dialog's maximum is set again to the selected count.
			Message msg = new Message();
			msg.what = HANDLER_SENDSMS_BEGIN;
			msg.arg1 = mRecipientsSelectedCount;
			mHandler.sendMessage(msg);

			// State is saved before the first SMS so onResume can resume from the file if the send
			// is interrupted.
			saveStates();
			mSentSucceed = 0;
			mSentFail = 0;
			// Starts true so the first contact is not held back.
			mCanSendNext = true;

			final ExcelSMSDBHelper excelSMSDBHelper = ExcelSMSDBHelper.Shared(getActivity());
			excelSMSDBHelper.deleteSMSTimeStampADayAgo();

			mAppsCategory = CommonUtil.getPluginAppsCategory(getActivity());
			mCurrentAppId = 0;
			// This per-channel count is given to every carrier account as its limit.
			int maxTryCount = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
			mSendServiceConnection = null;
			mSendService = null;

			// The delay is copied once, so changes to mSpeedPerMessage during the send do not
			// affect it.
			int speed = mSpeedPerMessage;

			messageService = new MessageService(getActivity());
			messageService.setMessageSentBoardcast(mBroadcast);

			// Delivery reports are received and waited for only when the wait-for-delivery
			// preference is on.
			Boolean bv1 = false;
			if (AppSharedPrefs.getSentSMSWaitForDelivery(getActivity())) {
				messageService.setMessageDeliveryBoardcast(mDeliveryBroadcast);
				bv1 = true;
			}
			if(true) {
				Log.d(TAG,"Enable Carrier");
				// The default carrier account "0" is added only with write SMS permission; plugin
				// accounts come from categories at index 1 and up.
				if(MyApp.has_write_sms_permission) {
					MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(getActivity(), 0, "0", maxTryCount);
					carrier.setDefault(true);
					carrier.setReceiveDelivery(bv1);
					messageService.addServiceAccount(carrier);
				}
				for(int appid = 1; appid < mAppsCategory.length; appid++) {
					if(mAppsCategory[appid]!= null || appid == 0){
						MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(getActivity(),0,String.format(Locale.US, "%d",appid),maxTryCount);
						carrier.setCategory(mAppsCategory[appid]);
						carrier.setReceiveDelivery(bv1);
						messageService.addServiceAccount(carrier);
					}
				}
			}
			// Accounts must be added before start.
			messageService.start();

			// mSendNo restarts so progress counts this run's contacts.
			mSendNo = 0;
			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
			// Decrypts the mail password per contact when email is sent.
			final SAKeyStore keyStore = new SAKeyStore();
			// Email is sent only when the send-mail preference is on.
			Boolean bv = AppSharedPrefs.getEnableSendMail(getActivity());

			// subscription ids are only collected when more than one SIM is active
			List<Integer> subscriptionIds = new ArrayList<Integer>();
			Boolean hasSimSubscription = false;
			Boolean google_play = MyApp.is_google_play_version;
			if(!google_play) {
				SubscriptionManager subscriptionManager = SubscriptionManager.from(getActivity());
				List<SubscriptionInfo> subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();
				if (subscriptionList != null && subscriptionList.size() > 1) {
					hasSimSubscription = true;
					for (int sim_slot = 0; sim_slot < subscriptionList.size(); sim_slot++) {
						subscriptionIds.add(subscriptionList.get(sim_slot).getSubscriptionId());
					}
				}
			}

			// 0 = default SIM, -1 = random slot, 1/2 = fixed slot
			int sim_slot = 0;
			if(hasSimSubscription) {
				// The preference value "default" keeps 0, "random" gives -1, "1" or "2" fixes the
				// slot, and anything else stays 0.
				String simSlotOption = AppSharedPrefs.getSimSlotOption(getActivity());
				if(simSlotOption.compareToIgnoreCase("default") != 0) {
					if(simSlotOption.compareToIgnoreCase("random") == 0){
						sim_slot = -1;
					}
					else {
						if (simSlotOption.compareToIgnoreCase("1") == 0) {
							sim_slot = 1;
						} else if (simSlotOption.compareToIgnoreCase("2") == 0) {
							sim_slot = 2;
						}
					}
				}
			}

			// Used only to choose a SIM slot at random.
			Random r = new Random();
			// Groups and contacts are sent in order until the user cancels or the fragment loses
			// its activity.
			for (int i = 0; !mStopNow && i < groupMessages.size(); i++) {
				// Prepares the group's pre-message choices before its contacts are sent.
				groupMessages.get(i).loadPreMessages();
				for (int j = 0; !mStopNow && j < groupMessages.get(i).rawContacts.size(); j++) {
					if(getActivity()==null){
						mStopNow = true;
						break;
					}

					// Unselected contacts do not count toward progress.
					if (groupMessages.get(i).rawContacts.get(j).unselected) {
						continue;
					}
					// Already successful contacts count toward progress and success but are not
					// sent again, so a resumed send only sends the rest.
					mSendNo++;
					if (groupMessages.get(i).rawContacts.get(j).resultCode == -1) {
						mSentSucceed++;
						continue;
					}

					// n is the pre-message index stored on the contact; 0 means none.
					int n = 0;
					String preMessage3 = "";

					if(groupMessages.get(i).preMessageEnabled()) {
						n = groupMessages.get(i).preMessageTriggeredIndex();
						preMessage3 = groupMessages.get(i).getPreMessageWithIndex(n);
					}

					String preMessage = new String(preMessage3);


					// The result is cleared before sending so getUnsentCount sees this contact as
					// pending until its report comes.
					groupMessages.get(i).rawContacts.get(j).resultCode = 0;
					groupMessages.get(i).rawContacts.get(j).sendTimeStamp = null;

					String messageTemplate="";
					String emailMsgTemplate="";
					String messageBody;
					// Per-row Message and EmailMessage cells override the group templates when
					// non-empty.
					for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
						String columnTitle = groupMessages.get(i).columnHeaders.get(k);
						if(columnTitle.equalsIgnoreCase("Message")) {
							messageTemplate = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
						if(columnTitle.equalsIgnoreCase("EmailMessage")) {
							emailMsgTemplate = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
					}
					if (messageTemplate.length() > 0) {
						messageBody = new String(messageTemplate);
					} else {
						messageBody = new String(groupMessages.get(i).rawMessage);
					}

					// Tags are collected from the body and the pre-message together, so "Hi
					// {Name}" with "Code {Code}" fills both Name and Code in one pass.
					String[] allTags = CommonUtil.getAllTags(messageBody + " " + preMessage);
					for (int m = 0; m < allTags.length; m++) {
						if(groupMessages.get(i).rawDefines.size()>0){
							for(int t = 0;t<groupMessages.get(i).rawDefines.size();t++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(t).label, allTags[m]) == 0) {
									String pattern = "(?i)\\{" + allTags[m] + "\\}";
									String value = groupMessages.get(i).rawDefines.get(t).value;
									messageBody = messageBody.replaceAll(pattern, Matcher.quoteReplacement(value));
									preMessage = preMessage.replaceAll(pattern, Matcher.quoteReplacement(value));
								}
							}
						}
						for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
							if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(k), allTags[m]) == 0) {
								String pattern = "(?i)\\{" + allTags[m] + "\\}";
								String value = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
								messageBody = messageBody.replaceAll(pattern, Matcher.quoteReplacement(value));
								preMessage = preMessage.replaceAll(pattern, Matcher.quoteReplacement(value));
							}
						}
					}

					// The filled body is also what the duplicate check compares against.
					mMessageBody = messageBody;

					String emailBody;
					if(emailMsgTemplate.length() > 0) {
						emailBody = new String(emailMsgTemplate);
					}
					else {
						emailBody = new String(groupMessages.get(i).rawEmailMessage);
					}
					// A blank email template sends the filled SMS text as the email body.
					if(emailBody.trim().length() == 0){
						emailBody = messageBody;
					}
					else {
						allTags = CommonUtil.getAllTags(emailBody);
						for (int m = 0; m < allTags.length; m++) {
							if(groupMessages.get(i).rawDefines.size()>0){
								for(int t = 0;t<groupMessages.get(i).rawDefines.size();t++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(t).label, allTags[m]) == 0) {
										emailBody = emailBody.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(t).value));
									}
								}
							}
							for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(k), allTags[m]) == 0) {
									emailBody = emailBody.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(k)));
								}
							}
						}
					}

					mEmailBody = emailBody;

					// Without a subject "New message" is used. Otherwise it is filled with
					// whichever tag list allTags now holds: the email body's tags when an email
					// template exists, else the SMS text and pre-message tags.
					String emailSubject = groupMessages.get(i).rawSubject;
					String subject;
					if(emailSubject==null||emailSubject.length()==0) {
						subject = "New message";
					}
					else {
						subject = new String(emailSubject);
						for (int m = 0; m < allTags.length; m++) {
							if(groupMessages.get(i).rawDefines.size()>0){
								for(int t = 0;t<groupMessages.get(i).rawDefines.size();t++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(t).label, allTags[m]) == 0) {
										subject = subject.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(t).value));
									}
								}
							}
							for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(k), allTags[m]) == 0) {
									subject = subject.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(k)));
								}
							}
						}
					}
					// bSendMessage marks a contact with a mobile number and bSendMail one whose
					// email was attempted now or earlier; they decide counting and waiting below.
					Boolean bSendMessage = false;
					Boolean bSendMail = false;

					mMessagePhoneNumber = groupMessages.get(i).rawContacts.get(j).mobile;
					// Cleared before sending so the loop waits for this contact's report;
					// ReceiveTask matches mCurrentI and mCurrentJ before setting it.
					mCanSendNext = false;
					mCurrentI = i;
					mCurrentJ = j;
					if (mMessagePhoneNumber != null && mMessagePhoneNumber.length() > 0) {
						bSendMessage = true;
						// With the duplicate check on, a number and body already recorded as sent
						// give code 99 "Duplicated". A number on the do-not-contact list gives 98
						// "Blocked".
						if (AppSharedPrefs.getSentSMSCheckDuplicates(getActivity()) && excelSMSDBHelper.sentSMS_Exist(mMessagePhoneNumber, mMessageBody)) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = 99;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "Duplicated";
							String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
							String updateDate = sdf.format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
							mSentFail++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, messageBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS","sendMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							// continue also skips this contact's email.
							continue;
						}
						if (excelSMSDBHelper.isDNCNumber(mMessagePhoneNumber)) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = 98;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "Blocked";
							String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
							String updateDate = sdf.format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
							mSentFail++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, messageBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS","sendMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							continue;
						}

						// A random slot is 1 or 2; the subscription id is added only when that
						// slot exists in the list, so slot 2 needs two ids.
						int actual_sim_slot = 0;
						if(sim_slot == -1){
							actual_sim_slot = r.nextInt(2) + 1;
						}
						else if(sim_slot > 0)
							actual_sim_slot = sim_slot;
						groupMessages.get(i).rawContacts.get(j).simSlot = actual_sim_slot;

						// The settings carry the indices that come back in the report broadcasts.
						Map<String, Object> settings = new HashMap<String, Object>();
						settings.put("messageNo", i);
						settings.put("contactNo", j);
						settings.put("message", messageBody);

						if(actual_sim_slot > 0 && subscriptionIds.size() > actual_sim_slot - 1){
							settings.put("simSubscriptionId", subscriptionIds.get(actual_sim_slot - 1));
						}

						// Pre-message fields are cleared first so a contact without one records
						// index 0 and no text.
						groupMessages.get(i).rawContacts.get(j).preMessage = "";
						groupMessages.get(i).rawContacts.get(j).preMessageIndex = 0;
						if(preMessage!=null && preMessage.length() > 0) {
							groupMessages.get(i).rawContacts.get(j).preMessageIndex = n;
							groupMessages.get(i).rawContacts.get(j).preMessage = preMessage;
							Map<String, Object> settings2 = new HashMap<String, Object>();
							settings2.put("messageNo", i);
							settings2.put("contactNo", j);
							settings2.put("message", preMessage);
							if(actual_sim_slot > 0 && subscriptionIds.size() > actual_sim_slot - 1){
								settings2.put("simSubscriptionId", subscriptionIds.get(actual_sim_slot - 1));
							}

							// A refused pre-message records its code, text and time on the pre
							// fields and does not count as a failure of the contact.
							if(!messageService.sendMessage(mMessagePhoneNumber, preMessage, settings2, false)) {
								mCanSendNext = true;
								groupMessages.get(i).rawContacts.get(j).preResultCode = messageService.getLastErrorCode();
								groupMessages.get(i).rawContacts.get(j).preResultMessage = messageService.getLastError();
								String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
								SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
								String updateDate = sdf.format(new Date());
								groupMessages.get(i).rawContacts.get(j).preSendTimeStamp = updateDate;
								Log.d(TAG,"send PreMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).preResultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).preResultMessage);
							}
							else{
								Log.d(TAG,"send PreMessage ok, messageNo=" + i + ",contactNo=" +  j);
							}

							// The pre-message delay is 80% to 140% of the per-message delay; 2000
							// ms gives 1600 to 2799 ms, waited in whole seconds, so 2799 ms waits
							// 2 s.
							int premsg_delay = (int)(speed*0.8 + (int)(speed*0.6*Math.random()));
							Log.d(TAG,"premessage begin wait " + premsg_delay + "ms");
							for(int waitTime = 0; waitTime < premsg_delay/1000; waitTime++){
								doSomeWork(1000);
							}
							Log.d(TAG,"premessage end wait " + premsg_delay + "ms");
							// Then up to 30 s more for the pre-message's report, after which the
							// flag is cleared for the main message.
							for(int waitTime = 0; !mCanSendNext && waitTime < 30; waitTime++) {
								doSomeWork(1000);
							}
							if(!mCanSendNext){
								Log.d(TAG,"wait for premessage send result timeout");
							}
							mCanSendNext=false;
						}

						// An empty body is recorded as a success without sending anything.
						if(TextUtils.isEmpty(messageBody.trim())) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = -1;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "";
							String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
							String updateDate = sdf.format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
							mSentSucceed++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, messageBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS","sendMessage ok, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " message is empty");
						}
						else {
							// The channel that took the message is recorded as service type and
							// account for the result file and database.
							Boolean bvr = messageService.sendMessage(mMessagePhoneNumber, messageBody, settings);
							MessageServiceAccount ac = messageService.getCurrentAccount();
							if(ac != null) {
								groupMessages.get(i).rawContacts.get(j).serviceType = String.format(Locale.US, "%d", ac.getAccountType());
								groupMessages.get(i).rawContacts.get(j).serviceAccount = ac.getAccount();
							}
							// A refused send records the service's error code and text, counts as
							// a failure at once and needs no waiting.
							if(!bvr) {
								mCanSendNext = true;
								groupMessages.get(i).rawContacts.get(j).resultCode = messageService.getLastErrorCode();
								groupMessages.get(i).rawContacts.get(j).resultMessage = messageService.getLastError();
								String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
								SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
								String updateDate = sdf.format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
								mSentFail++;
								notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile,messageBody,groupMessages.get(i).rawContacts.get(j).resultCode,groupMessages.get(i).rawContacts.get(j).resultMessage);
								Log.d("ExcelSMS","sendMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							}
						}
					}
					else {
						// Without a mobile number no SMS report is expected, so the loop does not
						// wait.
						mCanSendNext = true;
					}

					// Several addresses, separated by newlines from joined email columns, are
					// split into recipients below.
					String emailaddress = groupMessages.get(i).rawContacts.get(j).emailaddress;
					if(emailaddress == null)
						emailaddress = "";
					else
						emailaddress = emailaddress.trim();
					// An email already attempted in an earlier run is not sent again; for
					// email-only contacts its stored result still counts toward success or
					// failure.
					if(groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0) {
						bSendMail = true;
						if(!bSendMessage) {
							if(groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1) {
								mSentSucceed++;
							}
							else {
								mSentFail++;
							}
						}
					}
					// Email result codes: -1 sent, 1 missing credentials or host, 2 password
					// problem, 3 send returned false, 4 authentication refused, 5 any other
					// exception.
					if(groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == 0 && emailaddress.length() > 0) {
						if (bv) {
							bSendMail = true;
							String username = AppSharedPrefs.getMailAccountUserName(getActivity());
							String password = AppSharedPrefs.getMailAccountPassword(getActivity());
							int resultCode = 0;
							String resultMessage = "";
							// Missing username or password fails with code 1 without trying to
							// connect.
							if(username.length()==0||password.length()==0){
								resultCode = 1;
								resultMessage = "Empty username or password";
								password = "";
							}
							else {
								try {
									// The stored password is encrypted under the alias
									// key_mailpassword and decrypted for each email.
									password = keyStore.decryptString("key_mailpassword", password, getActivity());
								} catch (Exception e) {
									e.printStackTrace();
									resultCode = 2;
									resultMessage = "Failed to decrypt password";
									password = "";
								}
							}
							if(password==null){
								resultCode = 2;
								resultMessage = "empty password";
							}
							if(resultCode==0) {
								SAMail m = new SAMail(username, password);
								// Account type 0 uses SAMail's defaults, 1 the Outlook host on
								// port 587, 2 the SendGrid host with the configured sender, and
								// any other value the configured host, port, SSL and TLS.
								int accountType = AppSharedPrefs.getMailAccountType(getActivity());
								if(accountType == 0){
									m.setFrom(username);
								}
								else if(accountType == 1){
									m.setHost("smtp-mail.outlook.com");
									m.setPort("587");
									m.setFrom(username);
									m.setEnableSSL(false);
								}
								else if(accountType == 2) {
									m.setHost("smtp.sendgrid.net");
									String mailAddress = AppSharedPrefs.getMailAccountMailAddress(getActivity());
									if (mailAddress == null)
										mailAddress = username;
									m.setFrom(mailAddress);
								}
								else{
									String hostName = AppSharedPrefs.getMailAccountHostName(getActivity());
									int port = AppSharedPrefs.getMailAccountPort(getActivity());
									String mailAddress = AppSharedPrefs.getMailAccountMailAddress(getActivity());
									if (mailAddress == null)
										mailAddress = username;

									Boolean bvSSL = AppSharedPrefs.getMailAccountEnableSSL(getActivity());
									Boolean bvTLS = AppSharedPrefs.getMailAccountEnableTLS(getActivity());
									// A custom account without a host or with port 0 fails with
									// code 1.
									if(hostName==null||hostName.length()==0||port==0){
										resultCode = 1;
										resultMessage = "Empty hostname or port";
									}
									else {
										m.setHost(hostName);
										m.setPort(String.format(Locale.US, "%d", port));
										m.setFrom(mailAddress);
										m.setEnableSSL(bvSSL);
										m.setEnableTLS(bvTLS);
									}
								}
								if(resultCode==0) {
									// Each address from the joined email cells becomes a separate
									// recipient.
									String[] emailrecipients = emailaddress.split("[\n]");
									m.setTo(emailrecipients);
									m.setSubject(subject);
									m.setBody(mEmailBody);
									try {
										if (m.send()) {
											resultCode = -1;
										} else {
											resultCode = 3;
											resultMessage = "Failed to send email";
										}
									} catch(AuthenticationFailedException e) {
										e.printStackTrace();
										// Rejected credentials are reported as code 4 so the
										// result file shows an authentication failure.
										resultCode = 4;
										resultMessage = "Username and password are not accepted.";
									} catch (Exception e) {
										e.printStackTrace();
										Log.d(TAG,"e.getLocalizedMessage() = " + e.getLocalizedMessage());
										resultCode = 5;
										resultMessage = e.getLocalizedMessage();
									}
								}
							}


							// The email result is stored whether or not an SMS was sent.
							groupMessages.get(i).rawContacts.get(j).sendEmailResultCode = resultCode;
							groupMessages.get(i).rawContacts.get(j).sendEmailResultMessage = resultMessage;
							// Email-only contacts are counted, timestamped and reported here
							// because no SMS report will come for them; the email address is shown
							// in the mobile slot.
							if(!bSendMessage){

								if (resultCode == -1) {
									mSentSucceed++;
								}
								else {
									mSentFail++;
								}
								String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
								SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
								String updateDate = sdf.format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
								notifySendResult(emailaddress, mMessageBody, resultCode, resultMessage);
							}
						}
					}
					// Neither channel was used, as with no mobile and email disabled or absent,
					// giving code 97 "No recipient".
					if(!bSendMessage && !bSendMail){
						groupMessages.get(i).rawContacts.get(j).resultCode = 97;
						groupMessages.get(i).rawContacts.get(j).resultMessage = "No recipient";
						String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
						String updateDate = sdf.format(new Date());
						groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
						mSentFail++;
						notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile,messageBody,groupMessages.get(i).rawContacts.get(j).resultCode,groupMessages.get(i).rawContacts.get(j).resultMessage);
					}
					else if(bSendMessage) {
						// The pause grows with the part count; 2000 ms for a three-part text waits
						// 6 s.
						if (!TextUtils.isEmpty(messageBody.trim())) {
							// wait once per SMS part the message is split into
							ArrayList<String> messages = SmsManager.getDefault().divideMessage(messageBody);
							if (messages != null && messages.size() > 0) {
								doSomeWork(speed * messages.size());
							} else {
								doSomeWork(speed);
							}
						}

						// Then up to 120 s for the report unless it already arrived.
						for (int wait_i = 0; !mCanSendNext && wait_i < 120; wait_i++) {
							doSomeWork(1000);
						}
					}
				}
			}

			// After the loop, outstanding sent reports are awaited in 30-second steps, at most
			// once per pending contact and only when not cancelled; 4 pending wait up to 2
			// minutes.
			messageService.end();
			if(messageService.messageSentBoardcastIsRegistered()) {
				if (!mStopNow) {
					int unsentCount = getUnsentCount();
					if (unsentCount > 0) {
						for (int i = 0; !mStopNow && i < unsentCount; i++) {
							doSomeWork(1000 * 30);
							if (getUnsentCount() == 0)
								break;
						}
					}
				}
				messageService.unregisterMessageSentBoardcast(getActivity());
			}
			// Delivery reports are awaited the same way, in two rounds, before the receiver is
			// unregistered.
			if(messageService.messageDeliveryBoardcastIsRegistered()) {
				if (AppSharedPrefs.getSentSMSWaitForDelivery(getActivity()) && !mStopNow){
					int undeliveriedCount = getUndeliveriedCount();
					if(undeliveriedCount > 0){
						for (int i = 0; !mStopNow && i < undeliveriedCount; i++) {
							doSomeWork(1000*30);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
					int undeliveriedCount1 = getUndeliveriedCount();
					if(undeliveriedCount1 > 0){
						for (int i = 0; !mStopNow && i < undeliveriedCount1; i++) {
							doSomeWork(1000*30);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
				}
				messageService.unregisterMessageDeliveryBoardcast(getActivity());
			}

			// Released only after the waits, so a save cannot start while reports are still being
			// written.
			semaphore.endAccess();
			Log.d(TAG,"end Semaphore Access SendThread");

			// Totals are recounted from stored codes: success when the SMS or email succeeded,
			// failure when either has any other non-zero code, and unsent otherwise.
			mSentSucceed = 0;
			mSentFail = 0;
			for (int i = 0; i < groupMessages.size(); i++) {
				for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
					if (groupMessages.get(i).rawContacts.get(j).unselected) {
						continue;
					}
					if(groupMessages.get(i).rawContacts.get(j).resultCode == -1 || groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1){
						mSentSucceed++;
					}
					else if(groupMessages.get(i).rawContacts.get(j).resultCode != 0 || groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0) {
						mSentFail++;
					}
				}
			}
			// The state file is removed because the send ended, whether finished or cancelled, so
			// onResume will not resume it.
			clearStates();

			Message msg2 = new Message();
			msg2.what = HANDLER_SENDSMS_END;
			mHandler.sendMessage(msg2);
		}
	}

    /**
     * Worker thread that writes the grouped SMS data and their send results into an Excel file
     * and reports progress through the handler.
     * Generates the result file on a worker thread and reports to mHandler: 7 when generation
     * starts, 9 with the file name on success, and 100 with error text on failure or when the
     * semaphore is busy.
     */
    class SaveThread extends Thread {

        /**
         * Fills the current row with empty cells from columnNo up to colNum - 1, so every written
         * row has the width given to genExcelFileBegin.
         */
        public void appendEmptyColumns(int columnNo, int colNum) {
            for (int i = columnNo; i < colNum; i++) {
                xlsFunc.genExcelFileARowCell(mColNum, i, "unicode", "");
            }
        }

        /**
         * Writes the groups to a workbook: a source file with result columns empty, or a result
         * file with result columns appended. It returns the writer's error code, or 0 after
         * closing the file.
         */
        public int genSMSResult() {
            mRowNum = 0;
            mColNum = 0;
            Boolean hasSendResult = false, hasDeliveryResult = false;
            Boolean hasPreSendResult = false;
            ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
            String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(getActivity());
            if (mobileColumnTitle == null) mobileColumnTitle = "Mobile";
            // Each group needs five fixed rows (Subject, Message, EmailMessage, To, header) plus
            // its written contacts; 10 contacts with 3 selected and 2 Define entries, saving
            // selected only, gives 5 + 3 + 1 + 2 = 11 rows.
            for (int n = 0; n < groupMessages.size(); n++) {
                if (mSaveAll) mRowNum += 5 + groupMessages.get(n).rawContacts.size();
                else {
                    mRowNum += 5;
                    for (int m = 0; m < groupMessages.get(n).rawContacts.size(); m++) {
                        if (!groupMessages.get(n).rawContacts.get(m).unselected) mRowNum++;
                    }
                }

                // A Define or PreMessage block adds its marker row and one row per entry.
                if (groupMessages.get(n).rawDefines != null &&
                        groupMessages.get(n).rawDefines.size() > 0) {
                    mRowNum += 1 + groupMessages.get(n).rawDefines.size();
                }

                if (groupMessages.get(n).rawPreMessages != null &&
                        groupMessages.get(n).rawPreMessages.size() > 0) {
                    mRowNum += 1 + groupMessages.get(n).rawPreMessages.size();
                }

                // Existing result columns are detected so they are not added twice.
                for (int m = 0; m < groupMessages.get(n).columnHeaders.size(); m++) {
                    String colHeaderText = groupMessages.get(n).columnHeaders.get(m);
                    if (colHeaderText.equalsIgnoreCase("SendResult")) {
                        hasSendResult = true;
                    }
                    if (colHeaderText.equalsIgnoreCase("DeliveryResult")) {
                        hasDeliveryResult = true;
                    }
                    if (colHeaderText.equalsIgnoreCase("PreSendResult")) {
                        hasPreSendResult = true;
                    }
                }

                // The widest header sets the width of every row.
                if (groupMessages.get(n).columnHeaders.size() > mColNum) {
                    mColNum = groupMessages.get(n).columnHeaders.size();
                }
            }

            // Result files get 9 send columns, 4 pre-message columns and 1 delivery column added
            // to every group's header when missing. Since the shared header lists are changed, a
            // later save finds them present.
            if (!mSaveSource) {
                if (!hasSendResult) {
                    // The width grows with the added names; each of them has its own branch below,
                    // so none is looked up in fieldValues, which keeps the original width.
                    mColNum += 9;
                    for (int n = 0; n < groupMessages.size(); n++) {
                        groupMessages.get(n).columnHeaders.add("SIM");
                        groupMessages.get(n).columnHeaders.add("PreMessage");
                        groupMessages.get(n).columnHeaders.add("SendResult");
                        groupMessages.get(n).columnHeaders.add("ResultCode");
                        groupMessages.get(n).columnHeaders.add("ResultMessage");
                        groupMessages.get(n).columnHeaders.add("SendPlugin");
                        groupMessages.get(n).columnHeaders.add("SendTimeStamp");
                        groupMessages.get(n).columnHeaders.add("SendEmailResult");
                        groupMessages.get(n).columnHeaders.add("SendEmailResultMessage");
                    }
                }

                if (!hasPreSendResult) {
                    mColNum += 4;
                    for (int n = 0; n < groupMessages.size(); n++) {
                        groupMessages.get(n).columnHeaders.add("PreSendResult");
                        groupMessages.get(n).columnHeaders.add("PreResultCode");
                        groupMessages.get(n).columnHeaders.add("PreResultMessage");
                        groupMessages.get(n).columnHeaders.add("PreSendTimeStamp");
                    }
                }

                if (!hasDeliveryResult) {
                    mColNum += 1;
                    for (int n = 0; n < groupMessages.size(); n++) {
                        groupMessages.get(n).columnHeaders.add("DeliveryResult");
                    }
                }
            }

            // Row cursor restarts for writing.
            mRowNo = 0;
            // Result mode writes mSendResultFileName and source mode mFileName, both in mFilePath.
            File fileExcel = !mSaveSource ? new File(mFilePath, mSendResultFileName) :
                    new File(mFilePath, mFileName);

            // The writer is created with the full row and column counts computed above.
            int nRetCode = xlsFunc.genExcelFileBegin(fileExcel.getAbsolutePath(),
                    mRowNum, mColNum);
            if (nRetCode != 0) return nRetCode;

            // Counts written contacts for the progress messages.
            int progressData = 0;
            // Writes each group in the layout the importer reads back: Define and PreMessage
            // blocks, Subject, Message, EmailMessage, To, header and contact rows.
            for (int i = 0; i < groupMessages.size(); i++) {
                if (groupMessages.get(i).rawDefines != null &&
                        groupMessages.get(i).rawDefines.size() > 0) {
                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Define");
                    appendEmptyColumns(1, mColNum);

                    for (int j = 0; j < groupMessages.get(i).rawDefines.size(); j++) {
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");
                        String val0 = groupMessages.get(i).rawDefines.get(j).label;
                        xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", val0);
                        String val1 = groupMessages.get(i).rawDefines.get(j).value;
                        xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", val1);
                        appendEmptyColumns(3, mColNum);
                    }
                }

                if (groupMessages.get(i).rawPreMessages != null &&
                        groupMessages.get(i).rawPreMessages.size() > 0) {
                    xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "PreMessage");
                    appendEmptyColumns(1, mColNum);

                    for (int j = 0; j < groupMessages.get(i).rawPreMessages.size(); j++) {
                        xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "");
                        String val0 = groupMessages.get(i).rawPreMessages.get(j).label;
                        xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", val0);
                        String val1 = groupMessages.get(i).rawPreMessages.get(j).value;
                        xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", val1);
                        appendEmptyColumns(3, mColNum);
                    }
                }

                // Marker rows put the label in column A and the text in column B.
                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Subject");
                String strText = groupMessages.get(i).rawSubject;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", strText);
                appendEmptyColumns(2, mColNum);

                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Message");
                strText = groupMessages.get(i).rawMessage;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", strText);
                appendEmptyColumns(2, mColNum);

                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "EmailMessage");
                strText = groupMessages.get(i).rawEmailMessage;
                // A blank email text is saved as the SMS text.
                if (strText.trim().length() == 0)
                    strText = groupMessages.get(i).rawMessage;
                xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", strText);
                appendEmptyColumns(2, mColNum);

                // The "To" row tells the importer that the header row follows.
                xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "To");
                appendEmptyColumns(1, mColNum);

                // k ends at the header count, and the rest of the row is padded.
                int k = 0;
                for (k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
                    String colHeaderText = groupMessages.get(i).columnHeaders.get(k);
                    xlsFunc.genExcelFileARowCell(mColNum, k, "unicode", colHeaderText);
                }
                appendEmptyColumns(k, mColNum);

                for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
                    // With mSaveAll false unselected contacts are left out, matching the row count
                    // above.
                    if (!mSaveAll && groupMessages.get(i).rawContacts.get(j).unselected) continue;
                    for (k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
                        String colHeaderText = groupMessages.get(i).columnHeaders.get(k);
                        // result columns are written empty when saving back to the source file
                        if (colHeaderText.equalsIgnoreCase("SIM")) {
                            // SIM and PreMessage columns hold the slot and pre-message index used,
                            // and stay empty when they are 0 or when saving the source.
                            strText = "";
                            if (!mSaveSource) {
                                int simSlot = groupMessages.get(i).rawContacts.get(j).simSlot;
                                if (simSlot != 0)
                                    strText = String.format(Locale.US, "%d", simSlot);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreMessage")) {
                            strText = "";
                            if (!mSaveSource) {
                                int preMessageIndex = groupMessages.get(i).rawContacts.get(j).preMessageIndex;
                                if (preMessageIndex != 0)
                                    strText = String.format(Locale.US, "%d", preMessageIndex);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("SendResult")) {
                            // SendResult text is "OK" for -1, "Unsent" for 0 and "Failed"
                            // otherwise, which the importer reads back as -1, 0 and 1.
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                int resultCode = groupMessages.get(i).rawContacts.get(j).resultCode;
                                switch (resultCode) {
                                    case Activity.RESULT_OK:
                                        strText = "OK";
                                        break;
                                    case 0:
                                        strText = "Unsent";
                                        break;
                                    default:
                                        strText = "Failed";
                                        break;
                                }
                            }
                        } else if (colHeaderText.equalsIgnoreCase("ResultCode")) {
                            // ResultCode shows only failure codes, such as 98 for blocked.
                            strText = "";
                            if (!mSaveSource) {
                                int resultCode = groupMessages.get(i).rawContacts.get(j).resultCode;
                                if (resultCode != Activity.RESULT_OK && resultCode != 0)
                                    strText = String.format(Locale.US, "%d", resultCode);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("ResultMessage")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).resultMessage;
                                if (strText == null) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreSendResult")) {
                            // The pre-message and email columns are written in both modes.
                            int resultCode = groupMessages.get(i).rawContacts.get(j).preResultCode;
                            switch (resultCode) {
                                case Activity.RESULT_OK:
                                    strText = "OK";
                                    break;
                                case 0:
                                    strText = "Unsent";
                                    break;
                                default:
                                    strText = "Failed";
                                    break;
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreResultCode")) {
                            strText = "";
                            int resultCode = groupMessages.get(i).rawContacts.get(j).preResultCode;
                            if (resultCode != Activity.RESULT_OK && resultCode != 0) {
                                strText = String.format(Locale.US, "%d", resultCode);
                            }
                        } else if (colHeaderText.equalsIgnoreCase("PreResultMessage")) {
                            strText = groupMessages.get(i).rawContacts.get(j).preResultMessage;
                            if (strText == null) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase("PreSendTimeStamp")) {
                            strText = groupMessages.get(i).rawContacts.get(j).preSendTimeStamp;
                            if (strText == null) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase("SendTimeStamp")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).sendTimeStamp;
                                if (strText == null) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("SendPlugin")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).serviceAccount;
                                if (strText == null) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("DeliveryResult")) {
                            if (mSaveSource) {
                                strText = "";
                            } else {
                                int resultCode = groupMessages.get(i).rawContacts.get(j).deliveryResultCode;
                                switch (resultCode) {
                                    case Activity.RESULT_OK:
                                        strText = "OK";
                                        break;
                                    case 0:
                                        strText = "Undeliveried";
                                        break;
                                    default:
                                        strText = "Failed";
                                        break;
                                }

                                // The delivery column stays empty when delivery reports were not
                                // awaited.
                                if (!AppSharedPrefs.getSentSMSWaitForDelivery(getActivity())) strText = "";
                            }
                        } else if (colHeaderText.equalsIgnoreCase("SendEmailResult")) {
                            // Email results read "OK", "Unsent" or "Failed(n)", so code 4 shows
                            // "Failed(4)"; the cell is empty when the contact has no email
                            // address.
                            int resultCode = groupMessages.get(i).rawContacts.get(j).sendEmailResultCode;
                            switch (resultCode) {
                                case Activity.RESULT_OK:
                                    strText = "OK";
                                    break;
                                case 0:
                                    strText = "Unsent";
                                    break;
                                default:
                                    strText = String.format(Locale.US, "Failed(%d)", resultCode);
                                    break;
                            }
                            String emailaddress = groupMessages.get(i).rawContacts.get(j).emailaddress;
                            if (emailaddress == null) emailaddress = "";
                            if (emailaddress.length() == 0) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase("SendEmailResultMessage")) {
                            strText = groupMessages.get(i).rawContacts.get(j).sendEmailResultMessage;
                            if (strText == null) strText = "";
                        } else if (colHeaderText.equalsIgnoreCase(mobileColumnTitle)) {
                            // Saving the source keeps the original mobile cell; a result file
                            // writes the contact's own number, so each contact split from one cell
                            // shows its single number.
                            if (mSaveSource) {
                                strText = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                            } else {
                                strText = groupMessages.get(i).rawContacts.get(j).mobile;
                                if (strText == null) strText = "";
                            }
                        } else {
                            strText = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                        }
                        // Every header column gets a cell, even an empty one.
                        xlsFunc.genExcelFileARowCell(mColNum, k, "unicode", strText);
                    }

                    // Pads when this group is narrower than the widest one.
                    appendEmptyColumns(k, mColNum);

                    // The handler ignores HANDLER_SAVERESULT, so these messages do not update any
                    // dialog.
                    Message message = new Message();
                    message.what = HANDLER_SAVERESULT;
                    message.arg1 = progressData++;
                    mHandler.sendMessage(message);
                }
            }

            // Closes the workbook after the last group.
            xlsFunc.genExcelFileEnd();
            return 0;
        }

        public SaveThread(){
        }
        /**
         * Takes the send-or-save semaphore, writes the workbook, releases it, and posts either the
         * success text or the failure text with the target name.
         */
        public void run()
        {
            // A busy semaphore, as during a send, posts the error and nothing is written.
            AccessSemaphore sem = new AccessSemaphore();
            if (!sem.canAccess()) {
                Message message = new Message();
                message.what = HANDLER_ERROR; // show error text
                message.obj = getString(R.string.fail_wait_for_sending_sms);
                mHandler.sendMessage(message);
                return;
            }
            sem.beginAccess();
            Log.d(TAG, "begin Semaphore Access SaveThread");

            // The handler ignores this begin message.
            Message message = new Message();
            message.what = HANDLER_SAVERESULT_BEGIN; // begin generating result file
            mHandler.sendMessage(message);

            // The semaphore is released as soon as writing ends, before messages are posted.
            int result = genSMSResult();
            sem.endAccess();

            Log.d(TAG, "end Semaphore Access SaveThread");

            // A non-zero writer code becomes an error naming the file, which also clears mSaving.
            if (result != 0) { // Fail
                message = new Message();
                message.what = HANDLER_ERROR; // show error text
                String internalFile = "";
                String fmtFailedFileGenerate = getString(R.string.gen_file_fail);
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
            message.what = HANDLER_SAVERESULT_END; // result file generated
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
     * Records one delivery report on the contact and in the stored send result, on a background
     * thread.
     */
    class DeliveryTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Values copied from the broadcast; the receiver checked the indices against the list
         * before creating the task.
         */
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

        /**
         * The code -1 marks delivery success, and anything else becomes a non-zero delivery code
         * that ends the delivery wait for that contact.
         */
        @Override
        protected Object doInBackground(Object... params) {
            int messageNo = mTaskI;
            int contactNo = mTaskJ;
            int resultCode = mTaskResultCode;
            String errorMessage = mTaskErrorMessage;
            ArrayList<RawGroupSMSObject> rawGroupSMSList = MyApp.getGroupMessages();

            // The code is stored first, so getUndeliveriedCount stops counting the contact.
            rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryResultCode = resultCode;
            Log.d("ExcelSMS", "onDeliveryReceive messageNo=" + messageNo + ",contactNo=" + contactNo + " resultCode=" + resultCode);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String statusTimeStamp = df.format(new Date());
            // The time and message are stored on the contact; an empty error message leaves the
            // text "".
            rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryTimeStamp = statusTimeStamp;
            rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryResultMessage = "";
            if (errorMessage != null && errorMessage.length() > 0) {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).deliveryResultMessage = errorMessage;
            }

            // The database row for task -1 is updated only when ReceiveTask already created it for
            // this contact.
            ExcelSMSDBHelper smsHelper = ExcelSMSDBHelper.Shared(getActivity());
            List<SMSSendResultObject> results = smsHelper.fetchSendResults(-1L, messageNo, contactNo);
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
     * Records one sent report, for the pre-message or the main message, then updates counters, the
     * database and the UI on a background thread.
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

        /**
         * A report counts as the pre-message's when its body equals the pre-message text stored on
         * the contact.
         */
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
            // The slot chosen when sending is passed on when the SMS is recorded in the phone's
            // message store.
            int simSlot = rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).simSlot;
            // Reports are copied into the phone's sent store only when the preference asks for it.
            Boolean addToSMSInOut = AppSharedPrefs.getSaveSMSInSent(getActivity());
            boolean isPreMessage = false;
            if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preMessage != null && rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preMessage.compareTo(messageBody) == 0) {
                isPreMessage = true;
                Log.d("ExcelSMS", "onReceive preMessage");
            }

            // A failure counts toward mSentFail only when the contact had no result yet, so the
            // same failure reported twice counts once.
            if (resultCode != -1) { // Fail
                if (isPreMessage) {
                    if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultCode != resultCode && addToSMSInOut) {
                        SMSDBHelper.Shared(getActivity()).saveSentSMS(phoneNumber, messageBody, simSlot, false);
                    }
                } else {
                    // Only a changed code is recorded, so a repeated report does not store the SMS
                    // again.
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
                // A pre-message success adds its parts to the total success count but does not
                // change mSentSucceed.
                if (isPreMessage) {
                    if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultCode != resultCode ) {
                        // The total grows by the part count; a text split into 3 parts adds 3.
                        int smsSentCount = SmsManager.getDefault().divideMessage(messageBody).size();
                        int totalSuccessSent = AppSharedPrefs.getTotalSuccessSMS(getActivity());
                        AppSharedPrefs.setTotalSuccessSMS(getActivity(), totalSuccessSent + smsSentCount);
                        if (addToSMSInOut) {
                            SMSDBHelper.Shared(getActivity()).saveSentSMS(phoneNumber, messageBody, simSlot, true);
                        }
                    }
                } else {
                    // A success after an earlier failure moves the contact from failed to
                    // succeeded.
                    if (rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode != resultCode) {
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

            // Unblocks the send loop only when this report belongs to the contact it waits on.
            if (mCurrentI == messageNo && mCurrentJ == contactNo) {
                mCanSendNext = true;
            }

            // The code goes to the pre-message or main fields to match the report.
            if (isPreMessage) {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultCode = resultCode;
            } else {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultCode = resultCode;
            }
            Log.d("ExcelSMS", "sendSuccess=" + mSentSucceed + ",sendFail=" + mSentFail);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String statusTimeStamp = df.format(new Date());
            // The time is recorded on the same side, and the previous message text is cleared.
            if (isPreMessage) {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preSendTimeStamp = statusTimeStamp;
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultMessage = "";
            } else {
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).sendTimeStamp = statusTimeStamp;
                rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage = "";
            }

            // A generic failure with an error code is described as "errorCode is N"; an error
            // message from the broadcast replaces it.
            if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE && errorCode != 0) {
                if (isPreMessage) {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultMessage = String.format(Locale.US, "errorCode is %d", errorCode);
                } else {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage = String.format(Locale.US, "errorCode is %d", errorCode);
                }
            }
            if (errorMessage != null && errorMessage.length() > 0) {
                if (isPreMessage) {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).preResultMessage = errorMessage;
                } else {
                    rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage = errorMessage;
                }
            }

            // Only main-message results are stored in the database; restoreStates reads them back.
            ExcelSMSDBHelper smsHelper = ExcelSMSDBHelper.Shared(getActivity());
            if (!isPreMessage) {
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
                    // The first report for a contact creates its row with channel, time, text and
                    // slot.
                    smsHelper.createSendResult(-1L, messageNo, contactNo, resultCode, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceType, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount, statusTimeStamp, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).simSlot);
                }
            }

            // When a carrier account hits the outgoing limit, lower the default limit for all carrier accounts.
            if (AppSharedPrefs.getAutoAdjustSMSOutgoingLimit(getActivity()) && rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceType != null
                    && rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount != null
                    && messageService != null
                    && String.format(Locale.US, "%d", 0).compareTo(rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceType) == 0  && resultCode == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) {
                // The new default is the value getSMSOutgoingInHours(1) returns for the failing
                // carrier account minus 2, with a floor of 20; 48 gives 46.
                List<MessageServiceAccount> accountList = messageService.getAllAccounts();
                int defaultSendLimit = 0;
                for (int i = 0; accountList != null && i < accountList.size(); i++) {
                    MessageServiceAccount thisAccount = accountList.get(i);
                    if (thisAccount.getAccountType() == 0  &&  (thisAccount.getAccount().compareTo(rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount) == 0) ) {
                        defaultSendLimit = thisAccount.getSMSOutgoingInHours(1) - 2;
                        if (defaultSendLimit < 20) {
                            defaultSendLimit = 20;
                        }
                    }
                }
                Log.d(TAG, "Exceed SMS Limit, Plugin " + rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).serviceAccount + " outgoing " + defaultSendLimit);
                // The limit is only lowered, never raised, and then applied to every carrier
                // account.
                if (defaultSendLimit < AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(getActivity())) {
                    Log.d(TAG, "Change Limit to " + defaultSendLimit);
                    AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(getActivity(), defaultSendLimit);
                    for (int i = 0; accountList != null && i < accountList.size(); i++) {
                        MessageServiceAccount thisAccount = accountList.get(i);
                        if (thisAccount.getAccountType() == 0) {
                            ((MessageServiceAccountCarrier)thisAccount).setLimitPerHour(defaultSendLimit);
                        }
                    }
                }
            }


            // Only main-message results reach the send dialog.
            if (!isPreMessage) {
                notifySendResult(phoneNumber, messageBody, resultCode, rawGroupSMSList.get(messageNo).rawContacts.get(contactNo).resultMessage);
            }

            // Successful sends are recorded so the duplicate check can find the same number and
            // body later.
            if (resultCode == -1) {
                smsHelper.sentSMS_Add(phoneNumber, messageBody);
            }

            return null;
        }

    }
}
