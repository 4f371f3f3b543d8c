package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The client's unique id of a message it sends, which lets the server spot a resend.
 */
public class ClientIdElement extends StringElement {

    private ClientIdElement(String value) {
        super("ComposeMail:", "ClientId", value);
    }

    /**
     * Null for null. The text is kept as given; a resend must carry the same id to be recognised.
     */
    public static ClientIdElement createInstance(String value) {
        return value == null ? null : new ClientIdElement(value);
    }
}
