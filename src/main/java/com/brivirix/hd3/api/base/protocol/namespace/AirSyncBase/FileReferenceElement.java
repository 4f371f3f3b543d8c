package com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's reference to an attachment, which an ItemOperations Fetch gives back to get its
 * content.
 */
public class FileReferenceElement extends StringElement {

    private FileReferenceElement(String value) {
        super("AirSyncBase:", "FileReference", value);
    }

    /** The element for that reference; null for null. */
    public static FileReferenceElement createInstance(String value) {
        // A null reference gives no element.
        return value == null ? null : new FileReferenceElement(value);
    }

    public static FileReferenceElement createInstance(Element e) {
        // The text is kept as sent, without trimming.
        return e == null ? null : new FileReferenceElement(text(e));
    }
}
