/*
 * Lists saved SMS schedules (tasks read through ExcelSMSDBHelper) in a ListView, lets the user
 * multi-select rows by tapping, and offers per-row actions on long press. The header bar's buttons
 * act on the selection set mSelectedSchedule: they email the tasks' files, delete the tasks or,
 * when nothing is selected, queue an auto SMS task. Starting a task or collecting its replies
 * changes its status in the database and arms an AlarmManager broadcast to a receiver class.
 * refreshList rebuilds the row maps from the database and resets header text and buttons. It runs
 * on resume, after every action and when one of three broadcasts registered in onCreateView
 * arrives; onDestroyView unregisters those receivers.
 */
package com.quasavo.excelsms.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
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

import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.AutoSMSAlarmReceiver;
import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.GetSMSReplyAlarmReceiver;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.ScheduleObject;
import com.quasavo.excelsms.SendSMSAlarmReceiver;
import com.quasavo.excelsms.utils.AlarmUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * onCreateView must run before refreshList, selectAction or any button handler, because they all
 * use mMyData, mSelectedSchedule, mAdapter and the header views that it creates.
 */
public class ScheduleListFragment extends Fragment{
    private static final String ARG = "arg";
    /**
     * Task objects from the last refreshList. It stays null until the first refresh, so the count
     * shown in the header falls back to 0.
     */
    private List <ScheduleObject> mList;
    private ListView mListView;
    private SimpleAdapter mAdapter;
    /**
     * Row maps backing mAdapter. They are cleared and refilled in place by refreshList, so the
     * adapter keeps the same list object and only needs notifyDataSetChanged afterwards.
     */
    private List<Map<String,Object>> mMyData;
    /**
     * Used as a set of selected task ids: only key presence is checked, and the stored value is
     * always true. Entries survive refreshList, so a selection persists across reloads until it is
     * toggled off, deleted or cleared.
     */
    private Map<Long, Boolean> mSelectedSchedule;
    private View mTopbarView;
    private TextView mTopBarMessageTextView;
    private Button mSendEmailAllButton;
    private Button mDeleteAllButton;
    private Button mSyncAutoSMSButton;
    public static final String TAG = "ScheduleListFragment";

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so each created view holds
     * exactly one registration of each receiver.
     */
    private BroadcastReceiver mBroadcast;
    private BroadcastReceiver mAutoSMSStartBroadcast;
    private BroadcastReceiver mAutoSMSEndBroadcast;

    public ScheduleListFragment () {
    }

    /**
     * Stores s in the arguments bundle under ARG; the framework keeps those arguments when it
     * recreates the fragment through the no-arg constructor.
     */
    public static ScheduleListFragment newInstance(String s) {
        ScheduleListFragment F = new ScheduleListFragment();

        Bundle b = new Bundle();
        b.putString(ARG, s);

        F.setArguments(b);

        return F;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_schedulelist, container, false);

