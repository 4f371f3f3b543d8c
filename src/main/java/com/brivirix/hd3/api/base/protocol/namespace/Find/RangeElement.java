package com.brivirix.hd3.api.base.protocol.namespace.Find;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The range of results, "first-last" counted from 0, that a Find asks for or that its reply
 * carries.
 */
public class RangeElement extends StringElement {

    private RangeElement(String value) {
        super("Find:", "Range", value);
    }

    /**
     * createInstance(0, 99) gives "0-99".
     */
    public static RangeElement createInstance(int start, int end) {
        return new RangeElement(start + "-" + end);
    }

    public static RangeElement createInstance(Element e) {
        return e == null ? null : new RangeElement(text(e));
    }

    public int getStart() {
        return bound(0);
    }

    public int getEnd() {
        return bound(1);
    }

    private int bound(int index) {
        // Splits on "-": "0-99" gives 0 and 99; a value without "-" makes getEnd throw
        // ArrayIndexOutOfBoundsException.
        return Integer.parseInt(value().split("-")[index].trim());
    }
}
