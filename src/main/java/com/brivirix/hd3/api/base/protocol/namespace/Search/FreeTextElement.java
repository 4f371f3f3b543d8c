package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The words to look for in the items of a mailbox search.
 */
public class FreeTextElement extends StringElement {

    /**
     * The words are sent as given; null or empty text isn't checked here.
     */
    public FreeTextElement(String value) {
        super("Search:", "FreeText", value);
    }
}
