/*
 * Sends an existing RFC 822 message file through the ActiveSync SendMail command; the log labels
 * call it the 2007-and-earlier form. The constructor fixes a disconnect timeout, builds HTTP
 * parameters carrying a write timeout, and wraps the file in the request. makeupResponse passes
 * those parameters to execute, hands every parsed response to the notifier and raises nothing for
 * a body-level problem; an invalid response only adds a header log. Only HTTP failures are mapped
 * to exceptions.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSendMail;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSendMail;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.http.NxConnectionParams;
import com.brivirix.hd3.api.base.http.NxConnectionUtils;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxHttpParams;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

public final class CommandSendMail extends EASCommandBase<RequestSendMail, ResponseSendMail> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * The parameters are built in the constructor and passed to execute. They carry only the write
     * timeout set below.
     */
    private NxHttpParams mParams = null;

    public CommandSendMail(
            IHttpClient httpClient,
            FileManager fileManager,
            IFile rfc822File,
            boolean saveInSent,
            int timeoutMillis,
            boolean includeWriteParams
    )
            throws EASClientException, EASVersionException, IOException {

        super(httpClient, fileManager);

        try {
            // Zero or a negative value selects the command default. So 0 gives
            // RequestSendMail.COMMAND.disconnectTimeout(), while 45000 stays 45000.
            if (timeoutMillis <= 0) {
                mDisconnTimeout = RequestSendMail.COMMAND.disconnectTimeout();
            } else {
                mDisconnTimeout = timeoutMillis;
            }

            mParams = new NxHttpParams();
            // The write timeout is 120000 when includeWriteParams is true and 0 otherwise. How 0
            // is treated is up to the HTTP layer.
            if (includeWriteParams) {
                NxConnectionParams.setWriteTimeout(mParams, 120000);
            } else {
                NxConnectionParams.setWriteTimeout(mParams, 0);
            }

            // The request timeout is always the command default, so timeoutMillis only affects the
            // disconnect timeout given to the notifier.
            mTimeout = RequestSendMail.COMMAND.timeout();
            // The request is built from the message file and the saveInSent flag; fileManager goes
            // only to the base class here.
            mRequest = new RequestSendMail(mClient, rfc822File, saveInSent);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase httpResponse = null;

        try {
            httpResponse = mClient.execute(mRequest, mTimeout, mParams);
        } finally {
            // This runs even if execute fails, so the notifier is told with httpResponse still
            // null.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseSendMail(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
            // The notifier already has the response at this point. An invalid response only adds a
            // debug log of the headers as JSON and is not raised.
            if (((ResponseSendMail)mResponse).isInvalidResponse()) {
                final String headers = NxConnectionUtils.convertToJson(httpResponse.getAllHeaders()).toString();
                LogTimber.tag("SendMail").d("Response headers: %s", headers);
            }
        } catch (NxHttpResponseException e) {
            final NxStatusLine statusLine = httpResponse.getStatusLine();
            // Only status codes are examined here; 403 and 449 become ProvisionPolicyException and
            // every other code is rethrown.
            LogTimber.protocolLog(6, " === SendMail (2007 and earlier) response === \n" + statusLine);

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
