/*
 * Holds the app's upgrade dialogs, device-id lookup, plugin check and status-bar notifications.
 * upgradeToPro shows a two-row menu. Its first row opens enterCode, which compares a typed key
 * with a native routine's result for the id from getIMEI. On a match it stores the key, sets
 * MyApp's pro flags and calls the callback saved by upgradeToPro. checkPermissionOfPlugins probes
 * plugin slots on a worker thread and reports the ones that need attention in one dialog. Both
 * static notification methods post notification id 1 with a launcher intent that carries a tabname
 * extra, so each replaces the last one posted by either.
 */
package com.quasavo.excelsms.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUtil {
    /**
     * Channel id and name share one value. toastOnStatusBar builds the channel from these
     * constants only when no channel with this id exists yet, so later edits to the name or
     * description do not reach a channel that was already created.
     */
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "NOTIFICATION_CHANNEL_DESCRIPTION_PUSH_MESSAGE";
    public static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_PUSH_MESSAGE";
    public static final String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_PUSH_MESSAGE";
    public static final String NOTIFY_GROUP = "NOTIFY_GROUP_PUSH_MESSAGE";
    static final String TAG = "AppUtil";
    /**
     * Both fields are set by upgradeToPro and read by enterCode's listeners, so enterCode must not
     * run before upgradeToPro has stored them.
     */
    Context mContext;
    UpgradeToProCallBack mCallback;

    /**
     * Receives the result of the upgrade flow; within this class only onUpgradeToProSuccess is
     * called, after a key matches.
     */
    public interface UpgradeToProCallBack {
        void onUpgradeToProCancel();

        void onUpgradeToProSuccess();
    }

    /**
     * Builds a list dialog from maps that each hold a title string and an int action code: 2 opens
     * key entry and 3 opens the store listing through a market URI. Any row tap then cancels this
     * menu, including the case where no store app is found and a toast is shown instead.
     */
    public void upgradeToPro(Context context, UpgradeToProCallBack callback) {
        this.mCallback = callback;
        this.mContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.DialogTheme));
        final ListView listView = new ListView(this.mContext);
        List<Map<String, Object>> datas = new ArrayList<>();
        Map<String, Object> map1 = new HashMap<>();
        map1.put("title", this.mContext.getString(R.string.title_licensekey));
        map1.put("action", 2);
        datas.add(map1);
        Map<String, Object> item2 = new HashMap<>();
        item2.put("title", this.mContext.getString(R.string.purchase_pro));
        item2.put("action", 3);
        datas.add(item2);
        builder.setView(listView);
        builder.setTitle(this.mContext.getString(R.string.purchase_pro));
        final Dialog aDialog = builder.create();
        // SimpleAdapter binds only the title key to R.id.title; the action entry stays in the map
        // and is read back on click.
        listView.setAdapter(new SimpleAdapter(this.mContext, datas, R.layout.single_listitem, new String[]{"title"}, new int[]{R.id.title}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> aparent, View v, int position, long id) {
                // getItemAtPosition returns the same map that was added to datas, so the action
                // Integer is taken from it and unboxed here.
                int action = ((Integer) ((HashMap) listView.getItemAtPosition(position)).get("action")).intValue();
                if (action == 2) {
                    AppUtil.this.enterCode(2);
                } else if (action == 3) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(String.format("market://details?id=%s", new Object[]{"com.quasavo.excelsms.excelsmsfull"})));
                    try {
                        AppUtil.this.mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(AppUtil.this.mContext, AppUtil.this.mContext.getString(R.string.not_found_app_market), 0).show();
                    }
                }
                // This cancels only the menu; the key dialog opened by enterCode is a separate
                // dialog and stays on screen.
                aDialog.cancel();
            }
        });
        aDialog.show();
    }

    /**
     * Shows a key-entry dialog labelled with the device id that getIMEI returns. The dialog
     * remains open until a key matches or the user cancels.
     */
    void enterCode(int reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.mContext, R.style.DialogTheme));
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        TelephonyManager tm = (TelephonyManager) this.mContext.getSystemService("phone");
        String IMEI = getIMEI(this.mContext);
        View layout = inflater.inflate(R.layout.dialog_inputlicensekey, null);
        ((TextView) layout.findViewById(R.id.TextIMEI)).setText("IMEI: " + IMEI);
        final EditText editCode = (EditText) layout.findViewById(R.id.CodeValue);
        builder.setView(layout);
        builder.setNegativeButton(this.mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Setting the positive button here makes the dialog create that button, so onShow can find
        // it; this empty listener never runs because onShow replaces the button's click handler.
        builder.setPositiveButton(this.mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle(this.mContext.getString(R.string.title_licensekey));
        final AlertDialog aDialog = builder.create();
        // getButton returns the button only after the dialog has been shown, which is why the
        // handler swap happens in onShow and not right after create.
        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                ((InputMethodManager) AppUtil.this.mContext.getSystemService("input_method")).showSoftInput(editCode, 1);
                // Replaces the OK handler so the dialog stays open on an invalid key
                View.OnClickListener okListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // The typed key is trimmed and later compared ignoring case, so
                        // surrounding spaces and letter case do not affect the match.
                        String inputCode = editCode.getText().toString().trim();
                        // The native library is loaded on each OK tap, before XlsFuncJNI is used;
                        // the runtime ignores repeat loads of a library that is already loaded.
                        System.loadLibrary("javaXlsFunc");
                        XlsFuncJNI xlsEncrypt = new XlsFuncJNI();
                        TelephonyManager tm = (TelephonyManager) AppUtil.this.mContext.getSystemService("phone");
                        String IMEI = AppUtil.getIMEI(AppUtil.this.mContext);
                        // The return value of desEncrypt is not used; the expected key is the
                        // string fetched by the following getDesResult call, computed from the
                        // device id joined with a fixed suffix.
                        xlsEncrypt.desEncrypt(String.format("%s excelsmslite 2.5.1", new Object[]{IMEI}));
                        String result = xlsEncrypt.getDesResult();
                        if (inputCode.compareToIgnoreCase(result) == 0) {
                            // The key is saved with the device id and also set on MyApp's static
                            // fields before the callback runs, so callback code already sees the
                            // upgraded state.
                            AppSharedPrefs.setLicenseKey(AppUtil.this.mContext, IMEI, result);
                            MyApp.licenseKey = result;
                            MyApp.upgradedToPro = true;
                            AppUtil.this.mCallback.onUpgradeToProSuccess();
                            aDialog.dismiss();
                            // Returning skips the invalid-key toast; on a mismatch the dialog
                            // stays open so the user can try again.
                            return;
                        }
                        Toast.makeText(AppUtil.this.mContext, AppUtil.this.mContext.getString(R.string.invalid_licensekey), 0).show();
                    }
                };
                aDialog.getButton(-1).setOnClickListener(okListener);
            }
        });
        aDialog.show();
    }

    /**
     * Checks each plugin slot on AsyncTask's thread pool. Back on the main thread it shows a
     * single dialog listing the plugins to upgrade, to grant permission to, or to allow to run in
     * the background. Nothing is shown when all three lists are empty.
     */
    public void checkPermissionOfPlugins(final Activity activity) {
        Log.d(TAG, "Check Group SMS plugins Permission");
        new AsyncTask<Void, Integer, Void>() {
            // These fields are set when the task object is built on the calling thread, before
            // doInBackground starts; the three lists are filled on the worker thread and read only
            // in onPostExecute.
            String[] appsCategory = CommonUtil.getPluginAppsCategory(activity);
            int limit = CommonUtil.getSMSOutgoingCheckMaxCount(activity);
            ArrayList<Integer> needPermissionList = new ArrayList<>();
            ArrayList<Integer> needRunInBackgroundList = new ArrayList<>();
            ArrayList<Integer> needUpgradeList = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(AppUtil.TAG, "doInBackground");
                // Slots are numbered from 1 and only non-null category entries are probed; the
                // slot index is both the carrier's id string and the number shown to the user.
                for (int i = 1; i < this.appsCategory.length; i++) {
                    if (this.appsCategory[i] != null || i == 0) {
                        MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(activity, 0, String.format(Locale.US, "%d", Integer.valueOf(i)), this.limit);
                        carrier.setCategory(this.appsCategory[i]);
                        // A failed connection adds the slot to the background list. After a
                        // connection succeeds, a false permission check adds it to the permission
                        // list, any exception adds it to the upgrade list, and endConnection runs
                        // in both of those cases.
                        if (carrier.startConnection()) {
                            Log.d(AppUtil.TAG, "" + i + " carrier.startConnection() == true");
                            try {
                                if (!carrier.checkPermission()) {
                                    this.needPermissionList.add(Integer.valueOf(i));
                                }
                            } catch (Exception e) {
                                this.needUpgradeList.add(Integer.valueOf(i));
                            }
                            carrier.endConnection();
                        } else {
                            this.needRunInBackgroundList.add(Integer.valueOf(i));
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Each non-empty list becomes lines such as "name 1\nname 3" for slots 1 and 3,
                // placed into its own format string. Sections are joined by a blank line in the
                // order upgrade, permission, background.
                String message = "";
                String appname = activity.getString(R.string.plugin_app_name);
                // White-label builds use a fixed plugin name in place of the string resource.
                if (MyApp.is_whitelabel_app) {
                    appname = "Group Text Plugin";
                }
                if (this.needUpgradeList.size() > 0) {
                    String listStr = appname + " " + String.valueOf(this.needUpgradeList.get(0));
                    for (int i = 1; i < this.needUpgradeList.size(); i++) {
                        listStr = listStr + "\n" + appname + " " + String.valueOf(this.needUpgradeList.get(i));
                    }
                    message = message + String.format(activity.getString(R.string.follows_plugins_need_upgrade), listStr);
                }
                Log.d(AppUtil.TAG, message);
                if (this.needPermissionList.size() > 0) {
                    String listStr2 = appname + " " + String.valueOf(this.needPermissionList.get(0));
                    for (int i2 = 1; i2 < this.needPermissionList.size(); i2++) {
                        listStr2 = listStr2 + "\n" + appname + " " + String.valueOf(this.needPermissionList.get(i2));
                    }
                    if (message.length() > 0) {
                        message = message + "\n\n";
                    }
                    message = message + String.format(activity.getString(R.string.follows_plugins_need_permission), listStr2);
                }
                Log.d(AppUtil.TAG, message);
                if (this.needRunInBackgroundList.size() > 0) {
                    String listStr3 = appname + " " + String.valueOf(this.needRunInBackgroundList.get(0));
                    for (int i3 = 1; i3 < this.needRunInBackgroundList.size(); i3++) {
                        listStr3 = listStr3 + "\n" + appname + " " + String.valueOf(this.needRunInBackgroundList.get(i3));
                    }
                    if (message.length() > 0) {
                        message = message + "\n\n";
                    }
                    message = message + String.format(activity.getString(R.string.follows_plugins_need_run_in_background), listStr3);
                }
                Log.d(AppUtil.TAG, message);
                if (message.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
                    AlertDialog aDialog = builder.create();
                    aDialog.setMessage(message);
                    aDialog.setButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    Log.d(AppUtil.TAG, "show dialog");
                    // The task can finish after the activity has begun finishing, and in that case
                    // the dialog is not shown.
                    if (!activity.isFinishing()) {
                        aDialog.show();
                    }
                    Log.d(AppUtil.TAG, "show dialog end");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * From API 29 this returns the android_id setting instead of the telephony device id. Below
     * API 29 it returns null when READ_PHONE_STATE is not granted. A null or empty id, including
     * one left after an exception, becomes an empty string, so callers get null only in the
     * permission case.
     */
    public static String getIMEI(Context contextActivity) {
        String device_id = null;
        try {
            TelephonyManager tm = (TelephonyManager) contextActivity.getSystemService("phone");
            if (Build.VERSION.SDK_INT >= 29) {
                device_id = Settings.System.getString(contextActivity.getContentResolver(), "android_id");
            } else {
                if (ActivityCompat.checkSelfPermission(contextActivity, "android.permission.READ_PHONE_STATE") != 0) {
                    return null;
                }
                device_id = tm.getDeviceId();
            }
            if (device_id == null || "".equals(device_id)) {
                return "";
            }
            return device_id;
        } catch (Exception e) {
            e.printStackTrace();
            if (device_id == null || "".equals(device_id)) {
                return "";
            }
            return device_id;
        }
    }

    /**
     * Channel-less variant of toastOnStatusBar: it posts a notification with id 1 that opens the
     * launcher activity on the schedule tab and uses MyApp.appIcon as its small icon.
     */
    public static void toastOnStatusBarDeprected(Context context, String title, String desc) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService("notification");
        Intent intent = new Intent("android.intent.action.MAIN", (Uri) null);
        intent.addCategory("android.intent.category.LAUNCHER");
        String packageName = context.getPackageName();
        // The package must declare a launcher activity; getLaunchIntentForPackage is dereferenced
        // here without a null check.
        String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Log.d(TAG, "packagename=" + packageName);
        Log.d(TAG, "classname=" + className);
        intent.setComponent(new ComponentName(packageName, className));
        intent.setFlags(872415232);
        intent.putExtra("tabname", "schedule");
        PendingIntent contentIntent = Build.VERSION.SDK_INT >= 31
                ? PendingIntent.getActivity(context, 0, intent, 335544320)
                : PendingIntent.getActivity(context, 0, intent, 268435456);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(false).setContentIntent(contentIntent).setContentText(desc).setContentTitle(title).setOngoing(false).setSmallIcon(MyApp.appIcon).setWhen(System.currentTimeMillis());
        Notification notice = builder.build();
        notice.flags |= 16;
        mNotificationManager.notify(1, notice);
    }

    /**
     * Makes sure the push channel exists, then posts an auto-cancelling group-summary notification
     * in NOTIFY_GROUP with the push icons and the primary colour. Tapping it opens the launcher
     * activity with tabname set to schedule.
     */
    public static void toastOnStatusBar(Context context, String title, String desc) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        // Without a NotificationManager the method returns quietly and posts nothing.
        if (notificationManager == null) {
            return;
        }
        // The channel is created only once; later calls find it and keep the settings it already
        // has.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, 4);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLightColor(-16711936);
            notificationManager.createNotificationChannel(channel);
        }
        Notification.Builder mBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        mBuilder.setDefaults(-1);
        Intent intent = new Intent("android.intent.action.MAIN", (Uri) null);
        intent.addCategory("android.intent.category.LAUNCHER");
        String packageName = context.getPackageName();
        String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Log.d(TAG, "packagename=" + packageName);
        Log.d(TAG, "classname=" + className);
        intent.setComponent(new ComponentName(packageName, className));
        intent.setFlags(872415232);
        intent.putExtra("tabname", "schedule");
        PendingIntent contentIntent = Build.VERSION.SDK_INT >= 31
                ? PendingIntent.getActivity(context, 0, intent, 335544320)
                : PendingIntent.getActivity(context, 0, intent, 268435456);
        Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.push);
        mBuilder.setSmallIcon(R.mipmap.push_small).setAutoCancel(true).setWhen(System.currentTimeMillis()).setLargeIcon(large_icon).setContentTitle(title).setContentText(desc).setContentIntent(contentIntent);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        mBuilder.setGroupSummary(true);
        mBuilder.setGroup(NOTIFY_GROUP);
        notificationManager.notify(1, mBuilder.build());
    }
}
