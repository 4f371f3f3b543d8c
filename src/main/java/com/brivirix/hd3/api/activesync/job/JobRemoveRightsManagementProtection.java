/*
 * Asks the ActiveSync server, through an ItemOperations Fetch, to strip rights-management
 * protection from one message, and records the outcome locally. The constructor captures the
 * folder and item server ids and the local message id. makeupEASCommand then builds a Fetch that
 * turns rights-management support on and carries a RemoveRightsManagementProtection marker.
 * handleResponse unwraps the response and passes its top element to parseElement. parseElement
 * clears the message's stored rights-management info through the message repository, and returns 0
 * only when that update touches a row.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.CollectionIdSelector;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RemoveRightsManagementProtectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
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

/**
 * IRM 정책으로 보호된 Message의 암호화를 해제하는 Job.
 */
public class JobRemoveRightsManagementProtection extends Job {
    private static final String TAG = JobRemoveRightsManagementProtection.class.getSimpleName();

    private final MessageRepository mMessageRepo;
    private final CollectionIdSelector mCollectionIdSelector;

    /**
     * Only the ids are kept from the entities, so the request and the local update never depend on
     * the entities changing later.
     */
    private String mCollectionId;
    private String mItemId;
    private long mMsgId;

    public JobRemoveRightsManagementProtection(final Context context, final CommandNotifier notifier, AccountEntity account,
                                               MailboxEntity mailbox, MessageEntity m, DomainFactory domainFactory) {
        super(context, domainFactory, notifier);
        mCollectionId = mailbox.getServerId();
        mItemId = m.getServerId();
        mMsgId = m.getId();
        mMessageRepo = domainFactory.getMessageRepository();

        // The selector takes the mailbox repository, the account, the folder id and the message,
        // and later decides how the item is addressed inside the Fetch element.
        mCollectionIdSelector = new CollectionIdSelector(domainFactory.getMailboxRepository(), account, mCollectionId, m);
    }

    @Override
    public int parseElement(TopLevelElement te) throws EASResponseException {
        // The result stays 131072 unless a local row is updated; once it becomes 0 it is never
        // reset, so one successful fetch wins even if other fetches fail.
        int ret = 131072;

        ItemOperationsElement ipe = (ItemOperationsElement) te;

        StatusElement ie = ItemOperationsElement.getStatus(ipe);

        // A missing top-level status is treated as a malformed response and thrown, not returned
        // as a code.
        if (ie == null) {
            LogTimber.tag(TAG).e("invalid schema.\n" + ipe.toSchemaString());
            throw new EASResponseException("Null Sync status.");
        }

        // Any non-success overall status skips the per-fetch checks and returns the default code.
        if (ie == StatusElement.SUCCESS) {
            FetchElement[] fes = ItemOperationsElement.getFetch(ipe);
            if (fes != null) {
                for (FetchElement fe : fes) {
                    StatusElement fes1 = fe.getStatus();
                    if (fes1 != null && fes1 == StatusElement.SUCCESS) {
                        if (fe.mProperties != null) {
                            // A successful fetch whose properties carry no RMLicense counts as
                            // unprotected; a fetch with no properties or with a license leaves the
                            // local message untouched.
                            if (fe.mProperties.mRMLicense == null) {
                                // If no row matches mMsgId, the count is 0 and the default code is
                                // kept.
                                int num = mMessageRepo.updateMessageRMInfo(mMsgId);
                                if (num > 0) {
                                    ret = 0;
                                }
                            }
                        }
                    }

                    // Logged once per fetch element with the running result, so several fetches
                    // produce several lines.
                    LogTimber.tag(TAG).v("Remove IRM policy result: %d", ret);
                }
            }
        }

        return ret;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        LogTimber.tag(TAG).v("!!! REMOVE IRM PROTECTION !!! %s, %s, %d", mCollectionId, mItemId, mMsgId);

        BodyPreferenceElement[] bodyPreferenceElements = JobSyncProxy.createRMRemoveBodyPreferenceElement();
        // Only the body preferences and the rights-management support flag are set; the other
        // option slots are left null.
        OptionsElement optionsElement = new OptionsElement(null, null, null, null, null, bodyPreferenceElements, null,
                RightsManagementSupportElement.createInstance(true));

        FetchElement fetchElement = mCollectionIdSelector.createFetchElement(optionsElement,
                RemoveRightsManagementProtectionElement.createInstance());
        ItemOperationsElement itemOperations = new ItemOperationsElement(new FetchElement[] { fetchElement });
        CommandItemOperations cmd =
                new CommandItemOperations(mNetworkManager.createHttpClient(prop), getFileManager(), itemOperations, null);
        return cmd;
    }

    @Override
    protected int handleResponse(EASRequest req, EASResponse resp)
            throws EASResponseException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        RequestItemOperations ro = (RequestItemOperations) req;
        ResponseItemOperations ao = (ResponseItemOperations) resp;
        assert ro != null;
        assert ao != null;

        ItemOperationsElement te = ao.getTopElement();
        // A null top element is thrown here, so parseElement never receives null.
        if (te == null) {
            throw new EASResponseException("Empty ItemOperations response.");
        }

        return parseElement(te);
    }
}
