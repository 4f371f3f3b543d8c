/*
 * Runs an ActiveSync Find search for one account and stores the hits as messages in that account's
 * search folder. makeupEASCommand builds the Find request from the query, an optional date window,
 * the folder id and a result range. handleResponse then maps each result to a local mailbox and
 * tags messages already stored. It fetches the rest with JobFetchMessageItem, plus a MIME fetch
 * per message when the message format is 2, and saves them. The response's range and total stay in
 * mutable fields for getEndIndex and getTotalCount, and the class acts as the ConfigureCallBack
 * for the fetch configuration.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy.Configure;
import com.brivirix.hd3.api.activesync.model.FetchResult;
import com.brivirix.hd3.api.activesync.ops.EasSearch;
import com.brivirix.hd3.api.activesync.protocol.command.CommandFind;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFind;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFind;
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.api.base.job.SearchMessageRepository;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.DeepTraversalElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.ExecuteSearchElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.FindElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.FreeTextElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.MailBoxSearchCriterionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.QueryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.RangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.ResultElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.SearchIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Find.TotalElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.IConversationIdGenerator;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.search.SearchSyntax;
import com.brivirix.hd3.domain.model.search.SearchSyntaxQueryType;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.nfm.NFMVeritas;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobMailboxFind extends Job implements JobSyncProxy.ConfigureCallBack {

    private static final String TAG = JobMailboxFind.class.getSimpleName();

    private final MessageRepository mMessageRepo;
    private final SearchMessageRepository mSearchMessageRepo;
    private final CommandInterruptStatus mCommonStatus;
    /**
     * Local row id of the account's search folder; every saved hit gets this as its mailbox key,
     * and rebuilds clear messages under it.
     */
    private long mSearchFolderRowId = -1;
    private final String mFolderId;
    private final String mSearchId;
    private final SearchSyntax mQuery;
    private final Date mStartDate;
    private final Date mEndDate;
    private final boolean mDeepTraversal;
    private final String mHost;
    private final boolean mGoogleHost;
    private final boolean mHotmailHost;
    private final boolean mUseAttachmentEncryption;
    private final NFMVeritas mVeritas;
    private final boolean mRebuildResults;
    private final AccountEntity mAccount;
    private final int mMessageFormat;
    private EasSearch mService;
    /**
     * Requested result window; after a successful response these are overwritten with the range
     * the server actually returned, or mEndIndex becomes 0 when no range came back.
     */
    int mStartIndex;
    int mEndIndex;
    /**
     * Total hit count reported by the server, 0 until a successful response carries a Total
     * element.
     */
    int mTotalCount;


    public JobMailboxFind(@NonNull final Context context,
                          @NonNull CommandInterruptStatus handlerStatus,
                          @NonNull EasSearch service,
                          @NonNull AccountEntity account,
                          @NonNull final String folderId,
                          @NonNull final String searchId,
                          @NonNull final SearchSyntax query,
                          final boolean deepTraversal,
                          @Nullable final Date startDate,
                          @Nullable final Date endDate,
                          int startIndex,
                          int endIndex,
                          boolean rebuildResults,
                          @NonNull final DomainFactory factory) {
        super(context, factory, service);

        mCommonStatus = handlerStatus;
        mFolderId = folderId;
        mQuery = query;
        mSearchId = searchId;
        mStartDate = startDate;
        mEndDate = endDate;
        mStartIndex = startIndex;
        mEndIndex = endIndex;
        mTotalCount = 0;
        mDeepTraversal = deepTraversal;
        mRebuildResults = rebuildResults;
        mAccount = account;
        mService = service;
        // Must run after mAccount is assigned, because the lookup uses the account id.
        mSearchFolderRowId = getSearchFolderRowId();

        mVeritas = mRestrictionRepository.getVeritas(mAccount);
        mHost = service.getHostAddress();
        mGoogleHost = ServerType.isGoogleHost(mHost);
        mHotmailHost = ServerType.isHotmailHost(mHost);
        mMessageRepo = factory.getMessageRepository();
        mUseAttachmentEncryption = mRestrictionRepository.needInAppEncryption();
        mSearchMessageRepo = new SearchMessageRepository(context, mDomainFactory);
        mMessageFormat = mAccount.getMessageFormat();
    }

    /**
     * Returns the id of the account's search folder, creating the folder first if the repository
     * has none, so the result is always a stored row id.
     */
    private long getSearchFolderRowId() {
        MailboxEntity search = mMailboxRepository.getOrCreateSearchFolder(mAccount.getId());
        return search.getId();
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        return 0;
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        if (mService.isStopped() || mService.isInterrupted()) {
            Log.i("", "No Retry - Force stop");
            return false;
        }
        return true;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // Fails before any network work, because the free-text query below is built from this
        // object.
        if (mQuery == null) {
            throw new IllegalArgumentException("Query should not be NULL.");
        }

        // With a rebuild, every message in this account's search folder is flagged as deleted
        // before the new search runs.
        if (mRebuildResults) {
            // set Delete Flag for all
            mMessageRepo.updateDeleteFlagsAllMessageByMailboxId(mAccount.getId(), mSearchFolderRowId);
        }

        String query;
        // Without a date window the query text is sent as is; otherwise a Received range is
        // prefixed and the text is joined with AND.
        if (mStartDate == null && mEndDate == null) {
            query = mQuery.createQuery(SearchSyntaxQueryType.EasFind);
        } else {
            Date startDate = mStartDate;
            Date endDate = mEndDate;

            // Both dates cannot be null here, so an open start becomes the epoch and an open end
            // becomes the current time; only one side is filled in.
            if ((startDate == null)) {
                startDate = new Date(0);
            } else if (endDate == null) {
                endDate = new Date(System.currentTimeMillis());
            }

            // Dates are written month/day/four-digit year with the US locale, so the range reads
            // in that form whatever the device locale is.
            DateFormat sdFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String start = sdFormat.format(startDate);
            String end = sdFormat.format(endDate);

            StringBuilder sb = new StringBuilder();
            sb.append("Received:")
                    .append(start).append("..").append(end)
                    .append(" ");

            // An empty query text leaves only the Received range, with no dangling AND.
            String text = mQuery.createQuery(SearchSyntaxQueryType.EasFind);
            if (!TextUtils.isEmpty(text)) {
                sb.append(" AND ");
                sb.append(text);
            }
            query = sb.toString();
        }

        LogTimber.v("eas-query %s", query);

        final SearchIdElement searchId = SearchIdElement.createInstance(mSearchId);
        final CollectionIdElement collectionId =
                "0".equals(mFolderId) ? null : CollectionIdElement.createInstance(mFolderId);
        final FreeTextElement freeText = new FreeTextElement(query);
        final RangeElement range = RangeElement.createInstance(mStartIndex, mEndIndex);
        // The DeepTraversal element is only present when requested; null leaves it out of the
        // options.
        final DeepTraversalElement deepTraversal = mDeepTraversal ? new DeepTraversalElement() : null;
        final FindElement element = FindElement.createInstance(searchId,
                new ExecuteSearchElement(
                        MailBoxSearchCriterionElement.createInstance(
                                QueryElement.createInstance(ClassElement.EMAIL, collectionId, freeText),
                                OptionsElement.createInstance(range, deepTraversal))));

        // The command carries the fully built Find tree; the HTTP client is created per call from
        // the supplied properties.
        return new CommandFind(mNetworkManager.createHttpClient(prop), getFileManager(), element);
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {

        RequestFind requestSearch = (RequestFind) request;
        ResponseFind responseSearch = (ResponseFind) response;

        Assert.assertNotNull(requestSearch);
        Assert.assertNotNull(responseSearch);

        FindElement topElement = responseSearch.getTopElement();
        // A missing top element or status is treated as a malformed response and thrown as
        // EASResponseException rather than returned as a status.
        if (topElement == null) {
            throw new EASResponseException("Empty Search response.");
        }

        StatusElement status = responseSearch.getStatus();
        if (status == null) {
            throw new EASResponseException("Null Search status.");
        }

        // When the service was stopped, the status is returned without touching storage.
        if (mService.isStopped() || mService.isInterrupted()) {
            return status.enumValue();
        }

        if (status == StatusElement.SUCCESS) {

            final ResultElement[] results = responseSearch.getResults();
            final ArrayList<ContentValues> updateMessages = new ArrayList<>();
            final List<MessageEntity> syncEmails = Lists.newArrayList();
            // Local mailboxes used to resolve each result's collection id; results whose
            // collection has no local match are skipped.
            final List<MailboxEntity> mailboxReference = mMailboxRepository.getMailboxReference(
                    mAccount.getId(), true);

            // HTML stays allowed when no policy is stored; otherwise the policy flag goes through
            // getAllowHtmlEmail with forceHtml false.
            boolean allowHtmlEmail = true;
            PolicyEntity policy = mPolicyRepository.restorePolicyWithIdProxy(mAccount.getPolicyKey());
            if (policy != null) {
                allowHtmlEmail = getAllowHtmlEmail(policy.getDontAllowHtml(), false);
            }
            final Configure configure = new Configure(this, policy, allowHtmlEmail, 1);
            final List<Long> existsMessageIds = Lists.newArrayList();

            for (ResultElement result : results) {
                // Results without properties carry nothing to store and are ignored.
                if (result == null || result.mProperties == null) {
                    continue;
                }

                // Placeholder message holding keys and the server id; it is matched to fetched
                // data later and never saved itself.
                MessageEntity msg = mMessageRepo.createEmptyMessage();
                msg.setSearchKeyword(mQuery.getSearch());

                MailboxEntity mailbox = findMailbox(result.mCollectionId.value(), mailboxReference);
                if (mailbox != null) {
                    msg.setAccountKey(mAccount.getId());
                    msg.setMailboxKey(mSearchFolderRowId);
                    msg.setServerId(result.mServerId.value());
                    msg.setSourceMailboxKey(mailbox.getId());
                    // The collection id is kept so a fetched item can be matched on both server id
                    // and collection, since a server id alone may repeat across collections.
                    msg.setTmpCollectionId(result.mCollectionId.value());

                    // Check for existing Message at source MailBox.
                    // If It is true, then doesn't sync.

                    long id = mMessageRepo.getMessageIdByServerId(mailbox, msg.getServerId());
                    // A non-positive id means not found; the search folder is checked second, and
                    // only messages found in neither place are fetched.
                    if (id <= 0) {
                        // Check for the Message in the Search Folder
                        id = mMessageRepo.findMessageIdByServerIdFromSearch(
                                mSearchFolderRowId, mailbox, msg.getServerId());
                        if (id <= 0) {
                            syncEmails.add(msg);
                        } else {
                            existsMessageIds.add(id);
                        }
                    } else {
                        existsMessageIds.add(id);
                    }

                }
            }

            // update Search keyword at exists Messages
            mMessageRepo.updateSearchKeyword(mQuery.getSearch(), existsMessageIds);

            List<MessageEntity> newEmails = Lists.newArrayList();
            // Returns an empty list when nothing needs fetching or the fetch fails, so the loop
            // below then adds nothing.
            List<FetchResult> fetchResults = fetchItem(configure, syncEmails);
            // The fetch may take long, so the stop check is repeated before parsing and saving.
            if (mService.isStopped() || mService.isInterrupted()) {
                return status.enumValue();
            }
            EmailAdapterHelper adapterHelper = new EmailAdapterHelper(
                    mContext,
                    mDomainFactory, mVeritas, mAccount, mHost, policy,
                    mAccount.getEmailAddress(), mAccount.getServerType(), Double.parseDouble(mAccount.getProtocolVersion())
            );

            // Each fetched item is paired with the first pending message having the same server id
            // and collection id, then the inner loop breaks; items with no match are dropped.
            for (FetchResult result : fetchResults) {
                for (MessageEntity msg : syncEmails) {
                    if (TextUtils.equals(msg.getServerId(), result.getServerId()) &&
                            TextUtils.equals(msg.getTmpCollectionId(), result.getCollectionId())) {

                        ApplicationDataElement.EmailProperties email = result.getEmail();
                        BodyElement body = result.getBody();
                        AttachmentsElement attachments = result.getAttachments();
                        RightsManagementLicenseElement rmLicense = result.getRmLicense();
                        String bodyStatus = "2";

                        // Body status starts as "2" and becomes "4" when either MIME field of the
                        // email is set.
                        if (email.mMimeData != null || email.mTempMimeData != null) {
                            bodyStatus = "4";
                        }

                        final SearchMessageRepository.Param param = new SearchMessageRepository.Param(mAccount,
                                msg.getServerId(),
                                bodyStatus,
                                ClassElement.EMAIL,
                                result.getCollectionId(),
                                email,
                                body,
                                attachments,
                                rmLicense,
                                mVeritas, mailboxReference, 0, allowHtmlEmail, policy, mGoogleHost,
                                mHotmailHost, mUseAttachmentEncryption);
                        MessageEntity message = mSearchMessageRepo.createEmailItem(adapterHelper, param);
                        // These fields are copied from the placeholder onto the built message, so
                        // it lands in the search folder while recording its source mailbox and the
                        // search keyword.
                        message.setSearchKeyword(msg.getSearchKeyword());
                        message.setAccountKey(msg.getAccountKey());
                        message.setMailboxKey(msg.getMailboxKey());
                        message.setServerId(msg.getServerId());
                        message.setSourceMailboxKey(msg.getSourceMailboxKey());
                        newEmails.add(message);
                        break;
                    }
                }
            }

            // Conversation ids are assigned to the whole batch before the single save call.
            IConversationIdGenerator convIdGen = mDomainFactory.createConversationIdGenerator(mAccount.getId());
            convIdGen.generate(newEmails);

            try {
                // A nonzero save result is returned instead of the Find status; the finally block
                // still records range and total.
                int resultStatus = mMessageRepo.save(newEmails);
                if (resultStatus != 0) {
                    return resultStatus;
                }
            } finally {
                // Runs even when saving returns early or throws, so paging values always reflect
                // the latest successful response.
                RangeElement range = responseSearch.getRange();

                if (range != null) {
                    mStartIndex = range.getStart();
                    mEndIndex = range.getEnd();
                } else {
                    mEndIndex = 0;
                }

                TotalElement total = responseSearch.getTotal();
                if (total != null) {
                    // The total is read from element text with Integer.parseInt, which throws
                    // NumberFormatException on non-numeric text.
                    mTotalCount = Integer.parseInt(total.value());
                }
            }
        }

        return status.enumValue();
    }

    @NonNull
    private List<FetchResult> fetchItem(final @NonNull Configure configure,
                                             final @NonNull List<MessageEntity> msg) {
        if (msg.isEmpty()) {
            return Lists.newArrayList();
        }

        // For message format 2 only headers are fetched here and the MIME body is fetched
        // separately per item in fillMimeBody; other formats use the search fetch configuration.
        boolean mimeFetch = mAccount.getMessageFormat() == 2;
        if (mimeFetch) {
            configure.onlyHeaderConfig();
        } else {
            configure.searchFetchConfig();
        }

        try {
            JobFetchMessageItem fetchJob = new JobFetchMessageItem(mContext,
                    mDomainFactory, mService, mAccount, configure, msg);
            int status = fetchJob.run(mAccount, mService.getAuth(true));

            // A status of 1 is treated as success; any other value is logged and yields an empty
            // list.
            if (status == 1) {
                List<FetchResult> results = fetchJob.getFetchResult();
                if (mimeFetch) {
                    return fillMimeBody(results);
                } else {
                    return results;
                }
            } else {
                LogTimber.tag(TAG).i("Fetch failed... " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Lists.newArrayList();
    }

    @NonNull
    private List<FetchResult> fillMimeBody(final @NonNull List<FetchResult> results) {
        for (FetchResult result : results) {
            try {
                JobFetchMimeBodyOperation fetchJob = new JobFetchMimeBodyOperation(
                        mContext, mDomainFactory, mService, mAccount, result.getCollectionId(),
                        result.getServerId());

                int status = fetchJob.run(mAccount, mService.getAuth(true));
                // MIME data and the truncated flag are set only when that fetch returns status 1.
                if (status == 1) {
                    result.setMimeData(fetchJob.getMimeData(), fetchJob.getTruncated());
                }

            } catch (Exception e) {
                LogTimber.wtf(e);
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                LogTimber.wtf(e);
            }
        }

        // Returns the same list it was given, changed in place.
        return results;
    }

    /**
     * Linear search by server id; an empty or null collection id, or no match, returns null, which
     * makes the caller skip the result.
     */
    private MailboxEntity findMailbox(final String collectionId, final List<MailboxEntity> reference) {
        if (!TextUtils.isEmpty(collectionId)) {
            for (MailboxEntity info : reference) {
                if (collectionId.equals(info.getServerId())) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Read after the job runs to know how many hits the server has in total.
     */
    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * End of the range the server returned, or 0 when the last response had none; callers can use
     * it to request the next page.
     */
    public int getEndIndex() {
        return mEndIndex;
    }

    @Override
    public boolean getAllowHtmlEmail(boolean dontAllowHtmlEmail, boolean forceHtml) {
        if (mAccount == null) {
            return !dontAllowHtmlEmail;
        }

        if (mAccount.getUserAllowHtmlEmail() && (forceHtml || mAccount.getMessageFormat() >= 1) && !dontAllowHtmlEmail) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getEmailFilter(int maxEmailLookBack) {
        throw NPDebug.shouldNotBeHere();
    }

    @Override
    public int getBodyTruncateSize() {
        throw NPDebug.shouldNotBeHere();
    }

    @Override
    public int getCalendarFilter(int maxCalendarLookBack) {
        throw NPDebug.shouldNotBeHere();
    }

    @Override
    public double getProtocolVersion() {
        return Double.valueOf(mAccount.getProtocolVersion());
    }

    @Override
    public int getMessageFormat() {
        // Captured once in the constructor, so later changes to the account do not affect a
        // running job.
        return mMessageFormat;
    }

    @Override
    public int getBodyType(int bodyType) {
        return bodyType;
    }
}
