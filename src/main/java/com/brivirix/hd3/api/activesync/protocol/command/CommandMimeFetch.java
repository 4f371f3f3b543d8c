/*
 * Runs one MIME fetch exchange. The constructor builds a RequestMimeFetch from a SyncElement and
 * fixes both timeouts. makeupResponse then sends the request, reports each stage to the
 * CommandNotifier, and parses the reply into a ResponseMimeFetch, which also receives the
 * EmlManager. WBXML and URI failures surface as EASClientException, and HTTP 403 or 449 become
 * ProvisionPolicyException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestMimeFetch;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMimeFetch;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

/**
 * Sync command
 * Creates request and response objects related to Sync and performs interaction
 */
public class CommandMimeFetch extends EASCommandBase<RequestMimeFetch, ResponseMimeFetch> {
    /**
     * Timeout handed to the HTTP client's execute call. It is always the command default, never
     * the constructor argument.
     */
    private int mTimeout = -1;
    /**
     * Timeout reported to the notifier before and after execution, and the only value the
     * constructor's timeout argument affects. For example, a timeout of 30000 gives 30000, while
     * -1 gives the command default.
     */
    private int mDisconnTimeout = -1;
    // MIME 파일을 저장해 놓는 용도로 사용됨.
    private final EmlManager mEmlManager;

    public CommandMimeFetch(
            IHttpClient httpClient,
            FileManager fileManager,
            EmlManager emlManager,
            SyncElement syncElement,
            int timeout)
            throws EASClientException, EASVersionException, IOException {
        super(httpClient, fileManager);
        mEmlManager = emlManager;
        try {
            // A negative timeout falls back to the command's default disconnect timeout
            if (timeout < 0) {
                mDisconnTimeout = RequestMimeFetch.COMMAND.disconnectTimeout();
            } else {
                mDisconnTimeout = timeout;
            }
            mTimeout = RequestMimeFetch.COMMAND.timeout();
            // Building the request can fail on URI setup or on WBXML encoding. Both failures are
            // rethrown as EASClientException, and only the WBXML case also logs the element that
            // failed to encode.
            mRequest = new RequestMimeFetch(mClient, fileManager, syncElement);
            LogTimber.protocolLog(Log.DEBUG, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            LogTimber.protocolLog(Log.ERROR, " === Sync request === \n" + syncElement);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        // The notifier hears of the request before it is sent, then of the result in the finally
        // block. onRequestExecuted therefore runs even when execute throws, and in that case it
        // receives a null response.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase responseBase = null;
        try {
            responseBase = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, responseBase, mDisconnTimeout);
        }
        try {
            // Reached only after execute has returned. Parsing may throw WbxmlException or
            // NxHttpResponseException, and the latter is sorted by status code below.
            mResponse = new ResponseMimeFetch(getFileManager(), mEmlManager, responseBase);
            LogTimber.protocolLog(Log.DEBUG, mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            NxStatusLine statusLine = responseBase.getStatusLine();
            LogTimber.protocolLog(Log.ERROR, "=== Sync response === \n" + statusLine);

            // 403 and 449 become ProvisionPolicyException carrying the reason phrase. Any other
            // status rethrows the original exception unchanged.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    throw e;
            }
        }
    }
}
