/*
 * Fetches one item by its server id through an ActiveSync Sync request instead of a normal change
 * sync. makeupSyncCommand receives the sync key, class and collection id elements as arguments and
 * refreshes the mail configuration. It then builds one collection holding a single Fetch command,
 * with GetChanges off and body preferences taken from that configuration. When commitStatus
 * receives status code 8, the matching local message is deleted through the message repository.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSync;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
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
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.TruncationElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import kotlin.Pair;

/**
 * Job for create a sync instance of the CommandSync instance.
 */
public class JobFetchSync extends JobSyncProxy {

    /**
     * Configuration whose fields are read only after fetchConfig refreshes them in
     * makeupSyncCommand.
     */
    private final Configure mConfigure;
    private final MessageRepository mMessageRepository;
    /**
     * Copied from the account at construction, so account must not be null.
     */
    private final long mAccountId;
    /**
     * Server id of the item to fetch; when it is null, building the command fails.
     */
    private String mFetchId;
    /**
     * Raw collection id, used with mAccountId to find the local mailbox when status 8 arrives.
     */
    private String mCollectionId;

    public JobFetchSync(Context context, CommandNotifier notifier,
            BaseJobSyncAdapter option, Configure configure,
            String collectionId, String id, AccountEntity account,
            MailboxEntity mailbox, DomainFactory factory)
            throws IOException {
        super(context, notifier, option, collectionId, account, mailbox, factory);

        mConfigure = configure;
        mFetchId = id;
        mAccountId = account.getId();
        mCollectionId = collectionId;
        mMessageRepository = factory.getMessageRepository();
    }

    @Override
    protected boolean isFetchSync() {
        // Returns true so this job is treated as a fetch sync.
        return true;
    }

    @Override
    protected EASCommandBase makeupSyncCommand(Properties prop,
            BaseJobSyncAdapter option, SyncKeyElement asSyncKey,
            ClassElement asKlass, CollectionIdElement asCollectionId)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        // A missing sync key, class or collection id is reported as an unsupported job, not as an
        // illegal argument.
        if (asSyncKey == null || asKlass == null || asCollectionId == null) {
            throw new Exceptions.UnSupportedJobException();
        }
        if (mFetchId == null) {
            throw new Exceptions.UnSupportedJobException();
        }

        final String collectionId = asCollectionId.value();
        // Fetch is refused for this collection id.
        if ("__search_mailbox__".equals(collectionId)) {
            throw new Exceptions.UnSupportedJobException();
        }

        // Must run before the fields below are read, or the body preference would use stale
        // settings.
        mConfigure.fetchConfig();

        final BodyPreferenceElement[] bodyPreference =
                JobSyncProxy.createBodyPreferenceElement(
                        mConfigure.htmlEmailAllowed, mConfigure.bodyType,
                        mConfigure.truncationSize, mConfigure.htmlTruncationSize,
                        mConfigure.fetchMethod, false);

        final CollectionElement[] collections = new CollectionElement[1];
        // Truncation policy NONE is passed together with the body preferences as the collection
        // options.
        final int policy = TruncationElement.NONE.enumValue();
        final OptionsElement options = OptionsElement.createInstance(policy, bodyPreference);
        // Exactly one Fetch, for mFetchId.
        final CommandsElement commands = CommandsElement.createInstance(
                new FetchElement[] { FetchElement.createInstance(mFetchId)});
        // GetChanges false asks the server for the fetched item only, without other pending
        // changes in the collection.
        collections[0] = CollectionElement.createInstance(asKlass, asSyncKey, null,
                asCollectionId, null, null, GetChangesElement.createInstance(false), null, options,
                commands);
        final SyncElement sync = SyncElement.createInstance(collections);

        // The class element is passed on with the request so the command knows which item class it
        // is syncing.
        return new CommandSync(mNetworkManager.createHttpClient(prop), getFileManager(),
                sync, asKlass);
    }

    @Override
    protected void commitStatus(int code) {
        // Only code 8 is acted on; every other status code leaves local data unchanged.
        switch (code) {
            // the fetched item no longer exists on the server
            case 8: {
                // Looks the mailbox up by account and collection id; when no mailbox matches,
                // nothing is deleted.
                final Pair<Long, Integer> m =
                        mMailboxRepository.getMailboxServerId(mAccountId, mCollectionId);
                if (m == null) return;
                // The first value of the pair identifies the mailbox whose copy of mFetchId is
                // removed.
                mMessageRepository.deleteMessageBecauseObjectNotFound(m.getFirst(), mFetchId);
            } break;
        }
    }
}
