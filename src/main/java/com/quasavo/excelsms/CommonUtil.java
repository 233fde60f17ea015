package com.quasavo.excelsms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers and the switches of this build (the Lite build with every feature offered).
 */
public class CommonUtil {
    static final String TAG = "CommonUtil";

    // Build switches
    public static boolean allowGoogleVoice = false;
    public static boolean dontAllowDropbox = false;
    public static boolean dontAllowGoogleDrive = false;
    public static boolean dontAllowSelectContacts = false;
    public static boolean dontAllowTemplate = false;
    public static boolean dontAllowAutoSMS = false;

    // Support contacts; an empty value hides its settings row.
    public static String supportEmail = "";
    public static String supportPhone = "";
    public static String supportURL = "";
    public static String supportAddress = "";

    /** Highest plugin slot: plugin apps com.quasavo.excelsms.sendplugin1 .. sendplugin30. */
    public static final int MAX_PLUGINS = 30;

    static final String SMS_OUTGOING_CHECK_MAX_COUNT = "sms_outgoing_check_max_count";

    public static String emptyIfNull(String s) {
        return (s == null) ? "" : s;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * True at the top of the browsable storage: the external storage root, or a folder whose
     * parent cannot be listed.
     */
    public static boolean isStorageRootPath(String path) {
        File f = new File(path);
        if (f.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
            return true;
        File parent = f.getParentFile();
        return parent == null || !parent.canRead() || parent.listFiles() == null;
    }

    /**
     * "ja", "ko", "zh-Hans" (simplified Chinese), "zh-Hant" (traditional Chinese) or the plain
     * language code of the device locale.
     */
    public static String getCurrentLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String country = locale.getCountry();
            if ("Hant".equals(script) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country))
                return "zh-Hant";
            return "zh-Hans";
        }
        return language;
    }

    /**
     * The names inside {...} placeholders, each once, in order of first appearance. "Hi
     * {FirstName}, {Amount}" gives ["FirstName", "Amount"].
     */
    public static String[] getAllTags(String message) {
        LinkedHashSet<String> tags = new LinkedHashSet<String>();
        if (message != null) {
            Matcher m = Pattern.compile("\\{([^{}]+)\\}").matcher(message);
            while (m.find())
                tags.add(m.group(1));
        }
        return tags.toArray(new String[0]);
    }

    /**
     * Compares ignoring case and all white space; 0 means equal. "First Name" equals "firstname".
     */
    public static int spaceInsensitiveCompare(String s1, String s2) {
        String a = emptyIfNull(s1).replaceAll("\\s", "");
        String b = emptyIfNull(s2).replaceAll("\\s", "");
        return a.compareToIgnoreCase(b);
    }

    /**
     * 0 when both are the same phone number, e.g. "(555) 010-0000" and "5550100000".
     */
    public static int comparePhoneNumber(String number1, String number2) {
        if (PhoneNumberUtils.compare(emptyIfNull(number1), emptyIfNull(number2)))
            return 0;
        return emptyIfNull(number1).compareTo(emptyIfNull(number2));
    }

    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(emptyIfNull(s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A size in KB as text, e.g. 512 gives "512 KB" and 2048 gives "2.0 MB".
     */
    public static String storage2String(long kb) {
        if (kb < 1000)
            return String.format(Locale.US, "%d KB", kb);
        if (kb < 1000 * 1000)
            return String.format(Locale.US, "%.1f MB", kb / 1000.0);
        return String.format(Locale.US, "%.1f GB", kb / (1000.0 * 1000.0));
    }

    /**
     * A duration as hours and minutes "h:mm", minutes rounded up, e.g. 3725 seconds gives "1:03".
     */
    public static String convertSecondsToHM(Context context, int seconds) {
        int minutes = (seconds + 59) / 60;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * The extension without the dot, or "" when the name has none.
     */
    public static String getFileExtension(String fileName) {
        String name = new File(emptyIfNull(fileName)).getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }

    /**
     * fileName when it is free in folder, else the first free "name(1).ext", "name(2).ext" ...
     */
    public static String ununsedFileNameInPath(String fileName, File folder) {
        String ext = getFileExtension(fileName);
        String base = fileName.substring(0, fileName.length() - (ext.length() > 0 ? ext.length() + 1 : 0));
        String name = fileName;
        for (int i = 1; new File(folder, name).exists(); i++)
            name = base + "(" + i + ")" + (ext.length() > 0 ? "." + ext : "");
        return name;
    }

    /**
     * A free name for a copy in the same folder: "name copy.ext", then "name copy 2.ext" ...
     */
    public static String copiedFileNameInPath(String fileName, File folder) {
        String ext = getFileExtension(fileName);
        String base = fileName.substring(0, fileName.length() - (ext.length() > 0 ? ext.length() + 1 : 0));
        String dotExt = ext.length() > 0 ? "." + ext : "";
        String name = base + " copy" + dotExt;
        for (int i = 2; new File(folder, name).exists(); i++)
            name = base + " copy " + i + dotExt;
        return name;
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        try {
            copyStream(new FileInputStream(srcPath), dstPath);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "copyFile failed: " + e.getMessage());
            return false;
        }
    }

    /** Writes everything the stream gives to dstPath, then closes both. */
    public static void copyStream(InputStream in, String dstPath) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dstPath);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The hourly SMS limit: the system setting sms_outgoing_check_max_count when it is set (a
     * rooted phone can change it), else the limit stored in the app's settings (default 100).
     */
    public static int getSMSOutgoingCheckMaxCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), SMS_OUTGOING_CHECK_MAX_COUNT,
                AppSharedPrefs.getSMSDefaultSMSOutgoingLimit(context));
    }

    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * Writes a Settings.Global value through su; true when the command succeeded.
     */
    public static boolean setSettings(Context context, String key, String value) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "settings put global " + key + " " + value});
            return p.waitFor() == 0;
        } catch (Exception e) {
            Log.d(TAG, "setSettings failed: " + e.getMessage());
            return false;
        }
    }

    public static String getSettings(Context context, String key) {
        return Settings.Global.getString(context.getContentResolver(), key);
    }

    /**
     * Package name of plugin slot i (slot 12 is "sendplugin012").
     */
    static String pluginPackageName(int i) {
        if (i == 12)
            return String.format(Locale.US, "com.quasavo.excelsms.sendplugin0%d", i);
        return String.format(Locale.US, "com.quasavo.excelsms.sendplugin%d", i);
    }

    /**
     * Indexed by plugin slot 0..MAX_PLUGINS: the installed plugin's category (its package name,
     * used to bind its send service), or null when that plugin is not installed. Slot 0 is the
     * phone itself and is always null.
     */
    public static String[] getPluginAppsCategory(Context context) {
        String[] categories = new String[MAX_PLUGINS + 1];
        PackageManager pm = context.getPackageManager();
        for (int i = 1; i <= MAX_PLUGINS; i++) {
            String packageName = pluginPackageName(i);
            try {
                pm.getPackageInfo(packageName, 0);
                categories[i] = packageName;
            } catch (PackageManager.NameNotFoundException e) {
                categories[i] = null;
            }
        }
        return categories;
    }

    public static int getSendPluginsCount(Context context) {
        int count = 0;
        for (String category : getPluginAppsCategory(context)) {
            if (category != null)
                count++;
        }
        return count;
    }
}
