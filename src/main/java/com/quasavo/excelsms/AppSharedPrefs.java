/*
 * Stores the app's settings, license data, cloud-account tokens, mail-account settings and sending
 * schedule as key-value pairs in one private Android SharedPreferences file. Static getter and
 * setter pairs reopen that file by name from whatever Context the caller passes, so there is no
 * instance or cache to keep in sync. Getters return a fixed default for a key that was never
 * written. Setters write one key and flush it with commit() before returning, so the next read
 * from any component of the process sees the new value. A few methods add logic on top of the raw
 * store: numeric settings kept as text are parsed with a fallback, a two-slot license setter picks
 * which slot to fill, the export-folder getter checks the saved path on disk, and the
 * remaining-quota getter combines two counters. The last three static helpers turn stored
 * selection indexes into concrete values and read no preferences themselves.
 */
package com.quasavo.excelsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Has no instance state, because every member is static; callers use the class name and never need
 * an object.
 */
public class AppSharedPrefs {
    /**
     * Names the file that holds every setting. The methods below pass the same text as a literal
     * instead of this constant, so the constant and every literal must be changed together, or
     * reads and writes would be split across two files.
     */
    public static final String PREFS_NAME = "excelsms_prefs";
    
    /**
     * Builds a path of the form "/<appFolderName>/", with a leading and a trailing slash. The
     * Dropbox and Box variants below return exactly the same string, and none of the three is
     * backed by a stored preference.
     */
    public static String GOOGLE_DRIVE_DEFAULT_FOLDER( ){
    	return "/" + MyApp.appFolderName + "/";
    }
    
    /**
     * Returns the same text as the Google Drive default. getDropboxDefaultFolder reads a
     * separately stored value whose own default is an empty string, not this path.
     */
    public static String DROPBOX_DEFAULT_FOLDER( ){
    	return "/" + MyApp.appFolderName + "/";
    }
    
    /**
     * Returns the same slash-wrapped folder path as the other two cloud defaults and reads nothing
     * from storage.
     */
    public static String BOX_DEFAULT_FOLDER( ){
    	return "/" + MyApp.appFolderName + "/";
    }
    
    public static String getRecipientsSortOrder(Context context) {
	 	// Opening the file by name on each call returns the same underlying preferences object for
	 	// the process, so repeated opens are cheap and always see the latest committed values.
	 	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	// Key strings are the only link to data already saved on the device. Renaming a key makes
	 	// earlier values unreachable, and the getter then falls back to its default.
	 	String sortorder = prefs.getString("pref_key_recipients_sortorder", "");
	 	// An empty string means no sort order has been saved yet.
	 	return sortorder;
    }
    
    /**
     * Writes with commit(), which saves to disk synchronously on the calling thread and returns a
     * success flag that this method discards, so a failed write is not reported. Every setter
     * below follows the same pattern.
     */
    public static void setRecipientsSortOrder(Context context, String value) {
	 	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_recipients_sortorder", value);
	 	editor.commit();
    }
    
    /**
     * Reads its own key, separate from the sort order. An unset choice comes back as "".
     */
    public static String getRecipientChoice(Context context) {
	 	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	String sortorder = prefs.getString("pref_key_recipient_choice", "");
	 	return sortorder;
    }
    
    /**
     * Replaces any earlier choice. Passing null is treated by the Editor as removing the key, so
     * the next read returns "".
     */
    public static void setRecipientChoice(Context context, String value) {
	 	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_recipient_choice", value);
	 	editor.commit();
    }
    
    /**
     * Keeps the limit as text rather than as an int, so it is parsed here. A missing key yields
     * the text "100". Text that does not parse, such as "abc" or "", falls through the empty catch
     * to the same 100. Example: a stored "250" returns 250.
     */
    public static int getSMSCheckMaxCount(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	String value = prefs.getString("pref_key_sms_outgoing_max_count", "100");
	 	
	 	try{
	 		// Integer.parseInt rejects surrounding spaces, decimals and values beyond the int
	 		// range, so " 50", "50.0" or "3000000000" all produce the default 100.
	 		return Integer.parseInt(value);
	 	}catch(Exception ex){
	 		
	 	}
	 	
	 	return 100;
    }
    
