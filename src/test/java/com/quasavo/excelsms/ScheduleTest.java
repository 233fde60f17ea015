/*
 * End-to-end tests of scheduled sending under Robolectric. fresh resets the databases, the group
 * messages, permissions, the radio and the "sms" content provider before each test. schedule
 * drives EditScheduleActivity through its row dialogs and returns the SendSMSAlarmReceiver alarm
 * it armed. run fires an alarm, builds the service the receiver started and loops until the
 * service stops itself. Each loop answers a captured SMS with a RESULT_OK sent intent and records
 * "number:text" into sent. Tests then check the task row, result and reply sheets read back by
 * rows, and any follow-up alarms.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.intentOf;
import static com.quasavo.excelsms.TestPhone.nextAlarm;
import static com.quasavo.excelsms.TestPhone.onlyTask;
import static com.quasavo.excelsms.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

/**
 * Schedules: made on EditScheduleActivity from a send tab, sent by SendSMSAlarmReceiver →
 * SendSMSService, replies read by GetSMSReplyAlarmReceiver → GetSMSReplyService.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * run interrupts only threads whose class name equals this nested-class name and that sit in
     * TIMED_WAITING, so the name must match the service's thread class exactly.
     */
    static final String SEND_THREAD = "com.quasavo.excelsms.SendSMSService$SendInBackGroundThread$SendThread";
    private Application app;
    /**
     * run appends to sent in send order; JUnit makes a new instance per test, so the list starts
     * empty each time.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * When set, afterEachSend runs after a message is captured and before its sent result is
     * reported; it stays null unless a test sets it.
     */
    private Runnable afterEachSend;

    @Before
    public void setUp() throws Exception {
        app = fresh();
    }

    // A phone that can text, with the SMS provider stand-in, and the app's statics started afresh.
    static Application fresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPhone.resetDbs();
        // An empty group list keeps messages imported by an earlier test out of this one.
        MyApp.setGroupMessages(new ArrayList<RawGroupSMSObject>());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        // The telephony-messaging feature is declared alongside the granted permissions so the app
        // sees a phone that can text.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        TestPhone.radio();
        // A capture left over from an earlier test would be counted by run as a new send, so it is
        // cleared first.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
        // The Lite allowance that MainNewActivity's first launch stores.
        AppSharedPrefs.setSuccessSMSLimit(app, 1000);
        return app;
    }

    @Test
    public void scheduleFromImportTab() throws Exception {
        writeSheet("list.xls");
        MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listview);
        TestPhone.chooseFromExportFolder(list, "list.xls");
        // The sheet's single Message block becomes one group message; the wait also needs the
        // loading dialog closed before item 7 is clicked.
        waitFor(() -> MyApp.getGroupMessages().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());

        shadowOf(list).performItemClick(7);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditScheduleActivity.class.getName(), intent.getComponent().getClassName());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 30);
        // start is cloned because Calendar is mutable; adding 7 days to start itself would move
        // both dates.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 7);
        // Rows of the schedule list: 2 start date, 3 start time (set to 10:30 in its dialog), 4
        // frequency, and 5 end date.
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(intent, s -> {
            pickDate(s, 2, start);
            shadowOf((ListView) s.findViewById(R.id.list)).performItemClick(3);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TimePicker) d.findViewById(R.id.timepicker01)).setHour(10);
            ((TimePicker) d.findViewById(R.id.timepicker01)).setMinute(30);
            ok(d);
            pickFromList(s, 4, 1); // daily
            pickDate(s, 5, end);
        });

        ScheduleObject task = onlyTask();
        assertEquals("list.xls", task.mTaskName);
        assertEquals(new File(folder(), "list.xls").getAbsolutePath(), task.mSMSSourceFilePath);
        // The two recipients give a total of 2 messages, and status 0 is the ready state.
        assertEquals(2, task.mTotalMessages);
        assertEquals(0, task.mStatus);
        assertEquals(ScheduleObject.RecurrenceFrequencyDaily, task.mFrequency);
        assertEquals(task.mTaskId, intentOf(alarm).getLongExtra("taskid", -1));
        // Dividing by 60000 compares whole minutes; for example, 10:30:41 and 10:30:00 both give
        // the same quotient, so the seconds in start do not matter.
        assertEquals(start.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
    }

    // Daily repeat and replies after 30 minutes: the run sends the file, writes its result, ends
    // in status 2, arms the reply alarm and a new task for tomorrow.
    @Test
    public void alarmSendsTaskFile() throws Exception {
        writeSheet("list.xls");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 7);
        // Row 8 turns replies on and row 9 picks the first delay, which the reply-alarm check
        // below shows to be 30 minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(importTab("list.xls"), s -> {
            pickFromList(s, 4, 1); // daily
            pickDate(s, 5, end);
            pickFromList(s, 8, 1); // get replies: yes
            pickFromList(s, 9, 0); // after 30 minutes
        });
        ScheduleObject task = onlyTask();

        // Two send results are expected, one per recipient.
        runSend(alarm, 2);

        assertEquals(List.of("5551001:Hi Ann", "5551002:Hi Bob"), sent);
        // The latest wake lock must be released once the service has stopped.
        assertFalse("wake lock held while sending, then let go", ShadowPowerManager.getLatestWakeLock().isHeld());
        ScheduleObject done = ExcelSMSDBHelper.Shared(app).fetchTask(task.mTaskId);
        assertEquals(2, done.mStatus);
        assertEquals(2, done.mSentSucceed);
        File result = new File(folder(), "list_result.xls");
        assertEquals(result.getAbsolutePath(), done.mSMSResultFilePath);
        List<String> rows = rows(result);
        // The header is row 4 of the result sheet; its first 37 characters are Mobile(6) + Name(4)
        // + SIM(3) + PreMessage(10) + SendResult(10) plus four separators: 33 + 4 = 37.
        assertEquals("Mobile|Name|SIM|PreMessage|SendResult", rows.get(4).substring(0, 37));
        // Each recipient row carries SIM 1, an empty PreMessage and OK, followed by further cells.
        assertTrue(rows.get(5), rows.get(5).startsWith("5551001|Ann|1||OK|"));
        assertTrue(rows.get(6), rows.get(6).startsWith("5551002|Bob|1||OK|"));

        ShadowAlarmManager.ScheduledAlarm reply = nextAlarm(GetSMSReplyAlarmReceiver.class);
        assertEquals(task.mTaskId, intentOf(reply).getLongExtra("taskid", -1));
        // The trigger time minus now, in minutes and rounded, must be 30, so a second or two of
        // drift does not fail the check.
        assertEquals(30, Math.round((reply.triggerAtTime - System.currentTimeMillis()) / 60000.0));

        List<ScheduleObject> tasks = ExcelSMSDBHelper.Shared(app).fetchAllTasks();
        assertEquals(2, tasks.size());
        // The follow-up task is the one whose id differs, so the check does not rely on the order
        // fetchAllTasks returns.
        ScheduleObject next = tasks.get(0).mTaskId == task.mTaskId ? tasks.get(1) : tasks.get(0);
        assertEquals(0, next.mStatus);
        ShadowAlarmManager.ScheduledAlarm repeat = nextAlarm(SendSMSAlarmReceiver.class);
        assertEquals(next.mTaskId, intentOf(repeat).getLongExtra("taskid", -1));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(task.getNextStartDateTime());
        tomorrow.add(Calendar.DATE, 1);
        // The repeat alarm must fall one day after the original task's next start, compared to the
        // minute.
        assertEquals(tomorrow.getTimeInMillis() / 60000, repeat.triggerAtTime / 60000);
    }

    // A second Message block in a csv file starts a group with its own message.
    @Test
    public void alarmSendsEachCsvBlockItsOwnMessage() throws Exception {
        // The csv has two Message blocks, each followed by its own header row; the second block's
        // template applies to Bob and Cy.
        java.nio.file.Files.write(new File(folder(), "two.csv").toPath(), ("Message,Hi {Name}\nMobile,Name\n5551001,Ann\n"
                + "Message,Bye {Name}\nMobile,Name\n5551002,Bob\n5551003,Cy\n").getBytes());

        // Three send results are expected, one for each of the three recipients across both
        // blocks.
        runSend(schedule(importTab("two.csv"), s -> { }), 3);

        assertEquals(List.of("5551001:Hi Ann", "5551002:Bye Bob", "5551003:Bye Cy"), sent);
    }

    // A start more than 24 days away is armed for that day, not for some other time.
    @Test
    public void startMonthsAwayIsArmedForThatDay() throws Exception {
        writeSheet("list.xls");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 60);
        // Only the start date is set; DAY_OF_YEAR is compared because the time of day is left as
        // the screen chose it.
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(importTab("list.xls"), s -> pickDate(s, 2, start));
        Calendar armed = Calendar.getInstance();
        armed.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(start.get(Calendar.DAY_OF_YEAR), armed.get(Calendar.DAY_OF_YEAR));
    }

    // A sender interrupted while it waits for the send lock still holds it once it goes on.
    @Test
    public void interruptedWaitStillTakesTheSendLock() {
        AccessSemaphore lock = new AccessSemaphore();
        // The flag is set before beginAccess so that its wait starts interrupted.
        Thread.currentThread().interrupt();
        lock.beginAccess();
        lock.endAccess();
        // Thread.interrupted clears the flag, so the second beginAccess runs without an interrupt.
        Thread.interrupted();
        lock.beginAccess();
        // canAccess false shows that the lock is held after the second beginAccess.
        assertFalse(lock.canAccess());
        // The lock is released before the test ends, so later tests find it free.
        lock.endAccess();
    }

    // The first inbox reply from each number after its send is matched; sent-box copies are not.
    @Test
    public void replyAlarmMatchesFirstReplyPerNumber() throws Exception {
        writeSheet("list.xls");
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(importTab("list.xls"), s -> {
            pickFromList(s, 8, 1);
            pickFromList(s, 9, 0);
        });
        long taskId = onlyTask().mTaskId;
        runSend(alarm, 2);
        long now = System.currentTimeMillis();
        // The dashed "555-1001" reply, one minute after the send, is expected to match recipient
        // 5551001. The "No" a minute later from the same number is the second reply and is
        // expected to be ignored.
        inbox("555-1001", "Yes please", now + 60000);
        inbox("5551001", "No", now + 120000);

        // The reply service stores no send results, so 0 is passed and the loop only waits for the
        // service to stop itself.
        run(nextAlarm(GetSMSReplyAlarmReceiver.class), GetSMSReplyService.class, 0);

        ScheduleObject task = ExcelSMSDBHelper.Shared(app).fetchTask(taskId);
        // Status 4 follows the reply run; only Ann replied, so the reply count is 1.
        assertEquals(4, task.mStatus);
        assertEquals(1, task.mTotalReplies);
        File reply = new File(folder(), "list_reply.xls");
        assertEquals(reply.getAbsolutePath(), task.mSMSReplyFilePath);
        List<String> rows = rows(reply);
        assertTrue(rows.get(2), rows.get(2).endsWith("|ReplyTime|ReplyMessage"));
        assertTrue(rows.get(3), rows.get(3).startsWith("5551001|Ann|OK|") && rows.get(3).endsWith("|Yes please"));
        // Bob's row must carry neither of Ann's replies.
        assertTrue(rows.get(4), rows.get(4).startsWith("5551002|Bob|OK|") && !rows.get(4).contains("Yes")
                && !rows.get(4).endsWith("No"));
    }

    // Outside the send window of EditTimeRangeActivity (today switched off) nothing is sent: the
    // task goes back to ready with its alarm at the next window's start.
    @Test
    public void sendWindowReschedules() throws Exception {
        EditTimeRangeActivity range = Robolectric.buildActivity(EditTimeRangeActivity.class).setup().get();
        ((CheckBox) range.findViewById(R.id.checkbox_enable_timerange)).setChecked(true);
        // The array is in Calendar order, Sunday first, so DAY_OF_WEEK minus 1 is the index. For
        // example, Monday is 2, which gives index 1, checkbox_monday; unchecking it takes today
        // out of the window.
        int[] days = {R.id.checkbox_sunday, R.id.checkbox_monday, R.id.checkbox_tuesday, R.id.checkbox_wednesday,
                R.id.checkbox_thursday, R.id.checkbox_friday, R.id.checkbox_saturday};
        ((CheckBox) range.findViewById(days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1])).setChecked(false);
        ((Spinner) range.findViewById(R.id.spinner_time_range_start_1)).setSelection(8); // 09:00
        ((Spinner) range.findViewById(R.id.spinner_time_range_end_1)).setSelection(10);
        ((Spinner) range.findViewById(R.id.spinner_time_range_start_2)).setSelection(12);
        ((Spinner) range.findViewById(R.id.spinner_time_range_end_2)).setSelection(16);
        range.findViewById(R.id.save).performClick();
        // Saving finishes the range screen, which shows the window was stored before the task is
        // scheduled.
        assertTrue(range.isFinishing());
        writeSheet("list.xls");
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(importTab("list.xls"), s -> { });

        // Nothing is sent outside the window, so no results are awaited.
        runSend(alarm, 0);

        assertTrue(sent.isEmpty());
        ScheduleObject task = onlyTask();
        assertEquals(0, task.mStatus);
        // The expected next start is tomorrow at 09:00:00, since only today's box is unchecked.
        // The alarm is compared in whole seconds and the task's start in whole minutes, because
        // the milliseconds are not set.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 9);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        assertEquals(next.getTimeInMillis() / 1000, nextAlarm(SendSMSAlarmReceiver.class).triggerAtTime / 1000);
        assertEquals(next.getTimeInMillis() / 60000, task.getNextStartDateTime().getTime() / 60000);
    }

    // A task whose file is gone fails (-1 with the reason); the notification the service posts
    // opens the launcher on the Schedule tab.
    @Test
    public void failedTaskNotificationOpensScheduleTab() throws Exception {
        File file = writeSheet("gone.xls");
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(importTab("gone.xls"), s -> { });
        // The sheet is deleted after scheduling, so the task exists but its source file is gone
        // when the alarm runs.
        assertTrue(file.delete());

        runSend(alarm, 0);

        ScheduleObject task = onlyTask();
        assertEquals(-1, task.mStatus);
        assertNotNull(task.mErrorMessage);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        Notification note = notes.get(notes.size() - 1);
        // The launcher is built before the notification is sent, so it is there to receive the new
        // intent.
        ActivityController<MainNewActivity> c = Robolectric.buildActivity(MainNewActivity.class).setup();
        note.contentIntent.send();
        // Sending the content intent records the started activity on the application, and its
        // "tabname" extra names the tab to show.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("schedule", open.getStringExtra("tabname"));
        // Delivering the intent through pause, newIntent and resume reproduces an already-running
        // launcher being brought back.
        c.pause().newIntent(open).resume();
        assertTrue(((RadioButton) c.get().findViewById(R.id.radio3)).isChecked());
        assertEquals(app.getString(R.string.title_schedule_message), c.get().getActionBar().getTitle());
    }

    // A sending task whose heartbeat stopped over 30 minutes ago is marked stopped (9) and re-armed
    // when the launcher resumes; that run saves the rows sent before and leaves the task stopped.
    // Start from the Schedule tab's long-press menu then sends the rows not sent yet.
    @Test
    public void launcherStopsTaskWithDeadHeartbeatAndStartSendsTheRest() throws Exception {
        TestPhone.xls(new File(folder(), "dead.xls"), new Object[][]{{"Message", "Hi {Name}"}, {"To"}, {"Mobile", "Name"},
                {"5551001", "Ann"}, {"5551002", "Bob"}, {"5551003", "Cy"}});
        // The task is stored as sending (status 1) with one send result already recorded and a
        // live heartbeat.
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(app);
        ScheduleObject task = task("dead.xls", 1);
        db.createSendResult(task.mTaskId, 0, 0, -1, null, null, "2026-01-01 10:00:00", null, 1);
        db.startHeartBeat(task.mTaskId);
        SQLiteDatabase raw = app.openOrCreateDatabase("ExcelSMSDB", Context.MODE_PRIVATE, null);
        // The heartbeat is back-dated to now minus 31*60 = 1860 seconds, beyond the 30-minute
        // limit; the column holds seconds, hence the division by 1000.
        raw.execSQL("update sms_task_heartbeat set lastbeatingtime = ?", new Object[]{System.currentTimeMillis() / 1000 - 31 * 60});
        raw.close();

        // Closed before the send runs, as in onScheduleTab.
        Robolectric.buildActivity(MainNewActivity.class).setup().pause().stop().destroy();

        // The launcher's lifecycle has already run, so by now it has marked the task stopped,
        // cleared the heartbeat to -1 and armed an immediate alarm.
        assertEquals(9, db.fetchTask(task.mTaskId).mStatus);
        assertEquals(-1, db.fetchTaskBeatingTime(task.mTaskId));
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(SendSMSAlarmReceiver.class);
        assertEquals(task.mTaskId, intentOf(alarm).getLongExtra("taskid", -1));
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() < 2000);

        // The single stored result is the one awaited; this run writes it to dead_result.xls and
        // sends nothing.
        runSend(alarm, 1);

        assertTrue(sent.isEmpty());
        assertEquals(9, db.fetchTask(task.mTaskId).mStatus);
        String first = rows(new File(folder(), "dead_result.xls")).get(5);
        assertTrue(first, first.matches("5551001\\|Ann\\|1\\|\\|OK\\|.*"));

        // On a stopped task, menu index 0 is Start, which sets status 1 and arms a new send alarm.
        onScheduleTab(list -> ScheduleListTest.longPress(list, 0)); // Start
        assertEquals(1, db.fetchTask(task.mTaskId).mStatus);
        // Three results are awaited: the earlier one plus Bob's and Cy's.
        runSend(nextAlarm(SendSMSAlarmReceiver.class), 3);

        assertEquals(List.of("5551002:Hi Bob", "5551003:Hi Cy"), sent);
        ScheduleObject done = db.fetchTask(task.mTaskId);
        assertEquals(2, done.mStatus);
        assertEquals(3, done.mSentSucceed);
        // The first run's file stays; this run writes the next free name.
        assertEquals(new File(folder(), "dead_1_result.xls").getAbsolutePath(), done.mSMSResultFilePath);
        // Rows 5 to 7 of the new result file hold all three recipients, including the one sent by
        // the first run. For example, r = 0 checks 5551001, then a word, SIM 1, an empty cell and
        // OK.
        List<String> rows = rows(new File(done.mSMSResultFilePath));
        for (int r = 0; r < 3; r++) {
            assertTrue(rows.get(5 + r), rows.get(5 + r).matches("555100" + (r + 1) + "\\|\\w+\\|1\\|\\|OK\\|.*"));
        }
    }

    // Stop pressed while sending (9 stored) ends the run before the next row; the task stays stopped.
    @Test
    public void stopWhileSendingEndsTheRun() throws Exception {
        writeSheet("list.xls");
        ShadowAlarmManager.ScheduledAlarm alarm = schedule(importTab("list.xls"), s -> { });
        ScheduleObject task = onlyTask();
        // After the first capture the hook stores status 9, so the service finds the stop before
        // the next row. That is why only Ann is sent and one result is awaited.
        afterEachSend = () -> {
            ScheduleObject t = ExcelSMSDBHelper.Shared(app).fetchTask(task.mTaskId);
            t.mStatus = 9;
            ExcelSMSDBHelper.Shared(app).updateTask(t);
        };

        runSend(alarm, 1);

        assertEquals(List.of("5551001:Hi Ann"), sent);
        assertEquals(9, ExcelSMSDBHelper.Shared(app).fetchTask(task.mTaskId).mStatus);
    }

    // Start now then Stop on the Schedule tab before the send alarm fires: the alarm sends nothing.
    @Test
    public void stopBeforeTheAlarmSendsNothing() throws Exception {
        writeSheet("list.xls");
        schedule(importTab("list.xls"), s -> { });
        ScheduleObject task = onlyTask();
        // Both presses use index 0: on a ready task it starts the task, on a started one it stops
        // it.
        onScheduleTab(list -> {
            ScheduleListTest.longPress(list, 0); // Start now
            ScheduleListTest.longPress(list, 0); // Stop
        });
        // The alarm armed by Start now is fetched after the stop, and the task must already read
        // 9.
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(SendSMSAlarmReceiver.class);
        assertEquals(9, ExcelSMSDBHelper.Shared(app).fetchTask(task.mTaskId).mStatus);

        // No results are awaited, because a stopped task sends nothing when its alarm fires.
        runSend(alarm, 0);

        assertTrue(sent.isEmpty());
        assertEquals(9, ExcelSMSDBHelper.Shared(app).fetchTask(task.mTaskId).mStatus);
    }

    // ---- helpers ----

    // Runs the steps on the task list of a new launcher's Schedule tab, then closes the launcher:
    // Robolectric hands two quick ordered broadcasts to a receiver as one pending result, so the
    // tab's status receiver would fail a send run.
    private static void onScheduleTab(Consumer<ListView> steps) {
        ActivityController<MainNewActivity> c = Robolectric.buildActivity(MainNewActivity.class).setup();
        steps.accept(ScheduleListTest.scheduleTab(c.get()).findViewById(R.id.listview));
        // The launcher is torn down before any send runs, so its status receiver is gone by then.
        c.pause().stop().destroy();
    }

    /**
     * Inserts a task with the given status whose source is the named file in the export folder.
     * Its start date and time are both now. The id from createTask is stored back on the object
     * for later lookups.
     */
    static ScheduleObject task(String name, int status) {
        ScheduleObject t = new ScheduleObject();
        t.mTaskName = name;
        t.mSMSSourceFilePath = new File(folder(), name).getAbsolutePath();
        t.mStatus = status;
        t.mStartDate = new java.util.Date();
        t.mStartTime = t.mStartDate;
        t.mTaskId = ExcelSMSDBHelper.Shared(RuntimeEnvironment.getApplication()).createTask(t);
        return t;
    }

    // The extras the Import tab's "schedule" row hands EditScheduleActivity (no pause between sends).
    private Intent importTab(String name) {
        return new Intent(app, EditScheduleActivity.class).putExtra("filepath", folder().getAbsolutePath())
                .putExtra("sourcefilename", name).putExtra("totalmessages", 2).putExtra("sendspeed", 0);
    }

    // Sets the screen as given, commits, confirms; returns the send alarm it armed.
    private ShadowAlarmManager.ScheduledAlarm schedule(Intent intent, Consumer<EditScheduleActivity> settings) {
        // settings runs on the created screen before commit; commit raises a confirmation dialog
        // that ok accepts, and the screen must then be finishing.
        EditScheduleActivity s = Robolectric.buildActivity(EditScheduleActivity.class, intent).setup().get();
        settings.accept(s);
        s.findViewById(R.id.commit).performClick();
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(s.isFinishing());
        // The armed SendSMSAlarmReceiver alarm is returned so the caller can fire it with run.
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(SendSMSAlarmReceiver.class);
        assertNotNull(alarm);
        return alarm;
    }

    private static void pickDate(EditScheduleActivity s, int row, Calendar c) {
        shadowOf((ListView) s.findViewById(R.id.list)).performItemClick(row);
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datepicker01)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ok(d);
    }

    /**
     * The positive button is followed by idle so any work it posts has run before the next step.
     */
    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The second item click picks the option directly; unlike pickDate, no confirm button is
     * pressed.
     */
    private static void pickFromList(EditScheduleActivity s, int row, int index) {
        shadowOf((ListView) s.findViewById(R.id.list)).performItemClick(row);
        shadowOf((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(index);
    }

    private void runSend(ShadowAlarmManager.ScheduledAlarm alarm, int results) throws Exception {
        run(alarm, SendSMSService.class, results);
    }

    // Fires the alarm and runs the service it starts until it stops itself. The radio reports
    // each SMS sent; once the task has `results` send results, the SendThread's waits for late
    // reports are cut short.
    private void run(ShadowAlarmManager.ScheduledAlarm alarm, Class<? extends Service> cls, int results) throws Exception {
        // The task id is read before the alarm is sent, so the result count can be checked against
        // that task during the loop.
        assertNotNull(alarm);
        long taskId = intentOf(alarm).getLongExtra("taskid", -1);
        alarm.operation.send();
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The service is built from the intent the receiver started and given one start command,
        // with flags 0 and start id 1.
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // There are at most 3000 passes with a 20 ms sleep each, about a minute plus idle time,
        // before the final assertion fails.
        for (int i = 0; i < 3000 && !shadowOf(service).isStoppedBySelf(); i++) {
            idle();
            ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
            if (p != null) {
                // The capture is cleared before the sent result goes out, so a later message is
                // not mistaken for this one.
                sms.clearLastSentTextMessageParams();
                sent.add(p.getDestinationAddress() + ":" + p.getText());
                if (afterEachSend != null) afterEachSend.run();
                p.getSentIntent().send(app, Activity.RESULT_OK, null);
            } else if (ExcelSMSDBHelper.Shared(app).fetchAllSendResults(taskId).size() >= results) {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getClass().getName().equals(SEND_THREAD) && t.getState() == Thread.State.TIMED_WAITING) {
                        t.interrupt();
                    }
                }
            }
            Thread.sleep(20);
        }
        assertTrue("service ended", shadowOf(service).isStoppedBySelf());
        idle();
    }

    private void inbox(String from, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        v.put("date", date);
        // The insert must return a Uri, which confirms that the provider registered in fresh
        // accepted the row.
        assertNotNull(app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v));
    }

    static File folder() {
        return new File(AppSharedPrefs.getDefaultExportFolder(RuntimeEnvironment.getApplication()));
    }

    // Message, To, the Mobile and Name columns, two recipients.
    static File writeSheet(String name) throws Exception {
        // The layout matches the one in MainActivityTest. The file is returned so a caller can
        // delete it.
        File file = new File(folder(), name);
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            String[][] rows = {{"Message", "Hi {Name}"}, {"To"}, {"Mobile", "Name"}, {"5551001", "Ann"}, {"5551002", "Bob"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        return file;
    }

    // Each row of a written sheet as its cells joined by "|".
    static List<String> rows(File file) throws Exception {
        List<String> out = new ArrayList<>();
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file))) {
            // The sheet's iterator yields only rows that exist, so list indexes count written
            // rows, not sheet row numbers.
            for (Row row : book.getSheetAt(0)) {
                StringBuilder b = new StringBuilder();
                // getLastCellNum is one past the last cell index, so a row holding "Mobile" and
                // "Name" gives c = 0..1 and "Mobile|Name". A missing cell adds an empty field
                // between separators.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    b.append(c == 0 ? "" : "|").append(cell == null ? "" : cell.toString());
                }
                out.add(b.toString());
            }
        }
        return out;
    }
}
