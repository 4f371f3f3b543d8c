package com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

/**
 * The class of the items of a collection to estimate (sent below protocol 14.0).
 */
public class ClassElement extends EnumerationElement {

    /**
     * The only class defined; the private constructor means no other value can be created.
     */
    public static final ClassElement EMAIL = new ClassElement("Email");

    private ClassElement(String value) {
        super("GetItemEstimate:", "Class", value);
    }
}
