/*
 * Holds the AirNotify Status of a Notify reply as an enumeration value, with no shared constants.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Notify;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a Notify reply.
 */
public class StatusElement extends EnumerationElement {

    private StatusElement(String value) {
        super("AirNotify:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        // Each parsed status becomes a new element, so two statuses match only by value and never
        // by reference.
        return e == null ? null : new StatusElement(text(e));
    }
}
