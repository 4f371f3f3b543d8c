/*
 * Forwards an existing mail item through the ActiveSync SmartForward command, choosing between two
 * request shapes by protocol version. The constructor resolves how the source item is addressed
 * (folder and item id, or long id). On the version-14 path it builds the whole SmartForwardElement
 * up front; on the older path it only keeps the ids and the RFC822 file. makeupEASCommand rejects
 * a job whose needed pieces are null and wraps them in CommandSmartForward2010 or
 * CommandSmartForward. handleResponse returns 0 on success and the raw server status code
 * otherwise.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSmartForward;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSmartForward2010;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSmartForward;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSmartForward2010;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSmartForward;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSmartForward2010;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.CollectionIdSelector;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.AccountIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ClientIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.FolderIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ForwardeeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ForwardeeEmailElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ForwardeeNameElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ForwardeesElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.InstanceIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ItemIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.LongIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.MIMEElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.ReplaceMimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SaveInSentItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SmartForwardElement;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobSmartForward extends Job {
    private static final String TAG = "JobSmartForward";
    /**
     * Both flags are fixed in the constructor; mIs14Ver then picks the command, request and
     * response types in every later method.
     */
    private boolean mIsSaveInSent = false;
    private boolean mIs14Ver = false;
    /**
     * Null whenever folderId was null, which makes the older path throw in makeupEASCommand.
     */
    private IFile mRFC822File;
    /**
     * Set only on the version-14 path with a non-null folderId, and null otherwise.
     */
    private final IFile mWbxmlFile;
    private final String mUniqueId;
    private final int mTimeoutSec;
    /**
     * True when the system write timeout is disabled; it is passed to both command types together
     * with mTimeoutSec.
     */
    private final boolean mUseNineWriteTimeout;
    private final SmartForwardElement mSmartForward;
    /**
     * The constructor fills either mFolderId and mItemId, or mLongId alone, or none of them when
     * folderId is null; the unused ones stay null, and mInstanceId is copied as given.
     */
    String mFolderId = null;
    String mItemId = null;
    String mLongId = null;
    String mInstanceId = null;
    /**
     * Body, body type and forwardees are only read by makeSmartForward, which may rewrite mBody
     * and mBodyType.
     */
    String mBody = null;
    String mBodyType = null;
    HashMap<String, String> mForwardees = null;

    public JobSmartForward(
            final Context context,
            final CommandNotifier service,
            final AccountEntity emailAccount,
            final MessageEntity message,
            IFile rfc822File,
            IFile wbxmlFile,
            final String rmTemplateId,
            final String accountId,
            final boolean replaceMime,
            final String instanceId,
            final String folderId,
            final String itemId,
            final long sourceMessageId,
            String uniqueId,
            String body,
            String bodyType,
            HashMap<String, String> forwardees,
            double version,
            boolean isSaveInSent,
            int timeoutSec,
            boolean isSystemWriteTimeoutEnabled,
            DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mIsSaveInSent = isSaveInSent;
        mIs14Ver = isAboveVer14(version);
        mRFC822File = rfc822File;
        mUniqueId = uniqueId;
        mInstanceId = instanceId;
        mTimeoutSec = timeoutSec;
        mUseNineWriteTimeout = !isSystemWriteTimeoutEnabled;

        mBody = body;
        mBodyType = bodyType;
        mForwardees = forwardees;
        // A null folderId leaves the source ids, both files and the SmartForward element null, so
        // makeupEASCommand throws IllegalArgumentException for either version.
        if (folderId != null) {
            // For the search-mailbox marker, the real source collection is looked up when
            // possible; otherwise itemId is sent as a long id.
            if (folderId.equals("__search_mailbox__")) {
                if (emailAccount.canFindApi()) {
                    MessageEntity sourceMessage = null;
                    // A sourceMessageId of 0 or less skips the lookup, and so does a message the
                    // repository returns as null; both cases fall back to the long id.
                    if (sourceMessageId > 0) {
                        MessageRepository messageRepository = domainFactory.getMessageRepository();
                        sourceMessage = messageRepository.getMessage(sourceMessageId);
                    }
                    if (sourceMessage == null) {
                        mLongId = itemId;
                    } else {
                        // The selector maps the found message to its source collection id, which
                        // replaces the marker as mFolderId.
                        CollectionIdSelector collectionIdSelector = new CollectionIdSelector(
                                domainFactory.getMailboxRepository(),
                                emailAccount, folderId, sourceMessage);
                        mFolderId = collectionIdSelector.getSourceCollectionId();
                        mItemId = itemId;
                    }
                } else {
                    mLongId = itemId;
                }
            } else {
                mFolderId = folderId;
                mItemId = itemId;
            }
            mRFC822File = rfc822File;
            // makeSmartForward reads mFolderId, mItemId, mLongId, mUniqueId, mIsSaveInSent and the
            // body and forwardee fields, so it must run after all of them are set above.
            if (mIs14Ver) {
                mWbxmlFile = wbxmlFile;
                mSmartForward = makeSmartForward(accountId, rfc822File, replaceMime, instanceId, rmTemplateId);
            } else {
                mWbxmlFile = null;
                mSmartForward = null;
            }

        } else {
            mRFC822File = null;
            mSmartForward = null;
            mWbxmlFile = null;
        }
    }

    private SmartForwardElement makeSmartForward(
            final String accountId,
            IFile rfc822File,
            boolean replaceMime,
            String instanceId,
            final String rmTemplateId) {
        SmartForwardElement fw = null;
        SourceElement src = null;

        // An instance id takes precedence over the long id: with instanceId the source is folder,
        // item and instance; without it a long id is sent alone; otherwise folder and item are
        // sent. A search-mailbox forward whose source message was found therefore ends up with
        // folder and item.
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

        SaveInSentItemsElement saveInSentItemsElement = SaveInSentItemsElement.createInstance(mIsSaveInSent);
        ReplaceMimeElement replaceMimeElement = ReplaceMimeElement.createInstance(replaceMime);
        // rfc822File is dereferenced here even when the forwardee branch below later drops the
        // MIME element, so it must be non-null.
        MIMEElement mimeElement = MIMEElement.createInstance(rfc822File.getAbsolutePath());
        TemplateIDElement templateIDElement = TemplateIDElement.createInstance(rmTemplateId);

        BodyElement bodyElement = null;
        ForwardeesElement forwardeesElement = null;

        // With a non-empty forwardee map the request carries a body and a forwardee list instead
        // of MIME content; the save-in-sent, replace-MIME, MIME and template elements are cleared
        // at the end of this block.
        if (null != mForwardees && !mForwardees.isEmpty()) {
            // An empty or null body becomes a single space, so a body element is always built
            // here.
            if (TextUtils.isEmpty(mBody)) {
                mBody = " ";
            }

            // Plain text is run through Strings.textToHtml and its type is switched to HTML, so
            // the body element never carries the plain-text type on this path.
            if (TypeElement.PLAIN_TEXT.value().equals(mBodyType)) {
                mBody = Strings.textToHtml(mBody);
                mBodyType = TypeElement.HTML.value();
            }

            bodyElement = BodyElement.createInstance(mBodyType, mBody);

            List<ForwardeeElement> tmpForwardees = Lists.newArrayList();
            // Each map key is the address and its value the display name; an empty or null name
            // falls back to the address, so every forwardee has both parts. HashMap iteration
            // order is unspecified, so the forwardee order can differ from insertion order.
            for (final Map.Entry<String, String> forwardee : mForwardees.entrySet()) {
                final String emailAddress = forwardee.getKey();
                final String name = forwardee.getValue();

                final ForwardeeEmailElement emailElement = ForwardeeEmailElement.createInstance(emailAddress);
                final ForwardeeNameElement nameElement = TextUtils.isEmpty(name) ? ForwardeeNameElement.createInstance(emailAddress) : ForwardeeNameElement.createInstance(name);
                final ForwardeeElement forwardeeElement = new ForwardeeElement(emailElement, nameElement);
                tmpForwardees.add(forwardeeElement);
            }

            forwardeesElement = ForwardeesElement.createInstance(tmpForwardees.toArray(new ForwardeeElement[0]));
            // reset
            saveInSentItemsElement = null;
            replaceMimeElement = null;
            mimeElement = null;
            templateIDElement = null;
        }

        fw = new SmartForwardElement(ClientIdElement.createInstance(mUniqueId),
                src,
                saveInSentItemsElement,
                replaceMimeElement,
                mimeElement,
                AccountIdElement.createInstance(accountId),
                templateIDElement,
                bodyElement,
                forwardeesElement
        );

        // Logged at verbose level with the whole element text, including the body and forwardee
        // fields.
        LogTimber.tag(TAG).v("SmartForward:\n%s", fw.toString());
        return fw;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException,
            EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // The older path needs the RFC822 file and the version-14 path needs the prebuilt element;
        // both are null when the constructor got a null folderId.
        if (!mIs14Ver && mRFC822File == null)
            throw new IllegalArgumentException("ServerId and RFC822File should not be NULL.");

        if (mIs14Ver && mSmartForward == null)
            throw new IllegalArgumentException("SmartForward should not be NULL.");

        // The version-14 command gets the element plus both files; the older one gets the raw ids
        // and the save-in-sent flag instead.
        if (mIs14Ver) {
            CommandSmartForward2010 cmd = new CommandSmartForward2010(mNetworkManager.createHttpClient(prop), getFileManager(),
                    mSmartForward, mRFC822File, mWbxmlFile, mTimeoutSec, mUseNineWriteTimeout);
            return cmd;
        } else {
            CommandSmartForward cmd = new CommandSmartForward(mNetworkManager.createHttpClient(prop),
                    getFileManager(), mRFC822File, mFolderId, mItemId, mLongId, mInstanceId, mIsSaveInSent, mTimeoutSec, mUseNineWriteTimeout);
            return cmd;
        }
    }

    @Override
    protected int handleResponse(
            EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        // Starts at 0, so the older path, which reads no status, and a version-14 reply without a
        // status or with an empty one both report 0.
        int result = 0;
        String statusCode = "0";
        if (mIs14Ver) {
            final RequestSmartForward2010 requestSmartForward = (RequestSmartForward2010) request;
            final ResponseSmartForward2010 responseSmartForward = (ResponseSmartForward2010) response;
            assert requestSmartForward != null;
            assert responseSmartForward != null;

            StatusElement status = responseSmartForward.getStatus();

            if (null != status) {
                // Integer.valueOf throws NumberFormatException for a non-numeric status, and it is
                // not caught here.
                statusCode = status.value();
                if (!TextUtils.isEmpty(statusCode)) {
                    result = Integer.valueOf(statusCode);
                }
            }
        } else {
            final RequestSmartForward requestSmartForward = (RequestSmartForward) request;
            final ResponseSmartForward responseSmartForward = (ResponseSmartForward) response;
            assert requestSmartForward != null;
            assert responseSmartForward != null;
        }

        // server status 1 means success
        if (result == 1) {
            // Maps success to the job's 0, so status 1 returns 0 while, for example, status 2 is
            // returned as 2.
            result = 0;
        }

        return result;
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        // Reply handling lives in handleResponse, so this returns 0 for any element.
        return 0;
    }
}
