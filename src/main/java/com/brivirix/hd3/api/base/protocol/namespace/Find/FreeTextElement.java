package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The query of a Find, in the server's search syntax (e.g. "Received:01/01/2024..03/07/2024 AND
 * words").
 */
public class FreeTextElement extends StringElement {

    /**
     * The query is stored as given, without any check of its syntax.
     */
    public FreeTextElement(String value) {
        super("Find:", "FreeText", value);
    }
}
