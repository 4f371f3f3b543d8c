/*
 * Leaf carrying the mobile operator text, one of the device details SetElement accepts.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The device's mobile operator.
 */
public class MobileOperatorElement extends StringElement {

    public MobileOperatorElement(String value) {
        super("Settings:", "MobileOperator", value);
    }
}
