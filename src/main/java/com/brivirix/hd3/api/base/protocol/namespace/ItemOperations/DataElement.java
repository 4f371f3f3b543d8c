package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The content of a fetched item or attachment, as base64 text, when the reply is not multipart.
 */
public class DataElement extends StringElement {

    private DataElement(String value) {
        super("ItemOperations:", "Data", value);
    }

    /**
     * Null when the reply has no Data child, as when the content comes in a Part instead.
     */
    public static DataElement createInstance(Element e) {
        return e == null ? null : new DataElement(text(e));
    }
}
