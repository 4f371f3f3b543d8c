package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The folder hierarchy's sync key; "0" asks for the whole hierarchy.
 */
public class SyncKeyElement extends StringElement {

    public SyncKeyElement(String value) {
        super("FolderHierarchy:", "SyncKey", value);
    }

    /**
     * A missing SyncKey gives null; the key is opaque text, kept as read.
     */
    public static SyncKeyElement createInstance(Element e) {
        return e == null ? null : new SyncKeyElement(text(e));
    }
}
