/*
 * Runs an ActiveSync Search over the mailbox store to find the server long id of one email,
 * matched by conversation id and conversation index. makeupEASCommand builds the query either from
 * the conversation id alone or from the thread topic plus a date window. handleResponse rejects
 * empty or failed responses and passes successful ones to parseElement. parseElement walks the
 * results and stores the long id of the first one whose conversation id and index both equal those
 * given. Callers read that id through getLongId; it stays null when no result matched.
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
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.AndElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.ConversationIdElement;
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
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobMessageSearch extends Job {

    private static final String TAG = JobMessageSearch.class.getSimpleName();

    /**
     * Used in the shown code only to tag log lines with the account id.
     */
    private final AccountEntity account;
    /**
     * When true, the query uses only the conversation id; threadTopic, startDate and endDate are
     * then ignored.
     */
    private final boolean isConversationIdSearchMode;
    private final String conversationId;
    private final String conversationIndex;
    private final String threadTopic;
    private final Date startDate;
    private final Date endDate;
    /**
     * Written by parseElement on the first matching result; null until then.
     */
    private String longId;

    /**
     * conversationId serves twice: as the query term in conversation mode and as a match key for
     * results in both modes. conversationIndex is used only for matching.
     */
    public JobMessageSearch(Context context, CommandNotifier service, AccountEntity account,
            boolean isConversationIdSearchMode, String conversationId, String conversationIndex,
            String threadTopic, Date startDate, Date endDate, DomainFactory domainFactory) {
        super(context, domainFactory, service);

        this.account = account;
        this.isConversationIdSearchMode = isConversationIdSearchMode;
        this.conversationId = conversationId;
        this.conversationIndex = conversationIndex;
        this.threadTopic = threadTopic;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Returns false for every exception type.
     */
    @Override
    public boolean isTrySyncAtException(Exception ex) {
        return false;
    }

    @Override
    public int parseElement(final TopLevelElement top) throws EASResponseException {
        SearchElement topElement = (SearchElement) top;
        StoreElement store = ResponseSearch.getStore(topElement);

        // This is the store-level status, separate from the top-level status that handleResponse
        // has already checked.
        StatusElement status = store.mStatus;
        if (status == null) {
            throw new EASResponseException("Null Search store status.");
        }

        if (status == StatusElement.SUCCESS) {
            ResultElement[] resultArray = ResponseSearch.getResult(topElement);
            // The total count is fetched but not used.
            ResponseSearch.getTotal(topElement);

            if (resultArray != null) {
                for (ResultElement result : resultArray) {
                    // Results missing properties or a long id cannot be matched, so they are
                    // skipped rather than treated as errors.
                    if (result == null || result.mProperties == null || result.mLongId == null) {
                        continue;
                    }

                    ApplicationDataElement.EmailProperties prop = result.mProperties.mEmailProperties;

                    // An absent element gives null here, and null never equals a non-null search
                    // key, so that result cannot match.
                    String resultConversationId = prop.mConversationId != null ? prop.mConversationId.value() : null;
                    String resultConversationIndex = prop.mConversationIndex != null ? prop.mConversationIndex.value() : null;

                    LogTimber.tag(TAG, account.getId()).v("search message result: [%s] [%s]",
                            resultConversationId, resultConversationIndex);

                    // Both keys must be non-null and equal. With keys "C1" and "I2", a result with
                    // "C1" and "I3" is skipped, and the first with "C1" and "I2" sets longId and
                    // stops the loop, so later results are ignored.
                    if (conversationId != null && conversationIndex != null
                            && conversationId.equals(resultConversationId)
                            && conversationIndex.equals(resultConversationIndex)) {
                        longId = result.mLongId.value();
                        LogTimber.tag(TAG, account.getId()).v("found message: %s", longId);
                        break;
                    }
                }
            }
        } else {
            // A failed store status is logged and returned without touching longId.
            LogTimber.tag(TAG, account.getId()).d("search failed: %d", status.enumValue());
        }

        return status.enumValue();
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        CollectionIdElement[] collectionId = new CollectionIdElement[1];
        collectionId[0] = CollectionIdElement.createInstance("0");

        BodyPreferenceElement[] body = JobSyncProxy.createBodyPreferenceElement(false,
                1, 0, 0, 0, true);

        // Asks for results in range 0 to 99, with deep traversal and results rebuilt.
        OptionsElement options = new OptionsElement(body,
                RangeElement.createInstance(0, 99), new DeepTraversalElement(), new RebuildResultsElement(), null);

        FreeTextElement freeTextElement = null;
        ConversationIdElement conversationIdElement = null;
        GreaterThanElement greaterThanElement = null;
        LessThanElement lessThanElement = null;

        // In conversation mode only conversationIdElement is set; free text and both date bounds
        // stay null and are omitted from the And clause.
        if (isConversationIdSearchMode) {
            conversationIdElement = ConversationIdElement.createInstance(conversationId);
        } else {
            // Dots become spaces, then the ends are trimmed, so "Re. plan." becomes "Re  plan". A
            // null topic yields an empty free-text term, and the short-circuit avoids calling
            // length on null.
            String freeText = (threadTopic == null) ? null : threadTopic.replaceAll("\\.", " ").trim();
            if (threadTopic == null || freeText.length() == 0) {
                freeText = "";
            }

            freeTextElement = new FreeTextElement(freeText);
            greaterThanElement = GreaterThanElement.createInstance(startDate);
            lessThanElement = LessThanElement.createInstance(endDate);
        }

        // The And clause combines class EMAIL, the single collection id, and whichever of free
        // text, date bounds or conversation id the branch above set.
        SearchElement search = new SearchElement(StoreElement.createInstance(NameElement.MAILBOX, new QueryElement(
                new AndElement(null, new ClassElement[] { ClassElement.EMAIL },
                        collectionId, freeTextElement, null, greaterThanElement, lessThanElement,
                        conversationIdElement), null, null, null, null, null, null, null), options));

        return new CommandSearch(mNetworkManager.createHttpClient(prop), getFileManager(), search, NameElement.MAILBOX);
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        // Both casts assume the Search request and response types; the asserts then reject nulls.
        RequestSearch requestSearch = (RequestSearch) request;
        ResponseSearch responseSearch = (ResponseSearch) response;

        StatusElement status = null;

        Assert.assertNotNull(requestSearch);
        Assert.assertNotNull(responseSearch);

        SearchElement topElement = responseSearch.getTopElement();
        if (topElement == null) {
            throw new EASResponseException("Empty Search (message) response.");
        }

        // Checks the top-level status first; the store status is read later in parseElement.
        status = ResponseSearch.getStatus(topElement);
        if (status == null) {
            throw new EASResponseException("Null Search status.");
        }

        // A failed top-level status returns its code without parsing, so longId keeps its previous
        // value.
        if (status != StatusElement.SUCCESS) {
            LogTimber.tag(TAG, account.getId()).d("search message failed: %d", status.enumValue());
            return status.enumValue();
        }

        // On success the result is the store status returned by parseElement, not the top-level
        // one.
        return parseElement(topElement);
    }

    /**
     * Null unless a run of parseElement found a matching conversation id and index.
     */
    public String getLongId() {
        return longId;
    }
}
