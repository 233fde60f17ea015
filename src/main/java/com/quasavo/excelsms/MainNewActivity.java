/*
 * Runs the app's main screen, where a radio group switches one container between four fragments.
 * Each fragment is created on its first selection and afterwards hidden and shown rather than
 * replaced. onCreate fills in missing preference defaults, copies sample spreadsheets to the
 * export folder and turns a VIEW or SEND intent's file into an "importedFilePath" extra. It then
 * checks the saved or first tab, which drives onCheckedChanged. Each onResume reschedules stalled
 * sending tasks through AlarmManager and may jump to the schedule tab; back must be pressed twice
 * within two seconds to leave, and leaving clears the stored recipient selection.
 */
package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.quasavo.excelsms.fragments.AppPreferenceFragment;
import com.quasavo.excelsms.fragments.ImportSMSFragment;
import com.quasavo.excelsms.fragments.ScheduleListFragment;
import com.quasavo.excelsms.fragments.SendFromContactsFragment;
import com.quasavo.excelsms.utils.AlarmUtil;
import com.quasavo.excelsms.utils.AppUtil;
import com.quasavo.excelsms.utils.StatusBarUtil;
import com.quasavo.excelsms.utils.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is the radio group's listener itself, so all tab switching happens in
 * onCheckedChanged below.
 */
