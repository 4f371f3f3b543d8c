package com.brivirix.hd3.domain.manager;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation ids of one account's search and find results. A result that came without
 * the server's conversation id takes the one of another result of the batch with the same
 * server id, or else the one of the stored copy of the message in its source mailbox. No id
 * is made up: the conversation id is the server's (MoveAlways sends it back), so a message
 * whose conversation is not known keeps none.
 */
public class ConversationIdGenerator implements IConversationIdGenerator {

    private static final String TAG = "ConversationIdGenerator";

    private final long mAccountId;
    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;

    public ConversationIdGenerator(long accountId, MessageRepository messageRepository,
                                   MailboxRepository mailboxRepository) {
        mAccountId = accountId;
        mMessageRepository = messageRepository;
        mMailboxRepository = mailboxRepository;
    }

    @Override
    public void generate(List<MessageEntity> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // server id -> conversation id, from the results that carry one
        Map<String, String> known = new HashMap<>();
        // Collected in a pass of its own so that a result can take the id of one that comes after
        // it in the list. When several results share a server id, the last one's id is kept.
        for (MessageEntity message : messages) {
            if (!TextUtils.isEmpty(message.getServerId()) && !TextUtils.isEmpty(message.getConversationId())) {
                known.put(message.getServerId(), message.getConversationId());
            }
        }

        int found = 0;
        for (MessageEntity message : messages) {
            String serverId = message.getServerId();
            // Results that already have an id, or that have no server id to match on, are left as
            // they are.
            if (!TextUtils.isEmpty(message.getConversationId()) || TextUtils.isEmpty(serverId)) {
                continue;
            }
            // The map only ever holds non-empty ids, so a hit needs no lookup. A miss costs up to
            // three repository reads.
            String conversationId = known.containsKey(serverId) ? known.get(serverId)
                    : findStoredConversationId(message);
            if (!TextUtils.isEmpty(conversationId)) {
                message.setConversationId(conversationId);
                // Kept so that later results with the same server id skip the lookup. A failed
                // lookup is not remembered, so each such duplicate tries again.
                known.put(serverId, conversationId);
                found++;
            }
        }
        LogTimber.tag(TAG, mAccountId).d("conversation ids found for %d of %d messages", found, messages.size());
    }

    /** The conversation id of the copy of the message stored in its source mailbox, or null. */
    private String findStoredConversationId(MessageEntity message) {
        // A key of 0 or below means there is no source mailbox, so nothing is looked up.
        if (message.getSourceMailboxKey() <= 0) {
            return null;
        }
        MailboxEntity mailbox = mMailboxRepository.getMailbox(message.getSourceMailboxKey());
        // A mailbox of another account is not used, so an id never crosses accounts.
        if (mailbox == null || mailbox.getAccountKey() != mAccountId) {
            return null;
        }
        long id = mMessageRepository.getMessageIdByServerId(mailbox, message.getServerId());
        if (id <= 0) {
            return null;
        }
        MessageEntity stored = mMessageRepository.getMessage(id);
        return stored == null ? null : stored.getConversationId();
    }
}
