/*
 * Reports this device's description to the server through a Settings DeviceInformation request.
 * makeupEASCommand builds the element through makeDeviceInformation. That method gathers the
 * platform device id from the permission manager, the default locale's name, the OS name from
 * build config and fixed model and operator strings, and passes null for optional parts that have
 * no value. handleResponse checks the Settings reply and returns its overall status code. Any
 * exception raised while checking is turned into a code by EasCommonException.handleException
 * instead of propagating. parseElement is not on that path and returns 0.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSettings;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSettings;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.DeviceInformationElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.EnableOutboundSMSElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.FriendlyNameElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.IMEIElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.MobileOperatorElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.ModelElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OSElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OSLanguageElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.PhoneNumberElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SetElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.manager.PermissionManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLException;

import so.rework.app.desktop.BuildConfig;

/**
 * Send the device information to the server via a settings command
 */
public class JobDeviceSettings extends Job {
    private static final String TAG = JobDeviceSettings.class.getSimpleName();

    /**
     * The requested outbound-SMS setting; it reaches the request only if makeDeviceInformation
     * keeps it.
     */
    private final boolean mSyncSMS;
    /**
     * Taken from the domain factory once, at construction, and used to read the platform device
     * id.
     */
    private final PermissionManager mPermissionManager;

    /**
     * Create an operation that sends the device information
     * @param service the notifier for the command
     * @param isSyncSMS whether outbound SMS should be enabled
     */
    public JobDeviceSettings(final Context context, final CommandNotifier service, final boolean isSyncSMS, DomainFactory domainFactory) throws MessagingException {
        super(context, domainFactory, service);
        mSyncSMS = isSyncSMS;
        mPermissionManager = domainFactory.getPermissionManager();
    }

    /**
     * Builds the top-level Settings element from this job's context, permission manager and SMS
     * flag.
     */
    private SettingsElement makeElement() {
        final DeviceInformationElement deviceInformation = makeDeviceInformation(mContext, mPermissionManager, mSyncSMS);

        SettingsElement settings = new SettingsElement(deviceInformation);
        return settings;
    }

    /**
     * Public and static, so the same DeviceInformation block can be built without a job instance;
     * it reads no instance state.
     */
    public static DeviceInformationElement makeDeviceInformation(final Context context, final PermissionManager permissionManager, Boolean syncSMS) {
        // The language is the default locale's display name rendered in US English. For example, a
        // German-Germany default locale gives "German (Germany)".
        final String osLang = Locale.getDefault().getDisplayName(Locale.US);
        final String mobileOperator = "T-Mobile";
        // An empty or null device id is replaced below by a fixed 15-digit placeholder, so the
        // IMEI element always carries a value.
        String imei = permissionManager.getPlatformDeviceId();
        String phoneNumber = "";
        if (TextUtils.isEmpty(imei)) {
            imei = "000000000000000";
        }
        // Without a phone number there is no SMS setting to send
        if (TextUtils.isEmpty(phoneNumber)) syncSMS = null;

        // Should we sync SMS?
        EnableOutboundSMSElement enableSMS = null;
        // syncSMS is a boxed Boolean, so null can mean "omit the element", as distinct from
        // sending true or false.
        if (syncSMS != null) {
            enableSMS = new EnableOutboundSMSElement(syncSMS);
        }

        // Optional arguments are passed as null when their value is absent, and the phone number
        // element is built only for a non-empty number.
        final DeviceInformationElement deviceInformation  = new DeviceInformationElement(
                new SetElement(
                        new ModelElement("OfficeMail for Desktop"),
                        new IMEIElement(imei),
                        new FriendlyNameElement(BuildConfig.OS_NAME),
                        new OSElement(BuildConfig.OS_NAME),
                        new OSLanguageElement(osLang),
                        (TextUtils.isEmpty(phoneNumber) ? null : new PhoneNumberElement(phoneNumber)),
                        null,
                        enableSMS,
                        (mobileOperator != null ? new MobileOperatorElement(mobileOperator) : null)));

        return deviceInformation;
    }

    /**
     * Returns 0 regardless of input; handleResponse reads the reply directly.
     */
    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        return 0;
    }

    /**
     * Builds a fresh Settings element on every call, so the device id and locale are read when the
     * command is made rather than when the job is constructed.
     */
    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        final SettingsElement settings = makeElement();
        final CommandSettings command = new CommandSettings(mNetworkManager.createHttpClient(prop), getFileManager(), settings);
        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        final ResponseSettings responseSettings = (ResponseSettings) response;

        assert responseSettings != null;
        // Starts at 0, then is replaced by the server's status or by the exception handler's code.
        int ret = 0;

        // Every exception in this block is caught and mapped to a status code by
        // EasCommonException.handleException, including the EASResponseExceptions thrown just
        // below. So this method returns a code rather than throwing for a missing or status-less
        // response.
        try {
            if (responseSettings.getTopElement() == null) {
                throw new EASResponseException("Empty Settings response.");
            }

            final SettingsElement.StatusElement status = responseSettings.getStatus();
            if (status == null) {
                throw new EASResponseException("Null Settings status.");
            }

            if (status != SettingsElement.StatusElement.SUCCESS) {
            }
            // The server's overall status is returned as is, whether success or not.
            ret = status.enumValue();
        } catch (Exception ex) {
            ret = EasCommonException.handleException(mContext, TAG, ex);
        }

        return ret;
    }
}
