package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's id of a folder's parent; "0" is the root.
 */
public class ParentIdElement extends StringElement {

    public ParentIdElement(String value) {
        super("FolderHierarchy:", "ParentId", value);
    }

    /**
     * A missing ParentId gives null; "0" as text means the root, not a missing parent.
     */
    public static ParentIdElement createInstance(Element e) {
        return e == null ? null : new ParentIdElement(text(e));
    }
}
