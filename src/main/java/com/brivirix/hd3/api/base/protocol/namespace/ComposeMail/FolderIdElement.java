package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The server id of the folder that holds the message being replied to or forwarded.
 */
public class FolderIdElement extends StringElement {

    private FolderIdElement(String value) {
        super("ComposeMail:", "FolderId", value);
    }

    /**
     * Null for null. It pairs with an ItemIdElement in a SourceElement; a long-id source has
     * neither.
     */
    public static FolderIdElement createInstance(String value) {
        return value == null ? null : new FolderIdElement(value);
    }
}
