package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MailboxEntity;

/**
 * Folder management on the server (FolderCreate, FolderUpdate, FolderDelete), each kept in step
 * with the account's stored mailboxes. Every method returns 1 on success, a FolderHierarchy
 * status of the server, or a negative code of the implementation.
 */
public interface FolderManageOperation {

    /** Moves the folder to the top of the hierarchy. */
    int moveRootFolder(MailboxEntity sourceMailbox);

    /** Moves the folder under the target folder. */
    int moveFolder(MailboxEntity sourceMailbox, MailboxEntity targetMailbox);

    /** Gives the folder a new name. */
    int renameFolder(MailboxEntity mailbox, String newName);

    /** Creates a folder of that name under the folder of that server id. */
    int createFolder(String parentServerId, String newName);

    /** Deletes the folder with its subfolders. */
    int deleteFolder(MailboxEntity mailbox);
}
