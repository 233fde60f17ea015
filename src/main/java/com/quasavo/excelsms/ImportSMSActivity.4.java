package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import com.quasavo.excelsms.listener.LicenseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ImportSMSActivity extends BaseActivity implements LicenseListener{
	private int mRecipientsCount;
	private int mRecipientsSelectedCount;
	private String mFilePath;
	private String mImportFileName;
	private int mSentSucceed;
	private int mSentFail;
	private String mMessageRecipientNumber;
	private String mMessagePhoneNumber;
	private String mMessageBody;
	private String mSubject;
	private ArrayList<String> mDivideMessageBodies;
	private String mSendResult;
	private int mMessagesCount;
	private int mSpeedPerMessage;
	private int mTotalElapsedSeconds;
	private Boolean mIsSent;
	private Boolean mIsSaved;
	private SimpleAdapter mAdapter;
	private ProgressDialog mDialog;
	private Boolean mSendThreadEnd;
	private Boolean mStopNow;

	/**
	 * Finds the index-th selected contact, counting across all groups in order and skipping
	 * unselected rows, then fills the message body, subject, parts, recipient and result fields
	 * for it. Returns false when index is at or past the selected count, leaving those fields
	 * unchanged.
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
					// If several columns are named "Message", the last one wins. An empty cell
					// falls back to the group's rawMessage.
					for (counters=0; counters<groupmessages.get(groupIndex).columnHeaders.size(); ++counters){
						if (groupmessages.get(groupIndex).columnHeaders.get(counters).equalsIgnoreCase("Message")){
							rawMessage=groupmessages.get(groupIndex).rawContacts.get(contactIndex).fieldValues.get(counters);
						}
					}
					if (rawMessage.length()>0)
						mMessageBody = new String(rawMessage);
					else
						mMessageBody = new String(groupmessages.get(groupIndex).rawMessage);

					// Tags are taken from the message body only, so the subject below is
					// substituted only for tags that also appear in the body.
					String[] tags = CommonUtil.getAllTags(mMessageBody);
					for (counters=0; counters<tags.length; ++counters){
						int defineCounter;
						if (groupmessages.get(groupIndex).rawDefines.size()>0){
							//replace {<defineLabel>} for define section
							for (defineCounter=0; defineCounter<groupmessages.get(groupIndex).rawDefines.size(); ++defineCounter){
								if (CommonUtil.spaceInsensitiveCompare(groupmessages.get(groupIndex).rawDefines.get(defineCounter).label, tags[counters])==0){
									// Defines are applied before columns, so when a define label
									// and a column header match the same tag, the define value
									// wins. The "(?i)" flag makes the tag match case-insensitive.
									// quoteReplacement keeps "$" and "\" in the value literal.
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
					// Splits the body into SMS-sized parts; a long text gives more than one part.
					mDivideMessageBodies = sms.divideMessage(mMessageBody);
					// Both start as the mobile number. With mail enabled, an empty number sends to
					// the email address alone, and a number plus an address shows as "number ,
					// address".
					mMessageRecipientNumber = mMessagePhoneNumber = groupmessages.get(groupIndex).rawContacts.get(contactIndex).mobile;


					boolean enableSendMail = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);
					String emailaddress = groupmessages.get(groupIndex).rawContacts.get(contactIndex).emailaddress;
					if (emailaddress==null)
						emailaddress = "";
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

					// With no phone number only the mail result is shown; with both, the mail
					// result is appended after " , " when it is not empty.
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
				// Only selected contacts advance the counter, which keeps index aligned with the
				// selected count.
				++counter;
			}
		}
		return false;
	}

	public void selectFilesFromSD(final File directoryFile){
		final List<Map<String, Object>> myData;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
		ListView listView = new ListView(this);

		myData = new ArrayList<Map<String, Object>>();  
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
				
				// The ".." row takes index 0 in myData but not in filenames, so position is
				// shifted down by one to index filenames.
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
				
				// Send counters are reset before the new file is loaded.
				mIsSent=false;
				mSentSucceed=0;
				mSentFail=0;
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
	 * mStopNow is cleared before the thread starts. The dialog can only be left through its cancel
	 * button, which just sets the flag.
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
	 * Returns true and shows a warning when the planned send rate is above the hourly cap, where
	 * the cap is the check count times (plugins + 1). Returns false at once when no estimate
	 * exists yet (mTotalElapsedSeconds is 0).
	 */
	public boolean exceedOutgoingLimit(){
		if (mTotalElapsedSeconds==0)
			return false;
		final int max_once_per_hour_check = CommonUtil.getSMSOutgoingCheckMaxCount(this)*(CommonUtil.getSendPluginsCount(this)+1);
		final double outgoingCheckPeriod = 3600.0/max_once_per_hour_check;
		double current_speed = AppSharedPrefs.getSMSTransmissionSpeed(this);
		// The delay is stored in milliseconds and rounded up unless the fraction is below 0.1,
		// e.g. 1.05 s gives 1050.
		mSpeedPerMessage = (int)(current_speed*1000+0.9);
		// For example, 150 messages at 2.0 s each take 300 s.
		mTotalElapsedSeconds = (int)(mMessagesCount*current_speed+0.9);
		if (mTotalElapsedSeconds==0)
			mTotalElapsedSeconds = 1;
		// A batch that finishes within an hour and stays under the cap is allowed.
		if (mTotalElapsedSeconds<=3600 && mMessagesCount<max_once_per_hour_check)
			return false;
		// Projected hourly rate, e.g. 150*3600/300 = 1800, which is compared against the cap (100
		// for a check count of 100 with no plugins).
		if (mMessagesCount*3600/mTotalElapsedSeconds<=max_once_per_hour_check)
			return false;
		//slow down to the allowed speed and check again
		if (mSpeedPerMessage>1000*outgoingCheckPeriod){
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
	 * Returns true and tells the user to use scheduling when more recipients are selected than the
	 * foreground maximum.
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
	 * The progress maximum is the selected recipient count. mSendThreadEnd is set to false before
	 * the thread starts, so it never reads a stale true.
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
	 * The "mobile" key carries the index argument as given. what=5 identifies this report to
	 * mHandler.
	 */
	private void notifySendResult(String index, String messageBody, int resultCode, String errorMessage){
		Message msg = new Message();
		msg.what = 5;
		Map<String, Object> mapReport = new HashMap<String, Object>();
		mapReport.put("mobile", index);
		mapReport.put("body", messageBody);
		mapReport.put("errormessage", errorMessage);
		msg.obj = mapReport;
		msg.arg1 = resultCode;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The write order and types must match whatever reads this file. Ints are written as boxed
	 * objects. mIsSent and mIsSaved must be non-null before they are unboxed.
	 */
	public void saveStates(){
		String exportFolderName = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
		File file = new File(exportFolderName, "importsms_states.dat");
		// Any old file is removed first, and a failed write deletes the partial file, so
		// needRestoreStates reports nothing to restore.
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
           
            // The task is deleted only after the state file has been fully written.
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
	 * Checks only that the file exists, not that it can be read back.
	 */
	static public Boolean needRestoreStates(Context context){
		String exportFolderName = AppSharedPrefs.getDefaultExportFolder(context);
		File file = new File(exportFolderName, "importsms_states.dat");
		if (!file.exists())
			return false;
		return true;
	}

}
