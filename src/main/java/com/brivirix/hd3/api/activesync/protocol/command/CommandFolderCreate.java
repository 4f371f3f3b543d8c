/*
 * Sends an ActiveSync FolderCreate request and parses the reply into ResponseFolderCreate. The
 * constructor reads the timeouts and encodes the create element into the request. makeupResponse
 * must run after construction: it notifies, executes, notifies again, and then parses. A
 * provisioning error flagged in the parsed reply, or an HTTP 403 or 449, becomes
 * ProvisionPolicyException. Encoding and parse failures are wrapped as EASClientException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFolderCreate;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderCreate;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderCreateElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * HTTP で FolderCreate ポストを ActiveSync プロトコルにより行うクラス。
 */
public final class CommandFolderCreate extends EASCommandBase<RequestFolderCreate, ResponseFolderCreate> {

    /**
     * Timeout for the HTTP execute call, replaced in the constructor with the command's configured
     * value.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout reported to the notifier around the request.
     */
    private int mDisconnTimeout = -1;

    /**
     * SetURIException and WbxmlException are both converted to EASClientException; only the WBXML
     * case logs the create element, at warn level.
     */
    public CommandFolderCreate(IHttpClient client, FileManager manager, FolderCreateElement create)
            throws EASClientException, EASVersionException, IOException
    {
        super(client, manager);

        try {
            mTimeout = RequestFolderCreate.COMMAND.timeout();
            mDisconnTimeout = RequestFolderCreate.COMMAND.disconnectTimeout();
            mRequest = new RequestFolderCreate(mClient, manager, create);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.WARN, " === FolderCreate request === \n" + create);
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
            // The finally block notifies the notifier even on a failed execute, passing a null
            // response in that case.
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseFolderCreate(getFileManager(), response);
            LogTimber.protocolLog(Log.DEBUG, "=== FolderCreate response === \n" + mResponse);
            // The provisioning check comes before onResponsePrepared, so a flagged response is
            // never delivered to the notifier.
            if ( ((ResponseFolderCreate)mResponse).isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            // This point is reached only after execute returned, so response refers to the reply
            // that failed.
            NxStatusLine statusLine = response.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === FolderCreate response === \n" + statusLine);

            // For example, 449 maps to ProvisionPolicyException with the server's reason phrase,
            // while 404 rethrows the original HTTP exception.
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
