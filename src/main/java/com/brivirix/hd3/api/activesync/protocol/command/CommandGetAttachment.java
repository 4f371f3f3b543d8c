/*
 * Downloads one attachment by name. The constructor builds the request from the attachment name
 * alone, without encoding any element. makeupResponse runs the request with the command's timeout,
 * wraps the reply in a ResponseGetAttachment tied to the FileManager, and tells the
 * CommandNotifier about each stage. Unlike the neighbouring commands, it does not check the
 * response for a body-level provision error, and it turns only HTTP 449 into a
 * ProvisionPolicyException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestGetAttachment;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseGetAttachment;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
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

public final class CommandGetAttachment extends EASCommandBase<RequestGetAttachment, ResponseGetAttachment> {

    /**
     * Set from RequestGetAttachment.COMMAND in the constructor and used as the execute timeout; -1
     * only if construction fails first.
     */
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;

    public CommandGetAttachment(IHttpClient client, FileManager fileManager,
            String attachmentName) throws EASClientException, EASVersionException,
            IOException {
        super(client, fileManager);
        try {
            mTimeout = RequestGetAttachment.COMMAND.timeout();
            mDisconnTimeout = RequestGetAttachment.COMMAND.disconnectTimeout();
            // Only SetURIException is caught around this step, since the request takes just the
            // client and the attachment name.
            mRequest = new RequestGetAttachment(mClient, attachmentName);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException ex) {
            throw new EASClientException(ex);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        NxConnectionResponseBase httpResponse = null;

        // The finally block that follows guarantees the notifier sees the execution, with a null
        // response if execute throws.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseGetAttachment(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // Reached only when the response was built without an HTTP error, so the notifier
            // never receives a half-built response.
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (NxHttpResponseException httpex) {
            NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === GetAttachment response === \n" + statusLine);
            // A 403 falls through to default and is rethrown as the HTTP exception, not as a
            // provisioning failure.
            switch (statusLine.getStatusCode()) {
                case 449: // TODO Use symbolic constant
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    throw httpex;
            }
        }
    }
}
