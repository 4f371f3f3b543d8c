/*
 * Sends a MoveItems request and parses the reply. The constructor encodes the MoveItemsElement
 * using the command's default timeouts, and makeupResponse runs the request between notifier
 * callbacks and builds a ResponseMoveItems. A provisioning error is detected in two ways, from a
 * flag on the parsed response or from HTTP status 403 or 449, and both end as
 * ProvisionPolicyException. WBXML failures become EASClientException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestMoveItems;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMoveItems;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * MoveItems command
 * Creates request and response objects related to MoveItems and performs interaction
 */
public final class CommandMoveItems extends EASCommandBase<RequestMoveItems, ResponseMoveItems> {
    /**
     * Timeout passed to execute. Both this field and mDisconnTimeout come only from
     * RequestMoveItems.COMMAND.
     */
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;

    /**
     * Constructor
     */
    public CommandMoveItems(
            IHttpClient httpClient,
            FileManager parser,
            MoveItemsElement element)
            throws EASClientException, EASVersionException, IOException {
        super(httpClient, parser);
        try {
            mTimeout = RequestMoveItems.COMMAND.timeout();
            mDisconnTimeout = RequestMoveItems.COMMAND.disconnectTimeout();
            // URI or WBXML failures while building the request are rethrown as EASClientException;
            // only the WBXML path logs the element.
            mRequest = new RequestMoveItems(mClient, parser, element);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.ERROR, " === MoveItems request === \n" + element);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase responseBase = null;
        try {
            responseBase = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // Runs whether or not execute succeeds, so the notifier is told even when execute
            // throws, and then it gets a null response.
            notifier.onRequestExecuted(mRequest, responseBase, mDisconnTimeout);
        }
        try {
            mResponse = new ResponseMoveItems(getFileManager(), responseBase);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            // A reply that parses but reports a provisioning error throws here, so
            // onResponsePrepared is skipped for it.
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            // Reached only after execute returned, so the status line comes from an actual reply.
            // 403 and 449 become ProvisionPolicyException, and anything else rethrows.
            NxStatusLine statusLine = responseBase.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === MoveItems response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
            }

            throw e;
        }
    }
}
