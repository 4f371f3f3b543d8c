/*
 * Runs an ActiveSync Search of the mailbox store for calendar items that match a free-text topic
 * in the account's visible folders, and stores the hits in a dedicated online-search calendar. The
 * constructor resolves (or creates) the search mailbox row, the search calendar id, the visible
 * folder list and the body-format options. makeupEASCommand turns that state into a Search
 * request. handleResponse checks the top-level status, then parseElement checks the store status
 * and passes each result to the adapter, which is readied, filled and saved in that order. The
 * server's total hit count is kept for callers.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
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
import com.brivirix.hd3.api.base.job.OnlineSearchCalendarAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.AndElement;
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
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.CalendarRepository;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * One instance serves one search; every query input is fixed in the constructor and only
 * mTotalCount changes after a response.
 */
public class JobEventSearch extends Job {
    private static final String TAG = JobEventSearch.class.getSimpleName();
    private final AccountEntity account;
    private final String threadTopic;
    private final Date startDate;
    private final Date endDate;
    /**
     * Both row ids stay -1 only until the constructor replaces them with the search mailbox row
     * and the search calendar id given to every stored event.
     */
    private long mSearchFolderRowId = -1;
    private long mSearchCalendarRowId = -1;
    private CalendarRepository mCalendarRepo;
    private OnlineSearchCalendarAdapter mSearchCalendarAdapter;
    /**
     * Drives both the CollectionId list sent to the server and the folder set the adapter is
     * readied with, so request and storage cover the same folders.
     */
    private List<String> mVisibleFolderServerIdList = null;
    private final PolicyEntity mPolicy;
    private boolean mGoogleHost;
    private final boolean mAllowHtml;
    private boolean mMimeSupport;
    /**
     * 5 * 1024 = 5120, used as both truncation sizes in the body preference.
     */
    private int SEARCH_TRUNCATION_SIZE = 5 * 1024;
    /**
     * Sync body type code; per the comment below, 2 is HTML and 9 is MIME.
     */
    private int mMsgFmt;
    private boolean mUseSingleBodyPreference = false;
    private String longId;
    /**
     * Stays 0 unless a successful response carries a Total element.
     */
    private int mTotalCount;

    public JobEventSearch(
            Context context,
            CommandNotifier service,
            AccountEntity account,
            String hostAddress,
            String threadTopic,
            Date startDate,
            Date endDate,
            int rangeStart,
            long mailBoxId,
            DomainFactory factory) {
        super(context, factory, service);
        this.account = account;
        this.threadTopic = threadTopic;
        this.startDate = startDate;
        this.endDate = endDate;

        // The adapter must exist before the two row-id lookups and getVisibleFolderIds, because
        // all of them call it.
        mSearchCalendarAdapter = new OnlineSearchCalendarAdapter(context, mDomainFactory);
        mSearchFolderRowId = getSearchFolderRowId();
        mSearchCalendarRowId = getSearchCalendarRowId();

        mCalendarRepo = factory.getCalendarRepository();
        mVisibleFolderServerIdList = getVisibleFolderIds(mailBoxId);

        // A policy key of 0 means no policy is restored, so HTML permission then depends only on
        // account settings.
        if (account.getPolicyKey() != 0) {
            mPolicy = mPolicyRepository.restorePolicyWithIdProxy(account.getPolicyKey());
            mAllowHtml = getAllowHtmlEmail(account, mPolicy.getDontAllowHtml(), false);
        } else {
            mPolicy = null;
            mAllowHtml = getAllowHtmlEmail(account, false, false);
        }

        // 2 = HTML body, 9 = MIME body
        mMimeSupport = false;
        mMsgFmt = 2;
        if (account != null) {
            mMsgFmt = JobSyncProxy.Configure.convertToSyncBodyType(account.getMessageFormat());
            mMimeSupport = mMsgFmt == 9;
        }

        // For a Google host MIME is turned off and a MIME format is downgraded. For example, a
        // message format that converts to 9 is sent as 2.
        mGoogleHost = ServerType.isGoogleHost(hostAddress);
        if (mGoogleHost) {
            mMimeSupport = false;
            if (mMsgFmt == 9) {
                mMsgFmt = 2;
            }
        }

        String serverType = account != null ? account.getServerType() : null;
        mUseSingleBodyPreference = ServerType.isServerTypeUseSingleBodyPreference(
                serverType, mGoogleHost);
    }

