package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's id of an item within its folder.
 */
public class ServerIdElement extends StringElement {

    /**
     * The class always belongs to the AirSync code page, whether the element is read or written.
     */
    private ServerIdElement(String value) {
        super("AirSync:", "ServerId", value);
    }

    /** The element for that item id; null for null. */
    public static ServerIdElement createInstance(String value) {
        // A null id gives no element rather than an empty one.
        return value == null ? null : new ServerIdElement(value);
    }

    public static ServerIdElement createInstance(Element e) {
        // The text is kept as sent, without trimming.
        return e == null ? null : new ServerIdElement(text(e));
    }
}
