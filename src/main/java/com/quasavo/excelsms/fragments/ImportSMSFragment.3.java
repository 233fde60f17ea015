package com.quasavo.excelsms.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener {

	public final static String TAG = ImportSMSFragment.class.getSimpleName();
	private List<Map<String, Object>> mMyData;
	private SimpleAdapter mAdapter;
	private View mHeaderView;

	private String mImportFileName;
	private String mFilePath;
	private String mFileName;
	private String mSendResultFileName;
	private Boolean mSaveSource;
	private Boolean mSaveAll;
	private int mRecipientsCount;
	private int mRecipientsSelectedCount;
	private int mMessagesCount;
	private int mTotalElapsedSeconds;
	private int mSentSucceed;
	private int mSentFail;
	private Boolean mIsSent;
	private Boolean mIsSaved;
	private Boolean mSendThreadEnd;
	private boolean mStartScheduleAfterSave;
	private AlertDialog wifiAlertDialog;
	private MyHTTPD wifiServer;

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		if (mSendThreadEnd && restoreStates()) {
			refreshItems();
			mAdapter.notifyDataSetChanged();
			sendGroupMessages(true);
		} else {// not from save selected activity, import from intent
				// importedFilePath
			final String importedFilePath = getActivity().getIntent()
					.getStringExtra("importedFilePath");
			if (importedFilePath != null) {
				try {
					getActivity().getIntent().removeExtra("importedFilePath");

					String exportFolder = AppSharedPrefs
							.getDefaultExportFolder(getActivity());
					File folder = new File(exportFolder);
					File importedFile = new File(importedFilePath);
					InputStream fileIs = new FileInputStream(importedFile);

					String[] temp = importedFilePath.split("[/]");
					mFilePath = folder.getAbsolutePath();
					mImportFileName = temp[temp.length - 1];
					mImportFileName = CommonUtil.ununsedFileNameInPath(
							mImportFileName, new File(mFilePath));
					File outputFile = new File(mFilePath, mImportFileName);
					FileOutputStream fileOs = new FileOutputStream(outputFile);

					int bytesRead = 0;
					byte[] buffer = new byte[1024];
					while ((bytesRead = fileIs.read(buffer)) > 0) {
						fileOs.write(buffer, 0, bytesRead);
					}
					fileOs.close();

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

	public void loadAd(int position) {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(position)) {
				MyApp.adPresentHelper.loadInterstitialAD(position, getActivity());
			}
		}
	}

	
	public void showAd(int position) {
		if (MyApp.adPresentHelper != null && MyApp.adPresentHelper.AdEnabled()) {
			if (MyApp.adPresentHelper.InterstitialADEnabled(position)) {
				MyApp.adPresentHelper.showInterstitialAD(position, getActivity());
			}
		}
	}

	private void refreshItems() {
		Boolean hasSourcefile = false;
		hasSourcefile = (mImportFileName.length() > 0) ?  true : false;
		Boolean isSent = (mIsSent) ? true : false;
		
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
		
		if (!CommonUtil.dontAllowAutoSMS) {
			item = (HashMap<String, Object>) mMyData.get(7);
			item.put("checked", AppSharedPrefs.getAutoSMSEnabled(getActivity()));
		}

		TextView t = (TextView) mHeaderView.findViewById(R.id.headerNote);
		String text1 = getString(R.string.messages_and_elapsedtime);
		String timer = CommonUtil.convertSecondsToHM(getActivity(), mTotalElapsedSeconds);
		t.setText(String.format(text1, mMessagesCount, timer));
	}

	public void selectSource() {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

		ListView lv = new ListView(getActivity());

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

		final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				myData, R.layout.single_listitem_checkbox, new String[] {
						"title", "checked" }, new int[] {
						R.id.itemtitle, R.id.itemcheckbox });
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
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

		final AlertDialog theAlertDialog = aDialog.create();

		theAlertDialog.setCancelable(false);
		theAlertDialog.setCanceledOnTouchOutside(false);
		
		theAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				(theAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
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
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
						            intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("application/*");
						            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivityForResult(intent, 1005);
								} else if (source == 2) {//select sdcard file
									String exportFolder = AppSharedPrefs
											.getDefaultExportFolder(getActivity());
									File folder = new File(exportFolder);
									selectFilesFromSD(folder);
								} else if (source == 3) {//import over WiFi
									selectSourceWiFi();
								}
								
								if (getActivity() != null && !getActivity().isFinishing()) {
									theAlertDialog.dismiss();
								}
							}
						});
			}
		});

		theAlertDialog.show();
	}

	private void selectSourceWiFi() {
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.isConnected()) {
			try {
				wifiServer = new MyHTTPD();
				wifiServer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			String msg = getString(R.string.wifi_no_wifi);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            return;
		}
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
		wifiAlertDialog.setCancelable(false);
		wifiAlertDialog.setCanceledOnTouchOutside(false);
		wifiAlertDialog.show();
	}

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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1001) {
			if (MyApp.getGroupMessagesModified()) {
				calRecipientsCount();
				calMessagesCount();
				refreshItems();
				mAdapter.notifyDataSetChanged();
			}

		} else if (requestCode == 1002) {
			if (MyApp.getSelectedFlagModified()) {
				calRecipientsCount();
				calMessagesCount();
				refreshItems();
				mAdapter.notifyDataSetChanged();
			}

		} else if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				showAd(2);
			}

		} else if (requestCode == 1004) {
			
			refreshItems();
			mAdapter.notifyDataSetChanged();
			
		} else if (requestCode == 1005) {// select local file
			if (resultCode != Activity.RESULT_OK)
				return;
			
			if (data == null)
				return;
			
			Uri uri = data.getData();
			if (uri == null)
				return;
			String mimeType = null;
			try {
				mimeType = getActivity().getContentResolver().getType(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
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
			if (fileName != null)
				fileName = new File(fileName).getName();
			if (fileName == null || fileName.length() == 0
					|| fileName.equals(".") || fileName.equals(".."))
				fileName = "Untitled." + extension;
			String exportFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
			File folder = new File(exportFolder);
			File file = new File(folder, fileName);
			if (file.exists()) {
				fileName = CommonUtil.ununsedFileNameInPath(fileName, folder);
				file = new File(folder, fileName);	
			}
			boolean success = FileUtil.copyFileUriToLocal(getActivity(), uri, file.getAbsolutePath());
			if (!success) {
				String selectFileMsg = getString(R.string.no_permission_to_access_file);
				Toast.makeText(getActivity(), selectFileMsg, Toast.LENGTH_SHORT).show();
				return;
			}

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
		if (mImportFileName != null && mImportFileName.length() > 4) {
			editFileName.setText(mImportFileName.substring(0,
					mImportFileName.length() - 4));
		}
		final CheckBox overwriteCheckbox = (CheckBox) inputFileView
				.findViewById(R.id.overwriteCheckbox);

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

								String newfileName = editFileName.getText()
										.toString();
								newfileName = newfileName.trim();

								if (newfileName.length() == 0)
									return;

								File f = new File(mFilePath, newfileName
										+ ".xls");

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

}