    /**
     * Saves the int as decimal text so the string-based getter above can parse it back. Writing it
     * with putInt instead would make getString throw ClassCastException on the next read.
     */
    public static void setSMSCheckMaxCount(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_sms_outgoing_max_count", String.format("%d", value));
	 	editor.commit();
    }
    
    /**
     * Parses a double from stored text with the default "4", and any unparseable text also returns
     * 4. Example: "2.50" gives 2.5, while "2,50" fails to parse and yields 4.
     */
    public static double getSMSTransmissionSpeed(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	String value = prefs.getString("pref_key_sms_transmission_speed", "4");
	 	
	 	try{
	 		return Double.parseDouble(value);
	 	}catch(Exception ex){
	 		
	 	}
	 	
	 	return 4;
    }
    
    
    /**
     * Takes a float, but the getter returns a double. Rounding to two decimals means 3.456f is
     * saved as "3.46" and read back as 3.46, so precision beyond hundredths is lost on every save.
     */
    public static void setSMSTransmissionSpeed(Context context, float value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	// stored with a dot separator so that Double.parseDouble can read it back
	 	editor.putString("pref_key_sms_transmission_speed", String.format(Locale.US, "%.2f", value));
	 	editor.commit();
    }
    
    /**
     * Defaults to true, so the flag reads as enabled until false is saved explicitly.
     */
    public static boolean getSaveSMSInSent(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_save_sms_in_sent", true);
    }
    
    public static void setSaveSMSInSent(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_save_sms_in_sent", value);
	 	editor.commit();
    }
    
    /**
     * An unset token reads as "", which callers cannot tell apart from an empty string that was
     * saved on purpose.
     */
    public static String getLVLToken(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_LVL_token", "");
    }
    
    public static void setLVLToken(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_LVL_token", value);
	 	editor.commit();
    }
    
    /**
     * Stored as a native float, unlike the text-stored transmission speed, so getFloat and
     * putFloat must stay paired. Mixing in a string write would make this read throw
     * ClassCastException. The default is 1.5.
     */
    public static float getSendMessageElapsedSeconds(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getFloat("pref_key_send_message_elapsed_seconds", 1.5f);
    }
    
    public static void setSendMessageElapsedSeconds(Context context, float value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putFloat("pref_key_send_message_elapsed_seconds", value);
	 	editor.commit();
    }
    
    
    /**
     * Defaults to true until a caller saves false.
     */
    public static boolean getScreenOnOff(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_screen_on_off", true);
    }
    
    public static void setScreenOnOff(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_screen_on_off", value);
	 	editor.commit();
    }
    
    /**
     * Reads the primary license slot. The three-argument setLicenseKey fills this slot on first
     * use or when the identifier matches, and fills the second slot otherwise. Unset reads as "".
     */
    public static String getLicenseKey(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
    	
	 	// Returns the value exactly as stored, with no trimming or validation.
	 	String key = prefs.getString("pref_LicenseKey", "");
	 	
	 	return key;
    }
    
    /**
     * Overwrites the primary slot directly without looking at the bound identifier. The
     * three-argument overload below is the variant that chooses between slots.
     */
    public static void setLicenseKey(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_LicenseKey", value);
	 	editor.commit();
    }
    
    /**
     * Holds the identifier bound to the primary slot. An empty or missing value marks the primary
     * slot as unclaimed for the three-argument setter.
     */
    public static String getLicenseKeyIMEI(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_LicenseKeyIMEI", "");
    }
    
    public static void setLicenseKeyIMEI(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_LicenseKeyIMEI", value);
	 	editor.commit();
    }
    
    /**
     * Reads the second license slot, which is filled only when a key arrives for an identifier
     * different from the one bound to the primary slot.
     */
    public static String getLicenseKey2(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
    	return prefs.getString("pref_LicenseKey2", "");
    }
    
