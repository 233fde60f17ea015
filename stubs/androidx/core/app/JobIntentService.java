/* Stand-in for androidx.core's JobIntentService: enqueueWork starts the service, which runs
 * onHandleWork for each queued intent, one at a time, off the main thread, then stops itself. */
package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class JobIntentService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * jobId is ignored and the service is always started directly. The AndroidX class passes jobId
     * to JobScheduler on Android 8 and later.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                onHandleWork(intent);
                if (pending.decrementAndGet() == 0) {
                    stopSelf();
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