        // Fresh selection and row containers are made per view creation, so recreating the view
        // drops any previous selection.
        mSelectedSchedule = new HashMap<Long,Boolean>();
        mMyData = new ArrayList<Map<String, Object>>();
        // The six keys map in order onto the six TextViews of schedule_listitem. "statusvalue" and
        // "taskid" are also stored in each row map but are only read by code, never shown.
        mAdapter = new SimpleAdapter(getActivity(), mMyData, R.layout.schedule_listitem,
            new String[] { "title", "status", "progress", "startdate", "starttime", "message"},
            new int[] { R.id.title, R.id.status, R.id.progress, R.id.startdate, R.id.starttime, R.id.message }) {

            // Recolours each row after SimpleAdapter has bound its text, using the row's raw
            // status and whether its task id is selected.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(R.id.status);
                // The cast holds because refreshList only ever adds HashMap instances to mMyData.
                HashMap<String, Object> h1 = (HashMap<String, Object>)mMyData.get(position);
                int status = (Integer)h1.get("statusvalue");
                long taskid = (Long)h1.get("taskid");
                Boolean selected;
                // A row counts as selected when its id is a key in mSelectedSchedule, whatever the
                // stored value.
                if (mSelectedSchedule.get(taskid) != null)
                    selected=true;
                else
                    selected=false;

                // Status text is red for -1, 1, 8 and 9, uses color_sent for 2 and 4, and
                // color_primary for any other value such as 0.
                if (status == -1 || status == 1 || status == 9 || status == 8)
                    text.setTextColor(Color.RED);
                else if (status == 2 || status == 4)
                    text.setTextColor(getResources().getColor(R.color.color_sent));
                else
                    text.setTextColor(getResources().getColor(R.color.color_primary));

                // Title
                text = (TextView)view.findViewById(R.id.title);
                // Title, progress, start date and start time use the darker text_primary on
                // selected rows and text_primary_light otherwise; the status and message fields
                // are not affected.
                if (selected)
                    text.setTextColor(getResources().getColor(R.color.text_primary));
                else
                    text.setTextColor(getResources().getColor(R.color.text_primary_light));

                // Progress
                text = (TextView)view.findViewById(R.id.progress);
                if (selected)
                    text.setTextColor(getResources().getColor(R.color.text_primary));
                else
                    text.setTextColor(getResources().getColor(R.color.text_primary_light));

                // Start Date
                text = (TextView)view.findViewById(R.id.startdate);
                if (selected)
                    text.setTextColor(getResources().getColor(R.color.text_primary));
                else
                    text.setTextColor(getResources().getColor(R.color.text_primary_light));

                // Start Time
                text = (TextView)view.findViewById(R.id.starttime);
                if (selected)
                    text.setTextColor(getResources().getColor(R.color.text_primary));
                else
                    text.setTextColor(getResources().getColor(R.color.text_primary_light));

                return view;
            }

        };

        mListView = (ListView)v.findViewById(R.id.listview);
        LayoutInflater li =	(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The buttons live in a header row, so the header occupies list position 0 and the data
        // rows are shifted by one in the click callbacks.
        mTopbarView = li.inflate(R.layout.topbar_buttons, null, false);
        mListView.addHeaderView(mTopbarView);

        mTopBarMessageTextView = (TextView)mTopbarView.findViewById(R.id.message);

        mDeleteAllButton = (Button)mTopbarView.findViewById(R.id.DeleteAllButton);
        // Delete and email start hidden and only appear once at least one row is selected.
        mDeleteAllButton.setVisibility(Button.GONE);
        mDeleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected a click does nothing, so confirmDelete and sendEmail
                // always work on a non-empty set.
                if (mSelectedSchedule.size() == 0)
                    return;

                confirmDelete();
            }
        });

        mSendEmailAllButton = (Button)mTopbarView.findViewById(R.id.SendEmailAllButton);
        mSendEmailAllButton.setVisibility(Button.GONE);
        mSendEmailAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedSchedule.size() == 0)
                    return;

                sendEmail();
            }
        });



        mSyncAutoSMSButton = (Button)mTopbarView.findViewById(R.id.SyncAutoSMSButton);
        // INVISIBLE rather than GONE keeps the button's space in the header when auto SMS is off;
        // the same rule is repeated in every place that resets the header.
        if (AppSharedPrefs.getAutoSMSEnabled(getActivity()))
            mSyncAutoSMSButton.setVisibility(View.VISIBLE);
        else
            mSyncAutoSMSButton.setVisibility(View.INVISIBLE);

        mSyncAutoSMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header sync button is ignored while rows are selected, which is also when it
                // is hidden.
                if (mSelectedSchedule.size() > 0)
                    return;

                syncAutoSMS();
            }
        });

        ((Button)v.findViewById(R.id.SyncAutoSMSButtonMain)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main-layout button has no selection check; syncAutoSMS itself returns early
                // when auto SMS is disabled.
                syncAutoSMS();
            }
        });



        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                HashMap <String, Object> h1;
                // getItem goes through the header-wrapping adapter, which returns null for the
                // header row (added without data), so a long press on the header is consumed
                // without action.
                h1 = (HashMap <String, Object>)parent.getAdapter().getItem(position);

                if (h1 == null)
                    return true;

                long taskid = (Long)h1.get("taskid");

                // The task is reloaded from the database by id rather than built from the row map,
                // so selectAction sees current fields; a task deleted meanwhile yields null and
                // shows no menu.
                ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(getActivity());
                ScheduleObject task = dbhelper.fetchTask(taskid);

                if (task != null) {
                    selectAction(task);
                }
                return true;
            }
        });

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                HashMap <String, Object> h1;
                h1 = (HashMap <String, Object>)parent.getAdapter().getItem(position);
                if (h1 == null)
                    return;

                long taskid = (Long)h1.get("taskid");

                // Tapping a row toggles it: an absent id is added and a present id removed, so a
                // second tap deselects.
                boolean isSelected = (mSelectedSchedule.get(taskid) != null);

                if (!isSelected)
                    mSelectedSchedule.put(taskid, true);
                else
                    mSelectedSchedule.remove(taskid);

                // Selection mode shows email and delete and hides sync; leaving it restores the
                // same visibility that onCreateView sets.
                if (mSelectedSchedule.size() > 0) {
                    mSendEmailAllButton.setVisibility(View.VISIBLE);
                    mDeleteAllButton.setVisibility(View.VISIBLE);

                    mSyncAutoSMSButton.setVisibility(View.GONE);
                }
                else {
                    mSendEmailAllButton.setVisibility(View.GONE);
                    mDeleteAllButton.setVisibility(View.GONE);

                    if (AppSharedPrefs.getAutoSMSEnabled(getActivity()))
                        mSyncAutoSMSButton.setVisibility(View.VISIBLE);
                    else
                        mSyncAutoSMSButton.setVisibility(View.INVISIBLE);
                }

                // Example: with 5 tasks and nothing selected the header uses n_schedules with 5;
                // after selecting 2 rows it uses n_schedules_selected with 2.
                if (mSelectedSchedule.size() == 0) {
                    int n=0;
                    if (mList != null)
                        n = mList.size();

                    mTopBarMessageTextView.setText(String.format (getString(R.string.n_schedules), n));
                }
                else
                    mTopBarMessageTextView.setText(String.format (getString(R.string.n_schedules_selected), mSelectedSchedule.size()));

                // Needed so getView runs again and redraws the selected and unselected text
                // colours.
                mAdapter.notifyDataSetChanged();
            }
        });

        // Register broadcast receiver
        mBroadcast = new BroadcastReceiver() {
            // Any status broadcast triggers a full reload from the database; the intent's contents
            // are not read.
            public void onReceive(Context context, Intent intent) {
                // Reload the list if any task status changed
                refreshList();
                mAdapter.notifyDataSetChanged();
            }
        };

        IntentFilter filter = new IntentFilter("ExcelSMSSendTask_Status");
        Context ctx = getActivity();
        // The third argument is a registration flags value passed through unchanged; the same
        // value is used for all three receivers.
        ctx.registerReceiver(mBroadcast, filter, 2);


        // Register AutoSMS Broadcast receiver
        mAutoSMSStartBroadcast = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only shows a toast; the list is reloaded when the matching end broadcast
                // arrives.
                Toast.makeText(context, getString(R.string.autosms_sync_started), Toast.LENGTH_LONG).show();
            }
        };

        IntentFilter filterAutoSMS_Start = new IntentFilter("ExcelSMSAutoSMS_Start");

        ctx.registerReceiver(mAutoSMSStartBroadcast, filterAutoSMS_Start, 2);

        // Register AutoSMS Broadcast receiver
        mAutoSMSEndBroadcast = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshList();
                mAdapter.notifyDataSetChanged();
            }
        };

        IntentFilter filterAutoSMS_End = new IntentFilter("ExcelSMSAutoSMS_End");
        ctx.registerReceiver(mAutoSMSEndBroadcast, filterAutoSMS_End, 2);



        return v;
    }

    void syncAutoSMS() {
        // Does nothing unless auto SMS is enabled in AppSharedPrefs, so both sync buttons are safe
        // to tap when it is off.
        if (!AppSharedPrefs.getAutoSMSEnabled(getActivity()))
            return;

        ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(getActivity());
        // Every existing auto SMS task id is checked, and only those whose status is 0 or 1 are
        // deleted. Tasks in other states stay, so repeated syncs leave at most one new pending
        // task plus older finished ones.
        List<Long> idlist = dbhelper.fetchAllAutoSMSTasks();
        int status = 0;

        // Remove pending auto sms tasks before creating a new one
        for (int n=0; n < idlist.size(); n++) {
            long taskid = idlist.get(n);
            status = dbhelper.getAutoSMSTaskStatus(taskid);
            if (status == 0 || status == 1)
                dbhelper.deleteAutoSMSTask(taskid);
        }

        // A negative id means the new task could not be created; no alarm is armed in that case.
        long taskid = dbhelper.createAutoSMSTask(0);

        if (taskid < 0L)
            return; // Cannot create a new task?

        AlarmManager am = (AlarmManager)getActivity().getSystemService(
                getActivity().ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), AutoSMSAlarmReceiver.class);
        intent.setAction("com.quasavo.excelsms.service.autosms.ALARM");

        intent.putExtra("taskid", taskid);

        Log.d(TAG, "Created autosms task, taskid = " + taskid);

        // The task id is cast to int as the request code, so each task gets its own PendingIntent.
        // If a matching one already exists for that code and action, Android returns it with its
        // original extras.
        PendingIntent pi = PendingIntent.getBroadcast(
                getActivity(), (int)taskid, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        // ms1 and ms2 are both read at nearly the same instant, so their difference is close to 0.
        // Any difference under 1000 ms becomes 100 ms, and the alarm is set about a tenth of a
        // second from now.
        long ms1 = Calendar.getInstance().getTimeInMillis();
        long ms2 = cal.getTimeInMillis();

        long duration = ms1 - ms2;
        if (duration < 1000L)
            duration = 100L; // At least 0.1 second

        cal.add(Calendar.MILLISECOND, (int)duration);

        Log.d(TAG, "Autosms will start at " + cal.getTime());

        // The delay is added to cal as an int of milliseconds, which is enough for this sub-second
        // value.
        AlarmUtil.setAlarm(am, cal, pi);
    }

    void sendEmail() {
        // Shares every file of the selected tasks as one multi-attachment text/plain send intent.
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setType("text/plain");
        // The subject format string receives the device model name.
        i.putExtra(Intent.EXTRA_SUBJECT, String.format (getString(R.string.email_schedules_subject), Build.MODEL));
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_schedules_text) + "\n\n\n\n" + MyApp.appNameEn + " V" + MyApp.appVersion);
        ArrayList<Uri> uris = new ArrayList<Uri>();

        ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(getActivity());
        // Ids whose task no longer exists in the database are skipped, so stale selections add no
        // attachment.
        for (Long taskid:mSelectedSchedule.keySet()) {
            ScheduleObject a_task = dbhelper.fetchTask(taskid);
            if (a_task == null)
                continue;
            if (a_task.mSMSSourceFilePath != null && a_task.mSMSSourceFilePath.length() > 0) {
                File file = new File(a_task.mSMSSourceFilePath);
                Uri uri = Uri.fromFile(file);
                // FileProvider builds a content URI under the authority "<package>.provider";
                // getUriForFile throws IllegalArgumentException for a file outside that provider's
                // configured paths.
                uri = FileProvider.getUriForFile(
                        getActivity().getApplicationContext(),
                        getActivity().getApplicationContext().getPackageName() + ".provider", file);
                uris.add(uri);
            }

            if (a_task.mSMSResultFilePath != null && a_task.mSMSResultFilePath.length() > 0) {
                File file = new File(a_task.mSMSResultFilePath);
                Uri uri = Uri.fromFile(file);
                uri = FileProvider.getUriForFile(
                        getActivity().getApplicationContext(),
                        getActivity().getApplicationContext().getPackageName() + ".provider", file);
                uris.add(uri);
            }

            if (a_task.mSMSReplyFilePath != null && a_task.mSMSReplyFilePath.length() > 0) {
                File file = new File(a_task.mSMSReplyFilePath);
                Uri uri = Uri.fromFile(file);
                uri = FileProvider.getUriForFile(
                        getActivity().getApplicationContext(),
                        getActivity().getApplicationContext().getPackageName() + ".provider", file);
                uris.add(uri);
            }
        }
        // Source, result and reply files are each added only when their path is non-empty, so a
        // task contributes between zero and three attachments.
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


        // When no app handles ACTION_SEND_MULTIPLE a short message tells the user.
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.no_app_to_send_file), Toast.LENGTH_LONG).show();
        }
    }

    void confirmDelete() {
        // The Cancel handler is empty because the dialog closes on any button press without extra
        // code.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        };

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(getActivity());

                // Deletes by id through deleteTask(long), while the per-row menu uses deleteTask
                // with the task object.
                for (Iterator<Long> it = mSelectedSchedule.keySet().iterator(); it.hasNext();) {
                    Long taskid = it.next();
                    dbhelper.deleteTask(taskid.longValue());
                }
                // Clearing before refreshList makes the header return to the plain count and the
                // default button set.
                mSelectedSchedule.clear();

                mSendEmailAllButton.setVisibility(View.GONE);
                mDeleteAllButton.setVisibility(View.GONE);

                if (AppSharedPrefs.getAutoSMSEnabled(getActivity()))
                    mSyncAutoSMSButton.setVisibility(View.VISIBLE);
                else
                    mSyncAutoSMSButton.setVisibility(View.INVISIBLE);

                refreshList();
                mAdapter.notifyDataSetChanged();
            };
        };

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

        String title = getString(R.string.title_schedule_message);

        // The count in the message is taken when the dialog is built; the selection cannot change
        // while the modal dialog is open.
        String msg = String.format (getString(R.string.confirm_delete_schedules), mSelectedSchedule.size());

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel), listener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
	
	/**
	 * Rebuilds every row map from the database and resets the header text and button visibility
	 * from the current selection. Callers must call mAdapter.notifyDataSetChanged afterwards, as
	 * every call site here does.
	 */
	public void refreshList() {
		mMyData.clear();
		
		ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(getActivity());

		// A null result leaves the list empty; the loop condition checks for null on each step.
		mList = dbhelper.fetchAllTasks();

		for (int n=0; mList != null && n < mList.size(); n++) {
			Map <String,Object> map = new HashMap<String,Object>();
			ScheduleObject a_task = mList.get(n);
			map.put("title", a_task.mTaskName);
            map.put("statusvalue", a_task.mStatus);
			map.put("taskid", a_task.mTaskId);
			map.put("status", a_task.getLocalizedStatus(getActivity()));
			map.put("progress", a_task.getLocalizedProgress(getActivity()));
			
			// && binds tighter than ||, so reply date and time are shown for status 4, or for
			// status 2 only when mGetReplies is set; all other rows show the send start.
			if (a_task.mStatus == 2 && a_task.mGetReplies || a_task.mStatus == 4) {
				map.put("startdate", a_task.getLocalizedStartReplyDate(getActivity()));
				map.put("starttime", a_task.getLocalizedStartReplyTime(getActivity()));
			}
			else {
				map.put("startdate", a_task.getLocalizedStartDate(getActivity()));
				map.put("starttime", a_task.getLocalizedStartTime(getActivity()));
			}
		    
			// For statuses 0 and 1 the message combines repeat info (only when both a frequency
			// and an end date exist) with any error text, joined by a comma. Example: repeat info
			// "R" and error "E" give "R,E".
			if (a_task.mStatus == 0 || a_task.mStatus == 1) {
                String msg = "";
                if (a_task.mFrequency != 0 && a_task.mEndDate != null) {
                    msg = getString(R.string.title_repeat) + a_task.getLocalizedFrequency(getActivity())
                            + "  " + getString(R.string.title_endrepeat) + a_task.getLocalizedEndDate(getActivity());
                }
                if (a_task.mErrorMessage != null) {
                    if (msg.length() > 0)
                        msg += ",";
                    msg += a_task.mErrorMessage;
                }
                map.put("message", msg);
            }
			else if (a_task.mStatus == -1)
				map.put("message", a_task.mErrorMessage);
            else if (a_task.mStatus == 9 || a_task.mStatus == 2) {
                // For statuses 9 and 2 the message shows only the result file's last path segment,
                // e.g. "/a/b/report.xlsx" gives "report.xlsx"; a null path leaves it empty after
                // the label.
                String fileName = "";
                if (a_task.mSMSResultFilePath != null) {
                    String[] aList = a_task.mSMSResultFilePath.split("/");
                    if (aList != null && aList.length > 0)
                        fileName = aList[aList.length-1];
                }
                map.put("message", getString(R.string.title_sendreport) + ' ' + fileName);

            }
            else if (a_task.mStatus == 4 && a_task.mSMSReplyFilePath != null) {
                // Status 4 uses the reply file name the same way. Statuses with no branch here,
                // such as 8, get no "message" key, and SimpleAdapter shows empty text for a
                // missing value.
                String fileName = "";
                if (a_task.mSMSReplyFilePath != null) {
                    String[] aList = a_task.mSMSReplyFilePath.split("/");
                    if (aList != null && aList.length > 0)
                        fileName = aList[aList.length-1];
                }
                map.put("message", getString(R.string.title_replyreport) + ' ' + fileName);
            }
			// The row is added at the same index as its task in mList, so list positions (minus
			// the header) line up with mList.
			mMyData.add(map);
		}

        // Same header rules as the row click handler, repeated here so a reload after deletion or
        // broadcast keeps the text and buttons consistent.
        if (mSelectedSchedule.size() == 0) {
            int n=0;
            if (mList != null)
                n = mList.size();

            mTopBarMessageTextView.setText(String.format (getString(R.string.n_schedules), n));
        }
        else
            mTopBarMessageTextView.setText(String.format (getString(R.string.n_schedules_selected), mSelectedSchedule.size()));

        if (mSelectedSchedule.size() > 0) {
            mSendEmailAllButton.setVisibility(View.VISIBLE);
            mDeleteAllButton.setVisibility(View.VISIBLE);

            mSyncAutoSMSButton.setVisibility(View.GONE);
        }
        else {
            mSendEmailAllButton.setVisibility(View.GONE);
            mDeleteAllButton.setVisibility(View.GONE);

            if (AppSharedPrefs.getAutoSMSEnabled(getActivity()))
                mSyncAutoSMSButton.setVisibility(View.VISIBLE);
            else {
                mSyncAutoSMSButton.setVisibility(View.INVISIBLE);
            }
        }
	};
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
	    super.onViewCreated(v, savedInstanceState);

	    Log.d(TAG, "onViewCreated");
	}

	@Override
	public void onPause(){
	    super.onPause();
	    Log.d(TAG, "onPause");
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    Log.d(TAG, "onResume");
	    // Reloading on every resume picks up status changes made while the fragment was not
	    // visible.
	    refreshList();
    	mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * Builds a one-column action dialog whose items depend on the task's status. Delete is always
	 * the last item, so a task can always be removed. Each item carries an "action" code: 1 stop,
	 * 2 start, 4 get reply, 5 delete.
	 */
	public void selectAction(final ScheduleObject a_task){
		String itemTitle;

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

		final ListView listView = new ListView(getActivity());
		
		final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> map;

        // Statuses 0, 8, 9 and -1 offer a start (action 2), status 1 offers stop (action 1), and
        // statuses 2 and 4 may offer get reply (action 4). Any other status shows only delete.
        if (a_task.mStatus == 0) {
            map = new HashMap<String, Object>();
            itemTitle = getString(R.string.start_now_schedule);
            map.put("title",itemTitle);
            map.put("action",2); // Start Now
            data.add(map);
        }
        else if (a_task.mStatus == 1) {
            map = new HashMap<String, Object>();
            itemTitle = getString(R.string.stop_schedule);
            map.put("title",itemTitle);
            map.put("action",1); // Stop
            data.add(map);
        }
        else if (a_task.mStatus == 8) {
            map = new HashMap<String, Object>();
            itemTitle = getString(R.string.start_now_schedule);
            map.put("title",itemTitle);
            map.put("action",2); // Start Now
            data.add(map);
        }
        else if (a_task.mStatus == 9) {
            map = new HashMap<String, Object>();
            itemTitle = getString(R.string.start_schedule);
            map.put("title",itemTitle);
            map.put("action",2); // Start Now
            data.add(map);
        }
        else if (a_task.mStatus == 2) {
            // Show menu for getting reply if necessary
            if (!a_task.mGetReplies) {
                // Get reply is offered only when the app-wide write-SMS permission flag is set,
                // and for status 2 only if replies are not already being collected.
                if (MyApp.has_write_sms_permission) {
                    map = new HashMap<String, Object>();
                    itemTitle = getString(R.string.schedule_action_getreply);
                    map.put("title", itemTitle);
                    map.put("action", 4); // Get reply
                    data.add(map);
                }
            }
        }
        else if (a_task.mStatus == 4) {
            if (MyApp.has_write_sms_permission) {
                map = new HashMap<String, Object>();
                itemTitle = getString(R.string.schedule_action_getreply);
                map.put("title",itemTitle);
                map.put("action",4); // Get reply
                data.add(map);
            }
        }
        else if (a_task.mStatus == -1) {
            map = new HashMap<String, Object>();
            itemTitle = getString(R.string.start_schedule);
            map.put("title",itemTitle);
            map.put("action",2); // Start Now
            data.add(map);
        }
        map = new HashMap<String, Object>();
        itemTitle = getString(R.string.delete_schedule);
        map.put("title",itemTitle);
        map.put("action",5); // Delete
        data.add(map);


		// A plain ListView is used as the dialog body instead of builder items, so its click
		// listener must cancel the dialog itself.
		builder.setView(listView);
		builder.setTitle(a_task.mTaskName);
		
		final Dialog dialog = builder.create();
		
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.single_listitem, new String[]{ "title"},
				new int[] { R.id.title });
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				// The dialog list has no header, so the position maps straight to an entry of
				// data.
				HashMap<String, Object> item = (HashMap<String, Object>) listView.getItemAtPosition(which);
				
				int action = (Integer)(item.get("action"));

                ExcelSMSDBHelper dbhelper = ExcelSMSDBHelper.Shared(getActivity());

                // Stop only writes status 9 to the database; it does not cancel an alarm that was
                // already armed.
                if (action == 1) {
                    a_task.mStatus = 9;

                    dbhelper.updateTask(a_task);
                }
				else if (action == 2) {
					// Start writes status 1 before arming the alarm, so the row already shows the
					// new status when refreshList runs below.
					a_task.mStatus = 1;

					dbhelper.updateTask(a_task);
					
					AlarmManager am = (AlarmManager)getActivity().getSystemService(
							getActivity().ALARM_SERVICE);
					Intent intent = new Intent(getActivity(), SendSMSAlarmReceiver.class);
					intent.setAction("com.quasavo.excelsms.service.sendsms.ALARM");
					
					intent.putExtra("taskid", a_task.mTaskId);

					String name = getTemplateName(getActivity(), a_task.mTaskName);
					if (name != null) {
						intent.putExtra("templatename", name);
					}

					// The template name extra is attached only when the task name matches the auto
					// SMS file pattern checked in getTemplateName.
					PendingIntent pi = PendingIntent.getBroadcast(
							getActivity(), (int)a_task.mTaskId, intent, PendingIntent.FLAG_IMMUTABLE);
					
					Calendar cal = Calendar.getInstance();
					
					Calendar cal_now = Calendar.getInstance();
					
					long ms1=cal_now.getTimeInMillis();
					long ms2=cal.getTimeInMillis();

					// cal and cal_now are both the current time, so the difference is about 0 and
					// is raised to 1000 ms; the send alarm therefore fires about one second after
					// the tap.
					long duration = ms1-ms2;
					if (duration < 1 * 1000L)
						duration = 1 * 1000L; // At least 1 second before going to send sms
					
					Log.d("ExcelSMS", "start at " + cal_now.getTime());

					cal.add(Calendar.MILLISECOND, (int)duration); //milliseconds
					
					AlarmUtil.setAlarm(am, cal, pi);
				}
				else if (action == 4) {
					// Get reply sets status 2 with replies on, no waiting minutes and a reply
					// start of now, then persists this before arming the reply alarm.
					a_task.mStatus = 2;
					a_task.mGetReplies = true;
					a_task.mMinutesWaitForReply = 0;
					a_task.mReplyStart = new Date();
					dbhelper.updateTask(a_task);
					
					AlarmManager am = (AlarmManager)getActivity().getSystemService(
							getActivity().ALARM_SERVICE);
					Intent intent = new Intent(getActivity(), GetSMSReplyAlarmReceiver.class);
					intent.setAction("com.quasavo.excelsms.service.getreply.ALARM");
					
					intent.putExtra("taskid", a_task.mTaskId);

					String name = getTemplateName(getActivity(), a_task.mTaskName);
					if (name != null) {
						intent.putExtra("templatename", name);
					}

					PendingIntent pi = PendingIntent.getBroadcast(
							getActivity(), (int)a_task.mTaskId, intent, PendingIntent.FLAG_IMMUTABLE);
					
					Calendar cal = Calendar.getInstance();
					
					Calendar cal_now = Calendar.getInstance();
					// cal_now takes the reply start's year, month, day, hour and minute (Date
					// years count from 1900), but keeps its own seconds, so it lands within the
					// current minute.
					cal_now.set(a_task.mReplyStart.getYear()+1900, a_task.mReplyStart.getMonth(),
							a_task.mReplyStart.getDate(), a_task.mReplyStart.getHours(), a_task.mReplyStart.getMinutes());

					long ms1=cal_now.getTimeInMillis();
					long ms2=cal.getTimeInMillis();

					// Any difference below one second, including a negative one, becomes 1000 ms,
					// so the reply alarm is never set in the past.
					long duration = ms1-ms2;
					if (duration < 1 * 1000L)
						duration = 1 * 1000L; //1 second before getting reply
					
					Log.d("ExcelSMS Get Reply", "start at " + cal_now.getTime());

					cal.add(Calendar.MILLISECOND, (int)duration); //milliseconds
					
					AlarmUtil.setAlarm(am, cal, pi);
				}
                else if (action == 5) {
                    // The id is also removed from the selection so the header count and the delete
                    // and email buttons stop counting a task that no longer exists.
                    dbhelper.deleteTask(a_task);
                    mSelectedSchedule.remove(a_task.mTaskId);
                }

				// Each action ends with a reload and closes the dialog, so one tap performs
				// exactly one action.
				refreshList();
		    	mAdapter.notifyDataSetChanged();

		    	dialog.cancel();
			}
		});
		
		dialog.show();
    }

    /**
     * Returns true only when every character passes Character.isDigit. An empty string has no
     * characters and returns true, and a null argument throws NullPointerException.
     */
    public static Boolean isDigit(String strNum) {
        boolean ret = true;

        char [] charNum = strNum.toCharArray();
        for (int n=0; n < charNum.length; n++)
            if (!Character.isDigit(charNum[n])) {
                ret = false;
                break;
            }

        return ret;
    }

    // The template name is the part right before the last five numeric parts of the file name
    public static String getTemplateName(Context context, String fileName) {
        String templatename = null;

        // The comparison is case-insensitive: the prefix from AppSharedPrefs plus "-" and the file
        // name are both lower-cased, so any name found is returned in lower case.
        String autoSMSFileNamePrefix = AppSharedPrefs.getAutoSMSFileNamePrefix(context) + "-";
        String fileName2 = fileName.toLowerCase();

        if (fileName2.startsWith(autoSMSFileNamePrefix.toLowerCase()))
            ; // continue
        else
            return templatename;

        boolean excel2003 = false;
        if (fileName2.endsWith(".xls")) // .Excel 2003 format
            excel2003 = true;
        else if (fileName2.endsWith(".xlsx")) // .Excel 2007+ format
            excel2003 = false;
        else
            return templatename;

        // extLength is the length of ".xls" (4) or ".xlsx" (5). It is used to strip the extension
        // and also sets the minimum part count: 6 parts for .xls, 7 for .xlsx.
        int extLength = excel2003 ? 4 : 5;
        String fileexcludeKeyWord = fileName2.substring(0, fileName2.length() - extLength);
        String [] nameList = fileexcludeKeyWord.split("[-]");
        // Example with prefix "auto": "auto-orders-1-2-3-4-5.xlsx" loses ".xlsx" and splits into 7
        // parts, so the check passes and the last five parts are tested.
        if (nameList.length < extLength + 2) {
            return templatename;
        }

        // The last five parts must all be digits. Because isDigit accepts an empty string, an
        // empty part such as one from a double dash also counts.
        int n = nameList.length-5;
        if (isDigit(nameList[n]) && isDigit(nameList[n+1]) && isDigit(nameList[n+2]) && isDigit(nameList[n+3]) && isDigit(nameList[n+4])) {
            // A result needs more than 6 parts. In the example nameList[1] = "orders" is returned,
            // while a 6-part .xls name passes the length check above but returns null here.
            if (nameList.length > 6) {
                templatename = nameList[nameList.length - 6];
            }
        }

        return templatename;
    }
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    Log.d(TAG, "onDestroyView");
        // Each unregister matches one registration in onCreateView. Unregistering a receiver that
        // is not registered throws IllegalArgumentException, so these calls must stay paired with
        // that code.
        getActivity().unregisterReceiver(mBroadcast);
        getActivity().unregisterReceiver(mAutoSMSStartBroadcast);
        getActivity().unregisterReceiver(mAutoSMSEndBroadcast);
	}
	

	
}
