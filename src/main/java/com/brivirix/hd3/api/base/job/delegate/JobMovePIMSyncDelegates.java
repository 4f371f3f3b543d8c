package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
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
import com.brivirix.hd3.domain.model.PIMInfo;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The work of a MoveItems of contact, calendar, task or note items (JobMovePIMSync): builds one
 * Move per item into a folder of the same class, and keeps the result of each item (by item key)
 * and whether a failed move is worth trying again. The items themselves live in the
 * application's PIM storage, which learns of the moves from the next sync of the folders.
 */
public class JobMovePIMSyncDelegates {

    private static final String TAG = "JobMovePIMSyncDelegates";

    /** MoveItems statuses that a later try may get past: a failure on the server, a locked item. */
    private static final int STATUS_SERVER_FAILURE = 5;
    private static final int STATUS_LOCKED = 7;

    private final AccountEntity mAccount;
    private final MailboxEntity mDstMailbox;
    private final boolean mCanRetry;
    /** The mailbox type of the items (MailboxEntity.TYPE_CALENDAR, TYPE_CONTACTS, ...). */
    private final int mMode;
    private final MailboxRepository mMailboxRepository;
    /** The items to move, by server id. */
    private final Map<String, PIMInfo> mItems = new LinkedHashMap<>();
    private final HashMap<String, Boolean> mResults = new HashMap<>();
    private boolean mRetry;

    public JobMovePIMSyncDelegates(Context context, CommandNotifier notifier, AccountEntity account,
                                   List<PIMInfo> items, MailboxEntity dstMailbox, boolean canRetry, int mode,
                                   DomainFactory domainFactory) {
        mAccount = account;
        mDstMailbox = dstMailbox;
        mCanRetry = canRetry;
        mMode = mode;
        mMailboxRepository = domainFactory.getMailboxRepository();
        for (PIMInfo item : items) {
            mItems.put(item.getServerId(), item);
        }
    }

    public long getAccountId() {
        return mAccount != null ? mAccount.getId() : -1;
    }

    /** The result of each item (by item key) that the last reply gave, true for moved. */
    public HashMap<String, Boolean> getResult() {
        return mResults;
    }

    /** Whether a move failed in a way a later try may get past, when the job may try again. */
    public boolean isRetry() {
        return mCanRetry && mRetry;
    }

    /**
     * The MoveItems request: one Move per item, from its folder to the destination mailbox.
     *
     * @throws Exceptions.UnSupportedJobException when the mode is no PIM mailbox type
     */
    public TopLevelElement makeElement() throws Exceptions.UnSupportedJobException {
        final String itemClass = MailboxEntity.getFolderClass(mMode);
        if (itemClass == null || mMode < MailboxEntity.TYPE_NOT_EMAIL) {
            throw new Exceptions.UnSupportedJobException();
        }
        if (mItems.isEmpty() || mDstMailbox == null || TextUtils.isEmpty(mDstMailbox.getServerId())
                || !itemClass.equals(MailboxEntity.getFolderClass(mDstMailbox.getType()))) {
            throw new IllegalArgumentException("no item or no " + itemClass + " folder to move to");
        }
        final MoveElement[] moves = new MoveElement[mItems.size()];
        int i = 0;
        for (PIMInfo item : mItems.values()) {
            moves[i++] = new MoveElement(new SrcMsgIdElement(item.getServerId()),
                    new SrcFldIdElement(sourceFolderId(item)),
                    new DstFldIdElement(mDstMailbox.getServerId()));
        }
        return new MoveItemsElement(moves);
    }

    /**
     * Reads the result of each item. An item the reply doesn't name counts as not moved.
     *
     * @return the MoveItems status, 3 (success) when every item was moved, else the first failing
     * status (0 for an item the reply left out)
     */
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        final MoveItemsElement moveItems = (MoveItemsElement) topLevelElement;
        if (moveItems.mResponse == null) {
            LogTimber.tag(TAG, getAccountId()).e("invalid schema.\n" + moveItems.toSchemaString());
            throw new EASResponseException("Null MoveItems response.");
        }

        mResults.clear();
        mRetry = false;
        int result = StatusElement.SUCCESS.enumValue();
        for (ResponseElement response : moveItems.mResponse) {
            final PIMInfo item = response.mSrcMsgId == null ? null : mItems.get(response.mSrcMsgId.value());
            if (item == null) {
                LogTimber.tag(TAG, getAccountId()).w("MoveItems response for an unknown item");
                continue;
            }
            final int status = response.mStatus == null ? 0 : response.mStatus.enumValue();
            final boolean moved = response.mStatus == StatusElement.SUCCESS;
            if (!moved) {
                LogTimber.tag(TAG, getAccountId()).w("item %d not moved: status %d", item.getItemKey(), status);
                mRetry |= status == STATUS_SERVER_FAILURE || status == STATUS_LOCKED;
                if (result == StatusElement.SUCCESS.enumValue()) {
                    result = status;
                }
            }
            mResults.put(String.valueOf(item.getItemKey()), moved);
        }
        for (PIMInfo item : mItems.values()) {
            if (!mResults.containsKey(String.valueOf(item.getItemKey()))) {
                mResults.put(String.valueOf(item.getItemKey()), false);
                if (result == StatusElement.SUCCESS.enumValue()) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /** The server id of the item's folder, from the stored mailbox when the info has none. */
    private String sourceFolderId(PIMInfo item) {
        if (!TextUtils.isEmpty(item.getSrcFolderServerId())) {
            return item.getSrcFolderServerId();
        }
        final MailboxEntity source = mMailboxRepository.getMailbox(item.getSrcMailboxKey());
        return source == null ? null : source.getServerId();
    }
}
