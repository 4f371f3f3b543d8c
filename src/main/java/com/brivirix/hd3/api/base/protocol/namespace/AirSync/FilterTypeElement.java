package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * How far back in time items are synced or estimated: 0 all, 1 a day, 2 three days, 3 a week,
 * 4 two weeks, 5 a month, 6 three months, 7 six months, 8 incomplete tasks.
 */
public class FilterTypeElement extends IntegerElement {

    private FilterTypeElement(String value) {
        super("AirSync:", "FilterType", value);
    }

    /** The element for that filter; null for null. */
    public static FilterTypeElement createInstance(String value) {
        // The value is passed through as text and not checked against the 0 to 8 range.
        return value == null ? null : new FilterTypeElement(value);
    }
}
