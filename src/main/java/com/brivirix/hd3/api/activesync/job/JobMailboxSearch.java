/*
 * Runs one mail search on the server and stores the hits in a per-account local search folder. The
 * constructor fixes the query, folder ids, date window and requested range, and works out the body
 * format, HTML allowance, MIME, rights-management and attachment-encryption settings from the
 * account, its policy and the host. makeupEASCommand then builds the Search request and, when a
 * rebuild is asked for, first empties the search folder. handleResponse checks the statuses, turns
 * each result into a message entity placed in the search folder, rebuilds the list, assigns
 * conversation ids and saves it. It also records the server's range and total, which the getters
 * expose afterwards.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSearch;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSearch;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSearch;
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.api.base.job.SearchMessageRepository;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.AndElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.DeepTraversalElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.FreeTextElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.GreaterThanElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.LessThanElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.NameElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.QueryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.RangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.RebuildResultsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.ResultElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.SearchElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StoreElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.TotalElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.IConversationIdGenerator;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.search.SearchSyntax;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.nfm.NFMVeritas;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * One instance serves one search request; the range and total fields are not final because
 * handleResponse replaces them with the server's values.
 */
public class JobMailboxSearch extends Job {

    private static final String TAG = JobMailboxSearch.class.getSimpleName();

    private final String mHostAddress;

    /**
     * Stays -1 only until the constructor resolves the search folder; makeupEASCommand asserts it
     * is no longer -1.
     */
    private long mSearchFolderRowId = -1;

    /**
     * A null or empty array means no CollectionId is sent, so the search is not limited to given
     * folders.
     */
    private final String[] mFolderIds;
    private final boolean mDeepTraversal;
    private final SearchSyntax mQuery;
    private final Date mStartDate;
    private final Date mEndDate;
    /**
     * Package-private and mutable: they start as the requested range and are overwritten by the
     * server's Range after a successful response; mTotalCount stays 0 until a Total element
     * arrives.
     */
    int mStartIndex;
    int mEndIndex;
    int mTotalCount;
    /**
     * Has two effects: the local search folder is emptied before the request, and the
     * RebuildResults option is sent.
     */
    private final boolean mRebuildResults;

    private final AccountEntity mAccount;
    private final PolicyEntity mPolicy;
    private final boolean mAllowHtml;

    private final MessageRepository mMessageRepo;
    private final SearchMessageRepository mSearchMessageRepo;

    private final String mRequiredAccountName;
    private final CommandInterruptStatus mCommonStatus;

    private final NFMVeritas mVeritas;

    private boolean mGoogleHost;
    private boolean mHotmailHost;

    private boolean mMimeSupport;
    /**
     * Sync body type converted from the account's message format; the value 9 is the one that
     * turns MIME support on, and 2 is the fallback.
     */
    private int mMsgFmt;

    private boolean mIRMSupport;
    private final boolean mUseAttachmentEncryption;

    private boolean mUseSingleBodyPreference = false;

    /**
     * Used as both truncation sizes in the body preference and passed again to the repository for
     * each result.
     */
    private int SEARCH_TRUNCATION_SIZE = 5120;

