package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.MoveMessageInfo;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.HashMap;
import java.util.List;

/**
 * The work of a MoveItems of mail messages (JobMoveSync): builds one Move per message, and for
 * each message the reply moved files it in the destination mailbox under its new server id. The
 * result of each message (by message key) and whether a failed move is worth trying again are
 * kept for the job.
 */
public class JobMoveSyncDelegates extends MoveItemsDelegate<MoveMessageInfo> {

    private final MessageRepository mMessageRepository;

    public JobMoveSyncDelegates(Context context, CommandNotifier notifier, AccountEntity account,
                                List<MoveMessageInfo> messages, MailboxEntity dstMailbox, boolean canRetry,
                                DomainFactory domainFactory) {
        super("JobMoveSyncDelegates", account, messages, dstMailbox, canRetry, domainFactory);
        mMessageRepository = domainFactory.getMessageRepository();
    }

    /** The result of each message (by message key) that the last reply gave, true for moved. */
    public HashMap<String, Boolean> getResults() {
        // The map itself is returned. The next parseElement clears and refills it.
        return mResults;
    }

    /** The MoveItems request: one Move per message, from its folder to the destination mailbox. */
    public TopLevelElement makeElement() {
        // Unlike the PIM moves, the folder class of the destination is not checked.
        if (mItems.isEmpty() || mDstMailbox == null || TextUtils.isEmpty(mDstMailbox.getServerId())) {
            throw new IllegalArgumentException("no message or no destination folder to move to");
        }
        return makeMoves();
    }

    /** A moved message is filed in the destination mailbox under its new server id. */
    @Override
    void onMoved(MoveMessageInfo info, String dstMsgId) {
        // A message that is no longer stored is skipped, but its result still counts as moved.
        final MessageEntity message = mMessageRepository.getMessage(info.getMessageKey());
        if (message == null) {
            return;
        }
        // The message changes mailbox even when the reply gave no new id.
        message.setMailboxKey(mDstMailbox.getId());
        // Without a new id, the message keeps its old server id.
        if (!TextUtils.isEmpty(dstMsgId)) {
            message.setServerId(dstMsgId);
        }
        mMessageRepository.save(message);
    }

    @Override
    String serverId(MoveMessageInfo message) {
        return message.getServerId();
    }

    @Override
    long key(MoveMessageInfo message) {
        return message.getMessageKey();
    }

    @Override
    String srcFolderServerId(MoveMessageInfo message) {
        return message.getSrcFolderServerId();
    }

    @Override
    long srcMailboxKey(MoveMessageInfo message) {
        return message.getSrcMailboxKey();
    }
}
