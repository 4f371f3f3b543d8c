/*
 * Sends a meeting response described by a MeetingResponseElement and parses what the server
 * returns. The constructor reads both timeouts from the request's COMMAND descriptor and encodes
 * the element into a RequestMeetingResponse. makeupResponse runs the request, builds a
 * ResponseMeetingResponse through the FileManager, and tells the CommandNotifier before and after
 * execution and once the response is ready. Provisioning failures, from the body or from HTTP 403
 * or 449, become ProvisionPolicyException, and WBXML failures become EASClientException.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestMeetingResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseMeetingResponse;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.MeetingResponseElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandMeetingResponse extends EASCommandBase<RequestMeetingResponse, ResponseMeetingResponse> {

    /**
     * Copied from COMMAND and used as the execute timeout; -1 remains only if construction fails
     * first.
     */
    private int mTimeout = -1;
    /**
     * Given to the notifier's prepared and executed callbacks rather than to the HTTP client.
     */
    private int mDisconnTimeout = -1;

    public CommandMeetingResponse(IHttpClient client, FileManager fileManager,
            MeetingResponseElement req)
            throws EASClientException, EASVersionException, IOException {
        // Has to run before the request is built, since RequestMeetingResponse is created from the
        // base-class mClient.
        super(client, fileManager);

        try {
            mTimeout = RequestMeetingResponse.COMMAND.timeout();
            mDisconnTimeout = RequestMeetingResponse.COMMAND.disconnectTimeout();
            mRequest = new RequestMeetingResponse(mClient, fileManager, req);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException ex) {
            throw new EASClientException(ex);
        } catch (WbxmlException ex) {
            // Logs the element that failed to encode, so the rejected meeting response can be seen
            // after the wrapped exception is thrown.
            LogTimber.protocolLog(6, " === MeetingResponse request === \n" + req);
            throw new EASClientException(ex);
        }
    }
    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws ProvisionPolicyException, EASClientException, EWSClientException, IOException {
        NxConnectionResponseBase httpResponse = null;

        // The finally block that follows guarantees onRequestExecuted after this call, even when
        // execute throws and httpResponse is still null.
        notifier.onRequestPrepared(mRequest, mDisconnTimeout);
        try {
            httpResponse = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            mResponse = new ResponseMeetingResponse(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // Raised before onResponsePrepared, so a reply flagged for provisioning never reaches
            // the notifier as a finished response.
            if (mResponse.isProvisionError()) {
                throw new ProvisionPolicyException("Provision exception occurred.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (NxHttpResponseException httpex) {
            // Reached only after execute has returned, so the status line belongs to the reply
            // that could not be turned into a response.
            NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === MeetingResponse response === \n" + statusLine);
            // For example, 449 becomes ProvisionPolicyException carrying the reason phrase, while
            // a 503 is rethrown as the original HTTP exception.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449: // TODO Use symbolic constant
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());
                default:
                    throw httpex;
            }
        } catch (WbxmlException ex) {
            // Body decoding failures are reported the same way as encoding failures in the
            // constructor.
            throw new EASClientException(ex);
        }
    }
}
