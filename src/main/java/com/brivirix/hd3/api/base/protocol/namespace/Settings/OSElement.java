/*
 * Leaf carrying the operating system text, one of the device details SetElement accepts.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The device's operating system.
 */
public class OSElement extends StringElement {

    public OSElement(String value) {
        super("Settings:", "OS", value);
    }
}
