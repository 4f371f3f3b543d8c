package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The password that a document library search gives the server that holds the documents.
 */
public class PasswordElement extends StringElement {

    private PasswordElement(String value) {
        super("Search:", "Password", value);
    }

    /** Null for a null value. */
    public static PasswordElement createInstance(String value) {
        // Null passes through, so OptionsElement can leave the password out when a search has
        // none.
        return value == null ? null : new PasswordElement(value);
    }
}
