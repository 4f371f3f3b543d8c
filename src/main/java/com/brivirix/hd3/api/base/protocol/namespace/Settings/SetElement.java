/*
 * Builds the Set element of a request from one of three fixed argument lists, each stored as the
 * children array that the writer walks in order.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * Set: the new value of a setting (the out-of-office setting, the device's information or the
 * device password), in schema order; null arguments are left out.
 */
public class SetElement extends TopLevelElement {

    private final Object[] mChildren;

    public SetElement(OofStateElement oofState, StartTimeElement startTime, EndTimeElement endTime,
                      OofMessageElement[] oofMessage) {
        // The OofMessage array is kept as one entry and writeChild expands it, so the messages are
        // written in array order after EndTime.
        this(new Object[]{oofState, startTime, endTime, oofMessage});
    }

    public SetElement(ModelElement model, IMEIElement imei, FriendlyNameElement friendlyName, OSElement os,
                      OSLanguageElement osLanguage, PhoneNumberElement phoneNumber, UserAgentElement userAgent,
                      EnableOutboundSMSElement enableOutboundSMS, MobileOperatorElement mobileOperator) {
        this(new Object[]{model, imei, friendlyName, os, osLanguage, phoneNumber, userAgent, enableOutboundSMS,
                mobileOperator});
    }

    public SetElement(PasswordElement password) {
        // With a password value of x and a Settings parent, this writes
        // <Set><Password>x</Password></Set>, with no xmlns on Password because both share a
        // namespace.
        this(new Object[]{password});
    }

    private SetElement(Object[] children) {
        super("Settings:", "Set");
        mChildren = children;
    }

    @Override
    protected Object[] children() {
        return mChildren;
    }
}
