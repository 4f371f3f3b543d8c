package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * The number of items that matched a search in all, of which the reply carries a range.
 */
public class TotalElement extends IntegerElement {

    private TotalElement(String value) {
        super("Search:", "Total", value);
    }

    public static TotalElement createInstance(Element e) {
        // Null when the reply has no Total. The text is passed as it is.
        return e == null ? null : new TotalElement(text(e));
    }
}
