package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The password that a document library Fetch signs in with.
 */
public class PasswordElement extends StringElement {

    private PasswordElement(String value) {
        super("ItemOperations:", "Password", value);
    }

    /**
     * A null value gives null, so a fetch without credentials leaves the field empty.
     */
    public static PasswordElement createInstance(String value) {
        return value == null ? null : new PasswordElement(value);
    }
}
