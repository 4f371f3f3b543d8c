package com.brivirix.hd3.api.base.ops.delegate;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.model.MoveMessageInfo;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kotlin.Pair;

/**
 * Tells the server of the messages the user moved between folders (MoveItems): the pending moves
 * come from the MessageRepository and are sent per destination folder with the MoveItems job the
 * handler builds (once more for the items that failed when the job asks for it). A message the
 * server moved stays where it is (the job files it under its new server id), one it refused goes
 * back to the folder the server has it in, and one whose job failed stays pending for the next
 * upsync. A message only on the device just stays where it was moved.
 */
public class MoveMessageDelegate {
    private static final String TAG = "MoveMessageDelegate";

    /** The operation that builds and authorizes the MoveItems jobs. */
    public interface MoveMessageHandler {

        /** A MoveItems job for the messages into dstMailbox; canRetry lets it ask for a retry. */
        JobExecutor createJobMoveSync(List<MoveMessageInfo> moves, MailboxEntity dstMailbox, boolean canRetry);

        /** The connection properties of the account for a job. */
        Properties getAuth(boolean usePolicyKey);
    }

    private final AccountEntity mAccount;
    private final MoveMessageHandler mHandler;
    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;

    public MoveMessageDelegate(DomainFactory domainFactory, AccountEntity account, MoveMessageHandler handler) {
        mAccount = account;
        mHandler = handler;
        mMessageRepository = domainFactory.getMessageRepository();
        mMailboxRepository = domainFactory.getMailboxRepository();
    }

    /** Sends every pending move of the account's messages. */
    public void upsync() {
        // destination mailbox id -> (message, mailbox the server has it in)
        Map<Long, List<Pair<MessageEntity, Long>>> byDestination = new LinkedHashMap<>();
        // Each pending move pairs the message, whose mailbox key is taken as the destination, with
        // the mailbox the server has it in.
        for (Pair<MessageEntity, Long> move : mMessageRepository.getPendingMoves(mAccount.getId())) {
            long destination = move.getFirst().getMailboxKey();
            List<Pair<MessageEntity, Long>> moves = byDestination.get(destination);
            if (moves == null) {
                moves = new ArrayList<>();
                byDestination.put(destination, moves);
            }
            moves.add(move);
        }
        // The LinkedHashMap keeps destinations in the order of their first move. If getMailbox
        // gives null, move() sends each server message of that group back where it was.
        for (Map.Entry<Long, List<Pair<MessageEntity, Long>>> entry : byDestination.entrySet()) {
            move(entry.getValue(), mMailboxRepository.getMailbox(entry.getKey()));
        }
    }

    /**
     * Moves the message out of mailbox mailboxId into the destination, on the device and then on
     * the server.
     *
     * @return whether the message is now where it was moved: the server moved it, it is not on
     *         the server, or it was moved back to the folder the server has it in
     */
    public boolean upsyncWithTrash(long mailboxId, long id, MailboxEntity addressToEntity) {
        MessageEntity message = mMessageRepository.getMessage(id);
        if (message == null || addressToEntity == null) {
            LogTimber.tag(TAG, mAccount.getId()).w("no message %d or no destination to move it to", id);
            return false;
        }
        // moveMessage makes the device move and returns the mailbox the server has the message in.
        // -1L means there is none, so no server call is made and the move counts as done.
        long serverMailboxId = mMessageRepository.moveMessage(id, mailboxId, addressToEntity.getId());
        if (serverMailboxId == -1L) {
            return true;
        }
        // A single move still goes through move(), so its outcome is stored the same way as in
        // upsync.
        List<Pair<MessageEntity, Long>> moves = new ArrayList<>();
        moves.add(new Pair<>(message, serverMailboxId));
        // This is true only when the server moved the message or it had no server id. A refusal or
        // a failed job gives false.
        return move(moves, addressToEntity).contains(id);
    }

