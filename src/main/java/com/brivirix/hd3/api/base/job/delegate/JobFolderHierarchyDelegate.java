package com.brivirix.hd3.api.base.job.delegate;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ChangesElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;

/**
 * The work of a FolderSync (JobSyncFolderHierarchy): builds the request from the folder hierarchy
 * sync key stored for the account, and stores what the reply says: the added, updated and deleted
 * folders as mailboxes, the new sync key and the status on the account.
 */
public class JobFolderHierarchyDelegate {

    private static final String TAG = "JobFolderHierarchyDelegate";

    /**
     * The key that asks the server for the whole hierarchy. It is also stored after status 9, so
     * that the next request starts over.
     */
    private static final String INITIAL_SYNC_KEY = "0";
    /** The ParentId of a folder at the top of the hierarchy. */
    private static final String ROOT_PARENT_ID = "0";
    /** FolderSync status: the sync key is invalid, the hierarchy has to be synced again from "0". */
    private static final int STATUS_INVALID_SYNC_KEY = 9;

    /** The local mailbox types (MailboxEntity.type) of the mail folders the server names itself. */
    private static final int TYPE_INBOX = 0;
    private static final int TYPE_DRAFTS = 3;
    private static final int TYPE_SENT = 5;
    private static final int TYPE_TRASH = 6;
    /** A folder type that has no local mailbox (journals, recipient information cache, unknown). */
    private static final int TYPE_NONE = -1;

    /** Told when the reply of the FolderSync is stored. */
    public interface Callback {
        /**
         * @param status  the FolderSync status of the reply (1 success)
         * @param changed whether a folder was added, updated or deleted
         */
        void onFinished(int status, boolean changed);
    }

    private final AccountEntity mAccount;
    private final String mHostAddress;
    private final AccountRepository mAccountRepository;
    private final MailboxRepository mMailboxRepository;
    private final Callback mCallback;
    private final CommandInterruptStatus mInterruptStatus;

    public JobFolderHierarchyDelegate(AccountEntity account, String hostAddress, DomainFactory domainFactory,
                                      Callback callback, CommandInterruptStatus interruptStatus) {
        mAccount = account;
        mHostAddress = hostAddress;
        mAccountRepository = domainFactory.getAccountRepository();
        mMailboxRepository = domainFactory.getMailboxRepository();
        mCallback = callback;
        mInterruptStatus = interruptStatus;
    }

    /**
     * Deletes the account's task and note folders (with their items), so that a folder hierarchy
     * synced again from "0" brings them anew.
     */
    public static void clearTaskAndNoteFolder(MailboxRepository mailboxRepo, long accountKey, String email, int color) {
        // Task and note folders of both kinds, own and shared, are deleted. The color is only
        // logged.
        int[] types = {MailboxEntity.TYPE_TASKS, MailboxEntity.TYPE_SHARED_TASKS,
                MailboxEntity.TYPE_NOTES, MailboxEntity.TYPE_SHARED_NOTES};
        for (int type : types) {
            mailboxRepo.deleteMailboxesOfType(accountKey, type);
        }
        LogTimber.tag(TAG, accountKey).i("task and note folders of %s cleared (color %d)", email, color);
    }

    /** The FolderSync request, with the sync key stored for the account ("0" when it has none). */
    public TopLevelElement makeElement() {
        return new FolderSyncElement(new SyncKeyElement(getStoredSyncKey()));
    }

