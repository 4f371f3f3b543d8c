package com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The format of a body: 1 plain text, 2 HTML, 3 RTF, 4 MIME. Known formats are read as the
 * constants. A text element, so that the requests that write it by hand read its value.
 */
public class TypeElement extends StringElement {

    public static final TypeElement PLAIN_TEXT = new TypeElement("1");
    public static final TypeElement HTML = new TypeElement("2");
    public static final TypeElement RTF = new TypeElement("3");
    public static final TypeElement MIME = new TypeElement("4");

    private static final TypeElement[] KNOWN = {PLAIN_TEXT, HTML, RTF, MIME};

    private TypeElement(String value) {
        super("AirSyncBase:", "Type", value);
    }

    /** The format as a number. */
    public int enumValue() {
        // Throws NumberFormatException when the value isn't a number.
        return Integer.parseInt(value().trim());
    }

    /** The constant of that type, a new element for another value, or null for null. */
    static TypeElement getInstance(String value) {
        if (value == null) {
            return null;
        }
        for (TypeElement known : KNOWN) {
            if (known.value().equals(value.trim())) {
                return known;
            }
        }
        return new TypeElement(value.trim());
    }

    public static TypeElement createInstance(Element e) {
        // An absent Type gives null.
        return e == null ? null : getInstance(text(e));
    }
}
