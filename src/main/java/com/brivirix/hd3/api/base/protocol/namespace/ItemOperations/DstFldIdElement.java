package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The server id of the folder that a Move sends a conversation to.
 */
public class DstFldIdElement extends StringElement {

    private DstFldIdElement(String value) {
        super("ItemOperations:", "DstFldId", value);
    }

    /**
     * A null value gives null instead of an element.
     */
    public static DstFldIdElement createInstance(String value) {
        return value == null ? null : new DstFldIdElement(value);
    }
}
