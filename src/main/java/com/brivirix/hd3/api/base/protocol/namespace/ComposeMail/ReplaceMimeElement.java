package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Asks the server to send the given MIME as is, without adding the original message.
 */
public class ReplaceMimeElement extends EmptyElement {

    private ReplaceMimeElement() {
        super("ComposeMail:", "ReplaceMime");
    }

    /** The element for true, null for false. */
    public static ReplaceMimeElement createInstance(boolean value) {
        // An empty tag means true by being present, so false is expressed by leaving the tag out.
        return value ? new ReplaceMimeElement() : null;
    }
}
