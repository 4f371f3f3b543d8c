package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The client's temporary id of an item it adds, which the reply pairs with the server's id.
 */
public class ClientIdElement extends StringElement {

    private ClientIdElement(String value) {
        super("AirSync:", "ClientId", value);
    }

    /** The element for that id; null for null. */
    public static ClientIdElement createInstance(String value) {
        return value == null ? null : new ClientIdElement(value);
    }

    public static ClientIdElement createInstance(Element e) {
        // Only a missing tag gives null here; an empty tag still yields an element.
        return e == null ? null : new ClientIdElement(text(e));
    }
}
