package com.brivirix.hd3.domain.manager;

import android.content.Context;
import android.content.Intent;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;

/**
 * The library's hook to the mail program's sync service: each request is sent to the host as a
 * broadcast Intent of the app's own package, action "com.brivirix.hd3.action.SYNC_PENDING", with
 * the extras "account_id" (long), "email_address" (String), "direct" (boolean: sync now, from a
 * push, rather than when the service gets to it) and "folder_sync_only" (boolean: only the folder
 * hierarchy is to be synced).
 */
public class SyncServiceManager {
    private static final String TAG = "SyncServiceManager";

    private static final String ACTION_SYNC_PENDING = "com.brivirix.hd3.action.SYNC_PENDING";
    private static final String EXTRA_ACCOUNT_ID = "account_id";
    private static final String EXTRA_EMAIL_ADDRESS = "email_address";
    private static final String EXTRA_DIRECT = "direct";
    private static final String EXTRA_FOLDER_SYNC_ONLY = "folder_sync_only";

    private final Context mContext;

    public SyncServiceManager(Context context) {
        mContext = context;
    }

    /**
     * Asks the sync service to run the account's pending work: the outbox, and the queued
     * commands that it takes with EasCommandRepository.takePending.
     */
    public void syncPending(AccountEntity account) {
        request(account, false, false);
    }

    /** Asks the sync service to sync the account's pending mailboxes right away (after a push). */
    public void directSyncPending(AccountEntity account) {
        request(account, true, false);
    }

    /** Asks the sync service for a sync of the account's folder hierarchy only. */
    public void syncPendingFolderSyncOnly(AccountEntity account) {
        request(account, false, true);
    }

    private void request(AccountEntity account, boolean direct, boolean folderSyncOnly) {
        Intent intent = new Intent(ACTION_SYNC_PENDING);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ACCOUNT_ID, account.getId());
        intent.putExtra(EXTRA_EMAIL_ADDRESS, account.getEmailAddress());
        intent.putExtra(EXTRA_DIRECT, direct);
        intent.putExtra(EXTRA_FOLDER_SYNC_ONLY, folderSyncOnly);
        LogTimber.tag(TAG, account.getId()).d("sync requested, direct %b, folder sync only %b",
                direct, folderSyncOnly);
        mContext.sendBroadcast(intent);
    }
}