    /**
     * Chooses the slot by comparing the given identifier with the primary binding, ignoring letter
     * case. Example: with nothing stored, ("ABC", k1) writes k1 to slot one and binds "ABC". A
     * later ("abc", k2) overwrites slot one with k2. ("XYZ", k3) writes slot two and binds "XYZ"
     * there. ("QRS", k4) then overwrites both parts of slot two, so only two identifiers are
     * remembered at once.
     */
    public static void setLicenseKey(Context context, String imeinumber, String value){
    	String localIMEI = AppSharedPrefs.getLicenseKeyIMEI(context);
    	
		// Treats both a null and an empty stored identifier as unclaimed. The getter returns ""
		// when the key is missing, so in practice the length check decides this.
		if( localIMEI == null || localIMEI.length() == 0 ){ // first time initially
			// The key is written before the identifier, each in its own commit, so on this path
			// the slot is claimed only once the second write completes.
			AppSharedPrefs.setLicenseKey(context, value);
			AppSharedPrefs.setLicenseKeyIMEI(context, imeinumber);
		}else {
			// compareToIgnoreCase needs a non-null imeinumber, so a null identifier throws
			// NullPointerException here whenever a primary identifier is already stored.
			if( localIMEI.compareToIgnoreCase(imeinumber) == 0 ){
				AppSharedPrefs.setLicenseKey(context, value);
			}else{
				// Slot two keeps only the latest identifier that differs from the primary one.
				// Each new mismatch replaces both its key and its identifier.
				AppSharedPrefs.setLicenseKey2(context, value);
				
				AppSharedPrefs.setLicenseKeyIMEI2(context, imeinumber);
			}
		}
    }
    
    /**
     * Writes the second slot directly, with no identifier check.
     */
    public static void setLicenseKey2(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_LicenseKey2", value);
	 	editor.commit();
    }
    
    /**
     * Returns the identifier bound to the second slot, or "" when slot two was never used.
     */
    public static String getLicenseKeyIMEI2(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_LicenseKeyIMEI2", "");
    }
    
    /**
     * Updates only the slot-two identifier; the slot-two key is left as it is.
     */
    public static void setLicenseKeyIMEI2(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_LicenseKeyIMEI2", value);
	 	editor.commit();
    }
    
    /**
     * Makes sure the app folder exists under internal storage, then returns the saved export
     * folder only if it is still a listable directory, and otherwise returns the internal folder.
     * Example: a saved path that was later deleted fails exists(), so the internal path is
     * returned instead.
     */
    public static String getDefaultExportFolder(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	
	 	// The internal folder is created on every call, even when a different saved folder is
	 	// returned, because its path is also the getString default. mkdir() creates only the last
	 	// path element and its result is ignored, so an existing folder causes no error.
	 	File dir = new File(context.getFilesDir( ), MyApp.appFolderName + "/");
		dir.mkdir( );
		String defaultFolder = dir.getAbsolutePath( );
	 	String value = prefs.getString("pref_default_export_folder", defaultFolder);
	 	
	 	// Checks only a saved path that differs textually from the default; the default itself is
	 	// returned without any disk checks.
	 	if( value.compareTo(defaultFolder) != 0 ){
			File folder = new File(value);
			// listFiles() returns null when the path exists but cannot be listed as a directory,
			// so an unreadable folder is rejected as well.
			if(!folder.exists( ) || !folder.isDirectory( ) || folder.listFiles( ) == null)
				value = defaultFolder;
	 	}
	 	// A fallback does not rewrite the preference, so the stale path stays stored and is
	 	// checked again on each call.
	 	return value;
    }
    
    /**
     * Saves the path as given without checking it; the getter checks it on every read.
     */
    public static void setDefaultExportFolder(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_default_export_folder", value);
	 	editor.commit();
    }
    
    /**
     * Falls back to "Mobile" when no title is stored; a stored value replaces the default exactly
     * as written.
     */
    public static String getMobileColumnTitle(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_MobileColumnTitle", "Mobile");
    }
    
