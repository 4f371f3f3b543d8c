package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The long id (from a Search result) of the message being replied to or forwarded.
 */
public class LongIdElement extends StringElement {

    private LongIdElement(String value) {
        super("ComposeMail:", "LongId", value);
    }

    /**
     * Null for null. A source built from a long id carries no folder or item id.
     */
    public static LongIdElement createInstance(String value) {
        return value == null ? null : new LongIdElement(value);
    }
}
