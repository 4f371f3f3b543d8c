/*
 * Fetches full items for a batch of messages in one ItemOperations request and collects a
 * FetchResult for each item the server returned successfully. The constructor works out request
 * options from the account: whether the receive host is a Google host, whether only one body
 * preference may be sent, and whether rights-management support is flagged. makeupEASCommand turns
 * each message whose source mailbox can be found into one Fetch, using a long id for search
 * results and collection plus server id otherwise. handleResponse passes the returned element to
 * parseElement, which appends results to mFetchResults, and then consumes a multipart body if
 * there was one. Callers read the collected results through getFetchResult.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.model.FetchResult;
import com.brivirix.hd3.api.activesync.protocol.command.CommandItemOperations;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.LongIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.ServerType;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobFetchMessageItem extends com.brivirix.hd3.api.activesync.job.Job {

    private static final String TAG = "JobFetchItem";
    /**
     * Supplies the HTML and body-type settings, truncation sizes, fetch method and MIME support
     * level used when the request is built.
     */
    private final JobSyncProxy.Configure mConfigure;
    private final List<MessageEntity> mMessages;
    private final String mRequiredAccountName;

    /**
     * Stays false unless the account's receive host address is recognised by
     * ServerType.isGoogleHost.
     */
    private boolean mGoogleHost = false;
    private boolean mUseSingleBodyPreference = false;

    private final String mServerType;
    private final boolean mIRMSupport;

    private MultiPartResponse mMultiPartResponse;
    /**
     * Filled only by parseElement; nothing in this class clears it, so results from repeated
     * responses would accumulate.
     */
    private final List<FetchResult> mFetchResults = Lists.newArrayList();

    public JobFetchMessageItem(Context context, DomainFactory domainFactory, CommandNotifier commandNotifier,
                                AccountEntity account, JobSyncProxy.Configure configure, List<MessageEntity> messages) {
        super(context, domainFactory, commandNotifier);
        mConfigure = configure;
        mMessages = messages;
        if (account != null) {
            mRequiredAccountName = account.getEmailAddress();
        } else {
            mRequiredAccountName = "unknown";
        }
        if (account != null) {
            // If no host auth record comes back, mGoogleHost keeps its false default.
            HostAuthEntity hostAuth = mAccountRepository.getOrCreateHostAuthRecv(account);
            if (hostAuth != null) {
                mGoogleHost = ServerType.isGoogleHost(hostAuth.getAddress());
            }
        }

        // account flag for rights management (IRM) support
        if (account != null && (account.getFlags() & 0x1000000) != 0) {
            mIRMSupport = true;
        } else {
            mIRMSupport = false;
        }

        // With no account the server type is null, and single-body-preference mode is still
        // decided from that null together with the Google flag.
        mServerType = account != null ? account.getServerType() : null;
        mUseSingleBodyPreference = ServerType.isServerTypeUseSingleBodyPreference(mServerType, mGoogleHost);
    }

    @Override
    public boolean isTrySyncAtException(Exception ex) {
        // Returns false only for a socket timeout; every other exception returns true.
        if (ex instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    @Override
    public int parseElement(TopLevelElement topElement) throws EASResponseException {
        // The overall status comes from mStatus; a null status throws EASResponseException instead
        // of returning a code.
        final ItemOperationsElement itemOperationElement = (ItemOperationsElement) topElement;
        StatusElement status = null;
        if (itemOperationElement != null) {
            status = itemOperationElement.mStatus;
        }
        if (status == null) {
            LogTimber.tag(TAG).e("invalid schema.\n" + itemOperationElement.toSchemaString());
            throw new EASResponseException("Null Sync status.");
        }

        // Individual fetches are inspected only when the overall status is SUCCESS. Each failed
        // fetch is logged and skipped, so mFetchResults holds successful fetches only.
        if (status == StatusElement.SUCCESS) {
            FetchElement[] fetches = ItemOperationsElement.getFetch(itemOperationElement);
            if (fetches != null) {
                for (FetchElement fetchItem : fetches) {
                    final StatusElement fetchStatus = fetchItem.getStatus();
                    if (fetchStatus == StatusElement.SUCCESS) {
                        String folderId = null;
                        String itemId = null;

                        // ServerId wins over LongId. A fetch that has a CollectionId and a LongId
                        // but no ServerId uses the long id as itemId. A fetch missing the
                        // collection id, any item id or the properties is dropped without a log
                        // entry.
                        if (fetchItem.mCollectionId != null) {
                            folderId = fetchItem.mCollectionId.value();
                            if (fetchItem.mServerId != null) {
                                itemId = fetchItem.mServerId.value();
                            } else if (fetchItem.mLongId != null) {
                                itemId = fetchItem.mLongId.value();
                            }
                            if (folderId != null && itemId != null && fetchItem.mProperties != null) {
                                final ApplicationDataElement.EmailProperties email = fetchItem.mProperties.mEmailProperties;
                                final RightsManagementLicenseElement rmLicense = fetchItem.mProperties.mRMLicense;
                                final AttachmentsElement attachments = fetchItem.mProperties.mAttachments;
                                final BodyElement body = fetchItem.mProperties.mBody;
                                mFetchResults.add(new FetchResult(folderId, itemId, email, attachments, body, rmLicense));
                            }
                        }
                    } else {
                        LogTimber.tag(TAG).e("ItemOperations[Fetch] failed.. " + fetchStatus);
                    }
                }
            } else {
                LogTimber.tag(TAG).e("ItemOperations failed. (fetches is null)");
            }
        } else {
            LogTimber.tag(TAG).e("ItemOperations[Fetch] failed. " + status);
        }

        // Returns the overall status even when single fetches failed. For example, overall SUCCESS
        // with two of three fetches failing returns SUCCESS and adds one FetchResult.
        return status.enumValue();
    }

    @Override
    protected EASCommandBase makeupEASCommand(final Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // The mUseSingleBodyPreference flag set in the constructor is passed on to JobSyncProxy,
        // which builds the body preference array from the configuration.
        BodyPreferenceElement[] bodyPreferences = JobSyncProxy.createBodyPreferenceElement(mConfigure.htmlEmailAllowed, mConfigure.bodyType, mConfigure.truncationSize,
                mConfigure.htmlTruncationSize, mConfigure.fetchMethod, mUseSingleBodyPreference);
        OptionsElement options;

        // The IRM branch uses the longer OptionsElement constructor so that it can add a
        // rights-management support element set to true. In both branches a mimeSupport of 0 sends
        // no MIMESupport element.
        if (mIRMSupport) {
            options = new OptionsElement(null, null, null, null,
                    mConfigure.mimeSupport != 0 ? MIMESupportElement.createInstance(mConfigure.mimeSupport) : null, bodyPreferences, null, RightsManagementSupportElement.createInstance(Boolean.TRUE));
        } else {
            options = new OptionsElement(null, null,
                    mConfigure.mimeSupport != 0 ? MIMESupportElement.createInstance(mConfigure.mimeSupport) : null, bodyPreferences);
        }

        final List<FetchElement> fetchList = Lists.newArrayList();
        for (final MessageEntity message : mMessages) {
            // A message whose source mailbox is not found is skipped. The request can therefore
            // hold fewer fetches than mMessages, and none at all if no mailbox resolves.
            final MailboxEntity m = mMailboxRepository.getMailbox(message.getSourceMailboxKey());
            if (m == null) {
                continue;
            }

            final FetchElement fetchItem;
            // search results are fetched by long id
            if ("__search_mailbox__".equals(m.getServerId())) {
                fetchItem = new FetchElement(LongIdElement.createInstance(message.getServerId()), options);
            } else {
                fetchItem = new FetchElement(CollectionIdElement.createInstance(m.getServerId()),
                        ServerIdElement.createInstance(message.getServerId()), options);
            }

            fetchList.add(fetchItem);
        }
        ItemOperationsElement itemOperations = new ItemOperationsElement(fetchList.toArray(new FetchElement[0]));

        CommandItemOperations commandItemOperations = new CommandItemOperations(mNetworkManager.createHttpClient(prop), getFileManager(),
                itemOperations, null);

        return commandItemOperations;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        final RequestItemOperations requestItemOperations = (RequestItemOperations) request;
        final ResponseItemOperations responseItemOperations = (ResponseItemOperations) response;
        Assert.assertNotNull(requestItemOperations);
        Assert.assertNotNull(responseItemOperations);

        ItemOperationsElement topElement = responseItemOperations.getTopElement();
        // The multipart part is stored before the null check, so the field is set even when the
        // empty-response exception is thrown.
        mMultiPartResponse = responseItemOperations.getMultiPartResponse();

        if (topElement == null) {
            throw new EASResponseException("Empty ItemOperations response.");
        }

        int ret = parseElement(topElement);

        // Contents are consumed only for multipart responses, and only after parseElement has run
        // on the top element.
        if (mMultiPartResponse != null) {
            mMultiPartResponse.consumeContents();
        }

        return ret;
    }

    /**
     * Returns the internal list itself, so callers see any later additions and can modify it.
     */
    public List<FetchResult> getFetchResult() {
        return mFetchResults;
    }
}
