package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The client's id of a Find, which the server uses to keep the results of its pages together.
 */
public class SearchIdElement extends StringElement {

    /**
     * Private so that a null id can only become a null element, through createInstance.
     */
    private SearchIdElement(String value) {
        super("Find:", "SearchId", value);
    }

    /** Null for a null id. */
    public static SearchIdElement createInstance(String value) {
        return value == null ? null : new SearchIdElement(value);
    }
}
