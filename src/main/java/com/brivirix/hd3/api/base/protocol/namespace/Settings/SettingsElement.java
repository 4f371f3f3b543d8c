/*
 * Models the root Settings element: each public constructor sets exactly one setting for a
 * request, and createInstance checks the root name and then reads the status and every setting the
 * reply holds. Status is filled only from a reply, and children() puts it first so that the
 * command status comes before the settings when written.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Settings: the request gets or sets one kind of setting; the reply gives the command's status and
 * the same kind of setting with its own status.
 */
public class SettingsElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final RightsManagementInformationElement mRMInformationElement;
    public final OofElement mOof;
    public final DevicePasswordElement mDevicePassword;
    public final DeviceInformationElement mDeviceInformation;
    public final UserInformationElement mUserInformation;

    /**
     * The command status and the other four settings start null and are skipped by the writer.
     */
    public SettingsElement(RightsManagementInformationElement rmInformation) {
        this(null, rmInformation, null, null, null, null);
    }

    public SettingsElement(OofElement oof) {
        this(null, null, oof, null, null, null);
    }

    public SettingsElement(DevicePasswordElement devicePassword) {
        this(null, null, null, devicePassword, null, null);
    }

    public SettingsElement(DeviceInformationElement deviceInformation) {
        this(null, null, null, null, deviceInformation, null);
    }

    public SettingsElement(UserInformationElement userInformation) {
        this(null, null, null, null, null, userInformation);
    }

    private SettingsElement(StatusElement status, RightsManagementInformationElement rmInformation,
                            OofElement oof, DevicePasswordElement devicePassword,
                            DeviceInformationElement deviceInformation, UserInformationElement userInformation) {
        super("Settings:", "Settings");
        mStatus = status;
        mRMInformationElement = rmInformation;
        mOof = oof;
        mDevicePassword = devicePassword;
        mDeviceInformation = deviceInformation;
        mUserInformation = userInformation;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mRMInformationElement, mOof, mDevicePassword, mDeviceInformation,
                mUserInformation};
    }

    public static SettingsElement createInstance(Element e) throws EASResponseException {
        // Throws EASResponseException before anything is read when the root is null or has another
        // name; a null root gives the message "Expected Settings but the reply holds nothing".
        requireName(e, "Settings");
        // The command status and each setting come from child lookups by tag name, so any of them
        // the reply lacks stays null.
        return new SettingsElement(StatusElement.createInstance(child(e, "Status")),
                RightsManagementInformationElement.createInstance(child(e, "RightsManagementInformation")),
                OofElement.createInstance(child(e, "Oof")),
                DevicePasswordElement.createInstance(child(e, "DevicePassword")),
                DeviceInformationElement.createInstance(child(e, "DeviceInformation")),
                UserInformationElement.createInstance(child(e, "UserInformation")));
    }

    /**
     * The status of the Settings command or of one of its settings: 1 success, 2 protocol error,
     * 3 access denied, 4 server unavailable, 5 invalid arguments, 6 conflicting arguments,
     * 7 denied by policy.
     */
    public static class StatusElement extends EnumerationElement {

        public static final StatusElement SUCCESS = new StatusElement("1");
        public static final StatusElement PROTOCOL_ERROR = new StatusElement("2");

        /**
         * Only SUCCESS and PROTOCOL_ERROR are offered to find; the statuses 3 to 7 have no
         * constant here.
         */
        private static final StatusElement[] KNOWN = {SUCCESS, PROTOCOL_ERROR};

        private StatusElement(String value) {
            super("Settings:", "Status", value);
        }

        public static StatusElement createInstance(Element e) {
            if (e == null) {
                return null;
            }
            StatusElement known = find(KNOWN, text(e));
            // When find returns null, a new element keeps the reply's text, so such a status is a
            // fresh instance rather than a shared constant.
            return known != null ? known : new StatusElement(text(e));
        }
    }
}
