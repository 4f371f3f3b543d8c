package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * The number of items a sync of the collection would bring.
 */
public class EstimateElement extends IntegerElement {

    /**
     * Private: estimates only come from parsing a reply.
     */
    private EstimateElement(String value) {
        super("GetItemEstimate:", "Estimate", value);
    }

    public static EstimateElement createInstance(Element e) {
        return e == null ? null : new EstimateElement(text(e));
    }
}
