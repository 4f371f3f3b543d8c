/*
 * Leaf carrying the device phone number text, one of the device details SetElement accepts.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The device's phone number.
 */
public class PhoneNumberElement extends StringElement {

    public PhoneNumberElement(String value) {
        super("Settings:", "PhoneNumber", value);
    }
}
