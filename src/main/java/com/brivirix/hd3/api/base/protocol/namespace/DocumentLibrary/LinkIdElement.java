package com.brivirix.hd3.api.base.protocol.namespace.DocumentLibrary;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The link (UNC or URL) of a folder or file of a document library.
 */
public class LinkIdElement extends StringElement {

    /**
     * Public and unchecked: a null value is passed on as is.
     */
    public LinkIdElement(String value) {
        super("DocumentLibrary:", "LinkId", value);
    }
}
