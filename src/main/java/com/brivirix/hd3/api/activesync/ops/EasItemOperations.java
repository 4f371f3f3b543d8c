/*
 * Runs single-item and single-folder ActiveSync operations: removing rights-management protection,
 * emptying a folder, and always-moving a conversation. Each operation checks its inputs, the
 * network and the protocol version in order, builds one job and returns the job's status. Failures
 * are replaced with fixed integer codes that the caller must interpret. addMessageIfFindMessage
 * and markAllAsRead return constants without sending any request.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobEmptyFolderContents;
import com.brivirix.hd3.api.activesync.job.JobMoveAlways;
import com.brivirix.hd3.api.activesync.job.JobRemoveRightsManagementProtection;
import com.brivirix.hd3.api.base.ops.MessageItemOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.model.EASVersion;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import so.rework.app.desktop.BuildConfig;

public class EasItemOperations extends EasOperation implements MessageItemOperation {

    /**
     * Logging tag shared by this class's log calls.
     */
    static final String TAG = EasItemOperations.class.getName();

    private final Context mContext;
    /**
     * Taken from the factory at construction and read only by emptyFolderContents.
     */
    private final NetworkManager mNetworkManager;

    public EasItemOperations(
            final Context context,
            AccountEntity account,
            CommandAlarm alarm,
            final DomainFactory factory) {
        super(account, alarm, factory);
        mContext = context;
        mNetworkManager = factory.getNetworkManager();
    }

    @Override
    public boolean addMessageIfFindMessage(long accountId, @NotNull String messageId) {
        return false;
    }

    @Override
    public int removeRightsManagementProtection(MailboxEntity mailbox, MessageEntity message) {
        // Default returned when the job throws; any exception is logged and swallowed.
        int ret = 65632;
        JobRemoveRightsManagementProtection job = new JobRemoveRightsManagementProtection(mContext, this, getAccount(), mailbox, message, mDomainFactory);
        try {
            ret = job.run(mAccount, getAuth(true));
        } catch (Exception e) {
            LogTimber.tag(TAG).wtf(e, "failed to remove IRM policy.\n");
        }

        return ret;
    }

    @Override
    public int markAllAsRead(long inboxId) {
        return 0;
    }

    /**
     * Empty folder contents
     */
    @Override
    public int emptyFolderContents(long id, boolean deleteSubFolders) {
        // Checks run cheapest first: a -1 id and an unknown mailbox give the same code, then come
        // the folder type limit, connectivity and the protocol version. A missing mailbox is
        // therefore reported even when offline.
        if (id == -1) {
            return 131073;
        }

        MailboxEntity m = mMailboxRepository.getMailbox(id);
        if (m == null) {
            return 131073;
        }

        /**
         * This task is available only for trash folder and junk folder.
         */
        if (!BuildConfig.DEBUG) {
            // Debug builds skip this type limit, so any folder can be emptied there.
            if (m.getType() != 6 && m.getType() != 7) {
                return 131093;
            }
        }


        if (!mNetworkManager.getNetworkConnected()) {
            return 131074;
        }

        // The version string is parsed outside the try, so a value Double.valueOf cannot read
        // throws to the caller. Versions below 12.0 return 30 without a request.
        double version = Double.valueOf(mAccount.getProtocolVersion());
        if (version < EASVersion.EAS_12_0.doubleValue()) {
            return 30;
        }

        int status;

        try {
            JobEmptyFolderContents job = new JobEmptyFolderContents(mContext, this, mAccount, m, deleteSubFolders, mDomainFactory);
            status = job.run(mAccount, getAuth(true));

        } catch (IOException e) {
            // An IOException from the job maps to a different code than any other exception, so
            // the caller can tell I/O failures apart.
            e.printStackTrace();
            status = 131085;
        } catch (Exception e) {
            e.printStackTrace();
            status = 65666;
        }

        return status;
    }

    /**
     * Asks the server to always move the message's conversation into the given mailbox. The
     * mailbox must exist with an id other than -1, and the message must have a non-empty
     * conversation id. The account must be on protocol version 14.0 or later, otherwise the method
     * returns 30.
     */
    @Override
    public int moveAlways(long mailboxId, long messageId) {

        // Returned when the job throws; the exception is logged, not rethrown.
        int status = 65632;

        MailboxEntity mailbox = mMailboxRepository.getMailbox(mailboxId);
        if (mailbox == null || mailbox.getId() == -1) {
            LogTimber.tag(TAG).w("failed to find a mailbox: %d", mailboxId);
            return 131073;
        }

        MessageEntity message = mMessageRepository.getMessage(messageId);
        if (message == null || TextUtils.isEmpty(message.getConversationId())) {
            LogTimber.tag(TAG).w("failed to find a message: %d", messageId);
            return 131073;
        }

        double version = Double.valueOf(mAccount.getProtocolVersion());
        if (version < EASVersion.EAS_14_0.doubleValue()) {
            return 30;
        }

        JobMoveAlways job = new JobMoveAlways(mContext, this, mailbox.getServerId(), message.getConversationId(), mDomainFactory);

        try {
            status = job.run(mAccount, getAuth(true));
        } catch (Exception e) {
            LogTimber.tag(TAG).wtf(e, "failed to ignore conversation.\n");
        }

        return status;
    }
}
