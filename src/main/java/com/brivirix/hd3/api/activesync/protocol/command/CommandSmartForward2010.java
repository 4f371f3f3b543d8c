/*
 * Sends a SmartForward built from a SmartForwardElement plus two files, and parses the reply into
 * a ResponseSmartForward2010. Setup matches the older SmartForward command: the caller may
 * override the disconnect timeout, and a flag chooses the write timeout. Request building can also
 * fail on WBXML encoding. After the send, a provisioning error found inside a parsed response is
 * raised as ProvisionPolicyException before the notifier receives the response. HTTP 403 and 449
 * map to the same exception.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSmartForward2010;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSmartForward2010;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxConnectionParams;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ComposeMail.SmartForwardElement;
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

public final class CommandSmartForward2010 extends EASCommandBase<RequestSmartForward2010, ResponseSmartForward2010> {

    /**
     * Read timeout given to execute. The constructor always sets it or throws, so -1 never reaches
     * makeupResponse.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout handed only to the notifier callbacks.
     */
    private int mDisconnTimeout = -1;

    /**
     * Holds the write timeout chosen in the constructor and is passed with each execute call.
     */
    private NxHttpParams mParams = null;

    /**
     * for Exchange 2010 or later version
     * @param client
     * @param fManager
     * @param smartForward
     * @param file
     * @param messageFile
     * @param connDisconnTimeout
     * @param writeTimeoutEnable
     * @throws EASClientException
     * @throws EASVersionException
     * @throws IOException
     */
    public CommandSmartForward2010(IHttpClient client, FileManager fManager, SmartForwardElement smartForward,
            IFile file, IFile messageFile, int connDisconnTimeout, boolean writeTimeoutEnable)
        throws EASClientException, EASVersionException, IOException {

        super(client, fManager);

        try {
            // Non-positive values such as 0 fall back to RequestSmartForward2010's default
            // disconnect timeout; positive values are kept.
            if (connDisconnTimeout <= 0) {
                mDisconnTimeout = RequestSmartForward2010.COMMAND.disconnectTimeout();
            } else {
                mDisconnTimeout = connDisconnTimeout;
            }

            // set write timeout.
            mParams = new NxHttpParams();
            // true stores the fixed write timeout 120000; false stores 0.
            if (writeTimeoutEnable) {
                NxConnectionParams.setWriteTimeout(mParams, 120000);
            } else {
                NxConnectionParams.setWriteTimeout(mParams, 0);
            }

            // connection timeout
            mTimeout = RequestSmartForward2010.COMMAND.timeout();

            // Encoding the element can throw WbxmlException, which is handled below.
            mRequest = new RequestSmartForward2010(mClient, smartForward, file, messageFile);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException (e);
        } catch (WbxmlException e) {
            // The element is logged before wrapping, so the content that failed to encode can be
            // found in the protocol log.
            LogTimber.protocolLog(3, " === SmartForward (2010 and later)request === \n" + smartForward);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        // Like the other commands here, the notifier gets the disconnect timeout.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase httpResponse = null;

        try {
            // The request goes out with the read timeout and the write-timeout parameters, not
            // with the disconnect timeout.
            httpResponse = mClient.execute(mRequest, mTimeout, mParams);
        } finally {
            // Called whether or not execute succeeded; on failure the notifier receives a null
            // response.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseSmartForward2010(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);

            // A provisioning error reported inside an otherwise parsed reply becomes
            // ProvisionPolicyException here. It is thrown before onResponsePrepared, so the
            // notifier never receives such a response.
            if (((ResponseSmartForward2010)mResponse).isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);

        } catch (NxHttpResponseException e) {
            // Safe to dereference, because reaching this block means execute returned a response.
            NxStatusLine status = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, "=== SmartForward (2010 and later) response === \n" + status);
            switch(status.getStatusCode()) {
                // 403 and 449 both become ProvisionPolicyException with the server's reason
                // phrase; other statuses rethrow the original error.
                case 403:
                    throw new ProvisionPolicyException(status.getReasonPhrase());
                case 449:
                    throw new ProvisionPolicyException(status.getReasonPhrase());
                default:
                    throw e;
            }
        } catch (WbxmlException e) {
            // Parse failures keep their error type on the wrapped exception; the constructor's
            // wrap does not pass one.
            throw new EASClientException(e, e.getErrorType());
        }
    }
}
