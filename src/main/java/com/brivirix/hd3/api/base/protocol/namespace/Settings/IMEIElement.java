package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The device's IMEI (or another device identifier).
 */
public class IMEIElement extends StringElement {

    /**
     * Built only from a string; there is no reply parsing here.
     */
    public IMEIElement(String value) {
        super("Settings:", "IMEI", value);
    }
}
