/*
 * Robolectric tests of auto-SMS, from the settings screen through to the result file. Each test
 * writes spreadsheets into the default export folder or under files/cloud. It saves the settings
 * through the real screens, fires the auto-SMS alarm, and runs AutoSMSService until it stops
 * itself. It then checks the tasks, send alarms, sent texts and files left behind. runPass and
 * runSend poll the main looper with short sleeps, because the services finish their work
 * asynchronously.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.intentOf;
import static com.quasavo.excelsms.TestPhone.nextAlarm;
import static com.quasavo.excelsms.TestPhone.onlyTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Auto-SMS: the settings screen from the Import tab, the alarm → AutoSMSService pass over the cloud
 * stand-in's folders, the Tasks and send alarms it makes, the result upload and the next pass.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSMSTest {
    /**
     * The year-first, minute-precision time pattern used in file names. It matches time format 2,
     * which saveOnScreen selects.
     */
    private static final String FORMAT = "yyyy-MM-dd-HH-mm";
    private Application app;
    /**
     * Filled only by runSend, with one body per text the shadow radio records, in order.
     */
    private final List<String> sentBodies = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closes the helper that Shared returns, so no open database outlives the test.
        ExcelSMSDBHelper.Shared(app).close();
    }

    @Test
    public void dropboxFileBecomesTaskAndResultIsUploaded() throws Exception {
        AppSharedPrefs.setDropboxDefaultFolder(app, "/DropIn/");
        AppSharedPrefs.setGoogleDriveDefaultFolder(app, "/DriveIn/");
        // One hour ahead, so the file is due later and should get a send alarm.
        Date sendTime = minutesFromNow(60);
        String name = "Orders-" + new SimpleDateFormat(FORMAT).format(sendTime) + ".xls";
        writeSheet(new File(cloudDir("dropbox", "DropIn"), name));

        saveOnScreen(1);
        runPass(nextAlarm(AutoSMSAlarmReceiver.class));

        // The cloud file is expected to be copied into the default export folder, with the task
        // pointing at the copy.
        File local = new File(AppSharedPrefs.getDefaultExportFolder(app), name);
        assertTrue("downloaded", local.exists());
        ScheduleObject task = onlyTask();
        assertEquals(name, task.mTaskName);
        assertEquals(local.getAbsolutePath(), task.mSMSSourceFilePath);
        assertEquals(0, task.mStatus);
        ShadowAlarmManager.ScheduledAlarm send = nextAlarm(SendSMSAlarmReceiver.class);
        assertEquals(task.mTaskId, intentOf(send).getLongExtra("taskid", -1));
        // Compared in whole minutes, because the file name drops the seconds that sendTime keeps.
        // Send times of 10:00:40 and 10:00:00 give the same minute.
        assertEquals(sendTime.getTime() / 60000, send.triggerAtTime / 60000);

        // The task's send writes the _result.xls beside the source; the next pass uploads it.
        runSend(send);
        // After the send, the task is expected at status 2, with a _result.xls beside the local
        // copy.
        assertEquals(2, ExcelSMSDBHelper.Shared(app).fetchTask(task.mTaskId).mStatus);
        assertTrue("result written", new File(local.getParent(), name.replace(".xls", "_result.xls")).exists());
        ShadowAlarmManager.ScheduledAlarm next = nextAlarm(AutoSMSAlarmReceiver.class);
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        runPass(next);
        assertTrue("uploaded", new File(cloudDir("dropbox", "DropIn"), name.replace(".xls", "_result.xls")).exists());
        // The uploaded result file is not expected to become a second task.
        assertEquals(1, ExcelSMSDBHelper.Shared(app).fetchAllTasks().size());
    }

    @Test
    public void googleDriveReadsItsOwnFolder() throws Exception {
        AppSharedPrefs.setDropboxDefaultFolder(app, "/DropIn/");
        AppSharedPrefs.setGoogleDriveDefaultFolder(app, "/DriveIn/");
        String name = "Orders-" + new SimpleDateFormat(FORMAT).format(minutesFromNow(60)) + ".xls";
        writeSheet(new File(cloudDir("gdrive", "DriveIn"), name));

        // Location 2 selects the second cloud folder. The file exists only in DriveIn, so a task
        // shows that this folder was read.
        saveOnScreen(2);
        runPass(nextAlarm(AutoSMSAlarmReceiver.class));

        assertEquals(name, onlyTask().mTaskName);
    }

    @Test
    public void localFilesByNameAndTime() throws Exception {
        File dir = new File(AppSharedPrefs.getDefaultExportFolder(app));
        SimpleDateFormat f = new SimpleDateFormat(FORMAT);
        // Six files, of which only late and templated are expected to become tasks. Others has the
        // wrong prefix, the file from 400 minutes ago is too old, .txt is not a sheet, and
        // Orders-list has no time. templated's lowercase "orders" shows the prefix match ignores
        // case.
        String late = "Orders-" + f.format(minutesFromNow(-180)) + ".xls";
        String templated = "orders-promo-" + f.format(minutesFromNow(30)) + ".xlsx";
        writeSheet(new File(dir, late));
        writeSheet(new File(dir, templated));
        writeSheet(new File(dir, "Others-" + f.format(minutesFromNow(30)) + ".xls"));
        writeSheet(new File(dir, "Orders-" + f.format(minutesFromNow(-400)) + ".xls"));
        writeSheet(new File(dir, "Orders-" + f.format(minutesFromNow(30)) + ".txt"));
        writeSheet(new File(dir, "Orders-list.xls"));

        saveOnScreen(0);
        runPass(nextAlarm(AutoSMSAlarmReceiver.class));

        List<ScheduleObject> tasks = ExcelSMSDBHelper.Shared(app).fetchAllTasks();
        assertEquals(2, tasks.size());
        ScheduleObject overdue = taskNamed(tasks, late);
        // The file from 180 minutes ago is expected as a task with status 8 and no send alarm.
        assertEquals(8, overdue.mStatus);
        ScheduleObject timed = taskNamed(tasks, templated);
        assertEquals(0, timed.mStatus);
        ShadowAlarmManager.ScheduledAlarm send = nextAlarm(SendSMSAlarmReceiver.class);
        assertEquals(timed.mTaskId, intentOf(send).getLongExtra("taskid", -1));
        // The middle part of the file name reaches the send alarm as "templatename".
        assertEquals("promo", intentOf(send).getStringExtra("templatename"));
        assertNull("an overdue task gets no alarm", nextAlarm(SendSMSAlarmReceiver.class));

        // A file taken once is not taken again.
        runPass(nextAlarm(AutoSMSAlarmReceiver.class));
        assertEquals(2, ExcelSMSDBHelper.Shared(app).fetchAllTasks().size());
    }

    // A file <prefix>-<template>-<time> whose sheet has no message is sent with that template's message.
    @Test
    public void templateNamedByTheFileGivesTheMessage() throws Exception {
        // The template is stored as "Promo" while the file name says "promo", so the lookup is
        // expected to ignore case.
        ExcelSMSDBHelper.Shared(app).createTemplate(new SMSTemplateObject(0, "Promo", "", "Promo for you"));
        String name = "Orders-promo-" + new SimpleDateFormat(FORMAT).format(minutesFromNow(30)) + ".xls";
        writeSheet(new File(AppSharedPrefs.getDefaultExportFolder(app), name), new String[][]{{"Mobile"}, {"5551234"}});

        saveOnScreen(0);
        runPass(nextAlarm(AutoSMSAlarmReceiver.class));
        runSend(nextAlarm(SendSMSAlarmReceiver.class));

        // Exactly one SMS is expected, and its body is the template's text.
        assertEquals(Arrays.asList("Promo for you"), sentBodies);
    }

    // Import tab, item 8 → EditAutoSMSActivity; prefix "Orders", year-first time, the given location,
    // any hour, Wi-Fi not required; Save.
    private void saveOnScreen(int location) {
        // Item 8 of the Import tab list is expected to start EditAutoSMSActivity. The recorded
        // intent is then used to build that screen.
        MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listview);
        list.performItemClick(null, 8, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditAutoSMSActivity.class.getName(), intent.getComponent().getClassName());
        EditAutoSMSActivity screen = Robolectric.buildActivity(EditAutoSMSActivity.class, intent).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkbox_enable_auto_sms)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.checkbox_autosms_sync_on_wifi)).setChecked(false);
        ((EditText) screen.findViewById(R.id.edittext_autosms_filename_prefix)).setText("Orders");
        ((Spinner) screen.findViewById(R.id.spinner_autosms_time_format)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner_autosms_file_location)).setSelection(location);
        ((Spinner) screen.findViewById(R.id.spinner_autosms_sync_start_at)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.spinner_autosms_sync_end_at)).setSelection(23);
        // Runs the spinner selection callbacks posted to the main looper before Save reads the
        // form.
        idle();
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
    }

    // Fires the alarm (→ AutoSMSAlarmReceiver) and runs the service it starts until it stops.
    private void runPass(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        assertNotNull(alarm);
        // Firing the alarm is expected to start AutoSMSService. Robolectric only records that
        // start, so the test builds and runs the service itself.
        alarm.operation.send();
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AutoSMSService.class.getName(), intent.getComponent().getClassName());
        AutoSMSService service = Robolectric.buildService(AutoSMSService.class, intent).create().startCommand(0, 1).get();
        // Up to 500 rounds of 20 ms, about 10 seconds, flushing the looper each round until
        // stopSelf.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("pass ended", shadowOf(service).isStoppedBySelf());
    }

    // Fires the send alarm (→ SendSMSAlarmReceiver → SendSMSService), answers the radio, runs to the end.
    private void runSend(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // The phone account sends only when SEND_SMS is granted.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        TestPhone.radio();
        alarm.operation.send();
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        SendSMSService service = Robolectric.buildService(SendSMSService.class, intent).create().startCommand(0, 1).get();
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // Up to 3000 rounds of 20 ms, about a minute, which leaves room for tasks that send
        // several messages one after another.
        for (int i = 0; i < 3000 && !shadowOf(service).isStoppedBySelf(); i++) {
            ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
            if (sent != null) {
                assertEquals("5551234", sent.getDestinationAddress());
                sentBodies.add(sent.getText());
                // Cleared so the same text is not counted again next round.
                radio.clearLastSentTextMessageParams();
                // Fires the sent intent with RESULT_OK (-1), the success code that
                // MessageService's sent broadcast carries.
                sent.getSentIntent().send(app, Activity.RESULT_OK, null);
            }
            idle();
            Thread.sleep(20);
        }
        assertTrue("send ended", shadowOf(service).isStoppedBySelf());
    }

    private static ScheduleObject taskNamed(List<ScheduleObject> tasks, String name) {
        for (ScheduleObject task : tasks) {
            if (task.mTaskName.equals(name)) {
                return task;
            }
        }
        // Fails the test, naming the missing task, instead of returning null.
        throw new AssertionError("no task " + name);
    }

    private File cloudDir(String cloud, String folder) {
        // Each cloud location reads from files/cloud/<cloud>/<folder>. DropIn and DriveIn match
        // the default folders the tests set.
        File dir = new File(app.getFilesDir(), "cloud/" + cloud + "/" + folder);
        dir.mkdirs();
        return dir;
    }

    private static Date minutesFromNow(int minutes) {
        // Uses long arithmetic for the milliseconds. Negative minutes give past times.
        return new Date(System.currentTimeMillis() + minutes * 60000L);
    }

    // A sheet as the import reads it: Message, To, the Mobile column, one recipient.
    private static void writeSheet(File file) throws Exception {
        // The default rows are Message with its text in the second cell, then To, the Mobile
        // header and one number, each on its own row.
        writeSheet(file, new String[][]{{"Message", "Hello"}, {"To"}, {"Mobile"}, {"5551234"}});
    }

    private static void writeSheet(File file, String[][] rows) throws Exception {
        // The workbook format comes only from HSSFWorkbook, whatever the file's extension.
        // try-with-resources closes the workbook and the stream even if writing fails.
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
    }
}
