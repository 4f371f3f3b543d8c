package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * The index of the part of a multipart reply that holds a fetched item's content.
 */
public class PartElement extends IntegerElement {

    private PartElement(String value) {
        super("ItemOperations:", "Part", value);
    }

    /**
     * An absent element gives null, as when the content is inline in Data.
     */
    public static PartElement createInstance(Element e) {
        return e == null ? null : new PartElement(text(e));
    }
}
