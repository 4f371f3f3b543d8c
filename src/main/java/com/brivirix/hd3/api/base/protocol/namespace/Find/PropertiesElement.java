package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The properties of an item that a Find found. Only their presence is used: the item itself is
 * then fetched with ItemOperations.
 */
public class PropertiesElement extends TopLevelElement {

    private PropertiesElement() {
        super("Find:", "Properties");
    }

    /**
     * Content is not read: a non-null result only means the Properties tag was present.
     */
    public static PropertiesElement createInstance(Element e) {
        return e == null ? null : new PropertiesElement();
    }
}
