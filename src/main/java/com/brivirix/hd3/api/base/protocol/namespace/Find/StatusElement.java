/*
 * Maps a Find reply's Status to an object. createInstance reuses one of the shared constants when
 * find matches the element's text against KNOWN, and otherwise makes a new element holding the
 * text as given.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a Find.
 */
public class StatusElement extends EnumerationElement {

    public static final StatusElement SUCCESS = new StatusElement("1");
    public static final StatusElement REQUEST_WAS_INVALID = new StatusElement("2");
    /** The range asked for doesn't start with 0. */
    public static final StatusElement START_WITH_RANGE_ZERO = new StatusElement("4");

    /**
     * Only constants listed here are ever reused; a code missing from this array comes back as a
     * fresh, separate object.
     */
    private static final StatusElement[] KNOWN = {SUCCESS, REQUEST_WAS_INVALID, START_WITH_RANGE_ZERO};

    private StatusElement(String value) {
        super("Find:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        StatusElement known = find(KNOWN, text(e));
        return known != null ? known : new StatusElement(text(e));
    }
}
