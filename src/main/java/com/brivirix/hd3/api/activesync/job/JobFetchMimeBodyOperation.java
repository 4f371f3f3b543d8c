/*
 * Fetches one mail item's MIME body from the server with an ItemOperations Fetch and keeps the
 * bytes in memory instead of in a file. makeupEASCommand builds a fetch for the stored collection
 * and server ids with a MIME body preference, and gives CommandMimeHeaderFetch an in-memory IFile
 * as its output. handleResponse checks the sync status, then the fetch status, and on success
 * copies whatever was written into that IFile into mMimeData. Callers read the bytes with
 * getMimeData after the response is handled. The private MemoryIFile adapts one
 * ByteArrayOutputStream to the IFile interface.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.api.activesync.protocol.command.CommandMimeHeaderFetch;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMimeHeaderFetch;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ServerIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;

public class JobFetchMimeBodyOperation extends Job {
    private static final String TAG = JobFetchMimeBodyOperation.class.getSimpleName();
    /**
     * The shared in-memory sink: makeupEASCommand hands it to the command, and handleResponse
     * reads it back.
     */
    private final MemoryIFile mOutputMemoryIFile = new MemoryIFile();
    private final String mMessageServerId;
    private final String mCollectionId;
    /**
     * Set only by handleResponse when both statuses are success, so it stays null before that and
     * after any failure.
     */
    private byte[] mMimeData;

    /**
     * collectionId and messageServerId name the item to fetch and are used unchanged when the
     * Fetch element is built.
     */
    public JobFetchMimeBodyOperation(Context context, DomainFactory factory, EasOperation service, AccountEntity account,
                                     String collectionId, String messageServerId) {
        super(context, factory, service);
        mMessageServerId = messageServerId;
        mCollectionId = collectionId;
    }

    /**
     * Answers false only for a SocketTimeoutException or a subclass of it, and true for every
     * other exception, including null, since instanceof is false for null.
     */
    @Override
    public boolean isTrySyncAtException(Exception ex) {
        if (ex instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    /**
     * Ignores the element and returns 0; the fetched bytes are collected in handleResponse
     * instead.
     */
    @Override
    public int parseElement(TopLevelElement data) throws EASResponseException {
        return 0;
    }

    @Override
    protected EASCommandBase makeupEASCommand(final Properties props)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

        // The MIME size limit comes from JobSyncProxy.Configure for the arguments 5 and -1; the
        // value is passed on without being checked here.
        final int perfectSize = JobSyncProxy.Configure.validateSizeOver2007(5, -1);

        // One body preference only: MIME type, with the size limit above and 0 as the last
        // argument.
        final BodyPreferenceElement[] acceptedPrefs = new BodyPreferenceElement[]{
                BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(), perfectSize, 0)};

        // The first two option fields are null; MIME data is asked for all messages so the body
        // comes back as MIME.
        final OptionsElement options = new OptionsElement(null, null,
                MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, acceptedPrefs);

        // Create the fetch element.
        final FetchElement fetchElement = new FetchElement(
                CollectionIdElement.createInstance(mCollectionId),
                ServerIdElement.createInstance(mMessageServerId),
                options);

        // The fetch is the single item of the ItemOperations request.
        final ItemOperationsElement ioeItems = new ItemOperationsElement(new FetchElement[]{fetchElement});

        // Output goes to mOutputMemoryIFile, which is why handleResponse reads the data from
        // memory rather than from the reported path; the last argument is 100 * 1024 = 102400.
        final CommandMimeHeaderFetch commandItemOperations = new CommandMimeHeaderFetch(
                mNetworkManager.createHttpClient(props),
                getFileManager(),
                ioeItems,
                null,
                mOutputMemoryIFile,
                100 * 1024);

        return commandItemOperations;
    }

    public boolean getTruncated() {
        return true;
    }

    /**
     * Returns the stored array itself, not a copy, so changes by the caller are seen by later
     * callers.
     */
    public byte[] getMimeData() {
        return mMimeData;
    }

    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException{
        // A request or response of another type throws ClassCastException here, outside the try,
        // so it propagates instead of becoming -100.
        final RequestItemOperations request_ = (RequestItemOperations) request;
        final ResponseMimeHeaderFetch response_ = (ResponseMimeHeaderFetch) response;
        assert request_ != null;
        assert response_ != null;

        // The outer status must be success before the fetch status is read, and the method returns
        // the last status read: a failed sync status is returned unchanged, otherwise the fetch
        // status replaces it.
        int status = response_.getSyncStatus();
        try {
            if (status == StatusElement.SUCCESS.enumValue()) {
                status = response_.getFetchStatus();
                if (status == StatusElement.SUCCESS.enumValue()) {
                    String fullOutputPath = response_.getDataPath();
                    LogTimber.tag(TAG).v("MIME output full path: %s", fullOutputPath);

                    // The path is only checked for null and logged; the bytes themselves come from
                    // the memory IFile.
                    if (fullOutputPath == null) {
                        throw new EASResponseException("Failed to get file.");
                    }

                    // The input stream reads a snapshot taken by toByteArray, so it holds exactly
                    // what was written before this call; the 4096-byte initial capacity grows as
                    // needed.
                    BufferedInputStream bis = mOutputMemoryIFile.newBufferedInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
                    IOUtils.copy(bis, byteArrayOutputStream);
                    mMimeData = byteArrayOutputStream.toByteArray();
                }
            }
        } catch (Exception e) {
            // Any exception in the block is logged and the method returns -100 instead of a
            // status, with mMimeData left as it was. This includes the EASResponseException for a
            // null path and IO errors from the copy.
            LogTimber.wtf(e);
            e.printStackTrace();
            return -100;
        }

        return status;
    }

    /**
     * Writers append to one shared buffer, and each reader gets a new stream over a copy of
     * everything written so far, so the data can be read any number of times. Bytes still held in
     * a writer's BufferedOutputStream reach the buffer only after it is flushed.
     */
    private static final class MemoryIFile implements IFile {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream(4096);

        @Override
        public BufferedOutputStream newBufferedOutputStream() throws IOException {
            return new BufferedOutputStream(output);
        }

        @Override
        public BufferedInputStream newBufferedInputStream() throws IOException {
            return new BufferedInputStream(new ByteArrayInputStream(output.toByteArray()));
        }

        public BufferedOutputStream newBufferedOutputStream(int size) throws IOException {
            return new BufferedOutputStream(output, size);
        }

        public BufferedInputStream newBufferedInputStream(int size) throws IOException {
            return new BufferedInputStream(new ByteArrayInputStream(output.toByteArray()), size);
        }

        @Override
        public void delete() {
            // Deleting this memory-backed file is not supported; the call throws whatever
            // NPDebug.shouldNotBeHere returns.
            throw NPDebug.shouldNotBeHere();
        }

        @Override
        public boolean exists() {
            // Reports true whether or not anything has been written.
            return true;
        }

        @Override
        public String getAbsolutePath() {
            // A fixed marker rather than a location on disk.
            return "::memory::";
        }

        public void createNewFile() throws IOException {
            // Creating the file is not supported either, and the call throws the same way as
            // delete.
            throw NPDebug.shouldNotBeHere();
        }

        @Override
        public long length() {
            return 0;
        }

        public String getName() {
            return null;
        }

        public String getContentType() {
            return null;
        }

        public String getContentUri() {
            return null;
        }
    }

}
