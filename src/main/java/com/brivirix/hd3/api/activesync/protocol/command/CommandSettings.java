/*
 * Runs one ActiveSync Settings exchange. The constructor encodes a SettingsElement and reads the
 * default timeouts, and makeupResponse executes the request and parses the reply. A provision
 * error in the body raises ProvisionPolicyException carrying a numeric status, HTTP 403 or 449
 * raise it with the reason phrase, and other HTTP failures are rethrown. The notifier hears of
 * preparation and execution every time, but receives the parsed response only when it has no
 * provision error.
 */
package com.brivirix.hd3.api.activesync.protocol.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSettings;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSettings;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.SetURIException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.IHttpClient;

import java.io.IOException;

public final class CommandSettings extends EASCommandBase<RequestSettings, ResponseSettings> {
    private int mTimeout = -1;
    /**
     * It starts at -1 and is replaced in the constructor. It reaches only the notifier callbacks,
     * while mTimeout bounds execute.
     */
    private int mDisconnTimeout = -1;

    public CommandSettings(
            IHttpClient httpClient, FileManager fileManager, SettingsElement settings) throws EASClientException, EASVersionException, IOException {
        super(httpClient, fileManager);

        try {
            mTimeout = RequestSettings.COMMAND.timeout();
            mDisconnTimeout = RequestSettings.COMMAND.disconnectTimeout();
            mRequest = new RequestSettings(mClient, fileManager, settings);
            LogTimber.protocolLog(3, mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The settings element is logged before wrapping so the input that failed to encode
            // can be inspected.
            LogTimber.protocolLog(6, " === Settings request === \n" + settings);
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
            // This is in finally so the notifier always hears of the attempt, even with a null
            // httpResponse.
            notifier.onRequestExecuted(mRequest, httpResponse, mDisconnTimeout);
        }

        try {
            // 0. Make response object
            mResponse = new ResponseSettings(getFileManager(), httpResponse);
            LogTimber.protocolLog(3, mResponse);
            // 1. Check status
            if (mResponse.isProvisionError()) {
                // The numeric code travels with the exception: it stays 0 when the response has no
                // status and is otherwise that status's enumValue().
                int err = 0;
                if (mResponse.getStatus() != null)
                    err = mResponse.getStatus().enumValue();
                throw new ProvisionPolicyException("Policy exception occurred.", err);
            } else {
                notifier.onResponsePrepared(mRequest, mResponse);
            }
        } catch (WbxmlException e) {
            // Parse failures are wrapped without their WBXML error type.
            throw new EASClientException(e);
        } catch (NxHttpResponseException e) {
            final NxStatusLine statusLine = httpResponse.getStatusLine();
            LogTimber.protocolLog(6, " === Settings response === \n" + statusLine);

            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    // This branch carries only the reason phrase and not the numeric code that the
                    // body-level branch passes.
                    throw new ProvisionPolicyException(statusLine.getReasonPhrase());

                default:
                    throw e;
            }
        }
    }
}
