/*
 * Robolectric helpers that the SMS app's tests call. radio registers a fake "isms" service for
 * SmsManager, resetDbs clears the app's cached database helpers between tests, and idle and
 * waitFor run work posted to the main looper. nextAlarm, onlyTask, latestDialog, latestAlert and
 * startNext read what the app scheduled, stored, showed or launched. chooseFromExportFolder clicks
 * through the Import tab's file dialogs, and xls writes spreadsheet fixtures with Apache POI.
 */
package com.quasavo.excelsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.android.internal.telephony.ISms;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test helpers shared by the test classes: the phone's radio, the app's statics, the main looper. */
class TestPhone {

    // The radio's SMS service, which SmsManager.divideMessage asks for the SIM.
    static void radio() {
        // The delegate object supplies only asBinder, so the registered service hands callers a
        // live Binder.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() {
                return new Binder();
            }
        }));
        // Clears TelephonyManager's cached service handles, so later lookups reach the binder
        // registered above.
        TelephonyManager.disableServiceHandleCaching();
    }

    // The app keeps its databases (with the context they were opened on) in statics; each test starts afresh.
    static void resetDbs() {
        // With the field null, the next Shared call opens a fresh helper on the current test's
        // application.
        ReflectionHelpers.setStaticField(ExcelSMSDBHelper.class, "shared", null);
        ReflectionHelpers.setStaticField(SMSDBHelper.class, "shared", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Background threads post to the main looper: idles it until the condition holds (at least 30 s).
    static void waitFor(Callable<Boolean> done) {
        try {
            // Any exception thrown by the condition, or by the sleep, is rethrown as an
            // AssertionError.
            for (int i = 0; i < 3000; i++) {
                idle();
                // The condition is checked after idling, so results that background threads posted
                // have already run.
                if (done.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Puts the app's last toast in the failure message, which often shows the error the app
        // reported.
        throw new AssertionError("timed out, last toast: " + ShadowToast.getTextOfLatestToast());
    }

    // Takes out the next scheduled alarm aimed at the receiver, null if none.
    static ShadowAlarmManager.ScheduledAlarm nextAlarm(Class<?> receiver) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Matches on the class name in the component of the alarm's saved intent.
            if (intentOf(alarm).getComponent().getClassName().equals(receiver.getName())) {
                // Cancelling takes the alarm out of the scheduled list, so the next call finds the
                // following alarm.
                am.cancel(alarm.operation);
                return alarm;
            }
        }
        return null;
    }

    static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    static ScheduleObject onlyTask() {
        List<ScheduleObject> tasks = ExcelSMSDBHelper.Shared(RuntimeEnvironment.getApplication()).fetchAllTasks();
        // Fails when there are no tasks or several.
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is an AlertDialog that is still showing.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    // The Import tab's item 1 (choose file) → the export folder, preselected → the named file.
    static void chooseFromExportFolder(ListView tab, String name) {
        // Item 1 opens a folder dialog, and its positive button accepts the preselected export
        // folder. That opens a second dialog that lists the files.
        shadowOf(tab).performItemClick(1);
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ListView files = (ListView) shadowOf(latestDialog()).getView();
        int i = 0;
        while (!name.equals(((Map<?, ?>) files.getItemAtPosition(i)).get("title"))) i++;
        shadowOf(files).performItemClick(i);
    }

    static Activity startNext(Class<? extends Activity> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the intent off the application's queue of started activities, so each call checks
        // the next launch.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume with the launching intent.
        // The idle that follows runs whatever those steps posted.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Writes rows to an .xls or .xlsx; a Double becomes a number cell. */
    static void xls(File file, Object[][] rows) throws Exception {
        // The file name picks the format: a name ending in ".xlsx" gives XSSF, and any other name
        // gives HSSF (.xls). Both the workbook and the stream are closed on exit.
        try (Workbook book = file.getName().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
             OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet("Sheet1");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A Double becomes a number cell, "" leaves no cell at all, and anything else
                    // is cast to String. For example, {"Ann", 15551234567.0, ""} gives a text
                    // cell, a number cell and a missing third cell.
                    if (rows[r][c] instanceof Double) row.createCell(c).setCellValue((Double) rows[r][c]);
                    else if (!"".equals(rows[r][c])) row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            book.write(out);
        }
    }
}