    public static void setMobileColumnTitle(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_MobileColumnTitle", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false, so the flag stays off until it is enabled explicitly.
     */
    public static boolean getSendProgressNotification(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_send_progress_notification", false);
    }
    
    public static void setSendProgressNotification(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_send_progress_notification", value);
	 	editor.commit();
    }
    
    
    /**
     * Defaults to true until false is saved.
     */
    public static boolean getResendFailedMessages(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_resend_failed_messages", true);
    }
    
    public static void setResendFailedMessages(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_resend_failed_messages", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false until true is saved.
     */
    public static boolean getEnableGoogleVoice(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_google_voice", false);
    }
    
    public static void setEnableGoogleVoice(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_google_voice", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to true until false is saved.
     */
    public static boolean getSendRemainsViaCarrier(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_send_remains_via_carrier", true);
    }
    
    public static void setSendRemainsViaCarrier(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_send_remains_via_carrier", value);
	 	editor.commit();
    }
    
    /**
     * Rebuilds the account list by splitting the stored text on commas. An unset or empty store
     * returns null rather than an empty array, so callers must check for null. String.split drops
     * trailing empty entries, so a stored "a,b," returns two elements, "a" and "b".
     */
    public static String[] getGoogleVoiceAccounts(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	String temp = prefs.getString("pref_key_google_voice_accounts", "");
	 	
	 	// getString with a non-null default returns null only if null was somehow stored, so the
	 	// length test is the check that normally applies.
	 	if( temp == null || temp.length() == 0 )
	 		return null;
	 	
	 	return temp.split(",");
    }
    
    /**
     * Joins the array into one comma-separated string. A comma is added only once the text is
     * non-empty, so leading empty entries disappear: ["", "a"] is saved as "a". A null or empty
     * array saves "", which the getter turns back into null. An account name that contains a comma
     * would come back as two entries.
     */
    public static void setGoogleVoiceAccounts(Context context, String[] value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
    	String store = "";
    	
    	if( value != null ){
    		for( int i = 0; i < value.length; ++i ){
    			// Checking the length instead of the index is what lets empty first elements
    			// vanish without leaving a leading comma.
    			if( store.length( ) > 0 )
    				store = store + ",";
    			store = store + value[i];
    		}
    	}
    	
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_google_voice_accounts", store);
	 	editor.commit();
    }
    
    /**
     * Uses the same text-parsing pattern as the outgoing max count, with 2000 as the default for
     * both a missing key and unparseable text. Example: a stored "1500" returns 1500.
     */
    public static int getSMSSendForegroundMaxCount(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	String value = prefs.getString("pref_key_sms_send_foreground_max_count", "2000");
	 	
	 	try{
	 		return Integer.parseInt(value);
	 	}catch(Exception ex){
	 		
	 	}
	 	
	 	return 2000;
    }
    
    /**
     * Saves the value as decimal text to match the string-based getter above.
     */
    public static void setSMSSendForegroundMaxCount(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_sms_send_foreground_max_count", String.format("%d", value));
	 	editor.commit();
    }
    
    /**
     * Has the same default of 100 as the text-stored max count, but this limit is stored as a
     * native int under a different key, so the two settings are independent and each keeps its own
     * put and get types.
     */
    public static int getSMSDefaultSMSOutgoingLimit(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	int value = prefs.getInt("pref_key_sms_default_outgoing_limit", 100);
	 	return value;
    }
    
    public static void setSMSDefaultSMSOutgoingLimit(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_sms_default_outgoing_limit", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false until true is saved.
     */
    public static boolean getAutoAdjustSMSOutgoingLimit(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_auto_adjust_sms_outgoing_limit", false);
    }
    
    public static void setAutoAdjustSMSOutgoingLimit(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_auto_adjust_sms_outgoing_limit", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false until true is saved.
     */
    public static boolean getAutoSMSEnabled(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_autosms_enabled", false);
    }
    
    public static void setAutoSMSEnabled(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_autosms_enabled", value);
	 	editor.commit();
    }

	/**
	 * Defaults to true until false is saved.
	 */
	public static boolean getAutoSMSSyncOnWiFi(Context context){
		SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_autosms_sync_on_wifi", true);
	}
	
	public static void setAutoSMSSyncOnWiFi(Context context, boolean value){
		SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_autosms_sync_on_wifi", value);
	 	editor.commit();
	}
    
    /**
     * Defaults to the prefix "Autosms" when none is stored.
     */
    public static String getAutoSMSFileNamePrefix(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_autosms_filename_prefix", "Autosms");
    }
    
    public static void setAutoSMSFileNamePrefix(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_autosms_filename_prefix", value);
	 	editor.commit();
    }
    
    /**
     * The default has the same "/<appFolderName>/" form as the cloud default folders, but this
     * stored value can be changed independently of them.
     */
    public static String getAutoSMSFileFolder(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_autosms_filefolder", "/" + MyApp.appFolderName + "/");
    }
    
    public static void setAutoSMSFileFolder(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_autosms_filefolder", value);
	 	editor.commit();
    }
    
    /**
     * Stores an index for getAutoSMSTimeFormat; the default 0 selects the pattern
     * "MM-dd-yyyy-HH-mm".
     */
    public static int getAutoSMSTimeFormatSelection(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_autosms_time_format_selection", 0);
    }
    
    public static void setAutoSMSTimeFormatSelection(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_autosms_time_format_selection", value);
	 	editor.commit();
    }
    
    /**
     * Stores a selection index that defaults to 0.
     */
    public static int getAutoSMSFileLocationSelection(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_autosms_file_location_selection", 0);
    }
    
    public static void setAutoSMSFileLocationSelection(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_autosms_file_location_selection", value);
	 	editor.commit();
    }
    
    /**
     * Stores an index that defaults to 2, which getAutoSMSSyncFrequency turns into 30 * 60 = 1800
     * seconds.
     */
    public static int getAutoSMSSyncFrequencySelection(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_autosms_sync_frequency_selection", 2);
    }
    
    public static void setAutoSMSSyncFrequencySelection(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_autosms_sync_frequency_selection", value);
	 	editor.commit();
    }
    
    /**
     * Stores an index that defaults to 8, which getAutoSMSSyncStartat turns into 9.
     */
    public static int getAutoSMSSyncStartatSelection(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_autosms_sync_startat_selection", 8);
    }
    
    public static void setAutoSMSSyncStartatSelection(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_autosms_sync_startat_selection", value);
	 	editor.commit();
    }
    
    /**
     * Stores an index that defaults to 17; passed through getAutoSMSSyncStartat, it would give 18.
     */
    public static int getAutoSMSSyncEndatSelection(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_autosms_sync_endat_selection", 17);
    }
    
    public static void setAutoSMSSyncEndatSelection(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_autosms_sync_endat_selection", value);
	 	editor.commit();
    }
    
    /**
     * Returns the stored value as plain text, or "" when unset.
     */
    public static String getDropboxAccessKey(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_dropbox_access_key", "");
    }
    
    public static void setDropboxAccessKey(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_dropbox_access_key", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when unset, which is the same result as a secret that was saved empty.
     */
    public static String getDropboxSecret(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_dropbox_secret", "");
    }
    
    public static void setDropboxSecret(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_dropbox_secret", value);
	 	editor.commit();
    }
    
    /**
     * Stored and returned unchanged; "" means no token has been saved.
     */
    public static String getDropboxAccessToken(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_dropbox_access_token", "");
    }
    
    public static void setDropboxAccessToken(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_dropbox_access_token", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when no refresh token was saved.
     */
    public static String getDropboxRefreshToken(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_dropbox_refresh_token", "");
    }
    
    public static void setDropboxRefreshToken(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_dropbox_refresh_token", value);
	 	editor.commit();
    }
    
    /**
     * Reads a primitive long and boxes it as a Long. When no expiry is stored, the result is 0.
     */
    public static Long getDropboxExpiresAt(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getLong("pref_key_dropbox_expires_at", 0);
    }
    
    /**
     * The Long is unboxed for putLong, so the argument must be non-null; a null value throws
     * NullPointerException before anything is written.
     */
    public static void setDropboxExpiresAt(Context context, Long value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putLong("pref_key_dropbox_expires_at", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when no account name was saved.
     */
    public static String getDropboxAccountName(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_dropbox_account_name", "");
    }
    
    public static void setDropboxAccountName(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_dropbox_account_name", value);
	 	editor.commit();
    }
    
    /**
     * Unlike DROPBOX_DEFAULT_FOLDER(), this defaults to "", so a folder that was never chosen can
     * be told apart from the built-in path.
     */
    public static String getDropboxDefaultFolder(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_dropbox_default_folder", "");
    }
    
    public static void setDropboxDefaultFolder(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_dropbox_default_folder", value);
	 	editor.commit();
    }

	/**
	 * Returns "" when no account name was saved.
	 */
	public static String getGoogleDriveAccountName(Context context){
		SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
		return prefs.getString("pref_key_googledrive_account_name", "");
	}

	public static void setGoogleDriveAccountName(Context context, String value){
		SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_googledrive_account_name", value);
	 	editor.commit();
	}

	/**
	 * Defaults to "" rather than GOOGLE_DRIVE_DEFAULT_FOLDER(), so an unset folder stays
	 * detectable.
	 */
	public static String getGoogleDriveDefaultFolder(Context context){
		SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
		return prefs.getString("pref_key_googledrive_default_folder", "");
	}

	public static void setGoogleDriveDefaultFolder(Context context, String value){
		SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_googledrive_default_folder", value);
	 	editor.commit();
	}
    
    /**
     * Returns "" when no code was saved.
     */
    public static String getPartnerCode(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_partner_code", "");
    }
    
    public static void setPartnerCode(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_partner_code", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to true until false is saved.
     */
    public static boolean getSentSMSCheckDuplicates(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_sent_sms_check_duplicates", true);
    }
    
    public static void setSentSMSCheckDuplicates(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_sent_sms_check_duplicates", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false until true is saved.
     */
    public static boolean getSentSMSWaitForDelivery(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_sent_sms_wait_delivery", false);
    }
    
    public static void setSentSMSWaitForDelivery(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_sent_sms_wait_delivery", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false until true is saved.
     */
    public static boolean getEnableSendMail(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendmail", false);
    }
    
    public static void setEnableSendMail(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendmail", value);
	 	editor.commit();
    }
    
    /**
     * Stores an int selection that defaults to 0.
     */
    public static int getMailAccountType(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_mailaccount_type", 0);
    }
    
    public static void setMailAccountType(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_mailaccount_type", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when no host name was saved.
     */
    public static String getMailAccountHostName(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_mailaccount_hostname", "");
    }
    
    public static void setMailAccountHostName(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_mailaccount_hostname", value);
	 	editor.commit();
    }
    
    /**
     * Stored as a native int with default 465, unlike the text-stored counts above.
     */
    public static int getMailAccountPort(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_mailaccount_port", 465);
    }
    
    public static void setMailAccountPort(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_mailaccount_port", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when no address was saved.
     */
    public static String getMailAccountMailAddress(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_mailaccount_mailaddress", "");
    }
    
    public static void setMailAccountMailAddress(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_mailaccount_mailaddress", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when no user name was saved.
     */
    public static String getMailAccountUserName(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_mailaccount_username", "");
    }
    
    public static void setMailAccountUserName(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_mailaccount_username", value);
	 	editor.commit();
    }
    
    /**
     * Kept as plain text in this app-private preferences file and returned exactly as saved; ""
     * when unset.
     */
    public static String getMailAccountPassword(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_mailaccount_password", "");
    }
    
    public static void setMailAccountPassword(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_mailaccount_password", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false, while the TLS flag below defaults to true, so a fresh install reads TLS
     * on and SSL off.
     */
    public static boolean getMailAccountEnableSSL(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_mailaccount_enablessl", false);
    }
    
    public static void setMailAccountEnableSSL(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_mailaccount_enablessl", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to true until false is saved.
     */
    public static boolean getMailAccountEnableTLS(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_mailaccount_enabletls", true);
    }
    
    public static void setMailAccountEnableTLS(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_mailaccount_enabletls", value);
	 	editor.commit();
    }
     
    /**
     * Falls back to "EmailAddress" when no title is stored.
     */
    public static String getEmailAddressColumnTitle(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_EmailAddressTitle", "EmailAddress");
    }
    
    public static void setEmailAddressColumnTitle(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_EmailAddressTitle", value);
	 	editor.commit();
    }
    
    /**
     * Returns the stored text unchanged, or "" when none has been saved.
     */
    public static String getPublicKey(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_publickey", "");
    }
    
    public static void setPublicKey(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_publickey", value);
	 	editor.commit();
    }
    
    /**
     * Returns the stored text unchanged, or "" when none has been saved.
     */
    public static String getPrivateKey(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_privatekey", "");
    }
    
    public static void setPrivateKey(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_privatekey", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when no message body was saved.
     */
    public static String getGlobalMessageBody(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_global_messagebody", "");
    }
    
    public static void setGlobalMessageBody(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_global_messagebody", value);
	 	editor.commit();
    }
    
    /**
     * Reads a primitive boolean that is boxed into a Boolean, so the result is never null and
     * defaults to false.
     */
    public static Boolean getGlobalMessageBodyIsModified(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_global_messagebody_modified", false);
    }
    
    /**
     * The Boolean is unboxed for putBoolean, so the argument must be non-null. The two setters
     * that follow have the same requirement.
     */
    public static void setGlobalMessageBodyIsModified(Context context, Boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_global_messagebody_modified", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false and is returned boxed, like the message-body flag.
     */
    public static Boolean getGlobalGroupMessagesModified(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_global_group_messages_modified", false);
    }
    
    public static void setGlobalGroupMessagesModified(Context context, Boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_global_group_messages_modified", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false and is returned boxed.
     */
    public static Boolean getGlobalSelectedFlagModified(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_global_selected_flag_modified", false);
    }
    
    public static void setGlobalSelectedFlagModified(Context context, Boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_global_selected_flag_modified", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to the text "default" rather than "", so an unset option has a readable value.
     */
    public static String getSimSlotOption(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_simslot_option", "default");
    }
    
    public static void setSimSlotOption(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_simslot_option", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to false, so the per-day flags and hour windows below have no effect on reads until
     * this flag is saved as true.
     */
    public static boolean getEnableSendSMSTimeRange(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_timerange", false);
    }
    
    public static void setEnableSendSMSTimeRange(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_timerange", value);
	 	editor.commit();
    }
    
    /**
     * Monday through Friday default to true and Saturday and Sunday default to false, so a fresh
     * install reads as weekdays only.
     */
    public static boolean getEnableSendSMSMonday(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_monday", true);
    }
    
    public static void setEnableSendSMSMonday(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_monday", value);
	 	editor.commit();
    }
    
    public static boolean getEnableSendSMSTuesday(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_tuesday", true);
    }
    
    public static void setEnableSendSMSTuesday(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_tuesday", value);
	 	editor.commit();
    }
    
    public static boolean getEnableSendSMSWednesday(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_wednesday", true);
    }
    
    public static void setEnableSendSMSWednesday(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_wednesday", value);
	 	editor.commit();
    }
    
    public static boolean getEnableSendSMSThursday(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_thursday", true);
    }
    
    public static void setEnableSendSMSThursday(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_thursday", value);
	 	editor.commit();
    }
    
    public static boolean getEnableSendSMSFriday(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_friday", true);
    }
    
    public static void setEnableSendSMSFriday(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_friday", value);
	 	editor.commit();
    }
    
    public static boolean getEnableSendSMSSaturday(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_saturday", false);
    }
    
    public static void setEnableSendSMSSaturday(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_saturday", value);
	 	editor.commit();
    }
    
    public static boolean getEnableSendSMSSunday(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_enable_sendsms_sunday", false);
    }
    
    public static void setEnableSendSMSSunday(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_enable_sendsms_sunday", value);
	 	editor.commit();
    }
    
    /**
     * The first window defaults to 8 through 11, and the second window defaults to 13 through 17.
     * Nothing here checks that a start is before its end or that the windows do not overlap.
     */
    public static int getTimeRangeStart1(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_sendsms_timerange_start_1", 8);
    }
    
    public static void setTimeRangeStart1(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_sendsms_timerange_start_1", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to 11 and is stored without any range check.
     */
    public static int getTimeRangeEnd1(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_sendsms_timerange_end_1", 11);
    }
    
    public static void setTimeRangeEnd1(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_sendsms_timerange_end_1", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to 13, which is later than the default end of the first window.
     */
    public static int getTimeRangeStart2(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_sendsms_timerange_start_2", 13);
    }
    
    public static void setTimeRangeStart2(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_sendsms_timerange_start_2", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to 17 and is stored without any range check.
     */
    public static int getTimeRangeEnd2(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_sendsms_timerange_end_2", 17);
    }
    
    public static void setTimeRangeEnd2(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_sendsms_timerange_end_2", value);
	 	editor.commit();
    }
    
    /**
     * Returns -1 when no id is stored, so -1 is the only value that means no download is recorded.
     */
    public static long getDownloadId(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getLong("pref_key_download_id", -1);
    }
    
    public static void setDownloadId(Context context, long value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putLong("pref_key_download_id", value);
	 	editor.commit();
    }
    
    /**
     * Returns "" when no key was saved.
     */
    public static String getSMSThunderLicenseKey(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getString("pref_key_smsthunder_license_key", "");
    }
    
    public static void setSMSThunderLicenseKey(Context context, String value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putString("pref_key_smsthunder_license_key", value);
	 	editor.commit();
    }
    
    /**
     * Turns the stored epoch milliseconds into a Date. A missing key gives 0, so the result is the
     * epoch instant rather than null.
     */
    public static Date getSMSThunderLicenseExpired(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	long ldate = prefs.getLong("pref_key_smsthunder_license_expired", 0);
	 	return new Date(ldate);
    }
    
    public static void setSMSThunderLicenseExpired(Context context, Date value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	
	 	long lDate = 0;
	 	
	 	// A null Date is saved as 0, so a null value and a value that was never set both read back
	 	// as the same epoch Date.
	 	if( value != null )
	 		lDate = value.getTime( );
	 	
	 	editor.putLong("pref_key_smsthunder_license_expired", lDate);
	 	editor.commit();
    }
    
    /**
     * Returns 0 when no count has been saved.
     */
    public static int getTotalSuccessSMS(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_total_success_sms", 0);
    }
    
    /**
     * Replaces the count rather than adding to it, so callers must read, add and write back to
     * accumulate.
     */
    public static void setTotalSuccessSMS(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_total_success_sms", value);
	 	editor.commit();
    }
    
    /**
     * Defaults to 0, which makes getTotalSMSLimit return 0 until a limit is saved.
     */
    public static int getSuccessSMSLimit(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getInt("pref_key_success_sms_limit", 0);
    }
    
    public static void setSuccessSMSLimit(Context context, int value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putInt("pref_key_success_sms_limit", value);
	 	editor.commit();
    }
    
    /**
     * Computes the remaining allowance as the limit minus the successes used, floored at zero.
     * Example: limit 500 and used 120 give 380. Used 600 gives -100, which is clamped to 0. With
     * both values unset, the result is 0 - 0 = 0.
     */
    public static int getTotalSMSLimit(Context context){
    	int total = AppSharedPrefs.getSuccessSMSLimit(context);
    	
    	total -= AppSharedPrefs.getTotalSuccessSMS(context);
    	
    	if( total < 0 )
    		total = 0;

    	return total;
    }
    
    /**
     * Returns true until setAppFirstLaunch(false) is saved, so a missing key is treated as the
     * first launch.
     */
    public static boolean getAppFirstLaunch(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getBoolean("pref_key_app_first_launch", true);
    }
    
    public static void setAppFirstLaunch(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putBoolean("pref_key_app_first_launch", value);
	 	editor.commit();
    }
    
    /**
     * This key uses a "param-" prefix instead of the "pref_" prefix used elsewhere. It must stay
     * exactly as it is, or the saved time is lost and reads return 0.
     */
    public static long getLastGetAppVersionTime(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	return prefs.getLong("param-get-app-version-time", 0);
    }
    
    public static void setLastGetAppVersionTime(Context context, long value){
    	SharedPreferences prefs = context.getSharedPreferences("excelsms_prefs", Context.MODE_PRIVATE);
	 	Editor editor = prefs.edit();
	 	editor.putLong("param-get-app-version-time", value);
	 	editor.commit();
    }
    
    // interval in seconds for the given selection index
    public static long getAutoSMSSyncFrequency(int selection){
    	long sync_interval = 60 * 60; // default 1 hour.
    	
    	if(selection == 0)
    		sync_interval = 10 * 60;
		else if( selection == 1 )
			sync_interval = 20 * 60;
		else if( selection == 2 )
			sync_interval = 30 * 60;
		else if( selection == 3 )
			sync_interval = 60 * 60; // 1 hour
		else if( selection == 4 )
			sync_interval = 90 * 60;
		else if( selection == 5 )
			sync_interval = 2 * 60 * 60;
		else if( selection == 6 )
			sync_interval = 150 * 60;
		else if( selection == 7 )
			sync_interval = 3 * 60 * 60;
    	
    	return sync_interval;
    }
    
    /**
     * Returns one more than the index, and wraps only past 24. Example: 8 gives 9, 23 gives 24,
     * and 24 becomes 25, which is over 24 and becomes 0. Negative input is not wrapped: -1 gives 0
     * and -5 gives -4.
     */
    public static int getAutoSMSSyncStartat(int selection){
    	// index should be started from 1.
    	int startat = selection;
    	++startat;
    	if( startat > 24 )
    		startat = 0;
    	return startat;
    }
    
    /**
     * Maps 0 to month first and 1 to day first; any other index keeps the year-first
     * "yyyy-MM-dd-HH-mm". All three patterns use only hyphens as separators, with no spaces,
     * slashes or colons.
     */
    public static String getAutoSMSTimeFormat(int selection){
    	String format = "yyyy-MM-dd-HH-mm";
    	if( selection == 0 )
    		format = "MM-dd-yyyy-HH-mm";
		else if( selection == 1 )
			format = "dd-MM-yyyy-HH-mm";
		
		return format;
    }
}
