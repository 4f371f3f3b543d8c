package com.brivirix.hd3.api.base.ops.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.SyncServiceManager;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.platform.NxMIMEBuilder;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

/**
 * Sends the messages of an account's outbox. Each message gets its MIME (NxMIMEBuilder, with the
 * subject the MessageRepository keeps) and the handler runs the job: SendMail for a new message,
 * SmartReply or SmartForward for a reply to or forward of a stored message the server has
 * (MessageRepository.getSendSource; the server adds the original), and for the forward of a
 * meeting request the forward to new attendees (SmartForward with Forwardees from protocol 16.0,
 * EWS before). A sent message leaves the outbox: when the account has a Sent Items folder on the
 * server, the server keeps the copy there (SaveInSentItems) and the outbox row is removed, else
 * the message is filed into the local Sent Items. A message that failed stays in the outbox with
 * the status of the failure (MessageRepository.getSendStatus) unless the failure was of the
 * connection or a server busy for now; a message held back (MessageRepository.getSendTime) waits
 * for its time.
 */
public class SendMailDelegate {
    private static final String TAG = "SendMailDelegate";

    /** Status of a message that is not there. */
    private static final int STATUS_NOT_FOUND = 131073;
    /** Status when the MIME of the message could not be written. */
    private static final int STATUS_IO_ERROR = 131085;
    /** Status when the job failed before the server gave a status. */
    private static final int STATUS_JOB_FAILED = 65632;
    /** ComposeMail statuses (MS-ASCMD common status codes). */
    private static final int STATUS_SERVER_ERROR = 110;
    private static final int STATUS_SERVER_ERROR_RETRY_LATER = 111;
    private static final int STATUS_MAILBOX_SERVER_OFFLINE = 114;
    private static final int STATUS_MESSAGE_PREVIOUSLY_SENT = 118;
    private static final int STATUS_ITEM_NOT_FOUND = 150;

    /**
     * This serves both as the mailbox type of Sent Items and as the command type queued for its
     * sync.
     */
    private static final int TYPE_SENT = 5;
    /** The UI sync status of the outbox while it is sent, and when done. */
    private static final int SYNC_STATUS_RUNNING = 4;
    private static final int SYNC_STATUS_DONE = 0;

    /**
     * The commands wait 20 minutes for a reply by default; a larger MIME gets a minute for each
     * started megabyte.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 20 * 60 * 1000L;
    private static final long TIMEOUT_MILLIS_PER_MEGABYTE = 60 * 1000L;
    /** HttpURLConnection has no write timeout of its own, so the command sets one. */
    private static final boolean SYSTEM_WRITE_TIMEOUT = false;

    /** Wakes the sender up for the outbox messages that are held back. */
    public interface DelaySender {

        /** Asks the mail program to call performDelaySync for the account at that time (wall clock, ms). */
        void scheduleDelaySync(AccountEntity account, long triggerAtMillis);
    }

    /** The operation that runs the sending jobs; each returns 0 on success or a status. */
    public interface SendMailHandler {

        /**
         * Forwards the meeting request to new attendees (address to display name, which may be
         * null) with the body (of that AirSyncBase Type) through EWS.
         */
        int sendMeetingForward(OriginalMessageInfo originalMessageInfo, HashMap<String, String> forwardees,
                String body, String bodyType);

        /**
         * Sends the MIME of the message (SendMail).
         *
         * @param acctId the ComposeMail AccountId to send from, null for the account itself
         * @param templateId the rights management template to protect it with, or null
         * @param timeout the disconnect timeout of the request (ms), 0 for the command's default
         * @param isWriteTimedoutSupportedBySystem whether the connection times writes out itself
         */
        int normalSendMail(MessageEntity msg, NxMIMEBuilder builder, String acctId, String templateId,
                boolean isSaveInSent, int timeout, boolean isWriteTimedoutSupportedBySystem) throws JobCommonException;

