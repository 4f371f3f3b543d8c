package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The store a Fetch reads from: the mailbox, or a document library for a LinkId.
 */
class StoreElement extends StringElement {

    /**
     * Package-private; only FetchElement picks a store, in its constructors.
     */
    static final StoreElement MAILBOX = new StoreElement("Mailbox");
    static final StoreElement DOCUMENT_LIBRARY = new StoreElement("DocumentLibrary");

    private StoreElement(String value) {
        super("ItemOperations:", "Store", value);
    }
}
