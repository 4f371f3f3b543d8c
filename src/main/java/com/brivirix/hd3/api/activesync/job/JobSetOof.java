/*
 * Builds an ActiveSync Settings request that sets the out-of-office state, its start and end times
 * and, unless the state is disabled, three auto-reply messages, then reads the server's answer.
 * The constructor only stores the caller's values. makeupEASCommand turns them into a
 * SettingsElement tree wrapped in a CommandSettings. handleResponse checks the reply, keeps the
 * out-of-office status in mOofStatus and returns the overall Settings status. Each enabled flag
 * counts as on for any non-zero value, and each body type is a code where 2 means HTML and any
 * other value means plain text.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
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
import com.brivirix.hd3.api.base.protocol.namespace.Settings.AppliesToExternalKnownElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.AppliesToExternalUnknownElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.AppliesToInternalElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.BodyTypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.EnabledElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.EndTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OofElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OofMessageElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OofStateElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.ReplyMessageElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SetElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.StartTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.status.OofState;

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
 * Holds one out-of-office update in final fields; only mOofStatus changes, and only when a
 * successful reply is handled.
 */
public class JobSetOof extends Job {
    private static final String TAG = "JobSetOof";
    /**
     * Raw state value: it is compared against OofState.DISABLED and passed to
     * OofStateElement.getInstance unchanged, with no range check here.
     */
    private final int mOofState;
    /**
     * Start and end times are sent as the given strings without parsing or validation, and are
     * sent even when the state is disabled.
     */
    private final String mStartTime;
    private final String mEndTime;
    /**
     * Each of the three audiences gets an enabled flag, reply text and body type; for example
     * internalEnabled 5 with internalBodyType 1 yields Enabled TRUE with a TEXT body, while 0 with
     * 2 yields FALSE with HTML.
     */
    private final int mInternalEnabled;
    private final String mInternalReplyMessage;
    private final int mInternalBodyType;
    private final int mExternalKnownEnabled;
    private final String mExternalKnownReplyMessage;
    private final int mExternalKnownBodyType;
    private final int mExternalUnknownEnabled;
    private final String mExternalUnknownReplyMessage;
    private final int mExternalUnknownBodyType;
    /**
     * Out-of-office status from the last successful reply; it stays at the int default 0 when the
     * reply status is not success, and that 0 is what gets logged then.
     */
    int mOofStatus;

    public JobSetOof(final Context context, final CommandNotifier notifier, int oofState, final String startTime,
                     final String endTime, int internalEnabled, final String internalReplyMessage, int internalBodyType,
                     int externalKnownEnabled, final String externalKnownReplyMessage, int externalKnownBodyType, int externalUnknownEnabled,
                     final String externalUnknownReplyMessage, int externalUnknownBodyType, final DomainFactory domainFactory) {
        super(context, domainFactory, notifier);
        mOofState = oofState;
        mStartTime = startTime;
        mEndTime = endTime;
        mInternalEnabled = internalEnabled;
        mInternalReplyMessage = internalReplyMessage;
        mInternalBodyType = internalBodyType;
        mExternalKnownEnabled = externalKnownEnabled;
        mExternalKnownReplyMessage = externalKnownReplyMessage;
        mExternalKnownBodyType = externalKnownBodyType;
        mExternalUnknownEnabled = externalUnknownEnabled;
        mExternalUnknownReplyMessage = externalUnknownReplyMessage;
        mExternalUnknownBodyType = externalUnknownBodyType;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException,
            EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // Stays null for the disabled state, so the Set element is built with no message array at
        // all.
        OofMessageElement[] oofMessages = null;

        if (mOofState != OofState.DISABLED.getValue()) {
            // do not send empty oof messages. Send it only if User enabled Oof.
            oofMessages = new OofMessageElement[3];
            // Each message fills exactly one of the three applies-to slots and passes null for the
            // other two; the slot that is filled decides the audience.
            oofMessages[0] = new OofMessageElement(new AppliesToInternalElement(),
                    null,
                    null,
                    mInternalEnabled != 0 ? EnabledElement.TRUE : EnabledElement.FALSE,
                    new ReplyMessageElement(mInternalReplyMessage),
                    (mInternalBodyType == 2) ? BodyTypeElement.HTML : BodyTypeElement.TEXT);
            oofMessages[1] = new OofMessageElement(null,
                    new AppliesToExternalKnownElement(),
                    null,
                    (mExternalKnownEnabled != 0) ? EnabledElement.TRUE : EnabledElement.FALSE,
                    new ReplyMessageElement(mExternalKnownReplyMessage),
                    (mExternalKnownBodyType == 2) ? BodyTypeElement.HTML : BodyTypeElement.TEXT);
            oofMessages[2] = new OofMessageElement(null,
                    null,
                    new AppliesToExternalUnknownElement(),
                    (mExternalUnknownEnabled != 0) ? EnabledElement.TRUE : EnabledElement.FALSE,
                    new ReplyMessageElement(mExternalUnknownReplyMessage),
                    (mExternalUnknownBodyType == 2) ? BodyTypeElement.HTML : BodyTypeElement.TEXT);
        }

        // Nests Set inside Oof inside Settings; the state and both times are always included, the
        // messages only when they were built above.
        SettingsElement settingsElement = new SettingsElement(
                new OofElement(
                        new SetElement(
                                OofStateElement.getInstance(mOofState),
                                new StartTimeElement(mStartTime),
                                new EndTimeElement(mEndTime),
                                oofMessages
                        )
                )
        );

        // Relies on mNetworkManager and getFileManager from the base Job; a new HTTP client is
        // made from prop on every call.
        CommandSettings cmd = new CommandSettings(mNetworkManager.createHttpClient(prop), getFileManager(), settingsElement);
        return cmd;
	}

    @Override
    protected int handleResponse(
            EASRequest request, EASResponse response) throws EASResponseException {
        // These casts throw ClassCastException if a request or response of another command type is
        // passed in.
        final RequestSettings requestSettings = (RequestSettings) request;
        final ResponseSettings responseSettings = (ResponseSettings) response;
        assert requestSettings != null;
        assert responseSettings != null;
        // A reply without a top element or without a status is raised as EASResponseException
        // instead of being returned as a code.
        if (responseSettings.getTopElement() == null) {
            throw new EASResponseException("Empty Settings response.");
        }
        SettingsElement.StatusElement statusElement = responseSettings.getStatus();
        if (statusElement == null) {
            throw new EASResponseException("Null Settings status.");
        }
        // Only a SUCCESS reply must carry the Oof status; for any other status the method goes
        // straight to logging and returns that status.
        if (statusElement == SettingsElement.StatusElement.SUCCESS) {
            // Something is wrong if Success status is returned but there's no OOF status.
            OofElement oofElement = responseSettings.getOof();
            if (oofElement == null) {
                throw new EASResponseException("Null Settings oof.");
            }
            OofElement.StatusElement oofStatusElement = oofElement.getOofStatus();
            if (oofStatusElement == null) {
                throw new EASResponseException("Null Settings oof status");
            }
            mOofStatus = oofStatusElement.enumValue();
        }
        LogTimber.tag(TAG).i("Set OOF [%d, %d]", statusElement.enumValue(), mOofStatus);
        // Returns the Settings-level status, not the out-of-office status, which is only kept in
        // mOofStatus.
        return statusElement.enumValue();
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        // Reply parsing happens in handleResponse, so this returns 0 for any element.
        return 0;
    }
}