    /**
     * Stores the FolderSync reply and tells the callback (unless the operation was stopped).
     *
     * @return the FolderSync status of the reply
     */
    public int parseElement(TopLevelElement element) throws EASResponseException {
        final FolderSyncElement folderSync = (FolderSyncElement) element;
        // A reply without a status stores nothing and tells no callback.
        if (folderSync.mStatus == null) {
            LogTimber.tag(TAG, mAccount.getId()).e("invalid schema.\n" + folderSync.toSchemaString());
            throw new EASResponseException("Null FolderSync status.");
        }

        final int status = folderSync.mStatus.enumValue();
        boolean changed = false;
        if (folderSync.mStatus == StatusElement.SUCCESS) {
            // A success without a sync key throws with the status. Nothing is stored, and the key
            // of the last sync stays.
            if (folderSync.mSyncKey == null || TextUtils.isEmpty(folderSync.mSyncKey.value())) {
                throw new EASResponseException("Null FolderSync sync key.", status);
            }
            final String syncKey = folderSync.mSyncKey.value();
            // The changes are stored before the new key. If storing throws, the old key stays, and
            // the next FolderSync asks for the same changes again.
            changed = storeChanges(folderSync.mChanges, syncKey);
            mAccountRepository.updateFolderSyncStatus(mAccount, syncKey, status);
        } else if (status == STATUS_INVALID_SYNC_KEY) {
            // Only the key and status are reset here. The stored mailboxes stay until the
            // hierarchy is synced again from "0".
            mAccountRepository.updateFolderSyncStatus(mAccount, INITIAL_SYNC_KEY, status);
        } else {
            // Any other failure keeps the stored key and records only the status.
            mAccountRepository.updateFolderSyncStatus(mAccount, getStoredSyncKey(), status);
        }
        LogTimber.tag(TAG, mAccount.getId()).i("FolderSync of %s: status %d, key %s, changed %b",
                mHostAddress, status, mAccount.getSyncKey(), changed);

        // When the operation was stopped, the reply is still stored and the status still returned;
        // only the callback is skipped.
        if (mCallback != null && (mInterruptStatus == null || !mInterruptStatus.isStopped())) {
            mCallback.onFinished(status, changed);
        }
        return status;
    }

    private String getStoredSyncKey() {
        // The account is read again from storage, so a key saved after mAccount was loaded is
        // used. mAccount's own key is used only when no stored account is found.
        final AccountEntity stored = mAccountRepository.getAccount(mAccount.getId());
        final String syncKey = stored != null ? stored.getSyncKey() : mAccount.getSyncKey();
        return TextUtils.isEmpty(syncKey) ? INITIAL_SYNC_KEY : syncKey;
    }

    /** Stores the changes in the order of the reply's schema (updates, deletes, adds). */
    private boolean storeChanges(ChangesElement changes, String syncKey) {
        // A reply without Changes changes nothing.
        if (changes == null) {
            return false;
        }
        boolean changed = false;
        if (changes.mUpdate != null) {
            // "|=" rather than "||", so every folder is stored even after an earlier one already
            // changed something.
            for (FolderElement folder : changes.mUpdate) {
                changed |= storeFolder(folder);
            }
        }
        if (changes.mDelete != null) {
            for (FolderElement folder : changes.mDelete) {
                // The deletes get the new sync key of this reply.
                changed |= deleteFolder(folder, syncKey);
            }
        }
        if (changes.mAdd != null) {
            for (FolderElement folder : changes.mAdd) {
                changed |= storeFolder(folder);
            }
        }
        if (changed) {
            // A folder may come before its parent in the same reply.
            mMailboxRepository.fixUpParentKeyWithAccount(mAccount);
        }
        return changed;
    }

