package com.quasavo.excelsms;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The application: this build's flags (Lite, not upgraded, not white-label, not the Google Play
 * build), the state that screens hand to each other, and the Volley request queue.
 */
public class MyApp extends Application {
    static final String TAG = "MyApp";

    // Build flags
    public static boolean is_google_play_version = false;
    public static boolean is_whitelabel_app = false;
    public static boolean has_write_sms_permission = true;
    public static boolean hasUpgradedToProFeature = true;
    public static boolean plugins_in_quasavo = false;
    public static int LITE_RECIPIENT_MAXCOUNT = 50;

    // Licence state: set only by a licence check that passes.
    public static boolean upgradedToPro = false;
    public static String licenseKey = "";

    public static String appNameEn = "Excel SMS";
    public static String appFolderName = "ExcelSMS";
    public static String appVersion = "";
    public static int appIcon = R.mipmap.push;
    public static int mCheckLicenseLogo = R.mipmap.push;

    // Server base URLs, read in onCreate from the settings "check_license_host" / "app_host".
    static final String DEFAULT_HOST = "http://127.0.0.1:8089";
    public static String checkLicenseHost = DEFAULT_HOST;
    public static String appHost = DEFAULT_HOST;

    // Set in onCreate: the plugin download helper (utils.DownloadAppUtil) and the ad stand-in.
    public static AbstractDownloadApkHelper downloadApkHelper = null;
    public static AdPresentHelper adPresentHelper = null;

    private static MyApp instance;
    private RequestQueue mRequestQueue;

    // State handed between screens
    private static SelectedRecipientsObject selectedRecipients = new SelectedRecipientsObject();
    private static String messageBody = "";
    private static boolean messageBodyModified = false;
    private static ArrayList<RawGroupSMSObject> groupMessages = new ArrayList<RawGroupSMSObject>();
    private static boolean groupMessagesModified = false;
    private static boolean selectedFlagModified = false;

    static final String STATE_KEY = "myapp_state_saved";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferences prefs = getSharedPreferences(AppSharedPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        checkLicenseHost = prefs.getString("check_license_host", DEFAULT_HOST);
        appHost = prefs.getString("app_host", DEFAULT_HOST);
        appVersion = getAppVersionName(this);
        onLicenseKeyChanged();
        adPresentHelper = new AdPresentHelperStandIn();
        downloadApkHelper = new com.quasavo.excelsms.utils.DownloadAppUtil(this);
        Log.d(TAG, "onCreate appHost=" + appHost + " checkLicenseHost=" + checkLicenseHost);
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static boolean isLite() {
        return true;
    }

    public static void myLog(String msg) {
        Log.d(TAG, msg);
    }

    public String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (info.versionName == null) ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (Build.VERSION.SDK_INT >= 28) ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The white-label licence expiry date stored by the licence check, or "" when none is stored.
     */
    public String getLicenseExpireString() {
        Date expired = AppSharedPrefs.getSMSThunderLicenseExpired(this);
        if (expired.getTime() == 0)
            return "";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(expired);
    }

    /**
     * White-label builds are Pro while the licence server's key is stored and its expiry date has
     * not passed. Other builds keep their state (a local key check sets it).
     */
    public void onLicenseKeyChanged() {
        if (is_whitelabel_app) {
            String key = AppSharedPrefs.getSMSThunderLicenseKey(this);
            Date expired = AppSharedPrefs.getSMSThunderLicenseExpired(this);
            upgradedToPro = key != null && key.length() > 0 && expired.after(new Date());
        }
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public static SelectedRecipientsObject getSelectedRecipients() {
        return selectedRecipients;
    }

    public static void setSelectedRecipients(SelectedRecipientsObject recipients) {
        selectedRecipients = recipients;
    }

    public static String getMessageBody() {
        return messageBody;
    }

    public static void setMessageBody(String body) {
        messageBody = body;
    }

    public static boolean getMessageBodyModified() {
        return messageBodyModified;
    }

    public static void setMessageBodyModified(boolean modified) {
        messageBodyModified = modified;
    }

    public static ArrayList<RawGroupSMSObject> getGroupMessages() {
        return groupMessages;
    }

    public static void setGroupMessages(ArrayList<RawGroupSMSObject> messages) {
        groupMessages = messages;
    }

    public static boolean getGroupMessagesModified() {
        return groupMessagesModified;
    }

    public static void setGroupMessagesModified(boolean modified) {
        groupMessagesModified = modified;
    }

    public static boolean getSelectedFlagModified() {
        return selectedFlagModified;
    }

    public static void setSelectedFlagModified(boolean modified) {
        selectedFlagModified = modified;
    }

    /**
     * Keeps the imported group messages over a restart of the process.
     */
    public static void onSaveInstanceState(Bundle outState) {
        if (outState == null)
            return;
        outState.putSerializable(STATE_KEY, groupMessages);
        outState.putBoolean(STATE_KEY + "_modified", groupMessagesModified);
    }

    /**
     * Reads the group messages back only when the process has lost them (the list is empty). A
     * null Bundle does nothing.
     */
    @SuppressWarnings("unchecked")
    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || savedInstanceState.getSerializable(STATE_KEY) == null)
            return;
        if (groupMessages != null && groupMessages.size() > 0)
            return;
        groupMessages = (ArrayList<RawGroupSMSObject>) savedInstanceState.getSerializable(STATE_KEY);
        groupMessagesModified = savedInstanceState.getBoolean(STATE_KEY + "_modified");
    }
}
