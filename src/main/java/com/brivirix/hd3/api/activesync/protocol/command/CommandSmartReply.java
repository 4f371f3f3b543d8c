/*
 * Builds a SmartReply request that answers an existing item with a caller-supplied RFC 822 MIME
 * file, sends it, and parses the reply into a ResponseSmartReply. The constructor resolves both
 * timeouts and the write-timeout setting, then creates the request. makeupResponse notifies the
 * CommandNotifier before the send, after the send in all cases, and again once the response is
 * parsed. A response flagged invalid is still handed on, with its headers logged for debugging.
 * HTTP 403 and 449 are reported as ProvisionPolicyException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSmartReply;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSmartReply;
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

public final class CommandSmartReply extends EASCommandBase<RequestSmartReply, ResponseSmartReply> {

    /**
     * Read timeout for execute. It is overwritten in the constructor before any send is possible.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout reported to the notifier; execute does not receive it.
     */
    private int mDisconnTimeout = -1;

    /**
     * Per-request HTTP parameters; only the write timeout is set here.
     */
    private NxHttpParams mParams = null;

    /**
     * Send the parsed MIME to be sent in the response.
     * @param client
     * @param fManager
     * @param rfc822File rfc822 mime file
     * @param collectionId collection ID
     * @param itemId item ID
     * @param longId long item ID
     * @param occurrence item's occurrence
     * @param isSaveInSent whether to save in the Sent box
     * @param connDisconnTimeout Connection disconnect timeout
     * @param writeTimeoutEnable 
     * @throws EASClientException
     * @throws EASVersionException
     * @throws IOException
     */
    public CommandSmartReply(IHttpClient client, FileManager fManager, IFile rfc822File, String collectionId,
        String itemId, String longId, String occurrence, boolean isSaveInSent, int connDisconnTimeout,
        boolean writeTimeoutEnable) throws EASClientException, EASVersionException, IOException {

        super(client, fManager);

        try {
            // A value of 0 or less means the caller gave none, so RequestSmartReply's default
            // disconnect timeout is used; for example 45 stays 45.
            if (connDisconnTimeout <= 0) {
                mDisconnTimeout = RequestSmartReply.COMMAND.disconnectTimeout();
            } else {
                mDisconnTimeout = connDisconnTimeout;
            }

            // set write timeout.
            mParams = new NxHttpParams();
            // The write timeout is 120000 when enabled and 0 when disabled.
            if (writeTimeoutEnable) {
                NxConnectionParams.setWriteTimeout(mParams, 120000);
            } else {
                NxConnectionParams.setWriteTimeout(mParams, 0);
            }

            // connection timeout
            mTimeout = RequestSmartReply.COMMAND.timeout();

            // Any failure to build the request URI surfaces as SetURIException and is wrapped
            // below.
            mRequest = new RequestSmartReply(mClient, rfc822File, collectionId, itemId, longId, occurrence, isSaveInSent);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            // Wrapping keeps the constructor's declared failures down to EASClientException,
            // EASVersionException and IOException.
            throw new EASClientException (e);
        }

    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {

        // Notifies first, so the notifier sees the request and its disconnect timeout before the
        // network call.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase httpResponse = null;

        try {
            httpResponse = mClient.execute(mRequest, mTimeout, mParams);
        } finally {

            // In finally, so a failed send is still reported; httpResponse is null when execute
            // threw.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseSmartReply(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // The notifier gets the response even when it is flagged invalid below.
            notifier.onResponsePrepared(mRequest, mResponse);

            if (mResponse.isInvalidResponse()) {
                // The headers are converted to JSON text only in the invalid case, then logged
                // under the SmartReply tag.
                String headers = NxConnectionUtils.convertToJson(httpResponse.getAllHeaders()).toString();
                LogTimber.tag("SmartReply").d("Response headers: %s", headers);
            }

        } catch (NxHttpResponseException e) {
            // httpResponse cannot be null here, because the response constructor that threw
            // received the value execute returned.
            NxStatusLine status = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === SmartReply response === \n" + status);
            switch(status.getStatusCode()) {
            // 403 or 449 is reported as a provisioning problem; every other status rethrows the
            // caught exception.
            case 403:
                throw new ProvisionPolicyException(status.getReasonPhrase());
            case 449:
                throw new ProvisionPolicyException(status.getReasonPhrase());
            default:
                throw e;
            }
        }

    }

}
