package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.PIMInfo;

import java.util.HashMap;
import java.util.List;

/**
 * The work of a MoveItems of contact, calendar, task or note items (JobMovePIMSync): builds one
 * Move per item into a folder of the same class, and keeps the result of each item (by item key)
 * and whether a failed move is worth trying again. The items themselves live in the
 * application's PIM storage, which learns of the moves from the next sync of the folders.
 */
public class JobMovePIMSyncDelegates extends MoveItemsDelegate<PIMInfo> {

    /** The mailbox type of the items (MailboxEntity.TYPE_CALENDAR, TYPE_CONTACTS, ...). */
    private final int mMode;

    public JobMovePIMSyncDelegates(Context context, CommandNotifier notifier, AccountEntity account,
                                   List<PIMInfo> items, MailboxEntity dstMailbox, boolean canRetry, int mode,
                                   DomainFactory domainFactory) {
        super("JobMovePIMSyncDelegates", account, items, dstMailbox, canRetry, domainFactory);
        mMode = mode;
    }

    /** The result of each item (by item key) that the last reply gave, true for moved. */
    public HashMap<String, Boolean> getResult() {
        // The map itself is returned. The next parseElement clears and refills it.
        return mResults;
    }

    /**
     * The MoveItems request: one Move per item, from its folder to the destination mailbox.
     *
     * @throws Exceptions.UnSupportedJobException when the mode is no PIM mailbox type
     */
    public TopLevelElement makeElement() throws Exceptions.UnSupportedJobException {
        final String itemClass = MailboxEntity.getFolderClass(mMode);
        // The mode has to name a folder class and be a non-mail type.
        if (itemClass == null || mMode < MailboxEntity.TYPE_NOT_EMAIL) {
            throw new Exceptions.UnSupportedJobException();
        }
        // The destination needs a server id and the same folder class as the items, so contacts
        // can't be moved into a calendar folder. With no items or no such folder, nothing is
        // built.
        if (mItems.isEmpty() || mDstMailbox == null || TextUtils.isEmpty(mDstMailbox.getServerId())
                || !itemClass.equals(MailboxEntity.getFolderClass(mDstMailbox.getType()))) {
            throw new IllegalArgumentException("no item or no " + itemClass + " folder to move to");
        }
        return makeMoves();
    }

    @Override
    String serverId(PIMInfo item) {
        return item.getServerId();
    }

    @Override
    long key(PIMInfo item) {
        return item.getItemKey();
    }

    @Override
    String srcFolderServerId(PIMInfo item) {
        return item.getSrcFolderServerId();
    }

    @Override
    long srcMailboxKey(PIMInfo item) {
        return item.getSrcMailboxKey();
    }
}