    /**
     * Sends the moves of the messages into the destination and stores the outcome.
     *
     * @return the ids of the messages that are now where they were moved (the server moved
     *         them, or they are not on the server)
     */
    private List<Long> move(List<Pair<MessageEntity, Long>> moves, MailboxEntity destination) {
        List<Long> moved = new ArrayList<>();
        List<MoveMessageInfo> infos = new ArrayList<>();
        for (Pair<MessageEntity, Long> move : moves) {
            long id = move.getFirst().getId();
            MoveMessageInfo info = toMoveInfo(move.getFirst(), move.getSecond());
            // The server id test must come first: toMoveInfo also returns null for an empty server
            // id, and a device-only message has to count as moved, not be sent back.
            if (TextUtils.isEmpty(move.getFirst().getServerId())) {
                // a message only on the device: the server has nothing to move
                mMessageRepository.finishMove(id, true);
                moved.add(id);
            } else if (info == null || destination == null || TextUtils.isEmpty(destination.getServerId())) {
                // the server can't be told of this move: the message goes back where it was
                LogTimber.tag(TAG, mAccount.getId()).w("move of message %d can't be sent", id);
                mMessageRepository.finishMove(id, false);
            } else {
                infos.add(info);
            }
        }
        // Nothing goes to the server, so no job is built; destination may be null here.
        if (infos.isEmpty()) {
            return moved;
        }
        // Device-only moves counted so far; the log below reports only the server's moves.
        int local = moved.size();

        Map<Long, Boolean> outcome = new HashMap<>();
        // The first run may ask for a retry. The second run is told it can't, so at most two jobs
        // go out per destination.
        boolean retry = run(infos, destination, true, outcome);
        if (retry) {
            // Only messages without a true answer go again, so a false from the first run is
            // retried too, and the second run's answer replaces it.
            List<MoveMessageInfo> failed = new ArrayList<>();
            for (MoveMessageInfo info : infos) {
                if (!Boolean.TRUE.equals(outcome.get(info.getMessageKey()))) {
                    failed.add(info);
                }
            }
            if (!failed.isEmpty()) {
                run(failed, destination, false, outcome);
            }
        }

        for (MoveMessageInfo info : infos) {
            Boolean result = outcome.get(info.getMessageKey());
            if (result == null) {
                // no answer for it: the move stays pending
                continue;
            }
            // finishMove(true) keeps the message in the destination; false sends it back to the
            // folder the server has it in.
            mMessageRepository.finishMove(info.getMessageKey(), result);
            if (result) {
                moved.add(info.getMessageKey());
            }
        }
        // destination is not null here, because infos stays empty unless the destination has a
        // server id.
        LogTimber.tag(TAG, mAccount.getId()).i("%d of %d messages moved to %s", moved.size() - local, infos.size(),
                destination.getServerId());
        return moved;
    }

    /**
     * Runs one MoveItems job and puts what it says of each message (by id) into outcome; a job
     * that failed says nothing.
     *
     * @return whether the job asks to be run again
     */
    private boolean run(List<MoveMessageInfo> infos, MailboxEntity destination, boolean canRetry,
            Map<Long, Boolean> outcome) {
        JobExecutor job = mHandler.createJobMoveSync(infos, destination, canRetry);
        try {
            job.run(mAccount, mHandler.getAuth(true));
        } catch (JobCommonException e) {
            LogTimber.tag(TAG, mAccount.getId()).w("MoveItems of %d messages failed: %s", infos.size(), e.toString());
            // A failed job records nothing, so its messages stay pending, and no retry is asked
            // for.
            return false;
        }
        Object result = job.getResult();
        if (result instanceof Map) {
            for (MoveMessageInfo info : infos) {
                // The job's result maps the message key, as a decimal string, to whether the
                // server moved it. Missing keys and non-Boolean values are ignored.
                Object moved = ((Map<?, ?>) result).get(String.valueOf(info.getMessageKey()));
                if (moved instanceof Boolean) {
                    outcome.put(info.getMessageKey(), (Boolean) moved);
                }
            }
        }
        return job.isRetry();
    }

    /**
     * The move of the message out of the mailbox the server has it in, or null when that folder
     * is not known to the server. A search result is moved out of the folder it came from.
     */
    private MoveMessageInfo toMoveInfo(MessageEntity message, long serverMailboxId) {
        MailboxEntity source = mMailboxRepository.getMailbox(serverMailboxId);
        if (source == null || TextUtils.isEmpty(message.getServerId())) {
            return null;
        }
        long sourceKey = source.getId();
        String sourceServerId = source.getServerId();
        // A search folder is not where the server keeps the message, so the move names the folder
        // the result came from.
        if (source.isSearchFolder()) {
            MailboxEntity origin = mMailboxRepository.getMailbox(message.getSourceMailboxKey());
            sourceKey = message.getSourceMailboxKey();
            // When that folder isn't stored, the collection id the message carries is used.
            sourceServerId = origin != null ? origin.getServerId() : message.getTmpCollectionId();
        }
        // An empty id means the server folder can't be named, so this move is not sent.
        if (TextUtils.isEmpty(sourceServerId)) {
            return null;
        }
        return new MoveMessageInfo(message.getId(), message.getServerId(), sourceKey, sourceServerId);
    }
}
