/*
 * Fetches the account's folder hierarchy using only the HTTP client, with no request element to
 * encode. The constructor takes both timeouts from the request's COMMAND descriptor and builds the
 * request. makeupResponse runs it, parses the reply into a ResponseGetHierarchy through the
 * FileManager, and tells the CommandNotifier before execution, after execution and once the
 * response is ready. HTTP errors are sorted by status: provisioning statuses become
 * ProvisionPolicyException, 451 becomes a RedirectException, and any other status is rethrown.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestGetHierarchy;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseGetHierarchy;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandGetHierarchy extends EASCommandBase<RequestGetHierarchy, ResponseGetHierarchy> {

    /**
     * Read from COMMAND in the constructor and passed to execute; -1 only if construction fails
     * before that.
     */
    private int mTimeout = -1;
    /**
     * Used only as the value reported to the notifier around execution.
     */
    private int mDisconnTimeout = -1;

    public CommandGetHierarchy(IHttpClient client, FileManager fileManager)
            throws EASClientException, EASVersionException, IOException {
        super(client, fileManager);

        try {
            mTimeout = RequestGetHierarchy.COMMAND.timeout();
            mDisconnTimeout = RequestGetHierarchy.COMMAND.disconnectTimeout();
            // The request needs nothing but the client, so only a URI failure has to be converted
            // into EASClientException.
            mRequest = new RequestGetHierarchy(mClient);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException ex) {
            throw new EASClientException(ex);
        }
    }
    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        NxConnectionResponseBase httpResponse = null;
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // This runs in finally so the notifier is told about execution even if execute throws,
            // in which case httpResponse is null.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseGetHierarchy(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // Thrown before onResponsePrepared, so the notifier never sees a hierarchy that the
            // server refused for provisioning reasons.
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (NxHttpResponseException httpex) {
            NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === GetHierarchy response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449: // TODO Use symbolic constant
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                // Wraps the original HTTP exception together with the host that
                // checkMicrosoftRedirectHost derives from this reply.
                case 451:
                    throw new Exceptions.RedirectException(httpex,
                            Exceptions.RedirectException.checkMicrosoftRedirectHost(httpResponse));
                // For example, a 500 ends here and reaches the caller as the original
                // NxHttpResponseException.
                default:
                    throw httpex;
            }
        } catch (WbxmlException ex) {
            // A body that cannot be decoded reaches callers as a client error, just as an encoding
            // failure would.
            throw new EASClientException(ex);
        }
    }
}
