/*
 * Fetches an item through an ItemOperations request and parses the reply into a
 * ResponseSignedMimeItemOperations, which also receives the IFile given by the caller. Unlike the
 * send commands, both timeouts come only from the command defaults, and no HTTP parameter object
 * is built. The notifier sequence matches them: prepared, executed in all cases, response
 * prepared. Request or reply WBXML errors become EASClientException, and HTTP 403 or 449 becomes
 * ProvisionPolicyException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestItemOperations;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSignedMimeItemOperations;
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

public class CommandSmimeItemOperations extends EASCommandBase<RequestItemOperations, ResponseSignedMimeItemOperations> {

    /**
     * Passed to the response constructor in makeupResponse; the request does not use it.
     */
    private final IFile mFile;
    /**
     * Set from the command default in the constructor; no caller override exists.
     */
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;

    public CommandSmimeItemOperations(IHttpClient client, FileManager fManager, ItemOperationsElement element,
            String longId, IFile file) throws EASClientException, EASVersionException, IOException {

        super(client, fManager);

        try {
            // Both timeouts are fixed from RequestItemOperations.COMMAND, with no override from
            // the caller.
            mTimeout = RequestItemOperations.COMMAND.timeout();
            mDisconnTimeout = RequestItemOperations.COMMAND.disconnectTimeout();
            // Builds the request from the element and longId; encoding may throw WbxmlException.
            mRequest = new RequestItemOperations(mClient, fManager, element, longId);
            mFile = file;
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException (e);
        } catch (WbxmlException e) {
            // Logged at level 6, not the level 3 used by the send commands for the same kind of
            // failure.
            LogTimber.protocolLog(6, " === ItemOperations request === \n" + element);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {

        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase httpResponse = null;

        try {
            // Passes null where the send commands pass their parameter object, so this command
            // sets no write timeout of its own.
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            // The caller's file goes to the response together with the HTTP reply.
            mResponse = new ResponseSignedMimeItemOperations(getFileManager(), httpResponse, mFile);
            LogTimber.protocolLog(3, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            // Wrapped without an error type, unlike the 2010 send commands.
            throw new EASClientException (e);
        } catch (NxHttpResponseException e) {
            // httpResponse is set, because execute returned before parsing began.
            NxStatusLine status = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === ItemOperations response === \n" + status);
            switch(status.getStatusCode()) {
            // 403 and 449 become a provision failure, as in the send commands.
            case 403:
            case 449:
                throw new ProvisionPolicyException(status.getReasonPhrase());
            default:
                throw e;
            }
        }
    }
}
