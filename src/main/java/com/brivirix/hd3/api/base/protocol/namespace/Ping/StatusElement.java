package com.brivirix.hd3.api.base.protocol.namespace.Ping;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a Ping: 1 when the heartbeat expired, 2 when a folder changed, else an error.
 */
public class StatusElement extends EnumerationElement {

    private StatusElement(String value) {
        super("Ping:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        // There are no shared constants, so every reply gives a new element, even for 1 or 2.
        return e == null ? null : new StatusElement(text(e));
    }
}
