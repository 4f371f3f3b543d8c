/*
 * Sends an HTTP OPTIONS request, with no URI or extra strings of its own, and parses the reply
 * into ResponseOptions. After either a normal or an error reply, a redirect location recorded by
 * the HTTP client turns the outcome into a RedirectException. That location is checked against the
 * Autodiscover host rule on success and the Microsoft host rule on error. Without a recorded
 * redirect, status 449 becomes ProvisionPolicyException and 451 becomes a RedirectException built
 * from the response.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestOptions;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseOptions;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.http.NxConnectionUtils;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;
import java.net.URI;

/**
 * OPTIONS command
 * create request and response object for OPTIONS
 */
public final class CommandOptions extends EASCommandBase<RequestOptions, ResponseOptions> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * Set from the client whenever a redirect is raised, so it holds the last location seen.
     */
    private String mRedirectLocation = null;

    /**
     * Constructor
     *
     * @param client     HttpClient object
     */
    public CommandOptions(
            IHttpClient client,
            FileManager parser)
            throws EASClientException, IOException, EASVersionException {
        super(client, parser);
        try {
            mTimeout = RequestOptions.COMMAND.timeout();
            mDisconnTimeout = RequestOptions.COMMAND.disconnectTimeout();
            // The URI and both strings are passed as null; the casts select the matching
            // constructor overload.
            mRequest = new RequestOptions(mClient, (URI) null, (String) null, (String) null);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (Exception e) {
            LogTimber.tag("OPTIONS").wtf(e, "unexpected\n");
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
            notifier.onRequestExecuted(mRequest, responseBase, mDisconnTimeout);
        }
        try {
            mResponse = new ResponseOptions(getFileManager(), responseBase);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
            // The redirect check runs after onResponsePrepared, so the notifier sees the response
            // even when a redirect is then thrown, wrapped as a 301 error.
            if (mClient.getRedirectLocation() != null) {
                mRedirectLocation = mClient.getRedirectLocation();
                throw new Exceptions.RedirectException(new NxHttpResponseException(301,
                        "HTTP redirect to the Autodiscover"), Exceptions.RedirectException
                        .checkAutodiscoverRedirectHost(mRedirectLocation));
            }
        } catch (NxHttpResponseException e) {
            NxStatusLine statusLine = responseBase.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === OPTIONS response === \n" + statusLine);

            // All response headers are logged as JSON before the status is examined.
            String jsonHeaders = NxConnectionUtils.convertToJson(responseBase.getAllHeaders()).toString();
            LogTimber.tag("OPTIONS").d("Response headers: %s", jsonHeaders);

            // A redirect recorded by the client takes precedence over the status code, so a 451
            // with such a location still takes this branch.
            if (mClient.getRedirectLocation() != null) {
                mRedirectLocation = mClient.getRedirectLocation();
                throw new Exceptions.RedirectException(e,
                        Exceptions.RedirectException.checkMicrosoftRedirectHost(mRedirectLocation));
            }

            switch (statusLine.getStatusCode()) {
                // Only 449 is a provisioning error for OPTIONS; 403 falls through and rethrows
                // like any other status.
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());

                case 451:
                    String location = Exceptions.RedirectException.checkMicrosoftRedirectHost(responseBase);
                    throw new Exceptions.RedirectException(e, location);
            }

            throw e;
        }
    }
}