    /**
     * Returns false when the user disallows HTML, when the policy forbids it, or, for non-calendar
     * use, when the account message format is below 1. This class always passes isCalendar false,
     * so a format of 0 yields false even if the user allows HTML.
     */
    private boolean getAllowHtmlEmail(AccountEntity account, boolean dontAllowHtmlEmail, boolean isCalendar) {
        if (account == null) return !dontAllowHtmlEmail;

        boolean supportHTMLonEmail = true;
        if (!account.getUserAllowHtmlEmail()
                || (!isCalendar && account.getMessageFormat() < 1)
                || dontAllowHtmlEmail) {
            supportHTMLonEmail = false;
        }

        return supportHTMLonEmail;
    }

    private List<String> getVisibleFolderIds(long mailBoxId) {
        long accountId = account.getId();
        return mSearchCalendarAdapter.getVisibleFolderServerIds(accountId, mailBoxId);
    }


    /**
     * Returns false for every exception, so no failure of this job is reported as a reason to try
     * syncing.
     */
    @Override
    public boolean isTrySyncAtException(Exception ex) {
        return false;
    }

    @Override
    public int parseElement(TopLevelElement element) throws EASResponseException {
        SearchElement search = (SearchElement) element;
        StatusElement status;
        StoreElement store = ResponseSearch.getStore(search);

        status = store.mStatus;

        // A missing store status is treated as a malformed response rather than as a failure code.
        if (status == null) {
            throw new EASResponseException("Null Search store status.");
        }

        if (status == StatusElement.SUCCESS) {
            ResultElement[] results = ResponseSearch.getResult(search);
            TotalElement total = ResponseSearch.getTotal(search);
            if (total != null) {
                // Integer.parseInt throws NumberFormatException if the Total text is not a decimal
                // integer.
                mTotalCount = Integer.parseInt(total.value());
            }
            // With no Result elements the adapter is neither readied nor saved, so nothing is
            // written.
            if (results != null) {
                mSearchCalendarAdapter.ready(account, mVisibleFolderServerIdList);
                for (ResultElement result : results) {
                    // Results without properties are skipped instead of aborting the whole batch.
                    if (result == null || result.mProperties == null) continue;
                    ApplicationDataElement.EmailProperties properties =
                            result.mProperties.mEmailProperties;
                    BodyElement mBody = result.mProperties.mBody;
                    AttachmentsElement mAttachment = result.mProperties.mAttachments;
                    ApplicationDataElement.CalendarProperties calendarProperties = result.mProperties.mCalendarProperties;

                    // Each event is stored under the search folder and calendar ids, keyed by the
                    // server collection id and long id of its result.
                    mSearchCalendarAdapter.addEvent(account, mSearchFolderRowId, mSearchCalendarRowId, result.mCollectionId.value(),
                            result.mLongId.value(), calendarProperties, properties, mBody, mAttachment);
                }

                // Saving runs once after all events are added, so stored events come from a single
                // response.
                mSearchCalendarAdapter.save();
            }
        } else {
            LogTimber.tag(TAG, account.getId()).d("search failed: %d", status.enumValue());
        }
        return status.enumValue();
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // One CollectionId per visible folder, in list order; an empty list sends an empty array.
        CollectionIdElement[] collectionIds = new CollectionIdElement[mVisibleFolderServerIdList.size()];

        for (int i = 0; i < mVisibleFolderServerIdList.size(); i++) {
            collectionIds[i] = CollectionIdElement.createInstance(mVisibleFolderServerIdList.get(i));
        }

        BodyPreferenceElement[] bodyPreferenceElements = JobSyncProxy.createBodyPreferenceElement(mAllowHtml, mMsgFmt, SEARCH_TRUNCATION_SIZE, SEARCH_TRUNCATION_SIZE, 0, mUseSingleBodyPreference);
        // Range 0 to 99 asks for at most 100 results. RebuildResults asks the server to build the
        // result set again rather than reuse an earlier one.
        OptionsElement options = new OptionsElement(bodyPreferenceElements, RangeElement.createInstance(0, 99), null, new RebuildResultsElement(), null);

        FreeTextElement freeTextElement = null;

        GreaterThanElement greaterThanElement = null;
        LessThanElement lessThanElement = null;

        String ftv = null;
        if (threadTopic != null) {
            // Dots become spaces before trimming. For example, "Q3.plan." becomes "Q3 plan".
            ftv = threadTopic.replaceAll("\\.", " ").trim();
        }

        // Short-circuit evaluation keeps ftv.length() from running when threadTopic is null; a
        // null topic or one made only of dots and whitespace searches with an empty free text.
        if (threadTopic == null || ftv.length() == 0) {
            ftv = "";
        }

        freeTextElement = new FreeTextElement(ftv);

        greaterThanElement = GreaterThanElement.createInstance(startDate);
        lessThanElement = LessThanElement.createInstance(endDate);

        // The query is an AND of the calendar class, the visible collections and the free text,
        // run against the Mailbox store.
        SearchElement search = new SearchElement(
                StoreElement.createInstance(
                        NameElement.MAILBOX,
                        new QueryElement(
                                new AndElement(
                                        null,
                                        new ClassElement[]{ClassElement.CALENDAR},
                                        collectionIds,
                                        freeTextElement,
                                        null,
                                        null,
                                        null,
                                        null
                                ),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                        ),
                        options
                )
        );

        // The HTTP client is built from the properties passed in, so connection settings come from
        // the caller of makeupEASCommand.
        CommandSearch command = new CommandSearch(mNetworkManager.createHttpClient(prop),
                getFileManager(), search,
                NameElement.MAILBOX);
        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException,
            Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        RequestSearch easRequest = (RequestSearch) request;
        ResponseSearch easResponse = (ResponseSearch) response;

        // Both casts above must yield Search objects; a null here fails the assertion before any
        // element is read.
        Assert.assertNotNull(easRequest);
        Assert.assertNotNull(easResponse);

        SearchElement searchElement = easResponse.getTopElement();
        if (searchElement == null) {
            throw new EASResponseException("Empty Search (message) response.");
        }

        StatusElement status = ResponseSearch.getStatus(searchElement);
        if (status == null) {
            throw new EASResponseException("Null Search status.");
        }

        if (status != StatusElement.SUCCESS) {
            LogTimber.tag(TAG, account.getId()).d("search message failed: %d", status.enumValue());
            return status.enumValue();
        }

        return parseElement(searchElement);
    }

    /**
     * Looks up the account's mailbox of type 81 and creates one through the adapter when none
     * exists, so the job always has a folder row to store results under.
     */
    private long getSearchFolderRowId() {
        long id = -1;
        // 81 = online search calendar mailbox type
        MailboxEntity mailbox = mMailboxRepository.getMailboxByAccountIdAndType(account.getId(), 81);
        if (mailbox == null) {
            // create search folder.
            id = mSearchCalendarAdapter.createOnlineSearchCalendar(mMailboxRepository, account.getId());
        } else {
            id = mailbox.getId();
        }

        return id;
    }

    private long getSearchCalendarRowId() {
        // The calendar id comes from the adapter per account, independent of the folder row found
        // above.
        return mSearchCalendarAdapter.getCalendarId(account.getId());
    }

    public String getLongId() {
        return longId;
    }

    /**
     * Returns the Total reported by the last successful parse, or 0 if none arrived.
     */
    public int getTotalCount() {
        return mTotalCount;
    }
}
