package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The server id of the message being replied to or forwarded.
 */
public class ItemIdElement extends StringElement {

    private ItemIdElement(String value) {
        super("ComposeMail:", "ItemId", value);
    }

    /**
     * Null for null. Used with a folder id, never with a long id.
     */
    public static ItemIdElement createInstance(String value) {
        return value == null ? null : new ItemIdElement(value);
    }
}
