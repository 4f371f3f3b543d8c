package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The id of an item that a mailbox search found, which ItemOperations, SmartReply, SmartForward
 * and MeetingResponse accept in place of a collection id and server id.
 */
public class LongIdElement extends StringElement {

    private LongIdElement(String value) {
        super("Search:", "LongId", value);
    }

    /** Null for a null id. */
    public static LongIdElement createInstance(String value) {
        return value == null ? null : new LongIdElement(value);
    }

    /**
     * For a parsed result this gives null for a null element, otherwise the element's text, kept
     * as the id to hand back in later requests.
     */
    public static LongIdElement createInstance(Element e) {
        return e == null ? null : new LongIdElement(text(e));
    }
}
