/*
 * Maps the status of one estimate to an object. createInstance returns the shared SUCCESS when
 * find matches the text against KNOWN, and otherwise a new element holding the text, so other
 * codes still come through.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a GetItemEstimate response.
 */
public class StatusElement extends EnumerationElement {

    public static final StatusElement SUCCESS = new StatusElement("1");

    private static final StatusElement[] KNOWN = {SUCCESS};

    private StatusElement(String value) {
        super("GetItemEstimate:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        StatusElement known = find(KNOWN, text(e));
        return known != null ? known : new StatusElement(text(e));
    }
}
