package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.restriction.AllowSyncOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * The folders (mailboxes) of the accounts, kept in memory by id. A mailbox's syncInterval says how
 * it is synced: 0 by hand only, a number of minutes, -2 by push, -4 push suspended. Deleting a
 * mailbox deletes its messages (MessageRepository) and its subfolders; the folder hierarchy sync
 * key that comes with a change is stored on the account (AccountRepository). The state of the
 * last sync of each mailbox that the MailboxEntity has no field for (the UI sync status, the item
 * count, the times) is kept beside the row. Rows are handed out and stored as copies; a new row
 * gets the next id when it is saved.
 */
public class MailboxRepository {

    private static final String TAG = "MailboxRepository";

    private static final int TYPE_INBOX = 0;
    private static final int TYPE_SEARCH = 8;
    private static final int SYNC_INTERVAL_PUSH = -2;
    private static final int SYNC_INTERVAL_PUSH_SUSPENDED = -4;

    /** The display names of the mailbox types the device creates itself. */
    private static final Map<Integer, String> SYSTEM_MAILBOXES = new HashMap<>();

    static {
        // These keys are the only types newSystemMailbox accepts and
        // getOrCreateMailboxByAccountIdAndType creates.
        SYSTEM_MAILBOXES.put(TYPE_INBOX, "Inbox");
        SYSTEM_MAILBOXES.put(3, "Drafts");
        SYSTEM_MAILBOXES.put(MailboxEntity.TYPE_OUTBOX, "Outbox");
        SYSTEM_MAILBOXES.put(5, "Sent Items");
        SYSTEM_MAILBOXES.put(6, "Deleted Items");
        SYSTEM_MAILBOXES.put(7, "Junk E-mail");
        SYSTEM_MAILBOXES.put(TYPE_SEARCH, "Search");
    }

    /** The last sync of a mailbox. */
    private static final class SyncState {
        int mStatus;
        int mLastResult;
        /**
         * An Integer, so an unknown item count stays null rather than 0.
         */
        Integer mTotalCount;
        long mSyncTime;
        long mAttemptTime;
    }

    private final AccountRepository mAccounts;
    private final MessageRepository mMessages;
    private final Map<Long, MailboxEntity> mRows = new LinkedHashMap<>();
    /**
     * A mailbox's entry is made on its first sync update and removed in delete.
     */
    private final Map<Long, SyncState> mSyncStates = new HashMap<>();
    private long mNextId = 1;

    public MailboxRepository(AccountRepository accountRepository, MessageRepository messageRepository) {
        mAccounts = accountRepository;
        mMessages = messageRepository;
    }

    /** An unsaved mailbox (id -1) with the default values. */
    public MailboxEntity createEmptyMailbox() {
        return new MailboxEntity();
    }

    /**
     * An unsaved mailbox of the account for one of the types the device creates itself (0 inbox,
     * 3 drafts, 4 outbox, 5 sent, 6 trash, 7 junk, 8 search). It has no server id, except the
     * search mailbox, which has MailboxEntity.SEARCH_MAILBOX_SERVER_ID.
     */
    public MailboxEntity newSystemMailbox(long accountId, int type) {
        String name = SYSTEM_MAILBOXES.get(type);
        // An unknown type throws here. getOrCreateMailboxByAccountIdAndType checks the type first
        // and returns null instead.
        if (name == null) {
            throw new IllegalArgumentException("not a system mailbox type: " + type);
        }
        MailboxEntity mailbox = createEmptyMailbox();
        mailbox.setAccountKey(accountId);
        mailbox.setType(type);
        mailbox.setDisplayName(name);
        // Only the search mailbox is hidden.
        mailbox.setFlagVisible(type != TYPE_SEARCH);
        if (type == TYPE_SEARCH) {
            mailbox.setServerId(MailboxEntity.SEARCH_MAILBOX_SERVER_ID);
        }
        return mailbox;
    }

    /**
     * Inserts the mailbox (giving it the next id when it has none) or replaces the stored row of
     * its id.
     */
    public synchronized void save(MailboxEntity mailbox) {
        if (mailbox.getId() <= 0) {
            mailbox.setId(mNextId);
        }
        mNextId = Math.max(mNextId, mailbox.getId() + 1);
        mRows.put(mailbox.getId(), Rows.copyOf(mailbox));
    }

