package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MailboxEntity;

/**
 * Moves of mail messages between folders, sent to the server (MoveItems).
 */
public interface MessageMoveOperation {

    /** Sends every move of the account's messages that the server has not been told of yet. */
    void upsync();

    /**
     * Moves the message out of the mailbox it is in on the server (mailboxId) into the
     * destination mailbox (for example the trash), on the device and on the server.
     *
     * @return whether the server moved it
     */
    boolean upsyncWithTrash(long mailboxId, long id, MailboxEntity addressToEntity);
}
