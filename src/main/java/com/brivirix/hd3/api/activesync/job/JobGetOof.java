/*
 * Fetches the account's out-of-office settings with a Settings command and stores what the server
 * returns in public fields. The constructor picks the reply body type and resets the per-audience
 * fields to defaults. makeupEASCommand builds a Settings/Oof/Get request with that body type.
 * handleResponse validates the response and calls parseElement only when the Settings status is
 * SUCCESS. parseElement copies the OOF status, state and times, then hands the message list to
 * parseOofMeassages to fill the internal, external-known and external-unknown fields. Callers read
 * the fields once handleResponse returns; anything the response omits keeps its default.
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
import com.brivirix.hd3.api.base.protocol.namespace.Settings.BodyTypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.EndTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.GetElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OofElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OofMessageElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.OofStateElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.SettingsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.StartTimeElement;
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

public class JobGetOof extends Job {
    private static final String TAG = "GetOofJob";
    private final BodyTypeElement mBodyType;

    /**
     * Set by parseElement from the Oof element's status; on a new job it stays 0 until a SUCCESS
     * response is parsed.
     */
    public int mOofStatus;
    /**
     * Falls back to the DISABLED value when the response has no state element.
     */
    public int mOofState;
    /**
     * The start and end times are kept as the raw strings from the response, and are null when the
     * element is absent.
     */
    public String mOofStartTime;
    public String mOofEndTime;

    /**
     * Each Exist flag becomes true once any message entry for that audience appears, even if the
     * entry carries nothing else.
     */
    public boolean mAppliesToInternalExist;
    public boolean mAppliesToExternalKnownExist;
    public boolean mAppliesToExternalUnknownExist;

    /**
     * Each Enabled flag is true only when the entry's enabled enum value is nonzero; it stays
     * false when that sub-element is missing.
     */
    public boolean mAppliesToInternalEnabled;
    public boolean mAppliesToExternalKnownEnabled;
    public boolean mAppliesToExternalUnknownEnabled;

    public String mInternalReplyMessage;
    public String mExternalKnownReplyMessage;
    public String mExternalUnknownReplyMessage;

    /**
     * Body types start as the TEXT value and are replaced only by an entry that carries its own
     * body type.
     */
    public String mInternalReplyBodyType;
    public String mExternalKnownReplyBodyType;
    public String mExternalUnknownReplyBodyType;

    /**
     * The constructor resets every per-audience result, so an audience the server leaves out reads
     * as absent and disabled, with no message and a text body.
     */
    public JobGetOof(Context context, CommandNotifier commandNotifier,
            int bodyType, DomainFactory factory) {
        super(context, factory, commandNotifier);
        // 2 selects an HTML body, anything else plain text
        if (bodyType == 2) {
            mBodyType = BodyTypeElement.HTML;
        } else {
            mBodyType = BodyTypeElement.TEXT;
        }
        mAppliesToInternalExist = false;
        mAppliesToExternalKnownExist = false;
        mAppliesToExternalUnknownExist = false;

        mAppliesToInternalEnabled = false;
        mAppliesToExternalKnownEnabled = false;
        mAppliesToExternalUnknownEnabled = false;

        mInternalReplyMessage = null;
        mExternalKnownReplyMessage = null;
        mExternalUnknownReplyMessage = null;

        mInternalReplyBodyType = BodyTypeElement.TEXT.value();
        mExternalKnownReplyBodyType = BodyTypeElement.TEXT.value();
        mExternalUnknownReplyBodyType = BodyTypeElement.TEXT.value();
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties confProps)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        if (mBodyType == null) {
            throw new IllegalArgumentException("BodyType should not be NULL.");
        }
        // Nests Get inside Oof inside Settings, so the request asks the server for the current OOF
        // settings with replies in mBodyType.
        SettingsElement elem = new SettingsElement(new OofElement(new GetElement(mBodyType)));
        // Each call creates a new HTTP client from confProps.
        CommandSettings cmd = new CommandSettings(mNetworkManager.createHttpClient(confProps),
                getFileManager(), elem);
        return cmd;
    }

    @Override
    protected int handleResponse(EASRequest req, EASResponse resp)
            throws EASResponseException {
        // The casts assume the base class passes Settings request and response objects; any other
        // type fails with ClassCastException.
        RequestSettings cmdReq = (RequestSettings)req;
        ResponseSettings reqRep = (ResponseSettings)resp;
        assert cmdReq != null;
        assert reqRep != null;

        // A missing top element or status aborts with an exception instead of returning a status
        // code.
        if (reqRep.getTopElement() == null) {
            throw new EASResponseException("Empty Settings response.");
        }
        SettingsElement.StatusElement elem = reqRep.getStatus();
        if (elem == null) {
            throw new EASResponseException("Null Settings status.");
        }

        // Only a SUCCESS status is parsed; on any other status the OOF fields keep their earlier
        // values and the caller gets just the status code.
        if (elem == SettingsElement.StatusElement.SUCCESS) {
            parseElement(reqRep.getTopElement());
        }

        LogTimber.tag("GetOofJob").i("Get OOF [%d, %d]", elem.enumValue(), mOofStatus);
        // Returns the Settings-level status, not mOofStatus; the value parseElement returns is
        // discarded here.
        return elem.enumValue();
    }

    /**
     * When top element classname matched and namespace matched, call this.
     * @param element The element which classname matched with expected class.
     * @return The status code.
     * @throws EASResponseException if a required OOF element is missing.
     */
    @Override
    public int parseElement(TopLevelElement element) throws EASResponseException {
        SettingsElement topElement = (SettingsElement)element;
        // Returns 65666 and changes no fields when either the top element or its Oof child is
        // missing.
        if ((topElement == null) || (topElement.mOof == null)) {
            return 65666;
        }

        OofElement targetElement = topElement.mOof;
        if (targetElement == null) {
            throw new EASResponseException("Null Settings oof.");
        }
        OofElement.StatusElement ret = targetElement.getOofStatus();
        if (ret == null) {
            throw new EASResponseException("Null Settings oof status.");
        }
        // mOofStatus is stored before the Get element is checked, so an exception thrown later
        // still leaves it set.
        mOofStatus = ret.enumValue();
        GetElement getElement = targetElement.getOofGetInfo();
        if (getElement == null) {
            throw new EASResponseException("Null Settings oof get.");
        }
        OofStateElement stateElem = getElement.getOofState();
        // For example, a Get with no state element sets mOofState to the DISABLED value and does
        // not throw.
        mOofState = (stateElem != null) ? stateElem.enumValue() : OofStateElement.DISABLED.enumValue();
        StartTimeElement startTimeElem = getElement.getStartTime();
        mOofStartTime = (startTimeElem != null) ? startTimeElem.value() : null;
        EndTimeElement endTimeElem = getElement.getEndTime();
        mOofEndTime = (endTimeElem != null) ? endTimeElem.value() : null;
        // The message list is applied after the state and times; parseElement then returns 0.
        parseOofMeassages(getElement.getOofMessageList());
        return 0;
    }

    /**
     * Each entry is matched against the audiences in the order internal, external known, external
     * unknown, and only the first non-null marker counts, so an entry carrying two markers updates
     * only the internal fields. A later entry for the same audience overwrites only the
     * sub-elements it contains. For example, a first internal entry that is enabled with message
     * "A", followed by one with enabled 0 and no message, leaves Enabled false and the message
     * "A".
     */
    private void parseOofMeassages(OofMessageElement[] oofMessageList) {
        // A null list, or null entries inside it, leave the constructor defaults untouched.
        if (oofMessageList == null) return;
        for (OofMessageElement iter: oofMessageList) {
            if (iter == null) continue;

            if (iter.mAppliesToInternal != null) {
                mAppliesToInternalExist = true;
                if (iter.mEnabled != null) {
                    mAppliesToInternalEnabled = (iter.mEnabled.enumValue() != 0);
                }
                if (iter.mReplyMessage != null) {
                    mInternalReplyMessage = iter.mReplyMessage.value();
                }
                if (iter.mBodyType != null) {
                    mInternalReplyBodyType = iter.mBodyType.value();
                }
            } else if (iter.mAppliesToExternalKnown != null) {
                mAppliesToExternalKnownExist = true;
                if (iter.mEnabled != null) {
                    mAppliesToExternalKnownEnabled = (iter.mEnabled.enumValue() != 0);
                }
                if (iter.mReplyMessage != null) {
                    mExternalKnownReplyMessage = iter.mReplyMessage.value();
                }
                if (iter.mBodyType != null) {
                    mExternalKnownReplyBodyType = iter.mBodyType.value();
                }
            } else if (iter.mAppliesToExternalUnknown != null) {
                mAppliesToExternalUnknownExist = true;
                if (iter.mEnabled != null) {
                    mAppliesToExternalUnknownEnabled = (iter.mEnabled.enumValue() != 0);
                }
                if (iter.mReplyMessage != null) {
                    mExternalUnknownReplyMessage = iter.mReplyMessage.value();
                }
                if (iter.mBodyType != null) {
                    mExternalUnknownReplyBodyType = iter.mBodyType.value();
                }
            }
        }
    }
}
