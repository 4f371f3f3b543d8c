package com.brivirix.hd3.domain.http;

import android.content.Context;
import android.os.PowerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Watchdog of the requests an operation sends: a request that is still pending when its alarm
 * goes off is aborted. It also holds each account's push wake lock, which keeps the device awake
 * while a push reply is handled and lets it sleep while the push request waits.
 */
public class CommandAlarm {

    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CommandAlarm");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<NxCommonRequest, ScheduledFuture<?>> mAlarms = new ConcurrentHashMap<>();
    private final Map<Long, PowerManager.WakeLock> mPushWakeLocks = new ConcurrentHashMap<>();
    private final PowerManager mPowerManager;
    private volatile boolean mUrgencyStop;

    public CommandAlarm(Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /** Aborts the request unless clearAlarm is called within expiresMillis. */
    public void setAlarm(long alarmId, NxCommonRequest request, long expiresMillis) {
        clearAlarm(request);
        mAlarms.put(request, schedule(() -> {
            mAlarms.remove(request);
            mUrgencyStop = true;
            request.abort();
        }, expiresMillis));
    }

    /** Runs the task on the watchdog's timer after delayMillis, unless it is cancelled first. */
    public static ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return sTimer.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Null is ignored. */
    public void clearAlarm(NxCommonRequest request) {
        if (request != null) {
            ScheduledFuture<?> alarm = mAlarms.remove(request);
            if (alarm != null) {
                alarm.cancel(false);
            }
        }
    }

    /** Whether an alarm went off and aborted a request that ran over its time. */
    public boolean isUrgencyStop() {
        return mUrgencyStop;
    }

    public void acquirePushWakeLock(long accountId) {
        PowerManager.WakeLock lock = mPushWakeLocks.computeIfAbsent(accountId,
                id -> mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hd3:push:" + id));
        synchronized (lock) {
            if (!lock.isHeld()) {
                lock.acquire();
            }
        }
    }

    public void releasePushWakeLock(long accountId) {
        PowerManager.WakeLock lock = mPushWakeLocks.get(accountId);
        if (lock != null) {
            synchronized (lock) {
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        }
    }
}