public class MainNewActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "MainNewActivity";

    private Context mContext;

    private FragmentManager fm;
    private RadioGroup radioGroup1;
    private RadioButton radio1, radio2, radio3, radio4;
    /**
     * Resource id of the selected radio button. It is written on every tab change, stored in
     * onSaveInstanceState and read back in onCreate, so a recreated activity reopens the same tab.
     */
    private int checkedTabId;

    private ImportSMSFragment fragment1 = null;
    private SendFromContactsFragment fragment2 = null;
    private ScheduleListFragment fragment3 = null;
    private AppPreferenceFragment fragment4 = null;
    /**
     * Fragment currently shown in R.id.content, which hideFragments hides before the next tab is
     * added or shown. It stays null until the first tab change after creation.
     */
    private Fragment oldFragment = null;
    /**
     * Time of the last back press that showed the exit hint; created in onCreate and compared and
     * updated in onKeyDown.
     */
    private Time lastTime;

    public MainNewActivity() {
        mContext = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyApp", "MainNewActivity onCreate");
        setContentView(R.layout.activity_new_main);

        // On a lite build that has not been upgraded, the first-launch flag is cleared and the
        // success SMS limit is set to 1000 once. Later launches skip this because the flag is then
        // false.
        if (MyApp.isLite() == true && MyApp.upgradedToPro == false) {
            if (AppSharedPrefs.getAppFirstLaunch(MainNewActivity.this)) {
                AppSharedPrefs.setAppFirstLaunch(MainNewActivity.this, false);
                AppSharedPrefs.setSuccessSMSLimit(MainNewActivity.this, 1000);
            }
        }

        // status bar begin
        StatusBarUtil.setRootViewFitsSystemWindows(MainNewActivity.this, true);
        StatusBarUtil.setTranslucentStatus(MainNewActivity.this);
        if (!StatusBarUtil.setStatusBarDarkTheme(MainNewActivity.this, true)) {
            // dark theme not supported: fall back to a translucent status bar color
            StatusBarUtil.setStatusBarColor(MainNewActivity.this, 0x55000000);
        }
        // These calls run whatever the result above, so the status bar ends with the action bar
        // background color and matches the action bar set below.
        StatusBarUtil.setStatusBarDarkTheme(MainNewActivity.this, false);
        StatusBarUtil.setStatusBarColor(MainNewActivity.this,
                this.getResources().getColor(R.color.action_bar_background_color));
        // status bar end

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.show();
            mActionBar.setBackgroundDrawable(new ColorDrawable(this
                    .getResources().getColor(R.color.action_bar_background_color)));
            mActionBar.setDisplayHomeAsUpEnabled(false);

            mActionBar.setElevation(0); // remove shadow under the action bar
        }


        // Order matters here. initData sets fm, which the restore branch below uses, and
        // initListener must be registered before radioGroup1.check so that the check reaches
        // onCheckedChanged and a fragment is shown.
        initView();

        initData();

        initListener();

        lastTime = new Time();

        // On a fresh start the first tab is chosen. After recreation the framework has already
        // restored the fragments, so they are looked up by the tags onCheckedChanged gave them,
        // and its null checks then show them instead of adding second copies.
        if (savedInstanceState == null) {
            checkedTabId = R.id.radio1;
        } else {
            checkedTabId = savedInstanceState.getInt("checkedTabId");
            fragment1 = (ImportSMSFragment) fm.findFragmentByTag("tab1");
            fragment2 = (SendFromContactsFragment) fm.findFragmentByTag("tab2");
            fragment3 = (ScheduleListFragment) fm.findFragmentByTag("tab3");
            fragment4 = (AppPreferenceFragment) fm.findFragmentByTag("tab4");

            Log.d(TAG, "savedInstanceState!=null");
        }

        // Selecting the button fires onCheckedChanged, which builds and commits the transaction
        // for this tab.
        radioGroup1.check(checkedTabId);
    }

    private void initView() {
        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radio1 = (RadioButton) findViewById(R.id.radio1);
        radio2 = (RadioButton) findViewById(R.id.radio2);

        radio3 = (RadioButton) findViewById(R.id.radio3);
        radio4 = (RadioButton) findViewById(R.id.radio4);
    }

    private void initData() {
        // This is the platform FragmentManager, not the support one; every transaction and tag
        // lookup in this class goes through it.
        fm = getFragmentManager();

        String appVersionName = MyApp.getInstance().getAppVersionName(MainNewActivity.this);
        int appVersionCode = MyApp.getInstance().getAppVersionCode(MainNewActivity.this);
        // Example: version name 2.1 with code 35 gives 2.1 on the Play build and 2.1s(35)
        // otherwise.
        if (MyApp.is_google_play_version) {
            MyApp.appVersion = appVersionName;
        } else
            MyApp.appVersion = appVersionName + "s" + "(" + appVersionCode + ")";

        Log.d(TAG, "Started");

        // A sort order is set only when none is stored. Japanese, both Chinese scripts and Korean
        // sort recipients by last name, and any other language sorts by first name.
        String choice = AppSharedPrefs.getRecipientsSortOrder(MainNewActivity.this);
        if (choice == null || choice.length() == 0) {
            String language = CommonUtil.getCurrentLanguage();
            if (language.compareToIgnoreCase("ja") == 0
                    || language.compareToIgnoreCase("zh-Hans") == 0
                    || language.compareToIgnoreCase("zh-Hant") == 0
                    || language.compareToIgnoreCase("ko") == 0)
                AppSharedPrefs.setRecipientsSortOrder(MainNewActivity.this,
                        "lastname");
            else
                AppSharedPrefs.setRecipientsSortOrder(MainNewActivity.this,
                        "firstname");
        }

        // When no recipient choice is stored it defaults to aphone, and the save-in-sent flag is
        // written back with its current value.
        choice = AppSharedPrefs.getRecipientChoice(MainNewActivity.this);
        if (choice == null || choice.length() == 0) {
            AppSharedPrefs.setRecipientChoice(MainNewActivity.this, "aphone");
            AppSharedPrefs.setSaveSMSInSent(MainNewActivity.this,
                    AppSharedPrefs.getSaveSMSInSent(MainNewActivity.this));
        }

        // The Play build forces saving sent messages and waiting for delivery off on every start,
        // whatever was chosen before.
        if (MyApp.is_google_play_version) {
            if (AppSharedPrefs.getSaveSMSInSent(MainNewActivity.this)) {
                AppSharedPrefs.setSaveSMSInSent(MainNewActivity.this, false);
            }
            if (AppSharedPrefs.getSentSMSWaitForDelivery(MainNewActivity.this)) {
                AppSharedPrefs.setSentSMSWaitForDelivery(MainNewActivity.this, false);
            }
        }

        AppSharedPrefs.setScreenOnOff(MainNewActivity.this, true);

        // The cloud folders get defaults only when empty, so folders chosen earlier survive
        // restarts.
        choice = AppSharedPrefs.getDropboxDefaultFolder(MainNewActivity.this);
        if (choice == null || choice.length() == 0)
            AppSharedPrefs.setDropboxDefaultFolder(MainNewActivity.this, AppSharedPrefs.DROPBOX_DEFAULT_FOLDER());

        choice = AppSharedPrefs.getGoogleDriveDefaultFolder(MainNewActivity.this);
        if (choice == null || choice.length() == 0)
            AppSharedPrefs.setGoogleDriveDefaultFolder(MainNewActivity.this, AppSharedPrefs.GOOGLE_DRIVE_DEFAULT_FOLDER());

        if (CommonUtil.allowGoogleVoice == false)
            AppSharedPrefs.setEnableGoogleVoice(MainNewActivity.this, false);

        //把assets目录下的sample.xls,sample2.xls,sample3.xls,sample4.xls文件，导出到SD卡目录中
        File exportFolder = new File(AppSharedPrefs.getDefaultExportFolder(MainNewActivity.this));
        // Each sample is copied only when no file of that name exists, so edited copies are kept,
        // and the whole asset is read into one buffer sized by available(). Because the loop sits
        // inside the try, a failure on one file skips the remaining files and is only logged.
        try {
            String[] sampleXlsfiles = new String[]{"sample.xls", "sample2.xls", "sample3.xls", "sample4.xls",
                    "sample-mail.xls", "sample-premsg.xls"};

            for (int i = 0; i < sampleXlsfiles.length; i++) {
                File f = new File(exportFolder, sampleXlsfiles[i]);
                if (!f.exists()) {
                    InputStream is = this.getAssets().open(sampleXlsfiles[i]);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(buffer);
                    fos.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A VIEW intent carries the file in its data URI and a SEND intent in EXTRA_STREAM, and
        // both need a MIME type. When the provider reports a display name, getAttachment copies
        // the content into the cache; otherwise UriUtil.getPath tries to resolve a path. Any
        // resulting path is put on the activity's own intent object, so later reads of getIntent()
        // see importedFilePath.
        Intent intent = getIntent();
        String action = getIntent().getAction();
        String type = getIntent().getType();
        Uri uri = null;
        String filepath = null;
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            uri = getIntent().getData();
            if (uri != null) {
                String displayName = getContentName(getContentResolver(), uri);
                if (displayName != null) {
                    filepath = this.getAttachment(uri, displayName);
                    if (filepath != null) {
                        intent.putExtra("importedFilePath", filepath);
                    }
                } else {
                    filepath = UriUtil.getPath(MainNewActivity.this, uri);
                    if (filepath != null) {
                        Log.d(TAG, "filePath=" + filepath);
                        intent.putExtra("importedFilePath", filepath);
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                Log.d(TAG, "uri=" + uri.toString());
                String displayName = getContentName(getContentResolver(), uri);
                if (displayName != null) {
                    filepath = this.getAttachment(uri, displayName);
                    if (filepath != null) {
                        intent.putExtra("importedFilePath", filepath);
                    }
                } else {
                    filepath = UriUtil.getPath(MainNewActivity.this, uri);
                    if (filepath != null) {
                        Log.d(TAG, "filePath=" + filepath);
                        intent.putExtra("importedFilePath", filepath);
                    }
                }
            }
        }

        AppUtil appUtil = new AppUtil();
        appUtil.checkPermissionOfPlugins(MainNewActivity.this);
    }

    private void initListener() {
        radioGroup1.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(TAG, "onCheckedChanged");
        // Each tab change is one transaction. It hides the previously shown fragment, then adds
        // the selected one under its tag on first use or shows the existing instance, so each tab
        // keeps its state across switches.
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);
        this.checkedTabId = checkedId;
        if (checkedId == R.id.radio1) {
            Log.d(TAG, "replace FirstFragment");
            if (fragment1 == null) {
                fragment1 = ImportSMSFragment.newInstance("");
                transaction.add(R.id.content, fragment1, "tab1");
            } else {
                transaction.show(fragment1);
            }
            // change ActionBar Title
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setTitle(getString(R.string.title_importsms));
            // Remembered so the next switch hides it.
            oldFragment = fragment1;
        } else if (checkedId == R.id.radio2) {
            Log.d(TAG, "replace SecondFragment");
            if (fragment2 == null) {
                fragment2 = SendFromContactsFragment.newInstance("");
                transaction.add(R.id.content, fragment2, "tab2");
            } else {
                transaction.show(fragment2);
            }
            // change ActionBar Title
            ActionBar mActionBar = getSupportActionBar();
            mActionBar
                    .setTitle(getString(R.string.title_sendsmsfromcontacts));
            oldFragment = fragment2;
        } else if (checkedId == R.id.radio3) {
            Log.d(TAG, "replace ThirdFragment");
            if (fragment3 == null) {
                fragment3 = ScheduleListFragment.newInstance("");
                transaction.add(R.id.content, fragment3, "tab3");
            } else {
                transaction.show(fragment3);
            }
            // change ActionBar Title
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setTitle(getString(R.string.title_schedule_message));
            oldFragment = fragment3;
        } else if (checkedId == R.id.radio4) {
            Log.d(TAG, "replace FourthFragment");
            if (fragment4 == null) {
                fragment4 = AppPreferenceFragment.newInstance("");
                transaction.add(R.id.content, fragment4, "tab4");
            } else {
                transaction.show(fragment4);
            }
            // change ActionBar Title
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setTitle(getString(R.string.tab_setting));
            oldFragment = fragment4;
        }

        // commitAllowingStateLoss does not throw when the activity state has already been saved,
        // so the switch is committed even then; such a change can be lost if the activity is
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (null != oldFragment)
            transaction.hide(oldFragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        Log.d("MyApp", "MainNewActivity onSaveInstanceState");

        // Read back in onCreate to reselect the same tab.
        outState.putInt("checkedTabId", checkedTabId);

        super.onSaveInstanceState(outState);
        // Each existing fragment's state is captured under a fixed key, 0 to 3 for the four tabs.
        // The array then goes into the bundle under savedFragmentStateArray.
        if (fragment1 != null) {
            Fragment.SavedState sf1 = getFragmentManager().saveFragmentInstanceState(
                    fragment1);
            savedFragmentStateArray.put(0, sf1);
        }
        if (fragment2 != null) {
            Fragment.SavedState sf2 = getFragmentManager().saveFragmentInstanceState(
                    fragment2);
            savedFragmentStateArray.put(1, sf2);
        }
        if (fragment3 != null) {
            Fragment.SavedState sf3 = getFragmentManager().saveFragmentInstanceState(
                    fragment3);
            savedFragmentStateArray.put(2, sf3);
        }
        if (fragment4 != null) {
            Fragment.SavedState sf4 = getFragmentManager().saveFragmentInstanceState(
                    fragment4);
            savedFragmentStateArray.put(3, sf4);
        }

        outState.putSparseParcelableArray("savedFragmentStateArray",
                savedFragmentStateArray);
    }

    /**
     * Keyed by tab index 0 to 3 and filled only in onSaveInstanceState.
     */
    SparseArray<Fragment.SavedState> savedFragmentStateArray = new SparseArray<>();

    /**
     * Returns the provider's display name for the URI. It returns null when the query gives no
     * cursor, no rows or no name column, or throws, and the finally block closes the cursor in
     * every case.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return null;
            } else if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // If the column exists
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Copies the content behind the URI into a folder in the app cache and returns the copy's
     * absolute path, or null when opening or copying fails. The folder is emptied first, so only
     * the latest imported file is kept there and a second import removes the first.
     */
    public String getAttachment(Uri uri, String name) {
        try {
            InputStream is = this.getContentResolver().openInputStream(uri);
            File cacheDir = this.getCacheDir();
            File f = new File(cacheDir, "excelsms.tmp/");
            f.mkdirs();
            File[] allFiles = f.listFiles();
            for (File tmp : allFiles) {
                tmp.delete();
            }
            // keep only the last path segment so the file stays inside the temp folder
            File createdFile = new File(f, new File(name).getName());
            // copyStream closes both streams, also when a read or write fails.
            CommonUtil.copyStream(is, createdFile.getAbsolutePath());
            return createdFile.getAbsolutePath();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * A back press more than 2000 ms after the last recorded one only records the time and shows a
     * hint, and returning true consumes it. A press within 2000 ms goes to the default handling,
     * which leads to onBackPressed. Example: if a press at 0 ms showed the hint, a press at 1500
     * ms leaves, while a press at 2500 ms shows the hint again.
     */
    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                Time thisTime = new Time();
                thisTime.setToNow();
                if (thisTime.toMillis(true) - lastTime.toMillis(true) > 2 * 1000) {
                    lastTime.setToNow();
                    Toast.makeText(this, getString(R.string.press_back_more),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                return super.onKeyDown(key, event);
        }
        return super.onKeyDown(key, event);
    }

    // restore unsent tasks
    public void processUnsentTasks() {
        AccessSemaphore semaphore = new AccessSemaphore();
        if (!semaphore.canAccess()) {
            Log.d(TAG, "Access Semaphore false, SendSMSService is running.");
            return;
        }

        long s = 60 * 30;
        ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(MainNewActivity.this);
        List<TaskHeartBeat> listTasks = dbHelper.fetchDeadTasks(s);
        int i = 0;
        while (listTasks != null && i < listTasks.size()) {
            Long taskId = listTasks.get(i).mTaskId;
            ScheduleObject task = dbHelper.fetchTask(taskId);
            if (task != null && task.mStatus == 1) {
                task.mStatus = 9;
                dbHelper.updateTaskStatus(task);
                dbHelper.endHeartBeat(taskId);

                Calendar cc = Calendar.getInstance();
                Calendar cc2 = Calendar.getInstance();

                // The two calendars are taken a moment apart, so the difference is a few
                // milliseconds at most and the clamp lifts it to 1000. Adding that delay to cc
                // puts the alarm about one second from now.
                long delay = cc2.getTimeInMillis() - cc.getTimeInMillis();
                delay = delay < 1000 ? 1000 : delay;
                AlarmManager alm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                Intent myIntent = new Intent(this, SendSMSAlarmReceiver.class);
                myIntent.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
                myIntent.putExtra("taskid", task.mTaskId);
                String templatename = ScheduleListActivity.getTemplateName(this, task.mTaskName);
                if (templatename != null)
                    myIntent.putExtra("templatename", templatename);
                // The request code is the task id cast to int, so distinct ids give distinct
                // PendingIntents and one task's alarm does not replace another's.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) task.mTaskId, myIntent, PendingIntent.FLAG_IMMUTABLE);

                Log.d("ExcelSMS", "restart schedule id" + task.mTaskId + " at " + cc2.getTime());

                cc.add(Calendar.MILLISECOND, (int) delay);
                AlarmUtil.setAlarm(alm, cc, pendingIntent);
            }

            i++;
        }
    }

    @Override
    public void onBackPressed() {
        // After the default handling, the selected recipients are replaced by an empty set and
        // that empty set is saved, so the next start begins with no recipients.
        super.onBackPressed();
        MyApp.setSelectedRecipients(new SelectedRecipientsObject());
        MyApp.getSelectedRecipients().saveToDatabase(MainNewActivity.this);
        this.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwarded only once the settings fragment exists, that is, after its tab has been
        // opened.
        if (fragment4 != null) {
            fragment4.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so stalled tasks are rescheduled whenever the screen comes back to
        // the foreground.
        processUnsentTasks();
        Log.d(TAG, "onResume");
        // A tabname extra equal to schedule, in any letter case, switches to the schedule tab. The
        // extra is removed afterwards, so a later resume with the same intent leaves the current
        // tab alone.
        if ("schedule".equalsIgnoreCase(getIntent().getStringExtra("tabname")))
            radioGroup1.check(R.id.radio3);
        getIntent().removeExtra("tabname");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would still return the launching intent and
        // would miss a tabname extra sent to the running activity.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the settings fragment's cloud helper only while the activity is not
        // finishing. When the helper reports that it ended authentication, the fragment is told
        // through onEndAuthentication. Nothing happens before the settings tab has been opened.
        Log.d(TAG, "onActivityResult");
        if (fragment4 != null) {
            if (!isFinishing()) {
                if (fragment4.mCloudHelper != null) {
                    if (fragment4.mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, data))
                        fragment4.onEndAuthentication();
                }
            }
        }
    }

    /**
     * Each pass adds two to step and one to preStep, so after 1000 passes step is 2000 and preStep
     * is 1000. The logged percentage is then 1000 * 100.0 / 2000 = 50.0.
     */
    void test() {
        int n = 0;
        int step = 0;
        int preStep = 0;
        int preMax = 1000;
        for (n = 0; n < preMax; n++) {
            step++;
            step++;

            preStep++;
            Log.d("TAG", "n=" + n + " preStep=" + 1);
        }
        Log.d("TAG", "total = " + step + " totalPre=" + preStep);

        double percentage = preStep * 100.0 / step;

        Log.d("TAG", "percentage = " + percentage);
    }
}
