/*
 * Runs one ActiveSync Search exchange. The constructor encodes a SearchElement into the request
 * and keeps a separate NameElement, and makeupResponse executes the request and parses the reply
 * with that name. A provision-error status in the body, or HTTP 403 or 449, raises
 * ProvisionPolicyException, and any other HTTP failure is rethrown. The notifier sees the prepared
 * request, the executed request, and then the parsed response, but only on success.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSearch;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSearch;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Search.NameElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.SearchElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandSearch extends EASCommandBase<RequestSearch, ResponseSearch> {
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * This is set once in the constructor and passed unchanged to ResponseSearch when the reply is
     * parsed. It plays no part in building the request.
     */
    private final NameElement mReqName;

    public CommandSearch(
            IHttpClient httpClient,
            FileManager fileManager,
            SearchElement search, NameElement name) throws EASClientException, EASVersionException, IOException {
        super(httpClient, fileManager);

        try {
            mReqName = name;
            mTimeout = RequestSearch.COMMAND.timeout();
            // The disconnect timeout is only forwarded to notifier callbacks, while mTimeout
            // bounds the HTTP call.
            mDisconnTimeout = RequestSearch.COMMAND.disconnectTimeout();
            mRequest = new RequestSearch(mClient, fileManager, search);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The search element is logged before wrapping, so encoding failures can be traced to
            // the query that caused them.
            LogTimber.protocolLog(6, " === Search request === \n" + search);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        NxConnectionResponseBase httpResponse = null;

        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            // This is in finally so the notifier is told even when execute throws, with
            // httpResponse still null.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            // 0. Make response object
            mResponse = new ResponseSearch(getFileManager(), httpResponse, mReqName);
            LogTimber.protocolLog(3, mResponse);
            // 1. Check status
            if (mResponse.isProvisionError()) {
                // A provision error found in the body stops here, before the notifier receives the
                // response.
                throw new ProvisionPolicyException("Provision exception occurred.");
            } else {
                notifier.onResponsePrepared(mRequest, mResponse);
            }
        } catch (WbxmlException e) {
            // Parse failures are wrapped without their WBXML error type.
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            final NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === Search response === \n" + statusLine);

            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    // The message is the reason phrase only, unlike CommandProvision, which
                    // appends the code.
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());

                default:
                    throw e;
            }
        }
    }
}
