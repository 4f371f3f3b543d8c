package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The value that EqualTo, GreaterThan or LessThan compares a property with.
 */
public class ValueElement extends StringElement {

    /**
     * Built only from a string; this class parses nothing.
     */
    public ValueElement(String value) {
        super("Search:", "Value", value);
    }
}
