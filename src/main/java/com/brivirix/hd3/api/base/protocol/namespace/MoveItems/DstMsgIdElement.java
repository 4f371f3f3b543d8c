/*
 * Wraps the new server id read from a MoveItems reply; createInstance returns null when the
 * element is absent.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MoveItems;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The new server id of a moved item.
 */
public class DstMsgIdElement extends StringElement {

    private DstMsgIdElement(String value) {
        super("Move:", "DstMsgId", value);
    }

    public static DstMsgIdElement createInstance(Element e) {
        return e == null ? null : new DstMsgIdElement(text(e));
    }
}
