/*
 * Holds the DeviceInformation element of a Settings exchange: the public constructor builds a
 * request around a Set of device details, and createInstance reads a reply that carries only a
 * status.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The device's information, sent in a Settings or Provision request; the reply gives its status.
 */
public class DeviceInformationElement extends TopLevelElement {

    public final SettingsElement.StatusElement mStatus;
    private final SetElement mSet;

    public DeviceInformationElement(SetElement set) {
        this(null, set);
    }

    private DeviceInformationElement(SettingsElement.StatusElement status, SetElement set) {
        super("Settings:", "DeviceInformation");
        mStatus = status;
        mSet = set;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mSet};
    }

    public static DeviceInformationElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Only the Status child is read and the Set slot stays null, so a reply without Status
        // gives an element whose two parts are both null.
        return new DeviceInformationElement(SettingsElement.StatusElement.createInstance(child(e, "Status")), null);
    }
}
