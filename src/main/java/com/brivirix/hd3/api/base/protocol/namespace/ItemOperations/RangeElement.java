package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

/**
 * The byte range that a Fetch asks for, "first-last" (zero based, inclusive).
 */
public class RangeElement extends StringElement {

    /**
     * For example, first 0 and last 1023 give "0-1023", which is 1024 bytes.
     */
    public RangeElement(int first, int last) {
        super("ItemOperations:", "Range", first + "-" + last);
    }
}