    /**
     * Adds or updates the mailbox of the folder's server id. A mail folder the server names
     * itself (inbox, drafts, sent, trash) takes over the mailbox of that type the device created
     * before it was known to the server.
     */
    private boolean storeFolder(FolderElement folder) {
        final String serverId = folder.mServerId == null ? null : folder.mServerId.value();
        final int type = toMailboxType(folder.mType);
        // A folder without a server id or of a type with no local mailbox is skipped and doesn't
        // count as a change.
        if (TextUtils.isEmpty(serverId) || type == TYPE_NONE) {
            LogTimber.tag(TAG, mAccount.getId()).v("folder %s of type %s skipped", serverId, folder.mType);
            return false;
        }

        MailboxEntity mailbox = mMailboxRepository.getAccountIdAndServerId(mAccount.getId(), serverId);
        if (mailbox == null && (type == TYPE_INBOX || type == TYPE_DRAFTS || type == TYPE_SENT || type == TYPE_TRASH)) {
            mailbox = mMailboxRepository.getMailboxByAccountIdAndType(mAccount.getId(), type);
            // A local mailbox of that type that already has a server id belongs to another server
            // folder. It is left alone, and a new mailbox is made.
            if (mailbox != null && !TextUtils.isEmpty(mailbox.getServerId())) {
                mailbox = null;
            }
        }
        if (mailbox == null) {
            // The sync interval is set only for a new mailbox, so an update keeps the interval the
            // mailbox already has.
            mailbox = mMailboxRepository.createEmptyMailbox();
            mailbox.setAccountKey(mAccount.getId());
            // The inbox and the default PIM folders sync as the account does, the others by hand.
            final boolean synced = type == TYPE_INBOX
                    || (isDefaultFolder(folder.mType) && type >= MailboxEntity.TYPE_NOT_EMAIL);
            mailbox.setSyncInterval(synced ? mAccount.getSyncInterval() : 0);
        }

        final String parentId = folder.mParentId == null ? null : folder.mParentId.value();
        mailbox.setServerId(serverId);
        // A ParentId of "0" or none means the top of the hierarchy, stored as no parent.
        mailbox.setParentServerId(TextUtils.isEmpty(parentId) || ROOT_PARENT_ID.equals(parentId) ? null : parentId);
        // A folder without a DisplayName keeps the name it has.
        if (folder.mDisplayName != null) {
            mailbox.setDisplayName(folder.mDisplayName.value());
        }
        mailbox.setType(type);
        mMailboxRepository.createFolder(mailbox);
        return true;
    }

    private boolean deleteFolder(FolderElement folder, String syncKey) {
        final String serverId = folder.mServerId == null ? null : folder.mServerId.value();
        // An unknown folder, or one without a server id, is not deleted and doesn't count as a
        // change.
        final MailboxEntity mailbox = mMailboxRepository.getAccountIdAndServerId(mAccount.getId(), serverId);
        if (mailbox == null) {
            return false;
        }
        mMailboxRepository.deleteMailbox(mAccount, mailbox, syncKey);
        return true;
    }

    /** A folder the server creates itself (FolderSync types 2 to 10). */
    private static boolean isDefaultFolder(TypeElement type) {
        return type != null && type.enumValue() >= 2 && type.enumValue() <= 10;
    }

    /** The local mailbox type of a FolderSync folder type (MS-ASCMD), or TYPE_NONE. */
    private static int toMailboxType(TypeElement type) {
        if (type == null) {
            return TYPE_NONE;
        }
        // Server and local numbers differ: server type 4 (deleted items) is local 6, server 3 is
        // local 3. Types 11, 16 and any other number get no mailbox.
        switch (type.enumValue()) {
            case 1: // user-created generic folder
            case 12: // user-created mail folder
                return MailboxEntity.TYPE_MAIL;
            case 2:
                return TYPE_INBOX;
            case 3:
                return TYPE_DRAFTS;
            case 4:
                return TYPE_TRASH;
            case 5:
                return TYPE_SENT;
            case 6:
                return MailboxEntity.TYPE_OUTBOX;
            case 7:
                return MailboxEntity.TYPE_TASKS;
            case 8:
                return MailboxEntity.TYPE_CALENDAR;
            case 9:
                return MailboxEntity.TYPE_CONTACTS;
            case 10:
                return MailboxEntity.TYPE_NOTES;
            case 13:
                return MailboxEntity.TYPE_SHARED_CALENDAR;
            case 14:
                return MailboxEntity.TYPE_SHARED_CONTACTS;
            case 15:
                return MailboxEntity.TYPE_SHARED_TASKS;
            case 17:
                return MailboxEntity.TYPE_SHARED_NOTES;
            default:
                return TYPE_NONE;
        }
    }
}