    public JobMailboxSearch(Context context,
                            CommandNotifier service,
                            CommandInterruptStatus handlerStatus,
                            AccountEntity account,
                            String hostAddress,
                            String[] folderIds,
                            SearchSyntax query,
                            Date startDate,
                            Date endDate,
                            boolean deep,
                            int startIndex,
                            int endIndex,
                            boolean rebuildResults,
                            DomainFactory domainFactory) {

        super(context, domainFactory, service);

        mFolderIds = folderIds;
        mQuery = query;
        mStartDate = startDate;
        mEndDate = endDate;
        mStartIndex = startIndex;
        mEndIndex = endIndex;
        mTotalCount = 0;

        // With no folder list, deep traversal is forced on whatever "deep" says: folderIds null
        // with deep false gives true.
        mDeepTraversal = folderIds != null ? deep : true;
        mRebuildResults = rebuildResults;

        mAccount = account;
        // Must come after mAccount is set, because it reads the account id; the folder is created
        // if it does not exist yet.
        mSearchFolderRowId = getSearchFolderRowId();

        mCommonStatus = handlerStatus;
        mMessageRepo = domainFactory.getMessageRepository();
        // A policy key of 0 means no policy is loaded, so mPolicy is null and only the account
        // settings decide the HTML allowance.
        if (mAccount.getPolicyKey() != 0) {
            mPolicy = mPolicyRepository.restorePolicyWithIdProxy(mAccount.getPolicyKey());
            mAllowHtml = getAllowHtmlEmail(mAccount,
                    mPolicy.getDontAllowHtml(), false);
        } else {
            mPolicy = null;
            mAllowHtml = getAllowHtmlEmail(mAccount, false, false);
        }

        // Defaults that hold until the account is read below.
        mMimeSupport = false;
        mMsgFmt = 2;

        mVeritas = mRestrictionRepository.getVeritas(mAccount);

        if (mAccount != null) {
            mRequiredAccountName = mAccount.getEmailAddress();
            // Example: if the account format converts to 9, mMimeSupport becomes true; any other
            // value leaves it false.
            mMsgFmt = JobSyncProxy.Configure.convertToSyncBodyType(mAccount.getMessageFormat());
            mMimeSupport = mMsgFmt == 9;
        } else {
            mRequiredAccountName = "unknown";
        }

        mHostAddress = hostAddress;
        mGoogleHost = ServerType.isGoogleHost(hostAddress);
        mHotmailHost = ServerType.isHotmailHost(hostAddress);

        // Google hosts: no MIME, fall back from the MIME body type
        if (mGoogleHost) {
            mMimeSupport = false;

            // Example: a Google host with an account format converting to 9 ends with mMsgFmt 2
            // and no MIME option in the request.
            if (mMsgFmt == 9) {
                mMsgFmt = 2;
            }
        }

        // Stays null without an account; the single-body-preference decision then rests on the
        // Google flag and that null.
        String serverType = null;
        if (mAccount != null) {
            serverType = account.getServerType();
        }

        mUseSingleBodyPreference = ServerType.isServerTypeUseSingleBodyPreference(serverType, mGoogleHost);

        // A single account flag bit decides whether the request carries RightsManagementSupport.
        if (mAccount != null && (mAccount.getFlags() & 0x1000000) != 0) {
            mIRMSupport = true;
        } else {
            mIRMSupport = false;
        }

        // initialize encryption options
        mUseAttachmentEncryption = mRestrictionRepository.needInAppEncryption();

        // Does the per-result conversion to MessageEntity and the rebuild of the result list in
        // handleResponse.
        mSearchMessageRepo = new SearchMessageRepository(context, mDomainFactory);
    }

    private long getSearchFolderRowId() {
        MailboxEntity mailbox = mMailboxRepository.getOrCreateSearchFolder(mAccount.getId());
        return mailbox.getId();
    }

    /**
     * @param accountToCheck if {@code null}, only testDontAllowHtmlEmail decides
     * @param testDontAllowHtmlEmail if true, html email is never allowed
     * @param forceHtml allow html regardless of the account's message format
     * @return true if html email is allowed
     */
    private boolean getAllowHtmlEmail(AccountEntity accountToCheck,
                                      boolean testDontAllowHtmlEmail, boolean forceHtml) {
        if (accountToCheck == null) {
            return !testDontAllowHtmlEmail;
        }
        // All three conditions must hold. Example: the user allows HTML, the format is 0 and
        // forceHtml is false, so the result is false; with format 1 it is true unless the policy
        // forbids HTML. The constructor always passes forceHtml false.
        return (accountToCheck.getUserAllowHtmlEmail()
                && (forceHtml || accountToCheck.getMessageFormat() >= 1))
                && !testDontAllowHtmlEmail;
    }

    @Override
    public int parseElement(TopLevelElement element) throws EASResponseException {
        return 0;
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        // The exception itself is not examined: every failure is retried unless the job was
        // stopped or interrupted.
        if (mCommonStatus.isStopped() || mCommonStatus.isInterrupted()) {
            Log.i("", "No Retry - Force stop");
            return false;
        }

        return true;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties props) throws IllegalArgumentException,
            EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Checked before anything else, so a null query never empties the search folder.
        if (mQuery == null) {
            throw new IllegalArgumentException("Query should not be NULL.");
        }

        Assert.assertTrue(mSearchFolderRowId != -1);

        // The local search folder is emptied while the command is being built, before any network
        // call, so it stays empty if the request then fails.
        if (mRebuildResults) {
            clearSearchMessage();
        }

        CollectionIdElement[] collectionElements = null;

        // The loop keeps the order of mFolderIds, one CollectionId per id.
        if (mFolderIds != null && mFolderIds.length > 0) {
            collectionElements = new CollectionIdElement[mFolderIds.length];

            int index = 0;

            for (String item : mFolderIds) {
                collectionElements[index++] = CollectionIdElement.createInstance(item);
            }
        }

        // HTML allowance, body type and the truncation size feed the body preference; the trailing
        // flag selects a single preference for server types that need one.
        BodyPreferenceElement[] bodyPreferenceElements = JobSyncProxy.createBodyPreferenceElement(mAllowHtml, mMsgFmt,
                SEARCH_TRUNCATION_SIZE, SEARCH_TRUNCATION_SIZE, 0, mUseSingleBodyPreference);

        final OptionsElement optionsElement;

