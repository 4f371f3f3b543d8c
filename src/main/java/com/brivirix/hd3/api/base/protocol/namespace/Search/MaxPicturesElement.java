package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * The most contact photos that a GAL search may return.
 */
public class MaxPicturesElement extends IntegerElement {

    /**
     * The count is sent as given; no range is checked here.
     */
    public MaxPicturesElement(int value) {
        super("Search:", "MaxPictures", value);
    }
}
