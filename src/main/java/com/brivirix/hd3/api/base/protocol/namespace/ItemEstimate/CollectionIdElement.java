/*
 * Wraps the folder id as text. The constructor serves requests, and createInstance reads a reply's
 * CollectionId, giving null for a null element.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's id of the folder to estimate.
 */
public class CollectionIdElement extends StringElement {

    public CollectionIdElement(String value) {
        super("GetItemEstimate:", "CollectionId", value);
    }

    public static CollectionIdElement createInstance(Element e) {
        return e == null ? null : new CollectionIdElement(text(e));
    }
}
