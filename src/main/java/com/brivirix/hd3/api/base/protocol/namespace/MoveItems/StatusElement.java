/*
 * Holds the Move:Status of one moved item, and is read only from parsed replies because the
 * constructor is private.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of moving one item; 3 is success.
 */
public class StatusElement extends EnumerationElement {

    public static final StatusElement SUCCESS = new StatusElement("3");

    private static final StatusElement[] KNOWN = {SUCCESS};

    private StatusElement(String value) {
        super("Move:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Text that find matches in KNOWN yields the shared SUCCESS constant; any other status
        // text gets its own new element.
        StatusElement known = find(KNOWN, text(e));
        return known != null ? known : new StatusElement(text(e));
    }
}
