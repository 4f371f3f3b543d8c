/*
 * Performs one ActiveSync ResolveRecipients exchange. The constructor encodes a
 * ResolveRecipientsElement and reads the default timeouts, and makeupResponse executes the request
 * and parses the reply. A provision failure is reported as ProvisionPolicyException in two ways:
 * as a provision-error status inside the parsed body, or as HTTP 403 or 449. The notifier is told
 * before execution and after it, and it receives the parsed response only when no provision error
 * was found.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestResolveRecipients;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseResolveRecipients;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandResolveRecipients extends EASCommandBase<RequestResolveRecipients, ResponseResolveRecipients> {
    private int mTimeout = -1;
    /**
     * It starts at -1 and is replaced in the constructor. It is passed only to the notifier
     * callbacks, never to execute.
     */
    private int mDisconnTimeout = -1;

    public CommandResolveRecipients(
            IHttpClient httpClient,
            FileManager fileManager,
            ResolveRecipientsElement resolveRecipients
    ) throws EASClientException, EASVersionException, IOException {
        super(httpClient, fileManager);

        try {
            mTimeout = RequestResolveRecipients.COMMAND.timeout();
            mDisconnTimeout = RequestResolveRecipients.COMMAND.disconnectTimeout();
            mRequest = new RequestResolveRecipients(mClient, fileManager, resolveRecipients);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The input element is logged before wrapping so an encoding failure can be traced to
            // its content.
            LogTimber.protocolLog(6, " === ResolveRecipients request === \n" + resolveRecipients);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase httpResponse = null;

        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // This runs whether or not execute threw, so onRequestExecuted may see a null
            // httpResponse.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            // 0. Make response object
            mResponse = new ResponseResolveRecipients(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // 1. Check status
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            } else {
                notifier.onResponsePrepared(mRequest, mResponse);
            }
        } catch (WbxmlException e) {
            // Unlike CommandProvision, the WBXML error type is not copied onto the wrapper.
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            final NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === ResolveRecipients response === \n" + statusLine);

            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    // The message is the reason phrase alone, without the status code.
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());

                default:
                    // Other HTTP statuses propagate as the original exception.
                    throw e;
            }
        }
    }
}
