package com.quasavo.excelsms.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.EditScheduleActivity;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportSMSFragment extends Fragment implements
    LicenseListener, RewardAdListener {

    public static final String TAG = "ImportSMSFragment";

    public static final long TASK_ID = -1L;

    /**
     * Handler message codes come in BEGIN/step/END triples: BEGIN passes the progress maximum in
     * arg1, the step message updates progress, and END closes the dialog and refreshes the list.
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
    static final int HANDLER_WIFI_UPLOAD_FILE = 15;
    static final int HANDLER_ERROR = 100;

    public static int SMS_RESULT_ERROR_SEND_EXCEPTION = 101;
    public static int SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION = 102;

    /**
     * Import errors are negative, which keeps them apart from the positive send result codes
     * above.
     */
    private static final int IMPORTERROR_INVALID_TEXTMESSAGE = -104;
    private static final int IMPORTERROR_INVALID_SUBJECT = -105;
    private static final int IMPORTERROR_INVALID_EMAILMESSAGE = -106;

    static final int OPTION_IMPORT_FROM_LOCALFILE = 1;
    static final int OPTION_IMPORT_FROM_SDCARD = 2;
    static final int OPTION_IMPORT_FROM_WIFI = 3;

    static final int REQUEST_EDIT_GROUP_MESSAGE = 1001;
    static final int REQUEST_CHOOSE_GROUP_RECIPIENTS = 1002;
    static final int REQUEST_EDIT_SCHEDULE = 1003;
    static final int REQUEST_EDIT_AUTOSMS = 1004;
    static final int REQUEST_CHOOSE_LOCAL_FILE = 1005;

    private static final String ARG = "arg";

    /**
     * Port used by the wifi upload server.
     */
    private static final int PORT = 8081;

    /**
     * Longest body shown in the send progress dialog before it is cut.
     */
    static final int MAX_TRIMMED_MESSAGE_BODY = 400;

    private int mColNum;
    private int mRowNum;

    private int mCurrentI;
    private int mCurrentJ;

    private int mMessagesCount;
    private int mCurrentAppId;

    private int mSendNo;
    private int mRowNo;
    private int mColNo;

    private int mTotalElapsedSeconds;

    private View mHeaderView;
    private TextView mNoteTextView;
    private ListView mListView;
    private SimpleAdapter mAdapter;
    private AlertDialog wifiAlertDialog;

    private XlsFuncJNI xlsFunc;

    private Time lastTime;

    private boolean mStartScheduleAfterSave;

    private IBinarySendMessage mSendService;
    private SendServiceConnection mSendServiceConnection;
    private MessageService messageService;

    private String mFilePath; //working directory for importing/exporting/saving
    private String mImportFileName;
    private Boolean mIsSent;
    private String mFileName;
    private Boolean mIsSaved;
    private Boolean mSaving;
    private Boolean mSaveAll;
    private Boolean mSaveSource;
    private Boolean mSendThreadEnd;
    private Boolean mStopNow;
    private Boolean mCanSendNext;

    private ArrayList<String> mDivideMessageBodies;
    private String mMessageBody;
    private String mMessageRecipientNumber;
    private String mMessagePhoneNumber;

    private int mSpeedPerMessage;
    private int mRecipientsSelectedCount;
    private int mRecipientsCount;
    private List<Map<String, Object>> mMyData;

    //broadcast BroadcastReceiver
    private BroadcastReceiver mBroadcast;
    private BroadcastReceiver mDeliveryBroadcast;

    private String[] mAppsCategory;

    private ProgressDialog mDialog;

    private String mSubject;
    private String mEmailBody;

    private int mSentSucceed;
    private int mSentFail;

    private MyHTTPD wifiServer;
    //region class defines

    class SendServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The raw binder is wrapped in the send interface; mSendService stays null until the
            // service is bound.
            mSendService = IBinarySendMessage.Stub.asInterface(service);
            Log.d("ImportSMSActivity", "classname=" + name + " service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reset on disconnect, so a null mSendService means no send service is available.
            mSendService = null;
            Log.d("ImportSMSActivity", "classname=" + name + " service disconnected");
        }
    }

    //endregion class

    //region Handler

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Worker threads can post after the fragment has left its activity, so every message
            // is dropped once the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            String s = null;
            switch (msg.what) {
                case HANDLER_LOADSMS_BEGIN:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(true);

                    if (mDialog != null) {
                        mDialog.setMax(msg.arg1);
                    }
                    break;
                case HANDLER_LOADSMS:
                    if (mDialog != null) {
                        mDialog.setProgress(msg.arg1);
                    }
                    break;
                case HANDLER_LOADSMS_END:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);

                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    // Cleared even when dismiss was skipped, so later step messages leave the
                    // dialog alone.
                    mDialog = null;

                    MyApp.setGroupMessagesModified(false);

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
                case HANDLER_SENDSMS:
                    String body;
                    // The payload is a map with "mobile", "body" and an optional "errormessage"; a
                    // missing error message is treated as empty.
                    Map<String, String> toPhones = (Map<String, String>) msg.obj;
                    String phone = toPhones.get("mobile");
                    body = toPhones.get("body");
                    // Only the dialog text is shortened: a 450-character body shows its first 400
                    // characters followed by "...".
                    if (body.length() > MAX_TRIMMED_MESSAGE_BODY) {
                        body = body.substring(0, MAX_TRIMMED_MESSAGE_BODY) + "...";
                    }
                    String errMessage = toPhones.get("errormessage");
                    if (errMessage == null) {
                        errMessage = "";
                    }

                    // For send messages arg1 holds the send result code, not progress, so progress
                    // comes from mSendNo.
                    int sendresult = msg.arg1;
                    String resultString = getSendResult(sendresult);
                    if (resultString != null && resultString.length() > 0) {
                        // A result of -1 shows only its text; any other code is appended, as in
                        // "text(101)".
                        if (sendresult != -1) {
                            resultString += "(" + sendresult + ")";
                        }
                    }
                    if (mDialog != null) {
                        if (errMessage.length() > 0) {
                            mDialog.setMessage(phone + "\n" + body + "\n" + resultString + "\n" + errMessage);
                        } else {
                            mDialog.setMessage(phone + "\n" + body + "\n" + resultString);
                        }

                        mDialog.setProgress(mSendNo);
                    } else {
                        refreshItems();
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case HANDLER_SENDSMS_END:
                    if (getActivity() == null) {
                        break;
                    }
                    try {
                        String noteString = getString(R.string.note_lite_limit_click_here);
                        if (mNoteTextView != null) {
                            // White-label builds show the fixed recipient maximum; other builds
                            // show the total limit stored in shared preferences.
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

                        // Set only after the dialog is closed and the list refreshed;
                        // HANDLER_ERROR sets it as well, so it marks the end of sending whether or
                        // not sending succeeded.
                        mSendThreadEnd = true;

                        showAd(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;
                case HANDLER_SAVERESULT_BEGIN:
                    break;
                case HANDLER_SAVERESULT:
                    break;
                case HANDLER_SAVERESULT_END:
                    s = (String) msg.obj;
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();

                    // When mSaveSource is false the send results were saved. Otherwise the source
                    // file was saved and either opens the schedule editor with that file or
                    // becomes the current import file with its modified flag cleared.
                    if (!mSaveSource) {
                        mIsSaved = true;
                    } else {
                        if (mStartScheduleAfterSave) {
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
                    // Cleared last, after the toast and any follow-up action.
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
                case HANDLER_CALCULATEMESSAGES_END:
                    if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null)
                        getActivity().getWindow().getCurrentFocus().setKeepScreenOn(false);

                    if (mDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;

                    refreshItems();
                    mAdapter.notifyDataSetChanged();

                    // Offers to save only when the message calculation changed the group messages.
                    if (MyApp.getGroupMessagesModified()) {
                        promptSaveGroupMessages();
                    }
                    break;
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
                    break;
                case HANDLER_WIFI_UPLOAD_FILE:
                    // obj holds the full path of the uploaded file. For "/sdcard/a/list.xls", the
                    // working directory becomes "/sdcard/a" and the import name becomes
                    // "list.xls".
                    errMessage = (String) msg.obj;
                    File src = new File(errMessage);
                    mFilePath = src.getParent();
                    String[] temp = errMessage.split("[/]");
                    mImportFileName = temp[temp.length - 1];
                    // Results from the previous file are reset before the new file loads.
                    mIsSent = false;
                    mSentSucceed = 0;
                    mSentFail = 0;
                    refreshItems();
                    mAdapter.notifyDataSetChanged();
                    loadGroupMessages();

                    // The wifi server and its dialog are closed after the first upload, so each
                    // server session imports one file.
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
     * The single string argument is stored under ARG in the fragment arguments, so it is restored
     * along with the fragment.
     */
    public static ImportSMSFragment newInstance(String param1) {
        ImportSMSFragment fragment = new ImportSMSFragment();
        Bundle args = new Bundle();
        args.putString(ARG, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyApp", "ImportSMSFragment onCreate");
        // Shared app state is restored here and saved in onSaveInstanceState through MyApp, not in
        // fields of this fragment.
        MyApp.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("MyApp", "ImportSMSFragment onSaveInstanceState");
        // App state is written before the superclass saves its own state.
        MyApp.onSaveInstanceState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }
    //endregion

    FilenameFilter importFileFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            // Hidden entries are skipped, including "." and "..".
            if (filename.startsWith(".")) {
                return false;
            }
            // Names beginning with "LOST" are skipped; the check is case-sensitive.
            if (filename.startsWith("LOST"))
                return false;
            if (filename.startsWith(".."))
                return false;

            File tmpFile;
            // The root path already ends with a separator, so "sdcard" in "/" becomes "/sdcard"
            // rather than "//sdcard".
            if (dir.getAbsolutePath().equals("/")) {
                tmpFile = new File(dir.getAbsolutePath() + filename);
            } else {
                tmpFile = new File(dir.getAbsolutePath() + "/" + filename);
            }

            // Directories are listed only when both readable and writable, so browsing stays
            // inside writable folders. Files are matched only by a case-sensitive extension, so
            // "LIST.XLS" is rejected.
            if (tmpFile.isDirectory() && tmpFile.canRead() && tmpFile.canWrite()) {
                return true;
            } else
                return (filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".csv"));
        }
    };
}
