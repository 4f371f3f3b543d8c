/*
 * Builds an ActiveSync ItemOperations Fetch request for one calendar event item, runs it, and
 * updates the event's attachments from the reply. makeupEASCommand targets the item either by
 * collection and server id or, for the search mailbox, by LongId alone. The options come from the
 * configuration and the account's IRM flag. handleResponse keeps the multipart part of the reply
 * and passes the top element to parseElement. For each successful fetch whose mailbox is known,
 * parseElement turns the attachment elements into entities and hands them to the calendar
 * repository under the stored account and event ids.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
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
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.msmultipart.MultiPartResponse;
import com.brivirix.hd3.api.base.protocol.msmultipart.Parts;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.PartElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.LongIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.utils.MimeTable;
import com.brivirix.hd3.domain.utils.RFC2047;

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

/**
 * Everything except mMultiPartResponse is fixed in the constructor; mMultiPartResponse is replaced
 * on each handled response.
 */
public class JobEventFetchItemOperation extends Job {
    private static final String TAG = "JobEventFetchItem";

    /**
     * Supplies body type, truncation sizes, fetch method and MIME support, read after
     * fetchConfig() refreshes them.
     */
    private final JobSyncProxy.Configure mConfigure;
    private final int mMailboxType;
    private final String mAccountType;
    private final AttachmentRepository mAttachmentRepo;
    private final CalendarRepository mCalendarRepo;

    private boolean mGoogleHost = false;

    private boolean mUseSingleBodyPart = false;
    private String mServerType;

    /**
     * Holding the literal "__search_mailbox__" switches the request to a LongId fetch with no
     * collection id.
     */
    private String mCollectionId;
    private String mItemId;
    private long mAccountId;
    /**
     * Event id under which parsed attachments are stored by the calendar repository, along with
     * the account id, email address and account manager type.
     */
    private long mEventId;
    /**
     * Multipart body of the last response; handleResponse drains it once the XML has been parsed.
     */
    private MultiPartResponse mMultiPartResponse;
    private final String mRequiredAccountName;


    private boolean mIRMSupport;
    /**
     * When set, every entity built by attachmentParser gets flag bit 0x2000 added to its existing
     * flags.
     */
    private final boolean mUseAttachmentEncryption;

    /**
     * The mailbox's server id becomes the collection id and serverId becomes the item id. The
     * encryption choice is read once from the restriction repository, so later policy changes do
     * not affect this job.
     */
    public JobEventFetchItemOperation(final Context context, final CommandNotifier handler,
                                      final AccountEntity account, final JobSyncProxy.Configure configure,
                                      final MailboxEntity mailbox, final HostAuthEntity hostAuth, final long eventId, final String serverId, final DomainFactory factory) throws IOException {
        super(context, factory, handler);
        mConfigure = configure;
        mCollectionId = mailbox.getServerId();
        mMailboxType = mailbox.getType();
        mItemId = serverId;
        mAccountId = account.getId();
        mRequiredAccountName = account.getEmailAddress();
        mAccountType = account.getAccountManagerType();
        mGoogleHost = ServerType.isGoogleHost(hostAuth.getAddress());
        mServerType = account.getServerType();
        mUseAttachmentEncryption = mRestrictionRepository.needInAppEncryption();
        mAttachmentRepo = factory.getAttachmentRepository();
        mCalendarRepo = factory.getCalendarRepository();

        // Account flag 0x1000000 marks IRM (rights management) support
        if (account != null && (account.getFlags() & 0x1000000) != 0) {
            mIRMSupport = true;
        } else {
            mIRMSupport = false;
        }
        mEventId = eventId;
    }

