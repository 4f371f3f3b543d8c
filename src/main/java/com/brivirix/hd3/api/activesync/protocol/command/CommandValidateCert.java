/*
 * Runs a ValidateCert request. The constructor encodes the given element into a
 * RequestValidateCert, with both timeouts taken from RequestValidateCert.COMMAND. makeupResponse
 * executes the request, parses a ResponseValidateCert and reports each stage to the
 * CommandNotifier. A parsed reply flagged as a provisioning error, or an HTTP 403 or 449, raises
 * ProvisionPolicyException. Other HTTP errors are rethrown, and WBXML parse errors are wrapped in
 * EASClientException along with their error type.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestValidateCert;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseValidateCert;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ValidateCert.ValidateCertElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandValidateCert extends EASCommandBase<RequestValidateCert, ResponseValidateCert> {
    /**
     * Both start at -1 and are overwritten in the constructor before makeupResponse can use them.
     */
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;

    public CommandValidateCert(IHttpClient client, FileManager fileManager, ValidateCertElement elemCert)
            throws EASClientException, EASVersionException, IOException {
        super(client, fileManager);

        try {
            mTimeout = RequestValidateCert.COMMAND.timeout();
            mDisconnTimeout = RequestValidateCert.COMMAND.disconnectTimeout();
            mRequest = new RequestValidateCert(mClient, fileManager, elemCert);

            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Encoding failures log the input element before being wrapped; URI failures are
            // wrapped without logging.
            final StringBuilder sb = new StringBuilder();
            sb.append(" === ValidateCert request === \n");
            sb.append(elemCert);
            LogTimber.protocolLog(6, sb.toString());
            throw new EASClientException(e);
        }
    }
    
    @Override
    protected void makeupResponse(final CommandNotifier notifier) throws ProvisionPolicyException,
    		EASClientException, EWSClientException, IOException {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);

        NxConnectionResponseBase response = null;
        try {
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // Notifies even when execute throws, passing a null response in that case.
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }
        try {
            mResponse = new ResponseValidateCert(getFileManager(), response);

            LogTimber.protocolLog(3, mResponse);

            // Checked before onResponsePrepared, so listeners never receive a response that
            // carries a provisioning error.
            if (((ResponseValidateCert) mResponse).isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            // Keeps the parser's error type so callers can tell kinds of WBXML failure apart.
            throw new EASClientException(e, e.getErrorType());
        } catch (NxHttpResponseException e) {
            // Only reached after execute returned; the status line alone is logged before the
            // status code chooses what to throw.
            final NxStatusLine statusLine = response.getStatusLine();

            final StringBuilder sb = new StringBuilder();
            sb.append(" === ValidateCert response === \n");
            sb.append(statusLine);
            LogTimber.protocolLog(6, sb.toString());

            // Only 403 and 449 are mapped; every other status, 451 included, rethrows the original
            // exception.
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
