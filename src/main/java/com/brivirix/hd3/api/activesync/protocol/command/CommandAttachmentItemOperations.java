/*
 * Sends an ActiveSync ItemOperations request for an attachment and parses the reply into a
 * ResponseAttachmentItemOperations, which receives the attachment folder and a FileManager
 * callback. The constructor reads the command's timeouts and builds the request, so makeupResponse
 * has a request to send. makeupResponse notifies the notifier before the HTTP call and again after
 * it, parses the reply, and then passes the parsed response to the notifier. WBXML parse failures
 * become EASClientException, and HTTP errors are mapped by status code.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFileItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseAttachmentItemOperations;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * HTTP で AttachmentItem ポストを ActiveSync プロトコルにより行うクラス。
 */
public class CommandAttachmentItemOperations extends EASCommandBase<RequestFileItemOperations, ResponseAttachmentItemOperations> {

    /**
     * Folder path stored at construction and handed unchanged to the response parser in
     * makeupResponse.
     */
    private String mAttachmentFolder;
    /**
     * Timeout given to mClient.execute; the -1 start value is replaced in the constructor by the
     * command's own timeout.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout passed only to the notifier callbacks, never to execute.
     */
    private int mDisconnTimeout = -1;
    private FileManager.IAttachmentResponse mIAttachmentResponse;

    /**
     * URI and WBXML failures while building the request are both rethrown as EASClientException,
     * so callers handle a single client error type; for a WBXML failure the fetch element is
     * logged first.
     */
    public CommandAttachmentItemOperations(IHttpClient client, FileManager manager, ItemOperationsElement fetch, String attachmentFolder, String longId,
                                           FileManager.IAttachmentResponse iAttachmentResponse)
            throws EASClientException, EASVersionException, IOException
    {
        super(client, manager);
        mAttachmentFolder = attachmentFolder;
        mTimeout = RequestFileItemOperations.COMMAND.timeout();
        mDisconnTimeout = RequestFileItemOperations.COMMAND.disconnectTimeout();
        mIAttachmentResponse = iAttachmentResponse;

        try {
            mRequest = new RequestFileItemOperations(mClient, manager, fetch, longId);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.WARN, "=== ItemOperations request ===" + fetch);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException
    {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);

        NxConnectionResponseBase response = null;
        try {
            // The finally block makes onRequestExecuted run even when execute throws, and in that
            // case the notifier receives a null response.
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseAttachmentItemOperations(getFileManager(), mAttachmentFolder, response, mIAttachmentResponse);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            // This handler runs only after execute has returned, so response holds the reply whose
            // parsing raised the HTTP error.
            NxStatusLine statusLine = response.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === ItemOperations response === \n" + statusLine);

            switch (statusLine.getStatusCode()) {

                // HTTP 403 or 449 becomes ProvisionPolicyException so the caller can provision
                // again; any other status rethrows the original exception.
                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    // no known http status so throw what we got.
                    throw e;
            }
        }
    }
}
