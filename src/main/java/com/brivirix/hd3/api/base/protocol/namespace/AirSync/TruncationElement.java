package com.brivirix.hd3.api.base.protocol.namespace.AirSync;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

/**
 * Where the text body is truncated (EAS 2.5): 0 all of it, 1 over 512 characters up to 8 over
 * 102400, 9 not at all.
 */
public class TruncationElement extends EnumerationElement {

    /**
     * 9 is the one value with a constant: the body is not truncated.
     */
    public static final TruncationElement NONE = new TruncationElement("9");

    private static final TruncationElement[] KNOWN = {NONE};

    private TruncationElement(String value) {
        super("AirSync:", "Truncation", value);
    }

    /** The constant of that value, or a new element for another one. */
    static TruncationElement getInstance(int value) {
        TruncationElement known = find(KNOWN, String.valueOf(value));
        return known != null ? known : new TruncationElement(String.valueOf(value));
    }
}
