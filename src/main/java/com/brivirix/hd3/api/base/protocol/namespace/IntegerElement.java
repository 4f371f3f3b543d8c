/*
 * Keeps a number as the text it was given. value() and text() return that text unchanged, and
 * intValue() parses it on each call.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * An element whose content is a number.
 */
public abstract class IntegerElement extends TopLevelElement {

    private final String mValue;

    protected IntegerElement(String namespace, String name, String value) {
        super(namespace, name);
        mValue = value;
    }

    protected IntegerElement(String namespace, String name, int value) {
        this(namespace, name, String.valueOf(value));
    }

    public String value() {
        return mValue;
    }

    /**
     * Trims the text first, so " 25 " gives 25. Text that is not a decimal int throws
     * NumberFormatException.
     */
    public int intValue() {
        return Integer.parseInt(mValue.trim());
    }

    @Override
    protected String text() {
        return mValue;
    }
}
