/*
 * Runs an ActiveSync Find request and parses the reply into ResponseFind. The constructor loads
 * the timeouts and builds the request. makeupResponse then sends it, notifying the notifier before
 * and after execution. A provisioning problem raises ProvisionPolicyException, whether the parsed
 * reply flags it or the server returns HTTP 403 or 449. Parse failures become EASClientException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestFind;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseFind;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Find.FindElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * HTTP で Find ポストを ActiveSync プロトコルにより行うクラス。
 */
public final class CommandFind extends EASCommandBase<RequestFind, ResponseFind> {
    /**
     * Timeout for mClient.execute, set from RequestFind.COMMAND in the constructor.
     */
    private int mTimeout = -1;
    /**
     * Disconnect timeout passed to the notifier callbacks only.
     */
    private int mDisconnetTimeout = -1;

    /**
     * Both request-building failures become EASClientException; a WBXML failure also logs the find
     * element at warn level.
     */
    public CommandFind(IHttpClient client, FileManager manager, FindElement find)
            throws EASClientException, EASVersionException, IOException
    {
        super(client, manager);

        try {
            mTimeout = RequestFind.COMMAND.timeout();
            mDisconnetTimeout = RequestFind.COMMAND.disconnectTimeout();
            mRequest = new RequestFind(mClient, manager, find);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.WARN, " === Find request === \n" + find);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException
    {
        notifier.onRequestPrepared(mRequest, mDisconnetTimeout);

        NxConnectionResponseBase response = null;
        try {
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // Called in finally so the notifier is told about the attempt even when execute
            // throws; response is then null.
            notifier.onRequestExecuted(mRequest, response, mDisconnetTimeout);
        }

        try {
            mResponse = new ResponseFind(getFileManager(), response);
            LogTimber.protocolLog(Log.DEBUG, "=== Find response === \n" + mResponse);

            // A reply that parses but reports a provisioning error is handled like HTTP 403 or
            // 449, and it is thrown before onResponsePrepared, so the notifier never receives that
            // response.
            if ( ((ResponseFind)mResponse).isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {

            NxStatusLine statusLine = response.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === Find response === \n" + statusLine);

            // Status 403 or 449 becomes ProvisionPolicyException with the reason phrase; any other
            // status, such as 500, rethrows e.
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
