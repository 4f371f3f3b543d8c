/*
 * Moves PIM items between folders for an ActiveSync account through a MovePIMDelegate created with
 * this object as its JobHandler. Upsync is forwarded to the delegate for a given mailbox kind, and
 * createJobMoveSync builds JobMovePIMSync jobs from the context, account and factory held here.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.api.activesync.job.JobMovePIMSync;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.ops.PIMMoveOperation;
import com.brivirix.hd3.api.base.ops.delegate.MovePIMDelegate;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.PIMInfo;

import java.util.List;
import java.util.Set;

/**
 * Moves PIM items between folders, delegating the upsync to {@link MovePIMDelegate}.
 */
public class EasMovePIMItems extends EasOperation implements PIMMoveOperation, MovePIMDelegate.JobHandler {

    private final Context mContext;
    private final MovePIMDelegate mDelegate;

    public EasMovePIMItems(final Context context, final AccountEntity account, final CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        super(account, commandAlarm, domainFactory);

        mContext = context;
        // Assigned after mContext because this object is handed to the delegate, and
        // createJobMoveSync reads mContext.
        mDelegate = new MovePIMDelegate(domainFactory, account, this);
    }

    @Override
    public Set<Long> upsync(int mailboxKind) {
        // Returns the delegate's set of ids without change.
        return mDelegate.upsync(mailboxKind);
    }

    @Override
    public JobExecutor createJobMoveSync(List<PIMInfo> items, MailboxEntity dstMailBox, boolean canRetry, int mailboxKind) {
        return new JobMovePIMSync(mContext, this,
                mAccount, items, dstMailBox, canRetry, mailboxKind, mDomainFactory);
    }
}
