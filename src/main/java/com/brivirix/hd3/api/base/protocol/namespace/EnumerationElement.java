package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Arrays;

/**
 * An element whose content is one of the values the schema lists. Each class keeps its known
 * values as constants, and reading a reply gives the constant itself, so that values compare with
 * ==; an unknown value gives a new element.
 */
public abstract class EnumerationElement extends TopLevelElement {

    private final String mValue;

    protected EnumerationElement(String namespace, String name, String value) {
        super(namespace, name);
        mValue = value;
    }

    /**
     * For numeric enumerations: 2 is stored as the text "2".
     */
    protected EnumerationElement(String namespace, String name, int value) {
        this(namespace, name, String.valueOf(value));
    }

    public String value() {
        return mValue;
    }

    /** The value as a number, for the enumerations whose values are numbers. */
    public int enumValue() {
        // Trims first, and throws NumberFormatException when the value isn't a whole number in int
        // range.
        return Integer.parseInt(mValue.trim());
    }

    @Override
    protected String text() {
        return mValue;
    }

    /** The constant among known with that value, or null. */
    protected static <T extends EnumerationElement> T find(T[] known, String value) {
        if (value != null) {
            for (T constant : known) {
                // Only the incoming value is trimmed, so " 2 " read from a reply matches the
                // constant "2".
                if (constant.value().equals(value.trim())) {
                    return constant;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Same class and same text: an unknown value read twice gives two elements that are equal
        // though not ==.
        return o != null && o.getClass() == getClass() && ((EnumerationElement) o).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getClass(), mValue});
    }

    @Override
    public String toString() {
        return mValue;
    }
}
