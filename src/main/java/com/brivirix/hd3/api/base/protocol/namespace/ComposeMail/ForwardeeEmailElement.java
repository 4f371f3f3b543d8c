package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The email address of a recipient that a message is forwarded to.
 */
public class ForwardeeEmailElement extends StringElement {

    private ForwardeeEmailElement(String value) {
        super("ComposeMail:", "ForwardeeEmail", value);
    }

    /**
     * Null for null, so an absent address can be passed straight through.
     */
    public static ForwardeeEmailElement createInstance(String value) {
        return value == null ? null : new ForwardeeEmailElement(value);
    }
}
