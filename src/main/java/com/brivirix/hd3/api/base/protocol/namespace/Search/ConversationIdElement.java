package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The conversation whose messages a mailbox search looks for (binary, base64 in the XML form).
 */
public class ConversationIdElement extends StringElement {

    private ConversationIdElement(String value) {
        super("Search:", "ConversationId", value);
    }

    /** Null for a null value. */
    public static ConversationIdElement createInstance(String value) {
        // Null passes through, so an And holding it leaves the condition out.
        return value == null ? null : new ConversationIdElement(value);
    }
}
