/*
 * Collects the settings for a scheduled send of the messages in an imported file, shows them as a
 * list of rows, and saves them as a task that is started by an alarm. onCreate builds one
 * ScheduleObject from the launching intent's extras and fills a fixed-order list of rows. Each
 * tappable row opens a dialog that writes into that shared mTask and then calls refreshItems to
 * redraw the row details. The commit button checks the time ranges, stores the task through
 * ExcelSMSDBHelper and asks for confirmation. Confirming sets an alarm that broadcasts the task id
 * to SendSMSAlarmReceiver, and cancelling deletes the stored task again.
 */
package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quasavo.excelsms.utils.AlarmUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditScheduleActivity extends BaseActivity{
	
	/**
	 * Values read from the launching intent in onCreate and copied into mTask. The speed is in
	 * milliseconds, since every display divides it by 1000 and formats it as seconds.
	 */
	private String mFilePath;
	private String mImportFileName;
	private String mSendResultFileName;
	private int mTotalMessages;
	private int mSendSpeed;
	
	/**
	 * Backing rows for the list, in a fixed order. Index 0 is the file, 1 the total, 2 the start
	 * date, 3 the start time, 4 repeat, 5 end repeat, 6 the minimum speed and 7 the maximum speed.
	 * Indexes 8 (get replies) and 9 (wait for reply) exist only with SMS write permission. The
	 * click handler and refreshItems both address rows by these indexes.
	 */
	private List<Map<String,Object>> mMyData;
	private SimpleAdapter mAdapter;	
	
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	
	/**
	 * The row last tapped. The date and time dialogs read it from their confirm callbacks to know
	 * which field of mTask to set.
	 */
	private int mPosition;
	
	/**
	 * The single task being edited. Every dialog writes into it, refreshItems reads it for
	 * display, and commit saves it.
	 */
	private ScheduleObject mTask;
	
      @Override
      public void onCreate(Bundle savedInstanceState)
      {
			setContentView(R.layout.activity_editschedule);
			super.onCreate(savedInstanceState);

			getSupportActionBar().setTitle(getString(R.string.title_schedule_message));	
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			mFilePath = getIntent().getStringExtra("filepath");
			mImportFileName = getIntent().getStringExtra("sourcefilename");			
			// Drops the last four characters of the source name and appends "_result.xls", so
			// "contacts.xls" becomes "contacts_result.xls". The name must be non-null and at least
			// four characters long, otherwise substring throws.
			mSendResultFileName = mImportFileName.substring(0, mImportFileName.length()-4)+"_result.xls";
			mTotalMessages = getIntent().getIntExtra("totalmessages",0);
			// Without a "sendspeed" extra the speed defaults to 4000 ms. The same value seeds both
			// the minimum and the maximum speed below.
			mSendSpeed = getIntent().getIntExtra("sendspeed", 4000);
						
			mTask = new ScheduleObject();
			mTask.mTaskName = mImportFileName;
			File fileSMSSource= new File(mFilePath,mImportFileName);
			mTask.mSMSSourceFilePath = fileSMSSource.getAbsolutePath();
			File fileSMSResult= new File(mFilePath,mSendResultFileName);
			mTask.mSMSResultFilePath = fileSMSResult.getAbsolutePath();
			mTask.mTotalMessages = mTotalMessages;
			mTask.mSendSpeed = mSendSpeed;
			mTask.mMinTransmissionSpeed = mSendSpeed;
			mTask.mMaxTransmissionSpeed = mSendSpeed;
						
			mMyData = new ArrayList<Map<String,Object>>();
			
			// The "actived" flag only decides whether the row's image is shown in getView. Rows 0
			// and 1 are false because the click handler has no branch for them.
			Map<String,Object> item = new HashMap<String,Object>();
			item.put("title",getString(R.string.title_file));
			item.put("detail",mImportFileName);
			item.put("actived", false);
			mMyData.add(item);

			Map<String,Object> item1 = new HashMap<String,Object>();
			String sTotalSMS = String.format(getString(R.string.n_messages), mTotalMessages);
			item1.put("title",getString(R.string.title_total));
			item1.put("detail",sTotalSMS);
			item1.put("actived", false);
			mMyData.add(item1);

			
			Map<String,Object> item2 = new HashMap<String,Object>();
			item2.put("title",getString(R.string.title_startdate));
			item2.put("detail","");
			item2.put("actived", true);
			mMyData.add(item2);

			Map<String,Object> item3 = new HashMap<String,Object>();
			item3.put("title",getString(R.string.title_starttime));
			item3.put("detail","");
			item3.put("actived", true);
			mMyData.add(item3);

			
			Map<String,Object> item4 = new HashMap<String,Object>();
			item4.put("title",getString(R.string.title_repeat));
			item4.put("detail","");
			item4.put("actived", true);
			mMyData.add(item4);

			Map<String,Object> item5 = new HashMap<String,Object>();
			item5.put("title",getString(R.string.title_endrepeat));
			item5.put("detail","");
			item5.put("actived", true);
			mMyData.add(item5);

            Map<String,Object> item6 = new HashMap<String,Object>();
            item6.put("title",getString(R.string.title_min_transmission_speed));
            item6.put("detail","");
            item6.put("actived", true);
            mMyData.add(item6);

            Map<String,Object> item7 = new HashMap<String,Object>();
            item7.put("title",getString(R.string.title_max_transmission_speed));
            item7.put("detail","");
            item7.put("actived", true);
            mMyData.add(item7);

			// Rows 8 and 9 are added only with this flag set. refreshItems and the click handler
			// check the same flag, so their indexes stay valid on the shorter eight-row list.
			if (MyApp.has_write_sms_permission==true)
			{
	            Map<String,Object> item8 = new HashMap<String,Object>();
	            item8.put("title",getString(R.string.title_getreplies));
	            item8.put("detail","");
	            item8.put("actived", true);
	            mMyData.add(item8);
	
	            Map<String,Object> item9 = new HashMap<String,Object>();
	            item9.put("title",getString(R.string.title_waitingforreply));
	            item9.put("detail","");
	            item9.put("actived", true);
	            mMyData.add(item9);
			}
						
			mAdapter = new SimpleAdapter(this, mMyData,
					R.layout.input_listitem,
					new String[] {"title", "detail"},
					new int[] {R.id.inputitemtitle,R.id.inputitemdetail}
			) {
				// Binds title and detail through SimpleAdapter, then shows the item image only for
				// rows whose "actived" value is true. The image visibility is set in both branches
				// because recycled row views keep the visibility of the row they showed before.
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
                    ImageView iv = (ImageView)v.findViewById(R.id.inputitemimage);
					
					if ((Boolean)mMyData.get(position).get("actived")==true)
					{
						iv.setVisibility(View.VISIBLE);
					}
					else
					{
						iv.setVisibility(View.INVISIBLE);
					}
					return v;
				}
			};
			ListView lvInput = (ListView)findViewById(R.id.list);
			lvInput.setAdapter(mAdapter);

			lvInput.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					// Stored in a field because the dialog confirm callbacks run later, after this
					// method has returned.
					mPosition = position;
					// Position 2 edits the start date and position 5 the end-repeat date. Both
					// share one date-picker dialog and differ only in title, default and target
					// field.
					if (position==2 || position==5)
					{
						AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,R.style.DialogTheme));
						LayoutInflater inflater = (LayoutInflater)EditScheduleActivity.this.getSystemService(EditScheduleActivity.this.LAYOUT_INFLATER_SERVICE);
	
						LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.date_picker,null);
						if (position==2)
						{
							dlg.setTitle(getString(R.string.title_startdate));
						}
						else
						{
							dlg.setTitle(getString(R.string.title_endrepeat));
						}
						dlg.setView(layout);
	
						Calendar calendar ;
						
						// If no date is saved yet, the start date defaults to one minute from now,
						// so it can roll over to tomorrow just before midnight. The end date
						// defaults to tomorrow.
						calendar = Calendar.getInstance();	
						if (position==2)
						{
							calendar.add(Calendar.MINUTE, 1);
						}
						else
						{
							calendar.add(Calendar.DATE,1);
						}
						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH);
						int day = calendar.get(Calendar.DAY_OF_MONTH);
						if (position==2)
						{
							if (mTask.mStartDate!=null)
							{
								// The Date getters count years from 1900 and months from 0, which
								// matches what DatePicker.init expects once 1900 is added back.
								year = mTask.mStartDate.getYear()+1900;//years since 1900
								month = mTask.mStartDate.getMonth();//range 0-11
								day = mTask.mStartDate.getDate();//range 1-31
							}
						}
						else
						{
							if (mTask.mEndDate!=null)
							{
								year = mTask.mEndDate.getYear()+1900;
								month = mTask.mEndDate.getMonth();
								day = mTask.mEndDate.getDate();
							}
						}
						mDatePicker = (DatePicker)layout.findViewById(R.id.datepicker01);
						mDatePicker.init(year,month,day,null);
		
						dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								dialog.dismiss();
							}
						});
						dlg.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
		
								int intYear = mDatePicker.getYear();
								int intMonth = mDatePicker.getMonth();
								int intDay = mDatePicker.getDayOfMonth();
								if (mPosition==2)
								{
									// Builds an eight-digit yyyyMMdd string for dateFromString.
									// For example, picker year 2030, month index 2 and day 7 give
									// "20300307".
									mTask.mStartDate = mTask.dateFromString(String.format("%04d%02d%02d", intYear,intMonth+1,intDay));// month+1 as range 0-11
								}
								else
								{
									mTask.mEndDate = mTask.dateFromString(String.format("%04d%02d%02d", intYear,intMonth+1, intDay));// month+1 as range 0-11
								}
								
								refreshItems();
								dialog.dismiss();
							}
						});
		
						dlg.show();
					}
					else if (position==3)
					{
						// Time dialog for the start time. The title and saved-value checks are
						// keyed by position, and in this branch the position is always 3.
						AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,R.style.DialogTheme));
						LayoutInflater inflater = (LayoutInflater)EditScheduleActivity.this.getSystemService(EditScheduleActivity.this.LAYOUT_INFLATER_SERVICE);
	
						LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.time_picker,null);
						if (position==3)
						{
							dlg.setTitle(getString(R.string.title_starttime));
						}
						else if (position==4)
						{
							dlg.setTitle(getString(R.string.title_endtime));
						}
						else if (position==5)
						{
							dlg.setTitle(getString(R.string.title_starttime2));
						}
						else if (position==6)
						{
							dlg.setTitle(getString(R.string.title_endtime2));
						}

						dlg.setView(layout);
	
						Calendar calendar ;
						
						// If no time is saved yet, the picker defaults to one minute from now in
						// 24-hour form.
						calendar = Calendar.getInstance();	
						calendar.add(Calendar.MINUTE, 1);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);
						if (position==3 && mTask.mStartTime!=null)
						{
							hour = mTask.mStartTime.getHours();
							minute = mTask.mStartTime.getMinutes();
						}
						if (position==4 && mTask.mEndTime!=null)
						{
							hour = mTask.mEndTime.getHours();
							minute = mTask.mEndTime.getMinutes();
						}
						if (position==5 && mTask.mStartTime2!=null)
						{
							hour = mTask.mStartTime2.getHours();
							minute = mTask.mStartTime2.getMinutes();
						}
						if (position==6 && mTask.mEndTime2!=null)
						{
							hour = mTask.mEndTime2.getHours();
							minute = mTask.mEndTime2.getMinutes();
						}
						
						mTimePicker = (TimePicker)layout.findViewById(R.id.timepicker01);
						mTimePicker.setCurrentHour(hour);
						mTimePicker.setCurrentMinute(minute);
		
						dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								dialog.dismiss();
							}
						});
						dlg.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
		
								int intHour = mTimePicker.getCurrentHour();
								int intMinute = mTimePicker.getCurrentMinute();
								if (mPosition==3)
								{
									// Passes an HHmmss string with seconds fixed at zero, so 9:05
									// becomes "090500".
									mTask.mStartTime = mTask.timeFromString(String.format("%02d%02d%02d", intHour,intMinute,0));
								}
								else if (mPosition==4)
								{
									mTask.mEndTime = mTask.timeFromString(String.format("%02d%02d%02d", intHour,intMinute,0));
								}
								else if (mPosition==5)
								{
									mTask.mStartTime2 = mTask.timeFromString(String.format("%02d%02d%02d", intHour,intMinute,0));
								}
								else if (mPosition==6)
								{
									mTask.mEndTime2 = mTask.timeFromString(String.format("%02d%02d%02d", intHour,intMinute,0));
								}
								
								refreshItems();
								dialog.dismiss();
							}
						});
		
						dlg.show();
					}
					else if (position==4) // repeat settings
					{
						// Single-choice list for the repeat frequency. The "checked" value bound
						// to the checkbox is false for every row, so no row appears selected, and
						// the current frequency is not marked.
						AlertDialog.Builder listdlg = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,R.style.DialogTheme));

						ListView lvFrequency = new ListView(EditScheduleActivity.this);
						
						List<Map<String,Object>> freqData = new ArrayList<Map<String,Object>>();

						Map<String,Object> freqItem0 = new HashMap<String,Object>();
						freqItem0.put("title",getString(R.string.frequency_none));
						freqItem0.put("checked",false);
						freqData.add(freqItem0);

						Map<String,Object> freqItem1 = new HashMap<String,Object>();
						freqItem1.put("title",getString(R.string.frequency_daily));
						freqItem1.put("checked",false);
						freqData.add(freqItem1);

						Map<String,Object> freqItem2 = new HashMap<String,Object>();
						freqItem2.put("title",getString(R.string.frequency_weekly));
						freqItem2.put("checked",false);
						freqData.add(freqItem2);

						Map<String,Object> freqItem22 = new HashMap<String,Object>();
						freqItem22.put("title",getString(R.string.frequency_biweekly));
						freqItem22.put("checked",false);
						freqData.add(freqItem22);

						Map<String,Object> freqItem3 = new HashMap<String,Object>();
						freqItem3.put("title",getString(R.string.frequency_monthly));
						freqItem3.put("checked",false);
						freqData.add(freqItem3);

						Map<String,Object> freqItem4 = new HashMap<String,Object>();
						freqItem4.put("title",getString(R.string.frequency_yearly));
						freqItem4.put("checked",false);
						freqData.add(freqItem4);

						SimpleAdapter freqAdapter = new SimpleAdapter(EditScheduleActivity.this, freqData,
								R.layout.weekdayitem,
								new String[] {"title","checked"},
								new int[] {R.id.propertytitle,R.id.propertycheckbox}
						);
						lvFrequency.setAdapter(freqAdapter);
						listdlg.setView(lvFrequency);
						listdlg.setTitle(getString(R.string.title_repeat));
						final Dialog aDialog = listdlg.create();
						
						lvFrequency.setOnItemClickListener(new OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int index, long arg3) {
								// The stored codes do not follow row order. Rows 0 to 5 map to
								// codes 0, 1, 2, 5, 3 and 4, so biweekly, the fourth row, stores
								// 5. Any reordering of the rows must update this mapping.
								if (index==0)//none
								{
									mTask.mFrequency = 0;
								}
								else if (index==1)//daily
								{
									mTask.mFrequency = 1;
								}
								else if (index==2)//weekly
								{
									mTask.mFrequency = 2;
								}
								else if (index==3)
								{
									mTask.mFrequency = 5;
								}
								else if (index==4)
								{
									mTask.mFrequency = 3;
								}
								else if (index==5)
								{
									mTask.mFrequency = 4;
								}
								
								// refreshItems shows the new frequency through
								// getLocalizedFrequency before the list dialog closes.
								refreshItems();
								aDialog.dismiss();
							}
						});
						aDialog.show();
					}
					else if ( MyApp.has_write_sms_permission==true && position==8) // get replies
					{
						// Yes/no list for collecting replies. Row 0 is no and row 1 is yes.
						AlertDialog.Builder listdlg = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,R.style.DialogTheme));

						ListView lvYesNo = new ListView(EditScheduleActivity.this);
						
						List<Map<String,Object>> replyData = new ArrayList<Map<String,Object>>();

						Map<String,Object> replyItem0 = new HashMap<String,Object>();
						replyItem0.put("title",getString(R.string.no));
						replyItem0.put("checked",false);
						replyData.add(replyItem0);

						Map<String,Object> replyItem1 = new HashMap<String,Object>();
						replyItem1.put("title",getString(R.string.yes));
						replyItem1.put("checked",false);
						replyData.add(replyItem1);

						SimpleAdapter freqAdapter = new SimpleAdapter(EditScheduleActivity.this, replyData,
								R.layout.weekdayitem,
								new String[] {"title","checked"},
								new int[] {R.id.propertytitle,R.id.propertycheckbox}
						);
						lvYesNo.setAdapter(freqAdapter);
						listdlg.setView(lvYesNo);
						listdlg.setTitle(getString(R.string.title_getreplies));
						
						final Dialog aDialog = listdlg.create();
						
						lvYesNo.setOnItemClickListener(new OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int index, long arg3) {
								if (index==0)//no
								{
									mTask.mGetReplies = false;
								}
								else if (index==1)//yes
								{
									mTask.mGetReplies = true;
									
									// Turning replies on with no wait time set gives a default of
									// 120 minutes. A wait time chosen earlier is kept.
									if (mTask.mMinutesWaitForReply==0)
									{
										mTask.mMinutesWaitForReply = 120; // default for 2 hours
									}
								}
								
								refreshItems();
								aDialog.dismiss();
							}
						});
						aDialog.show();
					}
					else if ( MyApp.has_write_sms_permission==true && position==9) // wait for hours
					{
						// List of reply wait times. It has seven rows, from 30 minutes to 24
						// hours, and the chosen row is stored in minutes.
						AlertDialog.Builder listdlg = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,R.style.DialogTheme));

						ListView lvYesNo = new ListView(EditScheduleActivity.this);
						
						List<Map<String,Object>> replyData = new ArrayList<Map<String,Object>>();
						
						String nHours=getString(R.string.n_hours);
						String nMinutes=getString(R.string.n_minutes);
						
						Map<String,Object> replyItem00 = new HashMap<String,Object>();
						replyItem00.put("title",String.format(nMinutes, 30));
						replyItem00.put("checked",false);
						replyData.add(replyItem00);

						Map<String,Object> replyItem0 = new HashMap<String,Object>();
						replyItem0.put("title",String.format(nHours, 1));
						replyItem0.put("checked",false);
						replyData.add(replyItem0);

						Map<String,Object> replyItem1 = new HashMap<String,Object>();
						replyItem1.put("title",String.format(nHours, 2));
						replyItem1.put("checked",false);
						replyData.add(replyItem1);

						Map<String,Object> replyItem2 = new HashMap<String,Object>();
						replyItem2.put("title",String.format(nHours, 4));
						replyItem2.put("checked",false);
						replyData.add(replyItem2);

						Map<String,Object> replyItem3 = new HashMap<String,Object>();
						replyItem3.put("title",String.format(nHours, 6));
						replyItem3.put("checked",false);
						replyData.add(replyItem3);

						Map<String,Object> replyItem4 = new HashMap<String,Object>();
						replyItem4.put("title",String.format(nHours, 12));
						replyItem4.put("checked",false);
						replyData.add(replyItem4);

						Map<String,Object> replyItem5 = new HashMap<String,Object>();
						replyItem5.put("title",String.format(nHours, 24));
						replyItem5.put("checked",false);
						replyData.add(replyItem5);

						SimpleAdapter freqAdapter = new SimpleAdapter(EditScheduleActivity.this, replyData,
								R.layout.weekdayitem,
								new String[] {"title","checked"},
								new int[] {R.id.propertytitle,R.id.propertycheckbox}
						);
						lvYesNo.setAdapter(freqAdapter);
						listdlg.setView(lvYesNo);
						listdlg.setTitle(getString(R.string.title_waitingforreply));
						
						final Dialog aDialog = listdlg.create();
						
						lvYesNo.setOnItemClickListener(new OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int index, long arg3) {
								// The row index maps to minutes: 0 to 30, 1 to 60, 2 to 120, 3 to
								// 240, 4 to 360, 5 to 720 and 6 to 1440.
								if (index==0)// 30 minutes
								{
									mTask.mMinutesWaitForReply = 30;
								}
								else if (index==1)// hours 1
								{
									mTask.mMinutesWaitForReply = 60;
								}
								else if (index==2)// hours 2
								{
									mTask.mMinutesWaitForReply = 120;
								}
								else if (index==3)// hours 4
								{
									mTask.mMinutesWaitForReply = 240;
								}
								else if (index==4)// hours 6
								{
									mTask.mMinutesWaitForReply = 360;
								}
								else if (index==5)// hours 12
								{
									mTask.mMinutesWaitForReply = 720;
								}
								else if (index==6)// hours 24
								{
									mTask.mMinutesWaitForReply = 1440;
								}
								else if (index==7)// hours 48
								{
									mTask.mMinutesWaitForReply = 2880;
								}
								
								refreshItems();
								aDialog.dismiss();
							}
						});
						aDialog.show();
					}
					else if (position==6 || position==7)
					{
						// Positions 6 and 7 edit the minimum and maximum send speed. The user
						// types seconds, while the value is stored in milliseconds.
						AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,R.style.DialogTheme));
						final EditText etTransmissionSpeed = new EditText(EditScheduleActivity.this);
						etTransmissionSpeed.setInputType(InputType.TYPE_CLASS_NUMBER );
						
						if (position==6)
						{
							// Shows the current value in seconds with one decimal, so 4000 ms
							// appears as "4.0".
							etTransmissionSpeed.setText(String.format("%.1f", mTask.mMinTransmissionSpeed/1000.0));
							dlg.setTitle(getString(R.string.min_transmission_speed));
						}
						else
						{
							etTransmissionSpeed.setText(String.format("%.1f", mTask.mMaxTransmissionSpeed/1000.0));
							dlg.setTitle(getString(R.string.max_transmission_speed));
						}						
						dlg.setView(etTransmissionSpeed);
		
						dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
																	 
								if (position==6)
								{
									try
									{
										// Converts seconds to milliseconds and adds 0.9 before
										// truncating, so 2.5 becomes 2500 and 0.0014 becomes 2
										// (1.4 + 0.9 = 2.3). Text that does not parse throws
										// NumberFormatException, which is caught, and the previous
										// value stays.
										double d = Double.parseDouble(etTransmissionSpeed.getText().toString());
										mTask.mMinTransmissionSpeed = (int)(d*1000.0+0.9);
									}catch(NumberFormatException err)
									{
									}
									Log.d("","mMinTransmissionSpeed="+mTask.mMinTransmissionSpeed);
								}
								else
								{
									try
									{
										double d = Double.parseDouble(etTransmissionSpeed.getText().toString());
										mTask.mMaxTransmissionSpeed = (int)(d*1000.0+0.9);
									}catch(NumberFormatException err)
									{
									}
									Log.d("","mMaxTransmissionSpeed="+mTask.mMaxTransmissionSpeed);
								}
								// Keeps max at least min after either edit. For example, min 5000
								// with max 3000 raises max to 5000. Lowering max below min
								// therefore pulls it back up to min.
								if (mTask.mMaxTransmissionSpeed<mTask.mMinTransmissionSpeed)
								{
									mTask.mMaxTransmissionSpeed = mTask.mMinTransmissionSpeed;
								}
								refreshItems();
							}
						});
		
						dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
							}
						});
						
						dlg.show();
					}
				}
			});
			
			Button btnCancel = (Button)findViewById(R.id.cancel);
			btnCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			Button btnCommit = (Button)findViewById(R.id.commit);
			btnCommit.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					//compare start time and end time, make sure start time (or start time2) is less than end time
					String start1 = mTask.timeToString(mTask.mStartTime);
					String end1 = mTask.timeToString(mTask.mEndTime);
					if (end1!=null && end1.length()>0 && start1.compareTo(end1)>0)
					{
						Toast.makeText(getBaseContext(),
								getString(R.string.error_starttime_large_endtime),
 							   1).show();
						return;
					}
					String start2 = mTask.timeToString(mTask.mStartTime2);
					String end2 = mTask.timeToString(mTask.mEndTime2);
					// Same rule for the second time window: its start must not be after its end
					// when an end is given.
					if (end2!=null && end2.length()>0 && start2.compareTo(end2)>0)
					{
						Toast.makeText(getBaseContext(),
								getString(R.string.error_starttime2_large_endtime2),
 							   1).show();
						return;
					}
					// If a second start is set, the first window must have an end, and that end
					// must not be after the second start. This keeps the two windows in sequence.
					if (start2!=null && start2.length()>0 && ( end1==null || end1.length()==0 || end1.compareTo(start2)>0))
					{
						Toast.makeText(getBaseContext(),
								getString(R.string.error_starttime2_large_endtime),
 							   1).show();
						return;
					}
					
					// The task is written before the confirmation dialog so that it has an id.
					// That id becomes the alarm's request code and extra.
					ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(EditScheduleActivity.this);
					long taskId = dbHelper.createTask(mTask);
					mTask.mTaskId = taskId;
					Log.d("ExcelSMS","created taskId="+taskId);
					// A negative id from createTask is treated as a failed save. No alarm is set
					// in that case.
					if (taskId<0)
					{
						Toast.makeText(getBaseContext(),
								getString(R.string.error_save_task),
  							   1).show();
						return;
					}
					// The task is saved before this check, so if it returns here the task is
					// removed again to leave no task in the database without an alarm.
					final Date nextStart = mTask.getNextStartDateTime();//null if the schedule cannot start
					if (nextStart==null)
					{
						dbHelper.deleteTask(mTask);//delete schedule object
						Toast.makeText(getBaseContext(),
								getString(R.string.error_schedule_cannot_start),
 							   1).show();
						return;
					}
					
					DialogInterface.OnClickListener confirmlistener =  new DialogInterface.OnClickListener()
					{
						// Runs only when the user confirms. It builds a broadcast to
						// SendSMSAlarmReceiver that carries the task id, with the task id cast to
						// int as the PendingIntent request code.
						public void onClick(DialogInterface dialog, int whichButton){
							//schedule
							AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
							
							Intent intent = new Intent(getApplicationContext(), SendSMSAlarmReceiver.class);
							intent.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
							intent.putExtra("taskid", mTask.mTaskId);
							PendingIntent sender = PendingIntent.getBroadcast(
									EditScheduleActivity.this, 
									(int)mTask.mTaskId, 
									intent,
									PendingIntent.FLAG_IMMUTABLE);
							
							Calendar dalarm = Calendar.getInstance();//now
							Calendar dstart = Calendar.getInstance();
							// Calendar.set with five fields keeps the current seconds and
							// milliseconds from getInstance. So at 10:00:30 a next start of 10:05
							// gives 10:05:30 and a gap of 300000 ms.
							dstart.set(nextStart.getYear()+1900, nextStart.getMonth(), nextStart.getDate(),
									nextStart.getHours(),nextStart.getMinutes());//next start date and time

							long timegap = dstart.getTimeInMillis()-dalarm.getTimeInMillis();
							// A start that is already past, or less than a second away, is clamped
							// to a one-second gap, so the alarm still fires about one second from
							// now.
							if (timegap<1000)
							{
								timegap = 1000;
							}
							Log.d("ExcelSMS","start schedule "+mTask.mTaskId+" at "+dstart.getTime());
							
							dalarm.setTimeInMillis(dalarm.getTimeInMillis()+timegap);
							AlarmUtil.setAlarm(alarmManager, dalarm, sender);
							setResult(RESULT_OK);
							finish();
						}
					};
					
					DialogInterface.OnClickListener cancellistener =  new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton){
							// Removes the task saved above, so declining leaves no stored task
							// without an alarm.
							dbHelper.deleteTask(mTask);//delete schedule object
						}
					};

			    	AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(EditScheduleActivity.this,R.style.DialogTheme));
			    	dlg.setPositiveButton(getString(R.string.confirm), confirmlistener);
			    	dlg.setNegativeButton(getString(R.string.cancel),cancellistener);
			    	dlg.setTitle(getString(R.string.title_schedule_message));
			    	dlg.setMessage(
			    		String.format(getString(R.string.do_you_want_to_schedule),
			    		nextStart.toLocaleString()));
			    	Dialog d = dlg.create();
			    	// The dialog cannot be dismissed by back or an outside tap. The task is
			    	// therefore either scheduled by confirm or deleted by cancel.
			    	d.setCancelable(false);
			    	d.setCanceledOnTouchOutside(false);
			    	d.show();
				}
			});
			
			// Start date and time default to the moment the screen opens. They are set before
			// refreshItems so rows 2 and 3 show them at once.
			mTask.mStartDate = new Date();
			mTask.mStartTime = new Date();

			refreshItems();
      }
      /**
       * Rewrites the detail text of rows 2 to 9 from mTask by fixed index, then notifies the
       * adapter so the list redraws. Every dialog calls it after changing mTask, and onCreate
       * calls it once at the end.
       */
      private void refreshItems()
  	  {
  	  	  Map<String,Object> item = mMyData.get(2);	    
  	  	  if(mTask.mStartDate!=null)
  	  	  {
  	  		item.put("detail",DateFormat.getDateInstance(DateFormat.MEDIUM).format(mTask.mStartDate));
  	  	  }
  	  	  else
  	  	  {
  	  		item.put("detail","");
  	  	  }
  	  	  item = mMyData.get(3);
  	  	  if (mTask.mStartTime!=null)
  	  	  {
  	  		SimpleDateFormat sdf = new SimpleDateFormat();
  	  		// Formats the time in 12-hour form with an AM/PM marker, while the time picker and
  	  		// stored time strings use 24-hour values.
  	  		sdf.applyPattern("hh:mm a");
  	  		item.put("detail",sdf.format(mTask.mStartTime));
  	  	  }
  	  	  else
  	  	  {
  	  		item.put("detail","");
  	  	  }
  	  	  item = mMyData.get(4);
  	  	  Log.d("ExcelSMS","frequency="+(String)mTask.getLocalizedFrequency(this));
  	  	  item.put("detail",(String)mTask.getLocalizedFrequency(this));

  	  	  item = mMyData.get(5);
  	  	  if (mTask.mEndDate!=null)
  	  	  {
  	  		item.put("detail",DateFormat.getDateInstance(DateFormat.MEDIUM).format(mTask.mEndDate));
  	  	  }
  	  	  else
  	  	  {
  	  		item.put("detail","");
  	  	  }

      	  item = mMyData.get(6);
      	  // Converts milliseconds to seconds for the f_seconds format, so 4000 shows as 4 seconds,
      	  // written the way that string formats it.
      	  item.put("detail",String.format(getString(R.string.f_seconds), (double)mTask.mMinTransmissionSpeed/1000.0));

      	  item = mMyData.get(7);
      	  item.put("detail",String.format(getString(R.string.f_seconds), (double)mTask.mMaxTransmissionSpeed/1000.0));

      	  // Rows 8 and 9 exist only under this flag. Without the check, get(8) would throw on the
      	  // eight-row list.
      	  if (MyApp.has_write_sms_permission==true)
      	  {
          	  item = mMyData.get(8);
          	  item.put("detail",mTask.getLocalizedGetReplies(this));
          	  
          	  item = mMyData.get(9);
          	  item.put("detail",mTask.getLocalizedWaitForReply(this));
      	  }
  	  	  // Needed because the detail values are changed in place in the backing maps, which the
  	  	  // adapter does not detect on its own.
  	  	  mAdapter.notifyDataSetChanged();
  	  }

}
