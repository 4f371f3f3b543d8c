package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The user name that a document library Fetch signs in with.
 */
public class UserNameElement extends StringElement {

    private UserNameElement(String value) {
        super("ItemOperations:", "UserName", value);
    }

    /**
     * A null value gives null, so a fetch without credentials leaves the field empty.
     */
    public static UserNameElement createInstance(String value) {
        return value == null ? null : new UserNameElement(value);
    }
}
