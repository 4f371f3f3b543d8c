package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * Whether the server may send SMS messages through the device: 1 or 0.
 */
public class EnableOutboundSMSElement extends IntegerElement {

    public EnableOutboundSMSElement(boolean enabled) {
        // Writes the flag as the integer 1 or 0.
        super("Settings:", "EnableOutboundSMS", enabled ? 1 : 0);
    }
}
