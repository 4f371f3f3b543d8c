package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * The minutes a Sync waits for changes before the server answers.
 */
public class WaitElement extends IntegerElement {

    private WaitElement(String value) {
        super("AirSync:", "Wait", value);
    }

    public static WaitElement createInstance(Element e) {
        // Read from the text as the server sent it; an absent Wait gives null.
        return e == null ? null : new WaitElement(text(e));
    }
}
