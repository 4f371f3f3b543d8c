package com.brivirix.hd3.api.base.job.delegate;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.DstFldIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.SrcFldIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.SrcMsgIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The work of a MoveItems of items of one kind: builds one Move per item into the destination
 * mailbox, and keeps the result of each item (by its key) and whether a failed move is worth
 * trying again.
 */
abstract class MoveItemsDelegate<T> {

    /** MoveItems statuses that a later try may get past: a failure on the server, a locked item. */
    private static final int STATUS_SERVER_FAILURE = 5;
    private static final int STATUS_LOCKED = 7;

    private final String mTag;
    private final AccountEntity mAccount;
    protected final MailboxEntity mDstMailbox;
    private final boolean mCanRetry;
    private final MailboxRepository mMailboxRepository;
    /** The items to move, by server id. */
    protected final Map<String, T> mItems = new LinkedHashMap<>();
    /**
     * Keyed by the item key as a string, while mItems is keyed by server id.
     */
    protected final HashMap<String, Boolean> mResults = new HashMap<>();
    /**
     * Reset on each reply, so it tells only of the last one.
     */
    private boolean mRetry;

    MoveItemsDelegate(String tag, AccountEntity account, List<T> items, MailboxEntity dstMailbox,
                      boolean canRetry, DomainFactory domainFactory) {
        mTag = tag;
        mAccount = account;
        mDstMailbox = dstMailbox;
        mCanRetry = canRetry;
        mMailboxRepository = domainFactory.getMailboxRepository();
        for (T item : items) {
            // This runs in the super constructor, before the subclass fields are set, so serverId
            // must use only the item. A later item with the same server id replaces the earlier
            // one.
            mItems.put(serverId(item), item);
        }
    }

    abstract String serverId(T item);

    abstract long key(T item);

    abstract String srcFolderServerId(T item);

    abstract long srcMailboxKey(T item);

    /** Stores an item the reply moved, with its new server id (or null). */
    void onMoved(T item, String dstMsgId) {
    }

    public long getAccountId() {
        return mAccount != null ? mAccount.getId() : -1;
    }

    /** Whether a move failed in a way a later try may get past, when the job may try again. */
    public boolean isRetry() {
        // A failure worth retrying counts only when the job allows a retry.
        return mCanRetry && mRetry;
    }

    /** The MoveItems request: one Move per item, from its folder to the destination mailbox. */
    TopLevelElement makeMoves() {
        final MoveElement[] moves = new MoveElement[mItems.size()];
        int i = 0;
        for (T item : mItems.values()) {
            // The source folder id is null when neither the item nor its stored mailbox gives one.
            moves[i++] = new MoveElement(new SrcMsgIdElement(serverId(item)),
                    new SrcFldIdElement(sourceFolderId(item)),
                    new DstFldIdElement(mDstMailbox.getServerId()));
        }
        return new MoveItemsElement(moves);
    }

    /**
     * Reads the result of each item. An item the reply doesn't name counts as not moved.
     *
     * @return the MoveItems status, 3 (success) when every item was moved, else the first
     * failing status (0 for an item the reply left out)
     */
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        final MoveItemsElement moveItems = (MoveItemsElement) topLevelElement;
        if (moveItems.mResponse == null) {
            LogTimber.tag(mTag, getAccountId()).e("invalid schema.\n" + moveItems.toSchemaString());
            throw new EASResponseException("Null MoveItems response.");
        }

        mResults.clear();
        mRetry = false;
        int result = StatusElement.SUCCESS.enumValue();
        for (ResponseElement response : moveItems.mResponse) {
            // Replies are matched by the item's source server id. A reply naming no known item is
            // skipped.
            final T item = response.mSrcMsgId == null ? null : mItems.get(response.mSrcMsgId.value());
            if (item == null) {
                LogTimber.tag(mTag, getAccountId()).w("MoveItems response for an unknown item");
                continue;
            }
            // A reply without a status counts as status 0.
            final int status = response.mStatus == null ? 0 : response.mStatus.enumValue();
            final boolean moved = response.mStatus == StatusElement.SUCCESS;
            if (moved) {
                onMoved(item, response.mDstMsgId == null ? null : response.mDstMsgId.value());
            } else {
                LogTimber.tag(mTag, getAccountId()).w("item %d not moved: status %d", key(item), status);
                // One item with status 5 or 7 is enough to ask for a retry.
                mRetry |= status == STATUS_SERVER_FAILURE || status == STATUS_LOCKED;
                // Only the first failure is returned. Statuses 3, 7, 5 give 7, with a retry asked
                // for.
                if (result == StatusElement.SUCCESS.enumValue()) {
                    result = status;
                }
            }
            mResults.put(String.valueOf(key(item)), moved);
        }
        // An item the reply left out counts as not moved. It makes the result 0 only when no item
        // failed before.
        for (T item : mItems.values()) {
            if (!mResults.containsKey(String.valueOf(key(item)))) {
                mResults.put(String.valueOf(key(item)), false);
                if (result == StatusElement.SUCCESS.enumValue()) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /** The server id of the item's folder, from the stored mailbox when the info has none. */
    private String sourceFolderId(T item) {
        if (!TextUtils.isEmpty(srcFolderServerId(item))) {
            return srcFolderServerId(item);
        }
        // Falls back to the stored source mailbox. Null when that mailbox is gone.
        final MailboxEntity source = mMailboxRepository.getMailbox(srcMailboxKey(item));
        return source == null ? null : source.getServerId();
    }
}
