/*
 * Sends a Notify request and turns the reply into a ResponseNotify. The constructor builds the
 * request with default timeouts; makeupResponse then announces it, executes it, reports the result
 * and parses the reply. Provisioning problems are raised as ProvisionPolicyException, whether the
 * parsed response flags them or HTTP returns 449 or 403. Encoding and URI failures are raised as
 * EASClientException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestNotify;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseNotify;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Notify.NotifyElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * Notify command
 * Creates request and response objects related to Notify and performs interaction
 */
public final class CommandNotify extends EASCommandBase<RequestNotify, ResponseNotify> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;

    /**
     * Constructor
     */
    public CommandNotify(
            IHttpClient httpClient,
            FileManager parser,
            NotifyElement element)
            throws EASClientException, EASVersionException, IOException {
        super(httpClient, parser);
        try {
            // Neither timeout can be set by the caller; both are the Notify command defaults.
            mTimeout = RequestNotify.COMMAND.timeout();
            mDisconnTimeout = RequestNotify.COMMAND.disconnectTimeout();
            mRequest = new RequestNotify(mClient, parser, element);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the element before wrapping the exception, since it is the WBXML encoding of
            // this element that failed.
            LogTimber.protocolLog(Log.ERROR, " === Notify request === \n" + element);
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
            // Called in finally, so the notifier always learns the outcome. responseBase is still
            // null here when execute threw.
            notifier.onRequestExecuted(mRequest, responseBase, mDisconnTimeout);
        }
        try {
            mResponse = new ResponseNotify(getFileManager(), responseBase);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            // Checked before onResponsePrepared, so a response flagged as a provisioning error
            // never reaches the notifier's prepared callback.
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            NxStatusLine statusLine = responseBase.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === Notify response === \n" + statusLine);
            // The case order has no effect: both 449 and 403 map to ProvisionPolicyException with
            // the server's reason phrase, and every other status rethrows e.
            switch (statusLine.getStatusCode()) {
                case 449:
                case 403:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
            }
            throw e;
        }
    }
}
