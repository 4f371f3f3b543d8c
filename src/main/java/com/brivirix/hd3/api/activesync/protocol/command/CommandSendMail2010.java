/*
 * Sends mail through the ActiveSync SendMail form that the log labels as 2010 and later. The
 * request combines a SendMailElement with an RFC 822 file and a WBXML file. The constructor
 * settles the disconnect timeout and a write timeout, and makeupResponse sends the request with
 * those parameters, then parses and checks the reply. A provision-error status in the body, or
 * HTTP 403 or 449, raises ProvisionPolicyException. Parse failures keep their WBXML error type,
 * and the notifier receives the parsed response only when it passes the provision check.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSendMail2010;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSendMail2010;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxConnectionParams;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SendMailElement;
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

public final class CommandSendMail2010 extends EASCommandBase<RequestSendMail2010, ResponseSendMail2010> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * This holds only the write timeout and is built once per command in the constructor.
     */
    private NxHttpParams mParams = null;

    public CommandSendMail2010(
            IHttpClient httpClient,
            FileManager fileManager,
            SendMailElement sendMail,
            IFile rfc822File,
            IFile wbxmlFile,
            int timeoutMillis,
            boolean includeWriteParams
    )
            throws EASClientException, EASVersionException, IOException {
        super(httpClient, fileManager);

        try {
            if (timeoutMillis <= 0) {
                // A positive timeoutMillis wins; for example 60000 stays 60000, while 0 or -5
                // falls back to the command's default disconnect timeout.
                mDisconnTimeout = RequestSendMail2010.COMMAND.disconnectTimeout();
            } else {
                mDisconnTimeout = timeoutMillis;
            }

            mParams = new NxHttpParams();
            if (includeWriteParams) {
                // The write timeout is 120000 when requested and 0 otherwise.
                NxConnectionParams.setWriteTimeout(mParams, 120000);
            } else {
                NxConnectionParams.setWriteTimeout(mParams, 0);
            }

            // The request timeout always comes from the command default, whatever timeoutMillis
            // was.
            mTimeout = RequestSendMail2010.COMMAND.timeout();
            // Both the RFC 822 file and the WBXML file go into the request along with the element.
            mRequest = new RequestSendMail2010(mClient, sendMail, rfc822File, wbxmlFile);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The element is logged before wrapping so the input that failed to encode stays
            // visible.
            LogTimber.protocolLog(6, " === SendMail (2010 and later)request === \n" + sendMail);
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
            // This is in finally so the notifier learns of every attempt, including one where
            // execute threw and httpResponse is null.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseSendMail2010(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // 1. Check status
            if (mResponse.isProvisionError()) {
                // A provision status in the body blocks onResponsePrepared and surfaces as
                // ProvisionPolicyException.
                throw new ProvisionPolicyException("Provision exception occurred.");
            } else {
                notifier.onResponsePrepared(mRequest, mResponse);
            }
        } catch (NxHttpResponseException e) {
            final NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === SendMail (2010 and later) response === \n" + statusLine);

            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());

                default:
                    // HTTP statuses other than 403 and 449 propagate as the original exception.
                    throw e;
            }
        } catch (WbxmlException e) {
            // The WBXML error type is carried over so callers can tell parse failures apart.
            throw new EASClientException(e, e.getErrorType());
        }
    }
}
