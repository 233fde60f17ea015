/*
 * Tests the Schedule tab of MainNewActivity against tasks written straight into the database with
 * ScheduleTest.task. The tests cover the list's rows and status text and its refresh on an
 * "ExcelSMSSendTask_Status" broadcast, emailing and deleting selected tasks, and the long-press
 * menu. That menu starts, stops and deletes a task, arming or dropping its SendSMSAlarmReceiver
 * alarm. setUp resets shared state through ScheduleTest.fresh, and each test stores its tasks
 * before openTab so the list loads them. scheduleTab and the static longPress are also used by
 * ScheduleTest.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.quasavo.excelsms.fragments.ScheduleListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The Schedule tab (tab 3 of MainNewActivity): the task list, selection, long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListTest {
    private Application app;
    /**
     * main, tab and list are set only by openTab and stay null until a test calls it.
     */
    private MainNewActivity main;
    private View tab;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = ScheduleTest.fresh();
    }

    private void openTab() {
        // The launcher is built after the tasks exist. The first test shows that a later database
        // change does not reach the list until the status broadcast arrives.
        main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        tab = scheduleTab(main);
        list = tab.findViewById(R.id.listview);
    }

    // Opens the launcher's Schedule tab and returns its view.
    static View scheduleTab(MainNewActivity main) {
        // radio3 selects the Schedule tab, and idle runs the queued work so the fragment is
        // attached before the fragment list is searched.
        main.findViewById(R.id.radio3).performClick();
        idle();
        View tab = null;
        // The view of the last ScheduleListFragment found is returned; it is null if none is
        // attached.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof ScheduleListFragment) {
                tab = f.getView();
            }
        }
        return tab;
    }

    private int position(String title) {
        // The search starts at 1 because position 0 is the top bar. It has no bound, so the title
        // must be in the list.
        int i = 1;
        while (!title.equals(row(i).get("title"))) i++;
        return i;
    }

    private HashMap<String, Object> row(int position) {
        // Each row is a HashMap keyed by "title", "status" and other fields; the cast is
        // unchecked.
        return (HashMap<String, Object>) list.getAdapter().getItem(position);
    }

    @Test
    public void listShowsTasksAndRefreshesOnStatusBroadcast() {
        ScheduleObject task = ScheduleTest.task("list.xls", 0);
        openTab();
        assertEquals(2, list.getAdapter().getCount()); // the top bar and one task
        assertEquals("list.xls", row(1).get("title"));
        assertEquals(app.getString(R.string.schedule_status_ready), row(1).get("status"));

        // Status 2 with two sends succeeded is stored, but the next assertion shows that the row
        // still reads ready until the broadcast makes the tab reload.
        task.mStatus = 2;
        task.mSentSucceed = 2;
        ExcelSMSDBHelper.Shared(app).updateTaskStatus(task);
        assertEquals(app.getString(R.string.schedule_status_ready), row(1).get("status"));
        app.sendOrderedBroadcast(new Intent("ExcelSMSSendTask_Status"), null);
        idle();
        // After the broadcast and idle, status 2 shows as schedule_status_sent.
        assertEquals(app.getString(R.string.schedule_status_sent), row(1).get("status"));
    }

    @Test
    public void selectedTasksAreEmailedAndDeleted() {
        // Only a has a result file, so selecting a and b should yield three attachments: a's
        // result plus the source files of a and b. c stays unselected.
        ScheduleObject a = ScheduleTest.task("a.xls", 2);
        a.mSMSResultFilePath = "/x/a_result.xls";
        ExcelSMSDBHelper.Shared(app).updateTaskStatus(a);
        ScheduleTest.task("b.xls", 0);
        ScheduleTest.task("c.xls", 0);
        openTab();
        shadowOf(list).performItemClick(position("a.xls"));
        shadowOf(list).performItemClick(position("b.xls"));
        View email = tab.findViewById(R.id.SendEmailAllButton);
        assertEquals(View.VISIBLE, email.getVisibility());

        email.performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The three entries come from a_result.xls, /a.xls and /b.xls; the containment check below
        // does not depend on their order.
        assertEquals(3, files.size());
        String paths = files.toString();
        assertTrue(paths, paths.contains("a_result.xls") && paths.contains("/a.xls") && paths.contains("/b.xls"));

        // Delete asks for confirmation; after the positive button and idle, only the unselected c
        // remains in the database and in row 1.
        tab.findViewById(R.id.DeleteAllButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<ScheduleObject> left = ExcelSMSDBHelper.Shared(app).fetchAllTasks();
        assertEquals(1, left.size());
        assertEquals("c.xls", left.get(0).mTaskName);
        assertEquals("c.xls", row(1).get("title"));
        // With the selection gone, the email button is hidden again.
        assertEquals(View.GONE, email.getVisibility());
    }

    // Ready → start now (1, alarm) → stop (9) → start (1, alarm) → delete.
    @Test
    public void longPressStartsStopsAndDeletes() {
        ScheduleObject task = ScheduleTest.task("list.xls", 0);
        openTab();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The same menu entry, index 0, toggles the task: ready to started (1, one alarm), started
        // to stopped (9, none), then back to started.
        int[] statuses = {1, 9, 1};
        for (int status : statuses) {
            longPress(0);
            assertEquals(status, ExcelSMSDBHelper.Shared(app).getTaskStatus(task.mTaskId));
            List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
            assertEquals(status == 1 ? 1 : 0, alarms.size());
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                assertEquals(SendSMSAlarmReceiver.class.getName(), intent.getComponent().getClassName());
                assertEquals(task.mTaskId, intent.getLongExtra("taskid", -1));
                // A trigger under 2000 ms from now shows that the start is immediate.
                assertTrue(alarm.triggerAtTime - System.currentTimeMillis() < 2000);
                // Each checked alarm is cancelled so the next round's alarm count starts at zero.
                am.cancel(alarm.operation);
            }
        }
        // Index 1 is delete; afterwards the list holds only the top bar, a count of 1.
        longPress(1);
        assertTrue(ExcelSMSDBHelper.Shared(app).fetchAllTasks().isEmpty());
        assertEquals(1, list.getAdapter().getCount());
    }

    private void longPress(int action) {
        longPress(list, action);
    }

    // Long-presses the first task of the Schedule tab's list and picks the menu's action at `action`.
    static void longPress(ListView list, int action) {
        // The listener is called directly with position 1, the first task after the top bar, and a
        // null view; the menu is the latest dialog's list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ListView menu = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        shadowOf(menu).performItemClick(action);
        idle();
    }
}