    /**
     * Returns false only for SocketTimeoutException and true for every other exception.
     */
    @Override
    public boolean isTrySyncAtException(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return false;
        }
        return true;
    }

    /**
     * Throws when the top-level status is missing; otherwise returns that top-level status as an
     * int, whatever the individual fetches report. A failing fetch is only logged and does not
     * change the result.
     */
    @Override
    public int parseElement(TopLevelElement element) throws EASResponseException {
        ItemOperationsElement ioElement = (ItemOperationsElement) element;
        StatusElement statusElement = ItemOperationsElement.getStatus(ioElement);

        if (statusElement == null) {
            LogTimber.tag(TAG).e("invalid schema.\n" + ioElement.toSchemaString(), new Object[0]);
            throw new EASResponseException("Null Sync status.");
        }

        if (statusElement == StatusElement.SUCCESS) {
            FetchElement[] fetches = ItemOperationsElement.getFetch(ioElement);
            if (fetches != null) {
                for (FetchElement fetch : fetches) {
                    StatusElement fetchStatus = fetch.getStatus();

                    if (fetchStatus == StatusElement.SUCCESS) {

                        String collectionId = null;
                        String serverId = null;
                        // A fetch without CollectionId is first treated as search mode; the
                        // ServerId branch below may replace that.
                        if (fetch.mCollectionId != null) {
                            collectionId = fetch.mCollectionId.value();
                        } else {
                            collectionId = "__search_mailbox__"; // Search mode
                        }

                        if (fetch.mServerId != null) {
                            serverId = fetch.mServerId.value();
                            // A ServerId with no CollectionId is logged and resolved against this
                            // job's own collection. A LongId keeps the search-mailbox name, so its
                            // mailbox lookup uses "__search_mailbox__".
                            if ("__search_mailbox__".equals(collectionId)) {
                                LogTimber.tag("Fetch").i("Unexpected response (CollectionId is null)", new Object[0]);
                                collectionId = mCollectionId;
                            }
                        } else if (fetch.mLongId != null) {
                            serverId = fetch.mLongId.value();
                        }

                        if (collectionId != null && serverId != null) {

                            // A key of -1 skips this fetch, so no attachments are written for a
                            // collection this account has no mailbox for.
                            long mailboxKey = mMailboxRepository.findMailBoxKey(mAccountId, collectionId);

                            if (mailboxKey == -1L) {
                                continue;
                            }

                            // parse attachment info
                            AttachmentsElement attachments = fetch.mProperties.mAttachments;

                            // When the reply carries no attachments, the repository is not called
                            // at all and the event's stored attachments stay unchanged.
                            if (attachments != null && attachments.mAttachment != null && attachments.mAttachment.length > 0) {
                                List<AttachmentEntity> attachmentEntities = Lists.newArrayList();
                                for (AttachmentElement attachment : attachments.mAttachment) {
                                    attachmentEntities.add(attachmentParser(attachment));
                                }

                                // The whole list goes in one call. It holds one entry per
                                // attachment element, in response order, exactly as
                                // attachmentParser returned it.
                                mCalendarRepo.updateServerAndDeleteLocalAttachments(attachmentEntities, mAccountId, mEventId, mRequiredAccountName, mAccountType);
                            }
                        }
                    } else {
                        LogTimber.tag(TAG).e("Event ItemOperations[Fetch] failed.. " + fetchStatus, new Object[0]);
                    }
                }
            } else {
                LogTimber.tag(TAG).e("Event ItemOperations failed. (fetches is null)", new Object[0]);
            }
        } else {
            LogTimber.tag(TAG).e("Event ItemOperations[Fetch] failed. " + statusElement, new Object[0]);
        }

        return statusElement.enumValue();
    }

    /**
     * Returns null unless display name, estimated size and file reference are all present. The
     * display name is RFC 2047 decoded first, so both the file name and the MIME type guessed from
     * its extension use the decoded text.
     */
    private AttachmentEntity attachmentParser(final AttachmentElement attachmentElement) {

        String fileReference = null;
        String estimatedDataSize = null;
        String displayName = null;
        String contentId = null;
        boolean inline = false;

        if (attachmentElement.mFileReference != null) {
            fileReference = attachmentElement.mFileReference.value();
        }

        if (attachmentElement.mEstimatedDataSize != null) {
            estimatedDataSize = attachmentElement.mEstimatedDataSize.value();
        }

        if (attachmentElement.mDisplayName != null) {
            displayName = RFC2047.decodeText(attachmentElement.mDisplayName.value());
        }

        if (attachmentElement.mMethod != null) {
        }

        if (attachmentElement.mContentId != null) {
            contentId = attachmentElement.mContentId.value();
        }

        if (attachmentElement.mContentLocation != null) {
        }

        if (attachmentElement.mIsInline != null) {
            inline =  attachmentElement.mIsInline.intValue() == 1;
        }


        if (displayName != null && estimatedDataSize != null && fileReference != null) {
            AttachmentEntity attachment = mAttachmentRepo.createEmptyAttachment();
            attachment.setEncoding("base64");
            // The estimated size must be a decimal number; text such as "12KB" makes parseLong
            // throw NumberFormatException.
            attachment.setSize(Long.parseLong(estimatedDataSize));
            attachment.setFileName(displayName);
            attachment.setLocation(fileReference);
            attachment.setMimeType(MimeTable.getMimeType(displayName));
            attachment.setAccountKey(mAccountId);
            attachment.setMessageKey(0L);

            // Only inline images other than image/tiff keep a content id, with the angle brackets
            // removed. For example, "<logo01>" on an inline "logo.png" becomes "logo01".
            if (inline && !TextUtils.isEmpty(contentId) && attachment.getMimeType() != null &&
                    attachment.getMimeType().startsWith("image") && !"image/tiff".equals(attachment.getMimeType())) {
                attachment.setContentId(contentId.replace("<", "").replace(">", ""));
            }

            attachment.setRichAttachment(null);

            // An inline attachment with a content id that was not kept above, such as a PDF or a
            // TIFF, keeps that stripped id as its rich attachment instead.
            if (TextUtils.isEmpty(attachment.getContentId()) && inline && !TextUtils.isEmpty(contentId)) {

                // rich attachment와 관련 내용
                attachment.setRichAttachment(contentId.replace("<", "").replace(">", ""));
            }

            if (mUseAttachmentEncryption) {
                attachment.setFlags(attachment.getFlags() | 0x2000);
            }

            return attachment;
        }

        return null;
    }


    /**
     * The request is built fresh each time this runs, so configuration changes between runs take
     * effect.
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException, ProtocolException,
            NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Must run before the configuration fields below are read, or the body preferences and
        // MIME support would use stale values.
        mConfigure.fetchConfig();

        BodyPreferenceElement[] bodyPreferences = JobSyncProxy.createBodyPreferenceElement(
                false, mConfigure.bodyType, mConfigure.truncationSize, mConfigure.htmlTruncationSize, mConfigure.fetchMethod, true);

        // The IRM form uses the longer constructor to add a RightsManagementSupport element set to
        // true. Both forms leave out MIMESupport when the configured value is 0.
        OptionsElement options;
        if (mIRMSupport) {
            options = new OptionsElement(null, null,null, null,
                    (mConfigure.mimeSupport != 0)?MIMESupportElement.createInstance(mConfigure.mimeSupport) : null,
                    bodyPreferences,null, RightsManagementSupportElement.createInstance(true));
        } else {
            options = new OptionsElement(null, null,
                    (mConfigure.mimeSupport != 0)?MIMESupportElement.createInstance(mConfigure.mimeSupport) : null,
                    bodyPreferences);
        }

        // Request Collection Elements.
        FetchElement elementItem;
        // The collection id stored at construction decides the mode. In search mode the item id is
        // sent as a LongId and no CollectionId is sent.
        if ("__search_mailbox__".equals(mCollectionId)) {
            // Search Mode
            elementItem = new FetchElement(LongIdElement.createInstance(mItemId), options);
        } else {
            // Normal Mode
            elementItem = new FetchElement(
                    CollectionIdElement.createInstance(mCollectionId),
                    ServerIdElement.createInstance(mItemId),
                    options);
        }

        // Pack FetchElement -> ItemOperationsElement
        ItemOperationsElement io = new ItemOperationsElement(new FetchElement[]{elementItem});

        // Create an ItemOperations command with an HTTP client instance
        CommandItemOperations itemOperations = new CommandItemOperations(mNetworkManager.createHttpClient(prop),
                getFileManager(), io, null);
        return itemOperations;
    }

    /**
     * A missing top element throws before anything is parsed. mMultiPartResponse is still assigned
     * first, but it is not drained on that path.
     */
    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {

        RequestItemOperations rIo = (RequestItemOperations) request;
        ResponseItemOperations ritoDoc = (ResponseItemOperations) response;

        assert rIo != null;
        assert ritoDoc != null;

        ItemOperationsElement ioElement = ritoDoc.getTopElement();
        mMultiPartResponse = ritoDoc.getMultiPartResponse();

        if (ioElement == null) {
            throw new EASResponseException("Empty ItemOperations response.");
        }

        // If parsing throws, the multipart contents below are never consumed.
        int ret = parseElement(ioElement);

        // Runs after parsing, so the multipart data is drained only once the attachment updates
        // for this response have been made.
        if (mMultiPartResponse != null) {
            mMultiPartResponse.consumeContents();
        }

        return ret;
    }

    /**
     * Part numbers index the parts array directly: a Part value of 2 reads parts[2], and no Part
     * element reads parts[1]. An index past the array end throws ArrayIndexOutOfBoundsException.
     */
    private String getBodyString(final PartElement pelement, final MultiPartResponse msResponse) {
        // Without a Part element, the body is taken from part 1
        int index = (pelement != null)? pelement.intValue() : 1;
        Parts[] parts = msResponse.getParts();
        return parts[index].getContent();
    }

    /**
     * Returns null when the body element carries no Data child; otherwise it returns the inline
     * body text as given.
     */
    private String getBodyString(final BodyElement be) {
        return (be.mData == null) ? null : be.mData.value();
    }
}