    /** Saves a folder created on the server, linked to its parent (parentServerId) if stored. */
    public synchronized void createFolder(MailboxEntity mailbox) {
        // The parent is looked up among stored rows only. A parent saved later leaves parentKey at
        // -1 until fixUpParentKeyWithAccount runs.
        mailbox.setParentKey(findParentKey(mailbox));
        save(mailbox);
    }

    /** The mailbox of that id, or null. */
    public synchronized MailboxEntity getMailbox(long mailboxId) {
        MailboxEntity row = mRows.get(mailboxId);
        return row == null ? null : Rows.copyOf(row);
    }

    /** The account's (first) mailbox of that type, or null. */
    public synchronized MailboxEntity getMailboxByAccountIdAndType(long accountId, int type) {
        // "First" means the first in insertion order, since mRows is a LinkedHashMap.
        MailboxEntity row = findOfType(accountId, type);
        return row == null ? null : Rows.copyOf(row);
    }

    /** The id of the account's mailbox of that type, or -1. */
    public synchronized long findMailboxOfType(long accountId, int type) {
        MailboxEntity row = findOfType(accountId, type);
        return row == null ? -1L : row.getId();
    }

    /**
     * The account's mailbox of that type; when it has none, a system mailbox of that type is
     * created and saved. Null when there is no such account or the type is no system type.
     */
    public synchronized MailboxEntity getOrCreateMailboxByAccountIdAndType(long accountId, int type) {
        MailboxEntity row = findOfType(accountId, type);
        if (row != null) {
            // A found mailbox is returned as a copy. A created one is the entity that save gave
            // its id to.
            return Rows.copyOf(row);
        }
        // This check comes first because newSystemMailbox throws on a type that isn't in
        // SYSTEM_MAILBOXES.
        if (!mAccounts.isValidId(accountId) || !SYSTEM_MAILBOXES.containsKey(type)) {
            LogTimber.tag(TAG, accountId).w("no mailbox of type %d can be created", type);
            return null;
        }
        MailboxEntity mailbox = newSystemMailbox(accountId, type);
        save(mailbox);
        return mailbox;
    }

    /** The account's search mailbox, created and saved when it has none. */
    public synchronized MailboxEntity getOrCreateSearchFolder(long accountId) {
        for (MailboxEntity row : mRows.values()) {
            // This looks by isSearchFolder, not by type 8, while
            // getOrCreateMailboxByAccountIdAndType looks by type.
            if (row.getAccountKey() == accountId && row.isSearchFolder()) {
                return Rows.copyOf(row);
            }
        }
        MailboxEntity mailbox = newSystemMailbox(accountId, TYPE_SEARCH);
        save(mailbox);
        return mailbox;
    }

    /** The id of the account's mailbox of that server id (collection id), or -1. */
    public synchronized long findMailBoxKey(long accountId, String serverId) {
        MailboxEntity row = findByServerId(accountId, serverId);
        return row == null ? -1L : row.getId();
    }

    /** The account's mailbox of that server id (collection id), or null. */
    public synchronized MailboxEntity getAccountIdAndServerId(long accountId, String serverId) {
        MailboxEntity row = findByServerId(accountId, serverId);
        return row == null ? null : Rows.copyOf(row);
    }

    /** The id and type of the account's mailbox of that server id, or null. */
    public synchronized Pair<Long, Integer> getMailboxServerId(long accountId, String serverId) {
        MailboxEntity row = findByServerId(accountId, serverId);
        return row == null ? null : new Pair<>(row.getId(), row.getType());
    }

    /** The account's mailboxes; with mailOnly, only its mail folders (types below 64). */
    public synchronized List<MailboxEntity> getMailboxReference(long accountId, boolean mailOnly) {
        List<MailboxEntity> mailboxes = new ArrayList<>();
        for (MailboxEntity row : mRows.values()) {
            if (row.getAccountKey() == accountId && (!mailOnly || row.getType() < MailboxEntity.TYPE_NOT_EMAIL)) {
                mailboxes.add(Rows.copyOf(row));
            }
        }
        return mailboxes;
    }

