/*
 * Builds a SmartForward request that forwards an existing item from an RFC 822 file, then turns
 * the HTTP reply into a ResponseSmartForward. The constructor fixes both timeouts and the
 * write-timeout parameters, then builds the request. makeupResponse, the hook from EASCommandBase,
 * sends the request and reports each stage to the CommandNotifier in a fixed order: request
 * prepared, request executed, response prepared. HTTP status 403 or 449 comes back to the caller
 * as a ProvisionPolicyException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSmartForward;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSmartForward;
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

public final class CommandSmartForward extends EASCommandBase<RequestSmartForward, ResponseSmartForward> {

    /**
     * Read timeout passed to mClient.execute. It stays -1 only until the constructor runs, and the
     * constructor either sets it or throws, so makeupResponse never sees -1.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout. It goes only to the notifier callbacks, never to execute itself.
     */
    private int mDisconnTimeout = -1;

    /**
     * Parameter object that carries the write timeout into mClient.execute.
     */
    private NxHttpParams mParams = null;

    /**
     * 수신된 메일을 전달한다.
     * @param client
     * @param fManager
     * @param rfc822File
     * @param collectionId
     * @param itemId
     * @param longId
     * @param occurrence
     * @param isSaveInSent
     * @param connDisconnTimeout
     * @param writeTimeoutEnable
     * @throws EASClientException
     * @throws EASVersionException
     * @throws IOException
     */
    public CommandSmartForward(IHttpClient client, FileManager fManager, IFile rfc822File, String collectionId,
        String itemId, String longId, String occurrence, boolean isSaveInSent, int connDisconnTimeout,
        boolean writeTimeoutEnable) throws EASClientException, EASVersionException, IOException {

        super(client, fManager);

        try {
            // A zero or negative caller value, for example 0 or -1, selects the command's default
            // disconnect timeout; a positive value such as 30 is kept as given.
            if (connDisconnTimeout <= 0) {
                mDisconnTimeout = RequestSmartForward.COMMAND.disconnectTimeout();
            } else {
                mDisconnTimeout = connDisconnTimeout;
            }

            // set write timeout.
            mParams = new NxHttpParams();
            // When enabled, the fixed write timeout 120000 is stored; otherwise 0 is stored in its
            // place.
            if (writeTimeoutEnable) {
                NxConnectionParams.setWriteTimeout(mParams, 120000);
            } else {
                NxConnectionParams.setWriteTimeout(mParams, 0);
            }

            // connection timeout
            mTimeout = RequestSmartForward.COMMAND.timeout();

            // The request is built last, after the timeouts, so a URI failure here leaves no
            // half-built command behind: the exception escapes the constructor.
            mRequest = new RequestSmartForward(mClient, rfc822File, collectionId, itemId, longId, occurrence, isSaveInSent);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            // A failure to set the request URI is wrapped, so callers only have to handle
            // EASClientException.
            throw new EASClientException (e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {

        // The notifier learns of the request, with the disconnect timeout, before anything is
        // sent.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase httpResponse = null;

        try {
            httpResponse = mClient.execute(mRequest, mTimeout, mParams);
        } finally {
            // This runs in finally so the notifier hears of the attempt even when execute throws;
            // in that case httpResponse is still null.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseSmartForward(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // This runs before the validity check, so an invalid response still reaches the
            // notifier; the check below only adds a debug log of the headers.
            notifier.onResponsePrepared(mRequest, mResponse);

            if (mResponse.isInvalidResponse()) {
                String headers = NxConnectionUtils.convertToJson(httpResponse.getAllHeaders()).toString();
                LogTimber.tag("SmartForward").d("Response headers: %s", headers);
            }

        } catch (NxHttpResponseException e) {
            // httpResponse is set here, because this block is reached only after execute returned
            // normally.
            NxStatusLine status = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === SmartForward response === \n" + status);
            switch(status.getStatusCode()) {
            // Status 403 and status 449 lead to the same ProvisionPolicyException carrying the
            // reason phrase; any other status rethrows the original exception unchanged.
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
