/*
 * Schedules a wake-up alarm at a Calendar's wall-clock time that may fire even while the device is
 * idle.
 */
package com.quasavo.excelsms.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import java.util.Calendar;

public class AlarmUtil {
    public static void setAlarm(AlarmManager am, Calendar calendar, PendingIntent pendingIntent) {
        // From API 31, exact alarms need the exact-alarm permission, so the inexact
        // setAndAllowWhileIdle is used there; older releases use the exact call.
        if (Build.VERSION.SDK_INT >= 31) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }
}
