package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The name the user knows the device by.
 */
public class FriendlyNameElement extends StringElement {

    /**
     * Built only from a string; this class reads nothing from a reply.
     */
    public FriendlyNameElement(String value) {
        super("Settings:", "FriendlyName", value);
    }
}
