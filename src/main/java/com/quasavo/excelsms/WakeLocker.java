package com.quasavo.excelsms;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Holds one partial wake lock for the whole process, so the CPU keeps running while a send runs.
 */
public class WakeLocker {
    static final String TAG = "WakeLocker";

    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        if (wakeLock != null && wakeLock.isHeld())
            return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExcelSMS:WakeLocker");
        wakeLock.acquire();
        Log.d(TAG, "acquired");
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "released");
        }
        wakeLock = null;
    }
}
