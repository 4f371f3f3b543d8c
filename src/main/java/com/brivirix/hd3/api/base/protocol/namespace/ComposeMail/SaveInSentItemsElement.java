package com.brivirix.hd3.api.base.protocol.namespace.ComposeMail;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Asks the server to keep a copy of the sent message in the Sent Items folder.
 */
public class SaveInSentItemsElement extends EmptyElement {

    private SaveInSentItemsElement() {
        super("ComposeMail:", "SaveInSentItems");
    }

    /** The element for true, null for false. */
    public static SaveInSentItemsElement createInstance(boolean value) {
        // The tag has no content; its presence alone asks for the copy, so false returns null.
        return value ? new SaveInSentItemsElement() : null;
    }
}
