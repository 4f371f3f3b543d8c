/*
 * Sends an ActiveSync FolderSync request and parses the reply into ResponseFolderSync. The
 * constructor reads the timeouts and builds the request. makeupResponse brackets execution with
 * notifier calls and then parses the reply. HTTP 403 or 449, or a provisioning error flagged in
 * the reply, raises ProvisionPolicyException. HTTP 451 raises a RedirectException whose host comes
 * from checkMicrosoftRedirectHost applied to the response.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFolderSync;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFolderSync;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * HTTP で FolderSync ポストを ActiveSync プロトコルにより行うクラス。
 */
public final class CommandFolderSync extends EASCommandBase<RequestFolderSync, ResponseFolderSync> {

    /**
     * Backs getRedirectHost; makeupResponse never assigns it, so a 451 redirect host is carried
     * only by the thrown RedirectException.
     */
    private String mRedirectHost = null;
    /**
     * Execution timeout, replaced in the constructor with RequestFolderSync.COMMAND's value.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout given to the notifier callbacks.
     */
    private int mDisconnTimeout = -1;

    /**
     * URI and WBXML failures become EASClientException; a WBXML failure first logs the folderSync
     * element at error level.
     */
    public CommandFolderSync(IHttpClient client, FileManager manager, FolderSyncElement folderSync)
            throws EASClientException, EASVersionException, IOException
    {
        super(client, manager);

        try {
            mTimeout = RequestFolderSync.COMMAND.timeout();
            mDisconnTimeout = RequestFolderSync.COMMAND.disconnectTimeout();
            mRequest = new RequestFolderSync(mClient, manager, folderSync);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.ERROR, " === FolderSync request === \n" + folderSync);
            throw new EASClientException(e);
        }
    }

    public String getRedirectHost() {
        return mRedirectHost;
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException
    {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);

        NxConnectionResponseBase response = null;
        try {
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // The finally block runs even when execute throws, so the notifier then receives a
            // null response.
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseFolderSync(getFileManager(), response);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            // The provisioning check runs before onResponsePrepared, so the notifier does not
            // receive a response flagged with a provisioning error.
            if ( ((ResponseFolderSync)mResponse).isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {

            // This handler runs only after execute returned, so response is the reply that failed
            // to parse.
            NxStatusLine statusLine = response.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === FolderSync response === \n" + statusLine);

            switch (statusLine.getStatusCode()) {

                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                // A 451 status is turned into RedirectException, with the redirect host taken from
                // the failed response by checkMicrosoftRedirectHost; for example, 451 raises
                // RedirectException, while 500 falls to the default branch and rethrows e.
                case 451:
                    throw new Exceptions.RedirectException(e, Exceptions.RedirectException.checkMicrosoftRedirectHost(response));
                default:
                    // no known http status so throw what we got.
                    throw e;
            }
        }
    }
}
