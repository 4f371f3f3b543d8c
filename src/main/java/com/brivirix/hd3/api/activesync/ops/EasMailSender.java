/*
 * Sends mail over ActiveSync. The three send methods each build one job from the MIME builder's
 * MIME and WBXML files, its unique client id for the message and the protocol version, then run it
 * with getAuth(true); reply and forward also carry the original message's instance, collection and
 * item ids. Queued sending and sync go through a SendMailDelegate that is given this object as its
 * handler. A lock shared by all instances lets only one of performDelaySync, performSync and
 * sendMail run at a time. Meeting forwards go to the EWS manager, and findMessage runs a server
 * search.
 */
package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.api.activesync.job.JobSendMail;
import com.brivirix.hd3.api.activesync.job.JobSmartForward;
import com.brivirix.hd3.api.activesync.job.JobSmartReply;
import com.brivirix.hd3.api.base.ops.SendMessageOperation;
import com.brivirix.hd3.api.base.ops.delegate.SendMailDelegate;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.platform.NxMIMEBuilder;

import java.util.HashMap;

public class EasMailSender extends EasOperation implements SendMailDelegate.SendMailHandler, SendMessageOperation {
    private final SendMailDelegate sendMailDelegate;

    /**
     * Parsed once in the constructor, so this instance never sees later changes to the account's
     * protocol version.
     */
    private final Double protocolVersionDouble;
    private final EWSManager ewsManager;
    private final Context context;

    /**
     * Static, so the lock spans every EasMailSender in the process, not just one account.
     */
    private static final Object syncLock = new Object();

    public EasMailSender(final Context context,
            AccountEntity account,
            MailboxEntity mailbox,
            CommandAlarm alarm,
            final DomainFactory factory) {
        // Same as the full constructor, with a null delay sender.
        this(context, account, mailbox, alarm, null, factory);
    }

    public EasMailSender(final Context context,
            AccountEntity account,
            MailboxEntity mailbox,
            CommandAlarm alarm,
            SendMailDelegate.DelaySender delaySender,
            final DomainFactory factory) {
        super(account, alarm, factory);
        // Reads mHostAuth, so the superclass constructor must have set it before this line runs.
        // The delegate receives this instance as its SendMailHandler.
        sendMailDelegate = new SendMailDelegate(context, account, mailbox, mHostAuth.getAddress(), delaySender, factory, this);
        protocolVersionDouble = EASVersion.getProtocolVersionDouble(mAccount.getProtocolVersion());
        ewsManager = factory.getEWSManager();
        this.context = context;
    }

    @Override
    public int sendMeetingForward(OriginalMessageInfo originalMessageInfo, HashMap<String, String> forwardees, String cid, String draftId) {
        // Delegated entirely to the EWS manager, with this instance's account and alarm.
        return ewsManager.sendMeetingForward(mAccount, mCommandAlarm, originalMessageInfo, cid, draftId, forwardees);
    }

    @Override
    public int normalSendMail(MessageEntity msg,
            NxMIMEBuilder builder,
            final String acctId ,
            final String TemplateID,
            boolean isSaveInSent,
            int timeOutMin,
            boolean isWriteTimedoutSupportedBySystem) throws JobCommonException {
        // Any JobCommonException from the job reaches the caller; nothing is caught here.
        JobSendMail job = new JobSendMail(context, this, builder.getMIMEFile(), builder.getEasWbxmlFile(), acctId, TemplateID,
                builder.getUniqueClientId(msg), protocolVersionDouble, isSaveInSent, timeOutMin,
                isWriteTimedoutSupportedBySystem, mDomainFactory);
        return job.run(mAccount, getAuth(true));
    }

    @Override
    public int smartReplySendMail(MessageEntity msg,
            NxMIMEBuilder builder,
            final String acctId,
            final String TemplateID,
            boolean isReplaceMime,
            OriginalMessageInfo config,
            boolean isSaveInSent,
            int timeOutMin,
            boolean isWriteTimedoutSupportedBySystem) throws JobCommonException {
        // Identifies the message being replied to through the instance id, collection id, item id
        // and source message key taken from config, so config must not be null.
        JobSmartReply job = new JobSmartReply(context, this, getAccount(), msg,
                builder.getMIMEFile(), builder.getEasWbxmlFile(), TemplateID, acctId, isReplaceMime,
                config.getInstanceId(), config.getCollectionId(), config.getItemId(), config.getSourceMessageKey(),
                builder.getUniqueClientId(msg),
                protocolVersionDouble, true, timeOutMin,
                isWriteTimedoutSupportedBySystem, mDomainFactory);
        return job.run(mAccount, getAuth(true));
    }

    @Override
    public int smartForwardSendMail(MessageEntity msg,
            NxMIMEBuilder builder,
            final String acctId,
            final String TemplateID,
            boolean isReplaceMime,
            OriginalMessageInfo config,
            String cid,
            String draftId,
            HashMap<String, String> bodyParts,
            boolean isSaveInSent,
            int timeoutMin,
            boolean isWriteTimedoutSupportedBySystem) throws JobCommonException {
        // Built like the reply job, plus cid, draftId and bodyParts, and it passes on the caller's
        // isSaveInSent flag.
        JobSmartForward job = new JobSmartForward(context, this, getAccount(), msg,
                builder.getMIMEFile(), builder.getEasWbxmlFile(), TemplateID, acctId,
                isReplaceMime, config.getInstanceId(), config.getCollectionId(), config.getItemId(), config.getSourceMessageKey(),
                builder.getUniqueClientId(msg),
                cid, draftId, bodyParts, protocolVersionDouble, isSaveInSent, timeoutMin, isWriteTimedoutSupportedBySystem, mDomainFactory);
        return job.run(mAccount, getAuth(true));
    }

    @Override
    public String findMessage(AccountEntity account, String messageId, String threadTopic, long timeStamp, String sender) {
        // Builds a fresh EasSearch for the account argument on each call; that account may differ
        // from this sender's own.
        EasSearch easSearch = new EasSearch(context, account, null, mDomainFactory);
        return easSearch.searchMessage(messageId, threadTopic, timeStamp, sender);
    }

    @Override
    public void performDelaySync(boolean loop) {
        // Holds the shared lock for the whole delegate call, so a long sync blocks sendMail and
        // performSync calls on every instance until it returns.
        synchronized (syncLock) {
            sendMailDelegate.performDelaySync(loop);
        }
    }

    @Override
    public int performSync(boolean canResetSemaphore) {
        synchronized (syncLock) {
            return sendMailDelegate.performSync(canResetSemaphore);
        }
    }

    @Override
    public int sendMail(long messageId, boolean requestSync) {
        synchronized (syncLock) {
            return sendMailDelegate.sendMail(messageId, requestSync);
        }
    }
}
