package com.brivirix.hd3.api.base.ops.delegate;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.model.PIMInfo;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kotlin.Pair;

/**
 * Tells the server of the contacts, events, tasks and notes the user moved between folders
 * (MoveItems): the pending moves of one kind of folder come from the MailboxRepository and are
 * sent per destination folder with the MoveItems job the handler builds (once more for the items
 * that failed when the job asks for it). A move the server did or refused is no longer pending;
 * one whose job failed stays for the next upsync.
 */
public class MovePIMDelegate {
    private static final String TAG = "MovePIMDelegate";

    /** The operation that builds and authorizes the MoveItems jobs. */
    public interface JobHandler {

        /**
         * A MoveItems job for the items into dstMailBox; canRetry lets it ask for a retry,
         * mailboxKind is the mailbox type of the kind of items.
         */
        JobExecutor createJobMoveSync(List<PIMInfo> items, MailboxEntity dstMailBox, boolean canRetry, int mailboxKind);

        /** The connection properties of the account for a job. */
        Properties getAuth(boolean usePolicyKey);
    }

    private final AccountEntity mAccount;
    private final JobHandler mHandler;
    private final MailboxRepository mMailboxRepository;

    public MovePIMDelegate(DomainFactory domainFactory, AccountEntity account, JobHandler handler) {
        mAccount = account;
        mHandler = handler;
        mMailboxRepository = domainFactory.getMailboxRepository();
    }

    /**
     * Sends the pending moves of the items in folders of that kind.
     *
     * @param mailboxKind a mailbox type (MailboxEntity.TYPE_*) of the kind of items
     * @return the keys of the items the server moved
     */
    public Set<Long> upsync(int mailboxKind) {
        Set<Long> moved = new LinkedHashSet<>();
        Map<Long, List<PIMInfo>> byDestination = new LinkedHashMap<>();
        // Each pending move pairs the item with the id of its destination mailbox. Items are
        // grouped so that one job goes to each destination, in first-seen order.
        for (Pair<PIMInfo, Long> move : mMailboxRepository.getPIMMoves(mAccount.getId(), mailboxKind)) {
            List<PIMInfo> items = byDestination.get(move.getSecond());
            if (items == null) {
                items = new ArrayList<>();
                byDestination.put(move.getSecond(), items);
            }
            items.add(move.getFirst());
        }

        for (Map.Entry<Long, List<PIMInfo>> entry : byDestination.entrySet()) {
            MailboxEntity destination = mMailboxRepository.getMailbox(entry.getKey());
            // The destination must have a server id and the same folder class as the kind; a
            // destination of another class is treated as not on the server.
            boolean onServer = destination != null && !TextUtils.isEmpty(destination.getServerId())
                    && TextUtils.equals(MailboxEntity.getFolderClass(destination.getType()),
                    MailboxEntity.getFolderClass(mailboxKind));
            List<PIMInfo> items = new ArrayList<>();
            for (PIMInfo item : entry.getValue()) {
                // removePIMMove drops such a move so that later upsyncs do not try it again.
                if (!onServer || TextUtils.isEmpty(item.getServerId()) || !hasSourceFolder(item)) {
                    // the server can't be told of this move (no such folder of that class there)
                    LogTimber.tag(TAG, mAccount.getId()).w("move of item %d can't be sent", item.getItemKey());
                    mMailboxRepository.removePIMMove(mAccount.getId(), item);
                } else {
                    items.add(item);
                }
            }
            // A destination with nothing left to send builds no job. This is the only way a null
            // destination gets past this point.
            if (!items.isEmpty()) {
                moved.addAll(move(items, destination, mailboxKind));
            }
        }
        return moved;
    }

    /** Whether the folder the item is in on the server is known (by server id or stored mailbox). */
    private boolean hasSourceFolder(PIMInfo item) {
        // A server id carried by the item is enough; otherwise the stored source mailbox must have
        // one.
        if (!TextUtils.isEmpty(item.getSrcFolderServerId())) {
            return true;
        }
        MailboxEntity source = mMailboxRepository.getMailbox(item.getSrcMailboxKey());
        return source != null && !TextUtils.isEmpty(source.getServerId());
    }

    /** Sends the moves of the items into the destination; the keys of those the server moved. */
    private List<Long> move(List<PIMInfo> items, MailboxEntity destination, int mailboxKind) {
        Map<Long, Boolean> outcome = new HashMap<>();
        // The first run may ask for a retry. The second run is told it can't and only gets items
        // without a true answer, so at most two jobs go out per destination.
        if (run(items, destination, true, mailboxKind, outcome)) {
            List<PIMInfo> failed = new ArrayList<>();
            for (PIMInfo item : items) {
                if (!Boolean.TRUE.equals(outcome.get(item.getItemKey()))) {
                    failed.add(item);
                }
            }
            if (!failed.isEmpty()) {
                run(failed, destination, false, mailboxKind, outcome);
            }
        }

        List<Long> moved = new ArrayList<>();
        for (PIMInfo item : items) {
            Boolean result = outcome.get(item.getItemKey());
            if (result == null) {
                // no answer for it: the move stays pending
                continue;
            }
            // A true or false answer ends the pending move; only a missing answer keeps it for the
            // next upsync.
            mMailboxRepository.removePIMMove(mAccount.getId(), item);
            if (result) {
                moved.add(item.getItemKey());
            } else {
                LogTimber.tag(TAG, mAccount.getId()).w("server refused to move item %d", item.getItemKey());
            }
        }
        // destination is not null here, because upsync calls move only for a destination on the
        // server.
        LogTimber.tag(TAG, mAccount.getId()).i("%d of %d items moved to %s", moved.size(), items.size(),
                destination.getServerId());
        return moved;
    }

    /**
     * Runs one MoveItems job and puts what it says of each item (by key) into outcome; a job that
     * failed says nothing.
     *
     * @return whether the job asks to be run again
     */
    private boolean run(List<PIMInfo> items, MailboxEntity destination, boolean canRetry, int mailboxKind,
            Map<Long, Boolean> outcome) {
        JobExecutor job = mHandler.createJobMoveSync(items, destination, canRetry, mailboxKind);
        try {
            job.run(mAccount, mHandler.getAuth(true));
        } catch (JobCommonException e) {
            LogTimber.tag(TAG, mAccount.getId()).w("MoveItems of %d items failed: %s", items.size(), e.toString());
            // A failed job records nothing, so its items stay pending, and no retry is asked for.
            return false;
        }
        Object result = job.getResult();
        if (result instanceof Map) {
            for (PIMInfo item : items) {
                // The job's result maps the item key, as a decimal string, to whether the server
                // moved it; anything else is ignored.
                Object moved = ((Map<?, ?>) result).get(String.valueOf(item.getItemKey()));
                if (moved instanceof Boolean) {
                    outcome.put(item.getItemKey(), (Boolean) moved);
                }
            }
        }
        return job.isRetry();
    }
}
