/*
 * Posts an Autodiscover request and parses the reply into ResponseAutodiscover, using the same
 * notifier sequence as the other commands: request prepared, request executed, response prepared.
 * After a reply, whether it parses or fails with an HTTP error, the client's redirect location is
 * checked. When a location is set, it is stored in mRedirectLocation and a RedirectException is
 * thrown. getRedirectLocation exposes that stored value. XML parse errors become
 * EASClientException, and any other HTTP error is rethrown unchanged.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestAutodiscover;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseAutodiscover;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.XmlException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AutoDiscover.AutoDiscoverElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * HTTP で Autodiscover ポストを ActiveSync プロトコルにより行うクラス。
 */
public final class CommandAutodiscover extends EASCommandBase<RequestAutodiscover, ResponseAutodiscover> {

    /**
     * Redirect target copied from the client; it stays null unless makeupResponse finds a redirect
     * location.
     */
    private String mRedirectLocation = null;
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;

    /**
     * Only UnsupportedEncodingException from building the request is caught here; the autodiscover
     * element is logged at error level and the exception is rethrown as EASClientException.
     */
    public CommandAutodiscover(IHttpClient client, FileManager manager, AutoDiscoverElement autodiscover)
            throws EASClientException, EASVersionException, IOException
    {
        super(client, manager);

        try {
            mTimeout = RequestAutodiscover.COMMAND.timeout();
            mDisconnTimeout = RequestAutodiscover.COMMAND.disconnectTimeout();
            mRequest = new RequestAutodiscover(mClient, autodiscover);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (UnsupportedEncodingException e) {
            LogTimber.protocolLog(Log.ERROR, " === Autodiscover request === \n" + autodiscover);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws ProvisionPolicyException, EASClientException, EWSClientException, IOException
    {
        // The notifier receives the disconnect timeout, while execute below receives mTimeout.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);

        NxConnectionResponseBase response = null;
        try {
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // Runs even if execute throws, so on a transport failure the notifier sees a null
            // response.
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseAutodiscover(getFileManager(), response);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            // The notifier gets the parsed response before the redirect check, so listeners see it
            // even when a RedirectException follows.
            notifier.onResponsePrepared(mRequest, mResponse);

            String autodiscoverUrl = mClient.getRedirectLocation();
            if (autodiscoverUrl != null) {
                mRedirectLocation = mClient.getRedirectLocation();
                // A redirect after a successful parse is reported as a synthetic HTTP 301 error
                // inside RedirectException, together with the result of
                // checkAutodiscoverRedirectHost on the stored location.
                throw new Exceptions.RedirectException(new NxHttpResponseException(301, "HTTP redirect to the Autodiscover"),
                        Exceptions.RedirectException.checkAutodiscoverRedirectHost(mRedirectLocation));
            }
        } catch (XmlException e) {
            throw new EASClientException(e);

        } catch (NxHttpResponseException e) {

            NxStatusLine statusLine = response.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, " === Autodiscover response === \n" + statusLine);

            // The redirect check comes before the status switch, so a failed reply that carries a
            // redirect location becomes a RedirectException wrapping the original error.
            String autodiscoverUrl = mClient.getRedirectLocation();
            if (autodiscoverUrl != null) {
                mRedirectLocation = mClient.getRedirectLocation();
                throw new Exceptions.RedirectException(e, Exceptions.RedirectException.checkAutodiscoverRedirectHost(mRedirectLocation));
            }

            // With only a default branch, every status, for example 500, rethrows the original
            // exception.
            switch (statusLine.getStatusCode()) {

                default:
                    // no known http status so throw what we got.
                    throw e;
            }
        }
    }

    public String getRedirectLocation() {
        return mRedirectLocation;
    }

}
