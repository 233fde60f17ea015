/*
 * Runs a bulk SMS and email send driven by a spreadsheet. The user picks an .xls or .csv file from
 * the document picker, a folder browser, or an upload to a small built-in HTTP server. LoadThread
 * parses the file into the shared MyApp group-message list, and CalculateMessagesThread counts SMS
 * parts and the estimated time. SendThread sends each selected row through MessageService and
 * optional mail, and SaveThread writes the rows and their results back to an .xls file through the
 * native XlsFuncJNI writer. Worker threads report through HANDLER_* messages to mHandler, which
 * updates the progress dialog and the step list that refreshItems rebuilds. Sent and delivery
 * broadcasts are applied to the same shared rows, to the counters and to a database under task id
 * -1. A state file written at the start of a send and removed at its end lets onResume restore an
 * unfinished run and resend it.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.net.wifi.WifiInfo;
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
import com.quasavo.excelsms.listener.LicenseListener;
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
 * Implements LicenseListener so onLicenseChanged can rewrite the Lite-limit footer; onCreate
 * registers the listener at its end and onDestroy unregisters it.
 */
public class ImportSMSActivity extends BaseActivity implements LicenseListener {
	public static final String TAG = "ImportSMS";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * REQUEST_CHOOSE_LOCAL_FILE is declared further down, next to the import options.
	 */
	private static int REQUEST_EDIT_GROUP_MESSAGE = 1001;
	private static int REQUEST_EDIT_GROUP_RECIPIENTS = 1002;
	private static int REQUEST_EDIT_AUTOSMS = 1003;
	
	/**
	 * These hold the same values as the literals returned by importGroupSMSMessage (-104),
	 * importGroupSMSSubject (-105) and importGroupEmailMessage (-106) when the first cell of the
	 * row is not the expected label. The caller treats these values as "row absent", not as
	 * errors.
	 */
	private static final int IMPORTERROR_INVALID_TEXTMESSAGE = -104;
	private static final int IMPORTERROR_INVALID_EMAILMESSAGE = -106;
	private static final int IMPORTERROR_INVALID_SUBJECT = -105;
	
	private ListView mListView;
	private TextView mNoteTextView;
	private SimpleAdapter mAdapter;
	/**
	 * Backing rows of the step list. Indexes 0 to 6 are the numbered steps and index 7 is the
	 * auto-SMS switch when that row is added; refreshItems addresses them by these fixed indexes.
	 */
	private List<Map<String, Object>> mMyData;
	/**
	 * List header showing the message count and estimated time; because it is a header, click
	 * positions arrive one higher than the mMyData indexes.
	 */
	private View mHeaderView;
	/**
	 * Plugin categories read at the start of SendThread; entries from index 1 that are non-null
	 * each become one carrier account.
	 */
	private String[] mAppsCategory;
	private int mCurrentAppId;
	/**
	 * When a source save finishes, true opens EditScheduleActivity with the saved file instead of
	 * making that file the current import.
	 */
	private boolean mStartScheduleAfterSave;

	private AlertDialog wifiAlertDialog;
	/**
	 * The running upload server; it is set in selectSourceWiFi and stopped either by the stop
	 * button or by a completed upload.
	 */
	private MyHTTPD wifiServer;
	/**
	 * The server constructor and the displayed address write the literal 8081 instead of this
	 * constant, so the three values have to agree.
	 */
	private static final int PORT = 8081;
	
	/**
	 * Target name for source saves, either a full save or a _part file; result saves use
	 * mSendResultFileName instead.
	 */
	private String mFileName;
	/**
	 * Folder of the imported file; LoadThread opens new File(mFilePath, mImportFileName), and
	 * SaveThread writes its output into the same folder.
	 */
	private String mFilePath;
	
	/**
	 * Set per row by getMessage and SendThread. mMessagePhoneNumber is the raw mobile value;
	 * mMessageRecipientNumber is what the preview shows, which is the mobile, the email address or
	 * both.
	 */
	private String mMessagePhoneNumber;
	private String mMessageRecipientNumber;
	/**
	 * Body after placeholder substitution; SendThread also passes it to the duplicate check and
	 * uses it as the mail body when no mail text exists.
	 */
	private String mMessageBody;
	/**
	 * Parts of mMessageBody as split by SmsManager.divideMessage; the preview shows only how many
	 * there are.
	 */
	private ArrayList<String> mDivideMessageBodies;
	
	/**
	 * Native spreadsheet reader and writer; it can be used only after onCreate has loaded the
	 * javaXlsFunc library.
	 */
	private XlsFuncJNI xlsFunc;
	/**
	 * Created afresh by each SendThread run; ReceiveTask reads it later to lower the hourly limit
	 * of the device accounts.
	 */
	private MessageService messageService;
	
	/**
	 * Name of the imported file without its folder. An empty name means nothing is imported, and
	 * refreshItems then greys out every step after the first.
	 */
	private String mImportFileName;
	
	private String mEmailBody;
	
	/**
	 * Becomes true when a send ends, which enables the save-result step.
	 */
	private Boolean mIsSent;
	/**
	 * Progress counters shown on the send step. SendThread and ReceiveTask change them from
	 * background threads, and SendThread recounts them from the rows when it finishes.
	 */
	private int mSentSucceed, mSentFail;
	
	/**
	 * Number of selected rows SendThread has reached; it is used as the progress dialog position.
	 */
	private int mSendNo;
	/**
	 * Cancel flag set by the progress dialogs' cancel buttons and polled by the LoadThread,
	 * CalculateMessagesThread and SendThread loops. calMessagesCount, loadGroupMessages,
	 * sendGroupMessages and LoadThread.run reset it to false before starting their work.
	 */
	private Boolean mStopNow;
	/**
	 * False while SendThread runs. The send step and the state restore in onResume act only when
	 * it is true.
	 */
	private Boolean mSendThreadEnd;
	/**
	 * Counts from calRecipientsCount: mRecipientsCount covers every row and
	 * mRecipientsSelectedCount the rows not marked unselected. mMessagesCount is the number of SMS
	 * parts still to send, computed by CalculateMessagesThread.
	 */
	private int mRecipientsCount;
	private int mMessagesCount;
	private int mRecipientsSelectedCount;
	/**
	 * Delay per SMS part in milliseconds, derived from the transmission-speed preference given in
	 * seconds; SendThread sleeps this long for each part.
	 */
	private int mSpeedPerMessage;
	
	/**
	 * Time of the last back press that showed the press-again toast.
	 */
	private Time lastTime;
	/**
	 * Estimated send duration in seconds. It stays zero until the first message count, and while
	 * it is zero exceedOutgoingLimit returns false at once.
	 */
	private int mTotalElapsedSeconds;
	
	/**
	 * Progress dialog shared by load, count and send. The load, count and send END cases and the
	 * ERROR case dismiss it and set it to null, after which progress messages change nothing.
	 */
	private ProgressDialog mDialog;
	
	/**
	 * mSaving blocks a second result save until SAVERESULT_END clears it; mIsSaved marks that a
	 * result file has been written.
	 */
	private Boolean mSaving;
	private Boolean mIsSaved;
	private Boolean mCanSendNext;
	/**
	 * mSaveAll decides whether SaveThread also writes unselected rows. mSaveSource selects a
	 * source save (no result values, named mFileName) over a result save (result columns, named
	 * mSendResultFileName).
	 */
	private Boolean mSaveAll;
	private Boolean mSaveSource;

	/**
	 * Row and column cursors and bounds shared by LoadThread's cell helpers,
	 * CalculateMessagesThread, the preview dialog and SaveThread. Each user resets them before
	 * use. Because they are plain fields, running two of these users at once would mix their
	 * positions.
	 */
	private int mRowNo;
	private int mColNo;
	private int mRowNum;
	private int mColNum;
	/**
	 * The row SendThread is sending now; ReceiveTask sets mCanSendNext only when its broadcast
	 * names this same group and contact pair.
	 */
	private int mCurrentI;
	private int mCurrentJ;
	
	/**
	 * Readable result of the previewed row, taken from getSendResult and, when mail is enabled,
	 * from getSendMailResult.
	 */
	private String mSendResult;
	private String mSendResultFileName;
	
	/**
	 * Subject of the previewed row after placeholder substitution, or empty when the group has
	 * none.
	 */
	private String mSubject;
	
	/**
	 * Receivers created by SendThread and given to MessageService for the sent and delivery
	 * broadcasts.
	 */
	private BroadcastReceiver mBroadcast;
	private BroadcastReceiver mDeliveryBroadcast;

	/**
	 * what codes for mHandler. A worker posts a BEGIN with the maximum in arg1, then progress in
	 * arg1, then an END; on failure it posts HANDLER_ERROR with a user message in obj.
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
	static final int HANDLER_ERROR = 100;
	
	/**
	 * Posted by the upload server with the absolute path of the stored file in obj.
	 */
	static final int HANDLER_WIFI_UPLOAD_FILE = 15;
	
	/**
	 * Longest body shown in the send progress dialog; a longer body is cut at this length and ends
	 * with "...".
	 */
	static final int MAX_TRIMMED_MESSAGE_BODY = 400;
	
	/**
	 * Column and row labels of the spreadsheet format; the load and save code match the same words
	 * as string literals.
	 */
	public static final String SMS_SENDRESULT_LABEL  = "SendResult";
	public static final String SMS_DELIVERYRESULT_LABEL  = "DeliveryResult";
	public static final String SMS_ERRORCODE_LABEL = "ResultCode";
	public static final String SMS_ERRORMESSAGE_LABEL = "ResultMessage";
	public static final String SMS_SENDEMAILRESULT_LABEL = "SendEmailResult";
	public static final String SMS_SENDEMAILERRORMESSAGE_LABEL = "SendEmailResultMessage";
	public static final String SMS_REPLYMESSAGE_LABEL = "ReplyMessage";
	public static final String SMS_REPLYTIME_LABEL = "ReplyTime";
	public static final String SMS_SENDPLUGIN_LABEL = "SendPlugin";
	public static final String SMS_SENDTIMESTAMP_LABEL = "SendTimeStamp";
	public static final String SMS_DEFINE_LABEL  = "Define";
	
	public static final String SMS_SIMSLOT_LABEL = "SIM";
	public static final String SMS_MOBILE_LABEL = "Mobile";
	public static final String SMS_SENDTO_LABEL = "To";
	public static final String SMS_EMAILADDRESS_LABEL = "EmailAddress";
	public static final String SMS_SUBJECT_LABEL = "Subject";
	public static final String SMS_MESSAGE_LABEL = "Message";
	public static final String EMAIL_MESSAGE_LABEL = "EmailMessage"; 
	
	public static int SMS_RESULT_ERROR_SEND_EXCEPTION = 101;
	public static int SMS_RESULT_ERROR_SENDSERVICE_EXCEPTION = 102;
	
	/**
	 * Binder connection holder; SendThread sets it and mSendService back to null at the start of
	 * each run.
	 */
	private SendServiceConnection mSendServiceConnection;
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private IBinarySendMessage mSendService;
	
	/**
	 * Option values stored in the source chooser's rows; the chooser's positive button compares
	 * them with the literals 1, 2 and 3.
	 */
	static final int OPTION_IMPORT_FROM_WIFI = 3;
	static final int OPTION_IMPORT_FROM_LOCALFILE = 1;
	static final int OPTION_IMPORT_FROM_SDCARD = 2;
	private static int REQUEST_CHOOSE_LOCAL_FILE = 1005;
	
	/**
	 * Task id under which this screen's send results are stored in ExcelSMSDBHelper; the calls
	 * below pass -1 directly.
	 */
	public static final long TASK_ID = -1l;
	
	/**
	 * Runs on the main thread and is the path by which worker results reach the views.
	 * SAVERESULT_BEGIN and SAVERESULT fall through the switch without any action.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A result save marks the result step as done. A source save either opens scheduling
			// for the saved file, or makes that file the current import and clears the modified
			// flag.
			case HANDLER_SAVERESULT_END:
				String msgStr = (String) msg.obj;
				Toast.makeText(ImportSMSActivity.this, msgStr, Toast.LENGTH_SHORT).show();
				if (!mSaveSource) {
					mIsSaved = true;
				}
				else {
					// Part-file save started from the schedule step. EditScheduleActivity gets the
					// saved file together with the selected count, because that file holds only
					// the selected rows.
					if (mStartScheduleAfterSave) {
						Intent i = new Intent();
						i.setClass(ImportSMSActivity.this, EditScheduleActivity.class);
						i.putExtra("filepath", mFilePath);
						i.putExtra("sourcefilename", mFileName);
						i.putExtra("totalmessages", mRecipientsSelectedCount);
						i.putExtra("sendspeed", mSpeedPerMessage);
						
						startActivity(i);
					}
					else {
						MyApp.setGroupMessagesModified(false);
						mImportFileName = mFileName;
					}
				}
				// The maps are refreshed before notifyDataSetChanged so the list redraws from the
				// new values; mSaving is cleared last so the next save is allowed.
				refreshItems();

				mAdapter.notifyDataSetChanged();
				mSaving = false;
				break;
			case HANDLER_SENDSMS_BEGIN:
				// Keeps the screen on while a worker runs; the matching END or ERROR case turns it
				// off again.
				if (getWindow() != null && getWindow().getCurrentFocus() != null) {
					getWindow().getCurrentFocus().setKeepScreenOn(true);
				}
				if (mDialog != null) {
					mDialog.setMax(msg.arg1);
				}
				break;
			case HANDLER_SENDSMS:
				// Posted by notifySendResult, with the result code in arg1. The "mobile" entry
				// holds an email address when only mail was sent for the row.
				Map<String, String> statusObj = (Map<String, String>)msg.obj;
				String statusMobile = statusObj.get("mobile");
				
				String statusBody = statusObj.get("body");
				// Example: a 500-character body shows its first 400 characters followed by "...".
				if (statusBody.length() > MAX_TRIMMED_MESSAGE_BODY) {
					statusBody = statusBody.substring(0, MAX_TRIMMED_MESSAGE_BODY) + "...";
				}
				
				String statusErrorMsg = statusObj.get("errormessage");
				if (statusErrorMsg == null) {
					statusErrorMsg = "";
				}
				int statusResult = msg.arg1;
				String statusResultStr = getSendResult(statusResult);
					
				// The code is appended for every result except success (-1) and except 0, whose
				// text is empty. Example: code 98 shows the blocked text followed by "(98)".
				if (statusResultStr != null && statusResultStr.length() > 0 && statusResult != -1) {
					statusResultStr = statusResultStr + "(" + statusResult + ")";
				}
				
				if (mDialog != null) {
					if (statusErrorMsg.length() > 0) {
						mDialog.setMessage(statusMobile + "\n" + statusBody + "\n" + statusResultStr + "\n" + statusErrorMsg);
					}
					else {
						mDialog.setMessage(statusMobile + "\n" + statusBody + "\n" + statusResultStr);
					}
					// The progress position is the number of selected rows reached, not the number
					// of finished sends.
					mDialog.setProgress(mSendNo);
				}
				else {
					// Results that arrive after the dialog has been dismissed still update the
					// send step's counters in the list.
					refreshItems();
					mAdapter.notifyDataSetChanged();
				}
				break;
			case HANDLER_SENDSMS_END:
				try {
					if (getWindow() != null && getWindow().getCurrentFocus() != null) {
						getWindow().getCurrentFocus().setKeepScreenOn(false);
					}
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = null;
					
					// Setting mSendThreadEnd to true allows another send and allows the state
					// restore in onResume.
					mIsSent = true;
					refreshItems();

					mAdapter.notifyDataSetChanged();
					
					mSendThreadEnd = true;

					// Shows the interstitial that loadAd prepared when sendGroupMessages started
					// the send.
					showAd();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;			
			// Posted by LoadThread, SaveThread and SendThread on failure; obj already holds the
			// text to show the user.
			case HANDLER_ERROR:
				if (getWindow() != null && getWindow().getCurrentFocus() != null) {
					getWindow().getCurrentFocus().setKeepScreenOn(false);
				}
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = null;
				msgStr = (String) msg.obj;
				Toast.makeText(ImportSMSActivity.this, msgStr, Toast.LENGTH_LONG).show();
				// The send step is released here even when the error came from a load or a save.
				mSendThreadEnd = true;
				break;
			case HANDLER_LOADSMS_BEGIN:
				if (getWindow() != null && getWindow().getCurrentFocus() != null) {
					getWindow().getCurrentFocus().setKeepScreenOn(true);
				}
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
				if (getWindow() != null && getWindow().getCurrentFocus() != null) {
					getWindow().getCurrentFocus().setKeepScreenOn(false);
				}
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = null;
				// A fresh import does not count as a modification. The counts are recomputed, and
				// calMessagesCount starts CalculateMessagesThread, which finishes in the
				// CALCULATEMESSAGES_END case.
				MyApp.setGroupMessagesModified(false);
				calRecipientsCount();
				calMessagesCount();
				
				refreshItems();
				
				mAdapter.notifyDataSetChanged();
				break;
			case HANDLER_CALCULATEMESSAGES_BEGIN:
				if (getWindow() != null && getWindow().getCurrentFocus() != null) {
					getWindow().getCurrentFocus().setKeepScreenOn(true);
				}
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
				if (getWindow() != null && getWindow().getCurrentFocus() != null) {
					getWindow().getCurrentFocus().setKeepScreenOn(false);
				}
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = null;
				refreshItems();
				
				mAdapter.notifyDataSetChanged();
				
				// After an edit in EditGroupMessagesActivity the modified flag is still set, so
				// the user is asked whether to save the edited data.
				if (MyApp.getGroupMessagesModified()) {
					promptSaveGroupMessages();
				}
				break;
			case HANDLER_WIFI_UPLOAD_FILE:
				// Takes the folder and file name from the uploaded path, resets earlier send
				// results and starts loading. It then stops the server and closes its dialog, so
				// one upload ends the session.
				String fullFileName = new String((String) msg.obj);
				File fullFile = new File(fullFileName);
				mFilePath = fullFile.getParent();
				
				// Splitting on "/" and taking the last part yields the file name; for a path
				// ending in /data.xls it yields data.xls.
				String[] fileToken = fullFileName.split("[/]");
				mImportFileName = fileToken[fileToken.length - 1];
				mIsSent = false;
				mSentSucceed = 0;
				mSentFail = 0;
				refreshItems();
				mAdapter.notifyDataSetChanged();
				loadGroupMessages();
				
				if (wifiServer != null) {
					wifiServer.stop();
					wifiServer = null;
				}
				if (wifiAlertDialog != null) {
					wifiAlertDialog.dismiss();
					wifiAlertDialog = null;
				}
				break;
			}
		}
	};
	
	/**
	 * Used by selectFilesFromSD. It keeps .xls and .csv files and the folders the app can both
	 * read and write; names starting with "." or "LOST" are hidden.
	 */
	FilenameFilter importFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			//skip hidden and system entries
			if (name.startsWith(".")) {
				return false;
			}
			if (name.startsWith("LOST")) {
				return false;
			}
			if (name.startsWith("..")) {
				return false;
			}
			
			File entry;
			// At the root, inserting another slash would produce "//name".
			if (dir.getAbsolutePath().equals("/")) {
				entry = new File(dir.getAbsolutePath() + name);
			}
			else {
				entry = new File(dir.getAbsolutePath() + "/" + name);
			}
			
