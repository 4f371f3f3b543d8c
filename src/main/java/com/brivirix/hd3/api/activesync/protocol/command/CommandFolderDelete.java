/*
 * Sends an ActiveSync FolderDelete request and turns the reply into ResponseFolderDelete. The
 * constructor resolves the timeouts and builds the request from the delete element. makeupResponse
 * notifies the notifier, executes the request, notifies again whether or not execution succeeded,
 * and parses the reply. A provisioning error in the parsed reply, or HTTP 403 or 449, raises
 * ProvisionPolicyException. Other HTTP errors are rethrown as they are.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFolderDelete;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderDelete;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderDeleteElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * HTTP で FolderDelete ポストを ActiveSync プロトコルにより行うクラス。
 */
public final class CommandFolderDelete extends EASCommandBase<RequestFolderDelete, ResponseFolderDelete> {

    /**
     * Timeout applied to mClient.execute; it is set from RequestFolderDelete.COMMAND during
     * construction.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout passed to the notifier callbacks, not to the HTTP call.
     */
    private int mDisconnTimeout = -1;

    /**
     * A WBXML encoding failure logs the delete element at error level before it is wrapped as
     * EASClientException; a URI failure is wrapped without logging.
     */
    public CommandFolderDelete(IHttpClient client, FileManager manager, FolderDeleteElement delete)
            throws EASClientException, EASVersionException, IOException
    {
        super(client, manager);

        try {
            mTimeout = RequestFolderDelete.COMMAND.timeout();
            mDisconnTimeout = RequestFolderDelete.COMMAND.disconnectTimeout();
            mRequest = new RequestFolderDelete(mClient, manager, delete);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.ERROR, " === FolderDelete request === \n" + delete);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException
    {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);

        NxConnectionResponseBase response = null;
        try {
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // The finally block keeps the prepared and executed notifications paired, even when
            // execute throws and response is still null.
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseFolderDelete(getFileManager(), response);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            // A parsed reply that signals a provisioning error is thrown as
            // ProvisionPolicyException before the notifier sees the response.
            if ( ((ResponseFolderDelete)mResponse).isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {

            NxStatusLine statusLine = response.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === FolderDelete response === \n" + statusLine);

            // 403 and 449 both map to ProvisionPolicyException with the reason phrase; a status
            // such as 500 rethrows e unchanged.
            switch (statusLine.getStatusCode()) {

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
