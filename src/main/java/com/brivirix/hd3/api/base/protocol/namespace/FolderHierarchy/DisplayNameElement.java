/*
 * Wraps a folder's name as text. The public constructor builds it for requests such as
 * FolderCreate and FolderUpdate, and createInstance reads it from a reply.
 */
package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The name of a folder.
 */
public class DisplayNameElement extends StringElement {

    public DisplayNameElement(String value) {
        super("FolderHierarchy:", "DisplayName", value);
    }

    public static DisplayNameElement createInstance(Element e) {
        return e == null ? null : new DisplayNameElement(text(e));
    }
}
