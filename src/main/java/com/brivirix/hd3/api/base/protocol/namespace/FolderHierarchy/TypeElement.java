package com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

import org.kxml2.kdom.Element;

/**
 * The type of a folder, 1 (user-created generic folder) to 19 (recipient information cache).
 */
public class TypeElement extends EnumerationElement {

    private static final TypeElement[] KNOWN = new TypeElement[19];

    static {
        for (int i = 0; i < KNOWN.length; i++) {
            // Index i holds type i+1: KNOWN[0] is "1", KNOWN[18] is "19".
            KNOWN[i] = new TypeElement(String.valueOf(i + 1));
        }
    }

    private TypeElement(String value) {
        super("FolderHierarchy:", "Type", value);
    }

    /** The constant of that type, or a new element for a type the schema doesn't list. */
    public static TypeElement getInstance(int type) {
        // getInstance(5) returns KNOWN[4]; 0, negatives and 20 up give a new element each time.
        return type >= 1 && type <= KNOWN.length ? KNOWN[type - 1] : new TypeElement(String.valueOf(type));
    }

    public static TypeElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        TypeElement known = find(KNOWN, text(e));
        return known != null ? known : new TypeElement(text(e));
    }
}
