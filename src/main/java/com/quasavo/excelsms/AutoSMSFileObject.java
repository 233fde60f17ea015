/*
 * Decides whether a file name is an auto-SMS source file, based on the prefix, the extension, a
 * launch time encoded in the name and whether the database already records it as processed. On
 * acceptance it keeps the parsed launch time and optional template name for the getters.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoSMSFileObject {

	private ExcelSMSDBHelper dbHelper;
	public Context mContext;
	public String mPrefix;
	public String mTimeFormat;
	public String mFileName;
	private long mLaunchedTime;
	private String mTemplateName;
	public static final String TAG = "AutoSMSFileObject";
	public AutoSMSFileObject(Context context, String prefix, String timeFormat) {
		mContext = context;
		mPrefix = prefix;
		mTimeFormat = timeFormat;
		dbHelper = ExcelSMSDBHelper.Shared(mContext);
	}
    
	/**
	 * An empty string returns true, so an empty token between two dashes passes here and is left
	 * for the date parse to reject.
	 */
	private Boolean isDigit(String s) {
	    char[] c = s.toCharArray();
	    for (char ch:c) {
	    	if (!Character.isDigit(ch))
	    		return false;
	    }
	    return true;
	}
	public Boolean isAutoSMSFile(String fileName, long fileSize, long lastModified){
		mFileName = fileName;
		String file = fileName.trim().toLowerCase();
		if (!file.startsWith(mPrefix.toLowerCase())) {
			return false;
		}
		if (!(file.endsWith(".xls") || file.endsWith(".xlsx") || file.endsWith(".csv"))) {
			return false;		
		}
		int ext_size = 4;
		if (file.endsWith(".xlsx"))
			ext_size = 5;
		// Strips ".xls", ".csv" or ".xlsx" by length before splitting on dashes.
		String baseName = file.substring(0, file.length() - ext_size);
		// the last five dash-separated tokens hold the launch time
		String[] tokens = baseName.split("[-]");
		if (tokens.length < 6) {
			return false;
		}
		// For "auto-tpl-1-2-3-4-5.csv" the tokens are auto, tpl, 1, 2, 3, 4 and 5, so start is 2
		// and the time tokens are 1 to 5.
		int start = tokens.length - 5;
		if (!isDigit(tokens[start])) {
			return false;
		}
		if (!isDigit(tokens[start + 1])){
			return false;
		}
		if (!isDigit(tokens[start + 2])){
			return false;
		}
		if (!isDigit(tokens[start + 3])){
			return false;
		}
		if (!isDigit(tokens[start + 4])){
			return false;
		}
		// The five tokens are rejoined with dashes, so the configured time format must use dashes
		// between its five fields.
		String strtime = tokens[start] + "-" + tokens[start+1] + "-" + tokens[start+2] + "-" + tokens[start+3] + "-" + tokens[start+4];
		SimpleDateFormat dateFormat = new SimpleDateFormat(mTimeFormat);
		Date theTime = null;
		try {
			theTime = dateFormat.parse(strtime);
		} catch (Exception e) {}
		if (theTime == null) {
			return false;
		}
		Log.d(TAG, "process file=" + file);
		Log.d(TAG, "launchedTime=" + theTime);
		Date now = new Date();
		// accept only times from 6 hours ago up to 30 days ahead
		if (theTime.getTime() + 3600L*6*1000 < now.getTime()) {
			return false;
		}
		if (theTime.getTime() - 3600L * 24 * 30 * 1000 > now.getTime()) {
			return false;
		}
		// Size and modification time are passed with the name, so a file the database already
		// records as processed is not taken again.
		if (dbHelper.isAutoSMSFileProcessed(file, fileSize, lastModified)) {
			Log.d(TAG, "processed");
			return false;
		}
		// State changes only on acceptance, so the getters reflect the last accepted file, not the
		// last one checked.
		mLaunchedTime = theTime.getTime();
		mTemplateName = null;
		// With more than six tokens, the token just before the time becomes the template name; in
		// the example above that is "tpl".
		if (tokens.length > 6) {
			mTemplateName = tokens[start - 1];
			Log.d(TAG, "templatename=" + mTemplateName);
		}
		return true;
	}
	
	public Boolean isProcessedAutoSMSFile(String fileName, long fileSize, long lastModified){
		if (dbHelper.isAutoSMSFileProcessed(fileName, fileSize, lastModified))
			return true;
		return false;
	}
	
	public long getLastLaunchedTime() {
		return mLaunchedTime;
	}
	
	public String getLastTemplateName() {
		return mTemplateName;
	}
}
