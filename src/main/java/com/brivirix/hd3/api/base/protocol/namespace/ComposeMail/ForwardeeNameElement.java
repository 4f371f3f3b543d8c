package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The display name of a recipient that a message is forwarded to.
 */
public class ForwardeeNameElement extends StringElement {

    private ForwardeeNameElement(String value) {
        super("ComposeMail:", "ForwardeeName", value);
    }

    /**
     * Null for null, so a forwardee without a display name can pass it through.
     */
    public static ForwardeeNameElement createInstance(String value) {
        return value == null ? null : new ForwardeeNameElement(value);
    }
}
