/*
 * Runs a Sync request built from a caller-supplied element and parses the reply against an IFile
 * given at construction. The constructor reads both timeouts from RequestSyncSMimeFetch.COMMAND
 * and encodes the request. makeupResponse notifies the CommandNotifier around execution and again
 * once the response is built. HTTP statuses 403 and 449 become ProvisionPolicyException, and other
 * HTTP failures are rethrown unchanged.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSyncSMimeFetch;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSyncSMimeFetch;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

public class CommandSyncSMimeFetch extends EASCommandBase<RequestSyncSMimeFetch, ResponseSyncSMimeFetch> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * Not read here except to be handed to ResponseSyncSMimeFetch when the reply arrives.
     */
    private IFile mSMIMEFile;

    public CommandSyncSMimeFetch(IHttpClient client, FileManager fileManager, SyncElement syncSMime, IFile smimeFile)
            throws EASClientException, EASVersionException, IOException {
        super(client, fileManager);

        mSMIMEFile = smimeFile;

        try {
            mTimeout = RequestSyncSMimeFetch.COMMAND.timeout();
            // This command also sets the disconnect timeout, which is the value the notifier
            // receives before and after execution.
            mDisconnTimeout = RequestSyncSMimeFetch.COMMAND.disconnectTimeout();
            mRequest = new RequestSyncSMimeFetch(mClient, fileManager, syncSMime);

            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the element that failed to encode before wrapping the error; a SetURIException
            // is wrapped without logging.
            final StringBuilder sb = new StringBuilder();
            sb.append(" === Sync request === \n");
            sb.append(syncSMime);
            LogTimber.protocolLog(6, sb.toString());
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(final CommandNotifier notifier) throws ProvisionPolicyException,
            EWSClientException, EASClientException, IOException {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        final NxConnectionResponseBase response = mClient.execute(mRequest, mTimeout, null);
        // Called only once execute has returned normally; an exception from execute propagates
        // straight out without this notification.
        notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);

        try {
            mResponse = new ResponseSyncSMimeFetch(getFileManager(), response, mSMIMEFile);

            LogTimber.protocolLog(3, mResponse);

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            // Only the status line is logged here, not the headers; the status code then picks the
            // exception.
            final NxStatusLine statusLine = response.getStatusLine();

            final StringBuilder sb = new StringBuilder();
            sb.append(" === Sync response === \n");
            sb.append(statusLine);

            LogTimber.protocolLog(6, sb.toString());

            // 403 and 449 become ProvisionPolicyException with the server's reason phrase; every
            // other status rethrows the original exception.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    throw e;
            }
        }
    }
}
