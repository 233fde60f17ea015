/*
 * Runs the auto-SMS job. An alarm broadcast enqueues work, and onHandleWork starts a
 * SyncAutoSMSThread and blocks on a latch until that thread signals. The thread claims the task
 * row by moving its status from 0 to 1 and may first sync files with a cloud folder. It then scans
 * the local export folder for auto-SMS files, saves each as a schedule task with its own send
 * alarm, and deletes the task row. On success it arms the next sync alarm inside the configured
 * hours. mContext and mAutoSMSFile are service fields that the thread reads.
 */
package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.quasavo.excelcontacts.CloudStorageFile;
import com.quasavo.excelcontacts.CloudStorageHelper;
import com.quasavo.excelsms.utils.AlarmUtil;
import com.quasavo.excelsms.utils.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class AutoSMSService extends JobIntentService {
	/**
	 * JobIntentService groups work by this id, so every enqueueWork call for this service uses it.
	 */
	public static final int JOB_ID = 1001;
	/**
	 * Set in onHandleWork before the thread starts, because process and syncAutoFiles read it.
	 */
	private Context mContext;
	/**
	 * Rebuilt on each runMe so that the cloud download checks and the local scan use the same
	 * prefix and time format.
	 */
	private AutoSMSFileObject mAutoSMSFile;
	public static final String TAG = "AutoSMSService";
	class SyncAutoSMSThread extends Thread {
		private long mTaskId;
		CountDownLatch mDoneSignal;
		
		/**
		 * Every return path of run calls this, because otherwise onHandleWork would wait on the
		 * latch indefinitely.
		 */
		void serviceDone() {
			if (mDoneSignal != null)
				mDoneSignal.countDown();
		}
		
		public void sendAutoSMSStartBoardcast() {
			Intent intent = new Intent();
			intent.setAction("ExcelSMSAutoSMS_Start");
			sendOrderedBroadcast(intent, null, null, null, -1, null, null);
		}

		public void sendAutoSMSEndBoardcast() {
			Intent intent = new Intent();
			intent.setAction("ExcelSMSAutoSMS_End");
			sendOrderedBroadcast(intent, null, null, null, -1, null, null);
		}
		
		public SyncAutoSMSThread(long taskId, CountDownLatch doneSignal) {
			mTaskId = taskId;
			mDoneSignal = doneSignal;
		}

		/**
		 * Always returns 0 and swallows interruption; it serves only as the 60 second pause
		 * between WiFi checks.
		 */
		private int doSomeWork(int sleepMillis) {
			int result = 0;
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Only a task with status 0 is run, so a repeated alarm for an already claimed task
		 * returns false and does not schedule another sync. The row is deleted after processing
		 * whatever process returns.
		 */
		public Boolean runMe() {
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(AutoSMSService.this);
			int status = dbHelper.getAutoSMSTaskStatus(mTaskId);
			if (status != 0) {
				Log.d(TAG, "taskId=" + mTaskId + " status=" + status);
				return false;
			}
			dbHelper.updateAutoSMSTaskStatus(mTaskId, 1);
			String timeFormat = AppSharedPrefs.getAutoSMSTimeFormat(AppSharedPrefs.getAutoSMSTimeFormatSelection(AutoSMSService.this));
			// The appended dash means a name must have a dash right after the prefix, so the
			// prefix forms its own leading token.
			String prefix = AppSharedPrefs.getAutoSMSFileNamePrefix(AutoSMSService.this) + "-";
			mAutoSMSFile = new AutoSMSFileObject(AutoSMSService.this, prefix, timeFormat);
			Boolean ret = process();
			dbHelper.deleteAutoSMSTask(mTaskId);
			return ret;
		}

		public void run() {
			sendAutoSMSStartBoardcast();
			// When this is false, run skips both the next alarm and the end broadcast; the start
			// broadcast has already gone out.
			Boolean ret = runMe();
			if (!ret) {
				serviceDone();
				return;
			}
			startNextTask();
			sendAutoSMSEndBoardcast();			
			serviceDone();
		}

		/**
		 * Example: with a frequency of 3600 s at 22:30, the target is 23:30. With an end hour of
		 * 21, 23 is greater than 21, so the alarm moves to the start hour on the next day at
		 * minute 0. The end hour itself is still allowed.
		 */
		public void startNextTask() {
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(AutoSMSService.this);
			long duration = AppSharedPrefs.getAutoSMSSyncFrequency(AppSharedPrefs.getAutoSMSSyncFrequencySelection(AutoSMSService.this));
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, (int)duration);
			int thisHour = calendar.get(Calendar.HOUR_OF_DAY);
			int timeBegin = AppSharedPrefs.getAutoSMSSyncStartat(AppSharedPrefs.getAutoSMSSyncStartatSelection(AutoSMSService.this));
			int timeEnd = AppSharedPrefs.getAutoSMSSyncStartat(AppSharedPrefs.getAutoSMSSyncEndatSelection(AutoSMSService.this));
			// outside the allowed hours, move to the next start hour
			if (thisHour < timeBegin) {
				calendar.set(Calendar.HOUR_OF_DAY, timeBegin);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			} else if (thisHour > timeEnd) {
				calendar.set(Calendar.HOUR_OF_DAY, timeBegin);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.add(Calendar.HOUR, 24);
			}
			// A negative id means the row was not created; no alarm is then set, so the chain of
			// syncs stops here.
			long taskId = dbHelper.createAutoSMSTask(0);
			if (taskId < 0)
				return;
			AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(AutoSMSService.this, AutoSMSAlarmReceiver.class);
			intent.setAction(AutoSMSAlarmReceiver.ACTION_ALARM);
			intent.putExtra("taskid", taskId);
			Log.d(TAG, "Created autosms task, taskid = " + taskId);
			// Using the task id as the request code gives each task its own PendingIntent.
			PendingIntent sender= PendingIntent.getBroadcast(AutoSMSService.this, (int)taskId, intent, PendingIntent.FLAG_IMMUTABLE);
			Calendar now = Calendar.getInstance();
			long interval = calendar.getTimeInMillis() - now.getTimeInMillis(); 
			// The delay is held to at least one second so the alarm is never set in the past.
			if (interval < 1000) 
				interval = 1000;
			now.add(Calendar.MILLISECOND, (int)interval);
			Log.d(TAG, "Autosms will start at " + now.getTime());						
			AlarmUtil.setAlarm(am, now, sender);

		}
		private Boolean isDigit(String s) {
		    char[] c = s.toCharArray();
		    for (char ch:c) {
		    	if (!Character.isDigit(ch))
		    		return false;
		    }
		    return true;
		}
		/**
		 * Location 0 scans local files only, 1 and 2 sync with the cloud first, and any other
		 * value returns true without scanning. A sync error is shown to the user but does not stop
		 * the scan.
		 */
		private Boolean process() {
			int location = AppSharedPrefs.getAutoSMSFileLocationSelection(mContext);
			switch (location) {
			case 0:
				//do nothing
				break;
			case 1:
				String folder = AppSharedPrefs.getDropboxDefaultFolder(mContext);
				String err = syncAutoFiles(1, folder);
				if (err != null) {
					Log.d(TAG, "syncAutoFiles failed. " + err);
					AppUtil.toastOnStatusBar(getApplicationContext(), getString(R.string.autosms_sync_fail), err);
				}
				break;
			case 2:
				folder = AppSharedPrefs.getGoogleDriveDefaultFolder(mContext);
				err = syncAutoFiles(2, folder);
				if (err != null) {
					Log.d(TAG, "syncAutoFiles failed. " + err);
					AppUtil.toastOnStatusBar(getApplicationContext(), getString(R.string.autosms_sync_fail), err);
				}
				break;
			default:
				return true;
			}
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(AutoSMSService.this);
			// The status is read again because the sync can take minutes, for example during the
			// WiFi waits, and the task may have changed in that time.
			int status = dbHelper.getAutoSMSTaskStatus(mTaskId);
			if (status != 1)
				return false;
			String dir = AppSharedPrefs.getDefaultExportFolder(AutoSMSService.this);
			File dirFile = new File(dir);
			dbHelper.deleteAutoSMSProcessedFilesAYearAgo();
			// overdue files are spread out 10 minutes apart
			long overdueDelay = 0;
			File[] dirFiles = dirFile.listFiles();
			// listFiles returns null when the path is not a readable directory.
			if (dirFiles == null)
				return true;
			for (File file:dirFiles) {
				String fileName = file.getName();
        		Log.d(TAG, "fileName=" + fileName);
        		if (fileName.startsWith("."))
        			continue;
				if (fileName.startsWith("LOST"))
					continue;
				if (file.isDirectory())
					continue;
				if (!mAutoSMSFile.isAutoSMSFile(fileName, file.length(), file.lastModified()))
					continue;
				String templateName = mAutoSMSFile.getLastTemplateName();
				Date sendTime = new Date(mAutoSMSFile.getLastLaunchedTime());
				ScheduleObject schedule = new ScheduleObject();
				schedule.mTaskName = file.getName();
				schedule.mStartDate = sendTime;
				schedule.mStartTime = sendTime;
				schedule.mSMSSourceFilePath = file.getAbsolutePath();
				// Converts seconds to milliseconds, with +0.9 absorbing float error: 1.5 gives
				// 1500, and 0.9999999 gives 1000 rather than 999.
				int transmissionSpeed = (int)(AppSharedPrefs.getSMSTransmissionSpeed(AutoSMSService.this) * 1000.0 + 0.9);
				schedule.mSendSpeed = transmissionSpeed;
				schedule.mMinTransmissionSpeed = transmissionSpeed;
				schedule.mMaxTransmissionSpeed = transmissionSpeed;
				schedule.mFrequency = 0;
				schedule.mGetReplies = false;
				Calendar toLaunchSendTime = Calendar.getInstance();
				Calendar shouldSendTime = Calendar.getInstance();
				// Calendar.set leaves seconds and milliseconds from the current time, so only the
				// fields down to the minute come from the file.
				shouldSendTime.set(sendTime.getYear() + 1900, sendTime.getMonth(), sendTime.getDate(), sendTime.getHours(), sendTime.getMinutes());
				long interval = shouldSendTime.getTimeInMillis() - toLaunchSendTime.getTimeInMillis();
				// more than 2 hours late: save the task but don't schedule it
				if (interval < -2 * 3600 * 1000)
					schedule.mStatus = 8;
				// The task is saved even with status 8, so the file is still recorded and not
				// retried.
				schedule.mTaskId = dbHelper.createTask(schedule);
				Log.d(TAG, "created taskId=" + schedule.mTaskId);
				if (schedule.mTaskId < 0) {
					Log.d(TAG, "failed to save task ");
					// The file is not recorded as processed, so a failed save is retried on the
					// next run.
					continue;
				}
				if (interval >= -2 * 3600 * 1000) {
					AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
					Intent intent = new Intent(AutoSMSService.this, SendSMSAlarmReceiver.class);
					intent.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
					intent.putExtra("taskid", schedule.mTaskId);
					if (templateName != null)
						intent.putExtra("templatename", templateName);
					PendingIntent sender= PendingIntent.getBroadcast(AutoSMSService.this, (int)schedule.mTaskId, intent, PendingIntent.FLAG_IMMUTABLE);
					
					// Files up to two hours overdue are staggered: three such files fire at 1 s,
					// 10 min 1 s and 20 min 1 s from now. Future files keep their own delay and do
					// not advance overdueDelay.
					if (interval < 1000) {
						interval = overdueDelay + 1000;
						overdueDelay += 1000 * 60 * 10;
					}
					Log.d(TAG, "start schedule " + schedule.mTaskId + " at " + shouldSendTime.getTime());
					toLaunchSendTime.setTimeInMillis(toLaunchSendTime.getTimeInMillis() + interval);
					AlarmUtil.setAlarm(am, toLaunchSendTime, sender);
				}
				dbHelper.addAutoSMSProcessedFile(fileName, file.length(), file.lastModified(), new Date().getTime());
			}
			return true;
		}
		/**
		 * Returns null on success, otherwise error text joined by newlines. It downloads matching
		 * remote files into the export folder, then uploads result files whose source was
		 * processed recently.
		 */
		private String syncAutoFiles(int cloud, String remoteFolder) {
			ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(AutoSMSService.this);
			Boolean syncOnWiFi = AppSharedPrefs.getAutoSMSSyncOnWiFi(AutoSMSService.this);
			if (syncOnWiFi) {
				Boolean wifiOk = true;
				int retry = 0;
		        // WiFi is checked at most twice, with one 60 s pause in between: the first miss
		        // sets retry to 1 and sleeps, and the second miss gives up.
		        while (true) {
		            Boolean wifiConnected = false;
		            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
		            	wifiConnected = true;
		            }
		            if (wifiConnected)
		            	break;
		            retry++;
		            if (retry >= 2) {
		            	wifiOk = false;
		            	break;
		            }
		            Log.d(TAG, "WiFi disconnected, retry " + retry);
		            doSomeWork(60000);		            
		        }
		        if (!wifiOk) {
		        	return mContext.getString(R.string.fail_wifi_disconnect);
		        }
				
			}
			CloudStorageHelper cloudStorageHelper = CloudStorageHelper.getCloudStorageHelper(cloud, AutoSMSService.this);
	 		int ret = cloudStorageHelper.initSession();
	 		if (ret != 0)
	 			return cloudStorageHelper.getLastError();
	 		ret = cloudStorageHelper.link();
	 		if (ret != 0) 
	 			return cloudStorageHelper.getLastError();
	 		ArrayList<CloudStorageFile> files = cloudStorageHelper.getFilesInFolder(remoteFolder);
	 		if (cloudStorageHelper.getLastErrorCode() != 0)
	 			return cloudStorageHelper.getLastError();
	 		String error = "";
	 		String dir = AppSharedPrefs.getDefaultExportFolder(mContext);
			File localFolder = new File(dir);
	 		for (CloudStorageFile cloudStorageFile: files) {
	 			if (cloudStorageFile.isDir) {
	 				continue;
	 			}
        		String fileName = cloudStorageFile.fileName;
	 			// The same prefix, time-window and processed checks as the local scan decide which
	 			// remote files are downloaded.
	 			if (mAutoSMSFile.isAutoSMSFile(fileName, cloudStorageFile.fileBytes, cloudStorageFile.modified.getTime())) {
	 				Log.d(TAG, "downloading " + cloudStorageFile.fileName + " from " + cloudStorageHelper.cloudName());
	 				ret = cloudStorageHelper.downloadFile(cloudStorageFile, new File(localFolder, fileName).getAbsolutePath());
	 				if (ret == 0)
	 					Log.d(TAG, "success downloaded " + cloudStorageFile.fileName);
	 				else {
	 					Log.d(TAG, "failed " + cloudStorageHelper.getLastError());
		 				if (error.length() > 0)
		 					error += "\n";
		 				error += cloudStorageHelper.getLastError();
	 				}
	 			}
	 		}
	 		// processed source files from the last 10 days whose results may be uploaded
	 		ArrayList<String> reportFiles = new ArrayList<>();
			Date now = new Date();
			File[] localFiles = localFolder.listFiles();
			if (localFiles == null)
				localFiles = new File[0];
			for (File file:localFiles) {
        		String name = file.getName();
        		if (name.startsWith("."))
        			continue;
				if (name.startsWith("LOST"))
					continue;
				if (file.isDirectory())
					continue;
				// Result files are excluded so only source files can match results below.
				if (name.endsWith("_result.xls"))
					continue;
				if (!mAutoSMSFile.isProcessedAutoSMSFile(name, file.length(), file.lastModified()))
					continue;
				// 10 days is 864,000,000 ms, which fits in an int.
				if (file.lastModified() + 10 * 24 * 3600 * 1000 < now.getTime())
					continue;
				reportFiles.add(name);
			}
	 		
	 		// The returned folder is the upload target for every result file.
	 		String theRemoteFolder = cloudStorageHelper.createFolder(remoteFolder);
			for (File file:localFiles) {
        		String name = file.getName();
        		if (name.startsWith("."))
        			continue;
				if (name.startsWith("LOST"))
					continue;
				if (file.isDirectory())
					continue;
				if (!name.endsWith("_result.xls"))
					continue;
				// A result file recorded after a successful upload is skipped, so each one is
				// uploaded once.
				if (mAutoSMSFile.isProcessedAutoSMSFile(name, file.length(), file.lastModified()))
					continue;
				Boolean found = false;
				for (int i=0; i<reportFiles.size(); i++) {
					String reportFile = reportFiles.get(i);
					// Drops the four-character extension, so "auto-1-2-3-4-5.csv" matches
					// "auto-1-2-3-4-5_result.xls".
					String todoFile = reportFile.substring(0, reportFile.length() -4);
					if (name.startsWith(todoFile)) {
						found = true;
						break;
					}
				}
				if (found) {
					Log.d(TAG, "uploading " + name + " to " + cloudStorageHelper.cloudName() + " " + theRemoteFolder);
					ret = cloudStorageHelper.uploadFile(file, name, theRemoteFolder);
					if (ret == 0) {
						Log.d(TAG, "success uploaded " + name);
						dbHelper.addAutoSMSProcessedFile(name, file.length(), file.lastModified(), new Date().getTime());
					} else {
						Log.d(TAG, "failed upload " + name + "," + cloudStorageHelper.getLastError());
		 				if (error.length() > 0)
		 					error += "\n";
		 				error += cloudStorageHelper.getLastError();
					}
				}
			}
	 		if (error.length() > 0)
	 			return error;
	 		return null;
		}
	}

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, AutoSMSService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// onHandleWork runs on a background thread, and awaiting the latch keeps the work active
		// until the sync thread finishes.
		CountDownLatch simpleService = new CountDownLatch(1);
		Log.e(TAG, "start onStart~~~");
		// A missing extra yields -1, which runMe passes to the status lookup.
		long taskid = intent.getLongExtra("taskid", -1);
		Log.e(TAG, "taskid=" + taskid);
		mContext = this;
		new SyncAutoSMSThread(taskid, simpleService).start();
		try {
			simpleService.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "onHandleWork end");
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "start onCreate~~~");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "start onDestroy~~~");
		super.onDestroy();
	}		
	
	
}
