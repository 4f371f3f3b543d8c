package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a whole Provision command (1 success, 2 protocol error, 3 server error).
 */
public class StatusElement extends EnumerationElement {

    private StatusElement(String value) {
        super("Provision:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        // No shared constants here: every parsed status is a new element holding the server's
        // text.
        return e == null ? null : new StatusElement(text(e));
    }
}
