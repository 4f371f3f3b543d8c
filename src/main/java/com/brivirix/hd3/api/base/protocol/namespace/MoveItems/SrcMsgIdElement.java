/*
 * Wraps the server id of one item to move as a Move:SrcMsgId string element, built from a value
 * for a request or read from a parsed element.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server id of an item to move.
 */
public class SrcMsgIdElement extends StringElement {

    public SrcMsgIdElement(String value) {
        super("Move:", "SrcMsgId", value);
    }

    /**
     * A null element gives null; otherwise the element's text becomes the id.
     */
    public static SrcMsgIdElement createInstance(Element e) {
        return e == null ? null : new SrcMsgIdElement(text(e));
    }
}