    /**
     * The account's mailboxes to ping: pushed ones (syncInterval -2) that the server knows, of
     * the classes of the given content authorities (null for all). An authority naming the
     * calendar, contacts, tasks or notes stands for that class, any other for the mail.
     */
    public synchronized List<MailboxEntity> getMailboxesForPush(long accountId, Set<String> authorities) {
        List<MailboxEntity> mailboxes = new ArrayList<>();
        for (MailboxEntity row : mRows.values()) {
            // Only syncInterval -2 counts. Suspended (-4), manual (0) and periodic mailboxes are
            // not pinged.
            if (row.getAccountKey() == accountId && row.getSyncInterval() == SYNC_INTERVAL_PUSH
                    && isOnServer(row) && ofAuthorities(row, authorities)) {
                mailboxes.add(Rows.copyOf(row));
            }
        }
        return mailboxes;
    }

    /** Puts the account's suspended pushed mailboxes (of those authorities) back to push. */
    public synchronized void resolveSuspendedMailboxes(Set<String> authorities, AccountEntity account) {
        for (MailboxEntity row : mRows.values()) {
            if (row.getAccountKey() == account.getId() && row.getSyncInterval() == SYNC_INTERVAL_PUSH_SUSPENDED
                    && ofAuthorities(row, authorities)) {
                // The stored row is changed in place; copies handed out keep -4. Unlike
                // getMailboxesForPush, this doesn't check isOnServer.
                row.setSyncInterval(SYNC_INTERVAL_PUSH);
                LogTimber.tag(TAG, account.getId()).i("push resumed for mailbox %d", row.getId());
            }
        }
    }

    /**
     * Whether the account has a mailbox that is synced by itself (pushed or periodic) and whose
     * type the option allows to sync (a null option allows all).
     */
    public synchronized boolean hasMailboxSyncable(AccountEntity account, AllowSyncOption option) {
        for (MailboxEntity row : mRows.values()) {
            // Periodic means syncInterval above 0. Manual (0) and suspended (-4) mailboxes don't
            // count.
            if (row.getAccountKey() == account.getId() && isOnServer(row)
                    && (row.getSyncInterval() == SYNC_INTERVAL_PUSH || row.getSyncInterval() > 0)
                    && (option == null || option.isAllowed(row.getType()))) {
                return true;
            }
        }
        return false;
    }

    /** Records when a sync (or a ping) of the mailbox was last tried. */
    public synchronized void updateAttemptDate(MailboxEntity mailbox, long time) {
        // State is kept only for stored mailboxes, so no entry is left that delete would never
        // remove.
        if (mRows.containsKey(mailbox.getId())) {
            syncState(mailbox.getId()).mAttemptTime = time;
        }
    }

    /** Records the UI sync status of the mailbox (for example 4 while it syncs, 0 when done). */
    public synchronized void updateSyncStatus(MailboxEntity mailbox, int status) {
        if (mRows.containsKey(mailbox.getId())) {
            syncState(mailbox.getId()).mStatus = status;
        }
    }

    /**
     * Records the end of a sync: the UI sync status, its result (also stored as the mailbox's
     * syncResult), the number of items when known, and the time.
     */
    public synchronized void updateSyncStatus(MailboxEntity mailbox, int status, int lastSyncResult,
            Integer totalCount, long syncTime) {
        MailboxEntity row = mRows.get(mailbox.getId());
        if (row == null) {
            return;
        }
        SyncState state = syncState(mailbox.getId());
        state.mStatus = status;
        state.mLastResult = lastSyncResult;
        state.mTotalCount = totalCount;
        state.mSyncTime = syncTime;
        // The caller's entity gets the result too, as a decimal string (3 gives "3").
        mailbox.setSyncResult(String.valueOf(lastSyncResult));
        row.setSyncResult(mailbox.getSyncResult());
    }

