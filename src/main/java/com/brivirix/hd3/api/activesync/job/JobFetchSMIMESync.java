/*
 * Fetches one message's S/MIME content with an AirSync Sync request that carries a Fetch command,
 * rather than with ItemOperations. The constructor takes the collection id from the mailbox, the
 * item id from the message, and keeps the caller's sync key and file. makeupEASCommand builds a
 * single Email collection with that key, GetChanges set to false, MIME options and one Fetch of
 * the item, and hands the file to CommandSyncSMimeFetch. handleResponse checks the sync status,
 * then the fetch status, and throws when a successful fetch reports no signed-MIME path.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSyncSMimeFetch;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSyncSMimeFetch;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSyncSMimeFetch;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CommandsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.GetChangesElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * The request depends on the sync key given by the caller, since this job neither obtains nor
 * stores a newer one.
 */
public class JobFetchSMIMESync extends Job {
    private final static String TAG = JobFetchSMIMESync.class.getSimpleName();
    private final String mItemId;
    private IFile mSMIMEFile;
    private final String mCollectionId;
    private final String mSyncKey;

    /**
     * mailbox and message must be non-null, because only their server ids are read; the key and
     * file are stored as given.
     */
    public JobFetchSMIMESync(Context context, CommandNotifier service,
                             String syncKey, MailboxEntity mailbox, MessageEntity message, IFile file,
                             DomainFactory factory) throws IOException {
        super(context, factory, service);
        mCollectionId = mailbox.getServerId();
        mItemId = message.getServerId();
        mSMIMEFile = file;
        mSyncKey = syncKey;
    }

    @Override
    public int parseElement(TopLevelElement data) throws EASResponseException {
        return 0;
    }

    @Override
    public boolean isTrySyncAtException(Exception ex) {
        if (ex instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    @Override
    protected EASCommandBase makeupEASCommand(final Properties props)
        throws IllegalArgumentException, EASClientException, EASVersionException,
        PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
        SSLException, UnknownHostException, SocketException, SocketTimeoutException,
        InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // The Sync request carries exactly one collection.
        final CollectionElement[] coll = new CollectionElement[1];

        // The MIME options come ready-made from OptionsElement rather than from a body preference
        // built here.
        final OptionsElement options = OptionsElement.createMimeInstance();
        final ClassElement asKlass = ClassElement.createInstance("Email");
        final CollectionIdElement asCollectionId = CollectionIdElement.createInstance(mCollectionId);
        // The key is passed unchanged.
        final SyncKeyElement asSyncKey =  SyncKeyElement.createInstance(mSyncKey);
        // A single Fetch command for mItemId.
        final CommandsElement commands = CommandsElement.createInstance(
                new FetchElement[]{FetchElement.createInstance(mItemId)});
        // GetChanges is false, so the Sync asks only for the fetched item and not for pending
        // changes in the collection; the null slots leave the other collection fields unset.
        coll[0] = CollectionElement.createInstance(asKlass, asSyncKey, null, asCollectionId,
                null, null, GetChangesElement.createInstance(false),
                null, options, commands);

        final SyncElement sync = SyncElement.createInstance(coll);

        // The caller's file goes to the command with the whole Sync element.
        CommandSyncSMimeFetch commandItemOperations = new CommandSyncSMimeFetch(
                mNetworkManager.createHttpClient(props), getFileManager(), sync, mSMIMEFile);

        return commandItemOperations;
    }

    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
        throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
        EASClientException{
        // A request or response of another type throws ClassCastException before any status is
        // checked.
        final RequestSyncSMimeFetch request_ = (RequestSyncSMimeFetch) request;
        final ResponseSyncSMimeFetch response_ = (ResponseSyncSMimeFetch) response;
        assert request_ != null;
        assert response_ != null;

        // Both the sync status and the fetch status are compared against the ItemOperations
        // success value. The fetch status is read only when the first is success, and the last
        // status read is returned.
        int status = response_.getSyncStatus();
        try {
            if (status == StatusElement.SUCCESS.enumValue()) {
                status = response_.getFetchStatus();
                if (status == StatusElement.SUCCESS.enumValue()) {
                    String fullOutputPath = response_.getSignMimeDataPath();

                    // On success a missing signed-MIME path ends the call with
                    // EASResponseException instead of returning a status.
                    if (fullOutputPath == null) {
                        throw new EASResponseException("Failed to get sign mime file.");
                    }
                }
            }
        } catch (SecurityException e) {
            // Only SecurityException is wrapped, as an EASClientException; other exceptions leave
            // the method unchanged.
            throw new EASClientException(e);
        }

        return status;
    }
}
