package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's id of a folder (collection) whose items are synced, searched or fetched.
 */
public class CollectionIdElement extends StringElement {

    private CollectionIdElement(String value) {
        super("AirSync:", "CollectionId", value);
    }

    /** The element for that folder id; null for null. */
    public static CollectionIdElement createInstance(String value) {
        return value == null ? null : new CollectionIdElement(value);
    }

    public static CollectionIdElement createInstance(Element e) {
        return e == null ? null : new CollectionIdElement(text(e));
    }
}
