package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The queue of pending commands (syncs of a mailbox) that the sync service takes and runs, kept
 * in memory in the order they were asked for. A mailbox is queued once: asking again while it
 * waits only updates the reason.
 */
public class EasCommandRepository {

    private static final String TAG = "EasCommandRepository";

    /** One pending command. */
    private static final class Command {
        final long mId;
        final long mMailboxId;
        final long mAccountId;
        final int mMailboxType;
        String mReason;

        Command(long id, long mailboxId, long accountId, int mailboxType, String reason) {
            mId = id;
            mMailboxId = mailboxId;
            mAccountId = accountId;
            mMailboxType = mailboxType;
            mReason = reason;
        }
    }

    private final List<Command> mQueue = new ArrayList<>();
    private long mNextId = 1;

    public EasCommandRepository() {
    }

    /** Queues a sync of the account's mailbox (of that type) for the reason (e.g. SYNC_FROM_USER). */
    public void enqueue(long mailboxId, AccountEntity account, int mailboxType, String reason) {
        enqueue(mailboxId, account.getId(), mailboxType, reason);
    }

    /** Queues a sync of the account's mailbox (of that type) for the reason (e.g. SYNC_FROM_PING). */
    public synchronized void enqueue(long mailboxId, long accountId, int mailboxType, String reason) {
        for (Command command : mQueue) {
            if (command.mMailboxId == mailboxId && command.mAccountId == accountId) {
                command.mReason = reason;
                return;
            }
        }
        Command command = new Command(mNextId++, mailboxId, accountId, mailboxType, reason);
        mQueue.add(command);
        LogTimber.tag(TAG, accountId).v("command %d queued: mailbox %d (type %d), %s",
                command.mId, mailboxId, mailboxType, reason);
    }

    /** Takes the account's commands off the queue: the ids of their mailboxes, in queue order. */
    public synchronized List<Long> takePending(long accountId) {
        List<Long> mailboxIds = new ArrayList<>();
        for (Iterator<Command> it = mQueue.iterator(); it.hasNext(); ) {
            Command command = it.next();
            if (command.mAccountId == accountId) {
                mailboxIds.add(command.mMailboxId);
                it.remove();
            }
        }
        return mailboxIds;
    }
}
