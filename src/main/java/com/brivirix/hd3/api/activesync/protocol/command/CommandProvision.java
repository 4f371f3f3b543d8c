/*
 * Runs one ActiveSync Provision exchange. The constructor reads the command's two timeouts and
 * encodes a ProvisionElement into the request, and makeupResponse sends it, parses the reply and
 * turns HTTP failures into typed exceptions. The notifier hears three steps in a fixed order:
 * request prepared, request executed, then response prepared. Unlike the other commands here, it
 * does not check the parsed body for a provision error. It is also the only one that logs the
 * response headers on failure and turns status 451 into a redirect.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestProvision;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseProvision;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxConnectionUtils;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Provision.ProvisionElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandProvision extends EASCommandBase<RequestProvision, ResponseProvision> {
    /**
     * Both fields are -1 only until the constructor reads the command defaults. mTimeout goes to
     * the HTTP call, while mDisconnTimeout is only handed to the notifier.
     */
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;

    public CommandProvision(
            IHttpClient httpClient,
            FileManager fileManager,
            ProvisionElement provision
    ) throws EASClientException, EASVersionException, IOException {
        super(httpClient, fileManager);

        try {
            mTimeout = RequestProvision.COMMAND.timeout();
            mDisconnTimeout = RequestProvision.COMMAND.disconnectTimeout();
            mRequest = new RequestProvision(mClient, fileManager, provision);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            // Both URI and encoding failures reach callers as EASClientException, so the command
            // is never left half built.
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The element that failed to encode is logged before wrapping, so the bad input shows
            // up in the protocol log.
            LogTimber.protocolLog(6, " === Provision request === \n" + provision);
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
            // This runs even when execute throws, so the notifier always hears of the attempt. In
            // that case httpResponse is still null.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            // 0. Make response object
            mResponse = new ResponseProvision(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            // The WBXML error type is kept on the wrapper so callers can tell kinds of parse
            // failure apart.
            throw new EASClientException(e, e.getErrorType());
        } catch (NxHttpResponseException e) {
            final NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === Provision response === \n" + statusLine);
            // The headers are serialised to JSON and logged before the status is examined, because
            // every branch below throws.
            final String headers = NxConnectionUtils.convertToJson(httpResponse.getAllHeaders()).toString();
            LogTimber.tag("Provision").d("Response headers: %s", headers);

            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    // The message joins the reason phrase and the code, so a 403 with reason
                    // "Forbidden" gives "Forbidden[403]".
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase() + "[" + statusLine.getStatusCode() + "]");

                case 451:
                    // The redirect wraps the original exception together with the host that
                    // checkMicrosoftRedirectHost derives from this response.
                    throw new Exceptions.RedirectException(e,
                            Exceptions.RedirectException.checkMicrosoftRedirectHost(httpResponse));

                default:
                    // Any other status rethrows the original NxHttpResponseException unchanged.
                    throw e;
            }
        }
    }
}