        /** Sends the message as a reply to the original (SmartReply). */
        int smartReplySendMail(MessageEntity msg, NxMIMEBuilder builder, String acctId, String templateId,
                boolean isReplaceMime, OriginalMessageInfo config, boolean isSaveInSent, int timeout,
                boolean isWriteTimedoutSupportedBySystem) throws JobCommonException;

        /**
         * Sends the message as a forward of the original (SmartForward); with forwardees (address to
         * display name) the body (of that AirSyncBase Type) goes to them instead of the MIME.
         */
        int smartForwardSendMail(MessageEntity msg, NxMIMEBuilder builder, String acctId, String templateId,
                boolean isReplaceMime, OriginalMessageInfo config, String body, String bodyType,
                HashMap<String, String> forwardees, boolean isSaveInSent, int timeout,
                boolean isWriteTimedoutSupportedBySystem) throws JobCommonException;
    }

    private final Context mContext;
    private final AccountEntity mAccount;
    private final MailboxEntity mMailbox;
    private final String mHostAddress;
    private final DelaySender mDelaySender;
    private final SendMailHandler mHandler;
    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;
    private final EasCommandRepository mEasCommandRepository;
    private final SyncServiceManager mSyncServiceManager;
    private final FileManager mFileManager;

    /**
     * @param mailbox the outbox whose messages are sent; null for the account's outbox
     * @param delaySender wakes the sender up for held back messages, or null
     */
    public SendMailDelegate(Context context, AccountEntity account, MailboxEntity mailbox, String hostAddress,
            DelaySender delaySender, DomainFactory factory, SendMailHandler handler) {
        mContext = context;
        mAccount = account;
        mHostAddress = hostAddress;
        mDelaySender = delaySender;
        mHandler = handler;
        mMessageRepository = factory.getMessageRepository();
        mMailboxRepository = factory.getMailboxRepository();
        mEasCommandRepository = factory.getEasCommandRepository();
        mSyncServiceManager = factory.getSyncServiceManager();
        mFileManager = factory.getFileManager();
        mMailbox = mailbox;
    }

    /**
     * Sends the outbox messages whose time has come (and whose sending did not fail); with loop,
     * again while more come due meanwhile. The next time a held back message is due is handed to
     * the DelaySender.
     */
    public void performDelaySync(boolean loop) {
        // Each message is sent at most once per call. A send that fails but leaves the status at 0
        // (a failed job or a busy server) would otherwise loop forever when loop is set.
        Set<Long> tried = new HashSet<>();
        boolean sentSome;
        do {
            sentSome = false;
            // now is read again on each pass, so messages that came due while others were being
            // sent go out on the next pass.
            long now = System.currentTimeMillis();
            for (long id : outboxMessageIds()) {
                long time = mMessageRepository.getSendTime(id);
                // Only held-back messages (time > 0) that are due and have no stored failure are
                // sent here.
                if (time > 0 && time <= now && mMessageRepository.getSendStatus(id) == 0 && tried.add(id)) {
                    send(id);
                    sentSome = true;
                }
            }
        } while (loop && sentSome);

        long now = System.currentTimeMillis();
        // 0 means there is no later message; the earliest future time among messages without a
        // failure wins.
        long next = 0;
        for (long id : outboxMessageIds()) {
            long time = mMessageRepository.getSendTime(id);
            if (time > now && mMessageRepository.getSendStatus(id) == 0 && (next == 0 || time < next)) {
                next = time;
            }
        }
        if (next > 0 && mDelaySender != null) {
            LogTimber.tag(TAG, mAccount.getId()).d("next held back message due at %d", next);
            mDelaySender.scheduleDelaySync(mAccount, next);
        }
    }

