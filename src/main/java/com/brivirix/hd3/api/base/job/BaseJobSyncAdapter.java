package com.brivirix.hd3.api.base.job;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CommandsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ResponsesElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The device side of the Sync of one collection (a folder of one class: Email, Calendar, Contacts,
 * Tasks...), which JobSync, JobInitialSync and JobFetchSync drive. The caller of the library
 * extends it for one class: the subclass gives the client's changes to upload and stores the
 * server's. The base does what is the same for every class: it keeps the collection's sync key
 * (the mailbox row's, in MailboxRepository), reads a Sync reply (the server's commands, the
 * responses to the client's changes, the new sync key, MoreAvailable), counts recoveries and
 * rounds that bring nothing, and keeps the senders of the mail a sync brought to the inbox.
 */
public abstract class BaseJobSyncAdapter {

    private static final String TAG = "BaseJobSyncAdapter";

    /** Recoveries (wipe and sync from key 0) tried before a failing collection is given up. */
    private static final int MAX_RECOVERY_COUNT = 3;
    /** Rounds in a row that say MoreAvailable without a new sync key or any item: a loop. */
    private static final int MAX_IDLE_ROUNDS = 5;
    /** Sync status 8: the folder is not found (any more). */
    private static final int STATUS_OBJECT_NOT_FOUND = 8;
    /**
     * Mailbox type value this class treats as the inbox; only collectSenders compares against it.
     */
    private static final int TYPE_INBOX = 0;
    /** UI sync status of the mailbox: idle, or still syncing. */
    private static final int UI_STATUS_IDLE = 0;
    private static final int UI_STATUS_SYNCING = 4;

    protected final DomainFactory mDomainFactory;
    protected final MailboxRepository mMailboxRepository;
    /** The folder of the collection (reloadFolderList reads it again). */
    protected MailboxEntity mMailbox;
    private final boolean mOnlyUpSync;
    /**
     * Holds the senders of the last parsed reply only, because parse clears it first.
     */
    private final List<String> mSenders = new ArrayList<>();
    /**
     * Counts wipes over the adapter's whole life; nothing here sets it back.
     */
    private int mRecoveryCount;
    /**
     * Counts MoreAvailable rounds in a row without progress. Any progress, a round without
     * MoreAvailable, or a wipe resets it to 0.
     */
    private int mIdleRounds;

    /**
     * @param mailbox    the folder of the collection, a stored row
     * @param onlyUpSync whether the syncs only upload the device's changes (GetChanges false)
     */
    protected BaseJobSyncAdapter(DomainFactory factory, MailboxEntity mailbox, boolean onlyUpSync) {
        mDomainFactory = factory;
        mMailboxRepository = factory.getMailboxRepository();
        mMailbox = mailbox;
        mOnlyUpSync = onlyUpSync;
    }

    /** The AirSync class of the collection's items ("Email", "Calendar", "Contacts", "Tasks"...). */
    public abstract String getCollectionName();

    /**
     * Gets the device's changes ready for the next Sync request.
     *
     * @return whether changes are to be sent; when false no list is asked for
     */
    public abstract boolean onCommandPrepare();

    /** The items added on the device, to send; a list the caller may add to (empty when none). */
    public abstract List<AddElement> getAddItemList();

    /** The items changed on the device, to send, or null when none. */
    public abstract List<ChangeElement> getChangeItemList();

    /** The items deleted on the device, to send; a list the caller may add to (empty when none). */
    public abstract List<DeleteElement> getDeleteItemList();

    /**
     * The changes to send as a delete of the old item and an add of the new one; null or empty
     * when none (the changes of getChangeItemList are not sent in the same request then).
     */
    public abstract List<DeleteAndAddItem> getDeleteAndAddItemList();

    /** Whether the class has child items (such as exceptions) whose changes are sent apart. */
    public abstract boolean isSupportChildUpSyncItem();

    /** The child items changed on the device, to send, or null when none. */
    public abstract List<ChangeElement> getChildChangeItemList();

    /** The child items deleted on the device, to send, or null when none. */
    public abstract List<DeleteElement> getChildDeleteItemList();

    /** Called once the request is built (with or without the device's changes). */
    public abstract void onCommandExecuted();

    /** Stores the items the server added. */
    protected abstract void addItems(AddElement[] adds) throws IOException;

    /** Applies the server's changes to the stored items. */
    protected abstract void changeItems(ChangeElement[] changes) throws IOException;

    /**
     * Removes the items the server deleted.
     *
     * @param soft whether they are SoftDeletes: items that left the filter's time window
     */
    protected abstract void deleteItems(DeleteElement[] deletes, boolean soft) throws IOException;

    /** Stores the items fetched by server id (the Fetch responses). */
    protected abstract void fetchItems(FetchElement[] fetches) throws IOException;

    /**
     * Takes the server's answers to the device's changes: for each Add its client id, status and
     * new server id, for each Change that failed its status; either may be null.
     */
    protected abstract void handleResponses(AddElement[] adds, ChangeElement[] changes) throws IOException;

    /**
     * Ends the upload of the device's changes sent in the last request.
     *
     * @param accepted whether the server took them (the Sync succeeded); if not they are sent again
     */
    protected abstract void commitLocalChanges(boolean accepted);

    /** Deletes the collection's items kept on the device, which a sync from key 0 brings again. */
    protected abstract void wipeItems() throws IOException;

    /** The collection's sync key; "0" (sync from the start) when it has none. */
    public String getSyncKey() {
        // The stored row wins over mMailbox; mMailbox's key is used only when the row is gone.
        MailboxEntity row = mMailboxRepository.getMailbox(mMailbox.getId());
        String syncKey = row != null ? row.getSyncKey() : mMailbox.getSyncKey();
        // A null or empty key becomes INITIAL_SYNC_KEY.
        return TextUtils.isEmpty(syncKey) ? SyncKeyElement.INITIAL_SYNC_KEY.value() : syncKey;
    }

    private void setSyncKey(String syncKey) {
        mMailboxRepository.updateSyncKey(mMailbox, syncKey);
    }

    public boolean isOnlyUpSync() {
        return mOnlyUpSync;
    }

    /**
     * Reads the reply's collection of that id (or its only collection, when the server named
     * none): stores the server's adds, changes, deletes and soft deletes, the fetched items and
     * the answers to the device's changes, and then the new sync key, so that a failure leaves
     * the key that gets the same changes again.
     *
     * @return whether the server has more changes (MoreAvailable)
     */
    public boolean parse(String collectionId, SyncElement sync) throws IOException {
        // Cleared even when no collection matches, so getSenders never reports an older reply.
        mSenders.clear();
        CollectionElement collection = findCollection(sync, collectionId);
        if (collection == null) {
            LogTimber.tag(TAG, mMailbox.getAccountKey()).w("no collection %s in the reply", collectionId);
            // With no collection nothing is stored and the idle count is not touched; false stops
            // the caller asking for more.
            return false;
        }

        boolean progress = false;
        CommandsElement commands = collection.mCommands;
        if (commands != null) {
            if (commands.mAdd != null) {
                // Senders are collected before the items are stored, so they stay in the list even
                // if addItems throws.
                collectSenders(commands.mAdd);
                addItems(commands.mAdd);
                progress = true;
            }
            if (commands.mChange != null) {
                changeItems(commands.mChange);
                progress = true;
            }
            if (commands.mDelete != null) {
                deleteItems(commands.mDelete, false);
                progress = true;
            }
            if (commands.mSoftDelete != null) {
                deleteItems(commands.mSoftDelete, true);
                progress = true;
            }
        }
        ResponsesElement responses = collection.mResponses;
        if (responses != null) {
            if (responses.mFetch != null) {
                fetchItems(responses.mFetch);
                progress = true;
            }
            // The answers to the device's changes don't count as progress: they bring no server
            // data.
            if (responses.mAdd != null || responses.mChange != null) {
                handleResponses(responses.mAdd, responses.mChange);
            }
        }

        // The key is written only after every item is stored. A missing or empty SyncKey leaves
        // the old key in place.
        if (collection.mSyncKey != null && !TextUtils.isEmpty(collection.mSyncKey.value())) {
            String syncKey = collection.mSyncKey.value();
            // Compared before setSyncKey overwrites the stored key. For example, a reply whose key
            // equals the stored one with no commands is no progress.
            progress |= !syncKey.equals(getSyncKey());
            setSyncKey(syncKey);
        }

        boolean moreAvailable = collection.mMoreAvailable != null;
        // For example, 5 MoreAvailable rounds in a row with no item and the same key make
        // isLooping true.
        mIdleRounds = moreAvailable && !progress ? mIdleRounds + 1 : 0;
        return moreAvailable;
    }

    /**
     * Ends a Sync round: the device's changes sent in it are committed (or kept to send again when
     * it failed), and the mailbox's sync status says whether more is to come.
     *
     * @param canceled whether the round was broken off; the sent changes are left as they are
     */
    public void cleanup(boolean canceled, boolean moreAvailable, boolean success) {
        // A canceled round skips commitLocalChanges, so the sent changes are neither accepted nor
        // marked for sending again.
        if (!canceled) {
            commitLocalChanges(success);
        }
        // A failed round shows idle even when the server said more is available.
        mMailboxRepository.updateSyncStatus(mMailbox, moreAvailable && success ? UI_STATUS_SYNCING : UI_STATUS_IDLE);
    }

    /**
     * Sets the sync key back to "0" so that the collection syncs again from the start, after
     * deleting the items the device keeps of it; counts as one recovery.
     */
    public void wipeAndInitSyncKey() throws IOException {
        // Counted before the wipe, so a wipe that throws still counts toward MAX_RECOVERY_COUNT.
        mRecoveryCount++;
        LogTimber.tag(TAG, mMailbox.getAccountKey()).w("wiping collection %s (recovery %d)",
                mMailbox.getServerId(), mRecoveryCount);
        // Items are deleted before the key goes back to 0; if wipeItems throws, the old key is
        // kept.
        wipeItems();
        setSyncKey(SyncKeyElement.INITIAL_SYNC_KEY.value());
        // A fresh start from key 0 is not counted as a loop.
        mIdleRounds = 0;
    }

    public int getRecoveryCount() {
        return mRecoveryCount;
    }

    public boolean isMaximumRecoveryCount() {
        // True once 3 wipes have been done.
        return mRecoveryCount >= MAX_RECOVERY_COUNT;
    }

    /**
     * Reads the collection's folder again from the account's folder list (MailboxRepository, which
     * the FolderSync keeps), after the server said that the folder or the hierarchy changed.
     *
     * @return 0 when the folder is still there, else 8 (not found)
     */
    public int reloadFolderList(AccountEntity account) {
        // Looked up by the folder's server id within the account, not by its row id.
        MailboxEntity mailbox = mMailboxRepository.getAccountIdAndServerId(account.getId(), mMailbox.getServerId());
        if (mailbox == null) {
            LogTimber.tag(TAG, account.getId()).w("folder %s is no longer in the folder list", mMailbox.getServerId());
            return STATUS_OBJECT_NOT_FOUND;
        }
        // From here on, getSyncKey, setSyncKey and the status updates use this row.
        mMailbox = mailbox;
        return 0;
    }

    /** Whether the server keeps saying MoreAvailable without a new sync key or any item. */
    public boolean isLooping() {
        return mIdleRounds >= MAX_IDLE_ROUNDS;
    }

    /** The senders ("Name <address>") of the mail the last reply added to the inbox. */
    public Collection<String> getSenders() {
        // A copy: the next parse clears mSenders without touching the list a caller holds.
        return new ArrayList<>(mSenders);
    }

    private void collectSenders(AddElement[] adds) {
        if (mMailbox.getType() != TYPE_INBOX) {
            return;
        }
        for (AddElement add : adds) {
            // Skips items without a From and items of a class other than Email; an item with no
            // class counts as mail.
            if (add == null || add.mApplicationData == null || add.mApplicationData.mEmailProperties == null
                    || add.mApplicationData.mEmailProperties.mFrom == null
                    || (add.mClass != null && add.mClass != ClassElement.EMAIL)) {
                continue;
            }
            Address[] from = Address.parse(add.mApplicationData.mEmailProperties.mFrom.value());
            if (from.length > 0) {
                // Only the first address of From is kept, packed on its own. A From with no
                // parsable address adds nothing.
                mSenders.add(Address.pack(new Address[]{from[0]}));
            }
        }
    }

    private static CollectionElement findCollection(SyncElement sync, String collectionId) {
        if (sync == null || sync.mCollections == null || sync.mCollections.mCollection == null) {
            return null;
        }
        CollectionElement[] collections = sync.mCollections.mCollection;
        for (CollectionElement collection : collections) {
            // A collection whose CollectionId matches is looked for first.
            if (collection != null && collection.mCollectionId != null
                    && collection.mCollectionId.value().equals(collectionId)) {
                return collection;
            }
        }
        // Fallback: the only collection of a reply is taken when it names no id. When there are
        // several, an unnamed one is never used.
        if (collections.length == 1 && collections[0] != null && collections[0].mCollectionId == null) {
            return collections[0];
        }
        return null;
    }
}
