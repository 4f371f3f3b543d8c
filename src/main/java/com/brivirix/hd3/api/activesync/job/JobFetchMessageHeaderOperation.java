/*
 * Fetches one message's MIME data from the ActiveSync server with an ItemOperations Fetch into a
 * temporary cache file, then parses only the top-level MIME header and stores Message-ID,
 * In-Reply-To, sensitivity and the raw header text on the message record. makeupEASCommand builds
 * a command that writes into mFile, and handleResponse reads that same file back, saves the parsed
 * header through MessageRepository and deletes the file. mFile is created once in the constructor,
 * so the job's file is usable for a single response. Any failure while handling the response
 * becomes the internal status -100 rather than an exception.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandMimeHeaderFetch;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMimeHeaderFetch;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.CollectionIdSelector;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.model.MimeHeaderItem;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.mime.MimeHeader;
import com.brivirix.hd3.domain.utils.mime.MimeMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;

public class JobFetchMessageHeaderOperation extends com.brivirix.hd3.api.activesync.job.Job {

    private final static String TAG = JobFetchMessageHeaderOperation.class.getSimpleName();
    private final CollectionIdSelector mCollectionIdSelector;
    /**
     * Temp cache file shared by the command, which writes the fetched MIME into it, and
     * handleResponse, which reads and then deletes it in its finally block.
     */
    private final IFile mFile;
    private final EmlManager mEmlManager;
    private final MessageRepository mMessageRepository;
    private final MessageEntity mMessage;
    private String mCollectionId;
    private String mItemId;
    private long mAccountId;
    private final String mRequiredAccountName;

    public JobFetchMessageHeaderOperation(Context context, CommandNotifier commandNotifier, AccountEntity account,
                                          MailboxEntity mailbox, MessageEntity message, DomainFactory domainFactory) throws IOException {
        super(context, domainFactory, commandNotifier);
        mCollectionId = mailbox.getServerId();
        mItemId = message.getServerId();
        mAccountId = message.getAccountKey();
        mMessage = message;
        mMessageRepository = domainFactory.getMessageRepository();
        mEmlManager = domainFactory.getEmlManager();
        // The selector takes the mailbox server id and the message, and later builds the
        // FetchElement that names the item in makeupEASCommand.
        mCollectionIdSelector = new CollectionIdSelector(domainFactory.getMailboxRepository(), account, mCollectionId, message);
        // mFileManager comes from the base Job; if the temp file cannot be created, the
        // IOException leaves the constructor and no job is built.
        mFile = mFileManager.createCacheTempFile("temp");

        if (account != null) {
            mRequiredAccountName = account.getEmailAddress();
        } else {
            mRequiredAccountName = "unknown";
        }
    }

    @Override
    public boolean isTrySyncAtException(Exception ex) {
        // Returns false only for a socket timeout; every other exception returns true.
        if (ex instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when EmlManager finds no top-level header, and handleResponse then skips the
     * repository update.
     */
    private MimeHeaderItem getMessageHeader(BufferedInputStream in) {
        com.brivirix.hd3.domain.utils.mime.MimeHeader topHeader = mEmlManager.getMessageHeader(in);

        if (topHeader != null) {
            String messageId = MimeMessage.getMessageId(topHeader);
            String inReplyTo = null;
            int sensitivity = -1;

            // In-Reply-To and sensitivity are read only when a Message-ID is present; with an
            // empty or missing Message-ID they stay null and -1, and the untrimmed value is
            // stored.
            if (!TextUtils.isEmpty(messageId)) {
                messageId = messageId.trim();
                inReplyTo = MimeMessage.getInReplyTo(topHeader);
                sensitivity = MimeMessage.getSensitivity(topHeader);
            }

            String mimeHeader = topHeader.writeToString();
            // The Message-ID is passed in both of the first two slots, and the last three fields
            // are left null.
            return new MimeHeaderItem(messageId, messageId, inReplyTo, sensitivity, mimeHeader, null, null, null);
        }

        return null;
    }

    @Override
    public int parseElement(TopLevelElement topElement) throws EASResponseException {
        // Returns 0 without reading the element, because the result is taken from the file in
        // handleResponse instead.
        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // The single body preference asks for the MIME type, with the truncation size that
        // validateSizeOver2007 derives from 5 and -1.
        int truncationSize = JobSyncProxy.Configure.validateSizeOver2007(5, -1);
        BodyPreferenceElement[] bodyPreferences = {BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(), truncationSize, 0)};

        OptionsElement options = new OptionsElement(null, null,
                MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, bodyPreferences);
        FetchElement fetchItem = mCollectionIdSelector.createFetchElement(options);

        ItemOperationsElement itemOperations = new ItemOperationsElement(new FetchElement[]{fetchItem});

        // mFile is given to the command as its output target, so the MIME data ends up in the file
        // that handleResponse reads.
        CommandMimeHeaderFetch commandItemOperations = new CommandMimeHeaderFetch(mNetworkManager.createHttpClient(prop), getFileManager(),
                itemOperations, null, mFile, 10240);

        return commandItemOperations;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        final RequestItemOperations requestItemOperations = (RequestItemOperations) request;
        final ResponseMimeHeaderFetch responseItemOperations = (ResponseMimeHeaderFetch) response;
        assert requestItemOperations != null;
        assert responseItemOperations != null;

        // Status is checked on two levels. A non-success overall status is returned as is;
        // otherwise the fetch status replaces it. For example, overall SUCCESS with a failed fetch
        // returns the fetch status and updates nothing.
        int status = responseItemOperations.getSyncStatus();

        try {
            if (status == StatusElement.SUCCESS.enumValue()) {
                status = responseItemOperations.getFetchStatus();
            } else {
                // Returning here still runs the outer finally, so the temp file is deleted on this
                // path too.
                return status;
            }

            if (status == StatusElement.SUCCESS.enumValue()) {
                String dataPath = responseItemOperations.getDataPath();
                LogTimber.tag(TAG).v("MIME output full path: %s", dataPath);
                // The exception thrown here is caught just below and turned into -100.
                if (dataPath == null) {
                    throw new EASResponseException("Failed to get file.");
                }
                // The header is parsed from mFile, the file handed to the command in
                // makeupEASCommand.
                final BufferedInputStream inputStream = mFile.newBufferedInputStream();
                try {
                    MimeHeaderItem headerItem = getMessageHeader(inputStream);
                    if (headerItem != null) {
                        mMessageRepository.updateMessageHeader(mMessage.getId(), headerItem);
                    }
                } finally {
                    // The stream is closed in this inner finally before the outer finally deletes
                    // the file.
                    IOUtils.closeQuietly(inputStream);
                }
            }
        } catch (Exception e) {
            LogTimber.wtf(e);
            e.printStackTrace();
            return -100; // internal error
        } finally {
            mFile.delete();
        }

        return status;
    }
}
