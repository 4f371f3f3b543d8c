/*
 * Builds and sends an ActiveSync SmartReply for an earlier message, then turns the server's reply
 * into a result code. The constructor works out which message the reply points to. That is either
 * a folder id plus item id, or a single long id. For protocol 14 and above it also prebuilds a
 * SmartReplyElement tree. makeupEASCommand picks CommandSmartReply2010, which takes that tree and
 * a WBXML file, or the older CommandSmartReply, which takes the raw ids and the RFC822 file.
 * mIs14Ver keeps handleResponse on the same branch, so it casts the request and response to the
 * matching 2010 or legacy types.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSmartReply;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSmartReply2010;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSmartReply;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSmartReply2010;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSmartReply;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSmartReply2010;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.CollectionIdSelector;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.AccountIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ClientIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.FolderIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.InstanceIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ItemIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.LongIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.MIMEElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ReplaceMimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SaveInSentItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SmartReplyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SourceElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.TemplateIDElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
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

public class JobSmartReply extends Job {
    private static final String TAG = "JobSmartReply";

    // internal control value
    private boolean mIsSaveInSent = false;
    /**
     * Set once from the protocol version and never changed, so the command built and the response
     * casts in handleResponse always agree.
     */
    private boolean mIs14Ver = false;

    private IFile mRFC822File;
    private final String mUniqueId;
    private final int mTimeoutSec;
    /**
     * Inverse of the caller's systemWriteTimeoutEnabled flag, passed unchanged to whichever
     * command is built.
     */
    private final boolean mUseNineWriteTimeout;

    // internal use.
    private final SmartReplyElement mSmartReply;
    /**
     * Non-null only when collectionId was given and the protocol is 14 or above; the legacy
     * command never receives it.
     */
    private final IFile mWbxmlFile;

    // source of the reply: either folder and item id, or a long id
    String mFolderId = null;
    /**
     * After construction with a non-null collectionId, either mLongId alone or both mFolderId and
     * mItemId are set; with a null collectionId all three stay null.
     */
    String mItemId = null;
    String mLongId = null;

    public JobSmartReply(Context context, CommandNotifier service, AccountEntity account, MessageEntity prevMsg,
                         IFile RFC822File, IFile wbxmlFile, String rmTemplateId, String accountId, boolean replaceMime, String instanceId,
                         String collectionId, String serverId, long sourceMessageId, String uniqueId, double protocolVersion, boolean isSaveInSent,
                         int timeoutSec, boolean systemWriteTimeoutEnabled,
                         DomainFactory factory) {
        super(context, factory, service);

        mIsSaveInSent = isSaveInSent;
        mIs14Ver = isAboveVer14(protocolVersion);

        mRFC822File = RFC822File;
        mUniqueId = uniqueId;
        mTimeoutSec = timeoutSec;
        mUseNineWriteTimeout = !systemWriteTimeoutEnabled;

        // A null collectionId leaves the RFC822 file, element tree and WBXML file null, so
        // makeupEASCommand later rejects the job with IllegalArgumentException.
        if (collectionId != null) {
            // Replies to search results cannot use the search pseudo-collection as a folder, so a
            // real source must be found or the server id sent as a long id.
            if (collectionId.equals("__search_mailbox__")) {
                if (account.canFindApi()) {
                    MessageEntity prevMessage = null;
                    // Only a positive id is looked up; zero or a negative id skips the repository
                    // and falls back to the long id.
                    if (sourceMessageId > 0) {
                        MessageRepository messageRepository = factory.getMessageRepository();
                        prevMessage = messageRepository.getMessage(sourceMessageId);
                    }
                    if (prevMessage == null) {
                        mLongId = serverId;
                    } else {
                        // The selector maps the search pseudo-collection and the stored message to
                        // the mailbox that actually holds it, which becomes the folder id paired
                        // with serverId.
                        CollectionIdSelector selector = new CollectionIdSelector(factory.getMailboxRepository(),
                                account,
                                collectionId,
                                prevMessage);
                        mFolderId = selector.getSourceCollectionId();
                        mItemId = serverId;
                    }
                } else {
                    mLongId = serverId;
                }
            } else {
                mFolderId = collectionId;
                mItemId = serverId;
            }

            mRFC822File = RFC822File;

            // Must run after the id fields above are set, because makeSmartReply reads mFolderId,
            // mItemId and mLongId rather than taking them as arguments.
            if (mIs14Ver) {
                mWbxmlFile = wbxmlFile;
                mSmartReply = makeSmartReply(accountId, RFC822File, replaceMime, instanceId, rmTemplateId);
            } else {
                mWbxmlFile = null;
                mSmartReply = null;
            }
        } else {
            mRFC822File = null;
            mSmartReply = null;
            mWbxmlFile = null;
        }
    }

    /**
     * Builds the request element tree from the resolved source ids plus the caller's options;
     * RFC822File must be non-null because its absolute path is embedded as the MIME element.
     */
    private SmartReplyElement makeSmartReply(String accountId,
                                             IFile RFC822File, boolean replaceMime, String instanceId, String rmTemplateId) {
        SmartReplyElement sr = null;
        SourceElement src = null;

        // Source choice order: an instance id wins and is sent with folder and item, then a long
        // id alone, otherwise folder and item. For example, instanceId "x" with mLongId set still
        // produces folder, item and instance elements.
        if (instanceId != null) {
            src = new SourceElement(
                    FolderIdElement.createInstance(mFolderId),
                    ItemIdElement.createInstance(mItemId),
                    InstanceIdElement.createInstance(instanceId));
        } else if (mLongId != null) {
            src = new SourceElement(
                    LongIdElement.createInstance(mLongId));
        } else {
            src = new SourceElement(
                    FolderIdElement.createInstance(mFolderId),
                    ItemIdElement.createInstance(mItemId));
        }

        // The client id is the job's unique id, and the save-in-sent flag comes from the
        // constructor field, so both must already be set when this runs.
        sr = new SmartReplyElement(
                ClientIdElement.createInstance(mUniqueId),
                src,
                SaveInSentItemsElement.createInstance(mIsSaveInSent),
                ReplaceMimeElement.createInstance(replaceMime),
                MIMEElement.createInstance(RFC822File.getAbsolutePath()),
                AccountIdElement.createInstance(accountId),
                TemplateIDElement.createInstance(rmTemplateId));

        return sr;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // The legacy path needs the RFC822 file itself; it is null whenever no collectionId was
        // supplied.
        if (!mIs14Ver && mRFC822File == null) {
            throw new IllegalArgumentException("ServerId and RFC822File should not be NULL.");
        }
        // On 14 and above the element tree is null exactly when collectionId was null, so this
        // rejects the same case for the newer path.
        if (mIs14Ver && mSmartReply == null) {
            throw new IllegalArgumentException("SmartReply should not be NULL.");
        }

        // Each call creates a new HTTP client from the given properties; the command receives the
        // prebuilt tree rather than individual ids.
        if (mIs14Ver) {
            return new CommandSmartReply2010(mNetworkManager.createHttpClient(prop), getFileManager(), mSmartReply, mRFC822File, mWbxmlFile, mTimeoutSec, mUseNineWriteTimeout);
        }
        // The legacy command receives the ids directly. Only one of the folder/item pair or the
        // long id is non-null, as resolved in the constructor.
        return new CommandSmartReply(mNetworkManager.createHttpClient(prop), getFileManager(), mRFC822File, mFolderId, mItemId, mLongId, null, mIsSaveInSent, mTimeoutSec, mUseNineWriteTimeout);
    }


    /**
     * Returns 0 for success, otherwise the server's numeric status. The legacy branch reads
     * nothing from the response, so it always yields 0.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        int ret = 0;
        if (mIs14Ver) {
            RequestSmartReply2010 requestSmartReply = (RequestSmartReply2010) request;
            ResponseSmartReply2010 responseSmartReply = (ResponseSmartReply2010) response;

            assert requestSmartReply != null;
            assert responseSmartReply != null;
            // A missing status element or an empty status string leaves ret at 0, which is treated
            // as success.
            StatusElement resultStatus = responseSmartReply.getStatus();
            if (resultStatus != null) {
                String status = resultStatus.value();
                if (false == TextUtils.isEmpty(status)) {
                    // A non-numeric status string makes Integer.valueOf throw
                    // NumberFormatException, which is not among the declared exceptions.
                    ret = Integer.valueOf(status);
                }
            }
        } else {
            RequestSmartReply requestSendMail = (RequestSmartReply) request;
            ResponseSmartReply responseSmartReply = (ResponseSmartReply) response;

            assert requestSendMail != null;
            assert responseSmartReply != null;
        }

        // Status 1 is mapped to 0 so callers see one success value. For example, "1" returns 0,
        // while "3" returns 3 unchanged.
        if (ret == 1) {
            return 0;
        } else {
            return ret;
        }
    }

    /**
     * Returns 0 for any element without inspecting it; the outcome is taken from handleResponse
     * instead.
     */
    @Override
    public int parseElement(TopLevelElement element) throws EASResponseException {
        int ret = 0;

        return ret;
    }
}
