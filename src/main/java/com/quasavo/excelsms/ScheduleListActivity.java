/*
 * Shows every stored SMS schedule task in a list, lets the user select several by tapping, and
 * acts on them by emailing their files or deleting them. A long press opens a per-task menu to
 * start, stop or fetch replies for one task. refreshList rebuilds the adapter rows from the
 * database helper's task list and re-derives the header text and button visibility from
 * mSelectedSchedule, the set of selected task ids, which survives each refresh. The start, reply
 * and auto-SMS sync actions first write the task to the database and then arm an AlarmManager
 * broadcast carrying the task id, so the actual work runs in the receiving class. Three broadcast
 * receivers are registered in onCreate and removed in onDestroy; they refresh the list or show a
 * toast when status and auto-SMS events arrive.
 */
package com.quasavo.excelsms;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.quasavo.excelsms.utils.AlarmUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row list, selection map, buttons and receivers below are all created in onCreate, and every
 * other method assumes they exist.
 */
public class ScheduleListActivity extends BaseActivity {

    public static final String TAG = "ScheduleListActivity";

    /**
     * Backing rows for mAdapter. Each map carries the six displayed keys plus statusvalue and
     * taskid, which getView and the click handlers read back. refreshList clears and refills this
     * same list object, so the adapter never needs replacing.
     */
    private List<Map<String, Object>> mMyData;
    private SimpleAdapter mAdapter;
    private View mTopbarView;
    private ListView mListView;
    private TextView mTopBarMessageTextView;
    private Button mSendEmailAllButton;
    private Button mDeleteAllButton;
    private Button mSyncAutoSMSButton;
    /**
     * Tasks from the last refreshList, in the same order as mMyData. It is read only for the total
     * count in the header text, and is null until the first refresh.
     */
    private List<ScheduleObject> mList;
    /**
     * Selected task ids: the presence of a key is what marks a row selected, and the stored value
     * is always true. refreshList does not touch it, so the selection survives list reloads; only
     * confirmDelete clears it wholesale.
     */
    private Map<Long, Boolean> mSelectedSchedule;
    /**
     * Kept in fields so onDestroy can unregister exactly the instances registered in onCreate.
     */
    private BroadcastReceiver mBroadcast;
    private BroadcastReceiver mAutoSMSStartBroadcast, mAutoSMSEndBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.title_schedule_message);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setContentView(R.layout.activity_schedulelist);

        mSelectedSchedule = new HashMap<Long, Boolean>();
        mMyData = new ArrayList<Map<String, Object>>();
        // Extends SimpleAdapter so each bound row is recoloured: the status text by status value,
        // and the other texts by whether the row's task id is selected. Because row views are
        // recycled, every branch sets a colour explicitly rather than only the non-default case.
        mAdapter = new SimpleAdapter(this, mMyData, R.layout.schedule_listitem, new String[] {"title", "status", "progress", "startdate", "starttime", "message"}, new int[] {R.id.title, R.id.status, R.id.progress, R.id.startdate, R.id.starttime, R.id.message}) {
            @Override
            public View getView(int aPos, View aConvertView, ViewGroup aParent) {
                View v = super.getView(aPos, aConvertView, aParent);
                TextView text = v.findViewById(R.id.status);
                HashMap<String, Object> t = (HashMap<String, Object>)mMyData.get(aPos);
                // refreshList stores statusvalue and taskid as boxed values; unboxing here throws
                // if a row lacks them.
                int statusvalue = (Integer)t.get("statusvalue");
                long taskid = (Long)t.get("taskid");

                Boolean selected = Boolean.FALSE;
                if (mSelectedSchedule.get(taskid) != null) selected = Boolean.TRUE;
                // Example: a row with statusvalue 9 shows its status in red, 4 in the sent colour,
                // and 0 in the primary colour.
                if (statusvalue == -1 || statusvalue == 1 || statusvalue == 9 || statusvalue == 8)
                {
                    text.setTextColor(Color.RED);
                }
                else if (statusvalue == 2 || statusvalue == 4)
                {
                    text.setTextColor(getResources().getColor(R.color.color_sent));
                }
                else
                {
                    text.setTextColor(getResources().getColor(R.color.color_primary));
                }

                // Selected rows get the darker text colour on title, progress, date and time; the
                // message view keeps its layout colour.
                TextView title = (TextView) v.findViewById(R.id.title);
                if (selected) title.setTextColor(getResources().getColor(R.color.text_primary));
                else title.setTextColor(getResources().getColor(R.color.text_primary_light));

                TextView progress = (TextView) v.findViewById(R.id.progress);
                if (selected) progress.setTextColor(getResources().getColor(R.color.text_primary));
                else progress.setTextColor(getResources().getColor(R.color.text_primary_light));

                TextView sd = (TextView) v.findViewById(R.id.startdate);
                if (selected) sd.setTextColor(getResources().getColor(R.color.text_primary));
                else sd.setTextColor(getResources().getColor(R.color.text_primary_light));

                TextView st = (TextView) v.findViewById(R.id.starttime);
                if (selected) st.setTextColor(getResources().getColor(R.color.text_primary));
                else st.setTextColor(getResources().getColor(R.color.text_primary_light));

                return v;
            }
        };

        mListView = (ListView) findViewById(R.id.listview);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The top bar is inflated without a parent and added as a list header, so it scrolls with
        // the list and takes adapter position 0. It is added before setAdapter further down, which
        // older platform versions require.
        mTopbarView = inflater.inflate(R.layout.topbar_buttons, null, false);
        mListView.addHeaderView(mTopbarView);
        mTopBarMessageTextView = (TextView) mTopbarView.findViewById(R.id.message);

        mDeleteAllButton = (Button)mTopbarView.findViewById(R.id.DeleteAllButton);
        // The delete and email buttons start hidden and appear only once at least one row is
        // selected.
        mDeleteAllButton.setVisibility(Button.GONE);
        mDeleteAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guard against an empty selection, for which the dialog would offer to delete
                // zero schedules.
                if (mSelectedSchedule.size() == 0) return;
                confirmDelete();
            }
        });

        mSendEmailAllButton = (Button)mTopbarView.findViewById(R.id.SendEmailAllButton);
        mSendEmailAllButton.setVisibility(Button.GONE);
        mSendEmailAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelectedSchedule.size() == 0) return;
                sendEmail();
            }
        });

        mSyncAutoSMSButton = (Button)mTopbarView.findViewById(R.id.SyncAutoSMSButton);
        // Visibility follows the auto-SMS preference. INVISIBLE rather than GONE keeps the
        // button's space in the top bar while it is disabled.
        if (AppSharedPrefs.getAutoSMSEnabled(this)){
            mSyncAutoSMSButton.setVisibility(Button.VISIBLE);
        }else{
            mSyncAutoSMSButton.setVisibility(Button.INVISIBLE);
        }
        mSyncAutoSMSButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The header sync button does nothing while rows are selected, which matches its
                // being hidden in that state.
                if (mSelectedSchedule.size() >0) return;
                syncAutoSMS();
            }
        });

        // A second sync button in the activity layout, outside the header, with no selection
        // check. syncAutoSMS still returns early when auto SMS is disabled.
        Button mSyncAutoSMSButtonMain = (Button)findViewById(R.id.SyncAutoSMSButtonMain);
        mSyncAutoSMSButtonMain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                syncAutoSMS();
            }
        });

        mListView.setAdapter(mAdapter);

        mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override

            public boolean onItemLongClick(AdapterView < ? > parent, View view, int position, long id) {
                // The header row yields a null item, so a long press on it is consumed without
                // opening a menu.
                HashMap<String, Object> aItem = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                if (aItem == null) return true;

                long taskid = (Long) aItem.get("taskid");

                // The task is re-read from the database by id, so the menu reflects its stored
                // status rather than the possibly stale row map. Returning true consumes the long
                // press, so no ordinary click follows it.
                ScheduleObject task = ExcelSMSDBHelper.Shared(ScheduleListActivity.this).fetchTask(taskid);
                if (task != null) selectAction(task);

                return true;
            }
        });
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView < ? > parent, View itemClicked, int position, long id) {
                HashMap < String, Object > aItem = (HashMap < String, Object > ) parent.getAdapter().getItem(position);
                // A tap on the header row gives a null item and is ignored.
                if (aItem == null) return;

                long taskid = (Long)aItem.get("taskid");

                // Toggles the tapped task id: a present id is removed and an absent one is added.
                Boolean isChecked = Boolean.FALSE;
                if (mSelectedSchedule.get(taskid) != null) isChecked = Boolean.TRUE;
                isChecked = !isChecked;

                if (isChecked)
                {
                    mSelectedSchedule.put(taskid, true);
                }
                else
                {
                    mSelectedSchedule.remove(taskid);
                }

                // These are the same visibility and header-text rules as at the end of
                // refreshList. They are repeated here because a tap changes only the selection,
                // not the list.
                if (mSelectedSchedule.size() >0) {
                    mSendEmailAllButton.setVisibility(Button.VISIBLE);
                    mDeleteAllButton.setVisibility(Button.VISIBLE);
                    mSyncAutoSMSButton.setVisibility(Button.GONE);
                }
                else
                {
                    mSendEmailAllButton.setVisibility(Button.GONE);
                    mDeleteAllButton.setVisibility(Button.GONE);
                    if (AppSharedPrefs.getAutoSMSEnabled(ScheduleListActivity.this)){
                        mSyncAutoSMSButton.setVisibility(Button.VISIBLE);
                    }else{
                        mSyncAutoSMSButton.setVisibility(Button.INVISIBLE);
                    }
                }

                if (mSelectedSchedule.size() == 0)
                {
                    // Example: with 7 tasks loaded and nothing selected, the header shows the
                    // n_schedules text for 7; after selecting 2 rows, it shows the selected text
                    // for 2.
                    int count = mList == null ? 0 : mList.size();

                    mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules), count));
                }
                else
                {
                    mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules_selected), mSelectedSchedule.size()));
                }

                // Redraws the rows so getView applies the new selection colours.
                mAdapter.notifyDataSetChanged();
            }
        });

        // Reloads the list whenever a send task broadcasts a status change, so progress and status
        // texts update while the screen is open.
        mBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                refreshList();
                mAdapter.notifyDataSetChanged();
            }
        };
        registerReceiver(mBroadcast, new IntentFilter("ExcelSMSSendTask_Status"), Context.RECEIVER_EXPORTED);

        mAutoSMSStartBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                Toast.makeText( aContext, getString(R.string.autosms_sync_started), Toast.LENGTH_LONG).show();
            }
        };
        // Only informs the user; the list is reloaded when the matching end broadcast arrives.
        registerReceiver(mAutoSMSStartBroadcast, new IntentFilter("ExcelSMSAutoSMS_Start"), Context.RECEIVER_EXPORTED);

        mAutoSMSEndBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                refreshList();
                mAdapter.notifyDataSetChanged();
            }
        };
        registerReceiver(mAutoSMSEndBroadcast, new IntentFilter("ExcelSMSAutoSMS_End"), Context.RECEIVER_EXPORTED);

    }

    /**
     * Replaces any pending auto-SMS job with a fresh one and arms an alarm for it to run almost
     * immediately. Auto-SMS tasks in any status other than 0 or 1 are left in the table.
     */
    void syncAutoSMS()
    {
        if (! AppSharedPrefs.getAutoSMSEnabled(this)) return;

        ExcelSMSDBHelper aDBHelper = ExcelSMSDBHelper.Shared(this);
        List<Long> tasks =  aDBHelper.fetchAllAutoSMSTasks();

        // remove all previous new or stopped auto SMS tasks
        for (int i=0; i<tasks.size(); i++)
        {
            long taskid = tasks.get(i);

            int status = aDBHelper.getAutoSMSTaskStatus(taskid);
            if (status == 0 || status == 1)
            {
                aDBHelper.deleteAutoSMSTask(taskid);
            }
        }

        // A negative id means no task row was created, so the activity closes instead of arming an
        // alarm for an invalid id.
        long taskid = aDBHelper.createAutoSMSTask(0);
        if (taskid < 0) {
            finish();
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AutoSMSAlarmReceiver.class);
        intent.setAction("com.quasavo.excelsms.service.autosms.ALARM");
        intent.putExtra("taskid", taskid);
        Log.d(TAG, "Created autosms task, taskid = " + taskid);

        // The request code is the task id narrowed to int, so each auto-SMS task gets its own
        // PendingIntent. A mutability flag such as FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, (int) taskid, intent, PendingIntent.FLAG_IMMUTABLE);

        // Both calendars read the clock back to back, so diff is at most a few milliseconds and is
        // replaced by 100. The alarm therefore fires about 100 ms after cal's reading.
        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        long diff = now.getTimeInMillis() - cal.getTimeInMillis();
        if  (diff<1000)
        {
            diff = 100;
        }
        cal.add(Calendar.MILLISECOND, (int)diff);

        Log.d(TAG, "Autosms will start at " + cal.getTime());

        // The broadcast goes explicitly to AutoSMSAlarmReceiver, with the new task id in the
        // taskid extra.
        AlarmUtil.setAlarm(alarmMgr, cal, alarmIntent);

    }

    /**
     * Builds one share intent with the files of all selected tasks attached. For each selected id
     * it re-reads the task and adds its source, result and reply files when their paths are
     * non-empty, so a task contributes zero to three attachments. Ids whose task no longer exists
     * are skipped.
     */
    void sendEmail()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        emailIntent.setType("text/plain");

        // The subject is formatted with the device model, and the body ends with the app name and
        // version after blank lines.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_schedules_subject), Build.MODEL));
        String aContent = getString(R.string.email_schedules_text);
        aContent += "\n\n\n\n";
        aContent += MyApp.appNameEn + " V" + MyApp.appVersion;
        emailIntent.putExtra(Intent.EXTRA_TEXT, aContent);

        ArrayList<Uri> uriStream = new ArrayList<Uri>();

        ExcelSMSDBHelper aDBHelper = ExcelSMSDBHelper.Shared(this);
        for (Long taskid: mSelectedSchedule.keySet())
        {
            ScheduleObject aTask = aDBHelper.fetchTask((Long)taskid);
            if (aTask == null) continue;

            if (aTask.mSMSSourceFilePath != null && aTask.mSMSSourceFilePath.length() > 0)
            {
                File file = new File(aTask.mSMSSourceFilePath);
                Uri uri = Uri.fromFile(file);
                // Files are shared as content URIs from the app's FileProvider, whose authority is
                // the package name plus .provider. getUriForFile throws IllegalArgumentException
                // for a file outside the provider's configured paths.
                uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                uriStream.add(uri);
            }

            if (aTask.mSMSResultFilePath != null && aTask.mSMSResultFilePath.length() > 0)
            {
                File file = new File(aTask.mSMSResultFilePath);
                Uri uri = Uri.fromFile(file);
                uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                uriStream.add(uri);
            }

            if (aTask.mSMSReplyFilePath != null && aTask.mSMSReplyFilePath.length() > 0)
            {
                File file = new File(aTask.mSMSReplyFilePath);
                Uri uri = Uri.fromFile(file);
                uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                uriStream.add(uri);
            }
        }

        // When no selected task has files, the list is still attached empty and the mail carries
        // only text.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriStream);

        // If no installed app can handle the send intent, the user gets a toast instead of a
        // crash.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.no_app_to_send_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks before deleting every selected task. Only the positive OK button, wired to
     * cancelDialogClickListener, deletes anything. The negative button's listener is empty, so
     * Cancel just closes the dialog and keeps the selection.
     */
    void confirmDelete()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogInterface.OnClickListener cancelDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes each selected id, then clears the selection before refreshList, so the
                // header returns to the plain count and the unselected button layout.
                ExcelSMSDBHelper aDBHelper = ExcelSMSDBHelper.Shared(ScheduleListActivity.this);
                for (Long taskid: mSelectedSchedule.keySet())
                {
                    aDBHelper.deleteTask(taskid);
                }

                mSelectedSchedule.clear();
                mSendEmailAllButton.setVisibility(Button.GONE);
                mDeleteAllButton.setVisibility(Button.GONE);

                if (AppSharedPrefs.getAutoSMSEnabled(ScheduleListActivity.this)){
                    mSyncAutoSMSButton.setVisibility(Button.VISIBLE);
                }else{
                    mSyncAutoSMSButton.setVisibility(Button.INVISIBLE);
                }
                refreshList();
                mAdapter.notifyDataSetChanged();

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ScheduleListActivity.this, R.style.DialogTheme));
        builder.setTitle(getString(R.string.title_schedule_message));
        // Example: with 3 rows selected, the message is confirm_delete_schedules formatted with 3.
        builder.setMessage(String.format(getString(R.string.confirm_delete_schedules), mSelectedSchedule.size()));
        builder.setPositiveButton(getString(R.string.ok), cancelDialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each receiver registered in onCreate is unregistered here; one left registered would
        // keep the destroyed activity alive.
        unregisterReceiver(mBroadcast);
        unregisterReceiver(mAutoSMSStartBroadcast);
        unregisterReceiver(mAutoSMSEndBroadcast);
    }

    /**
     * Rebuilds mMyData from the database on every call. It clears the rows, fetches all tasks into
     * mList, maps each task to display values, then recomputes the header text and the top bar
     * buttons from the current selection. Every caller follows it with notifyDataSetChanged to
     * redraw the list.
     */
    public void refreshList()
    {
        mMyData.clear();

        mList = ExcelSMSDBHelper.Shared(this).fetchAllTasks();

        // A null result from fetchAllTasks is treated as an empty list, giving a count of 0.
        for (int i=0; mList != null && i<mList.size(); i++)
        {
            Map < String, Object > map = new HashMap < String, Object > ();
            ScheduleObject t = mList.get(i);
            map.put("title", t.mTaskName);
            map.put("statusvalue", t.mStatus);
            map.put("taskid", t.mTaskId);
            map.put("status", t.getLocalizedStatus(this));
            map.put("progress", t.getLocalizedProgress(this));
            // For status 4, or status 2 while replies are being collected, the shown date and time
            // are those of the reply phase; all other tasks show their send start.
            if ((t.mStatus == 2 && t.mGetReplies) || t.mStatus == 4)
            {
                map.put("startdate", t.getLocalizedStartReplyDate(this));
                map.put("starttime", t.getLocalizedStartReplyTime(this));
            }
            else
            {
                map.put("startdate", t.getLocalizedStartDate(this));
                map.put("starttime", t.getLocalizedStartTime(this));
            }

            // Status 0 and 1 rows combine repeat details with any error text. Example: a repeating
            // task with an end date and error text E shows the repeat label and frequency, two
            // spaces, the end label and end date, a comma, then E.
            if (t.mStatus == 0 || t.mStatus == 1)
            {
                String message = "";

                // Repeat details appear only when the frequency is non-zero and an end date is
                // set.
                if (t.mFrequency != 0 && t.mEndDate != null)
                {
                    message = getString(R.string.title_repeat) + t.getLocalizedFrequency(this);
                    message += "  " + getString(R.string.title_endrepeat) + t.getLocalizedEndDate(this);
                }

                if (t.mErrorMessage != null)
                {
                    if (message.length() > 0) message += ",";
                    message += t.mErrorMessage;
                }

                map.put("message", message);
            }
            else if (t.mStatus == -1)
            {
                map.put("message", t.mErrorMessage);
            }
            else if (t.mStatus == 2 || t.mStatus == 9) {
                String aFilename = "";
                if (t.mSMSResultFilePath != null) {
                    String[] filecomps = t.mSMSResultFilePath.split("/");
                    if (filecomps != null && filecomps.length > 0) {
                        aFilename = filecomps[filecomps.length - 1];
                    }
                }
                map.put("message", getString(R.string.title_sendreport) + " " + aFilename);
            }
            else if (t.mStatus == 4) {
                String aFilename = "";
                if (t.mSMSReplyFilePath != null) {
                    String[] filecomps = t.mSMSReplyFilePath.split("/");
                    if (filecomps != null && filecomps.length > 0) {
                        aFilename = filecomps[filecomps.length - 1];
                    }
                    map.put("message", getString(R.string.title_replyreport) + " " + aFilename);
                }
            }

            mMyData.add(map);
        }


        // Header text and button visibility are recomputed on every refresh, including refreshes
        // from broadcasts, so they always match mSelectedSchedule.
        if (mSelectedSchedule.size() == 0)
        {
            int count = mList == null ? 0 : mList.size();

            mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules), count));
        }
        else
        {
            mTopBarMessageTextView.setText(String.format(getString(R.string.n_schedules_selected), mSelectedSchedule.size()));
        }

        if (mSelectedSchedule.size() >0) {
            mSendEmailAllButton.setVisibility(Button.VISIBLE);
            mDeleteAllButton.setVisibility(Button.VISIBLE);
            mSyncAutoSMSButton.setVisibility(Button.GONE);
        }
        else
        {
            mSendEmailAllButton.setVisibility(Button.GONE);
            mDeleteAllButton.setVisibility(Button.GONE);
            if (AppSharedPrefs.getAutoSMSEnabled(this)){
                mSyncAutoSMSButton.setVisibility(Button.VISIBLE);
            }else{
                mSyncAutoSMSButton.setVisibility(Button.INVISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloads on every return to the screen so changes made elsewhere while it was paused
        // appear; this runs before super.onResume.
        refreshList();
        mAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Shows a dialog listing the actions allowed for the task's status plus delete, and carries
     * out the one tapped. Each menu row stores an action code: 1 stops, 2 starts sending, 4
     * collects replies and 5 deletes. The item listener dispatches on that code, not on the row
     * position.
     */
    public void selectAction(final ScheduleObject aTask) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ScheduleListActivity.this, R.style.DialogTheme));
        // This local ListView hides the mListView field within this method; the listener below
        // works on the dialog's list.
        final ListView mListView = new ListView(this);
        List < Map <String, Object> > funcs = new ArrayList < Map <String, Object> > ();

        // Status 0 and 8 offer start now, 1 offers stop, and 9 and -1 offer start; every start
        // option uses action 2.
        if (aTask.mStatus == 0)
        {
            Map < String, Object > map = new HashMap < String, Object > ();
            map.put("title", getString(R.string.start_now_schedule));
            map.put("action", Integer.valueOf(2));
            funcs.add(map);
        }
        else if (aTask.mStatus == 1)
        {
            Map < String, Object > map = new HashMap < String, Object > ();
            map.put("title", getString(R.string.stop_schedule));
            map.put("action", Integer.valueOf(1));
            funcs.add(map);
        }
        else if (aTask.mStatus == 8)
        {
            Map < String, Object > map = new HashMap < String, Object > ();
            map.put("title", getString(R.string.start_now_schedule));
            map.put("action", Integer.valueOf(2));
            funcs.add(map);
        }
        else if (aTask.mStatus == 9)
        {
            Map < String, Object > map = new HashMap < String, Object > ();
            map.put("title", getString(R.string.start_schedule));
            map.put("action", Integer.valueOf(2));
            funcs.add(map);
        }
        else if (aTask.mStatus == 2)
        {
            // Reply collection is offered for status 2 only while replies are not yet being
            // collected and the write SMS permission flag is set. Status 4 needs only the flag.
            if (!aTask.mGetReplies && MyApp.has_write_sms_permission)
            {
                Map < String, Object > map = new HashMap < String, Object > ();
                map.put("title", getString(R.string.schedule_action_getreply));
                map.put("action", Integer.valueOf(4));
                funcs.add(map);
            }
        }
        else if (aTask.mStatus == 4)
        {
            if (MyApp.has_write_sms_permission)
            {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", getString(R.string.schedule_action_getreply));
                map.put("action", Integer.valueOf(4));
                funcs.add(map);
            }

        }
        else if (aTask.mStatus == -1)
        {
            Map < String, Object > map = new HashMap < String, Object > ();
            map.put("title", getString(R.string.start_schedule));
            map.put("action", Integer.valueOf(2));
            funcs.add(map);
        }

        // Delete is appended for every status, so the menu always has at least one entry.
        Map < String, Object > map = new HashMap < String, Object > ();
        map.put("title", getString(R.string.delete_schedule));
        map.put("action", Integer.valueOf(5));
        funcs.add(map);

        builder.setView(mListView);

        builder.setTitle(aTask.mTaskName);
        final Dialog aDialog = builder.create();

        // Rows use single_listitem with only the title bound; the action code stays in each map.
        SimpleAdapter aSubAdapter = new SimpleAdapter(ScheduleListActivity.this, funcs, R.layout.single_listitem, new String[]{"title"}, new int[]{R.id.title});

        mListView.setAdapter(aSubAdapter);

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // This list has no header, so the position maps straight to the funcs entry.
                HashMap<String, Object> aItem = (HashMap<String, Object>) mListView.getItemAtPosition(position);

                int action = ((Integer)aItem.get("action")).intValue();
                ExcelSMSDBHelper aDBHelper = ExcelSMSDBHelper.Shared(ScheduleListActivity.this);

                if (action == 1)
                {
                    // Stopping only writes status 9 to the stored task.
                    aTask.mStatus = 9;
                    aDBHelper.updateTask(aTask);
                }
                else if (action == 2)
                {
                    // Starting writes status 1 first. It then arms an alarm to
                    // SendSMSAlarmReceiver with the task id and, when the task name parses through
                    // getTemplateName, the template name.
                    aTask.mStatus = 1;
                    aDBHelper.updateTask(aTask);

                    AlarmManager alarmMgr = (AlarmManager) ScheduleListActivity.this.getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(ScheduleListActivity.this, SendSMSAlarmReceiver.class);
                    intent.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
                    intent.putExtra("taskid", aTask.mTaskId);
                    String templateName = getTemplateName(ScheduleListActivity.this, aTask.mTaskName);
                    if (templateName != null) intent.putExtra("templatename", templateName);

                    // The request code is the task id, as in syncAutoSMS. The intent names a
                    // different receiver class from the reply alarm, so the two PendingIntents for
                    // one task stay distinct.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(ScheduleListActivity.this, (int) aTask.mTaskId, intent, PendingIntent.FLAG_IMMUTABLE);

                    Calendar cal = Calendar.getInstance();
                    Calendar now = Calendar.getInstance();
                    // As in syncAutoSMS, diff is near zero, so it is raised to 1000 and the send
                    // alarm fires about one second from now.
                    long diff = now.getTimeInMillis() - cal.getTimeInMillis();
                    if  (diff<1000)
                    {
                        diff = 1000;
                    }
                    Log.d("ExcelSMS", "start at " + now.getTime());

                    cal.add(Calendar.MILLISECOND, (int)diff);

                    AlarmUtil.setAlarm(alarmMgr, cal, alarmIntent);
                }
                else if (action == 4)
                {
                    // Reply collection stores status 2 with mGetReplies true, a zero wait and the
                    // current time as reply start, all before the alarm is armed.
                    aTask.mStatus = 2;
                    aTask.mGetReplies = true;
                    aTask.mMinutesWaitForReply = 0;
                    aTask.mReplyStart = new Date();
                    aDBHelper.updateTask(aTask);

                    AlarmManager alarmMgr = (AlarmManager) ScheduleListActivity.this.getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(ScheduleListActivity.this, GetSMSReplyAlarmReceiver.class);
                    intent.setAction("com.quasavo.excelsms.service.getreply.ALARM");
                    intent.putExtra("taskid", aTask.mTaskId);
                    String templateName = getTemplateName(ScheduleListActivity.this, aTask.mTaskName);
                    if (templateName != null) intent.putExtra("templatename", templateName);

                    PendingIntent alarmIntent = PendingIntent.getBroadcast(ScheduleListActivity.this, (int) aTask.mTaskId, intent, PendingIntent.FLAG_IMMUTABLE);

                    Calendar cal = Calendar.getInstance();
                    Calendar now = Calendar.getInstance();
                    // now is moved to the reply start's year, month, day, hour and minute, keeping
                    // its own seconds; Date.getYear counts from 1900, hence the addition. Because
                    // mReplyStart was just set to the present, diff is almost always below 1000
                    // and becomes 1000.
                    now.set(1900 + aTask.mReplyStart.getYear(), aTask.mReplyStart.getMonth(), aTask.mReplyStart.getDate(), aTask.mReplyStart.getHours(), aTask.mReplyStart.getMinutes());
                    long diff = now.getTimeInMillis() - cal.getTimeInMillis();
                    if  (diff<1000)
                    {
                        diff = 1000;
                    }
                    Log.d("ExcelSMS Get Reply", "start at " + now.getTime());

                    cal.add(Calendar.MILLISECOND, (int)diff);

                    AlarmUtil.setAlarm(alarmMgr, cal, alarmIntent);
                }
                else if (action == 5)
                {

                    // Drops the id from the selection as well, so the header count and the delete
                    // and email buttons stay right.
                    aDBHelper.deleteTask((ScheduleObject)aTask);
                    mSelectedSchedule.remove(aTask.mTaskId);
                }

                // Every action refreshes the list and closes the menu, whether or not it changed
                // anything.
                refreshList();
                mAdapter.notifyDataSetChanged();

                aDialog.cancel();

            }
        });

        aDialog.show();
    }

    /**
     * Returns true only if every character passes Character.isDigit, which also accepts non-ASCII
     * digits. An empty string passes because the loop never runs, and a null argument throws.
     */
    public static Boolean isDigit(String strNum) {
        char[] charArray = strNum.toCharArray();
        for(char c : charArray){
            if(!Character.isDigit(c)){
                return false;
            }
        }
        return true;
    }

    // The template name is the part right before the last five numeric parts of the file name.
    public static String getTemplateName(Context context, String s)
    {
        // Returns null unless the name, ignoring case, starts with the configured auto-SMS prefix
        // plus a hyphen and ends in .xls or .xlsx. Example with prefix auto:
        // auto-promo-1-2-3-4-5.xls loses .xls and splits into seven parts, the last five are
        // digits, and promo is returned in lower case.
        String prefix = AppSharedPrefs.getAutoSMSFileNamePrefix(context);
        prefix += "-";

        String lowerFilename = s.toLowerCase();

        if (!lowerFilename.startsWith(prefix.toLowerCase())) return null;
        if (!(lowerFilename.endsWith(".xls") || lowerFilename.endsWith(".xlsx"))) return null;

        // ext is the extension length to strip: 4 for .xls, 5 for .xlsx.
        int ext = 4;
        if (lowerFilename.endsWith(".xlsx")) ext = 5;

        String rest = lowerFilename.substring(0, lowerFilename.length() - ext);

        String[] comps = rest.split("[-]");

        // Six parts are needed for the leading prefix part plus five numeric parts.
        if (comps.length < 6) return null;

        if (!isDigit(comps[comps.length - 5])) return null;
        if (!isDigit(comps[comps.length - 4])) return null;
        if (!isDigit(comps[comps.length - 3])) return null;
        if (!isDigit(comps[comps.length - 2])) return null;
        if (!isDigit(comps[comps.length - 1])) return null;

        // With exactly six parts, such as auto-1-2-3-4-5.xls, the slot before the numbers is the
        // prefix itself and null is returned. With more parts, the one just before the numeric run
        // is returned, and any parts between it and the prefix are dropped.
        if (comps.length > 6) return comps[comps.length - 6];

        return null;
    }

}
