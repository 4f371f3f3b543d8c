package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;

/**
 * The most changes the server sends for a collection in one Sync reply.
 */
public class WindowSizeElement extends IntegerElement {

    private WindowSizeElement(int value) {
        super("AirSync:", "WindowSize", value);
    }

    /**
     * Always a new element. The size is sent as given, with no range check.
     */
    public static WindowSizeElement createInstance(int value) {
        return new WindowSizeElement(value);
    }
}
