/*
 * Fetches one mail item's full MIME content through an ActiveSync Sync request and rebuilds the
 * stored message body from it. makeupEASCommand wraps a Sync tree, holding a single Fetch for the
 * item's server id in one Email collection, in a CommandMimeFetch that uses a four-minute timeout
 * value. In handleResponse, the MIME data returned by the response is treated as the path of a
 * file. An existing file is parsed by the EML manager into a MessageBody, that body is written to
 * the message row, and the file is deleted afterwards. Parse and IO failures are turned into
 * numeric result codes instead of exceptions.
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
import com.brivirix.hd3.domain.model.MessageBody;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.io.File;
import java.io.FileNotFoundException;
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

public class JobMimeFetchSync extends Job {
    private static final String TAG = "JobMimeFetchSync";
    /**
     * Evaluates to 240000, one minute longer than the calendar fetch job's value, and is passed
     * unchanged to CommandMimeFetch.
     */
    private static final int FETCH_TIMEOUT = 4 * 1000 * 60;
    private final String mCollectionId;
    private final String mItemId;
    private final String mSyncKey;
    private final EmlManager mEmlManager;
    private final MessageRepository mMessageRepo;
    /**
     * Local row ids, not sent to the server; the EML parser takes both, and the repository update
     * takes the item row id.
     */
    private long mItemRowId;
    private long mAccountRowId;

    /**
     * All ids are copied from msg here, so msg must be non-null and already carry a server id;
     * mSyncKey is the key sent in the Sync request.
     */
    public JobMimeFetchSync(Context aContext, CommandNotifier aCommandNotifier,String syncKey, String collectionId, MessageEntity msg, DomainFactory domainFactory) throws IOException {
        super(aContext, domainFactory, aCommandNotifier);
        mCollectionId = collectionId;
        mItemId = msg.getServerId();
        mItemRowId = msg.getId();
        mAccountRowId = msg.getAccountKey();
        mEmlManager = domainFactory.getEmlManager();
        mMessageRepo = domainFactory.getMessageRepository();
        mSyncKey = syncKey;
    }

    /* (non-Javadoc)
     * @see com.brivirix.hd3.api.activesync.job.Job#parseElement(com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement)
     */
    @Override
    public int parseElement(TopLevelElement topElement) throws EASResponseException {
        // Returns 0 without reading the element; results are evaluated in handleResponse.
        return 0;
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        // Matches SocketTimeoutException and its subclasses only; any other exception type yields
        // true.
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
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // MIME options ask for the raw message, which the response side then finds as a file on
        // disk.
        OptionsElement options = OptionsElement.createMimeInstance();
        ClassElement klass = ClassElement.createInstance("Email");
        CollectionIdElement collectionId = CollectionIdElement.createInstance(mCollectionId);
        SyncKeyElement syncKey = SyncKeyElement.createInstance(mSyncKey);

        // A single Fetch element, so one job handles one item and yields one fetch status.
        FetchElement[] fetchs = new FetchElement[1];
        fetchs[0] = FetchElement.createInstance(mItemId);

        CommandsElement commands = CommandsElement.createInstance(fetchs);
        // The collection gets class, sync key, collection id, a GetChanges element built with
        // false, options and commands; the other arguments are null.
        CollectionElement collections = CollectionElement.createInstance(klass, syncKey, null, collectionId, null, null,
            GetChangesElement.createInstance(false), null, options, commands);

        CollectionElement[] collectionArray = new CollectionElement[1];
        collectionArray[0] = collections;
        SyncElement sync = SyncElement.createInstance(collectionArray);

        // A fresh HTTP client is built from aProp each time this is called.
        return new CommandMimeFetch(mNetworkManager.createHttpClient(aProp), getFileManager(), getEmlManager(), sync, FETCH_TIMEOUT);
    }

    private EmlManager getEmlManager() {
        return mEmlManager;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        // These casts assume the base class pairs this job with the MIME-fetch request and
        // response; any other type throws ClassCastException.
        RequestMimeFetch requestMimeFetch = (RequestMimeFetch)request;
        ResponseMimeFetch responseFetch = (ResponseMimeFetch)response;
        Assert.assertNotNull(requestMimeFetch);
        Assert.assertNotNull(responseFetch);

        // the sync status is returned as is unless parsing the fetched file fails
        int ret = responseFetch.getSyncStatus();

        // status 1 means success for both the sync and the fetch
        if (ret == 1) {
            int fetchStatus = responseFetch.getFetchStatus();

            // With a fetch status other than 1, the method still returns 1 and leaves the stored
            // body untouched.
            if (fetchStatus == 1) {
                // In this job the MIME data is a file path, not message text; null or empty skips
                // all work.
                String filePath = responseFetch.getMimeData();
                if (!TextUtils.isEmpty(filePath)) {
                    IFile file = mFileManager.newFile(new File(filePath));
                    // A path that names no existing file is skipped without an error code and
                    // without a delete.
                    if (file.exists()) {
                        try {
                            // The rebuilt body is written only after parsing succeeds, so a failed
                            // parse leaves the stored body as it was.
                            MessageBody body = getEmlManager().emlRebuildParser(file, mAccountRowId, mItemRowId);
                            mMessageRepo.updateMessageBodyEx2003(body, mItemRowId);
                        } catch (FileNotFoundException e) {
                            // FileNotFoundException extends IOException, so it must be caught
                            // before the IOException branch; here it is grouped with the MIME
                            // errors as 65666, while other IO errors give 131085.
                            ret = 65666;
                        } catch (MimeTypeFormatException e) {
                            ret = 65666;
                        } catch (MimeParserException e) {
                            ret = 65666;
                        } catch (IOException e) {
                            ret = 131085;
                        } catch (OutOfMemoryError e) {
                            // An OutOfMemoryError while parsing is turned into 131090, and the
                            // finally block still removes the file.
                            ret = 131090;
                        } finally {
                            // the fetched MIME file is temporary
                            if (file != null) {
                                // Runs after success and after every caught failure, so a file
                                // that existed when it was checked does not outlive this call.
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }
}