    /**
     * Sends the outbox messages that are not held back. A message whose sending failed is left
     * alone unless canResetSemaphore is set, which clears the failure and sends it again.
     *
     * @return 0 when all were sent, else the status of the first failure
     */
    public int performSync(boolean canResetSemaphore) {
        MailboxEntity outbox = outbox();
        if (outbox == null) {
            // no outbox, nothing to send
            return 0;
        }
        // RUNNING is set before sending. DONE follows with the first failure and the number of
        // messages left in the outbox.
        mMailboxRepository.updateSyncStatus(outbox, SYNC_STATUS_RUNNING);
        int result = 0;
        long now = System.currentTimeMillis();
        for (long id : outboxMessageIds()) {
            // Held-back messages wait for performDelaySync; a time of 0 or less is sent now.
            if (mMessageRepository.getSendTime(id) > now) {
                continue;
            }
            if (mMessageRepository.getSendStatus(id) != 0) {
                if (!canResetSemaphore) {
                    continue;
                }
                // The failure is cleared first, so send() starts from 0 and stores only the new
                // outcome.
                mMessageRepository.setSendStatus(id, 0);
            }
            int status = send(id);
            // Only the first failure is kept; the remaining messages are still sent.
            if (status != 0 && result == 0) {
                result = status;
            }
        }
        mMailboxRepository.updateSyncStatus(outbox, SYNC_STATUS_DONE, result, outboxMessageIds().size(),
                System.currentTimeMillis());
        return result;
    }

    /**
     * Sends the message now, whatever failed before; with requestSync, the Sent Items folder of
     * the server that gets the copy is synced afterwards.
     *
     * @return 0 when it was sent, else a status
     */
    public int sendMail(long messageId, boolean requestSync) {
        MessageEntity message = mMessageRepository.getMessage(messageId);
        // A message of another account is treated as not there.
        if (message == null || message.getAccountKey() != mAccount.getId()) {
            LogTimber.tag(TAG, mAccount.getId()).w("no message %d to send", messageId);
            return STATUS_NOT_FOUND;
        }
        // The status is cleared because send() stores nothing for a failed job or a busy-server
        // status, and an old failure would otherwise remain.
        mMessageRepository.setSendStatus(messageId, 0);
        int status = send(message);
        // The copy is only on the server when Sent Items has a server id, so only then is a sync
        // queued.
        MailboxEntity sent = serverSentItems();
        if (status == 0 && requestSync && sent != null) {
            mEasCommandRepository.enqueue(sent.getId(), mAccount, TYPE_SENT, "SYNC_FROM_USER");
            mSyncServiceManager.syncPending(mAccount);
        }
        return status;
    }

    /** The outbox given to the delegate, else the account's. */
    private MailboxEntity outbox() {
        return mMailbox != null ? mMailbox
                : mMailboxRepository.getMailboxByAccountIdAndType(mAccount.getId(), MailboxEntity.TYPE_OUTBOX);
    }

    private List<Long> outboxMessageIds() {
        MailboxEntity outbox = outbox();
        return mMessageRepository.getMessageIds(mAccount.getId(), outbox == null ? -1L : outbox.getId());
    }

    private int send(long messageId) {
        MessageEntity message = mMessageRepository.getMessage(messageId);
        return message == null ? STATUS_NOT_FOUND : send(message);
    }

