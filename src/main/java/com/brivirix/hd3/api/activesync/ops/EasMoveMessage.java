/*
 * Moves mail messages for an ActiveSync account by forwarding upsync work to a
 * MoveMessageDelegate. The delegate is created with this object as its handler, so it can obtain
 * JobMoveSync jobs through createJobMoveSync. That method builds them from the context, account
 * and domain factory held here.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.api.activesync.job.JobMoveSync;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.ops.MessageMoveOperation;
import com.brivirix.hd3.api.base.ops.delegate.MoveMessageDelegate;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.MoveMessageInfo;

import java.util.List;

public class EasMoveMessage extends EasOperation
        implements MoveMessageDelegate.MoveMessageHandler, MessageMoveOperation {
    private final Context mContext;
    private MoveMessageDelegate mDelegate;

    public EasMoveMessage(final Context context, final AccountEntity account, final CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        super(account, commandAlarm, domainFactory);
        mContext = context;
        // Assigned after mContext because this object is handed to the delegate, and
        // createJobMoveSync reads mContext.
        mDelegate = new MoveMessageDelegate(domainFactory, account, this);
    }

    @Override
    public JobExecutor createJobMoveSync(List<MoveMessageInfo> moves, MailboxEntity dstMailbox, boolean canRetry) {
        return new JobMoveSync(mContext, this,
                mAccount, moves, dstMailbox, canRetry, mDomainFactory);
    }

    @Override
    public void upsync() {
        mDelegate.upsync();
    }

    @Override
    public boolean upsyncWithTrash(long mailboxId, long id, MailboxEntity addressToEntity) {
        // Returns the delegate's result as is.
        return mDelegate.upsyncWithTrash(mailboxId, id, addressToEntity);
    }
}
