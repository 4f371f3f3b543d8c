package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * The largest contact photo, in bytes, that a GAL search may return.
 */
public class MaxSizeElement extends IntegerElement {

    /**
     * The size is in bytes and sent as given; no bound is checked here.
     */
    public MaxSizeElement(int value) {
        super("Search:", "MaxSize", value);
    }
}
