package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import org.jetbrains.annotations.NotNull;

/**
 * Work on stored messages and folders that ItemOperations does on the server. Each int method
 * returns 0 on success or a status code.
 */
public interface MessageItemOperation {

    /** Whether the message of that Message-ID was found on the server and added to the account. */
    boolean addMessageIfFindMessage(long accountId, @NotNull String messageId);

    /** Removes the rights management (IRM) protection of the message. */
    int removeRightsManagementProtection(MailboxEntity mailbox, MessageEntity message);

    /** Marks every message of the folder read. */
    int markAllAsRead(long inboxId);

    /** Empties the folder (EmptyFolderContents), with its subfolders when deleteSubFolders is set. */
    int emptyFolderContents(long id, boolean deleteSubFolders);

    /** Moves the conversation of the message to the folder, now and whenever more of it arrives. */
    int moveAlways(long mailboxId, long messageId);
}
