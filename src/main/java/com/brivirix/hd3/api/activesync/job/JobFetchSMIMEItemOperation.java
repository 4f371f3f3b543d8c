/*
 * Fetches the full MIME data of one message through ItemOperations and passes a caller-supplied
 * IFile to the command. The constructor records the message's server id and builds a
 * CollectionIdSelector from the mailbox repository, account, mailbox server id and message.
 * makeupEASCommand asks that selector for the Fetch element, adds a MIME body preference and hands
 * the file to CommandSmimeItemOperations. handleResponse checks the sync status, then the fetch
 * status, needs a signed-MIME path on success, and clears the response on every exit. The method
 * returns a status, not the data.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSmimeItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSignedMimeItemOperations;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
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
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Properties;

/**
 * Fetches the full MIME data of an S/MIME message through ItemOperations.
 */
public class JobFetchSMIMEItemOperation extends Job {
    private final static String TAG = "JobFetchSMIMEItemOperation";
    private final MailboxEntity mMailbox;
    /**
     * Builds the Fetch element, so it decides which collection and item ids are sent; it is
     * created once in the constructor.
     */
    private final CollectionIdSelector mCollectionIdSelector;
    private IFile mFile;
    private String mItemId;
    /**
     * @param context   device context
     * @param account   owning account
     * @param service   activesync service
     * @param mailbox   target mailbox
     * @param message   master message
     * @param file      file entity
     * @param factory   domain factory
     */
    public JobFetchSMIMEItemOperation(Context context, AccountEntity account, CommandNotifier service,
                                      MailboxEntity mailbox, MessageEntity message, IFile file, DomainFactory factory) throws IOException {
        // mailbox and message must be non-null, because their getServerId methods are called
        // during construction.
        super(context, factory, service);
        mMailbox = mailbox;
        mItemId = message.getServerId();
        // The selector gets the mailbox's server id and the whole message, not only the message's
        // server id.
        mCollectionIdSelector = new CollectionIdSelector(factory.getMailboxRepository(), account, mMailbox.getServerId(), message);
        mFile = file;
    }


    @Override
    public boolean isTrySyncAtException(Exception ex) {
        if (ex instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    @Override
    public int parseElement(TopLevelElement data) throws EASResponseException {
        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(final Properties props)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // The size argument here is a fixed -1, whereas the MIME body job computes its limit
        // through JobSyncProxy.Configure.
        final BodyPreferenceElement[] acceptedPrefs = new BodyPreferenceElement[]{
                BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(), -1, 0)};
        final OptionsElement options = new OptionsElement(null, null,
                MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, acceptedPrefs);
        // Create the fetch element.
        final FetchElement fetchElement = mCollectionIdSelector.createFetchElement(options);
        // The selector's fetch is the only item of the request.
        final ItemOperationsElement ioeItems = new ItemOperationsElement(new FetchElement[]{fetchElement});

        // Logs the target file's path before the request is built.
        LogTimber.tag(TAG).v("MIME extract path: %s", mFile.getAbsolutePath());
        CommandSmimeItemOperations commandItemOperations = new CommandSmimeItemOperations(
                mNetworkManager.createHttpClient(props), getFileManager(), ioeItems, null, mFile);

        return commandItemOperations;
    }

    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException{
        // A request or response of another type throws ClassCastException before the finally block
        // is entered, so the response is not cleared in that case.
        final RequestItemOperations request_ = (RequestItemOperations) request;
        final ResponseSignedMimeItemOperations response_ = (ResponseSignedMimeItemOperations) response;
        assert request_ != null;
        assert response_ != null;

        // The sync status must be success before the fetch status is read. The fetch status then
        // becomes the returned value, and a failed sync status is returned unchanged.
        int status = response_.getSyncStatus();
        LogTimber.tag(TAG).v("response status: %s", status);
        try {
            if (status == StatusElement.SUCCESS.enumValue()) {
                status = response_.getFetchStatus();
                if (status == StatusElement.SUCCESS.enumValue()) {
                    String fullOutputPath = response_.getSignMimeDataPath();
                    LogTimber.tag(TAG).v("MIME output full path: %s", fullOutputPath);

                    // On success a missing signed-MIME path is an error. That EASResponseException
                    // is not caught and propagates after the response is cleared.
                    if (fullOutputPath == null) {
                        throw new EASResponseException("Failed to get sign mime file.");
                    }
                }
            }
        } catch (SecurityException e) {
            // Only SecurityException is wrapped, as an EASClientException; other exceptions pass
            // through unchanged.
            throw new EASClientException(e);
        } finally {
            // Runs on every exit, including thrown exceptions, so the response must not be read
            // after this method.
            response_.clear();
        }

        return status;
    }
}
