/*
 * Hosts the app's tabs and prepares state on launch. onCreate fills in default preferences and
 * builds the files, optional contacts, schedule and settings tabs. It hands a file opened or
 * shared from another app to the files tab as an "importedFilePath" extra, copies sample sheets to
 * external storage when the app folder is missing, and from API 23 checks plugin apps in the
 * background. Each onResume reschedules stalled send tasks through processUnsentTasks and may
 * switch tabs on request. getContentName and getAttachment turn an incoming URI into a cached
 * local file.
 */
package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.utils.AlarmUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends TabActivity {

    // Debugging
    static final String TAG = "MainActivity";

    TabHost mTabHost;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MyApp app = MyApp.getInstance();
        String versionPostfix;
        // The version name gets a trailing "s" when MyApp.has_write_sms_permission is set, and the
        // result is kept in the static MyApp.appVersion.
        String versionNumber = app.getAppVersionName(this);

        if (MyApp.has_write_sms_permission) {
            versionPostfix = "s";
        }
        else {
            versionPostfix = "";
        }
        MyApp.appVersion = versionNumber + versionPostfix;

        Log.d(TAG, "Started");

        {
            // Only filled in when no order is stored yet: Japanese, Simplified and Traditional
            // Chinese, and Korean default to "lastname", every other language to "firstname"; a
            // stored choice is never overwritten.
            String sortOrder = AppSharedPrefs.getRecipientsSortOrder(this);
            if (sortOrder == null || sortOrder.length() == 0) {
                String langCode = CommonUtil.getCurrentLanguage();
                if (langCode.compareToIgnoreCase("ja") == 0 || langCode.compareToIgnoreCase("zh-Hans") == 0 || langCode.compareToIgnoreCase("zh-Hant") == 0 || langCode.compareToIgnoreCase("ko") == 0) {
                    sortOrder = "lastname";
                }
                else {
                    sortOrder = "firstname";
                }
                AppSharedPrefs.setRecipientsSortOrder(this, sortOrder);
            }
        }

        String recipientChoice = AppSharedPrefs.getRecipientChoice(this);
        // When no recipient choice is stored, "aphone" is saved and the current save-in-sent value
        // is written back, so whatever the getter returns, including its default, is persisted.
        if (recipientChoice == null || recipientChoice.length() == 0) {
            recipientChoice = "aphone";
            AppSharedPrefs.setRecipientChoice(this, recipientChoice);

            boolean saveSMSInSent = AppSharedPrefs.getSaveSMSInSent(this);
            AppSharedPrefs.setSaveSMSInSent(this, saveSMSInSent);
        }

        // Set to true on each onCreate, whatever was stored before.
        AppSharedPrefs.setScreenOnOff(this, true);

        // Null or empty cloud folders fall back to the AppSharedPrefs defaults; non-empty values
        // are kept.
        if (AppSharedPrefs.getDropboxDefaultFolder(this) == null || AppSharedPrefs.getDropboxDefaultFolder(this).length() == 0) {
            AppSharedPrefs.setDropboxDefaultFolder(this, AppSharedPrefs.DROPBOX_DEFAULT_FOLDER());
        }

        if (AppSharedPrefs.getGoogleDriveDefaultFolder(this) == null || AppSharedPrefs.getGoogleDriveDefaultFolder(this).length() == 0) {
            AppSharedPrefs.setGoogleDriveDefaultFolder(this, AppSharedPrefs.GOOGLE_DRIVE_DEFAULT_FOLDER());
        }

        // When CommonUtil.allowGoogleVoice is false the stored switch is forced off, so a value
        // saved earlier cannot leave it on.
        if (CommonUtil.allowGoogleVoice == false)
        {
            AppSharedPrefs.setEnableGoogleVoice(this, false);
        }

        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() must run before any addTab call when the TabHost is obtained through
        // findViewById.
        mTabHost.setup();

        Intent intent;

        // Tab order fixes the indices onResume relies on: files is 0, contacts is 1 when added,
        // then schedule and settings.
        intent = new Intent().setClass(this, ImportSMSActivity.class);
        addTab("files", getString(R.string.tab_files), R.drawable.tab_import, intent);

        {
            String action = getIntent().getAction();
            String type = getIntent().getType();

            // For ACTION_VIEW the data URI is copied to cache under its display name; if the
            // provider supplies no name, the URI's path is used directly as a local file path
            // without copying.
            if(Intent.ACTION_VIEW.equals(action) && type != null)
            {
                Uri uri = getIntent().getData();
                if(uri != null)
                {
                    String fileName = getContentName(getContentResolver(), uri);
                    if(fileName == null)
                    {
                        File workbookFile = new File(getIntent().getData().getPath());
                        intent.putExtra("importedFilePath", workbookFile.getAbsolutePath());
                    }
                    else
                    {
                        String filePath = getAttachment(uri, fileName);
                        if(filePath != null)
                            intent.putExtra("importedFilePath", filePath);
                    }
                }
            }
            else if(Intent.ACTION_SEND.equals(action) && type != null)
            {
                // For ACTION_SEND the file arrives in EXTRA_STREAM. Content URIs are named through
                // the provider and file URIs by their last path segment. Any other scheme leaves
                // the name null, so nothing is imported.
                Uri fileUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if(fileUri != null)
                {
                    Log.d(TAG, "uri=" + fileUri.toString());
                    String fileName = null;
                    if(fileUri.getScheme().toString().compareTo("content")==0)
                        fileName = getContentName(getContentResolver(), fileUri);
                    else if(fileUri.getScheme().compareTo("file")==0)
                        fileName = fileUri.getLastPathSegment().toString();
                    if(fileName != null)
                    {
                        Log.d(TAG, "fileName=" + fileName);
                        String filePath = getAttachment(fileUri, fileName);
                        if(filePath != null)
                        {
                            Log.d(TAG, "filePath=" + filePath);
                            intent.putExtra("importedFilePath", filePath);
                        }
                    }
                }
            }
        }

        // The contacts tab is left out when CommonUtil.dontAllowSelectContacts is set, which moves
        // schedule to index 1.
        if(!CommonUtil.dontAllowSelectContacts)
        {
            intent = new Intent().setClass(this, SendSMSFromContactsActivity.class);
            addTab("contacts", getString(R.string.tab_contacts), R.drawable.tab_sendsms, intent);
        }

        intent = new Intent().setClass(this, ScheduleListActivity.class);
        addTab("schedule", getString(R.string.title_schedule_message), R.drawable.tab_schedule, intent);

        intent = new Intent(this, AppPreferencesActivity.class);
        addTab("tab_setting", getString(R.string.tab_setting), R.drawable.tab_setting, intent);

        mTabHost.setCurrentTab(0);

        // Samples
        if(CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly())
        {
            File sdCard = Environment.getExternalStorageDirectory();
            File appFolder = new File(sdCard, MyApp.appFolderName + "/");
            if(!appFolder.exists())
            {
                try {
                    appFolder.mkdirs();
                    String[] sampleNames = new String[] {"sample.xls", "sample2.xls", "sample3.xls", "sample4.xls", "sample-mail.xls"};
                    for(int i = 0; i < sampleNames.length; i++)
                    {
                        File sampleFile = new File(appFolder, sampleNames[i]);
                        InputStream is = getAssets().open(sampleNames[i]);
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();

                        FileOutputStream os = new FileOutputStream(sampleFile);
                        os.write(buffer);
                        os.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "onCreate exec");

        // From API 23 each plugin slot is probed off the main thread, and a single dialog lists
        // the plugins that need an upgrade or a permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Request Permission");
            new AsyncTask<Void, Integer, Void>() {
                String appsCategory[];
                int limit;
                ArrayList<Integer> needUpgradeList = new ArrayList<Integer>();
                ArrayList<Integer> needPermissionList = new ArrayList<Integer>();

                {
                    appsCategory = CommonUtil.getPluginAppsCategory(MainActivity.this);
                    limit = CommonUtil.getSMSOutgoingCheckMaxCount(MainActivity.this);
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    Log.d(TAG, "doInBackground");
                    // Slot 0 is skipped and null categories are ignored. A slot whose
                    // startConnection fails is dropped silently. A false checkPermission marks it
                    // as needing permission, and an exception from checkPermission marks it as
                    // needing an upgrade; endConnection runs after either outcome.
                    for(int i = 1; i < appsCategory.length; i++)
                    {
                        if(appsCategory[i] == null && i != 0)
                            continue;

                        // The slot number is formatted with Locale.US so the decimal string does
                        // not depend on the device locale.
                        MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(MainActivity.this, 0, String.format(Locale.US, "%d", i), limit);
                        carrier.setCategory(appsCategory[i]);
                        if(carrier.startConnection()) {
                            Log.d(TAG, "" + i + " carrier.startConnection() == true");
                            try {
                                if (!carrier.checkPermission()) {
                                    needPermissionList.add(i);
                                }
                            } catch (Exception e) {
                                needUpgradeList.add(i);
                            }
                            carrier.endConnection();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Example: needUpgradeList [2, 5] gives the plugin name plus " 2", a newline,
                    // then the plugin name plus " 5", inserted into follows_plugins_need_upgrade.
                    // The permission section follows after a blank line when both lists are
                    // non-empty.
                    String msg = "";
                    if(needUpgradeList.size() > 0)
                    {
                        String pluginList = getString(R.string.plugin_app_name) + " " + String.valueOf(needUpgradeList.get(0));
                        for(int i = 1; i < needUpgradeList.size(); i++)
                            pluginList += ("\n" + getString(R.string.plugin_app_name) + " " + String.valueOf(needUpgradeList.get(i)));
                        msg += String.format(getString(R.string.follows_plugins_need_upgrade), pluginList);
                    }

                    Log.d(TAG, msg);

                    if(needPermissionList.size() > 0)
                    {
                        String pluginList = getString(R.string.plugin_app_name) + " " + String.valueOf(needPermissionList.get(0));
                        for(int i = 1; i < needPermissionList.size(); i++)
                            pluginList += ("\n" + getString(R.string.plugin_app_name) + " " + String.valueOf(needPermissionList.get(i)));
                        if(msg.length() > 0)
                            msg += "\n\n";
                        msg += String.format(getString(R.string.follows_plugins_need_permission), pluginList);
                    }

                    Log.d(TAG, msg);

                    // No dialog is built when both lists are empty.
                    if(msg.length() > 0) {
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(MainActivity.this, R.style.DialogTheme);
                        AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper).create();

                        alertDialog.setMessage(msg);
                        // The OK handler is empty; pressing the button just closes the dialog.
                        alertDialog.setButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                });
                        Log.d(TAG, "show dialog");
                        // The background work may end after the activity has started finishing,
                        // and in that case the dialog is not shown.
                        if(!isFinishing()) {
                            alertDialog.show();
                        }
                        Log.d(TAG, "show dialog end");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds a custom indicator from R.layout.tab_indicator with the given title and icon.
     * Inflating with the tab widget as parent but not attaching lets the layout's params resolve,
     * while addTab does the attaching.
     */
    private void addTab(String tag, String title, int iconId, Intent intent)
    {
        TabHost.TabSpec spec =
                mTabHost.newTabSpec(tag);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate a tab indicator from XML.
        View tabIndicator = inflater.inflate(R.layout.tab_indicator,
                getTabWidget(), // tab widget is the parent
                false);         // don't attach to the parent

        final TextView tv = (TextView) tabIndicator.findViewById(R.id.tabtitle);
        tv.setText(title);

        final ImageView iv = (ImageView) tabIndicator.findViewById(R.id.tabicon);
        iv.setImageResource(iconId);

        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        mTabHost.addTab(spec);
    }

    /**
     * Restarts scheduled tasks whose heartbeat has stopped. Returns at once while AccessSemaphore
     * denies access, so the tasks of a running send service are left alone.
     */
    public void processUnsentTasks()
    {
        AccessSemaphore semaphore = new AccessSemaphore();
        if(!semaphore.canAccess())
        {
            Log.d(TAG, "Access Semaphore false, SendSMSService is running.");
            return ;
        }

        ExcelSMSDBHelper smsdbHelper = ExcelSMSDBHelper.Shared(this);

        // The age threshold passed here is 30 × 60 = 1800.
        List<TaskHeartBeat> deadTasks = smsdbHelper.fetchDeadTasks(30 * 60L);

        for(int i = 0; deadTasks != null && i < deadTasks.size(); i ++)
        {
            Long id = deadTasks.get(i).mTaskId;
            ScheduleObject scheduleObject = smsdbHelper.fetchTask(id);

            // Only tasks with status 1 are touched. Each is moved to status 9 and its heartbeat is
            // ended before a new alarm is set.
            if(scheduleObject != null && scheduleObject.mStatus == 1) {
                scheduleObject.mStatus = 9;
                smsdbHelper.updateTaskStatus(scheduleObject);
                smsdbHelper.endHeartBeat(id);

                Calendar missedDeadline = Calendar.getInstance();
                Calendar alarmCal = Calendar.getInstance();

                // Both calendars are taken back to back, so the difference is about 0 ms and the
                // 1000 ms floor applies: the alarm fires about one second from now.
                long extraTime = alarmCal.getTimeInMillis() - missedDeadline.getTimeInMillis();

                if (extraTime < 1000) {
                    extraTime = 1000;
                }

                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                // SendSMSAlarmReceiver receives this action with the taskid extra; templatename is
                // added only when ScheduleListActivity finds a template for the task name.
                Intent intent = new Intent(this, SendSMSAlarmReceiver.class);
                intent.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
                intent.putExtra("taskid", scheduleObject.mTaskId);
                String templateName = ScheduleListActivity.getTemplateName(this, scheduleObject.mTaskName);
                if (templateName != null) {
                    intent.putExtra("templatename", templateName);
                }
                // The task ID cast to int is the request code, so tasks with distinct IDs get
                // separate PendingIntents instead of replacing one another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) scheduleObject.mTaskId, intent, PendingIntent.FLAG_IMMUTABLE);

                Log.d("ExcelSMS", "restart schedule id" + scheduleObject.mTaskId + " at " + alarmCal.getTime());
                {
                    missedDeadline.add(Calendar.MILLISECOND, (int) extraTime);

                    AlarmUtil.setAlarm(alarmManager, missedDeadline, pendingIntent);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so tasks that stalled while the activity was
        // away are restarted when it returns.
        processUnsentTasks();
        Log.d(TAG, "onResume exec");

        String tabName = null;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            tabName = extras.getString("tabname");
            // The extra is removed after reading so the same intent does not force the tab again
            // on later resumes.
            getIntent().removeExtra("tabname");
        }

        // Indices 1 and 2 match contacts and schedule only while the contacts tab exists; any
        // other tab name is ignored.
        if(tabName != null) {
            // Switch to the requested tab
            if (tabName.equalsIgnoreCase("contacts"))
                mTabHost.setCurrentTab(1);
            else if (tabName.equalsIgnoreCase("schedule"))
                mTabHost.setCurrentTab(2);
        }
        // A pending contacts-screen restore takes priority and overrides any tab chosen above.
        if(SendSMSFromContactsActivity.needRestoreStates(getApplicationContext()))
        {
            mTabHost.setCurrentTab(1);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Looks up the provider's display name. Returns null when the query gives no cursor, no rows
     * or no name column, or when it throws. The finally block closes the cursor even on the early
     * return for zero rows.
     */
    public static  String getContentName(ContentResolver resolver, Uri uri)
    {
        try {
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if(cursor == null) return null;
            try {
                if(cursor.getCount() == 0) return null;
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if(nameIndex >= 0) {
                    String name = cursor.getString(nameIndex);
                    return name;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the URI's content into excelsms.tmp, under the external cache when external storage
     * is writable and otherwise under the internal cache. Returns the copy's absolute path, or
     * null on FileNotFoundException or IOException.
     */
    public String getAttachment(Uri uri, String filename)
    {
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);

            File cacheRoot;
            if(CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly())
                cacheRoot = getExternalCacheDir();
            else
                cacheRoot = getCacheDir();

            File cacheDir = new File(cacheRoot, "excelsms.tmp/");
            cacheDir.mkdirs();
            // Every file already in the folder is deleted first, so only the latest import remains
            // and a path returned by an earlier call no longer points at a file.
            for(File deleteFile:cacheDir.listFiles())
            {
                deleteFile.delete();
            }

            // Keep only the last path segment so the name cannot escape the cache folder
            File file = new File(cacheDir, new File(filename).getName());

            // copyStream closes both streams, also when a read or write fails.
            CommonUtil.copyStream(inputStream, file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
