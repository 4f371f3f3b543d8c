package com.brivirix.hd3.api.base.protocol.namespace.Settings;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The device password that the client stores on the server for recovery.
 */
public class PasswordElement extends StringElement {

    /**
     * Built only from a string, for sending; nothing is parsed here.
     */
    public PasswordElement(String value) {
        super("Settings:", "Password", value);
    }
}