        // The IRM form adds RightsManagementSupport set to true; in both forms each optional
        // option is passed null when its flag is off.
        if (mIRMSupport) {
            optionsElement = new OptionsElement(bodyPreferenceElements,
                    null,
                    RightsManagementSupportElement.createInstance(true),
                    RangeElement.createInstance(mStartIndex, mEndIndex),
                    mDeepTraversal ?  new DeepTraversalElement() : null,
                    mRebuildResults ? new RebuildResultsElement() : null,
                    mMimeSupport ? MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES : null);
        } else {
            optionsElement = new OptionsElement(bodyPreferenceElements,
                    RangeElement.createInstance(mStartIndex, mEndIndex),
                    mDeepTraversal ?  new DeepTraversalElement() : null,
                    mRebuildResults ? new RebuildResultsElement() : null,
                    mMimeSupport ? MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES : null);
        }

        // The query's text parts, joined by spaces, become the FreeText; the stored keyword later
        // comes from getSearch instead.
        String keywords = mQuery.toOnlyText(" ");

        // The server query ANDs the Email class, the optional folders, the free text and the date
        // window (after mStartDate, before mEndDate) in the mailbox store.
        SearchElement searchElement = new SearchElement(
                StoreElement.createInstance(
                        NameElement.MAILBOX,
                        new QueryElement(
                                new AndElement(null, null,
                                        new ClassElement[] {ClassElement.EMAIL},
                                        collectionElements,
                                        new FreeTextElement(keywords),
                                        null,
                                        GreaterThanElement.createInstance(mStartDate),
                                        LessThanElement.createInstance(mEndDate)
                                ),
                                null, null, null, null, null, null, null),
                        optionsElement));

