package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The sync key of a collection; "0" asks the server for a first key.
 */
public class SyncKeyElement extends StringElement {

    /**
     * This is the key a collection starts from, before the server has given it one.
     */
    public static final SyncKeyElement INITIAL_SYNC_KEY = new SyncKeyElement("0");

    private SyncKeyElement(String value) {
        super("AirSync:", "SyncKey", value);
    }

    /** The element for that key; null for null. */
    public static SyncKeyElement createInstance(String value) {
        // A null key gives no element.
        return value == null ? null : new SyncKeyElement(value);
    }

    public static SyncKeyElement createInstance(Element e) {
        // The text is kept as sent, without trimming.
        return e == null ? null : new SyncKeyElement(text(e));
    }
}
