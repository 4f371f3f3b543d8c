/*
 * Asks the server for item-count estimates described by a GetItemEstimateElement. The constructor
 * reads both timeouts from the request's COMMAND descriptor and encodes the element into a
 * RequestGetItemEstimate, logging the element if encoding fails. makeupResponse runs the request,
 * wraps the reply in a ResponseGetItemEstimate through the FileManager, and tells the
 * CommandNotifier before and after execution and once the response is ready. Provision errors,
 * from the body or from HTTP 403 or 449, surface as ProvisionPolicyException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestGetItemEstimate;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseGetItemEstimate;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandGetItemEstimate extends EASCommandBase<RequestGetItemEstimate, ResponseGetItemEstimate> {

    /**
     * The HTTP timeout for execute, copied from COMMAND; the initial -1 survives only if the
     * constructor fails first.
     */
    private int mTimeout = -1;
    /**
     * Passed to the notifier's prepared and executed callbacks, not to the client.
     */
    private int mDisconnTimeout = -1;

    public CommandGetItemEstimate(IHttpClient client, FileManager fileManager,
            GetItemEstimateElement req)
            throws EASClientException, EASVersionException, IOException {
        // Runs before the request is built because RequestGetItemEstimate takes the base-class
        // mClient.
        super(client, fileManager);

        try {
            mTimeout = RequestGetItemEstimate.COMMAND.timeout();
            mDisconnTimeout = RequestGetItemEstimate.COMMAND.disconnectTimeout();
            mRequest = new RequestGetItemEstimate(mClient, fileManager, req);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException ex) {
            throw new EASClientException(ex);
        } catch (WbxmlException ex) {
            // Records the element that could not be encoded before the failure is wrapped, so the
            // log shows what was sent.
            LogTimber.protocolLog(6, " === GetItemEstimate request === \n" + req);
            throw new EASClientException(ex);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        NxConnectionResponseBase httpResponse = null;

        // Paired with onRequestExecuted in the finally block below, so every prepared call is
        // matched even when execute throws and httpResponse stays null.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseGetItemEstimate(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // Checked before the notifier is given the response, so an estimate refused for
            // provisioning reasons is never reported as prepared.
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (NxHttpResponseException httpex) {
            // Only the block after execute can throw this, so httpResponse refers to the reply
            // whose status failed.
            NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === GetItemEstimate response === \n" + statusLine);
            // For example, 403 or 449 becomes ProvisionPolicyException with the server's reason
            // phrase, while a 404 is rethrown unchanged.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449: // TODO Use symbolic constant
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    throw httpex;
            }
        } catch (WbxmlException ex) {
            // Decoding failures are reported as EASClientException, matching how the constructor
            // treats encoding failures.
            throw new EASClientException(ex);
        }
    }
}
