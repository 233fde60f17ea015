package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.sms_thunder.CheckLicenseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportSMSActivity extends BaseActivity implements LicenseListener {

	private ListView mListView;
	private SimpleAdapter mAdapter;
	private List<Map<String,Object>> mMyData;
	private String mImportFileName;
	private String mFileName;
	private static int REQUEST_EDIT_GROUP_MESSAGE = 1001;
	private static int REQUEST_EDIT_GROUP_RECIPIENTS = 1002;
	private static int REQUEST_EDIT_AUTOSMS = 1003;

	private String mFilePath;
	private int mRecipientsCount;
	private int mRecipientsSelectedCount;
	private int mRowNo;
	private String mSubject;
	private String mMessageBody;
	private ArrayList<String> mDivideMessageBodies;
	private String mMessageRecipientNumber;
	private String mSendResult;
	private Boolean mIsSaved;
	private String mSendResultFileName;
	private Boolean mIsSent;
	private XlsFuncJNI xlsFunc;
	private Boolean mSaving;
	private Boolean mSaveSource;
	private Boolean mSaveAll;
	private boolean mStartScheduleAfterSave;
	private Boolean mSendThreadEnd;
	private Boolean mStopNow;
	private int mSentSucceed;
	private int mSentFail;
	private int mSpeedPerMessage;
	private Time lastTime;

	private View mHeaderView;
	private TextView mNoteTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(R.string.title_importsms);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setContentView(R.layout.activity_importsms);
        
        mListView = (ListView) findViewById(R.id.listview);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The list header added below takes adapter slot 0, so row positions are shifted
        		// down by one; a tap on the header becomes -1 and matches no branch. The optional
        		// footer comes after the data rows and does not move these indices.
        		position = position - 1;  //1 for header
        		if (position == 0) {  //选择数据源文件
        			selectSource();
        		} else if (position == 1) { //编辑群发短信
        			if (mRecipientsCount > 0) {
        				Intent intent = new Intent();
        				intent.setClass(ImportSMSActivity.this, EditGroupMessagesActivity.class);
        				startActivityForResult(intent, REQUEST_EDIT_GROUP_MESSAGE);
        			}
        		} else if (position == 2) {  //选择群发收件人
        			if (mRecipientsCount > 0) {
	        			// The flag is cleared before the chooser opens, so afterwards it reflects
	        			// only changes made there.
	        			MyApp.setSelectedFlagModified(false);
        				
        				Intent intent = new Intent();
        				intent.setClass(ImportSMSActivity.this, ChooseGroupRecipientsActivity.class);
        				startActivityForResult(intent, REQUEST_EDIT_GROUP_RECIPIENTS);
        			}
        		} else if (position == 3) {  //预览短信
        			if (mRecipientsSelectedCount > 0) {
        				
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

						// mRowNo always points at the next row to preview. Row 0 is loaded before
						// the dialog appears. Each "next" tap loads mRowNo and then advances it;
						// the first false from getMessage closes the dialog.
						mRowNo = 0;
						if (getMessage(mRowNo)) {
        					// The count is the number of parts the body was split into, taken from
        					// mDivideMessageBodies after getMessage filled it.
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

        				        // getButton only returns the button once the dialog is shown, so
        				        // the replacement click listener has to be installed here.
        				        // Replacing it keeps the dialog open on "next" until getMessage
        				        // runs out of rows.
        				        Button buttonPositive = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        				        buttonPositive.setOnClickListener(new View.OnClickListener() {

        				            @Override
        				            public void onClick(View view) {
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
        			if (mRecipientsSelectedCount > 0) {
	        			// A new send starts only after the previous send thread has finished.
	        			if (mSendThreadEnd) {
	        				if (!exceedSendForwardLimit() && !exceedOutgoingLimit()) {
	        					sendGroupMessages();
	        				}
        				}
        			}
        		} else if (position == 5) {  //保存发送结果
        			if (mIsSent && !mSaving) {
						int filename_length = mImportFileName.length();
						// The last four characters are taken to be the extension, so a name of
						// four characters or fewer is never saved. For example "list.xls" gives
						// "list_result.xls". A name that already contains "_result" is saved back
						// over itself.
						if (filename_length > 4) {
		        			// Set before the thread starts so repeated taps cannot start a second
		        			// save while one is running.
		        			mSaving = true;
	        				if (mImportFileName.contains("_result")) {
	        					mSendResultFileName = mImportFileName;
	        				} else {
								mSendResultFileName = mImportFileName.substring(0, filename_length - 4) + "_result.xls";
	        				}
							mSaveSource = false;
							mSaveAll = false;
							mStartScheduleAfterSave = false;
							new SaveThread().start();
	        			}
        			}
        		} else if (position == 6) {  //预约发送
        			// Scheduling reads the saved group messages, so unsaved edits must be saved
        			// first. This branch returns without scheduling either way.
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
	        			// When only some recipients are selected, the selection is first written
	        			// to a new "_part" file. Scheduling then starts after that save instead of
	        			// opening the editor directly.
	        			if (mRecipientsCount != mRecipientsSelectedCount) {
							// This picks the first name not already present in mFilePath. For
							// example "list.xls" gives "list_part.xls", then "list_1_part.xls",
							// then "list_2_part.xls".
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
		// The native library has to be loaded before XlsFuncJNI is constructed and its native
		// methods are called.
		System.loadLibrary("javaXlsFunc");
        xlsFunc = new XlsFuncJNI();
        
        mIsSent = false;
        mIsSaved = false;
        mSaving = false;
        mImportFileName = "";
        mSendResultFileName = "";
        mSentSucceed = 0;
        mSentFail = 0;
        // Starts with an empty message list, so an earlier import is not reused.
        MyApp.setGroupMessages(new ArrayList<>());
        mStopNow = false;
        mRecipientsCount = 0;
        mSaveSource = false;
        mSaveAll = true;
        // True means no send is in progress, which lets the first "send" tap through.
        mSendThreadEnd = true;

        lastTime = new Time();
        
	    mMyData = new ArrayList<Map<String,Object>>();

	    // Each row map holds "title", "detail", "checked" and "actived". getView casts "actived"
	    // to Boolean, so every row must set it.
	    @SuppressWarnings("rawtypes")
		Map map = new HashMap();
		map.put("title", "1." + getString(R.string.title_choose_import_file));
		map.put("detail", getString(R.string.detail_choose_import_file));
		map.put("checked", false);
		// Only the first row starts active. refreshItems updates the others as data becomes
		// available.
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
		// The eighth row exists only when auto SMS is allowed; it is the row the position 7 branch
		// handles.
		if (!CommonUtil.dontAllowAutoSMS) {
			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.title_enable_auto_sms));
			map.put("detail", getString(R.string.detail_enable_auto_sms));
			map.put("checked", AppSharedPrefs.getAutoSMSEnabled(this));
			map.put("actived", true);
			mMyData.add(map);
		}
        // "checked" is bound to the row checkbox; "actived" is not bound and only sets the text
        // color in getView.
        mAdapter = new SimpleAdapter(this, mMyData, R.layout.action_listitem, 
				new String[]{"title","detail","checked"},
				new int[]{R.id.actionitemtitle, R.id.actionitemdetail, R.id.actionitemcheckbox}){

        	@Override
			public View getView(final int position, View convertView, ViewGroup parent){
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
		// The footer note appears only in the lite build that has not been upgraded. It shows the
		// lite recipient limit.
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
            
	    // The header is added before setAdapter because older platform versions reject
	    // addHeaderView once an adapter is set.
	    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mHeaderView = factory.inflate(R.layout.header_note, null, false);
	    mListView.addHeaderView(mHeaderView);
	    
		mListView.setAdapter(mAdapter);

		// Cleared after setup so only later edits count as unsaved changes for scheduling.
		MyApp.setGroupMessagesModified(false);

		refreshItems();

		// Registers this activity for license callbacks through LicenseListener.
		MainListener.getInstance().registLicenseListListener(this);
	}
	
	/**
	 * Loads interstitial slot 0 only when an ad helper exists and both ads and that slot are
	 * enabled.
	 */
	public void loadAd() {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(0)) {
				MyApp.adPresentHelper.loadInterstitialAD(0, this);
			}
		}
	}
	
	/**
	 * Shows interstitial slot 0 under the same conditions as loadAd.
	 */
	public void showAd() {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(0)) {
				MyApp.adPresentHelper.showInterstitialAD(0, this);
			}
		}
	}
}
