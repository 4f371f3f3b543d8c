/*
 * Runs an item-operations request built from an ItemOperationsElement and a longId string. The
 * constructor takes both timeouts from the request's COMMAND descriptor and encodes the element
 * and id into a RequestItemOperations. makeupResponse executes it and parses the reply into a
 * ResponseItemOperations through the FileManager. It tells the CommandNotifier when the request is
 * prepared, when it has executed and when the response is ready. WBXML failures in either
 * direction become EASClientException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseItemOperations;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandItemOperations extends EASCommandBase<RequestItemOperations, ResponseItemOperations> {

    /**
     * Timeout handed to mClient.execute; it keeps -1 only if the constructor throws before reading
     * COMMAND.
     */
    private int mTimeout = -1;
    /**
     * Only reported to the notifier, before and after execution.
     */
    private int mDisconnTimeout = -1;

    public CommandItemOperations(IHttpClient client, FileManager fileManager,
            ItemOperationsElement req, String longId)
            throws EASClientException, EASVersionException, IOException {
        // Must precede building the request, which is made from the base-class mClient.
        super(client, fileManager);

        try {
            mTimeout = RequestItemOperations.COMMAND.timeout();
            mDisconnTimeout = RequestItemOperations.COMMAND.disconnectTimeout();
            // longId is passed straight to the request alongside the element; this command does
            // not use it anywhere else.
            mRequest = new RequestItemOperations(mClient, fileManager, req, longId);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException ex) {
            throw new EASClientException(ex);
        } catch (WbxmlException ex) {
            // Logs the element whose encoding failed before wrapping the exception, keeping the
            // offending content visible.
            LogTimber.protocolLog(6, " === ItemOperations request === \n" + req);
            throw new EASClientException(ex);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        NxConnectionResponseBase httpResponse = null;

        // With the finally block below, the notifier always hears about execution, receiving a
        // null response if execute throws.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseItemOperations(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // A provision status in the body triggers reprovisioning, as does HTTP 403 or 449.
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            // Only a response that parsed cleanly and carries no provision error reaches this
            // callback.
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (NxHttpResponseException httpex) {
            // The failing reply is the one execute returned, since this catch covers only the code
            // after execution.
            NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === ItemOperations response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
                // 403 and 449 are mapped to provisioning here; other codes are rethrown as HTTP errors.
                case 403:
                case 449: // TODO Use symbolic constant
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    // For example, a 500 reply ends here and propagates as the original
                    // NxHttpResponseException.
                    throw httpex;
            }
        } catch (WbxmlException ex) {
            // A reply body that cannot be decoded reaches callers as a client error.
            throw new EASClientException(ex);
        }
    }
}
