/*
 * Base for leaf elements: it stores one text value and hands it to the writer through text().
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * An element whose content is text.
 */
public abstract class StringElement extends TopLevelElement {

    private final String mValue;

    protected StringElement(String namespace, String name, String value) {
        super(namespace, name);
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    @Override
    protected String text() {
        // A null value becomes an empty string, so the element writes as <Name></Name> and never
        // as a self-closing tag.
        return mValue == null ? "" : mValue;
    }
}
