/*
 * Builds and runs one Sync exchange. The constructor encodes the given sync element into a
 * RequestSync and logs it. makeupResponse, called from the inherited sendCommand, notifies the
 * CommandNotifier, executes the request through the HTTP client and parses the reply into a
 * ResponseSync, using the class element and the requested body type and size captured at
 * construction. Encoding and URI failures surface as EASClientException. HTTP error statuses are
 * logged with their headers and mapped to provision or redirect exceptions where the status code
 * calls for it. The request's WBXML resources are released once response parsing finishes,
 * whatever its outcome.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequestWithWbXmlBody;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSync;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSync;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxConnectionUtils;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandSync extends EASCommandBase<RequestSync, ResponseSync> {
    /**
     * Timeout passed to mClient.execute; the constructor replaces the -1 default with
     * RequestSync.COMMAND's timeout.
     */
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    /**
     * These three are kept only to be passed on to ResponseSync; with the short constructor,
     * mRequestedBodyType is null and mRequestedBodySize is -1.
     */
    private final ClassElement mKlass;
    private final String mRequestedBodyType;
    private final int mRequestedBodySize;

    public CommandSync(IHttpClient client, FileManager fileManager, SyncElement airSyncSync, ClassElement klass, boolean syncClassInternal, String bodyType, int bodySize)
            throws EASClientException, EASVersionException, IOException {
        super(client, fileManager);

        try {
            mKlass = klass;
            mRequestedBodyType = bodyType;
            mRequestedBodySize = bodySize;
            mTimeout = RequestSync.COMMAND.timeout();
            mRequest = new RequestSync(mClient, fileManager, airSyncSync, syncClassInternal);

            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Only encoding failures dump the source sync element to the protocol log, so the
            // element that could not be encoded can be inspected; URI failures are wrapped without
            // logging.
            final StringBuilder sb = new StringBuilder();
            sb.append(" === Sync request === \n");
            sb.append(airSyncSync);
            LogTimber.protocolLog(6, sb.toString());
            throw new EASClientException(e);
        }
    }

    public CommandSync(IHttpClient client, FileManager fileManager, SyncElement airSyncSync, ClassElement klass)
            throws EASClientException, EASVersionException, IOException {
        // Delegates with syncClassInternal false, no body type and a body size of -1.
        this(client, fileManager, airSyncSync, klass, false, null, -1);
    }

    @Override
    protected void makeupResponse(final CommandNotifier notifier) throws ProvisionPolicyException,
            EASClientException, EWSClientException, IOException {
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);

        NxConnectionResponseBase response = null;
        try {
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }
        try {
            mResponse = new ResponseSync(getFileManager(), response, mKlass, mRequestedBodyType,
                    mRequestedBodySize);

            LogTimber.protocolLog(3, mResponse);

            // A reply that parses but reports a provisioning error becomes a
            // ProvisionPolicyException before listeners hear of it, so onResponsePrepared fires
            // only for replies without that error.
            if (((ResponseSync) mResponse).isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e, e.getErrorType());
        } catch (NxHttpResponseException e) {
            // Reached only after execute returned normally; the status line and all headers, as
            // JSON, are logged before the status code decides what is thrown.
            final NxStatusLine statusLine = response.getStatusLine();

            final StringBuilder sb = new StringBuilder();
            sb.append(" === Sync response === \n");
            sb.append(statusLine);
            LogTimber.protocolLog(6, sb.toString());
            LogTimber.tag("Sync").w("%s", statusLine.toString());

            String json = NxConnectionUtils.convertToJson(response.getAllHeaders()).toString();
            LogTimber.tag("Sync").w("Response headers: %s", json);

            // 403 and 449 both become ProvisionPolicyException carrying the reason phrase. 451
            // becomes a RedirectException whose host is read from the response. Any other status
            // rethrows the original NxHttpResponseException.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                case 451:
                    throw new Exceptions.RedirectException(
                            e, Exceptions.RedirectException.checkMicrosoftRedirectHost(response));
                default:
                    throw e;
            }
        } finally {
            // Runs after a successful parse and after every exception raised while parsing,
            // releasing the request body's resources.
            if (mRequest != null) {
                ((EASRequestWithWbXmlBody) mRequest).cleanup();
            }
        }
    }
}