    /** Sends the message and stores the outcome; 0 or the status of the failure. */
    private int send(MessageEntity message) {
        long id = message.getId();
        MailboxEntity sent = serverSentItems();
        // This is decided once, before sending. The same flag tells the server to keep a copy and
        // tells fileSent to delete the outbox row instead of filing it locally.
        boolean saveInSent = sent != null;

        NxMIMEBuilder builder;
        try {
            builder = new NxMIMEBuilder(mContext, mFileManager, mAccount, message, mMessageRepository.getSubject(id));
        } catch (IOException e) {
            LogTimber.tag(TAG, mAccount.getId()).e("no MIME for message %d: %s", id, e.toString());
            mMessageRepository.setSendStatus(id, STATUS_IO_ERROR);
            return STATUS_IO_ERROR;
        }

        int status;
        try {
            status = sendWith(message, builder, saveInSent);
        } catch (JobCommonException e) {
            // the connection failed: the message is sent again with the next sync
            LogTimber.tag(TAG, mAccount.getId()).w("message %d not sent to %s: %s", id, mHostAddress, e.toString());
            // The send status stays 0, so the next sync sends the message again.
            return STATUS_JOB_FAILED;
        } finally {
            // The MIME and WBXML files are deleted in every outcome, but only after sendWith
            // returns, so a fallback send inside sendWith can still use them.
            builder.getMIMEFile().delete();
            if (builder.getEasWbxmlFile() != null) {
                builder.getEasWbxmlFile().delete();
            }
        }

        // the server had it from an earlier try (the same ClientId): it is sent
        if (status == STATUS_MESSAGE_PREVIOUSLY_SENT) {
            status = 0;
        }
        LogTimber.tag(TAG, mAccount.getId()).i("message %d sent to %s: %d", id, mHostAddress, status);
        // Busy-server statuses are not stored, so the next sync tries again. Any other failure is
        // stored, and the message is then skipped until the status is cleared.
        if (status == 0) {
            fileSent(message, saveInSent);
        } else if (status != STATUS_SERVER_ERROR && status != STATUS_SERVER_ERROR_RETRY_LATER
                && status != STATUS_MAILBOX_SERVER_OFFLINE) {
            mMessageRepository.setSendStatus(id, status);
        }
        return status;
    }

    /** Runs the job that fits the message: a new message, a reply, a forward, a meeting forward. */
    private int sendWith(MessageEntity message, NxMIMEBuilder builder, boolean saveInSent) throws JobCommonException {
        int timeout = timeoutOf(builder);
        // source is (original message id, whether this is a forward); it is null for a new
        // message.
        Pair<Long, Boolean> source = mMessageRepository.getSendSource(message.getId());
        MessageEntity original = source == null ? null : mMessageRepository.getMessage(source.getFirst());
        OriginalMessageInfo info = original == null ? null : originalOf(original);
        // Without an original the server has, a reply or forward goes out as a new message.
        if (info == null) {
            if (source != null) {
                LogTimber.tag(TAG, mAccount.getId()).w("original %d of message %d is not on the server",
                        source.getFirst(), message.getId());
            }
            return mHandler.normalSendMail(message, builder, null, null, saveInSent, timeout, SYSTEM_WRITE_TIMEOUT);
        }

        int status;
        // source and original are not null here, because info is not.
        if (!source.getSecond()) {
            status = mHandler.smartReplySendMail(message, builder, null, null, false, info, saveInSent, timeout,
                    SYSTEM_WRITE_TIMEOUT);
        } else if (!TextUtils.isEmpty(original.getMeetingInfo())) {
            // This returns at once: a meeting forward has no fallback to a new message when the
            // original is gone.
            return forwardMeeting(message, builder, info, saveInSent, timeout);
        } else {
            status = mHandler.smartForwardSendMail(message, builder, null, null, false, info, null, null, null,
                    saveInSent, timeout, SYSTEM_WRITE_TIMEOUT);
        }
        // The fallback reuses the same builder and timeout.
        if (status == STATUS_ITEM_NOT_FOUND) {
            // the server no longer has the original: the message goes as a new one
            LogTimber.tag(TAG, mAccount.getId()).w("original of message %d is gone, sent as new", message.getId());
            status = mHandler.normalSendMail(message, builder, null, null, saveInSent, timeout, SYSTEM_WRITE_TIMEOUT);
        }
        return status;
    }

