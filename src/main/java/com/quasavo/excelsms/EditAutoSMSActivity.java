/*
 * Edits the automatic SMS settings held in AppSharedPrefs. onCreate loads the saved values into
 * check boxes, spinners and the prefix field. Control changes live only in the views and the two
 * Boolean fields until Save is pressed. onEnableAutoSMS is the shared refresh routine, called from
 * the prefix watcher, the enable check box and the time-format and location spinners; it greys
 * controls, rebuilds the file-name example and fills the folder field. Save writes every setting,
 * deletes auto-SMS tasks whose status is 0 or 1, and, when enabled, creates a new task and
 * schedules its alarm through setAutoSMSAlarmReceiver, which closes the screen.
 */
package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasavo.excelsms.utils.AlarmUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditAutoSMSActivity extends BaseActivity {

	/**
	 * Unsaved state of the enable check box; it is loaded from prefs in onCreate, updated by its
	 * listener and written back only when Save is pressed.
	 */
	Boolean mEnableAutoSMS;
	/**
	 * Unsaved state of the Wi-Fi check box, handled the same way as mEnableAutoSMS.
	 */
	Boolean mUploadOnWiFi;
	Spinner mSyncFrequencySpinner;
	Spinner mFileLocationSpinner; 
	Spinner mTimeFormatSpinner;
	Spinner mStartatSpinner;
	Spinner mEndatSpinner;
	EditText mFileNamePrefixEditText;
	EditText mFileFolderEditText;
	String mFileNamePrefix;
	String mFileFolderPrefix;
	
	public static final String TAG = "EditAutoSMSActivity";
	
	/**
	 * Refreshes the screen from the current control values. It is also called once in onCreate
	 * before any spinner has an adapter; at that point the location spinner reports no valid
	 * position, so none of the folder branches below run.
	 */
	private void onEnableAutoSMS() {
		Boolean autoSMSEnabled = mEnableAutoSMS;
		
		// Every edit control follows the enable flag, so turning auto SMS off greys the whole form
		// while the Save and Cancel buttons stay usable.
		mTimeFormatSpinner.setEnabled(autoSMSEnabled);
		mFileLocationSpinner.setEnabled(autoSMSEnabled);
		mSyncFrequencySpinner.setEnabled(autoSMSEnabled);
		mFileNamePrefixEditText.setEnabled(autoSMSEnabled);
		mFileNamePrefixEditText.setEnabled(autoSMSEnabled);
		mFileFolderEditText.setEnabled(autoSMSEnabled);
		
		((CheckBox)findViewById(R.id.checkbox_autosms_sync_on_wifi)).setEnabled(autoSMSEnabled);
		
		TextView summaryTextView = (TextView)findViewById(R.id.summary_autosms_filename);
		
		Date now = new Date();
		// The example is built from the spinner's current position, or from the saved
		// time-format selection while the spinner has no selection yet.
		int timeFormatSelection = mTimeFormatSpinner.getSelectedItemPosition();
		if (timeFormatSelection < 0) {
			timeFormatSelection = AppSharedPrefs.getAutoSMSTimeFormatSelection(this);
		}
		// The selected index is mapped to a SimpleDateFormat pattern, so both sample file names
		// show the typed prefix followed by the current time in the chosen format.
		String dateAndTimeFormat = AppSharedPrefs.getAutoSMSTimeFormat(timeFormatSelection);
		SimpleDateFormat dateAndTimeFormatter = new SimpleDateFormat(dateAndTimeFormat);
		summaryTextView.setText(String.format("%s\n%s", 
				String.format(getString(R.string.autosms_filename_example1), mFileNamePrefixEditText.getText().toString(), dateAndTimeFormatter.format(now)), 
				String.format(getString(R.string.autosms_filename_example2), mFileNamePrefixEditText.getText().toString(), dateAndTimeFormatter.format(now))));
		
		TextView locationTextView = (TextView)findViewById(R.id.detail_autosms_file_location);
		
		// White is the default, and only the first location choice greys this label.
		locationTextView.setTextColor(Color.WHITE);
		
		// For each of the three handled positions the folder field is overwritten with that
		// location's default folder and disabled, even while auto SMS is enabled, so the user
		// cannot type a folder for these choices; any other position keeps the text and enabled
		// state set above.
		if (mFileLocationSpinner.getSelectedItemPosition() == 0) {
			mFileFolderEditText.setText(AppSharedPrefs.getDefaultExportFolder(getApplicationContext()));
			mFileFolderEditText.setEnabled(false);
			locationTextView.setTextColor(Color.GRAY);
		}
		else if (mFileLocationSpinner.getSelectedItemPosition() == 1) {
			mFileFolderEditText.setText(AppSharedPrefs.getDropboxDefaultFolder(getApplicationContext()));
			mFileFolderEditText.setEnabled(false);
		}
		else if (mFileLocationSpinner.getSelectedItemPosition() == 2) {
			mFileFolderEditText.setText(AppSharedPrefs.getGoogleDriveDefaultFolder(getApplicationContext()));
			mFileFolderEditText.setEnabled(false);
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		setContentView(R.layout.activity_editautosms);
		
		super.onCreate(bundle);
		
		getSupportActionBar().setTitle(getString(R.string.title_auto_sms));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mEnableAutoSMS = AppSharedPrefs.getAutoSMSEnabled(this);
		mUploadOnWiFi = AppSharedPrefs.getAutoSMSSyncOnWiFi(this);
		mTimeFormatSpinner = (Spinner) findViewById(R.id.spinner_autosms_time_format);
		mFileLocationSpinner = (Spinner) findViewById(R.id.spinner_autosms_file_location);
		mSyncFrequencySpinner = (Spinner) findViewById(R.id.spinner_autosms_sync_frequency);
		mStartatSpinner = (Spinner) findViewById(R.id.spinner_autosms_sync_start_at);
		mEndatSpinner = (Spinner) findViewById(R.id.spinner_autosms_sync_end_at);
		
		mFileNamePrefixEditText = (EditText)findViewById(R.id.edittext_autosms_filename_prefix);
		// The saved prefix is set before the watcher is added; after that each keystroke reruns
		// onEnableAutoSMS so the file-name example follows the typed prefix.
		mFileNamePrefixEditText.setText(AppSharedPrefs.getAutoSMSFileNamePrefix(getApplicationContext()));
		mFileNamePrefixEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onEnableAutoSMS();
			}
		});
		mFileFolderEditText = (EditText)findViewById(R.id.edittext_autosms_file_folder);
		
		((TextView)findViewById(R.id.summary_autosms_filename_format)).setText(getString(R.string.summary_autosms_filename_format));
		
		CheckBox enableAutoSMSCheckBox = (CheckBox)findViewById(R.id.checkbox_enable_auto_sms);
		// setChecked runs before the listener is attached, so loading the saved value does not
		// trigger a refresh.
		enableAutoSMSCheckBox.setChecked(mEnableAutoSMS);
		enableAutoSMSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEnableAutoSMS = isChecked;
				onEnableAutoSMS();
			}
		});
		
		CheckBox uploadOnWiFiCheckBox = (CheckBox)findViewById(R.id.checkbox_autosms_sync_on_wifi);
		uploadOnWiFiCheckBox.setChecked(mUploadOnWiFi);
		uploadOnWiFiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mUploadOnWiFi = isChecked;
			}
		});
		
		// First refresh, run before the spinner adapters below exist; the time-format example
		// falls back to the saved selection, and later spinner selections refresh again through
		// their listeners.
		onEnableAutoSMS();
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.autosms_time_formats, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mTimeFormatSpinner.setAdapter(adapter);
	    // A stored index is applied only when it lies inside the adapter's range, so an
	    // out-of-range value leaves the spinner on its first item.
	    int index = AppSharedPrefs.getAutoSMSTimeFormatSelection(this);
	    if (index >= 0 && index < adapter.getCount()) {
	    	mTimeFormatSpinner.setSelection(index);
	    }
	    // Changing the time format refreshes the file-name example.
	    mTimeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				onEnableAutoSMS();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    adapter = ArrayAdapter.createFromResource(
	            this, R.array.autosms_file_locations, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mFileLocationSpinner.setAdapter(adapter);
	    index = AppSharedPrefs.getAutoSMSFileLocationSelection(this);
	    if (index >= 0 && index < adapter.getCount()) {
	    	mFileLocationSpinner.setSelection(index);
	    }
	    // Changing the location refills and locks the folder field through onEnableAutoSMS.
	    mFileLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				onEnableAutoSMS();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    adapter = ArrayAdapter.createFromResource(
	            this, R.array.autosms_sync_frequency, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mSyncFrequencySpinner.setAdapter(adapter);
	    index = AppSharedPrefs.getAutoSMSSyncFrequencySelection(this);
	    if (index >= 0 && index < adapter.getCount()) {
	    	mSyncFrequencySpinner.setSelection(index);
	    }
	    // Frequency, start and end choices need no live refresh, because their positions are read
	    // only when Save is pressed.
	    mSyncFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    adapter = ArrayAdapter.createFromResource(
	            this, R.array.startat, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mStartatSpinner.setAdapter(adapter);
	    index = AppSharedPrefs.getAutoSMSSyncStartatSelection(this);
	    if (index >= 0 && index < adapter.getCount()) {
	    	mStartatSpinner.setSelection(index);
	    }
	    mStartatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    // The end spinner is filled from the same array as the start spinner, so both offer
	    // identical choices but are stored as separate indices.
	    adapter = ArrayAdapter.createFromResource(
	            this, R.array.startat, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mEndatSpinner.setAdapter(adapter);
	    index = AppSharedPrefs.getAutoSMSSyncEndatSelection(this);
	    if (index >= 0 && index < adapter.getCount()) {
	    	mEndatSpinner.setSelection(index);
	    }
	    mEndatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    // Cancel closes without writing anything, discarding every change made on this screen.
	    Button button = (Button)findViewById(R.id.cancel);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
	    });
	    
	    button = (Button)findViewById(R.id.save);
	    button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spinners are stored by position index, not by text, so reordering a string array
				// changes what saved indices mean.
				AppSharedPrefs.setAutoSMSEnabled(EditAutoSMSActivity.this, mEnableAutoSMS);
				AppSharedPrefs.setAutoSMSSyncOnWiFi(EditAutoSMSActivity.this, mUploadOnWiFi);
				AppSharedPrefs.setAutoSMSTimeFormatSelection(EditAutoSMSActivity.this, mTimeFormatSpinner.getSelectedItemPosition());
				AppSharedPrefs.setAutoSMSFileLocationSelection(EditAutoSMSActivity.this, mFileLocationSpinner.getSelectedItemPosition());
				AppSharedPrefs.setAutoSMSSyncFrequencySelection(EditAutoSMSActivity.this, mSyncFrequencySpinner.getSelectedItemPosition());
				AppSharedPrefs.setAutoSMSSyncStartatSelection(EditAutoSMSActivity.this, mStartatSpinner.getSelectedItemPosition());
				AppSharedPrefs.setAutoSMSSyncEndatSelection(EditAutoSMSActivity.this, mEndatSpinner.getSelectedItemPosition());
				AppSharedPrefs.setAutoSMSFileNamePrefix(EditAutoSMSActivity.this, mFileNamePrefixEditText.getText().toString());
				
				// remove autosms tasks that are in status 0 or 1
				ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(EditAutoSMSActivity.this);
				// Each task id gets its own status lookup, and tasks in any other status are kept.
				// This cleanup runs before the enable check, so saving with auto SMS disabled also
				// clears these tasks.
				List<Long> taskIds = dbHelper.fetchAllAutoSMSTasks();
				for (int i = 0; i < taskIds.size(); i++) {
					long taskId = taskIds.get(i);
					int status = dbHelper.getAutoSMSTaskStatus(taskId);
					if (status == 0 || status == 1) {
						dbHelper.deleteAutoSMSTask(taskId);
					}
				}
				
				// With auto SMS off nothing is scheduled; the screen closes after the settings are
				// written and the tasks cleaned up.
				if (mEnableAutoSMS == false) {
					finish();
		        	return;
				}
				
				// The new task is created with status 0, the same status the cleanup above
				// removes, so the next Save replaces it; a negative id ends the save without
				// scheduling an alarm.
				long autoSMSTaskId = dbHelper.createAutoSMSTask(0);
		        
				if (autoSMSTaskId < 0) {
					finish();
		        	return;
				}
				
				// This call also finishes the activity, so every Save path ends with the screen
				// closed.
				setAutoSMSAlarmReceiver(autoSMSTaskId);
			}
	    });
	}
	
	/**
	 * Schedules a broadcast to AutoSMSAlarmReceiver that carries the task id under the extra
	 * "taskid", then closes the activity.
	 */
	void setAutoSMSAlarmReceiver(long taskId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AutoSMSAlarmReceiver.class);
		intent.setAction("com.quasavo.excelsms.service.autosms.ALARM");
		intent.putExtra("taskid", taskId);
		Log.d(TAG, "Created autosms task, taskid = " + taskId);
		
		// The task id, cast to int, is the request code, so PendingIntents for different ids
		// within int range do not match and replace each other; FLAG_IMMUTABLE keeps the extras
		// fixed once created.
		PendingIntent sender = PendingIntent.getBroadcast(this, (int)taskId, intent, PendingIntent.FLAG_IMMUTABLE);
		
		Calendar calendar = Calendar.getInstance();
		Calendar beginCalendar = Calendar.getInstance();
		
		// Both calendars are read at almost the same instant, so this offset is normally 0 or a
		// few milliseconds.
		long timeOffset = beginCalendar.getTimeInMillis() - calendar.getTimeInMillis();
		
		// start at least one second from now
		if (timeOffset < 1000)
			timeOffset = 1000;
		
		// After clamping, the alarm time is normally now plus 1000 ms; for example, an offset of 2
		// ms is raised to 1000, giving a start one second after Save.
		calendar.add(Calendar.MILLISECOND, (int)timeOffset);
		
		Log.d(TAG, "Autosms will start at " + calendar.getTime());
		// AlarmUtil receives the absolute calendar time together with the broadcast PendingIntent.
		AlarmUtil.setAlarm(alarmManager, calendar, sender);
		
		finish();
	}
}
