/*
 * Sends a folder-update request and turns the server's reply into a parsed ResponseFolderUpdate,
 * telling a CommandNotifier about each stage. The constructor reads both timeouts from the
 * request's COMMAND descriptor and encodes the supplied FolderUpdateElement, so a command that
 * constructs successfully already holds a complete request. makeupResponse then runs the request,
 * builds the response through the FileManager, and reports provisioning failures as
 * ProvisionPolicyException. A provisioning failure can come either from the response body or from
 * the HTTP status. Encoding and decoding failures reach callers as EASClientException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFolderUpdate;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderUpdate;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderUpdateElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandFolderUpdate extends EASCommandBase<RequestFolderUpdate, ResponseFolderUpdate> {
    /**
     * Stays -1 only if the constructor throws before reading COMMAND; otherwise it is the timeout
     * passed to the HTTP client's execute call.
     */
    private int mTimeout = -1;
    /**
     * Not given to the client; it is passed to the notifier both before and after execution.
     */
    private int mDisconnTimeout = -1;

    public CommandFolderUpdate(IHttpClient client, FileManager fileManager,
            FolderUpdateElement req)
            throws EASClientException, EASVersionException, IOException {
        // Must come first, because the request below is built from the base-class mClient that
        // this call makes available.
        super(client, fileManager);

        try {
            mTimeout = RequestFolderUpdate.COMMAND.timeout();
            mDisconnTimeout = RequestFolderUpdate.COMMAND.disconnectTimeout();
            mRequest = new RequestFolderUpdate(mClient, fileManager, req);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException ex) {
            throw new EASClientException(ex);
        } catch (WbxmlException ex) {
            // Logs the element that failed to encode, because the wrapped exception alone does not
            // show which request content was rejected.
            LogTimber.protocolLog(6, " === FolderUpdate request === \n" + req);
            throw new EASClientException(ex);
        }
    }
    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        NxConnectionResponseBase httpResponse = null;
        // The finally block below makes onRequestExecuted always follow this call, even when
        // execute throws; in that case httpResponse is still null.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseFolderUpdate(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // Checked before onResponsePrepared, so a response carrying a provision error never
            // reaches the notifier as a prepared response.
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (NxHttpResponseException httpex) {
            // This block sits after execute has returned, so httpResponse holds the reply whose
            // status line is examined.
            NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === FolderUpdate response === \n" + statusLine);
            // For example, a 449 reply becomes a ProvisionPolicyException carrying the reason
            // phrase, while a 500 is rethrown as the original NxHttpResponseException.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449: // TODO Use symbolic constant
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    throw httpex;
            }
        } catch (WbxmlException ex) {
            // A body that cannot be decoded is reported like a request that could not be encoded
            // in the constructor.
            throw new EASClientException(ex);
        }
    }
}
