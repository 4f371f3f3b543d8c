package com.brivirix.hd3.api.base.ops;

import java.util.Set;

/**
 * Moves of contacts, calendar events, tasks and notes between folders, sent to the server
 * (MoveItems).
 */
public interface PIMMoveOperation {

    /**
     * Sends the pending moves of the items of one kind of folder.
     *
     * @param mailboxKind a mailbox type (MailboxEntity.TYPE_*) of the kind of items
     * @return the keys of the items the server moved
     */
    Set<Long> upsync(int mailboxKind);
}
