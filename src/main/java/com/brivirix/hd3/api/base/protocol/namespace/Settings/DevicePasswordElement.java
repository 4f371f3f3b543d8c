/*
 * Holds the DevicePassword element of a Settings exchange: a request wraps a Set holding the
 * password, and createInstance reads a reply that holds only the status of storing it.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The device password: the request sets it for recovery, the reply gives the status of storing it.
 */
public class DevicePasswordElement extends TopLevelElement {

    public final SettingsElement.StatusElement mStatus;
    private final SetElement mSet;

    /**
     * Status stays null because only a reply carries one; the TopLevelElement writer skips null
     * children, so a request writes just its Set.
     */
    public DevicePasswordElement(SetElement set) {
        this(null, set);
    }

    private DevicePasswordElement(SettingsElement.StatusElement status, SetElement set) {
        super("Settings:", "DevicePassword");
        mStatus = status;
        mSet = set;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStatus, mSet};
    }

    public static DevicePasswordElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        return new DevicePasswordElement(SettingsElement.StatusElement.createInstance(child(e, "Status")), null);
    }
}
