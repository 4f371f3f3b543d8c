package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The id of the conversation that a Move moves (opaque data, written as its base64 text).
 */
public class ConversationIdElement extends StringElement {

    private ConversationIdElement(String value) {
        super("ItemOperations:", "ConversationId", value);
    }

    /**
     * A null value gives null, so an optional id can be passed straight into a Move.
     */
    public static ConversationIdElement createInstance(String value) {
        return value == null ? null : new ConversationIdElement(value);
    }
}