    /** Renames the mailbox, on the given entity and on the stored row. */
    public synchronized void updateDisplayName(MailboxEntity mailbox, String displayName) {
        // The caller's entity is renamed even when no row is stored for it.
        mailbox.setDisplayName(displayName);
        MailboxEntity row = mRows.get(mailbox.getId());
        if (row != null) {
            row.setDisplayName(displayName);
        }
    }

    /**
     * Moves the mailbox under the folder of that server id ("0" for the top) after the server
     * moved it, and stores the new folder hierarchy sync key on the account.
     */
    public synchronized void moveMailbox(AccountEntity account, MailboxEntity mailbox,
            String parentServerId, String syncKey) {
        // The server's "0" means the top and is stored as null, so findParentKey gives -1.
        mailbox.setParentServerId("0".equals(parentServerId) ? null : parentServerId);
        // An unknown parent gives -1 but parentServerId is kept, so fixUpParentKeyWithAccount can
        // link it later.
        mailbox.setParentKey(findParentKey(mailbox));
        MailboxEntity row = mRows.get(mailbox.getId());
        if (row != null) {
            row.setParentServerId(mailbox.getParentServerId());
            row.setParentKey(mailbox.getParentKey());
        }
        // The folder sync key is stored even when the mailbox had no stored row.
        mAccounts.updateSyncKey(account, syncKey);
    }

    /**
     * Deletes the mailbox after the server deleted it, with its subfolders and their messages,
     * and stores the new folder hierarchy sync key on the account.
     */
    public synchronized void deleteMailbox(AccountEntity account, MailboxEntity mailbox, String syncKey) {
        // descendants returns a list, so mRows is not being walked while delete removes from it.
        // Subfolders go first, then the mailbox.
        for (MailboxEntity sub : descendants(mailbox.getId())) {
            delete(sub);
        }
        // The stored row is deleted, so its messages are removed under the stored account key.
        // With no stored row, nothing is deleted, since descendants of a missing mailbox is empty.
        MailboxEntity row = mRows.get(mailbox.getId());
        if (row != null) {
            delete(row);
        }
        mAccounts.updateSyncKey(account, syncKey);
    }

    /**
     * Empties a mailbox after the server emptied it: its messages are deleted, with
     * deleteSubFolders its subfolders (and their messages) too, and with includeSelf the mailbox
     * itself.
     */
    public synchronized void deleteRecursiveSubfolder(AccountEntity account, boolean deleteSubFolders,
            long parentId, boolean includeSelf) {
        // The messages are deleted under the account's id even when no mailbox row of parentId is
        // stored.
        mMessages.deleteAllMessageByMailboxId(account.getId(), parentId);
        if (deleteSubFolders) {
            for (MailboxEntity sub : descendants(parentId)) {
                delete(sub);
            }
        }
        MailboxEntity parent = mRows.get(parentId);
        if (includeSelf && parent != null) {
            delete(parent);
        }
    }

    /** Links every mailbox of the account to its parent again (by parentServerId), -1 for none. */
    public synchronized void fixUpParentKeyWithAccount(AccountEntity account) {
        for (MailboxEntity row : mRows.values()) {
            if (row.getAccountKey() == account.getId()) {
                // Changed in place. This links rows that were saved before their parent.
                row.setParentKey(findParentKey(row));
            }
        }
    }

    /** Deletes every mailbox of the account with its messages. */
    synchronized void deleteAccountMailboxes(long accountId) {
        // A copy of the values is walked, because delete removes from mRows.
        for (MailboxEntity row : new ArrayList<>(mRows.values())) {
            if (row.getAccountKey() == accountId) {
                delete(row);
            }
        }
    }

    private void delete(MailboxEntity row) {
        // The messages are deleted under the row's own account key, and its sync state goes with
        // the row.
        mMessages.deleteAllMessageByMailboxId(row.getAccountKey(), row.getId());
        mRows.remove(row.getId());
        mSyncStates.remove(row.getId());
    }

