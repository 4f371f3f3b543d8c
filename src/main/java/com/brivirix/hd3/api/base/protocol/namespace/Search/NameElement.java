package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

/**
 * The store that a search looks in: the mailbox, the Global Address List or a document library.
 */
public class NameElement extends EnumerationElement {

    public static final NameElement MAILBOX = new NameElement("Mailbox");
    public static final NameElement GAL = new NameElement("GAL");
    public static final NameElement DOCUMENT_LIBRARY = new NameElement("DocumentLibrary");

    /**
     * The constructor is private, so these three constants are the only values. PropertiesElement
     * compares against them with equals.
     */
    private NameElement(String value) {
        super("Search:", "Name", value);
    }
}
