package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportSMSActivity extends BaseActivity implements LicenseListener {
	public static final String TAG = "ImportSMS";
	private static int REQUEST_EDIT_GROUP_MESSAGE = 1001;
	private static int REQUEST_EDIT_GROUP_RECIPIENTS = 1002;
	private static int REQUEST_EDIT_AUTOSMS = 1003;
	
	private static final int IMPORTERROR_INVALID_TEXTMESSAGE = -104;
	private static final int IMPORTERROR_INVALID_EMAILMESSAGE = -106;
	private static final int IMPORTERROR_INVALID_SUBJECT = -105;
	
	private ListView mListView;
	private TextView mNoteTextView;
	private SimpleAdapter mAdapter;
	private List<Map<String, Object>> mMyData;
	private View mHeaderView;
	private String[] mAppsCategory;
	private int mCurrentAppId;
	private boolean mStartScheduleAfterSave;

	private AlertDialog wifiAlertDialog;
	private MyHTTPD wifiServer;
	private static final int PORT = 8081;
	
	private String mFileName;
	private String mFilePath;
	
	private String mMessagePhoneNumber;
	private String mMessageRecipientNumber;
	private String mMessageBody;
	private ArrayList<String> mDivideMessageBodies;
	
	private XlsFuncJNI xlsFunc;
	private MessageService messageService;
	
	private String mImportFileName;
	
	private String mEmailBody;
	
	private Boolean mIsSent;
	private int mSentSucceed, mSentFail;
	
	private int mSendNo;
	private Boolean mStopNow;
	private Boolean mSendThreadEnd;
	private int mRecipientsCount;
	private int mMessagesCount;
	private int mRecipientsSelectedCount;
	private int mSpeedPerMessage;
	
	private Time lastTime;
	private int mTotalElapsedSeconds;
	
	private ProgressDialog mDialog;
	
	private Boolean mSaving;
	private Boolean mIsSaved;
	private Boolean mCanSendNext;
	private Boolean mSaveAll;
	private Boolean mSaveSource;

	private int mRowNo;
	private int mColNo;
	private int mRowNum;
	private int mColNum;
	private int mCurrentI;
	private int mCurrentJ;
	
	private String mSendResult;
	private String mSendResultFileName;
	
	private String mSubject;
	
	private BroadcastReceiver mBroadcast;
	private BroadcastReceiver mDeliveryBroadcast;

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
	
	static final int HANDLER_WIFI_UPLOAD_FILE = 15;
	
	static final int MAX_TRIMMED_MESSAGE_BODY = 400;
	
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
	
	private SendServiceConnection mSendServiceConnection;
	
	private IBinarySendMessage mSendService;
	
	static final int OPTION_IMPORT_FROM_WIFI = 3;
	static final int OPTION_IMPORT_FROM_LOCALFILE = 1;
	static final int OPTION_IMPORT_FROM_SDCARD = 2;
	private static int REQUEST_CHOOSE_LOCAL_FILE = 1005;
	
	public static final long TASK_ID = -1l;
	
	/**
	 * Worker threads report through this handler so that dialog and list updates run on the main
	 * thread. A null mDialog means no progress dialog is shown, so every case checks it first.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_SAVERESULT_END:
				String msgStr = (String) msg.obj;
				Toast.makeText(ImportSMSActivity.this, msgStr, Toast.LENGTH_SHORT).show();
				// Saving the send result only marks it saved. Saving the source either opens the
				// scheduler or clears the modified flag and makes the saved file the current
				// import.
				if (!mSaveSource) {
					mIsSaved = true;
				}
				else {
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
				refreshItems();

				mAdapter.notifyDataSetChanged();
				// Cleared only once the save has finished and the list is redrawn.
				mSaving = false;
				break;
			case HANDLER_SENDSMS_BEGIN:
				if (getWindow() != null && getWindow().getCurrentFocus() != null) {
					getWindow().getCurrentFocus().setKeepScreenOn(true);
				}
				if (mDialog != null) {
					mDialog.setMax(msg.arg1);
				}
				break;
			case HANDLER_SENDSMS:
				Map<String, String> statusObj = (Map<String, String>)msg.obj;
				String statusMobile = statusObj.get("mobile");
				
				String statusBody = statusObj.get("body");
				// Long bodies are cut to 400 characters plus "..." to keep the progress dialog
				// readable.
				if (statusBody.length() > MAX_TRIMMED_MESSAGE_BODY) {
					statusBody = statusBody.substring(0, MAX_TRIMMED_MESSAGE_BODY) + "...";
				}
				
				String statusErrorMsg = statusObj.get("errormessage");
				// A missing error message becomes empty, which picks the shorter three-line status
				// text below.
				if (statusErrorMsg == null) {
					statusErrorMsg = "";
				}
				int statusResult = msg.arg1;
				String statusResultStr = getSendResult(statusResult);
					
				// A result of -1 is shown without its code; calRecipientsCount counts -1 as a
				// success.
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
					mDialog.setProgress(mSendNo);
				}
				else {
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
					
					mIsSent = true;
					refreshItems();

					mAdapter.notifyDataSetChanged();
					
					// Set last, after the UI is updated; onResume uses this flag to decide whether
					// to restore state and resume sending.
					mSendThreadEnd = true;

					showAd();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;			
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
				// Cleared before the message calculation starts, so the save prompt at its end
				// appears only if the calculation marks the messages modified again.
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
				
				if (MyApp.getGroupMessagesModified()) {
					promptSaveGroupMessages();
				}
				break;
			case HANDLER_WIFI_UPLOAD_FILE:
				String fullFileName = new String((String) msg.obj);
				File fullFile = new File(fullFileName);
				mFilePath = fullFile.getParent();
				
				// The name is the last '/' segment, e.g. "/sdcard/a/b.xls" gives parent
				// "/sdcard/a" and name "b.xls".
				String[] fileToken = fullFileName.split("[/]");
				mImportFileName = fileToken[fileToken.length - 1];
				// A new file starts with no send results.
				mIsSent = false;
				mSentSucceed = 0;
				mSentFail = 0;
				refreshItems();
				mAdapter.notifyDataSetChanged();
				loadGroupMessages();
				
				// The Wi-Fi server takes one upload; after it arrives the server and its dialog
				// are closed.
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
	 * Lists folders and spreadsheet files for the import browser.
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
			// At the root, adding "/" would give a double slash.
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
			// The match is case-sensitive, so "A.XLS" is not listed.
			return name.endsWith(".xls") || name.endsWith(".csv");
		}
	};
	
	/**
	 * mSendService is null until the service binds and again after it disconnects.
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
	 * Counts every recipient, the selected ones, and those whose resultCode is -1 (already sent
	 * successfully).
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
	 * Below 20 selected recipients the calculation runs without a progress dialog; the handler
	 * accepts a null mDialog.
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
					// Cancel only raises mStopNow for the calculation thread to act on.
					mStopNow = true;
				}
			});
			// Showing a dialog on a finishing activity can throw, so it is skipped then.
			if(!isFinishing()) {
				mDialog.show();
			}
		}
		CalculateMessagesThread myThread = new CalculateMessagesThread();
		myThread.start();  // 启动线程
	}
				
	@Override
	public void onResume() {
		super.onResume();
		Log.d("ImportSMS", "onResume");
		// After a send run ends, a successful restoreStates resumes sending and skips the import
		// check below.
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
				// The extra is removed so the same file is not copied again on a later resume.
				getIntent().removeExtra("importedFilePath");
		    	String defaultExportFolder = AppSharedPrefs.getDefaultExportFolder(this);
		    	File defaultExportFolderFile = new File(defaultExportFolder);
		    	File newFile = new File(newFileFullName);
		    	InputStream in = new FileInputStream(newFile);
		    	String[] fileToken = newFileFullName.split("[/]");
				
				mFilePath = defaultExportFolderFile.getAbsolutePath();
				
				mImportFileName = fileToken[fileToken.length - 1];
				
		    	// The copy goes into the default export folder under a name not already used
		    	// there, so existing files are never overwritten.
		    	mImportFileName = CommonUtil.ununsedFileNameInPath(mImportFileName, new File(mFilePath));

				File theExportFile = new File(mFilePath, mImportFileName);
				
				FileOutputStream out = new FileOutputStream(theExportFile);
		    	
		    	
		    	byte[] buffer = new byte[1024];
		    	int length;
		    	// read returns -1 at end of stream, which ends the loop.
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
	
}
