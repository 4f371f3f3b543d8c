package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The status of a whole Search command or of one of its stores.
 */
public class StatusElement extends EnumerationElement {

    public static final StatusElement SUCCESS = new StatusElement("1");
    /** The server can give no results beyond this range. */
    public static final StatusElement END_OF_RANGE = new StatusElement("12");

    private static final StatusElement[] KNOWN = {SUCCESS, END_OF_RANGE};

    private StatusElement(String value) {
        super("Search:", "Status", value);
    }

    public static StatusElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // An unlisted code still gives an element with its text. Only SUCCESS and END_OF_RANGE are
        // shared constants that match by identity.
        StatusElement known = find(KNOWN, text(e));
        return known != null ? known : new StatusElement(text(e));
    }
}
