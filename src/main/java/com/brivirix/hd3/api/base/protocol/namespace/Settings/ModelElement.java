/*
 * Leaf carrying the device model text, one of the device details SetElement accepts.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The device's model name.
 */
public class ModelElement extends StringElement {

    public ModelElement(String value) {
        super("Settings:", "Model", value);
    }
}
