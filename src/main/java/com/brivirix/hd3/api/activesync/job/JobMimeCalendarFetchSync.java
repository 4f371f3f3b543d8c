/*
 * Fetches one calendar item's full MIME content from the server with an ActiveSync Sync request
 * and stores the iCalendar data extracted from it on the local message row. makeupEASCommand
 * builds a Sync tree that holds a single Fetch for the item's server id in one Email collection
 * and wraps it in a CommandMimeFetch. handleResponse reads the sync and fetch statuses, hands the
 * returned MIME text to the EML manager's iCalendar parser, and saves the result next to the
 * meeting info already stored. The constructor captures every id the job needs from the
 * MessageEntity, so later changes to that entity are not seen.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandMimeFetch;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestMimeFetch;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMimeFetch;
import com.brivirix.hd3.api.base.Assert;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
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
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.EmlManager;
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

import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

public class JobMimeCalendarFetchSync extends Job {
    private static final String TAG = JobMimeCalendarFetchSync.class.getSimpleName();
    /**
     * Evaluates to 180000, which is three minutes if CommandMimeFetch reads it as milliseconds,
     * and is passed unchanged to that command.
     */
    private static final int FETCH_TIMEOUT = 3 * 1000 * 60;
    private final String mCollectionId;
    private final String mItemId;
    private final String mSyncKey;
    private final EmlManager mEmlManager;
    private final MessageRepository mMessageRepo;
    /**
     * Local database row ids of the message and its account; the iCalendar parser and the message
     * repository take these, while the server id in mItemId is what goes on the wire.
     */
    private long mItemRowId;
    private long mAccountRowId;

    /**
     * Reads the server id, row id and account key from msg once, so msg must not be null and must
     * already have a server id for the Fetch element to name a real item.
     */
    public JobMimeCalendarFetchSync(Context aContext, CommandNotifier aCommandNotifier, String syncKey, String collectionId, MessageEntity msg, DomainFactory domainFactory) throws IOException {
        super(aContext, domainFactory, aCommandNotifier);
        mCollectionId = collectionId;
        mItemId = msg.getServerId();
        mItemRowId = msg.getId();
        mAccountRowId = msg.getAccountKey();
        mSyncKey = syncKey;
        mEmlManager = domainFactory.getEmlManager();
        mMessageRepo = domainFactory.getMessageRepository();
    }

    /* (non-Javadoc)
     * @see com.brivirix.hd3.api.activesync.job.Job#parseElement(com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement)
     */
    @Override
    public int parseElement(TopLevelElement topElement) throws EASResponseException {
        // Returns 0 without inspecting the element; this job interprets its result in
        // handleResponse instead.
        return 0;
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        // The instanceof test also matches subclasses of SocketTimeoutException, so only timeouts
        // give false and every other exception, including other IO failures, gives true.
        if (e instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.brivirix.hd3.api.activesync.job.Job#makeupEASCommand(java.util.Properties)
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties aProp)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions
            .UnSupportedJobException {

        // MIME options make the server return the raw message, which is what the iCalendar parser
        // expects to receive.
        OptionsElement options = OptionsElement.createMimeInstance();
        ClassElement klass = ClassElement.createInstance("Email");
        CollectionIdElement collectionId = CollectionIdElement.createInstance(mCollectionId);
        SyncKeyElement syncKey = SyncKeyElement.createInstance(mSyncKey);

        // Exactly one Fetch element, so each job retrieves one item and the response carries a
        // single fetch status.
        FetchElement[] fetchs = new FetchElement[1];
        fetchs[0] = FetchElement.createInstance(mItemId);

        CommandsElement commands = CommandsElement.createInstance(fetchs);
        // Only class, sync key, collection id, a GetChanges element built with false, options and
        // commands are filled in; the remaining slots are given null.
        CollectionElement collections = CollectionElement.createInstance(klass, syncKey, null, collectionId, null, null,
                GetChangesElement.createInstance(false), null, options, commands);

        CollectionElement[] collectionArray = new CollectionElement[1];
        collectionArray[0] = collections;
        SyncElement sync = SyncElement.createInstance(collectionArray);

        // A new HTTP client is created from aProp on each call, and the EML manager is handed to
        // the command along with the Sync tree and the timeout.
        return new CommandMimeFetch(mNetworkManager.createHttpClient(aProp), getFileManager(),
                getEmlManager(), sync, FETCH_TIMEOUT);
    }

    private EmlManager getEmlManager() {
        return mEmlManager;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions
            .StorageLowException, EASClientException {
        // The casts throw ClassCastException if the base class pairs this job with anything other
        // than the MIME-fetch request and response produced by the command built above.
        RequestMimeFetch requestMimeFetch = (RequestMimeFetch) request;
        ResponseMimeFetch responseFetch = (ResponseMimeFetch) response;
        Assert.assertNotNull(requestMimeFetch);
        Assert.assertNotNull(responseFetch);

        // the sync status is returned as is unless parsing the fetched data fails
        int ret = responseFetch.getSyncStatus();

        // status 1 means success for both the sync and the fetch
        if (ret == 1) {
            int fetchStatus = responseFetch.getFetchStatus();

            // When the fetch status is anything other than 1, nothing is stored and the method
            // still returns the sync status of 1.
            if (fetchStatus == 1) {
                String data = responseFetch.getMimeData();
                // Null or empty MIME data is skipped silently, again leaving the return value at
                // 1.
                if (!TextUtils.isEmpty(data)) {
                    // The current meeting info is read before parsing so that the update can
                    // receive both the old value and the new iCalendar text.
                    String meetingInfo = mMessageRepo.getMeetingInfo(mItemRowId);
                    try {
                        // Unlike the plain mail fetch, the MIME data here is passed to the parser
                        // as text rather than treated as a file path; a null result leaves the
                        // stored meeting info unchanged.
                        String ical = getEmlManager().icalParser(data, mAccountRowId, mItemRowId);
                        if (ical != null) {
                            mMessageRepo.updateMeetingInfo(mItemRowId, meetingInfo, ical);
                        }
                    } catch (MimeTypeFormatException e) {
                        // Both MIME format and MIME parse failures map to 65666, so a caller
                        // cannot tell them apart from the return value alone.
                        ret = 65666;
                        e.printStackTrace();
                    } catch (MimeParserException e) {
                        ret = 65666;
                        e.printStackTrace();
                    } catch (IOException e) {
                        ret = 131085;
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        // Running out of memory during parsing is caught and reported as 131090
                        // instead of propagating, and unlike the other branches no stack trace is
                        // printed.
                        ret = 131090;
                    }
                }
            }
        }
        return ret;
    }
}
