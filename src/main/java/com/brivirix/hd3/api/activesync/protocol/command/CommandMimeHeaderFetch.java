/*
 * Fetches a message's MIME header through an ItemOperations request. The constructor builds the
 * request from an element and a long id, and keeps a target file and a size limit. makeupResponse
 * executes the request and hands the raw reply, the file and the limit to ResponseMimeHeaderFetch.
 * Notifier callbacks bracket execution and parsing, WBXML and URI errors become
 * EASClientException, and HTTP 403 or 449 become ProvisionPolicyException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMimeHeaderFetch;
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
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;

public class CommandMimeHeaderFetch extends EASCommandBase<RequestItemOperations, ResponseMimeHeaderFetch> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * File passed to the response parser along with the reply.
     */
    private final IFile mFile;
    /**
     * Size limit passed unchanged to the response parser; this class applies no check to it.
     */
    private final int mLimitedSize;

    public CommandMimeHeaderFetch(
            IHttpClient client,
            FileManager parser,
            ItemOperationsElement element,
            String longId,
            IFile file,
            int limitedTo)
            throws EASClientException, EASVersionException, IOException {
        super(client, parser);
        try {
            mLimitedSize = limitedTo;
            mTimeout = RequestItemOperations.COMMAND.timeout();
            mDisconnTimeout = RequestItemOperations.COMMAND.disconnectTimeout();
            mRequest = new RequestItemOperations(mClient, parser, element, longId);
            // Both catch blocks throw, so whenever construction completes the final mFile is
            // definitely assigned, even though it is set inside the try.
            mFile = file;
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.ERROR, " === ItemOperations request === \n" + element);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        // Unlike the caller-supplied limit, both timeouts come from the ItemOperations command
        // defaults. onRequestExecuted runs in finally, so the notifier sees a null response if
        // execute throws.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase responseBase = null;
        try {
            responseBase = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, responseBase, mDisconnTimeout);
        }
        try {
            // onResponsePrepared is called only after parsing succeeds.
            mResponse = new ResponseMimeHeaderFetch(getFileManager(), responseBase, mFile, mLimitedSize);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            NxStatusLine statusLine = responseBase.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === ItemOperations response === \n" + statusLine);
            // 403 and 449 map to a provisioning error, as in the other commands.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
            }
            // Any status other than 403 or 449 falls out of the switch, and the original exception
            // propagates.
            throw e;
        }
    }

}
