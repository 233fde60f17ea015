/*
 * Runs a six-step screen that sends personalized SMS to chosen contacts: pick recipients, edit the
 * message, preview, send, export to an .xls file, and schedule. refreshItems recomputes the six
 * list rows (checked, active and detail text) from shared state: mRecipientsCount, the global
 * message body held by MyApp, the sent counters and mIsSaved. Three worker threads do the slow
 * work: counting SMS parts, sending, and writing spreadsheets. They touch views only by posting
 * codes to mHandler on the main thread. A send run first writes its state to a file so onResume
 * can restore and restart it. Sent and delivery broadcasts go to AsyncTasks that update the
 * recipient, the counters and the database rows stored under TASK_ID.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

public class SendSMSFromContactsActivity extends BaseActivity {
	public static final String TAG = "SendSMSFromContacts";
	/**
	 * Fixed task id under which this screen's per-recipient send and delivery results are stored
	 * in ExcelSMSDBHelper. saveStates deletes that task's rows before each run, and restoreStates
	 * reads them back.
	 */
	public static final long TASK_ID = -2;
	/**
	 * Codes posted to mHandler. Each worker reports a BEGIN code, per-item progress and an END
	 * code. HANDLER_ERROR ends a send or save attempt with a toast.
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
	static final String KEY_FilePath = "KEY_FilePath";
	static final String KEY_FileName = "KEY_FileName";
	static final String KEY_MessageBody = "Key_MessageBody";
	static final String KEY_RecipientsCount = "Key_RecipientsCount";
	static final String KEY_IsSent = "KEY_IsSent";
	static final String KEY_SentFail = "KEY_SentFail";
	static final String KEY_SentSucceed = "KEY_SentSucceed";
	static final String KEY_SentUnsent = "KEY_SentUnsent";
	static final String KEY_IsSaved = "KEY_IsSaved";
	/**
	 * Bodies longer than this many characters are cut in the progress text. A 500-character body
	 * shows its first 400 characters followed by "...".
	 */
	static final int MAX_TRIMMED_MESSAGE_BODY = 400;
	/**
	 * mIsSent becomes true only when a send run ends without Cancel. mIsSaved becomes true after
	 * an export finishes. mStopNow is set by the Cancel button of either progress dialog and is
	 * polled by the worker loops.
	 */
	private Boolean mIsSent;
	private Boolean mIsSaved;
	private Boolean mStopNow;
	private String mFilePath;
	private String mFileName;
	/**
	 * Name of the "<name>_result.xls" file written beside the export. SaveThread writes it only
	 * when mIsSent is true.
	 */
	private String mSendResultFileName;

	/**
	 * False while SendThread runs. It blocks a second send from the list, and it blocks the
	 * restore-and-resend in onResume.
	 */
	private Boolean mSendThreadEnd;
	/**
	 * Counts every recipient the send loop reaches, including those skipped as already sent. Used
	 * as the progress value against a maximum of mRecipientsCount.
	 */
	private int mSendNo = 0;
	private int mSentSucceed;
	private int mSentFail;
	private String mCurrentMessageBody;
	/**
	 * Handshake between the send loop and ReceiveTask. The loop clears mCanSendNext and sets
	 * mCurrentI before each send, then waits until the sent broadcast for that same index sets it
	 * true again.
	 */
	private Boolean mCanSendNext;
	private int mCurrentI;
	/**
	 * Plugin categories read at send time. Each non-null entry from index 1 onward becomes an
	 * extra carrier account; index 0 is left to the default account.
	 */
	private String [] mAppsCategory;

	/**
	 * mRowNo is reused as a cursor by the preview dialog, the counting thread and the exporter.
	 * mRowNum and mColNum hold the sheet size passed to xlsFunc; mRowNum is also the counting
	 * progress maximum.
	 */
	private int mRowNo, mRowNum;
	private int mColNo, mColNum;
	/**
	 * Pause per SMS part in milliseconds, derived from the transmission-speed setting in seconds.
	 * exceedOutgoingLimit may raise it.
	 */
	private int mSpeedPerMessage;
	private int mRecipientsCount;
	/**
	 * Total SMS parts still to send after splitting long bodies, and the estimated run time in
	 * seconds that the header shows.
	 */
	private int mMessagesCount;
	private int mTotalElapsedSeconds;
	/**
	 * Snapshot of the selected recipients' keys, taken when sending starts. The "contactNo" in
	 * every broadcast is an index into this array.
	 */
	private String[] mRecipientKeys;
	private MessageService messageService;
	private BroadcastReceiver mBroadcast;
	private BroadcastReceiver mDeliveryBroadcast;

	private SimpleAdapter mAdapter;
	private List<Map<String, Object>> mMyData;
	private View mHeaderView;
	private ListView mListView;
	private ProgressDialog mDialog;
	private Time lastTime;

	private SendServiceConnection mSendServiceConnection;

	private IBinarySendMessage mSendService;

	private XlsFuncJNI xlsFunc;

	/**
	 * Keeps mSendService in step with a bound service: the binder's proxy on connect, null on
	 * disconnect.
	 */
	class SendServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mSendService = IBinarySendMessage.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSendService = null;
		}
	}

	/**
	 * Maps a stored result code to a label. -1 (Activity.RESULT_OK) is success, 98 is a number the
	 * database reports as do-not-contact, and 99 is a duplicate. 0 means not sent yet and gives an
	 * empty string; every other code gives the generic failure text.
	 */
	String getSendResult(int sendResultCode)
	{
		if (sendResultCode==-1)
			return getString(R.string.smsresult_success);
		else if (sendResultCode==98)
			return getString(R.string.smsresult_blocked);
		else if (sendResultCode==99)
			return getString(R.string.smsresult_duplicated);
		else if (sendResultCode==0)
			return "";
		else
			return getString(R.string.smsresult_fail);
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages run on the main
	 * looper. This is the only path by which the worker threads and tasks change dialogs, toasts
	 * or the list.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String s;
			switch (msg.what) {
			case HANDLER_SENDSMS_BEGIN:
				// Keeps the screen awake during sending through the focused view. It is skipped
				// when nothing has focus.
				if (getWindow()!= null && getWindow().getCurrentFocus()!=null)
					getWindow().getCurrentFocus().setKeepScreenOn(true);;
				break;

			case HANDLER_SENDSMS:
				// Payload built by notifySendResult: a map with mobile, body and errormessage.
				// arg1 carries the result code and arg2 the contact id.
				Map map=(Map)msg.obj;
				String mobile=(String)map.get("mobile");
				String body=(String)map.get("body");
				if (body.length() > MAX_TRIMMED_MESSAGE_BODY)
					body = body.substring(0, MAX_TRIMMED_MESSAGE_BODY) + "...";
				String errorMessage=(String)map.get("errormessage");
				if (errorMessage==null)
					errorMessage="";
				int sendResultCode=msg.arg1;
				int contactId=msg.arg2;

				String result=getSendResult(sendResultCode);
				// Failure labels get the numeric code appended; for example, code 1 shows the fail
				// text followed by "(1)". Success stays bare, and unsent shows nothing because its
				// label is empty.
				if (result != null && result.length()>0 && sendResultCode != -1)
					result=result+"("+sendResultCode+")";

				s=String.format("%s %s\n%s\n%s", mobile, RecipientObject.getFullName(SendSMSFromContactsActivity.this, contactId), body, result);
				if (errorMessage.length()>0)
					s = s + "\n" + errorMessage;

				// During a send run the dialog exists, so only its text and progress bar change.
				// Results that arrive after the dialog is gone refresh the list instead.
				if (mDialog != null)
				{
					mDialog.setMessage(s);
					int sendNo=mSendNo;
					mDialog.setProgress(sendNo);
				}
				else
				{
					refreshItems();
					mAdapter.notifyDataSetChanged();
				}
				break;

			case HANDLER_SENDSMS_END:
				try
				{
					// Any exception while clearing keep-screen-on is swallowed so that the
					// dismissal and state updates below still run.
					if (getWindow()!= null && getWindow().getCurrentFocus()!=null)
						getWindow().getCurrentFocus().setKeepScreenOn(false);
				}catch(Exception e) { }

				if (mDialog != null && !isFinishing())
					mDialog.dismiss();
				// A cancelled run leaves mIsSent unchanged, so a later save does not produce a
				// result file for it.
				if (!mStopNow)
					mIsSent = true;	
				refreshItems();
				mAdapter.notifyDataSetChanged();
				
				// Clearing the dialog reference sends later HANDLER_SENDSMS posts (from broadcasts
				// that arrive late) to the list refresh. mSendThreadEnd re-enables sending and the
				// resume path.
				mDialog=null;
				mSendThreadEnd=true;

				showAd();

				break;

			case HANDLER_SAVERESULT_BEGIN:
				break;

			case HANDLER_SAVERESULT_END1:
				s = (String) msg.obj;
				Toast.makeText(SendSMSFromContactsActivity.this, s,
						Toast.LENGTH_SHORT).show();
				break;

			case HANDLER_SAVERESULT_END:
				// The toast text names the result file, so it is shown only when that file was
				// written. mIsSaved is set either way.
				if (mIsSent)
				{
					s = (String) msg.obj;
					Toast.makeText(SendSMSFromContactsActivity.this, s,
							Toast.LENGTH_SHORT).show();
				}
				mIsSaved = true;
				refreshItems();
				mAdapter.notifyDataSetChanged();
				break;

			case HANDLER_ERROR:
				// Posted when the semaphore is busy or an export fails. It tears down the dialog
				// and keep-screen-on, and it resets mSendThreadEnd so sending can be started
				// again.
				if (getWindow() != null && getWindow().getCurrentFocus() != null)
					getWindow().getCurrentFocus().setKeepScreenOn(false);
				if (mDialog != null)
					mDialog.dismiss();
				mDialog=null;

				s = (String) msg.obj;
				Toast.makeText(SendSMSFromContactsActivity.this, s, Toast.LENGTH_LONG).show();

				mSendThreadEnd=true;
				break;

			case HANDLER_CALCULATEMESSAGES_BEGIN:
				// The counting thread sends the row total first, then the current row number, as
				// the dialog's maximum and progress.
				if (mDialog != null)
					mDialog.setMax(msg.arg1);
				break;

			case HANDLER_CALCULATEMESSAGES:
				if (mDialog != null)
					mDialog.setProgress(msg.arg1);
				break;

			// With 30 or fewer recipients no dialog exists, so only the list and header are
			// refreshed.
			case HANDLER_CALCULATEMESSAGES_END:
				if (mDialog != null)
					mDialog.dismiss();
				refreshItems();
				mAdapter.notifyDataSetChanged();
				break;

			}

		}
	};

	/**
	 * Recounts SMS parts and the time estimate after the recipients or the message change. A
	 * cancellable progress dialog is shown only above 30 recipients. Cancel sets mStopNow, which
	 * ends the counting loop early and leaves partial counts.
	 */
	public void calMessagesCount() {
		mStopNow = false;
		if (mRecipientsCount <= 30)
			mDialog=null;
		else
		{
			mDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setTitle(getString(R.string.calculating_messages));
			mDialog.setMessage("\n");
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mStopNow = true;
				}
			});
			mDialog.show();
		}
		new CalculateMessagesThread().start();
	}

	/**
	 * Recomputes mSpeedPerMessage and mTotalElapsedSeconds from settings and checks them against
	 * the hourly cap. When the configured pace is too fast it slows the pace to the minimum
	 * allowed and rechecks. Example: cap 100 with one plugin gives 200 per hour and a minimum of
	 * 18 s per part. At 5 s per part, 300 parts take 1500 s, a rate of 720 per hour. The pace
	 * becomes 18000 ms, the estimate 5400 s and the rate 200 per hour, so it returns false with no
	 * dialog. It returns true after showing the dialog.
	 */
	public boolean exceedOutgoingLimit()
	{
		DialogInterface.OnClickListener okListenerLimitation=new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		// Zero means nothing has been counted yet, for example before any recipients were chosen,
		// so there is nothing to limit.
		if (mTotalElapsedSeconds == 0)
			return false;
		// The per-account hourly cap multiplied by the plugin count plus one, which matches the
		// default carrier account plus the extra accounts SendThread creates.
		int totalLimitPerHour = CommonUtil.getSMSOutgoingCheckMaxCount(this) * (CommonUtil.getSendPluginsCount(this) + 1);
		double speedPerMessageMinSeconds = (double)3600 / (double)totalLimitPerHour; //start point for calculation
		double speedPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(this);
		// Adding 0.9 before truncation rounds up any fraction above 0.1. For example, 7 parts at
		// 1.3 s is 9.1, which becomes an estimate of 10 seconds.
		mSpeedPerMessage = (int)(speedPerMessage * 1000 + 0.9);
		mTotalElapsedSeconds=(int)(mMessagesCount * speedPerMessage + 0.9);
		// An estimate of at most an hour passes as long as the part count itself is under the
		// hourly cap.
		if (mTotalElapsedSeconds <= 60*60 && mMessagesCount < totalLimitPerHour)
			return false;
		int messagesStartpointPerHour=mMessagesCount*60*60/mTotalElapsedSeconds;
		if (messagesStartpointPerHour <= totalLimitPerHour)
			return false;
		if (mSpeedPerMessage < speedPerMessageMinSeconds*1000)
		{
			mSpeedPerMessage = (int)(speedPerMessageMinSeconds*1000 + 0.9);
			mTotalElapsedSeconds=(int)(mMessagesCount * speedPerMessageMinSeconds + 0.9);
			refreshItems();
			mAdapter.notifyDataSetChanged();
			if (mTotalElapsedSeconds <= 60*60 && mMessagesCount < totalLimitPerHour)
				return false;
			int messagesPerHour=mMessagesCount*60*60/mTotalElapsedSeconds;
			if (messagesPerHour <= totalLimitPerHour)
				return false;
		}
		AlertDialog.Builder builderLimitation=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
		builderLimitation.setTitle(getString(R.string.title_send_message));
		String message = String.format(getString(R.string.messages_exceed_outgoing_check), totalLimitPerHour);
		builderLimitation.setMessage(message);
		builderLimitation.setPositiveButton(getString(R.string.ok), okListenerLimitation);

		AlertDialog aDialogLimitation=builderLimitation.create();

		aDialogLimitation.show();
		return true;
	}

	/**
	 * Refuses a foreground send when the recipient count exceeds the configured foreground
	 * maximum, and shows a dialog pointing to scheduling instead. It returns true when it refused.
	 */
	public boolean exceedSendForwardLimit()
	{
		DialogInterface.OnClickListener okListenerLimitation=new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		int maxCount = AppSharedPrefs.getSMSSendForegroundMaxCount(this);
		if (mRecipientsCount <= maxCount)
			return false;
		AlertDialog.Builder builderLimitation=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
		builderLimitation.setTitle(getString(R.string.title_send_message));
		String message = String.format(getString(R.string.should_send_via_shedule));
		builderLimitation.setMessage(message);
		builderLimitation.setPositiveButton(getString(R.string.ok), okListenerLimitation);

		AlertDialog aDialogLimitation=builderLimitation.create();

		aDialogLimitation.show();
		return true;
	}

	/**
	 * Builds the six-row action list. Each row's "actived" flag only sets the text colour, and
	 * "checked" drives the row's checkbox. Clicks are routed by row position.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.title_sendsmsfromcontacts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		setContentView(R.layout.activity_sendsms);

		mListView=(ListView)findViewById(R.id.listview);

		// Starts every visit with an empty global selection. onActivityResult reloads the saved
		// selection from the database when the picker returns an empty one.
		MyApp.setSelectedRecipients(new SelectedRecipientsObject());
		mRecipientsCount = 0;

		MyApp.myLog("SendSMSFromContactsActivity onCreate()");

		mIsSent = false;
		mIsSaved = false;
		mSentSucceed = 0;
		mSentFail = 0;
		mSendThreadEnd = true;

		lastTime = new Time();
		// The native library must be loaded before any native method of XlsFuncJNI runs in
		// SaveThread.
		System.loadLibrary("javaXlsFunc");
		xlsFunc = new XlsFuncJNI();

		// Row order is fixed: indexes 0 to 5 are the positions the click handler tests and the
		// indexes refreshItems updates.
		mMyData = new ArrayList<Map<String, Object>>();
		Map<String, Object> mItem;

		mItem = new HashMap<String, Object>();
		mItem.put("title", "1." + getString(R.string.title_choose_recipients));
		mItem.put("checked", false);
		mItem.put("actived", true);
		mMyData.add(mItem);

		mItem = new HashMap<String, Object>();
		mItem.put("title", "2." + getString(R.string.title_edit_message));
		mItem.put("checked", false);
		mItem.put("actived", false);
		mMyData.add(mItem);

		mItem = new HashMap<String, Object>();
		mItem.put("title", "3." + getString(R.string.title_preview_message));
		mItem.put("detail", getString(R.string.detail_preview_message));
		mItem.put("checked", false);
		mItem.put("actived", false);
		mMyData.add(mItem);

		mItem = new HashMap<String, Object>();
		mItem.put("title", "4." + getString(R.string.title_send_message));
		mItem.put("detail", getString(R.string.detail_send_message));
		mItem.put("checked", false);
		mItem.put("actived", false);
		mMyData.add(mItem);

		mItem = new HashMap<String, Object>();
		mItem.put("title", "5." + getString(R.string.title_save_message));
		mItem.put("detail", getString(R.string.detail_save_message));
		mItem.put("checked", false);
		mItem.put("actived", false);
		mMyData.add(mItem);

		mItem = new HashMap<String, Object>();
		mItem.put("title", "6." + getString(R.string.title_schedule_message));
		mItem.put("detail", getString(R.string.detail_schedule_message));
		mItem.put("checked", false);
		mItem.put("actived", false);
		mMyData.add(mItem);

		// SimpleAdapter binds title, detail and checked to the row views. The getView override
		// dims the text of inactive rows. Dimmed rows still receive clicks; each click branch
		// checks its own preconditions.
		mAdapter = new SimpleAdapter(this, mMyData, R.layout.action_listitem,
				new String[] { "title", "detail", "checked" }, new int[] {
						R.id.actionitemtitle, R.id.actionitemdetail,
						R.id.actionitemcheckbox }) {
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView textTitle = (TextView) v.findViewById(R.id.actionitemtitle);
				TextView textDetail = (TextView) v.findViewById(R.id.actionitemdetail);

				Map map = (Map)mMyData.get(position);
				Boolean actived = (Boolean)(map.get("actived"));
				if (actived)
				{
					textTitle.setTextColor(getResources().getColor(R.color.text_primary));
					textDetail.setTextColor(getResources().getColor(R.color.text_primary));
				}
				else
				{
					textTitle.setTextColor(getResources().getColor(R.color.text_primary_light));
					textDetail.setTextColor(getResources().getColor(R.color.text_primary_light));
				}

				return v;
			}
		};

		// Lite builds that have not been upgraded show a footer stating the recipient cap.
		// onActivityResult clamps mRecipientsCount to that cap.
		if (MyApp.isLite() && MyApp.upgradedToPro == false)
		{
			ListView listView = mListView;
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewOfFooter = layoutInflater.inflate(R.layout.footer_sendsms,
					null, false);

			TextView textNotes = (TextView) viewOfFooter.findViewById(R.id.textNotes);
			String message = String.format(getString(R.string.note_lite_limit_click_here),
					MyApp.LITE_RECIPIENT_MAXCOUNT);
			textNotes.setText(message);
			listView.addFooterView(viewOfFooter);
		}

		// The header shows the part count and estimated time. It must be inflated here because the
		// refreshItems call below writes into mHeaderView.
		mListView.addHeaderView(mHeaderView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.header_note, null, false));

		mListView.setAdapter(mAdapter);
		refreshItems();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list header occupies the first row
				position--;
				// After the header offset, positions 0 to 5 are choose, edit, preview, send, save
				// and schedule.
				if (position==0)
				{
					Intent intent = new Intent();
					intent.setClass(SendSMSFromContactsActivity.this, SelectRecipientsActivity.class);
					// Request codes 1 and 2 select the branches in onActivityResult.
					startActivityForResult(intent, 1);
				}
				else if (position==1)
				{
					Intent intent = new Intent();
					intent.setClass(SendSMSFromContactsActivity.this, EditMessageActivity.class);
					startActivityForResult(intent, 2);
				}
				else if (position==2)
				{
					// Preview, like send, needs at least one recipient and a non-empty message
					// body.
					if (mRecipientsCount <= 0 || MyApp.getMessageBody().length()<=0)
						return;

					DialogInterface.OnClickListener nextListener=new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					
					// Uses mRecipientsCount, which may be the lite-clamped count, so paging stops
					// there even when more keys exist.
					final int maxRow=mRecipientsCount;

					DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					};

					AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(SendSMSFromContactsActivity.this, R.style.DialogTheme));
					builder.setPositiveButton(getString(R.string.next), nextListener);
					builder.setNegativeButton(getString(R.string.cancel), cancelListener);
					builder.setTitle(getString(R.string.title_preview_message));
					builder.setMessage("\n\n\n");

					// The first recipient is rendered before the dialog is shown. Each press of
					// Next then renders the row at mRowNo and advances it, and the dialog closes
					// on the press after the last row.
					final AlertDialog aDialog=builder.create();

					final String[] keys=MyApp.getSelectedRecipients().getKeys();
					mRowNo=0;
					if (mRowNo< maxRow)
					{
						RecipientObject recipient=MyApp.getSelectedRecipients().getRecipient(keys[mRowNo]);
						String messageBody=personalizedMessage(recipient);
						if (recipient != null)
						{
							// divideMessage splits the personalized body into SMS-sized parts, so
							// the dialog text reads like "1/25, <n messages>" followed by the
							// number, the body and any earlier result.
							ArrayList<String> messages = SmsManager.getDefault().divideMessage(messageBody);
							String s = String.format(getString(R.string.n_messages), messages.size());
							String result=getSendResult(recipient.sendMessageResultCode);
							aDialog.setMessage((mRowNo+1)+"/"+keys.length+", "+s+"\n"+recipient.mPhoneNumber + "\n"
									+ messageBody.toString() + "\n"
									+ result
							);
						}
						mRowNo++;
					}

					final View.OnClickListener onClickListener=new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mRowNo>=maxRow)
							{
								aDialog.dismiss();
								return;
							}
							RecipientObject recipient=MyApp.getSelectedRecipients().getRecipient(keys[mRowNo]);
							String messageBody=personalizedMessage(recipient);
							if (recipient != null)
							{
								String result=getSendResult(recipient.sendMessageResultCode);
								ArrayList<String> messages = SmsManager.getDefault().divideMessage(messageBody);
								String s = String.format(getString(R.string.n_messages), messages.size());
								aDialog.setMessage((mRowNo+1)+"/"+keys.length+", "+s+"\n"+recipient.mPhoneNumber + "\n"
									+ messageBody.toString() + "\n"
									+ result
								);
							}
							mRowNo++;
						}
					};

					// Buttons exist only after show(), and the default positive action closes the
					// dialog. Replacing the listener here keeps the dialog open while paging.
					aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onClickListener);
						}
					});

					aDialog.show();
				}
				else if (position==3)
				{
					if (mRecipientsCount <= 0 || MyApp.getMessageBody().length()<=0)
						return;
					// A send already running ignores further taps.
					if (mSendThreadEnd==false)
						return;

					// Checked before the foreground cap. This call may also slow mSpeedPerMessage
					// even when it returns false.
					if (exceedOutgoingLimit())
						return;

					if (exceedSendForwardLimit())
						return;

					// Snapshot taken at send time. Broadcast indexes and the resume file both
					// refer to this order.
					mRecipientKeys =MyApp.getSelectedRecipients().getKeys();

					sendGroupMessages();
				}
				else if (position==4)
				{
					// The export folder comes from settings. A previously saved name is offered
					// again without its 4-character ".xls" extension; for example, "list.xls"
					// becomes "list".
					String filepath = AppSharedPrefs.getDefaultExportFolder(SendSMSFromContactsActivity.this);
					File path = new File(filepath);
					mFilePath = path.getAbsolutePath();
					LayoutInflater factory = LayoutInflater.from(SendSMSFromContactsActivity.this);
					final View textEntryView = factory.inflate(R.layout.dialog_inputfilename, null);
					TextView textFilePath = (TextView) textEntryView.findViewById(R.id.textFilePath);
					textFilePath.setText(mFilePath);
					TextView textFileExtension = (TextView) textEntryView.findViewById(R.id.textFileExtension);
					textFileExtension.setText(".xls");
					final EditText editFileName = (EditText) textEntryView.findViewById(R.id.EditFileName);
					if (mFileName != null && mFileName.length()>4)
						editFileName.setText(mFileName.substring(0, mFileName.length()-4));
					final CheckBox overwriteCheckbox = (CheckBox)textEntryView.findViewById(R.id.overwriteCheckbox);

					editFileName.setOnKeyListener(new View.OnKeyListener(){
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							return false;
						}
					});

					editFileName.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {

						}
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {

						}
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					});

					final AlertDialog aDialog;
					DialogInterface.OnClickListener okListener=new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					};

					DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					};

					// The file-name dialog appears only when recipients are selected; otherwise
					// the tap does nothing.
					if (mRecipientsCount > 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SendSMSFromContactsActivity.this, R.style.DialogTheme));
						builder.setView(textEntryView);
						builder.setNegativeButton(getString(R.string.cancel), cancelListener);
						builder.setPositiveButton(getString(R.string.confirm), okListener);
						builder.setTitle(getString(R.string.input_filename_title));

						aDialog = builder.create();

						aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialogInterface) {
								// Replaces the positive action so that bad input keeps the dialog
								// open. A blank name is ignored. An existing file is refused with
								// a toast unless Overwrite is checked.
								aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										String filename=editFileName.getText().toString();
										filename = filename.trim();
										if (filename.length()==0)
											return;
										File file=new File(mFilePath, filename+".xls");
										boolean overwrite = overwriteCheckbox.isChecked();
										if (overwrite == false && file.exists())
										{
											String message = String.format(getString(R.string.file_already_exist), filename+".xls");
											Toast.makeText(SendSMSFromContactsActivity.this, message, Toast.LENGTH_LONG).show();
											return;
										}
										aDialog.dismiss();

										mFileName = filename+".xls";
										// Input "list" gives "list.xls" for the recipient sheet
										// and "list_result.xls" for the send results.
										mSendResultFileName = String.format("%s_result.xls", filename);

										SaveThread sThread=new SaveThread();
										sThread.start();
									}
								});
							}
						});

						aDialog.show();
					}

				}
				else if (position==5)
				{
					// Scheduling reads the exported file, so saving must come first. The intent
					// carries that file's folder and name, the recipient count and the pace in
					// milliseconds.
					if (!mIsSaved)
					{
						String message=getString(R.string.save_messages_first);
						Toast.makeText(SendSMSFromContactsActivity.this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (mRecipientsCount <= 0)
						return;

					// Same hourly-cap check as sending, so a pace it slows here is the one passed
					// as sendspeed.
					if (exceedOutgoingLimit())
						return;

					Intent intent = new Intent();
					intent.setClass(SendSMSFromContactsActivity.this, EditScheduleActivity.class);

					String filepath=mFilePath;
					String filename=mFileName;
					intent.putExtra("filepath", filepath);
					intent.putExtra("sourcefilename", filename);
					intent.putExtra("totalmessages", mRecipientsCount);
					intent.putExtra("sendspeed", mSpeedPerMessage);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Prepares interstitial slot 1 when sending starts, so that showAd can display it when the run
	 * ends.
	 */
	public void loadAd(){
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled())
		{
			if (MyApp.adPresentHelper.InterstitialADEnabled(1))
			{
				MyApp.adPresentHelper.loadInterstitialAD(1, this);
			}
		}
	}
	
	public void showAd(){
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled())
		{
			if (MyApp.adPresentHelper.InterstitialADEnabled(1))
			{
				MyApp.adPresentHelper.showInterstitialAD(1, this);
			}
		}
	}

	/**
	 * When no run is active and a resume file restores successfully, the list is refreshed and
	 * sending restarts. Recipients already marked -1 are counted as succeeded and not resent.
	 * Without the file, restoreStates returns false and nothing happens.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mSendThreadEnd && restoreStates()) {
			refreshItems();
			mAdapter.notifyDataSetChanged();
			sendGroupMessages();
		}
	}

	/**
	 * Recomputes every row from current state. Edit is always active. Preview is active and
	 * checked when the body is non-empty. Send and schedule follow preview's state. Save is active
	 * with any recipients. Example send detail: 3 succeeded and 1 failed out of 10 recipients
	 * shows 6 unsent.
	 */
	private void refreshItems()
	{
		Boolean actived=false, checked=false;
		HashMap<String, Object> map;

		if (MyApp.getMessageBody().length()>0)
			actived=true;
			
		map = (HashMap<String, Object>) mMyData.get(0);
		if (mRecipientsCount>0)
			map.put("checked", true);
		else
			map.put("checked", false);
		map.put("detail", String.format(getString(R.string.detail_choose_recipients), mRecipientsCount));
			
		map = (HashMap<String, Object>) mMyData.get(1);
		map.put("actived", true);
		if (false==(MyApp.getMessageBody().length()<=0))
			map.put("checked", true);
		else
			map.put("checked", false);
		map.put("detail", String.format(getString(R.string.detail_edit_message), MyApp.getMessageBody()));
			
		map = (HashMap<String, Object>) mMyData.get(2);
		if (actived)
		{
			checked=true;
			map.put("actived", true);
			map.put("checked", true);
		}
		else
		{
			checked=false;
			map.put("actived", false);
			map.put("checked", false);
		}

		map = (HashMap<String, Object>) mMyData.get(3);
		// From here on, actived holds preview's state, and the schedule row below reuses it.
		actived=checked;
		if (actived)
			map.put("actived", true);
		else
			map.put("actived", false);
		checked=((mSentSucceed + mSentFail > 0)?true:false);
		if (checked)
			map.put("checked", true);
		else
			map.put("checked", false);
		if (mSentSucceed + mSentFail > 0)
			map.put("detail", String.format(getString(R.string.sent_sms_result_message), mSentSucceed, mSentFail,mRecipientsCount-mSentSucceed-mSentFail));
		else		
			map.put("detail", getString(R.string.detail_send_message));

		map = (HashMap<String, Object>) mMyData.get(4);
		if (mRecipientsCount>0)
			map.put("actived", true);
		else
			map.put("actived", false);
		if (mIsSaved)
			map.put("detail", String.format(getString(R.string.file_was_saved), mFileName));
		else		
			map.put("detail", getString(R.string.detail_save_message));
		if (mIsSaved)
			map.put("checked", true);
		else
			map.put("checked", false);
			
		map = (HashMap<String, Object>) mMyData.get(5);
		if (actived)
			map.put("actived", true);
		else
			map.put("actived", false);

		// The header text comes from the latest counting or limit check, formatted by CommonUtil
		// as hours and minutes.
		TextView textNote = (TextView)mHeaderView.findViewById(R.id.headerNote);
		String s = String.format(getString(R.string.messages_and_elapsedtime),
				mMessagesCount, CommonUtil.convertSecondsToHM(this, mTotalElapsedSeconds));
		textNote.setText(s);

	}

	/**
	 * With recipients selected, a back press more than 2 s after the last one is consumed and
	 * shows a hint. A second press within 2 s returns false so the normal back handling runs.
	 * Without recipients, back works at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			Time now = new Time();
			now.setToNow();
			if (mRecipientsCount > 0 && now.toMillis(true) - lastTime.toMillis(true) > 2000)
			{
				lastTime.setToNow();
				String message=getString(R.string.press_back_more);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Clears the global selection and saves the empty selection, so a later restoreFromDatabase
	 * finds nothing to reload.
	 */
	@Override
	public void onBackPressed(){ 
		super.onBackPressed();

		MyApp.setSelectedRecipients(new SelectedRecipientsObject());
		MyApp.getSelectedRecipients().saveToDatabase(this);
		finish(); 
	}

	/**
	 * Opens a cancellable progress dialog sized to the recipient count and starts SendThread.
	 * mSendThreadEnd is cleared before the thread starts, so neither another tap nor onResume can
	 * start a second run meanwhile.
	 */
	void sendGroupMessages() {
		mStopNow = false;

		mDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setTitle(getString(R.string.sending_sms));
		mDialog.setMessage("\n\n\n");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress counts recipients, not SMS parts, because the progress value posted is mSendNo.
		mDialog.setMax(mRecipientsCount);
		mDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mStopNow = true;
			}
		});
		mDialog.show();

		mSendThreadEnd=false;
		SendThread sThread=new SendThread();
		sThread.start();

		loadAd();
	}

	/**
	 * resultCode is not checked. Returning from the picker always recounts. Returning from the
	 * editor recounts only when the body changed, and it then resets all result codes so every
	 * recipient is sent the new text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case (1) : {
			SelectedRecipientsObject recipients = MyApp.getSelectedRecipients();
			if (recipients.getRecipientsCount()==0)
			{
				// An empty global selection is reloaded from the database before counting.
				recipients.restoreFromDatabase(this);
			}
			mRecipientsCount = recipients.getRecipientsCount();
			if (MyApp.isLite() && MyApp.upgradedToPro == false && mRecipientsCount > MyApp.LITE_RECIPIENT_MAXCOUNT)
				mRecipientsCount = MyApp.LITE_RECIPIENT_MAXCOUNT;
			calMessagesCount();
		} break;

		case (2) : {
			if (MyApp.getMessageBodyModified())
			{
				MyApp.myLog("SendSMSFromContactsActivity message body modified");
				MyApp.myLog("message body is " + MyApp.getMessageBody());

				SelectedRecipientsObject recipients = MyApp.getSelectedRecipients();
				if (recipients.getRecipientsCount()==0)
				{
					recipients.restoreFromDatabase(this);
				}
				mRecipientsCount = recipients.getRecipientsCount();
				if (MyApp.isLite() && MyApp.upgradedToPro == false && mRecipientsCount > MyApp.LITE_RECIPIENT_MAXCOUNT)
					mRecipientsCount = MyApp.LITE_RECIPIENT_MAXCOUNT;
				// Clears earlier results so the next run does not skip recipients that succeeded
				// with the old body.
				MyApp.getSelectedRecipients().resetSendMessageResultCode();
				calMessagesCount();
			}
			else
			{
				MyApp.myLog("SendSMSFromContactsActivity message body is not modified");
			}
		} break;
		}
	}

	/**
	 * Replaces each {tag} placeholder case-insensitively with the recipient's field. For example,
	 * "Hi {FirstName}" becomes "Hi Ann". Contact details are loaded only when the body has tags,
	 * and they are released afterwards. Null fields become empty strings, and tags not listed here
	 * stay in the text.
	 */
	public String personalizedMessage(RecipientObject recipient)
	{
		String originalDraft = MyApp.getMessageBody();
		String tags[] = CommonUtil.getAllTags(originalDraft);
		if (tags.length > 0)
			recipient.getRecipientInfo(this);
		String s = originalDraft;
		for (int i=0; i<tags.length; i++)
		{
			// quoteReplacement makes $ or \ in a name literal rather than a group reference in
			// replaceAll.
			if (tags[i].equalsIgnoreCase("fullname"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mFullName == null ? "" : recipient.mFullName));
			if (tags[i].equalsIgnoreCase("firstname"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mFirstName == null ? "" : recipient.mFirstName));
			if (tags[i].equalsIgnoreCase("middlename"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mMiddleName == null ? "" : recipient.mMiddleName));
			if (tags[i].equalsIgnoreCase("lastname"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mLastName == null ? "" : recipient.mLastName));
			if (tags[i].equalsIgnoreCase("prefix"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mPrefix == null ? "" : recipient.mPrefix));
			if (tags[i].equalsIgnoreCase("suffix"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mSuffix == null ? "" : recipient.mSuffix));
			if (tags[i].equalsIgnoreCase("nickname"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mNickName == null ? "" : recipient.mNickName));
			// An empty nickname falls back to the first name.
			if (tags[i].equalsIgnoreCase("nickorfirstname"))
			{
				String sNickName = recipient.mNickName;
				if (sNickName.length()==0)
					sNickName = recipient.mFirstName;
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(sNickName == null ? "" : sNickName));
			}
			if (tags[i].equalsIgnoreCase("company"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mCompany == null ? "" : recipient.mCompany));
			if (tags[i].equalsIgnoreCase("jobtitle"))
				s = s.replaceAll("(?i)\\{"+tags[i]+"\\}", Matcher.quoteReplacement(recipient.mJobTitle == null ? "" : recipient.mJobTitle));
		}
		if (tags.length > 0)
			recipient.clearRecipientInfo();

		return s;
	}

	/**
	 * Packs one result for HANDLER_SENDSMS. It is called from the send loop for local failures and
	 * from ReceiveTask for broadcast results.
	 */
	private void notifySendResult(int contactId, String mobile, String body, int sendResultCode, String errorMessage)
	{
		Message msg=new Message();
		msg.what=HANDLER_SENDSMS;
		Map map=new HashMap();
		map.put("mobile", mobile);

		map.put("body", body);
		map.put("errormessage", errorMessage);

		msg.obj=map;
		msg.arg1=sendResultCode;
		msg.arg2=contactId;
		mHandler.sendMessage(msg);
	}

	/**
	 * Writes the resume file. restoreStates must read the same objects in the same order and
	 * types; the ints are autoboxed to Integer. Any existing file is removed first. On failure the
	 * partial file is deleted, and the database rows stay. On success the previous rows of TASK_ID
	 * are deleted so this run's results start fresh.
	 */
	public void saveStates() {
		String filepath = AppSharedPrefs.getDefaultExportFolder(this);
		File file = new File(filepath, "contactssms_states.dat");
		file.delete();

		SelectedRecipientsObject recipients = MyApp.getSelectedRecipients();
		String messageBody = MyApp.getMessageBody();
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(recipients);
			oos.writeObject(mRecipientKeys);
			oos.writeObject(messageBody);
			oos.writeObject(mSpeedPerMessage);

			oos.writeObject(mFilePath);
			oos.writeObject(mFileName);
			oos.writeObject(mMessagesCount);
			oos.writeObject(mIsSent.booleanValue());
			oos.writeObject(mRecipientsCount);
			oos.writeObject(mSentSucceed);
			oos.writeObject(mSentFail);
			oos.writeObject(mIsSaved.booleanValue());
			oos.close();

			Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
			Log.d(TAG, "mMessagesCount=" + mMessagesCount);
			Log.d(TAG, "mIsSent=" + mIsSent);
			Log.d(TAG, "mSentSucceed=" + mSentSucceed);
			Log.d(TAG, "mSentFail=" + mSentFail);
			Log.d(TAG, "mIsSaved=" + mIsSaved);
			Log.d(TAG, "save states to " + file.getAbsolutePath());

			ExcelSMSDBHelper.Shared(this).deleteTask(TASK_ID);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			file.delete();
		}
	}

	/**
	 * Removing the file stops onResume and needRestoreStates from seeing a run to resume.
	 */
	public void clearStates()
	{
		String filepath = AppSharedPrefs.getDefaultExportFolder(this);
		File file = new File(filepath, "contactssms_states.dat");
		file.delete();
	}

	/**
	 * Static so that other screens can check for a resumable run without this activity.
	 */
	public static Boolean needRestoreStates(Context context)
	{
		String filepath = AppSharedPrefs.getDefaultExportFolder(context);
		File file = new File(filepath, "contactssms_states.dat");
		if (!file.exists())
			return false;
		return true;
	}

	/**
	 * Reads the resume file in the order saveStates wrote it. It then overlays each stored
	 * database result onto the recipient at that row's index in mRecipientKeys. Only when the
	 * recipients and the body are both non-null are they published to MyApp and true returned. On
	 * an exception it returns false, but fields already read keep their new values.
	 */
	public Boolean restoreStates() {
		Boolean result=false;
		String filepath = AppSharedPrefs.getDefaultExportFolder(this);
		File file = new File(filepath, "contactssms_states.dat");
		if (!file.exists())
			return result;

		FileInputStream fis=null;
		try
		{
			fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			SelectedRecipientsObject recipients = (SelectedRecipientsObject)ois.readObject();
			mRecipientKeys = (String[])ois.readObject();
			String messageBody = (String)ois.readObject();
			mSpeedPerMessage = (Integer)ois.readObject();
			mFilePath = (String)ois.readObject();
			mFileName = (String)ois.readObject();
			mMessagesCount = (Integer)ois.readObject();
			mIsSent = (Boolean)ois.readObject();
			mRecipientsCount = (Integer)ois.readObject();
			mSentSucceed = (Integer)ois.readObject();
			mSentFail = (Integer)ois.readObject();
			mIsSaved = (Boolean)ois.readObject();
			ois.close();

			Log.d(TAG, "restore states ok, filename = " + mFileName);
			Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
			Log.d(TAG, "mMessagesCount=" + mMessagesCount);
			Log.d(TAG, "mIsSent=" + mIsSent);
			Log.d(TAG, "mSentSucceed=" + mSentSucceed);
			Log.d(TAG, "mSentFail=" + mSentFail);
			Log.d(TAG, "mIsSaved=" + mIsSaved);

			List<SMSSendResultObject> mResults = ExcelSMSDBHelper.Shared(this).fetchAllSendResults(TASK_ID);
			if (mResults != null)
			{
				for (int i=0; i<mResults.size(); i++)
				{
					SMSSendResultObject result1 = mResults.get(i);
					int groupMessageNo = result1.mGroupMessageNo;
					int rowNo = result1.mRowNo;
					// Rows whose index falls outside the key snapshot are ignored.
					if (mRecipientKeys != null && rowNo < mRecipientKeys.length)
					{
						RecipientObject recipient1=recipients.getRecipient(mRecipientKeys[rowNo]);
						recipient1.serviceAccount = result1.mServiceAccount;
						recipient1.serviceType = result1.mServiceType;
						recipient1.sendMessageResultCode = result1.mResult;
						recipient1.sendTimeStamp = result1.mSendTimeStamp;
					}
				}
			}

			if (recipients == null || messageBody == null)
				return result;

			result = true;
			MyApp.setSelectedRecipients(recipients);
			MyApp.setMessageBody(messageBody);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { if (fis != null) fis.close(); } catch (Exception e) { }
		}
		return result;
	}

	/**
	 * Handles one delivery broadcast off the main thread. It records the result and time on the
	 * recipient at index contactId. It also updates the stored row (TASK_ID, 0, contactId), but
	 * only when that row already exists from the sent handling.
	 */
	class DeliveryTask extends AsyncTask {

		private int mTaskContactId;
		private int mTaskResultCode;
		private int mTaskErrorCode;
		private String mTaskErrorMessage;

		public DeliveryTask(int contactId, int resultCode, int errorCode, String errorMessage) {
			super();
			this.mTaskContactId = contactId;
			this.mTaskErrorCode = errorCode;
			this.mTaskErrorMessage = errorMessage;
			this.mTaskResultCode = resultCode;
		}

		@Override
		protected Object doInBackground(Object... params) {
			int contactId = mTaskContactId;
			int resultCode = mTaskResultCode;
			String errorMessage = mTaskErrorMessage;

			// contactId is an index into the send-time key snapshot; an out-of-range index is
			// dropped.
			if (contactId >= mRecipientKeys.length)
				return null;
			RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[mTaskContactId]);
			Log.d("ExcelSMS", "onDeliveryReceive contactId=" + contactId + " resultCode=" + resultCode);
			
			if (recipient != null) {
				recipient.deliveryMessageResultCode = resultCode;
				recipient.deliveryTimeStamp = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(new Date());
				if (errorMessage != null && errorMessage.length()>0) {
					recipient.deliveryResultMessage = errorMessage;
				} else {
					recipient.deliveryResultMessage = "";
				}
			}
			
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSFromContactsActivity.this);
			List<SMSSendResultObject> mResults = dbHelper.fetchSendResults(TASK_ID, 0, contactId);
			if (recipient != null && mResults !=null && mResults.size()>0) {
				SMSSendResultObject object = mResults.get(0);
				object.mDeliveryResult = resultCode;
				object.mDeliveryTimeStamp = recipient.deliveryTimeStamp;
				object.mDeliveryResultMessage = recipient.deliveryResultMessage;
				dbHelper.updateDeliveryResult(object);
			}
			
			
			return null;
		}
		
		private int doSomeWork(int msecs) {
			try {
				Thread.sleep(msecs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}

	}

	/**
	 * Handles one sent broadcast off the main thread. It updates the counters, the recipient, the
	 * database row and the UI, and it releases the send loop. Counter example: 0 to OK adds a
	 * success. A failure to OK removes a failure and adds a success. 0 to a failure adds a
	 * failure. A repeat of the same code changes nothing.
	 */
	class ReceiveTask extends AsyncTask
	{
		private int mTaskContactId;
		private int mTaskResultCode;
		private int mTaskErrorCode;
		private String mTaskErrorMessage;
		private String mTaskPhoneNumber;
		private String mTaskMessageBody;
		public ReceiveTask(int contactId, int resultCode, int errorCode, String errorMessage, String phoneNumber, String messageBody) {
			super();
			this.mTaskContactId = contactId;
			this.mTaskErrorCode = errorCode;
			this.mTaskErrorMessage = errorMessage;
			this.mTaskResultCode = resultCode;
			this.mTaskPhoneNumber = phoneNumber;
			this.mTaskMessageBody = messageBody;
		}
		@Override
		protected Object doInBackground(Object... params) {
			int contactId = mTaskContactId;
			int resultCode = mTaskResultCode;
			int errorCode = mTaskErrorCode;
			String errorMessage = mTaskErrorMessage;
			String phoneNumber = mTaskPhoneNumber;
			String messageBody = mTaskMessageBody;
			if (contactId >= mRecipientKeys.length)
				return null;
			RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[contactId]);
			if (recipient == null)
				return null;
			Log.d("ExcelSMS", "onReceive contactId=" + contactId + " resultCode=" + resultCode);

			ContentValues cv = new ContentValues();
			cv.put("address", phoneNumber);
			cv.put("body", messageBody);
			int simSlot=recipient.simSlot;
			// When the setting is on, each result that changes the code is also saved to the
			// system sent box, flagged as OK or failed.
			Boolean autoSave = AppSharedPrefs.getSaveSMSInSent(SendSMSFromContactsActivity.this);
			if (resultCode==RESULT_OK) {
				if (recipient!= null && recipient.sendMessageResultCode != resultCode)
				{
					if (recipient.sendMessageResultCode != 0)
						mSentFail--;
					mSentSucceed++;
					if (autoSave)
						SMSDBHelper.Shared(SendSMSFromContactsActivity.this).saveSentSMS(phoneNumber, messageBody, simSlot, true);
				}
			} else {
				if (recipient!= null && recipient.sendMessageResultCode != resultCode)
				{
					if (recipient.sendMessageResultCode == 0)
						mSentFail++;
					if (autoSave)
						SMSDBHelper.Shared(SendSMSFromContactsActivity.this).saveSentSMS(phoneNumber, messageBody, simSlot, false);
				}
			}
			// Only the broadcast for the recipient the loop is waiting on releases it. A late
			// broadcast for an earlier index does not.
			if (mCurrentI == contactId) {
				mCanSendNext = true;
				Log.d("ExcelSMS", "mCanSendNext = true");
			}
				
			if (recipient != null) {
				recipient.sendMessageResultCode = resultCode;
				recipient.sendTimeStamp = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(new Date());
				if (errorMessage != null && errorMessage.length()>0) {
					recipient.sendResultMessage = errorMessage;
				} else if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE && errorCode!=0) {
					recipient.sendResultMessage = String.format("errorCode is %d", errorCode);
				} else {
					recipient.sendResultMessage = "";
				}
			}
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSFromContactsActivity.this);
			// Updates the row for this recipient if it exists, otherwise creates it. Row number 0
			// is passed in both branches.
			List<SMSSendResultObject> mResults = dbHelper.fetchSendResults(TASK_ID, 0, contactId);
			if (mResults !=null && mResults.size()>0) {
				SMSSendResultObject object = mResults.get(0);
				object.mResult = resultCode;
				object.mServiceAccount = recipient.serviceAccount;
				object.mServiceType = recipient.serviceType;
				object.mSendTimeStamp = recipient.sendTimeStamp;
				object.mResultMessage = recipient.sendResultMessage;
				dbHelper.updateSendResult(object);
			} else {
				dbHelper.createSendResult(TASK_ID, 0, contactId, resultCode, recipient.serviceType, 
						recipient.serviceAccount, recipient.sendTimeStamp, recipient.sendResultMessage, recipient.simSlot);
			}

			// When limit auto-adjust is on and a carrier account reports limit exceeded, a new
			// limit is taken from that account's getSMSOutgoingInHours(1) count minus 2, with a
			// floor of 20. For example, a count of 50 gives 48. If that is below the current
			// default, it becomes the new default and is applied to every carrier account.
			if (AppSharedPrefs.getAutoAdjustSMSOutgoingLimit(SendSMSFromContactsActivity.this)
					&& recipient.serviceType != null && recipient.serviceAccount != null
					&& messageService != null)
			{
				// carrier accounts have service type 0
				if (String.format(Locale.US, "%d", 0).compareTo(recipient.serviceType) == 0)
				{
					if (resultCode == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED)
					{
						List<MessageServiceAccount> accounts = messageService.getAllAccounts();
						int actualLimit = 0;
						for (int i=0; accounts != null && i< accounts.size(); i++)
						{
							MessageServiceAccount account = accounts.get(i);
							if (account.getAccountType() == 0)
							{
								if (account.getAccount().compareTo(recipient.serviceAccount) == 0)
								{
									actualLimit = account.getSMSOutgoingInHours(1);
									actualLimit -= 2;
									if (actualLimit < 20) //min limit per hour
										actualLimit = 20;
								}
							}
						}
						Log.d(TAG, "Exceed SMS Limit, Plugin " + recipient.serviceAccount + " outgoing " + actualLimit);
						int autoLimit = AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(SendSMSFromContactsActivity.this);
						if (actualLimit < autoLimit)
						{
							Log.d(TAG, "Change Limit to " + actualLimit);
							AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(SendSMSFromContactsActivity.this, actualLimit);
							for (int i=0; accounts != null && i< accounts.size(); i++)
							{
								MessageServiceAccount account = accounts.get(i);
								if (account.getAccountType() == 0)
									((MessageServiceAccountCarrier)account).setLimitPerHour(actualLimit);
							}
						}
					}

				}
			}

			notifySendResult(recipient.mContactId, phoneNumber, messageBody, resultCode, recipient.sendResultMessage);

			// Only successful sends are recorded, so the duplicate check in later runs flags the
			// same number and text pair.
			if (resultCode==RESULT_OK) {
				dbHelper.sentSMS_Add(phoneNumber, messageBody);
			}

			return null;
		}
		private int doSomeWork(int msecs) {
			try {
				Thread.sleep(msecs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Sends to every selected recipient in order, pacing by part count and waiting for each sent
	 * broadcast. After the loop it waits for late sent and delivery broadcasts, then recounts the
	 * results, deletes the resume file and posts HANDLER_SENDSMS_END.
	 */
	class SendThread extends Thread
	{
		private int doSomeWork(int msecs) {
			try {
				Thread.sleep(msecs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Recipients with code 0 and no timestamp are either still waiting for their sent
		 * broadcast or were never reached.
		 */
		private int getUnsentCount() {
			int unsentCount = 0;
			for (int contactId=0; contactId < mRecipientsCount; contactId++)
			{
				if (contactId >= mRecipientKeys.length)
					continue;
				RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[contactId]);
				if (recipient != null && recipient.sendMessageResultCode == 0 && recipient.sendTimeStamp == null)
					unsentCount++;
			}
			return unsentCount;
		}

		/**
		 * Recipients sent OK that have no delivery result or delivery timestamp yet.
		 */
		private int getUndeliveriedCount() {
			int undeliveriedCount = 0;
			for (int contactId=0; contactId < mRecipientsCount; contactId++)
			{
				if (contactId >= mRecipientKeys.length)
					continue;
				RecipientObject recipient = MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[contactId]);
				if (recipient != null && recipient.sendMessageResultCode == RESULT_OK 
						&& recipient.deliveryMessageResultCode == 0 && recipient.deliveryTimeStamp == null)
					undeliveriedCount++;
			}
			return undeliveriedCount;
		}

		public void run() {
			// The receivers only parse the extras and hand the work to AsyncTasks, so the database
			// and UI work runs outside onReceive. MessageService registers them below.
			mBroadcast = new BroadcastReceiver(){
				@Override
				public void onReceive(
						Context context,
						Intent intent) {
					int errorCode =0;
					// contactNo is the loop index put into remoteCallbackData, not a contact id.
					// If it is missing it defaults to 0.
					int contactId = intent.getIntExtra("contactNo", 0);
					int resultCode = this.getResultCode();
					String errorMessage = intent.getStringExtra("errorMessage");
					String phoneNumber = intent.getStringExtra("phoneNumber");
					String messageBody = intent.getStringExtra("message"); 
					try {
						// getExtras may be null or lack the key. The catch leaves errorCode at 0.
						errorCode = intent.getExtras().getInt("errorCode");
					} catch (Exception e) {
					}
					(new ReceiveTask(contactId, resultCode, errorCode, errorMessage, phoneNumber, messageBody)).execute();
				}};

			mDeliveryBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int errorCode = 0;
					int contactId = intent.getIntExtra("contactNo", 0);
					int resultCode = this.getResultCode();
					String errorMessage = intent.getStringExtra("errorMessage");
					try {
						errorCode = intent.getExtras().getInt("errorCode");
					} catch (Exception e) {
					}
					(new DeliveryTask(contactId, resultCode, errorCode, errorMessage)).execute();
				};		
			};
			
			// One AccessSemaphore guards both sending and exporting. If it is busy, this run ends
			// with an error toast before anything is sent.
			AccessSemaphore sema = new AccessSemaphore();
			if (!sema.canAccess()) 
			{
				Message msg = new Message();
				msg.what = HANDLER_ERROR;
				msg.obj = getString(R.string.fail_wait_for_sending_sms);
				mHandler.sendMessage(msg);
				return;
			}
			sema.beginAccess();
			Log.d(TAG, "begin Semaphore Access SendThread");
			Message msg = new Message();
			msg.what = HANDLER_SENDSMS_BEGIN;
			mHandler.sendMessage(msg);
			
			// The resume file is written before the first send, so an interrupted run can be
			// restarted from onResume. clearStates removes it at the end.
			saveStates();

			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SendSMSFromContactsActivity.this);
			dbHelper.deleteSMSTimeStampADayAgo();
			mAppsCategory=CommonUtil.getPluginAppsCategory(SendSMSFromContactsActivity.this);
			int limitPerHour = CommonUtil.getSMSOutgoingCheckMaxCount(SendSMSFromContactsActivity.this);;
			// Pause per SMS part in milliseconds, possibly already raised by exceedOutgoingLimit.
			int sleepInterval = mSpeedPerMessage;
			
			messageService=new MessageService(SendSMSFromContactsActivity.this); 
			messageService.setMessageSentBoardcast(mBroadcast);
			// Delivery reports are requested only when the wait-for-delivery setting is on. The
			// same flag decides the delivery wait after the loop.
			Boolean enableDeliveryReport=false;
			if (AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSFromContactsActivity.this)) {
				messageService.setMessageDeliveryBoardcast(mDeliveryBroadcast);
				enableDeliveryReport = true;
			}
			boolean carrierEnabled=true;
			if (carrierEnabled) {
				Log.d(TAG, "Enable Carrier");
				// The default carrier account is named "0". Each non-null plugin category at index
				// i gets a carrier account named by that index. All of them share the same hourly
				// limit.
				MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(SendSMSFromContactsActivity.this, 0, "0", limitPerHour);
				carrier.setDefault(true);
				carrier.setReceiveDelivery(enableDeliveryReport); 
				messageService.addServiceAccount(carrier);	
				for (int i=1; i<mAppsCategory.length; i++) {
					if (mAppsCategory[i]==null && i!=0)
						continue;
					carrier = new MessageServiceAccountCarrier(SendSMSFromContactsActivity.this, 0, String.format(Locale.US, "%d", i), limitPerHour);
					carrier.setCategory(mAppsCategory[i]);
					carrier.setReceiveDelivery(enableDeliveryReport); 
					messageService.addServiceAccount(carrier);
				}
			}
			messageService.start();

			// Counters restart here. The loop counts recipients that already succeeded as
			// successes again.
			mCanSendNext=true;
			mSentSucceed = 0;
			mSentFail = 0;
			mSendNo = 0;

			List<Integer> mSMSSubScriptionIds = new ArrayList<Integer>();
			boolean useSMSSubscription = false;

			// Explicit SIM choice applies only outside the Google Play build, on API 22 or later,
			// with more than one active subscription. The subscription ids are kept in list order.
			if (MyApp.is_google_play_version == false && Build.VERSION.SDK_INT >= 22)
			{
				SubscriptionManager manager = SubscriptionManager.from(SendSMSFromContactsActivity.this);
				List<SubscriptionInfo> list = manager.getActiveSubscriptionInfoList();
				if (list != null && list.size() > 1)
				{
					for (int i=0; i<list.size(); i++)
					{
						SubscriptionInfo subscriptionInfo = list.get(i);
						int subscriptionId = subscriptionInfo.getSubscriptionId();
						mSMSSubScriptionIds.add(subscriptionId);
					}
					useSMSSubscription = true;													
				}
			}

			// Slot option mapping: "default" gives 0 (no explicit subscription), "random" gives
			// -1, and "1" or "2" pick that slot. Any other value stays 0.
			String smsSlotOption = "default";
			int selectedSubscriptionIndex = 0;

			if (useSMSSubscription)
			{
				smsSlotOption = AppSharedPrefs.getSimSlotOption(SendSMSFromContactsActivity.this);
				if (smsSlotOption.compareToIgnoreCase("default") == 0)
				{
					selectedSubscriptionIndex = 0;
				}
				else if (smsSlotOption.compareToIgnoreCase("random") == 0)
				{
					selectedSubscriptionIndex = -1;
				}
				else if (smsSlotOption.compareToIgnoreCase("1") == 0)
				{
					selectedSubscriptionIndex = 1;
				}
				else if (smsSlotOption.compareToIgnoreCase("2") == 0)
				{
					selectedSubscriptionIndex = 2;
				}
			}

			Random randomNumberGenerator = new Random();
			// The loop stops at Cancel. It skips indexes beyond the key snapshot and recipients
			// that cannot be found.
			for (int i=0; mStopNow == false && i<mRecipientsCount; i++)
			{
				if (i >= mRecipientKeys.length)
					continue;
				RecipientObject recipient=MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[i]);
				if (recipient == null)
					continue;

				mSendNo++;
				// Already succeeded (-1), for example after a resume, so it is counted and not
				// resent.
				if (recipient.sendMessageResultCode==-1) {
					mSentSucceed++;
					continue;
				}

				// Resetting the code and timestamp makes getUnsentCount count this recipient until
				// its broadcast arrives.
				recipient.sendMessageResultCode=0;
				recipient.sendTimeStamp=null;
				String messageBody=personalizedMessage(recipient);
				mCurrentMessageBody = messageBody;
				// Slot 1 remains only for recipients stopped as duplicate or blocked; real sends
				// overwrite it below.
				recipient.simSlot = 1;
				mCanSendNext=false;
				mCurrentI=i;
				// When the duplicate check is on, it runs before the do-not-contact check. Both
				// mark a local failure (99 or 98) with a timestamp and release the wait at once.
				if (AppSharedPrefs.getSentSMSCheckDuplicates(SendSMSFromContactsActivity.this)&& dbHelper.sentSMS_Exist(recipient.mPhoneNumber, messageBody)) {
					mCanSendNext=true;
					recipient.sendMessageResultCode=99;
					recipient.sendResultMessage="Duplicated";
					recipient.sendTimeStamp = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date());
					mSentFail++;
					notifySendResult(recipient.mContactId, recipient.mPhoneNumber, messageBody, recipient.sendMessageResultCode, recipient.sendResultMessage);
				} else if (dbHelper.isDNCNumber(recipient.mPhoneNumber)) {
					mCanSendNext = true;
					recipient.sendMessageResultCode=98;
					recipient.sendResultMessage="Blocked";
					recipient.sendTimeStamp = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date());
					mSentFail++;
					notifySendResult(recipient.mContactId, recipient.mPhoneNumber, messageBody, recipient.sendMessageResultCode, recipient.sendResultMessage);
				} else {
					HashMap<String, Object> remoteCallbackData = new HashMap<String, Object>();

					int shouldSetSlot = 0;

					if (selectedSubscriptionIndex == -1)
					{
						// Random picks slot 1 or 2 for each recipient. Slot n uses the
						// subscription id at list index n-1, so slot 2 uses
						// mSMSSubScriptionIds.get(1).
						shouldSetSlot = randomNumberGenerator.nextInt(2) + 1;
					}
					else if (selectedSubscriptionIndex > 0)
					{
						shouldSetSlot = selectedSubscriptionIndex;
					}

					recipient.simSlot = shouldSetSlot;
					// These keys match the extras the sent receiver reads back: contactNo,
					// phoneNumber and message.
					remoteCallbackData.put("contactNo", i);
					remoteCallbackData.put("phoneNumber", recipient.mPhoneNumber);
					remoteCallbackData.put("message", messageBody);

					if (shouldSetSlot > 0)
					{
						int subScriptionIndex = shouldSetSlot;
						subScriptionIndex--;
						remoteCallbackData.put("simSubscriptionId", mSMSSubScriptionIds.get(subScriptionIndex));
					}

					Boolean sent = messageService.sendMessage(recipient.mPhoneNumber, messageBody, remoteCallbackData);

					// The account type is stored as a decimal string, so ReceiveTask compares it
					// with "0" to recognise carrier accounts.
					MessageServiceAccount account = messageService.getCurrentAccount();
					if (account != null) {
						recipient.serviceType = String.format(Locale.US, "%d", account.getAccountType());
						recipient.serviceAccount = account.getAccount();
					}

					// An immediate failure takes the service's last error code and message, and no
					// broadcast is awaited.
					if (sent==false) {
						mCanSendNext=true;
						recipient.sendMessageResultCode=messageService.getLastErrorCode(); 
						recipient.sendResultMessage=messageService.getLastError();
						recipient.sendTimeStamp = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						mSentFail++;
						notifySendResult(recipient.mContactId, recipient.mPhoneNumber, messageBody, recipient.sendMessageResultCode, recipient.sendResultMessage);
					}

					// Pacing is the interval times the part count; for example, 3 parts at 18000
					// ms pause 54 s. The loop then polls once a second, for up to 120 s, for
					// ReceiveTask to set mCanSendNext. A recipient still waiting after that stays
					// unsent, and the loop moves on.
					ArrayList<String> messages = SmsManager.getDefault().divideMessage(messageBody);
					if (messages == null || messages.size() <= 0)
						doSomeWork(sleepInterval);
					else
						doSomeWork(messages.size() * sleepInterval);
					for (int waitCount=0; !mCanSendNext && waitCount<120; waitCount++)
						doSomeWork(1000);
					if (mCanSendNext) {
						Log.d("ExcelSMS", "sendTextMessage contactId="+mCurrentI+" finishes.");
					} else {
						Log.d("ExcelSMS", "sendTextMessage contactId="+mCurrentI+" does not finish.");
					}
				}
			}

			messageService.end();

			// Unless cancelled, the thread waits in 30-second steps, up to as many steps as there
			// are unsent recipients, for late sent broadcasts. With 3 unsent, that is at most 90
			// s. The receiver is then unregistered.
			if (messageService.messageSentBoardcastIsRegistered()) {
				if (!mStopNow) {
					int unsentCount = getUnsentCount();
					if (unsentCount > 0) {
						for (int i = 0; !mStopNow && i < unsentCount; i++) {
							doSomeWork(30000);
							if (getUnsentCount() == 0)
								break;
						}
					}
				}
				messageService.unregisterMessageSentBoardcast(SendSMSFromContactsActivity.this);
			}
			// With delivery waiting on and no cancel, two successive wait rounds of 30-second
			// steps run. Each round has up to as many steps as undelivered recipients and ends
			// early once all deliveries are in.
			if (messageService.messageDeliveryBoardcastIsRegistered()) {
				if (AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSFromContactsActivity.this)
						&& !mStopNow) {
					int undeliveriedCount = getUndeliveriedCount();
					if (undeliveriedCount > 0) {
						for (int i = 0; !mStopNow && i < undeliveriedCount; i++) {
							doSomeWork(30000);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
					
					undeliveriedCount = getUndeliveriedCount();
					if (undeliveriedCount > 0) {
						for (int i = 0; !mStopNow && i < undeliveriedCount; i++) {
							doSomeWork(30000);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
				}
				messageService.unregisterMessageDeliveryBoardcast(SendSMSFromContactsActivity.this);
			}
			sema.endAccess();
			Log.d(TAG, "end Semaphore Access SendThread");

			// Counters are rebuilt from the final codes. -1 counts as success, any other non-zero
			// code (98 and 99 included) as failure, and 0 as neither, so unsent is the recipient
			// count minus both.
			mSentSucceed = 0;
			mSentFail = 0;
			for (int i=0; i<mRecipientsCount; i++)
			{
				if (i >= mRecipientKeys.length)
					continue;
				RecipientObject recipient=MyApp.getSelectedRecipients().getRecipient(mRecipientKeys[i]);
				if (recipient==null)
					continue;
				if (recipient.sendMessageResultCode==RESULT_OK)
				{
					mSentSucceed++;
				}
				else if (recipient.sendMessageResultCode!=0)
					mSentFail++;
			}

			// The resume file is removed once the run ends, whether it finished or was cancelled.
			clearStates();

			Message msg2 = new Message();
			msg2.what = HANDLER_SENDSMS_END;
			mHandler.sendMessage(msg2);
		}
	};

	/**
	 * Exports the selected recipients to an .xls file through the native writer, then writes a
	 * result sheet when a send run has completed.
	 */
	class SaveThread extends Thread
	{
		/**
		 * Fills cells colNo to colNum-1 with empty strings, so every row gets exactly mColNum
		 * cells. For example, (2, 11) writes 9 blanks.
		 */
		public void appendEmptyColumns(int colNo, int colNum)
		{
			while (colNo < colNum)
			{
				xlsFunc.genExcelFileARowCell(mColNum, colNo, "unicode", "");
				colNo++;
			}			
		}

		/**
		 * Layout: row 0 holds "Message" and the body, row 1 holds "To", and row 2 holds the column
		 * headings. Then comes one row per recipient, giving mRecipientsCount+3 rows. There are 11
		 * columns, or 18 when send results are included. A non-zero code from genExcelFileBegin is
		 * returned before anything is written; otherwise it returns 0.
		 */
		public int genExcelFile(Boolean isSendResult)
		{
			mRowNum=0;
			mColNum=0;

			String [] keys=MyApp.getSelectedRecipients().getKeys();

			mRowNum += mRecipientsCount+3;
			mColNum=11;
			if (isSendResult)
				mColNum+=7;
			mRowNo=0;
			String targetFileName;
			if (isSendResult)
				targetFileName = new File(mFilePath, mSendResultFileName).getAbsolutePath();
			else
				targetFileName = new File(mFilePath, mFileName).getAbsolutePath();
			int generateResult=xlsFunc.genExcelFileBegin(targetFileName, mRowNum, mColNum);
			if (generateResult != 0)
				return generateResult;
			
			// With the "lastname" sort order, columns 1 and 3 swap both their headings and their
			// values, so column 1 holds the last name.
			Boolean sortByFirstName = true;
			String sortOrder = AppSharedPrefs.getRecipientsSortOrder(SendSMSFromContactsActivity.this);
			if (sortOrder.compareToIgnoreCase("lastname") == 0)
				sortByFirstName = false;

			// cells are written row by row; the second argument is the column index
			xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "Message");
			String messageBody=MyApp.getMessageBody();
			xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", messageBody);
			appendEmptyColumns(2, mColNum);

			xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "To");
			appendEmptyColumns(1, mColNum);
			xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", "FullName");
			String firstName = "FirstName";
			if (sortByFirstName==false)
				firstName = "LastName";
			xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", firstName);
			xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", "MiddleName");
			String lastName = "LastName";
			if (sortByFirstName == false)
				lastName = "FirstName";
			xlsFunc.genExcelFileARowCell(mColNum, 3, "unicode", lastName);
			xlsFunc.genExcelFileARowCell(mColNum, 4, "unicode", "Prefix");
			xlsFunc.genExcelFileARowCell(mColNum, 5, "unicode", "Suffix");
			xlsFunc.genExcelFileARowCell(mColNum, 6, "unicode", "NickName");
			xlsFunc.genExcelFileARowCell(mColNum, 7, "unicode", "NickOrFirstName");
			xlsFunc.genExcelFileARowCell(mColNum, 8, "unicode", "Company");
			xlsFunc.genExcelFileARowCell(mColNum, 9, "unicode", "JobTitle");
			xlsFunc.genExcelFileARowCell(mColNum, 10, "unicode", "Mobile");
			int startPos = 11;
			if (isSendResult)
			{
				xlsFunc.genExcelFileARowCell(mColNum, startPos, "unicode", "SIM");
				xlsFunc.genExcelFileARowCell(mColNum, startPos+1, "unicode", "SendResult");
				xlsFunc.genExcelFileARowCell(mColNum, startPos+2, "unicode", "ResultCode");
				xlsFunc.genExcelFileARowCell(mColNum, startPos+3, "unicode", "ResultMessage");
				xlsFunc.genExcelFileARowCell(mColNum, startPos+4, "unicode", "SendPlugin");
				xlsFunc.genExcelFileARowCell(mColNum, startPos+5, "unicode", "SendTimeStamp");
				xlsFunc.genExcelFileARowCell(mColNum, startPos+6, "unicode", "DeliveryResult");
				startPos += 7;
			}
			appendEmptyColumns(startPos, mColNum);

			for (int i=0; i<mRecipientsCount; i++)
			{
				// Recipient details are loaded for each row and released after it, as in
				// personalizedMessage.
				RecipientObject recipient=MyApp.getSelectedRecipients().getRecipient(keys[i]);
				recipient.getRecipientInfo(SendSMSFromContactsActivity.this);
				xlsFunc.genExcelFileARowCell(mColNum, 0, "unicode", recipient.mFullName);
				String s = recipient.mFirstName;
				if (sortByFirstName==false)
					s = recipient.mLastName;
				xlsFunc.genExcelFileARowCell(mColNum, 1, "unicode", s);
				xlsFunc.genExcelFileARowCell(mColNum, 2, "unicode", recipient.mMiddleName);
				s = recipient.mLastName;
				if (sortByFirstName == false)
					s = recipient.mFirstName;
				xlsFunc.genExcelFileARowCell(mColNum, 3, "unicode", s);
				xlsFunc.genExcelFileARowCell(mColNum, 4, "unicode", recipient.mPrefix);
				xlsFunc.genExcelFileARowCell(mColNum, 5, "unicode", recipient.mSuffix);
				xlsFunc.genExcelFileARowCell(mColNum, 6, "unicode", recipient.mNickName);
				String sNickORFirstName = recipient.mNickName;
				if (sNickORFirstName.length()==0)
					sNickORFirstName = recipient.mFirstName;
				xlsFunc.genExcelFileARowCell(mColNum, 7, "unicode", sNickORFirstName);
				xlsFunc.genExcelFileARowCell(mColNum, 8, "unicode", recipient.mCompany);
				xlsFunc.genExcelFileARowCell(mColNum, 9, "unicode", recipient.mJobTitle);
				xlsFunc.genExcelFileARowCell(mColNum, 10, "unicode", recipient.mPhoneNumber);
				startPos = 11;
				if (isSendResult)
				{
					s = "";
					int simSlot = recipient.simSlot;
					// SIM 0 means no explicit subscription was chosen and is written as blank.
					if (simSlot != 0)
						s = String.format(Locale.US, "%d", simSlot);
					xlsFunc.genExcelFileARowCell(mColNum, startPos, "unicode", s);
					int sendResultCode = recipient.sendMessageResultCode;
					s = "";
					// SendResult is OK for -1, Unsent for 0, and Failed for anything else.
					// ResultCode is filled only for failures.
					if (sendResultCode == RESULT_OK)
						s = "OK";
					else if (sendResultCode != 0)
						s = "Failed";
					else
						s = "Unsent";
					xlsFunc.genExcelFileARowCell(mColNum, startPos+1, "unicode", s);
					s = "";
					if (sendResultCode != RESULT_OK && sendResultCode != 0)
						s = String.format(Locale.US, "%d", sendResultCode);
					xlsFunc.genExcelFileARowCell(mColNum, startPos+2, "unicode", s);
					s = recipient.sendResultMessage;
					if (s == null)
						s = "";
					xlsFunc.genExcelFileARowCell(mColNum, startPos+3, "unicode", s);
					s = recipient.serviceAccount;
					if (s == null)
						s = "";
					xlsFunc.genExcelFileARowCell(mColNum, startPos+4, "unicode", s);
					s = recipient.sendTimeStamp;
					if (s == null)
						s = "";
					xlsFunc.genExcelFileARowCell(mColNum, startPos+5, "unicode", s);
					// Delivery shows OK for -1, Undeliveried for 0, and Failed for anything else.
					// The column is blank when the wait-for-delivery setting is off.
					s = "Failed";
					int deliveryMessageResultCode = recipient.deliveryMessageResultCode;
					if (deliveryMessageResultCode == RESULT_OK)
						s = "OK";
					else if (deliveryMessageResultCode == 0)
						s = "Undeliveried";
					if (AppSharedPrefs.getSentSMSWaitForDelivery(SendSMSFromContactsActivity.this) == false)
						s = "";
					xlsFunc.genExcelFileARowCell(mColNum, startPos+6, "unicode", s);
					startPos += 7;
				}
				appendEmptyColumns(startPos, mColNum);

				recipient.clearRecipientInfo();
			}

			xlsFunc.genExcelFileEnd();
			
			return 0;
		}

		/**
		 * Writes the recipient file while holding the semaphore, and reports success or failure.
		 * When mIsSent is true it also writes the result file. HANDLER_SAVERESULT_END, which sets
		 * mIsSaved, is posted unless a write failed.
		 */
		public void run() {
			AccessSemaphore sema = new AccessSemaphore();
			if (!sema.canAccess()) 
			{
				Message msg = new Message();
				msg.what = HANDLER_ERROR;
				msg.obj = getString(R.string.fail_wait_for_sending_sms);
				mHandler.sendMessage(msg);
				return;
			}
			sema.beginAccess();
			Log.d(TAG, "begin Semaphore Access SaveThread");
			Message msg = new Message();
			msg.what = HANDLER_SAVERESULT_BEGIN;
			mHandler.sendMessage(msg);
			
			int result=genExcelFile(false);
			sema.endAccess();
			Log.d(TAG, "end Semaphore Access SaveThread");

			if (result != 0)
			{
				Message msg2 = new Message();
				msg2.what = HANDLER_ERROR;
				msg2.obj = String.format(getString(R.string.gen_file_fail), mFileName); 
				mHandler.sendMessage(msg2);
				return;
			}
			
			Message msg2 = new Message();
			msg2.what = HANDLER_SAVERESULT_END1;
			msg2.obj = String.format(getString(R.string.gen_file_succeed), mFileName);
			mHandler.sendMessage(msg2);
			
			if (mIsSent) {
				result=genExcelFile(true);
				if (result != 0)
				{
					Message msg3 = new Message();
					msg3.what = HANDLER_ERROR;
					msg3.obj = String.format(getString(R.string.gen_file_fail), mSendResultFileName); 
					mHandler.sendMessage(msg3);
					return;
				}
			}

			Message msg3 = new Message();
			msg3.what = HANDLER_SAVERESULT_END;
			msg3.obj = String.format(getString(R.string.gen_file_succeed), mSendResultFileName);
			mHandler.sendMessage(msg3);
		}
	}

	/**
	 * Counts the SMS parts still to send and estimates the run time. Recipients already marked
	 * succeeded or failed are added to the counters instead of being counted.
	 */
	class CalculateMessagesThread extends Thread
	{
		public void calMessagesCountInThread()
		{
			mMessagesCount=0;
			mTotalElapsedSeconds=0;
			mSentSucceed = 0;
			mSentFail = 0;
			mRowNo = 0;
			String [] keys=MyApp.getSelectedRecipients().getKeys();
			for (int i=0; mStopNow == false && i<mRecipientsCount; i++)
			{
				mRowNo++;

				Message msg = new Message();
				msg.what = HANDLER_CALCULATEMESSAGES;
				// Progress is posted before the null check, so the bar still reaches the total
				// when a key cannot be found.
				msg.arg1=mRowNo;
				mHandler.sendMessage(msg);

				RecipientObject recipient=MyApp.getSelectedRecipients().getRecipient(keys[i]);
				if (recipient==null)
					continue;
				if (recipient.sendMessageResultCode==-1) { //sent before
					mSentSucceed++;
					continue;
				} else if (recipient.sendMessageResultCode!=0) {
					mSentFail++;
					continue;
				}
				String messageBody=personalizedMessage(recipient);
				
				ArrayList<String> messages = SmsManager.getDefault().divideMessage(messageBody);
				mMessagesCount += messages.size();
			}

			// Example: at 2.5 s per part with 7 parts, mSpeedPerMessage becomes 2500 ms and the
			// estimate becomes (int)(17.5+0.9), which is 18 s.
			double speedPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(SendSMSFromContactsActivity.this);
			mSpeedPerMessage = (int)(speedPerMessage * 1000 + 0.9);
			mTotalElapsedSeconds=(int)(mMessagesCount * speedPerMessage + 0.9);
		}

		public void run() {
			// mRowNum serves here as the progress maximum sent to the dialog.
			mRowNum = mRecipientsCount;

			Message msg = new Message();
			msg.what = HANDLER_CALCULATEMESSAGES_BEGIN;
			msg.arg1=mRowNum;
			mHandler.sendMessage(msg);

			calMessagesCountInThread();

			Message msg2 = new Message();
			msg2.what = HANDLER_CALCULATEMESSAGES_END;
			mHandler.sendMessage(msg2);
		}
	};

}
