package com.brivirix.hd3.domain.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;

/**
 * The app's alarms, through Android's AlarmManager. The push fallback alarm wakes the host with
 * a broadcast of the app's own package, action "com.brivirix.hd3.action.PING_FALLBACK" with the
 * extra "account_id" (long); one is kept per account, a new one replacing the earlier.
 */
public class AppAlarmManager {
    private static final String TAG = "AppAlarmManager";

    private static final String ACTION_PING_FALLBACK = "com.brivirix.hd3.action.PING_FALLBACK";
    private static final String EXTRA_ACCOUNT_ID = "account_id";

    private final Context mContext;
    private final AlarmManager mAlarmManager;

    public AppAlarmManager(Context context) {
        mContext = context;
        mAlarmManager = context.getSystemService(AlarmManager.class);
    }

    /** Wakes the account's push up again after delayMillis, even in idle mode. */
    public void setFallbackAlarm(AccountEntity account, long delayMillis) {
        Intent intent = new Intent(ACTION_PING_FALLBACK);
        // Explicit package, so only this app receives the broadcast.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ACCOUNT_ID, account.getId());
        // The request code is the account id cut to int, so each account has its own PendingIntent
        // and FLAG_UPDATE_CURRENT replaces its earlier alarm. Extras do not tell PendingIntents
        // apart. FLAG_IMMUTABLE keeps the receiver from altering the intent.
        PendingIntent operation = PendingIntent.getBroadcast(mContext, (int) account.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // setAndAllowWhileIdle lets the alarm fire in idle mode, but the system may defer it.
        mAlarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, operation);
        LogTimber.tag(TAG, account.getId()).i("fallback alarm in %d ms", delayMillis);
    }
}
