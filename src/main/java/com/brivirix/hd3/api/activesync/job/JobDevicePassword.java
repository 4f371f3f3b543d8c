/*
 * Sends a device password to the server through a Settings command and reports the server's
 * verdict on it. makeupEASCommand wraps the stored password in Settings, DevicePassword, Set and
 * Password elements. handleResponse validates the Settings reply itself rather than calling
 * parseElement. It returns the nested DevicePassword status when the overall status is SUCCESS,
 * and the protocol-error code otherwise.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSettings;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSettings;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSettings;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.DevicePasswordElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.PasswordElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SetElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * Sync the password to the server by sending a settings message
 */
public class JobDevicePassword extends Job {
    private static final String TAG = JobDevicePassword.class.getSimpleName();

    /**
     * Plain-text password kept for the life of the job and placed as is into the request; the
     * constructor does no policy check of its own.
     */
    private final String mPassword;

    /**
     * Create an operation that sends the device password
     * @param service the notifier for the command
     * @param password is the text password (assumed to be validated against policy)
     */
    public JobDevicePassword(final Context context, final CommandNotifier service, final String password, DomainFactory domainFactory) {
        super(context, domainFactory, service);
        mPassword = password;
    }

    /**
     * Returns 0 regardless of input; the response is interpreted in handleResponse instead.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        return 0;
    }

    /**
     * Nests the password as Settings, then DevicePassword, then Set, then Password, and wraps that
     * element in a Settings command with a client built from prop.
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        final SettingsElement settings = new SettingsElement(
                new DevicePasswordElement(
                        new SetElement(
                                new PasswordElement(mPassword))));
        final CommandSettings command = new CommandSettings(mNetworkManager.createHttpClient(prop), getFileManager(), settings);
        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        final RequestSettings requestSettings = (RequestSettings) request;
        final ResponseSettings responseSettings = (ResponseSettings) response;

        // These asserts only fire when assertions are enabled. Otherwise a null response would
        // fail at the first method call below.
        assert requestSettings != null;
        assert responseSettings != null;
        // Default result: any overall status other than SUCCESS is reported as the protocol-error
        // code, not as the server's own value. For example, an overall failure status yields
        // PROTOCOL_ERROR's code.
        int ret = SettingsElement.StatusElement.PROTOCOL_ERROR.enumValue();

        if (responseSettings.getTopElement() == null) {
            throw new EASResponseException("Empty Settings response.");
        }

        // A reply that has a top element but no status is rejected as an exception rather than
        // mapped to a code.
        final SettingsElement.StatusElement status = responseSettings.getStatus();
        if (status == null) {
            throw new EASResponseException("Null Settings status.");
        }

        // On overall success, the result is the nested DevicePassword status, so the caller learns
        // whether the password itself was accepted. A missing DevicePassword element is raised as
        // an exception.
        if (status == SettingsElement.StatusElement.SUCCESS) {
            final DevicePasswordElement dp = responseSettings.getDevicePassword();
            if (dp == null) {
                throw new EASResponseException("Null Settings device password.");
            }
            ret = dp.mStatus.enumValue();
        }

        return ret;
    }
}
