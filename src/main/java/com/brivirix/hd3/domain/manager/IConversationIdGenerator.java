package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.List;

/**
 * Gives the messages of a batch (search or find results of one account) their conversation ids
 * before the batch is stored.
 */
public interface IConversationIdGenerator {

    /** Sets the conversation id of each message that has none and whose conversation is known. */
    void generate(List<MessageEntity> messages);
}