    /** The subfolders of the mailbox, all levels down. */
    private List<MailboxEntity> descendants(long mailboxId) {
        List<MailboxEntity> found = new ArrayList<>();
        MailboxEntity top = mRows.get(mailboxId);
        List<MailboxEntity> parents = new ArrayList<>();
        if (top != null) {
            parents.add(top);
        }
        while (!parents.isEmpty()) {
            // Breadth-first walk. A child is linked either by parentKey or, within the account, by
            // parentServerId, so folders whose parentKey was never resolved are still found.
            MailboxEntity parent = parents.remove(0);
            for (MailboxEntity row : mRows.values()) {
                boolean child = row.getParentKey() == parent.getId()
                        || (row.getAccountKey() == parent.getAccountKey() && parent.getServerId() != null
                        && parent.getServerId().equals(row.getParentServerId()));
                // The top is never listed, and a row reached twice (by both links, or through a
                // cycle) is listed once, so the walk ends.
                if (child && row.getId() != mailboxId && !found.contains(row)) {
                    found.add(row);
                    parents.add(row);
                }
            }
        }
        return found;
    }

    private long findParentKey(MailboxEntity mailbox) {
        String parentServerId = mailbox.getParentServerId();
        // Null, empty and "0" all mean the top, which is -1. Ids start at 1, so -1 never equals a
        // real mailbox id.
        if (TextUtils.isEmpty(parentServerId) || "0".equals(parentServerId)) {
            return -1L;
        }
        MailboxEntity parent = findByServerId(mailbox.getAccountKey(), parentServerId);
        return parent == null ? -1L : parent.getId();
    }

    private MailboxEntity findOfType(long accountId, int type) {
        for (MailboxEntity row : mRows.values()) {
            if (row.getAccountKey() == accountId && row.getType() == type) {
                return row;
            }
        }
        return null;
    }

    private MailboxEntity findByServerId(long accountId, String serverId) {
        if (serverId == null) {
            return null;
        }
        for (MailboxEntity row : mRows.values()) {
            if (row.getAccountKey() == accountId && serverId.equals(row.getServerId())) {
                return row;
            }
        }
        return null;
    }

    private SyncState syncState(long mailboxId) {
        SyncState state = mSyncStates.get(mailboxId);
        if (state == null) {
            state = new SyncState();
            mSyncStates.put(mailboxId, state);
        }
        return state;
    }

    /** A folder the server has (not the search mailbox, not a local outbox). */
    private static boolean isOnServer(MailboxEntity row) {
        // The search mailbox has a server id (SEARCH_MAILBOX_SERVER_ID), so the empty check alone
        // would not exclude it.
        return !TextUtils.isEmpty(row.getServerId()) && !row.isSearchFolder();
    }

    private static boolean ofAuthorities(MailboxEntity row, Set<String> authorities) {
        if (authorities == null) {
            return true;
        }
        String folderClass = MailboxEntity.getFolderClass(row.getType());
        for (String authority : authorities) {
            // A type with no folder class never matches any authority.
            if (folderClass != null && folderClass.equals(classOfAuthority(authority))) {
                return true;
            }
        }
        return false;
    }

    private static String classOfAuthority(String authority) {
        String name = authority == null ? "" : authority.toLowerCase(Locale.ROOT);
        // Checked in this order by substring. "com.android.calendar" gives "Calendar", "tasks"
        // matches "task", and a null or unmatched authority gives "Email".
        if (name.contains("calendar")) {
            return "Calendar";
        } else if (name.contains("contacts")) {
            return "Contacts";
        } else if (name.contains("task")) {
            return "Tasks";
        } else if (name.contains("note")) {
            return "Notes";
        }
        return "Email";
    }

    /** Stores the collection's sync key (from a Sync reply, or "0" to sync it again from the start). */
    public synchronized void updateSyncKey(MailboxEntity mailbox, String syncKey) {
        // The caller's entity gets the key even when no row is stored.
        mailbox.setSyncKey(syncKey);
        MailboxEntity row = mRows.get(mailbox.getId());
        if (row != null) {
            row.setSyncKey(syncKey);
        }
    }

    /** Deletes the account's mailboxes of that type, with their subfolders and their messages. */
    public synchronized void deleteMailboxesOfType(long accountId, int type) {
        for (MailboxEntity row : new ArrayList<>(mRows.values())) {
            // The containsKey check matters because the snapshot may hold a row already deleted as
            // a subfolder of an earlier mailbox of the same type.
            if (row.getAccountKey() == accountId && row.getType() == type && mRows.containsKey(row.getId())) {
                for (MailboxEntity sub : descendants(row.getId())) {
                    delete(sub);
                }
                delete(row);
            }
        }
    }