        // The HTTP client is created from the caller's connection properties at the moment the
        // command is built.
        return new CommandSearch(mNetworkManager.createHttpClient(props),
                getFileManager(), searchElement, NameElement.MAILBOX);
    }

    @Override
    protected int handleResponse(EASRequest request,
            EASResponse easResp) throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {

        // The casts assume the request and response come from a CommandSearch; any other pair
        // throws ClassCastException.
        final RequestSearch req = (RequestSearch)request;
        final ResponseSearch resp = (ResponseSearch)easResp;

        Assert.assertNotNull(req);
        Assert.assertNotNull(resp);

        final SearchElement searchElement = resp.getTopElement();

        StatusElement status;
        // A missing top element or top status is a protocol error, not a status code.
        if (searchElement == null) {
            throw new EASResponseException("Empty Search response.");
        } else {
            status = ResponseSearch.getStatus(searchElement);
            if (status == null) {
                throw new EASResponseException("Null Search status.");
            }
        }

        // The job may have been stopped or interrupted meanwhile; store nothing then.
        if (mCommonStatus.isStopped() || mCommonStatus.isInterrupted()) {
            return status.enumValue();
        }

        // Built once per response and shared by all results; the protocol version string is parsed
        // as a double, so "14.1" gives 14.1 and a non-numeric value throws NumberFormatException.
        final EmailAdapterHelper helper = new EmailAdapterHelper(mContext,
                mDomainFactory,
                mVeritas,
                mAccount,
                mHostAddress,
                mPolicy,
                mAccount.getEmailAddress(), mAccount.getServerType(), Double.parseDouble(mAccount.getProtocolVersion()));

        // Any other top status is returned as is, and the store is never read.
        if (status == StatusElement.SUCCESS) {
            final StoreElement storeElement = ResponseSearch.getStore(searchElement);

            // From here on the store status is the one reported back
            if (storeElement == null) {
                status = null;
            } else {
                status = storeElement.mStatus;
            }

            // isSuccess also accepts END_OF_RANGE, so the last page of hits is stored as well.
            if (status == null) {
                throw new EASResponseException("Null Search store status.");
            } else if (isSuccess(status.enumValue())) {
                final ResultElement[] results = ResponseSearch.getResult(searchElement);

                // With no results nothing is saved and the range and total keep their old values,
                // yet the store status is still returned.
                if (results != null) {
                    final ArrayList<MessageEntity> emails = new ArrayList<>();

                    // Loaded once per response and reused both by the repository and by
                    // getMailboxId for every result.
                    final List<MailboxEntity> mailboxReference = mMailboxRepository
                            .getMailboxReference(mAccount.getId(), true);

                    for (ResultElement result : results) {
                        // Checked before each result; a cancel returns at once, saves none of the
                        // results collected so far and leaves the range and total untouched, since
                        // the finally block follows the loop.
                        if (getCancelByUser()) {
                            return 131086;
                        }

                        // Results without properties or a long id are skipped silently and do not
                        // count toward anything saved.
                        if (result != null && result.mProperties != null && result.mLongId != null) {
                            final ApplicationDataElement.EmailProperties emailProperties = result.mProperties.mEmailProperties;
                            final BodyElement bodyElement = result.mProperties.mBody;
                            final AttachmentsElement attachmentsElement = result.mProperties.mAttachments;
                            final RightsManagementLicenseElement RMLicenseElement = result.mProperties.mRMLicense;

                            final String bodyType = JobSyncProxy.Configure.convertToEasBodyType(mMsgFmt);

                            SearchMessageRepository.Param param = new SearchMessageRepository.Param(
                                    mAccount, result.mLongId.value(), bodyType, result.mClass,
                                    result.mCollectionId.value(),
                                    emailProperties, bodyElement, attachmentsElement, RMLicenseElement,
                                    mVeritas, mailboxReference, SEARCH_TRUNCATION_SIZE, mAllowHtml, mPolicy, mGoogleHost, mHotmailHost, mUseAttachmentEncryption);
                            // The repository builds the entity; the setters below then place it in
                            // the search folder, key it by the long id and record the mailbox the
                            // hit came from.
                            MessageEntity props = mSearchMessageRepo.createEmailItem(helper, param);

                            String query = mQuery.getSearch();
                            // Apply the keyword
                            props.setSearchKeyword(query);
                            props.setAccountKey(mAccount.getId());
                            props.setMailboxKey(mSearchFolderRowId);
                            props.setServerId(result.mLongId.value());
                            // Gives 0 when the collection id matches no known mailbox.
                            props.setSourceMailboxKey(getMailboxId(result.mCollectionId.value(), mailboxReference));


                            emails.add(props);
                        }
                    }

                    String query = mQuery.getSearch();
                    // The returned list, not emails, is the one that gets conversation ids and is
                    // saved.
                    List<MessageEntity> rebuiltResults = mSearchMessageRepo.rebuildSearchResult(emails, query);

                    // Assign conversation ids
                    IConversationIdGenerator conversationIdGenerator = mDomainFactory.createConversationIdGenerator(mAccount.getId());
                    conversationIdGenerator.generate(rebuiltResults);

                    // The finally block runs whether save returns a code or throws, so the range
                    // and total follow the server response even when the local save fails.
                    try {
                        int result = mMessageRepo.save(rebuiltResults);
                        // A nonzero save result is returned in place of the store status.
                        if (result != 0) {
                            return result;
                        }
                    } finally {
                        final RangeElement rangeElement = ResponseSearch.getRange(searchElement);

                        if (rangeElement != null) {
                            // Example: with 0–49 requested and a server Range of 0–12 with
                            // END_OF_RANGE, the getters report 0 and 12.
                            mStartIndex = rangeElement.getStart();
                            mEndIndex = rangeElement.getEnd();
                        }

                        final TotalElement totalElement = ResponseSearch.getTotal(searchElement);

                        if (totalElement != null) {
                            // A non-numeric Total throws NumberFormatException, and it is raised
                            // from the finally block.
                            mTotalCount = Integer.parseInt(totalElement.value());
                        }
                    }
                }
            }
        }
        // This is the store status after a SUCCESS top status, otherwise the top status; it is
        // never null here, because a null store status throws above.
        return status.enumValue();
    }

    /**
     * Linear scan of the mailbox list; when two mailboxes share a server id the first one wins,
     * and a null or empty id gives 0 without scanning.
     */
    private long getMailboxId(String mailboxServerId, List<MailboxEntity> mailboxReference) {
        if (!TextUtils.isEmpty(mailboxServerId)) {
            for (MailboxEntity info : mailboxReference) {
                if (mailboxServerId.equals(info.getServerId())) {
                    return info.getId();
                }
            }
        }
        return 0;
    }

    /**
     * Meaningful only after handleResponse: before that it is 0 and the two index getters return
     * the requested range.
     */
    public int getTotalCount() {
        return mTotalCount;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    /**
     * Example: SUCCESS or END_OF_RANGE give true; every other status gives false.
     */
    public static boolean isSuccess(int status) {
        boolean ret = false;
        if (status == StatusElement.SUCCESS.enumValue() || status == StatusElement.END_OF_RANGE.enumValue()) {
            ret = true;
        }
        return ret;
    }

    /**
     * True only for END_OF_RANGE, which tells a caller that the server has no further page for
     * this query.
     */
    public static boolean isEndRange(int status) {
        boolean ret = false;
        if (status == StatusElement.END_OF_RANGE.enumValue()) {
            ret = true;
        }
        return ret;
    }

    private void clearSearchMessage() {
        // Deletes every message of this account in the search folder, not only those from an
        // earlier run of the same query.
        mMessageRepo.deleteAllMessageByMailboxId(mAccount.getId(), mSearchFolderRowId);
    }
}
