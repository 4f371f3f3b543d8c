package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.DstFldIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.SrcFldIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.SrcMsgIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.MoveMessageInfo;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The work of a MoveItems of mail messages (JobMoveSync): builds one Move per message, and for
 * each message the reply moved files it in the destination mailbox under its new server id. The
 * result of each message (by message key) and whether a failed move is worth trying again are
 * kept for the job.
 */
public class JobMoveSyncDelegates {

    private static final String TAG = "JobMoveSyncDelegates";

    /** MoveItems statuses that a later try may get past: a failure on the server, a locked item. */
    private static final int STATUS_SERVER_FAILURE = 5;
    private static final int STATUS_LOCKED = 7;

    private final AccountEntity mAccount;
    private final MailboxEntity mDstMailbox;
    private final boolean mCanRetry;
    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;
    /** The messages to move, by server id. */
    private final Map<String, MoveMessageInfo> mMessages = new LinkedHashMap<>();
    private final HashMap<String, Boolean> mResults = new HashMap<>();
    private boolean mRetry;

    public JobMoveSyncDelegates(Context context, CommandNotifier notifier, AccountEntity account,
                                List<MoveMessageInfo> messages, MailboxEntity dstMailbox, boolean canRetry,
                                DomainFactory domainFactory) {
        mAccount = account;
        mDstMailbox = dstMailbox;
        mCanRetry = canRetry;
        mMessageRepository = domainFactory.getMessageRepository();
        mMailboxRepository = domainFactory.getMailboxRepository();
        for (MoveMessageInfo message : messages) {
            mMessages.put(message.getServerId(), message);
        }
    }

    public long getAccountId() {
        return mAccount != null ? mAccount.getId() : -1;
    }

    /** The result of each message (by message key) that the last reply gave, true for moved. */
    public HashMap<String, Boolean> getResults() {
        return mResults;
    }

    /** Whether a move failed in a way a later try may get past, when the job may try again. */
    public boolean isRetry() {
        return mCanRetry && mRetry;
    }

    /** The MoveItems request: one Move per message, from its folder to the destination mailbox. */
    public TopLevelElement makeElement() {
        if (mMessages.isEmpty() || mDstMailbox == null || TextUtils.isEmpty(mDstMailbox.getServerId())) {
            throw new IllegalArgumentException("no message or no destination folder to move to");
        }
        final MoveElement[] moves = new MoveElement[mMessages.size()];
        int i = 0;
        for (MoveMessageInfo message : mMessages.values()) {
            moves[i++] = new MoveElement(new SrcMsgIdElement(message.getServerId()),
                    new SrcFldIdElement(sourceFolderId(message)),
                    new DstFldIdElement(mDstMailbox.getServerId()));
        }
        return new MoveItemsElement(moves);
    }

    /**
     * Stores the reply: a moved message is filed in the destination mailbox under its new server
     * id. A message the reply doesn't name counts as not moved.
     *
     * @return the MoveItems status, 3 (success) when every message was moved, else the first
     * failing status (0 for a message the reply left out)
     */
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        final MoveItemsElement moveItems = (MoveItemsElement) topLevelElement;
        if (moveItems.mResponse == null) {
            LogTimber.tag(TAG, getAccountId()).e("invalid schema.\n" + moveItems.toSchemaString());
            throw new EASResponseException("Null MoveItems response.");
        }

        mResults.clear();
        mRetry = false;
        int result = StatusElement.SUCCESS.enumValue();
        for (ResponseElement response : moveItems.mResponse) {
            final MoveMessageInfo message = response.mSrcMsgId == null ? null : mMessages.get(response.mSrcMsgId.value());
            if (message == null) {
                LogTimber.tag(TAG, getAccountId()).w("MoveItems response for an unknown item");
                continue;
            }
            final int status = response.mStatus == null ? 0 : response.mStatus.enumValue();
            final boolean moved = response.mStatus == StatusElement.SUCCESS;
            if (moved) {
                storeMoved(message, response.mDstMsgId == null ? null : response.mDstMsgId.value());
            } else {
                LogTimber.tag(TAG, getAccountId()).w("message %d not moved: status %d", message.getMessageKey(), status);
                mRetry |= status == STATUS_SERVER_FAILURE || status == STATUS_LOCKED;
                if (result == StatusElement.SUCCESS.enumValue()) {
                    result = status;
                }
            }
            mResults.put(String.valueOf(message.getMessageKey()), moved);
        }
        for (MoveMessageInfo message : mMessages.values()) {
            if (!mResults.containsKey(String.valueOf(message.getMessageKey()))) {
                mResults.put(String.valueOf(message.getMessageKey()), false);
                if (result == StatusElement.SUCCESS.enumValue()) {
                    result = 0;
                }
            }
        }
        return result;
    }

    private void storeMoved(MoveMessageInfo info, String dstMsgId) {
        final MessageEntity message = mMessageRepository.getMessage(info.getMessageKey());
        if (message == null) {
            return;
        }
        message.setMailboxKey(mDstMailbox.getId());
        if (!TextUtils.isEmpty(dstMsgId)) {
            message.setServerId(dstMsgId);
        }
        mMessageRepository.save(message);
    }

    /** The server id of the message's folder, from the stored mailbox when the info has none. */
    private String sourceFolderId(MoveMessageInfo message) {
        if (!TextUtils.isEmpty(message.getSrcFolderServerId())) {
            return message.getSrcFolderServerId();
        }
        final MailboxEntity source = mMailboxRepository.getMailbox(message.getSrcMailboxKey());
        return source == null ? null : source.getServerId();
    }
}
