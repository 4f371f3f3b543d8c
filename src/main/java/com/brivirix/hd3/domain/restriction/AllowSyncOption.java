package com.brivirix.hd3.domain.restriction;

import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Which kinds of folders an account is allowed to sync, by ActiveSync class ("Email",
 * "Calendar", "Contacts", "Tasks", "Notes", as MailboxEntity.getFolderClass names them). A folder
 * of a class that is not listed is not syncable.
 */
public final class AllowSyncOption {

    private final Set<String> mAllowedClasses;

    public AllowSyncOption(Collection<String> allowedClasses) {
        // Copied into a set, so later changes to the caller's collection don't change what is
        // allowed. Matching is exact and case-sensitive.
        mAllowedClasses = new HashSet<>(allowedClasses);
    }

    /** Whether folders of this local mailbox type (MailboxEntity.TYPE_*) may be synced. */
    public boolean isAllowed(int mailboxType) {
        // A mailbox type with no folder class is never allowed.
        String folderClass = MailboxEntity.getFolderClass(mailboxType);
        return folderClass != null && mAllowedClasses.contains(folderClass);
    }
}