    /** Forwards the meeting request to the recipients of the message, who become attendees. */
    private int forwardMeeting(MessageEntity message, NxMIMEBuilder builder, OriginalMessageInfo info,
            boolean saveInSent, int timeout) throws JobCommonException {
        // The LinkedHashMap keeps the recipients' order. An address in more than one list is kept
        // once, with the name from the last list.
        HashMap<String, String> forwardees = new LinkedHashMap<>();
        for (String list : new String[] {message.getTo(), message.getCc(), message.getBcc()}) {
            for (Address address : Address.parse(list)) {
                String name = address.toFriendly();
                // The name is null when the friendly form is just the address, so no display name
                // is sent.
                forwardees.put(address.getAddress(), name.equals(address.getAddress()) ? null : name);
            }
        }
        // The HTML body is used when there is one, otherwise the plain text.
        boolean html = !TextUtils.isEmpty(message.getHtml());
        String body = html ? message.getHtml() : message.getText();
        String bodyType = (html ? TypeElement.HTML : TypeElement.PLAIN_TEXT).value();
        // From protocol 16.0, SmartForward carries the forwardees. Before that, the forward goes
        // through EWS and the builder's MIME is not sent.
        if (EASVersion.getProtocolVersionDouble(mAccount.getProtocolVersion()) >= EASVersion.EAS_16_0.doubleValue()) {
            return mHandler.smartForwardSendMail(message, builder, null, null, false, info, body, bodyType, forwardees,
                    saveInSent, timeout, SYSTEM_WRITE_TIMEOUT);
        }
        return mHandler.sendMeetingForward(info, forwardees, body, bodyType);
    }

    /** The original as SmartReply and SmartForward name it, or null when the server has it not. */
    private OriginalMessageInfo originalOf(MessageEntity original) {
        MailboxEntity mailbox = mMailboxRepository.getMailbox(original.getMailboxKey());
        // An original of another account, or one without a server id for it or its folder, can't
        // be named to the server.
        if (original.getAccountKey() != mAccount.getId() || mailbox == null
                || TextUtils.isEmpty(mailbox.getServerId()) || TextUtils.isEmpty(original.getServerId())) {
            return null;
        }
        return new OriginalMessageInfo(null, mailbox.getServerId(), original.getServerId(), original.getId());
    }

    /** The disconnect timeout for the MIME's size (ms), 0 for the command's default. */
    private static int timeoutOf(NxMIMEBuilder builder) {
        // Size is counted in started megabytes. Example: 25 MB counts as 26 megabytes, giving 26
        // minutes (1,560,000 ms), which exceeds the default, so it is used. 19.5 MB gives 20
        // minutes, which is not above the default, so 0 is returned.
        long megabytes = builder.getMIMEFile().length() / (1024 * 1024) + 1;
        long millis = megabytes * TIMEOUT_MILLIS_PER_MEGABYTE;
        // Math.min guards the int cast, and 0 leaves the command's 20-minute default.
        return millis > DEFAULT_TIMEOUT_MILLIS ? (int) Math.min(millis, Integer.MAX_VALUE) : 0;
    }

    /** The account's Sent Items folder on the server, or null. */
    private MailboxEntity serverSentItems() {
        MailboxEntity sent = mMailboxRepository.getMailboxByAccountIdAndType(mAccount.getId(), TYPE_SENT);
        // A Sent Items folder that exists only on the device does not count, because the server
        // can't save into it.
        return sent == null || TextUtils.isEmpty(sent.getServerId()) ? null : sent;
    }

    /**
     * Takes the sent message out of the outbox: the server keeps the copy (saveInSent), or it is
     * filed into the local Sent Items.
     */
    private void fileSent(MessageEntity message, boolean saveInSent) {
        // With saveInSent, the outbox row is deleted since the server holds the copy. Otherwise
        // the message moves into the local Sent Items, which is created if needed.
        MailboxEntity sent = saveInSent ? null
                : mMailboxRepository.getOrCreateMailboxByAccountIdAndType(mAccount.getId(), TYPE_SENT);
        if (sent == null) {
            mMessageRepository.deleteMessageById(message.getId(), DeleteOptionParam.None);
        } else {
            message.setMailboxKey(sent.getId());
            mMessageRepository.save(message);
        }
    }
}
