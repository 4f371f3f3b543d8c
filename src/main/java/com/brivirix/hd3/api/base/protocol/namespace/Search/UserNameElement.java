package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The user name that a document library search gives the server that holds the documents.
 */
public class UserNameElement extends StringElement {

    /**
     * Private, so callers use createInstance, where a null name gives no element at all.
     */
    private UserNameElement(String value) {
        super("Search:", "UserName", value);
    }

    /** Null for a null value. */
    public static UserNameElement createInstance(String value) {
        return value == null ? null : new UserNameElement(value);
    }
}