    /**
     * The moves of PIM items (contacts, events, tasks, notes of the mail program's own stores)
     * that the server has not been told of, by account: each item with the mailbox it goes to.
     */
    private final Map<Long, List<Pair<com.brivirix.hd3.domain.model.PIMInfo, Long>>> mPIMMoves = new HashMap<>();

    /**
     * Records that the user moved the PIM item into mailbox dstMailboxId; the next PIM move
     * upsync (MoveItems) tells the server. An item whose move is already pending keeps the folder
     * the server has it in; moving it back there ends its move.
     */
    public synchronized void addPIMMove(long accountId, com.brivirix.hd3.domain.model.PIMInfo item,
            long dstMailboxId) {
        List<Pair<com.brivirix.hd3.domain.model.PIMInfo, Long>> moves = mPIMMoves.get(accountId);
        if (moves == null) {
            moves = new ArrayList<>();
            mPIMMoves.put(accountId, moves);
        }
        // The pending entry's source is kept, so the move starts from the folder the server has. A
        // to B, then B to C, is kept as A to C; moving it back to A drops the entry.
        com.brivirix.hd3.domain.model.PIMInfo source = item;
        for (int i = 0; i < moves.size(); i++) {
            com.brivirix.hd3.domain.model.PIMInfo pending = moves.get(i).getFirst();
            // TextUtils.equals treats two nulls as equal. Items whose mailboxes aren't stored
            // match by itemKey alone.
            if (pending.getItemKey() == item.getItemKey()
                    && TextUtils.equals(pimClass(pending), pimClass(item))) {
                source = pending;
                moves.remove(i);
                break;
            }
        }
        if (source.getSrcMailboxKey() != dstMailboxId) {
            // A re-moved item goes to the end of the list.
            moves.add(new Pair<>(source, dstMailboxId));
        }
    }

    /**
     * The account's PIM items whose move is pending out of mailboxes of the class (Calendar,
     * Contacts, Tasks, Notes) of that mailbox type, each with the mailbox it goes to.
     */
    public synchronized List<Pair<com.brivirix.hd3.domain.model.PIMInfo, Long>> getPIMMoves(long accountId, int type) {
        List<Pair<com.brivirix.hd3.domain.model.PIMInfo, Long>> found = new ArrayList<>();
        List<Pair<com.brivirix.hd3.domain.model.PIMInfo, Long>> moves = mPIMMoves.get(accountId);
        String folderClass = MailboxEntity.getFolderClass(type);
        if (moves != null && folderClass != null) {
            for (Pair<com.brivirix.hd3.domain.model.PIMInfo, Long> move : moves) {
                // The class comes from the stored source mailbox. Moves out of a mailbox no longer
                // stored have no class and are never returned.
                if (folderClass.equals(pimClass(move.getFirst()))) {
                    // The pairs are the stored ones in a new list, so changing the returned list
                    // doesn't change what is pending.
                    found.add(move);
                }
            }
        }
        return found;
    }

    /** Ends the pending move of the PIM item (the server moved it, or refused). */
    public synchronized void removePIMMove(long accountId, com.brivirix.hd3.domain.model.PIMInfo item) {
        List<Pair<com.brivirix.hd3.domain.model.PIMInfo, Long>> moves = mPIMMoves.get(accountId);
        if (moves != null) {
            for (int i = 0; i < moves.size(); i++) {
                // Matched with PIMInfo.equals, unlike addPIMMove, which matches itemKey and folder
                // class. Only the first match is removed.
                if (moves.get(i).getFirst().equals(item)) {
                    moves.remove(i);
                    break;
                }
            }
        }
    }

    /** The folder class of the mailbox the PIM item is in on the server, or null. */
    private String pimClass(com.brivirix.hd3.domain.model.PIMInfo item) {
        MailboxEntity row = mRows.get(item.getSrcMailboxKey());
        return row == null ? null : MailboxEntity.getFolderClass(row.getType());
    }
}
