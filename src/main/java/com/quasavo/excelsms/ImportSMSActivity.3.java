package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for importing a spreadsheet of messages, sending them and saving the results. It keeps
 * the rows of mMyData in step with the import state.
 */
public class ImportSMSActivity extends BaseActivity implements LicenseListener{
	private SimpleAdapter mAdapter;
	private List<Map<String, Object>> mMyData;
	private View mHeaderView;
	private static int REQUEST_EDIT_GROUP_MESSAGE = 1001;
	private static int REQUEST_EDIT_GROUP_RECIPIENTS = 1002;
	private static int REQUEST_EDIT_AUTOSMS = 1003;
	private static int REQUEST_CHOOSE_LOCAL_FILE = 1005;
	
	private String mImportFileName;
	private String mFilePath;
	private String mFileName;
	private String mSendResultFileName;
	private Boolean mIsSaved, mSaveSource, mSaveAll, mIsSent;
	private int mRecipientsSelectedCount;
	private int mRecipientsCount;
	private int mSentSucceed, mSentFail;
	private int mMessagesCount;
	private int mTotalElapsedSeconds;
	private boolean mStartScheduleAfterSave;
	private Time lastTime;
	/**
	 * Rows are fetched by position with ++iItem, so mMyData must hold them in this order: import
	 * file, then five fixed rows, then the row activated by an imported file, then the auto-SMS
	 * row only when dontAllowAutoSMS is false. mImportFileName, mIsSent and mIsSaved must be
	 * non-null, or length() or unboxing throws.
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
		// The send row counts as done once any message has either succeeded or failed.
		if(mSentSucceed+mSentFail>0) {
			item0.put("checked", true);
		} else {
			item0.put("checked", false);
		}
		if(mSentSucceed+mSentFail>0) {
			// Selected recipients not yet tried. For example, 10 selected with 6 sent and 1 failed
			// leaves 3.
			int recipientsRemaining = mRecipientsSelectedCount - mSentSucceed - mSentFail;
			item0.put("detail", String.format(
					getString(R.string.sent_sms_result_message),
					mSentSucceed, mSentFail, recipientsRemaining));
		} else {
			item0.put("detail", getString(R.string.detail_send_message));
		}
		item0 = (HashMap<String, Object>)mMyData.get(++iItem);
		// The save row is enabled by mIsSent alone, not by whether a file is imported.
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
		TextView textHeader = (TextView) mHeaderView.findViewById(R.id.headerNote);
		String sMessages = getString(R.string.messages_and_elapsedtime);
		String timeString = CommonUtil.convertSecondsToHM(this, mTotalElapsedSeconds);
		textHeader.setText( String.format(
				sMessages, mMessagesCount, timeString )
		);
	}
	
	/**
	 * With a file imported, a Back press more than 2000 ms after the last one only shows a hint
	 * and is consumed. A second press within 2000 ms is not consumed here. lastTime must already
	 * be set.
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
	 * Offers three import sources in a single-choice list, with the first source preselected.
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
		// Clears every row before checking the tapped one, so exactly one row stays checked.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
		// The positive button's listener is replaced once the dialog is shown. That way the chosen
		// option is read before the dialog is dismissed.
		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				//Override the positive button
				aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int option = 0;
						for(int i=0; i < myData.size(); i++) {
							HashMap<String, Object> item = (HashMap<String, Object>)myData.get(i); 
							// Every row must carry a Boolean "checked", or the unboxing throws. If
							// no row is checked, option stays 0 and nothing is opened.
							if((Boolean)((HashMap<String, Object>)item).get("checked") == true) {
								option = (Integer)item.get("option");
								break;
							}
						}
						if(option==1) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("application/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivityForResult(intent, REQUEST_CHOOSE_LOCAL_FILE);
						} else
						if(option==2) {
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
	

	private MyHTTPD wifiServer;
	private AlertDialog wifiAlertDialog;
	/**
	 * Starts the local HTTP server and shows the address to enter, but only while Wi-Fi is
	 * connected. The Stop button stops the server and reopens the source chooser.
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

		try {
			wifiServer = new MyHTTPD();
			wifiServer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		DialogInterface.OnClickListener stopConfirmation = new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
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
		// For example, ip 0x0101A8C0 gives 192.168.1.1. The port 8081 is only written into the
		// text here; it is not passed to the server.
		String sHttpAddr = String.format("http://%d.%d.%d.%d:%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff, 8081);
		String sMessage = String.format("%s\n%s", sHttpAddr, getString(R.string.wifi_enter_address));
		wifiAlertDialog.setMessage(sMessage);
		wifiAlertDialog.setButton(getString(R.string.wifi_stop), stopConfirmation);
		wifiAlertDialog.setTitle(getString(R.string.title_importsms));
		wifiAlertDialog.setCancelable(false);
		wifiAlertDialog.setCanceledOnTouchOutside(false);
		wifiAlertDialog.show();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Recounts and redraws only when the editor reports a change to messages or to selected
		// flags. Returning from auto-SMS always redraws.
		if(requestCode == REQUEST_EDIT_GROUP_MESSAGE) {
    		if(MyApp.getGroupMessagesModified()) {
    			calRecipientsCount();
    			calMessagesCount();
    			refreshItems();
    			mAdapter.notifyDataSetChanged();
    		}
		} else
		if(requestCode == REQUEST_EDIT_GROUP_RECIPIENTS) {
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
				// Only the spreadsheet types mapped from "xls" or "xlsx" are accepted. The
				// extension is used only for the fallback name.
				if(!selectedMimeType.equalsIgnoreCase(mm.getMimeTypeFromExtension("xls"))) {
					if(selectedMimeType.equalsIgnoreCase(mm.getMimeTypeFromExtension("xlsx"))) {
						extension = "xlsx";
					} else {
						Toast.makeText(this, getString(R.string.select_excel_file_for_import), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				File cachePath = ImportSMSActivity.this.getCacheDir();
				String fileName = FileUtil.getFileNameFromUri(this, fileUri);
				if(fileName!=null) {
					// Keeps only the last path segment, so the copy always lands directly in the
					// cache directory.
					fileName = new File(fileName).getName();
				}
				// A missing, empty, "." or ".." name becomes "Untitled.xls" or "Untitled.xlsx".
				if(fileName==null || fileName.length()==0 || fileName.equals(".") || fileName.equals("..")) {
					fileName = "Untitled." + extension;
				}
				File targetFile = new File(cachePath, fileName);
				// A cached copy with the same name is removed before the new content is copied in.
				if(targetFile.exists()) {
					targetFile.delete();
				}
				if(!FileUtil.copyFileUriToLocal(this, fileUri, targetFile.getAbsolutePath())) {
					Toast.makeText(this, getString(R.string.no_permission_to_access_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Send counters are reset before refreshItems(), so the send row shows its default
				// text for the new file.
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
	 * Asks whether to save. Only "Yes" goes on to the file-name dialog.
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
	 * From here on, mFilePath points at the export folder instead of the imported copy.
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
		// Drops a four-character suffix to prefill the name. For example, "list.xls" becomes
		// "list".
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
						if (fileName.length() == 0)
							return;
						
						// Results are always written with the ".xls" extension, whatever the
						// format of the imported file.
						File newFile = new File(mFilePath, fileName + ".xls");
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
						// Saves both source and results, and does not start a schedule afterwards.
						new SaveThread().start();
					}
				});
			}
		});
		aDialog.show();
	}
	
    /**
     * -1 means success, 98 blocked and 99 duplicated. 0 gives an empty string, and any other code
     * counts as a failure.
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
     * Same rule as getSendResult, but without the blocked and duplicated codes.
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
    
}