			//accessible folders can be browsed
			if (entry.isDirectory() && entry.canRead() && entry.canWrite()) {
				return true;
			}
			// The match is case-sensitive, so a file named DATA.XLS is not listed.
			return name.endsWith(".xls") || name.endsWith(".csv");
		}
	};
	
	/**
	 * Keeps mSendService in step with the connection state of the bound send service.
	 */
	class SendServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			mSendService = IBinarySendMessage.Stub.asInterface(service);
			Log.d("ImportSMSActivity", "classname=" + classname + " service connected");

		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mSendService = null;
			Log.d("ImportSMSActivity", "classname=" + classname + " service disconnected");
		}
	}

	/**
	 * Walks every row of every group. mRecipientsCount counts all rows, mRecipientsSelectedCount
	 * the rows not unselected, and mSentSucceed the rows whose resultCode is -1, selected or not.
	 * Example: 10 rows, 3 unselected and 4 already OK give 10, 7 and 4.
	 */
	public void calRecipientsCount() {
		mRecipientsCount = 0;
		mRecipientsSelectedCount = 0;
		mSentSucceed = 0;
		
		ArrayList<RawGroupSMSObject> groupSMS = MyApp.getGroupMessages();
		for (int i = 0; i < groupSMS.size(); i++) {
			for (int j = 0; j < groupSMS.get(i).rawContacts.size(); j++) {
				mRecipientsCount++;
				if (!groupSMS.get(i).rawContacts.get(j).unselected) {
					mRecipientsSelectedCount++;
				}
				if (groupSMS.get(i).rawContacts.get(j).resultCode == -1) {
					mSentSucceed++;
				}
			}
		}
	}
	
	/**
	 * Starts CalculateMessagesThread. A progress dialog is shown only for 20 or more selected
	 * rows; with fewer, mDialog stays null and the thread's progress messages change nothing. The
	 * dialog's cancel button sets mStopNow, which ends the count early.
	 */
	public void calMessagesCount() {
		mStopNow = false;
		if (mRecipientsSelectedCount < 20) {
			mDialog = null;
		}
		else {
			mDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
			//set if user can cancel the progress dialog by press the "BACK" key
			mDialog.setCancelable(false);

			//set if user can cancel the progress dialog by touch outside the progress dialog
			mDialog.setCanceledOnTouchOutside(false);
			
			mDialog.setTitle(getString(R.string.calculating_messages));
			mDialog.setMessage("\n");
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mStopNow = true;
				}
			});
			// Showing a dialog on an activity that is finishing would throw a window error, so the
			// dialog is not shown in that case.
			if(!isFinishing()) {
				mDialog.show();
			}
		}
		CalculateMessagesThread myThread = new CalculateMessagesThread();
		myThread.start();  // 启动线程
	}
				
	/**
	 * Does one of two jobs: resumes an interrupted send whose state file is still there, or
	 * imports a file passed in the "importedFilePath" extra.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("ImportSMS", "onResume");
		// A state file left by saveStates means the last send never reached clearStates. Its rows
		// and counters are restored and sending starts again, skipping rows already marked OK.
		if (mSendThreadEnd) {
			if (restoreStates()) {
				refreshItems();
				mAdapter.notifyDataSetChanged();
				
				sendGroupMessages();
				return;
			}
		}
		
	    String newFileFullName = getIntent().getStringExtra("importedFilePath");
	    if (newFileFullName != null) {
			try {
				// The extra is removed first so the next onResume does not import the same file
				// again.
				getIntent().removeExtra("importedFilePath");
		    	String defaultExportFolder = AppSharedPrefs.getDefaultExportFolder(this);
		    	File defaultExportFolderFile = new File(defaultExportFolder);
		    	File newFile = new File(newFileFullName);
		    	InputStream in = new FileInputStream(newFile);
		    	String[] fileToken = newFileFullName.split("[/]");
				
				mFilePath = defaultExportFolderFile.getAbsolutePath();
				
				mImportFileName = fileToken[fileToken.length - 1];
				
		    	// Picks a name not yet used in the export folder, so an existing file there is not
		    	// overwritten.
		    	mImportFileName = CommonUtil.ununsedFileNameInPath(mImportFileName, new File(mFilePath));

				File theExportFile = new File(mFilePath, mImportFileName);
				
				FileOutputStream out = new FileOutputStream(theExportFile);
		    	
		    	
		    	// Copies in 1 KB blocks until read returns no more bytes.
		    	byte[] buffer = new byte[1024];
		    	int length;
		    	while ((length = in.read(buffer))>0){
		    	   out.write(buffer, 0, length);
		    	}
		    	 
		    	out.close();
				refreshItems();
				mAdapter.notifyDataSetChanged();
				loadGroupMessages();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
	    }
	}

	@Override
	protected void onPause() {
		Log.d("ImportSMS", "onPause");
		super.onPause();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(R.string.title_importsms);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setContentView(R.layout.activity_importsms);
        
        mListView = (ListView) findViewById(R.id.listview);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Shift for the header view: a tap on the first step arrives as position 1 and
        		// becomes 0.
        		position = position - 1;  //1 for header
        		if (position == 0) {  //选择数据源文件
        			selectSource();
        		} else if (position == 1) { //编辑群发短信
        			// Editing messages and choosing recipients both need at least one imported
        			// row.
        			if (mRecipientsCount > 0) {
        				Intent intent = new Intent();
        				intent.setClass(ImportSMSActivity.this, EditGroupMessagesActivity.class);
        				startActivityForResult(intent, REQUEST_EDIT_GROUP_MESSAGE);
        			}
        		} else if (position == 2) {  //选择群发收件人
        			if (mRecipientsCount > 0) {
	        			// Cleared before the chooser opens, so onActivityResult can tell whether
	        			// the selection changed.
	        			MyApp.setSelectedFlagModified(false);
        				
        				Intent intent = new Intent();
        				intent.setClass(ImportSMSActivity.this, ChooseGroupRecipientsActivity.class);
        				startActivityForResult(intent, REQUEST_EDIT_GROUP_RECIPIENTS);
        			}
        		} else if (position == 3) {  //预览短信
        			if (mRecipientsSelectedCount > 0) {
        				
        		        // Does nothing, because onShow replaces the positive button's click
        		        // handler so the dialog stays open between rows.
        		        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

        		            @Override
        		            public void onClick(DialogInterface dialog, int which) {
        		            	//点击事件在onShow中被覆盖，使对话框不会自动关闭
        		            }

        		        };

        		        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

        		            @Override
        		            public void onClick(DialogInterface dialog, int which) {
        		            }

        		        };
        		        
        				Context dialogContext = new ContextThemeWrapper(ImportSMSActivity.this, R.style.DialogTheme);
        				AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(dialogContext);

        				aDialogBuilder.setPositiveButton(getString(R.string.next), positiveListener);
        				aDialogBuilder.setNegativeButton(getString(R.string.cancel), negativeListener);

        				aDialogBuilder.setTitle(getString(R.string.title_preview_message));
        				aDialogBuilder.setMessage("\n\n\n");
        				
        				final AlertDialog aDialog = aDialogBuilder.create();

						// The preview starts at the first selected row. getMessage fills the
						// fields shown, and each row shown advances mRowNo by one.
						mRowNo = 0;
						if (getMessage(mRowNo)) {
        					String messagesDesc = String.format(getString(R.string.n_messages), mDivideMessageBodies.size());
	        				if (mSubject.length() > 0)
	        					aDialog.setMessage((mRowNo + 1) + "/" + mRecipientsSelectedCount + ", " + messagesDesc + "\n" + mMessageRecipientNumber + "\n" + mSubject + "\n" + mMessageBody + "\n" + mSendResult);
	        				else
	        					aDialog.setMessage((mRowNo + 1) + "/" + mRecipientsSelectedCount + ", " + messagesDesc + "\n" + mMessageRecipientNumber + "\n" + mMessageBody + "\n" + mSendResult);
							mRowNo++;
						}
        				aDialog.setOnShowListener(new DialogInterface.OnShowListener() {

        				@Override
        					public void onShow(DialogInterface dialog) {

        				        Button buttonPositive = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        				        buttonPositive.setOnClickListener(new View.OnClickListener() {

        				            @Override
        				            public void onClick(View view) {
        				            	// getMessage returns false past the last selected row, and
        				            	// that closes the preview.
        				            	if (getMessage(mRowNo)) {
        				            		String messagesDesc = String.format(getString(R.string.n_messages), mDivideMessageBodies.size());
        				    				if (mSubject.length() > 0)
        				    					aDialog.setMessage((mRowNo + 1) + "/" + mRecipientsSelectedCount + ", " + messagesDesc + "\n" + mMessageRecipientNumber + "\n" + mSubject + "\n" + mMessageBody + "\n" + mSendResult);
        				    				else
        				    					aDialog.setMessage((mRowNo + 1) + "/" + mRecipientsSelectedCount + ", " + messagesDesc + "\n" + mMessageRecipientNumber + "\n" + mMessageBody + "\n" + mSendResult);
        									mRowNo++;
        				            	} else {
        				            		aDialog.dismiss();
        				            	}
        				            }            				            
        				        });
        				    }
        					
        				});

        				aDialog.show();
        			}
        		} else if (position == 4) {  //发送所有短信
        			// Sends only when no send is running and neither the foreground count limit
        			// nor the hourly outgoing limit is exceeded. Each check shows its own dialog
        			// when it fails.
        			if (mRecipientsSelectedCount > 0) {
	        			if (mSendThreadEnd) {
	        				if (!exceedSendForwardLimit() && !exceedOutgoingLimit()) {
	        					sendGroupMessages();
	        				}
        				}
        			}
        		} else if (position == 5) {  //保存发送结果
        			// Result file name: "list.xls" becomes "list_result.xls" by replacing the last
        			// four characters. A name that already contains "_result" is reused, so saving
        			// again overwrites that file.
        			if (mIsSent && !mSaving) {
						int filename_length = mImportFileName.length();
						if (filename_length > 4) {
		        			mSaving = true;
	        				if (mImportFileName.contains("_result")) {
	        					mSendResultFileName = mImportFileName;
	        				} else {
								mSendResultFileName = mImportFileName.substring(0, filename_length - 4) + "_result.xls";
	        				}
							// Result save of the selected rows only, with the result columns
							// added.
							mSaveSource = false;
							mSaveAll = false;
							mStartScheduleAfterSave = false;
							new SaveThread().start();
	        			}
        			}
        		} else if (position == 6) {  //预约发送
        			// Scheduling works from a file, so unsaved edits have to be saved first; the
        			// dialog's OK button opens saveGroupMessages.
        			if (MyApp.getGroupMessagesModified()) {
        		        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

        		            @Override
        		            public void onClick(DialogInterface dialog, int which) {
        		            }

        		        };
        				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

        		            @Override
        		            public void onClick(DialogInterface dialog, int which) {
        	            		saveGroupMessages();
        		            }

        		        };
        				Context dialogContext = new ContextThemeWrapper(ImportSMSActivity.this, R.style.DialogTheme);
        				AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(dialogContext);
        				aDialogBuilder.setTitle(getString(R.string.title_schedule_message));
        				aDialogBuilder.setMessage(getString(R.string.groupmessages_save_first));
            			aDialogBuilder.setPositiveButton(getString(R.string.ok), positiveListener);
            			aDialogBuilder.setNegativeButton(getString(R.string.cancel), negativeListener);
            			AlertDialog aDialog = aDialogBuilder.create();
            			aDialog.show();

            			return;
        			}
        			
        			if (mRecipientsCount > 0 && !exceedOutgoingLimit()) {  //如果收件人有变更，先保存一份到part文件中
	        			// When some rows are unselected, the selected rows are first saved to a
	        			// _part file, and SAVERESULT_END then opens scheduling with it. Example:
	        			// for "list.xls" the names tried are "list_part.xls", then
	        			// "list_1_part.xls", "list_2_part.xls" and so on until one is free.
	        			if (mRecipientsCount != mRecipientsSelectedCount) {
							String filename = mImportFileName.substring(0, mImportFileName.length() - 4) + "_part.xls";
							int i = 0;
							while (new File(mFilePath, filename).exists()) {
								i++;
								filename = mImportFileName.substring(0, mImportFileName.length() - 4) + "_" + i + "_part.xls";
							}
							mFileName = filename;
							mSaveSource = true;
							mSaveAll = false;
							mStartScheduleAfterSave = true;
							new SaveThread().start();
	        			} else {
							// With every row selected, the imported file itself is scheduled.
							Intent intent = new Intent();
							intent.setClass(ImportSMSActivity.this, EditScheduleActivity.class);
							intent.putExtra("filepath", mFilePath);
							intent.putExtra("sourcefilename", mImportFileName);
							intent.putExtra("totalmessages", mRecipientsCount);
							intent.putExtra("sendspeed", mSpeedPerMessage);
							startActivity(intent);
	        			}
        			}
        		} else if (position == 7) {  //自动短信
        			Intent intent = new Intent();
        			intent.setClass(ImportSMSActivity.this, EditAutoSMSActivity.class);
        			startActivityForResult(intent, REQUEST_EDIT_AUTOSMS);
        		}
	        }
        });
		// The native library has to be loaded before XlsFuncJNI is constructed or used.
		System.loadLibrary("javaXlsFunc");
        xlsFunc = new XlsFuncJNI();
        
        mIsSent = false;
        mIsSaved = false;
        mSaving = false;
        mImportFileName = "";
        mSendResultFileName = "";
        mSentSucceed = 0;
        mSentFail = 0;
        // Starts with an empty shared list, so the counters and getMessage see no rows.
        MyApp.setGroupMessages(new ArrayList<>());
        mStopNow = false;
        mRecipientsCount = 0;
        mSaveSource = false;
        mSaveAll = true;
        // True means no send is running, which the send step requires.
        mSendThreadEnd = true;

        lastTime = new Time();
        
	    mMyData = new ArrayList<Map<String,Object>>();

	    @SuppressWarnings("rawtypes")
		Map map = new HashMap();
		map.put("title", "1." + getString(R.string.title_choose_import_file));
		map.put("detail", getString(R.string.detail_choose_import_file));
		map.put("checked", false);
		map.put("actived", true);
		mMyData.add(map);
		map = new HashMap();
		map.put("title", "2." + getString(R.string.title_edit_groupmessage));
		map.put("detail", getString(R.string.detail_edit_groupmessage));
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		map = new HashMap();
		map.put("title", "3." + getString(R.string.title_choose_recipients));
		map.put("detail", "");
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		map = new HashMap();
		map.put("title", "4." + getString(R.string.title_preview_message));
		map.put("detail", getString(R.string.detail_preview_message));
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		map = new HashMap();
		map.put("title", "5." + getString(R.string.title_send_message));
		map.put("detail", getString(R.string.detail_send_message));
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		map = new HashMap();
		map.put("title", "6." + getString(R.string.title_save_result_message));
		map.put("detail", getString(R.string.detail_save_result_message));
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		map = new HashMap();
		map.put("title", "7." + getString(R.string.title_schedule_message));
		map.put("detail", getString(R.string.detail_schedule_message));
		map.put("checked", false);
		map.put("actived", false);
		mMyData.add(map);
		// The auto-SMS row exists only when this flag allows it; refreshItems checks the same flag
		// before touching index 7.
		if (!CommonUtil.dontAllowAutoSMS) {
			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.title_enable_auto_sms));
			map.put("detail", getString(R.string.detail_enable_auto_sms));
			map.put("checked", AppSharedPrefs.getAutoSMSEnabled(this));
			map.put("actived", true);
			mMyData.add(map);
		}
        mAdapter = new SimpleAdapter(this, mMyData, R.layout.action_listitem, 
				new String[]{"title","detail","checked"},
				new int[]{R.id.actionitemtitle, R.id.actionitemdetail, R.id.actionitemcheckbox}){

        	@Override
			public View getView(final int position, View convertView, ViewGroup parent){
				// Colours are set on every call because convertView may be a recycled row that was
				// drawn in the other state.
				View view = super.getView(position, convertView, parent);
                TextView textviewTitle = (TextView) view.findViewById(R.id.actionitemtitle);
                TextView textviewDesc = (TextView) view.findViewById(R.id.actionitemdetail);
                if ((Boolean) mMyData.get(position).get("actived")) {
                	textviewTitle.setTextColor(getResources().getColor(R.color.text_primary));
                	textviewDesc.setTextColor(getResources().getColor(R.color.text_primary));
                } else {
                	textviewTitle.setTextColor(getResources().getColor(R.color.text_primary_light));
                	textviewDesc.setTextColor(getResources().getColor(R.color.text_primary_light));
                }
				
				return view;
			}
        };
        
		mNoteTextView = null;
		// Lite builds without the upgrade get a footer stating the recipient cap; onLicenseChanged
		// rewrites its text later.
		if (MyApp.isLite() && !MyApp.upgradedToPro) {
		    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View footerView = factory.inflate(R.layout.footer_sendsms, null, false);
		    mNoteTextView = (TextView) footerView.findViewById(R.id.textNotes);
		    String messageFormat = getString(R.string.note_lite_limit_click_here);
	        mNoteTextView.setText(String.format(messageFormat, MyApp.LITE_RECIPIENT_MAXCOUNT));
		    mListView.addFooterView(footerView);
		    if (MyApp.is_whitelabel_app) {
		    	mNoteTextView.setClickable(true);
		    	mNoteTextView.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
						if (MyApp.is_whitelabel_app) {
							Intent intent = new Intent().setClass(ImportSMSActivity.this, CheckLicenseActivity.class);
							startActivity(intent);
						}
					}
		    	});
		    }
		}
            
	    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mHeaderView = factory.inflate(R.layout.header_note, null, false);
	    // The header is added before setAdapter, which older platform versions require.
	    mListView.addHeaderView(mHeaderView);
	    
		mListView.setAdapter(mAdapter);

		MyApp.setGroupMessagesModified(false);

		refreshItems();

		// Registers for license changes; onDestroy unregisters.
		MainListener.getInstance().registLicenseListListener(this);
	}
	
	/**
	 * Preloads interstitial slot 0 when ads are enabled. sendGroupMessages calls this, and
	 * HANDLER_SENDSMS_END shows the ad through showAd.
	 */
	public void loadAd() {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(0)) {
				MyApp.adPresentHelper.loadInterstitialAD(0, this);
			}
		}
	}
	
	public void showAd() {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(0)) {
				MyApp.adPresentHelper.showInterstitialAD(0, this);
			}
		}
	}
	/**
	 * Rewrites the maps behind the step list from the current fields; the caller has to call
	 * notifyDataSetChanged afterwards. The indexes follow the order the rows were built in
	 * onCreate.
	 */
	private void refreshItems() {
		Boolean bImportedFile = mImportFileName.length()>0;
		Boolean bSent = mIsSent;
		HashMap<String, Object> item;
		HashMap<String, Object> item0;
		int iItem = 0;
		item = (HashMap<String, Object>)mMyData.get(iItem);
		if(mImportFileName.length()>0) {
			item.put("checked", true);
			// Example detail: "list.xls, " followed by the recipient-count text for
			// mRecipientsCount.
			String sRecipients = String.format(getString(R.string.n_recipients), mRecipientsCount);
			item.put("detail", String.format("%s", mImportFileName) + ", " + sRecipients );
		} else {
			item.put("checked", false);
			item.put("detail", getString(R.string.detail_choose_import_file));
		}
		item0 = (HashMap<String, Object>)mMyData.get(++iItem);
		if(bImportedFile) {
			item0.put("actived", true);
			item0.put("checked", true);
		} else {
			item0.put("actived", false);
			item0.put("checked", false);
		}
		item0 = (HashMap<String, Object>)mMyData.get(++iItem);
		if(bImportedFile) {
			item0.put("actived", true);
			item0.put("checked", true);
			// Shows selected over total recipients, for example 7/10.
			item0.put("detail", String.format("%d/%d", mRecipientsSelectedCount, mRecipientsCount));
		} else {
			item0.put("actived", false);
			item0.put("checked", false);
			item0.put("detail", String.format(
					getString(R.string.detail_choose_recipients),
					mRecipientsSelectedCount));
		}
		item0 = (HashMap<String, Object>)mMyData.get(++iItem);
		if(bImportedFile) {
			item0.put("actived", true);
			item0.put("checked", true);
		} else {
			item0.put("actived", false);
			item0.put("checked", false);
		}
		item0 = (HashMap<String, Object>)mMyData.get(++iItem);
		if(bImportedFile) {
			item0.put("actived", true);
		} else {
			item0.put("actived", false);
		}
		if(mSentSucceed+mSentFail>0) {
			item0.put("checked", true);
		} else {
			item0.put("checked", false);
		}
		if(mSentSucceed+mSentFail>0) {
			// Example: 10 selected rows with 6 OK and 1 failed leave 3 remaining.
			int recipientsRemaining = mRecipientsSelectedCount - mSentSucceed - mSentFail;
			item0.put("detail", String.format(
					getString(R.string.sent_sms_result_message),
					mSentSucceed, mSentFail, recipientsRemaining));
		} else {
			item0.put("detail", getString(R.string.detail_send_message));
		}
		item0 = (HashMap<String, Object>)mMyData.get(++iItem);
		if(bSent) {
			item0.put("actived", true);
		} else {
			item0.put("actived", false);
		}
		if(mIsSaved) {
			item0.put("detail", String.format(getString(R.string.file_was_saved), mSendResultFileName));
		} else {
			item0.put("detail", getString(R.string.detail_save_result_message));
		}
		if(mIsSaved) {
			item0.put("checked", true);
		} else {
			item0.put("checked", false);
		}
		item0 = (HashMap<String, Object>)mMyData.get(++iItem);
		if(bImportedFile) {
			item0.put("actived", true);
		} else {
			item0.put("actived", false);
		}
		if(!CommonUtil.dontAllowAutoSMS) {
			item0 = (HashMap<String, Object>)mMyData.get(++iItem);
			boolean checked = AppSharedPrefs.getAutoSMSEnabled(this);
			item0.put("checked", checked);
		}
		// The header shows the SMS part count and the time text built from mTotalElapsedSeconds.
		TextView textHeader = (TextView) mHeaderView.findViewById(R.id.headerNote);
		String sMessages = getString(R.string.messages_and_elapsedtime);
		String timeString = CommonUtil.convertSecondsToHM(this, mTotalElapsedSeconds);
		textHeader.setText( String.format(
				sMessages, mMessagesCount, timeString )
		);
	}
	
	/**
	 * With a file imported, a back press more than 2 seconds after the previous one only shows a
	 * press-again toast and is consumed. A second press within 2 seconds returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Time curTime = new Time();
			curTime.setToNow();
			if(mImportFileName.length()>0 && curTime.toMillis(true)-lastTime.toMillis(true)>2000) {
				lastTime.setToNow();
				Toast.makeText(this, getString(R.string.press_back_more), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Offers three import sources in a single-choice list with the first one preselected. The
	 * positive button is rebound in onShow so it can read the checked row before the dialog
	 * closes.
	 */
	public void selectSource() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(ImportSMSActivity.this, R.style.DialogTheme));
		ListView listView = new ListView(this);
		final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		Map<String, Object> item;
		
		item = new HashMap<String, Object>();
		item.put("title", getString(R.string.importfrom_local_file));
		item.put("detail", "");
		item.put("option", 1);
		item.put("checked", false);
		myData.add(item);

		item = new HashMap<String, Object>();
		item.put("title", getString(R.string.importfrom_sdcard));
		item.put("detail", "");
		item.put("option", 2);
		item.put("checked", false);
		myData.add(item);
		
		item = new HashMap<String, Object>();
		item.put("title", getString(R.string.importfrom_wifi));
		item.put("detail", "");
		item.put("option", 3);
		item.put("checked", false);
		myData.add(item);
		
		((HashMap<String, Object>)myData.get(0)).put("checked", true);
		
		final SimpleAdapter adapter = new SimpleAdapter(
				this, myData,
				R.layout.single_listitem_checkbox, 
				new String[] { "title", "checked" },
				new int[] { R.id.itemtitle, R.id.itemcheckbox }
		);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single selection: every row is unchecked, then the tapped row is checked.
				for(int i=0; i < myData.size(); i++) {
					((HashMap<String, Object>)myData.get(i)).put("checked", false);
				}
				((HashMap<String, Object>)myData.get(position)).put("checked", true);
		        adapter.notifyDataSetChanged();
			}
		});
		builder.setView(listView);
		builder.setTitle(getString(R.string.select_importfrom));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final AlertDialog aDialog = builder.create();
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				//Override the positive button
				aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// option stays 0 only when no row is checked, which the preselection
						// prevents; in that case nothing is launched.
						int option = 0;
						for(int i=0; i < myData.size(); i++) {
							HashMap<String, Object> item = (HashMap<String, Object>)myData.get(i); 
							if((Boolean)((HashMap<String, Object>)item).get("checked") == true) {
								option = (Integer)item.get("option");
								break;
							}
						}
						if(option==1) {
							// Opens the system document picker; onActivityResult receives the
							// chosen Uri under REQUEST_CHOOSE_LOCAL_FILE.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("application/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivityForResult(intent, REQUEST_CHOOSE_LOCAL_FILE);
						} else
						if(option==2) {
							// Browsing starts at the default export folder.
							String defaultExportFolder = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
							File sourceDir = new File(defaultExportFolder);
							selectFilesFromSD(sourceDir);
						} else
						if(option==3) {
							selectSourceWiFi();
						}
						aDialog.dismiss();
					} });
			}
		});
		aDialog.show();
	}
	
	/**
	 * Requires a connected Wi-Fi network, starts the upload server, and shows its address in a
	 * dialog that only the stop button closes.
	 */
	private void selectSourceWiFi() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo == null ||
        		networkInfo.getType() != ConnectivityManager.TYPE_WIFI ||
        		!networkInfo.isConnected()) {
    		Toast.makeText(this, getString(R.string.wifi_no_wifi), Toast.LENGTH_LONG).show();
    		return;
        }

		// If start throws, the error is printed and the address dialog is still shown.
		try {
			wifiServer = new MyHTTPD();
			wifiServer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		DialogInterface.OnClickListener stopConfirmation = new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				// Stopping the server returns the user to the source chooser.
				wifiServer.stop();
				selectSource();
			}
		};
		
		wifiAlertDialog = (new AlertDialog.Builder(
				new ContextThemeWrapper(ImportSMSActivity.this, R.style.DialogTheme))).create();
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		// The IP address is stored with its first byte lowest
		int ip = wifiInfo.getIpAddress();
		// Masks out each byte with shifts of 0, 8, 16 and 24 bits and prints them in that order;
		// the port is written as a literal that matches the server's.
		String sHttpAddr = String.format("http://%d.%d.%d.%d:%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff, 8081);
		String sMessage = String.format("%s\n%s", sHttpAddr, getString(R.string.wifi_enter_address));
		wifiAlertDialog.setMessage(sMessage);
		wifiAlertDialog.setButton(getString(R.string.wifi_stop), stopConfirmation);
		wifiAlertDialog.setTitle(getString(R.string.title_importsms));
		wifiAlertDialog.setCancelable(false);
		wifiAlertDialog.setCanceledOnTouchOutside(false);
		wifiAlertDialog.show();
	}

    /**
     * Recomputes counts after the edit screens return, and imports a file chosen in the system
     * picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Counts and message totals are recomputed only when the edit screen reports a change.
		if(requestCode == REQUEST_EDIT_GROUP_MESSAGE) {
    		if(MyApp.getGroupMessagesModified()) {
    			calRecipientsCount();
    			calMessagesCount();
    			refreshItems();
    			mAdapter.notifyDataSetChanged();
    		}
		} else
		if(requestCode == REQUEST_EDIT_GROUP_RECIPIENTS) {
			// Recomputed only when the recipient chooser reports that the selection flags changed.
			if(MyApp.getSelectedFlagModified()) {
	    		calRecipientsCount();
	    		calMessagesCount();
	    		refreshItems();
				mAdapter.notifyDataSetChanged();
			}
		} else
		if(requestCode == REQUEST_EDIT_AUTOSMS) {
			refreshItems();
			mAdapter.notifyDataSetChanged();
		} else
		if(requestCode == REQUEST_CHOOSE_LOCAL_FILE) {
			// The type the content resolver reports has to equal the MIME type the platform maps
			// to xls or xlsx. Any other type, or no type at all, shows a toast and stops.
			if(resultCode == RESULT_OK) {
				if(data == null) { return; }
				Uri fileUri = data.getData();
				if(fileUri == null) { return; }
				
				String selectedMimeType = null;
				try {
					selectedMimeType = getContentResolver().getType(fileUri);
				} catch(Exception e) {
					e.printStackTrace();
				}
				if(selectedMimeType==null) {
					Toast.makeText(this, getString(R.string.select_excel_file_for_import), Toast.LENGTH_SHORT).show();
					return;
				}
				MimeTypeMap mm = MimeTypeMap.getSingleton();
				String extension = "xls";
				if(!selectedMimeType.equalsIgnoreCase(mm.getMimeTypeFromExtension("xls"))) {
					if(selectedMimeType.equalsIgnoreCase(mm.getMimeTypeFromExtension("xlsx"))) {
						extension = "xlsx";
					} else {
						Toast.makeText(this, getString(R.string.select_excel_file_for_import), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// The picked document is copied into the cache folder so the native reader can
				// open it by file path.
				File cachePath = ImportSMSActivity.this.getCacheDir();
				String fileName = FileUtil.getFileNameFromUri(this, fileUri);
				if(fileName!=null) {
					// getName keeps only the last path part, so the name a provider supplies stays
					// inside the cache folder. An empty name, "." or ".." falls back to
					// "Untitled.xls" or "Untitled.xlsx".
					fileName = new File(fileName).getName();
				}
				if(fileName==null || fileName.length()==0 || fileName.equals(".") || fileName.equals("..")) {
					fileName = "Untitled." + extension;
				}
				File targetFile = new File(cachePath, fileName);
				// An older copy with the same name is deleted before the new copy is written.
				if(targetFile.exists()) {
					targetFile.delete();
				}
				if(!FileUtil.copyFileUriToLocal(this, fileUri, targetFile.getAbsolutePath())) {
					Toast.makeText(this, getString(R.string.no_permission_to_access_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Clears the results of any earlier file before loading the new one.
				mIsSent = false;
				mSentSucceed = mSentFail = 0;
				mImportFileName = fileName;
				mFilePath = targetFile.getAbsolutePath();
				refreshItems();
				mAdapter.notifyDataSetChanged();
				loadGroupMessages();
			}
		}
    }

    
	/**
	 * Asks whether to save the edited data. Yes opens saveGroupMessages; no leaves the modified
	 * flag set.
	 */
	protected void promptSaveGroupMessages() {
		DialogInterface.OnClickListener noSaveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				saveGroupMessages();
			}
		};
	    AlertDialog.Builder builder = new AlertDialog.Builder(
	    		new ContextThemeWrapper(ImportSMSActivity.this, R.style.DialogTheme));
	    builder.setTitle(getString(R.string.title_save_message));
	    builder.setMessage(getString(R.string.groupmessages_save_ornot));
	    builder.setPositiveButton(getString(R.string.yes), saveListener);
	    builder.setNegativeButton(getString(R.string.no), noSaveListener);
	    AlertDialog groupmessageSaveOrNot = builder.create();
	    groupmessageSaveOrNot.show();
	}

	/**
	 * Asks for a file name in the default export folder and saves every row as source data, with
	 * no result values. The name field starts with the imported name minus its last four
	 * characters, and ".xls" is added when the user confirms.
	 */
	void saveGroupMessages() {
    	String defaultExportFolder = AppSharedPrefs.getDefaultExportFolder(this);
		File sourceDir = new File(defaultExportFolder);
		mFilePath = sourceDir.getAbsolutePath();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogView = inflater.inflate(R.layout.dialog_inputfilename, null);
		TextView textFilePath = (TextView)dialogView.findViewById(R.id.textFilePath);
		textFilePath.setText(mFilePath);
		TextView textFileExtension = (TextView)dialogView.findViewById(R.id.textFileExtension);
		textFileExtension.setText(".xls");
		final EditText editFileName = (EditText)dialogView.findViewById(R.id.EditFileName);
		String fileName = mImportFileName;
		if(fileName!=null && fileName.length()>4) {
			editFileName.setText(fileName.substring(0, fileName.length()-4));
		}
		final CheckBox overwriteCheckbox =(CheckBox)dialogView.findViewById(R.id.overwriteCheckbox);
		
		editFileName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		editFileName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(ImportSMSActivity.this, R.style.DialogTheme));
		builder.setView(dialogView);
		builder.setNegativeButton(getString(R.string.cancel), cancelListener);
		builder.setPositiveButton(getString(R.string.confirm), confirmListener);
		builder.setTitle(getString(R.string.input_filename_title));
		
		final AlertDialog aDialog = builder.create();
		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				//Override the positive button
				aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String fileName = editFileName.getText().toString();
						fileName = fileName.trim();
						// An empty or blank name leaves the dialog open.
						if (fileName.length() == 0)
							return;
						
						File newFile = new File(mFilePath, fileName + ".xls");
						// An existing file is overwritten only when the checkbox is ticked;
						// otherwise a toast names the file and the dialog stays open.
						if ( !overwriteCheckbox.isChecked() && newFile.exists()) {
							String warningMessage = String.format(
									getString(R.string.file_already_exist), fileName + ".xls");
							Toast.makeText(ImportSMSActivity.this, 
									warningMessage, Toast.LENGTH_LONG)
									.show();
							return;
						} else {
							aDialog.dismiss();
						}
						
						mFileName = fileName + ".xls";
						mSaveSource = true;
						mSaveAll = true;
						mStartScheduleAfterSave = false;
						new SaveThread().start();
					}
				});
			}
		});
		aDialog.show();
	}
	
    /**
     * Maps a stored code to text: -1 is success, 98 blocked (set by the isDNCNumber check), 99
     * duplicate (set by the sent-history check), 0 not yet sent (empty text), and any other code
     * is failure.
     */
    String getSendResult(int result) {
    	if (result == -1) {
			return getString(R.string.smsresult_success);
		} else if (result == 98) {
			return getString(R.string.smsresult_blocked);
    	} else if (result == 99) {
			return getString(R.string.smsresult_duplicated);
		} else if (result == 0) {
			return "";
		} else {
			return getString(R.string.smsresult_fail);
		}
    }
    /**
     * Mail results use only -1 and 0 as special values; SendThread stores codes 1 to 5 for mail
     * failures.
     */
    String getSendMailResult(int result) {
    	if (result == -1) {
			return getString(R.string.smsresult_success);
		} else if (result == 0) {
			return "";
		} else {
			return getString(R.string.smsresult_fail);
		}
    }

	/**
	 * Finds the index-th selected row across all groups, with unselected rows not counted, and
	 * fills the preview fields for it. Returns false when index is past the last selected row.
	 */
	Boolean getMessage(int index){
		final ArrayList<RawGroupSMSObject> groupmessages = MyApp.getGroupMessages();
		int groupIndex, contactIndex, counter = 0;
		for (groupIndex=0; groupIndex<groupmessages.size(); ++groupIndex){
			for (contactIndex=0; contactIndex<groupmessages.get(groupIndex).rawContacts.size(); ++contactIndex){
				if (groupmessages.get(groupIndex).rawContacts.get(contactIndex).unselected==true)
					continue;
				if (counter==index){//get message body
					int counters;
					
					//get default message value from unparsed "Message" column
					String rawMessage="";
					// A per-row Message column overrides the group text. If several headers read
					// "Message", the last one wins, and an empty cell falls back to the group's
					// rawMessage.
					for (counters=0; counters<groupmessages.get(groupIndex).columnHeaders.size(); ++counters){
						if (groupmessages.get(groupIndex).columnHeaders.get(counters).equalsIgnoreCase("Message")){
							rawMessage=groupmessages.get(groupIndex).rawContacts.get(contactIndex).fieldValues.get(counters);
						}
					}
					if (rawMessage.length()>0)
						mMessageBody = new String(rawMessage);
					else
						mMessageBody = new String(groupmessages.get(groupIndex).rawMessage);

					// Placeholders are replaced first from the group's Define entries, then from
					// this row's cells, with a case-insensitive regex; quoteReplacement keeps "$"
					// and "\" in values literal. Example: a tag matching header Name on a row
					// whose cell is Ann turns every "{name}", in any letter case, into Ann.
					String[] tags = CommonUtil.getAllTags(mMessageBody);
					for (counters=0; counters<tags.length; ++counters){
						int defineCounter;
						if (groupmessages.get(groupIndex).rawDefines.size()>0){
							//replace {<defineLabel>} for define section
							for (defineCounter=0; defineCounter<groupmessages.get(groupIndex).rawDefines.size(); ++defineCounter){
								if (CommonUtil.spaceInsensitiveCompare(groupmessages.get(groupIndex).rawDefines.get(defineCounter).label, tags[counters])==0){
									mMessageBody = mMessageBody.replaceAll("(?i)\\{"+tags[counters]+"\\}", Matcher.quoteReplacement(groupmessages.get(groupIndex).rawDefines.get(defineCounter).value));
								}
							}
						}
						//replace {<columnHeader>} for column section
						for (defineCounter=0; defineCounter<groupmessages.get(groupIndex).columnHeaders.size(); ++defineCounter){
							if (CommonUtil.spaceInsensitiveCompare(groupmessages.get(groupIndex).columnHeaders.get(defineCounter), tags[counters])==0){
								mMessageBody = mMessageBody.replaceAll("(?i)\\{"+tags[counters]+"\\}", Matcher.quoteReplacement(groupmessages.get(groupIndex).rawContacts.get(contactIndex).fieldValues.get(defineCounter)));
							}
						}
					}
					
					String rawSubject = groupmessages.get(groupIndex).rawSubject;
					if (rawSubject==null || rawSubject.length()==0)
						mSubject="";
					else{
						mSubject = new String(rawSubject);
						for (counters=0; counters<tags.length; ++counters){
							int defineCounter;
							if (groupmessages.get(groupIndex).rawDefines.size()>0){
								for (defineCounter=0; defineCounter<groupmessages.get(groupIndex).rawDefines.size(); ++defineCounter){
									if (CommonUtil.spaceInsensitiveCompare(groupmessages.get(groupIndex).rawDefines.get(defineCounter).label, tags[counters])==0){
										mSubject = mSubject.replaceAll("(?i)\\{"+tags[counters]+"\\}", Matcher.quoteReplacement(groupmessages.get(groupIndex).rawDefines.get(defineCounter).value));
									}
								}
							}
							for (defineCounter=0; defineCounter<groupmessages.get(groupIndex).columnHeaders.size(); ++defineCounter){
								if (CommonUtil.spaceInsensitiveCompare(groupmessages.get(groupIndex).columnHeaders.get(defineCounter), tags[counters])==0){
									mSubject = mSubject.replaceAll("(?i)\\{"+tags[counters]+"\\}", Matcher.quoteReplacement(groupmessages.get(groupIndex).rawContacts.get(contactIndex).fieldValues.get(defineCounter)));
								}
							}
						}
					}

					SmsManager sms = SmsManager.getDefault();
					// Split the same way SendThread splits the body before pacing, so the part
					// count shown matches what is sent.
					mDivideMessageBodies = sms.divideMessage(mMessageBody);
					mMessageRecipientNumber = mMessagePhoneNumber = groupmessages.get(groupIndex).rawContacts.get(contactIndex).mobile;


					boolean enableSendMail = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);
					String emailaddress = groupmessages.get(groupIndex).rawContacts.get(contactIndex).emailaddress;
					if (emailaddress==null)
						emailaddress = "";
					// With mail enabled, a row with no mobile shows its email address and a row
					// with both shows "mobile , email"; the result text is combined the same way
					// below.
					if (enableSendMail){
						if (mMessagePhoneNumber==null)
							mMessagePhoneNumber="";
						if (mMessagePhoneNumber.length()==0)
							mMessageRecipientNumber = emailaddress;
						else{
							if (emailaddress.length()>0)
								mMessageRecipientNumber = mMessagePhoneNumber + " , " + emailaddress;
						}
					}

					mSendResult = getSendResult(groupmessages.get(groupIndex).rawContacts.get(contactIndex).resultCode);

					if (enableSendMail){
						if (mMessagePhoneNumber.length()==0){
							mSendResult = getSendMailResult(groupmessages.get(groupIndex).rawContacts.get(contactIndex).sendEmailResultCode);
						}else if (emailaddress.length()>0){
							String resultString = getSendMailResult(groupmessages.get(groupIndex).rawContacts.get(contactIndex).sendEmailResultCode);
							if (resultString!=null && resultString.length()>0)
								mSendResult += " , "+resultString;
						}
					}

					return true;
				}//end of counter==index
				++counter;
			}
		}
		return false;
	}

	/**
	 * Shows one folder as a dialog list and calls itself for the chosen folder or the parent,
	 * dismissing the current dialog. Choosing a file imports it from this folder.
	 */
	public void selectFilesFromSD(final File directoryFile){
		final List<Map<String, Object>> myData;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
		ListView listView = new ListView(this);

		myData = new ArrayList<Map<String, Object>>();  
		// listFiles returns null for a folder it cannot read; the list then holds at most the
		// parent row.
		final File[] filenames = directoryFile.listFiles(importFileFilter);
		if (filenames!=null){
			//files newest first, then folders by name
			Arrays.sort(filenames, new Comparator<File>(){
				public int compare(File f1, File f2) {
					if (f1.isDirectory() && f2.isDirectory()){
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
					if (f1.isDirectory() && !f2.isDirectory())
						return 1;
					if (!f1.isDirectory() && f2.isDirectory())
						return -1;
					return Long.valueOf(f2.lastModified()).compareTo(Long.valueOf(f1.lastModified()));
				}
			});  
		}
		
		//write ".." record
		if (!directoryFile.getAbsolutePath().equals("/") && directoryFile.getParentFile().canRead()){
			// The parent row is added only outside the root and only when the parent folder is
			// readable.
			Map<String, Object> map = new HashMap<String, Object>();  
			map.put("title", "..");
			map.put("detail",getString(R.string.parent_path));
			map.put("size", "");
			map.put("checked", false);
			myData.add(map);
		}

		//write files records
		if (filenames!=null)
			for (File file : filenames) {
				Map<String, Object> map = new HashMap<String, Object>();  
				Date time = new Date((long)file.lastModified());
				if (file.isDirectory())
					map.put("title", String.format("[%s]", file.getName()));
				else
					map.put("title", file.getName());
				map.put("detail", time.toLocaleString());
				// Size is shown in thousands of bytes, so a 2500-byte file passes 2.
				if (file.isDirectory())
					map.put("size", "");
				else
					map.put("size", CommonUtil.storage2String(file.length()/1000));
				map.put("checked", false);
				myData.add(map);  
			}  
		SimpleAdapter adapterSms = new SimpleAdapter(
				this,  
				myData,
				R.layout.fileitem,  
				new String[] {"title", "detail", "checked", "size"},  
				new int[] {R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize}
		);  
		listView.setAdapter(adapterSms);  
		builder.setView(listView);
		builder.setTitle(directoryFile.getAbsolutePath());
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				;
			}
		});
		final Dialog aDialog = builder.create();
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{   
			public void onItemClick(AdapterView<?> parent, View view, int position,  
					long id) {   
				final HashMap<String, Object> map = (HashMap<String,Object>)myData.get(position);
				
				//open parent directory
				if (position==0 && map.get("title").equals("..")){
					File parentDir = directoryFile.getParentFile();
					aDialog.dismiss();
					selectFilesFromSD(parentDir);
					return;
				}
				
				// When a ".." row is present, list positions run one ahead of the filenames array,
				// so the position is shifted back by one.
				if (!directoryFile.getAbsolutePath().equals("/") && ((HashMap<String,Object>)myData.get(0)).get("title").equals("..")){
					--position;
				}
				
				//open selected folder
				if (filenames!=null && filenames[position].isDirectory()){
					File selectedDir = filenames[position];
					aDialog.dismiss();
					selectFilesFromSD(selectedDir);
					return;
				}
				
				mIsSent=false;
				mSentSucceed=0;
				mSentFail=0;
				// The title is the plain file name, because only folder titles are wrapped in
				// brackets.
				mImportFileName = (String)map.get("title");
				mFilePath = directoryFile.getAbsolutePath();
				refreshItems();
				mAdapter.notifyDataSetChanged();
				loadGroupMessages();
				aDialog.dismiss();
			}   
		}); 
		aDialog.show();
	}
	/**
	 * Shows a cancellable progress dialog and starts LoadThread. LoadThread reads mFilePath and
	 * mImportFileName, so both have to be set before this call.
	 */
	public void loadGroupMessages(){
		mStopNow = false;
		mDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setTitle(getString(R.string.loading_sms));
		mDialog.setMessage("\n");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mStopNow = true;
			}
		});
		mDialog.show();

		LoadThread thread = new LoadThread();
		thread.start();
	}

	/**
	 * Checks whether the counted SMS parts would exceed an hourly cap of
	 * getSMSOutgoingCheckMaxCount times (plugins + 1). If the preferred speed is too fast, it
	 * first slows to one part every 3600/cap seconds and checks again. It shows a dialog and
	 * returns true only when even the slower rate is over the cap.
	 */
	public boolean exceedOutgoingLimit(){
		if (mTotalElapsedSeconds==0)
			return false;
		final int max_once_per_hour_check = CommonUtil.getSMSOutgoingCheckMaxCount(this)*(CommonUtil.getSendPluginsCount(this)+1);
		final double outgoingCheckPeriod = 3600.0/max_once_per_hour_check;
		double current_speed = AppSharedPrefs.getSMSTransmissionSpeed(this);
		mSpeedPerMessage = (int)(current_speed*1000+0.9);
		// Example: cap 100, no plugins, speed 2.0 s and 150 parts give 2000 ms per part and 300 s
		// in total. 150*3600/300 = 1800 per hour is over 100, so the delay becomes 36000 ms and
		// the total 5400 s; then 150*3600/5400 = 100 passes.
		mTotalElapsedSeconds = (int)(mMessagesCount*current_speed+0.9);
		if (mTotalElapsedSeconds==0)
			mTotalElapsedSeconds = 1;
		if (mTotalElapsedSeconds<=3600 && mMessagesCount<max_once_per_hour_check)
			return false;
		if (mMessagesCount*3600/mTotalElapsedSeconds<=max_once_per_hour_check)
			return false;
		//slow down to the allowed speed and check again
		if (mSpeedPerMessage<1000*outgoingCheckPeriod){
			mSpeedPerMessage = (int)(1000*outgoingCheckPeriod+0.9);
			mTotalElapsedSeconds = (int)(mMessagesCount*outgoingCheckPeriod+0.9);
			refreshItems();
			mAdapter.notifyDataSetChanged();
			
			if (mTotalElapsedSeconds<=3600 && mMessagesCount<max_once_per_hour_check)
				return false;
			if (mMessagesCount*3600/mTotalElapsedSeconds<=max_once_per_hour_check)
				return false;
		}
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
		builder.setTitle(getString(R.string.title_send_message));
		builder.setMessage(String.format(getString(R.string.messages_exceed_outgoing_check), max_once_per_hour_check));
		builder.setPositiveButton(getString(R.string.ok), onClick);
		AlertDialog aboutDialog = builder.create();
		aboutDialog.show();
		
		return true;
	}
	/**
	 * Sends from this screen are limited to getSMSSendForegroundMaxCount selected rows; above
	 * that, a dialog points the user to scheduling.
	 */
	public boolean exceedSendForwardLimit(){
		if (mRecipientsSelectedCount<=AppSharedPrefs.getSMSSendForegroundMaxCount(ImportSMSActivity.this))
			return false;

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
		builder.setTitle(getString(R.string.title_send_message));
		builder.setMessage(String.format(getString(R.string.should_send_via_shedule)));
		builder.setPositiveButton(getString(R.string.ok), onClick);
		AlertDialog aboutDialog = builder.create();
		aboutDialog.show();

		return true;
	}

	/**
	 * Creates the send progress dialog sized to the selected count, marks a send as running and
	 * starts SendThread. The cancel button only sets mStopNow, so the thread finishes its current
	 * row before stopping.
	 */
	public void sendGroupMessages(){
		mStopNow = false;
		mDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setTitle(getString(R.string.sending_sms));
		mDialog.setMessage("\n\n\n");
		mDialog.setMax(mRecipientsSelectedCount);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mStopNow = true;
			}
		});
		mDialog.show();

		mSendThreadEnd = false;
		SendThread thread = new SendThread();
		thread.start();
		loadAd();
	}
	/**
	 * Posts one HANDLER_SENDSMS with the address shown, the body, the error text and the result
	 * code in arg1. Worker threads can call it because the handler applies it on the main thread.
	 */
	private void notifySendResult(String index, String messageBody, int resultCode, String errorMessage){
		Message msg = new Message();
		msg.what = HANDLER_SENDSMS;
		Map<String, Object> mapReport = new HashMap<String, Object>();
		mapReport.put("mobile", index);
		mapReport.put("body", messageBody);
		mapReport.put("errormessage", errorMessage);
		msg.obj = mapReport;
		msg.arg1 = resultCode;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Serialises the shared rows and the counters to importsms_states.dat in the export folder.
	 * restoreStates reads them back in exactly this order and with the same types, so the two
	 * methods have to change together. On any failure the partial file is removed.
	 */
	public void saveStates(){
		String exportFolderName = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
		File file = new File(exportFolderName, "importsms_states.dat");
		file.delete();
		final ArrayList<RawGroupSMSObject> groupmessages = MyApp.getGroupMessages();
        try {
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(groupmessages);
            output.writeObject(mSpeedPerMessage);
            output.writeObject(mFilePath);
            output.writeObject(mImportFileName);
            output.writeObject(mMessagesCount);
            output.writeObject(mTotalElapsedSeconds);
            output.writeObject(mIsSent.booleanValue());
            output.writeObject(mRecipientsCount);
            output.writeObject(mRecipientsSelectedCount);
            output.writeObject(mSentSucceed);
            output.writeObject(mSentFail);
            output.writeObject(mIsSaved.booleanValue());
            output.close();
            Log.d("ImportSMS", "mSpeedPerMessage="+mSpeedPerMessage);
            Log.d("ImportSMS", "mMessagesCount="+mMessagesCount);
            Log.d("ImportSMS", "mIsSent="+mIsSent);
            Log.d("ImportSMS", "mSentSucceed="+mSentSucceed);
            Log.d("ImportSMS", "mSentFail="+mSentFail);
            Log.d("ImportSMS", "mIsSaved="+mIsSaved);
            Log.d("ImportSMS", "save states to "+file.getAbsolutePath());
           
            // Clears the results stored under task -1, the id ReceiveTask uses for this screen's
            // sends, so the new run starts with none.
            ExcelSMSDBHelper.Shared(this).deleteTask(-1);
        } catch (Exception e){
        	e.printStackTrace();
            file.delete();
        }
	}
	public void clearStates(){
		String exportFolderName = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
		File file = new File(exportFolderName, "importsms_states.dat");
		file.delete();
	}
	/**
	 * A state file in the export folder marks a send that did not finish.
	 */
	static public Boolean needRestoreStates(Context context){
		String exportFolderName = AppSharedPrefs.getDefaultExportFolder(context);
		File file = new File(exportFolderName, "importsms_states.dat");
		if (!file.exists())
			return false;
		return true;
	}
	
    /**
     * Unregisters the license listener that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistLicenseListListener(this);
    }
    
    /**
     * Clears the footer note after an upgrade and otherwise restores the cap text; does nothing
     * when there is no footer.
     */
    @Override
    public void onLicenseChanged() {
    	if (mNoteTextView == null){
    		return;
    	}
    	if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro){
    		mNoteTextView.setText("");
    	}else{
    		String strMsg = this.getString(R.string.note_lite_limit_click_here);
    		mNoteTextView.setText( String.format(strMsg, MyApp.LITE_RECIPIENT_MAXCOUNT) );
    	}
    }
	
	/**
	 * Reads importsms_states.dat, then copies each result stored under task -1 onto its row by
	 * group and row number. The merged list replaces the shared rows. Returns false when the file
	 * is missing or any read or cast fails.
	 */
	public Boolean restoreStates(){
		String strDefaultExportFolder = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
        File stateFile = new File(strDefaultExportFolder, "importsms_states.dat");
        if (!stateFile.exists()){
        	return false;
        }

        ArrayList<RawGroupSMSObject> rawGroups = new ArrayList<RawGroupSMSObject>();

        /**restore contents**/
        FileInputStream fis;
        ObjectInputStream ois;
        try {
            fis = new FileInputStream(stateFile);
            ois = new ObjectInputStream(fis);
            rawGroups = (ArrayList<RawGroupSMSObject>) ois.readObject();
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
            Log.d("ImportSMS", "restore states ok, import filename = " + mImportFileName);
            Log.d("ImportSMS", "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d("ImportSMS", "mMessagesCount=" + mMessagesCount);
            Log.d("ImportSMS", "mIsSent=" + mIsSent);
            Log.d("ImportSMS", "mSentSucceed=" + mSentSucceed);
            Log.d("ImportSMS", "mSentFail=" + mSentFail);
            Log.d("ImportSMS", "mIsSaved=" + mIsSaved);
            
            //retrieve every send result
            List<SMSSendResultObject> results = ExcelSMSDBHelper.Shared(ImportSMSActivity.this).fetchAllSendResults(-1L);
    		if (results != null){
    			for (int i = 0; i < results.size(); i++){
    				SMSSendResultObject result = results.get(i);
    				int nGroupMessageNo = result.mGroupMessageNo;
    				int nRowNo = result.mRowNo;
    				// A stored result for a group or row that no longer exists in the restored
    				// lists is ignored.
    				if (nGroupMessageNo < rawGroups.size() && 
    				    nRowNo < rawGroups.get(nGroupMessageNo).rawContacts.size()){
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).resultCode = result.mResult;
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).serviceType = result.mServiceType;
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).serviceAccount = result.mServiceAccount;
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).sendTimeStamp = result.mSendTimeStamp; 
    				}
    			}
    		}
            
            
            if (rawGroups != null){
                MyApp.setGroupMessages(rawGroups);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return false;
	}
	
	/**
	 * Counts the SMS parts still to send and the estimated time, reporting progress to mHandler;
	 * it reuses the shared mRowNo as its row counter.
	 */
	class CalculateMessagesThread extends Thread{
		public void run(){
		    // The progress maximum is the selected count, while rows already OK or without a
		    // mobile are not advanced in the progress, so the bar can end short of its maximum.
		    mRowNum = mRecipientsSelectedCount;
    		Message msg = new Message();
            msg.what = HANDLER_CALCULATEMESSAGES_BEGIN;
            msg.arg1 = mRowNum;
            mHandler.sendMessage(msg);
            
            calMessagesCount();
            
            msg = new Message();
            msg.what = HANDLER_CALCULATEMESSAGES_END;
            mHandler.sendMessage(msg);
		}
		/**
		 * Skips rows that are already OK, unselected, or have no mobile, and stops when mStopNow
		 * is set. For each remaining row it adds divideMessage's part count for the body after
		 * placeholder substitution.
		 */
		public void calMessagesCount(){
			mMessagesCount = 0;
			mTotalElapsedSeconds = 0;
			mRowNo = 0;
			ArrayList<RawGroupSMSObject> rawGroups = MyApp.getGroupMessages();
	        for (int i = 0; i < rawGroups.size(); i++){
	        	String strMessage = rawGroups.get(i).rawMessage;
	        	String[] arrayAllTags = CommonUtil.getAllTags(strMessage);
	        	for (int j = 0; j < rawGroups.get(i).rawContacts.size(); j++){
	        		//skip sent records
	        		if (rawGroups.get(i).rawContacts.get(j).resultCode == -1){
	        			continue;
	        		}
	        		
	        		//skip unselected records
	        		if( rawGroups.get(i).rawContacts.get(j).unselected == true){
    					continue;
    				}
	        		
	        		String strMobile = rawGroups.get(i).rawContacts.get(j).mobile;
	        		if (strMobile == null || strMobile.length() == 0){
	        			continue;
	        		}
        		
	        		if (mStopNow == true){
			        	break;
			        }
			        
	        		mRowNo++;
	        		Message msg = new Message();
                    msg.what = HANDLER_CALCULATEMESSAGES;
                    msg.arg1 = mRowNo;
                    mHandler.sendMessage(msg);
	        		
	        		String strParsedMessageBody = "";
	        		for (int col = 0; col < rawGroups.get(i).columnHeaders.size(); col++){
	        			if (rawGroups.get(i).columnHeaders.get(col).equalsIgnoreCase("Message")){
	        				strParsedMessageBody = rawGroups.get(i).rawContacts.get(j).fieldValues.get(col);
	        			}
        			}
	        		String[] arrayTags;
	        		if (strParsedMessageBody.length() > 0){
	        			arrayTags = CommonUtil.getAllTags(strParsedMessageBody);
	        		}else{
	        			strParsedMessageBody = strMessage;
	        			arrayTags = arrayAllTags;
	        		}
	        		
	        		for (int k = 0; k < arrayTags.length; k++){
	        			if (rawGroups.get(i).rawDefines.size() > 0){
	        				for (int l = 0; l < rawGroups.get(i).rawDefines.size(); l++){
	        					if (CommonUtil.spaceInsensitiveCompare(rawGroups.get(i).rawDefines.get(l).label, arrayTags[k]) == 0){
	        						//has subsituted for rustom values, case insensitive
		        					String strReplaceFrom = "(?i)\\{" + arrayTags[k] + "\\}";
									String strReplaceTo = Matcher.quoteReplacement(rawGroups.get(i).rawDefines.get(l).value);
		        					strParsedMessageBody = strParsedMessageBody.replaceAll(strReplaceFrom, strReplaceTo);
	        					}
	        				}
	        			}
	        			
	        			for (int l = 0; l < rawGroups.get(i).columnHeaders.size(); l++){
	        				if (CommonUtil.spaceInsensitiveCompare(rawGroups.get(i).columnHeaders.get(l), arrayTags[k]) == 0){
	        					//has subsituted for field values
	        					String strReplaceFrom = "(?i)\\{" + arrayTags[k] +  "\\}";
	        					String strReplaceTo = Matcher.quoteReplacement( rawGroups.get(i).rawContacts.get(j).fieldValues.get(l));
	        					strParsedMessageBody = strParsedMessageBody.replaceAll(strReplaceFrom, strReplaceTo); //case insensitive
	        				}
	        			}
	        		}

	        		SmsManager smsmgr = SmsManager.getDefault();
		        	ArrayList<String> list = smsmgr.divideMessage(strParsedMessageBody);
		        	mMessagesCount += list.size();
	        	}
	        }//end of groups
	        
	        // Example: speed 1.5 s and 10 parts give 1500 ms per part and 15 s in total. Adding
	        // 0.9 before truncating raises any fraction above 0.1, so 15.2 s becomes 16.
	        double fSpeedPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(ImportSMSActivity.this);
	        mSpeedPerMessage = (int)(1000.0 * fSpeedPerMessage + 0.9);
	        mTotalElapsedSeconds = (int)(mMessagesCount * fSpeedPerMessage + 0.9);
		}
	}
	
	/**
	 * NanoHTTPD server on port 8081 that serves an upload form and accepts a multipart POST to
	 * /upload. serve runs on the server's own threads, so its results reach the activity through
	 * mHandler.
	 */
	private class MyHTTPD extends NanoHTTPD {
		private static final String TAG = "MyHTTPD";

		public MyHTTPD() throws IOException {
			super(8081);
		}
		
		@Override
		public Response serve(IHTTPSession session) {
			String msg = "";
			Collections.unmodifiableMap(session.getHeaders());
			String uri = session.getUri();
			Log.d(TAG, "uri=" + uri);
			final String mime = "text/html";
			
			WifiManager wifiMan = (WifiManager)ImportSMSActivity.this.getApplicationContext().getSystemService(
			          Context.WIFI_SERVICE);
			    WifiInfo wifiInf = wifiMan.getConnectionInfo();
			    int ipAddress = wifiInf.getIpAddress();
			    String ipaddr = String.format(
			            "http://%d.%d.%d.%d:%d",
			            (ipAddress & 0xff),
			            (ipAddress >> 8 & 0xff),
			            (ipAddress >> 16 & 0xff),
			            (ipAddress >> 24 & 0xff),
			            8081);
			    

			// Any other path gets the form page, and the form posts to "upload".
			if ( uri.equalsIgnoreCase("/upload") ) {
				Boolean bUploadOK = false;
				Map<String, String> files = new HashMap<String, String>();
				try {
					// parseBody stores each uploaded file in a temporary file and fills files with
					// field name to temporary path; getParms gives the file name the browser sent
					// for the same field.
					session.parseBody(files);
					for(String key : files.keySet()){
						String strOrigFilename = session.getParms().get(key);
						String fsFilename = files.get(key);
			            Log.d(TAG, "origFileName=" + strOrigFilename);
			            Log.d(TAG, "fsFileName=" + fsFilename);
			            
			            String strDefaultExportFolder = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
			            File uploadFile = new File(strDefaultExportFolder);
			            
			            //keep only the file name so the upload stays inside the export folder
			            if (strOrigFilename != null){
			            	strOrigFilename = new File(strOrigFilename).getName();
			            }
			            // A free name is chosen, so an existing file with the same name is kept.
			            strOrigFilename = CommonUtil.ununsedFileNameInPath(strOrigFilename, uploadFile);
			            //the send states files live in this folder, so no upload may take their names
			            if (strOrigFilename.endsWith("_states.dat")) {
			            	continue;
			            }
			            uploadFile = new File(uploadFile, strOrigFilename);
			            uploadFile.delete();
			            
			            // Each file that is copied posts its own import message to the main
			            // thread.
			            if ( CommonUtil.copyFile(fsFilename, uploadFile.getAbsolutePath())) {
			            	bUploadOK = true;
			            	//import messages to sms
			            	Message message = new Message();
			    			message.what = HANDLER_WIFI_UPLOAD_FILE;
			    			message.obj = uploadFile.getAbsolutePath();
			    			mHandler.sendMessage(message);
			            }
					}
				} catch(IOException ioe) {
					ioe.printStackTrace();
				} catch(ResponseException re) {
					re.printStackTrace();
				}
				// The success page links back to the form address; when no file was stored, the
				// page shows an invalid-name note and the address to retry.
				if (bUploadOK){
					String strUploadOKMsg = ImportSMSActivity.this.getString(R.string.wifi_upload_ok);
					strUploadOKMsg = String.format(strUploadOKMsg, Build.MODEL);
					String strHomeHint = "Home";
					String strHomeLink = String.format("<A href=\"%s\">%s</A>", ipaddr, strHomeHint);
					msg = "<html><head><meta http-equiv='content-type' content='" + mime + "; charset=UTF-8'/>" + 
				"<title>Import Contacts</title>" + 
			     "</head><body>" +
				"<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >"+
				"<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:blue\">" +
				strUploadOKMsg + "</td>" + 
				"<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:black\">" +
				strHomeLink + 
				"</td>" +
				"</table>" +
			     "</body></html>";
				return new Response(msg );
				}
				
				String strInvalidFilenameMsg = ImportSMSActivity.this.getString(R.string.wifi_upload_invalid_filename);
				String strRetryMsg = ImportSMSActivity.this.getString(R.string.wifi_upload_retry);
				strRetryMsg = String.format(strRetryMsg, ipaddr);
				String strInvalidFilenameTableRows = "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:red\">" +
						strInvalidFilenameMsg + "</td><tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" +
						   strRetryMsg + "</td></table>";
				msg = "<html><head><meta http-equiv='content-type' content='" + mime + "; charset=UTF-8'/>" +
					     "<title>Import Contacts</title>" +
					     "</head><body>" +
						"<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
						strInvalidFilenameTableRows +
					     "</body></html>";
				return new Response(msg );
				
			}
			// Form page with one file field posting multipart data to "upload"; the submit label
			// comes from the app's resources.
			String strUploadIntro = ImportSMSActivity.this.getString(R.string.wifi_upload_note);
			String strSubmitForm = "<input type='file' name='file' size=40> <br> <br> <input type='submit' name='Submit' value='%s'>";
			strSubmitForm = String.format(strSubmitForm, ImportSMSActivity.this.getString(R.string.tab_import));
			msg = "<html><head><meta http-equiv='content-type' content='" + mime + "; charset=UTF-8'/>" + 
					     "<title>Import Contacts</title>" +
					"</head><body>" +
					 "<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >"+
					 "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" +
					 strUploadIntro + "</td><tr><td align=\"center\"><form name='form' method='post' action='upload' enctype='multipart/form-data'>" +
					 strSubmitForm +
					 "</td></table></body></html>";
			return new Response(msg );
		} //end of serving
		
		@SuppressWarnings({"deprecation", "unused" })
		private Response createResponse(Response.Status status, String mimeType, String content) {
        Response res = new Response(status, mimeType, content);
        res.addHeader("Accept-Ranges", "bytes");
			return res;
		}
	} //end of MyHTTPD

	/**
	 * Writes the shared rows to an .xls file through the native writer in one of three modes the
	 * caller sets: result save, full source save, or part save of the selected rows.
	 */
	class SaveThread extends Thread {
		
		/**
		 * Pads the current row with empty cells from column From up to To - 1, so every row
		 * reaches mColNum cells.
		 */
		public void appendEmptyColumns(int From, int To) {
			for (int col = From; col < To; col++) {
				xlsFunc.genExcelFileARowCell((int) mColNum, col, "unicode", "");
			}			
		}
		// Writes all group messages and their send results to an Excel file
		public int genSMSResult() {
			int returnValue;
			String propName, propValue;
	
			// The first pass sizes the sheet. Each group takes 5 label and header rows, plus its
			// rows (all of them, or only the selected ones), plus its Define entries and their
			// label row; the width is the widest header list. Example: 10 rows with 7 selected and
			// 2 defines give 5 + 7 + 3 = 15 rows in a selected-only save.
			mRowNum = 0;
			mColNum = 0;

			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			
			String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this);
			if(mobileColumnTitle == null) mobileColumnTitle = "Mobile";
			// 第一次遍历，统计行列数量，
			boolean SendResultColumnExisted = false;
			boolean DeliveryResultColumnExisted = false;
			for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
				// group rows
				if (mSaveAll) {
					mRowNum += groupMessageArray.get(groupMessageIndex).rawContacts.size() + 5; // include 5 rows: Subject, Message, EmailMessage, To, column header
				} else {
					mRowNum += 5; // include 5 rows: Subject, Message, EmailMessage, To, column header
					for (int contactIndex = 0; contactIndex < groupMessageArray.get(groupMessageIndex).rawContacts.size(); contactIndex++) {
						if (!groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).unselected) {
							mRowNum++;
						}
					}
				}

				if (groupMessageArray.get(groupMessageIndex).rawDefines != null && groupMessageArray.get(groupMessageIndex).rawDefines.size() > 0) {
					mRowNum += groupMessageArray.get(groupMessageIndex).rawDefines.size() + 1;
				}

				// column
				for (int colIndex = 0; colIndex < groupMessageArray.get(groupMessageIndex).columnHeaders.size(); colIndex++) {
					String colName = groupMessageArray.get(groupMessageIndex).columnHeaders.get(colIndex);
					if (colName.equalsIgnoreCase("SendResult")) SendResultColumnExisted = true;
					if (colName.equalsIgnoreCase("DeliveryResult")) DeliveryResultColumnExisted = true;
					
				}
				if (groupMessageArray.get(groupMessageIndex).columnHeaders.size() > mColNum) {
					mColNum = groupMessageArray.get(groupMessageIndex).columnHeaders.size();
				}

			}
			
			// Result saves add 8 result columns and a DeliveryResult column to every group's
			// header list in place, unless the headers already have them, as in a reloaded result
			// file. The cell switch below matches these added names.
			if(!mSaveSource) {
				if(!SendResultColumnExisted) {
					mColNum += 8; // 8 columns: SIM, SendResult, ResultCode, ResultMessage, SendPlugin, SendTimeStamp, SendEmailResult, SendEmailResultMessage
					for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SIM");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendResult");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("ResultCode");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("ResultMessage");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendPlugin");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendTimeStamp");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendEmailResult");
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("SendEmailResultMessage");
					}					
				}
				if(!DeliveryResultColumnExisted) {
					mColNum += 1;
					for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
						groupMessageArray.get(groupMessageIndex).columnHeaders.add("DeliveryResult");
					}					
				}
			}

			mRowNo = 0;
			File xlsFile;
			if(!mSaveSource) {
				xlsFile = new File(mFilePath, mSendResultFileName);
			} else {
				xlsFile = new File(mFilePath, mFileName);
			}
			// A nonzero code from opening the file stops the save before any row is written, and
			// run reports it as a failure.
			returnValue = xlsFunc.genExcelFileBegin(xlsFile.getAbsolutePath(), mRowNum, mColNum);

			if (returnValue != 0)
				return returnValue;
			int importCount = 0;
			for (int groupMessageIndex = 0; groupMessageIndex < groupMessageArray.size(); groupMessageIndex++) {
				// define
				if (groupMessageArray.get(groupMessageIndex).rawDefines != null && groupMessageArray.get(groupMessageIndex).rawDefines.size() > 0) {
					// header row "Define", then one row per label and value
					xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "Define");
					appendEmptyColumns(1, mColNum);

					// content
					for (int defineIndex = 0; defineIndex < groupMessageArray.get(groupMessageIndex).rawDefines.size(); defineIndex++) {
						// Column 0 stays empty for define entries, which is how both loaders
						// recognise entry rows.
						xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "");
						propName = groupMessageArray.get(groupMessageIndex).rawDefines.get(defineIndex).label;
						xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", propName);

						propValue = groupMessageArray.get(groupMessageIndex).rawDefines.get(defineIndex).value;
						xlsFunc.genExcelFileARowCell((int) mColNum, 2, "unicode", propValue);

						appendEmptyColumns(3, mColNum);

					}
				}

				// Subject
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "Subject");
				String rawSubject = groupMessageArray.get(groupMessageIndex).rawSubject;
				xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", rawSubject);
				appendEmptyColumns(2, mColNum);
				
				// Message
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "Message");
				String rawMessage = groupMessageArray.get(groupMessageIndex).rawMessage;
				xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", rawMessage);
				appendEmptyColumns(2, mColNum);

				// EmailMessage
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "EmailMessage");
				// A blank email text is written as the SMS text, so reloading the file gives both
				// the same text.
				String rawEmailMessage = groupMessageArray.get(groupMessageIndex).rawEmailMessage;
				if(rawEmailMessage.trim().length() == 0) {
					rawEmailMessage = groupMessageArray.get(groupMessageIndex).rawMessage;
				}
				xlsFunc.genExcelFileARowCell((int) mColNum, 1, "unicode", rawEmailMessage);
				appendEmptyColumns(2, mColNum);
				

				// To
				xlsFunc.genExcelFileARowCell((int) mColNum, 0, "unicode", "To");
				appendEmptyColumns(1, mColNum);

				// Header
				int colIndex = 0;
				for (colIndex = 0; colIndex < groupMessageArray.get(groupMessageIndex).columnHeaders.size(); colIndex++) {
					String colName = groupMessageArray.get(groupMessageIndex).columnHeaders.get(colIndex);
					xlsFunc.genExcelFileARowCell((int) mColNum, colIndex, "unicode", colName);
				}
				appendEmptyColumns(colIndex, mColNum);

				// content
				for (int contactIndex = 0; contactIndex < groupMessageArray.get(groupMessageIndex).rawContacts.size(); contactIndex++) {
					// Unselected rows are written only in a full save.
					if (mSaveAll || !groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).unselected) {
						String fieldString = "";
						for (colIndex = 0; colIndex < groupMessageArray.get(groupMessageIndex).columnHeaders.size(); colIndex++) {
							String colName = groupMessageArray.get(groupMessageIndex).columnHeaders.get(colIndex);
							fieldString = "";
							// Result columns are filled from the row's send data in result saves
							// and left blank in source saves; SendEmailResult and
							// SendEmailResultMessage are filled in both kinds of save.
							if (colName.equalsIgnoreCase("SIM")) {
								if(!mSaveSource) {
									int sim = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).simSlot;
									if(sim != 0)
										fieldString = String.format(Locale.US, "%d", sim);
									else
										fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendResult")) {
								if(!mSaveSource) {
									int returnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).resultCode;
									// -1 is written as OK and 0 as Unsent. Every other code,
									// including 97, 98 and 99, is written as Failed, which a later
									// import reads back as resultCode 1.
									if (returnCode == -1)
										fieldString = "OK";
									else if (returnCode == 0)
										fieldString = "Unsent";
									else
										fieldString = "Failed";
								}
							} else if (colName.equalsIgnoreCase("ResultCode")) {
								if(!mSaveSource) {
									int returnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).resultCode;
									if (returnCode == -1 || returnCode == 0)
										fieldString = "";
									else
										fieldString = String.format(Locale.US, "%d", returnCode);
								}
							} else if (colName.equalsIgnoreCase("ResultMessage")) {
								if(!mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).resultMessage;
									if (fieldString == null)
										fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendPlugin")) {
								if(!mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).serviceAccount;
									if (fieldString == null)
										fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendTimeStamp")) {
								if(!mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).sendTimeStamp;
									if (fieldString == null)
										fieldString = "";
								}
							} else if(colName.equalsIgnoreCase("DeliveryResult")) {
								if(!mSaveSource) {
									int deliveryReturnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).deliveryResultCode;
									if(deliveryReturnCode == -1) 
										fieldString = "OK";
									else if(deliveryReturnCode == 0)
										fieldString = "Undeliveried";
									else
										fieldString = "Failed";
									// Without wait-for-delivery the column is left blank.
									if(!AppSharedPrefs.getSentSMSWaitForDelivery(ImportSMSActivity.this)) {
										fieldString = "";
									}
								}
							} else if (colName.equalsIgnoreCase("SendEmailResult")) {
								int sendEmailReturnCode = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).sendEmailResultCode;
								if (sendEmailReturnCode == -1)
									fieldString = "OK";
								else if (sendEmailReturnCode == 0)
									fieldString = "Unsent";
								else
									fieldString = String.format(Locale.US, "Failed(%d)", sendEmailReturnCode);	
								
								String emailAddress = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).emailaddress;
								if(emailAddress == null) {
									emailAddress = "";
								}
								// Rows without an email address get a blank mail result.
								if(emailAddress.length() == 0) {
									fieldString = "";
								}
							} else if (colName.equalsIgnoreCase("SendEmailResultMessage")) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).sendEmailResultMessage;
									if (fieldString == null)
										fieldString = "";
							} else {
								// The configured mobile column gets the row's own number. A cell
								// holding two numbers became two rows that share fieldValues, and
								// each written row shows only its own number.
								if(colName.equalsIgnoreCase(mobileColumnTitle) && !mSaveSource) {
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).mobile;
									if (fieldString == null)
										fieldString = "";
								} else {
									// Any other column copies the imported value at the same
									// index; the added result columns have no such value and are
									// handled by the branches above.
									fieldString = groupMessageArray.get(groupMessageIndex).rawContacts.get(contactIndex).fieldValues.get(colIndex);
								}
							}
							
							
							xlsFunc.genExcelFileARowCell((int) mColNum, colIndex, "unicode", fieldString);
						}
						appendEmptyColumns(colIndex, mColNum);

						Message message = new Message();
						message.what = HANDLER_SAVERESULT;
						// Counts written rows; the handler has no case for this message.
						message.arg1 = importCount++;
						mHandler.sendMessage(message);
					}
				}

			}
			xlsFunc.genExcelFileEnd();
			
			return 0;

		}

		/**
		 * Runs genSMSResult only when AccessSemaphore.canAccess allows it, between beginAccess and
		 * endAccess, as SendThread does, and reports success or failure with the file name.
		 */
		@Override
		public void run() {
			AccessSemaphore semaphore = new AccessSemaphore();
			if(!semaphore.canAccess()) {
				Message msg = new Message();
				msg.what = HANDLER_ERROR;
				msg.obj = getString(R.string.fail_wait_for_sending_sms);
				mHandler.sendMessage(msg);
				return;
			}
			semaphore.beginAccess();
			Log.d("ImportSMS", "begin Semaphore Access SaveThread");
			
			Message message = new Message();
			message.what = HANDLER_SAVERESULT_BEGIN;
			mHandler.sendMessage(message);

			int returnCode = -1;
			returnCode = genSMSResult();
			semaphore.endAccess();
			Log.d("ImportSMS", "end Semaphore Access SaveThread");
			if (returnCode != 0) {
				message = new Message();
				message.what = HANDLER_ERROR;
				String format = getString(R.string.gen_file_fail);
				if(!mSaveSource) {
					message.obj = String.format(format, mSendResultFileName);					
				} else {
					message.obj = String.format(format, mFileName);
				}
				mHandler.sendMessage(message);
			} else {
				message = new Message();
				message.what = HANDLER_SAVERESULT_END;
				String format = getString(R.string.gen_file_succeed);
				if(!mSaveSource) {
					message.obj = String.format(format, mSendResultFileName);
				} else {
					message.obj = String.format(format, mFileName);
				}
				mHandler.sendMessage(message);
			}
		}


	}

	/**
	 * Sends every selected row in order, one at a time. It paces by mSpeedPerMessage and waits for
	 * each SMS result broadcast before moving to the next row.
	 */
	class SendThread extends Thread {
		/**
		 * Sleeps for the given milliseconds; an interrupt ends the sleep early but does not stop
		 * the thread.
		 */
		private int doSomeWork(int calcTime) {
        	// Delay here.
			try {
				Thread.sleep(calcTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}

		private int getNeedToSendCount() {
			
			int count = 0;
			
			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			for (int i = 0; i < groupMessageArray.size(); i++) {
				for(int j = 0; j < groupMessageArray.get(i).rawContacts.size(); j++) {
					if(groupMessageArray.get(i).rawContacts.get(j).resultCode != -1 && !groupMessageArray.get(i).rawContacts.get(j).unselected) {
						count ++;
					}
				}
			}
			
			return count;
		}
		
		/**
		 * Counts rows with code 0 and no send timestamp; this includes each row already sent whose
		 * sent broadcast has not yet been handled.
		 */
		private int getUnsentCount() {
			
			int count = 0;
			
			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			for (int i = 0; i < groupMessageArray.size(); i++) {
				for(int j = 0; j < groupMessageArray.get(i).rawContacts.size(); j++) {
					if(groupMessageArray.get(i).rawContacts.get(j).resultCode == 0) { 
						if(groupMessageArray.get(i).rawContacts.get(j).sendTimeStamp == null) {
							count ++;
						}
					}
				}
			}
			
			return count;
		}

		/**
		 * Counts rows reported sent (-1) whose delivery code and delivery timestamp are still
		 * unset.
		 */
		private int getUndeliveriedCount() {
			
			int count = 0;
			
			ArrayList<RawGroupSMSObject> groupMessageArray = MyApp.getGroupMessages();
			for (int i = 0; i < groupMessageArray.size(); i++) {
				for(int j = 0; j < groupMessageArray.get(i).rawContacts.size(); j++) {
					if(groupMessageArray.get(i).rawContacts.get(j).resultCode == -1) { 
						if(groupMessageArray.get(i).rawContacts.get(j).deliveryResultCode == 0 && groupMessageArray.get(i).rawContacts.get(j).deliveryTimeStamp == null) {
							count ++;
						}
					}
				}
			}
			
			return count;
		}

		@Override
		public void run(){
			// Sent broadcast: the messageNo and contactNo extras use the same keys SendThread puts
			// in its user map, and rows out of range are ignored. The row update runs in
			// ReceiveTask, off the main thread.
			mBroadcast = new BroadcastReceiver () {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			    	int messageNo = intent.getIntExtra("messageNo", 0);
			    	int contactNo = intent.getIntExtra("contactNo", 0);
			    	// getResultCode is the broadcast's result; -1 is the platform's success value
			    	// for a sent SMS.
			    	int resultCode = getResultCode();
			    	ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");

					if (messageNo >= groupMessages.size()) {
						return;
					}
					if (contactNo >= groupMessages.get(messageNo).rawContacts.size()) {
						return;
					}

					String phoneNumber = groupMessages.get(messageNo).rawContacts.get(contactNo).mobile;

					String message = intent.getStringExtra("message");
					int errorCode = 0;
					try {
						// getExtras can return null, so the read is guarded and 0 is the fallback.
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch (Exception ex) {

					}

					new ReceiveTask(messageNo, contactNo, resultCode, errorCode, errorMessage, phoneNumber, message).execute();
			    }
			};

			mDeliveryBroadcast = new BroadcastReceiver () {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			    	int messageNo = intent.getIntExtra("messageNo", 0);
			    	int contactNo = intent.getIntExtra("contactNo", 0);
			    	int resultCode = getResultCode();
			    	ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");

					if (messageNo >= groupMessages.size()) {
						return;
					}
					if (contactNo >= groupMessages.get(messageNo).rawContacts.size()) {
						return;
					}

					int errorCode = 0;
					try {
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch (Exception ex) {
					}

					new DeliveryTask(messageNo, contactNo, resultCode, errorCode, errorMessage).execute();
			    }
			};

			// Same gate as SaveThread; when access is refused, the ERROR case in the handler
			// releases mSendThreadEnd again.
			AccessSemaphore accessSemaphore = new AccessSemaphore();
			if (!accessSemaphore.canAccess()) {
				Message msg = new Message();
		        msg.what = HANDLER_ERROR;
		        msg.obj = getString(R.string.fail_wait_for_sending_sms);
		        mHandler.sendMessage(msg);
				return;
			}
			accessSemaphore.beginAccess();

			Log.d("ImportSMS", "begin Semaphore Access SendThread");

			Message msg = new Message();
	        msg.what = HANDLER_SENDSMS_BEGIN;
	        msg.arg1 = mRecipientsSelectedCount;
	        mHandler.sendMessage(msg);

	        // The state file is written before anything is sent, so a run that dies midway can be
	        // resumed by onResume.
	        saveStates();

	        // Counters restart at zero; rows already OK are counted again as the loop passes them.
	        mSentSucceed = 0;
      		mSentFail = 0;
	        mCanSendNext = true;

			ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(ImportSMSActivity.this);
			db.deleteSMSTimeStampADayAgo();

			mAppsCategory = CommonUtil.getPluginAppsCategory(ImportSMSActivity.this);
			mCurrentAppId = 0;

			int waitSendSMSResultTime = CommonUtil.getSMSOutgoingCheckMaxCount(ImportSMSActivity.this);

			mSendServiceConnection = null;
			mSendService = null;

			// Per-part delay in milliseconds, as computed by CalculateMessagesThread or
			// exceedOutgoingLimit.
			int interval = mSpeedPerMessage;

      		messageService = new MessageService(ImportSMSActivity.this);
      		messageService.setMessageSentBoardcast(mBroadcast);
      		Boolean enableDeliveryReport = false;
      		if (AppSharedPrefs.getSentSMSWaitForDelivery(ImportSMSActivity.this)) {
      			messageService.setMessageDeliveryBoardcast(mDeliveryBroadcast);
      			enableDeliveryReport = true;
      		}

			if (true) {
				Log.d("ImportSMS", "Enable Carrier");
				// The device's own SMS account, with id "0", is added only with write-SMS
				// permission and is made the default.
				if (MyApp.has_write_sms_permission) {
					MessageServiceAccountCarrier account = new MessageServiceAccountCarrier(ImportSMSActivity.this, 0, "0", waitSendSMSResultTime);
					account.setDefault(true);
					account.setReceiveDelivery(enableDeliveryReport);
					messageService.addServiceAccount(account);
				}

				// Plugin accounts get the ids "1", "2" and so on from their index in
				// mAppsCategory.
				for (int i = 1; i < mAppsCategory.length; i++) {
					if (mAppsCategory[i] != null || i == 0) {
						MessageServiceAccountCarrier account = new MessageServiceAccountCarrier(ImportSMSActivity.this, 0, String.format(Locale.US, "%d", i), waitSendSMSResultTime);
						account.setCategory(mAppsCategory[i]);
						account.setReceiveDelivery(enableDeliveryReport);
						messageService.addServiceAccount(account);
					}
				}
			}

      		messageService.start();

			mSendNo = 0;
			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();

			SAKeyStore ks = new SAKeyStore();

			Boolean enableEmail = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);

			////////////////////////////////////////////////
			List<Integer> simSubscriptionIds = new ArrayList<Integer>();
			Boolean canSetSystemSmsManagerSimId = false;

			// SIM choice needs more than one active subscription, API 22 or later, and
			// is_google_play_version set to false.
			if (!MyApp.is_google_play_version && Build.VERSION.SDK_INT >= 22) {
				SubscriptionManager subscriptionManager = SubscriptionManager.from(ImportSMSActivity.this);
				List<SubscriptionInfo> subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();
				if (subscriptionList != null && subscriptionList.size() > 1) {
					canSetSystemSmsManagerSimId = true;
					for (int i = 0; i < subscriptionList.size(); i++) {
						SubscriptionInfo subscriptionInfo = subscriptionList.get(i);
						simSubscriptionIds.add(subscriptionInfo.getSubscriptionId());
					}
				}
			}

			// 0 = default SIM, -1 = random SIM, 1/2 = fixed SIM slot
			int useSimSlotId = 0;
			if (canSetSystemSmsManagerSimId) {
				String simslot = AppSharedPrefs.getSimSlotOption(ImportSMSActivity.this);
				if (simslot.compareToIgnoreCase("default") == 0) {
					useSimSlotId = 0;
				}
				else if (simslot.compareToIgnoreCase("random") == 0) {
					useSimSlotId = -1;
				}
				else if (simslot.compareToIgnoreCase("1") == 0) {
					useSimSlotId = 1;
				}
				else if (simslot.compareToIgnoreCase("2") == 0) {
					useSimSlotId = 2;
				}
			}

			Random implicitRandom = new Random();
			////////////////////////////////////////////////
			for (int i = 0; i < groupMessages.size() && mStopNow == false; i++) {
				// Both loops check mStopNow, so a cancel takes effect at the next row.
				for (int j = 0; j < groupMessages.get(i).rawContacts.size() && mStopNow == false; j++) {
					if (groupMessages.get(i).rawContacts.get(j).unselected)
						continue;

					// Counts every selected row reached, including rows skipped as already OK, so
					// the progress bar reaches the selected count.
					mSendNo++;

					//skip oK message
					if (groupMessages.get(i).rawContacts.get(j).resultCode == -1) {
						mSentSucceed++;
						continue;
					}
					// Resetting the code to 0 with no timestamp marks the row as in flight, which
					// getUnsentCount relies on.
					groupMessages.get(i).rawContacts.get(j).resultCode = 0;
					groupMessages.get(i).rawContacts.get(j).sendTimeStamp = null;

					String message = "";
					String emailMessage = "";
					String emailSubject = "";
					// Per-row Message and EmailMessage columns override the group texts; when a
					// header appears more than once, the last match wins.
					for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
						String header = groupMessages.get(i).columnHeaders.get(k);
						if (header.equalsIgnoreCase("Message")) {
							message = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
						if (header.equalsIgnoreCase("EmailMessage")) {
							emailMessage = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
					}

					String sourceBody = message;
					if (sourceBody.length() <= 0) {
						sourceBody = new String(groupMessages.get(i).rawMessage);
					}

					String[] allTags = CommonUtil.getAllTags(sourceBody);
					for (int k = 0; k < allTags.length; k++) {

						if (groupMessages.get(i).rawDefines.size() > 0) {
							for (int l = 0; l < groupMessages.get(i).rawDefines.size(); l++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(l).label, allTags[k]) == 0) {
									sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
											Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(l).value));

								}
							}
						}

						for (int l = 0; l < groupMessages.get(i).columnHeaders.size(); l++) {
							if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(l), allTags[k]) == 0) {
								sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
										Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
							}
						}
					}
					// smsBody is also stored in mMessageBody, which the duplicate check and the
					// mail fallback read.
					String smsBody = sourceBody;
					mMessageBody = smsBody;
					//////////////////////////////////////////////////////////////////
					sourceBody = emailMessage;
					if (sourceBody.length() <= 0) {
						sourceBody = new String(groupMessages.get(i).rawEmailMessage);
					}

					// A blank email text reuses the substituted SMS body.
					if (sourceBody.trim().length() == 0) {
						sourceBody = mMessageBody;
					}
					else {
						allTags = CommonUtil.getAllTags(sourceBody);
						for (int k = 0; k < allTags.length; k++) {

							if (groupMessages.get(i).rawDefines.size() > 0) {
								for (int l = 0; l < groupMessages.get(i).rawDefines.size(); l++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(l).label, allTags[k]) == 0) {
										sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
												Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(l).value));
									}
								}
							}

							for (int l = 0; l < groupMessages.get(i).columnHeaders.size(); l++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(l), allTags[k]) == 0) {
									sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
											Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
								}
							}
						}
					}

					mEmailBody = sourceBody;
					//////////////////////////////////////////////////////////////////
					sourceBody = groupMessages.get(i).rawSubject;
					// Mail for a group without a subject is sent with the subject "New message".
					if (sourceBody == null || sourceBody.length() == 0) {
						sourceBody = "New message";
					}
					else {
						sourceBody = new String(sourceBody);
						for (int k = 0; k < allTags.length; k++) {
							if (groupMessages.get(i).rawDefines.size() > 0) {
								for (int l = 0; l < groupMessages.get(i).rawDefines.size(); l++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(l).label, allTags[k]) == 0) {
										sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
												Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(l).value));
									}
								}
							}

							for (int l = 0; l < groupMessages.get(i).columnHeaders.size(); l++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(l), allTags[k]) == 0) {
									sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
											Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
								}
							}
						}
					}
					emailSubject = sourceBody;
					//////////////////////////////////////////////////////////////////
					Boolean sentSMSSuc = false;
					Boolean sentEmailSuc = false;

					int resultCode = 0;
					String errorMessage = "";

					mMessagePhoneNumber = groupMessages.get(i).rawContacts.get(j).mobile;

					mCanSendNext = false;
					mCurrentI = i;
					mCurrentJ = j;
					// sentSMSSuc means the row has a mobile and took the SMS path, whatever the
					// outcome. Mail therefore counts toward the totals only for rows without a
					// mobile.
					if (mMessagePhoneNumber != null && mMessagePhoneNumber.length() > 0) {
						sentSMSSuc = true;

						//Use Message History
						if (AppSharedPrefs.getSentSMSCheckDuplicates(ImportSMSActivity.this)) {
							// With duplicate checking on, a number and body already recorded by
							// sentSMS_Add are not sent again; the row gets code 99.
							if (db.sentSMS_Exist(mMessagePhoneNumber, mMessageBody)) {
								mCanSendNext = true;
								groupMessages.get(i).rawContacts.get(j).resultCode = 99;
								groupMessages.get(i).rawContacts.get(j).resultMessage = "Duplicated";
								String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
								mSentFail++;
								notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
								Log.d("ExcelSMS", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
								continue;
							}
						}

						// Numbers for which isDNCNumber returns true get code 98 and are not sent.
						if (db.isDNCNumber(mMessagePhoneNumber)) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = 98;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "Blocked";
							String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
							mSentFail++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							continue;
						}

					int simslot = 0;
					// Example: with the random option, nextInt(2) + 1 gives slot 1 or 2, and slot
					// 2 selects simSubscriptionIds.get(1).
					if (useSimSlotId == -1) {
						simslot = implicitRandom.nextInt(2) + 1;
					}
					else if (useSimSlotId > 0) {
						simslot = useSimSlotId;
					}

					groupMessages.get(i).rawContacts.get(j).simSlot = simslot;

					// The row coordinates travel with the message so the result broadcasts can
					// find the row again.
					Map<String, Object> user = new HashMap<String, Object>();
					user.put("messageNo", i);
					user.put("contactNo", j);
					user.put("message", smsBody);
					if (simslot > 0) {
						simslot = simslot - 1;
						user.put("simSubscriptionId", simSubscriptionIds.get(simslot));
					}

					// A false return is an immediate failure; its code and text come from the
					// service's last error.
					Boolean simsending = messageService.sendMessage(mMessagePhoneNumber, smsBody, user);
					MessageServiceAccount currentAccount = messageService.getCurrentAccount();
					if (currentAccount != null) {
						groupMessages.get(i).rawContacts.get(j).serviceType = String.format(Locale.US, "%d", currentAccount.getAccountType());
						groupMessages.get(i).rawContacts.get(j).serviceAccount = currentAccount.getAccount();
					}

					if (!simsending) {
						mCanSendNext = true;

						groupMessages.get(i).rawContacts.get(j).resultCode = messageService.getLastErrorCode();
						groupMessages.get(i).rawContacts.get(j).resultMessage = messageService.getLastError();

            					String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
						mSentFail++;
						notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
						Log.d("ExcelSMS", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
					}
					}
					else {
						mCanSendNext = true;
					}

					//////////////////////////////////////////////////////////////////
					String mailAddress = groupMessages.get(i).rawContacts.get(j).emailaddress;
					if (mailAddress == null)
						mailAddress = "";

					mailAddress = mailAddress.trim();
					// A row that already has a mail result from a previous run is not mailed
					// again. It is only counted, and only when it has no mobile.
					if (groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0)
					{
						sentEmailSuc = true;
						if (!sentSMSSuc) {
							if (groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1)
								mSentSucceed++;
							else
								mSentFail++;
						}
					}

					if (groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == 0) {
						if (mailAddress.length() > 0 && enableEmail) {
							sentEmailSuc = true;
							String username = AppSharedPrefs.getMailAccountUserName(ImportSMSActivity.this);
							String password = AppSharedPrefs.getMailAccountPassword(ImportSMSActivity.this);
							resultCode = 0;
							String srcPassword = "";

							if (username.length() == 0 || password.length() == 0) {
								resultCode = 1;
								errorMessage = "Empty username or password";
							}
							else {
								try {
									// The stored password is encrypted; a decryption failure is
									// recorded as mail code 2.
									srcPassword = ks.decryptString("key_mailpassword", password, ImportSMSActivity.this);
								} catch (Exception e) {
									resultCode = 2;
									errorMessage = "Failed to decrypt password";
									srcPassword = "";
									e.printStackTrace();
								}

							}

							if (srcPassword == null) {
								resultCode = 2;
								errorMessage = "empty password";
							}

							if (resultCode == 0) {
								SAMail mail = new SAMail(username, srcPassword);

								// Account type 0 uses the mail library's default host. Types 1 and
								// 2 set fixed hosts, and any other type uses the configured host,
								// port, SSL and TLS settings.
								int defaultHost = AppSharedPrefs.getMailAccountType(ImportSMSActivity.this);
								if (defaultHost == 0) {
									mail.setFrom(username);
								}
								else if (defaultHost == 1) {
									mail.setHost("smtp-mail.outlook.com");
									mail.setPort("587");
									mail.setFrom(username);
									mail.setEnableSSL(false);
								}
								else if (defaultHost == 2) {
									mail.setHost("smtp.sendgrid.net");
									username = AppSharedPrefs.getMailAccountMailAddress(ImportSMSActivity.this);
									if (username == null) {
										username = AppSharedPrefs.getMailAccountUserName(ImportSMSActivity.this);
									}
									mail.setFrom(username);
								}
								else {
									String hostname = AppSharedPrefs.getMailAccountHostName(ImportSMSActivity.this);
									int port = AppSharedPrefs.getMailAccountPort(ImportSMSActivity.this);
									username = AppSharedPrefs.getMailAccountMailAddress(ImportSMSActivity.this);
									if (username == null) {
										username = AppSharedPrefs.getMailAccountUserName(ImportSMSActivity.this);
									}
									Boolean enableSSL = AppSharedPrefs.getMailAccountEnableSSL(ImportSMSActivity.this);
									Boolean enableTLS = AppSharedPrefs.getMailAccountEnableTLS(ImportSMSActivity.this);

									if (hostname == null || hostname.length() == 0 || port == 0) {
										resultCode = 1;
										errorMessage = "Empty hostname or port";
									}
									else {
										mail.setHost(hostname);
										mail.setPort(String.format(Locale.US, "%d", port));
										mail.setFrom(username);
										mail.setEnableSSL(enableSSL);
										mail.setEnableTLS(enableTLS);
									}
								}

								if (resultCode == 0) {
									// Several addresses joined with newlines during import become
									// separate recipients of one mail.
									String[] toArr = mailAddress.split("[\n]");
									mail.setTo(toArr);
									mail.setSubject(emailSubject);
									mail.setBody(mEmailBody);
									try {
										// Mail codes: -1 sent, 1 missing settings, 2 password
										// problem, 3 send returned false, 4 credentials rejected,
										// 5 any other exception.
										if (mail.send()) {
											resultCode = -1;
										}
										else {
											resultCode = 3;
											errorMessage = "Failed to send email";
										}

									}
									catch (AuthenticationFailedException e) {
							            e.printStackTrace();
							            resultCode = 4;
										errorMessage = "Username and password are not accepted.";

							        } catch (Exception e) {
							            e.printStackTrace();
							            Log.d("ImportSMS", "e.getLocalizedMessage() = " + e.getLocalizedMessage());
							            resultCode = 5;
							            errorMessage = e.getLocalizedMessage();
							        }
								}
							}

							groupMessages.get(i).rawContacts.get(j).sendEmailResultCode = resultCode;
							groupMessages.get(i).rawContacts.get(j).sendEmailResultMessage = errorMessage;
							// Mail-only rows are counted and reported here, because no SMS result
							// broadcast will arrive for them.
							if (!sentSMSSuc) {
								if (resultCode == -1)
									mSentSucceed++;
								else
									mSentFail++;

              							String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
								notifySendResult(mailAddress, mMessageBody, resultCode, errorMessage);
							}
						}
					}

					// A row with no mobile and no mail attempt gets code 97, "No recipient".
					if (!sentSMSSuc && !sentEmailSuc) {
						groupMessages.get(i).rawContacts.get(j).resultCode = 97;
						groupMessages.get(i).rawContacts.get(j).resultMessage = "No recipient";

            					String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;

						mSentFail++;
						notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
					}
					else if (sentSMSSuc) {
						// Waits the interval times the part count, then up to 120 more seconds
						// until ReceiveTask sets mCanSendNext for this row. Example: 1500 ms per
						// part and 3 parts wait 4.5 s, then poll once a second.
						ArrayList<String> parts = SmsManager.getDefault().divideMessage(smsBody);
						if (parts != null && parts.size() > 0) {
							doSomeWork(interval * parts.size());
						}
						else {
							doSomeWork(interval);
						}

						// wait up to 120 seconds for the sent result
						for (int k = 0; k < 120; k++) {
							if (mCanSendNext)
								break;

							doSomeWork(1000);
						}
					}
				}
			}

			// After the loop, pending sent broadcasts get up to 30 seconds per row still unsent,
			// recounted after each wait; a cancel skips the wait.
			messageService.end();

			if (messageService.messageSentBoardcastIsRegistered()) {
				if (mStopNow == false) {//only wait when not cancelled
					int unsentCount = getUnsentCount();
					if (unsentCount > 0) {
						for (int k = 0; k < unsentCount; k++) {
							if (mStopNow)
								break;

							doSomeWork(30000);
							if (getUnsentCount() == 0)
								break;
						}
					}
				}

				messageService.unregisterMessageSentBoardcast(ImportSMSActivity.this);
			}

			// Delivery reports get the same kind of wait, run twice, and only when
			// wait-for-delivery is on.
			if (messageService.messageDeliveryBoardcastIsRegistered()) {
				if (AppSharedPrefs.getSentSMSWaitForDelivery(ImportSMSActivity.this) && mStopNow == false) {//only wait when not cancelled
					int undeliveriedCount = getUndeliveriedCount();
					if (undeliveriedCount > 0) {
						for (int k = 0; k < undeliveriedCount; k++) {
							if (mStopNow)
								break;

							doSomeWork(30000);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}

					undeliveriedCount = getUndeliveriedCount();
					if (undeliveriedCount > 0) {
						for (int k = 0; k < undeliveriedCount; k++) {
							if (mStopNow)
								break;

							doSomeWork(30000);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
				}

				messageService.unregisterMessageDeliveryBoardcast(ImportSMSActivity.this);
			}

			accessSemaphore.endAccess();
			Log.d("ImportSMS", "end Semaphore Access SendThread");
			// Final totals are recomputed from the rows. A row counts as OK if either its SMS or
			// its mail succeeded, and as failed if either has another nonzero code; untouched rows
			// count as neither.
			mSentSucceed = 0;
      		mSentFail = 0;
			for (int i = 0; i < groupMessages.size(); i++) {
				for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
					if (groupMessages.get(i).rawContacts.get(j).unselected)
						continue;

					if (groupMessages.get(i).rawContacts.get(j).resultCode == -1
							||
						groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1) {
						mSentSucceed++;
					}
					else {
						if (groupMessages.get(i).rawContacts.get(j).resultCode != 0 ||
								groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0)
							mSentFail++;
					}
				}
			}

			// Removing the state file marks the run as finished, so onResume will not send again.
			clearStates();
			msg = new Message();
	        msg.what = HANDLER_SENDSMS_END;
	        mHandler.sendMessage(msg);
		}
	}
	////////////////////////////////////////////////////

	class LoadThread extends Thread {

		/**
		 * Posts HANDLER_ERROR; callers return -1 right after, and run posts no LOADSMS_END for a
		 * nonzero result.
		 */
		public void importFailed(String errMsg) {
	        Message msg = new Message();
	        msg.what = HANDLER_ERROR;
	        msg.obj = errMsg;
	        mHandler.sendMessage(msg);
        }

		/**
		 * Converts a zero-based column index into spreadsheet letters for error messages. 0 is A,
		 * 25 is Z, 26 is AA and 27 is AB; indexes up to 701 (ZZ) are covered.
		 */
		public String	colNameInExcel(int iCol) {
			int iCol0 =  iCol % 26;
			int iCol1 = iCol / 26;
			String colName = "";
			String colTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

			// Second letter block starts at "A" (column index 26 is "AA")
			if (iCol1 > 0) {
				colName = colTable.substring(iCol1 - 1, iCol1);
			}
			colName += colTable.substring(iCol0, iCol0 + 1);

			return colName;
		}

		/**
		 * Reads cell (mRowNo, mColNo) into a. Returns 1 with the trimmed text appended, 0 for an
		 * empty, blank or out-of-range cell, and -1 after reporting a read error. A -1 status
		 * moves mRowNo down to the next row that gives another status. Whole-number decimals lose
		 * their fraction: "42.0" becomes "42" and "3.7" becomes "4".
		 */
		public int importGroupSMSGetCurrentCell(StringBuilder a) {
			int iRet = 0;
			
			if(mRowNo < mRowNum && mColNo < mColNum){
				// A row is loaded by readExcelFileARowColNum when its first column is read, and
				// later columns reuse it.
				if( mColNo == 0 ) {
					xlsFunc.readExcelFileARowColNum(mRowNo);
				}
				iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(iRet == -1){
					for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
						if (mColNo == 0) {
							xlsFunc.readExcelFileARowColNum(mRowNo);
						}
					    iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					    if (iRet != -1) break;
					}
				}
			}
			else{
				return 0;
			}
			
			if (iRet == 0) {
			}
			else if (iRet == -2) {
			}
			else if (iRet == -1) {
			}
			else if (iRet == 1) {
				String aStr = xlsFunc.getCellValue();
				if (xlsFunc.getCellType().compareToIgnoreCase("decimal") == 0) {
					try {
					Double dVal = new Double(aStr);
					aStr = String.format(Locale.US, "%.0f", dVal);  // No decimal
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				aStr = aStr.trim();
				if( aStr.length() == 0 ) {
					return 0;
				}
				a.append(aStr);
				return 1;
			}
			else {
				// Any other status is an error, and the message names the cell; for example,
				// column 2 of row index 5 is reported as C6.
				String colName = colNameInExcel(mColNo) + (mRowNo + 1);
				importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
				return -1;
			}

			return 0;
		}

		/**
		 * Returns 0 when the cell at the cursor equals the label a, ignoring case and surrounding
		 * spaces. Otherwise it reports which cell should hold a and returns -1.
		 */
		public int importGroupSMSCurrentCellIs(String a) {
			int iRet = 0;
			
			if(mRowNo < mRowNum && mColNo < mColNum){
				if (mColNo == 0) {
					xlsFunc.readExcelFileARowColNum(mRowNo);
				}
				iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(iRet == -1){
					for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
					    if (mColNo == 0) {
							xlsFunc.readExcelFileARowColNum(mRowNo);
						}
					    iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
					    if (iRet != -1) break;
					}
				}
			}
			else{
				String colName = colNameInExcel(mColNo) + (mRowNo + 1);
				importFailed(String.format(getString(R.string.error_invalid_fileformat), a, colName));
            	return -1;
			}
			
			if (iRet == 0) {
				String colName = colNameInExcel(mColNo) + (mRowNo + 1);
				importFailed(String.format(getString(R.string.error_value_should_be), a, colName));
            	return -1;
			}
			else if (iRet == -2) {
			}
			else if (iRet == -1) {
			}
			else if (iRet == 1) {
				String aStr = xlsFunc.getCellValue();
				aStr = aStr.trim();
				if (aStr.equalsIgnoreCase(a)) {
					return 0;
				}
			}
			else {
				String colName = colNameInExcel(mColNo) + (mRowNo + 1);
				importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
				return -1;
			}

			String colName = colNameInExcel(mColNo) + (mRowNo + 1);
			importFailed(String.format(getString(R.string.error_value_should_be), a, colName));
			return -1;
		}

		/**
		 * Looks for a Subject row at mRowNo, passing over -1 rows. Returns 1 with column 1
		 * appended when found, leaving mRowNo on the Subject row. Returns -105 when the first cell
		 * holds something else, leaving mRowNo there for the Message check, and 0 at the end of
		 * the sheet.
		 */
		public int importGroupSMSSubject(StringBuilder a) {
			for (mColNo = 0; mRowNo < mRowNum; mRowNo++) {
				xlsFunc.readExcelFileARowColNum(mRowNo);
				int iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if (iRet == -1) {
					continue;
				}
				if (iRet == -2) {
					break;
				}
				else if (iRet == 1) {
					xlsFunc.getCellType();
					String aStr = xlsFunc.getCellValue();

					aStr = aStr.trim();
					if (!aStr.equalsIgnoreCase("Subject") ) {
						return -105;
					}
				}
				else {
					String colName = colNameInExcel(mColNo) + (mRowNo + 1);
					importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
					return -1;
				}
				break;
			}
			if (mRowNo >= mRowNum) {
				return 0;
			}
			// Column 1 may be empty; status 0 gives an empty subject.
			mColNo = 1;
			int iRet = xlsFunc.readExcelFileACell(mRowNo, mColNo);
			if (iRet == 0 || iRet == 1) {
				String aStr = xlsFunc.getCellValue();
				aStr = aStr.trim();
				a.append(aStr);
				return 1;
			} else {
				String colName = colNameInExcel(mColNo) + (mRowNo + 1);
				importFailed(String.format(getString(R.string.error_get_cellvalue), colName, iRet*(-1)));
				return -1;
			}
		}

		/**
		 * Same scheme for the Message row, accepting "Message", "Short Message" or "ShortMessage";
		 * -104 means the row holds something else and mRowNo is unchanged.
		 */
		public int importGroupSMSMessage(StringBuilder message){
			int irlt;

			mColNo = 0;

			while(mRowNo < mRowNum) {
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == -1) {//when current row is hide.
					mRowNo++;
					continue;
				}
				if(irlt != -2){
					if(irlt != 1){
						String cellposname = colNameInExcel(mColNo) + (mRowNo + 1);
						String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
						importFailed(errorMessage);
						return -1;
					}
					xlsFunc.getCellType();
					String value = xlsFunc.getCellValue();
					value = value.trim();

					if (   value.equalsIgnoreCase("Message")
						|| value.equalsIgnoreCase("Short Message")
						|| value.equalsIgnoreCase("ShortMessage")
						){
					}
					else{
						return -104;
					}
				}
				break;
			}

			if(mRowNo >= mRowNum){
				return 0;
			}

			mColNo = 1;
			irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
			if((irlt != 0) && (irlt != 1)) {
				String cellposname = colNameInExcel(mColNo) + (mRowNo + 1);
				String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
				importFailed(errorMessage);
				return -1;
			}
			message.append(xlsFunc.getCellValue().trim());
			return 1;
		}

		/**
		 * Same scheme for the optional EmailMessage row with four accepted labels; -106 means the
		 * row is absent.
		 */
		public int importGroupEmailMessage(StringBuilder message){
			int irlt;

			mColNo = 0;

			while(mRowNo < mRowNum) {
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == -1) {//when current row is hide.
					mRowNo++;
					continue;
				}
				if(irlt != -2){
					if(irlt != 1){
						String cellposname = colNameInExcel(mColNo) + (mRowNo + 1);
						String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
						importFailed(errorMessage);
						return -1;
					}
					xlsFunc.getCellType();
					String value = xlsFunc.getCellValue();
					value = value.trim();

					if (   value.equalsIgnoreCase("EmailMessage")
						|| value.equalsIgnoreCase("Email Message")
						|| value.equalsIgnoreCase("Email Body")
						|| value.equalsIgnoreCase("EmailBody")
						){
					}
					else{
						return -106;
					}
				}
				break;
			}

			if(mRowNo >= mRowNum){
				return 0;
			}

			mColNo = 1;
			irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
			if((irlt != 0) && (irlt != 1)) {
				String cellposname = colNameInExcel(mColNo) + (mRowNo + 1);
				String errorMessage = String.format(getString(R.string.error_get_cellvalue), cellposname, irlt * -1);
				importFailed(errorMessage);
				return -1;
			}
			message.append(xlsFunc.getCellValue().trim());
			return 1;
		}

		/**
		 * Reads an optional Define block: a row whose first cell is "Define", then entry rows with
		 * columns 0 and 3 empty, the label in column 1 and the value in column 2. Stops at the
		 * first row that breaks this shape and leaves mRowNo on it. Returns an empty list when no
		 * block starts here.
		 */
		public ArrayList<LabelValueObject> importGroupSMSDefine()
		{
			ArrayList<LabelValueObject> labelvalues = new ArrayList<LabelValueObject>();
			int irlt;
			mColNo = 0;

			while(mRowNo < mRowNum) {
				/////	for Define
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == -1) {//when current row is hide.
					mRowNo++;
					continue;
				}
				if(irlt != -2){
					if(irlt != 1){
						return labelvalues;
					}

					String filetype = xlsFunc.getCellValue();
					filetype = filetype.trim();
					if  (filetype.equalsIgnoreCase("Define")){
					}
					else{
						return labelvalues;
					}
				}
				break;
			}

			if(mRowNo >= mRowNum){
				return labelvalues;
			}

			mRowNo++;

			while(mRowNo < mRowNum){
				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				if(irlt != 1){
					break;
				}

				xlsFunc.getFirstCol();
				int icolLast = xlsFunc.getLastCol();
				// Entry rows need at least three columns.
				if(icolLast < 3){
					break;
				}

				//////////check cell [mRowNo, 0] is null or not
				mColNo = 0;
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);

				if(irlt == 1){
					break;
				}

				//////////check cell [mRowNo, 3] is null or not
				mColNo = 3;
				irlt = xlsFunc.readExcelFileACell(mRowNo, mColNo);
				if(irlt == 1){
					break;
				}

				// column 1 holds the label, column 2 the value
				mColNum = 3;
				// If the cell helper moved on to a later row past a -1 row, that step is undone
				// and reading of this row ends.
				int irowOldOK = mRowNo;
				String filterkey = "";

				mColNo = 1;
				while(mColNo < mColNum){
					StringBuilder contents = new StringBuilder();
					irlt = importGroupSMSGetCurrentCell(contents);
					if(irowOldOK != mRowNo){
						mRowNo--;
						break;
					}

					if(irlt == 0){
						break;
					}

					if(irlt == 1){
						if(contents.length() == 0 && mColNo == 1){
							break;
						}
					}
					else{
						break;
					}

					// Column 1 gives the label, and column 2 gives the value stored with it.
					if(mColNo == 1){
						filterkey = contents.toString();
					}
					else{
						LabelValueObject labelvalue = new LabelValueObject();
						labelvalue.label = filterkey;
						labelvalue.value = contents.toString();
						labelvalues.add(labelvalue);
					}

					mColNo++;
				}

				mRowNo++;
			}

			return labelvalues;
		}

		/**
		 * Parses the sheet into groups. Each group has an optional Define block and an optional
		 * Subject row, then either Message, optional EmailMessage and To rows or none of them,
		 * then a header row. Recipient rows follow until the next Define, Message or EmailMessage
		 * row. The result replaces the shared list even when it is empty.
		 */
		public int importRawGroupSMSBegin()
		{
			int irlt;

			File destFile = new File(mFilePath, mImportFileName);
			irlt = xlsFunc.readExcelFileBegin(ImportSMSActivity.this, destFile.getAbsolutePath());

			if(irlt == 0){
			}
			else{
				String errorMessage = String.format(getString(R.string.error_not_97_2003_excel), mImportFileName);
				importFailed(errorMessage);
				return -1;
			}

			xlsFunc.getFirstRow();
			int irowLast = xlsFunc.getLastRow();

			int icolLast;

			mRowNum = irowLast;

			// Gives the cell helpers a nonzero width for their bounds checks until a header row
			// sets mColNum from getLastCol.
			mColNum = 8;

			if(mRowNum == 0){
				//////////////////////////////////////////////////
				String errorMessage = String.format(getString(R.string.error_file_is_empty), mImportFileName);
				importFailed(errorMessage);
				return -1;
			}

			Message msgSetMaxTo = new Message();
			msgSetMaxTo.what = HANDLER_LOADSMS_BEGIN;
			msgSetMaxTo.arg1 = mRowNum;
			mHandler.sendMessage(msgSetMaxTo);

			ArrayList<RawGroupSMSObject> groupMessages = new ArrayList<RawGroupSMSObject>();

			String mobileColumnTitle = AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this);
			if(mobileColumnTitle == null){
				mobileColumnTitle = "Mobile";
			}
			String emailAddressColumnTitle = AppSharedPrefs.getEmailAddressColumnTitle(ImportSMSActivity.this);
			if(emailAddressColumnTitle == null){
				emailAddressColumnTitle = "EmailAddress";
			}

			int addedSMSMessagesCounter = 0;

			// Declared outside the group loop, so a group without its own Message or EmailMessage
			// row keeps the previous group's text; the subject is reset for each group.
			String rawMessage = "";
			String rawEmailMessage = "";

			while(true){
				if(mRowNo >= mRowNum){
					break;
				}
				if(mStopNow){
					break;
				}

				Message msgSetProgressTo = new Message();
				msgSetProgressTo.what = HANDLER_LOADSMS;
				msgSetProgressTo.arg1 = mRowNo;
				mHandler.sendMessage(msgSetProgressTo);

				ArrayList<LabelValueObject> rawDefines;

				mColNo = 0;
				rawDefines = importGroupSMSDefine();
				if(rawDefines != null && !rawDefines.isEmpty()){
				}

				String rawSubject;
				StringBuilder contstruct = new StringBuilder();
				irlt = importGroupSMSSubject(contstruct);
				if(irlt == 1){
					rawSubject = contstruct.toString();
					rawSubject = rawSubject.trim();
					mRowNo++;
					mColNo = 0;
				}
				else{
					rawSubject = "";
				}

				contstruct = new StringBuilder();
				irlt = importGroupSMSMessage(contstruct);
				//without a message row the header row follows directly
				if(irlt != 0 && irlt != -104){
					if(irlt != 1){
						return irlt;
					}
					rawMessage = contstruct.toString();
					rawMessage = rawMessage.trim();
					mRowNo++;
					mColNo = 0;

					contstruct = new StringBuilder();
					irlt = importGroupEmailMessage(contstruct);
					if(irlt != 0 && irlt != -106){
						rawEmailMessage = contstruct.toString();
						rawEmailMessage = rawEmailMessage.trim();
						mRowNo++;
						mColNo = 0;
					}

					// After a Message row, the next row that is not skipped has to read "To".
					irlt = importGroupSMSCurrentCellIs("To");
					if(irlt == 0){
					}
					else{
						return irlt;
					}

					mRowNo++;
				}
				////////////read userinfo HeaderRow

				irlt = xlsFunc.readExcelFileARowColNum(mRowNo);
				if(irlt != 1){
					/////////show error userinfo not 97-2003 excel ////////////////
					String errorMessage = String.format(getString(R.string.error_not_97_2003_excel), mImportFileName);
					importFailed(errorMessage);
					return -1;
				}

				///////////////read user informations
				xlsFunc.getFirstCol();
				icolLast = xlsFunc.getLastCol();
				mColNum = icolLast;

				ArrayList<String> columnHeaders = new ArrayList<String>();

				/////////read all column names
				mColNo = 0;
				while(mColNo < mColNum){
					StringBuilder colValue = new StringBuilder();
					irlt = importGroupSMSGetCurrentCell(colValue);
					if(irlt == 0){
						columnHeaders.add("");
					}
					else if (irlt == 1){
						String colName = colValue.toString();
						// Aliases are folded into one name, so later lookups need only "Message"
						// and "EmailMessage".
						if(colName.equalsIgnoreCase("ShortMessage")
							|| colName.equalsIgnoreCase("Message")){
							colName = "Message";
						}
						if(colName.equalsIgnoreCase("Email Message")
							|| colName.equalsIgnoreCase("EmailBody")
							|| colName.equalsIgnoreCase("Email Body")){
							colName = "EmailMessage";
						}
						columnHeaders.add(colName);
					}
					else{
						return irlt;
					}
					mColNo++;
				}

				if(columnHeaders.isEmpty()){
					String errorMessage = String.format(getString(R.string.error_not_found_column_header), mRowNo);
					importFailed(errorMessage);
					return -1;
				}

				boolean sendMailEnabled = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);

				mColNo = 0;
				boolean foundMobileColumn = false;
				boolean foundEmailColumn = false;

				/////////look for the mobile and email address columns
				while(mColNo < mColNum){
					String colName = columnHeaders.get(mColNo);
					if(colName.equalsIgnoreCase("Mobile")
						|| colName.equalsIgnoreCase(mobileColumnTitle)){
						foundMobileColumn = true;
					}
					if(colName.equalsIgnoreCase("EmailAddress")
							|| colName.equalsIgnoreCase(emailAddressColumnTitle)){
						foundEmailColumn = true;
					}
					mColNo++;
				}

				// With mail on, either a mobile column or an email column is enough; otherwise a
				// mobile column is required.
				if(sendMailEnabled){
					if(!foundMobileColumn  && !foundEmailColumn){
						String errorMessage = String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo);
						importFailed(errorMessage);
						return -1;
					}
				}
				else {
					if(!foundMobileColumn){
						String errorMessage = String.format(getString(R.string.error_not_found_mobile), mRowNo);
						importFailed(errorMessage);
						return -1;
					}
				}

				ArrayList<RawContactObject> recipients = new ArrayList<RawContactObject>();

				mRowNo++;

				/////////////read recipient rows
				while(true){
					if(mRowNo >= mRowNum){
						break;
					}

					msgSetProgressTo = new Message();
					msgSetProgressTo.what = HANDLER_LOADSMS;
					msgSetProgressTo.arg1 = mRowNo;
					mHandler.sendMessage(msgSetProgressTo);

					mColNo = 0;
					StringBuilder mobileString = new StringBuilder();
					irlt = importGroupSMSGetCurrentCell(mobileString);
					if(irlt == 0 || irlt == 1){
					}
					else{
						return irlt;
					}

					String mobileStr = mobileString.toString();

					// A label row starts the next group; mRowNo stays on it so the outer loop
					// reads it.
					if((irlt == 1) && (mobileStr.equalsIgnoreCase("Define")))
					{
						break;
					}

					if((irlt == 1) && (mobileStr.equalsIgnoreCase("Message")
						|| mobileStr.equalsIgnoreCase("Short Message")
						|| mobileStr.equalsIgnoreCase("ShortMessage")))
					{
						break;
					}

					if((irlt == 1) && (mobileStr.equalsIgnoreCase("EmailMessage")
						|| mobileStr.equalsIgnoreCase("Email Message")
						|| mobileStr.equalsIgnoreCase("Email Body")
						|| mobileStr.equalsIgnoreCase("EmailBody")))
					{
						break;
					}

					ArrayList<String> fieldValues = new ArrayList<String>();

					mobileStr = "";
					String emailAddressStr = "";
					String messageStr;

					int resultCode = 0;
					int deliveryResultCode = 0;

					/////////read all column values
					mColNo = 0;
					while(mColNo < mColNum){
						StringBuilder colValue = new StringBuilder();
						irlt = importGroupSMSGetCurrentCell(colValue);
						if(irlt == 0 || irlt == 1){
						}
						else{
							return irlt;
						}

						String colValueStr = "";
						if(irlt != 0){
							colValueStr = colValue.toString();
						}
						colValueStr = colValueStr.trim();

						String colName = columnHeaders.get(mColNo);

						// Several mobile or email columns are joined with newlines, and the
						// mobiles are split below into one recipient per number.
						if(colName.equalsIgnoreCase("Mobile")
							|| colName.equalsIgnoreCase(mobileColumnTitle)){
							if(mobileStr.length() == 0){
								mobileStr = colValueStr;
							}
							else{
								mobileStr = mobileStr + "\n" + colValueStr;
							}
						}
						if(colName.equalsIgnoreCase("EmailAddress")
							|| colName.equalsIgnoreCase(emailAddressColumnTitle)){
							if(emailAddressStr.length() == 0){
								emailAddressStr = colValueStr;
							}
							else{
								emailAddressStr = emailAddressStr + "\n" + colValueStr;
							}
						}
						if(colName.equalsIgnoreCase("Message")){
							messageStr = colValueStr.trim();
						}
						// A SendResult of OK marks the row as already sent, so a reloaded result
						// file resends only the rest; "Failed" becomes code 1.
						if(colName.equalsIgnoreCase("SendResult")){
							if(colValueStr.equalsIgnoreCase("OK")){
								resultCode = -1;
							}
							else if(colValueStr.equalsIgnoreCase("Failed")){
								resultCode = 1;
							}
						}
						if(colName.equalsIgnoreCase("DeliveryResult")){
							if(colValueStr.equalsIgnoreCase("OK")){
								deliveryResultCode = -1;
							}
						}
						fieldValues.add(colValueStr);

						mColNo++;
					}

					if(mobileStr == null){
						mobileStr = "";
					}
					if(emailAddressStr == null){
						emailAddressStr = "";
					}

					// Rows with neither a number nor an address are skipped.
					if(mobileStr.length() == 0 && emailAddressStr.length() == 0){
						mRowNo++;
						continue;
					}

					// Example: numbers in two Mobile columns give two recipients that share the
					// same fieldValues list and email address. A row with only an email address
					// gives one recipient with an empty mobile.
					String[] mobilesTmp = {};
					mobilesTmp = mobileStr.split("[\n]");
					for(String mobileTmp : mobilesTmp){
						RawContactObject recipient = new RawContactObject();
						recipient.mobile = mobileTmp;
						recipient.emailaddress = emailAddressStr;
						recipient.fieldValues = fieldValues;
						recipient.resultCode = resultCode;
						recipient.deliveryResultCode = deliveryResultCode;
						recipient.deliveryTimeStamp = null;
						recipient.sendEmailResultCode = 0;
						recipient.sendEmailResultMessage = "";

						recipients.add(recipient);
						addedSMSMessagesCounter++;

						// Lite builds stop at LITE_RECIPIENT_MAXCOUNT recipients; the cap is
						// checked after each recipient, each row and each group.
						if(MyApp.isLite() && !MyApp.upgradedToPro && (addedSMSMessagesCounter >= MyApp.LITE_RECIPIENT_MAXCOUNT)){
							break;
						}
					}

					if(MyApp.isLite() && !MyApp.upgradedToPro && (addedSMSMessagesCounter >= MyApp.LITE_RECIPIENT_MAXCOUNT)){
						break;
					}

					mRowNo++;
				}

				if(recipients.size() != 0)
				{
					RawGroupSMSObject groupMessage = new RawGroupSMSObject();
					groupMessage.rawDefines = rawDefines;
					groupMessage.rawMessage = rawMessage;
					groupMessage.rawEmailMessage = rawEmailMessage;
					groupMessage.rawSubject = rawSubject;
					groupMessage.rawContacts = recipients;
					groupMessage.columnHeaders = columnHeaders;
					groupMessages.add(groupMessage);

					if(MyApp.isLite() && !MyApp.upgradedToPro && (addedSMSMessagesCounter >= MyApp.LITE_RECIPIENT_MAXCOUNT)){
						break;
					}
				}
			}

			MyApp.setGroupMessages(groupMessages);

			if(groupMessages.size() == 0){
				String errorMessage = getString(R.string.error_not_found_message_recipient);
				importFailed(errorMessage);
				return -1;
			}

			return 0;
		}

        /**
         * CSV version of the parser. It reads rows in order with readCSVFileARow and tracks which
         * labelled block it is in. Defines collect into one list that every group of the file
         * shares. Subject, Message and EmailMessage rows set texts, a To row is passed over, and
         * any other row is the header of a group whose recipient rows follow.
         */
        public int importRawGroupSMSCSVBegin() {
            int iRet;
            File file = new File(mFilePath, mImportFileName);
            iRet = xlsFunc.readCSVFileBegin(file.getAbsolutePath());
            if (iRet != 0) {
                importFailed(String.format(getString(R.string.error_not_csv),
                        mImportFileName));
                return -1;
            }
            mRowNum = xlsFunc.getLastRow();
            if (mRowNum == 0) {
                importFailed(String.format(getString(R.string.error_file_is_empty),
                        mImportFileName));
                return -1;
            }
            {
                Message msg = new Message();
                msg.what = HANDLER_LOADSMS_BEGIN;
                msg.arg1 = mRowNum;
                mHandler.sendMessage(msg);
            }
            ArrayList<RawGroupSMSObject> rawGroupSMSObjects = new ArrayList<RawGroupSMSObject>();
            String MSCol = AppSharedPrefs.getMobileColumnTitle(ImportSMSActivity.this);
            if (MSCol == null) {
                MSCol = "Mobile";
            }
            String EACol = AppSharedPrefs.getEmailAddressColumnTitle(ImportSMSActivity.this);
            if (EACol == null) {
                EACol = "EmailAddress";
            }
            ArrayList<LabelValueObject> rawDefineArray = new ArrayList<LabelValueObject>();
            int iDef = 0;
            int isSub = 0;
            int isMsg = 0;
            int isEmailMsg = 0;
            int nSend = 0;
            String rawMessage = "";
            String rawEmailMessage = "";
            String rawSubject = "";
            while (mRowNo < mRowNum && !mStopNow) {
                {
                    Message msg = new Message();
                    msg.what = HANDLER_LOADSMS;
                    msg.arg1 = mRowNo;
                    mHandler.sendMessage(msg);
                }
                mColNo = 0;
                iRet = xlsFunc.readCSVFileARow();
                if (iRet != 0) {
                    importFailed(String.format(getString(R.string.error_not_csv),
                            mImportFileName));
                    return -1;
                }
                mColNum = xlsFunc.readCSVFileColNum();
                ArrayList<String> headArr = new ArrayList<String>();
                for(mColNo = 0;mColNo < mColNum;mColNo++ ) {
                    String pCell;
                    pCell = xlsFunc.readCSVFileACell(mColNo);
                    headArr.add(pCell);
                }
                if (headArr.size() == 0) {
                    mRowNo ++;
                    continue;
                }
                if (iDef == 0 && mColNum < 3) {
                    // too few columns to start a define block
                }
                else if ((iDef == 0) && (headArr.get(0).equalsIgnoreCase("Define"))) {
                    mRowNo++;
                    iDef = 1;
                    continue;
                }
                else if ((iDef != 0) && (mColNum < 3 || !headArr.get(0).trim().isEmpty() || !headArr.get(3).trim().isEmpty())) {
                    iDef = 0;
                }
                // In define mode, each row adds a label from the second cell and a value from the
                // third. A row with a non-empty first or fourth cell, or with fewer than three
                // cells, has already left define mode above and is read as a normal row.
                if (iDef != 0) {
                    LabelValueObject item = new LabelValueObject();
                    String label = headArr.get(1).trim();
                    item.label = label;
                    item.value = headArr.get(2);
                    rawDefineArray.add(item);
                    mRowNo ++;
                    continue;
                }
                // Subject, Message and EmailMessage rows need a second cell, and their text is
                // that cell trimmed.
                if (mColNum >= 2 && headArr.get(0).trim().equalsIgnoreCase("Subject")) {
                    isSub = 1;
                }
                if (isSub != 0) {
                    rawSubject = headArr.get(1).trim();
                    mRowNo++;
                    isSub = 0;
                    continue;
                }
                if (mColNum >= 2) {
                    String Col0 = headArr.get(0).trim();
                    if (Col0.equalsIgnoreCase("Message") || Col0.equalsIgnoreCase("Short Message") || Col0.equalsIgnoreCase("ShortMessage")) {
                        isMsg = 1;
                    }
                }
                if (isMsg != 0) {
                    rawMessage = headArr.get(1).trim();
                    mRowNo++;
                    isMsg = 0;
                    continue;
                }
                if (mColNum >= 2) {
                    String Col0 = headArr.get(0).trim();
                    if (Col0.equalsIgnoreCase("EmailMessage") || Col0.equalsIgnoreCase("Email Message") || Col0.equalsIgnoreCase("Email Body") || Col0.equalsIgnoreCase("EmailBody")) {
                        isEmailMsg = 1;
                    }
                }
                if (isEmailMsg != 0) {
                    rawEmailMessage = headArr.get(1).trim();
                    mRowNo++;
                    isEmailMsg = 0;
                    continue;
                }
                // A To row carries nothing and is passed over.
                if (mColNum >=2 && headArr.get(0).trim().equalsIgnoreCase("To")) {
                    mRowNo++;
                    continue;
                }
                ArrayList<String> rawColumnHeaders = new ArrayList<String>();
                for(mColNo = 0; mColNo < mColNum;mColNo++) {
                    String hTmp = headArr.get(mColNo);
                    if(hTmp.equalsIgnoreCase("ShortMessage") || hTmp.equalsIgnoreCase("Message")) {
                        hTmp = "Message";
                    }
                    if(hTmp.equalsIgnoreCase("Email Message") || hTmp.equalsIgnoreCase("EmailBody")
                            || hTmp.equalsIgnoreCase("Email Body")){
                        hTmp = "EmailMessage";
                    }
                    rawColumnHeaders.add(hTmp);
                }
                if (rawColumnHeaders.isEmpty()) {
                    importFailed(String.format(
                            getString(R.string.error_not_found_column_header),
                            mRowNo));
                    return -1;
                }
                boolean enableSendMail = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);
                boolean isFoundMS = false;
                boolean isFoundEA = false;
                for(mColNo = 0; mColNo < mColNum;mColNo++) {
                    String hTmp = rawColumnHeaders.get(mColNo);
                    if (hTmp.equalsIgnoreCase("Mobile") || hTmp.equalsIgnoreCase(MSCol)) {
                        isFoundMS = true;
                    }
                    if (hTmp.equalsIgnoreCase("EmailAddress") || hTmp.equalsIgnoreCase(EACol)) {
                        isFoundEA = true;
                    }
                }
                if (enableSendMail) {
                    if (isFoundMS == false && isFoundEA == false) {
                        importFailed(String.format(getString(R.string.error_not_found_mobile_and_emailaddress), mRowNo));
                        return -1;
                    }
                }
                else {
                    if (isFoundMS == false) {
                        importFailed(String.format(getString(R.string.error_not_found_mobile), mRowNo));
                        return -1;
                    }
                }
                ArrayList<RawContactObject> rawContacts = new ArrayList<RawContactObject>();
                // A Message row met below belongs to the next group, so this group keeps the
                // texts it started with.
                String groupMessage = rawMessage;
                String groupEmailMessage = rawEmailMessage;
                mRowNo++;
                while (mRowNo < mRowNum && !mStopNow) {
                    int eof;
                    {
                        Message msg = new Message();
                        msg.what = HANDLER_LOADSMS;
                        msg.arg1 = mRowNo;
                        mHandler.sendMessage(msg);
                    }
                    eof = xlsFunc.readCSVFileARow();
                    if (eof != 0) {
                        importFailed(String.format(getString(R.string.error_not_csv),
                                mImportFileName));
                        return -1;
                    }
                    ArrayList<String> cellArr = new ArrayList<String>();
                    // Only as many cells as the header has are read, so each recipient row gets
                    // the header's column count.
                    for(mColNo = 0;mColNo < mColNum;mColNo++ ) {
                        String pCell;
                        pCell = xlsFunc.readCSVFileACell(mColNo);
                        cellArr.add(pCell);
                    }
                    mColNo = 0;
                    String Cell0 = cellArr.get(0).trim();
                    // A Define row ends the group and switches the outer loop into define mode for
                    // the rows that follow.
                    if (Cell0.equalsIgnoreCase("Define")) {
                        iDef = 1;
                        isSub = 0;
                        isMsg = 0;
                        isEmailMsg = 0;
                        mRowNo++;
                        break;
                    }
                    // The text in the second cell of this Message row is kept in rawMessage for
                    // the next group, and the row ends this group.
                    if (Cell0.equalsIgnoreCase("Message") || Cell0.equalsIgnoreCase("Short Message") || Cell0.equalsIgnoreCase("ShortMessage")) {
                        isMsg = 0;
                        isSub = 0;
                        iDef = 0;
                        isEmailMsg = 0;
                        if (xlsFunc.readCSVFileColNum() >= 2) {
                            rawMessage = xlsFunc.readCSVFileACell(1).trim();
                        }
                        mRowNo++;
                        break;
                    }
                    if (Cell0.equalsIgnoreCase("EmailMessage") || Cell0.equalsIgnoreCase("Email Message") || Cell0.equalsIgnoreCase("Email Body") || Cell0.equalsIgnoreCase("EmailBody")) {
                        isEmailMsg = 0;
                        isSub = 0;
                        iDef = 0;
                        isMsg = 0;
                        if (xlsFunc.readCSVFileColNum() >= 2) {
                            rawEmailMessage = xlsFunc.readCSVFileACell(1).trim();
                        }
                        mRowNo++;
                        break;
                    }
                    ArrayList<String> valueArray = new ArrayList<String>();
                    String ms = "";
                    String ea = "";
                    // -1: OK, 1: failed, 0: unknown
                    int resultCode = 0;
                    int deliveryResultCode = 0;
                    for (mColNo = 0; mColNo < mColNum; mColNo++) {
                        String pCell = cellArr.get(mColNo);
                        String valuetmp = pCell.trim();
                        String colkeyname = rawColumnHeaders.get(mColNo);
                        if (colkeyname.equalsIgnoreCase("Mobile") || colkeyname.equalsIgnoreCase(MSCol)) {
                            if(ms.length() == 0) {
                                ms = valuetmp;
                            }else{
                                ms += "\n" + valuetmp;
                            }
                        }
                        if (colkeyname.equalsIgnoreCase("EmailAddress") || colkeyname.equalsIgnoreCase(EACol)) {
                            if(ea.length() == 0) {
                                ea = valuetmp;
                            }else{
                                ea += "\n" + valuetmp;
                            }
                        }
                        if(colkeyname.equalsIgnoreCase("Message")) {
                            valuetmp = valuetmp.trim();
                        }
                        if (colkeyname.equalsIgnoreCase("SendResult")) {
                            if (valuetmp.equalsIgnoreCase("OK")) {
                                resultCode = -1;
                            } else if (valuetmp.equalsIgnoreCase("Failed")) {
                                resultCode = 1;
                            }
                        }
                        if (colkeyname.equalsIgnoreCase("DeliveryResult")) {
                            if(valuetmp.equalsIgnoreCase("OK")) {
                                deliveryResultCode = -1;
                            }
                        }

                            valueArray.add(valuetmp);
                    }
                    if(ms == null) {
                        ms = "";
                    }
                    if(ea == null) {
                        ea = "";
                    }
                    if (ms.length() == 0 && ea.length() == 0) {
                        mRowNo++;
                        continue;
                    }
                    String[] mobileArr = ms.split("[\n]");
                    for(String mobileOne:mobileArr){
                        RawContactObject rawCts = new RawContactObject();
                        rawCts.mobile = mobileOne;
                        rawCts.emailaddress = ea;
                        rawCts.fieldValues = valueArray;
                        rawCts.resultCode = resultCode;
                        rawCts.deliveryResultCode = deliveryResultCode;
                        rawCts.deliveryTimeStamp = null;
                        rawCts.sendEmailResultCode = 0;
                        rawCts.sendEmailResultMessage = "";
                        rawContacts.add(rawCts);
                        nSend++;
                        if (MyApp.isLite() && !MyApp.upgradedToPro
                                && nSend >= MyApp.LITE_RECIPIENT_MAXCOUNT) {
                            break;
                        }
                    }
                    if (MyApp.isLite() && !MyApp.upgradedToPro
                            && nSend >= MyApp.LITE_RECIPIENT_MAXCOUNT) {

                        break;
                    }
                    mRowNo++;
                }

                // A group with a header but no recipients is dropped.
                if (rawContacts.size() == 0) {
                    continue;
                }

                {
                    RawGroupSMSObject rawGroupSMS = new RawGroupSMSObject();
                    rawGroupSMS.rawDefines = rawDefineArray;
                    rawGroupSMS.rawMessage = groupMessage;
                    rawGroupSMS.rawEmailMessage = groupEmailMessage;
                    rawGroupSMS.rawSubject = rawSubject;
                    rawGroupSMS.rawContacts = rawContacts;
                    rawGroupSMS.columnHeaders = rawColumnHeaders;
                    rawGroupSMSObjects.add(rawGroupSMS);
                    if (MyApp.isLite() && !MyApp.upgradedToPro && nSend >= MyApp.LITE_RECIPIENT_MAXCOUNT) {
                        break;
                    }
                }
            }

            MyApp.setGroupMessages(rawGroupSMSObjects);
            if (rawGroupSMSObjects.size() != 0) {
                return 0;
            } else {
                importFailed(getString(R.string.error_not_found_message_recipient));
                return -1;
            }
        }

        /**
         * Chooses the CSV parser for names ending in .csv in any letter case and the sheet parser
         * otherwise, and closes the reader in both cases. It posts LOADSMS_END only on success,
         * because a failure has already posted HANDLER_ERROR.
         */
        @Override
        public void run() {

            mStopNow = false;
            mRowNo = 0;
            int iRet = 0;
            int n = mImportFileName.length();
            if (n > 4 && mImportFileName.substring(n-4).equalsIgnoreCase(".csv")) {
                iRet = importRawGroupSMSCSVBegin();
                xlsFunc.readCSVFileEnd();
            } else {
                iRet = importRawGroupSMSBegin();
                xlsFunc.readExcelFileEnd();
            }
            if (iRet != 0) return;

            Message msg = new Message();
            msg.what = HANDLER_LOADSMS_END;
            mHandler.sendMessage(msg);
        }
	}

	//Send SMS

	class ReceiveTask extends AsyncTask{
		/**
		 * Snapshot of one sent broadcast, applied in doInBackground off the main thread.
		 */
		private int mTaskResultCode;
		private int mTaskErrorCode;
		private String mTaskErrorMessage;

		private int mTaskI;
		private int mTaskJ;
		private String mTaskPhoneNumber;
		private String mTaskMessageBody;

		// constructor
		public ReceiveTask(int i, int j, int result, int errorcode, String errormessage,
						   String phonenumber, String messagebody){
			this.mTaskI = i;
			this.mTaskJ = j;
			this.mTaskErrorCode = errorcode;
			this.mTaskErrorMessage = errormessage;
			this.mTaskResultCode = result;
			this.mTaskPhoneNumber = phonenumber;
			this.mTaskMessageBody = messagebody;
		}

		private int doSomeWork(int milliseconds) {
			try{
				Thread.sleep(milliseconds);
			}
			catch (InterruptedException intEx){
				intEx.printStackTrace();
			}
			return 0;
		}

		/**
		 * Applies a sent result to row (i, j). It adjusts the counters when the code changes,
		 * optionally stores the SMS in the sent box, and releases SendThread's wait for this row.
		 * It then records the result under task -1, may lower the device hourly limit, and reports
		 * to the handler.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			int i = this.mTaskI;
			int j = this.mTaskJ;
			int resultCode = this.mTaskResultCode;
			int errorCode = this.mTaskErrorCode;
			String errorMessage = this.mTaskErrorMessage;
			String phoneNumber = this.mTaskPhoneNumber;
			String messageBody = this.mTaskMessageBody;

			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
			Log.d("ExcelSMS", "onReceive messageNo=" + i + ",contactNo=" + j + " resultCode=" + resultCode);
			Log.d("ExcelSMS", "onReceive originalResult=" + groupMessages.get(i).rawContacts.get(j).resultCode);
			int simSlot = groupMessages.get(i).rawContacts.get(j).simSlot;
			
			Boolean saveInSent = AppSharedPrefs.getSaveSMSInSent(ImportSMSActivity.this);
			// Counter changes: 0 to -1 adds a success; a failure code to -1 moves one count from
			// failed to succeeded; 0 to a failure adds a failure. A repeat of the same code
			// changes nothing.
			if( resultCode == -1 ) {
				if( groupMessages.get(i).rawContacts.get(j).resultCode != resultCode ) {
					if( groupMessages.get(i).rawContacts.get(j).resultCode != 0 ) {
						mSentFail--;
					}
					mSentSucceed++;

					if( saveInSent ) {
						SMSDBHelper.Shared(ImportSMSActivity.this).saveSentSMS(
								phoneNumber, messageBody, simSlot, true);
					}
				}

			}
			else {
				if( groupMessages.get(i).rawContacts.get(j).resultCode != resultCode ) {
					if( groupMessages.get(i).rawContacts.get(j).resultCode == 0 ) {
						mSentFail++;
					}
					if( saveInSent ) {
						SMSDBHelper.Shared(ImportSMSActivity.this).saveSentSMS(
								phoneNumber, messageBody, simSlot, false);
					}
				}
			}
			// Only the row SendThread is waiting on releases it; late results for earlier rows do
			// not.
			if( mCurrentI == i && mCurrentJ == j ) {
				mCanSendNext = true;
			}
			groupMessages.get(i).rawContacts.get(j).resultCode = resultCode;

			Log.d("ExcelSMS", "sendSuccess=" + mSentSucceed + ",sendFail=" + mSentFail);
			//Update to Database [Start]
			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			groupMessages.get(i).rawContacts.get(j).sendTimeStamp = s;
			groupMessages.get(i).rawContacts.get(j).resultMessage = "";
			// Code 1 with a nonzero errorCode gets "errorCode is N", unless the broadcast carried
			// its own message, which takes precedence.
			if (resultCode == 1 && errorCode != 0) {
				groupMessages.get(i).rawContacts.get(j).resultMessage = String.format("errorCode is %d", errorCode);
			}
			if (errorMessage != null && errorMessage.length() > 0) {
				groupMessages.get(i).rawContacts.get(j).resultMessage = errorMessage;
			}

			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(ImportSMSActivity.this);
			// One stored result per task, group and row: it is updated if it exists and created
			// otherwise.
			List<SMSSendResultObject> results = dbHelper.fetchSendResults(-1L, i, j);
			if (results != null && results.size() > 0) {
				SMSSendResultObject r = results.get(0);
				r.mResult = resultCode;
				r.mServiceAccount = groupMessages.get(i).rawContacts.get(j).serviceAccount;
				r.mServiceType = groupMessages.get(i).rawContacts.get(j).serviceType;
				r.mSendTimeStamp = s;
				r.mResultMessage = groupMessages.get(i).rawContacts.get(j).resultMessage;
				dbHelper.updateSendResult(r);
			}
			else {
				dbHelper.createSendResult(
						-1L, i, j, resultCode,
						groupMessages.get(i).rawContacts.get(j).serviceType,
						groupMessages.get(i).rawContacts.get(j).serviceAccount,
						s,
						groupMessages.get(i).rawContacts.get(j).resultMessage,
						groupMessages.get(i).rawContacts.get(j).simSlot
				);
			}
			//Update to Database [End]

			// Adjust message service account's limit if needed
			if (AppSharedPrefs.getAutoAdjustSMSOutgoingLimit(ImportSMSActivity.this)
					&& groupMessages.get(i).rawContacts.get(j).serviceType != null
					&& groupMessages.get(i).rawContacts.get(j).serviceAccount != null
					&& messageService != null
					&& String.format(Locale.US, "%d", 0).compareTo(groupMessages.get(i).rawContacts.get(j).serviceType) == 0
					&& resultCode == 5) {
				// On code 5 from a device account, the new hourly limit is that account's sends in
				// the last hour minus 2, but at least 20. Example: 50 sends give 48; if that is
				// below the default limit, it becomes the default and is applied to every device
				// account.
				List<MessageServiceAccount> accounts = messageService.getAllAccounts();
				int newLimit = 0;
				for (int k=0; accounts != null && k<accounts.size(); k++) {
					MessageServiceAccount account = accounts.get(k);
					if (account.getAccountType() == 0) {
						if (account.getAccount().compareTo(groupMessages.get(i).rawContacts.get(j).serviceAccount) == 0) {
							newLimit = account.getSMSOutgoingInHours(1) - 2;
							if (newLimit < 20) {
								newLimit = 20;
							}
						}
					}
				}
				Log.d("ImportSMS", "Exceed SMS Limit, Plugin " + groupMessages.get(i).rawContacts.get(j).serviceAccount + " outgoing " + newLimit);
				if (newLimit < AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(ImportSMSActivity.this)) {
					Log.d("ImportSMS", "Change Limit to " + newLimit);
					AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(ImportSMSActivity.this, newLimit);

					for (int k=0; accounts != null && k<accounts.size(); k++) {
						MessageServiceAccount account = accounts.get(k);
						if (account.getAccountType() == 0) {
							((MessageServiceAccountCarrier)account).setLimitPerHour(newLimit);
						}
					}
				}
			}

			// On success the number and body go into the sent history, the same pair the duplicate
			// check in SendThread queries.
			notifySendResult(phoneNumber, messageBody, resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
			if( resultCode == -1 ) {
				dbHelper.sentSMS_Add(phoneNumber, messageBody);
			}

			return null;
		}
	}

	class DeliveryTask extends AsyncTask{
		/**
		 * Holds one delivery broadcast. doInBackground stores its code, timestamp and message on
		 * the row, and on the task -1 result if one exists.
		 */
		private int mTaskResultCode;
		private int mTaskErrorCode;
		private String mTaskErrorMessage;

		private int mTaskI;
		private int mTaskJ;

		public DeliveryTask(int i, int j, int resultCode, int errorCode, String errorMsg){
			this.mTaskI = i;
			this.mTaskJ = j;
			this.mTaskErrorCode = errorCode;
			this.mTaskErrorMessage = errorMsg;
			this.mTaskResultCode = resultCode;
		}

		private int doSomeWork(int milliseconds) {
			try{
				Thread.sleep(milliseconds);
			}
			catch (InterruptedException intEx){
				intEx.printStackTrace();
			}
			return 0;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			int i = this.mTaskI;
			int j = this.mTaskJ;
			int resultCode = this.mTaskResultCode;
			String errorMessage = this.mTaskErrorMessage;

			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
			groupMessages.get(i).rawContacts.get(j).deliveryResultCode = resultCode;
			Log.d("ExcelSMS", "onDeliveryReceive messageNo=" + i + ",contactNo=" + j + " resultCode=" + resultCode);

			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			groupMessages.get(i).rawContacts.get(j).deliveryTimeStamp = s;
			groupMessages.get(i).rawContacts.get(j).deliveryResultMessage = "";
			if( errorMessage != null && errorMessage.length() > 0 ) {
				groupMessages.get(i).rawContacts.get(j).deliveryResultMessage = errorMessage;
			}
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(ImportSMSActivity.this);
			List<SMSSendResultObject> results = dbHelper.fetchSendResults(-1L, i, j);
			// No record is created for a delivery; when no send result exists, the database is
			// left unchanged.
			if( results != null && results.size() > 0 ) {
				SMSSendResultObject r = results.get(0);
				r.mDeliveryResult = resultCode;
				r.mDeliveryTimeStamp = s;
				r.mDeliveryResultMessage = groupMessages.get(i).rawContacts.get(j).deliveryResultMessage;
				dbHelper.updateDeliveryResult(r);
			}

			return null;
		}
	}
}
