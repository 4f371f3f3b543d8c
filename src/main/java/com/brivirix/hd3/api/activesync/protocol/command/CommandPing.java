/*
 * Sends an EAS Ping carrying a PingElement for one mailbox and parses the reply into ResponsePing.
 * The constructor stretches a positive caller timeout by a fixed delay for the HTTP call, and by
 * twice that delay for the disconnect timeout reported to the notifier. Non-positive timeouts are
 * left unchanged. In makeupResponse, WBXML failures become EASClientException, status 451 becomes
 * a RedirectException, and other HTTP errors are rethrown.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestPing;
import com.brivirix.hd3.api.activesync.protocol.response.ResponsePing;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxConnectionUtils;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.PingElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * Ping command
 * create request and response objects related to ping and perform communication with server
 */
public final class CommandPing extends EASCommandBase<RequestPing, ResponsePing> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * Extra allowance added on top of a positive caller timeout, in the same unit as that timeout.
     */
    private static final int PING_RESPONSE_DELAY = 90000;

    /**
     * Constructor
     */
    public CommandPing(
            IHttpClient httpClient,
            FileManager parser,
            long mailboxKey,
            PingElement element,
            int timeout)
            throws EASClientException, EASVersionException, IOException {
        super(httpClient, parser);

        // Non-positive timeouts get no allowance, so they pass through as given.
        int bonusDelay = timeout <= 0 ? 0 : PING_RESPONSE_DELAY;

        try {
            // For example, a timeout of 480000 gives mTimeout 570000 and mDisconnTimeout 660000,
            // while a timeout of 0 leaves both at 0.
            mTimeout = timeout + bonusDelay;
            mDisconnTimeout = timeout + (timeout <= 0 ? 0 : (bonusDelay * 2));

            // mailboxKey goes only into the request; the command itself does not keep it.
            mRequest = new RequestPing(mClient, parser, element, mailboxKey);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.ERROR, " === Ping request === \n" + element);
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
            // Runs even if execute throws, reporting a null response, and passes the stretched
            // disconnect timeout.
            notifier.onRequestExecuted(mRequest, responseBase, mDisconnTimeout);
        }
        try {
            mResponse = new ResponsePing(getFileManager(), responseBase);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            NxStatusLine statusLine = responseBase.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === Ping response === \n" + statusLine);

            String jsonHeaders = NxConnectionUtils.convertToJson(responseBase.getAllHeaders()).toString();
            LogTimber.tag("Ping").d("Response headers: %s", jsonHeaders);

            // Ping maps no status to ProvisionPolicyException. Only 451 is handled, with the
            // redirect location read from the response, and every other status rethrows.
            switch (statusLine.getStatusCode()) {
                case 451:
                    String location = Exceptions.RedirectException.checkMicrosoftRedirectHost(responseBase);
                    throw new Exceptions.RedirectException(e, location);
            }

            throw e;
        }
    }
}
